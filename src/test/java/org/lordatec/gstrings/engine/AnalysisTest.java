/*
 * Once per WindowFunctionValues entry, stores the value under prefWindowFunction through the
 * settings screen, returns to the main screen and runs SettingsTest.tunes440. One activity and one
 * gauge surface serve all passes.
 */
package org.lordatec.gstrings.engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lordatec.gstrings.AppHost;
import org.lordatec.gstrings.GStrings;
import org.lordatec.gstrings.settings.SettingsActivity;
import org.lordatec.gstrings.settings.SettingsTest;
import org.lordatec.gstrings.tyd.R;
import org.robolectric.RobolectricTestRunner;

/** Tune reads a fed 440 Hz tone with each window function the settings offer. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
	@Test
	public void everyWindowFunctionReads440() throws Exception {
		GStrings a = AppHost.launch().get();
		AppHost.surface(a);
		for (String value : a.getResources().getStringArray(R.array.WindowFunctionValues)) {
			// Settings are reopened on each pass, so closeSettings must run before the next
			// openSettings.
			SettingsActivity s = AppHost.openSettings(a);
			SettingsTest.set(s, "prefWindowFunction", value);
			AppHost.closeSettings(a, s);
			SettingsTest.tunes440(a);
		}
	}
}
