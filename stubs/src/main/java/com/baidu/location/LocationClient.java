// Stand-in for the Baidu location SDK (not served by any registry). Each start() takes the device's
// last known location from Android's LocationManager (GPS first when the option opens GPS, then
// network), looks its address up with Geocoder when asked, and hands one BDLocation to every
// registered listener on the main thread. No fix gives TypeCriteriaException, a failing Geocoder
// TypeNetWorkException.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;
    private volatile int requests;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        final int request = ++requests;
        final LocationClientOption current = option;
        // Each start() answers once, and started stays true afterwards, so getting another
        // location needs stop() and then start(). Baidu's client can instead repeat at a set
        // interval.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BDLocation result = locate(current);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (started && request == requests) {
                            for (BDLocationListener listener : listeners) {
                                listener.onReceiveLocation(result);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    public void stop() {
        started = false;
    }

    private BDLocation locate(LocationClientOption current) {
        BDLocation result = new BDLocation();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        result.time = format.format(new Date());
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        try {
            if (current.openGps) {
                // This takes the last known fix, however old. Baidu's SDK works out a new location
                // for each request.
                fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (fix == null) {
                fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            fix = null;
        }
        if (fix == null) {
            result.locType = BDLocation.TypeCriteriaException;
            return result;
        }
        result.locType = LocationManager.GPS_PROVIDER.equals(fix.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        result.time = format.format(new Date(fix.getTime()));
        result.latitude = fix.getLatitude();
        result.longitude = fix.getLongitude();
        result.radius = fix.getAccuracy();
        result.direction = fix.getBearing();
        result.speed = fix.getSpeed() * 3.6f; // km/h
        result.altitude = fix.getAltitude();
        if (fix.getExtras() != null) {
            result.satelliteNumber = fix.getExtras().getInt("satellites");
        }
        if (current.isNeedAddress) {
            try {
                // Addresses come from Android's Geocoder, which may have no backend on a device
                // and then throws IOException, leading to TypeNetWorkException. Baidu's SDK gets
                // addresses from its own service.
                List<Address> addresses = new Geocoder(context, Locale.CHINA)
                        .getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    result.countryCode = address.getCountryCode();
                    result.country = address.getCountryName();
                    result.city = address.getLocality();
                    result.district = address.getSubLocality();
                    result.street = address.getThoroughfare();
                    if (address.getMaxAddressLineIndex() >= 0) {
                        result.addrStr = address.getAddressLine(0);
                    }
                    if (address.getFeatureName() != null) {
                        result.locationDescribe = address.getFeatureName();
                        result.poiList.add(new Poi(address.getFeatureName()));
                    }
                }
            } catch (IOException e) {
                result.locType = BDLocation.TypeNetWorkException;
            }
        }
        return result;
    }
}
