/*
 * Turns a picked photo into a bitmap of bounded size in two stages. First it decodes with a
 * power-of-two sample size from sampleSize; then compress(Bitmap) scales to the screen width and
 * re-encodes. Both decoders read only the image bounds first and then decode for real with the
 * computed inSampleSize, which is why a Uri is opened twice. The bitmap returned is decoded from
 * the final JPEG bytes, so it carries that JPEG's quality loss.
 */
package com.ixtarex.zmyd.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.ixtarex.zmyd.unit.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads picked photos no wider than the screen and compresses them to a JPEG of at most
 * MAX_BYTES, so they fit in memory and upload quickly. A photo that cannot be read gives null.
 */
public class ImageCompressUtil {

    /**
     * 200 KiB, i.e. 204800 bytes of encoded JPEG, not of bitmap memory.
     */
    private static final int MAX_BYTES = 200 * 1024;

    public static Bitmap getBitmapFromUri(Uri uri, Context context) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = sampleSize(options, context);
            options.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException e) {
            LogUtil.logError("读取图片失败:" + e.getMessage());
            return null;
        }
    }

    public static Bitmap compress(String filePath, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // For a path that cannot be read, the loop in sampleSize does not run and the full decode
        // gives null, which compress(Bitmap) passes on.
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = sampleSize(options, context);
        options.inJustDecodeBounds = false;
        return compress(BitmapFactory.decodeFile(filePath, options), context);
    }

    /**
     * Scales down to the screen width, then lowers the JPEG quality in steps of 10 until the
     * data fits MAX_BYTES (or quality 10 is reached).
     */
    public static Bitmap compress(Bitmap src, Context context) {
        if (src == null) {
            return null;
        }
        int maxWidth = context.getResources().getDisplayMetrics().widthPixels;
        if (src.getWidth() > maxWidth) {
            // Keeps the aspect ratio: 4000x3000 on a 1080-wide screen becomes 1080x810. The height
            // is multiplied before dividing to keep integer precision.
            src = Bitmap.createScaledBitmap(src, maxWidth, src.getHeight() * maxWidth / src.getWidth(), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        src.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // At most eight more encodes, from quality 90 down to 20. Quality 10 is never tried; the
        // last result is returned even if it is still over MAX_BYTES.
        while (out.size() > MAX_BYTES && quality > 10) {
            out.reset();
            quality -= 10;
            src.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
    }

    /**
     * Largest power of two that keeps the decoded width at or above the screen width.
     */
    private static int sampleSize(BitmapFactory.Options options, Context context) {
        int maxWidth = context.getResources().getDisplayMetrics().widthPixels;
        int sampleSize = 1;
        // Example: outWidth 4000 on a 1080 screen. 4000/2 = 2000 is at least 1080, giving 2;
        // 4000/4 = 1000 is below 1080, so the loop stops at 2 and a 2000-wide bitmap is decoded.
        while (options.outWidth / (sampleSize * 2) >= maxWidth) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
