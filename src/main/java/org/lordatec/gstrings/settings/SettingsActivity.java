/*
 * Shows the settings screen from the preferences layout, bound to the preference file named by
 * Globals.PREF_NAME. It also initialises the reset-to-defaults dialog with this activity.
 */
package org.lordatec.gstrings.settings;

import android.os.Bundle;
import android.preference.DialogPreferenceResetDefaults;
import android.preference.PreferenceActivity;

import org.lordatec.gstrings.Globals;
import org.lordatec.gstrings.tyd.R;

public class SettingsActivity extends PreferenceActivity {

    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before addPreferencesFromResource so the preferences read and write the named
        // file rather than the default one.
        getPreferenceManager().setSharedPreferencesName(Globals.PREF_NAME);
        addPreferencesFromResource(R.layout.preferences);
        
        DialogPreferenceResetDefaults dlgReset = (DialogPreferenceResetDefaults)
		findPreference(getResources().getText(R.string.prefDefaults_key));                                                                             
        // The cast fails if the preference under this key is not a DialogPreferenceResetDefaults.
        dlgReset.init(this);
        
    }
    
}
