/*
 * Carries a download's outcome: the local destination path and any exception, which stays null
 * unless set. The exception field is package-visible and also exposed through the accessors.
 */
package com.fenletor.goqueuereceipt.model;

public class DownloadUrlResponse {
	private String localFullDestinationPath;
	Exception exception = null;
	
	public String getLocalFullDestinationPath() {
		return localFullDestinationPath;
	}
	public void setLocalFullDestinationPath(String localFullDestinationPath) {
		this.localFullDestinationPath = localFullDestinationPath;
	}
	public Exception getException() {
		return exception;
	}
	public void setException(Exception exception) {
		this.exception = exception;
	}
	
}
