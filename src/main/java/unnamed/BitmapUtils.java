package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Bitmap helpers: bounded decoding of picked pictures, their EXIF rotation, icons and rounding. */
public class BitmapUtils {

	/** Decodes the picture at uri, subsampled so that its longer side is about maxSide pixels; null on failure. */
	public static Bitmap decodeBitmap(Uri uri, int maxSide) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			decode(uri, bounds);
			int longest = Math.max(bounds.outWidth, bounds.outHeight);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			while (maxSide > 0 && longest / (options.inSampleSize * 2) >= maxSide) {
				options.inSampleSize *= 2;
			}
			return decode(uri, options);
		} catch (IOException e) {
			Logger.error("decodeBitmap: " + e);
			return null;
		}
	}

	private static Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream in = AppGlobals.appContext.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			if (in != null) in.close();
		}
	}

	/** The clockwise rotation in degrees that the file's EXIF orientation asks for; 0 when unknown. */
	public static int getRotation(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90: return 90;
				case ExifInterface.ORIENTATION_ROTATE_180: return 180;
				case ExifInterface.ORIENTATION_ROTATE_270: return 270;
				default: return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/** A launcher-icon-sized copy of the bitmap with rounded corners; null when there is none. */
	public static Bitmap createShortcutIcon(Context context, Bitmap source) {
		if (source == null) return null;
		int size = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
		return toRoundedBitmap(Bitmap.createScaledBitmap(source, size, size, true), size / 8);
	}

	public static Bitmap toRoundedBitmap(Bitmap source, int radius) {
		Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, rect, rect, paint);
		return output;
	}
}
