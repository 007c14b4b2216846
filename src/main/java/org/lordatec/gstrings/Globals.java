/*
 * Process-wide static state shared by the main activity, the audio producer and consumer threads,
 * the settings screens and the exception handler. It holds constants for app, thread and buffer
 * states, message codes, request codes and skins, plus preference keys and their runtime values.
 * It also holds the 84-entry tone frequency table and three sets of note names, selected through
 * updateNoteNaming from PREF_NOTE. Fields are plain mutable statics; only the mic intensity group
 * documents a lock, micIntensityLock.
 */
package org.lordatec.gstrings;

import org.lordatec.gstrings.settings.MicCalibratingActivity;
import org.lordatec.gstrings.settings.OrchestraTuneActivity;

/**
 * Holds only static members; all access goes through the class name.
 */
public final class Globals {
	
	public static String	VERSION = "";
	/**
	 * Platform API level, stored by GStringsApp.
	 */
	public static int		sdkVersion;
	
	public static final int	MIC_INTENSITY_VALUE_READY = 301,
							OT_ADJUSTED_VALUE_READY = 303;
	
	/**
	 * Both sample rates fit in a short, whose maximum is 32767.
	 */
	public final static short	BUFF_SAMPLE_RATE_11K = 11025,
								BUFF_SAMPLE_RATE_22K = 22050; 
	public static short			BUFF_SAMPLE_RATE;
	public final static short	BUFF_WINDOW_SIZE_4K = 4096, // default
								BUFF_WINDOW_SIZE_8K = 8192;
	public static short			BUFF_WINDOW_SIZE;
	/**
	 * BUFF_WINDOW_CNT is a count of windows, not a state, although its value equals
	 * BUFF_WINDOW_PRODUCER_PROCESSING.
	 */
	public final static int	BUFF_WINDOW_EMPTY = 0,			// window not being used
							BUFF_WINDOW_READY = 1,			// window has data ready to be consumed (analyzed for freq)
							BUFF_WINDOW_CONSUMER_PROCESSING = 2,	// Audio Data Consumer (ADC)	at work
							BUFF_WINDOW_PRODUCER_PROCESSING = 3,	// Audio Data producer (ADP)	at work
							BUFF_WINDOW_CNT = 3;
	/**
	 * GStrings.mState holds these values; UserEventListener treats any state other than idle as a
	 * request to stop.
	 */
	public final static int	APP_STATE_IDLE = 0,
							APP_STATE_PLAYTONE = 1,
							APP_STATE_ANALYZETONE = 2,
							APP_STATE_ANALYZEAUTO = 3;
	
	
	public static OrchestraTuneActivity refOTActivity;
	public static boolean IS_OT_ACTIVE = false;
	
	public static MicCalibratingActivity refMicActivity;
	public static boolean IS_CALIBRATING = false;
	public final static short MIN_MIC_INTENSITY_SIGNIFICANT = 25;
	
	/**
	 * With the default threshold of 15 percent, the ignore level works out to 0.15 × 33333 ≈ 5000.
	 */
	public final static float PREF_DEFAULT_INTENSITY_MAX = 33333;
	public static int 	PREF_DEFAULT_INTENSITY_THRESHOLD_PERCENT = 15,
						PREF_INTENSITY_THRESHOLD_PERCENT;
	public static float PREF_INTENSITY_MAX,
						PREF_NONLINEAR_SCALE_FACTOR;
	/**
	 * Values for PREF_NONLINEAR_SCALE_FACTOR: 2 when the non-linear scale is on, 1 when it is off.
	 */
	public final static float PREF_NONLINEAR_SCALE_TRUE = 2,
								PREF_NONLINEAR_SCALE_FALSE = 1;
	
	/**
	 * setUpDefaults writes under these literal keys, so renaming one leaves values stored under
	 * the old key unread.
	 */
	public final static String	PREF_NAME = "GSTRINGS_PREFS",
								PREF_KEY_INTENSITY_MAX = "MIC_LEVEL",
								PREF_KEY_INTENSITY_THRESHOLD_PERCENT = "MIC_THRESHOLD",
								PREF_KEY_LAST_SELECTED_TONE = "LAST_SELECTED_TONE",
								PREF_KEY_SKIN = "SKIN",
								PREF_KEY_RUN_CNT = "RUN_CNT",
								PREF_KEY_LAST_RELEASE_VERSION = "RELEASE_VERSION";
	/**
	 * The exception handler, the reset defaults and the click listener all dereference this, so it
	 * must be set before any of them runs.
	 */
	public static GStrings	refGStrings=null;

	public static boolean	PREF_DISPLAY137_MARKER = true,
							PREF_TYD_AD = true;

	public final static short	PREF_OCTAVE_A440 = 0,
								PREF_OCTAVE_A880 = 1,
								PREF_OCTAVE_A1760 = 2;
	public final static short	PREF_SCALE_RANGE_1 = 0,
								PREF_SCALE_RANGE_2 = 1,
								PREF_SCALE_RANGE_4 = 2; // default
	/**
	 * -1 lies outside every PREF_SCALE_RANGE_* value.
	 */
	public static short			PREF_SCALE_RANGE = -1;
	public final static short	PREF_NOTE_CENTRAL = 0,	// h notation
								PREF_NOTE_ENGLISH = 1, 	// b notation
								PREF_NOTE_SOUTHERN = 2;
	/**
	 * playSelectedNote uses PREF_OCTAVE as a block of 12 in tones; updateNoteNaming maps PREF_NOTE
	 * to a name array.
	 */
	public static short			PREF_OCTAVE = 1, PREF_NOTE = 1;
	public static final  int 	OCTAVES_COVERED = 7;
	/**
	 * Index into the c-based name lists: 9 is "a" in each list.
	 */
	public static final int PREF_DEFAULT_LAST_SELECTED_TONE = 9;

	// audio data
	public final static float  micIntensityInitValue = -1;
	/**
	 * micIntensity, updateMicIntensity and hasRunSinceMicIntensityReset are
	 * written under micIntensityLock. -1 marks a reset value.
	 */
	public static float micIntensity = micIntensityInitValue;
	/**
	 * Peak intensity below which a frame is ignored: PREF_INTENSITY_THRESHOLD_PERCENT of
	 * PREF_INTENSITY_MAX.
	 */
	public static float micIntensityThreshold;
	/**
	 * Monitor that guards micIntensity, updateMicIntensity and hasRunSinceMicIntensityReset.
	 */
	public final static Object micIntensityLock = new Object();
	public static boolean updateMicIntensity;
	public static boolean hasRunSinceMicIntensityReset = false;
	
	// graphics (gadget)
	public final static int	MSG_GADGET_INVALIDATE = 101,
							MSG_GALLERY_SELECT = 102,
							MSG_GADGET_INITED = 103,
							MSG_UNHANDLED_EXCEPTION = 104;

	public static float	FFT_BIN_FREQ_RANGE,
						LCD_DIP_SCALING_FACTOR;
	public static int	FFT_IGNORE_FIRST_BINS_CNT, GADGET_UPDATE_NEEDLE_MS;
	
	// Tones
	public final static float TONE_MEASURED_INITVALUE = 0;
	/**
	 * 0 stands for no measured tone, and the consumer's last results are reset to this value.
	 */
	public static float	toneMeasured = TONE_MEASURED_INITVALUE;
	/**
	 * toneListSelected indexes the c-based name list from 0 to 11.
	 */
	public static int	toneIdxSelected, toneListSelected = PREF_DEFAULT_LAST_SELECTED_TONE, pitchCents[];
	/**
	 * 84 entries, 7 octaves of 12 semitones, starting at a (27.5 Hz); index 48 is 440 Hz and index
	 * 83 is 3322.4 Hz.
	 */
	public static float[]	default_tones = new float[] { // for 7 octaves
			27.5f, 29.1f, 30.9f, 32.7f, 34.6f, 36.7f, 38.9f, 41.2f, 43.7f, 46.2f, 49.0f, 51.9f,
			55.0f, 58.3f, 61.7f, 65.4f, 69.3f, 73.4f, 77.8f, 82.4f, 87.3f, 92.5f, 98.0f, 103.8f,
			110.0f, 116.5f, 123.5f, 130.8f, 138.6f, 146.8f, 155.6f, 164.8f, 174.6f, 185.0f, 196.0f, 207.7f,
			220.0f, 233.1f, 246.9f, 261.6f, 277.2f, 293.7f, 311.1f, 329.6f, 349.2f, 370.0f, 392.0f, 415.3f,
			440.0f, 466.2f, 493.9f, 523.3f, 554.4f, 587.3f, 622.3f, 659.3f, 698.5f, 740.0f, 784.0f, 830.6f,
			880.0f, 932.3f, 987.8f, 1046.5f , 1108.7f, 1174.7f, 1244.5f, 1318.5f, 1396.9f, 1480.0f, 1568.0f,
			1661.2f, 1760.0f, 1864.7f, 1975.5f, 2093.0f, 2217.5f, 2349.3f, 2489.0f, 2637.0f, 2793.8f,
			2960.0f, 3136.0f, 3322.4f // 27.5 - 3322.4
	};
	/**
	 * Name lists start at c, whereas tones starts at a; playSelectedNote bridges this offset of 3.
	 */
	public final static String[]	sTonesEnglish = {"c","c#","d","d#","e","f","f#","g","g#","a","a#","b"},
									sTonesCentral = {"c","c#","d","d#","e","f","f#","g","g#","a","a#","h"},
									sTonesSouthern = { "Do","Do#","Re","Re#","Mi","Fa","Fa#","Sol","Sol#","La","La#","Si"};
	/**
	 * English naming, matching the initial PREF_NOTE of 1.
	 */
	public static String[]	sTones = sTonesEnglish;
	/**
	 * Refers to the same array object as default_tones, so writing through tones changes
	 * default_tones too.
	 */
	public static float[]	tones = default_tones;
	/**
	 * Sized to match default_tones (84) and left unfilled here.
	 */
	public static String[] tonesText = new String[default_tones.length];
	
	// Normal and Extreme Freq boundaries (Hz)
	public static int	MAX_FREQ_TENTHS = 33225,
						MIN_FREQ_TENTHS = 275;
	/**
	 * These bounds are in whole Hz, unlike the tenth-Hz bounds above, where 275 is 27.5 Hz and
	 * 33225 is 3322.5 Hz, the ends of the table.
	 */
	public static final int	FFT_IGNORE_FREQ_BELOW = 40,
							FFT_IGNORE_FREQ_ABOVE = 3322,
							CENTS_OFFSET = 5;

	public static final short	USE_NDK_FOR_RESPONSIVENESS = 0,	// default, Speed, /4 FFT (ndk)
								USE_NDK_FOR_PRECISION = 1, 		// /2 FFT (ndk)
								USE_NDK_FOR_BATTERY_LIFE = 2;
	/**
	 * -1 lies outside all three USE_NDK_FOR_* values.
	 */
	public static short USE_NDK_FOR = -1;
	public static int	FUNDAMENTAL_TRACKING_COMPONENTS_CNT = 256;
	
	// threads (and their states)
	public final static int GT_PAUSED = 0,
							GT_RUNNING = 1,
							GT_QUITTING = 2,
							GT_HALTED = 3;
	/**
	 * ADP codes (13–15) and ADC codes (23–25) do not overlap the GT codes (0–3), so a state value
	 * alone tells which thread it belongs to.
	 */
	public final static int ADP_RUNNING = 13,
	                        ADP_PAUSED = 14,
	                        ADP_QUITTING = 15;

	public static final int	ADC_RUNNING = 23,
							ADC_PAUSED = 24,
							ADC_QUITTING = 25;

	public static final Object ADC_Lock = new Object();
	public static boolean ADC_WAIT = true;
	
	// Message Types Audio Data Producer processes
	public static final int	MSG_ADP_FILLBUFFER 	= 10,
							MSG_ADP_STOP 		= 11,
							
							MSG_ADC_ANALYZEBUFFER = 20,
							MSG_ADC_STOP		= 21;
	
	// Activity states
	public static final String KEY_APP_STATE = "GSTRINGS_APP_STATE";
	public static final String KEY_LAST_PRESSED_BUTTON_STATE = "GSTRINGS_LAST_PRESSED_BUTTON_STATE";
	public static final int SETTINGS_ACTIVITY_REQ_CODE = 701;
	public static final int INFO_ACTIVITY_REQ_CODE = 702;
	public static final int M_SETTINGS = 0;
	public static final int M_SKINS = 1;
	public static final int M_INFO = 2;
	/**
	 * Skin ids start at 10, clear of the menu ids 0–2; setUpDefaults stores M_SKIN_DEFAULT.
	 */
	public static final int M_SKIN_DEFAULT = 10;
	public static final int M_SKIN_BLUE = 11;
	public static final int M_SKIN_APRICOT = 12;
	public static final int M_SKIN_REDTINT = 13;
	public static final int M_SKIN_RED = 14;
	public static final int M_SKIN_LIGHTBLUE = 15;
	public static final int M_SKIN_LIGHTGREEN = 16;

	/**
	 * Must be called after PREF_NOTE changes; sTones does not follow PREF_NOTE on its own.
	 */
	public final static void updateNoteNaming() {
		switch( PREF_NOTE ) {
		case PREF_NOTE_CENTRAL:
			sTones = Globals.sTonesCentral;
			break;
		case PREF_NOTE_ENGLISH:
			sTones = Globals.sTonesEnglish;
			break;
		case PREF_NOTE_SOUTHERN:
			sTones = Globals.sTonesSouthern;
			break;
		default:
			// An out-of-range PREF_NOTE keeps whichever array sTones already holds.
			break; // use default value
		}
	}

	/** Exception handling **/
	static Throwable e;
	/**
	 * PooExceptionHandler stores the failing thread and throwable here before posting
	 * MSG_UNHANDLED_EXCEPTION, so the message receiver can read them.
	 */
	static Thread t;
	/**
	 * Receives the previously installed handler that PooExceptionHandler was constructed with.
	 */
	static Thread.UncaughtExceptionHandler DefaultExceptionHandler = null;

}
