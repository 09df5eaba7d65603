package com.my.leo.somniloquy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the entries of the record folder; a tap on a row opens PlayAudio on that file.
 */
public class SimpleFileM extends Activity {
	/**
	 * The record folder's entries as path strings, in name order; Adapter_FileSimple and PlayAudio
	 * read them.
	 */
	static List<String> paths = new ArrayList<String>();
	/**
	 * The chosen row, which PlayAudio plays and moves with previous and next.
	 */
	static int file_view_position = 0;

	private ListView FileList;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filelist);
		findViews();
		setListen();
		initialAll();
	}

	/**
	 * Back always opens a new SleepMain and finishes this list. The key is still passed on to
	 * super afterwards.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(SimpleFileM.this, SleepMain.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	private void setListen() {
		FileList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// PlayAudio reads this index into paths, so it is set before the screen starts.
				file_view_position = position;
				// The list stays below PlayAudio, so Back there returns here.
				Intent intent = new Intent(SimpleFileM.this, PlayAudio.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		});
	}

	private void initialAll() {
		// A new list on each open, so files removed since the last visit drop out before the
		// adapter reads it.
		paths = new ArrayList<String>();
		File[] files = new File(ForegroundService.File_Path).listFiles();
		// listFiles gives null when the folder is missing or cannot be read; the list then stays
		// empty.
		if (files != null) {
			for (File f : files)
				paths.add(f.getPath());
		}
		// Every entry shares the folder prefix, so sorting full paths sorts by name.
		Collections.sort(paths);
		FileList.setAdapter(new Adapter_FileSimple(this));
	}

	private void findViews() {
		FileList = (ListView) findViewById(R.id.filelist);
	}
}
