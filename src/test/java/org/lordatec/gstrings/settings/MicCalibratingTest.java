/*
 * Robolectric tests that drive the microphone calibration screen, reached from settings. measure
 * opens it, feeds a 440 Hz tone, starts a run and checks that OK and Cancel stay disabled while
 * the bar's secondary progress rises, then stops the run and waits for recording to end. One test
 * then sets a threshold and confirms, checking MIC_LEVEL and MIC_THRESHOLD in the preferences and
 * in Globals after the main activity pauses and resumes; the other cancels and checks that the
 * preferences keep their defaults.
 */
package org.lordatec.gstrings.settings;

import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lordatec.gstrings.AppHost;
import org.lordatec.gstrings.GStrings;
import org.lordatec.gstrings.Globals;
import org.lordatec.gstrings.tyd.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 10: calibrating the microphone. */
@RunWith(RobolectricTestRunner.class)
public class MicCalibratingTest {

	/** Settings > Calibrate microphone, then Test with a fed tone, and Test again. */
	static MicCalibratingActivity measure(GStrings a) throws InterruptedException {
		MicCalibratingActivity m = AppHost.openFromSettings(AppHost.openSettings(a),
				"Calibrate microphone", MicCalibratingActivity.class);
		assertNotNull("window background", m.getWindow().getDecorView().getBackground());
		SeekBar bar = m.findViewById(R.id.micPBar);
		Button test = m.findViewById(R.id.micTest);
		AppHost.feed(440, 3000);
		test.performClick();
		// The same button toggles: during a run its label is Stop, so the next click ends the
		// measurement.
		assertEquals("Stop", test.getText().toString());
		assertFalse(m.findViewById(R.id.micOk).isEnabled());
		assertFalse(m.findViewById(R.id.micCancel).isEnabled());
		// Waits until the fed tone has pushed the live level past half the bar.
		AppHost.waitFor(() -> bar.getSecondaryProgress() > 50);
		test.performClick();
		// A cleared recorder reference marks the end of recording; only after that does the bar
		// return to 0 and OK become enabled.
		AppHost.waitFor(() -> GStrings.ADP.mRecord == null);
		assertEquals(0, bar.getSecondaryProgress());
		assertTrue(m.findViewById(R.id.micOk).isEnabled());
		return m;
	}

	@Test
	public void testMeasuresTheLevelAndOkSavesItWithTheThreshold() throws Exception {
		ActivityController<GStrings> c = AppHost.launch();
		MicCalibratingActivity m = measure(c.get());
		// Read before OK, so the saved preference is compared with the level this run measured.
		float level = Globals.PREF_INTENSITY_MAX;
		assertTrue(level > 0);
		((SeekBar) m.findViewById(R.id.micPBar)).setProgress(40);
		m.findViewById(R.id.micOk).performClick();

		assertTrue(m.isFinishing());
		assertEquals(level, AppHost.prefs().getFloat("MIC_LEVEL", 0), 0);
		assertEquals(40, AppHost.prefs().getInt("MIC_THRESHOLD", 0));
		c.pause().resume();
		assertEquals(40, Globals.PREF_INTENSITY_THRESHOLD_PERCENT);
		assertEquals(level, Globals.PREF_INTENSITY_MAX, 0);
	}

	@Test
	public void cancelSavesNothing() throws Exception {
		GStrings a = AppHost.launch().get();
		MicCalibratingActivity m = measure(a);
		((SeekBar) m.findViewById(R.id.micPBar)).setProgress(70);
		m.findViewById(R.id.micCancel).performClick();

		assertTrue(m.isFinishing());
		// Cancel leaves both keys at their defaults, even though a level was measured and the bar
		// was moved to 70.
		assertEquals(Globals.PREF_DEFAULT_INTENSITY_MAX, AppHost.prefs().getFloat("MIC_LEVEL", 0), 0);
		assertEquals(Globals.PREF_DEFAULT_INTENSITY_THRESHOLD_PERCENT, AppHost.prefs().getInt("MIC_THRESHOLD", 0));
	}
}
