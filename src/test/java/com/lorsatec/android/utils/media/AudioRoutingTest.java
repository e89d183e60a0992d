/*
 * Each case builds the class under test inside Robolectric and delivers platform broadcasts,
 * sensor events or touches through the shadows. It then drains the main looper so that receivers
 * and delayed posts run before AudioManager, settings or view state is asserted. Fake time is
 * advanced with idleFor instead of sleeping, so the Bluetooth settling delay runs at once. setUp
 * takes the Application and AudioManager fresh for each test. Every test that starts audio ends
 * with destroy, which is expected to restore the normal mode and turn the speaker off.
 */
package com.lorsatec.android.utils.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixlevan.android.utils.ui.widget.ScreenLockerLayout;
import com.ixlevan.android.voip.ProximityUtils;
import com.lorsatec.android.utils.wifi.WiFiWatcher;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Where a VoIP call's sound goes, as the media classes decide it from the platform's broadcasts:
 * a Bluetooth headset, a wired headset, the speaker; the proximity sensor locks the call screen;
 * Wi-Fi is kept awake while the app watches it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRoutingTest {

    /**
     * Taken fresh by setUp for each test. The AudioManager is the shadowed system service whose
     * mode, speaker and SCO flags the media classes change and the assertions read.
     */
    private Application app;
    private AudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Registered receivers run on the main looper, so sending alone would leave them unrun; idle()
     * delivers the broadcast before the caller asserts.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The "state" extra of ACTION_HEADSET_PLUG is 1 for plugged and 0 for unplugged, as the
     * platform defines it.
     */
    private void headset(int state) {
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
    }

    @Test
    public void bluetoothHeadsetTakesTheCallAudioWhenItConnectsAndGivesItBackWhenItGoes() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        RCMediaManager media = new RCMediaManager();
        // After startAudio the mode is MODE_IN_COMMUNICATION and computeAudioRoute gives 0. Later,
        // 2 is expected together with SCO on and isBluetooth().
        media.startAudio(3, true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(0, media.computeAudioRoute());

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // This device has no Bluetooth class set, unlike those in the next test, and it is still
        // expected to take the audio.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The route moves to the headset once the link has settled (7 s).
        assertFalse(audio.isBluetoothScoOn());
        // Advancing fake time runs the delayed switch without a real wait. The check just above
        // shows that nothing changes before the delay ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(audio.isBluetoothScoOn());
        assertEquals(2, media.computeAudioRoute());
        assertTrue(media.getAudioState().isBluetooth());

        // The speaker toggled from the headset, then back: the headset route is left for internal.
        media.toggleSpeaker();
        assertTrue(audio.isSpeakerphoneOn());
        assertFalse(audio.isBluetoothScoOn());
        // Toggling back restores route 2, so moving to the speaker did not make the manager forget
        // the connected headset.
        media.toggleBluetooth();
        assertEquals(2, media.computeAudioRoute());

        // The disconnect takes effect at once, with no settling delay: SCO and the speaker are
        // both off right after the broadcast, and the audio state no longer shows Bluetooth
        // enabled.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertFalse(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(media.getAudioState().isBluetoothEnabled());

        media.destroy();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void aBluetoothKeyboardComingAndGoingLeavesTheCallAudioWhereItIs() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        RCMediaManager media = new RCMediaManager();
        media.startAudio(3, true);
        BluetoothDevice keyboard = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        // BluetoothClass has no public constructor, so ReflectionHelpers builds one from the raw
        // device-class constant. The keyboard and the headset differ only in this value and their
        // address.
        shadowOf(keyboard).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.PERIPHERAL_KEYBOARD)));
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)));

        // A keyboard is no headset: the call stays on the phone.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, keyboard));
        // Even after the full settling time the keyboard does not start SCO, so the device class
        // is checked before audio is routed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(0, media.computeAudioRoute());

        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(2, media.computeAudioRoute());
        // The keyboard going leaves the call on the headset.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, keyboard));
        // No time is advanced here: the keyboard's disconnect is expected to change nothing,
        // either at once or later.
        assertTrue(audio.isBluetoothScoOn());
        assertEquals(2, media.computeAudioRoute());

        media.destroy();
    }

    @Test
    public void wiredHeadsetTakesTheSpeakerOffAndRefusesItUntilUnplugged() {
        RCMediaManager media = new RCMediaManager();
        // Out of a call the headset changes nothing.
        headset(1);
        // routeSpeaker before startAudio is expected to leave the speaker off.
        media.routeSpeaker();
        assertFalse(audio.isSpeakerphoneOn());
        // Unplugged again, so the call below starts with no headset.
        headset(0);

        media.startAudio(3, true);
        media.routeSpeaker();
        assertTrue(audio.isSpeakerphoneOn());
        headset(1);
        // Plugging in mid-call turns the speaker off through the broadcast alone, with no call on
        // the manager.
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(media.getAudioState().isHeadset());
        assertFalse(media.getAudioState().isSpeakerEnabled());
        // While the headset is in, both toggleSpeaker and routeSpeaker are expected to be refused.
        media.toggleSpeaker();
        media.routeSpeaker();
        assertFalse(audio.isSpeakerphoneOn());

        headset(0);
        // Unplugging brings the route back to 0 and makes the speaker selectable again; turning it
        // on still takes the toggle.
        assertEquals(0, media.computeAudioRoute());
        assertTrue(media.getAudioState().isSpeakerEnabled());
        media.toggleSpeaker();
        assertTrue(audio.isSpeakerphoneOn());
        // destroy turns the speaker off as well as leaving the communication mode.
        media.destroy();
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void proximitySensorLocksTheScreenWhenNearAndUnlocksItWhenFar() {
        // The sensor is created through the shadow and added to the SensorManager shadow before
        // ProximityUtils is built, so ProximityUtils can find it.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensor).setMaximumRange(10f);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(sensor);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ProximityUtils proximity = new ProximityUtils(screen);
        ScreenLockerLayout locker = new ScreenLockerLayout(screen);
        // The locker is never attached to a window here; only its locked flag and visibility are
        // checked.
        proximity.setLockerLayout(locker);

        // A reading of 1 against a maximum range of 10 is expected to count as near and lock the
        // screen; the reading of 8 below counts as far.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{1f}).build());
        assertTrue(locker.isLocked());
        assertEquals(View.VISIBLE, locker.getVisibility());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{8f}).build());
        assertFalse(locker.isLocked());
        assertEquals(View.GONE, locker.getVisibility());

        proximity.destroy();
    }

    @Test
    public void theLockBarDraggedALittleSpringsBackWhenLetGo() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenLockerLayout locker = new ScreenLockerLayout(screen);
        screen.setContentView(locker);
        // Measured and laid out explicitly at 480 x 800, so the slider and bar have real positions
        // before any touch is sent.
        locker.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        locker.layout(0, 0, 480, 800);
        // The test expects the locker's first child to be the slider and the slider's first child
        // to be the draggable bar; a change to that layout breaks these casts.
        ViewGroup slider = (ViewGroup) locker.getChildAt(0);
        View bar = slider.getChildAt(0);
        // Touches land on the bar's middle: half its drawable's intrinsic height below the
        // slider's top.
        int half = bar.getBackground().getIntrinsicHeight() / 2;
        assertEquals(0, bar.getTop());

        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // Down at the bar's middle, a move 30 px lower, and up at that same point; all three
        // events share one timestamp.
        int[] ys = {slider.getTop() + half, slider.getTop() + half + 30, slider.getTop() + half + 30};
        for (int i = 0; i < 3; i++) {
            MotionEvent ev = MotionEvent.obtain(now, now, actions[i], 240, ys[i], 0);
            locker.dispatchTouchEvent(ev);
            ev.recycle();
            // After the move the bar follows the finger by exactly 30 px. After the up it is back
            // at 0, because a 30 px drag is short enough to spring back.
            if (i == 1) {
                assertEquals(30, bar.getTop());
            }
        }
        assertEquals(0, bar.getTop());
    }

    @Test
    public void wifiIsKeptAwakeWhileWatchedOnWifiAndItsPolicyIsGivenBack() {
        // Starts from the default sleep policy so the mobile-network case can show it left
        // untouched.
        Settings.System.putInt(app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
                Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        WiFiWatcher watcher = new WiFiWatcher(app);
        // On a mobile network nothing is forced.
        watcher.startWatching();
        assertEquals(Settings.System.WIFI_SLEEP_POLICY_DEFAULT, policy());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A second startWatching, now on Wi-Fi, is the call that sets the policy to NEVER.
        watcher.startWatching();
        assertEquals(Settings.System.WIFI_SLEEP_POLICY_NEVER, policy());
        // A change made meanwhile is undone, and remembered as the one to give back.
        Settings.System.putInt(app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
                Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED);
        // The settings observer runs on the main looper, which must be drained before the policy
        // is forced back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.System.WIFI_SLEEP_POLICY_NEVER, policy());

        // Gives back the value last set from outside, NEVER_WHILE_PLUGGED, not the DEFAULT that
        // was in place when watching began.
        watcher.stopWatching();
        assertEquals(Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED, policy());
    }

    private int policy() {
        // A missing setting reads as -1, which matches none of the policy constants.
        return Settings.System.getInt(app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, -1);
    }
}
