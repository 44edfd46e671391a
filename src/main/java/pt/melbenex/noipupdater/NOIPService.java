/*
 * Runs a background loop that keeps a host name's dynamic DNS record pointing at the device's
 * current public IP address. Each pass reads host, user, encrypted password and an on/off switch
 * from default shared preferences, decrypts the password with MCrypt, and picks a connected
 * network type. It then fetches the public IP from a check-IP URL and compares it with the host's
 * resolved address, sending an authenticated update request only when they differ. Every pass
 * broadcasts the outcome and stores it under the result preference, then either returns or sleeps
 * for an interval chosen from that outcome before looping.
 */
package pt.melbenex.noipupdater;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * As an IntentService, onHandleIntent runs on one worker thread, so this loop holds that thread
 * and any intents queued meanwhile wait until it returns.
 */
public class NOIPService extends IntentService {

	// Constant strings for preferences
	public static final String HOST = "host";
	public static final String USER = "user";
	public static final String PASSWORD = "password";
	public static final String RESULT = "result";
	public static final String SWITCH = "switch";
	/**
	 * Default for missing preferences and the IP extra sent when a result carries no address.
	 */
	public static final String NULL_STRING = "";

	// Preference variables
	public String host;
	public String user;
	public String password;
	public String result;
	public Boolean onswitch;

	// Broadcast variables
	public static final String PARAM_OUT_RESULT = "oresult";
	public static final String PARAM_OUT_IP = "oip";
	public static final String PARAM_OUT_HOST = "ohost";
	public static final String PARAM_OUT_NETWORK = "onetwork";

	// NO-IP constants
	public static final String GOOD = "good";
	public static final String NOHOST = "nohost";
	public static final String NOCHG = "nochg";
	public static final String BADAUTH = "badauth";
	public static final String BADAGENT = "badagent";
	public static final String ABUSE = "abuse";
	public static final String NINEONEONE = "911";
	public static final String DONATOR = "!donator";

	// Error constants
	public static final String EMPTY = "empty";
	public static final String OFF = "off";
	public static final String NETWORK_OFFLINE = "OFFLINE";
	public static final String NETWORK_MOBILE = "MOBILE";
	public static final String NETWORK_WIFI = "WIFI";
	public static final String NETWORK_WIMAX = "WIMAX";
	/**
	 * Successful no-change passes produce "done <ip>"; the broadcast step splits off the address.
	 */
	public static final String DONE = "done";
	public static final String SERVICE_ERROR = "service_error";
	public static final String SERVER_EXCEPTION = "service_exception";

	/**
	 * Created when the service is constructed, so it posts to that thread's looper; the toast
	 * below is shown through it rather than from the worker thread.
	 */
	public Handler handler = new Handler();

	public Boolean network = false;

	public NOIPService() {
		super("NOIPService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		MCrypt mcrypt = new MCrypt();

		// Preferences are read again on every pass, so changes made while the loop sleeps take
		// effect on the next pass.
		while (true) {
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());

			// get preferences
			host = sharedPref.getString(HOST, NULL_STRING);
			user = sharedPref.getString(USER, NULL_STRING);

			String encPassword = sharedPref.getString(PASSWORD, NULL_STRING);
			password = encPassword;

			// decrypt password
			if (!encPassword.isEmpty()) {
				try {
					password = new String(mcrypt.decrypt(encPassword), "UTF-8");
				} catch (Exception e) {
					// A password that fails to decrypt stays as stored and the pass goes on. The
					// update then fails as a server exception, and the next pass waits as after any
					// error.
				}
			}

			// get service status
			onswitch = sharedPref.getBoolean(SWITCH, false);

			// get network status
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// Reset each pass; Wi-Fi is checked first, then mobile, then WiMAX, and the first one
			// that is available and connected or connecting wins.
			network = false;
			String typeName = NETWORK_OFFLINE;
			NetworkInfo networkInfo = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (networkInfo != null && networkInfo.isAvailable()
					&& networkInfo.isConnectedOrConnecting()) {
				network = true;
				typeName = NETWORK_WIFI;
			} else {
				networkInfo = connManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (networkInfo != null && networkInfo.isAvailable()
						&& networkInfo.isConnectedOrConnecting()) {
					network = true;
					typeName = NETWORK_MOBILE;
				} else {
					networkInfo = connManager
							.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
					if (networkInfo != null && networkInfo.isAvailable()
							&& networkInfo.isConnectedOrConnecting()) {
						network = true;
						typeName = NETWORK_WIMAX;
					}
				}
			}

			result = SERVICE_ERROR;

			// EMPTY only when all three are blank; if any one is set the pass goes on.
			if (host.isEmpty() && user.isEmpty() && password.isEmpty()) {

				// If no value entered
				result = EMPTY;

			} else {
				// We have data, are we connected?
				if (!network) {

					// If offline
					result = NETWORK_OFFLINE;

				} else {

					// We are connected, what is our Wishes
					if (onswitch) {
						HttpClient client = new DefaultHttpClient();
						try {
							// 10 seconds timeout
							HttpConnectionParams.setConnectionTimeout(
									client.getParams(), 10000);
							// The system property noip.checkip can replace the default URL; its
							// response body is taken as the bare IP text.
							HttpGet request = new HttpGet(
									System.getProperty("noip.checkip",
											"http://checkip.amazonaws.com/"));

							request.setHeader("User-Agent",
									"updater.example updater info@updater.example");
							request.setHeader("Accept", "text/html");
							HttpResponse response = client.execute(request);
							result = httpResponseString(response);

							if (!result.equalsIgnoreCase(SERVER_EXCEPTION)) {

								// A DNS lookup failure throws and ends up as SERVER_EXCEPTION
								// through the catch below.
								InetAddress hostAddress = InetAddress.getByName(host);
								String decryptedPassword = new String(
										mcrypt.decrypt(encPassword), "UTF-8");

								if (result.equalsIgnoreCase(hostAddress.getHostAddress())) {

									result = DONE + " " + result;
								} else {
									request = new HttpGet(
											System.getProperty("noip.update",
													"https://dynupdate.no-ip.com/nic/update")
													+ "?hostname="
													+ URLEncoder.encode(host, "UTF-8")
													+ "&myip="
													+ URLEncoder.encode(result, "UTF-8"));
									// Basic authentication sends "user:password" in Base64;
									// NO_WRAP keeps the header value on one line.
									String credentials = Base64.encodeToString(
											(user + ":" + decryptedPassword).getBytes(),
											Base64.NO_WRAP);
									request.addHeader("Authorization", "Basic "
											+ credentials);
									request.setHeader("User-Agent",
											"updater.example updater info@updater.example");
									request.setHeader("Host",
											"dynupdate.no-ip.com");
									response = client.execute(request);
									result = httpResponseString(response);

								}
							}

						} catch (Exception e) {
							result = SERVER_EXCEPTION;
						} finally {
							// Runs on success and on exception, so connections are released either
							// way.
							client.getConnectionManager().shutdown();
						}
					} else {
						result = OFF;
					}
				}
			}

			// Prepare broadcast

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("org.example.intent.action.UPDATE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			if (result.split(" ").length == 2) {

				broadcastIntent.putExtra(PARAM_OUT_IP, result.split(" ")[1]);
				result = result.split(" ")[0];
				broadcastIntent.putExtra(PARAM_OUT_RESULT, result);

			} else {

				broadcastIntent.putExtra(PARAM_OUT_RESULT, result);
				broadcastIntent.putExtra(PARAM_OUT_IP, NULL_STRING);

			}
			broadcastIntent.putExtra(PARAM_OUT_NETWORK, typeName);
			broadcastIntent.putExtra(PARAM_OUT_HOST, host);
			sendBroadcast(broadcastIntent);

			/*
			 * Recalculate the next wake up time/update interval depending on
			 * result
			 */

			Long wake_up_in = 5000L;

			// Read before the new result is written, so the toast fires only on a change into
			// DONE, not on every DONE pass.
			String old_status = sharedPref.getString(RESULT, NULL_STRING);

			if (!old_status.contains(DONE) && result.contains(DONE)) {
				
				// If result is done and it was not so before
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								getApplicationContext(),
								"NO-IP: " + host + " is now updated",
								Toast.LENGTH_SHORT).show();
					}
				});
			}

			// Store result again
			SharedPreferences.Editor ed = sharedPref.edit();

			ed.putString(RESULT, result);

			// commit writes synchronously, which is acceptable here because this runs on the
			// worker thread.
			ed.commit();

			// stop on results that need user action or when the service is off
			if (result.equals(EMPTY) || result.equals(NOHOST)
					|| result.equals(BADAUTH) || result.equals(ABUSE)
					|| !onswitch) {
				// Returning ends this handling; the loop only runs again when another intent
				// starts the service.
				return;
			}

			// if errors
			if (result.contains(SERVICE_ERROR)
					|| result.contains(SERVER_EXCEPTION)) {
				// wake in 10 seconds
				wake_up_in = 10000L;
			} else {
				// if 911 sleep more than if there are changes
				if (result.equals(NINEONEONE)) {
					// A 911 reply waits ten minutes.
					wake_up_in = 600000L;
				} else {
					// if everything is fine sleep 5 Mins
					if (result.equals(DONE)) {
						// Exact match works because the address was split off earlier; "done"
						// waits five minutes, while replies such as "good" or "nochg" fall to one
						// minute.
						wake_up_in = 300000L;
					} else {
						// DEFAULT, a minute
						wake_up_in = 60000L;
					}
				}
			}

			try {
				// sleeping
				Thread.sleep(wake_up_in);
			} catch (InterruptedException e) {
				// An interrupted sleep is only logged and the loop starts its next pass at once.
				e.printStackTrace();
			}
		}
	}

	/*
	 * Returns String from a HttpReponse Object
	 */

	public static String httpResponseString(HttpResponse response)
			throws IllegalStateException, IOException {
		String responseString = null;
		if (response != null) {
			responseString = getStringFromInputStream(response.getEntity()
					.getContent());
		}

		// Only one leading space is removed from the body.
		if (responseString.startsWith(" ")) {
			responseString = responseString.substring(1);
		}

		return responseString;
	}
	/*
	 * Returns String from a InputStream Object
	 */

	private static String getStringFromInputStream(InputStream is) {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		String line;

		try {
			br = new BufferedReader(new InputStreamReader(is));
			// readLine drops line breaks, so a body of several lines is joined with nothing
			// between them and a trailing newline disappears.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			// On a read error the text gathered so far is still returned.
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

}
