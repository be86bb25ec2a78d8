package com.varunest.sparkbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.ScaleAnimation;

/**
 * Stand-in for the SparkButton library, which no registry here serves: a round toggle, green when
 * checked and grey when not, with a short pop animation.
 */
public class SparkButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean checked;

    public SparkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public void playAnimation() {
        ScaleAnimation pop = new ScaleAnimation(0.6f, 1f, 0.6f, 1f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        pop.setDuration(300);
        startAnimation(pop);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(checked ? Color.rgb(46, 175, 80) : Color.rgb(120, 120, 120));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
