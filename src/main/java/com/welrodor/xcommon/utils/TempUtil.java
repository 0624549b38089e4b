/*
 * Works in the private "tool" directory that Context.getDir gives, and deletes caller-listed paths
 * recursively, children before parents, since a folder is removed only when empty.
 */
package com.welrodor.xcommon.utils;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * The app's temporary tool folder.
 */
public class TempUtil {

	public static String getToolDir(Context context) {
		return context.getDir("tool", Context.MODE_PRIVATE).getAbsolutePath();
	}

	public static void createFolderIfNotExist(Context context) {
		new File(getToolDir(context)).mkdirs();
	}

	/**
	 * Deletes the given files and folders; a null list deletes nothing.
	 */
	public static void clearTemp(Context context, List<String> paths) {
		if (paths == null) {
			return;
		}
		for (String path : paths) {
			delete(new File(path));
		}
	}

	private static void delete(File file) {
		// listFiles gives null for a plain file or a missing path, so such a path goes straight to
		// delete.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
