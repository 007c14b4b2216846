package org.lordatec.gstrings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.Preference;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.lordatec.gstrings.gadget.GadgetSV;
import org.lordatec.gstrings.settings.SettingsActivity;
import org.lordatec.gstrings.tyd.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

/** The host's part in the tests: launching, the main looper, the gauge's surface. */
public final class AppHost {

	/** Starts the launcher activity and waits for the main screen. */
	public static ActivityController<GStrings> launch() throws Exception {
		ActivityController<GStrings> c = start();
		waitFor(() -> c.get().findViewById(R.id.gadget) != null);
		return c;
	}

	/** Starts the launcher activity, as the launcher does. */
	public static ActivityController<GStrings> start() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("org.lordatec.gstrings.tyd");
		@SuppressWarnings("unchecked")
		Class<GStrings> cls = (Class<GStrings>) Class.forName(launcher.getComponent().getClassName());
		return Robolectric.buildActivity(cls, launcher).setup();
	}

	/** Holds the splash's init task until the latch opens, as a busy CPU would. */
	public static void initWaitsFor(CountDownLatch go) {
		ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
			try {
				go.await();
			} catch (InterruptedException e) {
				return;
			}
			task.run();
		}).start());
	}

	/** Gives the gauge its surface, as the window manager would: 480 x 400, drawn into a bitmap. */
	public static void surface(GStrings a) {
		GadgetSV sv = a.findViewById(R.id.gadget);
		SurfaceHolder holder = new Surface(sv.getHolder());
		sv.surfaceCreated(holder);
		sv.surfaceChanged(holder, PixelFormat.RGB_565, 480, 400);
	}

	/** The gauge's surface: Robolectric's holder, with a canvas to draw on. */
	static class Surface implements SurfaceHolder {
		final SurfaceHolder holder;
		final Bitmap bitmap = Bitmap.createBitmap(480, 400, Bitmap.Config.RGB_565);

		Surface(SurfaceHolder holder) {
			this.holder = holder;
		}

		public Canvas lockCanvas() {
			return new Canvas(bitmap);
		}

		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		public void unlockCanvasAndPost(Canvas canvas) {}

		public void addCallback(Callback callback) { holder.addCallback(callback); }
		public void removeCallback(Callback callback) { holder.removeCallback(callback); }
		public boolean isCreating() { return false; }
		public void setType(int type) {}
		public void setFixedSize(int width, int height) {}
		public void setSizeFromLayout() {}
		public void setFormat(int format) {}
		public void setKeepScreenOn(boolean screenOn) {}
		public Rect getSurfaceFrame() { return new Rect(0, 0, 480, 400); }
		public android.view.Surface getSurface() { return holder.getSurface(); }
	}

	/**
	 * Runs the main looper until the condition holds, moving its clock on with real time; the
	 * app's other threads run for real. Due tasks run one at a time, as an animation that posts
	 * itself again would keep idle() from returning.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long start = System.currentTimeMillis(), last = start;
		while (true) {
			for (int i = 0; i < 200 && !main.isIdle(); i++) main.runOneTask();
			if (condition.getAsBoolean()) return;
			if (last - start > 30000) throw new AssertionError("timed out");
			Thread.sleep(10);
			long now = System.currentTimeMillis();
			ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
			last = now;
		}
	}

	/** Lets the main looper and the app's threads run for the given time. */
	public static void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() >= end);
	}

	/** Feeds the microphone a tone: frequency in Hz with harmonics of the given amplitudes. */
	public static void feed(double frequency, double... amplitudes) {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			long sample;

			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, sample++) {
					double v = 0;
					for (int h = 0; h < amplitudes.length; h++)
						v += amplitudes[h] * Math.sin(2 * Math.PI * (h + 1) * frequency * sample / record.getSampleRate());
					buffer[offset + i] = (short) v;
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	/** Chooses a note in the tone gallery (0 is c); the choice outlives the activity. */
	public static void choose(GStrings a, int note) throws InterruptedException {
		a.mToneGallery.setSelection(note);
		waitFor(() -> Globals.toneListSelected == note);
	}

	/** A field of the app's that no public member shows, as a debugger would read it. */
	public static Object field(Class<?> cls, Object owner, String name) {
		try {
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Menu > Settings: the settings screen, started for its result as the app asks. */
	public static SettingsActivity openSettings(GStrings a) {
		shadowOf(a).clickMenuItem(0);
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		return Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
	}

	/** Back from the settings screen to the main screen. */
	public static void closeSettings(GStrings a, SettingsActivity s) throws InterruptedException {
		s.finish();
		shadowOf(a).receiveResult(s.getIntent(), Activity.RESULT_CANCELED, null);
		run(100);
	}

	/** Clicks the row of the settings screen with that title, as the user's finger does. */
	public static void clickPreference(SettingsActivity s, String title) throws InterruptedException {
		ListView list = s.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle())))
				list.performItemClick(null, i, i);
		}
		run(100);
	}

	/** Clicks a settings row that opens a screen of its own, and starts that screen. */
	public static <T extends Activity> T openFromSettings(SettingsActivity s, String title, Class<T> screen)
			throws InterruptedException {
		clickPreference(s, title);
		return Robolectric.buildActivity(screen, shadowOf(s).getNextStartedActivity()).setup().get();
	}

	/** The app's preferences file. */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("GSTRINGS_PREFS", 0);
	}

	public static int versionCode() throws Exception {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("org.lordatec.gstrings.tyd", 0).versionCode;
	}

	/** The shown, undismissed alert dialog whose message contains the text, or null. */
	public static AlertDialog dialogWith(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()) {
				CharSequence m = shadowOf((AlertDialog) d).getMessage();
				if (m != null && m.toString().contains(text)) return (AlertDialog) d;
			}
		}
		return null;
	}

	public static void click(GStrings a, int id) throws InterruptedException {
		View v = a.findViewById(id);
		v.performClick();
		run(100);
	}
}
