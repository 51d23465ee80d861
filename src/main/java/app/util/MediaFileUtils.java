package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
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
	 * The JPEG files of a folder, newest first; null when the folder cannot be listed.
	 */
	public static File[] listJpegsNewestFirst(File dir) {
		File[] files = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				String name = file.getName().toLowerCase();
				return file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg"));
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
	 * Decodes a bitmap file; null when it cannot be decoded or does not fit in memory.
	 */
	public static Bitmap decodeBitmapSafe(String path) {
		try {
			return BitmapFactory.decodeFile(path);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * Writes a bitmap as a JPEG file of this quality; false when there is no bitmap or it cannot be written.
	 */
	public static boolean saveJpeg(String path, Bitmap bitmap, int quality) {
		if (bitmap == null) {
			return false;
		}
		try {
			OutputStream out = new FileOutputStream(path);
			try {
				return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return false;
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
	 * Has the media scanner add (or update) the file in the media store, so galleries show it.
	 */
	public static void scanMediaFile(Context context, String path) {
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}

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

	/**
	 * Deletes a file; the media scan of its path then drops its media store entry.
	 */
	public static void deleteFileAndMedia(Context context, File file) {
		file.delete();
		scanMediaFile(context, file.getAbsolutePath());
	}

	/**
	 * Deletes a document of a granted document tree; the media scan of its path then drops its
	 * media store entry.
	 */
	public static void deleteMediaEntry(Context context, DocumentFile document, String path) {
		document.delete();
		scanMediaFile(context, path);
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

	/**
	 * Whether two files lie in the same folder.
	 */
	public static boolean inSameDirectory(File file1, File file2) {
		return file1.getAbsoluteFile().getParentFile().equals(file2.getAbsoluteFile().getParentFile());
	}

	/**
	 * Copies a stream to another until its end.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
	}

	/**
	 * The path of the media store's photo with the given file name, or "" when it has none.
	 */
	public static String getMediaPath(String fileName, Context context) {
		String path = queryMediaByName(fileName, MediaStore.Images.Media.DATA, context);
		return path == null ? "" : path;
	}

	/**
	 * The media store id of the photo with the given file name, or null when it has none.
	 */
	public static String getMediaId(String fileName, Context context) {
		return queryMediaByName(fileName, MediaStore.Images.Media._ID, context);
	}

	private static String queryMediaByName(String fileName, String column, Context context) {
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { column }, MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[] { fileName }, null);
		String value = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				value = cursor.getString(0);
			}
			cursor.close();
		}
		return value;
	}
}
