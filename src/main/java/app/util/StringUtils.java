package app.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * StringUtils holds small string helpers.
 */
public class StringUtils {

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * Splits a text at each separator; empty parts are kept when keepEmpty is set.
	 */
	public static String[] splitString(String text, String separator, boolean keepEmpty) {
		if (text == null) {
			return null;
		}
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		int index;
		while ((index = text.indexOf(separator, start)) >= 0) {
			String part = text.substring(start, index);
			if (keepEmpty || part.length() > 0) {
				parts.add(part);
			}
			start = index + separator.length();
		}
		String part = text.substring(start);
		if (keepEmpty || part.length() > 0) {
			parts.add(part);
		}
		return parts.toArray(new String[parts.size()]);
	}

	public static String getStackTraceString(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
