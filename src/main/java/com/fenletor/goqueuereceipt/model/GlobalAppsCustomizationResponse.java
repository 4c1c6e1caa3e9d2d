/*
 * Plain holder for display settings, with values named for backgrounds, fonts, texts, sizes and
 * ticket layout, each read and written through its own getter and setter with no checks or
 * conversion. No field is tied to another, so setters can be called in any order. A field that is
 * never set keeps the Java default: null for strings and 0 for ints. The two lists are the
 * exception, as they start empty. An Exception slot lets a caller carry a failure alongside the
 * settings.
 */
package com.fenletor.goqueuereceipt.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Every accessor reads or writes its field directly, so a getter returns exactly the last value
 * set, null included, and a setter never rejects input.
 */
public class GlobalAppsCustomizationResponse{
    

    /**
     * Starts as an empty mutable list, so getQueueGroupBG does not return null unless
     * setQueueGroupBG was given null; the list is shared by reference, not copied.
     */
    private List<String> queue_groupBG = new ArrayList<String>();
    /**
     * Same empty start as queue_groupBG; nothing here keeps the two lists equal in length or
     * order.
     */
    private List<String> queue_groupFont = new ArrayList<String>();
    /**
     * The values from here down to font are all held as strings, with no format check on any of
     * them.
     */
    private String buttons_defaultBG;
    private String button_selectedBG;
    private String buttons_defaultFont	;	
    private String button_selectedFont	;	
    /**
     * Top and Bottom come in pairs here and for the number and service mode buttons; each is
     * stored and returned on its own, and nothing checks that both halves are set.
     */
    private String numOfPplFieldTop	;
    private String numOfPplFieldBottom	;
    private String numOfPplFieldFont	;	
    private String numberButtonTop	;
    private String numberButtonBottom	;
    private String numberButtonFont;	
    private String serviceModeButtonTop	;
    private String serviceModeButtonBottom	;
    private String background	;
    private String subBackground	;
    private String font	;	
    
    /**
     * Unlike the string values above, this one is an int, so an unset value reads as 0 rather than
     * null.
     */
    private int yourNumberFieldFontColor;
    
    /**
     * Text and size come as Zh and En pairs; the class never chooses between them, so a reader
     * must pick the variant itself.
     */
    private String yourNumberFieldTextZh;
    private String yourNumberFieldTextEn;
    private int yourNumberFieldSizeZh;
    private int yourNumberFieldSizeEn;
    /**
     * The declaration spans two lines, but it is one String field like the others.
     */
    private String waitingNumFont	
    ;
    
    /**
     * Int size that sits next to the string waitingNumFont; it reads as 0 until set.
     */
    private int waitingNumSize	;
    
    /**
     * The terms and instructions groups repeat the your-number layout: one int value first, then a
     * text and a size for each of the Zh and En variants.
     */
    private int termsFieldFontColor;
    
    private String termsFieldTextZh;
    private String termsFieldTextEn;
    private int termsFieldSizeZh;
    private int termsFieldSizeEn;
    private int instructionsFontColor;
    private String instructionsTextZh;
    private String instructionsTextEn;
    private int instructionsSizeZh;
    private int instructionsSizeEn;
    
    /**
     * Both heights are ints defaulting to 0; nothing here keeps ticketAlertHeight in any relation
     * to ticketHeight.
     */
    private int ticketHeight;
    private int ticketAlertHeight;
    
    /**
     * Label strings in Zh and En pairs; each getter returns null until its setter runs.
     */
    private String ticketNoZh;
    private String ticketNoEn;
    private String numOfPplZh;
    private String numOfPplEn;
    private String alertZh;
    private String alertEn;
    private String expiredZh;
    private String expiredEn;
    
    /**
     * This group mixes int sizes with string font and background values, following the pattern of
     * the button values above.
     */
    private String sufficientModeTextZh;
    private String sufficientModeTextEn;
    private int sufficientModeSizeZh;
    private int sufficientModeSizeEn;
    private String sufficientModeFont;
    private String sufficientModeBG;
    
    private String serviceDisabledTextZh;
    private String serviceDisabledTextEn;
    
    private String breakTimeEnabledTextZh;
    private String breakTimeEnabledTextEn;
    

    
    /**
     * Same text, size and font pattern as the sufficient-mode group, but without a background
     * value.
     */
    private String telInstructionTextZh;
    private String telInstructionTextEn;
    private int telInstructionSizeZh;
    private int telInstructionSizeEn;
    private String telInstructionFont	;
    
    
    /**
     * Stored under underscore names but exposed through camel-case accessors such as
     * getMenuItemCalledBG, so anything matching by accessor name sees the camel-case spelling, not
     * the field name.
     */
    private String menu_item_calledBG;
    private String menu_item_calledFont;
    
    /**
     * These six ints have no private modifier, so code in the same package can read or write them
     * without the accessors at the end of the class.
     */
    int ticketNoFontSize;
    int normalTextSizeEn;
    int numberOfPeopleFontSize;
    int nextLineSpace;
    int nextSectionSpace;
    int normalTextSize;
    
    /**
     * Stays null unless setException is called; no other method in the class reads it.
     */
    Exception exception = null;
    
    public String getMenuItemCalledBG() {
		return menu_item_calledBG;
	}

	public void setMenuItemCalledBG(String menu_item_calledBG) {
		this.menu_item_calledBG = menu_item_calledBG;
	}

	public String getMenuItemCalledFont() {
		return menu_item_calledFont;
	}

	public void setMenuItemCalledFont(String menu_item_calledFont) {
		this.menu_item_calledFont = menu_item_calledFont;
	}    
    
    /**
     * Returns whatever setException last stored, or null if it was never called.
     */
    public Exception getException() {
		return exception;
	}

	/**
	 * Stores the reference as given; passing null clears it.
	 */
	public void setException(Exception exception) {
		this.exception = exception;
	}

	/**
	 * Returns the live list, so adding to it changes this object's state without any setter call.
	 */
	public List<String> getQueueGroupBG(){
        return queue_groupBG;
    }
    
    /**
     * Keeps the caller's list itself rather than a copy, so later changes by the caller show up
     * here; passing null makes the getter return null.
     */
    public void setQueueGroupBG(List<String> list){
        this.queue_groupBG = list;
    }

    /**
     * Like getQueueGroupBG, this hands out the stored list itself.
     */
    public List<String> getQueueGroupFont(){
        return queue_groupFont;
    }
    
    /**
     * Like setQueueGroupBG, this keeps the caller's list by reference.
     */
    public void setQueueGroupFont(List<String> list){
        this.queue_groupFont = list;
    }

    public String getButtonsDefaultBG(){
        return buttons_defaultBG;
    }
    
    public void setButtonsDefaultBG(String buttons_defaultBG){
        this.buttons_defaultBG=buttons_defaultBG;
    }

    public String getButtonSelectedBG(){
        return button_selectedBG;
    }
    
    public void setButtonSelectedBG(String button_selectedBG){
        this.button_selectedBG=button_selectedBG;
    }

    public String getButtonsDefaultFont(){
        return buttons_defaultFont;
    }
    
    public void setButtonsDefaultFont(String buttons_defaultFont){
        this.buttons_defaultFont=buttons_defaultFont;
    }

    public String getButtonSelectedFont(){
        return button_selectedFont;
    }
    
    public void setButtonSelectedFont(String button_selectedFont){
        this.button_selectedFont=button_selectedFont;
    }

    public String getNumOfPplFieldTop(){
        return numOfPplFieldTop;
    }
    
    public void setNumOfPplFieldTop(String numOfPplFieldTop){
        this.numOfPplFieldTop=numOfPplFieldTop;
    }

    public String getNumOfPplFieldBottom(){
        return numOfPplFieldBottom;
    }
    
    public void setNumOfPplFieldBottom(String numOfPplFieldBottom){
        this.numOfPplFieldBottom=numOfPplFieldBottom;
    }

    public String getNumOfPplFieldFont(){
        return numOfPplFieldFont;
    }
    
    public void setNumOfPplFieldFont(String numOfPplFieldFont){
        this.numOfPplFieldFont=numOfPplFieldFont;
    }

    public String getNumberButtonTop(){
        return numberButtonTop;
    }
    
    public void setNumberButtonTop(String numberButtonTop){
        this.numberButtonTop=numberButtonTop;
    }

    public String getNumberButtonBottom(){
        return numberButtonBottom;
    }
    
    public void setNumberButtonBottom(String numberButtonBottom){
        this.numberButtonBottom=numberButtonBottom;
    }

    public String getNumberButtonFont(){
        return numberButtonFont;
    }
    
    public void setNumberButtonFont(String numberButtonFont){
        this.numberButtonFont=numberButtonFont;
    }

    public String getServiceModeButtonTop(){
        return serviceModeButtonTop;
    }
    
    public void setServiceModeButtonTop(String serviceModeButtonTop){
        this.serviceModeButtonTop=serviceModeButtonTop;
    }

    public String getServiceModeButtonBottom(){
        return serviceModeButtonBottom;
    }
    
    public void setServiceModeButtonBottom(String serviceModeButtonBottom){
        this.serviceModeButtonBottom=serviceModeButtonBottom;
    }

    public String getBackground(){
        return background;
    }
    
    public void setBackground(String background){
        this.background=background;
    }

    public String getSubBackground(){
        return subBackground;
    }
    
    public void setSubBackground(String subBackground){
        this.subBackground=subBackground;
    }

    public String getFont(){
        return font;
    }
    
    public void setFont(String font){
        this.font=font;
    }

    /**
     * Returns the int exactly as stored; no range is applied, so any value, negative included,
     * comes back unchanged.
     */
    public int getYourNumberFieldFontColor(){
        return yourNumberFieldFontColor;
    }
    
    public void setYourNumberFieldFontColor(int yourNumberFieldFontColor){
        this.yourNumberFieldFontColor=yourNumberFieldFontColor;
    }

    public String getYourNumberFieldTextZh(){
        return yourNumberFieldTextZh;
    }
    
    public void setYourNumberFieldTextZh(String yourNumberFieldTextZh){
        this.yourNumberFieldTextZh=yourNumberFieldTextZh;
    }

    public String getYourNumberFieldTextEn(){
        return yourNumberFieldTextEn;
    }
    
    public void setYourNumberFieldTextEn(String yourNumberFieldTextEn){
        this.yourNumberFieldTextEn=yourNumberFieldTextEn;
    }

    public int getYourNumberFieldSizeZh(){
        return yourNumberFieldSizeZh;
    }
    
    public void setYourNumberFieldSizeZh(int yourNumberFieldSizeZh){
        this.yourNumberFieldSizeZh=yourNumberFieldSizeZh;
    }

    public int getYourNumberFieldSizeEn(){
        return yourNumberFieldSizeEn;
    }
    
    public void setYourNumberFieldSizeEn(int yourNumberFieldSizeEn){
        this.yourNumberFieldSizeEn=yourNumberFieldSizeEn;
    }

    public String getWaitingNumFont(){
        return waitingNumFont;
    }
    
    public void setWaitingNumFont(String waitingNumFont){
        this.waitingNumFont=waitingNumFont;
    }

    public int getWaitingNumSize(){
        return waitingNumSize;
    }
    
    /**
     * Accepts any int, zero and negative included, without adjustment.
     */
    public void setWaitingNumSize(int waitingNumSize){
        this.waitingNumSize=waitingNumSize;
    }

    public int getTermsFieldFontColor(){
        return termsFieldFontColor;
    }
    
    public void setTermsFieldFontColor(int termsFieldFontColor){
        this.termsFieldFontColor=termsFieldFontColor;
    }

    public String getTermsFieldTextZh(){
        return termsFieldTextZh;
    }
    
    public void setTermsFieldTextZh(String termsFieldTextZh){
        this.termsFieldTextZh=termsFieldTextZh;
    }

    public String getTermsFieldTextEn(){
        return termsFieldTextEn;
    }
    
    public void setTermsFieldTextEn(String termsFieldTextEn){
        this.termsFieldTextEn=termsFieldTextEn;
    }
    public int getTermsFieldSizeZh(){
        return termsFieldSizeZh;
    }
    
    public void setTermsFieldSizeZh(int termsFieldSizeZh){
        this.termsFieldSizeZh=termsFieldSizeZh;
    }

    public int getTermsFieldSizeEn(){
        return termsFieldSizeEn;
    }
    
    public void setTermsFieldSizeEn(int termsFieldSizeEn){
        this.termsFieldSizeEn=termsFieldSizeEn;
    }

    public int getInstructionsFontColor(){
        return instructionsFontColor;
    }
    
    public void setInstructionsFontColor(int instructionsFontColor){
        this.instructionsFontColor=instructionsFontColor;
    }

    public String getInstructionsTextZh(){
        return instructionsTextZh;
    }
    
    public void setInstructionsTextZh(String instructionsTextZh){
        this.instructionsTextZh=instructionsTextZh;
    }

    public String getInstructionsTextEn(){
        return instructionsTextEn;
    }
    
    public void setInstructionsTextEn(String instructionsTextEn){
        this.instructionsTextEn=instructionsTextEn;
    }

    public int getInstructionsSizeZh(){
        return instructionsSizeZh;
    }
    
    public void setInstructionsSizeZh(int instructionsSizeZh){
        this.instructionsSizeZh=instructionsSizeZh;
    }

    public int getInstructionsSizeEn(){
        return instructionsSizeEn;
    }
    
    public void setInstructionsSizeEn(int instructionsSizeEn){
        this.instructionsSizeEn=instructionsSizeEn;
    }

    /**
     * Raw int with no unit conversion applied; 0 if it was never set.
     */
    public int getTicketHeight(){
        return ticketHeight;
    }
    
    public void setTicketHeight(int ticketHeight){
        this.ticketHeight=ticketHeight;
    }

    /**
     * Independent of getTicketHeight; each height is set and returned separately.
     */
    public int getTicketAlertHeight(){
        return ticketAlertHeight;
    }
    
    public void setTicketAlertHeight(int ticketAlertHeight){
        this.ticketAlertHeight=ticketAlertHeight;
    }

    public String getTicketNoZh(){
        return ticketNoZh;
    }
    
    public void setTicketNoZh(String ticketNoZh){
        this.ticketNoZh=ticketNoZh;
    }

    public String getTicketNoEn(){
        return ticketNoEn;
    }
    
    public void setTicketNoEn(String ticketNoEn){
        this.ticketNoEn=ticketNoEn;
    }

    public String getNumOfPplZh(){
        return numOfPplZh;
    }
    
    public void setNumOfPplZh(String numOfPplZh){
        this.numOfPplZh=numOfPplZh;
    }

    public String getNumOfPplEn(){
        return numOfPplEn;
    }
    
    public void setNumOfPplEn(String numOfPplEn){
        this.numOfPplEn=numOfPplEn;
    }

    public String getAlertZh(){
        return alertZh;
    }
    
    public void setAlertZh(String alertZh){
        this.alertZh=alertZh;
    }

    public String getAlertEn(){
        return alertEn;
    }
    
    public void setAlertEn(String alertEn){
        this.alertEn=alertEn;
    }

    public String getExpiredZh(){
        return expiredZh;
    }
    
    public void setExpiredZh(String expiredZh){
        this.expiredZh=expiredZh;
    }

    public String getExpiredEn(){
        return expiredEn;
    }
    
    public void setExpiredEn(String expiredEn){
        this.expiredEn=expiredEn;
    }

    public String getSufficientModeTextZh(){
        return sufficientModeTextZh;
    }
    
    public void setSufficientModeTextZh(String sufficientModeTextZh){
        this.sufficientModeTextZh=sufficientModeTextZh;
    }
    
    public String getSufficientModeTextEn(){
        return sufficientModeTextEn;
    }
    
    public void setSufficientModeTextEn(String sufficientModeTextEn){
        this.sufficientModeTextEn=sufficientModeTextEn;
    }
    
    public int getSufficientModeSizeZh(){
        return sufficientModeSizeZh;
    }
    
    public void setSufficientModeSizeZh(int sufficientModeSizeZh){
        this.sufficientModeSizeZh=sufficientModeSizeZh;
    }

    public int getSufficientModeSizeEn(){
        return sufficientModeSizeEn;
    }
    
    public void setSufficientModeSizeEn(int sufficientModeSizeEn){
        this.sufficientModeSizeEn=sufficientModeSizeEn;
    }

    public String getSufficientModeFont(){
        return sufficientModeFont;
    }
    
    public void setSufficientModeFont(String sufficientModeFont){
        this.sufficientModeFont=sufficientModeFont;
    }

    public String getSufficientModeBG(){
        return sufficientModeBG;
    }
    
    public void setSufficientModeBG(String sufficientModeBG){
        this.sufficientModeBG=sufficientModeBG;
    }

    public String getServiceDisabledTextZh(){
        return serviceDisabledTextZh;
    }
    
    public void setServiceDisabledTextZh(String serviceDisabledTextZh){
        this.serviceDisabledTextZh=serviceDisabledTextZh;
    }
    
    public String getServiceDisabledTextEn(){
        return serviceDisabledTextEn;
    }
    
    public void setServiceDisabledTextEn(String serviceDisabledTextEn){
        this.serviceDisabledTextEn=serviceDisabledTextEn;
    }
    
    public String getBreakTimeEnabledTextZh(){
        return breakTimeEnabledTextZh;
    }
    
    public void setBreakTimeEnabledTextZh(String breakTimeEnabledTextZh){
        this.breakTimeEnabledTextZh=breakTimeEnabledTextZh;
    }
    
    public String getBreakTimeEnabledTextEn(){
        return breakTimeEnabledTextEn;
    }
    
    public void setBreakTimeEnabledTextEn(String breakTimeEnabledTextEn){
        this.breakTimeEnabledTextEn=breakTimeEnabledTextEn;
    }
    
    public String getTelInstructionTextZh(){
        return telInstructionTextZh;
    }
    
    public void setTelInstructionTextZh(String telInstructionTextZh){
        this.telInstructionTextZh=telInstructionTextZh;
    }

    public String getTelInstructionTextEn(){
        return telInstructionTextEn;
    }
    
    public void setTelInstructionTextEn(String telInstructionTextEn){
        this.telInstructionTextEn=telInstructionTextEn;
    }
    
    public int getTelInstructionSizeZh(){
        return telInstructionSizeZh;
    }
    
    public void setTelInstructionSizeZh(int telInstructionSizeZh){
        this.telInstructionSizeZh=telInstructionSizeZh;
    }
    
    public int getTelInstructionSizeEn(){
        return telInstructionSizeEn;
    }

    public void setTelInstructionSizeEn(int telInstructionSizeEn){
        this.telInstructionSizeEn=telInstructionSizeEn;
    }

    public String getTelInstructionFont(){
        return telInstructionFont;
    }
    
    public void setTelInstructionFont(String telInstructionFont){
        this.telInstructionFont=telInstructionFont;
    }
    
    
    /**
     * normalTextSize carries no variant suffix, while its companion below ends in En; the two are
     * separate fields and setting one leaves the other as it was.
     */
    public int getNormalTextSize(){
    	return normalTextSize;
    }
    
    public void setNormalTextSize(int normalTextSize){
    	this.normalTextSize = normalTextSize;
    }
    
    public int getNormalTextSizeEn(){
    	return normalTextSizeEn;
    }
    
    public void setNormalTextSizeEn(int normalTextSizeEn){
    	this.normalTextSizeEn = normalTextSizeEn;
    }
    
    /**
     * These accessors wrap the package-private ints, so writing the field directly and calling the
     * setter have the same effect.
     */
    public int getTicketNoFontSize(){
    	return ticketNoFontSize;
    }
    
    public void setTicketNoFontSize(int ticketNoFontSize){
    	this.ticketNoFontSize = ticketNoFontSize;
    }
    
    public int getNumberOfPeopleFontSize(){
    	return numberOfPeopleFontSize;
    }
    
    public void setNumberOfPeopleFontSize(int numberOfPeopleFontSize){
    	this.numberOfPeopleFontSize = numberOfPeopleFontSize;
    }
    
    /**
     * The spacing values are plain ints; nothing here checks that they are positive.
     */
    public int getNextLineSpace(){
    	return nextLineSpace;
    }
    
    public void setNextLineSpace(int nextLineSpace){
    	this.nextLineSpace = nextLineSpace;
    }
    
    public int getNextSectionSpace(){
    	return nextSectionSpace;
    }
    
    public void setNextSectionSpace(int nextSectionSpace){
    	this.nextSectionSpace = nextSectionSpace;
    }
}
