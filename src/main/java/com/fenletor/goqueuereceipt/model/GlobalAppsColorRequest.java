/*
 * Holds one StartUpActivity reference, which stays null until setStartUpActivity stores one and
 * getStartUpActivity returns it.
 */
package com.fenletor.goqueuereceipt.model;

import com.fenletor.goqueuereceipt.StartUpActivity;

public class GlobalAppsColorRequest {
    StartUpActivity startUpActivity;

    public StartUpActivity getStartUpActivity() {
        return startUpActivity;
    }

    public void setStartUpActivity(StartUpActivity startUpActivity) {
        this.startUpActivity = startUpActivity;
    }
}
