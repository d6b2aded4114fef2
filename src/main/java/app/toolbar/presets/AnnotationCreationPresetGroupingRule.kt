/*
 * Supplies fixed annotation-creation toolbar layouts, choosing one by how many item slots are
 * available. The constructor fills five lists once, one for each supported slot count.
 * getGroupPreset later returns one of those lists without copying it, so every caller shares the
 * same instances. The lists are filled only when the rule set contains MEASUREMENT_TOOLS. With any
 * other non-empty set, every preset stays empty. As the slot count grows, combined groups split
 * into separate entries, so smaller toolbars nest more tools inside fewer items.
 */
package app.toolbar.presets

import android.content.Context
import app.toolbar.grouping.AnnotationCreationGroupingRule
import com.pspdfkit.R
import com.pspdfkit.ui.toolbar.grouping.presets.AnnotationCreationToolbarItemGroups
import com.pspdfkit.ui.toolbar.grouping.presets.MenuItem
import com.pspdfkit.ui.toolbar.grouping.presets.PresetMenuItemGroupingRule
import java.util.EnumSet

class AnnotationCreationPresetGroupingRule(
    context: Context,
    groupingRules: EnumSet<AnnotationCreationGroupingRule>
) : PresetMenuItemGroupingRule(context) {
    /**
     * Each presetSizeN list holds exactly N entries once filled, and its initial capacity matches
     * that count. Because they are public fields, outside code can change them, and any such
     * change shows up in later getGroupPreset results.
     */
    @JvmField
    val presetSize4Items: ArrayList<MenuItem> = ArrayList<MenuItem>(4)
    @JvmField
    val presetSize5Items: ArrayList<MenuItem> = ArrayList<MenuItem>(5)
    @JvmField
    val presetSize6Items: ArrayList<MenuItem> = ArrayList<MenuItem>(6)
    @JvmField
    val presetSize8Items: ArrayList<MenuItem> = ArrayList<MenuItem>(8)
    @JvmField
    val presetSize9Items: ArrayList<MenuItem> = ArrayList<MenuItem>(9)

    init {
        // An empty set fails here with IllegalArgumentException before any list is built.
        require(!groupingRules.isEmpty()) { "Grouping rules may not be empty." }

        // Every preset built below ends with the picker followed by undo and redo, so those tools
        // keep their place at every size.
        if (groupingRules.contains(AnnotationCreationGroupingRule.MEASUREMENT_TOOLS)) {
            val markupGroupExtra: MenuItem = AnnotationCreationToolbarItemGroups.MARKUP_GROUP_EXTRA
            presetSize4Items.add(markupGroupExtra)
            // At four slots, drawing and measurement tools share one group. From five slots on,
            // they appear as separate DRAWING_GROUP and MEASUREMENTS_GROUP entries.
            presetSize4Items.add(AnnotationCreationToolbarItemGroups.DRAWING_GROUP_PLUS_MEASUREMENTS)
            presetSize4Items.add(MenuItem(R.id.pspdf__annotation_creation_toolbar_item_picker))
            val undoRedoGroup: MenuItem = AnnotationCreationToolbarItemGroups.UNDO_REDO_GROUP
            presetSize4Items.add(undoRedoGroup)

            presetSize5Items.add(markupGroupExtra)
            val drawingGroup: MenuItem = AnnotationCreationToolbarItemGroups.DRAWING_GROUP
            presetSize5Items.add(drawingGroup)
            val measurementsGroup: MenuItem = AnnotationCreationToolbarItemGroups.MEASUREMENTS_GROUP
            presetSize5Items.add(measurementsGroup)
            presetSize5Items.add(MenuItem(R.id.pspdf__annotation_creation_toolbar_item_picker))
            presetSize5Items.add(undoRedoGroup)

            val markupGroup: MenuItem = AnnotationCreationToolbarItemGroups.MARKUP_GROUP
            presetSize6Items.add(markupGroup)
            presetSize6Items.add(AnnotationCreationToolbarItemGroups.WRITING_AND_MULTIMEDIA_GROUP)
            presetSize6Items.add(drawingGroup)
            presetSize6Items.add(measurementsGroup)
            presetSize6Items.add(MenuItem(R.id.pspdf__annotation_creation_toolbar_item_picker))
            presetSize6Items.add(undoRedoGroup)

            presetSize8Items.add(markupGroup)
            val writingGroup: MenuItem = AnnotationCreationToolbarItemGroups.WRITING_GROUP
            presetSize8Items.add(writingGroup)
            // From eight slots, the eraser leaves the drawing group and gets its own entry.
            // Writing and multimedia tools, which share one group at six slots, also split into
            // two groups here.
            val drawingGroupNoEraser: MenuItem =
                AnnotationCreationToolbarItemGroups.DRAWING_GROUP_NO_ERASER
            presetSize8Items.add(drawingGroupNoEraser)
            presetSize8Items.add(measurementsGroup)
            val multimediaGroup: MenuItem = AnnotationCreationToolbarItemGroups.MULTIMEDIA_GROUP
            presetSize8Items.add(multimediaGroup)
            presetSize8Items.add(MenuItem(R.id.pspdf__annotation_creation_toolbar_item_eraser))
            presetSize8Items.add(MenuItem(R.id.pspdf__annotation_creation_toolbar_item_picker))
            presetSize8Items.add(undoRedoGroup)

            presetSize9Items.add(markupGroup)
            presetSize9Items.add(writingGroup)
            presetSize9Items.add(drawingGroupNoEraser)
            presetSize9Items.add(measurementsGroup)
            presetSize9Items.add(multimediaGroup)
            presetSize9Items.add(MenuItem(R.id.pspdf__annotation_creation_toolbar_item_eraser))
            presetSize9Items.add(MenuItem(R.id.pspdf__annotation_creation_toolbar_item_picker))
            // The ninth slot comes from replacing the undo/redo group with separate undo and redo
            // items.
            presetSize9Items.add(MenuItem(R.id.pspdf__annotation_creation_toolbar_item_undo))
            presetSize9Items.add(MenuItem(R.id.pspdf__annotation_creation_toolbar_item_redo))
        }
    }

    /**
     * Reports to the base rule that group items it generates can be selected.
     */
    override fun areGeneratedGroupItemsSelectable(): Boolean {
        return true
    }

    /**
     * For example, groupSize 7 falls in the 6 to 7 range and gets the six-item list, leaving one
     * slot unused. groupSize 3 or 12 matches none of the exact ranges and falls through to the
     * nine-item list.
     */
    override fun getGroupPreset(groupSize: Int, groupLimit: Int): List<MenuItem> {
        return if (groupSize == 4) {
            presetSize4Items
        } else if (groupSize == 5) {
            presetSize5Items
        } else if (groupSize >= 6 && groupSize < 8) {
            presetSize6Items
        } else if (groupSize == 8) {
            presetSize8Items
        } else if (groupSize >= 9 && groupSize < groupLimit) {
            presetSize9Items
        } else {
            presetSize9Items
        }
    }
}
