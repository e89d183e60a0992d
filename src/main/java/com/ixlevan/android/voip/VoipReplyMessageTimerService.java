/*
 * Counts down 60 seconds for the reply screen. Each one-second tick broadcasts ACTION_TIME_CHANGED
 * with the whole seconds left and stores that value in a static field read through getLeftTime.
 * One second after the tick showing 1, a final broadcast of 0 is sent and the service stops
 * itself. An ACTION_SOTO_TIME_SERVICE broadcast stops it early. isCancel silences later ticks
 * after either stop, because the CountDownTimer is not cancelled.
 */
package com.ixlevan.android.voip;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;

import com.lorsatec.android.logging.MktLog;

public class VoipReplyMessageTimerService extends Service {

	private TimeCount mTimeCount;
	private StopServiceReceiver mStopServiceReceiver;

	private boolean isCancel = false;
	/**
	 * Static so the activity can read it without binding; reset to 60 on both create and destroy.
	 */
	public static long mLeftTime = 60;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		mLeftTime = 60;
		// 60000 ms total with 1000 ms ticks.
		mTimeCount = new TimeCount(60000, 1000);
		mTimeCount.start();

		mStopServiceReceiver = new StopServiceReceiver();
		IntentFilter filter = new IntentFilter(
				"com.android.action.ACTION_SOTO_TIME_SERVICE");
		registerReceiver(mStopServiceReceiver, filter);

		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		mLeftTime = 60;

		if (mStopServiceReceiver != null) {
			unregisterReceiver(mStopServiceReceiver);
			mStopServiceReceiver = null;
		}

		super.onDestroy();
	}

	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {

			if (!isCancel) {

				Intent intent = new Intent(
						"com.android.action.ACTION_TIME_CHANGED");

				// Integer division floors the remainder, e.g. 59400 ms gives 59.
				mLeftTime = millisUntilFinished / 1000;
				intent.putExtra(
						"voip_reply_message_left_time",
						mLeftTime);
				sendBroadcast(intent);

				// The same intent is reused, its extra overwritten with 0, for the final broadcast
				// before stopping.
				if (mLeftTime == 1) {
					intent.putExtra(
							"voip_reply_message_left_time",
							mLeftTime - 1);
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							sendBroadcast(intent);
							isCancel = true;
							stopSelf();
						}
					}, 1 * 1000);
				}
			}
		}
	}

	private class StopServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			MktLog.e("[RC]VoipReplyMessageActivity", "Stop service");
			isCancel = true;
			stopSelf();
		}

	}

	public static long getLeftTime() {
		return mLeftTime;
	}

}
