/*
 * Drives EarthWallpaperService through WallpaperHost. The first test caches the cloud faces, sets
 * a GMT+05:30 zone, a location and a non-interactive screen. It then checks that the globe turns
 * by the UTC time of day, that the location projects near the screen centre and that the clouds
 * become the environment cubemap. It also checks that the camera zooms only once the user is
 * present, and that destroy leaves no live shader program. The second test moves the default zone
 * so the local hour falls in each camera band and checks the camera's distance.
 */
package com.torvatec.geswallpapers.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;

import com.badlogic.gdx.graphics.g3d.attributes.CubemapAttribute;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.torvatec.geswallpapers.WallpaperHost;
import com.torvatec.geswallpapers.stubs.StandInGL;
import com.torvatec.geswallpapers.wallpapers.EarthWallpaperService.EarthWallpaperApp;
import com.torvatec.geswallpapers.weather.CloudsProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EarthWallpaperServiceTest {
    /**
     * Milliseconds in a day.
     */
    private static final long DAY = 86400000L;
    private final TimeZone original = TimeZone.getDefault();
    /**
     * JUnit builds a new instance for each test method, so each test gets its own host.
     */
    private final WallpaperHost host = WallpaperHost.of(EarthWallpaperService.class);

    @After
    public void restoreZone() {
        TimeZone.setDefault(original);
    }

    /**
     * Plays two frames, then keeps drawing until the app reports its assets loaded.
     */
    private EarthWallpaperApp loadedEarth() throws InterruptedException {
        host.play("frames 2");
        EarthWallpaperApp earth = (EarthWallpaperApp) host.listener();
        host.framesUntil(earth::isLoaded);
        return earth;
    }

    @Test
    public void earthTurnsByUTCTimeFacesTheUserZoomsWhenUnlockedAndWearsTheCachedClouds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File clouds = new File(context.getFilesDir(), "clouds");
        clouds.mkdirs();
        // Copies each face named in CloudsProvider.FACES into files/clouds before the app starts,
        // so the clouds are cached before loading.
        for (String face : CloudsProvider.FACES) {
            Files.copy(new File("stubs/clouds", face).toPath(), new File(clouds, face).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        // The screen starts non-interactive; "screen on" and "present" later take the user to
        // locked and then unlocked.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        host.play("location 48 10");
        EarthWallpaperApp earth = loadedEarth();
        host.play("frames 2");
        // The UTC day angle in degrees, e.g. 06:00 UTC is 21,600,000 ms, a quarter of the day, so
        // 90.
        float dayAngle = 360f * (System.currentTimeMillis() % DAY) / DAY;

        // Holds the app's lock while reading its transform, camera and environment, which frames
        // on the GL thread change.
        synchronized (earth) {
            // Turned by the UTC time of day, plus the 2 to 4 degrees of the activation turn.
            float angle = earth.instance.transform.getRotation(new Quaternion()).getAngleAround(Vector3.Y);
            // Brings the difference into -180..180, e.g. angle 2 and day angle 359 give (-357 %
            // 360 + 540) % 360 - 180 = 3.
            float extra = ((angle - dayAngle) % 360 + 540) % 360 - 180;
            assertTrue("turned " + extra + " past the UTC day angle", extra > 1.5f && extra < 4.5f);

            // The location (latitude 48, longitude 10), turned with the day, shows at the centre.
            Vector3 location = new Vector3(0, 0, 1).rotate(Vector3.X, -48).rotate(Vector3.Y, 10 + dayAngle);
            Vector3 onScreen = earth.cam.project(location);
            // 540 by 960 is the centre of a 1080 by 1920 portrait screen, allowed 30 pixels either
            // way.
            assertEquals(540, onScreen.x, 30);
            assertEquals(960, onScreen.y, 30);

            assertTrue(earth.environment.has(CubemapAttribute.EnvironmentMap));
        }
        // The cubemap also reaches the shader, as a uniform the host records.
        assertTrue(host.uniforms.containsKey("u_environmentCubemap"));

        host.play("screen on");
        host.play("frames 3");
        // Screen on but locked: no zoom yet.
        assertEquals(0f, earth.unlockZOffset, 0f);
        host.play("present");
        host.play("frames 3");
        assertTrue(earth.unlockZOffset > 0);
        StandInGL gpu = host.glThread().gpu;
        host.play("destroy");
        // Destroying the wallpaper deletes the shaders of its sprite and model batches.
        assertEquals(0, gpu.livePrograms());
    }

    @Test
    public void cameraBandFollowsTheLocalTimeOfDay() throws Exception {
        EarthWallpaperApp earth = loadedEarth();
        // Local hour -> distance of the camera from Earth's centre in that band (radius 1).
        float[][] bands = {{2, 6.3f}, {8, 3.52f}, {15, 4.494f}, {22, 6.3f}};
        for (float[] band : bands) {
            long utcMinutes = (System.currentTimeMillis() % DAY) / 60000;
            // Minutes of zone offset that make local time the band's hour plus 30 minutes, e.g.
            // band 8 at 03:10 UTC (190 min): 480 + 30 - 190 = 320, so GMT+05:20 and local 08:30.
            long offset = Math.floorMod((long) band[0] * 60 + 30 - utcMinutes, 1440);
            // Keeps the zone within -12..+12 hours, e.g. 1000 minutes becomes -440, which is
            // GMT-07:20.
            if (offset > 12 * 60) offset -= 1440;
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                    offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
            synchronized (earth) {
                // Recomputes the positions at once under the new default zone rather than waiting
                // for a frame.
                earth.setEarthAndCameraPosition();
                assertEquals("at " + band[0] + " h", band[1], earth.currentCameraPos.len(), 0.01f);
            }
        }
        host.play("destroy");
    }
}
