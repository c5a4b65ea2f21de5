package com.rallefen.android.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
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

    @Test
    public void savedStateRestoresTheSelectedBuildingsCard() {
        try (Driver driver = new Driver()) {
            driver.launch(null);
            MainActivity map = driver.launch(null);
            map.experience.cycleBuilding(1);
            driver.settle();
            String selected = map.experience.state.selected;
            String title = String.valueOf(((android.widget.TextView) driver.find("card-title")).getText());
            MainActivity restored = driver.launch(driver.save());
            assertEquals(selected, restored.experience.state.selected);
            assertEquals(View.VISIBLE, restored.buildingCard.getVisibility());
            assertEquals(title, String.valueOf(((android.widget.TextView) driver.find("card-title")).getText()));
        }
    }
}
