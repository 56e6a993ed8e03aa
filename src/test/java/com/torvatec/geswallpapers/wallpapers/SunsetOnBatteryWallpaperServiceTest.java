/*
 * Checks how SunsetOnBatteryWallpaperService turns the battery level into a sky. The level becomes
 * dayRatio, which picks the two neighbouring phases of its config and blends them into shader
 * uniforms. Connecting the charger shows a flash that fades to zero. A level below every phase
 * uses the lowest phase alone. The second test builds Sunset phases with the phase helper and
 * checks the blending constructor.
 */
package com.torvatec.geswallpapers.wallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvatec.geswallpapers.WallpaperHost;
import com.torvatec.geswallpapers.wallpapers.SunsetOnBatteryWallpaperService.Sunset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SunsetOnBatteryWallpaperServiceTest {
    /**
     * Tolerance for uniforms compared as floats.
     */
    private static final float E = 0.002f;

    @Test
    public void batteryLevelPicksAndBlendsTheSkyAndTheChargerFlashes() throws Exception {
        WallpaperHost host = WallpaperHost.of(SunsetOnBatteryWallpaperService.class);
        host.start();
        host.play("battery 45 100");
        host.play("frames 2");
        // 0.45 lies between the phases 0.5 and 0.25 of sunset/config.json: 0.8 of the first
        assertEquals(0.45f, host.uniforms.get("dayRatio")[0], E);
        // The weights are (0.45 - 0.25) / 0.25 = 0.8 and 0.2, so horizon opacities of 0.8 and 0.4
        // blend to 0.64 + 0.08 = 0.72.
        assertEquals(0.8f * 0.8f + 0.2f * 0.4f, host.uniforms.get("horizonOpacity")[0], E);
        assertArrayEquals(new float[]{0f, 0.19f, 0.49f, 1f}, host.uniforms.get("colorStops"), E);
        assertEquals(222 / 255f, host.uniforms.get("colors")[0], 1 / 255f);

        host.play("charger on");
        host.play("frames 3");
        assertTrue(host.uniforms.get("flashOpacity")[0] > 0);
        // Keeps drawing until the flash uniform is exactly zero, so the flash must end by itself.
        host.framesUntil(() -> host.uniforms.containsKey("flashOpacity") && host.uniforms.get("flashOpacity")[0] == 0);

        // Below every phase, the lowest phase (0.05) is used alone.
        host.play("battery 2 100");
        host.play("frames 2");
        // A level of 2 out of 100 gives a ratio of 0.02.
        assertEquals(0.02f, host.uniforms.get("dayRatio")[0], E);
        assertEquals(0.1f, host.uniforms.get("horizonOpacity")[0], E);
        host.play("destroy");
    }

    @Test
    public void sunsetBlendsTwoPhasesByWhereTheRatioSits() {
        Sunset s1 = phase(0.8f, 0.9f, 200), s2 = phase(0.5f, 0.3f, 50);
        // The ratio 0.6 sits (0.6 - 0.5) / (0.8 - 0.5) = 1/3 of the way from s2 to s1, so s1
        // weighs 1/3 and s2 2/3.
        Sunset blend = new Sunset(s1, s2, 0.6f);
        assertEquals(0.9f / 3 + 0.3f * 2 / 3, blend.horizonOpacity, 1e-5f);
        assertEquals(0.8f / 3 + 0.5f * 2 / 3, blend.gradientPoints[0], 1e-5f);
        // Colours blend by the same weights: 200/3 + 50 * 2/3 = 100.
        assertEquals(100, blend.gradientColors[0][1]);
        // One phase on its own gives that phase, whatever the ratio.
        assertEquals(0.3f, new Sunset(s2, s2, 0.1f).horizonOpacity, 1e-5f);
    }

    /**
     * Builds a one-stop phase whose single gradient point is its day ratio and whose colour has
     * the same value in all three channels.
     */
    private static Sunset phase(float dayRatio, float opacity, int color) {
        Sunset sunset = new Sunset();
        sunset.dayRatio = dayRatio;
        sunset.horizonOpacity = opacity;
        sunset.gradientPoints = new float[]{dayRatio};
        sunset.gradientColors = new int[][]{{color, color, color}};
        return sunset;
    }
}
