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
}
