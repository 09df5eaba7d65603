/*
 * Shows a finish screen whose text comes from SleepMain.file_information and returns to SleepMain
 * when the user presses the Back key or the on-screen button. Either way it starts SleepMain with
 * no transition animation and then finishes itself. Its static set_stop_time, dn_counter and
 * dblevel are separate from the same-named fields in AudioSettings.
 */
package com.my.leo.somniloquy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class AudioFinish extends Activity {
	private Button BackBut;
	private TextView FinishText;

	static int set_stop_time;
	static int dn_counter = 0; // for setting stop time
	static int dblevel = 50;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.audiofinish);
		findViews();
		setListen();
		initialAll();
	}

	protected void onResume() {
		// The text is set in onResume rather than onCreate, so an instance that comes back to the
		// front shows the current file_information.
		FinishText.setText(SleepMain.file_information);
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back goes to SleepMain by an explicit start instead of the back stack, and
		// super.onKeyDown still runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(AudioFinish.this, SleepMain.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	// ***********************************************************************
	// Private Function Variable
	// ***********************************************************************

	private void setListen() {
		BackBut.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(AudioFinish.this, SleepMain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
			}
		});
	}

	private void initialAll() {
	}

	private void findViews() {
		BackBut = (Button) findViewById(R.id.finishBut);
		FinishText = (TextView) findViewById(R.id.finishText);
	}

}
