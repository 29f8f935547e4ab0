/*
 * startLocation finds a location: a cached one, or else a single live fix delivered on the main
 * looper. Either location goes to resolveCity, which geocodes on a new thread and posts the city
 * back to the main thread. The listener field is shared state, read only when that post runs.
 * Nothing is delivered when no provider is enabled, the geocoder finds no locality, it throws
 * IOException, or permission is missing.
 */
package com.calveria.lib.lbs;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * 定位当前城市：取最近一次位置（没有则等一次定位），再用 Geocoder 查城市名。
 * 结果在主线程回调；调用前须已有定位权限。
 */
public class LocationHelper {

    public interface OnLocationGetListener {
        void onLocationGet(LocationInfo info);
    }

    private final Context context;
    private OnLocationGetListener listener;

    public LocationHelper(Context context) {
        this.context = context;
    }

    public void setOnLocationGetListener(OnLocationGetListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Providers are tried in the order getProviders returns them. The first one with a
            // cached fix wins, and the method returns, so no live update is requested.
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null) {
                    resolveCity(last);
                    return;
                }
            }
            // An empty Criteria sets no accuracy or power requirement, and true limits the choice
            // to enabled providers. A null result means none is enabled, and then no callback ever
            // comes.
            String provider = manager.getBestProvider(new Criteria(), true);
            if (provider != null) {
                manager.requestSingleUpdate(provider, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        resolveCity(location);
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
        } catch (SecurityException e) {
            // 没有定位权限
        }
    }

    /** Geocoder 可能联网，放在后台线程 */
    private void resolveCity(final Location location) {
        final Handler main = new Handler(Looper.getMainLooper());
        // The listener is read on the main thread when the post runs, not when the thread starts.
        // A listener set or cleared in between is the one used.
        new Thread(() -> {
            String city = cityOf(location);
            if (city != null) {
                main.post(() -> {
                    if (listener != null) {
                        listener.onLocationGet(new LocationInfo(city));
                    }
                });
            }
        }).start();
    }

    private String cityOf(Location location) {
        try {
            List<Address> list = new Geocoder(context, Locale.CHINA)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            // Only one address is requested. A null or empty list, or an address without a
            // locality, gives null, which resolveCity drops without calling back.
            String city = list == null || list.isEmpty() ? null : list.get(0).getLocality();
            // A trailing 市 is cut to match getCity's contract; for example 杭州市 becomes 杭州. A name
            // without it passes unchanged.
            return city != null && city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
        } catch (IOException e) {
            return null;
        }
    }
}
