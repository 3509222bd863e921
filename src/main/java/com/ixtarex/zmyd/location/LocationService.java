/*
 * Wraps one LocationClient whose options are set before it starts. The constructor applies the
 * cached GPS option, and setOption replaces options, stopping a running client first. Several
 * methods only forward under another name: registerListener to addListener, setLocationOption to
 * setOption, createOptionWithGps to getDefaultOption, createOptionWithNetwork to getCachedOption.
 * Null listeners and options are ignored.
 */
package com.ixtarex.zmyd.location;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 定位服务：整个应用共用一个 LocationClient。
 */
public class LocationService {
    private final LocationClient client;
    /**
     * Built once, when first needed. getDefaultOption returns this same object every time, so a
     * caller's changes to it carry into later uses.
     */
    private LocationClientOption defaultOption;

    public LocationService(Context context) {
        client = new LocationClient(context);
        client.setLocOption(getDefaultOption());
    }

    public void addListener(BDLocationListener listener) {
        if (listener != null) {
            client.registerLocationListener(listener);
        }
    }

    public void registerListener(BDLocationListener listener) {
        addListener(listener);
    }

    public void removeListener(BDLocationListener listener) {
        if (listener != null) {
            client.unRegisterLocationListener(listener);
        }
    }

    public void unregisterListener(BDLocationListener listener) {
        removeListener(listener);
    }

    /** 定位中换参数时先停止，下次 start 按新参数定位 */
    public synchronized void setOption(LocationClientOption option) {
        if (option != null) {
            if (client.isStarted()) {
                client.stop();
            }
            client.setLocOption(option);
        }
    }

    public void setLocationOption(LocationClientOption option) {
        setOption(option);
    }

    /** 默认参数：GPS 优先，需要地址 */
    public LocationClientOption getDefaultOption() {
        if (defaultOption == null) {
            defaultOption = new LocationClientOption();
            defaultOption.setOpenGps(true);
            defaultOption.setIsNeedAddress(true);
        }
        return defaultOption;
    }

    public LocationClientOption createOptionWithGps() {
        return getDefaultOption();
    }

    /** 不开 GPS，用网络/缓存的位置，需要地址 */
    public LocationClientOption getCachedOption() {
        // A new object on every call, unlike the default option.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(false);
        option.setIsNeedAddress(true);
        return option;
    }

    public LocationClientOption createOptionWithNetwork() {
        return getCachedOption();
    }

    /**
     * start and stop share one lock with setOption, so stopping and replacing an option cannot
     * interleave with them.
     */
    public synchronized void start() {
        client.start();
    }

    public synchronized void stop() {
        client.stop();
    }
}
