package app.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * StringUtils holds small string helpers.
 */
public class StringUtils {

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * Splits a text at each separator; with reverse the parts come last first
	 * (the stamp draws its lines from the bottom up).
	 */
	public static String[] splitString(String text, String separator, boolean reverse) {
		if (text == null) {
			return null;
		}
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		int index;
		while ((index = text.indexOf(separator, start)) >= 0) {
			parts.add(text.substring(start, index));
			start = index + separator.length();
		}
		parts.add(text.substring(start));
		if (reverse) {
			Collections.reverse(parts);
		}
		return parts.toArray(new String[parts.size()]);
	}

	public static String getStackTraceString(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
