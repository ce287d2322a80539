/*
 * Draws a round close icon: a black disc, a white disc 10 pixels smaller in radius on top of it,
 * and a black X. All sizes come from the view's bounds at draw time, so the icon follows whatever
 * layout size it is given.
 */
package com.dalvirel.android.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class CloseButtonView extends View {
    /**
     * The offset is in raw pixels and is not scaled for density. In a 96-pixel box the X runs from
     * 20 to 76 on each axis.
     */
    private final int LINE_OFFSET = 20;

    private Paint blackCirclePaint;
    private Paint whiteCirclePaint;
    private Paint linePaint;

    public CloseButtonView(Context context) {
        super(context);

        blackCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackCirclePaint.setColor(Color.BLACK);
        blackCirclePaint.setStyle(Paint.Style.FILL);
        blackCirclePaint.setStrokeWidth(1);

        whiteCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteCirclePaint.setColor(Color.WHITE);
        whiteCirclePaint.setStyle(Paint.Style.FILL);
        whiteCirclePaint.setStrokeWidth(1);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // isShown is false if this view or any ancestor is not visible, which skips drawing.
        if (isShown()) {
            // The radius comes from the height only, so a square box is assumed. For 96 pixels the
            // outer radius is 48 and the inner radius is 38.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getHeight() / 2, blackCirclePaint);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getHeight() / 2 - 10, whiteCirclePaint);
            canvas.drawLine(0 + LINE_OFFSET, 0 + LINE_OFFSET, getWidth() - LINE_OFFSET, getHeight() - LINE_OFFSET, linePaint);
            canvas.drawLine(0 + LINE_OFFSET, getHeight() - LINE_OFFSET, getWidth() - LINE_OFFSET, 0 + LINE_OFFSET, linePaint);
        }
    }
}
