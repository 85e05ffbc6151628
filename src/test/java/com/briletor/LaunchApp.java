/*
 * Builds the launcher activity with no allowed licence answer, so the latest dialog is the one a
 * user would first see. It prints every visible, non-empty text in that dialog by walking its view
 * tree depth first, then measures and lays it out at 720 pixels wide and draws it into a PNG under
 * target.
 */
package com.briletor;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would, in Robolectric: the manifest's launcher activity runs its
 * licence check; the texts of what shows are printed and a screenshot is saved to
 * target/screenshot.png. Run: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		Robolectric.buildActivity(Measure.class).setup();
		TestSupport.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog.getWindow().getDecorView();
		print(view);
		// The width is fixed at 720 and the height is left unspecified, so the dialog takes its
		// natural height. layout must follow measure, or getWidth and getHeight stay zero and
		// createBitmap fails.
		view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}

	private static void print(View view) {
		// Only texts that are shown and non-empty are printed. Hidden views and empty labels are
		// skipped, but their children are still visited.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("[shown] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
