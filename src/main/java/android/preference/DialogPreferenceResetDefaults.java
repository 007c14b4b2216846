/*
 * Resets the app's shared preferences to their defaults from a confirmation dialog. A positive
 * click clears every stored key and writes the default set through the static setUpDefaults. It
 * then finishes the settings activity passed to init. init must run before a positive click,
 * because onClick reads resources from refParent and finishes it. setUpDefaults takes any editor
 * and Resources, so other code can apply the same defaults without the dialog.
 */
package android.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.util.AttributeSet;

import org.lordatec.gstrings.Globals;
import org.lordatec.gstrings.settings.SettingsActivity;
import org.lordatec.gstrings.tyd.R;

public class DialogPreferenceResetDefaults extends DialogPreference implements DialogInterface.OnClickListener {
	
	/**
	 * Set by init; supplies the Resources for the default keys and is finished after a reset.
	 */
	public SettingsActivity refParent;
	
	public DialogPreferenceResetDefaults(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog,which);
		if( which==DialogInterface.BUTTON_POSITIVE ) {
			final SharedPreferences prefs = getSharedPreferences();
			SharedPreferences.Editor ed = prefs.edit();
			// A null refParent fails here, before anything is committed.
			setUpDefaults(ed, refParent.getResources());
			refParent.finish();
		}
	}
	
	public void init(SettingsActivity parent) {
		refParent = parent;
	}
	
	public static void setUpDefaults(SharedPreferences.Editor editor, Resources res) {
		// On an Android editor, clear is applied before the puts at commit time, so keys not
		// rewritten below are dropped.
		editor.clear(); // clear all previously set preferences
		try {
			// If the package lookup throws, the release-version key stays absent, while the rest
			// of the defaults are still written.
			PackageInfo pi = Globals.refGStrings.getPackageManager().getPackageInfo("org.lordatec.gstrings.tyd", 0);
			int currentVersion = pi.versionCode;
			editor.putInt(Globals.PREF_KEY_LAST_RELEASE_VERSION, currentVersion);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		// The run count comes from the live app instance, so a reset keeps the counter rather than
		// zeroing it.
		editor.putInt(Globals.PREF_KEY_RUN_CNT, Globals.refGStrings.RUN_CNT);
		editor.putInt(Globals.PREF_KEY_SKIN, Globals.M_SKIN_DEFAULT);
		editor.putInt(Globals.PREF_KEY_LAST_SELECTED_TONE, Globals.PREF_DEFAULT_LAST_SELECTED_TONE);

		// List values are picked by index into resource arrays (octave index 1, scale range index
		// 2), so reordering an array changes the stored default.
		editor.putString(res.getString(R.string.prefOptimizeFor_key), res.getStringArray(R.array.OptimizeForValues)[0]);
		editor.putString(res.getString(R.string.prefOctave_key), res.getStringArray(R.array.OctaveValues)[1]);
		editor.putString(res.getString(R.string.prefToneNames_key), res.getStringArray(R.array.ToneNamesValues)[1]);
		editor.putFloat(Globals.PREF_KEY_INTENSITY_MAX, Globals.PREF_DEFAULT_INTENSITY_MAX);
		editor.putInt(Globals.PREF_KEY_INTENSITY_THRESHOLD_PERCENT, Globals.PREF_DEFAULT_INTENSITY_THRESHOLD_PERCENT); 
		editor.putInt(res.getString(R.string.prefOTReferenceNote_key), 0);
		editor.putFloat(res.getString(R.string.prefOTReferenceFreq_key), 440.0f);
		editor.putBoolean(res.getString(R.string.prefUseHPS_key), false);
		editor.putString(res.getString(R.string.prefHPSFactor_key), res.getStringArray(R.array.HPSFactorValues)[0]);
		editor.putString(res.getString(R.string.prefWindowFunction_key), res.getStringArray(R.array.WindowFunctionValues)[0]);
		editor.putBoolean(res.getString(R.string.prefFFTRounding_key), true);
		editor.putBoolean(res.getString(R.string.prefDisplay137_key), true);
		editor.putBoolean(res.getString(R.string.prefNonLinearScale_key), true);
		editor.putString(res.getString(R.string.prefScaleRange_key), res.getStringArray(R.array.ScaleRangeValues)[2]);
		editor.putString(res.getString(R.string.prefTYD_key), res.getStringArray(R.array.UseNdkForValues)[0]);
		editor.putInt(res.getString(R.string.sampleWindowSizeKey), Globals.BUFF_WINDOW_SIZE_4K);
		editor.putInt(res.getString(R.string.sampleRate), Globals.BUFF_SAMPLE_RATE_22K);
		// commit writes synchronously, and its boolean result is ignored.
		editor.commit();
	}
}
