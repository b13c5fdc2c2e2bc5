/*
 * Draws a progress bar as a coloured band from the left edge with the percentage text right after
 * it, and redraws on each setProgress.
 */
package com.calroza.adsdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * 进度条：已完成部分为一条色带，后面显示百分比
 */
public class NumberProgressBar extends View {
    private int progress;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NumberProgressBar(Context context) {
        super(context);
        paint.setColor(Color.rgb(66, 145, 241));
    }

    public void setProgress(int progress) {
        // Values outside 0 to 100 are clamped, so 150 draws as 100%.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = progress + "%";
        paint.setTextSize(getHeight());
        // The band spans only the width that the text leaves free, so at 100% the text ends at the
        // right edge. For example, width 300, text 60 wide and 50% give a band 120 wide.
        float reached = (getWidth() - paint.measureText(text)) * progress / 100f;
        canvas.drawRect(0, 0, reached, getHeight(), paint);
        canvas.drawText(text, reached, getHeight(), paint);
    }
}
