/*
 * Static helpers for activities. They read the screen size class, width and density, turn dp into
 * pixels, keep the soft keyboard hidden until a field is used, and move or clear focus.
 * configureWindow and initialiseView together stop a text field from taking focus, and the
 * keyboard, when a screen opens.
 */
package com.beardedhen.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

/**
 * Screen, window and focus helpers for activities and views.
 */
public class ActivityHelper
{

	public enum ScreenSize
	{
		SMALL,
		NORMAL,
		LARGE,
		XLARGE,
		UNDEFINED
	}

	public static ScreenSize getScreenSize( final Context context )
	{
		// screenLayout packs several flags, so the mask keeps only the size bits. A value that
		// matches none of the four sizes, such as undefined, gives UNDEFINED.
		switch ( context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK )
		{
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				return ScreenSize.SMALL;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				return ScreenSize.NORMAL;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				return ScreenSize.LARGE;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				return ScreenSize.XLARGE;
			default:
				return ScreenSize.UNDEFINED;
		}
	}

	public static int getScreenWidth( final Context context )
	{
		// The width in physical pixels for the current orientation.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int dpToPx( final Context context, final int dp )
	{
		// Multiplies by the display density and rounds to the nearest pixel. For example, 10 dp at
		// density 1.5 is 15 px, and 3 dp at density 1.5 is 4.5, which rounds to 5.
		return Math.round( dp * context.getResources().getDisplayMetrics().density );
	}

	/**
	 * Window set-up right after setContentView: the soft keyboard stays hidden until a field is
	 * touched.
	 */
	public static void configureWindow( final Activity activity )
	{
		activity.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
	}

	/**
	 * Lets the root view take focus, so no text field grabs it (and the keyboard) when shown.
	 */
	public static void initialiseView( final View rootView )
	{
		rootView.setFocusableInTouchMode( true );
		// The root must be focusable in touch mode first, otherwise requestFocus has no effect and
		// the first text field keeps focus.
		rootView.requestFocus();
	}

	/**
	 * Lays the scroll container out again after its content was rebuilt.
	 */
	public static void refreshScroll( final ScrollView scrollView )
	{
		// requestLayout measures again for the new content size, and invalidate redraws the view.
		scrollView.requestLayout();
		scrollView.invalidate();
	}

	/**
	 * Clears the view's focus and hides the soft keyboard it opened.
	 */
	public static void releaseFocus( final View view )
	{
		// A null view is ignored, so the method can be called when nothing has focus.
		if ( view != null )
		{
			view.clearFocus();
			final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
			if ( imm != null )
			{
				// The view's window token tells the input method which window's keyboard to hide.
				imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
			}
		}
	}
}
