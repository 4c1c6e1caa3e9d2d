/*
 * Carries one set of configuration values as plain fields, exposed through getters and setters,
 * with one slot for an Exception. No method computes, checks or parses anything: each setter
 * stores its argument as given and each getter returns the stored value or reference. The fields
 * do not depend on each other, so they can be filled in any order. Unset objects read as null,
 * booleans as false and ints as 0, except the two lists that start empty.
 */
package com.fenletor.goqueuereceipt.model;

import com.fenletor.common.Sound;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GlobalAppsConfigResponse {
    /**
     * Null until setException stores one. No member of this class reads or clears it, so an error
     * can sit alongside whatever other fields were filled.
     */
    Exception exception = null;
    String shopCode;
    String shopAddress;
    String shopAddressEN;
    String shopTel;
    /**
     * Held as String even where the name suggests a count. Nothing here parses it, so null or
     * non-numeric text passes through unchanged and any conversion falls to the reader.
     */
    String maxRequest;
    String maxRequestMsg;
    String paxWarning;
    /**
     * Two separate fields on one line. Setting the EN message leaves the other untouched, and the
     * reverse also holds.
     */
    String paxWarningMsg, paxWarningMsgEN;
    /**
     * These values are stored and returned exactly as given, with no hashing or comparison in this
     * class.
     */
    String lockscreenPassword;
    String skipallPassword;
    String clientsettingsPassword;
    String ushersettingsPassword;
    String ushersettingsCallNumber;
    String ushersettingsScreenSaver;
    String adminPassword;
    String backupIp;
    String serverIp;
    /**
     * Booleans start false, so a flag that was never set reads the same as one explicitly turned
     * off.
     */
    boolean queueInterruptable;
    boolean printerAlwaysOpen;
    String queueDisplayFile;
    String printFrom;
    /**
     * Defaults to 0, so an unset layout cannot be told apart from an explicit 0.
     */
    int ticketLayout;
    boolean niuJiFullTicket;
    String soundFrom;
    private boolean inputTel;
    private String inputTelPattern;
    private String inputTelMsg;
    private boolean hasIvrs;

    /**
     * A plain int with default 0. No comparison or increment happens in this class.
     */
    int version;

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * Starts null, unlike queueTypeList and specialRequestList, so callers must handle null until
     * setCategoryList runs.
     */
    List<String> categoryList;

    /**
     * Declared as the concrete HashMap type, so the setter accepts only a HashMap or a subclass of
     * it.
     */
    HashMap<String, String> queueCategory;
    /**
     * Starts as an empty ArrayList, so the getter returns a non-null list until a setter passes
     * null.
     */
    List<TicketGroupRangeDAO> queueTypeList = new ArrayList<>();

    /**
     * Also starts empty; setSpecialRequestList replaces the list rather than adding to it.
     */
    List<SpecialRequestDAO> specialRequestList = new ArrayList<>();

    /**
     * Starts null; no ordering or overlap check is applied to the periods.
     */
    List<Period> periodList;

    List<Sound> soundList;

    private boolean serviceEnabled;

    /**
     * Returns the live list, not a copy, so adding to or removing from the result changes this
     * object.
     */
    public List<TicketGroupRangeDAO> getQueueTypeList() {
        return queueTypeList;
    }

    /**
     * Stores the reference itself; passing null makes the getter return null from then on.
     */
    public void setQueueTypeList(List<TicketGroupRangeDAO> queueTypeList) {
        this.queueTypeList = queueTypeList;
    }

    public HashMap<String, String> getQueueCategory() {
        return queueCategory;
    }

    /**
     * Keeps the caller's map, so later changes to that map are seen through getQueueCategory.
     */
    public void setQueueCategory(HashMap<String, String> queueCategory) {
        this.queueCategory = queueCategory;
    }

    public List<String> getCategoryList() {
        return categoryList;
    }

    public void setCategoryList(List<String> categoryList) {
        this.categoryList = categoryList;
    }

    public String getShopCode() {
        return shopCode;
    }

    public void setShopCode(String shopCode) {
        this.shopCode = shopCode;
    }

    public String getShopAddress() {
        return shopAddress;
    }

    public void setShopAddress(String shopAddress) {
        this.shopAddress = shopAddress;
    }

    public String getShopTel() {
        return shopTel;
    }

    public void setShopTel(String shopTel) {
        this.shopTel = shopTel;
    }

    public List<SpecialRequestDAO> getSpecialRequestList() {
        return specialRequestList;
    }

    public void setSpecialRequestList(List<SpecialRequestDAO> specialRequestList) {
        this.specialRequestList = specialRequestList;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getMaxRequest() {
        return maxRequest;
    }

    public void setMaxRequest(String maxRequest) {
        this.maxRequest = maxRequest;
    }

    public String getMaxRequestMsg() {
        return maxRequestMsg;
    }

    public void setMaxRequestMsg(String maxRequestMsg) {
        this.maxRequestMsg = maxRequestMsg;
    }

    public String getPaxWarning() {
        return paxWarning;
    }

    public void setPaxWarning(String paxWarning) {
        this.paxWarning = paxWarning;
    }

    public String getPaxWarningMsg() {
        return paxWarningMsg;
    }

    public void setPaxWarningMsg(String paxWarningMsg) {
        this.paxWarningMsg = paxWarningMsg;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public String getShopAddressEN() {
        return shopAddressEN;
    }

    public void setShopAddressEN(String shopAddressEN) {
        this.shopAddressEN = shopAddressEN;
    }

    public String getPaxWarningMsgEN() {
        return paxWarningMsgEN;
    }

    public void setPaxWarningMsgEN(String paxWarningMsgEN) {
        this.paxWarningMsgEN = paxWarningMsgEN;
    }

    public String getLockscreenPassword() {
        return lockscreenPassword;
    }

    public void setLockscreenPassword(String lockscreenPassword) {
        this.lockscreenPassword = lockscreenPassword;
    }

    public String getSkipallPassword() {
        return skipallPassword;
    }

    public void setSkipallPassword(String skipallPassword) {
        this.skipallPassword = skipallPassword;
    }

    public String getClientsettingsPassword() {
        return clientsettingsPassword;
    }

    public void setClientsettingsPassword(String clientsettingsPassword) {
        this.clientsettingsPassword = clientsettingsPassword;
    }

    public String getUshersettingsPassword() {
        return ushersettingsPassword;
    }

    public void setUshersettingsPassword(String ushersettingsPassword) {
        this.ushersettingsPassword = ushersettingsPassword;
    }

    public String getUshersettingsCallNumber() {
        return ushersettingsCallNumber;
    }

    public void setUshersettingsCallNumber(String ushersettingsCallNumber) {
        this.ushersettingsCallNumber = ushersettingsCallNumber;
    }

    public String getUshersettingsScreenSaver() {
        return ushersettingsScreenSaver;
    }

    public void setUshersettingsScreenSaver(String ushersettingsScreenSaver) {
        this.ushersettingsScreenSaver = ushersettingsScreenSaver;
    }

    /**
     * Uses the get prefix for a boolean, unlike isPrinterAlwaysOpen, so callers must use this
     * exact name.
     */
    public boolean getQueueInterruptable() {
        return queueInterruptable;
    }

    public void setQueueInterruptable(boolean queueInterruptable) {
        this.queueInterruptable = queueInterruptable;
    }

    public String getBackupIp() {
        return backupIp;
    }

    public void setBackupIp(String backupIp) {
        this.backupIp = backupIp;
    }

    public boolean isPrinterAlwaysOpen() {
        return printerAlwaysOpen;
    }

    public void setPrinterAlwaysOpen(boolean printerAlwaysOpen) {
        this.printerAlwaysOpen = printerAlwaysOpen;
    }

    /**
     * The accessor pair is named SoundFromClient but reads and writes the soundFrom field.
     */
    public String getSoundFromClient() {
        return soundFrom;
    }

    public void setSoundFromClient(String soundFrom) {
        this.soundFrom = soundFrom;
    }

    public int getTicketLayout() {
        return ticketLayout;
    }

    public void setTicketLayout(int ticketLayout) {
        this.ticketLayout = ticketLayout;
    }

    public String getQueueDisplayFile() {
        return queueDisplayFile;
    }

    public void setQueueDisplayFile(String queueDisplayFile) {
        this.queueDisplayFile = queueDisplayFile;
    }

    public String getPrintFrom() {
        return printFrom;
    }

    public void setPrintFrom(String printFrom) {
        this.printFrom = printFrom;
    }

    /**
     * Another boolean with the get prefix; it is false until set.
     */
    public boolean getNiuJiFullTicket() {
        return niuJiFullTicket;
    }

    public void setNiuJiFullTicket(boolean niuJiFullTicket) {
        this.niuJiFullTicket = niuJiFullTicket;
    }

    public List<Period> getPeriodList() {
        return periodList;
    }

    public void setPeriodList(List<Period> periodList) {
        this.periodList = periodList;
    }

    public boolean isServiceEnabled() {
        return serviceEnabled;
    }

    public void setServiceEnabled(boolean serviceEnabled) {
        this.serviceEnabled = serviceEnabled;
    }

    public boolean isInputTel() {
        return inputTel;
    }

    public void setInputTel(boolean inputTel) {
        this.inputTel = inputTel;
    }

    /**
     * Stored as text only; this class never compiles or applies it as a pattern.
     */
    public String getInputTelPattern() {
        return inputTelPattern;
    }

    public void setInputTelPattern(String inputTelPattern) {
        this.inputTelPattern = inputTelPattern;
    }

    public String getInputTelMsg() {
        return inputTelMsg;
    }

    public void setInputTelMsg(String inputTelMsg) {
        this.inputTelMsg = inputTelMsg;
    }

    public boolean isHasIvrs() {
        return hasIvrs;
    }

    public void setHasIvrs(boolean hasIvrs) {
        this.hasIvrs = hasIvrs;
    }

    public List<Sound> getSoundList() {
        return soundList;
    }

    /**
     * Keeps the caller's list reference; soundList stays null until this runs.
     */
    public void setSoundList(List<Sound> soundList) {
        this.soundList = soundList;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
