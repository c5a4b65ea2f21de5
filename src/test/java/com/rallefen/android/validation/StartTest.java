/*
 * Launches MainActivity twice through one Driver under Robolectric. The first launch must start
 * the story at chapter 0. A second launch in the same driver must land at chapter 5 with the
 * drawing complete.
 */
package com.rallefen.android.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity opens as a launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstLaunchOpensTheStoryLaterLaunchesTheMap() {
        try (Driver driver = new Driver()) {
            assertEquals(0, driver.launch(null).experience.state.chapter);
            MainActivity again = driver.launch(null);
            assertEquals(5, again.experience.state.chapter);
            assertTrue(again.experience.state.drawingComplete);
        }
    }
}
