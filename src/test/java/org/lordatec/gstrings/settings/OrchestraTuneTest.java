/*
 * Tests for the orchestra tune screen, which sets a custom reference frequency for a note. open
 * navigates there from settings, text reads a TextView's label, and click presses a view several
 * times before letting pending work run. One test nudges the frequency with the step buttons and
 * checks the saved preferences and the rebuilt tone table. The other records a fed 470 Hz tone,
 * checks that a value more than 100 cents off asks for confirmation before it is saved, and then
 * checks that Cancel on a fresh screen keeps the saved value.
 */
package org.lordatec.gstrings.settings;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lordatec.gstrings.AppHost;
import org.lordatec.gstrings.GStrings;
import org.lordatec.gstrings.Globals;
import org.lordatec.gstrings.tyd.R;
import org.robolectric.RobolectricTestRunner;

/** Job 11: orchestra tune, a custom reference frequency. */
@RunWith(RobolectricTestRunner.class)
public class OrchestraTuneTest {

	static OrchestraTuneActivity open(GStrings a) throws InterruptedException {
		OrchestraTuneActivity o = AppHost.openFromSettings(AppHost.openSettings(a), "Orchestra tune",
				OrchestraTuneActivity.class);
		assertNotNull("window background", o.getWindow().getDecorView().getBackground());
		AppHost.run(100);
		return o;
	}

	static String text(OrchestraTuneActivity o, int id) {
		return ((TextView) o.findViewById(id)).getText().toString();
	}

	/**
	 * All presses happen before one settle run, so labels in between are never observed.
	 */
	static void click(OrchestraTuneActivity o, int id, int times) throws InterruptedException {
		for (int i = 0; i < times; i++) o.findViewById(id).performClick();
		AppHost.run(100);
	}

	@Test
	public void nudgedFrequencyIsSavedAndTheToneTableFollows() throws Exception {
		GStrings a = AppHost.launch().get();
		OrchestraTuneActivity o = open(a);
		Spinner notes = o.findViewById(R.id.otListOfNotes);
		assertEquals(12, notes.getCount());
		assertEquals("a", notes.getSelectedItem());
		assertEquals("440.0", text(o, R.id.otTextDefaultFreq));

		// The four presses net +2 Hz from 440.0; 1200·log2(442/440) is about 7.85 cents, which the
		// screen shows as 8.
		click(o, R.id.otLotMore, 2);
		click(o, R.id.otLess, 1);
		click(o, R.id.otMore, 1);
		assertEquals("442.0", text(o, R.id.otTextCustomFreq));
		assertEquals("8", text(o, R.id.otTextCentDistance));
		click(o, R.id.otOk, 1);

		assertTrue(o.isFinishing());
		assertEquals(442f, AppHost.prefs().getFloat("prefOTReferenceFreq", 0), 0);
		// Note index 0 is the spinner's default selection a, one of its 12 entries.
		assertEquals(0, AppHost.prefs().getInt("prefOTReferenceNote", -1));
		// Index 48 holds a at the new 442 Hz, and index 60, twelve steps higher, is exactly double
		// at 884, so the whole table follows the reference.
		assertEquals(442f, Globals.tones[48], 0);
		assertEquals(884f, Globals.tones[60], 0); // what Sound plays for a at the default octave
		assertEquals("442.0", Globals.tonesText[48]);
	}

	@Test
	public void recordMeasuresTheFrequencyAndFarOffValuesAskFirst() throws Exception {
		GStrings a = AppHost.launch().get();
		OrchestraTuneActivity o = open(a);
		AppHost.feed(470, 10000);
		click(o, R.id.otButtonRecord, 1);
		assertFalse(o.findViewById(R.id.otOk).isEnabled());
		// Waits until the displayed frequency is within 0.5 Hz of the fed tone.
		AppHost.waitFor(() -> Math.abs(Float.parseFloat(text(o, R.id.otTextCustomFreq)) - 470) < .5);
		click(o, R.id.otButtonRecord, 1);
		AppHost.waitFor(() -> GStrings.ADP.mRecord == null);
		assertTrue(o.findViewById(R.id.otOk).isEnabled());
		// 470 Hz is about 114 cents above 440 (1200·log2(470/440) ≈ 114.2), past the 100-cent
		// limit that triggers the question.
		assertTrue(Integer.parseInt(text(o, R.id.otTextCentDistance)) > 100);

		click(o, R.id.otOk, 1);
		AlertDialog ask = AppHost.dialogWith("more than 100 cents");
		// Declining keeps the screen open and leaves the stored frequency at 440.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.run(100);
		assertFalse(o.isFinishing());
		assertEquals(440f, AppHost.prefs().getFloat("prefOTReferenceFreq", 0), 0);
		click(o, R.id.otOk, 1);
		AppHost.dialogWith("more than 100 cents").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(100);
		assertTrue(o.isFinishing());
		float saved = AppHost.prefs().getFloat("prefOTReferenceFreq", 0);
		// A 1 Hz tolerance, since the measured value can differ slightly from the fed 470.
		assertEquals(470f, saved, 1);
		assertEquals(saved, Globals.tones[48], 0);

		OrchestraTuneActivity again = open(a);
		// Three large downward steps followed by Cancel must not change the stored value.
		click(again, R.id.otLotLess, 3);
		click(again, R.id.otCancel, 1);
		assertTrue(again.isFinishing());
		assertEquals(saved, AppHost.prefs().getFloat("prefOTReferenceFreq", 0), 0);
	}
}
