package com.velmeno.smartwear.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.velmeno.smartwear.stubs.BandServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The account requests the sign-in screens rest on, posted to the band server stand-in as
 * RequestManager posts them (a JSON body, the password as Utils.encrypt makes it), until the screens
 * compile and these jobs are run through them.
 */
public class AccountRequestsTest {

	// Utils.encrypt("abc123") and Utils.encrypt("password_1"): DES with the app's key, Base64
	private static final String ABC123 = "+N/ISn2gffQ=";
	private static final String PASSWORD_1 = "fH1lVBV5u+5xGFgqeFYZ3A==";

	private BandServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = new BandServer();
		mServer.start();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void registeredPasswordLogsInAndOthersAreRefused() throws Exception {
		assertEquals(100, post("b_checkEmail", "{\"email\":\"ann@mail.com\"}").getInt("code"));
		assertEquals(100, post("b_register_by_email", "{\"email\":\"ann@mail.com\",\"password\":\"" + ABC123 + "\"}").getInt("code"));
		assertEquals("abc123", mServer.getPassword("ann@mail.com"));
		assertEquals(102, post("b_checkEmail", "{\"email\":\"ann@mail.com\"}").getInt("code"));

		JSONObject login = post("b_login_by_email", "{\"email\":\"ann@mail.com\",\"password\":\"" + ABC123 + "\"}");
		assertEquals(100, login.getInt("code"));
		assertEquals(mServer.getUserId("ann@mail.com"), login.getJSONObject("details").getInt("userid"));
		assertEquals(0, login.getJSONObject("details").getInt("logged"));

		assertEquals(120, post("b_login_by_email", "{\"email\":\"ann@mail.com\",\"password\":\"" + PASSWORD_1 + "\"}").getInt("code"));
		assertEquals(120, post("b_login_by_email", "{\"email\":\"bob@mail.com\",\"password\":\"" + ABC123 + "\"}").getInt("code"));
	}

	@Test
	public void resetSetsANewPasswordForAKnownEmailOnly() throws Exception {
		mServer.addAccount("bob@mail.com", "password_1");
		assertEquals(140, post("b_resetpwd_by_email", "{\"email\":\"nobody@mail.com\"}").getInt("code"));
		assertEquals(100, post("b_resetpwd_by_email", "{\"email\":\"bob@mail.com\"}").getInt("code"));

		String password = mServer.getPassword("bob@mail.com");
		assertNotEquals("password_1", password);
		// the user types it into the login screen, which takes Utils.isPwdValid's characters
		assertTrue(password.matches("^[a-zA-Z0-9_-]{6,}$"));
		assertEquals(120, post("b_login_by_email", "{\"email\":\"bob@mail.com\",\"password\":\"" + PASSWORD_1 + "\"}").getInt("code"));
	}

	private JSONObject post(String name, String details) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(mServer.getUrl()).openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("{\"name\":\"" + name + "\",\"details\":" + details + "}").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, connection.getResponseCode());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			in.transferTo(body);
		}
		return new JSONObject(body.toString("UTF-8"));
	}
}
