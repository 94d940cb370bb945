/*
 * Sets up the login screen with a light blue action bar and no home icon. It gathers the names of
 * all device accounts into emailSet, then adds LogInFragmentMain to FrameLayout1. When the sign-up
 * fragment calls showLoginPage, the sign-in fragment replaces whatever is in that container.
 */
package com.tormevia.whistle.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.tormevia.whistle.R;
import com.tormevia.whistle.fragments.IntroFragmentReg;
import com.tormevia.whistle.fragments.IntroFragmentTwo;
import com.tormevia.whistle.fragments.LogInFragmentMain;

import java.util.HashSet;

/**
 * Hosts the login fragment and collects the device account names
 * 
 */
public class LogInActivity extends FragmentActivity implements IntroFragmentReg.IntroScreenSlideCallback {

	ActionBar actionBar;
	/**
	 * Filled once in onCreate; as a set it holds each account name only once, even when several
	 * accounts share it.
	 */
	public HashSet<String> emailSet;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_login);
		actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.blueLight)));
		actionBar.setDisplayShowHomeEnabled(false);

		// get emails
		AccountManager accm = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
		Account[] accs = accm.getAccounts();
		this.emailSet = new HashSet<String>();
		for (Account ac : accs) {
			this.emailSet.add(ac.name);
		}
		FragmentManager fman = getSupportFragmentManager();
		FragmentTransaction ftrans = fman.beginTransaction();
		LogInFragmentMain frag1 = new LogInFragmentMain();
		// Added under the tag "LogInFragmentOne" so it can be found by that tag later.
		ftrans.add(R.id.FrameLayout1, frag1, "LogInFragmentOne");
		ftrans.commit();
		
	}
	
	// After a sign-up, show the sign-in page in place of the sign-up page
	@Override
	public void showLoginPage() {
		// The replace is not added to the back stack, so pressing back leaves the activity rather
		// than returning to the sign-up page.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.FrameLayout1, new IntroFragmentTwo(), "LogInFragmentSignIn").commit();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Portrait is requested again after every configuration change.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

}
