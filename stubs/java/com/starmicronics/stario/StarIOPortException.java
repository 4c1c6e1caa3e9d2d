// Stand-in for the vendor SDK class com.starmicronics.stario.StarIOPortException (Star StarIO SDK):
// a device stand-in, not the vendor's code, written from the app's callers.
package com.starmicronics.stario;

public class StarIOPortException extends Exception {
    public StarIOPortException(String message) {
        super(message);
    }
}
