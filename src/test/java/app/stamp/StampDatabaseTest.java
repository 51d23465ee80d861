/*
 * Robolectric test of StampDatabase's upgrade path. For each old version from 1 to 10 it builds
 * cameraApp and the companion tables as that version had them, inserts one row and sets the
 * version. It then opens the file through StampDatabase so the upgrade runs. The column set read
 * back must equal a freshly created database's, and the row's id, name and flags must survive. A
 * final update round-trips columns added late on the upgraded row.
 */
package app.stamp;

import static org.junit.Assert.*;

import android.app.*;
import android.database.*;
import android.database.sqlite.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;
import java.util.*;

import settings.*;

@RunWith(RobolectricTestRunner.class)
public class StampDatabaseTest {

    // the cameraApp columns each version added, as onUpgrade implies (index 0: version 1)
    private static final String[] ADDED_COLUMNS = {
        "_id INTEGER INTEGER PRIMARY KEY,name TEXT,packageName TEXT,className TEXT,turnedOn INTEGER,copyDirectory TEXT,textSize INTEGER,"
            + "photoQuality INTEGER,dateTimeFormat INTEGER,textStyle INTEGER,autoTextSize INTEGER,useFileCreationTime INTEGER,"
            + "textColor INTEGER,includeLocation INTEGER,deleteOriginal INTEGER,setUpCompleted INTEGER,width INTEGER,height INTEGER,"
            + "sizeRatio REAL,useWidthHeight INTEGER,useSizeRatio INTEGER,includeAddress INTEGER,addressFormat INTEGER,"
            + "directory TEXT,autoRotate INTEGER,stampPosition INTEGER",
        "textBorderWidth INTEGER,textBorderColor INTEGER,useTextBorder INTEGER,textFont INTEGER,fileFormat INTEGER",
        "includeExtraText INTEGER,extraText TEXT",
        "textMargin INTEGER,autoTextMargin INTEGER",
        "",
        "fontFile TEXT,textSizeType INTEGER,locationOption INTEGER",
        "directoryUri TEXT,useDirectoryUri INTEGER,trialMode INTEGER,dateTimeFormatBasic INTEGER",
        "versionTrial INTEGER",
        "lowPowerMode INTEGER",
        "addLogo INTEGER,logoFilePath TEXT",
    };

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Collects each table's columns as "table.column TYPE" in a sorted set, so column and table
     * order do not matter. The Android and SQLite bookkeeping tables are skipped.
     */
    private String schema() {
        SQLiteDatabase db = new StampDatabase(app).getReadableDatabase();
        TreeSet<String> schema = new TreeSet<String>();
        // Opening through StampDatabase creates or upgrades the file before the tables are listed.
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
        while (tables.moveToNext()) {
            Cursor columns = db.rawQuery("PRAGMA table_info(" + tables.getString(0) + ")", null);
            while (columns.moveToNext()) {
                schema.add(tables.getString(0) + "." + columns.getString(1) + " " + columns.getString(2));
            }
            columns.close();
        }
        tables.close();
        db.close();
        return schema.toString();
    }

    @Test
    public void upgradeFromEveryOldVersionGivesTheNewSchemaAndKeepsRows() {
        File file = app.getDatabasePath("cameratimestamp.db");
        // Read before any old file is built, so this is the schema StampDatabase creates from
        // scratch.
        String newSchema = schema();
        for (int version = 1; version <= 10; version++) {
            // Removes the previous round's file, so each version starts from nothing.
            SQLiteDatabase.deleteDatabase(file);
            file.getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            String columns = ADDED_COLUMNS[0];
            for (int i = 1; i < version; i++) {
                // Version v gets the base columns plus indexes 1 to v-1. For example, version 3
                // adds the border/font columns and the extra-text columns.
                columns += ADDED_COLUMNS[i].isEmpty() ? "" : "," + ADDED_COLUMNS[i];
            }
            old.execSQL("create table cameraApp (" + columns + ")");
            old.execSQL("create table nameValuePair (name TEXT PRIMARY KEY,value TEXT)");
            if (version >= 2) old.execSQL("create table textFont (_id INTEGER INTEGER PRIMARY KEY,name TEXT)");
            if (version >= 5) old.execSQL("create table dateFormatTable (_id INTEGER PRIMARY KEY,dateFormat TEXT)");
            old.execSQL("insert into cameraApp (_id, name, directory, textSize, turnedOn) values (?, ?, ?, ?, ?)",
                    new Object[] { 7, "Camera", "/sdcard/DCIM/Camera", 30, 1 });
            // Writes SQLite's user_version. SQLiteOpenHelper compares it with its own version to
            // decide whether to run the upgrade.
            old.setVersion(version);
            old.close();

            ArrayList<StampSettings> rows = new StampDatabase(app).getAllSettings();
            assertEquals("version " + version, 1, rows.size());
            StampSettings row = rows.get(0);
            // autoTextMargin must read true exactly for versions 1 to 3, whose tables lacked that
            // column. From version 4 the column already exists and the inserted row leaves it
            // unset, so it reads false.
            assertEquals("7 Camera true " + (version <= 3), row.getId() + " " + row.getName() + " " + row.isTurnedOn() + " " + row.isAutoTextMargin());
            assertEquals("version " + version, newSchema, schema());
        }

        StampDatabase db = new StampDatabase(app);
        StampSettings row = db.getAllSettings().get(0);
        row.setTextSize(44);
        row.setExtraText("Site A");
        row.setAddLogo(true);
        row.setSizeRatio(0.5f);
        // updateSettings reports one changed row.
        assertEquals(1, db.updateSettings(row));
        row = db.getAllSettings().get(0);
        // 0.5 is exact in float, so sizeRatio can be compared as text.
        assertEquals("44 Site A true 0.5", row.getTextSize() + " " + row.getExtraText() + " " + row.isAddLogo() + " " + row.getSizeRatio());
    }
}
