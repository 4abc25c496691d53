package com.syrevel.ikascope.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.syrevel.ikascope.helper.FileHelper;
import com.syrevel.ikascope.helper.IkaDatabase;
import com.syrevel.ikascope.lowlevel.device.Host_WS;
import com.syrevel.ikascope.tools.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * One capture of the history. Its view is a file under FileHelper.internalSessionDir, written and
 * read by DataViewHelper itself; the list of captures, with their name, description, time, probe
 * serial and favourite flag, is a table of the IkaDatabase. The file path is the capture's
 * identity: two records of the same file are equal.
 */
public class Record {

    private final static String TAG = "Record";

    /**
     * The names below are the schema that onCreate builds. onUpgrade runs only when
     * IkaDatabase.VERSION changes, so renaming a column needs a new version.
     */
    private final static String TABLE = "records";
    private final static String COLUMN_PATH = "path";
    private final static String COLUMN_NAME = "capture_name";
    private final static String COLUMN_DESCRIPTION = "capture_description";
    private final static String COLUMN_TIMESTAMP = "capture_timestamp";
    private final static String COLUMN_SERIAL = "serial_number";
    private final static String COLUMN_FAVORITE = "favorite";

    /**
     * Opened with the application context by the first member that gets a Context (addRecord,
     * save_file, load_file, setFavorite). sessions(), favorites() and removeFavorite() use it as it
     * is: MainActivity saves its history backup (save_file) before it lists or edits anything.
     */
    private static Database s_database;

    private String m_path;
    private String capture_name;
    private String capture_description;
    private long capture_timestamp;   ///< ms since epoch
    private long m_serial;
    private boolean m_favorite;

    /**
     * Stays empty for a record made by query() until load_file succeeds.
     */
    private DataViewHelper m_dvh = new DataViewHelper();
    private boolean m_loaded = false;

    public Record() {
    }

    /**
     * A new capture of the view, to be saved in dir. The view is copied through its own
     * write/read, so the record keeps what the file will hold while the live view goes on.
     */
    public Record(File dir, Host_WS host, DataViewHelper dvh) {
        capture_timestamp = System.currentTimeMillis();
        // The capture time is also the file name, e.g. 1500000000000.record.
        m_path = new File(dir, capture_timestamp + ".record").getAbsolutePath();
        // The history backup is also taken while no probe is connected.
        m_serial = host != null ? host.serial_number() : 0;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            dvh.write(new DataOutputStream(bytes));
            m_dvh.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            // On failure m_loaded stays false and m_dvh stays empty.
            m_loaded = true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to copy the view", e);
        }
    }

    /**
     * Saves the view in a new file and lists it first in the sessions.
     */
    public static void addRecord(Context context, Host_WS host, DataViewHelper dvh) {
        Record record = new Record(FileHelper.internalSessionDir(context), host, dvh);
        // save_file also opens s_database. No row is added when the file cannot be written.
        if (!record.save_file(context)) return;

        ContentValues values = new ContentValues();
        values.put(COLUMN_PATH, record.m_path);
        values.put(COLUMN_TIMESTAMP, record.capture_timestamp);
        values.put(COLUMN_SERIAL, record.m_serial);
        // Name and description stay null, so name() shows the capture date.
        values.put(COLUMN_FAVORITE, 0);
        // insert() returns -1 instead of throwing when the row is refused, for example for a path
        // already listed.
        database(context).getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * All the captures, favourites included, newest first.
     */
    public static ArrayList<Record> sessions() {
        return query(null, null);
    }

    /**
     * The captures marked as favourite, newest first.
     */
    public static ArrayList<Record> favorites() {
        // Favourites are stored as 0 or 1.
        return query(COLUMN_FAVORITE + " = ?", new String[]{"1"});
    }

    private static ArrayList<Record> query(String selection, String[] selectionArgs) {
        ArrayList<Record> records = new ArrayList<>();
        // Throws NullPointerException until a member given a Context has opened s_database.
        Cursor cursor = s_database.getReadableDatabase().query(TABLE, null, selection, selectionArgs,
                null, null, COLUMN_TIMESTAMP + " DESC");
        try {
            while (cursor.moveToNext()) {
                Record record = new Record();
                // Name and description are null until the capture is made a favourite.
                record.m_path = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PATH));
                record.capture_name = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME));
                record.capture_description = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DESCRIPTION));
                record.capture_timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIMESTAMP));
                record.m_serial = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_SERIAL));
                record.m_favorite = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_FAVORITE)) != 0;
                records.add(record);
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    /**
     * Synchronized, so two threads cannot each build a helper. The application context keeps the
     * helper from holding an activity.
     */
    private static synchronized Database database(Context context) {
        if (s_database == null)
            s_database = new Database(context.getApplicationContext());
        return s_database;
    }

    public void setPath(String path) {
        m_path = path;
    }

    public boolean save_file(Context context) {
        // Opens the database here only so that sessions() and favorites() can run later.
        database(context);

        // An existing file is truncated. Closing the stream flushes the buffer.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(m_path)))) {
            m_dvh.write(out);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to write record: " + m_path, e);
            return false;
        }
    }

    public boolean load_file(Context context) {
        database(context);
        return load_file(new File(m_path));
    }

    /**
     * Reads the file into a new view, which replaces dataViewHelper() only when the whole file
     * was read.
     */
    public boolean load_file(File file) {
        DataViewHelper dvh = new DataViewHelper();
        boolean loaded;

        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            dvh.read(in);
            // read() stops after the version when it does not know it, so a file is loaded only
            // when nothing is left of it.
            loaded = in.read() == -1;
        } catch (IOException | RuntimeException e) {
            // Missing or truncated file, or a damaged enum byte (ArrayIndexOutOfBoundsException).
            Log.w(TAG, "Failed to read record: " + file, e);
            loaded = false;
        }

        // On failure the previous view is kept, but isLoaded() turns false.
        if (loaded)
            m_dvh = dvh;
        m_loaded = loaded;
        return loaded;
    }

    public boolean isLoaded() {
        return m_loaded;
    }

    public DataViewHelper dataViewHelper() {
        return m_dvh;
    }

    /**
     * The name given as favourite, or the date and time of the capture.
     */
    public String name() {
        if (!TextUtils.isEmpty(capture_name))
            return capture_name;
        // Formatted in the default locale.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(capture_timestamp));
    }

    public String getCapture_name() {
        return capture_name;
    }

    public String getCapture_description() {
        return capture_description;
    }

    public long getCapture_timestamp() {
        return capture_timestamp;
    }

    public boolean isFavorite() {
        return m_favorite;
    }

    /**
     * Marks the capture as favourite, or renames a favourite.
     */
    public void setFavorite(Context context, String name, String description) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, name);
        values.put(COLUMN_DESCRIPTION, description);
        values.put(COLUMN_FAVORITE, 1);
        // When no row has this path nothing is stored, yet the fields below still change.
        database(context).getWritableDatabase().update(TABLE, values, COLUMN_PATH + " = ?", new String[]{m_path});

        capture_name = name;
        capture_description = description;
        m_favorite = true;
    }

    /**
     * Takes the capture out of the favourites; it stays in the sessions.
     */
    public void removeFavorite() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_FAVORITE, 0);
        // Needs s_database opened, as query() does.
        s_database.getWritableDatabase().update(TABLE, values, COLUMN_PATH + " = ?", new String[]{m_path});

        m_favorite = false;
    }

    /**
     * Calendar days since the capture, 0 for today.
     */
    public long daysAgo(Context context) {
        // Counts calendar days, so a capture at 23:00 yesterday is 1 day ago.
        return Tools.diffInDays(context, new Date(capture_timestamp), new Date(), true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes, not instanceof, keeps equals symmetric with subclasses.
        if (o == null || getClass() != o.getClass()) return false;

        return TextUtils.equals(m_path, ((Record) o).m_path);
    }

    @Override
    public int hashCode() {
        // Matches equals: records with a null path are equal and hash to 0.
        return m_path != null ? m_path.hashCode() : 0;
    }

    /**
     * The open helper of the IkaDatabase.
     */
    private static class Database extends SQLiteOpenHelper {

        Database(Context context) {
            super(context, IkaDatabase.NAME, null, IkaDatabase.VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The path is the primary key, so a file has only one row.
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + COLUMN_PATH + " TEXT PRIMARY KEY, "
                    + COLUMN_NAME + " TEXT, "
                    + COLUMN_DESCRIPTION + " TEXT, "
                    + COLUMN_TIMESTAMP + " INTEGER NOT NULL, "
                    + COLUMN_SERIAL + " INTEGER, "
                    + COLUMN_FAVORITE + " INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No older schema is known here: the table is made again.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
