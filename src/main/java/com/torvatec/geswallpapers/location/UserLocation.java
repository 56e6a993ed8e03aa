package com.torvatec.geswallpapers.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.badlogic.gdx.math.Vector2;

/**
 * The user's last known location, read from Android's location providers without asking for a new
 * fix.
 */
public class UserLocation {
    private final Context context;

    public UserLocation(Context context) {
        this.context = context;
    }

    /**
     * @return x longitude, y latitude in degrees of the newest last-known fix, or (0, 0) without
     * location permission or any fix
     */
    public Vector2 lastKnown(boolean isPreview) {
        Vector2 result = new Vector2();
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return result;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getProviders(false)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest != null) {
            result.set((float) newest.getLongitude(), (float) newest.getLatitude());
        }
        return result;
    }
}
