/*
 * Stands in for the media store under Robolectric. install registers the provider for
 * MediaStore.AUTHORITY, and its onCreate builds an in-memory SQLite images table holding _id,
 * _data and date_added. insertImage adds a row for a file and returns the row's content URI. photo
 * writes a solid-colour bitmap file and, for .jpg names, EXIF fields. jobParameters wraps URIs as
 * a content-trigger job's triggered URIs. install must come before insertImage, because the table
 * only exists once the provider is created.
 */
package com.garretra.cameraautotimestamp;

import android.app.job.JobParameters;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Fixtures for the auto-stamping tests: the media store's image table, photos, job parameters. */
public class FakeMediaProvider extends ContentProvider {
    /**
     * Created in onCreate and held only in memory, so rows last as long as the provider instance.
     */
    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
    }

    public static Uri insertImage(Context context, File photo) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, photo.getAbsolutePath());
        // DATE_ADDED is in seconds, so the millisecond modification time is divided: 1700000000123
        // becomes 1700000000.
        values.put(MediaStore.Images.Media.DATE_ADDED, photo.lastModified() / 1000);
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** A JPEG (or PNG) photo with the EXIF date time (none if time is 0) and user comment. */
    public static File photo(File dir, String name, long time, String userComment) throws Exception {
        // mkdirs' result is ignored, because the folder may already exist from an earlier call.
        dir.mkdirs();
        File file = new File(dir, name);
        // The image is 400 by 300 and filled with one colour, so the tests can spot changed
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 90, 160));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Only .jpg files get EXIF. With time 0 and no comment, the file is not opened again.
        if (name.endsWith(".jpg") && (time != 0 || userComment != null)) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            if (time != 0) {
                // The date is formatted in the default time zone as yyyy:MM:dd HH:mm:ss, the
                // layout of EXIF date strings.
                exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(time)));
            }
            exif.setAttribute(ExifInterface.TAG_USER_COMMENT, userComment);
            exif.saveAttributes();
        }
        return file;
    }

    /** What the scheduler hands a content-trigger job (the sdk 35 constructor). */
    public static JobParameters jobParameters(Uri... triggeredUris) {
        // These types must match the constructor's parameters in order and count, since reflection
        // finds the constructor by them. The values below line up by index, giving the job id
        // timestampJobId, the triggered URIs and MediaStore.AUTHORITY as the only triggered
        // authority.
        Class<?>[] types = {android.os.IBinder.class, String.class, int.class, android.os.PersistableBundle.class,
                android.os.Bundle.class, android.content.ClipData.class, int.class, boolean.class, boolean.class,
                boolean.class, Uri[].class, String[].class, android.net.Network.class};
        Object[] values = {null, null, CameraJobSchedulerService.timestampJobId, null, null, null, 0, false, false, false, triggeredUris,
                new String[] {MediaStore.AUTHORITY}, null};
        return ReflectionHelpers.callConstructor(JobParameters.class, ClassParameter.fromComponentLists(types, values));
    }

    @Override public boolean onCreate() {
        // A null path gives an in-memory database.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER)");
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.getPathSegments().size() > 3) {
            selection = "_id=?";
            args = new String[] {uri.getLastPathSegment()};
        }
        return db.query("images", projection, selection, args, null, null, sortOrder);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the given URI. SQLiteDatabase.insert returns -1 on
        // failure, and that value would be appended the same way.
        return ContentUris.withAppendedId(uri, db.insert("images", null, values));
    }

    @Override public String getType(Uri uri) { return null; }
    /**
     * Delete and update change nothing and report 0 rows.
     */
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
