// Stand-in for the vendor SDK class com.epson.eposprint.Builder (old Epson ePOS-Print SDK): not
// the vendor's code; only what the app's older print stack calls, so that it compiles. It keeps
// nothing: no printer sits behind the old SDK here.
package com.epson.eposprint;

import android.graphics.Bitmap;

public class Builder {
    public Builder(String printerModel, int lang) throws EposException {
    }

    public void addImage(Bitmap data, int x, int y, int width, int height, int color) throws EposException {
    }

    public void addCut(int type) throws EposException {
    }

    public void addText(String data) throws EposException {
    }

    public void clearCommandBuffer() {
    }
}
