/*
 * Holds the result of one ticket panel update: a late-duration string, an optional exception and
 * three lists (numbers, current numbers and table entries). The lists are filled one item at a
 * time through the add methods and emptied in place by the remove methods. The getters return the
 * live field, so a caller that keeps a list sees later adds and clears.
 */
package com.fenletor.goqueuereceipt.model;

import java.util.ArrayList;
import java.util.List;

public class UpdateTicketPanelResponseDAO {

    String lateDuration = "";
    /**
     * Stays null until setException is called.
     */
    Exception exception = null;
    List<String> numberList = new ArrayList<>();
    List<String> currentList = new ArrayList<>();
    List<TableResponseDAO> tableList = new ArrayList<>();

    public List<String> getNumberList() {
        return numberList;
    }

    public void addNumberList(String number) {
        this.numberList.add(number);
    }

    /**
     * Clears every entry rather than removing one; the same list object is kept, so a reference
     * taken earlier from getNumberList is emptied too.
     */
    public void removeNumberList() {
        numberList.clear();
    }

    public List<String> getCurrentList() {
        return currentList;
    }

    public void addCurrentList(String number) {
        currentList.add(number);
    }

    public void removeCurrentList() {
        currentList.clear();
    }

    public String getLateDuration() {
        return lateDuration;
    }

    public void setLateDuration(String lateDuration) {
        this.lateDuration = lateDuration;
    }

    public List<TableResponseDAO> getTableList() {
        return tableList;
    }

    public void addTableList(TableResponseDAO tableResponseDAO) {
        tableList.add(tableResponseDAO);
    }

    public void removeTableList() {
        tableList.clear();
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
