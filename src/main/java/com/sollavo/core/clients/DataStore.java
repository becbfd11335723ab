package com.sollavo.core.clients;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A store of fetched models. Listeners register for a notification key; every result or failure
 * of a key reaches all listeners of that key on the main thread.
 */
public abstract class DataStore {

    private final Map<String, List<ModelsListener>> listeners = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void registerListener(ModelsListener listener, String key) {
        synchronized (listeners) {
            List<ModelsListener> keyListeners = listeners.get(key);
            if (keyListeners == null) {
                keyListeners = new ArrayList<>();
                listeners.put(key, keyListeners);
            }
            if (!keyListeners.contains(listener))
                keyListeners.add(listener);
        }
    }

    public void unregisterListener(ModelsListener listener, String key) {
        synchronized (listeners) {
            List<ModelsListener> keyListeners = listeners.get(key);
            if (keyListeners != null) {
                keyListeners.remove(listener);
                if (keyListeners.isEmpty())
                    listeners.remove(key);
            }
        }
    }

    /**
     * Tells every listener of the key that its model arrived.
     */
    protected void notifyModelFetched(final String key, final Object value) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ModelsListener listener : listenersOf(key))
                    listener.onModelFetched(key, value);
            }
        });
    }

    /**
     * Tells every listener of the key that its fetch failed.
     */
    protected void notifyModelFetchFailed(final String key, final Throwable error) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ModelsListener listener : listenersOf(key))
                    listener.onModelFetchFailed(key, error);
            }
        });
    }

    /**
     * A copy, so a listener may unregister while it is being told.
     */
    private List<ModelsListener> listenersOf(String key) {
        synchronized (listeners) {
            List<ModelsListener> keyListeners = listeners.get(key);
            return keyListeners != null ? new ArrayList<>(keyListeners) : new ArrayList<ModelsListener>();
        }
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            mainHandler.post(runnable);
    }

    public interface ModelsListener {
        void onModelFetched(String key, Object value);

        void onModelFetchFailed(String key, Throwable error);
    }
}
