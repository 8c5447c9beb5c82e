package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the remote config SDK (its server can't be had here). The server side holds the
 * key/value pairs that a test's own putServerValue call puts there; fetch takes them,
 * and fetchAndActivate makes the fetched ones readable.
 */
public class FirebaseRemoteConfig {
    private static final Map<String, String> sServerValues = new HashMap<>();
    private static FirebaseRemoteConfig sInstance;

    private Map<String, String> mFetched = new HashMap<>();
    private Map<String, String> mActive = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    /** Test hook: the server side now holds this value under this key. */
    public static synchronized void putServerValue(final String key, final String value) {
        sServerValues.put(key, value);
    }

    /**
     * The interval is ignored and the fetch finishes at once; the SDK throttles fetches within it.
     */
    public synchronized Task<Void> fetch(final long minimumFetchIntervalInSeconds) {
        synchronized (FirebaseRemoteConfig.class) {
            mFetched = new HashMap<>(sServerValues);
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Boolean> fetchAndActivate() {
        fetch(0);
        final boolean changed = !mActive.equals(mFetched);
        mActive = mFetched;
        return Tasks.forResult(changed);
    }

    /** Active keys that start with the prefix; a null or empty prefix gives them all. */
    public synchronized Set<String> getKeysByPrefix(final String prefix) {
        final Set<String> keys = new TreeSet<>();
        for (final String key : mActive.keySet()) {
            if (prefix == null || key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }

    public synchronized String getString(final String key) {
        final String value = mActive.get(key);
        return value == null ? "" : value;
    }
}
