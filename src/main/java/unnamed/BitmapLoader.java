package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.torvedor.talkbox.view.ProfileImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by key from memory, from files <folder>/<prefix><key>, or over HTTP, and sets them on
 * views on the main thread. Keeps at most `capacity` bitmaps in memory; the index file records the URL
 * each stored file came from, so a changed URL is fetched again.
 */
public class BitmapLoader {

	private final File folder;
	private final String prefix;
	private final File indexFile;
	private final int capacity;
	private final Map<String, Bitmap> memory;
	private final Map<String, String> urls = new LinkedHashMap<String, String>();
	private final ExecutorService worker = Executors.newFixedThreadPool(2);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Bitmap defaultBitmap;

	public BitmapLoader(Context context, File folder, String prefix, File indexFile, final int capacity) {
		this.folder = folder;
		this.prefix = prefix;
		this.indexFile = indexFile;
		this.capacity = capacity;
		this.memory = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
				return size() > capacity;
			}
		};
	}

	/** Reads the index file: one "key<TAB>url" a line. */
	public synchronized void load() {
		if (indexFile == null || !indexFile.exists()) return;
		try (BufferedReader in = new BufferedReader(new FileReader(indexFile))) {
			String line;
			while ((line = in.readLine()) != null) {
				int tab = line.indexOf('\t');
				if (tab > 0) urls.put(line.substring(0, tab), line.substring(tab + 1));
			}
		} catch (Exception e) {
			Logger.warn("image index: " + e);
		}
	}

	public synchronized void save() {
		if (indexFile == null) return;
		FileWriter out = null;
		try {
			out = new FileWriter(indexFile);
			for (Map.Entry<String, String> entry : urls.entrySet()) {
				out.write(entry.getKey() + "\t" + entry.getValue() + "\n");
			}
			out.close();
		} catch (Exception e) {
			Logger.warn("image index: " + e);
		} finally {
			if (out != null) try { out.close(); } catch (java.io.IOException ignored) {}
		}
	}

	/** Forgets every image, in memory and on disk. */
	public synchronized void clear() {
		memory.clear();
		urls.clear();
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().startsWith(prefix)) file.delete();
			}
		}
		if (indexFile != null) indexFile.delete();
	}

	public void setDefaultBitmap(Bitmap bitmap) { defaultBitmap = bitmap; }

	public Bitmap getDefaultBitmap() { return defaultBitmap; }

	/** The stored image of a user, or null if none is stored. */
	public synchronized Bitmap getAvatar(Integer id) {
		return cached(String.valueOf(id));
	}

	private synchronized Bitmap cached(String key) {
		Bitmap bitmap = memory.get(key);
		if (bitmap == null) {
			File file = new File(folder, prefix + key);
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bitmap != null) memory.put(key, bitmap);
			}
		}
		return bitmap;
	}

	/** The image for key from memory or disk if it came from url, else downloaded; null if none. */
	private Bitmap fetch(String key, String url) {
		synchronized (this) {
			String known = urls.get(key);
			if (url == null || url.equals(known)) {
				Bitmap bitmap = cached(key);
				if (bitmap != null || url == null) return bitmap;
			}
		}
		Bitmap bitmap = loadFromUrl(url);
		if (bitmap != null) {
			try {
				FileOutputStream out = new FileOutputStream(new File(folder, prefix + key));
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
				Logger.warn("image store: " + e);
			}
			synchronized (this) {
				memory.put(key, bitmap);
				urls.put(key, url);
			}
		}
		return bitmap;
	}

	/** Downloads and decodes an image; null on any failure. Blocking: call it off the UI thread. */
	public static Bitmap loadFromUrl(String url) {
		if (url == null || !url.startsWith("http")) return null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			InputStream in = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			connection.disconnect();
			return bitmap;
		} catch (Exception e) {
			Logger.warn("image download " + url + ": " + e);
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private interface Target {
		void show(Bitmap bitmap);
	}

	private void load(final String key, final String url, final Target target) {
		Bitmap known = url == null ? cached(key) : null;
		if (known != null || url == null) {
			target.show(known != null ? known : defaultBitmap);
			return;
		}
		target.show(cached(key) != null ? cached(key) : defaultBitmap);
		worker.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = fetch(key, url);
				if (bitmap != null) {
					mainHandler.post(new Runnable() {
						public void run() { target.show(bitmap); }
					});
				}
			}
		});
	}

	/** Shows a user's avatar (id 0 or no URL: the stored one, else the default image). */
	public void loadAvatar(Integer id, String url, final ImageView view) {
		load(String.valueOf(id), url, new Target() {
			public void show(Bitmap bitmap) { view.setImageBitmap(bitmap); }
		});
	}

	/** Shows a member's avatar in one slot of a group picture. */
	public void loadGroupMemberAvatar(Integer id, String url, final ProfileImageView view, final int slot, final boolean filtered) {
		load(String.valueOf(id), url, new Target() {
			public void show(Bitmap bitmap) { view.setImageBitmap(bitmap, slot, filtered); }
		});
	}

	/** Shows an image stored under key, fetched from url; a view hidden until then shows once the image is there. */
	public void loadImage(String key, String url, final ImageView view) {
		load(key, url, new Target() {
			public void show(Bitmap bitmap) {
				view.setImageBitmap(bitmap);
				if (bitmap != null && bitmap != defaultBitmap) view.setVisibility(android.view.View.VISIBLE);
			}
		});
	}

	/** Shows a message's image: the file kept on this device when it is there, else the image at url. */
	public void loadImage(File local, String url, String sender, ImageView view, boolean outgoing) {
		Bitmap kept = null;
		if (local != null && local.exists()) {
			try {
				kept = BitmapDecoder.decode(local, 240, 240);
			} catch (java.io.IOException e) {
				Logger.warn("image " + local + ": " + e);
			}
		}
		if (kept != null) view.setImageBitmap(kept);
		else loadImage("image_" + (url != null ? Integer.toHexString(url.hashCode()) : sender), url, view);
	}
}
