/*
 * Copies a fixed list of EXIF tags from the source photo to the destination file, and can then tag
 * the destination's user comment with a marker. Both files are read through ExifInterface by path.
 * Nothing reaches the destination file until the final save, so all tags, and the marker if one is
 * added, are written in a single rewrite.
 */
package app.stamp;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * ExifCopier copies the EXIF tags of the original photo to its stamped file
 * and marks the stamped file's user comment as timestamped.
 */
public class ExifCopier {

	/**
	 * This text ends the destination's user comment when marking is asked for; a comment that
	 * already ends with it is left as it is.
	 */
	public static final String TIMESTAMPED_MARK = "Timestamped by Camera Auto Timestamp";

	/**
	 * These tags are copied in this order. The user comment is among them, so without marking the
	 * destination gets the source's comment unchanged.
	 */
	private static final String[] TAGS = {
		ExifInterface.TAG_DATETIME,
		ExifInterface.TAG_DATETIME_ORIGINAL,
		ExifInterface.TAG_DATETIME_DIGITIZED,
		ExifInterface.TAG_SUBSEC_TIME,
		ExifInterface.TAG_OFFSET_TIME,
		ExifInterface.TAG_OFFSET_TIME_ORIGINAL,
		ExifInterface.TAG_ORIENTATION,
		ExifInterface.TAG_MAKE,
		ExifInterface.TAG_MODEL,
		ExifInterface.TAG_SOFTWARE,
		ExifInterface.TAG_ARTIST,
		ExifInterface.TAG_COPYRIGHT,
		ExifInterface.TAG_IMAGE_DESCRIPTION,
		ExifInterface.TAG_EXPOSURE_TIME,
		ExifInterface.TAG_F_NUMBER,
		ExifInterface.TAG_ISO_SPEED_RATINGS,
		ExifInterface.TAG_FLASH,
		ExifInterface.TAG_FOCAL_LENGTH,
		ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM,
		ExifInterface.TAG_WHITE_BALANCE,
		ExifInterface.TAG_EXPOSURE_BIAS_VALUE,
		ExifInterface.TAG_METERING_MODE,
		ExifInterface.TAG_GPS_LATITUDE,
		ExifInterface.TAG_GPS_LATITUDE_REF,
		ExifInterface.TAG_GPS_LONGITUDE,
		ExifInterface.TAG_GPS_LONGITUDE_REF,
		ExifInterface.TAG_GPS_ALTITUDE,
		ExifInterface.TAG_GPS_ALTITUDE_REF,
		ExifInterface.TAG_GPS_TIMESTAMP,
		ExifInterface.TAG_GPS_DATESTAMP,
		ExifInterface.TAG_GPS_PROCESSING_METHOD,
		ExifInterface.TAG_GPS_IMG_DIRECTION,
		ExifInterface.TAG_GPS_IMG_DIRECTION_REF,
		ExifInterface.TAG_USER_COMMENT
	};

	/**
	 * Copies the tags of source to destination; with markTimestamped the user
	 * comment of destination ends with the timestamped mark.
	 */
	public static void copyExif(File source, File destination, boolean markTimestamped) throws IOException {
		ExifInterface sourceExif = new ExifInterface(source.getAbsolutePath());
		// Opening the destination reads its current tags, so any tag not overwritten below keeps
		// its value; an unreadable file throws IOException.
		ExifInterface destinationExif = new ExifInterface(destination.getAbsolutePath());
		for (String tag : TAGS) {
			String value = sourceExif.getAttribute(tag);
			// A null value means the source lacks the tag; skipping it keeps the destination's own
			// value rather than clearing it.
			if (value != null) {
				destinationExif.setAttribute(tag, value);
			}
		}
		if (markTimestamped) {
			String comment = sourceExif.getAttribute(ExifInterface.TAG_USER_COMMENT);
			// The comment comes from the source, not the destination. For example, null or "  "
			// becomes the mark alone, "Trip" becomes "Trip " plus the mark, and a comment already
			// ending with the mark stays unchanged.
			if (comment == null || comment.trim().isEmpty()) {
				comment = TIMESTAMPED_MARK;
			} else if (!comment.endsWith(TIMESTAMPED_MARK)) {
				comment = comment.trim() + " " + TIMESTAMPED_MARK;
			}
			destinationExif.setAttribute(ExifInterface.TAG_USER_COMMENT, comment);
		}
		// Every change above lives only in memory until this call. If an exception is thrown
		// before it, the destination file is left untouched.
		destinationExif.saveAttributes();
	}
}
