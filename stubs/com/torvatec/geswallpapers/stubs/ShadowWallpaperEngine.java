/*
 * STAND-IN for the system side of a wallpaper engine: WallpaperService.Engine.isPreview() reads the
 * connection that Android attaches, which isn't there when Robolectric hosts the engine; this
 * shadow answers the preview state that the host sets instead.
 */
package com.torvatec.geswallpapers.stubs;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
    private static volatile boolean preview;

    public static void setPreview(boolean isPreview) {
        preview = isPreview;
    }

    @Implementation
    protected boolean isPreview() {
        return preview;
    }

    @Resetter
    public static void reset() {
        preview = false;
    }
}
