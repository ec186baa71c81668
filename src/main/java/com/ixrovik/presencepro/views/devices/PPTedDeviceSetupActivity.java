package com.ixrovik.presencepro.views.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.models.PPDeviceActivationInformationModel;
import com.ixrovik.virtuoso.models.PPDeviceRegistrationInfoModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PPTedDeviceSetupActivity extends Activity implements ResponseListener {


    private final ActivityHandler handler = new ActivityHandler(this);

    private static class ActivityHandler extends Handler {
        private final WeakReference<PPTedDeviceSetupActivity> activityRef;

        public ActivityHandler(PPTedDeviceSetupActivity activity) {
            activityRef = new WeakReference<PPTedDeviceSetupActivity>(activity);
        }

        @Override public void handleMessage(Message msg) {
            PPTedDeviceSetupActivity wkRef = activityRef.get();

            if(msg.what == 0) {
                Logger.debug("PPTedDeviceSetupActivity", "Recicved Ip address is = " + wkRef.localIp);
                int index =wkRef.localIp.lastIndexOf(".");
                wkRef.subIpAddress = wkRef.localIp.substring(0, index+1);
                Logger.debug("PPTedDeviceSetupActivity", "subIpAddess Ip address is = "+wkRef.subIpAddress);

                //Only once
                if(!wkRef.scanStarted) {
                    //Starting subnet scan here
                    for(int i=0;i<255;i++){
                        wkRef.fetchTask = wkRef.new FetchXmlTask();
                        // On the pool, so the addresses are tried side by side rather than one
                        // connect timeout after another.
                        wkRef.fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://"+wkRef.subIpAddress+Integer.toString(i)+"/stats.xml");
                        Logger.debug("PPTedDeviceSetupActivity",wkRef.subIpAddress+Integer.toString(i)+"/stats.xml");
                        wkRef.fetchTasks.add(wkRef.fetchTask);
                    }
                    // Set Scan started for the first time and no more
                    wkRef.scanStarted = true;
                }
            }else if(msg.what == 1){
                // cancel all the async task one by one
                do{
                    for (int j = 0; j < wkRef.fetchTasks.size(); j++) {
                        wkRef.fetchTasks.get(j).cancel(true);
                        wkRef.fetchTasks.remove(j);
                        Logger.debug("PPBlueLineSoftwareUpdateActivity5", "m_vector.size = " + wkRef.fetchTasks.size());
                    }
                }while(wkRef.fetchTasks.size() > 0);

                Logger.debug("PPTedDeviceSetupActivity","FOUND TED!");
                wkRef.plugGatewayText.setVisibility(View.INVISIBLE);
                wkRef.foundTedText.setVisibility(View.VISIBLE);
                wkRef.fetchTask = wkRef.new FetchXmlTask();
                wkRef.fetchTask.execute("http://" + wkRef.tedIp + "/api/CalibratorStatus.xml");
            }else if (msg.what == 2) {

                wkRef.deviceManager.requestDeviceActivationInfo("PPTedDeviceSetupActivity", "1004");
            }else if(msg.what == 5) {

                if (wkRef.activated.equals("1")) {

                    wkRef.doneVerifyingText.setVisibility(View.INVISIBLE);
                    wkRef.foundTedText.setVisibility(View.INVISIBLE);
                    wkRef.tedIcon.setVisibility(View.INVISIBLE);
                    wkRef.successText.setVisibility(View.VISIBLE);
                    wkRef.okayButton.setVisibility(View.VISIBLE);
                    wkRef.errorOkayButton.setVisibility(View.INVISIBLE);
                    wkRef.errorText.setVisibility(View.INVISIBLE);
                    wkRef.progressBar.setVisibility(View.INVISIBLE);
                    wkRef.activate=true;

                    Logger.debug("PPTedDeviceSetupActivity", "Activation success");
                }
            }else if(msg.what == 7) {
                    Logger.error("PPTedDeviceSetupActivity", "ACTIVATTION FAIL");
                    wkRef.errorText.setVisibility(View.VISIBLE);
                    wkRef.doneVerifyingText.setVisibility(View.INVISIBLE);
                    wkRef.plugGatewayText.setVisibility(View.INVISIBLE);
                    wkRef.errorOkayButton.setVisibility(View.VISIBLE);
                    wkRef.progressBar.setVisibility(View.INVISIBLE);
                    wkRef.tedIcon.setVisibility(View.INVISIBLE);
            }else if(msg.what == 6) {

                    wkRef.plugGatewayText.setVisibility(View.INVISIBLE);
                    wkRef.connectWifiText.setVisibility(View.VISIBLE);
                    wkRef.progressBar.setVisibility(View.INVISIBLE);
                    wkRef.wifiIcon.setVisibility(View.VISIBLE);

                    do{
                        for (int j = 0; j < wkRef.fetchTasks.size(); j++) {
                            wkRef.fetchTasks.get(j).cancel(true);
                            wkRef.fetchTasks.remove(j);
                            Logger.debug("PPTedDeviceSetupActivity", "m_vector.size = " + wkRef.fetchTasks.size());
                        }
                    }while(wkRef.fetchTasks.size() > 0);
            }
        }
    }
    
    // For Class
    private Button cancelButton = null;
    private Button okayButton = null;
	private Button errorOkayButton = null;
    private TextView plugGatewayText = null;
    private TextView foundTedText = null;
    private TextView doneVerifyingText = null;
    private TextView connectWifiText = null;
    private TextView successText = null;
	private TextView errorText = null;
    private TextView checkWifiText = null;
    private ImageView wifiIcon = null;
    private ImageView tedIcon = null;
	private ProgressBar progressBar = null;
	private String gatewayId = null ;
	private String gatewayVersion = null;
	private String activated = null;
	private String host = null;
	private String mtuId = null;
	private String detectedDeviceId = null;
	private String deviceId = null;
	private String results = null;
	private int counter = 0;
	private PPDeviceActivationInformationModel activationInfo = null;
	private PPDeviceRegistrationInfoModel registrationInfo = null;

    // These are objects of other classes
    private final ResponseHandler responseHandler = new ResponseHandler(this);
    private final DeviceManager deviceManager =  DeviceManager.getInstance();

    // For access point detection
    private String localIp = null;
    private String subIpAddress = null;
    private String tedIp = null;
    private FetchXmlTask fetchTask = null;
    private Vector<FetchXmlTask> fetchTasks = null; // list of each task
    private boolean scanStarted = false;
    private boolean activate = false;
    private boolean pendingFlag = false;
	private boolean tedFound = false;
    private int progress = 0;
    private final int maxProgress = 400;
	private Thread progressThread = null;
	private int counterP = 0;
	private int counterQ = 0;
    private String xmlContent;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // remove title bar
		setContentView(R.layout.ted_setup);
        this.setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.deviceManager.addResponseHandler(this.responseHandler, "PPTedDeviceSetupActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.deviceManager.removeResponseHandler("PPTedDeviceSetupActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressThread != null) {
            progressThread.interrupt();
        }
    }

	// CALLBACK METHODS
    @Override
    public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        if(CommonDialog.isProgressShowing()) {
            CommonDialog.dismissProgressDialog();
        }

        switch (reqid) {
            case 150: {
                Logger.debug("PPTedDeviceSetupActivity", "REQ_POST_REGISTER_DEVICE SUCCESS");

            }
            break;

            case 159: {
                this.activationInfo = this.deviceManager.getDeviceActivationInfo();
                this.startActivation();
                Logger.debug("PPTedDeviceSetupActivity", "REQ_GET_DEVICE_ACTIVATION_INFO_AT_LOCATION SUCCESS");
            }
            break;

            default: {
            }
            break;
        }

    }

    @Override
    public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        if(CommonDialog.isProgressShowing()) {
            CommonDialog.dismissProgressDialog();
        }

        switch (reqid) {
            case 150: {
                Logger.error("PPTedDeviceSetupActivity", "REQ_POST_REGISTER_DEVICE FAILURE");

            }
            break;

            case 159: {
                Logger.error("PPTedDeviceSetupActivity", "REQ_GET_DEVICE_ACTIVATION_INFO_AT_LOCATION FAILURE");

            }
            break;

            default: {
            }
            break;
        }

    }


    /////////////////////////////////////////////// View Controls ////////////////////////////////////
    public void setupViews() {

        this.cancelButton = (Button)this.findViewById(R.id.btncancel);
		this.okayButton = (Button) this.findViewById(R.id.btn_okay);

        this.cancelButton.setOnClickListener(this.clickListener);
		this.okayButton.setOnClickListener(this.clickListener);
		
		this.errorOkayButton = (Button) this.findViewById(R.id.btn_error_okay);
		this.errorOkayButton.setOnClickListener(this.clickListener);
        
        this.plugGatewayText = (TextView)this.findViewById(R.id.tv_plug_gateway);
        this.foundTedText = (TextView)this.findViewById(R.id.tv_found_ted);
		this.doneVerifyingText = (TextView)this.findViewById(R.id.tv_done_verifying);
        this.connectWifiText = (TextView)this.findViewById(R.id.tv_connect_wifi);
		this.successText = (TextView)this.findViewById(R.id.tv_ted_success);
		this.errorText = (TextView)this.findViewById(R.id.tv_ted_error);
        this.checkWifiText = (TextView)this.findViewById(R.id.tv_check_wifi);
        this.wifiIcon = (ImageView)this.findViewById(R.id.iv_icon_wifi);
		this.tedIcon = (ImageView)this.findViewById(R.id.iv_icon_ted);
		this.progressBar = (ProgressBar) this.findViewById(R.id.pro);
        this.fetchTasks = new Vector<FetchXmlTask>();

		this.activationInfo= new PPDeviceActivationInformationModel();
		this.registrationInfo = new PPDeviceRegistrationInfoModel();


		// Now a progress thread to show progress
		progressBar.setMax(400);
		progressThread = new Thread(){

		public void run(){

			try{
                while(progress <= 400)
                {
                        progressBar.setProgress(progress);
                        sleep(1000);
                        progress++;
                    if(progress == 100){
                        progress=0;
                    }

                }
            }catch(InterruptedException e){
			}
		}

		};


		progressThread.start();

		// Start the api thread to find out subnet the gateway phone is connected to
        if (AppUtils.getConnectionType(this) == '\u0001' && PPApp.isDebug) {

            // In debug the meter is the one at the saved server's address, not one on the LAN
            fetchTask = new FetchXmlTask();
            fetchTask.execute(PPApp.getServerUrl() + "/stats.xml");

        }else if (AppUtils.getConnectionType(this) == '\u0001') {

            LocalIpThread localIpThread = new LocalIpThread();
            localIpThread.start();

        }else if (AppUtils.getConnectionType(this) != '\u0001') {

            this.plugGatewayText.setVisibility(View.INVISIBLE);
            this.connectWifiText.setVisibility(View.VISIBLE);
            this.progressBar.setVisibility(View.INVISIBLE);
            this.wifiIcon.setVisibility(View.VISIBLE);
        }
    }

    private void startActivation(){

        deviceId = "MTU" + gatewayId + "-" + mtuId;
        if(gatewayVersion == null || gatewayVersion.isEmpty()){
            handler.sendEmptyMessage(7);
            return;
        }
        if(Integer.parseInt(gatewayVersion)<601){


            fetchTask = new FetchXmlTask();
            fetchTask.execute("http://"+tedIp+"/api/setSystemData.cgi?FIELD=3ACTH&VALUE="+activationInfo.getHost());
            Logger.debug("PPTedDeviceSetupActivity","Request set system data host");

            fetchTask = new FetchXmlTask();
            fetchTask.execute("http://"+tedIp+"/api/setSystemData.cgi?FIELD=3ACTP&VALUE="+activationInfo.getUri());
            Logger.debug("PPTedDeviceSetupActivity", "Request set system data uri");

            fetchTask = new FetchXmlTask();
            fetchTask.execute("http://"+tedIp+"/api/setSystemData.cgi?FIELD=3ACT&P="+activationInfo.getPort()+"&S="+activationInfo.getSsl()+"&C="+activationInfo.getDevcieActivationKey());
            Logger.debug("PPTedDeviceSetupActivity", "Request set system data port ssl activatekey");

            this.tedIcon.setVisibility(View.VISIBLE);
            this.foundTedText.setVisibility(View.INVISIBLE);
            this.doneVerifyingText.setVisibility(View.VISIBLE);
            progress=0;

            fetchTask = new FetchXmlTask();
            fetchTask.execute("http://"+tedIp+"/stats.xml");

            activate=true;

        }else{
            this.foundTedText.setVisibility(View.INVISIBLE);
            fetchTask = new FetchXmlTask();
            fetchTask.execute("http://" + tedIp + "/api/thirdparty.xml");

            // register tedPP
            deviceManager.registerDevice("PPTedDeviceSetupActivity", deviceId, "1002");

        }

    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode == 3114) {
            finish();
		}
	}

	
	/////////////////////////////////////////////// Handle Click ///////////////////////////////////
	View.OnClickListener clickListener = new View.OnClickListener() {
		@SuppressLint("NewApi")
        public void onClick(View v) {
			if(v == cancelButton) {
				finish();
			} else if( v == okayButton) {
				
					 // Now start Naming Activity
					 Intent intent = new Intent(PPTedDeviceSetupActivity.this, PPNameRegisteredDeviceActivity.class);
					 intent.putExtra("deviceId", deviceId);
					 intent.putExtra("description", "TED Energy Meter");
					 intent.putExtra("deviceType", 1002);

                    intent.putExtra("locationId", PPApp.settings.getLocationId());
					 startActivityForResult(intent, 3114);
				
			} else if(v == errorOkayButton) {
				finish();
			}
		}
	};

	private class FetchXmlTask extends AsyncTask<String, Void, Void>{

		@Override
	    protected Void doInBackground(String... params) {

            Logger.debug("PPTedDeviceSetupActivity", "Http connect request for xml");
			StringBuffer sBuffer = new StringBuffer();
			HttpURLConnection conn = null;

			try {

				String urlAddr = params[0];
				URL url = new URL(urlAddr);

				conn = (HttpURLConnection) url.openConnection();
				if (conn != null) {
					conn.setConnectTimeout(10000);

					// Disable caching
					conn.setUseCaches(false);

					if (conn.getResponseCode() == 200) {
						InputStreamReader isr = new InputStreamReader(conn.getInputStream());
						BufferedReader br = new BufferedReader(isr);

						String line = null;
						while ((line = br.readLine()) != null) {
							sBuffer.append(line);
						}
						br.close();
						conn.disconnect();
					}
				}
				xmlContent =  sBuffer.toString();
                // the query may carry the device activation key, so it is left out of the log
                Logger.debug("PPTedDeviceSetupActivity", "url== " + url.getProtocol() + "://" + url.getAuthority() + url.getPath());
                Logger.debug("PPTedDeviceSetupActivity", "xml== " + xmlContent);

                if(xmlContent.toString().contains("TED")){

                    int index = url.toString().lastIndexOf("/");
                    tedIp = url.toString().substring(7, index);
                    handler.sendEmptyMessage(1);

                    // Now proceed to fetch xml
                    Logger.debug("PPTedDeviceSetupActivity" ,"TED  ip address = "+tedIp );
                    tedFound = true;

                }
                if(xmlContent.contains("CalibratorStatus")){

                    xmlContent.replace(" ", "");

                    // xml parser
                    parseXml(xmlContent);
                    // Once startActivation has run, an activated meter ends the rounds
                    if (deviceId == null || !"1".equals(activated)) {
                        handler.sendEmptyMessage(2);
                    }

                    }
                if(xmlContent.contains("ThirdParty")){
                    xmlContent.replace(" ","");

                    // Parse xml
                    parseXml(xmlContent);
                    Logger.debug("PPTedDeviceSetupActivity", "m_bActivate = " + activate);

                    if (activate && activated.equals("1")) {
                        handler.sendEmptyMessage(5);
                        activate = true;
                        Logger.debug("PPTedDeviceSetupActivity", "SENT CHECK_ACTIVATTION1");
                    }

                }

			}catch (Exception e) {
                if (e.getMessage() != null) {
                    Logger.error("PPTedDeviceSetupActivity", e.getMessage());

                    if (e.getMessage().contains("192.168.0.254") && activate==false) {
                        handler.sendEmptyMessage(7);
                    }
                } else {
                    Logger.error("PPTedDeviceSetupActivity", "Exeption");
                }


                if(AppUtils.getConnectionType(PPTedDeviceSetupActivity.this) != '\u0001') {

                        handler.sendEmptyMessage(6);
                    }

			}finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return null;
		}
	}
	
	private void parseXml(String data){

		try {
			boolean bGatewayID = false;
			boolean bGatewayVer = false;
			boolean bActivated = false;
			boolean bResult =false;
			boolean bHost = false;
			boolean bMTUID = false;

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(new StringReader(data));

			StringBuilder sbDeviceId = new StringBuilder();
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				String sTag;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					sTag = parser.getName();
                    Logger.debug("PPTedDeviceSetupActivity", "START_DOCUMENT sTag = "
                            + sTag);
					break;

				case XmlPullParser.START_TAG:
					sTag = parser.getName();
                    Logger.debug("PPTedDeviceSetupActivity", "START_TAG sTag = "
                            + sTag);

					if(sTag.equals("GatewayID"))
						bGatewayID = true;
					else if(sTag.equals("GWVERSION"))
						bGatewayVer = true;
					else if(sTag.equals("Activated"))
						bActivated=true;
					else if(sTag.equals("Results"))
						bResult=true;
					else if(sTag.equals("Host"))
						bHost=true;
					else if(sTag.equals("MTUID1"))
						bMTUID=true;

					break;

				case XmlPullParser.TEXT:

					if (bGatewayID) {
                        Logger.debug("PPTedDeviceSetupActivity", "TEXT, GatewayID Text = "
                                + parser.getText());

						gatewayId = parser.getText();
						sbDeviceId.append("MTU");
						sbDeviceId.append(gatewayId);
						sbDeviceId.append("-");
						bGatewayID = false;
					}else if(bGatewayVer){

                        Logger.debug("PPTedDeviceSetupActivity", "TEXT, GatewayVer Text = "
                                + parser.getText());
						if(parser.getText()!=null){

                            gatewayVersion = AppUtils.extractDigits(parser.getText());
                            Logger.debug("PPTedDeviceSetupActivity","extract digit version = "+gatewayVersion);

						}
						bGatewayVer = false;

					}else if(bActivated){

                        Logger.debug("PPTedDeviceSetupActivity", "TEXT, Activated Text = "
                                + parser.getText());
						activated = parser.getText();

						if(activated.equals("1")) {
							handler.sendEmptyMessage(5);

						}
						bActivated = false;

					}else if(bResult){

                        Logger.debug("PPTedDeviceSetupActivity", "TEXT, Activated Text = "
                                + parser.getText());
						results = parser.getText();

						bResult=false;
					}else if(bHost){

                        Logger.debug("PPTedDeviceSetupActivity", "TEXT, Host Text = "
                                + parser.getText());
						host = parser.getText();

						bHost=false;

					}else if(bMTUID){

                        Logger.debug("PPTedDeviceSetupActivity", "TEXT, MTUID Text = "
                                + parser.getText());
						mtuId = parser.getText();
						sbDeviceId.append(mtuId);
                        Logger.debug("PPTedDeviceSetupActivity", "TEXT, DEVICEID Text = "
                                + sbDeviceId.toString());

						detectedDeviceId = null;
						bMTUID = false;

					}

					break;

				case XmlPullParser.END_TAG:
					parser.getName();
					break;
				}
				eventType = parser.next();
			}

		} catch (Exception e) {
		}
        Logger.debug("PPTedDeviceSetupActivity" ,"Device Id = "+detectedDeviceId);
	}	

	   // local Ip address of the running device
    class LocalIpThread extends Thread {
    	
        public void run() {

            try {

                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface interf = en.nextElement();

                    for (Enumeration<InetAddress> ips = interf.getInetAddresses(); ips.hasMoreElements();) {
                        InetAddress inetAddress = ips.nextElement();

                        if (!inetAddress.isLoopbackAddress()) {
                            Logger.debug("PPTedDeviceSetupActivity","inetAddress.getHostAddress() : "+inetAddress.getHostAddress().toString());

                            if(inetAddress.getHostAddress().toString().length() < 16) {
                                localIp = inetAddress.getHostAddress().toString();
                                handler.sendEmptyMessage(0);
                            }
                        }
                    }
                }
            } catch (SocketException e) {
                Logger.error("Testing",e.toString());
            }
        }
    }
}
