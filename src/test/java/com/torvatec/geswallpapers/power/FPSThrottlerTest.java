/*
 * Runs the Whitehaven wallpaper through WallpaperHost and checks that power saving mode and
 * airplane mode each put the FPSThrottler into low FPS mode. While either mode lasts, the render
 * loop draws nothing, and it draws again once the mode ends. loopFrames measures drawing as the
 * GPU's draw calls over half a second, taken between two settles of the host.
 */
package com.torvatec.geswallpapers.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvatec.geswallpapers.WallpaperHost;
import com.torvatec.geswallpapers.wallpapers.WhitehavenWallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FPSThrottlerTest {

    /** Frames the render loop draws in half a second, with nothing else asking for them. */
    private static int loopFrames(WallpaperHost host) throws InterruptedException {
        // Settling and taking the draw calls before the sleep drops those made by earlier
        // commands, so the returned count covers only the half second.
        host.settle();
        host.glThread().gpu.takeDrawCalls();
        Thread.sleep(500);
        host.settle();
        return host.glThread().gpu.takeDrawCalls();
    }

    @Test
    public void powerSavingOrAirplaneModeStopsTheRenderLoopUntilItEnds() throws Exception {
        WallpaperHost host = WallpaperHost.of(WhitehavenWallpaperService.class);
        host.play("frames 1");
        // Waits for the model to load and for every tween to end, so the first count starts from a
        // scene at rest.
        host.framesUntil(() -> host.listener().isLoaded()
                && ReflectionHelpers.<aurelienribon.tweenengine.TweenManager>getField(host.listener(), "tweenManager")
                .getRunningTweensCount() == 0);
        // The throttler and the tween manager are private fields of the listener and are read by
        // reflection.
        FPSThrottler throttler = ReflectionHelpers.getField(host.listener(), "fpsThrottler");
        assertTrue(loopFrames(host) > 0);

        host.play("powersave on");
        assertTrue(throttler.isLowFPSMode());
        // Zero frames in half a second means the loop has stopped, not just slowed.
        assertEquals(0, loopFrames(host));
        host.play("powersave off");
        assertFalse(throttler.isLowFPSMode());
        assertTrue(loopFrames(host) > 0);

        host.play("airplane on");
        assertTrue(throttler.isLowFPSMode());
        assertEquals(0, loopFrames(host));
        host.play("airplane off");
        assertTrue(loopFrames(host) > 0);
        host.play("destroy");
    }
}
