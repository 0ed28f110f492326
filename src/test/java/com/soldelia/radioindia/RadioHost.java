package com.soldelia.radioindia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soldelia.baseradio.activities.StationActivity;
import com.soldelia.baseradio.activities.StationsActivity;
import com.soldelia.baseradio.adapters.StationsViewPagerAdapter;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.playback.AudioPlayerService;
import com.soldelia.baseradio.utils.data.DatabaseManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.RadioServer;

/**
 * Does Android's part for the app under Robolectric, as a device would: the stand-in radio
 * server, the real AudioPlayerService for bindService, MediaPlayer answers for the streams, and
 * the activities that the app asks for, started in turn. A test's rule.
 */
public class RadioHost extends ExternalResource {

    /**
     * Resolved against the working directory the tests run from.
     */
    static final Path DATA = Path.of("stubs/server/stations.json");
    /**
     * Static, so one server on port 18181 serves every test in the JVM. It is started once and
     * reloaded in each before().
     */
    static RadioServer server;
    Application app;
    DatabaseManager database;
    AudioPlayerService service;
    /**
     * Keyed by activity, so a test can reach a controller (for newIntent) and after() can tear
     * down every activity started.
     */
    final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        database = DatabaseManager.getInstance(app);
        if (server == null) {
            server = RadioServer.start(DATA, 18181);
        }
        // Reloading the file undoes any changes a test made to server.stations.
        server.load(Files.readString(DATA));
        server.reports.clear();
        // A live stream: ready after 300 ms, with no end in sight
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(86_400_000, 300));
        // The real service, built fresh for each test. The app's bindService calls get its binder.
        service = Robolectric.buildService(AudioPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlayerService.class), service.onBind(null));
    }

    /**
     * Ends the run as the process's end would: Robolectric keeps static state, such as
     * LocalBroadcastManager's receivers, from one test to the next.
     */
    @Override
    protected void after() {
        // Stops audio before destroying the activities. The await runs the work that the stop
        // posted.
        service.stopAudio(true);
        await(() -> true);
        for (ActivityController<? extends Activity> controller : controllers.values()) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts MainActivity by the manifest's launcher intent, then what it asks for, up to the list and its loading wheel closed. */
    StationsActivity launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        StationsActivity stations = follow(StationsActivity.class);
        // Done once no ProgressDialog is the latest dialog, or the latest one is closed.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
        return stations;
    }

    /** Starts the activities the app asks for, in turn, up to one of that class. */
    <T extends Activity> T follow(Class<T> until) {
        // If the app stops asking for activities, next() fails with "timed out" instead of looping
        // forever.
        while (true) {
            Activity activity = start(next());
            if (until.isInstance(activity)) {
                return until.cast(activity);
            }
        }
    }

    /** The next activity the app asks for. */
    Intent next() {
        // A one-element array, because a lambda cannot assign a local variable.
        Intent[] intent = new Intent[1];
        await(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        return intent[0];
    }

    Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume and makes it visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps that row of the first tab, and follows to the StationActivity that plays it. */
    StationActivity play(StationsActivity stations, int row) {
        list(stations, 0).performItemClick(null, row, 0);
        StationActivity station = follow(StationActivity.class);
        // 500 ms brings the player to preparing.
        idleFor(500);
        // the stream is ready 300 ms later
        idleFor(300);
        return station;
    }

    /** The list of that tab: 0 all, 1 the favourites. */
    static ListView list(StationsActivity stations, int tab) {
        // One looper pass, so the pager's fragments are attached.
        await(() -> true);
        for (Fragment page : stations.getSupportFragmentManager().getFragments()) {
            // Tabs are told apart by their "position" argument, not by fragment order.
            if (page instanceof StationsViewPagerAdapter.StationsPage && page.requireArguments().getInt("position") == tab) {
                return (ListView) page.getView();
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Station) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the main looper, with the answers of Volley's threads, until the condition holds. */
    static void await(BooleanSupplier condition) {
        // 500 rounds with 20 ms sleeps give about 10 s of wall time. idle() runs due work without
        // moving the clock, and the sleep lets Volley's threads answer.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Lets that much of the app's time pass. */
    static void idleFor(long millis) {
        // Moves the looper's clock ahead and runs posted work that falls due in that span. Unlike
        // await, it never sleeps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
