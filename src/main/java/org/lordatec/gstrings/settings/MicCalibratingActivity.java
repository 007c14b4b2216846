/*
 * Lets the user calibrate the microphone level and save it to preferences. Test toggles the shared
 * audio producer and consumer on and off and resets Globals.PREF_INTENSITY_MAX to zero before each
 * run. MCHandler draws each ready intensity value as the bar's secondary progress, scaled against
 * that maximum. The bar's primary progress is the threshold percent the user drags, and OK stores
 * it together with the maximum. onResume publishes the activity in Globals.refMicActivity; onPause
 * stops a running test and clears that reference.
 */
package org.lordatec.gstrings.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import java.lang.ref.WeakReference;

import org.lordatec.gstrings.GStrings;
import org.lordatec.gstrings.Globals;
import org.lordatec.gstrings.engine.AudioDataProducer;
import org.lordatec.gstrings.tyd.R;

public class MicCalibratingActivity extends Activity implements View.OnClickListener {

	SeekBar mSb;
	Button btnTest;
	Button btnOk;
	Button btnCancel;
	SharedPreferences appPreferences;
	SharedPreferences.Editor editor;
	/**
	 * True only between a start and a stop click on Test; onPause reads it to decide whether a
	 * test must be stopped.
	 */
	boolean isTesting    = false;
	
	/**
	 * Created during construction, so it runs on the main thread's looper; it holds the activity
	 * only weakly.
	 */
	public final MCHandler mHandler = new MCHandler(this);
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.calibratemic);
        
        mSb       = (SeekBar)findViewById(R.id.micPBar);
        btnTest   = (Button)findViewById(R.id.micTest);
        btnOk     = (Button)findViewById(R.id.micOk);
        btnCancel = (Button)findViewById(R.id.micCancel);
        
        mSb.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_mic_intensity));
        appPreferences  = getSharedPreferences(Globals.PREF_NAME, MODE_PRIVATE);
		editor          = appPreferences.edit();
		
		btnTest.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
    }
    
    /** Called when the activity is set to foregound */
    @Override
    public void onResume() {
    	
    	super.onResume();
    	// Visible through Globals only while in the foreground; onPause sets it back to null.
    	Globals.refMicActivity = this;
    	Globals.PREF_INTENSITY_MAX = appPreferences.getFloat(Globals.PREF_KEY_INTENSITY_MAX, Globals.PREF_DEFAULT_INTENSITY_MAX);
    	Globals.PREF_INTENSITY_THRESHOLD_PERCENT = appPreferences.getInt(Globals.PREF_KEY_INTENSITY_THRESHOLD_PERCENT, Globals.PREF_DEFAULT_INTENSITY_THRESHOLD_PERCENT);
    	// Makes the bar a 0..100 percent scale, with the saved threshold as the thumb position and
    	// no level shown yet.
    	setBarValues(100, Globals.PREF_INTENSITY_THRESHOLD_PERCENT, 0);
    }
    
    /** Called when the activity is hidden */
    @Override
    public void onPause() {
    	
    	super.onPause();
    	// Reuses the stop branch of onClick, so the producer and consumer are halted before the
    	// activity leaves the foreground.
    	if (isTesting) onClick(btnTest);
    	Globals.refMicActivity = null;
    }
    
    public void setBarValues(int max, int prog, int secProg) {
    	
    	mSb.setMax(max);
    	mSb.setProgress(prog);
    	mSb.setSecondaryProgress(secProg);
    }
    
	public void onClick(View v) {
		
		int vId = v.getId();
		switch (vId) {
		
		case R.id.micTest:
			if (isTesting) {
				
				// stop mic test
				isTesting = false;
				// The flag, the has-run marker and the value change together under
				// micIntensityLock, as seen by any code that holds the same lock.
				synchronized(Globals.micIntensityLock){
					Globals.updateMicIntensity = false;
					Globals.hasRunSinceMicIntensityReset = false; // reset 'has run'
					Globals.micIntensity = Globals.micIntensityInitValue;
				}
				synchronized(AudioDataProducer.msgLock){
					Message msg = Message.obtain(GStrings.ADP.mHandler, Globals.MSG_ADP_STOP);
					msg.sendToTarget();
				}
				GStrings.ADC.setADCState(Globals.ADC_PAUSED);
				Globals.IS_CALIBRATING = false;
				// OK and Cancel stay disabled for the whole test, so saving and leaving only
				// happen after a stop.
				btnOk.setEnabled(true);
				btnCancel.setEnabled(true);
				btnTest.setText(R.string.micBtnTest);
				mSb.setSecondaryProgress(0);
				mSb.invalidate();
			} else {
			
				// start mic test
				isTesting = true;
				// OK later saves whatever value Globals.PREF_INTENSITY_MAX holds when it is
				// pressed.
				Globals.PREF_INTENSITY_MAX = 0; // start from zero
				Globals.IS_CALIBRATING = true;
				synchronized(Globals.micIntensityLock){
					Globals.updateMicIntensity = true;
				}
				synchronized(AudioDataProducer.msgLock){
					Message msg = Message.obtain(GStrings.ADP.mHandler, Globals.MSG_ADP_FILLBUFFER);
					msg.sendToTarget();
				}
				GStrings.ADC.setADCState(Globals.ADC_RUNNING);
				btnOk.setEnabled(false);
				btnCancel.setEnabled(false);
				btnTest.setText(R.string.micBtnTestStop);
			}
			break;
			
		case R.id.micOk:
			
			editor.putFloat(Globals.PREF_KEY_INTENSITY_MAX, Globals.PREF_INTENSITY_MAX);
			// The threshold is stored as the bar's primary progress, a percent on the 0..100 scale
			// set in onResume.
			editor.putInt(Globals.PREF_KEY_INTENSITY_THRESHOLD_PERCENT, mSb.getProgress());
			editor.commit();
			
			finish();
			break;
			
		case R.id.micCancel:
			finish();
			break;	
			
		}
	}
	
    public class MCHandler extends Handler {
		
    	private WeakReference<MicCalibratingActivity> mParent;
    	Message nextMsg;
		
		public MCHandler(MicCalibratingActivity parent) {
			this.mParent = new WeakReference<MicCalibratingActivity>(parent);
		}
		
		public void handleMessage(Message msg) {
			
			MicCalibratingActivity refParent = mParent.get();
			switch(msg.what) {
			
			case Globals.MIC_INTENSITY_VALUE_READY:
				// only redraw for the latest pending update
				if (!hasMessages(Globals.MIC_INTENSITY_VALUE_READY)) {
	        		refParent.mSb.setSecondaryProgress((int)(Globals.micIntensity * 100 / Globals.PREF_INTENSITY_MAX));
	        		refParent.mSb.invalidate();
	        		break;
				}
				return;
				
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
}
