/*
 * Bound service that plays a station's stream with one MediaPlayer at a time and reports each
 * state change as a local broadcast. playAudio releases any previous player, prepares the new one
 * asynchronously and shows a foreground notification. onPrepared starts playback, onError and
 * stopAudio release the player, and onCompletion restarts the same station. Two main-thread
 * runnables share one handler: a sleep timer that stops playback and a repeating "update"
 * broadcast. The notification's tap target follows the screen last passed to setCurrent_activity.
 */
package com.soldelia.baseradio.playback;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soldelia.baseradio.activities.BrowserActivity;
import com.soldelia.baseradio.activities.StationActivity;
import com.soldelia.baseradio.activities.StationsActivity;
import com.soldelia.baseradio.models.Station;

/**
 * Plays a station's stream and tells the screens its state on the "audio_player_service" action:
 * "1" preparing, "2" playing, "3" stopped, "4" the stream failed, "5" the stream dropped and restarts.
 */
public class AudioPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    /**
     * The id is the same every time, so each startForeground call replaces the single
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";
    // How often "update" is broadcast
    private static final long UPDATE_PERIOD = 60000;

    /**
     * Returned by onBind; getService hands the bound screen this instance.
     */
    private final IBinder binder = new PlayerBinder();
    /**
     * Main-thread handler carrying both the sleep and update runnables; onDestroy clears both.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Station station;
    /**
     * preparing is true from playAudio until onPrepared, and started is true from onPrepared until
     * the next stop. stopAudio(boolean) resets both.
     */
    private boolean preparing;
    private boolean started;
    /**
     * Names the screen the notification should reopen. It is compared with StationActivity's
     * sender and with "song_name_activity"; any other value opens the list.
     */
    private String current_activity = StationsActivity.BROADCAST_SENDER;

    private final Runnable sleep = new Runnable() {
        @Override
        public void run() {
            // Stops without the "3" message, then sends its own message, so screens can tell a
            // timed stop from a user stop.
            stopAudio(false);
            send("player_stopped_by_sleep");
        }
    };

    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            send("update");
            // Reschedules itself, so once started it repeats every UPDATE_PERIOD until
            // refresh_timer or onDestroy removes it.
            handler.postDelayed(this, UPDATE_PERIOD);
        }
    };

    public class PlayerBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on each service creation; creating a channel whose id already exists does not add a
        // second one.
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(getString(getResources().getIdentifier("static_app_name", "string", getPackageName()))).build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void playAudio(Station station) {
        // The station is stored before the shared playAudio() so onCompletion and the notification
        // can reuse it.
        this.station = station;
        playAudio();
    }

    public void playAudio() {
        // Releases any player still running, without sending "3" to the screens, so only one
        // stream plays at a time.
        stopAudio(false);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        // Set before the notification is built, so the notification reads "loading".
        preparing = true;
        send("1");
        rebuildNotification();
        try {
            // setDataSource can throw for a bad stream address. That path goes through onError, so
            // screens still get "4".
            player.setDataSource(station.getStreaming());
            player.prepareAsync();
        } catch (Exception e) {
            // player is non-null here, and onError releases it.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        preparing = false;
        // With preparing now false, rebuildNotification shows "playing".
        started = true;
        mp.start();
        send("2");
        rebuildNotification();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopAudio(false);
        send("4");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // A live stream has no end: it dropped, so it starts again
    @Override
    public void onCompletion(MediaPlayer mp) {
        send("5");
        // playAudio releases this player and builds a new one for the same stored station, so
        // screens see "5" and then "1".
        playAudio();
    }

    public void stopAudio() {
        stopAudio(true);
    }

    /**
     * Stops and releases the player; notify tells the screens ("3").
     */
    public void stopAudio(boolean notify) {
        if (player != null) {
            player.release();
            player = null;
        }
        preparing = false;
        started = false;
        // Drops the foreground state and removes the notification with it.
        stopForeground(true);
        if (notify) {
            send("3");
        }
    }

    public boolean isPreparing() {
        return preparing;
    }

    public boolean isPlaying() {
        // False while preparing, even though a player exists.
        return player != null && player.isPlaying();
    }

    public boolean isPlayerStarted() {
        // Unlike isPlaying, this stays true from onPrepared until a stop, whatever the MediaPlayer
        // itself reports.
        return started;
    }

    public Station getStation() {
        return station;
    }

    public void setStation(Station station) {
        this.station = station;
    }

    // Stops playback that many minutes from now; 0 cancels
    public void sleep_timer_settings(int minutes) {
        // Any earlier timer is dropped first, so each call replaces it; for example, 30 schedules
        // a stop 1,800,000 ms from now.
        handler.removeCallbacks(sleep);
        if (minutes > 0) {
            // The long multiplier keeps large minute counts from overflowing int.
            handler.postDelayed(sleep, minutes * 60000L);
        }
    }

    public void refresh_timer() {
        // Drops any pending run and restarts the repeating broadcast one period from now, so only
        // one chain runs at a time.
        handler.removeCallbacks(update);
        handler.postDelayed(update, UPDATE_PERIOD);
    }

    public void setCurrent_activity(String current_activity) {
        this.current_activity = current_activity;
    }

    /**
     * While a station plays or prepares, shows it in an ongoing notification whose tap brings back
     * the screen named last.
     */
    public void rebuildNotification() {
        // There is nothing to show when no station is set or nothing is preparing or playing.
        if (station == null || !(preparing || started)) {
            return;
        }
        Intent intent = new Intent(this, StationsActivity.class);
        if (StationActivity.BROADCAST_SENDER.equals(current_activity)) {
            // The station screen gets the nid and the same_station flag so it reopens on this
            // station.
            intent = new Intent(this, StationActivity.class);
            intent.putExtra("station_nid", station.getNid());
            intent.putExtra("same_station", true);
        }
        else if ("song_name_activity".equals(current_activity)) {
            intent = new Intent(this, BrowserActivity.class);
        }
        // NEW_TASK is needed because the start comes from outside an activity. REORDER_TO_FRONT
        // brings forward an instance already in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Resources resources = getResources();
        String packageName = getPackageName();
        // Calling startForeground again with the same id updates the shown notification in place
        // on each state change.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(resources.getIdentifier("ic_launcher", "drawable", packageName))
                .setContentTitle(station.getName())
                .setContentText(getString(resources.getIdentifier(preparing ? "loading" : "playing", "string", packageName)))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    @Override
    public void onDestroy() {
        stopAudio(false);
        // A null token clears both the sleep and update runnables, so neither runs after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void send(String message) {
        // Screens listen on this action; the extra is always empty here.
        Intent intent = new Intent("audio_player_service");
        intent.putExtra(StationsActivity.BROADCAST_MESSAGE, message);
        intent.putExtra(StationsActivity.BROADCAST_EXTRA, "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
