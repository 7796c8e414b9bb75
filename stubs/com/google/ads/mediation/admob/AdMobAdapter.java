// Stand-in for the Google Mobile Ads SDK class com.google.ads.mediation.admob.AdMobAdapter: only used
// as the key of AdRequest.Builder.addNetworkExtrasBundle; there is no ad server here.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
