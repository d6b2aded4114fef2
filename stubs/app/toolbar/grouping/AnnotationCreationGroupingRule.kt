// Stand-in for the PDF SDK's grouping rules of the annotation-creation toolbar.
package app.toolbar.grouping

enum class AnnotationCreationGroupingRule {
    DEFAULT, MEASUREMENT_TOOLS
}
