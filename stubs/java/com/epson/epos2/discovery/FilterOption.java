// Stand-in for the vendor SDK class com.epson.epos2.discovery.FilterOption (Epson ePOS2 SDK): a
// device stand-in, not the vendor's code, written from the app's callers. Every device the
// Discovery stand-in reports is an Epson printer, so the filters the app sets (printers only,
// Epson names only) leave its results as they are.
package com.epson.epos2.discovery;

public class FilterOption {
    public FilterOption() {
    }

    public void setDeviceType(int deviceType) {
    }

    public void setEpsonFilter(int epsonFilter) {
    }
}
