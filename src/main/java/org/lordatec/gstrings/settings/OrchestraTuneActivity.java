/*
 * Lets the user choose a reference note and a custom frequency for it, then saves both and calls
 * Globals.refGStrings.precompute. The frequency can be set with step buttons or measured from a
 * played tone. mRefNote is the note's tone index from resources. mRefNoteTones is the index in
 * Globals.default_tones of that note in the octave being compared, and mRefFreq is the custom
 * value kept on a 0.1 Hz grid. updateTextViews shows the default and custom frequencies and their
 * cent distance, read from Globals.pitchCents indexed by frequency times ten. The toggle button
 * starts and stops audio capture, and OTHandler feeds measured values back into the same fields.
 */
package org.lordatec.gstrings.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.ref.WeakReference;

import org.lordatec.gstrings.GStrings;
import org.lordatec.gstrings.Globals;
import org.lordatec.gstrings.engine.AudioDataProducer;
import org.lordatec.gstrings.tyd.R;

public class OrchestraTuneActivity extends Activity  implements View.OnClickListener, AdapterView.OnItemSelectedListener, 
                               CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Pairs a spinner position with the tone index and label taken from two parallel resource
	 * arrays.
	 */
	class SpinnerItem {
		int spinnerPosition;
		int toneIndex;
		String tone;
	}
	
	ToggleButton mButtonRecord;
	Button mButtonLotLess;
	Button mButtonLess;
	Button mButtonMore;
	Button mButtonLotMore;
	
	Button btnOk;
	Button btnCancel;
	
	TextView mTextDefault;
	TextView mTextNew;
	TextView mTextCentDistance;
	
	Spinner mSpinnerTone;
	SpinnerItem[] mSpinItems;
	
	int      mRefNote = 0;
	int      mRefNoteTones;
	float    mRefFreq;
	boolean  mTuning               = false;
	short    mSampleWindowSize;
	
	SharedPreferences      appPreferences;
	SharedPreferences.Editor editor;
	
	public final OTHandler mHandler = new OTHandler(this);
	
	final static int SEEKBAR_RANGE       = 1000;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    
    	String[] toneList     = getResources().getStringArray(R.array.OTNoteList);
    	int[]    toneIndices  = getResources().getIntArray(R.array.OTNoteListValues);
    	
    	// toneIndices must be at least as long as toneList, or the loop fails with an index error.
    	mSpinItems = new SpinnerItem[toneList.length];
    	
    	for (int i = 0; i < toneList.length; i++) {
    		mSpinItems[i] = new SpinnerItem();
    		mSpinItems[i].spinnerPosition = i;
    		mSpinItems[i].toneIndex       = toneIndices[i];
    		mSpinItems[i].tone            = toneList[i];
    	}
        
        setContentView(R.layout.orchestratune);
        
        mSpinnerTone        = (Spinner)findViewById(R.id.otListOfNotes);
        mButtonRecord       = (ToggleButton)findViewById(R.id.otButtonRecord);
        mTextDefault        = (TextView)findViewById(R.id.otTextDefaultFreq);
        mTextNew            = (TextView)findViewById(R.id.otTextCustomFreq);
        mTextCentDistance   = (TextView)findViewById(R.id.otTextCentDistance);
        
        mButtonLotLess = (Button)findViewById(R.id.otLotLess);
        mButtonLess    = (Button)findViewById(R.id.otLess);
        mButtonMore    = (Button)findViewById(R.id.otMore);
        mButtonLotMore = (Button)findViewById(R.id.otLotMore);
        
        btnOk          = (Button)findViewById(R.id.otOk);
		btnCancel      = (Button)findViewById(R.id.otCancel);
        
		mSpinnerTone.setOnItemSelectedListener(this);
		mButtonRecord.setOnCheckedChangeListener(this);
		mButtonLotLess.setOnClickListener(this);
		mButtonLess.setOnClickListener(this);
		mButtonMore.setOnClickListener(this);
		mButtonLotMore.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
 	    appPreferences  = getSharedPreferences(Globals.PREF_NAME, MODE_PRIVATE);
		editor          = appPreferences.edit();
    }
    
    /** Called when the activity is set to foregound */
    @Override
    public void onResume() {
    	
    	super.onResume();
    	// Starts each visit with the toggle off; onPause relies on the same call to stop a running
    	// session.
    	mButtonRecord.setChecked(false);
    	Globals.refOTActivity = this;
    	
    	mRefNote = appPreferences.getInt(getResources().getString(R.string.prefOTReferenceNote_key), 0);
    	// Defaults are note 0, 440 Hz and a 4K sample window when nothing has been saved.
    	mRefFreq = appPreferences.getFloat(getResources().getString(R.string.prefOTReferenceFreq_key), 440f);
    	mSampleWindowSize = (short)appPreferences.getInt(getResources().getString(R.string.sampleWindowSizeKey), Globals.BUFF_WINDOW_SIZE_4K);
    	
    	
    	// step up by octaves to the default tone closest (in cents) to the reference frequency
    	mRefNoteTones = mRefNote;
    	// pitchCents is indexed by frequency times ten, so 440.0 Hz reads entry 4400.
    	int centDistRefFreq = Globals.pitchCents[(int)(mRefFreq * 10)];
        int deltaCentDist = Integer.MAX_VALUE;
    	// Starts from mRefNote in the lowest octave and adds 12 while the cent distance to the
    	// reference frequency keeps shrinking. The loop also stops if the next index would leave
    	// default_tones or pitchCents. Each stop leaves the index one octave past the closest
    	// match, which is why 12 is taken back below.
    	while (true) {
    		int nextOctaveDeltaCentDist = Math.abs(Globals.pitchCents[(int)(Globals.default_tones[mRefNoteTones] * 10)] - centDistRefFreq);
    		if (nextOctaveDeltaCentDist < deltaCentDist) {
    			deltaCentDist = nextOctaveDeltaCentDist;
    			mRefNoteTones += 12;
    			if (mRefNoteTones >= Globals.default_tones.length) break;
    			if ((int)(Globals.default_tones[mRefNoteTones] * 10) >= Globals.pitchCents.length) break;
    		} else break;
    	}
    	if (mRefNoteTones >= 12) mRefNoteTones -= 12;
    	
    	// mRefNoteTones is now an index into default_tones
    	int i = 0;
    	while (mSpinItems[i].toneIndex != mRefNote && i < mSpinItems.length-1) i++;
    	
    	// Any onItemSelected call this triggers finds the tone index unchanged, so the octave just
    	// computed is kept.
    	mSpinnerTone.setSelection(i);
    	updateTextViews();
    }
    
    /** Called when the activity is hidden */
    @Override
    public void onPause() {
    	
    	super.onPause();
    	if (mTuning) mButtonRecord.setChecked(false);
    	Globals.refOTActivity = null;
    }
    
    public void onClick(View v) {
    	
    	int vId = v.getId();
    	switch (vId) {
    	
    	case R.id.otLotLess:
    		mRefFreq -= 1.0f;
    		// Rounding to one decimal keeps repeated float steps on the 0.1 Hz grid; for example,
    		// 440.0 minus 0.1 becomes 439.9.
    		mRefFreq = Math.round(mRefFreq * 10)/10f;
    		updateTextViews();
    		break;
    		
    	case R.id.otLess:
    		mRefFreq = (float) (mRefFreq - 0.1);
    		mRefFreq = Math.round(mRefFreq * 10)/10f;
    		updateTextViews();
    		break;
    		
    	case R.id.otMore:
    		mRefFreq = (float) (mRefFreq + 0.1);
    		mRefFreq = Math.round(mRefFreq * 10)/10f;
    		updateTextViews();
    		break;
    		
    	case R.id.otLotMore:
    		mRefFreq += 1.0f;
    		mRefFreq = Math.round(mRefFreq * 10)/10f;
    		updateTextViews();
    		break;
    		
    	case R.id.otOk:
    		
    		// The distance is read back from the text view. Anything over 100 cents, more than a
    		// semitone, must be confirmed before it is saved.
    		if (Integer.parseInt((String) mTextCentDistance.getText()) > 100) {
    			
    			// ask for confirmation before saving
    			new AlertDialog.Builder(this)
    		    .setTitle("Warning")
    		    .setMessage("Your custom frequency is more than 100 cents away from the default value.\n\n" +
    		    		    "This is more than a full semitone.\n\n" +
    		    		    "Are you sure you want to do this?")
    		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    		        public void onClick(DialogInterface dialog, int which) { 
    		        	editor.putInt(getResources().getString(R.string.prefOTReferenceNote_key), mRefNote);
    	    			editor.putFloat(getResources().getString(R.string.prefOTReferenceFreq_key), mRefFreq);
    	    			editor.commit();
    	    			// Runs only after the commit, with the new note, frequency and the window
    	    			// size read in onResume.
    	    			Globals.refGStrings.precompute(mRefNote, mRefFreq, mSampleWindowSize, null);
    	    			finish();
    		        }
    		     })
    			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
    			    public void onClick(DialogInterface dialog, int which) { 
    			       // do nothing
    			    }
    			})
    			.show();
    		
    		} else {
    		
	    		editor.putInt(getResources().getString(R.string.prefOTReferenceNote_key), mRefNote);
    			editor.putFloat(getResources().getString(R.string.prefOTReferenceFreq_key), mRefFreq);
    			editor.commit();
    			Globals.refGStrings.precompute(mRefNote, mRefFreq, mSampleWindowSize, null);
    			finish();
    		}
    		break;
    		
    	case R.id.otCancel:
    		finish();
    		break;
    	}
    }
    
    /**
     * Expects mRefNoteTones to be a valid default_tones index and both frequencies times ten to
     * fall inside pitchCents.
     */
    void updateTextViews() {
    	
    	mTextDefault.setText(Float.toString(Globals.default_tones[mRefNoteTones]));
    	mTextNew.setText(Float.toString(mRefFreq));
    	mTextCentDistance.setText(Integer.toString(Math.abs(Globals.pitchCents[(int)(Globals.default_tones[mRefNoteTones] * 10)] -
   	                                       Globals.pitchCents[(int)(mRefFreq * 10)])));
    }
    
	/**
	 * Branches on mTuning rather than isChecked, so each checked change flips between starting and
	 * stopping capture.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		if (mTuning) {
			mTuning = false;
			
			synchronized(AudioDataProducer.msgLock){
				Message msg = Message.obtain(GStrings.ADP.mHandler, Globals.MSG_ADP_STOP);
				msg.sendToTarget();
			}
			GStrings.ADC.setADCState(Globals.ADC_PAUSED);
			Globals.IS_OT_ACTIVE = false;
			btnOk.setEnabled(true);
			btnCancel.setEnabled(true);
			
		} else {
			
			btnOk.setEnabled(false);
			btnCancel.setEnabled(false);
			
			// Derived only when still zero; for example, a 20 percent threshold with a maximum of
			// 0.5 gives 0.1.
			if (Globals.micIntensityThreshold == 0f)
				Globals.micIntensityThreshold = Globals.PREF_INTENSITY_THRESHOLD_PERCENT *
				                             Globals.PREF_INTENSITY_MAX / 100f;
			mTuning = true;
			Globals.IS_OT_ACTIVE = true;
			synchronized(AudioDataProducer.msgLock){
				Message msg = Message.obtain(GStrings.ADP.mHandler, Globals.MSG_ADP_FILLBUFFER);
				msg.sendToTarget();
			}
			GStrings.ADC.setADCState(Globals.ADC_RUNNING);
		}	
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
		int i = 0;
		while (mSpinItems[i].spinnerPosition != position && i < mSpinItems.length-1) i++;
		if (mRefNote != mSpinItems[i].toneIndex) {
			
			mRefNote = mSpinItems[i].toneIndex;
			// Choosing a new note moves four octaves up from its index and resets the custom
			// frequency to that default tone.
			mRefNoteTones = mRefNote + 48;
			mRefFreq = Globals.default_tones[mRefNoteTones];
    		updateTextViews();
		}
 	}

	public void onNothingSelected(AdapterView<?> parent) {}
	
	public class OTHandler extends Handler {
		
    	private WeakReference<OrchestraTuneActivity> mParent;
    	Message nextMsg;
		
		public OTHandler(OrchestraTuneActivity parent) {
			this.mParent = new WeakReference<OrchestraTuneActivity>(parent);
		}
		
		public void handleMessage(Message msg) {
			
			OrchestraTuneActivity refParent = mParent.get();
			switch(msg.what) {
			
			case Globals.OT_ADJUSTED_VALUE_READY:
				// While a MIC_INTENSITY_VALUE_READY message is queued, this update is dropped and
				// super.handleMessage is not called.
				if (!hasMessages(Globals.MIC_INTENSITY_VALUE_READY)) {
					
					refParent.mRefFreq = Math.round(Globals.toneMeasured * 10)/10f;
					refParent.mRefNoteTones = refParent.mRefNote;
			    	// Adds an octave while the measured frequency exceeds the last tone of octave
			    	// i, index i*12-1. For example, with i = 1 it compares against index 11.
			    	for (int i = 1; refParent.mRefFreq > Globals.default_tones[i * 12 - 1]; i++)
			    		refParent.mRefNoteTones+= 12;
			    	
			    	refParent.updateTextViews();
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
