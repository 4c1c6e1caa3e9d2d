/*
 * Callback contract for an admin logon panel: password submission and back-button clicks.
 */
package com.fenletor.goqueuereceipt.model;

public interface AdminLogonPanelListener {
	public void onAdminLogonSubmitText(String pPassword);
	public void onAdminLogonBackButtonClicked();
}
