package com.rallefen.android.validation;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -q test -Dtest=AppStart -Dsteps="…"` runs the backend stand-in, launches MainActivity as a
 * launcher does and plays the steps, separated by '|': tap:TAG-OR-TEXT, type:TAG=TEXT, touch:X,Y,
 * drag:X,Y;X,Y;…, back, rotate, pick:PATH, save:PATH, wait:MS (screen points in pixels; a
 * wait draws a frame every 16 ms). At the end it prints
 * the shown texts with their tags and writes target/app-start.png. Not a test: plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
            driver.texts().forEach(System.out::println);
            System.out.println("screen: " + driver.screenshot(new File("target/app-start.png")).getAbsolutePath());
        }
    }
}
