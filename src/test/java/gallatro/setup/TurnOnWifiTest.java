/*
 * Tests step 1 on its own: one start with Wi-Fi off and one with an unknown Wi-Fi state. The first
 * test hands the shadow a scan list only after the scanning status shows, so each awaited status
 * is seen in order. The second needs no scan, because the wizard is expected to stop at step 1.
 */
package gallatro.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.Button;

import java.util.ArrayList;

import org.junit.Test;

/** Step 1 turns Wi-Fi on and waits for a scan list. */
public class TurnOnWifiTest extends WizardTest {
	@Test
	public void wifiOffIsTurnedOnUntilTheScanListIsThere() {
		wifiManager().setWifiEnabled(false);
		start(new Intent());
		waitFor("scanning", () -> status(R.id.step1).equals(activity.getString(R.string.wifi_scanning)));
		assertTrue(wifiManager().isWifiEnabled());
		// An empty list is enough: the step only needs scan results to exist, and the device list
		// is still expected to show.
		wifi().setScanResults(new ArrayList<ScanResult>());
		waitFor("network list", () -> status(R.id.step1).equals(activity.getString(R.string.wifi_enabled_network_list_available)));
		waitFor("device list", () -> shown(R.id.select_wifi));
		assertFalse(shown(R.id.main));
	}

	@Test
	public void unknownWifiStateFailsStepOne() {
		wifi().setWifiState(WifiManager.WIFI_STATE_UNKNOWN);
		start(new Intent());
		waitFor("wizard end", this::wizardEnded);
		assertEquals(activity.getString(R.string.wifi_unknown), status(R.id.step1));
		assertFalse(shown(R.id.step2));
		assertEquals(activity.getString(R.string.close), ((Button) activity.findViewById(R.id.global_exit)).getText().toString());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
	}
}
