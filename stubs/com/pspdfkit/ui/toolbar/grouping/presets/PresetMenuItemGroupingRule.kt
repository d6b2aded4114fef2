// Stand-in for the PDF SDK's base of toolbar grouping rules that give a fixed preset per slot count.
package com.pspdfkit.ui.toolbar.grouping.presets

import android.content.Context

abstract class PresetMenuItemGroupingRule(protected val context: Context) {
    open fun areGeneratedGroupItemsSelectable(): Boolean = false

    abstract fun getGroupPreset(groupSize: Int, groupLimit: Int): List<MenuItem>
}
