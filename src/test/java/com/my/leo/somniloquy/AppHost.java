/*
 * Base for the app tests. Before each test it mounts external storage, grants both permissions,
 * installs a fake microphone and launches SleepMain from the launch intent. After each test it
 * clears the static run flags and waits for recording threads to end. The microphone answers each
 * AudioRecord read with the next amplitude given to feed, then with level, putting that amplitude
 * in every sample of the buffer. Two clocks are in play: idle moves the main looper's fake time,
 * while pause and waitFor spend real time so background threads can run.
 */
package com.my.leo.somniloquy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Launches SleepMain as the launcher does, with storage mounted and both permissions granted, and
 * feeds the app's AudioRecord from a paced microphone: first what feed gives, then the level.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	/**
	 * Amplitude for every read once the script is used up; volatile because the recorder thread
	 * reads it.
	 */
	static volatile int level;
	static volatile int[] script = {};
	/**
	 * Index of the next read into script; feed sets it back to 0.
	 */
	static final AtomicInteger reads = new AtomicInteger();
	Application app;
	ActivityController<SleepMain> launched;
	SleepMain main;

	@Before
	public void launch() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		level = 0;
		feed();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				// Reads the script once into a local, so a concurrent feed cannot swap arrays
				// between the length check and the index.
				int[] s = script;
				int read = reads.getAndIncrement();
				// After feed(10000), read 0 gives 10000 and every later read gives level.
				int amp = read < s.length ? s[read] : level;
				// Writes each 16-bit sample little-endian, so 10000 becomes the bytes 0x10 then
				// 0x27; the i + 1 bound leaves a trailing odd byte untouched.
				for (int i = offset; i + 1 < offset + size; i += 2) {
					data[i] = (byte) amp;
					data[i + 1] = (byte) (amp >> 8);
				}
				// Paces reads 5 ms apart in real time so the reading thread does not spin.
				pause(5);
				return size;
			}
		});
		launched = Robolectric.buildActivity(SleepMain.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		main = launched.setup().get();
	}

	@After
	public void stopAll() throws InterruptedException {
		// Clearing these flags and removing RTC_Task lets the service's threads and repeating task
		// end before the next test.
		ForegroundService.isShowDB = false;
		ForegroundService.isRecording = false;
		ForegroundService.isRecordPend = false;
		ForegroundService.RTC_Handler.removeCallbacks(ForegroundService.RTC_Task);
		PlayAudio.m_keep_running = false;
		joinRecordThreads();
	}

	/** The next reads of the microphone give these amplitudes, one a read. */
	static void feed(int... amplitudes) {
		// Emptying the script before zeroing the counter keeps a read in between from getting
		// entry 0 of the old script.
		script = new int[0];
		reads.set(0);
		script = amplitudes;
	}

	/**
	 * Waits up to 10 s for each live RecordThread; a thread still running after that is passed
	 * over.
	 */
	static void joinRecordThreads() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof SleepMain.RecordThread)
				t.join(10000);
	}

	/**
	 * Runs the main-looper tasks that fall due within the next ms of fake time; idle(0) runs only
	 * those already due.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Rethrown unchecked so pause fits inside the audio callbacks and lambdas.
			throw new RuntimeException(e);
		}
	}

	/** Waits in real time, running the main looper, until the condition holds. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			pause(10);
			// Each round sleeps 10 ms of real time, then runs whatever the background threads
			// posted, without moving the fake clock.
			idle(0);
		}
	}

	static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// performClick runs the listener even on a disabled view, so this assert is what makes a
		// click on a disabled button fail.
		assertTrue(view.isEnabled());
		view.performClick();
	}

	static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Checks that the activity opened the given screen without animation, and starts it. */
	static <T extends Activity> T follow(Activity from, Class<T> screen) {
		// Takes the intent off the shadow's queue, so each follow checks the next activity that
		// was started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The flag is masked out so other flags on the intent are allowed.
		assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, intent.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static int drawableId(android.graphics.drawable.Drawable drawable) {
		// Resource id the drawable was inflated from, so tests can tell button images apart.
		return shadowOf(drawable).getCreatedFromResId();
	}
}
