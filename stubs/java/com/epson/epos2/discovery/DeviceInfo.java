// Stand-in for the vendor SDK class com.epson.epos2.discovery.DeviceInfo (Epson ePOS2 SDK): a
// device stand-in, not the vendor's code, written from the app's callers.
package com.epson.epos2.discovery;

public class DeviceInfo {
    private final String deviceName;
    private final String target;

    DeviceInfo(String deviceName, String target) {
        this.deviceName = deviceName;
        this.target = target;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getTarget() {
        return target;
    }
}
