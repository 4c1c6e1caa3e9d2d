package com.fenletor.goqueuereceipt.model;

import com.fenletor.goqueuereceipt.StartUpActivity;

/**
 * Carries a StartUpActivity reference for a global apps config request; the field is
 * package-visible and null until set.
 */
public class GlobalAppsConfigRequest {
	StartUpActivity startUpActivity;

	public StartUpActivity getStartUpActivity() {
		return startUpActivity;
	}

	public void setStartUpActivity(StartUpActivity startUpActivity) {
		this.startUpActivity = startUpActivity;
	}
}
