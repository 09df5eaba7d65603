/*
 * Lets the user pick one of six recording stop limits and a minute counter, keeping both in static
 * fields that other classes read, and saves them with dblevel to the "set_buff" shared
 * preferences. findViews applies the stored selection through Change_Limit_Sel, which also saves,
 * then shows the counter. The six limit buttons route through Change_Limit_Sel. The up and down
 * buttons step the counter once on a click and auto-repeat while held, via RepetTask on repeatH.
 * Read_Set_XML loads the values with defaults, and Back saves them before returning to SleepMain.
 */
package com.my.leo.somniloquy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AudioSettings extends Activity {
	// Local variable ------------------------
	private TextView DnCntText, SetText;
	private Button LimitBut0, LimitBut1, LimitBut2, LimitBut3, LimitBut4, LimitBut5;
	private ImageButton UpBut, DnBut;

	/**
	 * Index 0–5 of the selected limit button. ForegroundService maps it to 1, 2, 3, 4, 6 or 8
	 * hours of recording.
	 */
	static int set_stop_time;
	/**
	 * Stays within 0..59 because Dn_Cnt_Proc and Up_Cnt_Proc wrap at both ends.
	 */
	static int dn_counter = 0; // for setting stop time
	/**
	 * Read_Set_XML uses 52 when no value is stored, not this initializer's 50.
	 */
	static int dblevel = 50;

	/**
	 * repeat_flg lets RepetTask keep stepping. isup picks which button RepetTask checks and steps.
	 */
	private boolean repeat_flg = false, isup = false;
	private Handler repeatH = new Handler();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting);
		findViews();
		setListen();

		initialAll();
	}

	protected void onResume() {
		// A new ad request is built and loaded on every resume.
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onStop() {
		// Drops any queued RepetTask so no counter steps run after the activity stops.
		repeatH.removeCallbacks(RepetTask);
		super.onStop();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Counter steps are not saved one by one, so this save is what keeps a changed counter
			// when leaving by Back.
			Save_Set_XML(this);
			Intent intent = new Intent(AudioSettings.this, SleepMain.class);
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
		LimitBut0.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Change_Limit_Sel(0);
			}
		});

		LimitBut1.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Change_Limit_Sel(1);
			}
		});

		LimitBut2.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Change_Limit_Sel(2);
			}
		});

		LimitBut3.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Change_Limit_Sel(3);
			}
		});

		LimitBut4.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Change_Limit_Sel(4);
			}
		});

		LimitBut5.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Change_Limit_Sel(5);
			}
		});

		UpBut.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// A plain click takes one step and clears repeat_flg, so an already queued
				// RepetTask does nothing when it runs.
				repeat_flg = false;
				Up_Cnt_Proc();
			}
		});

		UpBut.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Up_Cnt_Proc();
				repeat_flg = true;
				isup = true;
				// The long press takes one step at once. The first repeat follows after 500 ms,
				// then RepetTask repeats every 100 ms.
				repeatH.postDelayed(RepetTask, 500);
				return true;
			}
		});

		DnBut.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				repeat_flg = false;
				Dn_Cnt_Proc();
			}
		});

		DnBut.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Dn_Cnt_Proc();
				repeat_flg = true;
				isup = false;
				repeatH.postDelayed(RepetTask, 500);
				return true;
			}
		});
	}

	// Long pressed button repeat
	private Runnable RepetTask = new Runnable() {
		public void run() {
			// A plain click clears this flag, which ends a pending repeat; a released button
			// steps no more.
			if (repeat_flg == true) {
				if (isup) {
					if (UpBut.isPressed()) {
						Up_Cnt_Proc();
						// Reposts itself only while the button is still pressed, so releasing it
						// ends the chain.
						repeatH.postDelayed(RepetTask, 100);
					}
				} else {
					if (DnBut.isPressed()) {
						Dn_Cnt_Proc();
						repeatH.postDelayed(RepetTask, 100);
					}
				}
			}
		}
	};

	private void Dn_Cnt_Proc() {
		// Wraps downward, so stepping from 0 gives 59.
		if (dn_counter <= 0) {
			dn_counter = 59;
		} else
			dn_counter--;

		DnCntText.setText(dn_counter + " Minu");
	}

	private void Up_Cnt_Proc() {
		// Wraps upward, for example 58 → 59 → 0.
		if (dn_counter >= 59) {
			dn_counter = 0;
		} else
			dn_counter++;

		DnCntText.setText(dn_counter + " Minu");
	}

	private void initialAll() {
		repeat_flg = false;
		isup = false;
	}

	private void Change_Limit_Sel(int after_change) {
		// All six buttons are reset to white first, so at most one is green afterwards. An index
		// outside 0..5 leaves all of them white but is still stored and saved.
		LimitBut0.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_white_but));
		LimitBut1.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_white_but));
		LimitBut2.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_white_but));
		LimitBut3.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_white_but));
		LimitBut4.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_white_but));
		LimitBut5.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_white_but));
		set_stop_time = after_change;

		switch (set_stop_time) {
		case 0:
			LimitBut0.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_green_but));
			break;

		case 1:
			LimitBut1.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_green_but));
			break;
		case 2:
			LimitBut2.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_green_but));
			break;
		case 3:
			LimitBut3.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_green_but));
			break;
		case 4:
			LimitBut4.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_green_but));
			break;
		case 5:
			LimitBut5.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_green_but));
			break;
		}

		// Every selection is saved at once, together with the current counter and dblevel.
		Save_Set_XML(this);
	}

	@SuppressWarnings("deprecation")
	static void Save_Set_XML(Context context) {
		SharedPreferences settings = context.getSharedPreferences("set_buff", Context.MODE_PRIVATE);
		settings.edit().putInt("set_stop_time", set_stop_time).putInt("dn_counter", dn_counter)
				.putInt("dblevel", dblevel).commit();
	}

	/**
	 * Loads into the statics. findViews shows whatever these fields hold, so stored values appear
	 * only after this has run.
	 */
	static void Read_Set_XML(Context context) {
		SharedPreferences settings = context.getSharedPreferences("set_buff", Context.MODE_PRIVATE);

		set_stop_time = settings.getInt("set_stop_time", 0);
		dn_counter = settings.getInt("dn_counter", 0);
		dblevel = settings.getInt("dblevel", 52);
	}

	private void findViews() {
		DnCntText = (TextView) findViewById(R.id.dncnttext);
		SetText = (TextView) findViewById(R.id.setwidth);

		LimitBut0 = (Button) findViewById(R.id.output_but1);
		LimitBut1 = (Button) findViewById(R.id.output_but11);
		LimitBut2 = (Button) findViewById(R.id.output_but12);
		LimitBut3 = (Button) findViewById(R.id.output_but2);
		LimitBut4 = (Button) findViewById(R.id.output_but21);
		LimitBut5 = (Button) findViewById(R.id.output_but22);
		UpBut = (ImageButton) findViewById(R.id.mUpBut);
		DnBut = (ImageButton) findViewById(R.id.mDnBut);

		// Highlights the stored limit and, through Change_Limit_Sel, also saves all three
		// settings.
		Change_Limit_Sel(set_stop_time);

		DnCntText.setText(dn_counter + " Minu");

		// Resize button size, etc
		ViewGroup.LayoutParams params = UpBut.getLayoutParams();
		// Each arrow button is one fifth of SleepMain.TFT_Width, truncated to an int. For example,
		// a width of 1080 gives 216 px.
		params.width = (int) (SleepMain.TFT_Width / 5.0f);
		UpBut.setLayoutParams(params);

		params = DnBut.getLayoutParams();
		params.width = (int) (SleepMain.TFT_Width / 5.0f);
		DnBut.setLayoutParams(params);
	}

}
