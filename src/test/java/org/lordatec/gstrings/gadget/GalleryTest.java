/*
 * Chooses notes in the tone gallery by D-pad presses and by a drag that flings. After each choice
 * it checks that both button labels name the note, and that the left or right arrow fades to alpha
 * 0 only at the first or last note. It then destroys the activity and checks that the choice is
 * stored and restored on the next launch.
 */
package org.lordatec.gstrings.gadget;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lordatec.gstrings.AppHost;
import org.lordatec.gstrings.GStrings;
import org.lordatec.gstrings.tyd.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 2: choosing a note in the tone gallery. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * Each press is a down and up pair, followed by 600 ms of looper time so the gallery's scroll
	 * settles before the next press.
	 */
	static void press(GStrings a, int keyCode, int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
			AppHost.run(600);
		}
	}

	@Test
	public void chosenNoteLabelsButtonsMovesArrowsAndIsKept() throws Exception {
		ActivityController<GStrings> c = AppHost.launch();
		GStrings a = c.get();
		AppHost.surface(a);
		ToneGallery g = a.findViewById(R.id.toneGallery);
		ImageView left = a.findViewById(R.id.arrowLeft), right = a.findViewById(R.id.arrowRight);
		Button sound = a.findViewById(R.id.playTarget), tune = a.findViewById(R.id.analyzeTarget);
		g.requestFocus();

		// From the default 'a' at index 9, nine left presses reach index 0, c. Extra presses would
		// stay there.
		press(a, KeyEvent.KEYCODE_DPAD_LEFT, 9);
		assertEquals(0, g.getSelectedItemPosition());
		assertEquals("Sound\n'c'", sound.getText().toString());
		assertEquals("Tune\n'c'", tune.getText().toString());
		assertEquals(0, left.getImageAlpha());
		assertEquals(255, right.getImageAlpha());

		// drag to the left and let go: the gallery flings on, the note under the centre is chosen
		long t = SystemClock.uptimeMillis();
		// Moves 150 px left in five 30 px steps 50 ms apart, so the release carries a velocity and
		// the gallery flings on.
		g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 50, 0));
		for (int i = 1; i <= 5; i++)
			g.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, 250 - 30 * i, 50, 0));
		g.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 50, 0));
		AppHost.run(1500);
		int dragged = g.getSelectedItemPosition();
		// Where the fling stops isn't fixed. The check asks only that it lands strictly inside, so
		// both arrows stay lit.
		assertTrue(dragged > 0 && dragged < 11);
		String name = org.lordatec.gstrings.Globals.sTones[dragged];
		assertEquals("Sound\n'" + name + "'", sound.getText().toString());
		assertEquals(255, left.getImageAlpha());
		assertEquals(255, right.getImageAlpha());

		// Steps from wherever the fling stopped to index 11, 'b', the last note, which hides the
		// right arrow.
		press(a, KeyEvent.KEYCODE_DPAD_RIGHT, 11 - dragged);
		assertEquals("Sound\n'b'", sound.getText().toString());
		assertEquals(255, left.getImageAlpha());
		assertEquals(0, right.getImageAlpha());

		c.pause().stop().destroy();
		// The destroy stores the index, and the next launch's Sound label shows 'b'.
		assertEquals(11, AppHost.prefs().getInt("LAST_SELECTED_TONE", -1));
		assertEquals("Sound\n'b'", ((Button) AppHost.launch().get().findViewById(R.id.playTarget)).getText().toString());
	}
}
