package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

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

	/**
	 * Returns the extension of a file name, without the dot ("" when it has none).
	 */
	public static String getExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}

	/**
	 * Adds a file to the media store.
	 */
	public static void scanMediaFile(Context context, String path) {
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}

	// Folder and file pickers (com.garretra.middletier.ui)

	/**
	 * Sorts files by name, ignoring case.
	 */
	public static void sortByName(File[] files) {
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
	}

	/**
	 * Whether a file name ends in .jpg or .jpeg (any case).
	 */
	public static boolean isJpegName(String fileName) {
		String extension = getExtension(fileName);
		return extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg");
	}

	/**
	 * The JPEG files of a folder, newest first; null when the folder cannot be listed.
	 */
	public static File[] listJpegsNewestFirst(File dir) {
		File[] files = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile() && isJpegName(file.getName());
			}
		});
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return Long.compare(b.lastModified(), a.lastModified());
				}
			});
		}
		return files;
	}

	/**
	 * The newest JPEG file of a folder, or null when it has none.
	 */
	public static File getNewestJpeg(File dir) {
		File[] files = listJpegsNewestFirst(dir);
		return files == null || files.length == 0 ? null : files[0];
	}

	/**
	 * The media store's thumbnail of a photo, else a small one decoded from the file.
	 */
	public static Bitmap getThumbnailForPath(ContentResolver resolver, String path) {
		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=?",
				new String[] { path }, null);
		Bitmap thumbnail = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				thumbnail = MediaStore.Images.Thumbnails.getThumbnail(resolver, cursor.getLong(0),
						MediaStore.Images.Thumbnails.MINI_KIND, null);
			}
			cursor.close();
		}
		return thumbnail != null ? thumbnail : BitmapUtils.decodeThumbnail(path, 96);
	}
}
