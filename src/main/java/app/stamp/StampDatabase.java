/*
 * Stores the app's stamp settings in a local SQLite database: one row per settings profile in the
 * camera app table, date formats in their own table, and loose strings in a name/value table. Each
 * public method opens the database into the shared db field, runs its queries or writes, and
 * closes it again, so no connection stays open between calls. Settings rows are read by projection
 * position into StampSettings and written back by column name. onCreate and onUpgrade must yield
 * the same column set so fresh and upgraded databases match.
 */
package app.stamp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import settings.DateFormatEntry;
import settings.StampSettings;

/**
 * This class handles the data storage for the applications settings. <br>
 * It is a subclass of SQLiteOpenHelper.
 */
public class StampDatabase extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version; each new column
     * needs a matching step there and in onCreate.
     */
    private static final int DATABASE_VERSION = 11;
    private static final String DATABASE_NAME = "cameratimestamp.db";
    /**
     * These table names are used in every statement; renaming one without an upgrade step would
     * point existing databases at a table that does not exist.
     */
    private String cameraAppTable = "cameraApp";
    private String nameValueTable = "nameValuePair";
    private String textFontTable = "textFont";
    private String dateFormatTable = "dateFormatTable";
    /**
     * Reassigned by every method and closed before it returns; insertSettings relies on
     * updateSettings reopening it after its own close.
     */
    private SQLiteDatabase db;

    /**
     * A null cursor factory means the default one; the first getReadableDatabase or
     * getWritableDatabase call runs onCreate or onUpgrade as needed.
     */
    public StampDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns the number of rows removed, 0 when no date format has that id.
     */
    public int deleteDateFormat(int id) {
        db = getWritableDatabase();
        int result = db.delete(dateFormatTable, "_id=" + id, null);
        db.close();

        return result;
    }

    /**
     * Maps each row to a StampSettings using the positions in the projection below, not the
     * table's column order, so a new column must be added to the projection and to both mapping
     * blocks at the same index. A boolean is true only for a stored 1; any other value reads as
     * false. A null or empty cursor gives an empty list, and since no order is requested the list
     * follows whatever order SQLite returns.
     */
    public ArrayList<StampSettings> getAllSettings() {
        db = getReadableDatabase();
        // distinct is false and there is no selection, so every row comes back.
        Cursor cursor = db.query(false, cameraAppTable, new String[] { "name", // 0
                        "packageName", // 1
                        "directory", // 2
                        "className", // 3
                        "turnedOn", // 4
                        "copyDirectory", // 5
                        "textSize", // 6
                        "textColor", // 7
                        "includeLocation", // 8
                        "deleteOriginal", // 9
                        "autoTextSize",  // 10
                        "dateTimeFormat", // 11
                        "photoQuality", // 12
                        "useFileCreationTime", // 13
                        "textStyle", // 14
                        "setUpCompleted", // 15
                        "width", // 16
                        "height", // 17
                        "sizeRatio", // 18
                        "useWidthHeight", // 19
                        "useSizeRatio", // 20
                        "includeAddress", // 21
                        "addressFormat", // 22
                        "_id", // 23
                        "autoRotate", // 24
                        "stampPosition", // 25
                        "textBorderWidth", // 26
                        "textBorderColor", // 27
                        "useTextBorder", // 28
                        "textFont", // 29
                        "fileFormat", // 30
                        "includeExtraText", // 31
                        "extraText", // 32
                        "textMargin", // 33
                        "autoTextMargin", // 34
                        "fontFile", // 35
                        "textSizeType", // 36
                        "locationOption", // 37
                        "directoryUri", // 38
                        "useDirectoryUri", // 39
                        "trialMode", // 40
                        "dateTimeFormatBasic", // 41
                        "versionTrial", // 42
                        "lowPowerMode", // 43
                        "addLogo", // 44
                        "logoFilePath", // 45
                        "locationOnNewLine" // 46
                }, // column names
                null, // selection
                null, // selection args
                null, // group by
                null, // having
                null, // order by
                null); // limit

        ArrayList<StampSettings> settings = new ArrayList<StampSettings>();

        // getCount is checked before moveToFirst so an empty table skips mapping and only closes
        // the cursor.
        if (cursor != null && cursor.getCount() > 0) {
            // The first row is mapped here and the rest in the loop below; the two blocks must
            // stay identical.
            cursor.moveToFirst();

            StampSettings stampSettings = new StampSettings();
            stampSettings.setDirectory(cursor.getString(2));
            stampSettings.setName(cursor.getString(0));
            stampSettings.setPackageName(cursor.getString(1));
            stampSettings.setClassName(cursor.getString(3));
            stampSettings.setTurnedOn(cursor.getInt(4) == 1);
            stampSettings.setCopyDirectory(cursor.getString(5));
            stampSettings.setTextSize(cursor.getInt(6));
            stampSettings.setTextColor(cursor.getInt(7));
            stampSettings.setIncludeLocation(cursor.getInt(8) == 1);
            stampSettings.setDeleteOriginal(cursor.getInt(9) == 1);
            stampSettings.setAutoTextSize(cursor.getInt(10) == 1);
            stampSettings.setDateTimeFormat(cursor.getInt(11));
            stampSettings.setPhotoQuality(cursor.getInt(12));
            stampSettings.setUseFileCreationTime(cursor.getInt(13) == 1);
            stampSettings.setTextStyle(cursor.getInt(14));
            stampSettings.setSetUpCompleted(cursor.getInt(15) == 1);
            stampSettings.setWidth(cursor.getInt(16));
            stampSettings.setHeight(cursor.getInt(17));
            // sizeRatio is the only REAL column, so it is read with getFloat.
            stampSettings.setSizeRatio(cursor.getFloat(18));
            stampSettings.setUseWidthHeight(cursor.getInt(19) == 1);
            stampSettings.setUseSizeRatio(cursor.getInt(20) == 1);
            stampSettings.setIncludeAddress(cursor.getInt(21) == 1);
            stampSettings.setAddressFormat(cursor.getInt(22));
            stampSettings.setId(cursor.getInt(23));
            stampSettings.setAutoRotate(cursor.getInt(24) == 1);
            stampSettings.setStampPosition(cursor.getInt(25));
            stampSettings.setTextBorderWidth(cursor.getInt(26));
            stampSettings.setTextBorderColor(cursor.getInt(27));
            stampSettings.setUseTextBorder(cursor.getInt(28) == 1);
            stampSettings.setTextFont(cursor.getInt(29));
            stampSettings.setFileFormat(cursor.getInt(30));
            stampSettings.setIncludeExtraText(cursor.getInt(31) == 1);
            stampSettings.setExtraText(cursor.getString(32));
            stampSettings.setTextMargin(cursor.getInt(33));
            stampSettings.setAutoTextMargin(cursor.getInt(34) == 1);
            stampSettings.setFontFile(cursor.getString(35));
            stampSettings.setTextSizeType(cursor.getInt(36));
            stampSettings.setLocationOption(cursor.getInt(37));
            stampSettings.setDirectoryUri(cursor.getString(38));
            stampSettings.setUseDirectoryUri(cursor.getInt(39) == 1);
            stampSettings.setTrialMode(cursor.getInt(40) == 1);
            stampSettings.setDateTimeFormatBasic(cursor.getInt(41));
            stampSettings.setVersionTrial(cursor.getInt(42) == 1);
            stampSettings.setLowPowerMode(cursor.getInt(43) == 1);
            stampSettings.setAddLogo(cursor.getInt(44) == 1);
            stampSettings.setLogoFilePath(cursor.getString(45));
            // Rows that existed before the last upgrade step read 0 here from that column's
            // default.
            stampSettings.setLocationOnNewLine(cursor.getInt(46) == 1);

            settings.add(stampSettings);

            while (cursor.moveToNext()) {
                stampSettings = new StampSettings();
                stampSettings.setDirectory(cursor.getString(2));
                stampSettings.setName(cursor.getString(0));
                stampSettings.setPackageName(cursor.getString(1));
                stampSettings.setClassName(cursor.getString(3));
                stampSettings.setTurnedOn(cursor.getInt(4) == 1);
                stampSettings.setCopyDirectory(cursor.getString(5));
                stampSettings.setTextSize(cursor.getInt(6));
                stampSettings.setTextColor(cursor.getInt(7));
                stampSettings.setIncludeLocation(cursor.getInt(8) == 1);
                stampSettings.setDeleteOriginal(cursor.getInt(9) == 1);
                stampSettings.setAutoTextSize(cursor.getInt(10) == 1);
                stampSettings.setDateTimeFormat(cursor.getInt(11));
                stampSettings.setPhotoQuality(cursor.getInt(12));
                stampSettings.setUseFileCreationTime(cursor.getInt(13) == 1);
                stampSettings.setTextStyle(cursor.getInt(14));
                stampSettings.setSetUpCompleted(cursor.getInt(15) == 1);
                stampSettings.setWidth(cursor.getInt(16));
                stampSettings.setHeight(cursor.getInt(17));
                stampSettings.setSizeRatio(cursor.getFloat(18));
                stampSettings.setUseWidthHeight(cursor.getInt(19) == 1);
                stampSettings.setUseSizeRatio(cursor.getInt(20) == 1);
                stampSettings.setIncludeAddress(cursor.getInt(21) == 1);
                stampSettings.setAddressFormat(cursor.getInt(22));
                stampSettings.setId(cursor.getInt(23));
                stampSettings.setAutoRotate(cursor.getInt(24) == 1);
                stampSettings.setStampPosition(cursor.getInt(25));
                stampSettings.setTextBorderWidth(cursor.getInt(26));
                stampSettings.setTextBorderColor(cursor.getInt(27));
                stampSettings.setUseTextBorder(cursor.getInt(28) == 1);
                stampSettings.setTextFont(cursor.getInt(29));
                stampSettings.setFileFormat(cursor.getInt(30));
                stampSettings.setIncludeExtraText(cursor.getInt(31) == 1);
                stampSettings.setExtraText(cursor.getString(32));
                stampSettings.setTextMargin(cursor.getInt(33));
                stampSettings.setAutoTextMargin(cursor.getInt(34) == 1);
                stampSettings.setFontFile(cursor.getString(35));
                stampSettings.setTextSizeType(cursor.getInt(36));
                stampSettings.setLocationOption(cursor.getInt(37));
                stampSettings.setDirectoryUri(cursor.getString(38));
                stampSettings.setUseDirectoryUri(cursor.getInt(39) == 1);
                stampSettings.setTrialMode(cursor.getInt(40) == 1);
                stampSettings.setDateTimeFormatBasic(cursor.getInt(41));
                stampSettings.setVersionTrial(cursor.getInt(42) == 1);
                stampSettings.setLowPowerMode(cursor.getInt(43) == 1);
                stampSettings.setAddLogo(cursor.getInt(44) == 1);
                stampSettings.setLogoFilePath(cursor.getString(45));
                stampSettings.setLocationOnNewLine(cursor.getInt(46) == 1);

                settings.add(stampSettings);
            }

            cursor.close();

        }
        else {
            if (cursor != null)
                cursor.close();
        }

        db.close();

        return settings;
    }

    /**
     * Returns all date formats sorted by ascending _id, or an empty list when the table has none.
     */
    public ArrayList<DateFormatEntry> getAllDateFormats() {
        db = getReadableDatabase();
        // distinct is true, but _id is selected and unique, so no rows are merged.
        Cursor cursor = db.query(true, dateFormatTable,
                new String[] {"_id", "dateFormat"},
                null, // selection
                null, // selection args
                null, // group by
                null,
                "_id ASC",
                null
                );

        ArrayList<DateFormatEntry> entries = new ArrayList<DateFormatEntry>();

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            DateFormatEntry entry = new DateFormatEntry();
            entry.setId(cursor.getInt(0));
            entry.setDateFormat(cursor.getString(1));

            entries.add(entry);

            while (cursor.moveToNext()) {
                entry = new DateFormatEntry();
                entry.setId(cursor.getInt(0));
                entry.setDateFormat(cursor.getString(1));

                entries.add(entry);
            }

            cursor.close();

        }
        else {
            if (cursor != null)
                cursor.close();
        }

        db.close();

        return entries;
    }

    /**
     * Returns the highest stored id plus 1, so ids 1000 and 1003 give 1004, and an empty table
     * gives 1000; gaps left by deleteDateFormat are not reused.
     */
    public int getNextDateFormatId() {
        db = getReadableDatabase();
        // Ordering by _id ascending puts the highest id last, which moveToLast below relies on.
        Cursor c = db.query(true, dateFormatTable, new String[] {"_id"}, null, null, null, null, "_id", null);

        int nextId = 1000;

        if (c != null && c.getCount() > 0) {
            c.moveToLast();
            nextId = c.getInt(0) + 1;
            c.close();
        }
        else {
            if (c != null)
                c.close();
        }

        db.close();

        return nextId;
    }

    /**
     * The caller supplies the id, such as one from getNextDateFormatId; insert returns the new row
     * id, or -1 when it fails, for example on a duplicate _id.
     */
    public long insertDateFormat(DateFormatEntry entry) {
        db = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("_id", entry.getId());
        values.put("dateFormat", entry.getDateFormat());

        long result = db.insert(dateFormatTable, null, values);
        db.close();

        return result;
    }

    /**
     * Writes every column except _id to the row whose _id equals settings.getId() and returns the
     * number of rows changed, 0 when no row has that id. insertSettings calls this to fill in a
     * row it has just created.
     */
    public long updateSettings(StampSettings settings) {
        final String ONE = "1";
        final String ZERO = "0";

        ContentValues values = new ContentValues();

        db = getWritableDatabase();
        values.put("name", settings.getName());
        values.put("packageName", settings.getPackageName());
        values.put("directory", settings.getDirectory());
        values.put("className", settings.getClassName());
        // Older flags are written as the strings 1 and 0 and newer ones as integers; the INTEGER
        // column affinity stores both as integers, so getInt reads either back as 1 or 0.
        values.put("turnedOn", (settings.isTurnedOn() ? ONE : ZERO));
        values.put("copyDirectory", settings.getCopyDirectory());
        values.put("textSize", settings.getTextSize());
        values.put("textColor", settings.getTextColor());
        values.put("dateTimeFormat", settings.getDateTimeFormat());
        values.put("includeLocation", (settings.isIncludeLocation() ? ONE : ZERO));
        values.put("deleteOriginal", (settings.isDeleteOriginal() ? ONE : ZERO));
        values.put("autoTextSize", (settings.isAutoTextSize() ? ONE : ZERO));
        values.put("photoQuality", settings.getPhotoQuality());
        values.put("useFileCreationTime", (settings.isUseFileCreationTime() ? ONE : ZERO));
        values.put("setUpCompleted", (settings.isSetUpCompleted() ? ONE : ZERO));
        values.put("textStyle", settings.getTextStyle());
        values.put("width", settings.getWidth());
        values.put("height", settings.getHeight());
        values.put("sizeRatio", settings.getSizeRatio());
        values.put("useWidthHeight", (settings.isUseWidthHeight() ? ONE : ZERO));
        values.put("useSizeRatio", (settings.isUseSizeRatio() ? ONE : ZERO));
        values.put("includeAddress", (settings.isIncludeAddress() ? ONE : ZERO));
        values.put("addressFormat", settings.getAddressFormat());
        values.put("autoRotate", (settings.isAutoRotate() ? ONE : ZERO));
        values.put("stampPosition", settings.getStampPosition());
        values.put("textBorderWidth", settings.getTextBorderWidth());
        values.put("textBorderColor", settings.getTextBorderColor());
        values.put("useTextBorder", (settings.isUseTextBorder() ? ONE : ZERO));
        values.put("textFont", settings.getTextFont());
        values.put("fileFormat", settings.getFileFormat());
        values.put("includeExtraText", (settings.isIncludeExtraText() ? ONE : ZERO));
        values.put("extraText", settings.getExtraText());
        values.put("textMargin", settings.getTextMargin());
        values.put("autoTextMargin", (settings.isAutoTextMargin() ? ONE : ZERO));
        values.put("fontFile", settings.getFontFile());
        values.put("textSizeType", settings.getTextSizeType());
        values.put("locationOption", settings.getLocationOption());
        values.put("directoryUri", settings.getDirectoryUri());
        values.put("useDirectoryUri", (settings.isUseDirectoryUri() ? 1 : 0));
        values.put("trialMode", (settings.isTrialMode() ? 1 : 0));
        values.put("dateTimeFormatBasic", settings.getDateTimeFormatBasic());
        values.put("versionTrial", (settings.isVersionTrial() ? 1 : 0));
        values.put("lowPowerMode", (settings.isLowPowerMode() ? 1 : 0));
        values.put("addLogo", (settings.isAddLogo() ? 1 : 0));
        values.put("logoFilePath", settings.getLogoFilePath());
        values.put("locationOnNewLine", (settings.isLocationOnNewLine() ? 1 : 0));

        long result = db.update(cameraAppTable, values, "_id=" + (settings.getId()), null);
        db.close();

        return result;
    }

    // Called only when new database is created
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The columns are in a different order than the getAllSettings projection, which is
        // harmless because reads name their columns. Every column that onUpgrade adds must also
        // appear here so fresh installs match upgraded ones.
        String CREATE_TIMESTAMP_TABLE = "create table " + cameraAppTable + " (_id INTEGER INTEGER PRIMARY KEY,name TEXT,packageName TEXT,className TEXT,turnedOn INTEGER,copyDirectory TEXT,textSize INTEGER,photoQuality INTEGER,dateTimeFormat INTEGER,textStyle INTEGER,autoTextSize INTEGER,useFileCreationTime INTEGER," +
                "textColor INTEGER,includeLocation INTEGER,deleteOriginal INTEGER,setUpCompleted INTEGER,width INTEGER,height INTEGER,sizeRatio REAL,useWidthHeight INTEGER,useSizeRatio INTEGER,includeAddress INTEGER,addressFormat INTEGER,directory TEXT,autoRotate INTEGER,stampPosition INTEGER,textBorderWidth INTEGER,textBorderColor INTEGER,useTextBorder INTEGER,textFont INTEGER,fileFormat INTEGER," +
                "includeExtraText INTEGER,locationOnNewLine INTEGER,extraText TEXT,textMargin INTEGER,autoTextMargin INTEGER,fontFile TEXT,textSizeType INTEGER,locationOption INTEGER,directoryUri TEXT,useDirectoryUri INTEGER,trialMode INTEGER,versionTrial INTEGER,lowPowerMode INTEGER,dateTimeFormatBasic INTEGER,addLogo INTEGER,logoFilePath TEXT"
                + ");";

        db.execSQL(CREATE_TIMESTAMP_TABLE);

        // name is the primary key, so the replace-on-conflict insert in setValue keeps one value
        // per name.
        String CREATE_NAME_VALUE_TABLE = "create table " + nameValueTable + " (name TEXT PRIMARY KEY,value TEXT" + ");";
        db.execSQL(CREATE_NAME_VALUE_TABLE);

        String createTextFontTable = "create table " + textFontTable + " (" +
                "_id INTEGER INTEGER PRIMARY KEY," +
                "name TEXT" +
                ");";

        db.execSQL(createTextFontTable);

        String createDateFormatTable = "create table " + dateFormatTable + " (" +
                "_id INTEGER PRIMARY KEY," +
                "dateFormat TEXT" +
                ");";

        db.execSQL(createDateFormatTable);
    }

    // Called when database is upgraded
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative: each block runs for every version at or below its bound, so an
        // old database passes through all later blocks in order. A version 3 database, for
        // example, gets textMargin and autoTextMargin, then the date format table, then each block
        // through locationOnNewLine. Only a version 1 database gets the text font table created
        // here.
        if (oldVersion == 1) {
            // The DEFAULT clauses fill the new columns for rows that already exist, so settings
            // saved before the upgrade read back with these values.
            db.execSQL("ALTER TABLE " + cameraAppTable + " ADD textBorderWidth INTEGER DEFAULT 2");
            db.execSQL("ALTER TABLE " + cameraAppTable + " ADD textBorderColor INTEGER DEFAULT -13492224");
            db.execSQL("ALTER TABLE " + cameraAppTable + " ADD useTextBorder INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + cameraAppTable + " ADD textFont INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + cameraAppTable + " ADD fileFormat INTEGER DEFAULT 0");

            String createTextFontTable = "create table " + textFontTable + " (" +
                    "_id INTEGER INTEGER PRIMARY KEY," +
                    "name TEXT" +
                    ");";

            db.execSQL(createTextFontTable);
        }

        if (oldVersion == 1 || oldVersion == 2) {
            db.execSQL("ALTER TABLE " + cameraAppTable + " ADD includeExtraText INTEGER DEFAULT 0");
            // Defaulting to an empty string means rows that existed before the upgrade read an
            // empty string here instead of null.
            db.execSQL("ALTER TABLE " + cameraAppTable + " ADD extraText TEXT DEFAULT ''");
        }

        if (oldVersion == 1 || oldVersion == 2 || oldVersion == 3) {
            db.execSQL("ALTER TABLE " + cameraAppTable + " ADD textMargin INTEGER DEFAULT 5");
            db.execSQL("ALTER TABLE " + cameraAppTable + " ADD autoTextMargin INTEGER DEFAULT 1");
        }

        if (oldVersion <= 4) {
            String createDateFormatTable = "create table " + dateFormatTable + " (" +
                    "_id INTEGER PRIMARY KEY," +
                    "dateFormat TEXT" +
                    ");";

            db.execSQL(createDateFormatTable);
        }

        if (oldVersion <= 5) {
            db.execSQL("ALTER TABLE " + cameraAppTable + " ADD fontFile TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE " + cameraAppTable + " ADD textSizeType INTEGER DEFAULT -1");
            db.execSQL("ALTER TABLE " + cameraAppTable + " ADD locationOption INTEGER DEFAULT 0");
        }

        if (oldVersion <= 6) {
            db.execSQL("ALTER TABLE " + cameraAppTable + " ADD directoryUri TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE " + cameraAppTable + " ADD useDirectoryUri INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + cameraAppTable + " ADD trialMode INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + cameraAppTable + " ADD dateTimeFormatBasic INTEGER DEFAULT 0");
        }

        if (oldVersion <= 7) {
            db.execSQL("ALTER TABLE " + cameraAppTable + " ADD versionTrial INTEGER DEFAULT 0");
        }

        if (oldVersion <= 8) {
            db.execSQL("ALTER TABLE " + cameraAppTable + " ADD lowPowerMode INTEGER DEFAULT 0");
        }

        if (oldVersion <= 9) {
            db.execSQL("ALTER TABLE " + cameraAppTable + " ADD addLogo INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + cameraAppTable + " ADD logoFilePath TEXT DEFAULT ''");
        }

        // A new column goes in a further block bounded by the previous DATABASE_VERSION, together
        // with the change to onCreate.
        if (oldVersion <= 10) {
            db.execSQL("ALTER TABLE " + cameraAppTable + " ADD locationOnNewLine INTEGER DEFAULT 0");
        }
    }

    /**
     * Loads every settings row and scans for a matching id, returning null when none matches; each
     * call opens and closes the database through getAllSettings.
     */
    public StampSettings getSettings(int id) {
        ArrayList<StampSettings> settings = getAllSettings();
        for (int i = 0; i < settings.size(); i++) {
            if (settings.get(i).getId() == id) {
                return settings.get(i);
            }
        }
        return null;
    }

    // _id is no rowid alias ("INTEGER INTEGER"): the new row takes the next free id
    public long insertSettings(StampSettings settings) {
        db = getWritableDatabase();
        // max(_id) yields one row even on an empty table, and its NULL reads as 0, so the first id
        // becomes 1 and later ones follow the highest id, not the row count.
        Cursor c = db.rawQuery("select max(_id) from " + cameraAppTable, null);
        int id = 1;
        if (c.moveToFirst()) {
            id = c.getInt(0) + 1;
        }
        c.close();
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", settings.getName());
        // Only _id and name are inserted here; updateSettings then writes the remaining columns.
        long result = db.insert(cameraAppTable, null, values);
        db.close();

        // The id must be set on the object before updateSettings, whose WHERE clause uses it; db
        // was closed above and is reopened there. The value returned is the insert's result, not
        // the update's.
        settings.setId(id);
        updateSettings(settings);
        return result;
    }

    /**
     * Binds the id as an argument and returns the number of rows deleted.
     */
    public int deleteSettings(int id) {
        db = getWritableDatabase();
        int result = db.delete(cameraAppTable, "_id=?", new String[] { String.valueOf(id) });
        db.close();

        return result;
    }

    // rows are listed in the order they were added
    public int getMaxDisplayOrder() {
        // Returns the highest settings id, or 0 when the table is empty.
        db = getReadableDatabase();
        Cursor c = db.rawQuery("select max(_id) from " + cameraAppTable, null);
        int maxOrder = 0;
        if (c.moveToFirst()) {
            maxOrder = c.getInt(0);
        }
        c.close();
        db.close();

        return maxOrder;
    }

    /**
     * Returns null when no entry has that name; a stored null value also comes back as null.
     */
    public String getValue(String name) {
        db = getReadableDatabase();
        Cursor c = db.query(nameValueTable, new String[] { "value" }, "name=?", new String[] { name }, null, null, null);
        String value = null;
        if (c.moveToFirst()) {
            value = c.getString(0);
        }
        c.close();
        db.close();

        return value;
    }

    /**
     * Replace on conflict overwrites an existing entry with the same name instead of failing, so
     * this both inserts and updates; the result is the row id, or -1 on error.
     */
    public long setValue(String name, String value) {
        db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        long result = db.insertWithOnConflict(nameValueTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();

        return result;
    }
}
