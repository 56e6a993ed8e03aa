/*
 * Checks the manifest as Robolectric resolves it. Every service that answers the wallpaper intent
 * must require the bind-wallpaper permission and carry wallpaper meta-data, and their simple class
 * names must be exactly the eight listed.
 */
package com.torvatec.geswallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    @Test
    public void theEightServicesAreListedAsLiveWallpapers() {
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        Set<String> names = new TreeSet<>();
        for (ResolveInfo info : found) {
            assertEquals(Manifest.permission.BIND_WALLPAPER, info.serviceInfo.permission);
            assertNotNull(info.serviceInfo.metaData.get(WallpaperService.SERVICE_META_DATA));
            // Keeps the text after the last dot, or the whole name when there is no dot;
            // duplicates collapse in the set.
            names.add(info.serviceInfo.name.substring(info.serviceInfo.name.lastIndexOf('.') + 1));
        }
        // Set equality ignores order and implementation, so a missing or extra service fails.
        assertEquals(Set.of("EarthWallpaperService", "SunsetOnBatteryWallpaperService", "HalfDomeWallpaperService",
                "KentWallpaperService", "MoabWallpaperService", "PantheonWallpaperService", "TogoWallpaperService",
                "WhitehavenWallpaperService"), names);
    }
}
