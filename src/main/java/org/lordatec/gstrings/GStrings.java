/*
 * Sets up and runs a tuner screen. On the first launch in a process, a splash layout shows while
 * AsyncInit reads preferences, builds the tone, cents and FFT tables, and creates the static audio
 * producer, consumer and buffer. It then posts MSG_GADGET_INITED to PooHandler, which swaps in the
 * main layout and wires the three mode buttons. Later instances in the same process find the
 * static init flag set and build the main layout at once. onPause stops a running mode by sending
 * its button to the listener, onSaveInstanceState keeps that mode, and onResume replays it through
 * a Restarter. The settings result recomputes the tables and pushes new sizes to the audio
 * objects, and dialogs are built by integer id through showDialog and onCreateDialog.
 */
package org.lordatec.gstrings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.DialogPreferenceResetDefaults;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.lordatec.gstrings.engine.AudioDataBuffer;
import org.lordatec.gstrings.engine.AudioDataConsumer;
import org.lordatec.gstrings.engine.AudioDataProducer;
import org.lordatec.gstrings.engine.fft.IntegerFFT;
import org.lordatec.gstrings.gadget.GadgetSV;
import org.lordatec.gstrings.gadget.GadgetThread;
import org.lordatec.gstrings.gadget.ToneGallery;
import org.lordatec.gstrings.settings.SettingsActivity;
import org.lordatec.gstrings.tyd.R;

/**
 * Instances are recreated on rotation, but the static audio objects, GT and the init flag live for
 * the whole process, so much of the logic tells a first launch apart from a relaunch.
 */
public class GStrings extends Activity
{
	// globals
	public static AudioDataProducer ADP;
	/**
	 * ADP, ADC and ADB are created once, by AsyncInit or onActivityResult, and after that are only
	 * told to update their preferences or buffer sizes.
	 */
	public static AudioDataConsumer ADC;
	public static AudioDataBuffer ADB;
	public static final String TAG = ">>> gStrings <<<";
	/**
	 * Graphics thread, assigned outside this class; onDestroy asks it to quit, joins it and clears
	 * the field.
	 */
	public static GadgetThread GT;
	
	// widgets
	public GadgetSV mGadget;
	/**
	 * Each button stands for one non-idle mode (play target, analyze target, analyze auto);
	 * simulateStopButtonClickIfNotIdle and Restarter pass them to the listener as clicks.
	 */
	public Button	bPlayTarget
				,	bAnalyzeTarget
				,	bAnalyzeAuto
				;
	public ToneGallery mToneGallery;
	
	// constants - dialogs
	protected static final int DLG_FIRST_RUN = 0;
	/**
	 * Ids passed to showDialog and removeDialog and switched on in onCreateDialog; onDestroy
	 * removes all eight.
	 */
	protected static final int DLG_50TH_RUN = 1;
	protected static final int DLG_INIT_TOO_SLOW = 2;
	protected static final int DLG_UNHANDLED_EXCEPTION = 3;
	protected static final int DLG_UPGRADE_ALERT = 4;
	protected static final int DLG_WARN_RESPONSIVENESS = 5;
	protected static final int DLG_WARN_PRECISION = 6;
	protected static final int DLG_INFO = 7;
		
	// handler
	public final PooHandler mGadgetReDrawHandler ;
	
	// statics
	public static final long initTimeMax = 3000L; // in ms
	/**
	 * Static, so it stays true across activity recreation in the same process; the handler sets it
	 * after MSG_GADGET_INITED, and onCreate checks it to choose between the splash plus AsyncInit
	 * and building the main layout directly.
	 */
	private static boolean isGlobalStaticValuesInited = false; 
	
	// locals
	public int 	mState = Globals.APP_STATE_IDLE // current gStrings state: 0 = idle
			,	SKIN = Globals.M_SKIN_DEFAULT 
			,	LAST_RELEASE_VERSION
			,	RUN_CNT
			;
	/**
	 * The handler compares initTimeEnd minus initTimeStart with initTimeMax to decide whether to
	 * warn that init was slow.
	 */
	public long initTimeStart = 0L;
	public long initTimeEnd = 0L;
	/**
	 * Non-null only in an instance that started the init; onDestroy cancels it if it is still
	 * pending or running.
	 */
	AsyncInit mInitTask = null;
	private Resources res;

	/**
	 * The editor is shared by onCreate, onPause and the settings result, and each of them commits
	 * its own batch.
	 */
	public SharedPreferences appPreferences;
	public SharedPreferences.Editor editor;
	/**
	 * Mode to resume, taken from the saved bundle in onCreate or recorded by
	 * simulateStopButtonClickIfNotIdle; onResume replays it when it is not idle.
	 */
	public int mPausedStateStore = 0;
	/**
	 * Button text saved with a non-idle mode; Restarter copies it back into
	 * UserEventListener.lastButtonText.
	 */
	public String mPausedStateBtnLastText;
	
	/**
	 * Created in onGadgetInited, so it is null while the splash is showing.
	 */
	private UserEventListener mEventListener;

	/**
	 * Suppresses the slow-init dialog; set on first run, while the welcome dialog is up, and at
	 * the start of teardown in onDestroy.
	 */
	public boolean ignoreWarning = false;
	
	/**
	 * Null until onGadgetInited; setSkin treats null as "main layout not built yet".
	 */
	public View mRootView;

	/**
	 * The handler is built in the constructor, which runs on the main thread, so the no-argument
	 * Handler binds to the UI looper and handleMessage runs there.
	 */
	public GStrings(){
        super();
        mGadgetReDrawHandler = new PooHandler();
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before any setContentView, and the splash branch below makes one.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// grab a pointer to this
		Globals.refGStrings = this;
		
	    // Installs PooExceptionHandler as the process-wide default, handing it the handler that
	    // was in place before.
	    Thread.setDefaultUncaughtExceptionHandler(new PooExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
	    Globals.LCD_DIP_SCALING_FACTOR = getResources().getDisplayMetrics().density;
	    // Start of the init timer; AsyncInit records the end just before it posts completion.
	    initTimeStart = System.currentTimeMillis();
		
		if( !isGlobalStaticValuesInited )
		{
			// The splash layout holds the splashPBar that AsyncInit.onPreExecute looks up.
			setContentView(R.layout.splash);
		}
		
		// get pointer to resources
		res = getResources();
		
		// initialize settings
		appPreferences = getSharedPreferences(Globals.PREF_NAME, MODE_PRIVATE);
		SKIN = appPreferences.getInt(Globals.PREF_KEY_SKIN, SKIN);
		editor = appPreferences.edit();
		
		// -1 means no stored count, i.e. the first run. For example, a stored 49 becomes 50 and is
		// saved; the next launch reads 50, shows DLG_50TH_RUN and saves 51, so that dialog appears
		// on that launch alone.
		RUN_CNT = appPreferences.getInt(Globals.PREF_KEY_RUN_CNT, -1);
		if( RUN_CNT == -1 )
		{
			// The welcome dialog is already up, so the slow-init warning is not stacked on top of
			// it.
			ignoreWarning = true;
			showDialog(DLG_FIRST_RUN);
			RUN_CNT = 1;
			// Defaults are written into the same editor and committed below, together with the run
			// count.
			DialogPreferenceResetDefaults.setUpDefaults(editor, getResources());
		}else if( RUN_CNT == 50 ){
			showDialog(DLG_50TH_RUN);
			RUN_CNT++;
		}else RUN_CNT++;
		editor.putInt(Globals.PREF_KEY_RUN_CNT, RUN_CNT);

		LAST_RELEASE_VERSION = appPreferences.getInt(Globals.PREF_KEY_LAST_RELEASE_VERSION, -1);
		
		PackageInfo pInfo;
		// Stays -1 if the package lookup fails.
		int currentVersion = -1;
		try {
			pInfo = getPackageManager().getPackageInfo("org.lordatec.gstrings.tyd", 0);
			currentVersion = pInfo.versionCode;
			Globals.VERSION = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// On the first run (RUN_CNT 1) no alert is shown and no version is stored. The second
		// launch therefore compares the stored -1 with the real version code, shows the alert and
		// stores the code.
		if( LAST_RELEASE_VERSION != currentVersion && RUN_CNT != 1 )
		{
			showDialog(DLG_UPGRADE_ALERT);
			LAST_RELEASE_VERSION = currentVersion;
			editor.putInt(Globals.PREF_KEY_LAST_RELEASE_VERSION, LAST_RELEASE_VERSION);
		}
		
		// One commit covers the run count, the defaults and the version.
		editor.commit();
				
		if( !isGlobalStaticValuesInited )
		{
			// kick off initialization
			mInitTask = new AsyncInit();
			// The task runs on a background thread; it does not call onGadgetInited, but posts
			// MSG_GADGET_INITED for the handler.
			mInitTask.execute();
		}else{
			// Static data from an earlier instance still exist, so the main layout is built at
			// once without the splash.
			onGadgetInited();
		}
		
		// retrieve states when the parent relaunches me (when orientation changes)
		if (savedInstanceState != null)
		{
			// onResume reads this value and replays the mode once the layout is up.
			mPausedStateStore = savedInstanceState.getInt(Globals.KEY_APP_STATE);
			if( mPausedStateStore != Globals.APP_STATE_IDLE )
			{
				mPausedStateBtnLastText = savedInstanceState.getString(Globals.KEY_LAST_PRESSED_BUTTON_STATE);
			}
		}
	}

	/**
	 * Records the running mode in mPausedStateStore and sends that mode's button to the listener
	 * as a click; when idle it just records idle.
	 */
	public void simulateStopButtonClickIfNotIdle()
	{
		if( mState != Globals.APP_STATE_IDLE )
		{
			// indicate i paused & simulate user click pause button
			View v = null;
			switch( mState )
			{
				case Globals.APP_STATE_PLAYTONE:    // Play Target
					mPausedStateStore = Globals.APP_STATE_PLAYTONE;
					v = bPlayTarget;
				break;
				
				case Globals.APP_STATE_ANALYZETONE:    // Manual Tuner
					mPausedStateStore = Globals.APP_STATE_ANALYZETONE;
					v = bAnalyzeTarget;
				break;
				
				case Globals.APP_STATE_ANALYZEAUTO:    // Auto Tuner
					mPausedStateStore = Globals.APP_STATE_ANALYZEAUTO;
					v = bAnalyzeAuto;
				break;
				
				case Globals.APP_STATE_IDLE:
				default: 
				break;
			}// switch
			
			// wait for dead
			if( v != bPlayTarget )
			{
				synchronized(AudioDataProducer.mAudioRecordDeathNotifier)
				{
					mEventListener.onClick(v);
					
					try
					{
						AudioDataProducer.mAudioRecordDeathNotifier.wait();
					} catch (InterruptedException e)
					{
					}
				}// synchronized
			} else mEventListener.onClick(v);
		} else mPausedStateStore = Globals.APP_STATE_IDLE;
	}
	
	/**
	 * Persists the skin and the selected tone, stops any running mode (blocking for the analyze
	 * modes), then sets the static paused flag that onSaveInstanceState reads.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		editor.putInt(Globals.PREF_KEY_SKIN, SKIN);
		editor.putInt(Globals.PREF_KEY_LAST_SELECTED_TONE, Globals.toneListSelected);
		editor.commit();
		
		// 2. if were not idle, need to pause GT, AD*
		simulateStopButtonClickIfNotIdle();		

		// 3. set flag
		GadgetThread.activityPaused = true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{	
		super.onSaveInstanceState(outState);
		int state;
		
		// Once onPause has run, the state saved is the one recorded by
		// simulateStopButtonClickIfNotIdle rather than mState.
		if(GadgetThread.activityPaused == false) state = mState;
		else state = mPausedStateStore;
		
		outState.putInt(Globals.KEY_APP_STATE, state);
		
		if( state != Globals.APP_STATE_IDLE )
		{
			// The text is saved only with a non-idle state, matching the check in onCreate that
			// reads it back.
			outState.putString(Globals.KEY_LAST_PRESSED_BUTTON_STATE, UserEventListener.lastButtonText);
		}
	}
	

	@Override
	public void onResume()
	{
		super.onResume();
		// Re-read on every resume so that values changed in the settings screen take effect.
		Globals.PREF_INTENSITY_MAX = appPreferences.getFloat(Globals.PREF_KEY_INTENSITY_MAX, Globals.PREF_DEFAULT_INTENSITY_MAX);
		Globals.PREF_INTENSITY_THRESHOLD_PERCENT = appPreferences.getInt(Globals.PREF_KEY_INTENSITY_THRESHOLD_PERCENT, Globals.PREF_DEFAULT_INTENSITY_THRESHOLD_PERCENT);
		
		if( mPausedStateStore != Globals.APP_STATE_IDLE )
		{
			// If the current layout has no rootContainer, no Restarter is posted.
			View rc = findViewById(R.id.rootContainer);
			if( rc != null )
			{
				Restarter restarter = new Restarter(mPausedStateStore);
				// The replayed click runs on the UI thread at least 50 ms after resume.
				rc.postDelayed(restarter, 50);
			}
		}
	}

    /**
     * Replays a saved mode by clicking its button through the listener.
     */
    public class Restarter implements Runnable{
        int mState = Globals.APP_STATE_IDLE;

        public Restarter(int state) {
            mState = state;
        }
        
		public void run() {
			View v = null;
			
			switch(mState){
				case Globals.APP_STATE_PLAYTONE: // Play Target
					v = bPlayTarget;
					break;
				case Globals.APP_STATE_ANALYZETONE: // Tuner
					v = bAnalyzeTarget;
					break;
				case Globals.APP_STATE_ANALYZEAUTO: // Auto Tuner
					v = bAnalyzeAuto;
					break;
				case Globals.APP_STATE_IDLE:
				default:
					break;
			}
			
			// Needs the init flag, which is set only after onGadgetInited has built the buttons
			// and listener. Otherwise the saved mode is dropped by setting mPausedStateStore to 0,
			// the idle value according to the mState comment.
			if( GStrings.isGlobalStaticValuesInited && v != null )
			{
				mEventListener.onClick(v);
				// Applied after onClick, so the saved text is what lastButtonText ends up holding.
				if( mPausedStateBtnLastText != null && ! "".equals(mPausedStateBtnLastText) )
						UserEventListener.lastButtonText = mPausedStateBtnLastText;
			} else mPausedStateStore = 0;
        }
    }
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// close down GT
		if( GT != null )
		{
			boolean corpse = false;
			// Each interrupt just retries the join, so GT has ended before the static field is
			// cleared.
			GT.setGTState(Globals.GT_QUITTING);
			while(corpse == false) {
		        try {
		        	GT.join();
		        	corpse = true;
		        } catch (InterruptedException e) {
		        	//retry
		        }
		    }
            GT = null;
		}
		
		// close down asynctask
		if( mInitTask != null ) 
		{
			// Set first so that the slow-init dialog is not raised from here on.
			ignoreWarning = true;
			AsyncTask.Status initStatus = mInitTask.getStatus();
			// cancel(true) interrupts doInBackground, which then posts no init-done. get() throws
			// the cancellation at once, and its exceptions are ignored.
			if( initStatus.equals(AsyncTask.Status.RUNNING) || initStatus.equals(AsyncTask.Status.PENDING) ){
				mInitTask.cancel(true);
				try{
					mInitTask.get();
				}catch(Exception e){
				}
			}
		}

		// close down dialogs
		removeDialog(DLG_FIRST_RUN);
		removeDialog(DLG_50TH_RUN);
		removeDialog(DLG_UNHANDLED_EXCEPTION);
		removeDialog(DLG_UPGRADE_ALERT);
		removeDialog(DLG_WARN_PRECISION);
		removeDialog(DLG_WARN_RESPONSIVENESS);
		removeDialog(DLG_INIT_TOO_SLOW);
        removeDialog(DLG_INFO);

		// close down handler messages
		mGadgetReDrawHandler.removeMessages(Globals.MSG_GADGET_INITED);
		
		// close pending stuff
		if( Globals.DefaultExceptionHandler != null ) 
			Globals.DefaultExceptionHandler.uncaughtException(Globals.t, Globals.e );
		
		// unref this
		Globals.refGStrings = null;
	}
	
	/**
	 * Also closes the settings activity, if it is open, before finishing this one.
	 */
	@Override
	public void finish()
	{
		// close pending stuff
		finishActivity(Globals.SETTINGS_ACTIVITY_REQ_CODE);
		
		super.finish();
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// showDialog calls this once per id and then reuses the dialog until removeDialog; any
		// other id returns null.
		Dialog dialog = null;
		switch(id)
		{
			case DLG_FIRST_RUN:
				dialog = new AlertDialog.Builder(this)
					.setTitle("Notification")
					.setMessage("" +
							"Thank you for installing gStrings+."+
							"\n\nThis enhanced version uses native ARM C code, processing twice as many samples/sec as the free version, with even less CPU usage." +
							"\n\nIn addition, it has an adjustable range nonlinear scale " +
							"for better visualization of the improved precision."+
							"\n\nCheck out the new TYD section in Menu -> Settings!"+
							"\n\n-devteam"
							)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create()
					;
				;
			break;
			case DLG_50TH_RUN:
				dialog = new AlertDialog.Builder(this)
				.setTitle("Notification")
				.setMessage("" +
							"You appear to have been using gStrings for a while now. " +
							"If you have suggestions/issues, please send email to feedback@mail.example!"+
							"\n\nIf you like this app, please rate it high on the market to support it."+
							"\n\nThank you."+
							"\n\n(*) This is the only time you will see this dialog (unless you reinstall from scratch)."
						)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create()
				;
				;
			break;
			case DLG_INIT_TOO_SLOW:
				dialog = new AlertDialog.Builder(this)
					.setTitle("Warning")
					.setMessage("" +
							"Initialization has taken too long. " +
							"You may have background processes using your CPU.\n" +
							"\nFor best results, please stop these processes, as pitch detection is a CPU intensive task."
							)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create()
					;
				;
				break;
			case DLG_UNHANDLED_EXCEPTION:
				dialog = new AlertDialog.Builder(this)
					.setTitle("gStrings ERROR")
					.setMessage("" +
							"An unexpected error occured.\n" +
							"\nThe file /sdcard/gstrings.trace contains useful information about the error." +
							"\n\nPlease email this file to feedback@mail.example to improve this application." +
							"\n\nThank you."
							)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// OK on the error dialog finishes the activity.
							finish();
						}
					})
					.create()
					;
			break;
			case DLG_UPGRADE_ALERT:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// The upgrade text comes from the upgrade layout, not from a string here.
				View dlgBody = factory.inflate(R.layout.upgrade, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle("Notification")
					.setView(dlgBody)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create()
					;
			}
			break;
			case DLG_WARN_PRECISION:
				dialog = new AlertDialog.Builder(this)
					.setTitle("Warning")
					.setMessage("" +
							"You have opted to boost precision " +
							"(sampling speed will be doubled)." +
							"\n\nPlease note that depending on the quality of your hardware (A/D converter) " +
							"you may get 'jumpier' results. If this was the case, " +
							"revert to boosting battery life with normal (11k) sampling." +
							""
							)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create()
					;
				;
			break;
			case DLG_WARN_RESPONSIVENESS:
				dialog = new AlertDialog.Builder(this)
					.setTitle("Warning")
					.setMessage("" +
							"You have opted to boost responsiveness " +
							"(sampling speed will be doubled)." +
							"\n\nPlease note that depending on the quality of your hardware (A/D converter) " +
							"you may get 'jumpier' results. If this was the case, " +
							"try boosting the precision instead, or revert to boosting battery life with normal (11k) sampling." +
							""
							)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create()
					;
			break;
            case DLG_INFO:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                TextView tv = new TextView(this);
                // Padding is given in dp and converted to pixels; at density 1.5 the values 15, 3,
                // 7, 7 give 22, 4, 10, 10 px after truncation.
                float LCD_DIP_SCALING_FACTOR = getResources().getDisplayMetrics().density;
                tv.setPadding((int) (15.0f * LCD_DIP_SCALING_FACTOR), (int) (3.0f * LCD_DIP_SCALING_FACTOR), (int) (7.0f * LCD_DIP_SCALING_FACTOR), (int) (7.0f * LCD_DIP_SCALING_FACTOR));
                tv.setText(this.getResources().getString(R.string.infoText));
                // Linkify turns web addresses, email addresses and phone numbers in the info text
                // into tappable links.
                Linkify.addLinks(tv, Linkify.ALL );
				tv.setTextColor(res.getColor(android.R.color.primary_text_dark));
				// The ScrollView lets long info text scroll inside the dialog.
				ScrollView sv = new ScrollView(this);
				sv.addView(tv);
                // Globals.VERSION is the versionName that onCreate read from the package.
                builder.setTitle("gStrings+ v" + Globals.VERSION)
                    .setIcon(getResources().getDrawable(R.drawable.icon))
                    .setView(sv)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                dialog = builder.create();

                break;
		}// switch

		return dialog;
	}
	
	// private class methods
    public void precompute(int referenceNote, float frequency, short WND_4K8K, AsyncInit refParent){

		// Builds the 84-entry tone table from a reference note index and frequency, derives the
		// range in tenths of Hz, fills a cents table indexed by tenths, formats the tone labels
		// and prepares the FFT sine and bit-reversal tables. A non-null refParent receives
		// progress values, ending at 90.
		float 	// floats
                log2 = (float) Math.log(2)
		;
		
		Globals.tones = new float[84];
    	
    	// step 1: halve the user specified octaviest till it doesn't hurt our feelings anymore
		float
    		temp_freq = frequency;
    	;
		// Halves the value until it lies strictly between half of default_tones[11] and
		// default_tones[11]; a value already inside stays as it is. With a bound of 440, for
		// illustration, 1750 becomes 875 and then 437.5, which lies in (220, 440).
		while( !( temp_freq > (Globals.default_tones[11]/2) && temp_freq < Globals.default_tones[11] ) )
		{
			temp_freq/=2;
		}
		// Below 27.5 the value is doubled and truncated to 0.1 Hz: 27.3 × 20 = 546, then 546 / 10
		// = 54.6.
		if( temp_freq < 27.5 ) temp_freq = ((int) (temp_freq*20))/10f;
		
		// pre-calc frequency table
        for (int i = 0; i < referenceNote; i++){
            // Notes below the reference use the exponent (12 − referenceNote + i) / 12 and a final
            // /2: with referenceNote 3 and i 0 the factor is 2^(9/12) / 2 = 2^(−3/12), three
            // semitones below temp_freq. The ×10, round and /10 keep one decimal.
            Globals.tones[i] = Math.round(10 * temp_freq * Math.pow(2.0d, (12 - referenceNote + i) / 12.0d ) / 2)/ 10f;
        }
    	for( int i = referenceNote; i < 84; i++)
    	{
    		// From the reference upward each index adds one semitone: tones[referenceNote] equals
    		// temp_freq and tones[referenceNote + 12] is twice it, both rounded to 0.1 Hz.
    		Globals.tones[i] = 	Math.round (10 * temp_freq * Math.pow(2.0d,	(i - referenceNote ) / 12.0d)) 
    							/ 10f
    		;
    	}// i->84
    	
    	// Bounds are in tenths of Hz, and the +2 makes the exclusive upper bound cover tones[83]:
    	// a top tone of 3520.0 gives 35202, so index 35200 is valid.
    	Globals.MIN_FREQ_TENTHS = (int) (Globals.tones[0]*10);
    	Globals.MAX_FREQ_TENTHS = ((int) (Globals.tones[83]*10))+2;
    	 
    	// precompute notes
    	
		Globals.pitchCents = new int[Globals.MAX_FREQ_TENTHS];
    	final int[] pitchCents = Globals.pitchCents;
		// One progress step per seventh of the range.
		final int PROG_BAR_INT = Globals.MAX_FREQ_TENTHS/7;

    	for(int i = Globals.MIN_FREQ_TENTHS; i < Globals.MAX_FREQ_TENTHS; i++ )
    	{
    		/* log	cent = 1200*log2(f/fref)
			**/
    		pitchCents[i] = (int) (1200 * (Math.log((double) i/ Globals.MIN_FREQ_TENTHS)/log2));
            // Fires at multiples of PROG_BAR_INT and publishes 10 per multiple. Because i stays
            // below MAX_FREQ_TENTHS, which is less than 8 × PROG_BAR_INT, the last value is at
            // most 70.
            if( (i % PROG_BAR_INT ) == 0 && refParent != null ) refParent.publish( (i*10)/PROG_BAR_INT );
    	}// i
    	
    	// Labels are the tone frequencies as text, one per entry of tonesText.
    	for(int i=0; i < Globals.tonesText.length;i++)
    	{
    		Globals.tonesText[i] = Float.toString(Globals.tones[i]);
    	}// i		

        // The FFT tables are sized by the window size passed in, so they follow any window change
        // from the settings.
        IntegerFFT.precomputeSin(WND_4K8K);
        if( refParent != null ) refParent.publish(80);
        IntegerFFT.precomputeBitRev(WND_4K8K);
        if( refParent != null ) refParent.publish(90);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, Globals.M_SETTINGS, 0, "Settings").setIcon(android.R.drawable.ic_menu_preferences);
		// The item ids are the skin constants, so onOptionsItemSelected passes the id straight to
		// setSkin.
		SubMenu sub = menu.addSubMenu(0,Globals.M_SKINS,0,"Skins");
		sub.setIcon(android.R.drawable.ic_menu_edit);
		sub.add(0, Globals.M_SKIN_DEFAULT, 0, "Default");
		sub.add(0, Globals.M_SKIN_LIGHTBLUE, 0, "Bluish");
		sub.add(0, Globals.M_SKIN_LIGHTGREEN, 0, "Greenish");
		sub.add(0, Globals.M_SKIN_APRICOT, 0, "Apricot");
		sub.add(0, Globals.M_SKIN_RED, 0, "Red");
		sub.add(0, Globals.M_SKIN_BLUE, 0, "Blue");
		sub.add(0, Globals.M_SKIN_REDTINT, 0, "Redtint");
		
		menu.add(0, Globals.M_INFO, 0, "Info").setIcon(android.R.drawable.ic_menu_info_details);
		
		return true;
	}
	
	/**
	 * Stores the skin; once the main layout exists it recolors the gallery container (and for red
	 * and light green also the button container), then tells the ToneGallery and GT.
	 */
	public void setSkin(int WHICH_SKIN)
	{
		// globals
		SKIN = WHICH_SKIN;
		// still on the splash: onGadgetInited applies SKIN once the main layout is up
		if( mRootView == null ) return;

		// The button container is reset to the default color first, because only red and light
		// green override it; without this, a color from an earlier skin would stay.
		findViewById(R.id.buttonContainer).setBackgroundColor(res.getColor(R.color.SKIN_DEFAULT_ButtonContainerBG));
		
		// 2. seek to right skin
		switch(SKIN)
		{
			// DEFAULT
			case Globals.M_SKIN_DEFAULT: findViewById(R.id.galleryContainer)
						.setBackgroundColor(res.getColor(R.color.SKIN_DEFAULT_ToneGalleryBG));
			break;
			
			// BLUE (reserved)
			case Globals.M_SKIN_BLUE: findViewById(R.id.galleryContainer)
						.setBackgroundColor(res.getColor(R.color.SKIN_BLUE_ToneGalleryBG));
			break;

			// APRICOT
            case Globals.M_SKIN_APRICOT: findViewById(R.id.galleryContainer)
                        .setBackgroundColor(res.getColor(R.color.SKIN_APRICOT_ToneGalleryBG));
                break;
			// REDTINT
			case Globals.M_SKIN_REDTINT: findViewById(R.id.galleryContainer)
						.setBackgroundColor(res.getColor(R.color.SKIN_REDTINT_ToneGalleryBG));
			break;
			
			// RED
            case Globals.M_SKIN_RED: findViewById(R.id.galleryContainer)
                        .setBackgroundColor(res.getColor(R.color.SKIN_RED_ToneGalleryBG));
                    findViewById(R.id.buttonContainer)
                        .setBackgroundColor(res.getColor(R.color.SKIN_RED_ButtonContainerBG));
			break;
			
			// BLUEPASTEL
			case Globals.M_SKIN_LIGHTBLUE: findViewById(R.id.galleryContainer)
						.setBackgroundColor(res.getColor(R.color.SKIN_BLUEPASTEL_ToneGalleryBG));
			break;
			
			// GREENPASTEL
	        case Globals.M_SKIN_LIGHTGREEN: findViewById(R.id.galleryContainer)
	        			.setBackgroundColor(res.getColor(R.color.SKIN_GREENPASTEL_ToneGalleryBG));
     				findViewById(R.id.buttonContainer)
     					.setBackgroundColor(res.getColor(R.color.SKIN_GREENPASTEL_ButtonContainerBG));
	        break;

			default:
			break;
		}
		
		((ToneGallery) findViewById(R.id.toneGallery)).setSkin(WHICH_SKIN);
		
		// update graphics thread
		if( GT != null ) GT.setSkin(WHICH_SKIN);
		
		// Requires mRootView, set by onGadgetInited.
		mRootView.postInvalidate(); // push thru all changes
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent daIntent)
	{
		switch( requestCode )
		{
			case Globals.SETTINGS_ACTIVITY_REQ_CODE:
                float newNONLINEAR_SCALE_FACTOR;
				short newPREF_SCALE_RANGE = Globals.PREF_SCALE_RANGE_4;
				
				// The TYD preference is stored as a string index and parsed here.
				short ndkUseIdx = (short) Integer.parseInt(
						appPreferences.getString(getResources().getString(R.string.prefTYD_key), "0")
				);
				
				// Only a changed TYD choice rewrites the sample rate and window size; otherwise
				// both are re-read from preferences.
				if( Globals.USE_NDK_FOR != ndkUseIdx )
				{
					boolean responsivenessWarning			= false;
					boolean precisionWarning				= false;
					
					// Each choice writes a rate and window pair to preferences and globals:
					// responsiveness 22K with a 4K window, precision 22K with 8K, battery life 11K
					// with 4K. An unknown index changes nothing.
					switch(ndkUseIdx)
					{
						case Globals.USE_NDK_FOR_RESPONSIVENESS: // Responsiveness
							editor.putInt(getResources().getString(R.string.sampleRate), Globals.BUFF_SAMPLE_RATE_22K);
							editor.putInt(getResources().getString(R.string.sampleWindowSizeKey), Globals.BUFF_WINDOW_SIZE_4K);
							editor.commit();
							
							Globals.BUFF_SAMPLE_RATE = Globals.BUFF_SAMPLE_RATE_22K;
							Globals.BUFF_WINDOW_SIZE = Globals.BUFF_WINDOW_SIZE_4K;
							
							responsivenessWarning = true;
						break;
						case Globals.USE_NDK_FOR_PRECISION: // Precision
							editor.putInt(getResources().getString(R.string.sampleRate), Globals.BUFF_SAMPLE_RATE_22K);
							editor.putInt(getResources().getString(R.string.sampleWindowSizeKey), Globals.BUFF_WINDOW_SIZE_8K);
							editor.commit();

							Globals.BUFF_SAMPLE_RATE = Globals.BUFF_SAMPLE_RATE_22K;
							Globals.BUFF_WINDOW_SIZE = Globals.BUFF_WINDOW_SIZE_8K;
							
							precisionWarning = true;
						break;
						case Globals.USE_NDK_FOR_BATTERY_LIFE: // Battery
							editor.putInt(getResources().getString(R.string.sampleRate), Globals.BUFF_SAMPLE_RATE_11K);
							editor.putInt(getResources().getString(R.string.sampleWindowSizeKey), Globals.BUFF_WINDOW_SIZE_4K);
							editor.commit();
							
							Globals.BUFF_SAMPLE_RATE = Globals.BUFF_SAMPLE_RATE_11K;
							Globals.BUFF_WINDOW_SIZE = Globals.BUFF_WINDOW_SIZE_4K;
						break;
						default:
						break;
					}
					
					// trigger appropriate warning
					if(responsivenessWarning == true) showDialog(DLG_WARN_RESPONSIVENESS);
					if(precisionWarning == true) showDialog(DLG_WARN_PRECISION);
				}else{
					Globals.BUFF_WINDOW_SIZE = (short) Globals.refGStrings.appPreferences.getInt(Globals.refGStrings.getResources().
							getString(R.string.sampleWindowSizeKey), Globals.BUFF_WINDOW_SIZE_4K);
					Globals.BUFF_SAMPLE_RATE = (short) Globals.refGStrings.appPreferences.getInt(Globals.refGStrings.getResources().
							getString(R.string.sampleRate), Globals.BUFF_SAMPLE_RATE_22K);
				}
				
				// Saved so the next settings result compares against the current choice.
				Globals.USE_NDK_FOR = ndkUseIdx;

				// refGStrings is cleared only in onDestroy.
				if( Globals.refGStrings == null )
				{
					// eek!
					finish();
				}else{
					
					// nonlinear scale
					Globals.PREF_DISPLAY137_MARKER = appPreferences.getBoolean(getResources().getString(R.string.prefDisplay137_key), true);

					if( appPreferences.getBoolean(
							getResources().getString(
								R.string.prefNonLinearScale_key
							), 
							true
						) ){
						newNONLINEAR_SCALE_FACTOR = Globals.PREF_NONLINEAR_SCALE_TRUE;
					} else newNONLINEAR_SCALE_FACTOR = Globals.PREF_NONLINEAR_SCALE_FALSE;

					newPREF_SCALE_RANGE = (short) Integer.parseInt(
							appPreferences.getString(res.getString(R.string.prefScaleRange_key), "2")
						);
					
					// GadgetThread's scale tables are rebuilt only when the factor or the range
					// differs from the current globals.
					if( Globals.PREF_NONLINEAR_SCALE_FACTOR != newNONLINEAR_SCALE_FACTOR
						|| Globals.PREF_SCALE_RANGE != newPREF_SCALE_RANGE
					)
					{
						Globals.PREF_NONLINEAR_SCALE_FACTOR = newNONLINEAR_SCALE_FACTOR;
						Globals.PREF_SCALE_RANGE = newPREF_SCALE_RANGE;
						GadgetThread.setupScaleRange(Globals.PREF_SCALE_RANGE);
						GadgetThread.setupTrigonometry();
						GadgetThread.setupNonlinearScale(); 
						GadgetThread.precomputeNeedleSpeeds();
					}
					
					// get globals
					Globals.PREF_OCTAVE = Short.parseShort(appPreferences.getString(res.getString(R.string.prefOctave_key), Short.toString(Globals.PREF_OCTAVE_A880)));
					Globals.PREF_NOTE = Short.parseShort(appPreferences.getString(res.getString(R.string.prefToneNames_key), Short.toString(Globals.PREF_NOTE_ENGLISH)));
		    		// Note naming is refreshed after both the octave and the note-name preferences
		    		// are parsed.
		    		Globals.updateNoteNaming();
					
		    		// update tone gallery literals; on the splash the gallery is built later, with them
					if( mToneGallery != null ) {
						mToneGallery.mToneAdapter.onUpdateNoteNaming();
						mToneGallery.addSpanToSelected(); // and update spans
					}
					
					// precompute
					precompute(
							appPreferences.getInt(res.getString(R.string.prefOTReferenceNote_key), 0),
							appPreferences.getFloat(res.getString(R.string.prefOTReferenceFreq_key), 440f),
                            Globals.BUFF_WINDOW_SIZE, null );
					
				    // Threads missing at this point are created and started; existing objects get
				    // the new preferences, and ADB gets the possibly changed window size.
				    if( ADC == null )
					{
						ADC = new AudioDataConsumer(); ADC.start();
					}else{ADC.updatePreferences();}
				    
				    if( ADP == null )
				    {
				    	ADP = new AudioDataProducer(); ADP.start();
				    }else{ADP.updatePreferences();}
				    
				    if( ADB == null )
				    {
				    	ADB = new AudioDataBuffer( Globals.BUFF_WINDOW_SIZE ); // update win size 
				    }else {ADB.updateBufferSizes( Globals.BUFF_WINDOW_SIZE );}
				}
				
				break;
			
			case Globals.INFO_ACTIVITY_REQ_CODE:
				// Returning from the info activity clears the static paused flag.
				if( GadgetThread.activityPaused == true ) GadgetThread.activityPaused = false;
			break;
		}// requestCode
	}// activity result

	// overrides
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = true;

		switch(item.getItemId())
		{	
			case Globals.M_SETTINGS: // settings
			{
				Intent daIntent = new Intent(this, SettingsActivity.class);
                startActivityForResult(daIntent, Globals.SETTINGS_ACTIVITY_REQ_CODE);
			}
			break;
			// The skins entry only opens its submenu.
			case Globals.M_SKINS: break; // skins submenu
			
			// Info
			case Globals.M_INFO: showDialog(DLG_INFO);
			break;
			
			case Globals.M_SKIN_DEFAULT: setSkin(Globals.M_SKIN_DEFAULT); break;
			case Globals.M_SKIN_BLUE: setSkin(Globals.M_SKIN_BLUE); break;
			case Globals.M_SKIN_APRICOT: setSkin(Globals.M_SKIN_APRICOT); break;
			case Globals.M_SKIN_REDTINT: setSkin(Globals.M_SKIN_REDTINT); break;
			case Globals.M_SKIN_RED: setSkin(Globals.M_SKIN_RED); break;
			case Globals.M_SKIN_LIGHTBLUE: setSkin(Globals.M_SKIN_LIGHTBLUE); break;
			case Globals.M_SKIN_LIGHTGREEN: setSkin(Globals.M_SKIN_LIGHTGREEN); break;
			// Returning false for unknown ids lets the framework handle them.
			default:retVal = false;break; // no match
		}// skins
		
		// ret
		return retVal;
	}

	/**
	 * Runs on the UI thread, from the handler after AsyncInit or directly from onCreate; it
	 * expects ADP and ADC to exist.
	 */
	public void onGadgetInited() 
	{
		// set the XML layout resource
		setContentView(R.layout.main);
		
		// setup rootview
		mRootView = findViewById(R.id.gadget).getRootView();
		
		// have some event listeners
		mEventListener = new UserEventListener();
		
		// get references to the views
		mGadget			= (GadgetSV) findViewById(R.id.gadget);
		bPlayTarget 	= (Button) findViewById(R.id.playTarget);
		bAnalyzeTarget	= (Button) findViewById(R.id.analyzeTarget);
		bAnalyzeAuto	= (Button) findViewById(R.id.analyzeAuto);
		
		// add listeners to bAnalyze & bPlay
		bPlayTarget.setOnClickListener(mEventListener); 
		bAnalyzeTarget.setOnClickListener(mEventListener);
		bAnalyzeAuto.setOnClickListener(mEventListener);
		
		// the gallery
		mToneGallery = (ToneGallery) findViewById(R.id.toneGallery);
		// init
		mToneGallery.init();
		            
	    // start ADP
	    if( !ADP.isAlive() ){ ADP.start(); }
	    // Each audio thread is started unless it is already running, for instance one started by
	    // onActivityResult or by an earlier instance.
	    if( !ADC.isAlive() ){ ADC.start();} 
	    
	    // mRootView is set by now, so setSkin applies the stored skin to the new layout.
	    setSkin(SKIN);
	}

    /**
     * Runs the heavy setup off the UI thread; onPreExecute and onProgressUpdate run on the UI
     * thread and drive the splash progress bar.
     */
    private class AsyncInit extends AsyncTask<Object, Integer, Integer> {

        ProgressBar pb = null;

        @Override
        protected void onPreExecute() {
            /// load progress bar
            pb = (ProgressBar)findViewById(R.id.splashPBar);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            pb.setProgress(progress[0]);
        }

        /**
         * Public wrapper so that precompute, which is outside the task, can report progress
         * through the protected publishProgress.
         */
        public void publish(Integer val)
        {
            publishProgress( val );
        }

        @Override
        protected Integer doInBackground(Object... params) {

            /** fill up tone referencess **/

            // recover last selected tones
            Globals.toneListSelected = appPreferences.getInt(Globals.PREF_KEY_LAST_SELECTED_TONE, Globals.PREF_DEFAULT_LAST_SELECTED_TONE);

            // pre-compute values and variables based on chosen reference frequency and scale range
            Globals.BUFF_WINDOW_SIZE = (short) appPreferences.getInt(res.getString(R.string.sampleWindowSizeKey), Globals.BUFF_WINDOW_SIZE_4K);
            // The window size read above is the one passed to precompute and to ADB below.
            Globals.BUFF_SAMPLE_RATE = (short) appPreferences.getInt(res.getString(R.string.sampleRate), Globals.BUFF_SAMPLE_RATE_22K);
            Globals.USE_NDK_FOR = (short) Integer.parseInt(
                    appPreferences.getString(res.getString(R.string.prefTYD_key), "0")
            );

            // range
            Globals.PREF_SCALE_RANGE = (short) Integer.parseInt(
                    appPreferences.getString(res.getString(R.string.prefScaleRange_key), "2")
            );
            // Range tables are set up before precomputeNeedleSpeeds, which runs later in this
            // method.
            GadgetThread.setupScaleRange(Globals.PREF_SCALE_RANGE);

            // nonlinear scale
            Globals.PREF_DISPLAY137_MARKER = appPreferences.getBoolean(getResources().getString(R.string.prefDisplay137_key), true);
            Globals.PREF_NONLINEAR_SCALE_FACTOR = appPreferences.getBoolean(
                    getResources().getString(
                        R.string.prefNonLinearScale_key
                    ),
                    true
                    ) ? Globals.PREF_NONLINEAR_SCALE_TRUE : Globals.PREF_NONLINEAR_SCALE_FALSE;

            // floor
            Globals.PREF_OCTAVE = Short.parseShort(appPreferences.getString(res.getString(R.string.prefOctave_key), Short.toString(Globals.PREF_OCTAVE_A880)));
            Globals.PREF_NOTE = Short.parseShort(appPreferences.getString(res.getString(R.string.prefToneNames_key), Short.toString(Globals.PREF_NOTE_ENGLISH)));
            Globals.updateNoteNaming();

            // recompute
            precompute(
                    appPreferences.getInt(res.getString(R.string.prefOTReferenceNote_key), 0),
                    appPreferences.getFloat(res.getString(R.string.prefOTReferenceFreq_key), 440f),
                    Globals.BUFF_WINDOW_SIZE,
                    this
            );

            // The audio objects are only constructed here; onGadgetInited starts the threads on
            // the UI thread.
            if( ADP == null ) ADP = new AudioDataProducer(); else ADP.updatePreferences();
            if( ADC == null ) ADC = new AudioDataConsumer(); else ADC.updatePreferences();
            if( ADB == null ) ADB = new AudioDataBuffer( Globals.BUFF_WINDOW_SIZE ); else ADB.updateBufferSizes( Globals.BUFF_WINDOW_SIZE );

            GadgetThread.precomputeNeedleSpeeds();

            publishProgress(95);

            /** static values initialization **/
            GadgetThread.initStaticMembers();
            // Progress goes 10 to 70 from the cents loop, 80 and 90 from the FFT tables, then 95
            // and 100 here.
            publishProgress(100);

            /** check init time **/
            initTimeEnd = System.currentTimeMillis();

            // Hands completion to the UI-thread handler. initTimeEnd is set first so the elapsed
            // time can be checked there. A task cancelled by onDestroy leaves it to the new one.
            if( isCancelled() ) return null;
            Message msg = Message.obtain(mGadgetReDrawHandler, Globals.MSG_GADGET_INITED);
            msg.sendToTarget();

            return null;
        }

    }// AsyncInit

	
	// custom handler
	public class PooHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				case Globals.MSG_GADGET_INVALIDATE: // draw frame
					// Coalesces redraws: while another MSG_GADGET_INVALIDATE is queued, this one
					// returns early and the later one paints. Painting happens only in the idle
					// state with a gadget and graphics thread present.
					if( !hasMessages(Globals.MSG_GADGET_INVALIDATE) )
					{
						if( mState == Globals.APP_STATE_IDLE && mGadget != null && mGadget.refGT != null )
 							mGadget.refGT.paintOnce();
				
					}else return;
				break;
				
				case Globals.MSG_GALLERY_SELECT: // gallery refresh
					// Same coalescing for gallery selection; only the last queued request moves
					// the selection.
					if( !hasMessages(Globals.MSG_GALLERY_SELECT) )
					{
						mToneGallery.setSelection(Globals.toneListSelected, false);
					}else return;
				break;
				
				case Globals.MSG_GADGET_INITED: // init done
					onGadgetInited();
					// The flag is set after the layout is built, so a Restarter that sees it finds
					// the buttons and listener in place.
					isGlobalStaticValuesInited = true;
					// For example, start 1000 and end 4500 give 3500 > 3000, so the dialog shows
					// unless ignoreWarning is set.
					if( (initTimeEnd - initTimeStart) > initTimeMax && ignoreWarning == false)
						showDialog(DLG_INIT_TOO_SLOW);
				break;

				case Globals.MSG_UNHANDLED_EXCEPTION: // err
					showDialog(DLG_UNHANDLED_EXCEPTION);
				break;
			}// switch
			
			// The early returns for coalesced messages skip this call.
			super.handleMessage(msg);
		}
	}// PooHandler
}
