package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

/**
 * MediaFileUtils holds the file and media helpers of the app.
 */
public class MediaFileUtils {

	/**
	 * Reads a raw resource as UTF-8 text.
	 */
	public static String readRawResource(Context context, int resId) {
		Scanner scanner = new Scanner(context.getResources().openRawResource(resId), "UTF-8").useDelimiter("\\A");
		String text = scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		return text;
	}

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

	/**
	 * Returns the extension of a file name, without the dot ("" when it has none).
	 */
	public static String getExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}

	/**
	 * Returns a file name without its extension (null when it has no extension or nothing before it).
	 */
	public static String getBaseName(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot <= 0 ? null : fileName.substring(0, dot);
	}

	/**
	 * Returns the JPEG files of a folder (null when it is no folder).
	 */
	public static File[] listJpegs(File directory) {
		return directory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				String extension = getExtension(file.getName());
				return file.isFile() && (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg"));
			}
		});
	}

	/**
	 * Adds a file to the media store.
	 */
	public static void scanMediaFile(Context context, String path) {
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}
}
