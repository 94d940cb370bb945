/*
 * Tests the intro pager: the heading, message and four page indicators follow the selected page,
 * and "Get Started" opens LogInActivity and finishes. A user who is already signed in is sent
 * straight to MainActivity. imageOf identifies an indicator's image by the resource its drawable
 * was created from.
 */
package com.tormevia.whistle.activities;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevia.whistle.AppTest;
import com.tormevia.whistle.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class IntroActivityTest extends AppTest {

	private static int imageOf(IntroActivity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void slidesFollowThePagerAndGetStartedOpensLogin() {
		IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
		TextView heading = (TextView) activity.findViewById(R.id.tvMessageHeading);
		assertEquals("Your SOS App", heading.getText().toString());
		// The first page selects indicator1.
		assertEquals(R.drawable.pager_indicator_selected, imageOf(activity, R.id.indicator1));

		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
		// Running the looper lets the page-change handling update the texts and indicators. Item 2
		// is the third page, so indicator3 is selected.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Emergency Contacts", heading.getText().toString());
		assertEquals("All your emergency contacts are informed of your live location.",
				((TextView) activity.findViewById(R.id.tvMessage)).getText().toString());
		// The earlier indicator goes back to unselected when another page is chosen.
		assertEquals(R.drawable.pager_indicator_unselected, imageOf(activity, R.id.indicator1));
		assertEquals(R.drawable.pager_indicator_selected, imageOf(activity, R.id.indicator3));

		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
		// Item 3 is the fourth and last page.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Get Rescued", heading.getText().toString());
		assertEquals(R.drawable.pager_indicator_selected, imageOf(activity, R.id.indicator4));

		((Button) activity.findViewById(R.id.btnStart)).performClick();
		// The start button opens LogInActivity and finishes the intro, so Back cannot return to
		// it.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LogInActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(true, activity.isFinishing());
	}

	@Test
	public void signedInUserGoesStraightToTheMainScreen() throws Exception {
		String phone = newPhone();
		// signIn creates a verified user and logs in through Parse before the intro starts.
		signIn("Asha", phone);
		IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(true, activity.isFinishing());
	}
}
