/*
 * Decodes an image in two passes that share one BitmapFactory.Options: a bounds-only pass reads
 * the image's size, sampleSize turns that size and the asked maximum into a power-of-two step, and
 * a second pass decodes the pixels at that step. A URI goes through decodeStream, which opens a
 * fresh stream for each pass; a File is read by path twice.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image no larger than needed: the sample size is the largest power of two that keeps
 * both sides at or above the asked maximum, so a 4000x3000 photo asked at 1200x1200 decodes at
 * 2000x1500.
 */
public class BitmapDecoder {

    public static Bitmap decode(Context context, String uri, int maxWidth, int maxHeight)
        throws IOException {
        Uri parsed = Uri.parse(uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels, and it uses
        // up its stream, so decodeStream opens the URI again for the real decode.
        options.inJustDecodeBounds = true;
        decodeStream(context, parsed, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return decodeStream(context, parsed, options);
    }

    public static Bitmap decode(File file, int maxWidth, int maxHeight) throws IOException {
        // A missing or null file is an IOException here, not a null bitmap.
        if (file == null || !file.exists()) {
            throw new IOException("No image file " + file);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options)
        throws IOException {
        // A "file" URI, or one with no scheme such as a plain path, is read directly; any other
        // scheme goes through the content resolver, which can return null.
        InputStream in = "file".equals(uri.getScheme()) || uri.getScheme() == null
            ? new FileInputStream(uri.getPath())
            : context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sample = 1;
        // Both halved sides must stay at or above the maximum: for 1000x500 asked at 300x300,
        // halving gives 500x250, and 250 < 300, so the sample stays 1.
        while (width / (sample * 2) >= maxWidth && height / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        return sample;
    }
}
