/*
 * Activity where the user picks one of three timer-setting methods, storing the choice through
 * SharedPrefSettingsManager and keeping one SparkButton checked to match. onCreate reads the
 * stored method before inflating the layout. assignViews then checks the button for that method,
 * and setEventListeners makes each settings row call toggleSetting. toggleSetting writes the new
 * method, updates chosenTimerMethod and unchecks the other buttons. The back button only finishes
 * the activity.
 */
package com.sybelio.sleeptimerallmedia.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import com.sybelio.sleeptimerallmedia.R;
import com.sybelio.sleeptimerallmedia.viewGroups.settingsViewGroup;
import com.varunest.sparkbutton.SparkButton;

import java.util.ArrayList;

import static com.sybelio.sleeptimerallmedia.statics.TimerMethod.SET_BY_MINUTES;
import static com.sybelio.sleeptimerallmedia.statics.TimerMethod.SET_BY_SLIDER;
import static com.sybelio.sleeptimerallmedia.statics.TimerMethod.SET_BY_TIME;
import static com.sybelio.sleeptimerallmedia.statics.TimerMethod.TIMER_SET_METHOD;

public class TimerSettings extends AppCompatActivity {

    private SharedPrefSettingsManager sharedPrefSettingsManager;
    private settingsViewGroup minutesSetting;
    private settingsViewGroup timeSetting;
    private settingsViewGroup circularSliderSetting;
    private SparkButton minutesSettingBtn;
    private SparkButton timeSettingBtn;
    private SparkButton circularSliderSettingBtn;
    /**
     * Holds the three method buttons, so toggleSetting can uncheck every button except the one
     * just chosen.
     */
    private ArrayList<SparkButton> btns;
    private ImageButton goBackBtn;
    /**
     * In-memory copy of the stored method; toggleSetting compares clicks against it, and
     * assignViews uses it to pick the initially checked button.
     */
    private String chosenTimerMethod;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Hide ActionBar
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.hide();
        }

        // Shared Preference
        sharedPrefSettingsManager = new SharedPrefSettingsManager(this);
        // Reads the stored method, passing SET_BY_MINUTES as the fallback for when nothing has
        // been saved yet.
        chosenTimerMethod = sharedPrefSettingsManager.getSetting(TIMER_SET_METHOD, SET_BY_MINUTES);

        // When the method is minutes it is written back, so the key holds an explicit value even
        // if it came from the fallback.
        if (chosenTimerMethod.equals(SET_BY_MINUTES)) {
            sharedPrefSettingsManager.updateSetting(TIMER_SET_METHOD, SET_BY_MINUTES);
        }

        // The layout must be inflated before assignViews, because findViewById only finds views
        // that already exist.
        setContentView(R.layout.activity_timer_settings);

        // assignViews runs after chosenTimerMethod is set because it checks a button based on it,
        // and the listeners need the view fields it fills.
        assignViews();
        setEventListeners();


    }

    private void assignViews() {
        minutesSetting = findViewById(R.id.minutesSetting);
        timeSetting = findViewById(R.id.timeSetting);
        circularSliderSetting = findViewById(R.id.circleSliderSetting);
        goBackBtn = findViewById(R.id.goBackBtn);

        // Save all Buttons into an ArrayList
        btns = new ArrayList<>();
        minutesSettingBtn = findViewById(R.id.setByMinutesBtn);
        timeSettingBtn = findViewById(R.id.setByTimeBtn);
        circularSliderSettingBtn = findViewById(R.id.setByCircleSliderBtn);
        btns.add(minutesSettingBtn);
        btns.add(timeSettingBtn);
        btns.add(circularSliderSettingBtn);

        //Set correct button based on sp
        if (chosenTimerMethod.equals(SET_BY_MINUTES)) {
            // A stored value that matches none of the three constants falls through every branch
            // and leaves all buttons unchecked.
            minutesSettingBtn.playAnimation();
            minutesSettingBtn.setChecked(true);
        } else if (chosenTimerMethod.equals(SET_BY_TIME)) {
            timeSettingBtn.playAnimation();
            timeSettingBtn.setChecked(true);
        } else if (chosenTimerMethod.equals(SET_BY_SLIDER)) {
            circularSliderSettingBtn.playAnimation();
            circularSliderSettingBtn.setChecked(true);
        }
    }

    private void setEventListeners() {
        // The whole row view group is the click target, not just the SparkButton; each row passes
        // its own constant and button.
        minutesSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSetting(SET_BY_MINUTES, minutesSettingBtn);
            }
        });

        timeSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSetting(SET_BY_TIME, timeSettingBtn);
            }
        });

        circularSliderSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSetting(SET_BY_SLIDER, circularSliderSettingBtn);
            }
        });

        goBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });


    }

    //---------------------- Listener Helper Methods -------------------------------//

    private void toggleSetting(String settingName, SparkButton btn) {
        // Clicking the row that is already chosen does nothing. With SET_BY_TIME stored, tapping
        // the minutes row writes SET_BY_MINUTES, animates and checks the minutes button, then
        // unchecks the time and slider buttons.
        if (!chosenTimerMethod.equals(settingName)) {
            sharedPrefSettingsManager.updateSetting(TIMER_SET_METHOD, settingName);
            chosenTimerMethod = settingName;
            btn.playAnimation();
            btn.setChecked(true);
            // Reset all other buttons
            for (SparkButton otherButton : btns) {
                // A reference comparison is enough here because btn is always one of the three
                // objects stored in btns.
                if (otherButton != btn) {
                    otherButton.setChecked(false);
                }
            }
        }
    }

    private void goBack() {
        // Nothing needs saving on exit, since each click already wrote its choice to preferences.
        finish();
    }

}
