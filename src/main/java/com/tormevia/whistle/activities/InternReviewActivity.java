/*
 * Runs a short dialog flow that asks about the internship and then asks for an app rating. "NO"
 * shows a toast and closes the screen, while "YES" opens the rating dialog. Rating 4 or more opens
 * the store page and sets isAppRated, so onResume shows a thank-you and closes the screen when the
 * user comes back. A lower rating shows a toast and reopens the same dialog, and Cancel closes the
 * screen.
 */
package com.tormevia.whistle.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevia.whistle.R;

public class InternReviewActivity extends ActionBarActivity {

	private TextView yesButton;
	private TextView noButton;
	private String TAG = "SdkCheckActivity";
	private boolean isAppRated = false;
	/**
	 * Starts at 5 to match the rating bar's initial value, so pressing Review without touching the
	 * bar counts as 5 stars.
	 */
	private float mRating = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intern_review);

		getSupportActionBar().setTitle("  " + "WhistleSOS");
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_launcher_white);

		AlertDialog.Builder builderAlert = new AlertDialog.Builder(new ContextThemeWrapper(
				InternReviewActivity.this, R.style.lightAlertDialogTheme));
		builderAlert.setTitle("").setMessage("Applying for the Internship?");
		builderAlert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int id) {

				dialog.dismiss();
				showRatingDialog();

			}
		});
		builderAlert.setNegativeButton("NO", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Toast.makeText(InternReviewActivity.this, "Your Phone Is Not Supported", Toast.LENGTH_SHORT).show();
				finish();

			}
		});

		AlertDialog dialog = builderAlert.create();
		dialog.show();

	}

	private void showRatingDialog() {

		// Reset on every display, because the dialog is built again after each low rating.
		mRating = 5;

		View mView = getLayoutInflater().inflate(R.layout.dialog_rating, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(InternReviewActivity.this,
				R.style.lightAlertDialogTheme));
		builder.setTitle("App Review");
		builder.setView(mView);

		final RatingBar rb = (RatingBar) mView.findViewById(R.id.ratingBar);
		rb.setRating(5);
		rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				mRating = rating;
				Log.i(TAG, "Rating: " + rating);
			}
		});
		builder.setPositiveButton("Review", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The threshold is 4: a 3.5-star rating shows "Only 3.5 stars ?" and brings the
				// dialog back, and 4 or more opens the store page.
				if (mRating >= 4) {
					dialog.dismiss();
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setData(Uri.parse("market://details?id=com.tormevia.whistle"));
					startActivity(marketIntent);
					isAppRated = true;
				} else {
					dialog.dismiss();
					Toast.makeText(InternReviewActivity.this, "Only " + mRating + " stars ?", Toast.LENGTH_SHORT).show();
					showRatingDialog();
				}

			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				finish();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs on first start, when the flag is still false; only a return after the
		// store page was opened closes the screen.
		if (isAppRated) {
			Toast.makeText(this, "Thankyou For Rating The App", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

}
