package app.util;

import android.content.ContentResolver;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * MediaFileUtils holds the file and media helpers of the app.
 */
public class MediaFileUtils {

	/**
	 * Copies a file into a document of a granted document tree.
	 */
	public static void copyToDocument(File source, DocumentFile destination, ContentResolver resolver) throws IOException {
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = resolver.openOutputStream(destination.getUri(), "wt");
			if (out == null) {
				throw new IOException("Cannot open " + destination.getUri());
			}
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	// the camera list's helpers: file name parts, JPEG names, the newest photo of a folder, a text file

	/**
	 * The file name of a path without its folders and extension.
	 */
	public static String getBaseName(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return (dot < 0) ? name : name.substring(0, dot);
	}

	/**
	 * The extension of a path, without the dot; "" when it has none.
	 */
	public static String getExtension(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return (dot < 0) ? "" : name.substring(dot + 1);
	}

	public static boolean isJpegName(String path) {
		String extension = getExtension(path);
		return extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg");
	}

	/**
	 * The most recently modified JPEG file of a folder; null when it has none.
	 */
	public static File getNewestJpeg(File dir) {
		File[] files = dir.listFiles();
		File newest = null;
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile() && isJpegName(files[i].getName())
						&& (newest == null || files[i].lastModified() > newest.lastModified())) {
					newest = files[i];
				}
			}
		}
		return newest;
	}

	public static String readFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
