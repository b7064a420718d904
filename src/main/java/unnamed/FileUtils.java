package unnamed;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileUtils {

	/** The uri under which another app may open the file, once granted: see res/xml/file_paths.xml. */
	public static Uri shareableUri(Context context, File file) {
		return FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
	}

	public static boolean exists(File file) {
		return file != null && file.exists();
	}

	/** Closes a stream that may be null, ignoring a failing close. */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (IOException e) {
		}
	}

	/** An object saved with writeObject, or null when the file is missing or unreadable. */
	public static Object readObject(File file) {
		if (!exists(file)) return null;
		try (FileInputStream fin = new FileInputStream(file); ObjectInputStream in = new ObjectInputStream(fin)) {
			return in.readObject();
		} catch (Exception e) {
			Logger.warn("read " + file + ": " + e);
			return null;
		}
	}

	/** Saves a Serializable object (Java serialization), making the folder if needed. */
	public static boolean writeObject(Object object, File file) {
		file.getParentFile().mkdirs();
		try (FileOutputStream fout = new FileOutputStream(file); ObjectOutputStream out = new ObjectOutputStream(fout)) {
			out.writeObject(object);
			return true;
		} catch (Exception e) {
			Logger.warn("write " + file + ": " + e);
			return false;
		}
	}
}
