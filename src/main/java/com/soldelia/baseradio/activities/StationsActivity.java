package com.soldelia.baseradio.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.collection.ArrayMap;
import androidx.core.app.TaskStackBuilder;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.soldelia.baseradio.adapters.StationsViewPagerAdapter;
import com.soldelia.baseradio.controller.AdManager;
import com.soldelia.baseradio.interfaces.OnStationPlayListener;
import com.soldelia.baseradio.models.EnumAdStatus;
import com.soldelia.baseradio.models.LazyBitmapManager;
import com.soldelia.baseradio.models.Notice;
import com.soldelia.baseradio.models.Notices;
import com.soldelia.baseradio.models.SongName;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.models.Stations;
import com.soldelia.baseradio.playback.AudioPlayerService;
import com.soldelia.baseradio.utils.data.DatabaseManager;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import projects.dcortes.com.baseproject.service.ServiceHandler;

/**
 * Main project class, with slide tabs functionality.
 *
 */
public class StationsActivity extends AppCompatActivity implements View.OnClickListener, SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, ViewPager.OnPageChangeListener, OnStationPlayListener {

	private StationsViewPagerAdapter adapter;
	private String[] tab_names;	
	private TaskStackBuilder stackBuilder;
	private ViewPager viewPager;
	private AudioPlayerService audioPlayerService;

	private TextView station_name, song_name, song_image, search_lyrics_image, player_button, button_favorite_station;
	private ImageView play_station_image;

	private ProgressBar progressBarLoading;
	private int icon_heart, icon_play, icon_stop;

	private Resources resources;
	private String packageName;

	private String search_station;
	private Context context;

	private Typeface typefaceRegular, typefaceBold, typefaceItalic, typefaceFA5Solid;
	private int color_selected, color_not_selected;
	
	/*Receiver to handle playback*/
	private BroadcastReceiver receiver;
	private BroadcastReceiver receiverStation;
	/*Receiver to handle remote config*/
	private BroadcastReceiver receiverRemoteConfig;

	private SharedPreferences sharedPreferences; 
	private FirebaseAnalytics mFirebaseAnalytics;
	private FirebaseRemoteConfig mFirebaseRemoteConfig;

	//toggle the visibility of the top wrapper for the song name
	private RelativeLayout song_name_wrapper;
	private RelativeLayout player_buttons_wrapper;

	//variables for the song_name feature
	private boolean show_song_name;
	private String song_name_url;
	private ThreadSongName thread_name;

	//In case of problems, notify and ask for another radio
	private String static_app_name;
	private String app_id;
	private String app_notices_url;
	private String station_detail_url;
	private String station_bad_url;
	private String station_good_url;
	//when the app is in pause, don't show the update dialog
	private boolean isResumed;

	// Internal playback exceptions, every playback_attempts failures ask to notify
	private Map<Integer, Integer> offline_radios;
	private int playback_attempts;
	//StationActivity
	private Station station_aux;
	private Station current_station;

	//ConsentForm
	private ConsentInformation consentInformation;
	private ConsentForm consentForm;
	private Menu mMenu;

	//main screen ads
	private FrameLayout nativeFrameLayout;
	private LinearLayout layout_ads;
	private AdView adView;
	private boolean ads_is_test_device;

	//Interstitial management
	private boolean show_interstitial;
	private InterstitialAd interstitial;
	private boolean interstitial_is_showing;
	private ProgressDialog dialog_delay;
	//stations saved in the database
	private List<Station> stations;
	//After interstitial_frequency seconds the interstitial counter is reset
	private int interstitial_delay;
	//Time based ad quantity
	private static final String INTERSTITIAL_FREQUENCY = "interstitial_frequency";
	//Ad quantity
	private static final String INTERSTITIAL_QUANTITY = "interstitial_quantity";
	private int interstitial_by_time;
	//interstitial loading state
	private EnumAdStatus interstitial_status;

	//service connection.
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
									   IBinder service) {
			// On reconnect the service may already be playing or preparing, so the player bar is
			// restored from its state instead of being left hidden.
			audioPlayerService = ((AudioPlayerService.PlayerBinder) service).getService();

			//interface is updated
			if (audioPlayerService.isPlaying()) {
				updateStation(audioPlayerService.getStation().getNid());
				playerStarted();
			}
			else if (audioPlayerService.isPreparing()) {
				playerLoading();
			}
			// This runs for every connection, whatever the playback state.
			audioPlayerService.refresh_timer();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioPlayerService = null;
		}
	};

	// Create a broadcast receiver to get message and show on screen
	public static final String BROADCAST_SENDER = "stations_activity";
	public static final String BROADCAST_MESSAGE = "message";
	public static final String BROADCAST_EXTRA = "extra";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//initial variables
		resources = getResources();		
		packageName = getPackageName();
		context = getApplicationContext();
		DatabaseManager.init(context);
		search_station = "";

		// The order matters: starting_settings binds the views and reads show_song_name,
		// read_resources sets the icon and color ids, fonts_settings builds the typefaces, and
		// format_strings builds tab_names, all of which radio_station_find uses.
		starting_settings();
		read_resources();
		fonts_settings();
		format_strings();
		radio_station_find();

		interstitial = null;
		//remote config and ads are loaded after 1 second
		create_startup_timers();

		// When the list is empty the loading spinner and notices task are skipped, since the user
		// must first choose to reload or exit.
		boolean ok_to_continue = true;
		stations = DatabaseManager.getInstance(context).station_load_all();
		// An empty station list clears "last_update" so the splash screen downloads the list again
		// instead of reusing a stale timestamp.
		if (stations.size() < 1) {
			//no stations saved, ask to download them again
			DatabaseManager.getInstance(context).variable_set("last_update", "");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(resources.getIdentifier("stations_list_empty", "string", packageName)))
					.setCancelable(false)
					.setPositiveButton(getString(resources.getIdentifier("yes", "string", packageName)), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
							Intent i = new Intent(StationsActivity.this, SplashScreenActivity.class);
							startActivity(i);
						}
					})
					.setNegativeButton(getString(resources.getIdentifier("no_and_exit", "string", packageName)), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							exit();
						}
					});
			builder.create().show();
			ok_to_continue = false;
		}

		//time to download or load from memory
		if (ok_to_continue) {
			show_spinner_wheel();
		}

		//open the favorites tab if there are any
		if (DatabaseManager.getInstance(context).station_there_are_favorites()) {
			viewPager.setCurrentItem(1);
		}
		viewPager.addOnPageChangeListener(this);

		//bind to the player service
		Intent intent = new Intent(getApplicationContext(), AudioPlayerService.class);
		// The service is bound through the application context, so the binding is not tied to this
		// activity instance; the UI syncs itself in onServiceConnected.
		getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		isResumed = true;
		offline_radios = new HashMap<>();
		if (show_song_name) {
			thread_name = new ThreadSongName();
		}
		else {
			thread_name = null;
		}

		// handleIntent reads mMenu, which is still null during onCreate because the options menu
		// is not built yet, so a search intent here throws and is swallowed; onCreateOptionsMenu
		// handles it again.
		try {
			handleIntent(getIntent());
		} catch (Exception e) {}

		//ConsentForm
		ConsentRequestParameters params = new ConsentRequestParameters.Builder()
				.setTagForUnderAgeOfConsent(false)
				.build();
		consentInformation = UserMessagingPlatform.getConsentInformation(this);
		consentInformation.requestConsentInfoUpdate(this, params,
				new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
					@Override
					public void onConsentInfoUpdateSuccess() {
						// mMenu can still be null if this callback runs before
						// onCreateOptionsMenu, which then sets the item itself.
						if (consentInformation.isConsentFormAvailable()) {
							loadGoogleConsentForm(false);
							if (mMenu != null) {
								mMenu.findItem(resources.getIdentifier("action_consent", "id", packageName)).setVisible(true);
							}
						}
						else if (mMenu != null) {
							mMenu.findItem(resources.getIdentifier("action_consent", "id", packageName)).setVisible(false);
						}
					}
				},
				new ConsentInformation.OnConsentInfoUpdateFailureListener() {
					@Override
					public void onConsentInfoUpdateFailure(FormError formError) {
					}
				});

		start_broadcast_receiver();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
		// While paused, playerException sends a broadcast instead of opening a dialog on a window
		// that is not showing.
		isResumed = false;
	}

	/**
	 * On resume we need to check if the service is bind to the activity
	 * so we can connect to it
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		//connect to the service that's running the setDataSource over the player
		if (audioPlayerService != null) {
			//current_activity is stations_activity
			audioPlayerService.setCurrent_activity(BROADCAST_SENDER);
			//update if service was playing or if it was starting
			if (audioPlayerService.isPreparing()) {
				playerLoading();
				audioPlayerService.rebuildNotification();
			}
			else if (audioPlayerService.isPlayerStarted()) {
				playerStarted();
				audioPlayerService.rebuildNotification();
			}
		}
		isResumed = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Make sure to destroy the AdView.
		if (adView != null) {
			adView.destroy();
		}
		stop_broadcast_receiver();
		stop_thread();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}

	//main screen ads
	private void delay_loading() {
		ads_is_test_device = AdManager.getInstance().isATestDevice();
		//Interstitial variables
		show_interstitial = false;
		interstitial_is_showing = false;
		load_ad();

		// preload_interstitial returns early unless the status is PENDING, so this line has to
		// stay before the call.
		interstitial_status = EnumAdStatus.PENDING;
		preload_interstitial();
	}

	/**
	 * ON CREATE PRELOADING
	 * Loads the interface
	 */
	private void starting_settings() {
		setContentView(resources.getIdentifier("activity_listview_stations", "layout",
				packageName));
		//initiate firebase analytics
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


		//top wrapper, the one with the song name in it
		player_buttons_wrapper = findViewById(resources.getIdentifier("player_buttons_wrapper", "id", packageName));
		song_name_wrapper = findViewById(resources.getIdentifier("song_name_wrapper", "id", packageName));

		//bottom layout, where the ads are shown
		layout_ads = findViewById(resources.getIdentifier("layout_ads", "id", packageName));
		nativeFrameLayout = findViewById(resources.getIdentifier("fl_adplaceholder", "id", packageName));

		progressBarLoading = findViewById(resources.getIdentifier("progressBarLoading", "id", packageName));
		station_name = findViewById(resources.getIdentifier("play_station_name", "id", packageName));
		song_name = findViewById(resources.getIdentifier("song_name", "id", packageName));
		play_station_image = findViewById(resources.getIdentifier("play_station_image", "id", packageName));
		song_image = findViewById(resources.getIdentifier("song_image", "id", packageName));
		search_lyrics_image = findViewById(resources.getIdentifier("song_image_search", "id", packageName));
		player_button = findViewById(resources.getIdentifier("player_button", "id", packageName));
		button_favorite_station = findViewById(resources.getIdentifier("favorite_station", "id", packageName));
		show_song_name = resources.getBoolean(resources.getIdentifier("show_song_name", "bool", packageName));
		// Number of playback failures per station between report prompts; used as a modulus in
		// playerException, so it must not be zero.
		playback_attempts = resources.getInteger(resources.getIdentifier("playback_attempts", "integer", packageName));
	}

	/**
	 * Read all strings and intgers from the resources res/values
	 */
	private void read_resources() {
		//notify stations is bad or is good
		song_name_url = resources.getString(resources.getIdentifier("song_name_url", "string", packageName));
		station_bad_url = resources.getString(resources.getIdentifier("station_bad_url", "string", packageName));
		station_good_url = resources.getString(resources.getIdentifier("station_good_url", "string", packageName));
		static_app_name = resources.getString(resources.getIdentifier("static_app_name", "string", packageName));
		app_id = resources.getString(resources.getIdentifier("app_id", "string", packageName));
		app_notices_url = resources.getString(resources.getIdentifier("notice_url", "string", packageName));
		station_detail_url = resources.getString(resources.getIdentifier("station_detail_url", "string", packageName));
		//main icons
		icon_heart = resources.getIdentifier("fa_icon_heart", "string", packageName);
		icon_play = resources.getIdentifier("fa_icon_play", "string", packageName);
		icon_stop = resources.getIdentifier("fa_icon_stop", "string", packageName);
		color_selected = resources.getColor(resources.getIdentifier("btnSelectedColor", "color", packageName));
		color_not_selected = resources.getColor(resources.getIdentifier("btnNotSelectedColor", "color", packageName));
	}

	/**
	 * Substitute all variables on the strings
	 */
	private void format_strings() {
		// Format URL
		app_notices_url = app_notices_url.replace("app_id", app_id);
		station_detail_url = station_detail_url.replace("app_id", app_id);

		// Tabs names
		tab_names = new String[] {
				resources.getString(resources.getIdentifier("all", "string", packageName)),
				resources.getString(resources.getIdentifier("favorite", "string", packageName)) };

	}
	
	/**
	 * Configure the adapter, stack builder, layout, etc.
	 */
	private void radio_station_find() {

		// Pager settings
		adapter = new StationsViewPagerAdapter(getSupportFragmentManager(),
				tab_names);

		viewPager = findViewById(resources.getIdentifier("pager", "id", packageName));
		viewPager.setAdapter(adapter);

		//Configure icons and second row
		button_favorite_station.setText(icon_heart);
		button_favorite_station.setTextColor(color_not_selected);

		song_name.setTypeface(typefaceRegular);
		station_name.setTypeface(typefaceRegular);

		player_button.setTypeface(typefaceFA5Solid);
		button_favorite_station.setTypeface(typefaceFA5Solid);

		//set up font awesome for the song name buttons
		song_image.setTypeface(typefaceFA5Solid);
		search_lyrics_image.setTypeface(typefaceFA5Solid);

		play_station_image.setOnClickListener(this);
		station_name.setOnClickListener(this);
		player_button.setOnClickListener(this);
		button_favorite_station.setOnClickListener(this);
		song_name.setOnClickListener(this);
		song_image.setOnClickListener(this);
		search_lyrics_image.setOnClickListener(this);

		song_name_wrapper.setVisibility(View.GONE);
		player_buttons_wrapper.setVisibility(View.GONE);
		stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(StationsActivity.class);

		// Message codes from the player service: "1" loading, "2" playing, "3" stopped, "4" error,
		// "5" reset. A missing message makes the switch throw a NullPointerException, which this
		// receiver does not catch.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String message = intent.getStringExtra(BROADCAST_MESSAGE);
				switch (message) {
					case "1":
						playerLoading();
						break;
					case "2":
						//Currently playing
						playerStarted();
						break;
					case "3":
						playerStopped();
						break;
					case "4":
						playerException();
						break;
					case "5":
						resetPlayer();
						break;
					case "player_stopped_by_sleep":
						// Assumes the service is still bound when the sleep timer fires.
						audioPlayerService.stopAudio(true);
						playerStoppedBySleep();
						break;
				}
			}
		};

		// Commands from the station detail screen. Every branch is wrapped in try/catch, so a null
		// service or a non-numeric "sleep_settings" extra is silently ignored.
		receiverStation = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String message = intent.getStringExtra(BROADCAST_MESSAGE);
				String extra = intent.getStringExtra(BROADCAST_EXTRA);

				try {
					switch (message) {
						case "play":
							start_play();
							break;
						case "stop":
							audioPlayerService.stopAudio(true);
							playerStopped();
							break;
						case "change_favorite":
							change_favorite();
							break;
						case "player_started":
							playerStarted();
							break;
						case "player_stopped":
							playerStopped();
							break;
						case "exception":
							playerException();
							break;
						case "notify_good":
							notify_station_is_right();
							break;
						case "notify_bad":
							volley_notify_station_not_work();
							break;
						case "alter_notification":
							if (audioPlayerService != null) {
								audioPlayerService.setCurrent_activity(extra);
								audioPlayerService.rebuildNotification();
							}
							break;
						case "sleep_settings":
							int minutes = Integer.parseInt(extra);
							audioPlayerService.sleep_timer_settings(minutes);
							break;
						case "exit":
							exit();
							break;
						default:
							break;
					}
				}
				catch (Exception e) {}
			}
		};
		// Registered on the same "audio_player_service" action as receiver, so both receive every
		// player broadcast; this one only acts on "update".
		receiverRemoteConfig = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String message = intent.getStringExtra(BROADCAST_MESSAGE);
				String extra = intent.getStringExtra(BROADCAST_EXTRA);

				try {
					switch (message) {
						case "update":
							// Needs sharedPreferences and mFirebaseRemoteConfig, which are only
							// set by the one-second startup timer; an earlier "update" fails
							// inside the try and is dropped.
							remote_config_fetch_values();
							break;
					}
				}
				catch (Exception e) {}
			}
		};
	}
	
	/**
	 * Fonts initialization
	 */
	private void fonts_settings() {
		typefaceRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans/OpenSans-Regular.ttf");
		typefaceBold = Typeface.createFromAsset(getAssets(), "fonts/OpenSans/OpenSans-Bold.ttf");
		typefaceItalic = Typeface.createFromAsset(getAssets(), "fonts/OpenSans/OpenSans-RegularItalic.ttf");

		typefaceFA5Solid = Typeface.createFromAsset(getAssets(), "fonts/FontAwesome5/FontAwesome5FreeSolid.otf");
	}

	/**
	 * ON CLICK BUTTONS
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == resources.getIdentifier("play_station_image", "id", packageName)
				|| view.getId() == resources.getIdentifier("play_station_name", "id", packageName)) {
			//Open the station activity
			//if playing the same, avoid volley requests and user leaks
			boolean same_station = audioPlayerService.isPlaying();
			if (same_station) {
				open_station_activity(current_station, true);
			}
			else {
				open_station_activity(current_station, false);
			}
		}
		else if (view.getId() == resources.getIdentifier("player_button", "id", packageName)) {
			// Tries to queue an interstitial on each play or stop press; it only loads when the
			// status is PENDING and the time and quantity limits allow it.
			preload_interstitial();

			if (audioPlayerService.isPlaying()) {
				audioPlayerService.stopAudio(true);
				playerStopped();
			}
			else {
				//Not playing any but playing list isn't empty
				if (!audioPlayerService.getStation().getStreaming().equals("")) {
					play_station_image.setVisibility(View.GONE);
					progressBarLoading.setVisibility(View.VISIBLE);
					player_button.setText(icon_stop);
					audioPlayerService.playAudio();
				}
			}
		}
		else if (view.getId() == resources.getIdentifier("favorite_station", "id", packageName)) {
			change_favorite();
		}
		else if (view.getId() == resources.getIdentifier("song_name", "id", packageName)
				|| view.getId() == resources.getIdentifier("song_image", "id", packageName)
				|| view.getId() == resources.getIdentifier("song_image_search", "id", packageName)
		) {
			// Guards against an empty song text, so the browser screen is never opened with a
			// blank query.
			if (song_name == null || song_name.getText() == null || song_name.getText().toString() == null) {
				return;
			}
			String song_name_string = song_name.getText().toString().trim();
			if (!song_name_string.equals("")) {
				// The notification is rebuilt to point at the song name screen while the browser
				// is in front.
				audioPlayerService.setCurrent_activity("song_name_activity");
				audioPlayerService.rebuildNotification();
				Intent i = new Intent(this, BrowserActivity.class);
				i.putExtra("song_name", song_name_string);
				startActivity(i);
			}
		}
	}

	//consume the call key
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long press and a tracked key-up of the call key are consumed here, so they never reach
		// the system handler.
		if (keyCode == KeyEvent.KEYCODE_CALL) {
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_CALL && event.isTracking() && !event.isCanceled()) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * When playing the activity out of sight, it quits
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// If the service is not bound, the app exits at once, because the other branches would
			// dereference null.
			if (audioPlayerService == null) {
				//exit the app to avoid missing reference errors
				exit();
			}
			else if (audioPlayerService.isPlayerStarted()) {
				// While playing, back only moves the task behind other apps, so the stream keeps
				// going.
				moveTaskToBack(true);
			}
			else if (audioPlayerService.isPreparing()) {
				// While the stream is still preparing, the user chooses between minimizing and
				// exiting.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(resources.getIdentifier("player_is_preparing", "string", packageName)))
						.setCancelable(false)
						.setPositiveButton(getString(resources.getIdentifier("minimize_and_wait", "string", packageName)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								moveTaskToBack(true);
							}
						})
						.setNegativeButton(getString(resources.getIdentifier("exit", "string", packageName)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								exit();
							}
						});
				builder.create().show();
			}
			else {
				exit();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Reload the ads for the new screen size
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// The adaptive banner width depends on the screen width, so a rotation needs a new banner.
		super.onConfigurationChanged(newConfig);
		// Refresh the banner
		load_ad();
	}

	/**
	 * ACTIVITY EVENTS
	 */

	/**
	 * Check if the station != null and open the activity to see details
	 * if the selected station is already playing, same_station = true
	 * if change to another one, same_station = false
	 * @param station
	 * @param same_station
	 */
	public void open_station_activity (Station station, boolean same_station) {
		if (station == null) {
			ga_track_action("main screen", "error", "open_station_activity", "Station is null. ", android_log_details(), 0);
			return;
		}

		Intent i = new Intent(this, StationActivity.class);
		i.putExtra("station_nid", station.getNid());
		i.putExtra("same_station", same_station);
		startActivity(i);

		// Starts a fresh song name request for the station that is already playing, without
		// waiting for the polling thread.
		if (same_station && show_song_name) {
			volley_update_song_name();
		}
	}

	/**
	 * Add or remove the station from the favorites list
	 */
	public void change_favorite() {
		try {

			// Reloads the station from the database so the flag is toggled on current data; any
			// failure, such as nothing playing yet, is swallowed.
			Station station = DatabaseManager.getInstance(context).station_load(audioPlayerService.getStation().getNid());
			// The favorite flag is stored as the string "Y" or "N"; any value other than "Y"
			// counts as not a favorite.
			if (station.getFavorite().equals("Y")) {
				station.setFavorite("N");
				button_favorite_station.setTextColor(color_not_selected);
			}
			else {
				station.setFavorite("Y");
				button_favorite_station.setTextColor(color_selected);
			}

			DatabaseManager.getInstance(context).station_save(station);
			// The service gets the updated copy so that later reads of its station see the new
			// flag.
			audioPlayerService.setStation(station);
			refresh_listview();

		} catch (Exception e) {}
	}
	@Override
	public void onStationPlay(Station station) {
		if (audioPlayerService == null) {return;}
		if (station == null) {return;}
		//verify if i'm playing the same radio selected
		//reload the new values
		station = DatabaseManager.getInstance(context).station_load(station.getNid());
		// Tapping the station that is already playing opens its details with no ad.
		if (audioPlayerService.getStation() != null && audioPlayerService.getStation().getNid() == station.getNid() && audioPlayerService.isPlaying()) {
			//read the new values, save them on the audioPlayerService and then open the activity
			audioPlayerService.setStation(station);
			open_station_activity(station, true);
		}
		else {
			//a different station is loaded
			//save as the current station and show the ad
			current_station = station;
			// When an interstitial is shown, the detail screen is opened later from
			// onAdDismissedFullScreenContent, using current_station.
			preload_interstitial();

			boolean showed_interstitial = display_interstitial();
			if (!showed_interstitial) {
				open_station_activity(station, false);
			}
		}
	}
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	@Override
	public void onPageSelected(int position) {
		// The adapter gets the new tab index and the current search text.
		refresh_listview();
	}

	/**
	 * Change the layout to show the player, playing or preparing
	 */
	public void start_play() {
		// Needs current_station to be set, for example through onStationPlay; if it is null this
		// throws.
		audioPlayerService.playAudio(current_station);
		playerLoading();
		updateStation(current_station.getNid());
		add_station_tracking(current_station.getNid(), current_station.getName());
	}

	public void add_station_tracking(int station_nid, String station_name) {
		ga_track_action("main screen", "ui_action", "button_press", "Playing", station_name, station_nid);
	}
	public void ga_track_action(String location, String items, String action, String content_type, String name, int nid) {
		Bundle params = new Bundle();
		params.putString("location", location);
		params.putString("item_category", items);
		params.putString("origin", action);
		// Example: nid 42 with name "Jazz" gives item_id "42 (Jazz)".
		params.putString("item_id", String.valueOf(nid) + " ("+ name + ")");
		params.putString("item_name", name);
		params.putString("content_type", content_type);
		mFirebaseAnalytics.logEvent("select_content", params);
	}

	/**
	 * Set station info
	 * @param nid
	 */
	public void updateStation(int nid) {
		// Update station
		Station station = DatabaseManager.getInstance(context).station_load(nid);
		if (station == null) { return; }
		current_station = station;

		try {
			//use the encoded image if there is one, otherwise load it lazily
			if (!station.getImagen().equals("")) {
				byte[] decodedString = Base64.decode(station.getImagen(), Base64.DEFAULT);
				play_station_image.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
				play_station_image.setBackgroundColor(Color.TRANSPARENT);
			}
			else {
				LazyBitmapManager.getInstance().loadStationBitmap(station.getNid(), play_station_image, Bitmap.CompressFormat.WEBP);
			}
		} catch (Exception e) {
		}

		//increase the station playback count and save it
		station.add_playback();
		DatabaseManager.getInstance(context).station_save(station);
		//update the station name in the interface
		station_name.setText(station.getName());

		//set the favorite icon
		if (station.getFavorite().equals("Y")) {
			button_favorite_station.setTextColor(color_selected);
		}
		else {
			button_favorite_station.setTextColor(color_not_selected);
		}
	}
	
	/**
	 * Change the interface icon to loading, before playing
	 */
	public void playerLoading() {
		song_name.setText("");
		player_buttons_wrapper.setVisibility(View.VISIBLE);
		song_name_wrapper.setVisibility(View.GONE);
		play_station_image.setVisibility(View.GONE);
		progressBarLoading.setVisibility(View.VISIBLE);
		player_button.setText(icon_stop);
	}
	
	/**
	 * Start playing, change the icon to stop
	 */
	public void playerStarted() {
		player_buttons_wrapper.setVisibility(View.VISIBLE);
		progressBarLoading.setVisibility(View.GONE);
		play_station_image.setVisibility(View.VISIBLE);
		player_button.setText(icon_stop);
		// Reads the station from the service, which must be bound with a station set.
		updateStation(audioPlayerService.getStation().getNid());
		// Every successful start reports the station as working to the server.
		notify_station_is_right();
		start_thread();
	}
	
	/**
	 * Stop playing the current station, change the icon to play and so on
	 */
	public void playerStopped() {
		song_name_wrapper.setVisibility(View.GONE);
		progressBarLoading.setVisibility(View.GONE);
		play_station_image.setVisibility(View.VISIBLE);
		player_button.setText(icon_play);
		player_button.setClickable(true);
		stop_thread();
	}

	public void playerStoppedBySleep() {
		playerStopped();
		Toast.makeText(getApplicationContext(), getString(resources.getIdentifier("player_stopped_by_sleep", "string", packageName)), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Notify user about exceptions on the player, ask for another transmission or notify the failure remotely to database.
	 */
	public void playerException() {
		try {
			playerStopped();
			player_buttons_wrapper.setVisibility(View.GONE);
			song_name_wrapper.setVisibility(View.GONE);
			
			// When no station is known the failures are counted under nid 0.
			int attempts = 0;
			int nid = 0;
		
			if (audioPlayerService != null && audioPlayerService.getStation() != null) {
				nid = audioPlayerService.getStation().getNid();
			}
			// Called even when the service or its station is null; the null then throws, and the
			// outer catch ends the method before the counter changes.
			refresh_station_info(nid, audioPlayerService.getStation());

			//keep count of the playback exceptions, every playback_attempts ask to notify
			if (offline_radios.containsKey(nid)) {
				attempts = offline_radios.get(nid);
			}

			attempts++;
			offline_radios.put(nid, attempts);
			
			// Prompts on every playback_attempts-th failure of the same station. Example: with 3,
			// failures 3 and 6 show the report dialog and the others show a toast.
			if (attempts%playback_attempts == 0) {
				//Ask to notify the failure
				if (isResumed) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(resources.getIdentifier("could_not_be_reproduced_report", "string", packageName)))
							.setCancelable(false)
							.setPositiveButton(getString(resources.getIdentifier("notify", "string", packageName)), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									volley_notify_station_not_work();
								}
							})
							.setNegativeButton(getString(resources.getIdentifier("_continue", "string", packageName)), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									//pass, does nothing
								}
							});

					builder.create().show();
				}
				else {
					// While paused, the dialog request is forwarded to whichever screen is
					// listening for BROADCAST_SENDER.
					sendMessageToActivity("exception_show_dialog", "");
				}
			}
			else {
				//notify user playback will be stopped.
				Toast.makeText(getApplicationContext(), getString(resources.getIdentifier("could_not_be_reproduced", "string", packageName)), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {}
	}

	/**
	 * Load and update a radio station
	 * @param nid
	 */
	public void refresh_station_info(int nid, Station station) {
		//only check the station again if the last check is older than 5 minutes
		final int now = (int) (System.currentTimeMillis()/1000);

		station_aux = DatabaseManager.getInstance(context).station_load(nid);
		if (station_aux == null) {
			//try again
			station_aux = DatabaseManager.getInstance(context).station_load(station.getNid());
		}
		if (station_aux == null) {
			station_aux = station;
		}

		int last_check = station_aux.getLast_check();
		String url = station_detail_url.replace("station_nid", String.valueOf(nid));
		// Only checks with the server when the last check is more than 300 seconds old. Example: a
		// check at t=1000 skips any refresh before t=1301.
		if ((now - last_check) > 300) {

			ServiceHandler serviceHandler = new ServiceHandler();
			serviceHandler.addHeader("Content-Type", "Application/json");
			serviceHandler.objectRequest(url, Request.Method.GET, new ArrayMap<>(), Stations.class, new Response.Listener<Stations>() {
				@Override
				public void onResponse(Stations response) {
					//check if response/results are null
					if (response == null || response.getStations() == null || response.getStations().length <=0 ) {
						return;
					}
					Station[] stations = response.getStations();
					if (stations.length > 0) {
						//only the station status, if 0 the station is not working
						Station station_response = stations[0];
						try {
							station_aux.setStatus(station_response.getStatus());
						} catch (Exception e) {}
					} 

					// The check time is saved even when reading the status fails, so a failed
					// parse does not retry within the next five minutes.
					station_aux.setLast_check(now);
					DatabaseManager.getInstance(context).station_save(station_aux);
					//refresh the list with the new status
					refresh_listview();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					//don't do anything
				}
			});
		}
	}

	public void resetPlayer() {
		playerLoading();		
		Toast.makeText(getApplicationContext(), getString(resources.getIdentifier("reset_player", "string", packageName)), Toast.LENGTH_SHORT).show();
	}
	/**
	 * Thread name functionality
	 */
	public void start_thread() {
		if (!show_song_name) {
			return;
		}

		// Stopping only clears the loop flag; the old thread can still finish one more request
		// after waking from its 60-second sleep.
		if (thread_name != null && thread_name.isAlive()) {
			thread_name.stop_thread();
		}

		thread_name = new ThreadSongName();
		thread_name.start();
	}

	public void stop_thread() {
		if (thread_name != null) {
			thread_name.stop_thread();
		}
		song_name_wrapper.setVisibility(View.GONE);
		thread_name = null;
	}

	/**
	 * Not started anywhere in this class; it repeats the same loop as ThreadSongName.
	 */
	public class ThreadGetImages extends Thread {
		private boolean execute;
		public ThreadGetImages() {
			this.execute = true;
		}
		public void stop_thread() {
			this.execute = false;
		}

		@Override
		public void run() {
			while (execute) {
				try {
					StationsActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							volley_update_song_name();
						}
					});
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Posts a song name request to the UI thread once every 60 seconds until stop_thread clears
	 * the flag. The flag is not volatile, and the thread is not interrupted, so stopping takes
	 * effect at the next loop check.
	 */
	public class ThreadSongName extends Thread {
		private boolean execute;
		public ThreadSongName() {
			this.execute = true;
		}
		public void stop_thread() {
			this.execute = false;
		}

		@Override
		public void run() {
			while (execute) {
				try {
					StationsActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							volley_update_song_name();
						}
					});
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * MENU FUNCTIONALITY
	 */
	
	/**
	 * Add the actions on the top menu
	 * Exit
	 * Search
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			// The menu is kept for handleIntent and the consent callback, which both find items
			// through it.
			mMenu = menu;
			getMenuInflater().inflate(resources.getIdentifier("main", "menu", packageName), menu);
			// Get the SearchView and set the searchable configuration
			SearchView searchView;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
				// Assumes current activity is the searchable activity
				searchView = (SearchView) menu.findItem(resources.getIdentifier("menu_search", "id", packageName)).getActionView();
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			}
			else {
				searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(resources.getIdentifier("menu_search", "id", packageName)));
			}
			searchView.setSubmitButtonEnabled(false);
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
			// A search intent that started this activity came before the menu existed
			handleIntent(getIntent());
			menu.findItem(resources.getIdentifier("action_consent", "id", packageName)).setVisible(consentInformation.isConsentFormAvailable());

		} catch (Exception e) {}

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == resources.getIdentifier("action_exit", "id", packageName)) {
			exit();
			return true;
		}
		else if (item.getItemId() == resources.getIdentifier("action_sleep_timer", "id", packageName)) {
			startActivity(new Intent(this, SleepTimerActivity.class));
			return true;
		}
		else if (item.getItemId() == resources.getIdentifier("action_consent", "id", packageName)) {
			loadGoogleConsentForm(true);
			return true;
		}
		else if (item.getItemId() == resources.getIdentifier("menu_search", "id", packageName)) {
			return true;
		}

		return false;
	}	


	/**
	 * Update the listview and set a listener for it
	 */
	private void refresh_listview() {
		// The equals(null) check is always false, so only the null check has any effect.
		if (search_station == null || search_station.equals(null)) {
			search_station = "";
		}
		// Filters the visible tab by the search text, then registers this activity again as the
		// play listener.
		adapter.refresh_data(viewPager.getCurrentItem(), search_station);
		set_listview_listener();
	}

	@Override
	public boolean onClose() {
		search_station = "";
		refresh_listview();
		return false;
	}
	
	@Override
	public boolean onQueryTextChange(String search_station) {
		this.search_station = search_station;
		refresh_listview();
		// Filters on every keystroke, so pressing submit adds nothing; onQueryTextSubmit returns
		// false.
		return true;
	}
	
	@Override
	public boolean onQueryTextSubmit(String search_station) {
		return false;
	}

	/**
	 * Show a loading dialog while the notices task waits for the interstitial
	 */
	private void show_spinner_wheel() {
		// Show a spiner wheel
		dialog_delay = ProgressDialog.show(
				this,
				"",
				getString(resources.getIdentifier("loading", "string",
						packageName)));
		dialog_delay.setCancelable(false);
		// Starts the task that dismisses this dialog, so the dialog is not left up forever.
		new ShowNoticesTask().execute("");
	}
	
	/**
	 * Register the playback, station and remote config receivers
	 */
	private void start_broadcast_receiver() {
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				new IntentFilter("audio_player_service"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverStation,
				new IntentFilter("station_activity"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverRemoteConfig,
				new IntentFilter("audio_player_service"));
	}
	private void stop_broadcast_receiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverStation);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverRemoteConfig);
	}

	/**
	 * Enable Firebase Messaging auto initialization
	 */
	public void runtimeEnableAutoInit() {
		// [START fcm_runtime_enable_auto_init]
		FirebaseMessaging.getInstance().setAutoInitEnabled(true);
		// [END fcm_runtime_enable_auto_init]
	}

	/**
	 * Method runs after 1 second: remote config setup, cached interstitial values and ads
	 */
	private void create_startup_timers() {
		//timers section
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				//preferences
				sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
				// The minimum fetch interval defines how long Remote Config will
				// cache values before retrieving fresh values from your project.
				FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
						.setMinimumFetchIntervalInSeconds(3600)
						.build();

				mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

				mFirebaseRemoteConfig.setDefaultsAsync(resources.getIdentifier("remote_config_defaults", "xml", packageName));

				//cache remote config variables
				try {
					// Reads the limits cached by the last remote config update; a missing or
					// non-numeric value falls back to a 3600-second period and 1 interstitial per
					// period.
					interstitial_delay = Integer.parseInt(DatabaseManager.getInstance(context).variable_get(INTERSTITIAL_FREQUENCY, ""));
				} catch (Exception e) {
					interstitial_delay = 3600; //1 hour
				}
				try {
					interstitial_by_time = Integer.parseInt(DatabaseManager.getInstance(context).variable_get(INTERSTITIAL_QUANTITY, ""));
				} catch (Exception e) {
					interstitial_by_time = 1;
				}

				//load ads
				delay_loading();
			}
		}, 1000);
	}

	/**
	 * A search was launched, put the query in the search view
	 *
	 * @param intent
	 */
	private void handleIntent(Intent intent) {
		
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// get search station and do the search in this activity
			String query = intent.getStringExtra(SearchManager.QUERY);
			
			SearchView searchView;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				searchView = (SearchView) mMenu.findItem(resources.getIdentifier("menu_search", "id", packageName)).getActionView();
			}
			else {
				searchView = (SearchView) MenuItemCompat.getActionView(mMenu.findItem(resources.getIdentifier("menu_search", "id", packageName)));
			}

			searchView.setQuery(query, false);
		}
		
	}

	/**
	 * Remote config default values (FireBase)
	 */
	private void remote_config_fetch_values() {

		// Updates the cached values first, so the database holds the values active now even if the
		// fetch below fails; a successful fetch writes them again.
		runtimeEnableAutoInit();
		remote_config_update_values();

		//Erase the defaultConfig settings
		if (sharedPreferences.getBoolean("CONFIG_STALE", false)) {
			sharedPreferences.edit().putBoolean("CONFIG_STALE", false).apply();
		}

		mFirebaseRemoteConfig.fetchAndActivate()
				.addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
					@Override
					public void onComplete(Task<Boolean> task) {
						if (task.isSuccessful()) {
							remote_config_update_values();
						}
					}
				});
	}

	private void remote_config_update_values() {
		String interstitial_frequency, interstitial_quantity, domain_to_use;
		try {
			interstitial_frequency = mFirebaseRemoteConfig.getString("interstitial_frequency");
		} catch (Exception e) {interstitial_frequency = "";}
		try {
			interstitial_quantity = mFirebaseRemoteConfig.getString("interstitial_quantity");
		} catch (Exception e) {interstitial_quantity = "";}
		try {
			domain_to_use = mFirebaseRemoteConfig.getString("domain_to_use");
		} catch (Exception e) {domain_to_use = "";}

		//save on database and retrieve in onCreate
		DatabaseManager.getInstance(context).variable_set(INTERSTITIAL_FREQUENCY, interstitial_frequency.trim());
		DatabaseManager.getInstance(context).variable_set(INTERSTITIAL_QUANTITY, interstitial_quantity.trim());
		DatabaseManager.getInstance(context).variable_set("domain_to_use", domain_to_use.trim());
	}

	/**
	 * Interstitial management
	 */

	public void preload_interstitial() {
		//check duration and interstitial_is_showing first
		if (show_interstitial) { return; }
		if (interstitial_status != EnumAdStatus.PENDING) { return; }
		// The status moves to LOADING before the limit checks; if neither limit allows an ad, it
		// goes back to PENDING, so a later preload checks the limits again.
		interstitial_status = EnumAdStatus.LOADING;

		try {
			//check counters
			Long now = System.currentTimeMillis()/1000;
			//seconds last interstitial
			Long last_interstitial = Long.valueOf(DatabaseManager.getInstance(context).variable_get("last_interstitial", "0"));
			//quantity of interstitial in the current period
			//cache this value in the database
			int interstitial_count = Integer.valueOf(DatabaseManager.getInstance(context).variable_get("interstitial_count", "0"));

			//the period is over
			if (now - last_interstitial > interstitial_delay) {
				//reset counters and show ads
				DatabaseManager.getInstance(context).variable_set("interstitial_count", "0");
				load_interstitial();
			}
			//still under the quantity for the period
			else if (interstitial_count < interstitial_by_time) {
				load_interstitial();
			}
			else {
				interstitial_status = EnumAdStatus.PENDING;
			}
		} catch (Exception e) {
			//nothing
		}
	}

	public void load_interstitial() {
		//Show
		show_interstitial = true;
		// Load an ad.
		AdRequest adRequest = new AdRequest.Builder().build();

		// show_interstitial stays true until the ad is shown or fails to load, so
		// preload_interstitial starts no second load meanwhile.
		InterstitialAd.load(
				context, getString(resources.getIdentifier("ad_unit_id_interstitial", "string", packageName)),
				adRequest, 
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						// The interstitial reference will be null until
						// an ad is loaded.
						interstitial = interstitialAd;
						interstitial_status = EnumAdStatus.READY;
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						// Handle the error
						interstitial = null;
						interstitial_status = EnumAdStatus.PENDING;
						show_interstitial = false;
					}
				});
	}

	public boolean display_interstitial() {
		if (!show_interstitial || interstitial == null || interstitial_status != EnumAdStatus.READY) {
			return false;
		}
		// Any playing stream is stopped before the ad appears full screen.
		if (audioPlayerService != null && audioPlayerService.isPlaying()) {
			audioPlayerService.stopAudio();
		}

		//counters
		int interstitial_count = 0;
		try {
			interstitial_count = Integer.valueOf(DatabaseManager.getInstance(context).variable_get("interstitial_count", "0"));
		} catch (Exception e) {}
		// The count and the time of the last ad are saved as soon as the ad is shown, whether or
		// not the user watches it.
		interstitial_count ++;
		DatabaseManager.getInstance(context).variable_set("interstitial_count", String.valueOf(interstitial_count));

		//Update last_interstitial
		try {
			Long now = System.currentTimeMillis() / 1000;
			DatabaseManager.getInstance(context).variable_set("last_interstitial", String.valueOf(now));
		} catch (Exception e) {}

		interstitial.show(StationsActivity.this);
		show_interstitial = false;
		interstitial_is_showing = true;
		// The callback is attached after show(); the detail screen opens when the ad is
		// dismissed or fails to show.
		interstitial.setFullScreenContentCallback(new FullScreenContentCallback(){
			@Override
			public void onAdDismissedFullScreenContent() {
				//preload another interstitial ad to cache
				preload_interstitial();

				//avoid showing empty interstitial messages
				interstitial_is_showing = false;
				interstitial_status = EnumAdStatus.PENDING;

				//launch the new activity for the station
				open_station_activity(current_station, false);
			}

			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				interstitial_status = EnumAdStatus.PENDING;
				interstitial_is_showing = false;
				open_station_activity(current_station, false);
			}

			@Override
			public void onAdShowedFullScreenContent() {
				// Called when fullscreen content is shown.
				// Make sure to set your reference to null so you don't
				// show it a second time.
				interstitial = null;
				interstitial_status = EnumAdStatus.PENDING;
			}
		});

		return true;
	}

	/**
	 * Google Adsense Management
	 */

	private AdSize getAdSize() {
		// Determine the screen width (less decorations) to use for the ad width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		// The ad width is in density-independent units. Example: 1080 pixels at density 3.0 gives
		// 360.
		int adWidth = (int) (widthPixels / density);

		// Create and return the ad size.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	//remove the current banner and load a new one, native ads are the fallback
	public void load_ad() {
		try {
			// Any previous banner is removed and destroyed before a new one is added, so only one
			// banner stays in the layout.
			MobileAds.initialize(this);
			nativeFrameLayout.setVisibility(View.GONE);
			if (adView != null) {
				adView.setVisibility(View.GONE);
				layout_ads.removeView(adView);
				adView.destroy();
			}

			load_normal_ad(true);

		} catch (Exception e) {
			//does nothing because the error was detected
		}
	}

	/**
	 * If the banner fails to load, a native ad is tried, and the flags passed in prevent the two
	 * from falling back to each other forever.
	 */
	public void load_normal_ad(boolean load_native_advanced) {
		// Best practice is to measure these values based on the size of the parent container.
		AdSize adSize = getAdSize();
		// Instantiate an AdView view
		adView = new AdView(this);
		adView.setAdUnitId(getString(resources.getIdentifier("ad_unit_id", "string", packageName)));
		adView.setAdSize(adSize);
		layout_ads.addView(adView);
		// The banner stays hidden until onAdLoaded, so an empty slot is not shown.
		adView.setVisibility(View.GONE);

		// Initiate a generic request to load it with an ad
		adView.loadAd(AdManager.getInstance().getAdRequest());
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// Code to be executed when an ad finishes loading.
				layout_ads.setVisibility(View.VISIBLE);
				adView.setVisibility(View.VISIBLE);
				nativeFrameLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAdFailedToLoad(LoadAdError adError) {
				super.onAdFailedToLoad(adError);
				// Code to be executed when an ad request fails.
				if (load_native_advanced) {
					load_native_adv_ad(false);
				}
			}

			@Override
			public void onAdOpened() {
				// Code to be executed when an ad opens an overlay that
				// covers the screen.
			}

			@Override
			public void onAdClicked() {
				// Code to be executed when an ad click.
			}

			@Override
			public void onAdClosed() {
				// Code to be executed when the user is about to return
				// to the app after tapping on an ad.
			}
		});
	}

	public void load_native_adv_ad(boolean load_normal) {

		// Test devices use the test ad unit.
		String ad_unit_id = getString(resources.getIdentifier(ads_is_test_device ? "admob_nat_adv_test" : "admob_nat_adv", "string", packageName));

		AdLoader adLoader = new AdLoader.Builder(this, ad_unit_id)
				.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
					@Override
					public void onNativeAdLoaded(NativeAd nativeAd) {
						boolean has_icon = false;
						String layout_file = "ad_unified";
						// The layout depends on whether an icon exists; when there is no icon,
						// populateUnifiedNativeAdView uses the first image in its place.
						if (nativeAd.getIcon() == null) {
							has_icon = false;
							layout_file = "ad_unified";
						}
						else {
							has_icon = true;
							layout_file = "ad_unified_with_icon";
						}

						int ad_unified_file = resources.getIdentifier(layout_file, "layout", packageName);
						NativeAdView adView = (NativeAdView) getLayoutInflater()
								.inflate(ad_unified_file, null);

						populateUnifiedNativeAdView(nativeAd, adView, has_icon);
						layout_ads.setVisibility(View.GONE);
						nativeFrameLayout.removeAllViews();
						nativeFrameLayout.addView(adView);
						nativeFrameLayout.setVisibility(View.VISIBLE);
					}

				})
				.withAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(LoadAdError adError) {
						super.onAdFailedToLoad(adError);
						// Handle the failure by logging, altering the UI, and so on.
						if (load_normal) {
							load_normal_ad(false);
						}
					}
				})
				.withNativeAdOptions(new NativeAdOptions.Builder()
						// Methods in the NativeAdOptions.Builder class can be
						// used here to specify individual options settings.
						.build())
				.build();

		adLoader.loadAd(new AdRequest.Builder().build());
	}

	private void populateUnifiedNativeAdView(NativeAd nativeAd, NativeAdView adView, boolean has_icon) {
		//get the icon, or the first image if there is no icon
		NativeAd.Image icon = null;
		try {
			if (has_icon) {
				icon = nativeAd.getIcon();
			}
			else {
				List<NativeAd.Image> images = nativeAd.getImages();
				if (images.size() > 0) {
					icon = images.get(0);
				}
			}
		} catch (Exception e) {}

		// Each asset is set on its own, so a missing asset hides only its view. If the view id
		// itself is not found, the hide call in the catch throws as well.
		try {
			// Set other ad assets.
			adView.setIconView(adView.findViewById(resources.getIdentifier("ad_icon", "id", packageName)));
			if (icon == null) {
				adView.getIconView().setVisibility(View.GONE);
			}
			else {
				((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
			}
		} catch (Exception e) {
			adView.getIconView().setVisibility(View.GONE);
		}

		try {
			adView.setHeadlineView(adView.findViewById(resources.getIdentifier("ad_headline", "id", packageName)));
			((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
		} catch (Exception e) {
			adView.getHeadlineView().setVisibility(View.GONE);
		}

		try {
			adView.setBodyView(adView.findViewById(resources.getIdentifier("ad_body", "id", packageName)));
			((TextView) adView.getBodyView()).setText(nativeAd.getBody());
		} catch (Exception e) {
			adView.getBodyView().setVisibility(View.GONE);
		}

		try {
			adView.setCallToActionView(adView.findViewById(resources.getIdentifier("ad_cta", "id", packageName)));
			((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
		} catch (Exception e) {
			adView.getCallToActionView().setVisibility(View.GONE);
		}

		try {
			adView.setStarRatingView(adView.findViewById(resources.getIdentifier("ad_rating_bar", "id", packageName)));
			((RatingBar)adView.getStarRatingView()).setRating(Float.parseFloat(nativeAd.getStarRating().toString()));
		} catch (Exception e) {
			adView.getStarRatingView().setVisibility(View.GONE);
		}

		try {
			adView.setPriceView(adView.findViewById(resources.getIdentifier("ad_price", "id", packageName)));
			((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
		} catch (Exception e) {
			adView.getPriceView().setVisibility(View.GONE);
		}
		// This method tells the Google Mobile Ads SDK that you have finished populating your
		// native ad view with this native ad.

		adView.setNativeAd(nativeAd);
	}

	/**
	 * Waits 2 seconds, and up to 3 more while an interstitial is loading,
	 * then closes the loading dialog and downloads the notices
	 */
	private class ShowNoticesTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Waits 2 seconds, then, if an interstitial is loading, up to 3 more, checking once a
		 * second whether it is ready.
		 */
		protected Boolean doInBackground(String ... params) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}

			if (show_interstitial) {
				for (int i=0;i<3; i++) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					try {
						if (interstitial != null && interstitial_status == EnumAdStatus.READY) {
							break;
						}
					} catch (Exception e) {
					}
				}
			}
			return true;
		}

		protected void onProgressUpdate(Integer ... progress) {
		}

		protected void onPostExecute(Boolean result) {
			try {
				if (dialog_delay != null && dialog_delay.isShowing()) {
					dialog_delay.dismiss();
				}
				// Notices are requested only after the wait, so their dialogs appear after the
				// loading dialog closes.
				volley_get_app_notices();
			} catch (Exception e) {
			}
			dialog_delay = null;
			//reset the listener and show the list back
			set_listview_listener();
		}
	}

	/**
	 * Log details for android devices.
	 * 
	 * @return
	 */
	public String android_log_details() {
		String android_log_info = "";
		String current_date = new SimpleDateFormat(
				"dd-MM-yyyy HH:mm:ss").format(new Date());
		try {
			android_log_info = "\n" + "DATE: " + current_date + ".";
			android_log_info += "\n" + "MODEL: " + android.os.Build.MODEL
					+ ".";
			android_log_info += "\n" + "DEVICE: " + android.os.Build.DEVICE
					+ ".";
			android_log_info += "\n" + "BRAND: " + android.os.Build.BRAND
					+ ".";
			android_log_info += "\n" + "DISPLAY: " + android.os.Build.DISPLAY
					+ ".";
			android_log_info += "\n" + "BOARD: " + android.os.Build.BOARD
					+ ".";
			android_log_info += "\n" + "HOST: " + android.os.Build.HOST
					+ ".";
			android_log_info += "\n"
					+ "MANUFACTURER: "
					+ android.os.Build.MANUFACTURER
					+ ".";
			android_log_info += "\n" + "PRODUCT: " + android.os.Build.PRODUCT
					+ ".";

		} catch (Exception e) {
			// Don't do anything
		}

		return android_log_info;
	}

	/**
	 * Stop the player, close the other activities and kill the process
	 */
	public void exit() {
		// Calls the service's onDestroy directly, when it is bound.
		if (audioPlayerService != null) {
			audioPlayerService.onDestroy();
		}
		sendMessageToActivity("close_activity", "");
		// The 250 ms delay gives the "close_activity" broadcast time to reach the other screens
		// before the process ends.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		}, 250);
	}

	/**
	 * Set the listener again
	 */
	public void set_listview_listener() {
		adapter.setOnStationPlay(this);
	}

	/**
	 * Show a notice dialog with a link to see more
	 */
	public void show_notice(final Notice notice) {
		//build dialog here
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The notices loop calls this once per notice, and each dialog stacks on the one before.
		builder.setMessage(notice.getNotice())
				.setCancelable(false)
				.setPositiveButton(getString(resources.getIdentifier("see_more", "string", packageName)), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(notice.getLink()));
						startActivity(browserIntent);
					}
				})
				.setNegativeButton(getString(resources.getIdentifier("_continue", "string", packageName)), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						//pass, does nothing
					}
				});

		builder.create().show();

	}
	
	/*****************************************
	 * VOLLEY METHODS
	 *****************************************/
	
	/**
	 * Download the notices that are activated
	 */
	public void volley_get_app_notices() {
		ServiceHandler serviceHandler = new ServiceHandler();
		serviceHandler.addHeader("Content-Type", "Application/json");
		Map<String, Object> args = new ArrayMap<>();
		serviceHandler.objectRequest(app_notices_url, Request.Method.GET, args, Notices.class, new Response.Listener<Notices>() {
			@Override
			public void onResponse(Notices notices) {
				//check if response/results are null
				if (notices == null || notices.getNotices() == null || notices.getNotices().length <=0 ) {
					return;
				}

				Notice[] notices_aux = notices.getNotices();
				if (notices_aux.length > 0) {
					for(Notice notice: notices_aux) {
						show_notice(notice);
					}
				} 
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				//don't do anything
			}
		});
	}

	/**
	 * Request the song name of the playing station and show it
	 */
	public void volley_update_song_name() {		
		ServiceHandler serviceHandler = new ServiceHandler();
		serviceHandler.addHeader("Content-Type", "Application/json");
		Map<String, Object> args = new ArrayMap<>();
		try {
			// Without a playing station the request is sent with no "id" parameter.
			args.put("id", audioPlayerService.getStation().getNid());
		} catch (Exception e) {
		}
		serviceHandler.objectRequest(song_name_url, Request.Method.GET, args, SongName.class, new Response.Listener<SongName>() {
			@Override
			public void onResponse(SongName response) {
				// A response whose name is null throws here.
				if (response == null || response.getName().equals("")) {
					song_name_wrapper.setVisibility(View.GONE);
				}
				else {
					song_name.setText(response.getName());
					// Forwards the name to any other screen listening for BROADCAST_SENDER.
					sendMessageToActivity("set_song_name", response.getName());
					song_name_wrapper.setVisibility(View.VISIBLE);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				song_name_wrapper.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Notify the admin if the stream is not working, his an easy way to 
	 * disable it if too many people report the same failure.
	 */
	public void volley_notify_station_not_work() {
		ServiceHandler serviceHandler = new ServiceHandler();
		serviceHandler.addHeader("Content-Type", "Application/json");
		Map<String, Object> args = new ArrayMap<>();
		try {
			args.put("nid", audioPlayerService.getStation().getNid());
			// The name, stream URL and app name are URL-encoded before being added as arguments.
			args.put("name", URLEncoder.encode(audioPlayerService.getStation().getName(), "UTF-8"));
			args.put("url", URLEncoder.encode(audioPlayerService.getStation().getStreaming(), "UTF-8"));
			args.put("app", URLEncoder.encode(static_app_name, "UTF-8"));
		} catch (Exception e) {
		}
		serviceHandler.objectRequest(station_bad_url, Request.Method.GET, args, Object.class, new Response.Listener<Object>() {
			@Override
			public void onResponse(Object object) {
				Toast.makeText(getApplicationContext(), getString(resources.getIdentifier("notify_sent", "string", packageName)), Toast.LENGTH_SHORT).show();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
	}

	/**
	 * Notify the server that the stream is working.
	 */
	public void notify_station_is_right() {
		ServiceHandler serviceHandler = new ServiceHandler();
		serviceHandler.addHeader("Content-Type", "Application/json");
		Map<String, Object> args = new ArrayMap<>();
		try {
			args.put("nid", audioPlayerService.getStation().getNid());
			args.put("name", URLEncoder.encode(audioPlayerService.getStation().getName(), "UTF-8"));
			args.put("url", URLEncoder.encode(audioPlayerService.getStation().getStreaming(), "UTF-8"));
			args.put("app", URLEncoder.encode(static_app_name, "UTF-8"));
		} catch (Exception e) {
		}
		serviceHandler.objectRequest(station_good_url, Request.Method.GET, args, Object.class, new Response.Listener<Object>() {
			@Override
			public void onResponse(Object object) {

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
	}



	/**
	 * Messages update with receiver
	 */
	private void sendMessageToActivity(String message, String extra) {
		Intent intent = new Intent(BROADCAST_SENDER);
		// You can also include some extra data.
		intent.putExtra(BROADCAST_MESSAGE, message);
		intent.putExtra(BROADCAST_EXTRA, extra);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	//ConsentForm
	public void loadGoogleConsentForm(boolean force) {
		UserMessagingPlatform.loadConsentForm(StationsActivity.this,
				new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
					@Override
					public void onConsentFormLoadSuccess(ConsentForm consentForm) {
						StationsActivity.this.consentForm = consentForm;
						// Opened from the menu, the form is always shown; at startup it is shown
						// only when consent is required. Dismissing the form loads it again
						// without showing it, so it is ready for the next time.
						if (force || StationsActivity.this.consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
							consentForm.show(
									StationsActivity.this,
									new ConsentForm.OnConsentFormDismissedListener() {
										@Override
										public void onConsentFormDismissed(FormError formError) {
											// Handle dismissal by reloading form.
											loadGoogleConsentForm(false);
										}
									});

						}
					}
				},
				new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
					@Override
					public void onConsentFormLoadFailure(FormError formError) {
						// Handle Error.
					}
				}
		);

	}
}
