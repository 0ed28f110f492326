/*
 * Runs each user job of the radio app end to end under Robolectric, with every test starting from
 * the launcher intent through the RadioHost rule. The rule provides the local radio server on port
 * 18181, the bound AudioPlayerService and the MediaPlayer timing. A test clicks views, moves the
 * main looper on with idleFor or polls it with await, and then checks the views, the
 * DatabaseManager rows, the service state and the reports the server received. The server is
 * static and shared between tests, so tests that read the latest AlertDialog clear its notices
 * first to keep the notice dialog from being that one.
 */
package com.soldelia.radioindia;

import static com.soldelia.radioindia.RadioHost.await;
import static com.soldelia.radioindia.RadioHost.idleFor;
import static com.soldelia.radioindia.RadioHost.list;
import static com.soldelia.radioindia.RadioHost.names;
import static com.soldelia.radioindia.RadioHost.server;
import static com.soldelia.radioindia.RadioHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.soldelia.baseradio.activities.BrowserActivity;
import com.soldelia.baseradio.activities.SleepTimerActivity;
import com.soldelia.baseradio.activities.StationActivity;
import com.soldelia.baseradio.activities.StationsActivity;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.playback.AudioPlayerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

/** One test a job of the app, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * A new rule runs for each test: before() builds and binds a new service and reloads the
     * server's data, and after() stops audio and destroys every activity the test started.
     */
    @Rule
    public final RadioHost host = new RadioHost();

    @Test
    public void startListsTheServersStations() {
        // launch() returns only once the splash has handed over and the loading dialog is closed,
        // so the first tab is already filled from the server's stations.
        ListView all = list(host.launch(), 0);
        assertEquals(List.of("Akashvani Classical", "Bollywood Hits", "Carnatic Live", "Delhi News FM"), names(all));
        // Carnatic Live does not work
        assertEquals(View.VISIBLE, all.getAdapter().getView(2, null, all).findViewById(R.id.row_station_status).getVisibility());
        // getView with a null convertView inflates a new row on each call, so each check builds
        // its own row; a working station keeps its status view GONE.
        assertEquals(View.GONE, all.getAdapter().getView(0, null, all).findViewById(R.id.row_station_status).getVisibility());
        // The first row's logo is a bitmap as soon as the row is built, but the second row's logo
        // is set later, so that view is captured and polled.
        assertTrue(((ImageView) all.getAdapter().getView(0, null, all).findViewById(R.id.row_station_logo)).getDrawable() instanceof BitmapDrawable);
        ImageView fetched = all.getAdapter().getView(1, null, all).findViewById(R.id.row_station_logo);
        await(() -> fetched.getDrawable() instanceof BitmapDrawable);
        // The sync leaves its marker in the variables table, and the empty default would mean it
        // was never written.
        assertEquals("1700000400", host.database.variable_get("last_update", ""));
    }

    @Test
    public void favouritesTabOpensWhenThereAreSome() {
        // Gson sets only nid, name and favorite, and saving this before launch makes the pager
        // open on tab 1 instead of 0.
        host.database.station_save(new Gson().fromJson("{\"nid\": 4, \"name\": \"Delhi News FM\", \"favorite\": \"Y\"}", Station.class));
        StationsActivity stations = host.launch();
        ViewPager pager = stations.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Favourites", pager.getAdapter().getPageTitle(1));
        assertEquals(List.of("Delhi News FM"), names(list(stations, 1)));
        // Four rows in the all tab show that the saved nid 4 did not become a fifth station after
        // the sync.
        assertEquals(4, names(list(stations, 0)).size());
    }

    @Test
    public void searchFiltersTheVisibleTab() {
        StationsActivity stations = host.launch();
        // Clicking the menu view expands the SearchView, and the await lets that settle before the
        // text field is looked up by its appcompat id.
        stations.findViewById(R.id.menu_search).performClick();
        await(() -> true);
        TextView query = stations.findViewById(androidx.appcompat.R.id.search_src_text);
        // Setting the text filters at once and ignores case, so HITS finds Bollywood Hits.
        query.setText("HITS");
        assertEquals(List.of("Bollywood Hits"), names(list(stations, 0)));
        // A search intent sent to the running activity copies its query into the field and
        // replaces the earlier HITS filter.
        host.controllers.get(stations).newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "delhi"));
        assertEquals("delhi", query.getText().toString());
        assertEquals(List.of("Delhi News FM"), names(list(stations, 0)));
    }

    @Test
    public void playFromTheListShowsOnBothScreensAndTellsTheServer() {
        StationsActivity stations = host.launch();
        // Position 1 is Bollywood Hits, which is stored as nid 2.
        list(stations, 0).performItemClick(null, 1, 0);
        StationActivity station = host.follow(StationActivity.class);
        // After 500 ms the player is only preparing, because RadioHost makes a stream ready 300 ms
        // after prepare; both screens show their loading wheels meanwhile.
        idleFor(500);
        assertTrue(host.service.isPreparing());
        assertEquals(View.VISIBLE, station.findViewById(R.id.loading_station).getVisibility());
        assertEquals(View.VISIBLE, stations.findViewById(R.id.progressBarLoading).getVisibility());
        // Another 300 ms passes the preparation delay, so the service plays and both screens
        // switch to the playing state.
        idleFor(300);
        assertTrue(host.service.isPlaying());
        assertEquals("Bollywood Hits", text(station, R.id.txtRadioName));
        assertEquals(stations.getString(R.string.fa_icon_stop), text(station, R.id.btnAction));
        assertEquals(View.INVISIBLE, station.findViewById(R.id.loading_station).getVisibility());
        assertEquals("Bollywood Hits", text(stations, R.id.play_station_name));
        assertEquals(View.GONE, stations.findViewById(R.id.progressBarLoading).getVisibility());
        // The report goes through Volley on its own threads, so it is polled; the server records
        // it as good followed by the nid.
        await(() -> server.reports.contains("good 2"));
        assertTrue(host.database.station_load(2).getPlaybacks() > 0);
    }

    @Test
    public void stopAndPlayAgainFromThePlayerBarAndTheStationScreen() {
        StationsActivity stations = host.launch();
        StationActivity station = host.play(stations, 0);
        // The player bar button toggles: the first press stops at once, and the second press
        // prepares the stream again.
        stations.findViewById(R.id.player_button).performClick();
        assertFalse(host.service.isPlaying());
        assertEquals(stations.getString(R.string.fa_icon_play), text(stations, R.id.player_button));
        stations.findViewById(R.id.player_button).performClick();
        idleFor(300);
        assertTrue(host.service.isPlaying());

        // A stop from the station screen reaches its view only after the looper runs, so it is
        // polled.
        station.findViewById(R.id.btnAction).performClick();
        await(() -> !host.service.isPlaying());
        assertEquals(stations.getString(R.string.fa_icon_play), text(station, R.id.btnAction));
        station.findViewById(R.id.btnAction).performClick();
        idleFor(300);
        assertTrue(host.service.isPlaying());
    }

    @Test
    public void favouriteFromBothScreensIsStoredAndListed() {
        StationsActivity stations = host.launch();
        // Row 1 plays Bollywood Hits, nid 2.
        StationActivity station = host.play(stations, 1);
        station.findViewById(R.id.btnFavorites).performClick();
        // The stored flag is polled instead of checked right after the click.
        await(() -> "Y".equals(host.database.station_load(2).getFavorite()));
        TextView heart = stations.findViewById(R.id.favorite_station);
        // The list screen's player bar heart takes the selected colour from the favourite set on
        // the station screen.
        assertEquals(stations.getColor(R.color.btnSelectedColor), heart.getCurrentTextColor());
        ((ViewPager) stations.findViewById(R.id.pager)).setCurrentItem(1);
        // The favourites tab, now page 1, lists the station just favoured.
        assertEquals(List.of("Bollywood Hits"), names(list(stations, 1)));

        // The list screen's heart writes N at once, which is checked without polling, and it
        // empties the favourites tab.
        heart.performClick();
        assertEquals("N", host.database.station_load(2).getFavorite());
        assertEquals(stations.getColor(R.color.btnNotSelectedColor), heart.getCurrentTextColor());
        assertEquals(List.of(), names(list(stations, 1)));
    }

    @Test
    public void detailsPopupHidesEmptyRowsAndOpensLinks() {
        // Bollywood Hits has a website but no frequency or Facebook entry, which makes the hidden
        // and shown rows checked below.
        StationActivity station = host.play(host.launch(), 1);
        station.findViewById(R.id.btnMore).performClick();
        // The popup is found through the application shadow, which keeps the latest popup window
        // shown.
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        View details = popup.getContentView();
        assertTrue(popup.isShowing());
        assertEquals("Film songs, old and new.", text(details, R.id.txtLongDescription));
        // An empty field hides its whole container, not just the value.
        assertEquals(View.GONE, details.findViewById(R.id.containerFrequency).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.containerFacebook).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.containerWebSite).getVisibility());
        // The website button sends a VIEW intent with the station's URL, which is caught here
        // instead of being started.
        details.findViewById(R.id.btnWebSite).performClick();
        Intent browser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://radio.example.org/bollywood", browser.getDataString());
        details.findViewById(R.id.btnClose).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void songNameShowsOnBothScreensAndOpensTheBrowser() {
        StationsActivity stations = host.launch();
        StationActivity station = host.play(stations, 1);
        // The song name comes from a server request after playback starts, so it is polled on the
        // station screen.
        await(() -> text(station, R.id.textSongName).equals("Chaiyya Chaiyya"));
        assertEquals(View.VISIBLE, station.findViewById(R.id.textSongName).getVisibility());
        // The list screen's player bar shows the same title as the station screen.
        assertEquals("Chaiyya Chaiyya", text(stations, R.id.song_name));
        assertEquals(View.VISIBLE, stations.findViewById(R.id.song_name_wrapper).getVisibility());
        // Tapping the title opens the in-app browser on a web search for the song, with the space
        // encoded as %20.
        station.findViewById(R.id.textSongName).performClick();
        WebView page = host.follow(BrowserActivity.class).findViewById(R.id.browser_webview);
        assertEquals("https://www.google.com/search?q=Chaiyya%20Chaiyya", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void sleepTimerStopsPlaybackWithAToast() {
        StationsActivity stations = host.launch();
        StationActivity station = host.play(stations, 0);
        // The sleep timer is reached from the list screen's options menu.
        shadowOf(stations).clickMenuItem(R.id.action_sleep_timer);
        SleepTimerActivity sleep = host.follow(SleepTimerActivity.class);
        ListView choices = sleep.findViewById(R.id.sleep_timer_list);
        assertEquals("15 minutes", choices.getAdapter().getItem(1));
        choices.performItemClick(null, 1, 0);
        // Picking a choice closes the chooser at once, and the timer then counts in looper time.
        assertTrue(sleep.isFinishing());
        // After 14 of the 15 minutes, playback still runs, so the timer has not fired early.
        idleFor(14 * 60000);
        assertTrue(host.service.isPlaying());
        // The fifteenth minute fires the timer: playback stops and a toast tells why.
        idleFor(60000);
        assertFalse(host.service.isPlaying());
        assertEquals("Playback stopped by the sleep timer", ShadowToast.getTextOfLatestToast());
        // one press plays again
        station.findViewById(R.id.btnAction).performClick();
        idleFor(300);
        assertTrue(host.service.isPlaying());
    }

    @Test
    public void activeNoticesShowAfterStartWithSeeMore() {
        host.launch();
        // Launch shows a loading ProgressDialog first, so the wait skips that dialog until an
        // ordinary AlertDialog from the server's notices appears.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New stations were added this week.", shadowOf(notice).getMessage());
        // Two dialogs have been shown, the loading dialog and this notice.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // The positive button opens the notice's link as the app's next requested activity.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("https://radio.example.org/news", host.next().getDataString());
    }

    @Test
    public void failingStreamToastsThenAsksToReportOnTheThirdFailure() {
        // Clearing the notices keeps their dialog from being the latest AlertDialog read below.
        server.notices.clear();
        // Station nid 3's stream URL throws the IOException when it is set as the data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:18181/streams/3"), new IOException("no stream"));
        StationActivity station = host.play(host.launch(), 2);
        // The first failure only shows a toast.
        assertEquals("This station could not be played.", ShadowToast.getTextOfLatestToast());
        // Two more presses retry and fail again, and the third failure in all asks for a report.
        for (int i = 0; i < 2; i++) {
            station.findViewById(R.id.btnAction).performClick();
            // await(() -> true) idles the looper once, so each retry ends before the next press.
            await(() -> true);
        }
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.could_not_be_reproduced_report), shadowOf(report).getMessage());
        // Accepting sends a bad report for nid 3, and the thanks toast appears only once the
        // server has answered.
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> server.reports.contains("bad 3"));
        await(() -> "Thanks, your report was sent".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void backMinimizesWhilePlayingAsksWhilePreparingAndExitStops() {
        server.notices.clear();
        StationsActivity stations = host.launch();
        StationActivity station = host.play(stations, 0);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back while playing moves the task to the back instead of finishing it.
        stations.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(shadowOf(stations).isTaskMovedToBack());

        // Stop and then play with no looper time in between leaves the player preparing.
        stations.findViewById(R.id.player_button).performClick();
        stations.findViewById(R.id.player_button).performClick();
        assertTrue(host.service.isPreparing());
        // Back during preparation asks a question instead of minimising.
        stations.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(host.app.getString(R.string.player_is_preparing), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // exit kills the process 250 ms later: the looper runs no further than now
        shadowOf(stations).clickMenuItem(R.id.action_exit);
        // Polling stops as soon as the station screen finishes, before the 250 ms pass, and by
        // then the player is already stopped.
        await(station::isFinishing);
        assertFalse(host.service.isPreparing() || host.service.isPlayerStarted());
    }

    @Test
    public void backBeforeThePlayerServiceConnectsExits() {
        // An unbindable service leaves the list screen without any player connection.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioPlayerService.class));
        StationsActivity stations = host.launch();
        // Back is still handled, and returns true, without the service.
        assertTrue(stations.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void notificationShowsThePlayingStationAndLeadsBackToItsScreen() {
        StationsActivity stations = host.launch();
        host.play(stations, 1);
        // The service runs in the foreground with a notification titled after the playing station.
        Notification notification = shadowOf(host.service).getLastForegroundNotification();
        assertEquals("Bollywood Hits", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The tap intent reopens StationActivity for nid 2 with the same_station flag set.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(2, tap.getIntExtra("station_nid", 0));
        assertTrue(tap.getBooleanExtra("same_station", false));
        // Stopping from the player bar takes the service out of the foreground.
        stations.findViewById(R.id.player_button).performClick();
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void remoteConfigDefaultsAreCachedAndAdsEndInNothingShown() {
        StationsActivity stations = host.launch();
        // the startup timers after 1 s, then the service's first "update"
        idleFor(60000);
        // The remote config defaults are cached as strings in the variables table.
        assertEquals("3600", host.database.variable_get("interstitial_frequency", ""));
        assertEquals("1", host.database.variable_get("interstitial_quantity", ""));
        assertEquals("radio", host.database.variable_get("domain_to_use", ""));
        // The banner slot holds an AdView, but it stays GONE, and so does the native ad
        // placeholder.
        View banner = ((LinearLayout) stations.findViewById(R.id.layout_ads)).getChildAt(0);
        assertTrue(banner instanceof AdView);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.GONE, stations.findViewById(R.id.fl_adplaceholder).getVisibility());
    }
}
