package datetime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * DateParser reads an EXIF date and time ("yyyy:MM:dd HH:mm:ss").
 */
public class DateParser {
	private final String text;

	public DateParser(String text) {
		this.text = text;
	}

	public Date toDate() {
		try {
			return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(text.trim());
		} catch (ParseException e) {
			return null;
		}
	}
}
