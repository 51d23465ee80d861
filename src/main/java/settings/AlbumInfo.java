package settings;

import android.graphics.Bitmap;

public class AlbumInfo {
    private String path;
    private String directory;
    private String name;
    private String id;
    private long coverId;
    private Bitmap cover;
    public int count = 0;

    public long getCoverId() {
        return coverId;
    }

    public String getPath() {
        return path;
    }

    public String getDirectory() {
        return directory;
    }

    public String getName(){
        return name;
    }

    public Bitmap getCover() {
        return cover;
    }

    public void setCoverId(long mCoverId) {
        this.coverId = mCoverId;
    }

    public void setPath(String mPath) {
        this.path = mPath;
    }

    public void setDirectory(String mDirectory) {
        this.directory = mDirectory;
    }

    public void setId(String mID) {
        this.id = mID;
    }

    public void setName(String mName) {
        this.name = mName;
    }

    public void setCover(Bitmap mCover) {
        this.cover = mCover;
    }

    @Override
    public String toString() {
        return "name = " + name + 
            " directory = " + directory + 
            " coverID = " + coverId +
            " id = " + id + " count = " + count;
    }
}
