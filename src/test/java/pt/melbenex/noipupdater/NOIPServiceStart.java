/*
 * Unlike NOIPServiceTest, it sets no noip.checkip or noip.update property and starts no local
 * server. The settings are committed before the service is created. The receiver is registered
 * before the first command, and the test never returns because its loop has no exit.
 */
package pt.melbenex.noipupdater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/*
 * The start: runs NOIPService as Android would, with the settings taken from the system
 * properties host, user and password and the switch on, printing each broadcast and toast, until
 * stopped. mvn -q test -Dtest=NOIPServiceStart -Dhost=... (see README)
 */
@RunWith(RobolectricTestRunner.class)
public class NOIPServiceStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Missing properties fall back to empty strings. Even an empty password is encrypted here,
		// while NOIPServiceTest stores an empty one as plain "". commit writes synchronously, so
		// the values are in place before the service starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(NOIPService.HOST, System.getProperty("host", ""))
				.putString(NOIPService.USER, System.getProperty("user", ""))
				.putString(NOIPService.PASSWORD,
						new MCrypt().encrypt(System.getProperty("password", "")))
				.putBoolean(NOIPService.SWITCH, true).commit();

		// Same action and category as NOIPServiceTest listens on. The receiver is not exported, so
		// only broadcasts sent from inside the app arrive.
		IntentFilter filter = new IntentFilter("org.example.intent.action.UPDATE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println("result " + intent.getStringExtra(NOIPService.PARAM_OUT_RESULT)
						+ ", ip " + intent.getStringExtra(NOIPService.PARAM_OUT_IP)
						+ ", network " + intent.getStringExtra(NOIPService.PARAM_OUT_NETWORK)
						+ ", host " + intent.getStringExtra(NOIPService.PARAM_OUT_HOST));
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);

		NOIPService service = Robolectric.setupService(NOIPService.class);
		// setupService only creates the service, so the start command is delivered by hand, with
		// no flags and start id 1.
		service.onStartCommand(new Intent(app, NOIPService.class), 0, 1);

		int toasts = 0;
		while (true) {
			// Robolectric runs queued main-looper work only when idled; without this no broadcast
			// or toast would reach the output.
			shadowOf(Looper.getMainLooper()).idle();
			// shownToastCount only grows, and toasts counts those already printed, so each pass
			// prints at most one new toast, always the latest text.
			if (ShadowToast.shownToastCount() > toasts) {
				toasts++;
				System.out.println("toast " + ShadowToast.getTextOfLatestToast());
			}
			Thread.sleep(100);
		}
	}
}
