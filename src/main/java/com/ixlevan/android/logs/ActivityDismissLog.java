/*
 * Holds how an activity was dismissed and, when the activity finishes, reports that as a "Go Back
 * to Last Screen" analytics event with an Action parameter. The type defaults to SLIDE_DOWN, so
 * "Slide" is reported unless it is set. IGNORE maps to no value, so no event is sent.
 */
package com.ixlevan.android.logs;

import com.ixlevan.android.statistics.FlurryTypes;

public class ActivityDismissLog {

    public enum ActionType {
        BACK, // general back
        HARDWARE_BACK, // hardware back
        SLIDE_DOWN, // slide back
        IGNORE
    }

    private ActionType mActionType = ActionType.SLIDE_DOWN;

    public void setActionType(ActionType actType) {
        this.mActionType = actType;
    }

    public void onActivityFinish() {
        String parameterValue = null;
        switch (mActionType) {
            case BACK:
                parameterValue = "Click Back";
                break;
            case HARDWARE_BACK:
                parameterValue = "Click Hardware Back";
                break;
            case SLIDE_DOWN:
                parameterValue = "Slide";
                break;
        }

        // Only IGNORE leaves the value null, which suppresses the event.
        if (parameterValue != null) {
            FlurryTypes.onEventWithOneParam("Go Back to Last Screen", "Action",
                    parameterValue);
        }
    }

}
