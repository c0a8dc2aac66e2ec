/*
 * Draws the text with a diagonal color gradient by installing a shader on the view's own paint
 * after each layout that changes its bounds.
 */
package com.dallelor.smartwear.view;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

public class GradientColorTextView extends TextView {

    public GradientColorTextView(Context context) {
        super(context);
    }

    public GradientColorTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public GradientColorTextView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The shader's endpoints come from the current width and height, so it is rebuilt only
        // when the bounds change; a resized view then gets a new gradient.
        if (changed) {
            Paint paint = getPaint();
            // The gradient runs from the top-left corner to the bottom-right. The stops at 0.7 and
            // 1 share one color, so the last 30% is flat, and CLAMP repeats the end colors beyond
            // the line.
            LinearGradient linearGradient = new LinearGradient(0, 0, getWidth(), getHeight(), new int[]{0xd995d255, 0xd90db870, 0xd90db870}, new float[]{0, 0.7f, 1}, Shader.TileMode.CLAMP);
            paint.setShader(linearGradient); // 设置对角渐变
        }
    }
}
