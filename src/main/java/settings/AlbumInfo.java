/*
 * Holds one album's path, directory, name, id, cover id, cover bitmap and a counter, with plain
 * accessors and a toString that joins most of them into one line.
 */
package settings;

import android.graphics.Bitmap;

public class AlbumInfo {
    private String path;
    private String directory;
    private String name;
    private String id;
    private long coverId;
    private Bitmap cover;
    /**
     * count is public with no accessor, so callers update it directly; it starts at zero.
     */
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

    public void setCoverId(long coverId) {
        this.coverId = coverId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    /**
     * id has a setter but no getter; toString is the only place that reads it.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCover(Bitmap cover) {
        this.cover = cover;
    }

    @Override
    public String toString() {
        // path and cover are left out of this string.
        return "name = " + name + 
            " directory = " + directory + 
            " coverID = " + coverId +
            " id = " + id + " count = " + count;
    }
}
