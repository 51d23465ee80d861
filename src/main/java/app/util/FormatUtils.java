package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * FormatUtils formats dates and numbers for logs and stamps.
 */
public class FormatUtils {

	public static String formatDate(long time) {
		return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(new Date(time));
	}

	public static String formatDecimal(double value, int decimals) {
		return String.format(Locale.US, "%." + decimals + "f", value);
	}
}
