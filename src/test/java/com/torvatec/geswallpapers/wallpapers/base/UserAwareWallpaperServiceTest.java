/*
 * Plays screen and presence events into a Kent wallpaper engine and checks that each becomes the
 * engine's userPresence string. It also checks that hiding pauses the engine and showing resumes
 * it, and that colours exist only after the model is loaded. Finally, destroy must dispose the
 * asset manager.
 */
package com.torvatec.geswallpapers.wallpapers.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvatec.geswallpapers.WallpaperHost;
import com.torvatec.geswallpapers.wallpapers.KentWallpaperService;
import com.torvatec.geswallpapers.wallpapers.base.ThreeDWallpaperService.ThreeDEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserAwareWallpaperServiceTest {

    @Test
    public void presenceReachesTheEngineWhichPausesHiddenIsDisposedAndGivesColours() throws Exception {
        WallpaperHost host = WallpaperHost.of(KentWallpaperService.class);
        host.start();
        ThreeDEngine engine = (ThreeDEngine) host.listener();
        // The engine is started but the model isn't loaded, so there is nothing to pick colours
        // from.
        assertNull("no colours before the model is loaded", host.engine.onComputeColors());

        host.play("screen off");
        assertEquals("off", engine.userPresence);
        host.play("screen on");
        assertEquals("locked", engine.userPresence);
        host.play("present");
        assertEquals("unlocked", engine.userPresence);
        host.play("screen off");
        // A screen that comes on already unlocked goes straight to "unlocked", skipping "locked".
        host.play("screen on unlocked");
        assertEquals("unlocked", engine.userPresence);

        host.framesUntil(engine::isLoaded);
        host.play("hide");
        assertTrue(engine.paused);
        host.play("show");
        assertFalse(engine.paused);
        // The primary colour is packed as ARGB, with full alpha.
        assertEquals(0xff354e48, host.engine.onComputeColors().getPrimaryColor().toArgb());

        host.play("destroy");
        assertNull("disposed", engine.assetManager);
    }
}
