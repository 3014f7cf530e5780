package com.dratenia.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtils {

	/**
	 * The folder dir under the app's storage: external storage where it is mounted, else the app's
	 * files folder. It is created when missing.
	 */
	public static File getRootStorageDirectory(Context context, String dir) {
		File base = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			base = context.getExternalFilesDir(null);
		}
		if (base == null) {
			base = context.getFilesDir();
		}
		return getStorageDirectory(base, dir);
	}

	/**
	 * The folder dir under root, created when missing.
	 */
	public static File getStorageDirectory(File root, String dir) {
		File directory = new File(root, dir);
		directory.mkdirs();
		return directory;
	}
}
