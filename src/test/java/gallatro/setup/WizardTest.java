package gallatro.setup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** Drives NetworkSelector from its start; plays the phone's radio through ShadowWifiManager. */
@RunWith(RobolectricTestRunner.class)
public abstract class WizardTest {
	protected NetworkSelector activity;
	/** When set, the radio joins each network that the app enables. */
	protected boolean radioJoins=true;

	protected WifiManager wifiManager() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	protected ShadowWifiManager wifi() {
		return shadowOf(wifiManager());
	}

	protected NetworkSelector start(Intent intent) {
		activity=Robolectric.buildActivity(NetworkSelector.class, intent).setup().get();
		return activity;
	}

	/** Runs the main looper and the radio until the condition holds. */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end=System.currentTimeMillis()+30000;
		while(true) {
			shadowOf(Looper.getMainLooper()).idle();
			if(condition.getAsBoolean()) return;
			if(radioJoins) joinEnabledNetwork();
			assertTrue("timed out waiting for "+what, System.currentTimeMillis()<end);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	protected boolean monitoring() {
		return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
	}

	private void joinEnabledNetwork() {
		Pair<Integer, Boolean> enabled=wifi().getLastEnabledNetwork();
		if(enabled!=null && wifiManager().getConnectionInfo().getNetworkId()!=enabled.first && monitoring()) {
			supplicant(SupplicantState.COMPLETED, enabled.first);
		}
	}

	/** Sets the connection to the given network and sends the supplicant broadcast. */
	protected void supplicant(SupplicantState state, int networkId) {
		WifiInfo info=ShadowWifiInfo.newInstance();
		ShadowWifiInfo shadow=shadowOf(info);
		shadow.setSupplicantState(state);
		shadow.setNetworkId(networkId);
		shadow.setSSID(wifi().getWifiConfiguration(networkId).SSID);
		if(state==SupplicantState.COMPLETED) {
			try { shadow.setInetAddress(InetAddress.getByAddress(new byte[] {(byte)192, (byte)168, 4, 2})); }
			catch (java.net.UnknownHostException e) { throw new AssertionError(e); }
		}
		wifi().setConnectionInfo(info);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
			.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected String status(int step) {
		return ((TextView) activity.findViewById(step).findViewById(R.id.status)).getText().toString();
	}

	protected boolean shown(int id) {
		return activity.findViewById(id).getVisibility()==View.VISIBLE;
	}

	protected Thread wizard() {
		try {
			Field f=NetworkSelector.class.getDeclaredField("wizard");
			f.setAccessible(true);
			return (Thread) f.get(activity);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected boolean wizardEnded() {
		return !wizard().isAlive();
	}

	@After
	public void stopWizard() throws InterruptedException {
		if(activity==null) return;
		if(!wizardEnded()) activity.findViewById(R.id.global_exit).performClick();
		wizard().join(10000);
		assertTrue("wizard thread still runs", wizardEnded());
	}
}
