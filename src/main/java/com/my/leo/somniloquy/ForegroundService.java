/*
 * Runs a once-per-second ticker in static state shared with SleepMain. While a start is pending,
 * it counts down and then launches recording; while recording, it counts elapsed time and stops at
 * the limit chosen in AudioSettings. Once posted, RTC_Task reposts itself every 1000 ms on
 * RTC_Handler, and it calls into mSleepMain, which setThis must set before a start or stop is
 * reached. The Service part shows a foreground notification on ACTION_FOREGROUND, only below
 * Android O. It removes the notification on ACTION_BACKGROUND or on destroy, using
 * startForeground/stopForeground found by reflection, or the NotificationManager when they are
 * absent.
 */
package com.my.leo.somniloquy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class ForegroundService extends Service {
	// for the service
	static final String ACTION_FOREGROUND = "com.audio.my.apis.FOREGROUND";
	static final String ACTION_BACKGROUND = "com.audio.my.apis.BACKGROUND";
	// Minutes and seconds left before a pending recording starts. RTC_Task counts them down while
	// isRecordPend is set.
	static int Down_CountM;
	static int Down_CountS;
	static SleepMain mSleepMain;

	// Elapsed recording time. It advances once per tick and is formatted into time_str by
	// Time_Hex_To_Str.
	static int rtc_hh = 0, rtc_mm = 0, rtc_ss = 0;
	// isRecordPend is checked before isRecording, so each tick runs either the countdown or the
	// elapsed-time branch, never both.
	static boolean isRecording = false, isShowDB = false, isRecordPend = false;
	static String File_Path = "";
	static String donw_ConStr = "88:88";

	static Handler RTC_Handler = new Handler();
	static String time_str = "00:00:00";

	static Runnable RTC_Task = new Runnable() {
		public void run() {
			if (isRecordPend) {
				// When the countdown reaches zero, the clock is reset, the level graph is cleared
				// and a RecordThread is started on the registered SleepMain instance.
				if (Down_CountS <= 0 && Down_CountM <= 0) {
					isRecordPend = false;
					rtc_ss = 0;
					rtc_mm = 0;
					rtc_hh = 0;

					isRecordPend = false;
					// A fresh zero-filled array of ARRAY_SIZE, so the level graph starts empty.
					MyViewDB.DBLevel = new float[MyViewDB.ARRAY_SIZE];
					MyViewDB.Voice_Redrawer = true;
					SleepMain.record_faile = false;
					isShowDB = true;

					SleepMain.smoothRec_Cnt = 0;
					isRecording = true;
					mSleepMain.new RecordThread().start();
				} else {
					// Seconds borrow from minutes, for example 3:00 becomes 2:59.
					Down_CountS--;
					if (Down_CountS < 0) {
						if (Down_CountM > 0) {
							Down_CountM--;
							Down_CountS = 59;
						} else
							Down_CountS = 0;
					}
					if (Down_CountM <= 0) {
						// The level display is stopped when the countdown reads 00:02.
						if (Down_CountS == 2) {
							mSleepMain.Stop_ShowDB();
						}
					}

					isRecordPend = true;

					String MM;
					if (Down_CountM < 10)
						MM = "0" + Down_CountM;
					else
						MM = Down_CountM + "";

					String SS;
					if (Down_CountS < 10)
						SS = "0" + Down_CountS;
					else
						SS = Down_CountS + "";

					// Zero-padded, for example 5 minutes and 7 seconds gives "05:07".
					donw_ConStr = MM + ":" + SS;
					Log.i("donw_ConStr", "Conter=" + donw_ConStr);
				}
			} else if (isRecording) {
				// Seconds carry into minutes and hours. After 23:59:59 all three wrap to 00:00:00.
				rtc_ss++;
				if (rtc_ss >= 60) {
					rtc_ss = 0;
					rtc_mm++;
					if (rtc_mm >= 60) {
						rtc_mm = 0;
						rtc_hh++;
						if (rtc_hh >= 24) {
							rtc_ss = 0;
							rtc_mm = 0;
							rtc_hh = 0;
						}
					}
				}

				Time_Hex_To_Str();

				// The flag is cleared before stopping, so a single failure causes one
				// Stop_AudioCall.
				if (SleepMain.record_faile) {
					SleepMain.record_faile = false;
					mSleepMain.Stop_AudioCall();
				}

				// For setting stop time
				if (AudioSettings.set_stop_time < 6 && isRecording) {
					if (AudioSettings.set_stop_time == 0) {
						if (rtc_hh >= 1)
							mSleepMain.Stop_AudioCall();
					} else if (AudioSettings.set_stop_time == 1) {
						if (rtc_hh >= 2)
							mSleepMain.Stop_AudioCall();
					} else if (AudioSettings.set_stop_time == 2) {
						if (rtc_hh >= 3)
							mSleepMain.Stop_AudioCall();
					} else if (AudioSettings.set_stop_time == 3) {
						if (rtc_hh >= 4)
							mSleepMain.Stop_AudioCall();
					} else if (AudioSettings.set_stop_time == 4) {
						if (rtc_hh >= 6)
							mSleepMain.Stop_AudioCall();
					} else if (AudioSettings.set_stop_time == 5) {
						if (rtc_hh >= 8)
							mSleepMain.Stop_AudioCall();
					}
				}// End of setting stop time
			}// End of record pause

			// Reposted on every run, whatever the state, so the ticker runs until its callbacks
			// are removed.
			RTC_Handler.postDelayed(RTC_Task, 1000);
		}
	};

	// **********************************************
	private NotificationManager mNM;
	// Null when the reflective lookup fails. The compat methods then fall back to the
	// NotificationManager.
	private Method mStartForeground;
	private Method mStopForeground;
	@SuppressWarnings("rawtypes")
	private static final Class[] mStartForegroundSignature = {int.class,
			Notification.class};
	@SuppressWarnings("rawtypes")
	private static final Class[] mStopForegroundSignature = {boolean.class};

	// Argument arrays are reused across calls instead of being built for each invoke.
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	void startForegroundCompat(int id, Notification notification) {
		// If we have the new startForeground API, then use it.
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			try {
				mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (InvocationTargetException e) {
				Log.w("ApiDemos", "Unable to invoke startForeground", e);
			} catch (IllegalAccessException e) {
				Log.w("ApiDemos", "Unable to invoke startForeground", e);
			}
			// Returns even when invoke threw, so a failed call does not fall back to notify.
			return;
		}

		// Fall back on the old API.
		mNM.notify(id, notification);
	}

	void stopForegroundCompat(int id) {
		// If we have the new stopForeground API, then use it.
		if (mStopForeground != null) {
			// Passing true also removes the notification.
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (InvocationTargetException e) {
				Log.w("ApiDemos", "Unable to invoke stopForeground", e);
			} catch (IllegalAccessException e) {
				Log.w("ApiDemos", "Unable to invoke stopForeground", e);
			}
			return;
		}

		// Fall back on the old API.
		mNM.cancel(id);
	}

	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		try {
			// getMethod looks up public methods, including those Service inherits.
			mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",
					mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			mStartForeground = mStopForeground = null;
		}
	}

	@Override
	public void onDestroy() {
		stopForegroundCompat(R.string.foreground_service_started);
	}

	// Start entry point for older platforms
	@Override
	public void onStart(Intent intent, int startId) {
		// Commands from a null intent are skipped, and any exception thrown by handleCommand is
		// swallowed.
		if (null != intent) {
			try {
				handleCommand(intent);
			} catch (Exception e) {
			}
		}
	}

	// Start entry point for Android 2.0~
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			try {
				handleCommand(intent);
			} catch (Exception e) {
			}
		}
		// START_STICKY asks the system to restart the service after it is killed, with a null
		// intent.
		return START_STICKY;
	}

	void handleCommand(Intent intent) {
		if (ACTION_FOREGROUND.equals(intent.getAction())) {
			// From Android O on, this action posts no notification.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
				setNotiType(R.drawable.sleepsmall, getText(
						R.string.foreground_service_started).toString());
		} else if (ACTION_BACKGROUND.equals(intent.getAction())) {
			stopForegroundCompat(R.string.foreground_service_started);
		}
	}

	@SuppressWarnings("deprecation")
	private void setNotiType(int iconId, String text) {
		// The notification's icon, title and text all come from resources.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.sleepsmall)

				.setContentTitle(getText(R.string.title_activity_record_main)).setContentText(
						getText(R.string.foreground_service_started));

		// Creates an intent for activity
		Intent resultIntent = new Intent(this, SleepMain.class);

		// The stack builder object will contain an artificial back stack for
		// the started Activity.
		// This ensures that navigating backward from the Activity leads out of
		// your application to the Home screen.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(SleepMain.class);

		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		// FLAG_UPDATE_CURRENT updates an existing matching PendingIntent instead of creating
		// another.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		// The id is the same string resource id that stopForegroundCompat cancels with, so start
		// and stop act on the same notification.
		startForegroundCompat(R.string.foreground_service_started, mBuilder.build());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// Create RTC time string ------------------------------
	static void Time_Hex_To_Str() {
		// hour
		if (rtc_hh < 10) {
			// Each part is padded to two digits, for example 1, 5 and 9 give "01:05:09".
			time_str = "0" + rtc_hh + ":";
		} else
			time_str = rtc_hh + ":";

		// minutes
		if (rtc_mm < 10) {
			time_str += "0" + rtc_mm + ":";
		} else
			time_str += rtc_mm + ":";

		// seconds
		if (rtc_ss < 10) {
			time_str += "0" + rtc_ss;
		} else
			time_str += "" + rtc_ss;
	}

	// RTC_Task calls this instance to start and stop recording, so it has to be set before either
	// happens.
	public static void setThis(SleepMain sleepMain) {
		mSleepMain = sleepMain;
	}
}
