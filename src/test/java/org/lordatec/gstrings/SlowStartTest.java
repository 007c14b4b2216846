package org.lordatec.gstrings;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 1: an initialisation slower than 3 s warns, once the first run is behind. */
@RunWith(RobolectricTestRunner.class)
public class SlowStartTest {
	@Test
	public void slowInitialisationWarns() throws Exception {
		AppHost.prefs().edit().putInt("RUN_CNT", 5).putInt("RELEASE_VERSION", AppHost.versionCode()).commit();
		// a busy CPU: the init task starts 3.1 s late
		ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
			try {
				Thread.sleep(3100);
			} catch (InterruptedException e) {
				return;
			}
			task.run();
		}).start());
		AppHost.launch();
		assertNotNull(AppHost.dialogWith("Initialization has taken too long"));
	}
}
