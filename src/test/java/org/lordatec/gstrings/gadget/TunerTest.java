/*
 * Feeds synthetic tones to Robolectric's recorder and drives Tune and Auto from the buttons. It
 * reads the result through Globals.toneMeasured and through GadgetThread statics, some fetched by
 * reflection. It checks button labels, locked controls, readout format, needle position and Auto's
 * move of the gallery. The third test checks that pause stops the mode and frees the recorder, and
 * that resume and recreation start it again.
 */
package org.lordatec.gstrings.gadget;

import static org.junit.Assert.*;

import android.media.AudioRecord;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lordatec.gstrings.AppHost;
import org.lordatec.gstrings.GStrings;
import org.lordatec.gstrings.Globals;
import org.lordatec.gstrings.engine.fft.IntegerFFT;
import org.lordatec.gstrings.tyd.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 4, 5 and 12: Tune and Auto from the microphone, stopped on leaving and restarted on coming back. */
@RunWith(RobolectricTestRunner.class)
public class TunerTest {

	/**
	 * Passing null as owner reads a static field. The value is unboxed as Integer, so a field of
	 * another type fails the cast.
	 */
	static int gauge(String field) {
		return (Integer) AppHost.field(GadgetThread.class, null, field);
	}

	static String readout() {
		return String.valueOf(GadgetThread.measuredChars);
	}

	/**
	 * Passes once the measured pitch is within 1 Hz of the target. For example, 261.63 Hz passes a
	 * wait for 261.6.
	 */
	static void waitForTone(double hz) throws InterruptedException {
		AppHost.waitFor(() -> Math.abs(Globals.toneMeasured - hz) < 1);
	}

	static boolean recording() {
		AudioRecord r = GStrings.ADP.mRecord;
		// The null check covers the time before the recorder is created and after it is freed.
		return r != null && r.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
	}

	@Test
	public void tuneShowsThePitchAgainstTheChosenNote() throws Exception {
		// Set before launch, so the recorder's very first read already carries the tone.
		AppHost.feed(440, 10000);
		GStrings a = AppHost.launch().get();
		AppHost.surface(a);
		// Index 9 is 'a', matching the 440 Hz tone fed.
		AppHost.choose(a, 9);
		Button tune = a.findViewById(R.id.analyzeTarget);

		AppHost.click(a, R.id.analyzeTarget);
		assertEquals("Stop\ntuning", tune.getText().toString());
		assertFalse(a.findViewById(R.id.playTarget).isEnabled());
		assertFalse(a.findViewById(R.id.analyzeAuto).isEnabled());
		assertFalse(a.mToneGallery.mCanScroll);
		waitForTone(440);
		assertTrue(IntegerFFT.isNativeSupportEnabled);
		// the readout, e.g. "440.7 Hz"
		AppHost.waitFor(() -> readout().matches("\\d{3}\\.\\d Hz") && Math.abs(Float.parseFloat(readout().substring(0, 5)) - 440) < 1);
		assertEquals(48, GadgetThread.displayedToneIdx);
		// the needle comes to rest in the middle, all the mic bars lit
		AppHost.waitFor(() -> Math.abs(gauge("scaledDistanceNeedle")) <= 10 && gauge("lastMicScaleBarsDisplayed") == 12);

		// 452 Hz is 47 cents sharp of a: the needle goes right
		AppHost.feed(452, 10000);
		waitForTone(452);
		AppHost.waitFor(() -> gauge("scaledDistanceNeedle") > 60);
		// high up, many tenths of a hertz share a cent: 1760 Hz still reads 1760, not 1762
		AppHost.feed(1760, 10000);
		waitForTone(1760);

		AppHost.click(a, R.id.analyzeTarget);
		assertEquals("Tune\n'a'", tune.getText().toString());
		assertTrue(a.findViewById(R.id.playTarget).isEnabled());
		// The recorder is released off the main flow, so this waits for the reference to clear
		// instead of asserting at once.
		AppHost.waitFor(() -> GStrings.ADP.mRecord == null);
	}

	@Test
	public void autoMovesTheChosenNoteToThePlayedOne() throws Exception {
		// c4 with two harmonics
		AppHost.feed(261.63, 8000, 4000, 2000);
		GStrings a = AppHost.launch().get();
		AppHost.surface(a);
		AppHost.choose(a, 9);
		Button auto = a.findViewById(R.id.analyzeAuto);

		AppHost.click(a, R.id.analyzeAuto);
		assertEquals("Stop\nauto", auto.getText().toString());
		assertFalse(a.findViewById(R.id.analyzeTarget).isEnabled());
		waitForTone(261.6);
		// Auto moves the gallery to index 0, c, and updates Globals.toneListSelected and the Sound
		// label with it.
		AppHost.waitFor(() -> a.mToneGallery.getSelectedItemPosition() == 0);
		assertEquals(0, Globals.toneListSelected);
		assertEquals("Sound\n'c'", ((Button) a.findViewById(R.id.playTarget)).getText().toString());

		AppHost.click(a, R.id.analyzeAuto);
		assertEquals("Auto", auto.getText().toString());
		AppHost.waitFor(() -> GStrings.ADP.mRecord == null);
	}

	@Test
	public void leavingStopsTheModeAndComingBackRestartsIt() throws Exception {
		AppHost.feed(440, 10000);
		ActivityController<GStrings> c = AppHost.launch();
		GStrings a = c.get();
		AppHost.surface(a);
		AppHost.choose(a, 9);
		AppHost.click(a, R.id.analyzeTarget);
		waitForTone(440);

		c.pause();
		// Asserted right after pause, without waiting, so the mode is stopped and the recorder
		// freed synchronously.
		assertEquals(0, a.mState);
		assertNull("mic freed", GStrings.ADP.mRecord);

		c.resume();
		// mState 2 is the value Tune left; resume must bring it back and record again.
		AppHost.waitFor(() -> a.mState == 2 && recording());
		AppHost.feed(452, 10000);
		waitForTone(452);

		// rotation: the activity is made anew from its saved state
		c.recreate();
		GStrings b = c.get();
		assertNotSame(a, b);
		AppHost.waitFor(() -> b.mState == 2 && recording());
		AppHost.surface(b);
		assertEquals("Stop\ntuning", ((Button) b.findViewById(R.id.analyzeTarget)).getText().toString());
		AppHost.feed(440, 10000);
		waitForTone(440);
	}
}
