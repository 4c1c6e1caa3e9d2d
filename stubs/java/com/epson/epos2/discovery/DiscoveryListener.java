// Stand-in for the vendor SDK interface com.epson.epos2.discovery.DiscoveryListener (Epson ePOS2
// SDK): a device stand-in, not the vendor's code, written from the app's callers.
package com.epson.epos2.discovery;

public interface DiscoveryListener {
    void onDiscovery(DeviceInfo deviceInfo);
}
