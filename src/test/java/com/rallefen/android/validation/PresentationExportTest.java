package com.rallefen.android.validation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PPTX export: a slide part per slide, its notes and its picture, in a package whose links all resolve. */
@RunWith(RobolectricTestRunner.class)
public class PresentationExportTest {
    @Test
    public void deckBecomesPptxWithSlidesNotesAndPicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        JSONArray slides = new JSONArray()
                .put(new JSONObject().put("title", "Q3 & <plan>").put("body", "one\ntwo").put("speakerNotes", "先讲结论").put("layoutId", "split").put("imageUrl", "/api/a.png"))
                .put(new JSONObject().put("title", "Broken").put("layoutId", "split").put("imageUrl", "/api/gone.png"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PresentationExport.write(new JSONObject().put("slides", slides), out, url -> { if (url.contains("gone")) throw new IOException("404"); return png.toByteArray(); });

        Map<String, byte[]> parts = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) parts.put(entry.getName(), zip.readAllBytes());
        }
        assertEquals("[ppt/slides/slide1.xml, ppt/slides/slide2.xml]", parts.keySet().stream().filter(name -> name.matches("ppt/slides/[^/]+")).toList().toString());
        assertArrayEquals(png.toByteArray(), parts.get("ppt/media/image1.png"));
        assertEquals("the unreadable picture stays a placeholder", 1, parts.keySet().stream().filter(name -> name.startsWith("ppt/media/")).count());
        String first = text(parts, "ppt/slides/slide1.xml"), second = text(parts, "ppt/slides/slide2.xml");
        assertTrue(first.contains("<a:t>Q3 &amp; &lt;plan&gt;</a:t>") && first.contains("<a:t>one</a:t></a:r></a:p><a:p>") && first.contains("<p:pic>") && !second.contains("<p:pic>") && second.contains("prst=\"roundRect\""));
        assertTrue(text(parts, "ppt/notesSlides/notesSlide1.xml").contains("<a:t>先讲结论</a:t>"));
        assertEquals(2, text(parts, "ppt/presentation.xml").split("<p:sldId ").length - 1);

        // Every part is well-formed, and every relationship and content type override names a part that is there.
        Pattern link = Pattern.compile("(?:Target|PartName)=\"/?([^\"]+)\"");
        for (String name : parts.keySet()) {
            if (!name.endsWith(".xml") && !name.endsWith(".rels")) continue;
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(parts.get(name)));
            String folder = name.endsWith(".rels") ? name.replaceFirst("_rels/[^/]+$", "") : "";
            for (Matcher target = link.matcher(text(parts, name)); target.find(); ) {
                String path = name.startsWith("[") ? target.group(1) : java.net.URI.create("x:/" + folder + target.group(1)).normalize().getPath().substring(1);
                assertTrue(name + " → " + path, parts.containsKey(path));
            }
        }
    }

    static String text(Map<String, byte[]> parts, String name) { return new String(parts.get(name), java.nio.charset.StandardCharsets.UTF_8); }
}
