package com.fenletor.goqueuereceipt.model;

//post execute for download from remote url
public interface DownloadUrlPostExecuteInterface {
	/**
	 * Implementations supply work for both phases; neither method returns a result.
	 */
	void executeForeground();
	void executeBackground();
}
