/*
 * Drives the wizard from Wi-Fi selection to activation. Each test starts NetworkSelector with the
 * device in range, then works the lists and password prompts through WizardTest's helpers. waitFor
 * polls the step statuses while the shadowed radio completes the joins. Any device page a test
 * needs comes from a DeviceStandIn behind the HTTP proxy that serve sets up, and the tests that
 * use the device field read back the forms the app posted to it.
 */
package gallatro.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import gallatro.stubs.DeviceStandIn;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Join the device, choose the home Wi-Fi, configure and activate the device; without login extras registering is skipped. */
public class DeviceStepsTest extends WizardTest {
	/**
	 * The survey lists HOME_NET first, then two more networks. JUnit makes a new instance for each
	 * test method, so forms posted in one test never show up in another.
	 */
	private final DeviceStandIn device=new DeviceStandIn(
			HOME_NET,
			new String[] {"Office", "11", "WPAPSK/TKIP", "35", "00:11:22:33:44:66"},
			new String[] {"OpenNet", "1", "NONE", "20", "00:11:22:33:44:77"});

	@Test
	public void joinsTheDeviceNetworkWithItsPassword() {
		startWithDeviceInRange(new Intent());
		tap(DEVICE_SSID);
		ListView list=(ListView) activity.findViewById(R.id.wifi_list);
		// Before any password, the list holds just the two scan results that
		// startWithDeviceInRange gave the shadow.
		assertEquals(2, list.getAdapter().getCount());
		// getView with a null convertView builds a fresh row, so the text read is what the adapter
		// would show at that position.
		TextView details=(TextView) list.getAdapter().getView(position(list, DEVICE_SSID), null, list).findViewById(R.id.details);
		assertEquals("[WPA2-PSK-CCMP][ESS]/"+DEVICE_BSSID, details.getText().toString());
		type(activity.getString(R.string.enter_password_for_wifi, DEVICE_SSID), "device-pass");
		// radioJoins is still true here, so waitFor itself broadcasts COMPLETED for the network
		// the app enabled, and the status may then name the device SSID.
		waitFor("joined", () -> status(R.id.step2).startsWith("Connected to") && status(R.id.step2).contains(DEVICE_SSID));
		// Index 0 holds because this is the only network added in the test. SSID and key are
		// stored in quotes, as WifiConfiguration takes ASCII values.
		WifiConfiguration conf=wifiManager().getConfiguredNetworks().get(0);
		assertEquals("\""+DEVICE_SSID+"\"", conf.SSID);
		assertEquals("\"device-pass\"", conf.preSharedKey);
		assertTrue(conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		// The pair's first is the networkId the app enabled last, which must be the one it just
		// saved.
		assertEquals(conf.networkId, (int) wifi().getLastEnabledNetwork().first);
	}

	@Test
	public void aFailedJoinAsksForThePasswordAgain() {
		// With radioJoins off, waitFor never fakes the join, so the test sends each supplicant
		// state itself.
		radioJoins=false;
		startWithDeviceInRange(new Intent());
		joinDevice();
		// The app must be registered for supplicant broadcasts before any is sent, or the state
		// would reach no receiver.
		waitFor("monitor", this::monitoring);
		int id=wifi().getLastEnabledNetwork().first;
		supplicant(SupplicantState.FOUR_WAY_HANDSHAKE, id);
		waitFor("authenticating", () -> status(R.id.step2).startsWith("Authenticating") && monitoring());
		// Going from the handshake to INACTIVE without reaching COMPLETED is what the test expects
		// the app to take as a failed join, asking for the password again.
		supplicant(SupplicantState.INACTIVE, id);
		waitForPrompt(activity.getString(R.string.reenter_password_for_wifi, DEVICE_SSID));
	}

	@Test
	public void configuresTheDeviceForTheHomeWifiAndActivatesIt() throws Exception {
		// Paths outside these two contexts get 404 from the HTTP server itself.
		serve(device, "/wclient.asp", "/goform/");
		startWithDeviceInRange(new Intent());
		// The log is attached before the passwords are typed, because the "passwords differ" text
		// may be replaced at once and status() alone would miss it.
		List<String> step3=statusLog(R.id.step3);
		joinDevice();
		tap("HomeNet");
		ListView list=(ListView) activity.findViewById(R.id.wifi_list);
		// Three rows means the list now shows the device's survey, not the phone's own scan.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(activity.getString(R.string.select_host_wifi), ((TextView) activity.findViewById(R.id.selector_header)).getText().toString());
		type(activity.getString(R.string.enter_password_for_wifi, "HomeNet"), "home pass&1");
		// The repeat does not match, so the test expects step 3 to report it and the prompts to
		// come back; chooseHome then answers them with equal passwords.
		type(activity.getString(R.string.repeat_password_for_wifi, "HomeNet"), "home pass&2");
		waitFor("passwords differ", () -> step3.contains(activity.getString(R.string.passwords_are_different)));
		chooseHome("home pass&1", "home pass&1");
		waitFor("activated", () -> status(R.id.step7).equals(activity.getString(R.string.gallatro_interaction_activated)));
		assertEquals(activity.getString(R.string.device_configured, "HomeNet"), status(R.id.step3));
		// The posted form must carry HOME_NET's survey values, with "WPA2PSK/AES" split into mode
		// and encryption. The password comes back unchanged after URL decoding, so its space and &
		// survived the form encoding.
		Map<String, String> apcli=device.received("/goform/formWirelessApcli");
		assertEquals("HomeNet", apcli.get("apcli_ssid"));
		assertEquals("6", apcli.get("apcli_channel"));
		assertEquals("00:11:22:33:44:55", apcli.get("apcli_bssid"));
		assertEquals("WPA2PSK", apcli.get("apcli_mode"));
		assertEquals("AES", apcli.get("apcli_enc"));
		assertEquals("home pass&1", apcli.get("apcli_wpapsk"));
		assertEquals("1", device.received("/goform/setSocket_s").get("activates"));
		// No login extras were given, so step 5 is expected to be skipped, with registerCode 10
		// and RESULT_OK at the end.
		assertEquals(activity.getString(R.string.skipped), status(R.id.step5));
		waitFor("wizard end", this::wizardEnded);
		assertEquals(10, resultRegisterCode());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void aDeviceThatDoesNotAnswerFailsStepThree() throws Exception {
		// The survey page is not served and its request gets 404. Formatting failed_get_networks
		// with an empty detail gives the prefix alone, so any error detail passes.
		serve(device, "/goform/");
		startWithDeviceInRange(new Intent());
		joinDevice();
		waitFor("wizard end", this::wizardEnded);
		assertTrue(status(R.id.step3).startsWith(activity.getString(R.string.failed_get_networks, "")));
	}

	@Test
	public void aSurveyPageThatCannotBeParsedIsReported() throws Exception {
		// A 200 answer with length -1 has no body, so there is nothing to parse, and the
		// parsing-error text must appear as the failure's detail.
		serve(exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); }, "/wclient.asp");
		startWithDeviceInRange(new Intent());
		joinDevice();
		waitFor("wizard end", this::wizardEnded);
		assertEquals(activity.getString(R.string.failed_get_networks, activity.getString(R.string.respond_parsing_error)), status(R.id.step3));
	}
}
