/*
 * Two callbacks the update manager posts on the main thread after judging a downloaded APK.
 */
package com.fenletor.goqueuereceipt.autoupdate;

public interface AppsAutoUpdateListener {
	public void sameApkVersionDetected();
	public void newApkVersionDetected();
}
