// Stand-in for the Google consent library class com.google.ads.consent.ConsentFormListener: no-op
// methods for the app to override. With no form server here, ConsentForm only calls onConsentFormError.
package com.google.ads.consent;

public abstract class ConsentFormListener {

    public void onConsentFormLoaded() {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String reason) {
    }
}
