package com.rallefen.android.validation;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Imports the brief's material: a picked TXT, MD, CSV, DOCX, PPTX or XLSX file becomes the
 * content's sourceText (at most 14000 chars), a PDF its first 4 pages as JPEG data URLs in
 * sourceImages.
 */
final class PresentationSources {
    static final int LIMIT = 14000;
    // The text parts of the three Office formats; numbered parts are read in number order, shared strings before sheets.
    static final Pattern PART = Pattern.compile("(word/document|ppt/slides/slide|xl/sharedStrings|xl/worksheets/sheet)(\\d*)\\.xml");
    final PresentationStudio studio;

    PresentationSources(PresentationStudio studio) { this.studio = studio; }

    void choose() {
        studio.pickerOwner = studio.owner;
        String office = "application/vnd.openxmlformats-officedocument.";
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/plain", "text/markdown", "text/x-markdown", "text/csv", "text/comma-separated-values", office + "wordprocessingml.document", office + "presentationml.presentation", office + "spreadsheetml.sheet", "application/pdf"});
        studio.activity.startActivityForResult(intent, 2115);
    }

    /**
     * Reads off the UI thread; the material lands only in the project that was open at pick time,
     * for the same account.
     */
    void result(Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null || studio.content == null || !studio.pickerOwner.equals(studio.owner)) return;
        String project = studio.projectId();
        studio.status("正在读取材料…");
        studio.task(() -> read(uri), material -> apply(project, material), error -> studio.status("材料读取失败：" + PresentationStudio.friendly(error)));
    }

    JSONObject read(Uri uri) throws Exception {
        ContentResolver resolver = studio.activity.getContentResolver(); String name = uri.getLastPathSegment() == null ? "材料" : uri.getLastPathSegment();
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) { if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0); }
        String type = String.valueOf(resolver.getType(uri)), lower = name.toLowerCase(Locale.ROOT);
        if (type.equals("application/pdf") || lower.endsWith(".pdf")) return CanvasDocument.object("sourceFile", name, "sourceText", "", "sourceImages", pages(resolver, uri));
        String text;
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) throw new IOException("无法打开所选文件。");
            text = type.contains("openxmlformats") || lower.matches(".*\\.(docx|pptx|xlsx)") ? office(input) : plain(input);
        }
        return CanvasDocument.object("sourceFile", name, "sourceText", text.substring(0, Math.min(LIMIT, text.length())));
    }

    void apply(String project, JSONObject material) {
        if (studio.content == null || !project.equals(studio.projectId())) return;
        CanvasDocument.put(studio.content, "sourceFile", material.optString("sourceFile"));
        CanvasDocument.put(studio.content, "sourceText", material.optString("sourceText"));
        if (material.has("sourceImages")) CanvasDocument.put(studio.content, "sourceImages", material.optJSONArray("sourceImages")); else studio.content.remove("sourceImages");
        studio.changed(); studio.render(); studio.status("材料已导入。");
    }

    /**
     * UTF-8, or GB18030 when the head of the file isn't valid UTF-8. Four bytes a char are enough
     * for the limit.
     */
    static String plain(InputStream input) throws IOException {
        byte[] data = bytes(input, LIMIT * 4);
        String text = new String(data, StandardCharsets.UTF_8);
        if (text.substring(0, Math.min(LIMIT, text.length())).indexOf('\uFFFD') >= 0) text = new String(data, Charset.forName("GB18030"));
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    // DOCX, PPTX and XLSX are zips of XML parts: the text parts are kept, then pulled in order.
    static String office(InputStream input) throws Exception {
        TreeMap<String, byte[]> parts = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(input)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Matcher part = PART.matcher(entry.getName());
                if (part.matches()) parts.put(part.group(1) + String.format(Locale.ROOT, "%09d", part.group(2).isEmpty() ? 0 : Long.parseLong(part.group(2))), bytes(zip, Integer.MAX_VALUE));
            }
        }
        if (parts.isEmpty()) throw new IOException("文件中没有可读取的文字。");
        StringBuilder text = new StringBuilder(); List<String> shared = new ArrayList<>();
        for (byte[] part : parts.values()) if (text.length() < LIMIT) pull(new ByteArrayInputStream(part), text, shared);
        return text.toString();
    }

    /**
     * Text runs (t) and cell values (v) are kept: a line a paragraph, row or shared string, a tab a
     * cell. A sheet cell of type "s" holds the index of a shared string, which sharedStrings.xml
     * (read first) has collected.
     */
    static void pull(InputStream input, StringBuilder text, List<String> shared) throws Exception {
        XmlPullParser parser = Xml.newPullParser(); parser.setInput(input, null); boolean index = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && text.length() < LIMIT; event = parser.next()) {
            String name = parser.getName() == null ? "" : parser.getName().substring(parser.getName().indexOf(':') + 1);
            if (event == XmlPullParser.START_TAG && name.equals("c")) index = "s".equals(parser.getAttributeValue(null, "t"));
            else if (event == XmlPullParser.START_TAG && (name.equals("t") || name.equals("v"))) { String value = parser.nextText(); text.append(index && name.equals("v") ? shared.get(Integer.parseInt(value.trim())) : value); }
            else if (event == XmlPullParser.END_TAG && name.equals("si")) { shared.add(text.toString()); text.setLength(0); }
            else if (event == XmlPullParser.END_TAG && name.matches("p|row|c")) text.append(name.equals("c") ? '\t' : '\n');
        }
    }

    // The first 4 pages on white, the longer side 1280 px.
    JSONArray pages(ContentResolver resolver, Uri uri) throws IOException {
        JSONArray images = new JSONArray();
        try (ParcelFileDescriptor file = resolver.openFileDescriptor(uri, "r"); PdfRenderer pdf = new PdfRenderer(file)) {
            for (int i = 0; i < Math.min(4, pdf.getPageCount()); i++) {
                try (PdfRenderer.Page page = pdf.openPage(i)) {
                    float scale = 1280f / Math.max(page.getWidth(), page.getHeight());
                    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)), Math.max(1, Math.round(page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE); page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.JPEG, 82, jpeg); bitmap.recycle();
                    images.put("data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
                }
            }
        }
        return images;
    }

    static byte[] bytes(InputStream input, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[16384];
        for (int read; out.size() < max && (read = input.read(buffer, 0, Math.min(buffer.length, max - out.size()))) != -1; ) out.write(buffer, 0, read);
        return out.toByteArray();
    }
}
