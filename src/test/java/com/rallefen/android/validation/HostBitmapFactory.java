package com.rallefen.android.validation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNativeBitmapFactory;

/**
 * The host's BitmapFactory (robolectric.properties): Robolectric's own, except that decodeFile tells the image's type
 * (outMimeType) as a device does, by decoding the file as a stream; Robolectric's decodeFile leaves it null. Tests that
 * draw real pixels (native graphics) keep Robolectric's native BitmapFactory, which already tells it.
 */
@Implements(value = BitmapFactory.class, shadowPicker = HostBitmapFactory.Picker.class)
public class HostBitmapFactory extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException error) {
            return null;
        }
    }

    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(HostBitmapFactory.class, ShadowNativeBitmapFactory.class);
        }
    }
}
