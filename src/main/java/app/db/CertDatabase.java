package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import model.CertEntry;

/**
 * The certificate lists of the domains, one row per certificate file. A list line reads
 * "path,md5", for example "ca/root.crt,0a1b2c...".
 */
public class CertDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "cert.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "cert_entry";

    private static CertDatabase instance;

    private CertDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized CertDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new CertDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "domain TEXT NOT NULL, "
                + "file_path TEXT NOT NULL, "
                + "md5 TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Stores one line of the certificate list for the domain. The path comes before the first
     * comma and the MD5 after it; a line without a comma gets an empty MD5.
     */
    public synchronized void addEntry(String line, String domain) {
        String[] parts = line.split(",", 2);
        ContentValues values = new ContentValues();
        values.put("domain", domain);
        values.put("file_path", parts[0].trim());
        values.put("md5", parts.length > 1 ? parts[1].trim() : "");
        getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * The domain's entries in the order they were stored.
     */
    public synchronized List<CertEntry> getEntries(String domain) {
        List<CertEntry> entries = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id, domain, file_path, md5 FROM " + TABLE + " WHERE domain = ? ORDER BY id",
                new String[]{domain});
        try {
            while (cursor.moveToNext()) {
                entries.add(new CertEntry(cursor.getLong(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3)));
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    public synchronized void deleteEntry(CertEntry entry) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(entry.getId())});
    }

    public synchronized void clearAll() {
        getWritableDatabase().delete(TABLE, null, null);
    }
}
