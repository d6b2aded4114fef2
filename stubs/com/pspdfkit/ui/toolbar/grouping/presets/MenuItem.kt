// Stand-in for the PDF SDK's toolbar menu item: an item, or a group of items, named by its id.
package com.pspdfkit.ui.toolbar.grouping.presets

data class MenuItem(val id: Int)
