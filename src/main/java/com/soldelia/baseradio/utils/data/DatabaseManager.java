/*
 * SQLite helper kept as one shared instance bound to the application context. It holds a variables
 * table of name/value text pairs, such as last_update. It also holds a stations table keyed by
 * nid, whose data column stores the whole Station as Gson JSON. Saves replace any row with the
 * same key, and loads turn the JSON back into Station objects.
 */
package com.soldelia.baseradio.utils.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.soldelia.baseradio.models.Station;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database: a name/value table of variables and the stations, each kept as its JSON.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    private static DatabaseManager instance;
    /**
     * Application context; init compares it to decide whether to rebuild the instance.
     */
    private final Context context;
    private final Gson gson = new Gson();

    private DatabaseManager(Context context) {
        super(context, "baseradio.db", null, 1);
        this.context = context;
    }

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        // The instance is replaced only when none exists or the application context differs;
        // otherwise the existing helper is reused.
        if (instance == null || instance.context != app) {
            instance = new DatabaseManager(app);
        }
    }

    public static DatabaseManager getInstance(Context context) {
        // Runs init on every call, so callers need no separate setup step.
        init(context);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE variables (name TEXT PRIMARY KEY, value TEXT)");
        // Station fields live only inside the JSON, so adding a field to Station needs no schema
        // change. Fields missing from stored JSON keep the defaults set by Station's field
        // initializers.
        db.execSQL("CREATE TABLE stations (nid INTEGER PRIMARY KEY, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String variable_get(String name, String default_value) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT value FROM variables WHERE name = ?", new String[] {name})) {
            // With no matching row the default is returned; for example,
            // variable_get("last_update", "") before any save gives "".
            return c.moveToFirst() ? c.getString(0) : default_value;
        }
    }

    public void variable_set(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // Rows are replaced on the primary-key name, so setting a name twice keeps only the last
        // value.
        getWritableDatabase().insertWithOnConflict("variables", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // Inserts the station or replaces the one with its nid
    public void station_save(Station station) {
        ContentValues values = new ContentValues();
        values.put("nid", station.getNid());
        values.put("data", gson.toJson(station));
        getWritableDatabase().insertWithOnConflict("stations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Station station_load(int nid) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT data FROM stations WHERE nid = ?", new String[] {String.valueOf(nid)})) {
            // Returns null when no row has this nid.
            return c.moveToFirst() ? gson.fromJson(c.getString(0), Station.class) : null;
        }
    }

    public List<Station> station_load_all() {
        List<Station> stations = new ArrayList<>();
        // Ordered by nid, so the list pages show stations in nid order.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT data FROM stations ORDER BY nid", null)) {
            while (c.moveToNext()) {
                stations.add(gson.fromJson(c.getString(0), Station.class));
            }
        }
        return stations;
    }

    public boolean station_there_are_favorites() {
        // Loads and parses every station, returning true at the first one whose favorite is "Y".
        for (Station station : station_load_all()) {
            if ("Y".equals(station.getFavorite())) {
                return true;
            }
        }
        return false;
    }
}
