// Stand-in for the PDF SDK's preset groups of the annotation-creation toolbar, each one item of its own id.
package com.pspdfkit.ui.toolbar.grouping.presets

object AnnotationCreationToolbarItemGroups {
    @JvmField val MARKUP_GROUP = MenuItem(0x7f0c0001)
    @JvmField val MARKUP_GROUP_EXTRA = MenuItem(0x7f0c0002)
    @JvmField val WRITING_GROUP = MenuItem(0x7f0c0003)
    @JvmField val WRITING_AND_MULTIMEDIA_GROUP = MenuItem(0x7f0c0004)
    @JvmField val MULTIMEDIA_GROUP = MenuItem(0x7f0c0005)
    @JvmField val DRAWING_GROUP = MenuItem(0x7f0c0006)
    @JvmField val DRAWING_GROUP_NO_ERASER = MenuItem(0x7f0c0007)
    @JvmField val DRAWING_GROUP_PLUS_MEASUREMENTS = MenuItem(0x7f0c0008)
    @JvmField val MEASUREMENTS_GROUP = MenuItem(0x7f0c0009)
    @JvmField val UNDO_REDO_GROUP = MenuItem(0x7f0c000a)
}
