/*
 * Converts a message made of one leading character and a decimal number into tokens on the shared
 * BlockingQueue, in the format that SoundPlayerHelper.playSoundString(MainActivity, String) plays.
 * In interruptible mode each new message replaces whatever is pending with "sdd", then the
 * Chinese-style parts prefixed "c", then the English parts prefixed "e". Otherwise the raw message
 * is queued unchanged.
 */
package com.fenletor.goqueuereceipt.messagequeue.sound;

import android.util.Log;

import com.fenletor.goqueuereceipt.MainActivity;
import com.fenletor.goqueuereceipt.webservice.ConfigManager;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

public class SoundProducer {
    static String TAG = "SoundProducer : ";
    private BlockingQueue<String> queue;
    private MainActivity context;

    public SoundProducer(MainActivity mainActivity, BlockingQueue<String> queue) {
        this.queue = queue;
        context = mainActivity;
    }

    /**
     * Clearing first drops any tokens not yet taken, so only the newest message is announced; put
     * blocks while the queue is full. "A25" queues sdd, cA, c2, c10, c5, eA, e20, e5.
     */
    public void putMsg(String msg) {
        try {
            if (ConfigManager.getInstance(context).getQueueInterruptable()) {
                queue.clear();
                queue.put("sdd");
                String[] cnMsg = getChineseMsg(msg);
                String[] enMsg = getEnglishMsg(msg);
                for (int i = 0; i < cnMsg.length; i++) {
                    queue.put("c"+cnMsg[i]);
                }

                for (int i = 0; i < enMsg.length; i++) {
                    queue.put("e"+enMsg[i]);
                }

            } else {
                queue.put(msg);
            }
            Log.d(TAG, "Sound queue size == " + queue.size());
        }catch (InterruptedException e){
            e.printStackTrace();
        }
    }
    /**
     * Splits the message into the letter and the parts of a number read with a separate word for
     * ten: "A7" gives [A, 7], "A10" gives [A, 10], "A13" gives [A, 10, 3] and "A25" gives [A, 2,
     * 10, 5]. Longer numbers are copied character by character, letter included, into a four-slot
     * array, which fits a letter plus three digits.
     */
    public String[] getChineseMsg(String msg){
        String[] returnStrArr = null;
        String sNumberPart = msg.substring(1);
        if (sNumberPart.length()==1){
            returnStrArr = new String[2];
            returnStrArr[0] = "" + msg.charAt(0);
            returnStrArr[1] = ""+msg.charAt(1);
        } else  if (sNumberPart.length() == 2){
            ArrayList<String> msgArr = new ArrayList<String>();

            msgArr.add("" + msg.charAt(0));
            if (sNumberPart.charAt(0)-48>1){
                msgArr.add(""+sNumberPart.charAt(0));
            }
            msgArr.add("10");
            if (sNumberPart.charAt(1)-48>0){
                msgArr.add(""+sNumberPart.charAt(1));
            }

            returnStrArr = new String[msgArr.size()];
            for (int i = 0; i < msgArr.size(); i++) {
                returnStrArr[i] = msgArr.get(i);
            }
        } else {
            returnStrArr = new String[4];
            // can't handle number that more than 100
            for (int i = 0; i < msg.length(); i++) {
                returnStrArr[i] = ""+msg.charAt(i);
            }
        }

        return returnStrArr;
    }
    /**
     * The whole number part is parsed first. Values up to 20 stay as one part with their original
     * text ("A07" gives [A, 07]). Two-digit values above 20 become the tens part plus a nonzero
     * unit ("A47" gives [A, 40, 7]; "A60" gives [A, 60]). Longer numbers split into single digits,
     * and a non-numeric part throws NumberFormatException.
     */
    public String[] getEnglishMsg(String msg){
        String[] returnStrArr = null;
        String sNumberPart = msg.substring(1);
        int numberInt  = Integer.parseInt(msg.substring(1));
        if (numberInt <= 20){
            returnStrArr = new String[2];
            returnStrArr[0] = ""+msg.charAt(0);
            returnStrArr[1] = msg.substring(1);
        } else {
            ArrayList<String> msgArr = new ArrayList<String>();
            msgArr.add(""+msg.charAt(0));
            if (sNumberPart.length()==2){
                msgArr.add(msg.charAt(1)+"0");
                if (sNumberPart.charAt(1)-48>0){
                    msgArr.add("" + msg.charAt(2));
                }
            } else if (sNumberPart.length()>2){
                for (int i = 0; i < sNumberPart.length(); i++) {
                    msgArr.add(""+msg.charAt(i+1));
                }
            }
            returnStrArr = new String[msgArr.size()];
            for (int i = 0; i < msgArr.size(); i++) {
                returnStrArr[i] = msgArr.get(i);
            }
        }

        return returnStrArr;
    }

    /**
     * Removes every queued entry equal to msg; the ArrayBlockingQueue iterator allows removal
     * during iteration without throwing ConcurrentModificationException.
     */
    public void removeMsg(String msg) {
        try {
            for (String m : queue) {
                if (m.equals(msg))
                    queue.remove(m);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
