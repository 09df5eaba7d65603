/*
 * Tests SleepMain itself: the record folder and default threshold on launch, the permission
 * request and restart, surviving a rotation, the timing and readings of the level meter, and the
 * threshold buttons.
 */
package com.my.leo.somniloquy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class SleepMainTest extends AppHost {
	private String threshold() {
		return ((TextView) main.findViewById(R.id.dbtext)).getText().toString();
	}

	@Test
	public void startsFromLauncherWithRecordFolderAndThreshold() {
		// The SleepRecord folder is created on external storage, and File_Path ends with a slash.
		File folder = new File(Environment.getExternalStorageDirectory(), "SleepRecord");
		assertTrue(folder.isDirectory());
		assertEquals(folder.getAbsolutePath() + "/", ForegroundService.File_Path);
		assertEquals("52dB", threshold());
	}

	@Test
	public void asksForBothPermissionsAndRestartsWhenGranted() {
		String[] both = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// With both permissions denied, a new SleepMain asks for both at once; after a granted
		// result it is replaced by a new instance.
		shadowOf(app).denyPermissions(both);
		ActivityController<SleepMain> asking = Robolectric.buildActivity(SleepMain.class, launched.getIntent()).setup();
		SleepMain first = asking.get();
		ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
		assertArrayEquals(both, request.requestedPermissions);
		shadowOf(app).grantPermissions(both);
		first.onRequestPermissionsResult(request.requestCode, both,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		idle(0);
		assertNotSame(first, asking.get());
	}

	@Test
	public void buttonsStillWorkAfterTheScreenTurns() {
		// The activity handles the landscape change itself: the same instance is kept and its
		// buttons stay wired.
		RuntimeEnvironment.setQualifiers("land");
		launched.configurationChange();
		assertSame(main, launched.get());
		click(main, R.id.mUpBut);
		assertEquals("55dB", threshold());
	}

	@Test
	public void levelMeterStartsOneSecondAfterResume() {
		// The meter starts between 800 and 1000 ms after resume; amplitude 10000 reads as 80 dB in
		// both the view and the text.
		level = 10000;
		idle(800);
		assertFalse(ForegroundService.isShowDB);
		idle(200);
		assertTrue(ForegroundService.isShowDB);
		waitFor(() -> MyViewDB.DBLevel[0] == 80f);
		assertEquals(80f, MyViewDB.DBLevel[1], 0f);
		assertEquals("80.0dB", SleepMain.dB_Str);
		level = 0;
		// At amplitude 0 the text shows 3.0dB.
		waitFor(() -> "3.0dB".equals(SleepMain.dB_Str));
	}

	@Test
	public void thresholdMovesByThreeWithinRangeOnlyWhileIdle() {
		// The threshold moves in steps of 3: 21 Ups from 52 reach 96 and stop there, and 40 Downs
		// reach 0.
		click(main, R.id.mUpBut);
		assertEquals("55dB", threshold());
		for (int i = 0; i < 20; i++)
			click(main, R.id.mUpBut);
		assertEquals(96, AudioSettings.dblevel);
		assertEquals("96dB", threshold());
		for (int i = 0; i < 40; i++)
			click(main, R.id.mDnBut);
		assertEquals("0dB", threshold());
		click(main, R.id.mUpBut);
		idle(1000);
		click(main, R.id.mStart);
		// During the countdown Up and Down are ignored, so the threshold stays at 3.
		click(main, R.id.mUpBut);
		click(main, R.id.mDnBut);
		assertEquals("3dB", threshold());
		assertEquals(3, AudioSettings.dblevel);
	}
}
