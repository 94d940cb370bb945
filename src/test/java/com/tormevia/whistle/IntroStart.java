/*
 * Builds IntroActivity through its whole start-up, draws its window into a bitmap, and writes that
 * bitmap to target/intro.png. It then walks the view tree and prints every visible non-empty text.
 * NATIVE graphics mode is needed because the bitmap gets real pixels only in that mode.
 */
package com.tormevia.whistle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormevia.whistle.activities.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: IntroActivity, the launcher, built in its host as Android would build it. Saves
 * a screenshot to target/intro.png and prints the texts on screen. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IntroStart {

	@Test
	public void start() throws Exception {
		// setup() runs create, start and resume; the idle then runs tasks posted to the main
		// looper, so the layout has settled before drawing.
		IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView().getRootView();
		// The qualifiers give a 360x640 dp screen at xhdpi, which is twice the base density, so
		// 720x1280 px. The bitmap takes whatever size the decor view was laid out to.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist; otherwise FileOutputStream throws
		// FileNotFoundException.
		try (FileOutputStream out = new FileOutputStream("target/intro.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/intro.png");
		printTexts(root);
	}

	/**
	 * Walks depth-first, and a view that is INVISIBLE or GONE cuts off its whole subtree. Texts
	 * therefore print in layout order, parent before children.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
