/*
 * Static file helpers for writing a byte prefix and for making, copying and deleting folders.
 * writeFile, makeDirs and copyFiles report failure by returning false rather than throwing, the
 * first and last of them also logging the exception; deleteDirectory returns nothing.
 */
package pcloud.media.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import common.util.CommonUtil;

public final class FileUtil {

	// write the first length bytes, the folder must exist
	public static final boolean writeFile(String path, byte[] data, int length) {
		try (FileOutputStream output = new FileOutputStream(path)) {
			output.write(data, 0, length);
			return true;
		}
		catch (IOException e) {
			CommonUtil.log(e.toString());
			return false;
		}
	}
	
	public static final boolean makeDirs(String dir) {
		File folder = new File(dir);
		// True when the folder already exists, so repeated calls on one path also succeed.
		return folder.isDirectory() || folder.mkdirs();
	}
	
	// copy every file of srcDir into dstDir
	public static final boolean copyFiles(String srcDir, String dstDir) {
		File[] files = new File(srcDir).listFiles();
		// listFiles gives null when srcDir is missing or not a folder.
		if (files == null) {
			return false;
		}
		try {
			for (int i=0;i<files.length;i++) {
				// Subfolders are skipped, so the copy goes one level deep only.
				if (files[i].isFile()) {
					Files.copy(files[i].toPath(), new File(dstDir, files[i].getName()).toPath(),
							StandardCopyOption.REPLACE_EXISTING);
				}
			}
			return true;
		}
		catch (IOException e) {
			CommonUtil.log(e.toString());
			return false;
		}
	}
	
	// delete what the folder holds, and the folder itself when deleteSelf
	public static final void deleteDirectory(String dir, boolean deleteSelf) {
		File folder = new File(dir);
		File[] files = folder.listFiles();
		// The null check makes a missing folder a no-op rather than an exception.
		for (int i=0;files != null && i<files.length;i++) {
			if (files[i].isDirectory()) {
				// Recursing with deleteSelf true removes nested folders whole, since a folder must
				// be empty before delete works.
				deleteDirectory(files[i].getPath(), true);
			}
			else {
				files[i].delete();
			}
		}
		if (deleteSelf) {
			folder.delete();
		}
	}
}
