/*
 * Tests the rating flow of InternReviewActivity. answer clicks one button of the latest alert
 * dialog, runs the main looper, and returns whatever dialog is latest then, which may be a new
 * one. Five stars lead to the store and, on return, a thank-you toast and finish. Fewer stars lead
 * to a toast and the rating dialog again.
 */
package com.tormevia.whistle.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.RatingBar;

import com.tormevia.whistle.AppTest;
import com.tormevia.whistle.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InternReviewActivityTest extends AppTest {

	private static AlertDialog answer(int button) {
		// getButton needs the dialog to be showing; otherwise it has no buttons to click.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void fiveStarsOpenTheStoreAndThankOnReturn() {
		ActivityController<InternReviewActivity> controller = Robolectric.buildActivity(InternReviewActivity.class).setup();
		// The first positive answer opens the rating dialog, preset to 5 stars.
		AlertDialog rating = answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(5, ((RatingBar) rating.findViewById(R.id.ratingBar)).getRating(), 0);
		// Confirming 5 stars starts an activity on the store link for the app's package.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.tormevia.whistle",
				shadowOf(controller.get()).getNextStartedActivity().getDataString());

		// Coming back from the store runs restart, start and resume; that path shows the thank-you
		// toast and finishes the activity.
		controller.pause().stop().restart().start().resume();
		assertEquals("Thankyou For Rating The App", ShadowToast.getTextOfLatestToast());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void fewerStarsAskAgain() {
		InternReviewActivity activity = Robolectric.buildActivity(InternReviewActivity.class).setup().get();
		AlertDialog rating = answer(DialogInterface.BUTTON_POSITIVE);
		((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(3);
		// Confirming 3 stars shows a toast naming the rating as a float and opens a new rating
		// dialog.
		AlertDialog again = answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Only 3.0 stars ?", ShadowToast.getTextOfLatestToast());
		// A different instance that is showing proves the dialog was built again, not kept.
		assertTrue(again != rating && again.isShowing());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
}
