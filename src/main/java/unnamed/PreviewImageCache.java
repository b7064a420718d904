package unnamed;

import android.content.Context;

import java.io.File;

/** The current account's cache of image previews (chat images), in AccountData<id>/Images. */
public class PreviewImageCache extends BitmapLoader {

	public PreviewImageCache(Context context, File folder, String prefix, File indexFile, int capacity) {
		super(context, folder, prefix, indexFile, capacity);
	}
}
