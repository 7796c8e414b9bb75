/*
 * Keeps one shared FirebaseRemoteConfig reference behind a lazily created singleton.
 * getRemoteConfig returns null until setRemoteConfig has been called, and a later set replaces the
 * stored instance.
 */
package config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Holds the app's FirebaseRemoteConfig instance, set once when the application starts.
 */
public class RemoteConfigManager {
    private static RemoteConfigManager instance;
    private FirebaseRemoteConfig remoteConfig;

    private RemoteConfigManager() {
    }

    /**
     * Synchronized so that two threads making the first call cannot create two managers.
     */
    public static synchronized RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    public void setRemoteConfig(FirebaseRemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }
}
