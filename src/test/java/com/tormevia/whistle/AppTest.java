package com.tormevia.whistle;

import android.database.DataSetObserver;
import android.os.Looper;
import android.widget.ListView;

import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: Robolectric as the host, the local backends of stubs/start as the
 * servers. Test data is set up and read back through the Parse REST API with the master key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = TestApplication.class)
public abstract class AppTest {

	static final String PARSE = "http://localhost:1337/parse/";
	static final File STUBS = new File("stubs");

	@After
	public void resetParse() {
		ParseTestReset.reset();
	}

	/** Runs the main looper until the condition holds, failing after 15 s. */
	public static void idleUntil(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static boolean holds(Callable<Boolean> condition) {
		try {
			return condition.call();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String newPhone() {
		return String.valueOf(5000000000L + new Random().nextInt(999999999));
	}

	/** A REST call with the master key; returns the answer's JSON. */
	public static JSONObject rest(String method, String path, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(PARSE + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("X-Parse-Application-Id", "whistle-local");
		c.setRequestProperty("X-Parse-Master-Key", "whistle-master-key");
		c.setRequestProperty("Content-Type", "application/json");
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	public static List<JSONObject> find(String className, JSONObject where) throws Exception {
		JSONArray results = rest("GET", "classes/" + className + "?where="
				+ URLEncoder.encode(where.toString(), "UTF-8"), null).getJSONArray("results");
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < results.length(); i++)
			list.add(results.getJSONObject(i));
		return list;
	}

	/** Creates a user with a verified email; returns its JSON with objectId and sessionToken. */
	public static JSONObject createUser(String email, String password, String name, String phone) throws Exception {
		JSONObject user = rest("POST", "users", new JSONObject().put("username", email).put("email", email)
				.put("password", password).put("name", name).put("phone", phone));
		rest("PUT", "users/" + user.getString("objectId"), new JSONObject().put("emailVerified", true));
		return user;
	}

	/** Creates a verified user with the email <phone>@example.com and signs in as that user. */
	public static void signIn(String name, String phone) throws Exception {
		createUser(phone + "@example.com", "secret", name, phone);
		ParseUser.logIn(phone + "@example.com", "secret");
	}

	/** Ends the signed-in user's session on the server, as a sign-out on another device would. */
	public static void endSession() throws Exception {
		rest("DELETE", "sessions/" + find("_Session", new JSONObject().put("sessionToken",
				ParseUser.getCurrentUser().getSessionToken())).get(0).getString("objectId"), null);
	}

	/** Binds the list's rows again; returns how many data changes its adapter told of meanwhile. */
	public static int rebindChanges(ListView list) {
		int[] changes = {0};
		DataSetObserver observer = new DataSetObserver() {
			public void onChanged() {
				changes[0]++;
			}
		};
		list.getAdapter().registerDataSetObserver(observer);
		list.invalidateViews();
		shadowOf(Looper.getMainLooper()).idle();
		list.getAdapter().unregisterDataSetObserver(observer);
		return changes[0];
	}

	/** The mails the mail stand-in wrote to this address. */
	public static List<JSONObject> mails(String to) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		File[] files = new File(STUBS, "mail").listFiles();
		if (files != null)
			for (File f : files) {
				JSONObject mail = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				if (to.equals(mail.optString("to")))
					list.add(mail);
			}
		return list;
	}

	/** The pushes the push stand-in recorded whose data holds this text. */
	public static List<JSONObject> pushes(String text) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		File file = new File(STUBS, "pushes.jsonl");
		if (file.exists())
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
				if (line.contains(text))
					list.add(new JSONObject(line));
		return list;
	}
}
