/*
 * Tests the settings screen opened from SleepMain: the six stop-time buttons, the countdown-minute
 * stepper with its long-press repeat, and saving to the set_buff preferences, which a fresh
 * SleepMain reads back.
 */
package com.my.leo.somniloquy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AudioSettingsTest extends AppHost {
	private AudioSettings openSettings() {
		// The Set button finishes SleepMain and starts AudioSettings without animation.
		click(main, R.id.mSetBut);
		assertTrue(main.isFinishing());
		return follow(main, AudioSettings.class);
	}

	private SharedPreferences saved() {
		return app.getSharedPreferences("set_buff", 0);
	}

	private static String minutes(AudioSettings settings) {
		return ((TextView) settings.findViewById(R.id.dncnttext)).getText().toString();
	}

	@Test
	public void stopTimeButtonsChooseHighlightAndSaveSlot() {
		AudioSettings settings = openSettings();
		// The buttons are listed in slot order, so index 4 is slot 4; when the screen opens only
		// slot 0 is green.
		int[] buttons = {R.id.output_but1, R.id.output_but11, R.id.output_but12, R.id.output_but2, R.id.output_but21, R.id.output_but22};
		assertEquals(R.drawable.light_green_but, drawableId(settings.findViewById(buttons[0]).getBackground()));
		click(settings, buttons[4]);
		assertEquals(4, AudioSettings.set_stop_time);
		assertEquals(4, saved().getInt("set_stop_time", -1));
		for (int i = 0; i < buttons.length; i++)
			assertEquals(i == 4 ? R.drawable.light_green_but : R.drawable.light_white_but,
					drawableId(settings.findViewById(buttons[i]).getBackground()));
	}

	@Test
	public void countdownMinutesStepWrapAndRepeatOnLongPress() {
		AudioSettings settings = openSettings();
		assertEquals("0 Minu", minutes(settings));
		// Down from 0 wraps to 59, and Up from 59 wraps back to 0.
		click(settings, R.id.mDnBut);
		assertEquals("59 Minu", minutes(settings));
		click(settings, R.id.mUpBut);
		assertEquals("0 Minu", minutes(settings));
		click(settings, R.id.mUpBut);
		assertEquals(1, AudioSettings.dn_counter);

		View up = settings.findViewById(R.id.mUpBut);
		// The pressed state is set by hand because the test expects the repeat to stop once it is
		// cleared. A long press steps once at once (1 to 2), again at 500 ms, then every 100 ms.
		up.setPressed(true);
		up.performLongClick();
		assertEquals("2 Minu", minutes(settings));
		// 499 ms then 1 ms pins the first repeat to exactly 500 ms.
		idle(499);
		assertEquals("2 Minu", minutes(settings));
		idle(1);
		assertEquals("3 Minu", minutes(settings));
		idle(100);
		assertEquals("4 Minu", minutes(settings));
		idle(100);
		assertEquals("5 Minu", minutes(settings));
		up.setPressed(false);
		idle(100);
		// Read 100 ms after release, since a step due then may still land; after that the value
		// must hold.
		String released = minutes(settings);
		idle(1000);
		assertEquals(released, minutes(settings));
	}

	@Test
	public void backSavesAndSleepMainReadsSettingsBack() {
		assertEquals(0, AudioSettings.set_stop_time);
		assertEquals(0, AudioSettings.dn_counter);
		assertEquals(52, AudioSettings.dblevel);
		// SleepMain's Up moves the threshold from 52 to 55; output_but22 is slot 5, and two Ups
		// give 2 minutes.
		click(main, R.id.mUpBut);
		AudioSettings settings = openSettings();
		click(settings, R.id.output_but22);
		click(settings, R.id.mUpBut);
		click(settings, R.id.mUpBut);
		pressBack(settings);
		assertTrue(settings.isFinishing());
		follow(settings, SleepMain.class);
		assertEquals(2, saved().getInt("dn_counter", -1));

		// Zeroing the statics first proves that the new SleepMain loads all three from the
		// preferences.
		AudioSettings.set_stop_time = 0;
		AudioSettings.dn_counter = 0;
		AudioSettings.dblevel = 0;
		SleepMain again = Robolectric.buildActivity(SleepMain.class).setup().get();
		assertEquals(5, AudioSettings.set_stop_time);
		assertEquals(2, AudioSettings.dn_counter);
		assertEquals(55, AudioSettings.dblevel);
		assertEquals("55dB", ((TextView) again.findViewById(R.id.dbtext)).getText().toString());
	}
}
