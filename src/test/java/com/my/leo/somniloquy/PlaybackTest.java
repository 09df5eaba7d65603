/*
 * Tests the file list and the player. Generated WAV files in the record folder are listed by
 * SimpleFileM, and a tap opens PlayAudio. Playback is checked through every buffer the AudioTrack
 * shadow receives. writeDelay slows those writes in real time so pause, seek and stop can act in
 * the middle of a file.
 */
package com.my.leo.somniloquy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

public class PlaybackTest extends AppHost {
	/**
	 * Copies of each buffer written to the speaker, in order; synchronized because the player
	 * thread adds while the test reads.
	 */
	private final List<byte[]> streamed = Collections.synchronizedList(new ArrayList<byte[]>());
	private volatile long writeDelay;

	@Before
	public void listenToSpeaker() {
		// The chosen row is static, so each test starts at row 0.
		SimpleFileM.file_view_position = 0;
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			streamed.add(data.clone());
			pause(writeDelay);
		});
	}

	/** Writes a WAV file as RecordThread does (8000 Hz, 16-bit mono); sample i is i / 2. */
	private File wav(String name, int samples) throws Exception {
		// 44 header bytes plus 2 per sample, so 1000 samples make a 2044-byte file.
		ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is the file length less 8: 36 header bytes plus the data.
		b.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16);
		// PCM, mono, 8000 Hz, byte rate 8000 * 2 = 16000, block align 2, 16 bits.
		b.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
		b.put("data".getBytes()).putInt(2 * samples);
		for (int i = 0; i < samples; i++)
			b.putShort((short) (i / 2));
		File file = new File(ForegroundService.File_Path, name);
		Files.write(file.toPath(), b.array());
		return file;
	}

	private SimpleFileM openList() {
		click(main, R.id.mGoListBut);
		return follow(main, SimpleFileM.class);
	}

	private PlayAudio open(SimpleFileM list, int row) {
		ListView rows = (ListView) list.findViewById(R.id.filelist);
		rows.performItemClick(rows.getChildAt(row), row, row);
		// The tapped row is the one PlayAudio plays, and the list must stay open under the player.
		assertEquals(row, SimpleFileM.file_view_position);
		assertFalse(list.isFinishing());
		return follow(list, PlayAudio.class);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int drawable(PlayAudio play, int id) {
		return drawableId(((ImageButton) play.findViewById(id)).getDrawable());
	}

	@Test
	public void listShowsRecordFolderInNameOrderWithSizeDateAndChosenRow() throws Exception {
		// Sizes round down to whole KB: 8000 samples make 16044 bytes, about 15.7 KB, shown as
		// 15KB; 1000 samples make 2044 bytes, shown as 1KB.
		wav("b.wav", 8000);
		wav("a.wav", 1000);
		File c = wav("c.wav", 1000);
		c.setLastModified(1700000000000L);
		// A folder is listed too, after the files by name, giving four rows.
		assertTrue(new File(ForegroundService.File_Path, "d").mkdir());
		// Set before the list opens, so row 1 is drawn yellow with black text while the other rows
		// keep white text.
		SimpleFileM.file_view_position = 1;
		SimpleFileM list = openList();
		ListView rows = (ListView) list.findViewById(R.id.filelist);
		assertEquals(4, rows.getChildCount());
		assertEquals("a.wav", text(rows.getChildAt(0), R.id.text));
		assertEquals("b.wav", text(rows.getChildAt(1), R.id.text));
		assertEquals("15KB", text(rows.getChildAt(1), R.id.text1));
		assertEquals("1KB", text(rows.getChildAt(2), R.id.text1));
		assertEquals(new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US).format(c.lastModified()),
				text(rows.getChildAt(2), R.id.text2));
		assertEquals(Color.YELLOW, ((ColorDrawable) rows.getChildAt(1).getBackground()).getColor());
		assertEquals(Color.BLACK, ((TextView) rows.getChildAt(1).findViewById(R.id.text)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) rows.getChildAt(0).findViewById(R.id.text)).getCurrentTextColor());
		// The folder row, drawn into a recycled file row, shows no size or date.
		View folder = rows.getAdapter().getView(3, rows.getChildAt(2), rows);
		assertEquals("d", text(folder, R.id.text));
		assertEquals("", text(folder, R.id.text1));
		assertEquals("", text(folder, R.id.text2));
		// Back opens SleepMain and finishes the list.
		pressBack(list);
		follow(list, SleepMain.class);
		assertTrue(list.isFinishing());
	}

	@Test
	public void tapOpensFileAndPlayStreamsItToTheEnd() throws Exception {
		wav("a.wav", 4000);
		// 20000 samples are 40000 bytes, 2.5 s at 16000 bytes a second, shown as 00:00:02.
		File b = wav("b.wav", 20000);
		PlayAudio play = open(openList(), 1);
		assertEquals(b.getPath(), ((TextView) play.findViewById(R.id.mytv)).getText().toString());
		assertEquals("00:00:02", PlayAudio.TotalStrtime);
		click(play, R.id.mPlay);
		// The Play button shows its enabled image while the player thread runs.
		assertEquals(R.drawable.rplay_enable, drawable(play, R.id.mPlay));
		play.m_player.join(10000);
		// Runs the UI updates that the finished player thread posted.
		idle(0);
		assertEquals(R.drawable.rplay, drawable(play, R.id.mPlay));
		assertEquals(100, ((SeekBar) play.findViewById(R.id.playseek)).getProgress());
		assertEquals("00:00:02", PlayAudio.CurentStrtime);
		assertTrue(MyViewPlayA.VoceLevel[1] > 0);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] bytes : streamed)
			out.write(bytes);
		// copyOf pads a short stream with zeros, so anything less than the full 40000 data bytes
		// fails the compare.
		byte[] samples = Arrays.copyOfRange(Files.readAllBytes(b.toPath()), 44, 44 + 40000);
		assertArrayEquals(samples, Arrays.copyOf(out.toByteArray(), samples.length));
	}

	@Test
	public void missingOrZeroRateFileOpensButPlayRefuses() throws Exception {
		File a = wav("a.wav", 1000);
		File b = wav("b.wav", 1000);
		// Cut to 20 bytes: the size field stays, the rate field at offset 24 reads as 0.
		Files.write(b.toPath(), Arrays.copyOf(Files.readAllBytes(b.toPath()), 20));
		SimpleFileM list = openList();
		// a.wav is deleted after the list was built, so row 0 names a missing file.
		assertTrue(a.delete());
		PlayAudio play = open(list, 0);
		// Play on the missing file shows the badaudio toast.
		click(play, R.id.mPlay);
		assertEquals(app.getString(R.string.badaudio), ShadowToast.getTextOfLatestToast());
		click(play, R.id.mForward);
		assertEquals(b.getPath(), ((TextView) play.findViewById(R.id.mytv)).getText().toString());
		click(play, R.id.mPlay);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.badaudio), ShadowToast.getTextOfLatestToast());
		// No player thread was made for either file.
		assertNull(play.m_player);
	}

	private static void touch(SeekBar seek, int action) {
		// The middle of the track between the paddings, so a touch there sets progress to 50.
		float middle = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) / 2f;
		long now = SystemClock.uptimeMillis();
		seek.dispatchTouchEvent(MotionEvent.obtain(now, now, action, middle, seek.getHeight() / 2f, 0));
	}

	@Test
	public void pauseHoldsAndResumesSeekJumpsAndStopEnds() throws Exception {
		// 64000 samples are 128000 bytes, 8 s of audio; with 20 ms per write the file plays long
		// enough to pause and seek.
		wav("a.wav", 64000);
		writeDelay = 20;
		PlayAudio play = open(openList(), 0);
		click(play, R.id.mPlay);
		// Three buffers out means playback is under way before Pause.
		waitFor(() -> streamed.size() >= 3);
		click(play, R.id.mPause);
		assertEquals(R.drawable.rpause_enable, drawable(play, R.id.mPause));
		assertEquals(R.drawable.rplay, drawable(play, R.id.mPlay));
		// The first 100 ms lets a write already in progress finish; the next 200 ms must add none.
		pause(100);
		int held = streamed.size();
		pause(200);
		assertEquals(held, streamed.size());
		click(play, R.id.mPause);
		assertEquals(R.drawable.rpause, drawable(play, R.id.mPause));
		waitFor(() -> streamed.size() > held + 2);

		SeekBar seek = (SeekBar) play.findViewById(R.id.playseek);
		touch(seek, MotionEvent.ACTION_DOWN);
		// Holds the touch for 100 ms, then counts buffers, so the check after release looks only
		// at those written after the seek.
		pause(100);
		int dragged = streamed.size();
		touch(seek, MotionEvent.ACTION_UP);
		assertEquals(50, seek.getProgress());
		waitFor(() -> streamed.size() > dragged);
		// Half of 8 s is 64000 bytes, rounded up to whole 1024-byte buffers: 64512, sample 32256.
		byte[] first = streamed.get(dragged);
		assertEquals(32256 / 2, (first[0] & 0xff) | first[1] << 8);

		// Stop resets the bar to 0 and no buffer follows; the Play image comes back once the
		// posted UI work runs.
		click(play, R.id.mStop);
		assertEquals(0, seek.getProgress());
		int stopped = streamed.size();
		pause(200);
		assertEquals(stopped, streamed.size());
		idle(0);
		assertEquals(R.drawable.rplay, drawable(play, R.id.mPlay));
	}

	@Test
	public void previousAndNextMoveBetweenFilesAndStayAtEnds() throws Exception {
		// a.wav lasts 1 s and b.wav 3 s, which TotalStrtime shows as each one loads.
		File a = wav("a.wav", 8000);
		File b = wav("b.wav", 24000);
		PlayAudio play = open(openList(), 0);
		TextView name = (TextView) play.findViewById(R.id.mytv);
		// At row 0, Previous toasts reach_first and keeps a.wav.
		click(play, R.id.mBackForward);
		assertEquals(app.getString(R.string.reach_first), ShadowToast.getTextOfLatestToast());
		assertEquals(a.getPath(), name.getText().toString());
		click(play, R.id.mForward);
		assertEquals(b.getPath(), name.getText().toString());
		assertEquals("00:00:03", PlayAudio.TotalStrtime);
		// At the last row, Next toasts reach_last and the chosen row stays 1.
		click(play, R.id.mForward);
		assertEquals(app.getString(R.string.reach_last), ShadowToast.getTextOfLatestToast());
		assertEquals(1, SimpleFileM.file_view_position);
		click(play, R.id.mBackForward);
		assertEquals(a.getPath(), name.getText().toString());
		assertEquals("00:00:01", PlayAudio.TotalStrtime);
	}
}
