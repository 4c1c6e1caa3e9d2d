package com.fenletor.goqueuereceipt.webservice;

/**
 * A failed call to the queue server, with a message saying what went wrong.
 */
public class WebServiceException extends Exception {

	public WebServiceException(String message) {
		super(message);
	}
}
