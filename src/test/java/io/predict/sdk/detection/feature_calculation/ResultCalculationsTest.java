/*
 * Checks the per-sensor statistics ResultCalculations builds. Values are put under a name, and
 * calculateResult returns one JSON object per name with min, max, mean, quartiles, median, count
 * and standard deviation.
 */
package io.predict.sdk.detection.feature_calculation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultCalculationsTest {

    @Test
    public void statisticsOfUnsortedValues() throws Exception {
        ResultCalculations calculations = new ResultCalculations();
        // For the unsorted input 5, 1, 4, 2, 3, 6, the expected quartiles match linear
        // interpolation at position (n - 1) * p in sorted order. For example, 25% falls at 1.25,
        // between 2 and 3, giving 2.25, and 75% falls at 3.75, giving 4.75.
        for (double value : new double[]{5, 1, 4, 2, 3, 6}) {
            calculations.put("acceleration_x", value);
        }
        JSONObject stats = calculations.calculateResult().getJSONObject("acceleration_x");
        assertEquals(1, stats.getDouble("min"), 1e-9);
        assertEquals(6, stats.getDouble("max"), 1e-9);
        assertEquals(3.5, stats.getDouble("mean"), 1e-9);
        assertEquals(2.25, stats.getDouble("25%"), 1e-9);
        assertEquals(3.5, stats.getDouble("50%"), 1e-9);
        assertEquals(4.75, stats.getDouble("75%"), 1e-9);
        assertEquals(3.5, stats.getDouble("median"), 1e-9);
        assertEquals(6, stats.getDouble("count"), 1e-9);
        // This is the sample deviation: the squared deviations from 3.5 sum to 17.5, which is
        // divided by n - 1 = 5.
        assertEquals(Math.sqrt(17.5 / 5), stats.getDouble("std"), 1e-9);
    }

    @Test
    public void anOddCountTakesTheMiddleValueAsMedian() throws Exception {
        ResultCalculations calculations = new ResultCalculations();
        for (double value : new double[]{9, 1, 5}) {
            calculations.put("pitch", value);
        }
        assertEquals(5, calculations.calculateResult().getJSONObject("pitch").getDouble("median"), 1e-9);
    }

    @Test
    public void aSensorWithoutReadingsIsSentWithNullStatistics() throws Exception {
        ResultCalculations calculations = new ResultCalculations();
        // A null put still creates the entry, with count 0, a null mean, median and quartiles, and
        // std 0.
        calculations.put("rotation_x", null);
        JSONObject stats = calculations.calculateResult().getJSONObject("rotation_x");
        assertEquals(0, stats.getDouble("count"), 1e-9);
        assertTrue(stats.isNull("mean"));
        assertTrue(stats.isNull("median"));
        assertTrue(stats.isNull("25%"));
        assertEquals(0, stats.getDouble("std"), 0);
    }

    @Test
    public void notANumberIsLeftOutOfTheStandardDeviationButSpoilsTheMean() throws Exception {
        ResultCalculations calculations = new ResultCalculations();
        // The count includes the NaN, yet neither mean nor std is written to the result.
        calculations.put("azimuth", 1.0);
        calculations.put("azimuth", Double.NaN);
        calculations.put("azimuth", 3.0);
        JSONObject stats = calculations.calculateResult().getJSONObject("azimuth");
        assertFalse(stats.has("mean"));
        assertFalse(stats.has("std"));
        assertEquals(3, stats.getDouble("count"), 1e-9);
    }
}
