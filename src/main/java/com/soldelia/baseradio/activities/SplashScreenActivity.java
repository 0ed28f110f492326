/*
 * Runs at start-up. It prepares the database, asks the station server for the stations changed
 * since the stored last_update value, and merges them into the database. It then moves on to the
 * station list whether the request succeeded or failed. The stored last_update is replaced only
 * after a response carrying stations has been saved, so the next launch asks only for newer
 * changes.
 */
package com.soldelia.baseradio.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.models.Stations;
import com.soldelia.baseradio.utils.data.DatabaseManager;

import java.net.URLEncoder;
import java.util.Map;

import projects.dcortes.com.baseproject.service.ServiceHandler;

/**
 * Downloads the stations changed since the stored last_update, saves them and opens the list.
 */
public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Application context, kept for the database calls made from the request callbacks.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();
        String packageName = getPackageName();
        context = getApplicationContext();
        // The database must be ready before the request below reads last_update from it.
        DatabaseManager.init(context);

        setContentView(resources.getIdentifier("activity_splash_screen", "layout", packageName));
        TextView app_name = findViewById(resources.getIdentifier("splash_app_name", "id", packageName));
        app_name.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans/OpenSans-Bold.ttf"));

        // The literal text "app_id" inside the stations URL is replaced with the app_id string
        // resource.
        String url = getString(resources.getIdentifier("stations_url", "string", packageName))
                .replace("app_id", getString(resources.getIdentifier("app_id", "string", packageName)));
        Map<String, Object> args = new ArrayMap<>();
        try {
            // On the first run nothing is stored, so an empty last_update is sent. The value is
            // URL-encoded here because ServiceHandler appends args exactly as given. If encoding
            // throws, the request goes out without the argument.
            args.put("last_update", URLEncoder.encode(DatabaseManager.getInstance(context).variable_get("last_update", ""), "UTF-8"));
        } catch (Exception e) {}

        ServiceHandler serviceHandler = new ServiceHandler();
        serviceHandler.addHeader("Content-Type", "Application/json");
        serviceHandler.objectRequest(url, Request.Method.GET, args, Stations.class, new Response.Listener<Stations>() {
            @Override
            public void onResponse(Stations response) {
                if (response != null && response.getStations() != null) {
                    save_stations(response);
                }
                open_stations();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // StationsActivity offers to try again when no station is stored
                open_stations();
            }
        });
    }

    // A station already stored keeps its favorite flag, play count and last check
    private void save_stations(Stations response) {
        DatabaseManager database = DatabaseManager.getInstance(context);
        for (Station station : response.getStations()) {
            Station stored = database.station_load(station.getNid());
            if (stored != null) {
                station.setFavorite(stored.getFavorite());
                station.setPlaybacks(stored.getPlaybacks());
                station.setLast_check(stored.getLast_check());
            }
            database.station_save(station);
        }
        // This is written only after every station has been saved, so an interrupted loop leaves
        // the old value in place and the next launch asks for the same changes again.
        database.variable_set("last_update", response.getLast_update());
    }

    private void open_stations() {
        startActivity(new Intent(this, StationsActivity.class));
        // finish removes the splash screen from the back stack, so Back from the list does not
        // return to it.
        finish();
    }
}
