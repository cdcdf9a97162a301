/*
 * Chooses one root folder for app files: a "zuanke8" folder on external storage when it is
 * mounted, otherwise the app cache directory, creating it if absent. The other methods build paths
 * under that root.
 */
package com.rallevel.zuanke8.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class AppStorage {
	private File rootDir;

	public AppStorage(Context context) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			rootDir = new File(Environment.getExternalStorageDirectory(), "zuanke8");
		} else {
			rootDir = context.getCacheDir();
		}
		if (!rootDir.exists())
			rootDir.mkdirs();
	}

	public File getRootDir() {
		return rootDir;
	}

	public String getUploadPicPath() {
		return rootDir.getAbsolutePath() + File.separator + "uploadPic";
	}

	public File getFile(String relativePath) {
		// String.valueOf turns a null path into "null", so a null argument yields a file named
		// "null" rather than an exception.
		String filePath = String.valueOf(relativePath);
		return new File(rootDir, filePath);
	}

	/**
	 * Unlike getUploadPicPath, this creates the uploadPic folder on demand before resolving the
	 * file in it.
	 */
	public File getUploadPicFile(String relativePath) {
		String filePath = String.valueOf(relativePath);
		String folderPath = rootDir.getAbsolutePath() + File.separator + "uploadPic";
		File folder = new File(folderPath);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return new File(folder, filePath);
	}

	/**
	 * Only direct children are deleted; a subfolder that still holds files, such as a filled
	 * uploadPic, stays because File.delete does not remove non-empty directories.
	 */
	public void clearFiles() {
		File[] files = rootDir.listFiles();
		if (files != null) {
			for (File f : files)
				f.delete();
		}
	}
}
