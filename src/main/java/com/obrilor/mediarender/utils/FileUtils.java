/*
 * Small static helpers over java.io.File for building external-storage paths, checking, creating
 * and deleting files, and opening read streams; each returns false or null instead of throwing.
 */
package com.obrilor.mediarender.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
	public static String getSdcardPath(String dir) {
		return Environment.getExternalStorageDirectory().getPath() + "/" + dir;
	}

	public static boolean fileExists(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Returns false when the path already exists, even if it is already the requested kind; mkdirs
	 * also creates missing parents, while createNewFile fails, returning false, if the parent
	 * directory is absent.
	 */
	public static boolean createFile(String path, boolean isDir) {
		File file = new File(path);
		if (file.exists())
			return false;
		if (isDir) {
			return file.mkdirs();
		} else {
			try {
				return file.createNewFile();
			} catch (IOException e) {
				return false;
			}
		}
	}

	public static boolean deleteFile(String path) {
		return deleteRecursively(new File(path));
	}

	/**
	 * Returns null when the file does not exist or cannot be opened; the caller owns and must
	 * close the stream.
	 */
	public static InputStream openInputStream(String file) {
		InputStream inputStream = null;
		File inputFile = new File(file);
		if(!inputFile.exists()){
			return null;
		}
		try {
			inputStream = new FileInputStream(inputFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	/**
	 * Child results are ignored, so a child that cannot be deleted leaves its directory non-empty
	 * and the final delete returns false.
	 */
	public static boolean deleteRecursively(File file) {
		if (file == null || !file.exists())
			return false;
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File f : children) {
					deleteRecursively(f);
				}
			}
		}

		return file.delete();
	}
}
