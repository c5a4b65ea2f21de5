package com.rallefen.android.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shipped scene data: every clip the story waits for, in both orientations, light where the HUD's ink is dark. */
@RunWith(RobolectricTestRunner.class)
public class SceneDataTest {
    @Test
    public void manifestHoldsEveryStoryClipInBothOrientations() throws Exception {
        JSONObject manifest = SceneData.load(RuntimeEnvironment.getApplication().getAssets(), "gles/manifest.jsonz");
        assertTrue(manifest.has("resources"));
        for (String orientation : new String[] { "landscape", "portrait" }) {
            JSONObject scene = manifest.getJSONObject("orientations").getJSONObject(orientation);
            assertTrue(scene.getInt("width") > 0 && scene.getInt("height") > 0);
            for (String clip : new String[] { "opening", "gate0to1", "stage1", "stage1-hold", "gate1to2", "stage2",
                    "stage3", "stage3-hold", "gate3to4", "stage4", "stage5" }) {
                JSONObject command = scene.getJSONObject("clips").getJSONObject(clip).getJSONArray("samples")
                        .getJSONObject(0).getJSONArray("commands").getJSONObject(0);
                assertEquals(orientation + "/" + clip, "clear", command.getString("op"));
                JSONArray color = command.getJSONArray("color");
                // Chapters 1 and 4 draw their HUD in dark ink, so their placeholders clear to a light colour.
                assertEquals(orientation + "/" + clip + " light", clip.matches("stage1.*|gate1to2|stage4"),
                        Math.min(color.getDouble(0), Math.min(color.getDouble(1), color.getDouble(2))) > .6);
            }
        }
    }
}
