// Stand-in for the Baidu location SDK (not served by any registry): what the stand-in
// LocationClient should use (GPS or network only; whether to look the address up).
package com.baidu.location;

/**
 * Only the GPS and address settings exist here. Baidu's option class offers many more.
 */
public class LocationClientOption {
    boolean openGps;
    boolean isNeedAddress;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }
}
