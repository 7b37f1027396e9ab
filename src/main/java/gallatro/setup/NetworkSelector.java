/*
 * Runs a setup wizard on a background thread. It turns WiFi on, lets the user pick the device's
 * access point from a local scan and join it, then lists the networks the device itself sees (read
 * from its web page) so the user can choose a home network and give its password twice. It posts
 * that choice to the device, rejoins, registers the device through a SOAP call using the login and
 * password from the launching intent, rejoins again and posts an activation request. Each step
 * returns false to stop the chain. The worker and the UI callbacks hand off through the shared
 * lock object sync: the worker waits on it, and click, editor and broadcast handlers set
 * selectedNet or mPassword and notify it.
 */
package gallatro.setup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class NetworkSelector extends Activity {
	private static final String TAG="gallatro.setup";
	/**
	 * Reply intent. Its "registerCode" extra starts at -10 and is overwritten by register_device
	 * with the server code, with -11 when there was no usable answer, or with 10 when no
	 * credentials were given.
	 */
	protected Intent resultData;
	/**
	 * Single monitor shared by the wizard thread and all UI callbacks; every wait and notify in
	 * the class uses it, so a notify from any handler wakes whichever wait is current.
	 */
	private Object sync=new Object();
	/**
	 * List shown by the adapter; the worker replaces it and the refresh runnable edits it in place
	 * on the UI thread.
	 */
	private List<Network> scanres;
	/**
	 * Set by a list click; null means the user has not chosen yet.
	 */
	private Network selectedNet;
	
	/**
	 * Last password typed; null means the prompt was cancelled or never shown.
	 */
	private String mPassword;
	private Thread wizard;

	/**
	 * Configuration of the network being joined, chosen by getconf; inputPassword writes keys into
	 * it, and joinWIFI, savePassword and set_client_mode read it.
	 */
	private WifiConfiguration conf=null;
	/**
	 * Retry counter for the two rejoin loops; setStatus reads it to change the text of rows step4
	 * and step6.
	 */
	int attempt=0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        resultData=new Intent();
        // -10 marks that the wizard has not yet reached registration.
        resultData.putExtra("registerCode", -10); //Not started
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        setContentView(inflater.inflate(R.layout.network_selector,null));
        // The steps block in sync.wait, so they run on their own thread to keep the UI responsive.
        wizard=new Thread(new Runnable(){
			public void run() {
				// && short-circuits, so a failed step skips all later ones.
				boolean result=(enableWIFI() &&
						selectWiFi(new LocalList(), getString(R.string.select_device_wifi), R.id.step2,null) &&
						joinWIFI(R.id.step2));
				if(result) {
					String deviceSSID=selectedNet.SSID;
					// The device's BSSID is kept before selectedNet is replaced by the host
					// network choice; register_device sends it.
					MAC=selectedNet.BSSID;
					
					// Host selection repeats when it fails after a network was tapped (password
					// cancelled or the two entries differ); it stops when it fails with nothing
					// tapped, because selectWiFi clears selectedNet on entry.
					do {
						result=selectWiFi(new RemoteList(), getString(R.string.select_host_wifi), R.id.step3,deviceSSID);
					} while(result==false && selectedNet!=null);
				}
				if(result) {
					result=set_client_mode();
				}
				// Reset so setStatus shows the first-attempt text; rejoin plus registration is
				// tried at most three times, e.g. failures on attempts 0 and 1 and success on 2
				// leave result true.
				attempt=0;
				if(result) do {
					result=joinWIFI(R.id.step4) && register_device();
					if(result) break;
				} while(++attempt<3);
				attempt=0;
				if(result) do {
					result=joinWIFI(R.id.step6) && activate_udp();
					if(result) break;
				} while(++attempt<3);
				final boolean finalResult = result;
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						final Button globBtn=(Button)findViewById(R.id.global_exit);
						globBtn.setText(finalResult ? android.R.string.ok : R.string.close);
					}
				});
				// setResult is called from the worker thread. Replacing resultData with an empty
				// intent afterwards makes finish(View) skip its RESULT_CANCELED override, so this
				// result stays.
				setResult(result ? RESULT_OK : RESULT_FIRST_USER,resultData);
				resultData=new Intent(); //clean
			}
        });
        wizard.start();
        Log.d(TAG, "Activity created");
    }

	/**
	 * Security kinds; they are only ever compared for equality.
	 */
	final static int SECURITY_NONE=0,
			 SECURITY_WEP=1,
			 SECURITY_PSK=2,
			 SECURITY_EAP=4;
	/**
	 * Classifies a saved configuration the same way getSecurity(Network) classifies a scan entry,
	 * so getconf can match them; PSK is checked first, and WEP only when no key management flag
	 * applies and a first WEP key is set.
	 */
	static int getSecurity(WifiConfiguration config) {
		int sectype=SECURITY_NONE;
	    Log.d(TAG,"allowedKeyManagement "+config.allowedKeyManagement); 
	    if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) 
	    	sectype=SECURITY_PSK;
	    else if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP) ||
	             config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) 
	    	sectype=SECURITY_EAP;
	    else if(config.wepKeys[0]!=null) 
	    	sectype=SECURITY_WEP;
	    return sectype;
	}
	/**
	 * Checks the capabilities text with PSK taking precedence over WEP and WEP over EAP; e.g.
	 * "[WPA2-PSK-CCMP][ESS]" gives SECURITY_PSK and text with none of the three gives
	 * SECURITY_NONE.
	 */
	private static int getSecurity(Network net) {
	    return net.capabilities.contains("PSK") ? SECURITY_PSK :
	           net.capabilities.contains("WEP") ? SECURITY_WEP :
	           net.capabilities.contains("EAP") ? SECURITY_EAP : SECURITY_NONE;
	}
	
	/**
	 * Polls the WiFi state every 500 ms, asking for WiFi to be turned on while it is off or
	 * turning off. It returns true once scan results exist, false on an unknown state, a scan that
	 * cannot start, or interruption by finish(View).
	 */
	boolean enableWIFI() {
		WifiManager wifiman=(WifiManager) getSystemService(Context.WIFI_SERVICE);
		boolean result=false;
		while(true) {
			try {
				Log.d(TAG, "Check wifi");
				switch(wifiman.getWifiState()) {
				case WifiManager.WIFI_STATE_DISABLED:setStatus(1, R.id.step1, getString(R.string.wifi_disabled));
					wifiman.setWifiEnabled(true);
					break;
				case WifiManager.WIFI_STATE_DISABLING:setStatus(1, R.id.step1, getString(R.string.wifi_being_disabled));
					wifiman.setWifiEnabled(true);
					break;
				case WifiManager.WIFI_STATE_ENABLING:setStatus(1, R.id.step1, getString(R.string.wifi_being_enabled));
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					List<ScanResult> scanres=wifiman.getScanResults();
					// Null results mean no scan has finished yet, so one is started and polling
					// continues.
					if(scanres==null) {
						if(wifiman.startScan()) {
							setStatus(1, R.id.step1, getString(R.string.wifi_scanning));
						} else {
							setStatus(0, R.id.step1, getString(R.string.wifi_enabled_but_scanning_is_not_started));
							return result;
						}
					} else {
						setStatus(2, R.id.step1, getString(R.string.wifi_enabled_network_list_available));
						return true;
					}
					break;
				// An unknown state is reported, waited on once and then treated as failure, since
				// result is still false.
				default :setStatus(0, R.id.step1, getString(R.string.wifi_unknown));
					synchronized(sync) { sync.wait(500); }
					return result;
					
				}
				synchronized(sync) { sync.wait(500); }
			} catch (InterruptedException e) {
				e.printStackTrace();
				setStatus(0, R.id.step1, getString(R.string.interrupted));
				return false;
			} 
		}
	}

	/**
	 * Shows a network list from wifilister, refreshes it about once per second until the user taps
	 * one, then asks for a password if needed. With hostSSID null the tapped network's own
	 * configuration is looked up; otherwise the configuration saved under hostSSID is looked up
	 * with the tapped network's security type, and the password must be typed twice.
	 */
	protected boolean selectWiFi(final NetworkLister wifilister, final String header, final int step, final String hostSSID) {
		final LayoutInflater inflater = (LayoutInflater) NetworkSelector.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ListView listv=(ListView)findViewById(R.id.wifi_list);
		// The adapter keeps its own observer list instead of BaseAdapter's, so the refresh
		// runnable can call onChanged on each observer directly.
		final ArrayList<DataSetObserver> obslist=new ArrayList<DataSetObserver>();
		setStatus(1, step, getString(R.string.getting_networks));
		final BaseAdapter adapter=new BaseAdapter(){

			@Override
			public boolean areAllItemsEnabled() {
				return true;
			}

			@Override
			public boolean isEnabled(int pos) {
				return true;
			}

			@Override
			public int getCount() {
				return scanres==null ? 0 : scanres.size();
			}

			@Override
			public Object getItem(int pos) {
				return scanres.get(pos);
			}

			@Override
			public long getItemId(int pos) {
				return pos;
			}

			@Override
			public int getItemViewType(int pos) {
				return 0;
			}

			@Override
			public View getView(int pos, View convertView, ViewGroup parent) {
				ViewGroup netv;
				if(convertView == null) {
		        	netv=(ViewGroup)inflater.inflate(R.layout.wifi_net, parent, false);
				} else {
					netv=(ViewGroup)convertView;
				}
				
				Network net= scanres.get(pos);
				TextView nameTXT=(TextView)netv.findViewById(R.id.ssid);
				nameTXT.setText(net.SSID);
				TextView infoTXT=(TextView)netv.findViewById(R.id.details);
				infoTXT.setText(net.capabilities+"/"+net.BSSID);
				// Values above 10 are read as a percentage (the device page gives percent) and
				// negative values as dBm (Android scan results); e.g. 55 gives wlan3, -55 gives
				// wlan3, and 5 or -85 stay at wlan1.
				int level=R.drawable.wlan1;
				if(net.level>60) level=R.drawable.wlan4;
				else if(net.level>40) level=R.drawable.wlan3;
				else if(net.level>10) level=R.drawable.wlan2;
				else if(net.level<0) { //dBm
					if(net.level>-50) level=R.drawable.wlan4;
					else if(net.level>-60) level=R.drawable.wlan3;
					else if(net.level>-80) level=R.drawable.wlan2;
				}
				ImageView status=(ImageView)netv.findViewById(R.id.power);
				status.setBackgroundResource(level);
				
				return netv;
			}

			@Override
			public int getViewTypeCount() {
				return 1;
			}

			@Override
			public boolean hasStableIds() {
				return true;
			}

			@Override
			public boolean isEmpty() {
				return scanres==null || scanres.size()==0;
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				obslist.add(observer);
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				obslist.remove(observer);
			}
		};
		// Cleared so the wait loop below only reacts to a tap made during this call.
		selectedNet=null;
		// The first fetch retries on IOException; attempt counts failures, so errors 1 and 2 retry
		// and error 3 returns false.
		for(int attempt=0; ;) {
			try {
				scanres=wifilister.scanResult();
			} catch (IOException e1) {
				e1.printStackTrace();
				if(++attempt>2) {
					setStatus(0, step, getString(R.string.failed_get_networks,e1.getLocalizedMessage()));
					return false;
				}
				setStatus(1, step, getString(R.string.retry_get_networks,e1.getLocalizedMessage()));
				continue;
			}
			// View changes are posted to the UI thread because this method runs on the wizard
			// thread.
			runOnUiThread(new Runnable() { @Override public void run() {
					Log.d(TAG, "Scan wifi "+scanres);
					findViewById(R.id.select_wifi).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.selector_header)).setText(header);
					findViewById(R.id.main).setVisibility(View.GONE);
					listv.setAdapter(adapter);
				}});
			// The click sets selectedNet under sync, closes the lister so a blocking remote read
			// stops early, and wakes the wait below.
			listv.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					synchronized (sync) {
						selectedNet=scanres.get(pos);
						Log.d(TAG, "selected net "+selectedNet);
						wifilister.close();
						sync.notify();
					}
				}});
			// While nothing is tapped, each pass rescans, merges on the UI thread and waits up to
			// 1 s or until the click notifies sync.
			for(attempt=0; ;) {
				if(selectedNet==null) try {
					final List<Network> newscanres=wifilister.scanResult();
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// The merge keeps the same list object and order for entries that
							// persist, matching by BSSID through find: missing ones are dropped,
							// new ones appended, and existing ones replaced by their fresh copy.
							if(newscanres==null || newscanres.size()==0 || scanres==null) {
								scanres=newscanres;
							} else {
								for(int i=0;i<scanres.size();i++) {
									if(find(newscanres, scanres.get(i))<0) {
										//Removed
										scanres.remove(i--);
									}
								}
								for(Network net: newscanres) {
									int pos=find(scanres, net);
									if(pos<0) { //New element
										scanres.add(net);
									} else { //updated element
										scanres.set(pos, net);
									}
								}
							}
							// Tells the ListView to redraw from the merged list.
							for(DataSetObserver obs: obslist) {
								obs.onChanged();
							}
						}});
					synchronized (sync) {
						sync.wait(1000);
					}
					Log.d(TAG, "selectedNet="+selectedNet);
					continue;
				} catch (InterruptedException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() { @Override public void run() {
						findViewById(R.id.select_wifi).setVisibility(View.GONE);
						findViewById(R.id.main).setVisibility(View.VISIBLE);
					}});
					setStatus(0, step, getString(R.string.cancelled));
					return false;
				} catch (IOException e1) {
					if(selectedNet!=null) 
						break; //Ignore, selected
					if(++attempt<3) continue;
					e1.printStackTrace();
					runOnUiThread(new Runnable() { @Override public void run() {
						findViewById(R.id.select_wifi).setVisibility(View.GONE);
						findViewById(R.id.main).setVisibility(View.VISIBLE);
					}});
					setStatus(0, step, getString(R.string.failed_get_networks,e1.getLocalizedMessage()));
					return false;
				} else break;
			}
			
			runOnUiThread(new Runnable() { @Override public void run() {
				findViewById(R.id.select_wifi).setVisibility(View.GONE);
				findViewById(R.id.main).setVisibility(View.VISIBLE);
			}});
			
			if(selectedNet==null) return false;

			//password input
			int sectype=getSecurity(selectedNet);
			mPassword = null;
			getconf(hostSSID==null ? selectedNet.SSID : hostSSID, sectype);
			// A password is asked when the configuration is not saved yet (networkId -1) or,
			// always, for a host network, unless the network is open; for EAP inputPassword
			// returns false, which reads as cancelled.
			if((conf.networkId == -1 || hostSSID!=null) && sectype != SECURITY_NONE) {
				String pass1=null;
				if(!inputPassword(getString(R.string.enter_password_for_wifi,selectedNet.SSID), sectype)) {
					setStatus(0, step, getString(R.string.cancelled));
					return false;
				}
				if(hostSSID!=null) {
					pass1 = mPassword;
					if(!inputPassword(getString(R.string.repeat_password_for_wifi,selectedNet.SSID), sectype)) {
						setStatus(0, step, getString(R.string.cancelled));
						return false;
					}
					// The second entry must equal the first.
					if(pass1 != null && !pass1.equals(mPassword)) {
						setStatus(0, step, getString(R.string.passwords_are_different));
						return false;
					}
				}
			}
			// Only a fetch error in the first try repeats the outer loop; every other path returns
			// in its first pass.
			return true;
		}
	}
	/**
	 * Index of the entry with the same BSSID, or -1. The == test also matches when both BSSIDs are
	 * null.
	 */
	int find(List<Network> list, Network what) {
		int i;
		for(i=0;i<list.size();i++) {
			if(list.get(i).BSSID==what.BSSID || (what.BSSID!=null && what.BSSID.equals(list.get(i).BSSID)))
				return i;
		}
		return -1;
	}

	/**
	 * Saves a newly typed password, enables conf's network with all others disabled, then watches
	 * the supplicant state for up to 60 s until connected to conf.networkId with an address. On
	 * failure it asks for the password again and retries; an open network fails at once.
	 */
	boolean joinWIFI(int step) {
		Log.d(TAG, "Join wifi "+selectedNet);
		final WifiManager wifiman=(WifiManager) getSystemService(Context.WIFI_SERVICE);
		int sectype=getSecurity(selectedNet);
		// savePassword runs only when a password was entered in this wizard run.
		if(sectype != SECURITY_NONE && mPassword!=null && !savePassword(conf, wifiman)) {
			setStatus(0, step, getString(R.string.updating_the_network_password_was_rejected_by_os));
			return false;
		}
		// networkId stays -1 when the network could not be added or a secured one was never given
		// a password.
		if(conf.networkId != -1) {
			Log.d(TAG, "sectype "+sectype);
			Log.d(TAG, "Enable wifi "+conf);
			wifiman.enableNetwork(conf.networkId, true);

			// Keeps the last seen connection info and state and notifies sync only when the state,
			// SSID or IP address changes, so the polling loop wakes early on real progress.
			class MyBroadcastReceiver extends BroadcastReceiver {
				public WifiInfo cinfo;
				public DetailedState state;

				MyBroadcastReceiver() {
					cinfo=wifiman.getConnectionInfo();
					// Starts from the current connection, so the first loop pass shows the state
					// before any broadcast.
					state=WifiInfo.getDetailedStateOf(cinfo.getSupplicantState());
				}
				@Override
				public void onReceive(Context context, Intent intent) {
					WifiInfo newcinfo=wifiman.getConnectionInfo();
					DetailedState newstate=WifiInfo.getDetailedStateOf((SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE));
					Log.d(TAG, "BCAST "+newstate+"-"+context);
					// The SSID test treats two nulls as equal and a null against a value as a
					// change.
					if(!newstate.equals(state) ||
							(newcinfo.getSSID()!=cinfo.getSSID() &&
							   (newcinfo.getSSID()==null || !newcinfo.getSSID().equals(cinfo.getSSID()))) ||
							(newcinfo.getIpAddress()!=cinfo.getIpAddress() )) {
						state=newstate;
						cinfo=newcinfo;
						synchronized(sync) { sync.notify(); }
					}
				}
			}
			MyBroadcastReceiver wifi_monitor = new MyBroadcastReceiver();
			for(;;)
			{
				long started=System.currentTimeMillis();
				boolean monitorRegistered=false;
				boolean wasauth=false;
				// Labelled so that FAILED can leave the 60 s window at once; each pass rereads the
				// receiver's latest snapshot.
				waiting: while(System.currentTimeMillis()-started < 60000) {
					try {
						Log.d(TAG, "Join wifi");
						WifiInfo cinfo = wifi_monitor.cinfo;
						DetailedState state = wifi_monitor.state;
						switch (state) {
						case OBTAINING_IPADDR:
						case CONNECTED:
							// Being associated without an IP address still counts as waiting.
							if(cinfo.getIpAddress()==0) {
								setStatus(1, step, getString(R.string.connected_and_obtaining_ip, cinfo.getSSID()));
								break;
							}
							// Success only for the intended network; being connected to another
							// one keeps waiting.
							if(cinfo.getNetworkId()==conf.networkId) { 
								setStatus(2, step, getString(R.string.connected_to, cinfo.getSSID()));
								return true;
							}
							setStatus(1, step, getString(R.string.connected_to, cinfo.getSSID()));
							break;
						case AUTHENTICATING:
							wasauth=true;
							setStatus(1, step, getString(R.string.authenticating_to, cinfo.getSSID()));
							break;
						// IDLE falls through to FAILED only once AUTHENTICATING was seen.
						case IDLE:
							// Idle after authentication means the connection failed
							if(!wasauth) break;
						case FAILED:
							setStatus(1, step, getString(R.string.connection_failed, conf.SSID));
							break waiting;
						default:
							setStatus(1, step, state.name());
							break;
						}
						// The receiver is registered for just one 2 s wait and unregistered in
						// finally, so no exit leaves it registered; the return true above happens
						// before registration, when the flag is still false.
						registerReceiver(wifi_monitor, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
						monitorRegistered=true;
						synchronized(sync) {
							sync.wait(2000);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						setStatus(0, step, getString(R.string.interrupted));
						return false;
					} finally {
						if(monitorRegistered) unregisterReceiver(wifi_monitor);
					}
					monitorRegistered=false;
				}
				// Reached on timeout or failure.
				if(sectype==SECURITY_NONE) {
					setStatus(0, step, getString(R.string.connection_failed, conf.SSID));
					return false;
				}
				// A new password restarts the loop with a fresh 60 s window.
				if(inputPassword(getString(R.string.reenter_password_for_wifi, selectedNet.SSID), sectype)
					&& savePassword(conf, wifiman)) continue;
				// A null mPassword means the prompt was cancelled.
				setStatus(0, step, mPassword==null ? 
						getString(R.string.cancelled) :
						getString(R.string.updating_the_network_password_was_rejected_by_os));
				break;
			}
		} else {
			setStatus(0, step, getString(R.string.adding_the_network_password_was_rejected_by_os));
		}
		return false;
	}
	
	/**
	 * Posts the chosen host network's channel, SSID, BSSID, mode and key to the device form,
	 * trying up to seven times. The response body is only logged; any response that does not throw
	 * counts as success.
	 */
	private boolean set_client_mode() {
		HttpURLConnection conn=null;
		BufferedOutputStream out=null;
		InputStream in=null;
		setStatus(1, R.id.step3, getString(R.string.configuring_device_wifi));
		for(int attempt=0; ;) try {
			conn = connect("http://device.example/goform/formWirelessApcli");
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			out = new BufferedOutputStream(conn.getOutputStream());
			// Empty when no password was typed, e.g. when the host network is open.
			String password = "";
			if(mPassword != null) {
				password = Uri.encode(mPassword,null); 
				// A quoted WEP key is ASCII and is sent as type 1 with its quotes removed, e.g.
				// "\"abcde\"" becomes apcli_key1=abcde; a hex key is sent as type 0 unchanged.
				if (conf.wepKeys[0] != null) {
					if (conf.wepKeys[0].startsWith("\"")) {
						password += "&apcli_key1type=1"+"&apcli_key1="+Uri.encode(conf.wepKeys[0].substring(1, conf.wepKeys[0].length() - 1),null);
					} else {
						password += "&apcli_key1type=0"+"&apcli_key1="+conf.wepKeys[0];
					}
				}
			}
			// Same body as the request below, but with the password masked.
			Log.d(TAG, "apcliEnbl=1&apcli_channel="+selectedNet.chan+"&apcli_ssid="+Uri.encode(selectedNet.SSID,null)+"&apcli_bssid="+Uri.encode(selectedNet.BSSID,null)+
			selectedNet.wifiMode()+
			"&apcli_key2type=1&apcli_key3type=1&apcli_key4type=1&apcli_wpapsk=***"+
			"&SetAPSec=1");
			out.write(("apcliEnbl=1&apcli_channel="+selectedNet.chan+"&apcli_ssid="+Uri.encode(selectedNet.SSID,null)+"&apcli_bssid="+Uri.encode(selectedNet.BSSID,null)+
			selectedNet.wifiMode()+
			"&apcli_key2type=1&apcli_key3type=1&apcli_key4type=1&apcli_wpapsk="+password+
			"&SetAPSec=1").getBytes());
			// Closing the output sends the body before the response is read.
			out.close();
			out=null;
			in=conn.getInputStream();
			Log.d(TAG, "Server respond: "+conn.getResponseCode()+" "+conn.getResponseMessage());
			if(in==null) {
				Log.d(TAG, "Unattended server respond: "+conn.getResponseCode()+" "+conn.getResponseMessage());
				Log.d(TAG, "Content-type:"+conn.getContentType());
			} else {
				byte[] buf=new byte[4096];
				int len;
				do {
					len=in.read(buf);
					if(len>0) Log.d(TAG, new String(buf,0,len));
				} while(len>0);
				in.close();
				in=null;
			}
			break;
		} catch (IOException e) {
			e.printStackTrace();
			if(++attempt>6) {
				setStatus(0, R.id.step3, getString(R.string.error_wifi_configure,e.getLocalizedMessage()));
				return false;
			}
			setStatus(1, R.id.step3, getString(R.string.error_wifi_configure_retry,e.getLocalizedMessage()));
			if(out!=null) try { out.close();} catch (IOException e1) { e1.printStackTrace(); }
			out=null;
			if(in!=null) try { in.close();} catch (IOException e1) { e1.printStackTrace(); }
			in=null;
			if(conn!=null) conn.disconnect();
			conn=null;
		} finally
		{
			if(out!=null) try { out.close();} catch (IOException e1) { e1.printStackTrace(); }
			if(in!=null) try { in.close();} catch (IOException e1) { e1.printStackTrace(); }
			if(conn!=null) conn.disconnect();
		}
		setStatus(2, R.id.step3, getString(R.string.device_configured,selectedNet.SSID));

		return true;
	}

	/**
	 * Without login or password in the launching intent, registration is skipped and counts as
	 * success with code 10.
	 */
	private boolean register_device() {
		Intent orgintent=getIntent();
		String login=orgintent.getStringExtra("login");
		String passw=orgintent.getStringExtra("password");
		if(login==null || passw==null) {
			resultData.putExtra("registerCode", 10); //Not registered
			setStatus(0, R.id.step5, getString(R.string.skipped));
		} else {
			setStatus(1, R.id.step5, getString(R.string.registering_at_gallatro));
			// Normalises the BSSID, e.g. "aa:bb:cc:dd:ee:ff" becomes "AA-BB-CC-DD-EE-FF".
			MAC=MAC.replace(":", "-").toUpperCase(Locale.US);
			Log.d(TAG, "Login="+login+" Mac="+MAC);
			// Arguments are name and value pairs.
			Node[] resp=soapRequest("AddDevice","Login",login,"Password",passw,"Mac",MAC);
			// Both missing means soapRequest got no parseable answer.
			if(resp[0]==null && resp[1]==null) {
				resultData.putExtra("registerCode", -11);
				setStatus(0, R.id.step5, getString(R.string.server_communication_error));
			} else {
				// The code is result minus error; e.g. result 0 with error 1 gives -1
				// (authorization error), and result 3 with no error element gives 3 (already
				// registered).
				int errcode=parseCode(resp[1])-parseCode(resp[0]);
            	resultData.putExtra("registerCode", errcode);
            	switch(errcode) {
            	case 0:
            		setStatus(2, R.id.step5, getString(R.string.registered));
            		return true;
            	case 3:
            		setStatus(2, R.id.step5, getString(R.string.already_registered));
            		return true;
    			case -1:
    				setStatus(0, R.id.step5, getString(R.string.authorization_error));
    				return false;
    			case -2:
    				setStatus(0, R.id.step5, getString(R.string.unsupported));
    				return false;
    			case -4:
    				setStatus(0, R.id.step5, getString(R.string.another_owner));
    				return false;
            	default:
            		setStatus(0, R.id.step5, getString(R.string.unattended_error));
            		return false;
            	}
			}
			return false;
		}
		return true;
	}

	/** The leading number of the element's text; a missing element or one with no number counts as 0. */
	private static int parseCode(Node element) {
		// Prefixes "0", cuts the text at the first character that is neither a digit nor '-', then
		// turns a leading "0-" into "-": "-4 x" gives "0-4" and then -4, "12ok" gives 12, and null
		// or " 3" give 0.
		return Integer.parseInt(("0"+(element!=null ? element.getTextContent() : "").replaceAll("[^-0-9].*","")).replaceFirst("^0-","-"));
	}
	
	/**
	 * Posts the activation form to the device, trying up to three times. It logs the body and
	 * headers and treats any response that does not throw as success.
	 */
	private boolean activate_udp() {
		setStatus(1, R.id.step7, getString(R.string.gallatro_interaction_activating));
		HttpURLConnection conn=null;
		BufferedOutputStream out=null;
		InputStream in=null;
		for(int attempt=0; ;) try {
			conn = connect("http://device.example/goform/setSocket_s");
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			out = new BufferedOutputStream(conn.getOutputStream());
			out.write("activates=1".getBytes());
			out.close();
			out=null;
			in=conn.getInputStream();
			Log.d(TAG, "Server respond: "+conn.getResponseCode()+" "+conn.getResponseMessage());
			if(in==null) {
				Log.d(TAG, "Unattended server respond: "+conn.getResponseCode()+" "+conn.getResponseMessage());
				Log.d(TAG, "Content-type:"+conn.getContentType());
			} else {
				byte[] buf=new byte[4096];
				int len;
				do {
					len=in.read(buf);
					if(len>0) Log.d(TAG, new String(buf,0,len));
				} while(len>0);
				in.close();
				in=null;
			}
			Log.d(TAG, "Headers:"+conn.getHeaderFields());
			
			break;
		} catch (IOException e) {
			e.printStackTrace();
			if(++attempt>2) {
				setStatus(0, R.id.step7, getString(R.string.activating_error,e.getLocalizedMessage()));
				return false;
			}
			setStatus(1, R.id.step7, getString(R.string.activating_error,e.getLocalizedMessage()));
			if(out!=null) try { out.close();} catch (IOException e1) { e1.printStackTrace(); }
			out=null;
			if(in!=null) try { in.close();} catch (IOException e1) { e1.printStackTrace(); }
			in=null;
			if(conn!=null) conn.disconnect();
			conn=null;
		} finally
		{
			if(out!=null) try { out.close();} catch (IOException e1) { e1.printStackTrace(); }
			if(in!=null) try { in.close();} catch (IOException e1) { e1.printStackTrace(); }
			if(conn!=null) conn.disconnect();
		}
		setStatus(2, R.id.step7, getString(R.string.gallatro_interaction_activated));
		return true;
	}
	
	/**
	 * Android stores configured SSIDs in quotes, so the name is quoted before comparing. The first
	 * saved entry with the same SSID and security kind is reused; otherwise a new one is made, and
	 * only an open network is added right away, so a secured one keeps networkId -1 until
	 * savePassword adds it.
	 */
	protected void getconf(String SSID, int sectype) {
		WifiManager wifiman=(WifiManager) getSystemService(Context.WIFI_SERVICE);
	    conf = null;
	    SSID="\""+SSID+"\"";
	    // Get the network config
	    for(WifiConfiguration c: wifiman.getConfiguredNetworks()) {
	    	Log.d(TAG,"config: "+c);
	        if(SSID.equals(c.SSID) && getSecurity(c) == sectype) {
	        	conf=c;
	        	break;
	        }
	    }
	    
	    // Create a new config if none matches
	    if (conf == null) {
	        conf = new WifiConfiguration();
	        conf.SSID = SSID;
	        if (sectype == SECURITY_NONE) {
	        	conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	            conf.networkId = wifiman.addNetwork(conf);
	        }
	    }
	}
	/**
	 * A saved entry is updated and re-enabled, failing if the update returns -1. For a new entry
	 * the id from addNetwork is stored and true is returned whatever it is; joinWIFI then checks
	 * networkId against -1.
	 */
	protected boolean savePassword(WifiConfiguration conf, WifiManager wifiman) {
		if(conf.networkId != -1) { //Exists
			conf.networkId=wifiman.updateNetwork(conf);
			if (conf.networkId == -1)
				return false;
			wifiman.enableNetwork(conf.networkId, true);
		} else {
		    conf.networkId = wifiman.addNetwork(conf);
		}
		Log.d(TAG, "save passw for config: "+conf.networkId);
		return true;
	}
	/**
	 * Shows the password panel and blocks the worker until OK, the IME Next action, or Cancel;
	 * Cancel notifies without setting mPassword, leaving it null. An entered password is then
	 * written into conf by security kind. Returns true only when a password was entered and the
	 * kind is not EAP.
	 */
	private boolean inputPassword(final String header, final int sectype) {
		final ViewGroup layout=(ViewGroup)findViewById(R.id.enter_password);
		final InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		mPassword=null;
		final EditText editor=(EditText)layout.findViewById(R.id.passwordEdit);
		editor.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView passw, int action, KeyEvent event) {
				if (action == EditorInfo.IME_ACTION_NEXT) {
					synchronized(sync) {
						mPassword = editor.getText().toString();
						sync.notify();
					}
					return true;
				} 
				return false;
			}
		} );
		layout.findViewById(R.id.button_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View button) {
				synchronized(sync) {
					mPassword = editor.getText().toString();
					sync.notify();
				}
			}});
		layout.findViewById(R.id.button_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View button) {
				synchronized(sync) {
					sync.notify();
				}
			}});

		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		runOnUiThread(new Runnable(){@Override public void run(){
			layout.setVisibility(View.VISIBLE);
			((TextView)layout.findViewById(R.id.header)).setText(header);
			NetworkSelector.this.findViewById(R.id.main).setVisibility(View.GONE);
			editor.setText("");
			editor.requestFocus();
		}});
		try {
			synchronized(sync) {
				// Waits with no timeout; only the three handlers or an interrupt end it.
				sync.wait();
			}
		} catch (InterruptedException e) {
			mPassword=null;
			// Restores the interrupt flag so the wizard's next wait also ends at once.
			Thread.currentThread().interrupt();
			e.printStackTrace();
		}
		runOnUiThread(new Runnable(){@Override public void run(){
			layout.setVisibility(View.GONE);
			NetworkSelector.this.findViewById(R.id.main).setVisibility(View.VISIBLE);
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}});
		if(mPassword != null && conf!=null) switch (sectype) {
			case SECURITY_WEP:
				conf.allowedKeyManagement.set(KeyMgmt.NONE);
				conf.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
				conf.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
				if (mPassword.length() != 0) {
					int length = mPassword.length();
					String password = mPassword;
					// WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
					if ((length == 10 || length == 26 || length == 58) && password.matches("[0-9A-Fa-f]*")) {
						conf.wepKeys[0] = password;
					} else {
						conf.wepKeys[0] = "\"" + password + "\"";
					}
				}
				break;
			case SECURITY_PSK:
				conf.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
				if (mPassword.length() != 0) {
					String password = mPassword;
					// Exactly 64 hex digits are stored raw; any other text is quoted as a
					// passphrase, and an empty entry sets key management NONE instead.
					if (password.matches("[0-9A-Fa-f]{64}")) {
						conf.preSharedKey = password;
					} else {
						conf.preSharedKey = '"' + password + '"';
					}
				} else
					conf.allowedKeyManagement.set(KeyMgmt.NONE);
				break;
			case SECURITY_EAP:
				return false;
		}
		return mPassword != null;
	}
	
    /**
     * One list entry, built from an Android scan result or a row of the device's survey page; chan
     * is null for Android scan results.
     */
    class Network {
    	String SSID, BSSID, chan, capabilities;
    	int level;
    	Network(String _SSID, String _BSSID, String _chan, String _capabilities,int _level) {
    		SSID=_SSID;
    		BSSID=_BSSID;
    		chan=_chan;
    		capabilities=_capabilities;
    		level=_level;
    	}
		@Override
		public String toString() {
			return "SSID:"+SSID+" Chan:"+chan+" cap:"+capabilities+" lev:"+level+" Bssid:"+BSSID;
		}
		/**
		 * Maps the capabilities text to the device form's mode and encryption fields; e.g. text
		 * containing WPA2PSK and AES gives mode WPA2PSK and enc AES, exactly "NONE" gives OPEN and
		 * NONE, and text matching no known mode gives SHARED with WEP unless AES or TKIP was
		 * found.
		 */
		public String wifiMode() {
			String enc="NONE",
				secMode="";
			if(capabilities.contains("AES")) {
				enc="AES";
			} else if(capabilities.contains("TKIP")) {
				enc="TKIP";
			}
			if("NONE".equals(capabilities)) {
				secMode="OPEN";
			} else if(capabilities.contains("WPA2PSK")) {
				secMode="WPA2PSK";
			} else if(capabilities.contains("WPAPSK") || capabilities.contains("WPA1PSK")) {
				secMode="WPAPSK";
			} else if("WEP".equals(capabilities)) {
				secMode="SHARED";
				if("NONE".equals(enc)) enc="WEP";
			} else {
				secMode="SHARED";
				if("NONE".equals(enc)) enc="WEP";
			}
			return "&apcli_mode="+secMode+"&apcli_enc="+enc;
		}
    }
    /**
     * Source of networks for selectWiFi; scanResult may block, and close is called from the UI
     * thread to abort it.
     */
    interface NetworkLister {
    	List<Network> scanResult() throws IOException;
    	void close();
    }
    
	/**
	 * state 0 shows the fail icon, 1 a progress spinner, 2 the ok icon. Work is posted to the UI
	 * thread, so any thread may call it.
	 */
	void setStatus(final int state, final int stepid, final String statustext) {
		Log.d(TAG, "new status " + statustext);
		runOnUiThread(new Runnable(){
			public void run() {
				ViewGroup blk=(ViewGroup) findViewById(stepid);
				blk.setVisibility(View.VISIBLE);
				// On the rejoin rows, attempt 1 and attempts 2 or more get different texts.
				if(attempt>0 && (stepid==R.id.step4 || stepid==R.id.step6)) {
					TextView text=(TextView) blk.findViewById(R.id.text);
					text.setText(attempt==1 ? R.string.rejoin_the_device_network2 : R.string.rejoin_the_device_network3);
				}
				ProgressBar statprgr=(ProgressBar)blk.findViewById(R.id.progress);
				statprgr.setVisibility(state==1 ? View.VISIBLE:View.GONE);
				ImageView staticon=(ImageView)blk.findViewById(R.id.icon);
				staticon.setImageResource(state==0 ? R.drawable.fail : R.drawable.ok);
				staticon.setVisibility(state==1 ? View.GONE:View.VISIBLE);
				TextView status=(TextView)blk.findViewById(R.id.status);
				status.setText(statustext);
				Log.d(TAG, "View new status " + statustext);
			}
		});
	}
	
	/**
     * Open HTTP connection with standard timeouts and credentials
     * @param url URL to connect
     * @return Connection handler
     * @throws MalformedURLException
     * @throws IOException
     */
    protected HttpURLConnection connect(String url) throws MalformedURLException, IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(40000);
		conn.setReadTimeout(80000);
		// A fixed login cookie is sent with every request to the device.
		conn.setRequestProperty("Cookie", "user=admin; pass=admin");
		return conn;
    }
    /**
     * Reads the cached results and starts a new scan for the next call, so each call returns the
     * previous scan; entries whose BSSID is all zeros are skipped.
     */
    class LocalList implements NetworkLister {
		WifiManager wifiman=(WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		@Override
		public List<Network> scanResult() {
			List<ScanResult> scanres = wifiman.getScanResults();
			wifiman.startScan();
			if(scanres==null) return null;
			ArrayList<Network> list= new ArrayList<Network>(scanres.size() );
			for(ScanResult net: scanres) {
				if ("00:00:00:00:00:00".equals(net.BSSID)) continue;
				list.add(new Network(net.SSID, net.BSSID, null, net.capabilities, net.level));
			}
			return list;
		}
		public void close() {};
    };
    /**
     * Fetches the device's survey page and reads the table with id site_survey. Each six-cell row
     * gives SSID (cell 0), channel (1), capabilities (2), signal percent (4) and BSSID (value of
     * the third child of cell 5).
     */
    class RemoteList implements NetworkLister {
    	InputStream in=null;
    	
		@Override
		public List<Network> scanResult() throws IOException {
			ArrayList<Network> res=new ArrayList<Network>(scanres.size());
            String url = "http://device.example/wclient.asp";
			HttpURLConnection conn=connect(url);
			try {
				in=conn.getInputStream();
				if(in==null) {
					Log.d(TAG, "Unattended server respond: "+conn.getResponseCode()+" "+conn.getResponseMessage());
					Log.d(TAG, "Content-type:"+conn.getContentType());
				} else {
					// The stream is closed right after parsing, so a tap arriving later has
					// nothing left to abort.
					org.jsoup.nodes.Document doc=Jsoup.parse(in, "utf-8", url);
					close();
					Element table=doc.getElementById("site_survey");
					Elements rows=table.child(0).child(0).children();
					for(Element row: rows) {
						Elements cols=row.children();
						if(cols.size()==6) {
							Elements cols1=cols.get(5).children();
							if(cols1.size()>=3) {
								String percent=cols.get(4).text();
								res.add(new Network(cols.get(0).text(), cols1.get(2).val(), cols.get(1).text(), 
										cols.get(2).text(), 
											Integer.parseInt(percent.substring(0, percent.length()-1))));
							}
						}
					}
				}
			} catch(NullPointerException e) {
				throw new IOException(getString(R.string.respond_parsing_error));
			} finally {
				close();
				conn.disconnect();
			}
			
			return res;
		}

		/**
		 * Synchronized because the UI thread calls it while the worker may be reading the same
		 * stream.
		 */
		public void close() {
			synchronized (this) {
				if(in!=null) try { in.close();} catch (IOException e) {};
				in=null;
			}
		};
    };
    /**
     * BSSID of the device network, set by the wizard and reformatted by register_device.
     */
    private String MAC;
	/**
	 * Button handler. While resultData still holds registerCode (the wizard has not finished), the
	 * result is RESULT_CANCELED; the interrupt makes the wizard's current wait throw
	 * InterruptedException.
	 */
	public void finish(View btn) {
		if(resultData.hasExtra("registerCode"))setResult(RESULT_CANCELED, resultData);
		wizard.interrupt();
		finish();
	}
	/**
	 * Builds a SOAP envelope by hand with argv as element name and value pairs, posts it and
	 * returns the first error and result elements of the answer. Both stay null on any failure.
	 */
	public static Node[] soapRequest(String op, Object... argv)
	{
    	Node[] respond=new Node[2];
    	HttpURLConnection conn=null;
		BufferedOutputStream out=null;
    	InputStream in;
		try {
            conn=(HttpURLConnection) new URL("https://service.example/user/iphoneservice.asmx").openConnection();
			conn.setConnectTimeout(40000);
			conn.setReadTimeout(80000);
			conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setRequestProperty("Accept-Charset", "utf-8");
            conn.setRequestProperty("SOAPAction","http://tempuri.org/"+op);
            out=new BufferedOutputStream(conn.getOutputStream());
            out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><".getBytes());
            out.write(op.getBytes());
            out.write(" xmlns=\"http://tempuri.org/\">".getBytes());
            for(int k=0;k<argv.length;k+=2) {
                out.write(("<" + argv[k] + ">").getBytes());
                try {
                    // & is replaced first so the entities added afterwards are not escaped again,
                    // e.g. "a<b" becomes "a&lt;b".
                    final String[] from={"&","\"","'","<",">"};
                    final String[] to={"&amp;","&quot;","&apos;","&lt;","&gt;"};
                	String val=(String) argv[k + 1];
                    for(int j=0;j<to.length;j++) val=val.replace(from[j], to[j]);
                    out.write(val.getBytes());
                } catch(ClassCastException e) {
                	// Stream arguments are sent Base64 encoded
            		byte[] buf=new byte[3072];
	                int len;
	                // A value that is not a String is read as an InputStream; 3072 is a multiple
	                // of 3, so each full buffer encodes without padding.
	                while ((len=((InputStream)argv[k + 1]).read(buf)) > 0) {
	                	out.write(Base64.encode(buf,0,len,Base64.DEFAULT));
	                }
                }
                out.write(("</" + argv[k] + ">").getBytes());
            }
            out.write( ("</" + op + "></soap:Body></soap:Envelope>").getBytes());
            out.close();out=null;
            in=conn.getInputStream();
            if(in==null) {
            	Log.d(TAG, "Unattended server respond: "+conn.getResponseCode()+" "+conn.getResponseMessage());
				Log.d(TAG, "Content-type:"+conn.getContentType());
            } else {
				Log.d(TAG, "Content-type:"+conn.getContentType());
				DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
				try {
					// DOCTYPE declarations are rejected wherever the parser supports this feature.
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// Feature not supported by this parser
				}
				Document doc=dbf.newDocumentBuilder().parse(in);
            	in.close(); 
            	// Takes the first element with each name anywhere in the answer.
            	respond[0] = doc.getElementsByTagName ("error").item(0);
            	respond[1] = doc.getElementsByTagName ("result").item(0);
            	Log.d(TAG, "error:"+(respond[0]!=null ? respond[0].getTextContent() : "null")+".");
            	Log.d(TAG, "result:"+(respond[1]!=null ? respond[1].getTextContent() : "null")+".");
            }
		} catch (FileNotFoundException e) {
			Log.d(TAG, "Unattended server respond (no body): "+conn.getHeaderFields());
			try {
				Log.d(TAG, "Status: "+conn.getResponseCode()+" "+conn.getResponseMessage());
			} catch (IOException e1) {
				Log.d(TAG, "IOException");
			}
			in=conn.getErrorStream();
			byte[] buf=new byte[2048];
			int len;
			if(in!=null) try {
				while((len=in.read(buf))>0) Log.d(TAG, new String(buf,0,len));
			} catch (IOException e1) {
				e1.printStackTrace();
			} finally {
				try { in.close();} catch (IOException e1) { e1.printStackTrace(); }
			}
		} catch (MalformedURLException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} finally
        {
        	// Disconnects on every path, including after a failure.
        	if(conn!=null) conn.disconnect();
            if(out!=null) try { out.close();} catch (IOException e1) { e1.printStackTrace(); }
        }
		return respond;
	}
}
