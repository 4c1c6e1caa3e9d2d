/*
 * Holds one StartUpActivity reference, null until set; the getter returns that same instance.
 */
package com.fenletor.goqueuereceipt.model;

import com.fenletor.goqueuereceipt.StartUpActivity;

public class GlobalAppsCustomizationRequest {
    public StartUpActivity getStartUpActivity() {
        return startUpActivity;
    }

    public void setStartUpActivity(StartUpActivity startUpActivity) {
        this.startUpActivity = startUpActivity;
    }

    StartUpActivity startUpActivity;
}
