/*
 * Holds two independent groups of string properties for one item: media tags with a file path and
 * mime type, and the parts of a postal address. Each accessor reads or writes one field as given,
 * with no parsing, trimming or null handling, so every getter returns null until its setter runs.
 * Implementing Serializable lets the whole object, both groups included, go through Java
 * serialization as one unit.
 */
package settings;

import java.io.Serializable;

public class AddressInfo implements Serializable {

    /**
     * The m-prefixed fields are all plain strings; the year stays text and is never turned into a
     * number here.
     */
    private String mTitle;
    private String mArtist;
    private String mAlbum;
    private String mYear;
    private String mGenre;
    private String mMimeType;
    private String mFilePath;

    public String getFilePath() {
        return mFilePath;
    }

    public String getGenre() {
        return mGenre;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getYear() {
        return mYear;
    }

    public String getAlbum() {
        return mAlbum;
    }

    /**
     * Setters store the reference unchanged, so a null argument puts the field back to its initial
     * state.
     */
    public void setFilePath(String filePath) {
        this.mFilePath = filePath;
    }

    public void setGenre(String genre) {
        this.mGenre = genre;
    }

    public void setMimeType(String mimeType) {
        this.mMimeType = mimeType;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setArtist(String artist) {
        this.mArtist = artist;
    }

    public void setYear(String year) {
        this.mYear = year;
    }

    public void setAlbum(String album) {
        this.mAlbum = album;
    }

    // the address parts of a place
    private String adminArea;
    /**
     * No address part is derived from another, so a caller filling the address must set each part
     * it needs.
     */
    private String subAdminArea;
    private String locality;
    private String subLocality;
    private String thoroughfare;
    private String subThoroughfare;
    private String countryName;

    public String getAdminArea() {
        return adminArea;
    }

    public void setAdminArea(String adminArea) {
        this.adminArea = adminArea;
    }

    public String getSubAdminArea() {
        return subAdminArea;
    }

    public void setSubAdminArea(String subAdminArea) {
        this.subAdminArea = subAdminArea;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public String getSubLocality() {
        return subLocality;
    }

    public void setSubLocality(String subLocality) {
        this.subLocality = subLocality;
    }

    public String getThoroughfare() {
        return thoroughfare;
    }

    public void setThoroughfare(String thoroughfare) {
        this.thoroughfare = thoroughfare;
    }

    public String getSubThoroughfare() {
        return subThoroughfare;
    }

    public void setSubThoroughfare(String subThoroughfare) {
        this.subThoroughfare = subThoroughfare;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }
}
