/*
 * Holds printer connection settings with field defaults, replacing the device address with the
 * printer IP from ConfigManager at construction; getters and setters expose each value unchanged.
 */
package com.fenletor.receiptprinter.core;

import android.content.Context;

import com.fenletor.goqueuereceipt.webservice.ConfigManager;

public class PrinterConfig {

    /**
     * The constructor replaces this default with the configured printer IP before any getter can
     * return it.
     */
    String openDeviceName = "10.0.0.220";
    int connectionType = 0;
    int language = 0 ;
    String  printerName = "TM-T70II";
    int isMonitorEnabled = 1 ;
    int updatePrinterStatusInterval = 1000;
    int builderLanguage = 2;
    /**
     * Unlike the fields above, these two are static constants with no setters, so every instance
     * shares the same print timeout and maximum image width.
     */
    public static final int PRINT_TIMEOUT = 8000 ;
    public static final int IMAGE_WIDTH_MAX = 560 ;

    /**
     * Needs a Context only to reach ConfigManager, and the printer IP it returns replaces the
     * default device name.
     */
    public PrinterConfig(Context context) {
        openDeviceName = ConfigManager.getInstance(context).getPrinterIp();
    }

    public String getOpenDeviceName() {
        return openDeviceName;
    }

    public void setOpenDeviceName(String openDeviceName) {
        this.openDeviceName = openDeviceName;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public String getPrinterName() {
        return printerName;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public int getIsMonitorEnabled() {
        return isMonitorEnabled;
    }

    public void setIsMonitorEnabled(int isMonitorEnabled) {
        this.isMonitorEnabled = isMonitorEnabled;
    }

    public int getUpdatePrinterStatusInterval() {
        return updatePrinterStatusInterval;
    }

    public void setUpdatePrinterStatusInterval(int updatePrinterStatusInterval) {
        this.updatePrinterStatusInterval = updatePrinterStatusInterval;
    }

    public int getBuilderLanguage() {
        return builderLanguage;
    }

    public void setBuilderLanguage(int builderLanguage) {
        this.builderLanguage = builderLanguage;
    }
}
