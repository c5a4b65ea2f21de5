package com.rallefen.android.validation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * The host's BitmapFactory (robolectric.properties): Robolectric's own, except that decodeFile tells the image's type
 * (outMimeType) as a device does, by decoding the file as a stream; Robolectric's decodeFile leaves it null.
 */
@Implements(BitmapFactory.class)
public class HostBitmapFactory extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException error) {
            return null;
        }
    }
}
