/*
 * A Looper thread that owns the microphone AudioRecord and fills the shared AudioDataBuffer
 * windows. Each MSG_ADP_FILLBUFFER message reads one window, publishes it and posts the next
 * request, so reading repeats until MSG_ADP_STOP clears the queue and releases the recorder.
 * initMicAudio tries sample rates in turn, takes the first that initializes, picks a downsampling
 * factor and recomputes the dependent Globals values. The consumer is woken through
 * Globals.ADC_Lock, and mAudioRecordDeathNotifier is notified after a stop. Messages can only be
 * sent once run() has created mHandler.
 */
package org.lordatec.gstrings.engine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.lordatec.gstrings.Globals;

public class AudioDataProducer extends Thread {
	
	/**
	 * Held both while checking for a pending stop and posting the next fill, and while posting a
	 * stop, so a stop cannot be queued between that check and that post.
	 */
	public static final Object msgLock = new Object();
	public Message msg;
	public Handler mHandler;
	public static final String TAG = "AudioDataProducer";
    public AudioRecord mRecord = null;
    /**
     * Accumulated report of the rate probing, later written to the trace file on a recording
     * failure.
     */
    String msgAudioInitResults = null;
    static final int BYTES_PER_SAMPLE = 2; // 2 bytes in 16bit format, 1 byte in 8bit format
	static final int CNT_HW_BUFFER_CHUNK = 2;
	/**
	 * Tried in order, and the first rate whose recorder initializes wins; entry 0 is overwritten
	 * with the current Globals.BUFF_SAMPLE_RATE on every init.
	 */
	static int SAMPLE_RATES[] = {Globals.BUFF_SAMPLE_RATE, Globals.BUFF_SAMPLE_RATE_11K, Globals.BUFF_SAMPLE_RATE_22K, 44100, 48000, 8000};
	static int sampleRate;
	// ratio between the HW sampling rate and Globals.BUFF_SAMPLE_RATE; only every downSampleFactor-th sample is kept
	static int downSampleFactor=1;
	/**
	 * Staging buffer of BUFF_WINDOW_SIZE*downSampleFactor samples, used only when downsampling.
	 */
	short[] bufShortPCM;
	int lastBinStartPosition;
	/**
	 * Holds the count of 16-bit samples returned by read(short[]), or a negative error code.
	 */
	int cntBytesRead;
	
	/**
	 * Notified once the recorder has been stopped and released, so a thread waiting on it knows
	 * the microphone is free.
	 */
	public static final Object mAudioRecordDeathNotifier = new Object();
	
	public void run()
	{
		
		// Looper.prepare must come first, because new Handler() binds to the calling thread's
		// looper; all messages are then handled serially on this thread.
		Looper.prepare();
		
		initMicAudio();

		mHandler = new Handler() {
			
			public void handleMessage(Message msg) {
				switch(msg.what)
			    {												
					case Globals.MSG_ADP_FILLBUFFER: // fill buffer request
					{						
 						// the AudioRecord may have been released meanwhile; in that case, recreate it from scratch
   						if (mRecord==null) initMicAudio();
   						// Recreation failed as well, so the failure is reported and no further
   						// fill is posted, which ends the read loop.
   						if (mRecord==null) {
   							handleStartRecordingException(new Exception("MSG_ADP_FILLBUFFER, unable to obtain an AudioRecord object."));  		
   							break;
   						}
   						
   						// Recording is started only when it is not already running, so consecutive
   						// fills reuse the running recorder.
   						if (mRecord.getRecordingState()!=AudioRecord.RECORDSTATE_RECORDING)        
   							try {
   								mRecord.startRecording();
   							} catch (IllegalStateException ise){
   								handleStartRecordingException(ise);
   								break;
   							}
   						// Checked again because startRecording can return without reaching the
   						// recording state.
   						if (mRecord.getRecordingState()==AudioRecord.RECORDSTATE_RECORDING)        
   							handleFillBuffer();
   						else
   							handleStartRecordingException(new Exception("MSG_ADP_FILLBUFFER, unable to start Recording with the current AudioRecord object assigned."));  		
						break;
					}	
					case Globals.MSG_ADP_STOP: // stop and release the recorder
					{						
						// Dropping queued fills means none runs on the released recorder; a fill
						// sent later recreates it through initMicAudio.
						removeMessages(Globals.MSG_ADP_FILLBUFFER);
												
						if (mRecord!=null){
							// Stop and release each have their own try, so release still runs if
							// stop throws, and the field is cleared either way.
							try { mRecord.stop(); } catch (Exception ex){}
							try { mRecord.release(); } catch (Exception ex){}
							finally  { mRecord=null; }
						}
							
						synchronized (mAudioRecordDeathNotifier) {
							mAudioRecordDeathNotifier.notify();
						}
						
						break;
					}	
					
				default:
                    break;	 
			    }				
			}
		};

		Looper.loop();
	}
	
	/**
	 * Claims a window under the lock, reads into it outside the lock, then publishes or resets it,
	 * wakes the consumer and posts the next fill.
	 */
	public void handleFillBuffer() {
		int buffNext;
		
		synchronized(AudioDataBuffer.buffLocks)
		{
			// Example with three windows: latestConsumed 2 gives buffNext 0; if window 0 is not
			// empty, window 1 is taken, and if it held unconsumed ready data the drop counter
			// rises.
			buffNext = (AudioDataBuffer.BuffLocks.buffLatestConsumed+1)%Globals.BUFF_WINDOW_CNT;
			
			// next in rotation is not available, so skip it
			if (AudioDataBuffer.BuffLocks.buffState[buffNext]!=Globals.BUFF_WINDOW_EMPTY) {
				buffNext=(buffNext+1)%Globals.BUFF_WINDOW_CNT;
				// overwriting unconsumed valid data counts as a drop
				if (AudioDataBuffer.BuffLocks.buffState[buffNext]==Globals.BUFF_WINDOW_READY)
					AudioDataBuffer.buffDroppedCnt++;
			}
			
			// Marked while still holding the lock, so the consumer cannot pick this window while
			// it is being filled.
			AudioDataBuffer.BuffLocks.buffState[buffNext]=Globals.BUFF_WINDOW_PRODUCER_PROCESSING;
		}
		
		// Without downsampling the recorder reads straight into the claimed window.
		if (downSampleFactor==1) {
			cntBytesRead = mRecord.read(AudioDataBuffer.buffShortRe[buffNext], 0, Globals.BUFF_WINDOW_SIZE);	
		}
		else {
			// Reads factor times as many samples and keeps every factor-th one; with factor 2 it
			// keeps samples 0, 2, 4 and so on until the window is full.
			cntBytesRead = mRecord.read(bufShortPCM, 0, Globals.BUFF_WINDOW_SIZE*downSampleFactor);
			int i=0;
			int j=0;
			for (i =0 ; i<Globals.BUFF_WINDOW_SIZE ; i++)
			{
				AudioDataBuffer.buffShortRe[buffNext][i]=bufShortPCM[j];
				j+=downSampleFactor;
			}
		}
		
		// A short read or an error code leaves the window unpublished and returns it to empty.
		if (cntBytesRead!=Globals.BUFF_WINDOW_SIZE*downSampleFactor)
		{
			Log.i("ADP ERROR:","read only "+cntBytesRead+" frames from the microphone, instead of the requested "+(Globals.BUFF_WINDOW_SIZE*downSampleFactor));
			synchronized(AudioDataBuffer.buffLocks)
			{
				// reset the buffer
				AudioDataBuffer.BuffLocks.buffState[buffNext]=Globals.BUFF_WINDOW_EMPTY;
			}
		}
		else
		{
			// publish the filled buffer index
			synchronized(AudioDataBuffer.buffLocks)
			{
				AudioDataBuffer.BuffLocks.buffState[buffNext]=Globals.BUFF_WINDOW_READY;
				AudioDataBuffer.BuffLocks.buffLatestProduced=buffNext;
			}
			
		}
		
		// The consumer is woken after every fill attempt, failed or not.
		synchronized (Globals.ADC_Lock)
		{
			Globals.ADC_WAIT = false;			
			Globals.ADC_Lock.notify();
		}
		
		synchronized (msgLock)
		{
			// request the next fill unless a stop is pending
			if (!mHandler.hasMessages(Globals.MSG_ADP_STOP))
			{
				msg = Message.obtain(mHandler, Globals.MSG_ADP_FILLBUFFER);
				mHandler.sendMessage(msg);						
			}
		}
	}
	
	public boolean initMicAudio() {
		
		boolean result;
		String msg = "";
		boolean supported=false;
		sampleRate = Globals.BUFF_SAMPLE_RATE;
		downSampleFactor = 1;
	    SAMPLE_RATES[0]=Globals.BUFF_SAMPLE_RATE;
	     // Starting floor for the recorder buffer: two windows of 16-bit samples. It only grows
	     // across the loop below.
	     int frameSizeBYTES = Globals.BUFF_WINDOW_SIZE*BYTES_PER_SAMPLE*2;
	     int buffSizeBYTES = frameSizeBYTES;
	     
	     for (int idx = 0; idx < SAMPLE_RATES.length; idx++) 
	     {
	    	 int rate = SAMPLE_RATES[idx];
		      // A return of ERROR_BAD_VALUE rejects the rate; a return of ERROR still tries the
		      // rate with the current size.
		      int minsize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
		    		  AudioFormat.ENCODING_PCM_16BIT);

		        if (minsize == AudioRecord.ERROR_BAD_VALUE) {
		        	msg+=rate+"Hz not supported\n";
	                continue;
                } 
		        else if (minsize == AudioRecord.ERROR){
		        	msg+=rate+"Hz reports unknown MinBuffSize, trying it anyway.\n";
		        }						
		        else if (buffSizeBYTES < minsize ) {
		        	buffSizeBYTES = minsize; 
		        }
		        // Bytes needed for one read at this rate; a rate three times the target gives
		        // window*3*2 bytes, and the buffer is then raised to twice that.
		        int size = Globals.BUFF_WINDOW_SIZE * (int)(Math.ceil( (double)rate / Globals.BUFF_SAMPLE_RATE ) ) * BYTES_PER_SAMPLE;
		        // make the buffer CNT_HW_BUFFER_CHUNK times the size of the one we need to read
		        if (buffSizeBYTES < CNT_HW_BUFFER_CHUNK*size) 
		        	buffSizeBYTES = CNT_HW_BUFFER_CHUNK*size; 
		        
		    	// create a recorder
				mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, buffSizeBYTES);				
				
				if (mRecord.getState() == AudioRecord.STATE_INITIALIZED) {
					sampleRate = rate;
					supported = true;
					// Integer division: with a target of 22050 Hz, a 48000 Hz recorder gives
					// factor 2 and an effective rate of 24000 Hz.
					if (sampleRate > Globals.BUFF_SAMPLE_RATE)
						downSampleFactor=(sampleRate/Globals.BUFF_SAMPLE_RATE);
					break;
				}
				else
				{
					msg+=rate+"Hz not supported: HW advertised support, but creation failed; trying to release it\n";
					// A recorder that failed to initialize is released before the next rate is
					// tried.
					mRecord.release();
					mRecord=null;
				}
				

			}
	     
	     // A non-empty report means at least one rate failed, even if a later rate succeeded.
	     if (!"".equals(msg))
	     {	
	    	 Log.i("GSTRINGS MIC INIT:","ERROR initializing rates:\n"+msg);
	    	 msgAudioInitResults = msg;
	     }
	     
	     if (!supported)
	     {	    	 
	    	 // The app finishes when the dialog is confirmed, and the caller receives false.
	    	 new AlertDialog.Builder(Globals.refGStrings)
			.setTitle("ERROR")
			.setMessage("Failed to initialize the microphone (has another app locked it?):\n\n"+msg+"\nThe application will exit now.")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Globals.refGStrings.finish();
				}
			})
			.show();
	    	 result=false;
	     }
	     else{
		      Log.i("GSTRINGS MIC INIT:",  "Using sampling rate: " + sampleRate + " Hz");
		      		      
		      if (msgAudioInitResults==null) 
		    	  msgAudioInitResults = "Mic apparently inited successfully using sampling rate: " + sampleRate + " Hz.";
		      else
		    	  msgAudioInitResults += "\n\nMic apparently inited successfully using sampling rate: " + sampleRate + " Hz.";	      	      
		      
		      if (sampleRate<Globals.BUFF_SAMPLE_RATE)
		      {
				Toast.makeText
				(
					Globals.refGStrings, 
					"This HW does not seem to support the desired MIC sampling rate of "+(int)Globals.BUFF_SAMPLE_RATE+"Hz.\n"+sampleRate+"Hz will be used instead." , 
					Toast.LENGTH_LONG
				).show();
		      }

		      // ==============================================================
		      // update dependent values
		      // ==============================================================
		      Globals.BUFF_SAMPLE_RATE = ((short)(sampleRate/downSampleFactor));
		      // BUFF_SAMPLE_RATE now holds the effective rate after downsampling, so the bin width
		      // is rate/window; 24000 Hz over 1024 samples gives about 23.4 Hz.
		      Globals.FFT_BIN_FREQ_RANGE = Globals.BUFF_SAMPLE_RATE / (float)Globals.BUFF_WINDOW_SIZE;
		      // number of bins below 40Hz, which are ignored
		      Globals.FFT_IGNORE_FIRST_BINS_CNT = Math.round( 
		    		  									Globals.FFT_IGNORE_FREQ_BELOW
		    		      								/ Globals.FFT_BIN_FREQ_RANGE
		      										);
		      // Example: 1024 samples with 2 ignored bins gives 512/2 = 256 tracked components.
		      Globals.FUNDAMENTAL_TRACKING_COMPONENTS_CNT = Globals.BUFF_WINDOW_SIZE/2/Globals.FFT_IGNORE_FIRST_BINS_CNT;
		      if (AudioDataConsumer.accountedComponents==null || AudioDataConsumer.accountedComponents.length!=Globals.FUNDAMENTAL_TRACKING_COMPONENTS_CNT)      
		    	  AudioDataConsumer.accountedComponents = new int[Globals.FUNDAMENTAL_TRACKING_COMPONENTS_CNT]; 
		      // When downsampling, the staging buffer is reallocated on every init.
		      if (downSampleFactor!=1 || bufShortPCM==null || bufShortPCM.length != Globals.BUFF_WINDOW_SIZE*downSampleFactor)
		    	  bufShortPCM = new short[Globals.BUFF_WINDOW_SIZE*downSampleFactor];

		      result=true;	      
	     }
		
	     return result;
	}
	


	/**
	 * Releases the recorder on this thread, so the next fill request sets it up again from the
	 * new Globals.BUFF_SAMPLE_RATE and BUFF_WINDOW_SIZE. Before the thread runs, run() does that.
	 */
	public void updatePreferences() {
		// mHandler is null until run() has started the thread, so before that this does nothing.
		if (mHandler != null) {
			synchronized (msgLock) {
				msg = Message.obtain(mHandler, Globals.MSG_ADP_STOP);
				msg.sendToTarget();
			}
		}
	}

	// reports a recording failure: puts the UI back to idle, writes a trace file and shows an error dialog
	public void handleStartRecordingException(Exception ex) {
		ex.printStackTrace();
		// ask the UI thread to go idle
		if (Globals.refGStrings!=null){
			// Posted to the UI handler because this method runs on the producer thread.
			Runnable requestIdleState = new Runnable() {    
				public void run() {
					Globals.refGStrings.simulateStopButtonClickIfNotIdle();
				}
            };
			Globals.refGStrings.mGadgetReDrawHandler.post(requestIdleState);
		}
	       
		// dirty debugging trace
		try {

		    File root = Environment.getExternalStorageDirectory();
		    	    
		    // The trace is appended to gstrings.trace in the external storage root; any I/O error
		    // is caught below and only logged.
		    if (root.canWrite()){

		        File aFile = new File(root, "gstrings.trace");
		        FileWriter aWriter = new FileWriter(aFile, true);
		        BufferedWriter out = new BufferedWriter(aWriter);
		        try {
		        out.write(
		        	msgAudioInitResults
		        	+ "\n\n"
		        	+ "StackTrace:\n" 
		        	+ Log.getStackTraceString(ex)
		        	+ "\n\nMessage:\n"
		        	+ ex.getMessage()
		        );
		        } finally {
		        out.close();
		        }
		    } else {
		    	// sdcard not available
		    	Log.e("gStrings::handleStartRecordingException", "Could not write file: SD card not accessible.");
		    }

		} catch (Exception e) {
		    Log.e("gStrings::handleStartRecordingException", "Could not write file " + e.getMessage());
		}
		if (Globals.refGStrings!=null){
		       // Confirming the dialog finishes the activity and then throws a RuntimeException
		       // from the click callback.
		       new AlertDialog.Builder(Globals.refGStrings)
		        .setTitle("ERROR")
		        .setMessage(
		        	"Failed to initialize the microphone of your device.\n\nSome information has been saved in 'gstrings.trace' on your SD card.\n\nPlease send this file to "+
		        	"support@tuner.example"+
		        	" if this error persists, along with your device type and OS version.\n\nThank you!"
		        )
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// exit completely, as the program may not run well if the AudioRecord init failed
						Globals.refGStrings.finish();
						throw new RuntimeException("AudioRecord initialization exception, details in gstrings.trace on the SD card.");
					}
				})
		        .show();		
		}
	}
		
}
