/*
 * Bundles the inputs of one download: the remote URL, the local destination path and an optional
 * post-execute callback with foreground and background hooks. The accessors are plain, with no
 * validation.
 */
package com.fenletor.goqueuereceipt.model;

public class DownloadUrlRequest {
	private String remoteFullURLPath;
	private String localFullDestinationPath;
	/**
	 * Stays null unless a callback is set.
	 */
	private DownloadUrlPostExecuteInterface downloadUrlPostExecute = null;
	
	public DownloadUrlPostExecuteInterface getDownloadUrlPostExecute() {
		return downloadUrlPostExecute;
	}
	public void setDownloadUrlPostExecute(
			DownloadUrlPostExecuteInterface downloadUrlPostExecute) {
		this.downloadUrlPostExecute = downloadUrlPostExecute;
	}
	public String getRemoteFullURLPath() {
		return remoteFullURLPath;
	}
	public void setRemoteFullURLPath(String remoteFullURLPath) {
		this.remoteFullURLPath = remoteFullURLPath;
	}
	public String getLocalFullDestinationPath() {
		return localFullDestinationPath;
	}
	public void setLocalFullDestinationPath(String localFullDestinationPath) {
		this.localFullDestinationPath = localFullDestinationPath;
	}	
	
}
