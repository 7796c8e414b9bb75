// Stand-in for the Firebase Remote Config class
// com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings: the app builds it with no options.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
