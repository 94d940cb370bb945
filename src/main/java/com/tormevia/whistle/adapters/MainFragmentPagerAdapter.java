package com.tormevia.whistle.adapters;

import android.app.ActionBar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.tormevia.whistle.fragments.EmergencyFragment;
import com.tormevia.whistle.fragments.HomeFragment;
import com.tormevia.whistle.fragments.ManageDevicesFragment;
import com.tormevia.whistle.fragments.ProfileSettingsFragment;

/**
 * The four pages of the main screen, in the order of its tabs: Home, Emergency Contacts, Devices
 * and Profile Settings.
 */
public class MainFragmentPagerAdapter extends FragmentPagerAdapter {

	public MainFragmentPagerAdapter(FragmentManager fm, ActionBar actionBar) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 0:
			return new HomeFragment();
		case 1:
			return new EmergencyFragment();
		case 2:
			return new ManageDevicesFragment();
		default:
			return new ProfileSettingsFragment();
		}
	}

	@Override
	public int getCount() {
		return 4;
	}
}
