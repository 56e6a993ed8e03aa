/*
 * Checks that UserLocation.lastKnown gives the newest last-known fix across providers as a
 * (longitude, latitude) vector. It gives the zero vector when there is no fix or when coarse
 * location permission is denied. Robolectric shadows of the application and its LocationManager
 * supply the permission state, and the fix helper supplies the fixes.
 */
package com.torvatec.geswallpapers.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.badlogic.gdx.math.Vector2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserLocationTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Stores a fix as the provider's last known location on the shadowed LocationManager; time is
     * the fix's timestamp in milliseconds, which lets the test choose which provider's fix is
     * newer.
     */
    private void fix(String provider, double latitude, double longitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, location);
    }

    @Test
    public void newestFixComesBackAsLongitudeLatitude() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        fix(LocationManager.GPS_PROVIDER, 10, 20, 1000);
        // The network fix is later (2000 against 1000 for GPS), so its values come back: x is
        // longitude 2.25 and y is latitude 48.5.
        fix(LocationManager.NETWORK_PROVIDER, 48.5, 2.25, 2000);
        assertEquals(new Vector2(2.25f, 48.5f), new UserLocation(context).lastKnown(false));
    }

    @Test
    public void withoutPermissionOrFixItIsTheOrigin() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(new Vector2(), new UserLocation(context).lastKnown(false));
        // A fix is stored only after the permission is denied, so the second origin comes from the
        // missing permission alone.
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        fix(LocationManager.GPS_PROVIDER, 10, 20, 1000);
        assertEquals(new Vector2(), new UserLocation(context).lastKnown(false));
    }
}
