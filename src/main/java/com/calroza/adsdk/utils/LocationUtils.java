/*
 * Stores the device location as "latitude,longitude" text under the LOCATION preference key. It
 * first takes the last known fix from any enabled provider. If none has one, it asks the first
 * enabled provider for updates on the main looper, saves the first fix and then unregisters.
 * Nothing is returned; callers read the stored value later.
 */
package com.calroza.adsdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

/**
 * 获取位置，以 "纬度,经度" 保存在 LOCATION 下
 */
@SuppressLint("MissingPermission")
public class LocationUtils {

    public static void getLocation(Context context) {
        // The listener holds the application context, not the caller's context.
        final Context appContext = context.getApplicationContext();
        try {
            final LocationManager manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            // true limits the list to enabled providers, in the order LocationManager gives them.
            List<String> providers = manager.getProviders(true);
            for (String provider : providers) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null) {
                    save(appContext, last);
                    return;
                }
            }
            // With no enabled provider, nothing is saved and no listener is registered.
            if (!providers.isEmpty()) {
                // A minimum time and distance of 0 ask for a fix as soon as possible. The listener
                // removes itself after one fix, but stays registered if no fix ever arrives.
                manager.requestLocationUpdates(providers.get(0), 0, 0, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        save(appContext, location);
                        manager.removeUpdates(this);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                }, Looper.getMainLooper());
            }
        } catch (Exception e) {
            // 没有定位权限
            e.printStackTrace();
        }
    }

    private static void save(Context context, Location location) {
        // Uses default double formatting; for example, 31.2 and 121.5 are stored as "31.2,121.5".
        SharedPreferencesUtil.saveData(context, "LOCATION", location.getLatitude() + "," + location.getLongitude());
    }
}
