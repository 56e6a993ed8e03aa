/*
 * Drives rendering of a libGDX app from a background thread that requests a frame about every 71
 * ms, and stops that thread while the device is in power-save or airplane mode. The constructor
 * gets an Android Context from the app and calls resume, which starts the loop and registers a
 * broadcast receiver; pause stops the loop and unregisters the receiver. The receiver recomputes
 * the saving state and, only when it flips, stops or restarts the loop. The loop thread reads the
 * shared savingPower flag, while start and stop run synchronized on the instance.
 */
package com.torvatec.geswallpapers.power;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.provider.Settings;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaper;

import java.util.concurrent.atomic.AtomicBoolean;

public class FPSThrottler {
    private static final String TAG = "FPS";
    public static final float LOW_FPS = 14;
    public static final float POWER_SAVING_FPS = 0.00001f;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only power-save and airplane-mode broadcasts change anything; the other registered
            // actions fall through.
            if (intent.getAction().equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED) ||
                    intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                boolean savingPower = powerManager.isPowerSaveMode() || (Settings.System.getInt(
                        context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
                // Comparing with the stored flag keeps repeated broadcasts with no change from
                // restarting the loop.
                if (FPSThrottler.this.savingPower.get() != savingPower) {
                    FPSThrottler.this.savingPower.set(savingPower);
                    if (savingPower) {
                        pauseLoop();
                    } else {
                        resumeLoop();
                    }
                }
            }
        }
    };
    private Thread renderLoop;
    private float lowFPS;
    private AtomicBoolean savingPower;

    private Context context;
    private PowerManager powerManager;
    private final Application app;
    private boolean broadcastRegistered;

    /**
     * Throws unless the app is a live wallpaper or an AndroidApplication, because a Context is
     * needed for system services and broadcasts; throttling starts at once.
     */
    public FPSThrottler(Application app) {
        super();
        if (app instanceof AndroidLiveWallpaper) {
            context = ((AndroidLiveWallpaper) app).getContext();
        } else if (app instanceof AndroidApplication) {
            context = ((AndroidApplication) app).getContext();
        } else {
            throw new RuntimeException("Can't get application context");
        }
        this.app = app;
        resume();
    }

    public synchronized void resume() {
        resumeLoop();
        // The flag makes registration happen once and lets pause unregister only what was
        // registered.
        if (!broadcastRegistered) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            context.registerReceiver(broadcastReceiver, intentFilter);
            broadcastRegistered = true;
        }
    }

    protected synchronized void resumeLoop() {
        // The old thread is interrupted before being replaced, so it leaves at its next sleep or
        // loop check.
        if (renderLoop != null && renderLoop.isAlive()) {
            renderLoop.interrupt();
        }

        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        lowFPS = LOW_FPS;
        savingPower = new AtomicBoolean(powerManager.isPowerSaveMode() || (Settings.System.getInt(
                context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0));

        // When saving, no thread starts, so no periodic frames are requested.
        if (!savingPower.get()) {
            renderLoop = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Requests frames at the low frame rate until interrupted
                        while (!Thread.currentThread().isInterrupted()) {
                            app.getGraphics().requestRendering();
                            if (savingPower.get()) {
                                Thread.sleep(100000000);
                            } else {
                                // With lowFPS at 14, 1000 / 14 = 71.43, which the cast truncates
                                // to 71 ms between requests.
                                Thread.sleep((long) (1000 / lowFPS));
                            }
                        }
                    } catch (InterruptedException e) {
                    }
                }
            });
            renderLoop.start();
        }
    }

    public synchronized void pause() {
        pauseLoop();
        if (broadcastRegistered) {
            context.unregisterReceiver(broadcastReceiver);
            broadcastRegistered = false;
        }
    }

    protected synchronized void pauseLoop() {
        // Clearing the reference after the interrupt means a second pauseLoop does nothing.
        if (renderLoop != null) {
            renderLoop.interrupt();
            renderLoop = null;
        }
    }

    /**
     * Reflects the flag from the last resumeLoop or receiver change.
     */
    public boolean isLowFPSMode() {
        return savingPower.get();
    }

    /**
     * Stops the loop and unregisters the receiver, the same as pause.
     */
    public void dispose() {
        pause();
    }
}
