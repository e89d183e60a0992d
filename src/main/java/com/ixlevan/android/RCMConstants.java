/*
 * Holds NumericVersion thresholds that other code compares versions against, plus screen metrics
 * defaulting to 480 by 800 at density 1.0.
 */
package com.ixlevan.android;

import com.ixlevan.android.utils.NumericVersion;

public final class RCMConstants {
    public final static NumericVersion MIN_VERSION_FOR_JUDGE_FAXTER_BY_SERVICE_INFO = new  NumericVersion( 6,6,0,0);
    public final static NumericVersion MIN_VERSION_FOR_I18N = new  NumericVersion(6,6,0,0);
    public final static NumericVersion MIN_VERSION_FOR_VOIP_BLOCKING = new  NumericVersion( 7,1,0,0);
    /**
     * Non-final, so any code can reassign these; the values here only apply until that happens.
     */
    public static int screenWidth = 480;
    public static int screenHeight = 800;
    public static float density = 1.0f;
    
    public static final NumericVersion WHATS_NEW_MINIMAL_POD = new NumericVersion(6, 0, 1, 0);
    public static final NumericVersion FAX_SENDING_WITHOUT_ATTACHMENTS_MINIMAL_POD = new NumericVersion(6, 2, 0, 0);
}
