/*
 * Opens an in-app web page that searches for the song named in the launching intent's "song_name"
 * extra. The layout, the view and the base search URL are all looked up by resource name at run
 * time.
 */
package com.soldelia.baseradio.activities;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a web search for the song in the "song_name" extra.
 */
public class BrowserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();
        String packageName = getPackageName();
        setContentView(resources.getIdentifier("activity_browser", "layout", packageName));

        WebView webView = findViewById(resources.getIdentifier("browser_webview", "id", packageName));
        // Links open here, not in another app
        webView.setWebViewClient(new WebViewClient());
        // The song name is URL-encoded and appended directly to the configured search URL, so that
        // string must end where the query value begins; for example "Hey Jude" is appended as
        // "Hey%20Jude".
        webView.loadUrl(getString(resources.getIdentifier("song_search_url", "string", packageName))
                + Uri.encode(getIntent().getStringExtra("song_name")));
    }
}
