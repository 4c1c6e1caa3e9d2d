/*
 * Holds a Wi-Fi network's SSID, password and security mode, set once in the constructor and read
 * back only through getters.
 */
package com.fenletor.goqueuereceipt.network;

public class WifiNetwork {
	String SSID, password, securityMode;						
	
	public WifiNetwork(String SSID, String password, String securityMode) {
		this.SSID = SSID;
		this.password = password;
		this.securityMode = securityMode;
	}		

	public String getSSID() {
		return SSID;
	}

	public String getPassword() {
		return password;
	}

	public String getSecurityMode() {
		return securityMode;
	}
}
