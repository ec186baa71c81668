/*
 * Walks the user through adding a network camera in steps: an intro, a prompt to search, a scan of
 * the local subnet, then a form for address, port, DDNS name, admin credentials and camera name.
 * FindCameraTask probes candidate address and port pairs with an HTTP getDevName request, and
 * CameraConfigTask sends a sequence of configuration requests to the chosen camera; both post a
 * single Message to IpCameraHandler when they end. The handler reads message.what together with
 * the shared step field to decide whether to fill the form, return to manual entry or call
 * submitRegistration, which hands a JSON property list to DeviceManager. The registration answer
 * arrives through onSuccess or onFailure on pageListener, which is registered in onResume and
 * removed in onPause. Fields such as ipAddress, port, adminName, cameraName and cameraFound are
 * written by the background tasks and read on the UI thread.
 */
package com.ixrovik.presencepro.views.ipcamera;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.WeakReferenceHandler;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

/**
 * PPAddIPCamera
 *
 * <pre>
 *     Add an IP Camera.
 * </pre>
 *
 */
public class PPAddIPCamera extends Activity implements ResponseListener {

	private static final String TAG = PPAddIPCamera.class.getSimpleName();

	// steps of the layout
    private static final int INITIAL_STEP = 0;
    /**
     * advanceStep moves INITIAL_STEP to FIND_CAMERA_STEP, then FIND_SEARCH_STEP, then
     * ENTER_MANUAL_DATA_STEP, and any other value back to FIND_CAMERA_STEP.
     */
    private static final int FIND_CAMERA_STEP = 1;
    private static final int FIND_SEARCH_STEP = 2;
    private static final int ENTER_MANUAL_DATA_STEP = 3;

    // result codes set on the handler message besides the camera's own <result> values
    private static final int RESULT_EXCEPTION = 9;
    /**
     * These values share Message.what with the integer parsed from the camera's <result> tag, so
     * they must not equal any value the handler treats as a camera result (0 and -1 to -8).
     */
    private static final int RESULT_HTTP_ERROR = 10;
    private static final int RESULT_MISSING_VALUE = 11;
    private static final int RESULT_DDNS_DISABLED = 12;
    private static final int RESULT_NAME_MISMATCH = 13;
    private static final int RESULT_BAD_WEB_PORT = 14;
    private static final int RESULT_NO_PHONE_IP = 15;

    /**
     * Milliseconds, as setConnectTimeout expects, and applied only to scan probes. The scan covers
     * 21 ports times 254 addresses, 5334 probes, so in the worst case the connect phase alone can
     * take 5334 × 0.5 s, about 44 minutes.
     */
    private static final int SCAN_CONNECT_TIMEOUT = 500;

    // indices into the configuration request list
    private static final int PASSWORD_URL = 0;
    /**
     * Slots in a 10-entry array that CameraConfigTask runs in index order; verifyResponse switches
     * on the same indices. Only indices 0 to 5 are ever given URLs here, and empty slots are
     * skipped.
     */
    private static final int UPNP_URL = 1;
    private static final int ADD_DEV_NAME_URL = 2;
    private static final int ADD_DEV_NAME_PROBE_URL = 3;
    private static final int DDNS_URL = 4;
    private static final int GET_DDNS_URL = 5;
    private static final int REBOOT_URL = 7;
    private static final int PORT_URL = 9;

    
    /**
     * Wraps this activity as the ResponseListener; DeviceManager only holds it between onResume
     * and onPause, under TAG.
     */
    private final ResponseHandler pageListener = new ResponseHandler(PPAddIPCamera.this);
    /**
     * Holds the activity through a weak reference; both background tasks obtain their result
     * Message from it and send it back through it.
     */
    private final IpCameraHandler handler = new IpCameraHandler(PPAddIPCamera.this);
    
    private DeviceManager deviceManager = DeviceManager.getInstance();

	/**
	 * Used for every Toast, including those raised from the static handler through outer.context.
	 */
	private Context context;

	private String ddnsName = "";
	private String ipAddress = "";
	private String port = "";
	private String adminName = "";
	private String adminPassword = "";
	/**
	 * Source of the subnet prefix the scan walks; set once in initViews.
	 */
	private String localIp = "";
	/**
	 * Kept so onDestroy can cancel a scan still running.
	 */
	private FindCameraTask findCamTask;
	String productId = "";
	String cameraName = "";
	String propertiesJson = "";
	/**
	 * Set by the handler after a scan; together they decide whether the credential-change request
	 * is built and which text showFoundResult displays.
	 */
	boolean cameraFound = false;
	boolean loginFailed = false;

	/**
	 * Read on both threads: the UI changes it through advanceStep and the handler, and the scan
	 * loop on the worker thread stops as soon as it is no longer FIND_SEARCH_STEP.
	 */
	int step = INITIAL_STEP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is added, so this has to precede
		// setContentView or the framework throws.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.ipcamera_registration);
		context = this;
		// Must run after setContentView, since every findViewById in initViews needs the inflated
		// layout.
		initViews();

	}

	// Buttons

	private Button backButton;
	private Button nextButton;
	private Button findCameraButton;

	// Layouts

	private ViewGroup pushWpsLayout;
	private ViewGroup findCameraLayout;
	
	// Text

	private TextView findCameraText;
	private TextView searchingText;
	private TextView registerText;

	// Inputs

	private EditText ddnsInput;
	private EditText ipAddressInput;
	private EditText portInput;
	private EditText adminInput;
	private EditText passwordInput;
    private EditText cameraNameInput;

	/**
	 * Binds the views, hides the form and the find-camera layout so only the intro layout shows,
	 * prefills saved values and works out the address whose subnet will be scanned.
	 */
	private void initViews() {
		
		// Buttons
		
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(buttonClickListener);
		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(buttonClickListener);
		findCameraButton = (Button) findViewById(R.id.btn_find_camera);
		findCameraButton.setOnClickListener(buttonClickListener);

		// Layouts
		
		findCameraLayout = (ViewGroup) findViewById(R.id.rl_find_camera);
		pushWpsLayout = (ViewGroup) findViewById(R.id.rl_push_wps);
		
		// Texts
		
		findCameraText = (TextView) findViewById(R.id.tv_find_camera);
		searchingText = (TextView) findViewById(R.id.tv_searching);		
		registerText = (TextView) findViewById(R.id.tv_register_camera);
		
		// Inputs
		
		ddnsInput = (EditText) findViewById(R.id.et_ddns);
		ipAddressInput = (EditText) findViewById(R.id.et_ipadd);
		portInput = (EditText) findViewById(R.id.et_port);
		adminInput = (EditText) findViewById(R.id.et_admin);
		passwordInput = (EditText) findViewById(R.id.et_pass);
		cameraNameInput = (EditText) findViewById(R.id.et_camera_name);

		// Default Positions

		registerText.setVisibility(View.GONE);
		ddnsInput.setVisibility(View.GONE);
		adminInput.setVisibility(View.GONE);
		passwordInput.setVisibility(View.GONE);
		ipAddressInput.setVisibility(View.GONE);
		portInput.setVisibility(View.GONE);
        cameraNameInput.setVisibility(View.GONE);
        findCameraLayout.setVisibility(View.GONE);

		// Preference values are applied only when non-null; DDNS name and port are not prefilled
		// here.
		setTextIfPresent(PPApp.preferences.getIpCameraAddress(), ipAddressInput);
		setTextIfPresent(PPApp.preferences.getIpCameraAdmin(), adminInput);
		setTextIfPresent(PPApp.preferences.getIpCameraPassword(), passwordInput);

		// In debug the cameras are looked for on the saved server's network, not the phone's LAN
		localIp = PPApp.isDebug ? android.net.Uri.parse(PPApp.getServerUrl()).getHost() : getLocalIpAddress();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removes the listener under the same TAG it was added with, so registration answers
		// arriving while paused are not delivered here.
		deviceManager.removeResponseHandler(TAG);
	}

	@Override
	protected void onResume() {
		super.onResume();
		deviceManager.addResponseHandler(pageListener, TAG);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) sets the flag the scan loop checks before each probe and interrupts the
		// worker; a cancelled AsyncTask does not run onPostExecute, so no result is posted after
		// destruction.
		if (findCamTask != null) {
			findCamTask.cancel(true);
		}
	}

	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.btn_back:
				finish();
				break;

			case R.id.btn_next:
				// Only at the form step does Next validate and start configuration; from the intro
				// it moves to the find-camera step.
				if (step == ENTER_MANUAL_DATA_STEP) {
					validateInput();
				} else {
					advanceStep();
				}
				break;

			case R.id.btn_find_camera:
				startFindCamera();
				break;

			default:
				Logger.error(TAG, "Unknown screen tap!");
				break;
			}		
		}
	};

	/**
	 * Reads all six inputs trimmed, then checks them in order: camera name, DDNS name or IP
	 * (either one is enough), port, admin name. The first failure shows its toast and stops; the
	 * password may be empty. Example: name "Garage" with both DDNS and IP empty shows only the
	 * DDNS/IP toast.
	 */
	private void validateInput() {
        // saves entered information
        ddnsName = ddnsInput.getText().toString().trim();
        ipAddress = ipAddressInput.getText().toString().trim();
        port = portInput.getText().toString().trim();
        adminName = adminInput.getText().toString().trim();
        adminPassword = passwordInput.getText().toString().trim();
        cameraName = cameraNameInput.getText().toString().trim();
        
		boolean isEntryGood = false;
		if (cameraName.isEmpty()) {
			Toast.makeText(context, getString(R.string.ipcamera_empty_camera_name), Toast.LENGTH_SHORT).show();
		} else {			
			if (ddnsName.isEmpty() && ipAddress.isEmpty()) {
				Toast.makeText(context, getString(R.string.ipcamera_empty_DDNS_IP), Toast.LENGTH_SHORT).show();
			} else {
				if (port.isEmpty()) {
					Toast.makeText(context, getString(R.string.ipcamera_empty_port), Toast.LENGTH_SHORT).show();
				} else {
					if (adminName.isEmpty()) {
						Toast.makeText(context, getString(R.string.ipcamera_empty_admin_username), Toast.LENGTH_SHORT).show();
					} else {
						isEntryGood = true;
					}
				}
			}
		}
		if (isEntryGood) {
			// Step is forced to ENTER_MANUAL_DATA_STEP so that a zero result from the
			// configuration run leads the handler to submitRegistration rather than to the scan
			// path.
			saveSettings();
			step = ENTER_MANUAL_DATA_STEP;
            setFormVisible(false);
            sendConfigRequests();
		}
	}

    /**
     * Toggles the inputs and Next together; hidden while configuration runs and shown again by
     * onFailure so the user can retry.
     */
    public void setFormVisible(boolean visible) {
        int formVisibility = View.VISIBLE;
        if (!visible) {
            formVisibility = View.GONE;
        }
        cameraNameInput.setVisibility(formVisibility);
        adminInput.setVisibility(formVisibility);
        passwordInput.setVisibility(formVisibility);
        ipAddressInput.setVisibility(formVisibility);
        portInput.setVisibility(formVisibility);
        ddnsInput.setVisibility(formVisibility);
        nextButton.setVisibility(formVisibility);
    }

    /**
     * Empties the address fields before the scan writes its progress text into them; admin and
     * password are kept.
     */
    private void clearInputs() {
		ddnsInput.setText("");
		ipAddressInput.setText("");
		portInput.setText("");
	}

	/**
	 * Writes only non-empty values, so a blank field never erases a stored one. Called from
	 * validateInput and showFoundResult on the UI thread and from checkDdns and checkWebPort on
	 * the worker thread.
	 */
	private void saveSettings() {
		if (!ddnsName.isEmpty()) {
			PPApp.preferences.setIpCameraDdns(ddnsName);
		}
		if (!ipAddress.isEmpty()) {
			PPApp.preferences.setIpCameraAddress(ipAddress);
		}
		if (!port.isEmpty()) {
			PPApp.preferences.setIpCameraPort(port);
		}
		if (!adminName.isEmpty()) {
			PPApp.preferences.setIpCameraAdmin(adminName);
		}
		if (!adminPassword.isEmpty()) {
			PPApp.preferences.setIpCameraPassword(adminPassword);
		}
	}

	/**
	 * The order matters: advanceStep moves step to FIND_SEARCH_STEP before execute, and
	 * scanForCamera only probes while step has that value, so starting the task first could end
	 * the scan before any probe.
	 */
	private void startFindCamera() {
		findCamTask = new FindCameraTask();

		clearInputs();
		advanceStep();
		
		findCamTask.execute(new String[0]);
	}

	/**
	 * Writes the candidate into the disabled IP and port fields themselves, e.g. "On port... 88".
	 */
	private void showSearchStatus(String ipAdd, String port) {
		setTextIfPresent(String.format("Checking IP Address... %1$s", ipAdd), ipAddressInput);
		setTextIfPresent(String.format("On port... %1$s", port), portInput);
	}

	/**
	 * Each branch sets the full visibility of the step it enters rather than changing only what
	 * differs from the previous step, so the result does not depend on where it came from.
	 */
	private void advanceStep() {

		if (step == INITIAL_STEP) {
			
			// Show find camera layout
			
			step = FIND_CAMERA_STEP;
			
			pushWpsLayout.setVisibility(View.GONE);
			findCameraLayout.setVisibility(View.VISIBLE);
			findCameraText.setVisibility(View.VISIBLE);
			findCameraButton.setVisibility(View.VISIBLE);
			searchingText.setVisibility(View.GONE);
			registerText.setText(getString(R.string.ipcamera_register_camera));
			
			nextButton.setVisibility(View.GONE);
			registerText.setVisibility(View.GONE);
			ddnsInput.setVisibility(View.GONE);
			adminInput.setVisibility(View.GONE);
			passwordInput.setVisibility(View.GONE);
            cameraNameInput.setVisibility(View.GONE);
			// The address fields stay visible here because the scan uses them as its progress
			// display.
			ipAddressInput.setVisibility(View.VISIBLE);
			portInput.setVisibility(View.VISIBLE);

		} else if (step == FIND_CAMERA_STEP) {
			
			// Show searching text while the scan runs
			step = FIND_SEARCH_STEP;

			findCameraText.setVisibility(View.GONE);
			findCameraButton.setVisibility(View.GONE);
			searchingText.setVisibility(View.VISIBLE);
			
			nextButton.setVisibility(View.GONE);
			registerText.setVisibility(View.GONE);
			ddnsInput.setVisibility(View.GONE);
			adminInput.setVisibility(View.GONE);
			passwordInput.setVisibility(View.GONE);
            cameraNameInput.setVisibility(View.GONE);
			// Disabled while the scan overwrites them with progress text; re-enabled on entering
			// the form step.
			ipAddressInput.setEnabled(false);
			portInput.setEnabled(false);
			
		} else if (step == FIND_SEARCH_STEP) {
			
			// Show device data inputs
			step = ENTER_MANUAL_DATA_STEP;
			
			searchingText.setVisibility(View.GONE);
			// The second registration prompt is only used after a scan hit; otherwise the prompt
			// set on entering FIND_CAMERA_STEP remains.
			if (cameraFound) {
				registerText.setText(getString(R.string.ipcamera_register_camera2));
			}

			nextButton.setVisibility(View.VISIBLE);
			registerText.setVisibility(View.VISIBLE);
			ddnsInput.setVisibility(View.VISIBLE);
			adminInput.setVisibility(View.VISIBLE);
			passwordInput.setVisibility(View.VISIBLE);

			ipAddressInput.setEnabled(true);
			portInput.setEnabled(true);
			adminInput.setText("");
            cameraNameInput.setVisibility(View.VISIBLE);

        } else {
			
			// Back to the find camera layout
			step = FIND_CAMERA_STEP;
			
			// Reached only from ENTER_MANUAL_DATA_STEP; the handler instead resets step to
			// FIND_SEARCH_STEP before calling advanceStep, so error paths land back on the form.
			findCameraText.setVisibility(View.VISIBLE);
			findCameraButton.setVisibility(View.VISIBLE);
			searchingText.setVisibility(View.GONE);
			registerText.setText(getString(R.string.ipcamera_register_camera));
			
			nextButton.setVisibility(View.GONE);
			registerText.setVisibility(View.GONE);
			ddnsInput.setVisibility(View.GONE);
			adminInput.setVisibility(View.GONE);
			passwordInput.setVisibility(View.GONE);
            cameraNameInput.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing unless cameraFound. On a failed login the toast shows the marker name instead
	 * of the device name; otherwise the scan results are saved and the credentials put in the
	 * form. It then fills address and port and advances, which the handler only calls at
	 * FIND_SEARCH_STEP, so the form step follows.
	 */
	private void showFoundResult() {
		if (cameraFound) {
			if (loginFailed) {
				cameraName = "BAD LOGIN";
			} else {
				saveSettings();
				setTextIfPresent(adminName, adminInput);
				setTextIfPresent(adminPassword, passwordInput);
			}
			Toast.makeText(context, getString(R.string.ipcamera_found, cameraName, ipAddress, port), Toast.LENGTH_LONG)
					.show();
			setTextIfPresent(ipAddress, ipAddressInput);
			setTextIfPresent(port, portInput);

			advanceStep();
		}
	}

	/**
	 * Builds the request list in the order the camera is configured: credential change, UPnP on,
	 * set name, read name back, DDNS on, read DDNS. Every credential and name is URL-encoded
	 * before it is placed in a query.
	 */
	private void sendConfigRequests() {
		String[] configRequests = new String[10];
		configRequests[PASSWORD_URL] = "";
		configRequests[6] = "";
		configRequests[REBOOT_URL] = "";
		configRequests[8] = "";
		configRequests[PORT_URL] = "";

		String encodedAdmin = encodeParam(adminName);
		String encodedPassword = encodeParam(adminPassword);

		// Only for a camera found by the scan with a working login: it logs in as admin with an
		// empty password and replaces user name and password with the entered ones, so every later
		// request uses the entered credentials.
		if (cameraFound && !loginFailed) {
			configRequests[PASSWORD_URL] = String.format(
                    "http://%1$s:%2$s/cgi-bin/CGIProxy.fcgi?cmd=changeUserNameAndPwdTogether&usrName=admin&newUsrName=%3$s&oldPwd=&newPwd=%4$s&usr=admin&pwd=",
					ipAddress, port, encodedAdmin, encodedPassword);
		}

		configRequests[UPNP_URL] = String.format(
				"http://%1$s:%2$s/cgi-bin/CGIProxy.fcgi?cmd=setUPnPConfig&isEnable=1&usr=%3$s&pwd=%4$s", ipAddress,
				port, encodedAdmin, encodedPassword);
		configRequests[ADD_DEV_NAME_URL] = String.format(
				"http://%1$s:%2$s/cgi-bin/CGIProxy.fcgi?cmd=setDevName&devName=%3$s&usr=%4$s&pwd=%5$s", ipAddress,
				port, encodeParam(cameraName), encodedAdmin, encodedPassword);
		// The read-back is checked by checkDeviceName against cameraName, confirming the previous
		// request took effect.
		configRequests[ADD_DEV_NAME_PROBE_URL] = String.format(
				"http://%1$s:%2$s/cgi-bin/CGIProxy.fcgi?cmd=getDevName&usr=%3$s&pwd=%4$s", ipAddress, port, encodedAdmin,
				encodedPassword);
		configRequests[DDNS_URL] = String.format(
				"http://%1$s:%2$s/cgi-bin/CGIProxy.fcgi?cmd=setDDNSConfig&isEnable=1&usr=%3$s&pwd=%4$s", ipAddress,
				port, encodedAdmin, encodedPassword);
		// checkDdns reads the factory DDNS name from this answer and replaces ddnsName and
		// ipAddress before submitRegistration uses them.
		configRequests[GET_DDNS_URL] = String.format(
				"http://%1$s:%2$s/cgi-bin/CGIProxy.fcgi?cmd=getDDNSConfig&usr=%3$s&pwd=%4$s", ipAddress, port,
				encodedAdmin, encodedPassword);

		CameraConfigTask camTask = new CameraConfigTask();
		// The task's final Message goes to the handler; a zero result while step is
		// ENTER_MANUAL_DATA_STEP triggers submitRegistration.
		camTask.execute(configRequests);
	}

	/**
	 * Packs the connection details into a JSON object of the form
	 * {"properties":[{"name":"ipc.ddns","value":...}, ...]} with five entries in the order added,
	 * then asks DeviceManager to register the camera; the answer comes back through onSuccess or
	 * onFailure.
	 */
	private void submitRegistration() {
		try {
			productId = "7001";

            JSONObject joProperties = new JSONObject();
            JSONArray jaProperties = new JSONArray();

            JSONObject joDDNS = new JSONObject();
            joDDNS.put("name", "ipc.ddns");
            joDDNS.put("value", ddnsName);

            JSONObject joIPAddress = new JSONObject();
            joIPAddress.put("name", "ipc.ipAddress");
            joIPAddress.put("value", ipAddress);

            JSONObject joPort = new JSONObject();
            joPort.put("name", "ipc.port");
            joPort.put("value", port);

            JSONObject joAdmin = new JSONObject();
            joAdmin.put("name", "ipc.admin");
            joAdmin.put("value", adminName);

            JSONObject joPassword = new JSONObject();
            joPassword.put("name", "ipc.adminPassword");
            joPassword.put("value", adminPassword);

            jaProperties.add(joDDNS);
            jaProperties.add(joIPAddress);
            jaProperties.add(joPort);
            jaProperties.add(joAdmin);
            jaProperties.add(joPassword);
            joProperties.put("properties", jaProperties);
            propertiesJson = joProperties.toString();

			Toast.makeText(context, "Registering IP camera: " + cameraName, Toast.LENGTH_LONG).show();
			// the properties hold the admin password, so they are not logged
			Logger.debug(TAG, "Registering IP camera: " + cameraName);
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.error(TAG, e.getLocalizedMessage());
		}
		// Runs even after a JSONException, in which case propertiesJson keeps its earlier value,
		// initially "".
		deviceManager.registerIpCamera(TAG, productId, cameraName, propertiesJson);
	}

	/**
	 * Guards only against null; an empty string still overwrites the field.
	 */
	private void setTextIfPresent(String text, EditText input) {
		if (text != null) {
			input.setText(text);
		}
	}

	/**
	 * Form encoding: "p@ss word" becomes "p%40ss+word". UTF-8 is always supported by the platform,
	 * so the fallback to the raw value does not occur in practice.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/*
	 * Extract an XML text between two tags. returns "" if tags not found or if
	 * nothing in between.
	 */
	private String extractXmlValue(String xml, String openTag, String closeTag) {
		// Example: for "<result>0</result>" the open tag is at 0 and the close tag at 9, so the
		// value is substring(8, 9), "0". Each tag is searched from the start of the string, so
		// only its first occurrence counts.
		String value = "";
		int start = xml.indexOf(openTag);
		if (start > -1) {
			int end = xml.indexOf(closeTag);
			if (end > -1) {
				start += openTag.length();
				value = xml.substring(start, end);
			}
		}
		return value;
	}

	/**
	 * Get the first non-loopback IPv4 address.
	 * 
	 * @return address or empty string
	 */
	public String getLocalIpAddress() {
		// Walks interfaces and their addresses in enumeration order and returns the first
		// non-loopback one whose text has no colon, which rules out IPv6. Any exception yields "",
		// which the scan turns into RESULT_NO_PHONE_IP.
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress();
						boolean isIPv4 = sAddr.indexOf(':') < 0;

						if (isIPv4) {
							return sAddr;
						}
					}
				}
			}
		} catch (Exception ex) {
		} // exceptions are ignored
		return "";
	}

	/**
	 * Raw AsyncTask whose callbacks cast to String[] and Message and delegate to typed helpers;
	 * the parameters passed to execute are not used.
	 */
	private class FindCameraTask extends AsyncTask {

		/**
		 * Body of the last probe that returned HTTP 200, read by extractDeviceName.
		 */
		private String response = "";
		/**
		 * A single Message per scan; every probe overwrites what, arg1 and obj, so the message
		 * sent reflects the last probe made.
		 */
		private Message resultMessage = null;

		@Override
		protected Object doInBackground(Object... params) {
			return scanForCamera((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			deliverResult((Message) result);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			showProgress((String[]) values);
		}

		protected Message scanForCamera(String... urls) {
			resultMessage = handler.obtainMessage();

			// scan the local subnet of the phone's IP

			final int STARTING_PORT = 88;
			// Upper bounds are exclusive: ports 88 to 108 and host parts 2 to 255, 21 × 254 = 5334
			// candidates.
			final int ENDING_PORT = 109;
			final int STARTING_ADDRESS = 2;
			final int ENDING_ADDRESS = 256;

			// Probes log in as "admin" with whatever adminPassword currently holds, which is ""
			// until validateInput has run.
			adminName = "admin";

			String sIPAdd = "";
			String sPrefix = "";
			// The prefix keeps the text up to and including the last dot. No dot, or a dot at
			// index 0, leaves it empty and ends the scan with RESULT_NO_PHONE_IP.
			int idx = localIp.lastIndexOf(".");
			if (idx > 0) {
				sPrefix = localIp.substring(0, idx + 1);
			}

			if (!sPrefix.isEmpty()) {

				// loop through all the address pairs

				for (int iPort = STARTING_PORT; iPort < ENDING_PORT; iPort++) {
					// Addresses form the inner loop, so one port is tried across the whole subnet
					// before the next port.
					for (int iSubAddress = STARTING_ADDRESS; iSubAddress < ENDING_ADDRESS; iSubAddress++) {
						sIPAdd = String.format("%1$s%2$d", sPrefix, iSubAddress);
						String sPort = Integer.toString(iPort);
						String sURL = String.format(
								"http://%1$s:%2$s/cgi-bin/CGIProxy.fcgi?cmd=getDevName&usr=%3$s&pwd=%4$s", sIPAdd,
								sPort, encodeParam(adminName), encodeParam(adminPassword));
						// Published before the step check so the UI shows each candidate as it is
						// reached.
						publishProgress(new String[] { sIPAdd, sPort });
						// Checked for every candidate, so leaving FIND_SEARCH_STEP or cancelling
						// ends the scan at the next one.
						if (step == FIND_SEARCH_STEP && !isCancelled()) {
							boolean found = requestDevice(sURL);
							// A hit needs HTTP 200 and a <result> that parses as an integer;
							// anything else returns false.
							if (found) {
								cameraFound = true;
								 port = sPort;
								ipAddress = sIPAdd;
								// The device name is read only for result 0. Another value, e.g.
								// -2, still counts as found but leaves that value in the message,
								// and the handler treats -2 as a failed login.
								if (resultMessage.what == 0) {
									extractDeviceName();
								}
							} else {
								// Skips the exit checks below, which only matter after a hit.
								continue;
							}
						} else {
							break;
						}
						if (cameraFound || step != FIND_SEARCH_STEP) {
							break;
						}
					}
					if (cameraFound || step != FIND_SEARCH_STEP) {
						break;
					}
				}
			} else {
				cameraFound = false;
				Logger.error(TAG, "ERROR FINDING PHONE IP ADDRESS!!!");
				resultMessage.what = RESULT_NO_PHONE_IP;
			}
			// When the loop ends without a hit, the message carries the last probe's outcome,
			// usually RESULT_EXCEPTION from an unreachable host, which the handler turns into
			// manual entry.
			return resultMessage;
		}

		/**
		 * Runs on the UI thread via onProgressUpdate; update holds the address and the port.
		 */
		protected void showProgress(String... update) {
			super.onProgressUpdate(update);
			showSearchStatus(update[0], update[1]);
		}

		/**
		 * Runs on the UI thread after doInBackground and hands the result to the handler instead
		 * of acting on it here.
		 */
		protected void deliverResult(Message message) {
			super.onPostExecute(message);
			handler.sendMessage(message);
		}

		/**
		 * GETs the URL and joins the body lines without separators. The result code is parsed from
		 * that body whatever the status was, so both paths reach the parse below.
		 */
		private boolean requestDevice(String requestUrl) {
			boolean isHTTPSuccess;
			try {
				isHTTPSuccess = false;
				StringBuffer responseStringBuilder = new StringBuffer();

				URL url = new URL(requestUrl);
				URLConnection con = url.openConnection();
				HttpURLConnection httpURLConnection = (HttpURLConnection) con;
				httpURLConnection.setRequestMethod("GET");
				// A host on the local network answers at once; an address with none behind it
				// must not hold the scan for the system's connect timeout.
				httpURLConnection.setConnectTimeout(SCAN_CONNECT_TIMEOUT);

				if (httpURLConnection != null) {
					if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

						isHTTPSuccess = true;
						Logger.debug(TAG, "DEVICE REPONSE SUCCESS!!!");
						InputStreamReader isr = new InputStreamReader(httpURLConnection.getInputStream());
						BufferedReader bufferedReader = new BufferedReader(isr);
						String line = null;
						while ((line = bufferedReader.readLine()) != null) {
							responseStringBuilder.append(line);
						}
						bufferedReader.close();

						httpURLConnection.disconnect();
					} else {
						isHTTPSuccess = false;
						Logger.error(TAG, "DEVICE REPONSE ERROR!!!");
						resultMessage.what = RESULT_HTTP_ERROR;
						resultMessage.arg1 = httpURLConnection.getResponseCode();
						resultMessage.obj = httpURLConnection.getResponseMessage();
					}

				}

				response = responseStringBuilder.toString();
				Logger.debug(TAG, response);

				String sResultCode = extractXmlValue(response, "<result>", "</result>");

				// A missing or empty <result> gives "", so parseInt throws and the catch replaces
				// what and obj with RESULT_EXCEPTION and the exception text. This includes a
				// non-200 answer, whose body stays empty.
				resultMessage.what = Integer.parseInt(sResultCode);
				resultMessage.arg1 = HttpURLConnection.HTTP_OK;
				resultMessage.obj = response;

				return isHTTPSuccess;
			} catch (Exception e) {
				isHTTPSuccess = false;
				e.printStackTrace();
				resultMessage.what = RESULT_EXCEPTION;
				resultMessage.obj = e.getLocalizedMessage();
			}
			return isHTTPSuccess;
		}

		/**
		 * Copies <devName> into cameraName; an empty value marks the message RESULT_MISSING_VALUE.
		 */
		private boolean extractDeviceName() {
			boolean isGood = true;

			String sName = extractXmlValue(response, "<devName>", "</devName>");
			cameraName = sName;
			if (sName.isEmpty()) {
				isGood = false;
				resultMessage.what = RESULT_MISSING_VALUE;
			}

			return isGood;
		}

	}

	/**
	 * Same structure as FindCameraTask, but its requests use the platform's default connect
	 * timeout and run one after another against the chosen camera until one fails.
	 */
	private class CameraConfigTask extends AsyncTask {
		private String response = "";
		private Message resultMessage = null;

		@Override
		protected Object doInBackground(Object... params) {
			return sendRequests((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			deliverResult((Message) result);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			showProgress((String[]) values);
		}

		protected Message sendRequests(String... urls) {
			// arg2 is set to the index of each request before it runs, so after an early stop it
			// names the step that failed.
			resultMessage = handler.obtainMessage();

			for (int idx = 0; idx < urls.length; idx++) {
				// Null and empty slots are skipped, which is how optional requests such as the
				// credential change are left out.
				if (urls[idx] != null && !urls[idx].isEmpty()) {
					resultMessage.arg2 = idx;
					boolean valid = fetchUrl(urls[idx]);
					if (valid) {
						// Only the part before the first '&' is shown, e.g.
						// ".../CGIProxy.fcgi?cmd=setUPnPConfig", so user name and password never
						// reach the screen.
						publishProgress(new String[] { urls[idx].split("&", 2)[0] });
						valid = verifyResponse(idx);
						if (valid) {
							// After these steps the worker pauses 5000 ms before the next request;
							// an interrupt only logs and the run continues.
							if (idx == PASSWORD_URL || idx == REBOOT_URL || idx == UPNP_URL) {
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
									Logger.error(TAG, e.getLocalizedMessage());
								}
							}
						} else {
							break;
						}
					} else {
						break;
					}
				}
			}
			// what holds the last parsed result, so a run that completes sends the <result> of the
			// last request, 0 when it succeeded.
			return resultMessage;
		}

		protected void showProgress(String... update) {
			super.onProgressUpdate(update);
			// Shown in registerText, which stays visible at the form step while the inputs are
			// hidden.
			registerText.setText(String.format("Processing...\n%1$s", update[0]));
		}

		protected void deliverResult(Message message) {
			super.onPostExecute(message);
			handler.sendMessage(message);
		}

		/**
		 * Same flow as requestDevice: a missing <result> ends in RESULT_EXCEPTION, and a 200 with
		 * a parsed result returns true whatever that result is.
		 */
		private boolean fetchUrl(String requestUrl) {
			boolean isHTTPSuccess;
			try {
				isHTTPSuccess = false;
				StringBuffer responseStringBuilder = new StringBuffer();

				URL url = new URL(requestUrl);
				URLConnection con = url.openConnection();
				HttpURLConnection httpURLConnection = (HttpURLConnection) con;
				httpURLConnection.setRequestMethod("GET");

				if (httpURLConnection != null) {
					if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

						isHTTPSuccess = true;
						Logger.debug(TAG, "DEVICE REPONSE SUCCESS!!!");
						InputStreamReader isr = new InputStreamReader(httpURLConnection.getInputStream());
						BufferedReader bufferedReader = new BufferedReader(isr);
						String line = null;
						while ((line = bufferedReader.readLine()) != null) {
							responseStringBuilder.append(line);
						}
						bufferedReader.close();

						httpURLConnection.disconnect();
					} else {
						isHTTPSuccess = false;
						Logger.error(TAG, "DEVICE REPONSE ERROR!!!");
						resultMessage.what = RESULT_HTTP_ERROR;
						resultMessage.arg1 = httpURLConnection.getResponseCode();
						resultMessage.obj = httpURLConnection.getResponseMessage();
					}

				}

				response = responseStringBuilder.toString();
				Logger.debug(TAG, response);

				String sResultCode = extractXmlValue(response, "<result>", "</result>");

				resultMessage.what = Integer.parseInt(sResultCode);
				resultMessage.arg1 = HttpURLConnection.HTTP_OK;
				resultMessage.obj = response;

				return isHTTPSuccess;
			} catch (Exception e) {
				isHTTPSuccess = false;
				e.printStackTrace();
				resultMessage.what = RESULT_EXCEPTION;
				resultMessage.obj = e.getLocalizedMessage();
			}
			return isHTTPSuccess;
		}

		/**
		 * Only the name read-back, the DDNS read and the port read inspect content; any other
		 * request passes on any parsed answer, even a non-zero <result>.
		 */
		private boolean verifyResponse(int requestCode) {
			boolean isGood = true;
			switch (requestCode) {
			case PASSWORD_URL:
				break;
			case UPNP_URL:
				break;
			case ADD_DEV_NAME_URL:
				break;
			case ADD_DEV_NAME_PROBE_URL:
				isGood = checkDeviceName();
				break;
			case DDNS_URL:
				break;
			case GET_DDNS_URL:
				isGood = checkDdns();
				break;
			case 6:
				break;
			case REBOOT_URL:
				break;
			case 8:
				break;
			case PORT_URL:
				isGood = checkWebPort();
				break;
			// Reached only for an index outside 0 to 9.
			default:
				isGood = false;
				Logger.debug(TAG, "Got a bad handle index of: " + requestCode);
			}
			return isGood;
		}

		/**
		 * Compares exactly, case included. An empty devName first sets RESULT_MISSING_VALUE, but
		 * since validateInput requires a non-empty cameraName the comparison then fails too, so
		 * the message ends as RESULT_NAME_MISMATCH.
		 */
		private boolean checkDeviceName() {
			boolean isGood = true;

			String name = extractXmlValue(response, "<devName>", "</devName>");
			if (name.isEmpty()) {
				resultMessage.what = RESULT_MISSING_VALUE;
				isGood = false;
			}

			if (name.equals(cameraName)) {
				// all is good
			} else {
				resultMessage.what = RESULT_NAME_MISMATCH;
				isGood = false;
			}

			return isGood;
		}

		private boolean checkDdns() {
			boolean isGood = true;

			String sEnabled = extractXmlValue(response, "<isEnable>", "</isEnable>");
			ddnsName = extractXmlValue(response, "<factoryDDNS>", "</factoryDDNS>");

			if (sEnabled.isEmpty() || ddnsName.isEmpty()) {
				resultMessage.what = RESULT_MISSING_VALUE;
				isGood = false;
			}

			if (isGood) {
				boolean enabled = sEnabled.equals("1");

				StringBuilder sbDDNS = new StringBuilder();
				sbDDNS.append("http://");
				sbDDNS.append(ddnsName);
				String ddnsAddress = sbDDNS.toString();
                try {
                    InetAddress ddnsIP = InetAddress.getByName(new URL(ddnsAddress).getHost());
                    ipAddress = ddnsIP.getHostAddress();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.error(TAG, "Unable to resolve raw IP from DDNS.");
                }
				
				if (enabled) {
					saveSettings();
				} else {
					resultMessage.what = RESULT_DDNS_DISABLED;
					isGood = false;
				}
			}

			return isGood;
		}

		/**
		 * Needs both ports present. The web port must be above 109, beyond the scanned range: "88"
		 * gives RESULT_BAD_WEB_PORT, "8080" becomes port and is saved.
		 */
		private boolean checkWebPort() {
			boolean isGood = true;

			String sWebPort = extractXmlValue(response, "<webPort>", "</webPort>");
			String sHttpsPort = extractXmlValue(response, "<httpsPort>", "</httpsPort>");

			if (sWebPort.isEmpty() || sHttpsPort.isEmpty()) {
				resultMessage.what = RESULT_MISSING_VALUE;
				isGood = false;
			}

			if (isGood) {
				if (Integer.parseInt(sWebPort) > 109) {
					port = sWebPort;
					saveSettings();
				} else {
					resultMessage.what = RESULT_BAD_WEB_PORT;
					isGood = false;
				}
			}

			return isGood;
		}

	}

	/**
	 * Static with a weak reference, so queued messages do not keep the activity reachable.
	 */
	private static class IpCameraHandler extends WeakReferenceHandler<PPAddIPCamera> {

		public IpCameraHandler(PPAddIPCamera context) {
			super(context);
		}

		@Override
		public void handleMessage(Message message) {
			PPAddIPCamera outer = get();

			// Both tasks report here; step tells them apart: FIND_SEARCH_STEP means a scan result,
			// ENTER_MANUAL_DATA_STEP a configuration result.
			switch (message.what) {
			case -8:
			case -7:
			case -6:
			case -5:
			case -4:
			case -3:
			case -1:
				// Setting FIND_SEARCH_STEP and then advancing lands on ENTER_MANUAL_DATA_STEP with
				// the form shown and enabled again.
				if (outer.step == ENTER_MANUAL_DATA_STEP) {
					outer.step = FIND_SEARCH_STEP;
					outer.advanceStep();
				}
				break;
			case -2:
				Toast.makeText(outer.context, (String) message.obj, Toast.LENGTH_LONG).show();

				// After a scan, showFoundResult advances to ENTER_MANUAL_DATA_STEP, so the check
				// below also fires and the form step is entered a second time with the same end
				// state.
				if (outer.step == FIND_SEARCH_STEP) {
					outer.cameraFound = true;
					outer.loginFailed = true;
					outer.showFoundResult();
				}
				if (outer.step == ENTER_MANUAL_DATA_STEP) {
					outer.step = FIND_SEARCH_STEP;
					outer.advanceStep();					
				}

				break;
			case 0:
				// During configuration, zero means every request passed and registration starts;
				// after a scan it marks the camera found.
				if (outer.step == ENTER_MANUAL_DATA_STEP) {
					outer.submitRegistration();
				} else {
					outer.cameraFound = true;
					outer.showFoundResult();
				}
				break;
			case RESULT_EXCEPTION:
				Toast.makeText(outer.context, (String) message.obj, Toast.LENGTH_LONG).show();
				// A scan that found nothing ends here too, and goes on to manual entry.
				if (outer.step == ENTER_MANUAL_DATA_STEP || outer.step == FIND_SEARCH_STEP) {
					outer.step = FIND_SEARCH_STEP;
					outer.advanceStep();
				}
				break;
			case RESULT_HTTP_ERROR: {
				int errorCode = message.arg1;
				// arg1 holds the HTTP status and obj its reason phrase, as set when the request
				// failed.
				String response = String.format("ErrorCode: %1$d \n %2$s", errorCode, message.obj);
				Toast.makeText(outer.context, response, Toast.LENGTH_LONG).show();
				if (outer.step == ENTER_MANUAL_DATA_STEP) {
					outer.step = FIND_SEARCH_STEP;
					outer.advanceStep();
				}
				break;
			}
			case RESULT_MISSING_VALUE:
			case RESULT_DDNS_DISABLED:
			case RESULT_NAME_MISMATCH:
			case RESULT_BAD_WEB_PORT:
				// obj here is the raw response body stored by the last fetch, shown as the toast
				// text.
				Toast.makeText(outer.context, (String) message.obj, Toast.LENGTH_LONG).show();
				if (outer.step == ENTER_MANUAL_DATA_STEP) {
					outer.step = FIND_SEARCH_STEP;
					outer.advanceStep();
				}
				break;
			case RESULT_NO_PHONE_IP:
				Toast.makeText(outer.context, outer.getString(R.string.ipcamera_no_device_ip), Toast.LENGTH_LONG)
						.show();
				// From FIND_SEARCH_STEP advancing opens the form, so the user can enter the camera
				// by hand.
				if (outer.step == FIND_SEARCH_STEP) {
					outer.advanceStep();
				}
				break;
			// Catches every value not listed, including positive camera results from 1 to 8.
			default:
				Logger.error(TAG, "Unknown message in IPCamera server communications handler.");
                if (outer.step == ENTER_MANUAL_DATA_STEP) {
                    outer.step = FIND_SEARCH_STEP;
                    outer.advanceStep();
                }
				break;
			}
		}
	}

	@Override
	public void onSuccess(int inResponseTo, int arg1, int arg2, Object extras, String tag) {
		switch (inResponseTo) {
		case 150: // IP camera registration
			Logger.debug(TAG, "Registration result:" + extras);
			finish();
			break;
		default:
			Logger.error(TAG, "Unknown message in IPCamera server communications handler.");
			break;
		}
	}

	@Override
	public void onFailure(int inResponseTo, int arg1, int arg2, Object extras, String tag) {
		switch (inResponseTo) {
		case 150: // IP camera registration
			Logger.error(TAG, "Registration ERROR:" + extras);
			// The obtained message only carries the failure details to the dialog and is never
			// sent. Showing the form again with step still at ENTER_MANUAL_DATA_STEP lets Next
			// rerun validation and the whole configuration sequence.
			CommonDialog.showMessageDialog(this, handler.obtainMessage(inResponseTo, arg1, arg2, extras));
			setFormVisible(true);
			break;
		default:
			Logger.error(TAG, "Unknown message in IPCamera server communications handler.");
			break;
		}
	}
}
