package com.soldelia.radioindia;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.soldelia.baseradio.activities.SplashScreenActivity;

/**
 * Entry activity for the application.
 * It only forwards to the splash screen.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Finishes the activity immediately and launches the splash screen activity.
     *
     * @param savedInstanceState The saved instance state bundle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first; the framework requires the superclass call.
        super.onCreate(savedInstanceState);
        // Finishing before starting the splash screen keeps this activity off the back stack, so
        // Back from the splash screen does not return here.
        finish();
        startActivity(new Intent(this, SplashScreenActivity.class));
    }
}
