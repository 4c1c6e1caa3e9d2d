// Stand-in for the vendor SDK interface com.epson.eposprint.PowerOffEventListener
// (old Epson ePOS-Print SDK): not the vendor's code; only what the app's older print stack calls,
// so that it compiles.
package com.epson.eposprint;

public interface PowerOffEventListener {
    void onPowerOffEvent(String deviceName);
}
