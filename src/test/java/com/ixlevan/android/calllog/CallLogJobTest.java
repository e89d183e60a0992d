package com.ixlevan.android.calllog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.eventdetail.CommonEventDetailActivity;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.rcfragments.CallLogsFragment;
import com.ixlevan.android.ringout.CallValidator;
import com.ixlevan.android.ringout.RingOutCall;
import com.ixlevan.android.utils.DeviceUtils;
import com.ringcentralapp.android.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The call log of the main screen: a colleague's missed call, made on the server replacement, is
 * listed, kept by the Missed filter, opened in its detail screen, starred as a favorite there, and
 * called back from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogJobTest {

    @Rule
    public final AppSession session = new AppSession();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aMissedCallIsListedFilteredOpenedStarredAndCalledBack() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        AppSession.missedCall("102", "secret102", "+16505550101");

        IxleVanMain main = session.signIn();
        CallLogsFragment log = (CallLogsFragment) session.openSection(IxleVanMain.MainActivities.Calllog);
        ListView list = log.getListView();
        AppSession.waitUntil("the synced call log", () -> labels(list).size() == 5);
        assertEquals(Arrays.asList("Carl Diaz", "Bob Stone", "Bob Stone", "Carl Diaz", "Dana Fox"), labels(list));

        log.getView().findViewById(R.id.title).performClick();
        AppSession.tapRow(findList(shadowOf(app).getLatestPopupWindow().getContentView()), 1);
        AppSession.waitUntil("the missed calls", () -> labels(list).size() == 3);
        assertEquals(Arrays.asList("Carl Diaz", "Bob Stone", "Dana Fox"), labels(list));

        View carl = list.getAdapter().getView(1, null, list);
        carl.findViewById(R.id.call_log_detail_item_icon).performClick();
        CommonEventDetailActivity detail = session.waitForStarted(CommonEventDetailActivity.class);
        assertEquals("Carl Diaz", ((TextView) detail.findViewById(R.id.event_detail_name)).getText().toString());
        detail.findViewById(R.id.event_detail_favorite).performClick();
        assertEquals(Arrays.asList("Carl Diaz"), AppSession.companyFavorites());

        // Calling back goes the way the settings choose: VoIP switched off there, a RingOut from this phone (its
        // number as the RingOut settings store it) to Carl's extension.
        RCMProviderHelper.setVoipSwitchedOn_UserVoip(app, false);
        DeviceUtils.setDeviceNumber(app, "+14155550111");
        AppSession.tapRow(list, 1);
        Intent validate = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CallValidator.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        CallValidator validator = Robolectric.buildActivity(CallValidator.class, validate).setup().get();
        Intent ringOut = shadowOf(validator).getNextStartedActivity();
        assertEquals(RingOutCall.class.getName(), ringOut.getComponent().getClassName());
        assertEquals("102", ringOut.getStringExtra("com.ringcentralapp.android.intent.extra.CALL_TO_NUMBER"));
        assertEquals("+14155550111", ringOut.getStringExtra("com.ringcentralapp.android.intent.extra.CALL_FROM_NUMBER"));
    }

    static List<String> labels(ListView list) {
        return AppSession.texts(list, R.id.call_log_list_item_label);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
