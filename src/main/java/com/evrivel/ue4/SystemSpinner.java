/*
 * Shows and hides a non-cancelable circular progress spinner over GameActivity in a transparent,
 * undimmed, untitled dialog. Show and Hide post their work to the UI thread, and mSpinnerDialog
 * both holds the single dialog and marks whether one is up.
 */
package com.evrivel.ue4;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

public class SystemSpinner
{
	SystemSpinner(GameActivity mainActivity)
	{
		mActivity = mainActivity;
	}

	private GameActivity mActivity;

	protected Dialog mSpinnerDialog = null;

	/**
	 * Default arguments for Show: the screen centre and a 64-pixel size.
	 */
	public int[] Init()
	{
		int[] Defaults = {mActivity.GScreenWidth/2, mActivity.GScreenHeight/2, 64};
		return Defaults;
	}

	public void Show(final int PosX, final int PosY, final int Size)
	{
		mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// A second Show while a spinner is up changes nothing; Hide must come first to
					// move or resize it.
					if (mSpinnerDialog == null)
					{
						mSpinnerDialog = new Dialog(mActivity);
						mSpinnerDialog .setCancelable(false);
						mSpinnerDialog .requestWindowFeature(Window.FEATURE_NO_TITLE);

						Window window = mSpinnerDialog.getWindow();
						window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						window.setGravity(Gravity.TOP | Gravity.LEFT);
						window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
						window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

						// Position is given as the centre, so half the size is subtracted for the
						// top-left gravity. Example: PosX 540 with Size 64 gives x 508.
						int FinalPosX = PosX - Size/2;
						int FinalPosY = PosY - Size/2;

						WindowManager.LayoutParams wlp = window.getAttributes();
						wlp.x = FinalPosX;
						wlp.y = FinalPosY;

						ProgressBar circle = new ProgressBar(mActivity);
						mSpinnerDialog.setContentView(circle, new ViewGroup.LayoutParams(Size, Size));

						mSpinnerDialog.show();
					}
				}
			}
		);
	}

	public void Hide()
	{
		mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (mSpinnerDialog != null)
					{
						mSpinnerDialog.dismiss();
						mSpinnerDialog = null;
					}
				}
			}
		);
	}

	/**
	 * Reads the field on the caller's thread, so right after Show it can still return false until
	 * the UI thread has run the posted work.
	 */
	public boolean IsVisible() { return mSpinnerDialog != null; }
}
