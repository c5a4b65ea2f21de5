package com.rallefen.android.validation;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -q test -Dtest=AppStart -Dsteps="…"` runs the backend stand-in, launches MainActivity as a
 * launcher does and plays the steps, separated by '|': tap:TAG-OR-TEXT, type:TAG=TEXT, touch:X,Y,
 * drag:X,Y;X,Y;…, hold:X,Y,MS or hold:TAG-OR-TEXT,MS (then ;X,Y;… to drag on in the same press), pinch:X,Y,FROM,TO,
 * key:NAME (KeyEvent's, such as ENTER or DPAD_LEFT), back, rotate, relaunch, restore, leave, pick:PATH, save:PATH,
 * cancel, wait:MS, show (screen points in pixels; a wait draws a frame every 16 ms). At the end, as at each show, it
 * prints the shown texts with their tags, the last toast, the clipboard and the activities started; it writes
 * target/app-start.png, and a print to target/NAME.pdf. Not a test: plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostServices.Print.class, HostServices.Pdf.class})
public class AppStart {
    @Test
    public void start() throws Exception {
        try (Driver driver = new Driver()) {
            driver.launch(null);
            for (String step : System.getProperty("steps", "").split("\\|")) {
                if (step.isBlank()) continue;
                System.out.println("> " + step);
                driver.steps(step);
            }
            driver.show();
            System.out.println("screen: " + driver.screenshot(new File("target/app-start.png")).getAbsolutePath());
        }
    }
}
