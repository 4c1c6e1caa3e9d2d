/*
 * Two no-argument hooks, onSuccess and onFail, that an implementer supplies.
 */
package com.fenletor.goqueuereceipt.model;

public interface IPopupCallbackAfterRemoteService {
    
    public void onSuccess();
    public void onFail();
}
