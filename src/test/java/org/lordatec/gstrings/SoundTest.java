/*
 * Replaces Robolectric's AudioTrack shadow with Speaker, which records the track and a copy of the
 * last buffer the app writes. The test presses Sound twice. It checks the play state and pitch of
 * what was written, and the button labels. It also checks that Tune, Auto and gallery scrolling
 * are locked while the note plays and freed afterwards.
 */
package org.lordatec.gstrings;

import static org.junit.Assert.*;

import android.media.AudioTrack;
import android.widget.Button;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lordatec.gstrings.tyd.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/** Job 3: Sound plays the chosen note until pressed again. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundTest.Speaker.class)
public class SoundTest {

	/** Robolectric's AudioTrack shadow, keeping what the app writes to it. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		/**
		 * Static, so the test thread can read what the app's audio code wrote. Each write
		 * overwrites both fields, so only the last buffer is kept.
		 */
		public static AudioTrack track;
		public static short[] written;
		@RealObject AudioTrack real;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			track = real;
			// Copied, so later changes to the app's array don't alter what the test measures.
			written = Arrays.copyOfRange(data, offset, offset + size);
			return size;
		}
	}

	/** Frequency from the rising zero crossings of a looped buffer. */
	public static double frequency(short[] s, int rate) {
		// The modulo compares sample 0 with the last one, treating the buffer as a loop. For
		// example, 4 rising crossings in 50 samples at 11025 Hz give 4 * 11025 / 50 = 882 Hz.
		int rising = 0;
		for (int i = 0; i < s.length; i++)
			if (s[i] >= 0 && s[(i + s.length - 1) % s.length] < 0) rising++;
		return rising * (double) rate / s.length;
	}

	@Test
	public void soundPlaysTheChosenNoteUntilPressedAgain() throws Exception {
		GStrings a = AppHost.launch().get();
		AppHost.surface(a);
		Button sound = a.findViewById(R.id.playTarget);

		AppHost.click(a, R.id.playTarget);
		// Speaker.track is set only by a write, so this needs at least one buffer written during
		// the click and its 100 ms run.
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, Speaker.track.getPlayState());
		// a at the default octave; the app rounds a period to tenths of a sample: 11025 / 12.5 Hz
		assertEquals(882.0, frequency(Speaker.written, Speaker.track.getSampleRate()), 0.01);
		assertEquals("Stop\nsound", sound.getText().toString());
		assertFalse(a.findViewById(R.id.analyzeTarget).isEnabled());
		assertFalse(a.findViewById(R.id.analyzeAuto).isEnabled());
		assertFalse(a.mToneGallery.mCanScroll);

		AppHost.click(a, R.id.playTarget);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, Speaker.track.getPlayState());
		// AudioTrack reports STATE_UNINITIALIZED after release(), so the second press frees the
		// track as well as stopping it.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, Speaker.track.getState());
		assertEquals("Sound\n'a'", sound.getText().toString());
		assertTrue(a.findViewById(R.id.analyzeTarget).isEnabled());
		assertTrue(a.mToneGallery.mCanScroll);
	}
}
