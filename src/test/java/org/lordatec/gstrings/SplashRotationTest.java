package org.lordatec.gstrings;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lordatec.gstrings.tyd.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the phone turned while the splash's initialisation runs; a fresh process, so its own class. */
@RunWith(RobolectricTestRunner.class)
public class SplashRotationTest {
	@Test
	public void onlyTheNewActivityGetsTheMainScreen() throws Exception {
		CountDownLatch go = new CountDownLatch(1);
		AppHost.initWaitsFor(go);
		ActivityController<GStrings> c = AppHost.start();
		GStrings a = c.get();
		// a slow storage read, which no interrupt cuts short, keeps the initialisation running
		CountDownLatch reading = new CountDownLatch(1), turned = new CountDownLatch(1);
		SharedPreferences prefs = a.appPreferences;
		a.appPreferences = (SharedPreferences) Proxy.newProxyInstance(SharedPreferences.class.getClassLoader(),
				new Class<?>[] {SharedPreferences.class}, (proxy, method, args) -> {
					reading.countDown();
					while (turned.getCount() > 0) Thread.yield();
					return method.invoke(prefs, args);
				});
		go.countDown();
		reading.await();
		c.recreate();
		turned.countDown();

		GStrings b = c.get();
		AppHost.waitFor(() -> b.findViewById(R.id.gadget) != null);
		AppHost.run(500);
		assertNull("main screen on the destroyed activity", a.findViewById(R.id.gadget));
	}
}
