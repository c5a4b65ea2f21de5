/*
 * Stands in for printing and PDF writing on the host as two Robolectric shadows. Print keeps the
 * adapter in a static field and posts save to the main looper, and save drives the adapter through
 * start, A4 layout, writing to a file and finish. Pdf hands out canvases over white bitmaps, one
 * per started page, and writeTo serialises them as a minimal PDF whose object numbers follow the
 * order of object calls.
 */
package com.rallefen.android.validation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import dalvik.system.CloseGuard;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * What the host has in place of the print service and the platform's native PDF writer, for the start and the tests
 * that drive them (shadows by @Config).
 */
public final class HostServices {
    /** The print service: keeps the adapter the app hands it and, as a user printing to PDF, prints it to target/NAME.pdf. */
    @Implements(PrintManager.class)
    public static class Print {
        /**
         * Holds the adapter from the latest print call; each call replaces it and nothing here
         * clears it.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            // Saving waits until the main looper runs, after print has returned, and the file goes
            // under a relative target directory.
            new Handler(Looper.getMainLooper()).post(() -> save(documentAdapter, new File("target", name + ".pdf")));
            return null;
        }

        /** As the user prints to a PDF once the print dialog shows: all pages laid out on A4 and written to the file. */
        static void save(PrintDocumentAdapter adapter, File file) {
            adapter.onStart();
            // There are no old attributes and only an A4 media size is set; the file is written
            // only if the adapter calls onLayoutFinished.
            adapter.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(), new CancellationSignal(),
                    new PrintDocumentAdapter.LayoutResultCallback() {
                        @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                            // The file is created or truncated, so an earlier one is replaced, and
                            // the descriptor closes as soon as onWrite returns, so the adapter
                            // must write within that call.
                            try (ParcelFileDescriptor out = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE)) {
                                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                                    @Override public void onWriteFinished(PageRange[] pages) { System.out.println("printed: " + file.getAbsolutePath()); }
                                });
                            } catch (IOException e) {
                                // The callback cannot throw IOException, so it is rethrown
                                // unchecked.
                                throw new IllegalStateException(e);
                            }
                        }
                    }, null);
            // Runs once onLayout returns, whether or not layout finished.
            adapter.onFinish();
        }
    }

    /** The platform's native PDF writer, which the host lacks: pages drawn on bitmaps, written as a PDF of one grey image a page. */
    @Implements(PdfDocument.class)
    public static class Pdf {
        /**
         * One bitmap per startPage, kept in start order; writeTo emits them as the pages.
         */
        final List<Bitmap> pages = new ArrayList<>();
        @RealObject PdfDocument document;

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            Bitmap page = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
            // A new bitmap is transparent black, which the grey conversion would turn into black;
            // white matches blank paper.
            page.eraseColor(Color.WHITE);
            pages.add(page);
            // Page's constructor is not public, so it is called reflectively; drawing on its
            // canvas lands in the bitmap, which is why finishPage has nothing to do.
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                    ClassParameter.from(Canvas.class, new Canvas(page)), ClassParameter.from(PdfDocument.PageInfo.class, info));
        }

        @Implementation protected void finishPage(PdfDocument.Page page) { }

        /** Releases the document's close guard, as the platform's close does. */
        @Implementation protected void close() { ((CloseGuard) ReflectionHelpers.getField(document, "mCloseGuard")).close(); }

        /** Objects: 1 catalog, 2 page tree, then each page and its content: the page as one inline grey image. */
        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            // The whole file is buffered so that each object's byte offset is the buffer size at
            // its start.
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            List<Integer> offsets = new ArrayList<>();
            String kids = "";
            // Page k gets object 3 + 2k and its content 4 + 2k, so two pages give "3 0 R 5 0 R ".
            for (int index = 0; index < pages.size(); index++) kids += (3 + 2 * index) + " 0 R ";
            pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
            object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
            object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>", null);
            for (Bitmap page : pages) {
                int width = page.getWidth(), height = page.getHeight();
                // Before this call offsets holds n objects, so the page becomes n + 1 and its
                // content n + 2; for the first page these are 3 and 4.
                object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Contents " + (offsets.size() + 2) + " 0 R >>", null);
                int[] pixels = new int[width * height];
                page.getPixels(pixels, 0, width, 0, 0, width, height);
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                // The cm operator scales the unit-square image to the whole page, and the inline
                // image is 8-bit DeviceGray, Flate-compressed.
                content.write(("q " + width + " 0 0 " + height + " 0 0 cm BI /W " + width + " /H " + height + " /CS /G /BPC 8 /F /Fl ID\n").getBytes(StandardCharsets.ISO_8859_1));
                DeflaterOutputStream packed = new DeflaterOutputStream(content);
                byte[] gray = new byte[pixels.length];
                // Takes the plain mean of red, green and blue and ignores alpha; pure red (255, 0,
                // 0) becomes 85.
                for (int at = 0; at < gray.length; at++) gray[at] = (byte) ((Color.red(pixels[at]) + Color.green(pixels[at]) + Color.blue(pixels[at])) / 3);
                packed.write(gray);
                // finish writes the remaining compressed data without closing content, so EI can
                // follow it.
                packed.finish();
                content.write("\nEI Q".getBytes(StandardCharsets.ISO_8859_1));
                object(pdf, offsets, "<< /Length " + content.size() + " >>", content.toByteArray());
            }
            // Entry 0 is the free head of the list, hence one more entry than there are objects.
            StringBuilder tail = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            for (int offset : offsets) tail.append(String.format("%010d 00000 n \n", offset));
            // startxref is the buffer size before the tail is written, which is the offset of the
            // xref keyword.
            tail.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(pdf.size()).append("\n%%EOF\n");
            pdf.write(tail.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(pdf.toByteArray());
        }

        /**
         * Numbers objects from 1 in call order and records each one's offset first; the references
         * written by the callers rely on that order.
         */
        static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] stream) throws IOException {
            offsets.add(pdf.size());
            pdf.write((offsets.size() + " 0 obj\n" + dictionary + (stream == null ? "" : "\nstream\n")).getBytes(StandardCharsets.ISO_8859_1));
            if (stream != null) pdf.write(stream);
            pdf.write(((stream == null ? "" : "\nendstream") + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
    }
}
