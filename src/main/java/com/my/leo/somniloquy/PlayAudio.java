/*
 * Plays a 16-bit mono PCM WAV file picked from SimpleFileM.paths at
 * SimpleFileM.file_view_position, with play, pause, stop, previous, next and a seek bar. On
 * creation and on each track change, it reads the sample rate and data size from the file header
 * and works out the total seconds. Play starts a PCMAudioTrack thread that streams the file, past
 * its 44-byte header, into an AudioTrack. That thread also fills MyViewPlayA.VoceLevel with
 * sampled levels and posts progress to mProgressHandler, which updates the views on the UI thread.
 * The buttons and seek bar set the shared static flags, and the player loop polls them.
 */
package com.my.leo.somniloquy;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class PlayAudio extends Activity{

	private final String TAG="AudioPlay";
	// The player thread spins on these flags while paused or seeking, so they are volatile for it
	// to see the buttons' changes.
	static volatile boolean isPlayPause=false;
	static volatile boolean SeekStartChange = false;
	private volatile boolean SeekStopChange = false;

	private TextView NameText;
	private ImageButton BForwardBut,PauseBut,ForwardBut,PlayBut,StopBut;
	private SeekBar PlaySeek;
	/**
	 * Percent of the total time played, 0 to 100. The player thread writes it and the handler
	 * reads it on message 102.
	 */
	private int PlayPercentage;
	/**
	 * Seconds played, total seconds and samples per second. The total and the rate are -1 when the
	 * file can't be used.
	 */
	private int PlayCurrentTime,PlayTotalTime,PlayBaudrate;
	static String CurentStrtime="";
	static String TotalStrtime="";
	/**
	 * Set true by PCMAudioTrack.init once the file checks pass, and cleared by free or when the
	 * loop ends. The play button starts a new thread only while it is false.
	 */
	static volatile boolean m_keep_running;
	protected PCMAudioTrack m_player;
	
	

	
	
	static String File_Path="";
	
	@Override
	public void onCreate(Bundle savedInstanceState)   {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.paudio);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        findViews();
        setListen();
        initialAll();
    }
	
	protected void onDestroy()
	{
		// Clears the running flag through free, so the player loop ends and releases its track.
		// free waits 500 ms first.
		if (m_player != null)
		{
			m_player.free();
			m_player=null;
		}
		
		super.onDestroy();
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	}

	//ui
	private void findViews()     
	{
		NameText=(TextView)findViewById(R.id.mytv);
		BForwardBut=(ImageButton)findViewById(R.id.mBackForward);
		ForwardBut=(ImageButton)findViewById(R.id.mForward);
		PlayBut=(ImageButton)findViewById(R.id.mPlay);
		PauseBut=(ImageButton)findViewById(R.id.mPause);
		StopBut=(ImageButton)findViewById(R.id.mStop);
		PlaySeek=(SeekBar)findViewById(R.id.playseek);
	}
	
	//initial
	private void initialAll()
	{
		// The flags are static, so they keep an earlier instance's values until they are reset
		// here.
		isPlayPause=false;
		SeekStartChange=false;
		SeekStopChange=false;
		PlayCurrentTime=0;
		CurentStrtime=Covnert_Audio_Time(PlayCurrentTime);
		PlayPercentage=0;
		PlaySeek.setProgress(PlayPercentage);
		Getl_FileInformation();
	}
	
	//getfileinformation
	private void Getl_FileInformation()    
	{
		try {
			try {
				// Gives the level meter a fresh zeroed array and shows the path. A bad index here
				// is swallowed and is met again by the check below.
				MyViewPlayA.VoceLevel=new float[MyViewPlayA.ARRAY_SIZE];	
				NameText.setText(SimpleFileM.paths.get(SimpleFileM.file_view_position).toString());
			}catch (Exception e) {
			}
		   	File targetFile;
		   	try {   		
		   		// An index past the list marks both values -1, so the play button refuses the
		   		// file. A negative index throws from get and lands in the catch with the same
		   		// result.
		   		if( SimpleFileM.file_view_position >= SimpleFileM.paths.size() )
		   		{
		   			Log.e(TAG, "some thing wrong when read file location" );
		   			PlayBaudrate=-1;
		   			PlayTotalTime=-1;
		   			return;
		   		}
		   		targetFile=new File(SimpleFileM.paths.get(SimpleFileM.file_view_position).toString());
		   	}
		   	catch (Exception e) {
		   		Log.e(TAG, "read file error");
		   		PlayBaudrate=-1;
		   		PlayTotalTime=-1;
		   		return;
			}
		   	// A file shorter than the header leaves the read bytes zero, so the rate comes back 0
		   	// and the total time is then marked -1.
		   	PlayBaudrate=Get_Audio_BaudRate(targetFile);
		   	Log.i(TAG, "baudrate="+PlayBaudrate);
		   	if (PlayBaudrate < 0 )Log.e(TAG, "audio baudrate error");
		   	
		   	// Example: a size field of 320000 gives 160000 samples, which at a rate of 16000
		   	// becomes 10 seconds below.
		   	PlayTotalTime=Get_Audio_Time(targetFile);
		   	
		   	if (PlayTotalTime <0) Log.e(TAG, "audio time error.");
		   	// This converts the sample count to seconds. When the count is 0 it stays 0, which
		   	// skips the division. A rate of 0 or less can't be played, so the time is marked bad.
		   	if(PlayBaudrate <= 0) PlayTotalTime=-1;
		   	else if(PlayTotalTime != 0) PlayTotalTime=PlayTotalTime/PlayBaudrate;
		   	Log.i(TAG, "total time="+PlayTotalTime);
		   	TotalStrtime=Covnert_Audio_Time(PlayTotalTime);
		}catch(IndexOutOfBoundsException e)
		{
			finish();
		}
	}
	
	//convert time to string
	private String Covnert_Audio_Time(int WhatTime)
	{

		String returntime="";
		int temp_rtc=0;
		
		// Formats seconds as 00:MM:SS with two-digit fields: 75 gives minutes 1 and seconds 15, so
		// 00:01:15. Values of 3600 or more match neither branch and return the empty string.
		if(WhatTime < 60)
		{
			if(WhatTime < 10) returntime="00:00:0"+WhatTime;
			else returntime="00:00:"+WhatTime;
		}
		else if(WhatTime < 3600)
		{
			temp_rtc=WhatTime/60;
			if(temp_rtc< 10) returntime="00:0"+temp_rtc;
			else returntime="00:"+temp_rtc;
			
			temp_rtc=WhatTime%60;
			if(temp_rtc < 10) returntime=returntime+":0"+temp_rtc;
			else returntime=returntime+":"+temp_rtc;
		}

		return returntime;
		
	}
	
	//get audio's play time (reads the size field at header offset 4)
	private int Get_Audio_Time(File f)
	{
		int ret;
		byte[] filesize = new byte[4];
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(f);
		} catch (FileNotFoundException e)
		{
			// A missing or unreadable file is bad audio, which the play button refuses.
			e.printStackTrace();
			return -1;
		}

		try
		{
			// A short file leaves any bytes that weren't read as zero in the array.
			in.skip(4);
			in.read(filesize);
		} catch (IOException e1)
		{
			e1.printStackTrace();
		} 
		
		try
		{
			in.close();
			ret=Byte_To_Time(filesize);
		} catch (IOException e)
		{
			e.printStackTrace();
			ret=-1;
		}
		
		return ret;
		
	}
	
	//convert file size to time
	private int Byte_To_Time(byte[] b)
	{
		// Assembles the four bytes little-endian with b[0] lowest. Halving turns a byte count into
		// a count of 16-bit samples, so 0x00 0xE2 0x04 0x00 (320000) gives 160000.
		int u = (b[3] & 0xff) << 24 |  
		(b[2] & 0xff) << 16 |  
		(b[1] & 0xff) << 8 |  
		(b[0] & 0xff);
		u=u/2;
		return u;
	}
	
	//get audio's baudrate (sample rate at header offset 24)
	private int Get_Audio_BaudRate(File f)
	{
		int ret;
		byte[] baudrate=new byte[2];
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(f);
		} catch (FileNotFoundException e)
		{
			// A missing or unreadable file is bad audio, which the play button refuses.
			e.printStackTrace();
			return -1;
		}
					
		try
		{
			// Only two bytes are taken, so the result is 0 to 65535.
			in.skip(24);
			in.read(baudrate);
		} catch (IOException e1)
		{
			e1.printStackTrace();
		}
		
		try
		{
				in.close();
				ret=ByteToint(baudrate);
		} catch (IOException e)
		{
			e.printStackTrace();
			ret=-1;
		}

		return ret;
	}
	
	//convert byte to integer
	private int ByteToint(byte[] b)
	{
		// Little-endian and unsigned: bytes 0x80 0x3E give 0x3E80, which is 16000.
		int u = (b[1] & 0xff) << 8 |  
		(b[0] & 0xff);  
		
		return u;
	}
	
	//listen event
	private void setListen()    
	{
		ForwardBut.setOnClickListener(new ImageButton.OnClickListener(){

			@Override
			public void onClick(View v) {
				Go_Forward_List();
			}
		});
		
		BForwardBut.setOnClickListener(new ImageButton.OnClickListener(){

			@Override
			public void onClick(View v) {
				Go_Backward_List();
			}
		});
		
		PlayBut.setOnClickListener(new ImageButton.OnClickListener(){

			@Override
			public void onClick(View v) {
				// While paused, play resumes by clearing the flag the loop polls. Otherwise a
				// thread starts only when none is running, so a click during playback does
				// nothing.
				if(isPlayPause)
				{
					isPlayPause=false;
					PauseBut.setImageDrawable(getResources().
		                    getDrawable(R.drawable.rpause));		
					PlayBut.setImageDrawable(getResources().
							  getDrawable(R.drawable.rplay_enable));
				}
				else
				{
					if(!m_keep_running)
					{
						// Refuses a file whose header gave no usable rate or time, before any
						// thread is made.
						if ((PlayBaudrate < 0) || (PlayTotalTime <0))
						{
							Toast.makeText(PlayAudio.this, getResources().getString(R.string.badaudio), Toast.LENGTH_SHORT).show();
							return;
						}
									
						// init must run before start, since it opens the stream and builds the
						// track that run uses.
						m_player = new PCMAudioTrack();
						m_player.init();
						m_player.start();								
						PlayBut.setImageDrawable(getResources().
								  getDrawable(R.drawable.rplay_enable));
					}
				}
			}
		});
		
		PauseBut.setOnClickListener(new ImageButton.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Pause only toggles the shared flag. The thread keeps its stream and track and
				// spins until the flag clears.
				if(m_player != null)
				{
					if(!isPlayPause)
					{
						PauseBut.setImageDrawable(getResources().
				                    getDrawable(R.drawable.rpause_enable));		
						PlayBut.setImageDrawable(getResources().
												  getDrawable(R.drawable.rplay));
						isPlayPause=true;
					}
					else
					{
						isPlayPause=false;
						PauseBut.setImageDrawable(getResources().
			                    getDrawable(R.drawable.rpause));		
						PlayBut.setImageDrawable(getResources().
								  getDrawable(R.drawable.rplay_enable));
					}
				}						
			}
		});
		
		StopBut.setOnClickListener(new ImageButton.OnClickListener(){

			@Override
			public void onClick(View v) {
				Stop_Play_Audio();

			}
		});
		
		PlaySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// While a drag is in progress the loop stops writing audio. On release it jumps to
				// the chosen position.
				SeekStartChange=true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				SeekStopChange=true;
			}
			
		});
		
		
	}
	
	/**
	 * Player thread: init, called on the UI thread, opens the file and the track; run streams the
	 * audio; free asks the loop to stop.
	 */
	class PCMAudioTrack extends Thread {
		
		File file; 
		File f;
		FileInputStream in;  
	    protected int m_out_buf_size;
	    protected AudioTrack m_out_trk;
	    protected byte[] m_out_bytes;
	    /**
	     * The file played is looked up by the list entry's name inside this folder.
	     */
	    final String FILE_PATH = ForegroundService.File_Path;
		private String FILE_NAME = "";
		/**
		 * Byte length of the whole file, header included. run uses it as the end mark.
		 */
		int musicLength;
	
	    public void init()
	    {   	
	    	try
			{
	    		if( SimpleFileM.file_view_position >= SimpleFileM.paths.size() )
	    		{
	    			Log.e(TAG, "some thing wrong when read file location" );
	    			return ;
	    		}
	    		f=new File(SimpleFileM.paths.get(SimpleFileM.file_view_position).toString());
	    		FILE_NAME=f.getName();
			}
	    	catch (Exception e) {
	    		Log.e(TAG, "read file error");
	    		return;
			}
	
			try
			{
				file = new File(FILE_PATH, FILE_NAME);
				file.createNewFile();		
				
				in = new FileInputStream(file); 
				musicLength = (int)(file.length());  
				

				if (PlayBaudrate < 0)
				{
					Toast.makeText(PlayAudio.this, getResources().getString(R.string.badaudio), Toast.LENGTH_SHORT).show();
					return;
				}
				else if (PlayTotalTime <0)
				{
					Toast.makeText(PlayAudio.this, getResources().getString(R.string.badaudio), Toast.LENGTH_SHORT).show();
					return;
				}
				
	
		        // Set before the track is built, so a second click on play, which checks this
		        // flag, starts no other thread.
		        m_keep_running = true;
	
	        			
	        	// The platform's minimum buffer for mono 16-bit at the file's rate. Each loop pass
	        	// reads and writes up to this many bytes.
	        	m_out_buf_size = AudioTrack.getMinBufferSize(  
	        			PlayBaudrate,                   
	        			AudioFormat.CHANNEL_OUT_MONO,  
	        			AudioFormat.ENCODING_PCM_16BIT);  
	        	
	
	        m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC,  
	        			PlayBaudrate,  
	        			AudioFormat.CHANNEL_OUT_MONO,  
	        			AudioFormat.ENCODING_PCM_16BIT,  
	        			m_out_buf_size,  
	        			AudioTrack.MODE_STREAM);  
	        m_out_bytes = new byte[m_out_buf_size];
			}catch (Exception e)
			{
				e.printStackTrace();
			}

	    }
	    
	    public void free()
	    {

	    	// Waits 500 ms on the caller's thread instead of joining, which gives the loop time to
	    	// leave and release the track.
	    	m_keep_running = false;
			try 
			{
				Thread.sleep(500);
			} catch (Exception e) 
			{
				Log.d("sleep exceptions...\n", "");
			}
			
	    }   	
	    
	    public void run()    
	    {	
			// Bytes of audio data passed so far, counted from after the header. It drives the
			// time, the end check and seeking.
			int total_len=0;	    
			try
			{	    
	    		// If the track can't play, the loop is skipped and cleanup runs at once.
	    		m_out_trk.play();
			}catch(Exception e)
			{ 
				m_keep_running = false;
			}

	        //skip the 44-byte WAV header
	        try
			{
				in.skip(44);
			} catch (IOException e1)
			{
				e1.printStackTrace();
				m_keep_running = false;
			}   	
			
	        while (m_keep_running)   
	        {	        	
	        	try
	    		{	 
	        		// Audio is written only when the player is neither paused nor seeking. In
	        		// every other case the else branch runs, which busy-waits except when it
	        		// finishes a seek.
	        		if( (isPlayPause==false) && (SeekStartChange==false) && (SeekStopChange==false) )
	        		{
	        			// Only the bytes read are played, so the end of the file adds no stale data.
	        			int read_len = in.read(m_out_bytes);
	        			byte[] bytes_pkg = Arrays.copyOf(m_out_bytes, Math.max(read_len, 0));  
	        			m_out_trk.write(bytes_pkg, 0, bytes_pkg.length);  								

	        			if( bytes_pkg.length/16 > 128 )  
	        			{  
	        	  
	        			}  
	        			  
	        	
	        			// Takes one sample every 16 samples (32 bytes), up to the meter's length,
	        			// scaled from the 16-bit range to about ±80. A sample of 16384 gives
	        			// 16384*80/32767 = 40.
	        			for (int i=0,j=0;(i*2+1)<bytes_pkg.length && j<MyViewPlayA.VoceLevel.length;i=i+16,j++)    
	        			{   
	        				MyViewPlayA.VoceLevel[j] = byte2int(bytes_pkg[i*2],bytes_pkg[i*2+1])*80/32767;										
	        			}

	        			//show time
	        			total_len+=bytes_pkg.length;   
	        			// Bytes divided by 2 give samples, and samples divided by the rate give
	        			// whole seconds: 320000 bytes at 16000 Hz is 10 s.
	        			PlayCurrentTime=(total_len/2)/PlayBaudrate;
	        			CurentStrtime=Covnert_Audio_Time(PlayCurrentTime);
	        	
	        		
	        			// Playback ends at the end of the file, or once the bytes written, which
	        			// count from after the 44-byte header, reach the length of the audio data.
	        			if (read_len < 0 || total_len >= musicLength - 44)  
	        			{
	        				m_keep_running = false;
	        			}        				        				
		        			    		
	        			// A total time of 0 (under one second) leaves the percent as it is. The
	        			// seek bar is updated through the handler because this code runs on the
	        			// player thread.
	        			if (PlayTotalTime > 0) PlayPercentage=PlayCurrentTime*100/PlayTotalTime;	
	        			// Message 102 asks the handler to move the seek bar.
	        			mProgressHandler.sendEmptyMessage(102);
	        		}	    				        		
	        		else
	        		{	        			
	        			// A seek release is handled even while paused, since this branch runs
	        			// whenever any of the three flags is set.
	        			if(SeekStopChange==true)
	        			{
	        				int i=0;
	        				double jumpto;
	        				
	        				SeekStartChange=false;
	        				SeekStopChange=false;
	        				
	        				
	        				// Turns the seek percent into a byte offset in the data: 50% of 10 s
	        				// at 16000 Hz is 50*10*2*16000/100 = 160000 bytes.
	        				jumpto=1.0*PlaySeek.getProgress()*PlayTotalTime*2*PlayBaudrate/100;
	        				total_len=0;
	        				
	        				// Rounds the offset up to the next multiple of the buffer size, one
	        				// byte at a time and by at most one buffer. With a 3000-byte buffer,
	        				// 160000 becomes 162000.
	        				for(i=0;jumpto%m_out_buf_size !=0;i++)
	        				{
	        					if (i>=m_out_buf_size) break;
	        			
	        					jumpto++;
	        				}
	        				
	        					try
	        					{
	        						// Reopens the file instead of moving back in the stream, then
	        						// skips the header plus the offset. total_len restarts at the
	        						// offset, so the time and the end check continue from there.
	        						in.close();
	        						in=new FileInputStream(file);
	        						in.skip((int)jumpto+44);		
	        						total_len=(int)jumpto;	        						
	        					}catch(Exception e)
	        					{
	        						Log.e(TAG, "skip error");
	        					}							
								
	        				
	        			}
	        			
	        		}
	    		}catch(Exception e)
	    		{
	    			// A failed pass is logged, and the loop keeps going while the flag is set.
	    			e.printStackTrace();			
	    		}
	            
	        }
	        
	        
	        try
			{
				// Stops and releases the track whether the loop ended on its own or through free.
				if (m_out_trk != null) 
				{
					m_out_trk.stop();  
					m_out_trk.release();
					m_out_trk=null;  
					  
				}
			}catch(Exception e){}
					
	        try
			{
				in.close();
			}catch (IOException e)
			{
				e.printStackTrace();
				
			}    			
			// Message 101 tells the handler to reset the play icon once the thread is done.
			mProgressHandler.sendEmptyMessage(101);
	                   
	    }  
	    
	    private int byte2int(byte b,byte c)
	    {
	 	   // Reads the pair as a signed little-endian short with the first byte low: 0x00 0x40
	 	   // gives 16384 and 0xFF 0xFF gives -1.
	 	   ByteBuffer bb=ByteBuffer.allocate(2);
	 	   bb.order(ByteOrder.LITTLE_ENDIAN);//important
	       bb.put(b);
	       bb.put(c);
	       return bb.getShort(0);
	    }


	};
	
	//Show Message
	private Handler mProgressHandler =new Handler()   
	{
	@Override
	public void handleMessage(Message msg) 
	{
		// Runs on the thread that created the handler, the UI thread. The player thread changes
		// these views only through these messages.
		switch (msg.what) 
		{
		case 101:
			PlayBut.setImageDrawable(getResources().
					  getDrawable(R.drawable.rplay));
			break;
		case 102:
			PlaySeek.setProgress(PlayPercentage);
			break;
		default:
			break;
		}
		super.handleMessage(msg);
	}
	};
	
	
	
	//go forward
	private void Go_Forward_List()
	{
		// Moves only within the list, stops any playback and rereads the header for the new file.
		// Playback doesn't restart by itself.
		if (SimpleFileM.file_view_position +1 < SimpleFileM.paths.size())
		{
			SimpleFileM.file_view_position=SimpleFileM.file_view_position +1;
			Stop_Play_Audio();
			Getl_FileInformation();
		}
		else
		{
			Toast.makeText(PlayAudio.this, getResources().getString(R.string.reach_last), Toast.LENGTH_SHORT).show();
		}
	}
	
	//go back
	private void Go_Backward_List()
	{
		// Mirrors moving forward, bounded at index 0.
		if ((SimpleFileM.file_view_position -1) >=0)
		{
			SimpleFileM.file_view_position=SimpleFileM.file_view_position -1;
			Stop_Play_Audio();
			Getl_FileInformation();
		}
		else
		{
			Toast.makeText(PlayAudio.this, getResources().getString(R.string.reach_first), Toast.LENGTH_SHORT).show();
		}
	}
	
	//stop
	private void Stop_Play_Audio()
	{	
	
		// free blocks the UI thread for about 500 ms while the loop winds down.
		if (m_player != null)
		{
			m_player.free();
			m_player=null;
			PlayBut.setImageDrawable(getResources().
					  getDrawable(R.drawable.rplay));
		}
		
		if(isPlayPause)
		{
			isPlayPause=false;
			PauseBut.setImageDrawable(getResources().
					getDrawable(R.drawable.rpause));
		}
		
		// Clears the seek flags and resets the time and the bar, so the next play starts at the
		// beginning of the data.
		SeekStartChange=false;
		SeekStopChange=false;
		PlayCurrentTime=0;
		CurentStrtime=Covnert_Audio_Time(PlayCurrentTime);
		PlayPercentage=0;
		PlaySeek.setProgress(PlayPercentage);
		MyViewPlayA.Voice_Redrawer=true;

		
	}

}
