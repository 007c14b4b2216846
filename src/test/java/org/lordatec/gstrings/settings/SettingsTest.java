/*
 * Tests that preferences changed on the settings screen reach the main screen and the audio
 * engine, and that reset to defaults writes the defaults only after a confirmation. set and check
 * change list and checkbox preferences directly, consumer reads a private field of the engine's
 * AudioDataConsumer, and tunes440 feeds a 440 Hz tone, starts analysis on target 9, waits for a
 * fresh reading near 440, then stops and waits for recording to end. The Speaker shadow from
 * SoundTest captures the samples the app writes for playback, so the played frequency can be
 * checked.
 */
package org.lordatec.gstrings.settings;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lordatec.gstrings.AppHost;
import org.lordatec.gstrings.GStrings;
import org.lordatec.gstrings.Globals;
import org.lordatec.gstrings.SoundTest;
import org.lordatec.gstrings.engine.AudioDataConsumer;
import org.lordatec.gstrings.engine.fft.SignalWindow;
import org.lordatec.gstrings.tyd.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 8 and 9: the settings take effect back on the main screen; reset to defaults. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundTest.Speaker.class)
public class SettingsTest {

	/**
	 * The key must name a ListPreference; otherwise the cast throws ClassCastException.
	 */
	public static void set(SettingsActivity s, String key, String value) {
		((ListPreference) s.findPreference(key)).setValue(value);
	}

	static void check(SettingsActivity s, String key, boolean on) {
		((CheckBoxPreference) s.findPreference(key)).setChecked(on);
	}

	/**
	 * Returns the field boxed, so callers compare it with Boolean or Integer values.
	 */
	static Object consumer(String field) {
		return AppHost.field(AudioDataConsumer.class, GStrings.ADC, field);
	}

	/** Tune with a fed 440 Hz a (with two harmonics, for the HPS) reads 440 Hz. */
	public static void tunes440(GStrings a) throws InterruptedException {
		tunes440(a, 1, 600, 300, 150);
	}

	/**
	 * toleranceHz sets how close the reading must come to 440 before the wait ends.
	 */
	static void tunes440(GStrings a, double toleranceHz, double... amplitudes) throws InterruptedException {
		AppHost.feed(440, amplitudes);
		AppHost.choose(a, 9);
		AppHost.click(a, R.id.analyzeTarget);
		// no reading left from before, nor from samples an earlier run left in the buffers
		AppHost.run(500);
		// Resetting the reading after the settle run means the wait below passes only on a new
		// measurement.
		Globals.toneMeasured = Globals.TONE_MEASURED_INITVALUE;
		AppHost.waitFor(() -> Math.abs(Globals.toneMeasured - 440) < toleranceHz);
		AppHost.click(a, R.id.analyzeTarget);
		AppHost.waitFor(() -> GStrings.ADP.mRecord == null);
	}

	@Test
	public void settingsTakeEffectOnTheMainScreen() throws Exception {
		GStrings a = AppHost.launch().get();
		AppHost.surface(a);
		SettingsActivity s = AppHost.openSettings(a);
		assertNotNull("settings window background", s.getWindow().getDecorView().getBackground());
		// Only the settings window has a background; the main window has none.
		assertNull("main window background", a.getWindow().getDecorView().getBackground());
		set(s, "prefToneNames", "2");
		set(s, "prefOctave", "2");
		set(s, "prefScaleRange", "0");
		check(s, "prefNonLinearScale", false);
		check(s, "prefDisplay137", false);
		check(s, "prefUseHPS", true);
		set(s, "prefHPSFactor", "2");
		set(s, "prefWindowFunction", "2");
		check(s, "prefFFTRounding", false);
		set(s, "prefTYD", "1");
		AppHost.closeSettings(a, s);

		AppHost.choose(a, 9);
		// Tone names setting 2 gives solfège labels: La for a, and Do for the first gallery entry.
		assertEquals("Sound\n'La'", ((Button) a.findViewById(R.id.playTarget)).getText().toString());
		assertEquals("Do", ((TextView) a.mToneGallery.mToneAdapter.getView(0, null, null)).getText().toString());
		assertEquals(0, Globals.PREF_SCALE_RANGE);
		assertEquals(1f, Globals.PREF_NONLINEAR_SCALE_FACTOR, 0);
		assertFalse(Globals.PREF_DISPLAY137_MARKER);
		assertEquals(true, consumer("mHPS"));
		assertEquals(2, consumer("mHPSFactor"));
		assertEquals(false, consumer("mFFT_ROUNDING"));
		// The first coefficient 0.08 equals 0.54 − 0.46, the edge value of a Hamming window.
		assertEquals(0.08f, ((SignalWindow) consumer("mWF")).coefficient[0], 1e-6); // Hamming
		assertNotNull("precision warning", AppHost.dialogWith("boost precision"));
		// prefTYD 1 brings an 8192-sample window together with the precision warning.
		assertEquals(8192, Globals.BUFF_WINDOW_SIZE);
		tunes440(a);

		// the octave setting: a two octaves above 440 Hz; 11025 / 6.3 samples a period
		AppHost.click(a, R.id.playTarget);
		assertEquals(1750.0, SoundTest.frequency(SoundTest.Speaker.written, 11025), 0.01);
		// The second click stops playback.
		AppHost.click(a, R.id.playTarget);

		s = AppHost.openSettings(a);
		set(s, "prefTYD", "2");
		AppHost.closeSettings(a, s);
		assertEquals(11025, Globals.BUFF_SAMPLE_RATE);
		// prefTYD 2 halves the window to 4096 at 11025 Hz, and tuning must still read 440.
		assertEquals(4096, Globals.BUFF_WINDOW_SIZE);
		tunes440(a);

		// three harmonics of a loud a multiplied: products past the range of a long
		s = AppHost.openSettings(a);
		// Only factors 2 and 3 are offered for the harmonic product spectrum.
		assertArrayEquals(new String[] {"2", "3"}, ((ListPreference) s.findPreference("prefHPSFactor")).getEntryValues());
		set(s, "prefHPSFactor", "3");
		set(s, "prefWindowFunction", "1"); // Hann, the default
		AppHost.closeSettings(a, s);
		assertEquals(3, consumer("mHPSFactor"));
		// Factor 3 with these loud amplitudes widens the tolerance to 2 Hz.
		tunes440(a, 2, 20000, 8000, 4000);
	}

	@Test
	public void resetToDefaultsAsksThenWritesTheDefaults() throws Exception {
		GStrings a = AppHost.launch().get();
		// Read before the reset so the test can show that the reset leaves the run counter
		// unchanged.
		int runs = AppHost.prefs().getInt("RUN_CNT", -1);
		SettingsActivity s = AppHost.openSettings(a);
		set(s, "prefToneNames", "2");
		set(s, "prefTYD", "2");

		AppHost.clickPreference(s, "Reset to defaults");
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		// Confirming writes the defaults and finishes the settings activity.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(100);

		assertTrue(s.isFinishing());
		assertEquals("1", AppHost.prefs().getString("prefToneNames", null));
		// Both values differ from the 2 set above, so these checks prove the reset wrote them.
		assertEquals("0", AppHost.prefs().getString("prefTYD", null));
		assertEquals(runs, AppHost.prefs().getInt("RUN_CNT", -1));
	}
}
