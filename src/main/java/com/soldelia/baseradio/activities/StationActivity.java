/*
 * Shows one radio station's playback screen: it loads the station record from the local database,
 * fills a top bar and a details popup, and drives playback only by exchanging local broadcasts.
 * Commands go out as intents whose action is "station_activity", carrying a message and an extra.
 * Player state comes back on "audio_player_service" and screen commands on "stations_activity";
 * both receivers are registered in onCreate and unregistered in onDestroy. init runs half a second
 * after onCreate and then starts the ad code, which alternates between an adaptive banner and a
 * native ad, each trying the other once on failure. A User Messaging Platform consent check
 * decides whether the privacy menu item is visible and whether a consent form is shown.
 */
package com.soldelia.baseradio.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.soldelia.baseradio.controller.AdManager;
import com.soldelia.baseradio.models.LazyBitmapManager;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.utils.data.DatabaseManager;

import java.util.List;

/**
 * Every layout, view id, string, menu and animation is looked up by name with getIdentifier
 * against this package, so a renamed resource is not caught at compile time: getIdentifier returns
 * 0 for an unknown name and the matching lookups then fail at run time.
 */
public class StationActivity extends AppCompatActivity implements View.OnClickListener{

    // SERVICES
    // *********
    private BroadcastReceiver receiver_service;
    /**
     * Handles the screen commands that arrive with action "stations_activity", while
     * receiver_service handles player state on "audio_player_service".
     */
    private BroadcastReceiver receiver_activity;
    /**
     * Used as the action of every outgoing intent in sendMessageToActivity, so any listener for
     * this screen's commands must filter on this action.
     */
    public static final String BROADCAST_SENDER = "station_activity";
    public static final String BROADCAST_MESSAGE = "message";
    public static final String BROADCAST_EXTRA = "extra";
    // *********

    private Menu mMenu;

    // *********
    // Google Ads Consent
    private ConsentInformation consentInformation;
    /**
     * Holds the most recently loaded form; each successful load in loadGoogleConsentForm replaces
     * it.
     */
    private ConsentForm consentForm;
    // *********

    // Buttons
    // *******
    private TextView btn_more;
    private TextView btn_favorite;
    // *******

    private RelativeLayout top_bar;

    private ImageView img_radio_logo;

    private TextView txt_radio_name;
    private TextView txt_song_name;

    // EXTRA INFO
    private ImageView img_radio_logo2;
    private TextView txt_radio_name2;
    private TextView txt_song_name2;
    private TextView icon_song_name2;

    /**
     * These hold string resource ids, not text; setText(int) resolves them to glyphs that only
     * render as icons in the Font Awesome typefaces set in onCreate.
     */
    private int icon_play;
    private int icon_stop;
    private int icon_heart;
    private ProgressBar pb_loading;
    private TextView btn_action;

    /**
     * Declared but never read or written in this class.
     */
    private boolean extra_info_status;
    private LinearLayout container_extra_info;
    private TextView txt_frequency;
    private TextView txt_long_description;
    private TextView icon_frequency;
    private LinearLayout layout_frequency;
    private LinearLayout layout_website;
    private LinearLayout layout_facebook;
    private TextView txt_website;
    private TextView txt_facebook;
    private TextView btn_website;
    private TextView btn_facebook;

    /**
     * True means the next press of the action button sends "stop", false means it sends "play";
     * playerLoading sets it and playerStopped clears it.
     */
    private boolean is_playing;

    // REAL EXTRA INFO
    private Button btn_close;

    /**
     * Inflated once in onCreate and reused by every PopupWindow opened from the More button, so
     * its child views and listeners are shared across popups.
     */
    private View popupView;

    private int station_nid;
    private String station_name;
    private String station_logo;
    private String station_logo_url_webp;
    /**
     * Comes from the "same_station" intent extra; when true, init assumes the player is already on
     * this station and shows the stop icon without sending "play".
     */
    private boolean same_station;

    private String station_description;
    private String station_frequency;
    private String station_website;
    private String station_facebook;

    /**
     * Holds "Y" or "N" from the station record; onClick flips it locally and set_favorite_image
     * redraws the heart from it.
     */
    private String station_favorite;

    // *******
    // ADMOB VARIABLES
    // *******
    private AdView adView;
    /**
     * Set in init from AdManager and read by load_native_adv_ad to choose between the test and the
     * live native ad unit; it stays false for any ad load that runs before init.
     */
    private boolean ads_is_test_device;
    private LinearLayout layout_ads;
    /**
     * Holds the native ad, while layout_ads holds the banner; load_ad hides both before starting a
     * new load, and whichever ad loads hides the other container.
     */
    private FrameLayout nativeFrameLayout;

    private Context context;
    private Resources resources;
    private String packageName;
    /**
     * True only when the database variable "inline_adaptive_banners" is "1"; it then selects the
     * banner first with the inline size, otherwise the native ad is tried first.
     */
    private boolean inline_adaptive_banners;

    // FONTS
    private Typeface typefaceRegular;
    private Typeface typefaceBold;
    private Typeface typefaceItalic;
    private Typeface typefaceFA5Brands;
    private Typeface typefaceFA5Regular;
    private Typeface typefaceFA5Solid;

    private Animation animation_slide_open;
    private Animation animation_slide_close;

    // ****************
    // ----------------
    // ON CREATE
    // ----------------
    // ****************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = getResources();
        packageName = this.getPackageName();

        context = getApplicationContext();

        // Init DataBase
        DatabaseManager.init(context);

        // The activity layout must be set before any findViewById below, or every lookup returns
        // null.
        setContentView(resources.getIdentifier("activity_station", "layout", packageName));
        img_radio_logo = findViewById(resources.getIdentifier("imgRadioLogo", "id", packageName));
        txt_radio_name = findViewById(resources.getIdentifier("txtRadioName", "id", packageName));
        txt_song_name = findViewById(resources.getIdentifier("textSongName", "id", packageName));
        btn_action = findViewById(resources.getIdentifier("btnAction", "id", packageName));
        btn_more = findViewById(resources.getIdentifier("btnMore", "id", packageName));
        btn_favorite = findViewById(resources.getIdentifier("btnFavorites", "id", packageName));
        pb_loading = findViewById(resources.getIdentifier("loading_station", "id", packageName));
        layout_ads = findViewById(resources.getIdentifier("layout_ads", "id", packageName));

        // NATIVE ADVERTISING
        nativeFrameLayout = findViewById(resources.getIdentifier("fl_adplaceholder", "id", packageName));
        // NATIVE ADVERTISING

        // FA ICON STRINGS
        icon_heart = resources.getIdentifier("fa_icon_heart", "string", packageName);
        icon_play = resources.getIdentifier("fa_icon_play", "string", packageName);
        icon_stop = resources.getIdentifier("fa_icon_stop", "string", packageName);

        // LOAD FONTS
        typefaceRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans/OpenSans-Regular.ttf");
        typefaceBold = Typeface.createFromAsset(getAssets(), "fonts/OpenSans/OpenSans-Bold.ttf");
        typefaceItalic = Typeface.createFromAsset(getAssets(), "fonts/OpenSans/OpenSans-RegularItalic.ttf");
        typefaceFA5Brands = Typeface.createFromAsset(getAssets(), "fonts/FontAwesome5/FontAwesome5FreeBrands.otf");
        typefaceFA5Regular = Typeface.createFromAsset(getAssets(), "fonts/FontAwesome5/FontAwesome5FreeRegular.otf");
        typefaceFA5Solid = Typeface.createFromAsset(getAssets(), "fonts/FontAwesome5/FontAwesome5FreeSolid.otf");

        animation_slide_open = AnimationUtils.loadAnimation(context, resources.getIdentifier("slide_open", "anim", packageName));
        animation_slide_close = AnimationUtils.loadAnimation(context, resources.getIdentifier("slide_close", "anim", packageName));

        // LOAD GUI ELEMENTS
        top_bar = findViewById(resources.getIdentifier("top_bar", "id", packageName));
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the popup's root gets its size only when a PopupWindow
        // wraps it in onClick.
        popupView = inflater.inflate(resources.getIdentifier("popup_station_details", "layout", packageName), null);

        container_extra_info = popupView.findViewById(resources.getIdentifier("containerExtraInfo", "id", packageName));
        icon_song_name2 = popupView.findViewById(resources.getIdentifier("iconSongName2", "id", packageName));
        img_radio_logo2 = popupView.findViewById(resources.getIdentifier("imgRadioLogo2", "id", packageName));
        txt_radio_name2 = popupView.findViewById(resources.getIdentifier("txtRadioName2", "id", packageName));
        txt_song_name2 = popupView.findViewById(resources.getIdentifier("textSongName2", "id", packageName));
        txt_long_description = popupView.findViewById(resources.getIdentifier("txtLongDescription", "id", packageName));
        txt_frequency = popupView.findViewById(resources.getIdentifier("txtFrequency", "id", packageName));
        txt_website = popupView.findViewById(resources.getIdentifier("txtWebSite", "id", packageName));
        txt_facebook = popupView.findViewById(resources.getIdentifier("txtFacebook", "id", packageName));
        btn_website = popupView.findViewById(resources.getIdentifier("btnWebSite", "id", packageName));
        btn_facebook = popupView.findViewById(resources.getIdentifier("btnFacebook", "id", packageName));
        icon_frequency = popupView.findViewById(resources.getIdentifier("iconFrequency", "id", packageName));
        layout_frequency = popupView.findViewById(resources.getIdentifier("containerFrequency", "id", packageName));
        layout_website = popupView.findViewById(resources.getIdentifier("containerWebSite", "id", packageName));
        layout_facebook = popupView.findViewById(resources.getIdentifier("containerFacebook", "id", packageName));
        btn_close = popupView.findViewById(resources.getIdentifier("btnClose", "id", packageName));

        // The heart and play glyphs are set here; only the typeface changes later for the heart,
        // and only the text changes for the action button.
        btn_favorite.setText(icon_heart);
        btn_action.setText(icon_play);

        txt_radio_name.setTypeface(typefaceBold);
        btn_action.setTypeface(typefaceFA5Solid);
        btn_more.setTypeface(typefaceFA5Solid);

        btn_facebook.setTypeface(typefaceFA5Brands);
        icon_frequency.setTypeface(typefaceFA5Solid);
        btn_website.setTypeface(typefaceFA5Solid);
        btn_favorite.setTypeface(typefaceFA5Regular);
        icon_song_name2.setTypeface(typefaceFA5Solid);

        btn_action.setOnClickListener(this);
        btn_more.setOnClickListener(this);
        btn_website.setOnClickListener(this);
        btn_facebook.setOnClickListener(this);
        txt_website.setOnClickListener(this);
        txt_facebook.setOnClickListener(this);
        btn_favorite.setOnClickListener(this);
        txt_song_name.setOnClickListener(this);
        txt_song_name2.setOnClickListener(this);
        icon_song_name2.setOnClickListener(this);

        // Song title views stay hidden until a "set_song_name" message arrives, and are hidden
        // again whenever playback stops.
        txt_song_name.setVisibility(View.GONE);
        txt_song_name2.setVisibility(View.GONE);
        icon_song_name2.setVisibility(View.GONE);

        // Starting as true fits both paths in init: either the player already runs this station,
        // or init sends "play" itself.
        is_playing = true;

        same_station = true;
        inline_adaptive_banners = false;

        // The default "0" means a missing variable leaves inline_adaptive_banners false, so the
        // native ad is tried first.
        String inline_adaptive_banners_str = DatabaseManager.getInstance(context).variable_get("inline_adaptive_banners", "0");
        if (inline_adaptive_banners_str.equals("1")){
            inline_adaptive_banners = true;
        }

        // A no-argument Handler posts to the current thread's looper, here the main thread, so
        // init runs on the UI thread 500 ms later; until then the station fields are null even
        // though the receivers below are already registered.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                init();
            }
        }, 500);

        // define SERVICE receiver
        receiver_service = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any message not named in the cases is ignored; the switch needs the message
                // extra to be present, since switching on a null String throws
                // NullPointerException.
                String str_message = intent.getStringExtra(BROADCAST_MESSAGE);
                switch (str_message){
                    case "1": // PLAYER LOADING
                        playerLoading();
                        break;
                    case "2": // PLAYER PLAY
                        playerStarted();
                        break;
                    case "3": // PLAYER STOPPED
                        playerStopped();
                        break;
                    case "4": // PLAYER EXCEPTION
                        playerException();
                        break;
                    case "5": // RESET PLAYER
                        resetPlayer();
                        break;
                    case "player_stopped_by_sleep": // PLAYER STOPPED BY SLEEP
                        playerStoppedBySleep();
                        break;
                }
            }
        };

        // define ACTIVITY receiver
        receiver_activity = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String str_message = intent.getStringExtra(BROADCAST_MESSAGE);
                switch (str_message){
                    case "set_song_name":
                        // The same title is written to the top bar and to the popup copy, and the
                        // popup's icon is revealed with it.
                        String extra = intent.getStringExtra(BROADCAST_EXTRA);
                        txt_song_name.setText(extra);
                        txt_song_name2.setText(extra);
                        txt_song_name.setVisibility(View.VISIBLE);
                        txt_song_name2.setVisibility(View.VISIBLE);
                        icon_song_name2.setVisibility(View.VISIBLE);
                        break;
                    case "player_stopped":
                        playerStopped();
                        break;
                    case "close_activity":
                        finish();
                        break;
                    case "exception_show_dialog":
                        exception_show_dialog();
                        break;
                }
            }
        };

        // Set tag for under age of consent. false means users are not under age
        // of consent.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        // requestConsentInfoUpdate is asynchronous; its success callback uses mMenu, which
        // onCreateOptionsMenu sets, so it expects the options menu to exist by the time the update
        // finishes.
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // When a form is available it is loaded without forcing, so it is shown
                        // only if consent is still required; the menu item lets the user reopen it
                        // later.
                        if (consentInformation.isConsentFormAvailable()) {
                            // Load the consent form.
                            loadGoogleConsentForm(false);

                            // Show privacy menu
                            mMenu.findItem(resources.getIdentifier("action_consent", "id", packageName)).setVisible(true);
                        }
                        else{
                            // Hide privacy menu
                            mMenu.findItem(resources.getIdentifier("action_consent", "id", packageName)).setVisible(false);
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    // On failure the privacy menu item keeps whatever visibility the menu resource
                    // gives it.
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                    }
                });

        // Register receiver
        // SERVICE receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver_service, new IntentFilter("audio_player_service"));
        // ACTIVITY receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver_activity, new IntentFilter("stations_activity"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Kept so the consent callback in onCreate can show or hide the privacy item after the
        // menu has been inflated.
        mMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(resources.getIdentifier("activity_station_menu", "menu", packageName), menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Exit is only broadcast here; nothing in this method finishes the activity, which closes
        // only if a "close_activity" message comes back.
        if(item.getItemId() == resources.getIdentifier("station_action_exit", "id", packageName)) {
            sendMessageToActivity("exit", "");
            return true;
        }
        if(item.getItemId() == resources.getIdentifier("action_sleep_timer", "id", packageName)) {
            Intent intent = new Intent(this, SleepTimerActivity.class);
            startActivity(intent);
            return true;
        }
        if(item.getItemId() == resources.getIdentifier("action_consent", "id", packageName)) {
            // Passing true shows the form even when the consent status does not require it.
            loadGoogleConsentForm(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Each time the screen comes to the front it broadcasts "alter_notification" with
        // BROADCAST_SENDER as extra; onClick sends the same message with "song_name_activity" just
        // before opening the browser screen.
        super.onResume();
        // ADMOB
        if (adView != null) {
            adView.resume();
        }
        // ADMOB

        sendMessageToActivity("alter_notification", BROADCAST_SENDER);
    }

    @Override
    public void onPause() {
        super.onPause();
        // ADMOB
        if (adView != null) {
            adView.pause();
        }
        // ADMOB
    }

    @Override
    public void onDestroy() {
        // Both receivers registered in onCreate are removed here, matching that registration one
        // for one.
        super.onDestroy();
        // ADMOB
        if (adView != null) {
            adView.destroy();
        }
        // ADMOB
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver_service);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver_activity);
    }

    @Override
    public void onClick(View v) {

        // Views are told apart by comparing their ids with identifiers looked up by name on each
        // click, not by reference to the stored fields.
        if (v.getId() == resources.getIdentifier("btnAction", "id", packageName)) {
            // Stopping updates the UI at once instead of waiting for the player's reply;
            // playerStopped also broadcasts "player_stopped" in addition to "stop".
            if (is_playing){
                sendMessageToActivity("stop", "");
                playerStopped();
                txt_song_name.setVisibility(View.GONE);
                txt_song_name2.setVisibility(View.GONE);
                icon_song_name2.setVisibility(View.GONE);
            }
            else{
                // playerLoading sets is_playing before the player confirms, so a second press
                // during buffering sends "stop".
                sendMessageToActivity("play", "");
                playerLoading();
            }
        } else if (v.getId() == resources.getIdentifier("btnFavorites", "id", packageName)) {
            // A null value is treated like "Y": "Y" becomes "N", "N" becomes "Y", and null becomes
            // "N".
            if (station_favorite == null || station_favorite.equals("Y")) {
                station_favorite = "N";
            } else {
                station_favorite = "Y";
            }
            set_favorite_image();
            // The broadcast carries an empty extra, so the new favorite value is not sent with it.
            sendMessageToActivity("change_favorite", "");
        } else if (v.getId() == resources.getIdentifier("textSongName", "id", packageName)
                || v.getId() == resources.getIdentifier("textSongName2", "id", packageName)
                || v.getId() == resources.getIdentifier("iconSongName2", "id", packageName)
        ) {
            // The title is read from the top bar view, which receives the same text as the popup
            // copy; a whitespace-only title is trimmed to empty and opens nothing.
            String song_name = txt_song_name.getText().toString();
            if (song_name == null) {
                return;
            }
            song_name = song_name.trim();
            if (!song_name.equals("")) {
                // Sent before starting the browser screen so the extra names that screen, just as
                // onResume names this one.
                sendMessageToActivity("alter_notification", "song_name_activity");
                Intent browser = new Intent(this, BrowserActivity.class);
                browser.putExtra("song_name", song_name);
                startActivity(browser);
            }
        } else if (v.getId() == resources.getIdentifier("btnWebSite", "id", packageName)
                || v.getId() == resources.getIdentifier("txtWebSite", "id", packageName)) {
            // A station with no website makes both the icon and the text do nothing.
            if (station_website == null || station_website.equals("")){
                return;
            }
            // If no installed app can open the URL, ActivityNotFoundException is caught and the
            // tap is silently ignored.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(station_website));
                startActivity(intent);
            }
            catch(ActivityNotFoundException ex) {
            }
        } else if (v.getId() == resources.getIdentifier("btnFacebook", "id", packageName)
                || v.getId() == resources.getIdentifier("txtFacebook", "id", packageName)) {
            // A station with no Facebook address makes both the icon and the text do nothing.
            if (station_facebook == null || station_facebook.equals("")){
                return;
            }
            // Same handling as the website: a missing handler app is caught and the tap does
            // nothing.
            try {
                Intent intent =new Intent(Intent.ACTION_VIEW, Uri.parse(station_facebook));
                startActivity(intent);
            }
            catch(ActivityNotFoundException ex) {
            }
        } else if (v.getId() == resources.getIdentifier("btnMore", "id", packageName)) {
            // A new window is built on each press around the shared popupView; focusable true lets
            // the back key and outside touches dismiss it.
            final PopupWindow popupWindow = new PopupWindow(
                    popupView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    true
            );

            popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
            // The close button belongs to the shared popupView, so its listener is replaced to
            // dismiss the window created by this press rather than an earlier one.
            btn_close.setOnClickListener(null);
            btn_close.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });

            // A touch that reaches the popup root, rather than one consumed by a clickable child
            // such as the website button, dismisses the window.
            popupView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    popupWindow.dismiss();
                    return true;
                }
            });
        }
    }

    /**
     * Reads the station id from the intent, loads that station, fills both the top bar and the
     * popup, starts playback if needed, and finally loads the ad.
     */
    public void init() {

        Intent intent = getIntent();

        // Any exception while reading extras or the station, such as missing extras or an id with
        // no stored station, closes this screen and opens the station list instead.
        try {
            // getInt returns 0 when the key is missing, so the database lookup then runs with id
            // 0.
            station_nid = intent.getExtras().getInt("station_nid");
            same_station = intent.getExtras().getBoolean("same_station");
            Station station = DatabaseManager.getInstance(context).station_load(station_nid);

            station_name = station.getName();
            station_logo = station.getImagen();
            station_logo_url_webp = station.getLogo_webp();
            station_favorite = station.getFavorite();

            station_description = station.getLong_description();
            station_frequency = station.getFrequency();
            station_website = station.getWebsite();
            station_facebook = station.getFacebook();
        }
        catch(Exception ex) {
            this.finish();
            Intent activity = new Intent(this, StationsActivity.class);
            startActivity(activity);
            return;
        }

        set_favorite_image();

        // A non-empty logo holds Base64 image data; it is decoded once and the same bitmap is set
        // on both image views, otherwise both views are filled lazily by station id in WEBP
        // format.
        if (!station_logo.equals("")) {
            byte[] decodedString = Base64.decode(station_logo, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            img_radio_logo.setImageBitmap(decodedByte);
            img_radio_logo.setBackgroundColor(Color.TRANSPARENT);

            img_radio_logo2.setImageBitmap(decodedByte);
            img_radio_logo2.setBackgroundColor(Color.TRANSPARENT);

        } else {
            LazyBitmapManager.getInstance().loadStationBitmap(station_nid, img_radio_logo, Bitmap.CompressFormat.WEBP);
            LazyBitmapManager.getInstance().loadStationBitmap(station_nid, img_radio_logo2, Bitmap.CompressFormat.WEBP);
        }
        txt_radio_name.setText(station_name);
        txt_radio_name2.setText(station_name);

        if (station_description != null) {
            // The long description is rendered as HTML, so tags in it show as formatting rather
            // than text.
            txt_long_description.setText(Html.fromHtml(station_description));
        }
        if (station_frequency != null) {
            txt_frequency.setText(station_frequency);
        }

        // For the same station the spinner is hidden and the stop glyph shown; for a new station
        // the spinner shows and "play" is sent.
        if (same_station) {
            pb_loading.setVisibility(View.INVISIBLE);
            btn_action.setText(icon_stop);
        }
        else{
            playerLoading();
            sendMessageToActivity("play", "");
        }

        // When all four detail fields are null or empty the More button is hidden; otherwise only
        // the rows for empty fields inside the popup are hidden.
        if ((station_description == null || station_description.equals("")) &&
                (station_frequency == null || station_frequency.equals("")) &&
                (station_website == null || station_website.equals("")) &&
                (station_facebook == null || station_facebook.equals("")))
        {
            btn_more.setVisibility(View.GONE);
        }
        else {
            if (station_description == null || station_description.equals("")) {
                txt_long_description.setVisibility(View.GONE);
            }
            if (station_frequency == null || station_frequency.equals("")) {
                layout_frequency.setVisibility(View.GONE);
            }
            if (station_website == null || station_website.equals("")) {
                layout_website.setVisibility(View.GONE);
            }
            if (station_facebook == null || station_facebook.equals("")) {
                layout_facebook.setVisibility(View.GONE);
            }
        }

        // Must be read before load_ad, because load_native_adv_ad uses it to pick the ad unit.
        ads_is_test_device = AdManager.getInstance().isATestDevice();

        // LOAD ADMOB
        load_ad();

    }

    // ----------------
    // SERVICES METHODS
    // ----------------
    private void sendMessageToActivity(String msg, String extra) {
        // Every command from this screen uses BROADCAST_SENDER as action, with the command in
        // BROADCAST_MESSAGE and its argument, often empty, in BROADCAST_EXTRA.
        Intent intent = new Intent(BROADCAST_SENDER);
        // You can also include some extra data.
        intent.putExtra(BROADCAST_MESSAGE, msg);
        intent.putExtra(BROADCAST_EXTRA, extra);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void playerLoading() {
        // is_playing follows the player, wherever its start or stop came from, so the next press
        // of the action button sends the other command.
        is_playing = true;
        pb_loading.setVisibility(View.VISIBLE);
        btn_action.setText(icon_stop);
    }

    /**
     * Leaves is_playing as playerLoading or onCreate set it, and echoes "player_started" to
     * listeners of this screen's action.
     */
    public void playerStarted() {
        pb_loading.setVisibility(View.INVISIBLE);
        btn_action.setText(icon_stop);
        sendMessageToActivity("player_started", "");
    }

    /**
     * Echoes "player_stopped" on this screen's own action; the "player_stopped" message that
     * receiver_activity handles arrives on "stations_activity", so the echo does not reach this
     * screen again.
     */
    public void playerStopped() {
        is_playing = false;
        pb_loading.setVisibility(View.INVISIBLE);
        btn_action.setText(icon_play);
        txt_song_name.setVisibility(View.GONE);
        txt_song_name2.setVisibility(View.GONE);
        icon_song_name2.setVisibility(View.GONE);
        sendMessageToActivity("player_stopped", "");
    }

    /**
     * Same UI reset as a normal stop, plus a long toast telling the user the sleep timer ended
     * playback.
     */
    public void playerStoppedBySleep() {
        playerStopped();
        Toast.makeText(getApplicationContext(), getString(resources.getIdentifier("player_stopped_by_sleep",  "string", packageName)), Toast.LENGTH_LONG).show();
    }

    public void playerException() {
        // After an error the next press of the action button must send "play"; playerStopped
        // clears the flag.
        playerStopped();
    }

    /**
     * A reset shows the loading state again, since the player is expected to restart and report
     * back with "2" when it plays.
     */
    public void resetPlayer() {
        playerLoading();
        Toast.makeText(getApplicationContext(), getString(resources.getIdentifier("reset_player",  "string", packageName)), Toast.LENGTH_SHORT).show();
    }

    /**
     * The heart glyph stays the same; a solid typeface marks a favorite and the regular, outline
     * typeface marks a non-favorite.
     */
    public void set_favorite_image(){
        Typeface typeface = typefaceFA5Regular;
        if (station_favorite.equals("Y")){
            typeface = typefaceFA5Solid;
        }
        btn_favorite.setTypeface(typeface);
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch, so the user must pick one of the
     * two buttons; each button also dismisses it.
     */
    public void exception_show_dialog(){
        String message = getString(resources.getIdentifier("could_not_be_reproduced_report",  "string", packageName));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false).setPositiveButton(
                getString(resources.getIdentifier("notify",  "string", packageName)),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the notify button sends a message; the continue button just closes
                        // the dialog.
                        sendMessageToActivity("notify_bad", "");
                    }
                }).setNegativeButton(
                getString(resources.getIdentifier("_continue",  "string", packageName)),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // ****************
    // ADMOB - BANNER SETUP
    // ****************
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The ad is rebuilt so that the banner size follows the new screen width and orientation.
        super.onConfigurationChanged(newConfig);
        load_ad();
    }

    /**
     * Fills DisplayMetrics from the default display; the width and height helpers below read their
     * pixel values from it.
     */
    private DisplayMetrics get_screen_size() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics;
    }

    private int get_screen_width() {
        return this.get_screen_size().widthPixels;
    }

    private int get_screen_height() {
        return this.get_screen_size().heightPixels;
    }

    /**
     * Chooses the inline size when inline banners are enabled and the anchored size otherwise.
     */
    private AdSize get_ad_size() {
        if (inline_adaptive_banners){
            return this.get_ad_size_inline_adaptive_banners();
        }
        else {
            return this.get_ad_size_adaptive_banners();
        }
    }

    /**
     * Converts the screen width from pixels to dp: for example 1080 px at density 2.75 gives
     * 392.7, which the int cast truncates to 392 dp.
     */
    private AdSize get_ad_size_adaptive_banners() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density   = outMetrics.density;
        float adWidthPx = outMetrics.widthPixels;

        // banner width in dp
        int adWidth = (int) (adWidthPx / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private AdSize get_ad_size_inline_adaptive_banners() {
        // Inline banners use a fixed width of 320 dp, regardless of the screen width.
        return AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(this, 320);
    }

    /**
     * Runs on start and on every configuration change: it hides the native container, removes and
     * destroys any previous banner, then starts the first ad type; any exception from the ad code
     * is swallowed.
     */
    public void load_ad(){
        try {
            // ADMOB
            MobileAds.initialize(this);
            if (nativeFrameLayout != null) {
                nativeFrameLayout.setVisibility(View.GONE);
            }
            if (adView != null) {
                adView.setVisibility(View.GONE);
                layout_ads.removeView(adView);
                adView.destroy();
            }

            // The boolean passed is true, so whichever ad type fails first gets exactly one
            // fallback to the other type.
            if (inline_adaptive_banners){
                load_normal_ad(true);
            }
            else {
                load_native_adv_ad(true);
            }
        }
        catch(Exception e) {
            // Ads exceptions
        }
    }
    // ****************
    // ADMOB - BANNER SETUP
    // ****************

    // ****************
    // ADMOB - NORMAL BANNER SETUP
    // ****************
    public void load_normal_ad(final boolean reload) {
        // The banner is added to layout_ads hidden and is shown only after onAdLoaded, so a failed
        // request never leaves an empty box on screen.
        AdSize adaptiveBanner = this.get_ad_size();
        adView = new AdView(this);
        adView.setAdUnitId(getString(resources.getIdentifier("ad_unit_id", "string", packageName)));
        adView.setAdSize(adaptiveBanner);
        layout_ads.addView(adView);
        adView.setVisibility(View.GONE);
        AdRequest adRequest = AdManager.getInstance().getAdRequest();
        adView.loadAd(adRequest);

        // On failure, fall back to a native ad when this is the first attempt.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // A loaded banner makes layout_ads visible and hides any native ad still showing.
                layout_ads.setVisibility(View.VISIBLE);
                adView.setVisibility(View.VISIBLE);
                nativeFrameLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                // reload is false on a fallback call, which stops the chain: a banner with true
                // that fails tries the native ad with false, and if that fails too, nothing else
                // is tried.
                if (reload) {
                    load_native_adv_ad(false);
                }
            }

            @Override public void onAdClosed() { }

            // Called when a user is about to return to the application after
            // clicking on an ad.
            @Override public void onAdOpened() {}

            @Override public void onAdClicked() {}
        });
    }
    // ****************
    // ADMOB - NORMAL BANNER SETUP
    // ****************

    // ****************
    // ADMOB - NATIVE ADVERTISING BANNER SETUP
    // ****************
    public void load_native_adv_ad(final boolean reload) {

        // Test devices get the test native unit, all others get the live unit; both come from
        // string resources.
        String admob_nat_adv = "";
        if (this.ads_is_test_device){
            admob_nat_adv = this.getString(resources.getIdentifier("admob_nat_adv_test",  "string", packageName));
        } else {
            admob_nat_adv = this.getString(resources.getIdentifier("admob_nat_adv",  "string", packageName));
        }

        AdLoader.Builder builder = new AdLoader.Builder(this, admob_nat_adv);

        AdLoader adLoader =
                builder.forNativeAd(
                        new NativeAd.OnNativeAdLoadedListener() {
                            // OnLoadedListener implementation.
                            @Override
                            public void onNativeAdLoaded(NativeAd nativeAd) {

                                // Ads that carry an icon use the layout with an icon slot;
                                // otherwise the plain layout is used and
                                // populateUnifiedNativeAdView falls back to the first image.
                                boolean has_icon = true;
                                String resource = "ad_unified_with_icon";
                                if (nativeAd.getIcon() == null) {
                                    has_icon = false;
                                    resource = "ad_unified";
                                }

                                NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(resources.getIdentifier(resource,  "layout", packageName), null);

                                populateUnifiedNativeAdView(nativeAd, adView, has_icon);

                                // The banner container is hidden so that only one ad type shows at
                                // a time.
                                layout_ads.setVisibility(View.GONE);

                                // Clearing the frame first means a new native ad replaces the old
                                // one instead of stacking below it.
                                nativeFrameLayout.removeAllViews();
                                nativeFrameLayout.addView(adView);
                                nativeFrameLayout.setVisibility(View.VISIBLE);
                            }
                        })
                        .withAdListener(
                                new AdListener() {
                                    @Override
                                    public void onAdFailedToLoad(LoadAdError adError) {
                                        super.onAdFailedToLoad(adError);
                                        // Same single fallback as the banner: a first native
                                        // failure tries the banner with reload false, and a second
                                        // failure ends the chain.
                                        if (reload) {
                                            load_normal_ad(false);
                                        }
                                    }
                                })
                        .withNativeAdOptions(
                                new NativeAdOptions.Builder().build())
                        .build();

        // The request is built directly here, while the banner takes its request from AdManager.
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Populates a {@link NativeAdView} object with data from a given {@link NativeAd}.
     *
     * @param nativeAd the object containing the ad's assets
     * @param adView          the view to be populated
     * @param has_icon whether to use the ad's icon instead of its first image
     */
    private void populateUnifiedNativeAdView(NativeAd nativeAd, NativeAdView adView, boolean has_icon) {

        // Uses the icon when has_icon is true, otherwise the first of the ad's images; icon stays
        // null when there are no images or reading them throws.
        NativeAd.Image icon = null;
        try {
            if (has_icon) {
                icon = nativeAd.getIcon();
            }
            else{
                List<NativeAd.Image> icons = nativeAd.getImages();
                if (icons.size() > 0) {
                    icon = icons.get(0);
                }
            }
        } catch (Exception e) {
            // No Icon ad exception
        }

        // Each asset is bound in its own try block, so a missing view or value hides only that
        // view and the others are still filled.
        try {
            // Set other ad assets.
            adView.setIconView(adView.findViewById(resources.getIdentifier("ad_icon",  "id", packageName)));
            if (icon == null){
                adView.getIconView().setVisibility(View.GONE);
            }
            else {
                ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            }
        } catch (Exception e) {
            adView.getIconView().setVisibility(View.GONE);
        }

        try {
            // The headline view is registered with the ad view before its text is set, so the SDK
            // can track it.
            adView.setHeadlineView(adView.findViewById(resources.getIdentifier("ad_headline",  "id", packageName)));
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        } catch (Exception e) {
            adView.getHeadlineView().setVisibility(View.GONE);
        }

        try {
            adView.setBodyView(adView.findViewById(resources.getIdentifier("ad_body",  "id", packageName)));
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        } catch (Exception e) {
            adView.getBodyView().setVisibility(View.GONE);
        }

        try {
            adView.setCallToActionView(adView.findViewById(resources.getIdentifier("ad_cta",  "id", packageName)));
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        } catch (Exception e) {
            adView.getCallToActionView().setVisibility(View.GONE);
        }

        try {
            adView.setStarRatingView(adView.findViewById(resources.getIdentifier("ad_rating_bar",  "id", packageName)));
            ((RatingBar) adView.getStarRatingView()).setRating(Float.parseFloat(nativeAd.getStarRating().toString()));
        } catch (Exception e) {
            adView.getStarRatingView().setVisibility(View.GONE);
        }

        try {
            adView.setPriceView(adView.findViewById(resources.getIdentifier("ad_price",  "id", packageName)));
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        } catch (Exception e) {
            adView.getPriceView().setVisibility(View.GONE);
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);
    }
    // ****************
    // ADMOB - NATIVE ADVERTISING BANNER SETUP
    // ****************

    // ------------------
    // GOOGLE CONSENT
    // ------------------
    public void loadGoogleConsentForm(final boolean force) {
        // Loads the form asynchronously; a load failure is ignored and nothing is shown.
        UserMessagingPlatform.loadConsentForm(
                this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm form) {
                        consentForm = form;
                        // Shown when forced from the menu or when the consent status is REQUIRED;
                        // after dismissal the form is reloaded with force false, so it is ready
                        // again but shown only if consent is still required.
                        if (force || consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                            consentForm.show(
                                    StationActivity.this,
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
                    }
                }
        );
    }

}
