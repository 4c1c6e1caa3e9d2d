package com.fenletor.goqueuereceipt.messagequeue.sound;

/**
 * One message for the sound queue: the ticket text to announce.
 */
public class SoundMessageDAO {
    String msg;

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
