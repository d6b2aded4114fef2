/*
 * Tests how the preset grouping rule picks a toolbar layout from the number of slots available.
 * With the measurement-tools rule it has presets of 4, 5, 6, 8 and 9 items, and a count without
 * its own preset is matched to one of these. With only the default rule, every preset it is asked
 * for is empty. Building the rule with an empty rule set throws.
 */
package app.toolbar.presets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.toolbar.grouping.AnnotationCreationGroupingRule;
import com.pspdfkit.R;
import com.pspdfkit.ui.toolbar.grouping.presets.AnnotationCreationToolbarItemGroups;
import com.pspdfkit.ui.toolbar.grouping.presets.MenuItem;
import java.util.EnumSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnnotationCreationPresetGroupingRuleTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void eachSlotCountGetsItsPreset() {
    AnnotationCreationPresetGroupingRule rule = new AnnotationCreationPresetGroupingRule(context,
        EnumSet.of(AnnotationCreationGroupingRule.MEASUREMENT_TOOLS));

    // Four slots hold the extra markup group, drawing with measurements, the picker item and the
    // undo/redo group.
    assertEquals(List.of(AnnotationCreationToolbarItemGroups.MARKUP_GROUP_EXTRA,
        AnnotationCreationToolbarItemGroups.DRAWING_GROUP_PLUS_MEASUREMENTS,
        new MenuItem(R.id.pspdf__annotation_creation_toolbar_item_picker),
        AnnotationCreationToolbarItemGroups.UNDO_REDO_GROUP), rule.getGroupPreset(4, 12));
    assertSame(rule.presetSize5Items, rule.getGroupPreset(5, 12));
    assertSame(rule.presetSize6Items, rule.getGroupPreset(6, 12));
    // A count without its own preset takes the next smaller one: 7 gets the 6-item preset, and 11
    // gets the 9-item one.
    assertSame(rule.presetSize6Items, rule.getGroupPreset(7, 12));
    assertSame(rule.presetSize8Items, rule.getGroupPreset(8, 12));
    assertSame(rule.presetSize9Items, rule.getGroupPreset(11, 12));
    assertSame(rule.presetSize9Items, rule.getGroupPreset(12, 12));
    // Three slots, below the smallest preset, fall back to the 9-item preset.
    assertSame(rule.presetSize9Items, rule.getGroupPreset(3, 12));
    assertEquals(List.of(5, 6, 8, 9), List.of(rule.presetSize5Items.size(), rule.presetSize6Items.size(),
        rule.presetSize8Items.size(), rule.presetSize9Items.size()));
    // Redo is the last of the nine items.
    assertEquals(new MenuItem(R.id.pspdf__annotation_creation_toolbar_item_redo), rule.presetSize9Items.get(8));
  }

  @Test
  public void presetsNeedTheMeasurementToolsRule() {
    AnnotationCreationPresetGroupingRule rule = new AnnotationCreationPresetGroupingRule(context,
        EnumSet.of(AnnotationCreationGroupingRule.DEFAULT));
    assertTrue(rule.getGroupPreset(4, 12).isEmpty());
    assertTrue(rule.getGroupPreset(9, 12).isEmpty());
    assertThrows(IllegalArgumentException.class, () -> new AnnotationCreationPresetGroupingRule(context,
        EnumSet.noneOf(AnnotationCreationGroupingRule.class)));
  }
}
