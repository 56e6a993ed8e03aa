/*
 * Plays Android's side for one live wallpaper under Robolectric. start replays the service and
 * engine lifecycle in Android's order, and play maps each event name to the broadcast, setting or
 * engine call Android would make, then settles the main looper and the GL thread. Device events
 * may come before start and only set state; the first other event starts the wallpaper. frames
 * asks for redraws and reads the shadow GPU's uniforms and draw calls, which tests check through
 * the public fields.
 */
package com.torvatec.geswallpapers;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.WallpaperColors;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.torvatec.geswallpapers.stubs.ShadowGLThread;
import com.torvatec.geswallpapers.stubs.ShadowWallpaperEngine;
import com.torvatec.geswallpapers.wallpapers.base.UserAwareWallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for one live wallpaper under Robolectric: builds the service, creates its
 * engine, gives it a surface, shows it and plays events as Android delivers them. Run by
 * {@code mvn -q test -Dtest=WallpaperHost -Dwallpaper=NAME -Devents="EVENT, EVENT, ..."}; the tests
 * drive wallpapers through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {
    /** Events that set the device's state, which may come before the wallpaper starts. */
    private static final Set<String> DEVICE_EVENTS = Set.of("size", "preview", "battery", "powersave", "airplane", "location");

    private Class<? extends UserAwareWallpaperService> type;
    private ServiceController<? extends UserAwareWallpaperService> controller;
    public UserAwareWallpaperService service;
    public WallpaperService.Engine engine;
    private SurfaceHolder holder;
    /**
     * Portrait by default; size events change it before or after start.
     */
    private int width = 1080, height = 1920;
    /** What the last frames event drew: the uniforms' last values by name, and the draw calls. */
    public Map<String, float[]> uniforms;
    public int drawCalls;

    /** A host for the wallpaper service of the given type, not started yet. */
    public static WallpaperHost of(Class<? extends UserAwareWallpaperService> type) {
        WallpaperHost host = new WallpaperHost();
        host.type = type;
        return host;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // Defaults to Earth; the name is resolved in the wallpapers package.
        String name = System.getProperty("wallpaper", "EarthWallpaperService");
        WallpaperHost host = of((Class<? extends UserAwareWallpaperService>)
                Class.forName("com.torvatec.geswallpapers.wallpapers." + name));
        // Events are comma-separated; blank entries are skipped and each result is printed.
        for (String event : System.getProperty("events", "").split(",")) {
            if (!event.isBlank()) System.out.println(host.play(event.trim()));
        }
        // When no event started the wallpaper, it is still started and shown.
        if (host.service == null) System.out.println(host.start());
    }

    /** Builds the service, creates its engine, gives it a surface and shows it. */
    public String start() {
        controller = Robolectric.buildService(type).create();
        service = controller.get();
        // Engine calls follow Android's order: create, surface created, surface changed, then
        // visible.
        engine = service.onCreateEngine();
        holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        settle();
        return "started " + type.getSimpleName() + " on a " + width + "x" + height + " surface; " + setVisible(true);
    }

    /** Plays one event and says what it did. */
    public String play(String event) throws InterruptedException {
        String[] words = event.split("\\s+");
        // The first event that is not a device event starts the wallpaper, and the start report is
        // put before its own.
        String started = service == null && !DEVICE_EVENTS.contains(words[0]) ? start() + "\n" : "";
        Context context = RuntimeEnvironment.getApplication();
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        String done;
        switch (words[0]) {
            case "size":
                width = Integer.parseInt(words[1]);
                height = Integer.parseInt(words[2]);
                // Before start the size is only stored, and start uses it.
                if (service != null) engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
                done = "surface " + width + "x" + height;
                break;
            case "preview":
                ShadowWallpaperEngine.setPreview(words[1].equals("on"));
                done = "preview " + words[1];
                break;
            case "show":
                done = setVisible(true);
                break;
            case "hide":
                done = setVisible(false);
                break;
            case "destroy":
                // Android hides a visible engine before it takes its surface away.
                if (engine.isVisible()) setVisible(false);
                engine.onSurfaceDestroyed(holder);
                engine.onDestroy();
                // Destroys the service, whose onDestroy unregisters the receiver and disposes the
                // listener.
                controller.destroy();
                done = "surface, engine and service destroyed";
                break;
            case "screen":
                // "screen off", "screen on" (lock screen) and "screen on" plus any third word
                // (unlocked).
                shadowOf(power).setIsInteractive(!words[1].equals("off"));
                // Fewer than three words leaves the keyguard locked, "screen off" included.
                shadowOf(keyguard).setKeyguardLocked(words.length < 3);
                context.sendBroadcast(new Intent(words[1].equals("off") ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
                done = words[1].equals("off") ? "screen off" : words.length < 3 ? "screen on at the lock screen" : "screen on, unlocked";
                break;
            case "present":
                // Unlocked before the broadcast, so anything that checks the keyguard on
                // USER_PRESENT sees it unlocked.
                shadowOf(keyguard).setKeyguardLocked(false);
                context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
                done = "user present";
                break;
            case "offset":
                float x = Float.parseFloat(words[1]), step = Float.parseFloat(words[2]);
                // Pixel offset follows x: 0.5 on a 1080-wide surface gives -540.
                engine.onOffsetsChanged(x, 0, step, 0, Math.round(-x * width), 0);
                done = "page offset " + x + " (step " + step + ")";
                break;
            case "battery":
                // Sticky, so a receiver registered later still gets this level.
                context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(words[1]))
                        .putExtra(BatteryManager.EXTRA_SCALE, Integer.parseInt(words[2])));
                done = "battery " + words[1] + "/" + words[2];
                break;
            case "charger":
                context.sendBroadcast(new Intent(words[1].equals("on") ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
                done = "charger " + words[1];
                break;
            case "powersave":
                shadowOf(power).setIsPowerSaveMode(words[1].equals("on"));
                context.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
                done = "power saving " + words[1];
                break;
            case "airplane":
                int on = words[1].equals("on") ? 1 : 0;
                // Android serves this moved setting from both tables; Robolectric keeps them apart.
                Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on);
                Settings.System.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on);
                context.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
                done = "airplane mode " + words[1];
                break;
            case "location":
                // Grants the coarse permission, then sets a network fix timestamped now, so it is
                // the newest last-known fix.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
                Location location = new Location(LocationManager.NETWORK_PROVIDER);
                location.setLatitude(Double.parseDouble(words[1]));
                location.setLongitude(Double.parseDouble(words[2]));
                location.setTime(System.currentTimeMillis());
                shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                        .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
                done = "last known location " + words[1] + ", " + words[2];
                break;
            case "frames":
                // Returns at once: frames settles by itself and gives its own report.
                return started + frames(Integer.parseInt(words[1]));
            default:
                throw new IllegalArgumentException("unknown event: " + event);
        }
        // Device events before start have nothing to settle.
        if (service != null) settle();
        return started + done;
    }

    /** Requests n frames about 33 ms apart and reports what they drew. */
    public String frames(int n) throws InterruptedException {
        ShadowGLThread glThread = glThread();
        // Drops what earlier frames recorded, so the report covers only these n frames.
        glThread.gpu.takeUniforms();
        glThread.gpu.takeDrawCalls();
        for (int i = 0; i < n; i++) {
            // Rendering is on demand, so each frame is requested, about 30 per second.
            service.getLiveWallpaper().getGraphics().requestRendering();
            Thread.sleep(33);
        }
        settle();
        drawCalls = glThread.gpu.takeDrawCalls();
        uniforms = glThread.gpu.takeUniforms();
        StringBuilder report = new StringBuilder(n + " frames: " + drawCalls + " draw calls");
        for (Map.Entry<String, float[]> uniform : uniforms.entrySet()) {
            report.append("\n  ").append(uniform.getKey()).append(" =");
            // Locale.ROOT keeps a dot as the decimal separator.
            for (float value : uniform.getValue()) report.append(String.format(Locale.ROOT, " %.3f", value));
        }
        return report.toString();
    }

    /** Draws frames until the condition holds; fails after 20 s. */
    public void framesUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each batch of five frames, so one already true returns at
        // once; the deadline is checked only between batches.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            frames(5);
        }
    }

    public ShadowGLThread glThread() {
        return Shadow.extract(((AndroidGraphics) service.getLiveWallpaper().getGraphics()).getView());
    }

    public UserAwareWallpaperService.UserAwareEngine listener() {
        return (UserAwareWallpaperService.UserAwareEngine) service.getLiveWallpaper().getApplicationListener();
    }

    /** Delivers what the main thread has pending, then waits for the GL thread. */
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        // With no live wallpaper, only the main looper is idled.
        if (service.getLiveWallpaper() != null) glThread().flush();
        // Idled again because GL work may post back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String setVisible(boolean visible) {
        // Android's wrapper records the visibility before it tells the engine.
        ReflectionHelpers.setField(engine, "mReportedVisible", visible);
        engine.onVisibilityChanged(visible);
        settle();
        // A hidden wallpaper reports no colours.
        if (!visible) return "hidden";
        // A null result prints as "none yet", otherwise the primary colour as eight hex ARGB
        // digits.
        WallpaperColors colors = engine.onComputeColors();
        return "shown; colours: " + (colors == null ? "none yet"
                : String.format("#%08x", colors.getPrimaryColor().toArgb()));
    }
}
