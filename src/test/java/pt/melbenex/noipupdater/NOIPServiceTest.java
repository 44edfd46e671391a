/*
 * Tests NOIPService under Robolectric against a loopback HTTP server from stubs.NoIpServer. GET /
 * on that server answers the caller's own address, and /nic/update checks Basic credentials and
 * the account's hosts. setUp starts that server on a free port and points the noip.checkip and
 * noip.update properties at it. Each test writes preferences through settings, then runs one pass
 * with firstPass. It reads the broadcast that pass sent and, where relevant, the addresses the
 * server recorded.
 */
package pt.melbenex.noipupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.NoIpServer;

@RunWith(RobolectricTestRunner.class)
public class NOIPServiceTest {

	/**
	 * Filled by the receiver on the main looper. It is cleared at the start of each pass, so index
	 * 0 is that pass's first broadcast.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private Application app;
	private SharedPreferences prefs;
	private NOIPService service;
	private NoIpServer stub;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		IntentFilter filter = new IntentFilter("org.example.intent.action.UPDATE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		service = Robolectric.setupService(NOIPService.class);
		// Port 0 lets the system pick a free port. The single account has user "user", password
		// "secret" and the hosts localhost and 127.0.0.2.
		stub = new NoIpServer(0, "user:secret:localhost,127.0.0.2");
		String server = "http://127.0.0.1:" + stub.server.getAddress().getPort();
		System.setProperty("noip.checkip", server + "/");
		System.setProperty("noip.update", server + "/nic/update");
	}

	@After
	public void tearDown() {
		// Frees the port before the next test starts a new server.
		stub.server.stop(0);
	}

	private void settings(String host, String user, String password, boolean on)
			throws Exception {
		// An empty password is stored as "" rather than encrypted, so the empty-settings case
		// really has nothing stored.
		prefs.edit().putString(NOIPService.HOST, host)
				.putString(NOIPService.USER, user)
				.putString(NOIPService.PASSWORD,
						password.isEmpty() ? "" : new MCrypt().encrypt(password))
				.putBoolean(NOIPService.SWITCH, on).commit();
	}

	/*
	 * Runs the service on its own thread, as IntentService does, until its first pass is stored,
	 * then ends it as a user would, by the switch, waking its sleep. Checks whether it had
	 * returned by itself and that the first pass's broadcast result is the stored one.
	 */
	private Intent firstPass(boolean returns) throws Exception {
		broadcasts.clear();
		// Removing the old result lets the wait below stop only on a result this pass wrote.
		prefs.edit().remove(NOIPService.RESULT).commit();
		Thread worker = new Thread(() -> service.onHandleIntent(null));
		worker.start();
		// Polls every 20 ms for at most 500 tries, about ten seconds, before going on regardless.
		for (int i = 0; i < 500 && !prefs.contains(NOIPService.RESULT); i++) {
			Thread.sleep(20);
		}
		String stored = prefs.getString(NOIPService.RESULT, null);
		// A one-second grace period decides whether the worker ended by itself; a worker still
		// alive after it counts as continuing.
		worker.join(1000);
		boolean returned = !worker.isAlive();
		prefs.edit().putBoolean(NOIPService.SWITCH, false).commit();
		worker.interrupt();
		worker.join(10000);
		// Broadcasts are queued on the main looper; idling delivers them into broadcasts before
		// index 0 is read, which throws if none came.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(returns, returned);
		Intent broadcast = broadcasts.get(0);
		assertEquals(broadcast.getStringExtra(NOIPService.PARAM_OUT_RESULT), stored);
		return broadcast;
	}

	@Test
	public void stopsBeforeAskingOnEmptySettingsSwitchOffOrNoNetwork() throws Exception {
		settings("", "", "", true);
		assertEquals(NOIPService.EMPTY,
				firstPass(true).getStringExtra(NOIPService.PARAM_OUT_RESULT));

		settings("localhost", "user", "secret", false);
		assertEquals(NOIPService.OFF,
				firstPass(true).getStringExtra(NOIPService.PARAM_OUT_RESULT));

		ConnectivityManager connectivity = (ConnectivityManager) app
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no info for wifi, mobile and wimax, the service sees no network.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIMAX, null);
		Intent offline = firstPass(true);
		assertEquals(NOIPService.NETWORK_OFFLINE,
				offline.getStringExtra(NOIPService.PARAM_OUT_RESULT));
		assertEquals(NOIPService.NETWORK_OFFLINE,
				offline.getStringExtra(NOIPService.PARAM_OUT_NETWORK));
	}

	@Test
	public void hostAtThePublicAddressIsDoneWithoutAnUpdate() throws Exception {
		settings("localhost", "user", "secret", true);
		Intent done = firstPass(false);
		assertEquals(NOIPService.DONE, done.getStringExtra(NOIPService.PARAM_OUT_RESULT));
		assertEquals("127.0.0.1", done.getStringExtra(NOIPService.PARAM_OUT_IP));
		assertEquals("NO-IP: localhost is now updated", ShadowToast.getTextOfLatestToast());
		assertNull(stub.addresses.get("localhost"));
	}

	@Test
	public void hostElsewhereIsUpdatedWithTheAccount() throws Exception {
		settings("127.0.0.2", "user", "secret", true);
		Intent good = firstPass(false);
		assertEquals(NOIPService.GOOD, good.getStringExtra(NOIPService.PARAM_OUT_RESULT));
		assertEquals("127.0.0.1", good.getStringExtra(NOIPService.PARAM_OUT_IP));
		assertEquals("127.0.0.1", stub.addresses.get("127.0.0.2"));
	}

	@Test
	public void wrongPasswordOrForeignHostEndsTheService() throws Exception {
		settings("127.0.0.2", "user", "wrong", true);
		assertEquals(NOIPService.BADAUTH,
				firstPass(true).getStringExtra(NOIPService.PARAM_OUT_RESULT));

		settings("127.0.0.3", "user", "secret", true);
		assertEquals(NOIPService.NOHOST,
				firstPass(true).getStringExtra(NOIPService.PARAM_OUT_RESULT));
	}

	@Test
	public void storedPasswordThatFailsToDecryptIsReportedAsAnError() throws Exception {
		settings("127.0.0.2", "user", "", true);
		// "s3cr3t" is not hex, so decryption throws. The pass reports SERVER_EXCEPTION and keeps
		// running, and nothing is recorded for the host.
		prefs.edit().putString(NOIPService.PASSWORD, "s3cr3t").commit();
		assertEquals(NOIPService.SERVER_EXCEPTION,
				firstPass(false).getStringExtra(NOIPService.PARAM_OUT_RESULT));
		assertNull(stub.addresses.get("127.0.0.2"));
	}
}
