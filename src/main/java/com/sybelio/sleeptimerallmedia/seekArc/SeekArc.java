package com.sybelio.sleeptimerallmedia.seekArc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sybelio.sleeptimerallmedia.statics.SeekArcConstants;

/**
 * Circular slider: a track with a progress arc over it, starting at the top and running clockwise.
 * Touching or dragging around the circle sets the progress, 0 to ROUND_VALUE for one round;
 * counting the rounds is left to the listener.
 */
public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private OnSeekArcChangeListener listener;
    private int progress;
    private boolean firstRound = true;

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(Math.round(4 * density));
        arcPaint.setColor(Color.rgb(176, 190, 197));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(Math.round(12 * density));
        progressPaint.setColor(Color.rgb(33, 150, 243));
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    /**
     * In the first round the track is an empty, half transparent ring; in later rounds it is drawn
     * solid, as the round already completed.
     */
    public void setFirstRound(boolean firstRound) {
        this.firstRound = firstRound;
        invalidate();
    }

    public int getArcWidth() {
        return (int) arcPaint.getStrokeWidth();
    }

    public void setArcWidth(int width) {
        arcPaint.setStrokeWidth(width);
        invalidate();
    }

    public int getArcColor() {
        return arcPaint.getColor();
    }

    public void setArcColor(int color) {
        arcPaint.setColor(color);
        invalidate();
    }

    public int getProgressColor() {
        return progressPaint.getColor();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public int getProgressWidth() {
        return (int) progressPaint.getStrokeWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = Math.max(arcPaint.getStrokeWidth(), progressPaint.getStrokeWidth()) / 2;
        float radius = Math.min(getWidth(), getHeight()) / 2f - inset;
        arcRect.set(getWidth() / 2f - radius, getHeight() / 2f - radius,
                getWidth() / 2f + radius, getHeight() / 2f + radius);
        int trackColor = arcPaint.getColor();
        if (firstRound) arcPaint.setAlpha(Color.alpha(trackColor) / 2);
        canvas.drawArc(arcRect, 0, 360, false, arcPaint);
        arcPaint.setColor(trackColor);
        canvas.drawArc(arcRect, -90, 360f * progress / SeekArcConstants.ROUND_VALUE, false, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTrackingTouch(this);
                updateOnTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateOnTouch(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
        }
        return false;
    }

    /**
     * The touch's angle clockwise from the top gives the position: just right of the top is 0,
     * just left of it is ROUND_VALUE, so passing the top jumps between the two.
     */
    private void updateOnTouch(MotionEvent event) {
        double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
        if (angle < 0) angle += 360;
        int newProgress = (int) Math.round(angle / 360 * SeekArcConstants.ROUND_VALUE);
        if (newProgress == progress) return;
        progress = newProgress;
        invalidate();
        if (listener != null) listener.onProgressChanged(this, progress, true);
    }
}
