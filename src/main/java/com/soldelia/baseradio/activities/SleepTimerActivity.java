/*
 * Shows sleep-timer choices read from an integer array resource. On a tap it broadcasts the chosen
 * minutes locally to the station screen's receiver, then closes. Labels and minutes share indices,
 * so the tapped position picks the minutes value directly.
 */
package com.soldelia.baseradio.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Lets the user choose after how many minutes playback stops, or off.
 */
public class SleepTimerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Minute values in list order, filled in onCreate before the list gets its click listener.
     */
    private int[] minutes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();
        String packageName = getPackageName();
        setContentView(resources.getIdentifier("activity_sleep_timer", "layout", packageName));

        minutes = resources.getIntArray(resources.getIdentifier("sleep_timer_choices", "array", packageName));
        String[] labels = new String[minutes.length];
        for (int i = 0; i < minutes.length; i++) {
            // A value of 0 takes the off label. Any other value is passed as the format argument
            // of the option string, so 15 shows that string with 15 in it.
            labels[i] = minutes[i] == 0
                    ? getString(resources.getIdentifier("sleep_timer_off", "string", packageName))
                    : getString(resources.getIdentifier("sleep_timer_option", "string", packageName), minutes[i]);
        }
        ListView list = findViewById(resources.getIdentifier("sleep_timer_list", "id", packageName));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(StationActivity.BROADCAST_SENDER);
        intent.putExtra(StationActivity.BROADCAST_MESSAGE, "sleep_settings");
        // The minutes travel as a string under the "sleep_settings" message, for example "30", or
        // "0" for off.
        intent.putExtra(StationActivity.BROADCAST_EXTRA, String.valueOf(minutes[position]));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }
}
