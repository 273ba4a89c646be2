package com.cymelia.mobileprint.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.PathWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns captured pages and pictures into files to print: a PDF with one JPEG image per page, or
 * a PNG. Returns null when the file cannot be written.
 */
public class ImagePdfConverter {
    private static final String TAG = FPReflect.getSimpleName(ImagePdfConverter.class);

    /**
     * Writes the picture in source to a one-page PDF at target. mode is the decode sample size
     * (1 or less keeps every pixel); a colour matrix, when given, is applied to the picture.
     */
    public static PathWrapper imageFileToPdf(PathWrapper source, PathWrapper target, int mode, float[] colorMatrix) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, mode);
        Bitmap image = BitmapFactory.decodeFile(source.getPath(), options);
        if (image == null) {
            return null;
        }
        if (colorMatrix != null) {
            Bitmap filtered = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(colorMatrix)));
            new Canvas(filtered).drawBitmap(image, 0, 0, paint);
            image = filtered;
        }
        List<Bitmap> pages = new ArrayList<Bitmap>();
        pages.add(image);
        return writePdf(pages, target) ? target : null;
    }

    /**
     * Cuts a tall capture into pages at most maxHeight high, after scaling it down to maxWidth,
     * and writes them as one PDF named after the capture. An existing file of that name is
     * replaced only when overwrite is set; otherwise a numbered name is used.
     */
    public static PathWrapper splitBitmapToPdf(Bitmap bitmap, int maxWidth, int maxHeight, File dir, String name, boolean overwrite) {
        Bitmap scaled = bitmap;
        if (bitmap.getWidth() > maxWidth) {
            int height = (int) ((long) bitmap.getHeight() * maxWidth / bitmap.getWidth());
            scaled = Bitmap.createScaledBitmap(bitmap, maxWidth, Math.max(1, height), true);
        }
        List<Bitmap> pages = new ArrayList<Bitmap>();
        for (int top = 0; top < scaled.getHeight(); top += maxHeight) {
            pages.add(Bitmap.createBitmap(scaled, 0, top, scaled.getWidth(), Math.min(maxHeight, scaled.getHeight() - top)));
        }
        PathWrapper target = new PathWrapper(dir, baseName(name) + ".pdf");
        for (int n = 1; !overwrite && target.exists(); n++) {
            target = new PathWrapper(dir, baseName(name) + "-" + n + ".pdf");
        }
        return writePdf(pages, target) ? target : null;
    }

    public static PathWrapper convertBitmapToPng(Bitmap bitmap, File dir, String name) {
        PathWrapper target = new PathWrapper(dir, baseName(name) + ".png");
        try (OutputStream out = new FileOutputStream(target)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) ? target : null;
        } catch (IOException e) {
            Logger.e(TAG, "convertBitmapToPng: ", e);
            return null;
        }
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * A PDF 1.4 file: one page per bitmap, each page the size of its bitmap in points, showing
     * the bitmap as a JPEG image.
     */
    private static boolean writePdf(List<Bitmap> pages, File target) {
        List<byte[]> objects = new ArrayList<byte[]>();
        StringBuilder kids = new StringBuilder();
        int pageCount = pages.size();
        // Objects: 1 catalog, 2 page tree, then for each page: page, content, image.
        for (int i = 0; i < pageCount; i++) {
            kids.append(3 + i * 3).append(" 0 R ");
        }
        objects.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.add(ascii("<< /Type /Pages /Kids [" + kids + "] /Count " + pageCount + " >>"));
        for (int i = 0; i < pageCount; i++) {
            Bitmap page = pages.get(i);
            int w = page.getWidth();
            int h = page.getHeight();
            int pageObj = 3 + i * 3;
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            page.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            String content = "q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q";
            objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 "
                    + (pageObj + 2) + " 0 R >> >> /Contents " + (pageObj + 1) + " 0 R >>"));
            objects.add(stream("<< /Length " + content.length() + " >>", ascii(content)));
            objects.add(stream("<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>", jpeg.toByteArray()));
        }
        try (OutputStream out = new FileOutputStream(target)) {
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            pdf.write(ascii("%PDF-1.4\n"));
            long[] offsets = new long[objects.size()];
            for (int i = 0; i < objects.size(); i++) {
                offsets[i] = pdf.size();
                pdf.write(ascii((i + 1) + " 0 obj\n"));
                pdf.write(objects.get(i));
                pdf.write(ascii("\nendobj\n"));
            }
            int xref = pdf.size();
            StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
            for (long offset : offsets) {
                table.append(String.format(Locale.US, "%010d 00000 n \n", offset));
            }
            table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
            pdf.write(ascii(table.toString()));
            pdf.writeTo(out);
            return true;
        } catch (IOException e) {
            Logger.e(TAG, "writePdf: ", e);
            return false;
        }
    }

    private static byte[] stream(String dictionary, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ascii(dictionary + "\nstream\n"), 0, dictionary.length() + 8);
        out.write(data, 0, data.length);
        byte[] end = ascii("\nendstream");
        out.write(end, 0, end.length);
        return out.toByteArray();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
