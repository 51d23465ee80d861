package settings;

import java.io.Serializable;

public class AddressInfo implements Serializable {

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

    public void setFilePath(String FilePath) {
        this.mFilePath = FilePath;
    }

    public void setGenre(String genre) {
        this.mGenre = genre;
    }

    public void setMimeType(String MimeType) {
        this.mMimeType = MimeType;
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

    public void setAlbum(String mAlbum) {
        this.mAlbum = mAlbum;
    }
}
