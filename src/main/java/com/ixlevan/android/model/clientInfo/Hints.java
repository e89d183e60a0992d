/*
 * Carries two optional hint nodes, one for an app version upgrade and one for trial state, through
 * plain getters and setters; either stays null until it is set.
 */
package com.ixlevan.android.model.clientInfo;

import com.ixlevan.android.model.AbstractModel;

public class Hints extends AbstractModel {
    private HintNode appVersionUpgrade;

    private HintNode trialState;

    public HintNode getAppVersionUpgrade() {
        return appVersionUpgrade;
    }

    public void setAppVersionUpgrade(HintNode appVersionUpgrade) {
        this.appVersionUpgrade = appVersionUpgrade;
    }

    public HintNode getTrialState() {
        return trialState;
    }

    public void setTrialState(HintNode trialState) {
        this.trialState = trialState;
    }


}
