package com.sybelio.sleeptimerallmedia.seekArc;

import android.graphics.Color;
import android.widget.TextView;

import com.sybelio.sleeptimerallmedia.Main;
import com.sybelio.sleeptimerallmedia.R;

import static com.sybelio.sleeptimerallmedia.statics.SeekArcConstants.ROUND_VALUE;
import static com.sybelio.sleeptimerallmedia.statics.SeekArcConstants.SEEK_ARC_BUFFER;

/**
 * Tracks how many times the arc has wrapped, so the total is rounds × 30 plus the arc position. It
 * also swaps arc width and colours at each wrap.
 */
public class SeekArcListener implements SeekArc.OnSeekArcChangeListener {
    /***
     * Custom Seek Arc Listener - We need to make sure that calculate the time correctly no matter how many
     * times the user wraps around the circle. Also, if the change in progress is reasonable, we step from 30 to 60 minute color and step increments.
     * This means we must be able to handle the changes in widh and color when wrapping around from 30-60 to 0-30 and vice versa.
     */
    TextView timerView;
    private int numberOfCircleCompletions, previousValue, firstRoundArcWidth,
            minutes;
    private final int firstColor;
    private SeekArc seekArc;
    private Main main;

    public SeekArcListener(TextView timerView, SeekArc seekArc, Main main) {
        this.numberOfCircleCompletions = 0;
        this.timerView = timerView;
        this.minutes = 0;
        this.main = main;
        this.seekArc = seekArc;
        this.previousValue = 0;
        this.seekArc.setFirstRound(true);
        this.firstRoundArcWidth = seekArc.getArcWidth();
        this.firstColor = seekArc.getArcColor();

    }

    @Override
    public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {

        // A jump from above 25 to below 5 counts as a forward wrap. Movement that never passes
        // between those two bands is not counted.
        if (progress >= 0 && progress < SEEK_ARC_BUFFER && previousValue > ROUND_VALUE - SEEK_ARC_BUFFER) {
            //Wrapping forward past the top of the circle, into the next round
            numberOfCircleCompletions++;

            seekArc.setFirstRound(false);
            // The old progress look becomes the track, and the new progress colour is a darker
            // copy of it.
            seekArc.setArcWidth(seekArc.getProgressWidth());
            seekArc.setArcColor(seekArc.getProgressColor());
            seekArc.setProgressColor(manipulateColor(seekArc.getArcColor(), 0.8f));

        } else if (progress <= ROUND_VALUE && progress >= ROUND_VALUE - SEEK_ARC_BUFFER && previousValue >= 0 && previousValue < SEEK_ARC_BUFFER) {
            //Wrapping backward past the top of the circle, into the previous round
            numberOfCircleCompletions--;
            // Wrapping backward from the first round keeps the count at 0 and leaves the colours
            // unchanged.
            if (numberOfCircleCompletions < 0)
                numberOfCircleCompletions = 0;
            else {
                seekArc.setProgressColor(seekArc.getArcColor());
                seekArc.setArcColor(manipulateColor(seekArc.getArcColor(), 1.2f));
            }
            //We're switching back to the first-half of the cylcle which means we can switch back strarting colors and bg for this cycle of rotation: 0-30.
            if (numberOfCircleCompletions <= 0) {
                seekArc.setFirstRound(true);
                seekArc.setArcWidth(firstRoundArcWidth);
            }
        }
        //Calculate total minutes
        minutes = (numberOfCircleCompletions * ROUND_VALUE) + progress;
        // Never below 1, so position 0 in the first round gives 1. Example: 2 completions at
        // position 10 gives 70.
        minutes = minutes <= 0 ? 1 : minutes;
        main.totalTime = minutes;
        main.sharedPref.edit().putLong(main.getString(R.string.savedTimer), minutes).apply();
        timerView.setText(String.valueOf(minutes));
        // Must run after the wrap checks, so the next call compares against this position.
        previousValue = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekArc seekArc) {

    }

    @Override
    public void onStopTrackingTouch(SeekArc seekArc) {

    }

    /**
     * The round count is set first so the replayed position adds to it, and the position is taken
     * as the previous one so the replay is not counted as a wrap. Example: 3 rounds at position 12
     * gives 102.
     */
    public void setPositionWithRounds(int numberOfRounds, int lastFinishedPosition) {
        numberOfCircleCompletions = numberOfRounds;
        previousValue = lastFinishedPosition;
        onProgressChanged(seekArc, lastFinishedPosition, true);
    }

    /**
     * Scales RGB by factor but leaves alpha unscaled. Each channel is then floored at 50 and
     * capped at the same channel of firstColor. Example: with firstColor red 200, red 180 × 1.2 =
     * 216 becomes 200, and 180 × 0.8 = 144 stays.
     */
    public int manipulateColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        a = a > 50 ? a : 50;
        r = r > 50 ? r : 50;
        g = g > 50 ? g : 50;
        b = b > 50 ? b : 50;
        a = a >= Color.alpha(firstColor) ? Color.alpha(firstColor) : a;
        r = r >= Color.red(firstColor) ? Color.red(firstColor) : r;
        g = g >= Color.green(firstColor) ? Color.green(firstColor) : g;
        b = b >= Color.blue(firstColor) ? Color.blue(firstColor) : b;
        return Color.argb(a, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }
}
