/*
 * Builds Main with Robolectric once per scenario, all against the same SETTINGS preferences, so
 * values one open writes are read back by the next open in the same test. Such values include the
 * open counter, the saved minutes and the picked clock time. The open helper stores the timer
 * method before building, since Main picks its visible editor from that value while it starts. The
 * slider tests drive SeekArc with real touch events from touch and drag. Those helpers turn a
 * position from 0 to 29 into a point on a circle around the view's centre, so the angle decides
 * the minutes.
 */
package com.sybelio.sleeptimerallmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sybelio.sleeptimerallmedia.dialogs.BatteryPermissionDialog;
import com.sybelio.sleeptimerallmedia.dialogs.RatingUpdateDialog;
import com.sybelio.sleeptimerallmedia.seekArc.SeekArc;
import com.sybelio.sleeptimerallmedia.seekArc.SeekArcListener;
import com.sybelio.sleeptimerallmedia.statics.TimerMethod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** Opening Main and setting the time by minutes, clock and slider. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Robolectric resets application state between tests, so each test starts with empty
        // preferences and sees the defaults: the minutes method and 30 minutes.
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
    }

    private Main open(String method) {
        // The method must be stored before the activity is built, because Main reads it during
        // setup; apply is enough because SharedPreferences update their in-memory values at once.
        prefs.edit().putString(TimerMethod.TIMER_SET_METHOD, method).apply();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Runs tasks Main posted to the main looper while starting, so dialog fragments are
        // attached before the tests look them up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void firstOpenHidesTheBarShowsMinutesOffersBatteryAndShowsAds() {
        Main main = open(TimerMethod.SET_BY_MINUTES);
        assertFalse(main.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, main.minuteEditorLeft.getVisibility());
        assertEquals(View.VISIBLE, main.minuteEditorRight.getVisibility());
        assertEquals(View.INVISIBLE, main.timePicker.getVisibility());
        assertEquals(View.INVISIBLE, main.seekArc.getVisibility());
        assertEquals(View.INVISIBLE, main.progressBar.getVisibility());
        assertEquals("30", main.timerView.getText().toString());
        // With battery optimisation not ignored, the first open offers the exemption dialog under
        // the tag battery.
        assertTrue(main.getFragmentManager().findFragmentByTag("battery") instanceof BatteryPermissionDialog);

        View adView = main.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEquals(View.VISIBLE, main.hideAdsBtn.getVisibility());
        // One click hides both the banner and the hide button itself.
        main.hideAdsBtn.performClick();
        assertEquals(View.INVISIBLE, adView.getVisibility());
        assertEquals(View.INVISIBLE, main.hideAdsBtn.getVisibility());
    }

    @Test
    public void batteryDialogOnlyOnTheFirstOpenAndOnlyWhenNotExempt() {
        // Marking the app as exempt first means even the first open shows no battery dialog.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertNull(open(TimerMethod.SET_BY_MINUTES).getFragmentManager().findFragmentByTag("battery"));

        // This is the second open in the test, so no dialog appears even without the exemption:
        // the offer belongs to the first open only.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), false);
        assertNull(open(TimerMethod.SET_BY_MINUTES).getFragmentManager().findFragmentByTag("battery"));
    }

    @Test
    public void ratingDialogShowsOnceFromTheFifthOpen() {
        // Four opens raise the stored counter to 4 without showing the rating dialog.
        for (int i = 1; i <= 4; i++) {
            assertNull(open(TimerMethod.SET_BY_MINUTES).getFragmentManager().findFragmentByTag("update"));
        }
        assertEquals(4, prefs.getInt(app.getString(R.string.opened), 0));
        // The fifth open shows it and the sixth does not, while the counter is not raised past 4.
        assertTrue(open(TimerMethod.SET_BY_MINUTES).getFragmentManager().findFragmentByTag("update") instanceof RatingUpdateDialog);
        assertNull(open(TimerMethod.SET_BY_MINUTES).getFragmentManager().findFragmentByTag("update"));
        assertEquals(4, prefs.getInt(app.getString(R.string.opened), 0));
    }

    @Test
    public void minuteButtonsAddAndTakeAndTheValueComesBack() {
        Main main = open(TimerMethod.SET_BY_MINUTES);
        int[] ids = {R.id.increaseTimeSmall, R.id.increaseTime, R.id.increaseTimeLarge,
                R.id.decreaseTimeSmall, R.id.decreaseTime, R.id.decreaseTimeLarge};
        // Starting from the default 30, each click adds or takes its step: 30+1=31, +5=36, +10=46,
        // -1=45, -5=40, -10=30.
        int[] expected = {31, 36, 46, 45, 40, 30};
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            assertEquals(String.valueOf(expected[i]), main.timerView.getText().toString());
        }
        main.findViewById(R.id.increaseTime).performClick();
        // The click stores the minutes as a long under savedTimer, and a fresh open reads 35 back
        // into the display.
        assertEquals(35L, prefs.getLong(app.getString(R.string.savedTimer), 0));
        assertEquals("35", open(TimerMethod.SET_BY_MINUTES).timerView.getText().toString());
    }

    @Test
    public void minutesAreCappedAt999AndFlooredAt1() {
        // 995 + 10 would be 1005; both the display and the saved value are held at 999.
        prefs.edit().putLong(app.getString(R.string.savedTimer), 995).apply();
        Main main = open(TimerMethod.SET_BY_MINUTES);
        main.findViewById(R.id.increaseTimeLarge).performClick();
        assertEquals("999", main.timerView.getText().toString());
        assertEquals(999L, prefs.getLong(app.getString(R.string.savedTimer), 0));

        // 3 - 5 would be -2; the value stops at 1.
        prefs.edit().putLong(app.getString(R.string.savedTimer), 3).apply();
        main = open(TimerMethod.SET_BY_MINUTES);
        main.findViewById(R.id.decreaseTime).performClick();
        assertEquals("1", main.timerView.getText().toString());
        assertEquals(1L, prefs.getLong(app.getString(R.string.savedTimer), 0));
    }

    @Test
    public void clockModeShowsThePickerAndKeepsThePickedTime() {
        Main main = open(TimerMethod.SET_BY_TIME);
        assertEquals(View.VISIBLE, main.timePicker.getVisibility());
        assertEquals(View.INVISIBLE, main.minuteEditorLeft.getVisibility());
        // Clock mode uses the 24-hour picker, and each of setHour and setMinute is saved under its
        // own key at once, without pressing start.
        assertTrue(main.timePicker.is24HourView());
        main.timePicker.setHour(22);
        main.timePicker.setMinute(45);
        assertEquals(22, prefs.getInt(app.getString(R.string.hour), -1));
        assertEquals(45, prefs.getInt(app.getString(R.string.minute), -1));

        Main reopened = open(TimerMethod.SET_BY_TIME);
        assertEquals(22, reopened.timePicker.getHour());
        assertEquals(45, reopened.timePicker.getMinute());
    }

    @Test
    public void clockTargetThatHasPassedRollsToTomorrow() {
        prefs.edit().putBoolean(app.getString(R.string.music), false).apply();
        Main main = open(TimerMethod.SET_BY_TIME);
        // A time two minutes ago has already passed today, so start counts to that time tomorrow;
        // here totalTime is in milliseconds.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -2);
        main.timePicker.setHour(past.get(Calendar.HOUR_OF_DAY));
        main.timePicker.setMinute(past.get(Calendar.MINUTE));
        main.startBtn.performClick();
        // Two to three minutes short of a day (the seconds are dropped), in milliseconds.
        assertTrue(main.totalTime > (24 * 60 - 3) * 60000L && main.totalTime <= (24 * 60 - 2) * 60000L);
    }

    private static void touch(SeekArc arc, int action, int position) {
        // Each position is 12 degrees, so 0 to 29 cover one turn, with 0 at the top and positions
        // growing clockwise, as SeekArc measures them; position 10 is 120 degrees, below and right
        // of the centre.
        double angle = Math.toRadians(position * 12);
        // SeekArc uses only the angle of the touch around the centre, so any radius away from the
        // centre gives the same position.
        float radius = arc.getWidth() / 3f;
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                (float) (arc.getWidth() / 2f + radius * Math.sin(angle)),
                (float) (arc.getHeight() / 2f - radius * Math.cos(angle)), 0);
        // Dispatching goes through the view's normal path into onTouchEvent; recycle returns the
        // event to MotionEvent's pool.
        arc.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void drag(SeekArc arc, int... positions) {
        // Each position is its own ACTION_MOVE, so a jump such as 29 to 0 arrives as a single step
        // across the top.
        for (int p : positions) touch(arc, MotionEvent.ACTION_MOVE, p);
    }

    @Test
    public void sliderCountsRoundsBothWaysAndChangesTheArc() {
        Main main = open(TimerMethod.SET_BY_SLIDER);
        SeekArc arc = main.seekArc;
        assertEquals(View.VISIBLE, arc.getVisibility());
        assertEquals(View.INVISIBLE, main.minuteEditorLeft.getVisibility());
        int firstWidth = arc.getArcWidth();
        int firstProgressColor = arc.getProgressColor();

        touch(arc, MotionEvent.ACTION_DOWN, 10);
        drag(arc, 20, 28);
        assertEquals("28", main.timerView.getText().toString());
        // Moving 29, 0, 2 crosses the top forwards, so a round is added: 30 + 2 = 32, which is
        // also saved.
        drag(arc, 29, 0, 2);
        assertEquals("32", main.timerView.getText().toString());
        assertEquals(32L, prefs.getLong(app.getString(R.string.savedTimer), 0));
        // In the second round the track takes the progress width and the first round's progress
        // colour, and the progress arc gets a new colour, so the completed round shows beneath it.
        assertEquals(arc.getProgressWidth(), arc.getArcWidth());
        assertEquals(firstProgressColor, arc.getArcColor());
        assertNotEquals(firstProgressColor, arc.getProgressColor());

        // Crossing back from 1 to 29 removes the round, giving 27, and the first round's width and
        // colour return.
        drag(arc, 1, 29, 27);
        assertEquals("27", main.timerView.getText().toString());
        assertEquals(firstWidth, arc.getArcWidth());
        assertEquals(firstProgressColor, arc.getProgressColor());
        // Back below the first round's top the count stays at 0.
        drag(arc, 29, 2, 28);
        assertEquals("28", main.timerView.getText().toString());
        // Releasing the finger sets totalTime to the minutes shown, 28 here.
        touch(arc, MotionEvent.ACTION_UP, 28);
        assertEquals(28L, main.totalTime);
    }

    @Test
    public void sliderRestoresAPositionNearTheTopWithItsRounds() {
        Main main = open(TimerMethod.SET_BY_SLIDER);
        // Two rounds plus position 28 give 2 × 30 + 28 = 88, which is shown and taken as
        // totalTime.
        new SeekArcListener(main.timerView, main.seekArc, main).setPositionWithRounds(2, 28);
        assertEquals("88", main.timerView.getText().toString());
        assertEquals(88L, main.totalTime);
    }

    @Test
    public void timerMethodFallsBackToMinutesAndIgnoresUnknownValues() {
        // With nothing stored the minutes method counts as chosen, while an unknown stored value
        // matches none of the three methods.
        assertTrue(TimerMethod.isByMinutes(app));
        prefs.edit().putString(TimerMethod.TIMER_SET_METHOD, "SOMETHING_ELSE").apply();
        assertFalse(TimerMethod.isByMinutes(app));
        assertFalse(TimerMethod.isByTime(app));
        assertFalse(TimerMethod.isBySlider(app));
    }
}
