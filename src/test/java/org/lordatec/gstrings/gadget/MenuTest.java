/*
 * Clicks every skin menu item in turn. For each, it compares the gallery, its container and the
 * button bar with the skin's colours, and the gauge bitmap's centre pixel with its gauge colour.
 * Then it relaunches to check that the last skin is kept. A second test opens Info and checks the
 * dialog's title and text.
 */
package org.lordatec.gstrings.gadget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lordatec.gstrings.AppHost;
import org.lordatec.gstrings.GStrings;
import org.lordatec.gstrings.tyd.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 6 and 7: the Skins and Info menus. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * Casts the background to ColorDrawable, so any other kind of background fails the test with a
	 * ClassCastException.
	 */
	static int background(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	@Test
	public void everySkinRecoloursGalleryButtonBarAndGaugeAndIsKept() throws Exception {
		ActivityController<GStrings> c = AppHost.launch();
		GStrings a = c.get();
		AppHost.surface(a);
		Resources res = a.getResources();
		// menu id: gallery, button bar, gauge
		int[][] skins = {
			{15, R.color.SKIN_BLUEPASTEL_ToneGalleryBG, R.color.SKIN_DEFAULT_ButtonContainerBG, R.color.SKIN_BLUEPASTEL_GadgetViewBG},
			{16, R.color.SKIN_GREENPASTEL_ToneGalleryBG, R.color.SKIN_GREENPASTEL_ButtonContainerBG, R.color.SKIN_GREENPASTEL_GadgetViewBG},
			{12, R.color.SKIN_APRICOT_ToneGalleryBG, R.color.SKIN_DEFAULT_ButtonContainerBG, R.color.SKIN_APRICOT_GadgetViewBG},
			{14, R.color.SKIN_RED_ToneGalleryBG, R.color.SKIN_RED_ButtonContainerBG, R.color.SKIN_RED_GadgetViewBG},
			{11, R.color.SKIN_BLUE_ToneGalleryBG, R.color.SKIN_DEFAULT_ButtonContainerBG, R.color.SKIN_BLUE_GadgetViewBG},
			{10, R.color.SKIN_DEFAULT_ToneGalleryBG, R.color.SKIN_DEFAULT_ButtonContainerBG, R.color.SKIN_DEFAULT_GadgetViewBG},
			{13, R.color.SKIN_REDTINT_ToneGalleryBG, R.color.SKIN_DEFAULT_ButtonContainerBG, R.color.SKIN_REDTINT_GadgetViewBG},
		};
		// Menu id 13 comes last, so it is the skin expected in the preferences and after relaunch.
		for (int[] skin : skins) {
			assertTrue(shadowOf(a).clickMenuItem(skin[0]));
			// The 50 ms run lets the posted recolouring and redraw happen before the colours are
			// read.
			AppHost.run(50);
			assertEquals(res.getColor(skin[1]), background(a.findViewById(R.id.galleryContainer)));
			assertEquals(res.getColor(skin[1]), background(a.mToneGallery));
			assertEquals(res.getColor(skin[2]), background(a.findViewById(R.id.buttonContainer)));
			// (240, 200) is the centre of the 480 x 400 surface that AppHost.surface sets up.
			assertEquals(res.getColor(skin[3]), GStrings.GT.bmpBackground.getPixel(240, 200));
		}

		c.pause().stop().destroy();
		assertEquals(13, AppHost.prefs().getInt("SKIN", 0));
		GStrings next = AppHost.launch().get();
		assertEquals(res.getColor(R.color.SKIN_REDTINT_ToneGalleryBG), background(next.findViewById(R.id.galleryContainer)));
	}

	@Test
	public void infoShowsTheVersionAndTheInfoText() throws Exception {
		GStrings a = AppHost.launch().get();
		// Menu id 2 opens the info dialog. Its title joins the app name with the versionName from
		// the package manager.
		assertTrue(shadowOf(a).clickMenuItem(2));
		AppHost.run(50);
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("gStrings+ v" + a.getPackageManager().getPackageInfo("org.lordatec.gstrings.tyd", 0).versionName,
				shadowOf(info).getTitle().toString());
		// The text is read from the first child of the dialog's custom view.
		TextView text = (TextView) ((ViewGroup) shadowOf(info).getView()).getChildAt(0);
		assertEquals(a.getString(R.string.infoText), text.getText().toString());
	}
}
