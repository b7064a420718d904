package unnamed;

import java.io.File;

public class FileUtils {

	public static boolean exists(File file) {
		return file != null && file.exists();
	}
}
