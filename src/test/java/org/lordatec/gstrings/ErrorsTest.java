/*
 * Drives two error paths under an AudioRecord shadow that @Config installs for both tests: a
 * recorder that can be created but fails to start, and an exception thrown on a plain background
 * thread. Each test runs the main looper until the alert dialog shows, then checks the text
 * written to gstrings.trace on external storage.
 */
package org.lordatec.gstrings;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.media.AudioRecord;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lordatec.gstrings.tyd.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Job 13: a microphone that can't start, and an uncaught exception. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ErrorsTest.DeadMic.class)
public class ErrorsTest {

	/** A microphone that is there but never starts recording. */
	@Implements(AudioRecord.class)
	public static class DeadMic {
		/**
		 * The audioFormat argument is ignored. Mono at 22050 Hz gives 2 * 1 * 22050 / 10 = 4410, a
		 * positive size, so only the start fails.
		 */
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
			return 2 * channelCount * sampleRate / 10;
		}

		/**
		 * Returning -1 in place of success makes every start of the shadowed recorder fail.
		 */
		@Implementation
		protected int native_start(int syncEvent, int sessionId) {
			return -1;
		}
	}

	/**
	 * An absent file yields an empty string, so the contains() checks fail as assertions instead
	 * of throwing.
	 */
	static String trace() throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "gstrings.trace");
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	@Test
	public void micThatCannotStartLeavesATraceAndAnErrorDialog() throws Exception {
		GStrings a = AppHost.launch().get();
		AppHost.surface(a);
		AppHost.click(a, R.id.analyzeTarget);
		AppHost.waitFor(() -> AppHost.dialogWith("Failed to initialize the microphone") != null);
		// mState goes back to 0, the value TunerTest also sees after pause, and the Tune label and
		// Sound button recover with it.
		AppHost.waitFor(() -> a.mState == 0);
		assertEquals("Tune\n'a'", a.bAnalyzeTarget.getText().toString());
		assertTrue(a.bPlayTarget.isEnabled());
		assertTrue(trace().contains("unable to start Recording"));
	}

	@Test
	public void uncaughtExceptionLeavesATraceAndAnErrorDialogWhoseOkCloses() throws Exception {
		GStrings a = AppHost.launch().get();
		Thread t = new Thread(() -> {
			throw new IllegalStateException("broken on purpose");
		});
		t.start();
		// The uncaught-exception handler runs on this thread before it ends, so join() returns
		// after the app's handler has run. The dialog still goes through the main looper, hence
		// the waitFor.
		t.join();
		AppHost.waitFor(() -> AppHost.dialogWith("An unexpected error occured") != null);
		assertTrue(trace().contains("Message:\nbroken on purpose"));

		AppHost.dialogWith("An unexpected error occured").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click only posts work; running the looper lets the activity finish before
		// isFinishing() is read.
		AppHost.run(100);
		assertTrue(a.isFinishing());
	}
}
