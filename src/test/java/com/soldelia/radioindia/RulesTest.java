/*
 * Checks the rules the jobs rest on: how DatabaseManager stores stations and variables,
 * ServiceHandler's Volley answers and errors, the splash screen's sync of changed stations, the
 * service's broadcast codes and sleep timer, the throttle on station status reads, and the station
 * screen's return to the list. Each test uses the same RadioHost rule and local server, and most
 * call the app's classes directly instead of clicking.
 */
package com.soldelia.radioindia;

import static com.soldelia.radioindia.RadioHost.await;
import static com.soldelia.radioindia.RadioHost.idleFor;
import static com.soldelia.radioindia.RadioHost.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.collection.ArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.google.gson.Gson;
import com.soldelia.baseradio.activities.SplashScreenActivity;
import com.soldelia.baseradio.activities.StationActivity;
import com.soldelia.baseradio.activities.StationsActivity;
import com.soldelia.baseradio.models.SongName;
import com.soldelia.baseradio.models.Station;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Rule
    public final RadioHost host = new RadioHost();

    /**
     * Gson sets only the fields given in the JSON and leaves the others as Gson leaves them.
     */
    private static Station station(String json) {
        return new Gson().fromJson(json, Station.class);
    }

    @Test
    public void databaseKeepsOneRowPerNidAndGivesDefaults() {
        // An unknown nid loads as null, and an unset variable returns the caller's default.
        assertNull(host.database.station_load(7));
        assertEquals("none", host.database.variable_get("last_update", "none"));
        assertFalse(host.database.station_there_are_favorites());
        // Saving the same nid twice replaces the row, so one row remains with the later name,
        // favourite and playback count.
        host.database.station_save(station("{\"nid\": 7, \"name\": \"Old\"}"));
        Station changed = station("{\"nid\": 7, \"name\": \"New\", \"favorite\": \"Y\"}");
        changed.add_playback();
        host.database.station_save(changed);
        assertEquals(1, host.database.station_load_all().size());
        assertEquals("New", host.database.station_load(7).getName());
        assertEquals(1, host.database.station_load(7).getPlaybacks());
        assertTrue(host.database.station_there_are_favorites());
        // variable_set overwrites as well, so of 5 and 6 the last one wins.
        host.database.variable_set("last_update", "5");
        host.database.variable_set("last_update", "6");
        assertEquals("6", host.database.variable_get("last_update", "none"));
    }

    @Test
    public void serviceHandlerSendsArgsAsGivenAndHandsErrorsOn() {
        // Each call writes its answer or error into its own slot, and Volley answers on its
        // threads, so the test polls until all three slots are filled.
        Object[] answers = new Object[3];
        Map<String, Object> args = new ArrayMap<>();
        // "2", encoded by the caller
        args.put("id", "%32");
        String server_url = "http://127.0.0.1:18181";
        // The args are sent as given without a second encoding, and the song endpoint answers with
        // the song of station 2.
        new ServiceHandlerCall(answers, 0).send(server_url + "/api/song_name", args);
        // An unknown path gives a ServerError.
        new ServiceHandlerCall(answers, 1).send(server_url + "/missing", new ArrayMap<>());
        // A logo image is not JSON, so mapping it to SongName fails with a ParseError.
        new ServiceHandlerCall(answers, 2).send(server_url + "/logos/1.webp", new ArrayMap<>());
        await(() -> answers[0] != null && answers[1] != null && answers[2] != null);
        assertEquals("Chaiyya Chaiyya", answers[0]);
        assertTrue(answers[1] instanceof ServerError);
        assertTrue(answers[2] instanceof ParseError);
    }

    /** One SongName request whose answer, or error, lands in answers[index]. */
    private static class ServiceHandlerCall {
        private final Object[] answers;
        private final int index;

        ServiceHandlerCall(Object[] answers, int index) {
            this.answers = answers;
            this.index = index;
        }

        /**
         * Sends a GET through ServiceHandler mapped to SongName; success stores the name, and
         * failure stores the Volley error itself.
         */
        void send(String url, Map<String, Object> args) {
            new projects.dcortes.com.baseproject.service.ServiceHandler().objectRequest(url, Request.Method.GET, args, SongName.class,
                    response -> answers[index] = response.getName(), error -> answers[index] = error);
        }
    }

    @Test
    public void splashAsksOnlyForChangesAndKeepsWhatIsStoredHere() {
        host.launch();
        // Local changes to nid 2 before the second sync: a favourite and one playback.
        Station bollywood = host.database.station_load(2);
        bollywood.setFavorite("Y");
        bollywood.add_playback();
        host.database.station_save(bollywood);
        // A rename with no newer changed stamp must be ignored.
        server.stations.set(0, server.stations.get(0).replace("Akashvani Classical", "Renamed, not changed"));
        // A newer changed stamp brings the new name in, while the local favourite and playback
        // count are kept and last_update moves to that stamp.
        server.stations.set(1, server.stations.get(1).replace("1700000200", "1700000500").replace("Bollywood Hits", "Bollywood Gold"));
        // Starting the splash directly runs the sync again, and follow waits until it opens the
        // list.
        host.start(new Intent(host.app, SplashScreenActivity.class));
        host.follow(StationsActivity.class);
        assertEquals("Akashvani Classical", host.database.station_load(1).getName());
        assertEquals("Bollywood Gold", host.database.station_load(2).getName());
        assertEquals("Y", host.database.station_load(2).getFavorite());
        assertEquals(1, host.database.station_load(2).getPlaybacks());
        assertEquals("1700000500", host.database.variable_get("last_update", ""));
    }

    @Test
    public void failedStationRequestStillOpensTheListWhichAsksToReload() {
        // One entry that cannot be parsed makes the whole station request fail.
        server.stations.add("{\"nid\": 9, \"changed\": 1, broken");
        // launch still reaches the list screen, which shows the empty-list question.
        host.launch();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.stations_list_empty), shadowOf(ask).getMessage());
        // Accepting goes back to the splash screen for another try.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(SplashScreenActivity.class.getName(), host.next().getComponent().getClassName());
    }

    @Test
    public void serviceBroadcastsItsStatesAndZeroCancelsTheSleepTimer() {
        List<String> messages = new ArrayList<>();
        // Collects every code that the service sends on the app's local broadcast channel.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra(StationsActivity.BROADCAST_MESSAGE));
            }
        }, new IntentFilter("audio_player_service"));
        host.service.playAudio(station("{\"nid\": 1, \"streaming\": \"http://127.0.0.1:18181/streams/1\"}"));
        idleFor(300);
        // A timer of 1 followed by 0 cancels it, so 61 s later playback goes on.
        host.service.sleep_timer_settings(1);
        host.service.sleep_timer_settings(0);
        idleFor(61000);
        assertTrue(host.service.isPlaying());
        host.service.stopAudio(true);
        await(() -> true);
        // One play and one stop give three codes, in this order.
        assertEquals(List.of("1", "2", "3"), messages);

        // a stream that ends after a second starts again by itself
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 300));
        // With no argument playAudio plays the last station again; 300 ms of preparation plus the
        // 1000 ms stream is 1300 ms, which adds 1 and 2, then 5 when the stream ends and 1 as it
        // starts again.
        host.service.playAudio();
        idleFor(1300);
        assertEquals(List.of("1", "2", "3", "1", "2", "5", "1"), messages);
        // A failing stream ends the list with code 4 and leaves the service not preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:18181/streams/3"), new IOException("no stream"));
        host.service.playAudio(station("{\"nid\": 3, \"streaming\": \"http://127.0.0.1:18181/streams/3\"}"));
        await(() -> true);
        assertEquals("4", messages.get(messages.size() - 1));
        assertFalse(host.service.isPreparing());
    }

    @Test
    public void stationStatusIsReadAgainAtMostEveryFiveMinutes() {
        StationsActivity stations = host.launch();
        Station carnatic = host.database.station_load(3);
        // A check 200 s ago is within five minutes, so the stored status 1 stays, and 300 ms of
        // real time gives any request the chance to land.
        carnatic.setStatus(1);
        carnatic.setLast_check((int) (System.currentTimeMillis() / 1000) - 200);
        host.database.station_save(carnatic);
        stations.refresh_station_info(3, carnatic);
        long until = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > until);
        assertEquals(1, host.database.station_load(3).getStatus());

        // A check 301 s ago is stale, so the status is read again and comes back as 0, and
        // last_check moves forward.
        carnatic.setLast_check((int) (System.currentTimeMillis() / 1000) - 301);
        host.database.station_save(carnatic);
        stations.refresh_station_info(3, carnatic);
        await(() -> host.database.station_load(3).getStatus() == 0);
        assertTrue(host.database.station_load(3).getLast_check() > carnatic.getLast_check());
    }

    @Test
    public void stationScreenWithoutAKnownStationReturnsToTheList() {
        // No stored station has nid 99, so within 500 ms the station screen finishes and starts
        // the list screen instead.
        Activity station = host.start(new Intent(host.app, StationActivity.class).putExtra("station_nid", 99));
        idleFor(500);
        assertTrue(station.isFinishing());
        assertEquals(StationsActivity.class.getName(), host.next().getComponent().getClassName());
    }
}
