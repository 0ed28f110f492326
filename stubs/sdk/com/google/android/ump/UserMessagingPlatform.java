// Stand-in for the Google User Messaging Platform SDK (not served by any registry here): no consent server, every request fails.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation() {
            @Override
            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                    OnConsentInfoUpdateSuccessListener success, final OnConsentInfoUpdateFailureListener failure) {
                // Unlike the SDK, this contacts no server and only posts the failure listener;
                // success is never called, here or in loadConsentForm.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            failure.onConsentInfoUpdateFailure(new FormError(0, "No consent server here"));
                        }
                    }
                });
            }

            @Override
            public boolean isConsentFormAvailable() {
                // Fixed false here, and getConsentStatus is fixed at UNKNOWN.
                return false;
            }

            @Override
            public int getConsentStatus() {
                return ConsentInformation.ConsentStatus.UNKNOWN;
            }
        };
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success,
            final OnConsentFormLoadFailureListener failure) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    failure.onConsentFormLoadFailure(new FormError(0, "No consent server here"));
                }
            }
        });
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }
}
