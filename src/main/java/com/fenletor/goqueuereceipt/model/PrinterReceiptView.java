/*
 * Android View that, on each draw, paints a fixed black square holding a yellow upper band and a
 * cyan lower band.
 */
package com.fenletor.goqueuereceipt.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class PrinterReceiptView extends View {
    Paint paint = new Paint();;

    public PrinterReceiptView(Context context, QueueResponseDAO queueResponseDAO) {
        super(context);
    }

    @Override
    public void onDraw(Canvas c) {

		// The black square (30 to 80) is painted first, and the later 33 to 77 rectangles paint
		// over its inside, leaving a 3-pixel black margin, so this draw order matters.
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(3);
		c.drawRect(30, 30, 80, 80, paint);
		paint.setStrokeWidth(0);
		paint.setColor(Color.CYAN);
		c.drawRect(33, 60, 77, 77, paint);
		paint.setColor(Color.YELLOW);
		c.drawRect(33, 33, 77, 60, paint);
    }
}
