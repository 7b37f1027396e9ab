package gallatro.setup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import gallatro.stubs.DeviceStandIn;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** Drives NetworkSelector from its start; plays the phone's radio through ShadowWifiManager. */
@RunWith(RobolectricTestRunner.class)
public abstract class WizardTest {
	/**
	 * DEVICE_BSSID is lower case with colons, and ServiceAnswerTest expects the same address upper
	 * case with dashes.
	 */
	protected static final String DEVICE_SSID="GallatroDevice", DEVICE_BSSID="aa:bb:cc:0d:0e:0f";
	/** The home network that the device's site survey offers, as DeviceStandIn takes it. */
	protected static final String[] HOME_NET={"HomeNet", "6", "WPA2PSK/AES", "80", "00:11:22:33:44:55"};
	protected NetworkSelector activity;
	/** When set, the radio joins each network that the app enables. */
	protected boolean radioJoins=true;

	/**
	 * The first serve call creates the servers and later calls reuse them, so servers and
	 * properties are set up once per test; stopWizard closes all three.
	 */
	private HttpServer server;
	private HttpsServer secureServer;
	private ServerSocket tunnel;

	/**
	 * Serves paths with a stand-in on 127.0.0.1 over HTTP; device.example reaches it as a proxy.
	 * A TLS server for service.example starts with it, reached through a tunnelling proxy.
	 */
	protected void serve(HttpHandler standIn, String... paths) throws IOException {
		if(server==null) {
			// Port 0 lets the system pick a free port, which becomes http.proxyPort. Every plain
			// HTTP request then reaches this server whatever host it names, and only the path
			// picks the handler.
			server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
			startSecureServer();
		}
		// createContext matches by prefix, so "/goform/" also takes "/goform/formWirelessApcli".
		// Adding the same path twice throws IllegalArgumentException.
		for(String path: paths) server.createContext(path, standIn);
	}

	/** Serves the gallatro service with a stand-in over HTTPS only. */
	protected void serveService(HttpHandler standIn) throws IOException {
		// Called with no paths, serve only makes sure both servers run; the handler goes onto the
		// TLS server alone.
		serve(standIn);
		secureServer.createContext("/user/iphoneservice.asmx", standIn);
	}

	/** The key of target/service.p12 (made by the build) is served for service.example and trusted by the app. */
	private void startSecureServer() throws IOException {
		// One keystore supplies both the server's key and the client's trust.
		// setDefaultSSLSocketFactory makes HttpsURLConnections in this JVM trust the certificates
		// in that store.
		try(InputStream in=new FileInputStream("target/service.p12")) {
			char[] password="changeit".toCharArray();
			KeyStore keys=KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory keyManagers=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, password);
			TrustManagerFactory trustManagers=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(keys);
			SSLContext tls=SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
			secureServer=HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			secureServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		} catch (GeneralSecurityException e) {
			// Wrapped so callers only handle IOException.
			throw new IOException(e);
		}
		secureServer.start();
		// The tunnel listens on its own free port, which becomes https.proxyPort, so
		// HttpsURLConnection sends CONNECT here instead of opening TLS to the host.
		tunnel=new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
		// Accepting runs on its own thread, so serve returns at once. The loop ends when
		// stopWizard closes the socket and accept throws.
		new Thread(this::tunnel).start();
	}

	/** Answers each CONNECT as a proxy does, then passes the bytes both ways between the app and the TLS server. */
	private void tunnel() {
		try {
			while(true) {
				Socket app=tunnel.accept();
				// Each accepted connection gets a new connection to the TLS server, whatever host
				// the CONNECT named.
				Socket secure=new Socket(InetAddress.getLoopbackAddress(), secureServer.getAddress().getPort());
				InputStream in=app.getInputStream();
				// The CONNECT request ends with an empty line
				for(int last=0, c; (c=in.read())>=0 && !(c=='\n' && last=='\n'); ) if(c!='\r') last=c;
				// The client starts TLS only after this reply, so the bytes relayed next are the
				// handshake itself.
				app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				// Two one-way copier threads relay the rest, and the loop returns to accept
				// without waiting for them.
				pass(in, secure.getOutputStream());
				pass(secure.getInputStream(), app.getOutputStream());
			}
		} catch (IOException e) {
			// The tunnel was closed
		}
	}

	private static void pass(InputStream from, OutputStream to) {
		new Thread(() -> {
			// transferTo copies until end of stream; closing the target then passes that end on to
			// the other side.
			try { from.transferTo(to); to.close(); } catch (IOException e) { /* the other side closed */ }
		}).start();
	}

	protected WifiManager wifiManager() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	protected ShadowWifiManager wifi() {
		return shadowOf(wifiManager());
	}

	protected void start(Intent intent) {
		// setup() runs create, start, postCreate and resume and makes the activity visible, so its
		// views can be searched when this returns.
		activity=Robolectric.buildActivity(NetworkSelector.class, intent).setup().get();
	}

	/** Runs the main looper and the radio until the condition holds, then runs what was posted till then. */
	protected void waitFor(String what, BooleanSupplier condition) {
		// The limit is 30 seconds overall. Each round idles the main looper, checks the condition,
		// completes a pending join and sleeps 20 ms, so background threads get time to post.
		long end=System.currentTimeMillis()+30000;
		while(true) {
			shadowOf(Looper.getMainLooper()).idle();
			if(condition.getAsBoolean()) {
				// The second idle runs what was posted while the condition was checked, so
				// follow-up UI updates are applied before the caller looks.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			// This runs on every round where the condition fails, so tests with radioJoins on
			// never send COMPLETED themselves.
			if(radioJoins) joinEnabledNetwork();
			assertTrue("timed out waiting for "+what, System.currentTimeMillis()<end);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	protected boolean monitoring() {
		// True while any receiver is registered for supplicant state broadcasts; the tests take
		// that to mean the app is waiting for a join.
		return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
	}

	private void joinEnabledNetwork() {
		Pair<Integer, Boolean> enabled=wifi().getLastEnabledNetwork();
		// COMPLETED is sent only for a network not yet connected and only while the app listens,
		// so it is neither repeated nor lost. Example: the app enables id 0 while the connection
		// info shows another id, so the next round sends COMPLETED for 0; after that getNetworkId
		// is 0 and nothing more is sent.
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
		// networkId must be a network the app configured, because its SSID is looked up among the
		// configured networks.
		shadow.setSSID(wifi().getWifiConfiguration(networkId).SSID);
		if(state==SupplicantState.COMPLETED) {
			// Only a completed join gets an IPv4 address; other states leave it unset.
			try { shadow.setInetAddress(InetAddress.getByAddress(new byte[] {(byte)192, (byte)168, 4, 2})); }
			catch (UnknownHostException e) { throw new AssertionError(e); }
		}
		// The connection info is set before the broadcast, so a receiver that reads
		// getConnectionInfo sees the new state.
		wifi().setConnectionInfo(info);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
			.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) state));
		// Idling delivers the broadcast to the app before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Wi-Fi on, the phone sees the device and a neighbour; the wizard starts. */
	protected void startWithDeviceInRange(Intent intent) {
		wifiManager().setWifiEnabled(true);
		// The last two arguments are frequency and level. The device is the stronger signal, and
		// the neighbour's capabilities name no security.
		wifi().setScanResults(Arrays.asList(
				ShadowScanResult.newInstance(DEVICE_SSID, DEVICE_BSSID, "[WPA2-PSK-CCMP][ESS]", 2437, -45),
				ShadowScanResult.newInstance("Neighbour", "10:20:30:40:50:60", "[ESS]", 2412, -75)));
		start(intent);
	}

	/** Taps the network in the list that the wizard shows. */
	protected void tap(String ssid) {
		final ListView list=(ListView) activity.findViewById(R.id.wifi_list);
		// The wait also requires the click listener and the row, because the list may be visible
		// before it is filled or clickable.
		waitFor("list with "+ssid, () -> shown(R.id.select_wifi) && list.getOnItemClickListener()!=null && position(list, ssid)>=0);
		int pos=position(list, ssid);
		// The position doubles as the id, and the freshly built row is enough for the listener.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	protected int position(ListView list, String ssid) {
		// A null adapter counts as an empty list and gives -1, like a missing SSID.
		for(int i=0; list.getAdapter()!=null && i<list.getAdapter().getCount(); i++) {
			View row=list.getAdapter().getView(i, null, list);
			if(((TextView) row.findViewById(R.id.ssid)).getText().toString().equals(ssid)) return i;
		}
		return -1;
	}

	/** Waits until the password prompt shows and says header. */
	protected void waitForPrompt(String header) {
		// Matching the header tells the first prompt from the repeat or re-enter prompts, which
		// share the same view.
		waitFor("password prompt", () -> shown(R.id.enter_password)
				&& header.equals(((TextView) activity.findViewById(R.id.header)).getText().toString()));
	}

	/** Answers the password prompt that says header with OK. */
	protected void type(String header, String password) {
		waitForPrompt(header);
		((TextView) activity.findViewById(R.id.passwordEdit)).setText(password);
		// The text is set directly, so the field only ever sees the final value before OK is
		// clicked.
		activity.findViewById(R.id.button_ok).performClick();
	}

	/** Joining the device's Wi-Fi as a user does it: tap the device's network, give its password, the phone joins. */
	protected void joinDevice() {
		tap(DEVICE_SSID);
		type(activity.getString(R.string.enter_password_for_wifi, DEVICE_SSID), "device-pass");
	}

	/** Runs the wizard for the account to its end, the device offering one home network. */
	protected void runWizard(String login, String password) throws IOException {
		serve(new DeviceStandIn(HOME_NET), "/wclient.asp", "/goform/");
		startWithDeviceInRange(new Intent().putExtra("login", login).putExtra("password", password));
		joinDevice();
		chooseHome("home-pass", "home-pass");
		waitFor("wizard end", this::wizardEnded);
	}

	/** Choosing the home Wi-Fi as a user does it: tap HomeNet in the device's survey, give its password and repeat it. */
	protected void chooseHome(String password, String repeated) {
		tap("HomeNet");
		type(activity.getString(R.string.enter_password_for_wifi, "HomeNet"), password);
		type(activity.getString(R.string.repeat_password_for_wifi, "HomeNet"), repeated);
	}

	protected int resultRegisterCode() {
		// MIN_VALUE stands for a result intent without registerCode. The activity must already
		// have set a result intent.
		return shadowOf(activity).getResultIntent().getIntExtra("registerCode", Integer.MIN_VALUE);
	}

	protected String status(int step) {
		return ((TextView) activity.findViewById(step).findViewById(R.id.status)).getText().toString();
	}

	/** Every text that the step's status shows from now on, even one replaced at once. */
	protected List<String> statusLog(int step) {
		// The watcher records each text once it is set, so a later reader sees values that
		// status() would no longer show.
		final List<String> log=new CopyOnWriteArrayList<String>();
		((TextView) activity.findViewById(step).findViewById(R.id.status)).addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void afterTextChanged(Editable s) { log.add(s.toString()); }
		});
		return log;
	}

	protected boolean shown(int id) {
		return activity.findViewById(id).getVisibility()==View.VISIBLE;
	}

	protected Object field(String name) {
		// Reads a private NetworkSelector field of the current activity; a wrong name fails the
		// test with an AssertionError.
		try {
			Field f=NetworkSelector.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(activity);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected Thread wizard() {
		return (Thread) field("wizard");
	}

	protected boolean wizardEnded() {
		return !wizard().isAlive();
	}

	@After
	public void stopWizard() throws InterruptedException, IOException {
		if(activity==null) return;
		// A wizard still running is asked to stop through the exit button and gets up to 10
		// seconds to end before the servers it may use are stopped.
		if(!wizardEnded()) activity.findViewById(R.id.global_exit).performClick();
		wizard().join(10000);
		if(server!=null) server.stop(0);
		if(secureServer!=null) secureServer.stop(0);
		if(tunnel!=null) tunnel.close();
		// Proxy properties are JVM-wide, so they are cleared to keep a later test from reaching a
		// stopped server; the next serve sets them again.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		// This check comes last, so the servers and properties are cleaned up even when the thread
		// hangs.
		assertTrue("wizard thread still runs", wizardEnded());
	}
}
