/*
 * Builds a signed latitude and longitude pair, either from two floats or by parsing the four GPS
 * tags of an ExifInterface, and exposes them as floats and as a comma-separated string.
 */
package settings;

import android.media.ExifInterface;

/*
 * GeoLocation holds a latitude and longitude, given directly or read from
 * the EXIF GPS tags of an image.
 */
public class GeoLocation {

    private Float latitude;
    private Float longitude;

    public GeoLocation(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Throws IllegalArgumentException when exif is null or any of the four GPS tags is missing;
     * errors from parseCoordinate propagate unchanged.
     */
    public GeoLocation(ExifInterface exif) {
        if (exif == null)
            throw new IllegalArgumentException("No EXIF data");
        String GPSLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        String GPSLatitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
        String GPSLongitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        String GPSLongitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

        if (GPSLatitude != null
                && GPSLatitudeRef != null
                && GPSLongitude != null
                && GPSLongitudeRef != null) {
            // Only the exact reference N keeps the sign; any other value, such as S or a
            // lower-case n, negates the parsed degrees.
            if (GPSLatitudeRef.equals("N"))
                latitude = parseCoordinate(GPSLatitude);
            else
                latitude = 0 - parseCoordinate(GPSLatitude);
            if (GPSLongitudeRef.equals("E"))
                longitude = parseCoordinate(GPSLongitude);
            else
                longitude = 0 - parseCoordinate(GPSLongitude);
        } else
            throw new IllegalArgumentException("No GPS position in the EXIF data");
    }

    /**
     * Expects three comma-separated rationals for degrees, minutes and seconds; for
     * 40/1,26/1,4620/100 it returns 40 + 26/60 + 46.2/3600, about 40.4462. Fewer than three parts
     * throws ArrayIndexOutOfBoundsException, non-numeric text NumberFormatException, and a zero
     * denominator gives Infinity or NaN instead of an error.
     */
    private Float parseCoordinate(String value) {
        String[] parts = value.split(",", 3);
        String[] degrees = parts[0].split("/", 2);
        Double degree = Double.valueOf(degrees[0]) / Double.valueOf(degrees[1]);
        String[] minutes = parts[1].split("/", 2);
        Double minute = Double.valueOf(minutes[0]) / Double.valueOf(minutes[1]);
        String[] seconds = parts[2].split("/", 2);
        Double second = Double.valueOf(seconds[0]) / Double.valueOf(seconds[1]);
        return new Float(degree + (minute / 60) + (second / 3600));
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return latitude + ", " + longitude;
    }
}
