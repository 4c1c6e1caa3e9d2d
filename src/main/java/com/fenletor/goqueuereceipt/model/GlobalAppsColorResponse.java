/*
 * Carries a set of color values as plain strings, most of them in background and font pairs for
 * queue groups, default buttons, the selected button and a called menu item. Four more values
 * cover the top and bottom of a people-count field and a number button, and there is one overall
 * background and font. No value is parsed or checked: each setter stores its argument and each
 * getter returns it. An Exception slot, null until set, lets the same object also carry a failure.
 */
package com.fenletor.goqueuereceipt.model;

import java.util.ArrayList;
import java.util.List;

public class GlobalAppsColorResponse {

    /**
     * Starts as an empty list, so getQueueGroupBG returns a non-null list unless setQueueGroupBG
     * is given null. The getter hands out this same list, so a caller's changes to it change this
     * object.
     */
    private List<String> queue_groupBG = new ArrayList<String>();
    private String buttons_defaultBG;
    private String button_selectedBG;
    private String menu_item_calledBG;

    /**
     * These four have no BG/Font pair, and like every String field here they stay null until their
     * setter runs.
     */
    private String numOfPplFieldTop,numOfPplFieldBottom,numberButtonTop,numberButtonBottom;
    private String background,font;
    /**
     * Unlike the other fields this one is package-private, so classes in this model package can
     * read or set it without the accessors.
     */
    Exception exception = null;
    /**
     * Follows the same rules as queue_groupBG: empty by default and shared by reference. Nothing
     * ties its length to queue_groupBG.
     */
    private List<String> queue_groupFont = new ArrayList<String>();
    private String buttons_defaultFont;
    private String button_selectedFont;
    private String menu_item_calledFont;

    public String getMenuItemCalledBG() {
        return menu_item_calledBG;
    }

    public void setMenuItemCalledBG(String menu_item_called) {
        this.menu_item_calledBG = menu_item_called;
    }

    public String getMenuItemCalledFont() {
        return menu_item_calledFont;
    }

    public void setMenuItemCalledFont(String menu_item_called) {
        this.menu_item_calledFont = menu_item_called;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public List<String> getQueueGroupBG() {
        return queue_groupBG;
    }

    /**
     * Stores the list reference rather than copying its entries, so later changes to the caller's
     * list show through getQueueGroupBG.
     */
    public void setQueueGroupBG(List<String> queue_group) {
        this.queue_groupBG = queue_group;
    }
    public List<String> getQueueGroupFont() {
        return queue_groupFont;
    }

    public void setQueueGroupFont(List<String> queue_group) {
        this.queue_groupFont = queue_group;
    }

    public String getButtonsDefaultBG() {
        return buttons_defaultBG;
    }

    public void setButtonsDefaultBG(String buttons_default) {
        this.buttons_defaultBG = buttons_default;
    }

    public String getButtonSelectedBG() {
        return button_selectedBG;
    }

    public void setButtonSelectedBG(String button_selected) {
        this.button_selectedBG = button_selected;
    }

    public String getButtonsDefaultFont() {
        return buttons_defaultFont;
    }

    public void setButtonsDefaultFont(String buttons_default) {
        this.buttons_defaultFont = buttons_default;
    }

    public String getButtonSelectedFont() {
        return button_selectedFont;
    }

    public void setButtonSelectedFont(String button_selected) {
        this.button_selectedFont = button_selected;
    }

    public String getNumOfPplFieldTop() {
        return numOfPplFieldTop;
    }

    public void setNumOfPplFieldTop(String numOfPplFieldTop) {
        this.numOfPplFieldTop = numOfPplFieldTop;
    }

    public String getNumOfPplFieldBottom() {
        return numOfPplFieldBottom;
    }

    public void setNumOfPplFieldBottom(String numOfPplFieldBottom) {
        this.numOfPplFieldBottom = numOfPplFieldBottom;
    }

    public String getNumberButtonTop() {
        return numberButtonTop;
    }

    public void setNumberButtonTop(String numberButtonTop) {
        this.numberButtonTop = numberButtonTop;
    }

    public String getNumberButtonBottom() {
        return numberButtonBottom;
    }

    public void setNumberButtonBottom(String numberButtonBottom) {
        this.numberButtonBottom = numberButtonBottom;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }
}
