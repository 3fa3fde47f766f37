/*
 * A Robolectric entry point that launches HomeActivity as the launcher would, in the full build
 * backed by a local FormsServer, then dumps the visible screen. After setup it drains the main
 * looper so queued work has run. It then walks the decor view printing every visible non-empty
 * text, lays the view out at 480x800, draws it into a bitmap and saves that as a PNG. The server
 * is started only for the full build and stopped in finally.
 */
package com.beardedhen.formhatcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.ui.HomeActivity;
import com.beardedhen.stubs.server.FormsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): plays the host's part only. In the full build it runs the
 * stand-in forms server on a free loopback port. It launches the launcher activity with the real
 * InputHoundApplication in the flavour whose resources are on the class path, prints the texts the
 * screen shows and writes a screenshot to target/home-FLAVOUR.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeStart
{
	@Test
	public void start() throws Exception
	{
		Activity context = null;
		// the lite build never syncs, so only the full build gets the forms server
		boolean lite = AppSettings.isLiteBuild(RuntimeEnvironment.getApplication());
		// Serves definitions from the app's own assets folder and accepts a single user.
		FormsServer server = new FormsServer(new File("src/main/assets/defs"), Collections.singletonMap("inspector", "secret"));
		if (!lite)
		{
			// Port 0 picks a free port. The resulting URL is then stored as the app's server host,
			// so the activity talks to this server.
			server.start(0);
			AppSettings.setServerHostUrl(RuntimeEnvironment.getApplication(), server.getUrl());
		}
		try
		{
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			context = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
			// Runs the posted tasks, so what is printed and drawn is the settled screen rather
			// than the first frame.
			shadowOf(Looper.getMainLooper()).idle();

			System.out.println("Started " + context.getClass().getSimpleName() + " (" + (lite ? "lite build, no server)"
					: "full build), forms server at " + server.getUrl()));
			View root = context.getWindow().getDecorView();
			printTexts(root);

			// The view is measured and laid out here at a fixed 480x800, and draw needs that size
			// before it produces any pixels.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The file name follows the build, home-lite.png or home-full.png, so the screenshots
			// of both builds can sit side by side.
			File png = new File("target/home-" + (lite ? "lite" : "full") + ".png");
			// Creates the target directory if it is missing.
			png.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot: " + png.getAbsolutePath());
		}
		finally
		{
			if (!lite)
			{
				server.stop();
			}
		}
	}

	private static void printTexts(View view)
	{
		// A hidden view ends the walk for its whole subtree, so text inside a hidden container is
		// never printed.
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		// Empty TextViews, and buttons with no label, are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				printTexts(group.getChildAt(i));
			}
		}
	}
}
