/*
 * Answers metadata with what a test registered for the source, or else with the source's raw
 * bytes: the duration comes from the mvhd box and the picture size from the widest tkhd box, both
 * found by searching the bytes as text.
 */
package com.rallefen.android.validation;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The host's media retriever (robolectric.properties): what a test gave for the source, else what a device reads from an
 * MP4 file's header, its duration (mvhd) and its picture's size (the widest track's tkhd). Robolectric's own answers null.
 */
@Implements(MediaMetadataRetriever.class)
public class HostMediaRetriever extends ShadowMediaMetadataRetriever {
    /**
     * The whole source as read in setDataSource; it is null when reading failed, which leaves only
     * registered values.
     */
    private byte[] file;

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        super.setDataSource(context, uri);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            file = in.readAllBytes();
        } catch (IOException | RuntimeException e) {
            file = null;
        }
    }

    @Implementation
    @Override
    protected String extractMetadata(int key) {
        String given = super.extractMetadata(key);
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets.
        String boxes = file == null ? "" : new String(file, StandardCharsets.ISO_8859_1);
        if (given != null || !boxes.contains("mvhd")) return given;
        ByteBuffer mp4 = ByteBuffer.wrap(file);
        if (key == MediaMetadataRetriever.METADATA_KEY_DURATION) {
            int at = boxes.indexOf("mvhd") + 4;
            boolean wide = file[at] == 1;
            // Counting from the version byte, version 0 holds the timescale at +12 and an unsigned
            // 32-bit duration at +16, while version 1 holds them at +20 and +24, the duration as
            // 64 bits; a scale of 600 and a length of 3000 give 5000 ms.
            long scale = mp4.getInt(at + (wide ? 20 : 12)), length = wide ? mp4.getLong(at + 24) : mp4.getInt(at + 16) & 0xffffffffL;
            return String.valueOf(length * 1000 / scale);
        }
        int width = 0, height = 0;
        for (int at = boxes.indexOf("tkhd"); at >= 0; at = boxes.indexOf("tkhd", at + 4)) {
            // The width sits 80 bytes past the type (92 in version 1) as 16.16 fixed point, so >>>
            // 16 keeps its whole part, and zero-width tracks never win.
            int size = at + (file[at + 4] == 1 ? 92 : 80);
            if (mp4.getInt(size) >>> 16 > width) {
                width = mp4.getInt(size) >>> 16;
                height = mp4.getInt(size + 4) >>> 16;
            }
        }
        return key == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH ? String.valueOf(width)
                : key == MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT ? String.valueOf(height) : null;
    }
}
