// Stand-in for the vendor SDK class com.starmicronics.stario.PortInfo (Star StarIO SDK): a device
// stand-in, not the vendor's code, written from the app's callers. StarIOPort.searchPrinter fills
// it from its setting, which names no MAC address or USB serial number, so those are empty.
package com.starmicronics.stario;

public class PortInfo {
    private final String portName;
    private final String macAddress;
    private final String modelName;
    private final String usbSerialNumber;

    PortInfo(String portName, String macAddress, String modelName, String usbSerialNumber) {
        this.portName = portName;
        this.macAddress = macAddress;
        this.modelName = modelName;
        this.usbSerialNumber = usbSerialNumber;
    }

    public String getPortName() {
        return portName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getModelName() {
        return modelName;
    }

    public String getUSBSerialNumber() {
        return usbSerialNumber;
    }
}
