/*
 * Tests recording from SleepMain. Start launches ForegroundService and a countdown, after which a
 * RecordThread reads the fake microphone and keeps buffers in a WAV file named by date and time in
 * the record folder. Stop, the chosen stop time and a recorder error each end the run, stopping
 * the service and opening AudioFinish. A run that keeps nothing leaves no file.
 */
package com.my.leo.somniloquy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioRecord;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;

public class RecordingTest extends AppHost {
	/** 10000 of 32767 gives 20 * log10(10000) = 80 dB, above the 52 dB threshold. */
	static final int LOUD = 10000;
	/** One AudioRecord read: the 4000 bytes that getMinBufferSize gives for 8000 Hz. */
	static final int BUFFER = 4000;

	private ImageButton button(int id) {
		return (ImageButton) main.findViewById(id);
	}

	/** Presses Start with the meter running and lets the 3 s countdown run until recording. */
	private void startRecording() throws InterruptedException {
		// The meter starts one second after resume, so this second lets it run first.
		idle(1000);
		click(main, R.id.mStart);
		idle(2000);
		// Waits for the meter's thread to end; recording begins a second later.
		joinRecordThreads();
		idle(1000);
		assertTrue(ForegroundService.isRecording);
		// The run is under way once its file appears in the folder.
		waitFor(() -> new File(ForegroundService.File_Path).list().length == 1);
	}

	private void assertStoppedToAudioFinish() {
		assertFalse(ForegroundService.isRecording);
		assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(AudioFinish.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startCountsDownThenRecordsLoudStretchesIntoWav() throws Exception {
		// Reads 0, 11 and 52 are loud. Read 0 keeps reads 1 to 10, read 11 reloads the count and
		// keeps 12 to 41, reads 42 to 51 are dropped, and read 52 keeps 53 to 82. That gives 73
		// buffers, 292000 bytes.
		int[] loudAt = new int[93];
		loudAt[0] = LOUD;
		loudAt[11] = LOUD;
		loudAt[52] = LOUD;
		idle(1000);
		click(main, R.id.mStart);
		idle(0);
		Intent service = shadowOf(app).getNextStartedService();
		// The service is started with this action.
		assertEquals("com.audio.my.apis.FOREGROUND", service.getAction());
		assertEquals(ForegroundService.class.getName(), service.getComponent().getClassName());
		// Settings and List are disabled, with their disabled images, while a run is pending.
		assertFalse(button(R.id.mSetBut).isEnabled());
		assertFalse(button(R.id.mGoListBut).isEnabled());
		assertEquals(R.drawable.settings_disable, drawableId(button(R.id.mSetBut).getDrawable()));
		assertEquals(R.drawable.lists_disable, drawableId(button(R.id.mGoListBut).getDrawable()));
		// With 0 minutes the countdown shows 00:02 right after Start and reaches 00:00 two seconds
		// later, one second before recording starts.
		assertEquals("00:02", ForegroundService.donw_ConStr);
		idle(2000);
		assertEquals("00:00", ForegroundService.donw_ConStr);
		assertFalse(ForegroundService.isRecording);
		// The meter thread must end first, so the scripted reads go to the recording thread.
		joinRecordThreads();
		feed(loudAt);
		idle(1000);
		assertTrue(ForegroundService.isRecording);

		// Each loud buffer is written with the 30 after it; the second reloads the counter.
		int written = (1 + 10) + (1 + 30) + (1 + 30);
		waitFor(() -> SleepMain.payloadSize == written * BUFFER);
		// Real time for more silent reads, none of which may be written.
		pause(300);
		click(main, R.id.mStop);
		joinRecordThreads();

		File[] files = new File(ForegroundService.File_Path).listFiles();
		assertEquals(1, files.length);
		String name = files[0].getName();
		// The file name is digits for date and time followed by .wav.
		assertTrue(name, name.matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.wav"));
		assertEquals(app.getString(R.string.finishok) + "\n" + name + " created.", SleepMain.file_information);
		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(files[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// A 44-byte header plus exactly the 73 kept buffers.
		assertEquals(44 + written * BUFFER, wav.capacity());
		byte[] tag = new byte[4];
		wav.get(tag);
		assertEquals("RIFF", new String(tag));
		assertEquals(36 + written * BUFFER, wav.getInt());
		wav.get(tag);
		assertEquals("WAVE", new String(tag));
		wav.get(tag);
		assertEquals("fmt ", new String(tag));
		assertEquals(16, wav.getInt());
		assertEquals(1, wav.getShort());
		assertEquals(1, wav.getShort());
		assertEquals(8000, wav.getInt());
		assertEquals(16000, wav.getInt());
		assertEquals(2, wav.getShort());
		assertEquals(16, wav.getShort());
		wav.get(tag);
		assertEquals("data", new String(tag));
		assertEquals(written * BUFFER, wav.getInt());
		assertEquals(LOUD, wav.getShort());
		// The buffer after the first loud one is kept though it is silent, and read 11 lands at
		// buffer 11.
		assertEquals(0, wav.getShort(44 + BUFFER));
		assertEquals(LOUD, wav.getShort(44 + 11 * BUFFER));
	}

	@Test
	public void countdownBorrowsMinutesAndStopsMeterTwoSecondsBeforeRecording() throws Exception {
		// With two minutes the display shows 01:59 after Start and counts down one step a second.
		// The meter is still on at 00:03 and off one second later, and recording starts three
		// seconds after that.
		AudioSettings.dn_counter = 2;
		idle(1000);
		click(main, R.id.mStart);
		idle(0);
		assertEquals("01:59", ForegroundService.donw_ConStr);
		idle(59000);
		assertEquals("01:00", ForegroundService.donw_ConStr);
		idle(1000);
		assertEquals("00:59", ForegroundService.donw_ConStr);
		idle(56000);
		assertEquals("00:03", ForegroundService.donw_ConStr);
		assertTrue(ForegroundService.isShowDB);
		idle(1000);
		assertFalse(ForegroundService.isShowDB);
		joinRecordThreads();
		idle(2000);
		assertEquals("00:00", ForegroundService.donw_ConStr);
		assertTrue(ForegroundService.isRecordPend);
		idle(1000);
		assertTrue(ForegroundService.isRecording);
		assertFalse(ForegroundService.isRecordPend);
	}

	@Test
	public void stopDuringCountdownCancels() {
		idle(1000);
		click(main, R.id.mStart);
		// Stop during the countdown cancels with that message, and five seconds later nothing is
		// recording.
		click(main, R.id.mStop);
		assertFalse(ForegroundService.isRecordPend);
		assertEquals("Record is cancel.", SleepMain.file_information);
		assertStoppedToAudioFinish();
		idle(5000);
		assertFalse(ForegroundService.isRecording);
	}

	@Test
	public void stopWithoutAudioKeepsNoFileAndAudioFinishReturns() throws Exception {
		startRecording();
		click(main, R.id.mStop);
		assertStoppedToAudioFinish();
		assertTrue(button(R.id.mSetBut).isEnabled());
		assertEquals(R.drawable.lists, drawableId(button(R.id.mGoListBut).getDrawable()));
		joinRecordThreads();
		// Nothing loud was read, so no file is kept.
		assertEquals(0, new File(ForegroundService.File_Path).list().length);

		// AudioFinish then reports no recording; its button and Back each return to SleepMain and
		// finish AudioFinish.
		AudioFinish finish = Robolectric.buildActivity(AudioFinish.class).setup().get();
		assertEquals(app.getString(R.string.finishnorecord), ((TextView) finish.findViewById(R.id.finishText)).getText());
		click(finish, R.id.finishBut);
		follow(finish, SleepMain.class);
		assertTrue(finish.isFinishing());
		AudioFinish again = Robolectric.buildActivity(AudioFinish.class).setup().get();
		pressBack(again);
		follow(again, SleepMain.class);
		assertTrue(again.isFinishing());
	}

	@Test
	public void stopsItselfAtChosenStopTime() throws Exception {
		// The test expects slot 4 to stop recording at 06:00:00.
		AudioSettings.set_stop_time = 4;
		startRecording();
		// The clock fields are set directly; each idle(1000) ticks one second.
		ForegroundService.rtc_hh = 5;
		ForegroundService.rtc_mm = 59;
		ForegroundService.rtc_ss = 58;
		idle(1000);
		assertEquals("05:59:59", ForegroundService.time_str);
		assertTrue(ForegroundService.isRecording);
		idle(1000);
		assertEquals("06:00:00", ForegroundService.time_str);
		assertStoppedToAudioFinish();
	}

	@Test
	public void stopsItselfOnRecorderFailure() throws Exception {
		startRecording();
		AtomicReference<AudioRecord> failed = new AtomicReference<AudioRecord>();
		// From now on every read fails; the provider keeps the AudioRecord it is given so its
		// state can be checked.
		ShadowAudioRecord.setSourceProvider(record -> {
			failed.set(record);
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
					return AudioRecord.ERROR_INVALID_OPERATION;
				}
			};
		});
		joinRecordThreads();
		// The failed recorder is released and the error message set; a second later the flag is
		// cleared and the usual stop path runs.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, failed.get().getState());
		assertEquals("Record error!", SleepMain.file_information);
		idle(1000);
		assertFalse(SleepMain.record_faile);
		assertStoppedToAudioFinish();
	}
}
