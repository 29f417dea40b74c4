/*
 * setPower clamps the level to 0–100 and requests a redraw. onDraw then strokes a dark grey body
 * outline, fills a terminal cap on the right tenth of the width, and fills the inside in
 * proportion to the level, green above 20 and red at 20 or below.
 */
package com.evnetix.beide.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A battery outline filled to the given percent.
 */
public class BatteryView extends View {
    private int power;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPower(int power) {
        // Clamped so that 130 draws as 100 and -5 as 0, which keeps the fill inside the body.
        this.power = Math.max(0, Math.min(100, power));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 2dp line width converted to pixels by screen density.
        float stroke = 2 * getResources().getDisplayMetrics().density;
        float cap = getWidth() / 10f;
        float body = getWidth() - cap;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(stroke / 2, stroke / 2, body - stroke / 2, getHeight() - stroke / 2, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(body, getHeight() / 3f, getWidth(), getHeight() * 2 / 3f, paint);
        paint.setColor(power > 20 ? Color.rgb(0x2E, 0x9E, 0x44) : Color.RED);
        // The fill is inset by two stroke widths; with stroke 4 and body 180, power 50 fills from
        // 8 to 8 + 164 * 0.5 = 90.
        canvas.drawRect(stroke * 2, stroke * 2, stroke * 2 + (body - stroke * 4) * power / 100f, getHeight() - stroke * 2, paint);
    }
}
