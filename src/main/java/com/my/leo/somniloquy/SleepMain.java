/*
 * Runs the main recording screen. It sizes the layout to the display, asks for microphone and
 * storage permission, and lets the user raise or lower a dB threshold and start or stop recording.
 * A background RecordThread reads 8 kHz mono 16-bit audio and turns each buffer into a dB value
 * for MyViewDB's meter. If ForegroundService.isRecording is already true when that thread starts,
 * it also writes buffers at or above the threshold, plus a 30-buffer tail, into a WAV file. The UI
 * thread and the recorder share static flags on ForegroundService and static fields here. Clearing
 * both isShowDB and isRecording ends the thread's loop, and the thread then patches the WAV header
 * sizes.
 */
package com.my.leo.somniloquy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SleepMain extends Activity {
	static final int R_ENCODE_PCB16 = AudioFormat.ENCODING_PCM_16BIT;
	static final int R_CHANNEL_MONO = AudioFormat.CHANNEL_IN_MONO;
	static final String FOLDER_NAME = "/SleepRecord/";
	static final String FILE_SUB_NAME = ".wav";
    private final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 100;
    
    /**
     * Display size in pixels. The height has TFT_TITLE (30 px) taken off. Both are set by
     * getScreenInch and onConfigurationChanged and read by findViews to size the views.
     */
    static float TFT_Width,TFT_Height;
    /**
     * Set only in getScreenInch, so the layout proportions in findViews keep the orientation
     * chosen at onCreate even after a configuration change.
     */
    static boolean use_land_screen = false;
    static boolean screen_landscape = false;
    static int R_SAMPLE_RATE = 8000;
    static String dB_Str = "dB";
    /**
     * Set by RecordThread when the recorder cannot be created or the loop throws. Startdb_Task and
     * Start_AudioCall clear it.
     */
    static boolean record_faile = false;
    /**
     * Hang-time counter. A buffer at or above the threshold sets it to 30, and each quieter buffer
     * lowers it by one, so recording keeps going for 30 quiet buffers after the last loud one.
     */
    static int smoothRec_Cnt = 0;
    /**
     * Count of PCM bytes written after the 44-byte header. It is patched into the RIFF and data
     * size fields when the loop ends.
     */
    static int payloadSize = 0;
    
    static String file_information = "Record does not start.";
	
    private ImageButton PlayListBut,SetBut,StartBut,StopBut,UpBut,DnBut;
    private TextView DbText;
    private RelativeLayout RelativeWave,RelativeAds;
    private LinearLayout RelativeButs,RelativeDB;
    
    private float TFT_TITLE = 30;
    
    /**
     * Show_Handler runs on the UI thread and delays Startdb_Task. BigFileWatch is only created
     * here.
     */
    private Handler BigFileWatch = new Handler(),Show_Handler = new Handler();
    
	private final String TAG = "SleepRecord Main";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getScreenInch runs before setContentView and findViews, because findViews sizes the
        // views from TFT_Width/TFT_Height. Read_Set_XML runs before findViews because DbText shows
        // AudioSettings.dblevel.
        super.onCreate(savedInstanceState);
        
        getScreenInch();
        
        setContentView(R.layout.main_nighty);
        
        // Gives ForegroundService a reference to this activity.
        ForegroundService.setThis(this);
        
        Log.i(TAG, "screen width=" + TFT_Width);
        Log.i(TAG, "screen height=" + TFT_Height);
        
        AudioSettings.Read_Set_XML(this);
        Get_Permission();
        findViews();
        setListen();
        initialAll();
    }

    /**
     * Asks for RECORD_AUDIO and WRITE_EXTERNAL_STORAGE together with one request code. Whichever
     * rationale branch runs, OK sends the same two-permission request. Cancel only closes the
     * dialog. The result arrives in onRequestPermissionsResult.
     */
    private void Get_Permission(){
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
            Log.i(TAG, "Permission is not granted");
        }else{
            Log.i(TAG, "Permission is granted");
        }
    	
    	// The request is needed if either permission is missing. The rationale for the microphone
    	// is checked before the one for storage.
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
	        // Should we show an explanation?
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)){
	            Log.i(TAG, "should Show Request Permission RECORD_AUDIO");
	            final AlertDialog.Builder builder=new AlertDialog.Builder(this);
	            builder.setMessage("Please enable permissions for audio record and write storage.")
	            .setTitle("Permissions");
	            builder.setPositiveButton(R.string.ok,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                        ActivityCompat.requestPermissions(SleepMain.this,
	                                new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                                MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
	                    }
	                }
	            );
	            builder.setNegativeButton(R.string.cancel,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                    }
	                }
	            );
	            builder.show();    
	        }else if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
	        	Log.i(TAG, "should Show Request Permission WRITE_EXTERNAL_STORAGE");
	        	final AlertDialog.Builder builder=new AlertDialog.Builder(this);
	            builder.setMessage("Please enable permissions for audio record and write storage.")
	            .setTitle("Permissions");
	            builder.setPositiveButton(R.string.ok,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                        ActivityCompat.requestPermissions(SleepMain.this,
	                                new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                                MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
	                    }
	                }
	            );
	            builder.show();    
	        } else {
	            // No explanation needed, we can request the permission.
	        	Log.i(TAG, " No explanation needed; request the permission");
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
	        }
	    }else{
            Log.i(TAG, " All permission has already been granted");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	Log.i(TAG, "permission was granted,");
                	if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
	                	// recreate() exists from API 11. Older systems relaunch the same intent
	                	// and finish this instance.
	                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	                        recreate();
	                    } else {
	                        startActivity(getIntent());
	                        finish();
	                    }
                	}
                } else {
                	Log.i(TAG, "permission denied,");
                }
                return;
            }
            default:
            	break;
        }
    }
    
    @Override
    protected void onResume() {
        // When idle and the meter is off, the pending start is removed so it is never queued
        // twice, and the meter is restarted after 1 s. Stop_ShowDB first sets isShowDB false, so
        // an earlier RecordThread that is not recording can leave its loop before Startdb_Task
        // sets the flag again.
        if(!ForegroundService.isRecording && !ForegroundService.isRecordPend){
	    	if(!ForegroundService.isShowDB){
			  Stop_ShowDB();
			  Show_Handler.removeCallbacks(Startdb_Task);
			  Show_Handler.postDelayed(Startdb_Task, 1000);
	      	}else{
	      	  SetBut.setImageDrawable(getResources().getDrawable(R.drawable.settings));
	  	      PlayListBut.setImageDrawable(getResources().getDrawable(R.drawable.lists));
	  	      SetBut.setEnabled(true);
	  	      PlayListBut.setEnabled(true);
	      	}
	    }else{
	    	SetBut.setImageDrawable(getResources().getDrawable(R.drawable.settings_disable));
	        PlayListBut.setImageDrawable(getResources().getDrawable(R.drawable.lists_disable));
	        SetBut.setEnabled(false);
	  	    PlayListBut.setEnabled(false);
			if(ForegroundService.isRecordPend)
			{
		    	
			}
	    }
        
        //Publish the Admob
      	AdView adView =(AdView)this.findViewById(R.id.adView);
        // Loads a banner ad into the layout's AdView, marking one device as a test device.
        AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice("D0C91B652733DFAAC02AA893277EA445")
        .build();
        adView.loadAd( adRequest );

        super.onResume();
    }

    @Override
    protected void onStop() {
        // Stops the meter only when nothing is recording or pending, so a running recording goes
        // on in the background.
        if(!ForegroundService.isRecording && !ForegroundService.isRecordPend)
        {
        	Show_Handler.removeCallbacks(Startdb_Task);
	        Stop_ShowDB();
        }
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Settings such as dblevel are written back on every destroy.
    	AudioSettings.Save_Set_XML(this);
    	Show_Handler.removeCallbacks(Startdb_Task);
    	
    	// When idle, the service's timer task and the service itself are stopped. Otherwise the
    	// service is left running and the user is told by a toast.
    	if(!ForegroundService.isRecording && !ForegroundService.isRecordPend)
		{
			ForegroundService.RTC_Handler.removeCallbacks(ForegroundService.RTC_Task);
			stopService(new Intent(this, ForegroundService.class));
		}else{
			Toast toast;
			toast = Toast.makeText(this, getResources().getString(R.string.foreground_service_started), Toast.LENGTH_LONG);
			toast.show();
		}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
    	TFT_Width = dm.widthPixels;
        TFT_Height = dm.heightPixels - TFT_TITLE;
        
        // A landscape display is one whose width exceeds its height after the 30 px title
        // allowance.
        if(TFT_Width > TFT_Height)
        	screen_landscape = true;
        else
        	screen_landscape = false;
        
    	setContentView(R.layout.main_nighty);
    	
    	 Log.i(TAG, "screen width=" + TFT_Width);
         Log.i(TAG, "screen height=" + TFT_Height);
         
    	findViews();
        setListen();
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "screen change!");
    }
    
    /**
     * Combines two bytes as big-endian: b0 is the high byte. For example (0x01, 0x02) gives 0x0102
     * = 258. Masking with 0xFF stops sign extension of negative bytes.
     */
    public static short byte2short(byte b0, byte b1) {
		  return (short) (((b0 & 0x00FF) << 8) | (b1 & 0x00FF));
	  }
    
    private void initialAll()
    {
    	FileInitial();
    }
	
    /**
     * Locks the orientation to whatever shape the display has at start, records it in
     * use_land_screen, and returns the diagonal in inches. For example, 1080x1920 px at 480 dpi
     * gives sqrt(2.25² + 4²) ≈ 4.59.
     */
    private double getScreenInch(){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        TFT_Width = dm.widthPixels;
        TFT_Height = dm.heightPixels - TFT_TITLE;
        if(TFT_Width > TFT_Height)
        	screen_landscape = true;
        else
        	screen_landscape = false;
        
        double screenInches = Math.sqrt(Math.pow(dm.widthPixels/dm.xdpi,2) + Math.pow(dm.heightPixels/dm.ydpi,2));
        
        if(!screen_landscape){
        	use_land_screen = false;
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
        	use_land_screen = true;
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        Log.d(TAG, "Screen inches : " + screenInches);
        
        return screenInches;
    }
	
	/**
	 * Sets ForegroundService.File_Path even when storage is not mounted. The SleepRecord folder is
	 * only created when the state is MEDIA_MOUNTED.
	 */
	private void FileInitial()
		{
			int flag = 0;
			
			ForegroundService.File_Path = Environment.getExternalStorageDirectory().getAbsolutePath()+FOLDER_NAME;
	        String state = Environment.getExternalStorageState();
	        if (!Environment.MEDIA_MOUNTED.equals(state))
	        	flag= -1;
	        if(flag==0)
	        {
	        	File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+FOLDER_NAME); 
				if(!file.exists())
				{
					Log.d(TAG, "Record fold not found, create one.");
					file.mkdirs();
				}
	        }
		}
	
	/**
	 * The play list and settings buttons finish this activity after starting their screen. Up/down
	 * only change the threshold while idle. Start and stop go through Start_AudioCall and
	 * Stop_AudioCall.
	 */
	private void setListen(){
		
		PlayListBut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Stop_ShowDB();
				Intent intents = new Intent(SleepMain.this, SimpleFileM.class);
		        intents.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intents);
				finish();
			}
	    });
		
		SetBut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intents = new Intent(SleepMain.this, AudioSettings.class);
		        intents.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intents);
				finish();
			}
	    });
		
		UpBut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!ForegroundService.isRecording && !ForegroundService.isRecordPend)
				{
					// The threshold moves in 3 dB steps and is clamped to 0..96. For example, 94 +
					// 3 = 97 is stored as 96, and 2 - 3 = -1 as 0.
					AudioSettings.dblevel+=3;
					if(AudioSettings.dblevel >= 96)
						AudioSettings.dblevel = 96;
					DbText.setText(AudioSettings.dblevel+"dB");
				}
			}
	    });
		DnBut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!ForegroundService.isRecording && !ForegroundService.isRecordPend)
				{
					AudioSettings.dblevel-=3;
					if(AudioSettings.dblevel <= 0)
						AudioSettings.dblevel = 0;
					DbText.setText(AudioSettings.dblevel+"dB");
				}
			}
	    });
		StartBut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Start_AudioCall();
			}
	    });	
		StopBut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Stop_AudioCall();
			}
	    });	
	}
	 
	 /**
	  * Starts the live meter. It clears the meter array to zeros, sets isShowDB so RecordThread's
	  * loop runs, and resets the hang counter. A new thread is started only when no recording is
	  * active.
	  */
	 private Runnable Startdb_Task = new Runnable (){
			public void run() {
				MyViewDB.DBLevel = new float[MyViewDB.ARRAY_SIZE];
				MyViewDB.Voice_Redrawer = true;
				record_faile = false;
				ForegroundService.isShowDB = true;
				smoothRec_Cnt = 0;
				if(!ForegroundService.isRecording)
				{
					RecordThread recordThread = new RecordThread();	
				    recordThread.start();
				}
			}
	  };
	 
	 void Stop_ShowDB(){
		 ForegroundService.isShowDB = false;
	 }
	 
	  /**
	   * Runs only when idle and the meter is live (isShowDB). The clock is reset and the service
	   * is started. The state is marked pending, and the countdown is loaded from
	   * AudioSettings.dn_counter minutes, or 3 seconds when that is 0 or less. RTC_Task is then
	   * posted at once; repeated posts are avoided by removing it first.
	   */
	  private void Start_AudioCall(){
			if(!ForegroundService.isRecording && !ForegroundService.isRecordPend && ForegroundService.isShowDB)
			{
				ForegroundService.rtc_ss = 0;
				ForegroundService.rtc_mm = 0;
				ForegroundService.rtc_hh = 0;
	        	ForegroundService.time_str = "00:00:00";
	            
				Intent intent_call = new Intent(ForegroundService.ACTION_FOREGROUND);
				intent_call.setClass(SleepMain.this, ForegroundService.class);
				startService(intent_call);
				
				ForegroundService.isRecordPend = true;
				
				smoothRec_Cnt = 0;
				payloadSize = 0;
				record_faile = false;
				SetBut.setImageDrawable(getResources().getDrawable(R.drawable.settings_disable));
			    PlayListBut.setImageDrawable(getResources().getDrawable(R.drawable.lists_disable));
			    SetBut.setEnabled(false);
			    PlayListBut.setEnabled(false);
			    
			    ForegroundService.Down_CountM = AudioSettings.dn_counter;
			    ForegroundService.Down_CountS = 0;
			    if(ForegroundService.Down_CountM <=0)
			    	ForegroundService.Down_CountS = 3;
			    // 開始更新 View
			    ForegroundService.RTC_Handler.removeCallbacks(ForegroundService.RTC_Task);
			    ForegroundService.RTC_Handler.postDelayed(ForegroundService.RTC_Task, 0);
			}
		}
		
	  /**
	   * Clearing isRecording here and isShowDB in Stop_ShowDB makes RecordThread's loop condition
	   * false. The thread then fills in the WAV sizes, releases the microphone and sets
	   * file_information before its own exit. AudioFinish is started without waiting for that.
	   */
	  void Stop_AudioCall(){
		if(ForegroundService.isRecordPend)
		{
			ForegroundService.isRecordPend = false;
			file_information = "Record is cancel.";
		}
		ForegroundService.isRecording = false;
		ForegroundService.RTC_Handler.removeCallbacks(ForegroundService.RTC_Task);
		ForegroundService.rtc_ss = 0;
		ForegroundService.rtc_mm = 0;
		ForegroundService.rtc_hh = 0;
		SetBut.setImageDrawable(getResources().getDrawable(R.drawable.settings));
        PlayListBut.setImageDrawable(getResources().getDrawable(R.drawable.lists));
        SetBut.setEnabled(true);
        PlayListBut.setEnabled(true);
    	Stop_ShowDB();
    	stopService(new Intent(this, ForegroundService.class));
    	Intent intent_vf = new Intent(this, AudioFinish.class);
    	intent_vf.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent_vf);
	  }
	  
	 class RecordThread extends Thread {
		    @SuppressLint("SimpleDateFormat") public void run() {
		    	// The rate is set to 8000 Hz on each run. The retry in the catch uses the same
		    	// rate.
		    	R_SAMPLE_RATE = 8000;
		    	
		    	int recBufSize;
		    	AudioRecord audioRecord;
		    	
		  	    try{
		      	 recBufSize = AudioRecord.getMinBufferSize(R_SAMPLE_RATE, R_CHANNEL_MONO, R_ENCODE_PCB16);
		  	    }catch (Exception e){
		  	    	try{
		  	    		R_SAMPLE_RATE = 8000;
		  	    		recBufSize = AudioRecord.getMinBufferSize(R_SAMPLE_RATE, R_CHANNEL_MONO, R_ENCODE_PCB16);
		  	    	}catch (Exception ee){
		  	    		record_faile = true;
		  	    		return;
		  	    	}
		  	    }
		  	    
		      	try{
		      	 audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,R_SAMPLE_RATE ,
		                 R_CHANNEL_MONO, R_ENCODE_PCB16, recBufSize);
		      	}catch (Exception e){
		      	 record_faile = true;
		           return;
		        }
		      	// The file name is the start time, for example 2000-01-01_23-05-09.wav. Locale.US
		      	// keeps the digits ASCII.
		      	SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
		      	String date = sDateFormat.format(new Date());
		      	
		      	if(ForegroundService.isRecording){
		      		file_information = getResources().getString(R.string.finishok) + "\n"+date+ ".wav created.";
		      	}else{
		      		file_information = "Please start the record first.";
		      	}
		      	String filePath =  ForegroundService.File_Path + date + FILE_SUB_NAME;
		      	
		      	File file = null;
		      	RandomAccessFile dos = null;
		      	short nChannels;
		        short bSamples = 16;
		    	int lByteRate;
		    	short nBlockAlign;
		    	
		    	// A file is opened only if isRecording is already true when the thread starts.
		    	// Otherwise dos stays null and the loop only feeds the meter and the hang counter.
		    	if(ForegroundService.isRecording)
		    	{
		    		file = new File(filePath);
			    	if(file.exists()){file.delete();}
		    	}
		    	nChannels = 1;
		        
		        try {
		        	// For mono 16-bit at 8000 Hz: block align = 1*16/8 = 2 bytes and byte rate =
		        	// 8000*2 = 16000 bytes/s.
		        	short sRate = (short) R_SAMPLE_RATE;
			    	nBlockAlign = (short)(nChannels*bSamples/8);
			    	lByteRate = sRate*nBlockAlign;
			    	
			    	if(ForegroundService.isRecording){
				    	dos = new RandomAccessFile(filePath, "rw");
				    	// A file longer than 20 bytes is appended to at its end. Otherwise a
				    	// 44-byte PCM header is written. RandomAccessFile writes big-endian, so
				    	// each numeric field is byte-reversed to the little-endian WAV layout. The
				    	// two size fields start as 0 and are patched after the loop.
				    	if (file.length() > 20) {
				    		dos.seek(file.length());
		                } else {
				    		dos.writeBytes("RIFF");
		                	dos.writeInt(0);
		                	dos.writeBytes("WAVE");
		                	
		                	dos.writeBytes("fmt ");
		                	dos.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
		                	dos.writeShort(Short.reverseBytes((short) 1));
		                	dos.writeShort(Short.reverseBytes(nChannels));
		                	dos.writeInt(Integer.reverseBytes(sRate));
		                	
		                	dos.writeInt(Integer.reverseBytes(lByteRate));
		                	dos.writeShort(Short.reverseBytes(nBlockAlign));
		                	dos.writeShort(Short.reverseBytes(bSamples));
		                	dos.writeBytes("data");
		                	dos.writeInt(0);
		                }
			    	}
        	
			byte[] buffer = new byte[recBufSize];
					audioRecord.startRecording();
					// Each pass reads one buffer of recBufSize bytes. The loop keeps going while
					// the meter is on or recording is active.
					while(ForegroundService.isShowDB || ForegroundService.isRecording){
						int bufferReadResult = audioRecord.read(buffer,0,recBufSize);
						
						// Only the bytes actually returned by read are copied, so the file gets
						// exactly the captured samples.
						byte[] tmpBuf = new byte[bufferReadResult];
						System.arraycopy(buffer, 0, tmpBuf, 0, bufferReadResult);
		                 
						
						// 取的 byte以16bit 轉成 int 便與了解其一個單位的時間內的緊張程度
		                int[] y = new int[64];
		                // The first 64 little-endian 16-bit samples (128 bytes) are averaged as
		                // absolute values to give the buffer's amplitude.
		                for (int j = 0; j < 64; j++) {
		                    y[j] = byte2int(buffer[j << 1], buffer[(j << 1) + 1]);
		                }
		                
		                int curAmp = 0;
		                for (int j = 0; j < y.length; j++) {
		                	curAmp = Math.abs(y[j]) + curAmp;
		                }
		                
		                if(curAmp != 0){
		                	curAmp = curAmp / y.length;
		                }
		                
		                // 計算 十進位聲轉換 dB
		                float db = (int) (20 * Math.log10(curAmp));
		                if( db < 3)
		                	db = 3f;
		                // Every slot of the meter array gets the same current level.
		                for (int j = 0; j < MyViewDB.DBLevel.length; j++) {
			    				
			    				MyViewDB.DBLevel[j] = db;
		                	}
		                dB_Str = db + "dB";
			                
		                if(ForegroundService.isRecording){
		                	// A buffer is written when it reaches the threshold, which sets the
		                	// hang counter to 30, or while the counter is above 0, which lowers it
		                	// by one. For example, with a 45 dB threshold, a 50 dB buffer followed
		                	// by quiet ones writes the loud buffer and then 30 more.
		                	if( db >= (AudioSettings.dblevel) || smoothRec_Cnt > 0)
			                {
		                		if(db >= (AudioSettings.dblevel))
		                			smoothRec_Cnt = 30;
		                		else if(smoothRec_Cnt > 0)
		                			smoothRec_Cnt--;
		                		
				                if (dos != null) {
				                    dos.write(tmpBuf, 0, tmpBuf.length);
				                    payloadSize += tmpBuf.length;
				                }
		                	}
		                }else{
		                	// Without recording, the hang counter is still kept up to date the
		                	// same way, but nothing is written.
		                	if( db >= (AudioSettings.dblevel) || smoothRec_Cnt > 0)
		                	{
		                		if(db >= (AudioSettings.dblevel))
		                			smoothRec_Cnt = 30;
		                		else if(smoothRec_Cnt > 0)
		                			smoothRec_Cnt--;
		                	}
		                }
					}
					
					if (dos != null) {
		                try {
		                    // Offset 4 is the RIFF chunk size, which is 36 header bytes after it
		                    // plus the payload. Offset 40 is the data chunk size, which is the
		                    // payload alone.
		                    dos.seek(4); // Write size to RIFF header
		                    dos.writeInt(Integer.reverseBytes(36 + payloadSize));

		                    dos.seek(40); // Write size to Subchunk2Size field
		                    dos.writeInt(Integer.reverseBytes(payloadSize));
		                } catch (Exception e) {
		                	file_information = "Record error!";
		                }
		            }
					
					// 釋放資源
					try{
						audioRecord.stop();
						audioRecord.release();
						if(dos!=null){
		                    dos.close();
						}
					}catch (Exception e){
						file_information = "Record error!";
					}
					
					// 刪除檔案檢查
					try{
						// A file of 44 bytes or less holds only the header, meaning no buffer
						// reached the threshold. It is deleted and the user is told nothing was
						// recorded.
						if(file!=null && file.length() <= 44 ){
							file.delete();
							file_information = getResources().getString(R.string.finishnorecord);
						}
					}catch (Exception e){
						file_information = "Record error!";
					}
					
				} catch (Throwable t){
		    		file_information = "Record error!";
		    		// A failure in the loop releases the microphone and the file too, and tells the
		    		// service, which stops the recording on its next tick.
		    		record_faile = true;
		    		audioRecord.release();
		    		try{
		    			if(dos!=null){
		    				dos.close();
		    			}
		    		}catch (Exception e){
		    		}
		    	}
			}
		    
		    /**
		     * Reads byte1 as the low byte and byte2 as the high byte, then sign-extends the short.
		     * For example (0x10, 0xFF) gives 0xFF10 = -240.
		     */
		    private int byte2int(byte byte1, byte byte2) {
		        ByteBuffer bb = ByteBuffer.allocate(2);
		        bb.order(ByteOrder.LITTLE_ENDIAN);
		        bb.put(byte1);
		        bb.put(byte2);
		        return bb.getShort(0);
		    }
		 }
  
    /**
     * Looks up the views and sizes them from the display. The wave area is 60% of the width in
     * landscape and 80% in portrait, with half the remainder as left margin so it is centred. The
     * two control rows get 10% of the height each. The up/down buttons get one fifth of the width.
     */
    private void findViews() {
    	UpBut = (ImageButton) findViewById(R.id.mUpBut);
    	DnBut = (ImageButton) findViewById(R.id.mDnBut);
		StartBut = (ImageButton) findViewById(R.id.mStart);
		StopBut = (ImageButton) findViewById(R.id.mStop);
		PlayListBut = (ImageButton) findViewById(R.id.mGoListBut);
		SetBut = (ImageButton) findViewById(R.id.mSetBut);
		DbText = (TextView) findViewById(R.id.dbtext);
		// The threshold text is refreshed from AudioSettings.dblevel each time the views are
		// looked up again.
		DbText.setText(AudioSettings.dblevel+"dB");
		
		RelativeWave = (RelativeLayout) findViewById(R.id.playgraphic);
		RelativeButs = (LinearLayout) findViewById(R.id.mbutlist);
		RelativeDB = (LinearLayout) findViewById(R.id.fbutl);
		RelativeAds = (RelativeLayout) findViewById(R.id.adsbut);
		
        ViewGroup.LayoutParams params;
        
        if(use_land_screen){
        	RelativeLayout.LayoutParams otherLP;
            otherLP = (RelativeLayout.LayoutParams) RelativeWave.getLayoutParams();
            
            otherLP.height = (int) (TFT_Height*0.45f);
            otherLP.width = (int) (TFT_Width*0.6f);
            otherLP.leftMargin = (int) ((TFT_Width*0.4f)/2);
            RelativeWave.setLayoutParams(otherLP);
        }else{
        	RelativeLayout.LayoutParams otherLP;
            
            otherLP = (RelativeLayout.LayoutParams) RelativeWave.getLayoutParams();
            
            otherLP.height = (int) (TFT_Height*0.5f);
            otherLP.width = (int) (TFT_Width*0.8f);
            otherLP.leftMargin = (int) ((TFT_Width*0.2f)/2);
            RelativeWave.setLayoutParams(otherLP);
        }
        
        RelativeLayout.LayoutParams otherLP;
        otherLP = (RelativeLayout.LayoutParams) RelativeButs.getLayoutParams();
        otherLP.height = (int) (TFT_Height*0.1f);
        RelativeButs.setLayoutParams(otherLP);
        
        otherLP = (RelativeLayout.LayoutParams) RelativeDB.getLayoutParams();
        otherLP.height = (int) (TFT_Height*0.1f);
        RelativeDB.setLayoutParams(otherLP);
        
        params = UpBut.getLayoutParams();
        params.width = (int) (TFT_Width/5f);
        UpBut.setLayoutParams(params);
        
        params = DnBut.getLayoutParams();
        params.width = (int) (TFT_Width/5f);
        DnBut.setLayoutParams(params);
    }

}
