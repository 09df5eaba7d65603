/*
 * Sets up mounted storage and both permissions itself rather than through AppHost. It advances the
 * fake main-looper clock and real time together, so the meter's thread and the updates it posts
 * both progress. It then walks the view tree and draws the decor view into a bitmap, and native
 * graphics mode gives that bitmap real pixels.
 */
package com.my.leo.somniloquy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: Robolectric, as the app's host, launches SleepMain the way the launcher does, lets the
 * level meter run, prints the texts on the screen and writes target/sleepmain.png.
 * Run: mvn test -Dtest=SleepMainStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SleepMainStart {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SleepMain main = Robolectric.buildActivity(SleepMain.class, launch).setup().get();
		// 30 rounds of 100 ms fake time and 100 ms real time: three seconds of each.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}

		View root = main.getWindow().getDecorView();
		print(root);
		System.out.println("level meter: " + SleepMain.dB_Str);
		// Sized to the laid-out decor view.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File png = new File("target/sleepmain.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to " + png.getAbsolutePath());
		// With no @After here, the meter flag is cleared by hand so its thread can end.
		ForegroundService.isShowDB = false;
	}

	/**
	 * Walks the tree depth-first and prints only the TextViews that are currently shown.
	 */
	private static void print(View view) {
		if (view instanceof TextView && view.isShown())
			System.out.println("text: " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
