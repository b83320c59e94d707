/*
 * Checks that SystemSpinner starts centred on the screen, keeps the first of two Show calls, and
 * closes its dialog on Hide.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SystemSpinnerTest
{
	@Test
	public void showPlacesOneSpinnerByItsCentreAndHideRemovesIt() throws Exception
	{
		GameActivity activity = EngineConsole.start().get();
		SystemSpinner spinner = activity.Spinner;
		// Init gives the screen centre and a size of 64.
		assertArrayEquals(new int[] {activity.GScreenWidth / 2, activity.GScreenHeight / 2, 64}, spinner.Init());

		spinner.Show(200, 300, 64);
		spinner.Show(10, 10, 32);

		Dialog dialog = ShadowDialog.getLatestDialog();
		WindowManager.LayoutParams position = dialog.getWindow().getAttributes();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(dialog.isShowing());
		assertTrue(spinner.IsVisible());
		// The window sits at the centre minus half the size: 200 - 64/2 = 168 and 300 - 64/2 =
		// 268, and the second Show changed neither.
		assertEquals(168, position.x);
		assertEquals(268, position.y);

		spinner.Hide();
		assertFalse(dialog.isShowing());
		assertFalse(spinner.IsVisible());
	}
}
