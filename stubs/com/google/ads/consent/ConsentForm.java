// Stand-in for the Google consent library class com.google.ads.consent.ConsentForm: there is no form
// server here, so load() reports onConsentFormError (on the main thread) and the form never loads,
// so show() has nothing to show.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {

    private final URL privacyUrl;
    private final ConsentFormListener listener;

    private ConsentForm(Builder builder) {
        this.privacyUrl = builder.privacyUrl;
        this.listener = builder.listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormError("No consent form server: the form for " + privacyUrl + " cannot load");
            }
        });
    }

    public void show() {
        // The form never loads, so there is nothing to show.
    }

    public static class Builder {

        private final URL privacyUrl;
        private ConsentFormListener listener;

        public Builder(Context context, URL privacyUrl) {
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        // The options would be the form's buttons; the form never loads, so they change nothing.
        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public Builder withAdFreeOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
