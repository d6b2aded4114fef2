/*
 * Checks equality and hashing of two value types. MeasurementInfo comes from the PDF library and
 * is built through info, varying only the scale's real value, precision, value and label.
 * ObjectRef equality depends on field name and object number but not on generation.
 */
package pdf.reference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.pspdfkit.annotations.measurements.MeasurementInfo;
import com.pspdfkit.annotations.measurements.MeasurementMode;
import com.pspdfkit.annotations.measurements.MeasurementPrecision;
import com.pspdfkit.annotations.measurements.Scale;
import org.junit.Test;

public class ValueTypesTest {
  private static MeasurementInfo info(float realValue, MeasurementPrecision precision, float value, String label) {
    return new MeasurementInfo(new Scale(1, "cm", realValue, "m"), precision, MeasurementMode.DISTANCE, value, label);
  }

  @Test
  public void measurementInfoEquality() {
    MeasurementInfo nan = info(2, MeasurementPrecision.TWO_DP, Float.NaN, null);
    // Two NaN values still compare equal and hash alike.
    assertEquals(nan, info(2, MeasurementPrecision.TWO_DP, Float.NaN, null));
    assertEquals(nan.hashCode(), info(2, MeasurementPrecision.TWO_DP, Float.NaN, null).hashCode());
    // 0f and -0f count as different values.
    assertNotEquals(info(2, MeasurementPrecision.TWO_DP, 0f, "a"), info(2, MeasurementPrecision.TWO_DP, -0f, "a"));
    assertNotEquals(nan, info(5, MeasurementPrecision.TWO_DP, Float.NaN, null));
    assertNotEquals(nan, info(2, MeasurementPrecision.ONE_DP, Float.NaN, null));
    assertNotEquals(nan, info(2, MeasurementPrecision.TWO_DP, Float.NaN, "a"));
  }

  @Test
  public void objectRefIgnoresTheGenerationNumber() {
    assertEquals(new ObjectRef(null, 5, 0), new ObjectRef(null, 5, 3));
    assertEquals(155, new ObjectRef(null, 5, 3).hashCode());
    assertNotEquals(new ObjectRef("total", 5, 0), new ObjectRef("tax", 5, 0));
    // toString shows only the field name, not the object or generation numbers.
    assertEquals("FormElement(fieldName=total)", new ObjectRef("total", 5, 0).toString());
  }
}
