/*
 * Base for listeners of the device call state: the constructor registers for no events, enable
 * subscribes to call-state changes and disable stops them, while subclasses supply the callbacks.
 * stateAsString turns a state code into a readable name.
 */
package com.ixlevan.android.ringout;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

abstract class RingOutPhoneStateListener extends PhoneStateListener {
  private TelephonyManager mTelephonyManager;

  RingOutPhoneStateListener(Context context) {
    mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    mTelephonyManager.listen(this, LISTEN_NONE);
  }

  void enable() {
    mTelephonyManager.listen(this, LISTEN_CALL_STATE);
  }

  void disable() {
    mTelephonyManager.listen(this, LISTEN_NONE);
  }

  final String stateAsString(int state) {
    String s;
    switch (state) {
      case TelephonyManager.CALL_STATE_IDLE:
        s = "CALL_STATE_IDLE";
        break;
      case TelephonyManager.CALL_STATE_RINGING:
        s = "CALL_STATE_RINGING";
        break;
      case TelephonyManager.CALL_STATE_OFFHOOK:
        s = "CALL_STATE_OFFHOOK";
        break;
      default:
        // any other code, for example 5, gives "UNKNOWN (5)".
        s = "UNKNOWN (" + state + ")";
        break;
    }

    return s;
  }
}
