/*
 * Splits a decimal latitude or longitude into a hemisphere letter, whole degrees, whole minutes
 * and a seconds value kept in thousandths of a second. The two factory methods differ only in the
 * letters they choose. They fill the fields once, and callers read them through the getters.
 */
package app.stamp;

public class GpsCoordinate {
    private int degrees;
    private int minutes;
    private double seconds;
    private String direction;

    public static GpsCoordinate fromLatitude(double latitude) {
        GpsCoordinate coordinate = new GpsCoordinate();

        // Zero counts as N, and as E in the longitude version.
        if (latitude >= 0)
            coordinate.setDirection("N");
        else
            coordinate.setDirection("S");
        latitude = Math.abs(latitude);
        coordinate.degrees = (int)latitude;
        coordinate.minutes = (int)((latitude - coordinate.degrees) * 60);
        // Removes whole degrees and minutes, scales the rest to thousandths of a second and
        // truncates: 12.5125 gives 12° 30' and about 45000, which is 45 seconds.
        coordinate.seconds = (int)((latitude - coordinate.degrees - (double)coordinate.minutes / 60) * 3600 * 1000);

        return coordinate;
    }

    public static GpsCoordinate fromLongitude(double longitude) {
        GpsCoordinate coordinate = new GpsCoordinate();

        if (longitude >= 0)
            coordinate.setDirection("E");
        else
            coordinate.setDirection("W");
        longitude = Math.abs(longitude);

        coordinate.degrees = (int)longitude;
        coordinate.minutes = (int)((longitude - coordinate.degrees) * 60);
        coordinate.seconds = (int)((longitude - coordinate.degrees - (double)coordinate.minutes / 60) * 3600 * 1000);

        return coordinate;
    }

    public GpsCoordinate() {
    }

    public int getDegrees() {
        return degrees;
    }

    public String getDirection() {
        return direction;
    }

    public int getMinutes() {
        return minutes;
    }

    public double getSecondsMillis() {
        return seconds;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }
}
