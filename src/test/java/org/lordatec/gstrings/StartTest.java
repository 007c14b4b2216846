/*
 * Relies on NAME_ASCENDING so the first-start test sees the statics unset. It holds the init task
 * on a latch so the splash and its menu can be checked before the main screen replaces them. The
 * later-starts test seeds the preferences with a run count and release version to check the
 * 50th-run and upgrade dialogs.
 */
package org.lordatec.gstrings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.ProgressBar;

import java.util.concurrent.CountDownLatch;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.lordatec.gstrings.tyd.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the start. The splash shows only while the statics are first set up, so that test runs first. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@Test
	public void firstStartShowsSplashThenMainScreenAndWritesDefaults() throws Exception {
		// the init task waits until the splash has been seen
		CountDownLatch splashSeen = new CountDownLatch(1);
		// Without the latch, initialisation could finish before the splash's views and menu are
		// checked.
		AppHost.initWaitsFor(splashSeen);
		ActivityController<GStrings> c = AppHost.start();
		// Kept across the switch, so its final progress can be read once the main screen is up.
		ProgressBar progress = c.get().findViewById(R.id.splashPBar);
		assertNotNull("splash", progress);
		// the menu on the splash: a skin, and the settings screen and back
		assertTrue(shadowOf(c.get()).clickMenuItem(14));
		AppHost.closeSettings(c.get(), AppHost.openSettings(c.get()));
		splashSeen.countDown();
		AppHost.waitFor(() -> c.get().findViewById(R.id.gadget) != null);
		assertEquals(100, progress.getProgress());
		assertEquals(c.get().getResources().getColor(R.color.SKIN_RED_ToneGalleryBG),
				((ColorDrawable) c.get().findViewById(R.id.galleryContainer).getBackground()).getColor());

		assertNotNull("first-run dialog", AppHost.dialogWith("Thank you for installing"));
		SharedPreferences p = AppHost.prefs();
		// On an empty preferences file, the first start stores a run count of 1.
		assertEquals(1, p.getInt("RUN_CNT", -1));
		assertEquals(AppHost.versionCode(), p.getInt("RELEASE_VERSION", -1));
		assertEquals("0", p.getString("prefTYD", null));
		assertEquals(22050, p.getInt("sampleRate", 0));
		assertEquals("Sound\n'a'", ((Button) c.get().findViewById(R.id.playTarget)).getText().toString());
		assertEquals("Tune\n'a'", ((Button) c.get().findViewById(R.id.analyzeTarget)).getText().toString());
	}

	@Test
	public void laterStartsShowThe50thRunAndUpgradeDialogsOnce() throws Exception {
		int version = AppHost.versionCode();
		AppHost.prefs().edit().putInt("RUN_CNT", 50).putInt("RELEASE_VERSION", version).commit();
		// Seeded at 50, this launch shows the 50th-run dialog and stores 51.
		AppHost.launch().pause().stop().destroy();
		assertNotNull(AppHost.dialogWith("using gStrings for a while"));
		assertEquals(51, AppHost.prefs().getInt("RUN_CNT", 0));

		// Clears the shown dialogs, so dialogWith sees only those of the next launch.
		ShadowDialog.reset();
		// An older stored version makes the next start an upgrade. The count is now 51, so the
		// 50th-run dialog must not return.
		AppHost.prefs().edit().putInt("RELEASE_VERSION", version - 1).commit();
		AppHost.launch();
		assertNull(AppHost.dialogWith("using gStrings for a while"));
		Dialog upgrade = ShadowDialog.getLatestDialog();
		assertNotNull("upgrade dialog", upgrade.findViewById(R.id.UADText));
		assertEquals(version, AppHost.prefs().getInt("RELEASE_VERSION", -1));
	}
}
