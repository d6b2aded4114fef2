// Stand-in for the PDF SDK's editor of a special mode (content editing here); no member of it is used.
package specialmode

interface SpecialModeEditor
