/*
 * Tracks whether the user can see the wallpaper and passes it to one listener. onCreateApplication
 * builds that listener, hands it to libGDX, sets its starting presence from the power and keyguard
 * state, and registers a receiver that maps screen and unlock broadcasts to presences. Every
 * wallpaper engine Android creates uses the same listener, pausing it when hidden and reporting
 * its colours once it has loaded. onDestroy unregisters the receiver before disposing the
 * listener.
 */
package com.torvatec.geswallpapers.wallpapers.base;

import android.app.KeyguardManager;
import android.app.WallpaperColors;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.badlogic.gdx.backends.android.AndroidWallpaperListener;

/**
 * A libGDX live wallpaper whose engine is told whether the user is there: "off" (screen off),
 * "locked" (screen on at the lock screen) or "unlocked" (home screen).
 */
public abstract class UserAwareWallpaperService extends AndroidLiveWallpaperService {
    /**
     * Shared by every wallpaper engine this service creates.
     */
    protected UserAwareEngine engine;
    private BroadcastReceiver presenceReceiver;

    public abstract UserAwareEngine createEngine();

    @Override
    public void onCreateApplication() {
        super.onCreateApplication();
        engine = createEngine();
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        initialize(engine, config);
        // Broadcasts report only later changes, so the current state is set here.
        engine.setUserPresence(currentPresence());

        presenceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    engine.setUserPresence("off");
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    // With no keyguard, screen on means "unlocked" at once; with one it stays
                    // "locked" until USER_PRESENT.
                    engine.setUserPresence(isKeyguardLocked() ? "locked" : "unlocked");
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    engine.setUserPresence("unlocked");
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(presenceReceiver, filter);
    }

    private boolean isKeyguardLocked() {
        return ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    private String currentPresence() {
        if (!((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive()) return "off";
        return isKeyguardLocked() ? "locked" : "unlocked";
    }

    @Override
    public Engine onCreateEngine() {
        return new UserAwareWallpaperEngine();
    }

    @Override
    public void onDestroy() {
        if (presenceReceiver != null) {
            // Unregistered before dispose, so no late broadcast reaches a disposed listener.
            unregisterReceiver(presenceReceiver);
            presenceReceiver = null;
        }
        if (engine != null) engine.dispose();
        super.onDestroy();
    }

    /**
     * libGDX's engine, which also pauses the listener when hidden (libGDX never calls its pause)
     * and reports the listener's colours once it has loaded.
     */
    public class UserAwareWallpaperEngine extends AndroidWallpaperEngine {

        @Override
        public void onResume() {
            super.onResume();
            // Makes Android ask again, and onComputeColors now answers from the listener.
            if (engine != null && engine.isLoaded()) notifyColorsChanged();
        }

        @Override
        public void onPause() {
            super.onPause();
            if (engine != null) engine.pause();
        }

        @Override
        public WallpaperColors onComputeColors() {
            if (engine != null && engine.isLoaded()) return engine.onComputeWallpaperColors();
            // The base engine's colours are used until the model has loaded.
            return super.onComputeColors();
        }
    }

    public abstract static class UserAwareEngine implements ApplicationListener, AndroidWallpaperListener {

        /**
         * @param presence "off", "locked" or "unlocked"
         */
        public abstract void setUserPresence(String presence);

        public abstract boolean isLoaded();

        public abstract WallpaperColors onComputeWallpaperColors();

        @Override
        public void iconDropped(int x, int y) {
        }
    }
}
