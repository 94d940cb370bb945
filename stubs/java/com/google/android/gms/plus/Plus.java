// Stand-in for Google Play services' Plus: the account and profile of a GoogleApiClient signed in as a device account.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

	public static final Api API = new Api();
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final Account AccountApi = new Account();
	public static final People PeopleApi = new People();

	public static final class Account {
		public String getAccountName(GoogleApiClient client) {
			return client.getAccountName();
		}

		// connect() always picks the device's first account, so there is no stored default to clear.
		public void clearDefaultAccount(GoogleApiClient client) {
		}

		public void revokeAccessAndDisconnect(GoogleApiClient client) {
			client.disconnect();
		}
	}

	public static final class People {
		/** The signed-in account as a Person named by the part before '@', or null when not connected. */
		public Person getCurrentPerson(GoogleApiClient client) {
			String name = client.getAccountName();
			if (name == null) {
				return null;
			}
			int at = name.indexOf('@');
			return new Person(at < 0 ? name : name.substring(0, at));
		}
	}
}
