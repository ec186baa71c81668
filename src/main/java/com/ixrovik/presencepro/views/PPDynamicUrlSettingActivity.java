/*
 * Lets the user choose a server URL, typed or picked from a server list, and keeps it only after
 * the server answers a check. onCreate fills the field from the stored or default URL and calls
 * fetchSettings; its background ServerCheckTask stores the body in responseBody and posts message
 * 1 (error) or 2 (success) to ServerResponseHandler, which dismisses the progress dialog and, on a
 * first success, builds the list through loadServerList. Save, or selectServer, runs
 * saveServerUrl, whose task is kept in serverTask; when that task's reply contains "resultCode",
 * the URL is stored in PPApp and the preferences and the screen closes with result 1.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.adapters.ConnectionSettingsAdapter;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.parsers.ConnectionSettingsParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PPDynamicUrlSettingActivity extends Activity
{
	private Button btnCancel;
	private Button btnSave;
	private EditText etUrl;
	private RelativeLayout layoutUrlCancel = null;
	private RelativeLayout layoutDynamicUrl;
	private ListView lvServers;
	/**
	 * Current candidate URL, starting from the app's server URL. The text watcher, the Done
	 * action, the clear button and selectServer all overwrite it, and saveServerUrl appends the
	 * check path to it.
	 */
	public String serverUrl = PPApp.getServerUrl();
	
	/**
	 * Set only by saveServerUrl. fetchUrl compares itself with this field to tell the save check
	 * from the directory fetch, so a newer save replaces an older one as the task whose reply
	 * stores the URL.
	 */
	private ServerCheckTask serverTask = null;
	/**
	 * Static, so every instance shares it, and onCreate resets it. While it is false, a success
	 * message builds the server list. A reply to the save task confirms the chosen URL and the
	 * screen closes.
	 */
	private static boolean serverListShown = false;
	/**
	 * Written by each task on its background thread and read by loadServerList when message 2
	 * arrives, so it holds the body of the last reply read.
	 */
	private String responseBody = "";
	/**
	 * Built with the no-argument Handler constructor during field setup, so its messages run on
	 * the looper of the thread that creates the activity.
	 */
	private final ServerResponseHandler handler = new ServerResponseHandler(this);
	
	/**
	 * Static with a weak reference, so a pending message does not hold the activity. Message 1
	 * comes from the exception path in fetchUrl or a response without "resultCode", and message 2
	 * from a response containing "resultCode".
	 */
	private static class ServerResponseHandler extends Handler
    {
        private final WeakReference<PPDynamicUrlSettingActivity> activityRef;
        
        public ServerResponseHandler(PPDynamicUrlSettingActivity activity)
        {
            activityRef = new WeakReference<PPDynamicUrlSettingActivity>(activity);
        }
        
        @Override
        public void handleMessage(final Message msg)
        {
            PPDynamicUrlSettingActivity wkRef = activityRef.get();
            switch (msg.what)
            {
                case 1:
                    // Closes the progress dialog that saveServerUrl opened before the error text
                    // is shown.
                    CommonDialog.dismissProgressDialog();
                    Logger.debug("PPDynamicUrlSettingActivity", "SERVER_RESPONSE_ERROR");
                    wkRef.showMessageDialog(PPApp.appContext.getString(R.string.err_msg_server_response));
                    break;
                case 2:
                    // Only the first success message builds the list. Setting the flag here keeps
                    // later success messages from rebuilding it.
                    if (!serverListShown)
                    {
                        serverListShown = true;
                        wkRef.loadServerList();
                    }
                    CommonDialog.dismissProgressDialog();
                    Logger.debug("PPDynamicUrlSettingActivity", "SERVER_RESPONSE_SUCCESS");
                    break;
                default:
                    break;
            }
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, because window features must be requested before the
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dynamic_url_setting);

		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnSave = (Button) findViewById(R.id.btn_save);
		etUrl = (EditText) findViewById(R.id.et_url);
		etUrl.setOnClickListener(clickListener);
		layoutUrlCancel = (RelativeLayout) findViewById(R.id.layout_url_cancel);
		layoutUrlCancel.setOnClickListener(clickListener);
		
		lvServers = (ListView) findViewById(R.id.lv_servers);
		// A stored URL takes precedence over the app default, and in both branches the clear
		// button starts out visible.
		if(PPApp.preferences.getServerUrl() == null) {
			etUrl.setText(serverUrl);
			layoutUrlCancel.setVisibility(View.VISIBLE);
		} else {
			etUrl.setText(PPApp.preferences.getServerUrl());
			layoutUrlCancel.setVisibility(View.VISIBLE);
		}
		// Puts the caret after the last character so that typing continues the URL.
		etUrl.setSelection(etUrl.length());
		
		layoutDynamicUrl = (RelativeLayout) findViewById(R.id.layout_dynamic_url);
		layoutDynamicUrl.setBackgroundResource(R.drawable.bg_round_rect);

		btnCancel.setOnClickListener(clickListener);
		btnSave.setOnClickListener(clickListener);
		etUrl.setOnEditorActionListener(new OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    serverUrl = etUrl.getText().toString();
                }
                // Returning false leaves the event unconsumed, so the default Done handling still
                // runs.
                return false;
            }
        });
		
		etUrl.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                serverUrl = etUrl.getText().toString();

                if (serverUrl.equals(""))
                {
                    serverUrl = "https://portal.example";
                    etUrl.setHint("https://portal.example");
                    PPApp.preferences.setDeveloperMode(false);
                    layoutUrlCancel.setVisibility(View.GONE);
                }
                else
                {
                    // The match is exact and case-sensitive, so a trailing slash or different case
                    // counts as another URL and turns developer mode off. The preference follows
                    // each keystroke.
                    if (serverUrl.equals("https://staging.example") ||
                    		serverUrl.equals("https://sandbox.example"))
                    {
                        PPApp.preferences.setDeveloperMode(true);
                        layoutUrlCancel.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        PPApp.preferences.setDeveloperMode(false);
                        layoutUrlCancel.setVisibility(View.VISIBLE);
                    }
                }
                // Any edit shows the server list again.
                setServerListVisible(true);
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            	
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
            	
            }
        });	
		
		// Reset before the fetch, so the first success message of this instance builds the list
		// even if an earlier instance set the static flag.
		serverListShown = false;
		fetchSettings();
	}
	
	OnClickListener clickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	switch (v.getId())
            {
            	case R.id.et_url:
            		setServerListVisible(true);
            		break;
            	case R.id.layout_url_cancel:
            		// Clearing the text also runs the text watcher's empty branch, which turns
            		// developer mode off.
            		etUrl.setText("");
            		serverUrl = "https://portal.example";
            		layoutUrlCancel.setVisibility(View.GONE);
            		break;
            	case R.id.btn_cancel:
            		// Cancel sets the same result code, 1, that a confirmed save sets.
            		setResult(1);
            		finish();
                    break;
                case R.id.btn_save:
                	saveServerUrl();
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Runs one GET. The save task accepts the URL; any other task lists servers.
     */
    private class ServerCheckTask extends AsyncTask<String, Integer, Void>
    {
        @Override
        protected Void doInBackground(String... params)
        {
            // Runs on a background thread and gives null. fetchUrl reports its outcome only
            // through responseBody, handler messages and the activity's state.
            return fetchUrl(params);
        }
        
        @Override
        protected void onCancelled(Void result)
        {
            super.onCancelled(result);
        }
        
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }
        
        protected Void fetchUrl(String... params)
        {
            Logger.debug("PPDynamicUrlSettingActivity", "Http connect request for response==============");
            // readLine drops line ends, so the lines are joined with nothing between them.
            StringBuffer sBuffer = new StringBuffer();
            try
            {
                // Only the first argument is read. An empty params array throws here and ends in
                // the catch, which sends message 1.
                String urlAddr = params[0];
                // A URL without a protocol throws MalformedURLException. For example, the typed
                // text "portal" gives "portal/cloud/json/", which leads to message 1 and the error
                // dialog.
                URL url = new URL(urlAddr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                if (conn != null)
                {
                    // The connect and read phases each have a 10 s limit.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // With caching off, each check reaches the server rather than a stored copy.
                    conn.setUseCaches(false);
                    // With any status other than 200 the body stays empty. "resultCode" is then
                    // absent and the error message is sent.
                    try
                    {
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                        // Decodes the body with the platform default charset.
                        InputStreamReader isr = new InputStreamReader(conn.getInputStream());
                        BufferedReader br = new BufferedReader(isr);
                        while (true) 
                        {
                            String line = br.readLine();
                            if (line == null)
                                break;
                            sBuffer.append(line);
                        }
                        br.close();
                        conn.disconnect();
                    }
                    }
                    finally
                    {
                        // Runs even when getResponseCode or the read throws, and the exception
                        // then still reaches the outer catch.
                        conn.disconnect();
                    }
                }
                responseBody = sBuffer.toString();
                // To check the URL is correct or again prompt.
                if (responseBody.contains("resultCode")) 
                {
                    // Identity check: only the task object last stored by saveServerUrl takes this
                    // branch, and the task started by fetchSettings never does.
                    if (this == serverTask) 
                    {
                    	PPApp.setServerUrl(serverUrl, this);
                        // Store the selected server URL.
                        PPApp.preferences.setServerUrl(serverUrl);
                        // Message 2 dismisses the progress dialog. If the list is not yet built,
                        // it is built from this reply's body.
                        handler.sendEmptyMessage(2);
                        
                        // Report the result back to the main page.
                        setResult(1);
                        finish();
                    }
                    else
                    {
                        // Successful directory fetches, and replies to save tasks that a newer
                        // save has replaced, only post message 2.
                        handler.sendEmptyMessage(2);
                    }
                }
                else
                {
                    // A 200 reply without the marker and any non-200 reply both end here.
                    handler.sendEmptyMessage(1);
                }
                Logger.debug("PPDynamicUrlSettingActivity", "url== " + url);
                Logger.debug("PPDynamicUrlSettingActivity", "Response== " + responseBody);
            }
            catch (Exception e)
            {
            	Logger.error("PPDynamicUrlSettingActivity", "Server URL Exception = " + e.getMessage());
                handler.sendEmptyMessage(1);
            }
            return null;
        }
    }
    
	/**
	 * Runs from message 2 on the handler's thread. The parser fills the list passed inside the
	 * Object array from responseBody. When no rows parse, the list keeps whatever adapter it had,
	 * which is none on the first load.
	 */
	public void loadServerList()
    {
        List<PPConnectionSettingsModel> lstServers = new ArrayList<PPConnectionSettingsModel>();
        ConnectionSettingsParser parser = new ConnectionSettingsParser();
        parser.parse(responseBody, new Object[]
                {lstServers });
        
        if (lstServers != null && lstServers.size() > 0)
        {
            ConnectionSettingsAdapter adapter = new ConnectionSettingsAdapter(this,
                    R.layout.dynamic_url_row, lstServers);
            
            lvServers.setAdapter(adapter);
        }
    }
	
	/**
	 * serverUrl is set before setText, and the text watcher then sets it again from the field, so
	 * both match before saveServerUrl reads it.
	 */
	public void selectServer(String url)
    {
        serverUrl = url;
        etUrl.setText(url);
        
        saveServerUrl();
    }
	
	private void setServerListVisible(boolean isVisible)
    {
        if (isVisible)
        {
            lvServers.setVisibility(View.VISIBLE);
        }
        else
        {
            lvServers.setVisibility(View.GONE);
        }
    }
	
	// Fetch the list of available servers.
    private void fetchSettings()
    {
        // Not stored in serverTask, so fetchUrl treats its reply as the directory and not as a
        // save check.
        ServerCheckTask infoTask = new ServerCheckTask();
        // Debug builds read the directory from the current server URL plus
        // "/espapi/cloud/json/settings". Other builds use the fixed directory host.
        infoTask.execute(PPApp.isDebug ? PPApp.getServerUrl() + "/espapi/cloud/json/settings" : "https://directory.example/espapi/cloud/json/settings");
    }
    
    private void saveServerUrl()
    {
        // Assigned before execute, so the task finds itself in serverTask when its reply arrives.
        serverTask = new ServerCheckTask();
        serverTask.execute(serverUrl + "/cloud/json/");

        // Stays open until message 1 or 2 dismisses it.
        CommonDialog.showProgressDialog(PPDynamicUrlSettingActivity.this, false);
        
        // Can only turn developer mode on here, whereas the text watcher also turns it off.
        if (serverUrl.equals("https://staging.example") || 
        		serverUrl.equals("https://sandbox.example")) {
            PPApp.preferences.setDeveloperMode(true);
        }
        Logger.debug("PPDynamicUrlSettingActivity", "URL = " + serverUrl);
    }
    
    private void showMessageDialog(String msg)
    {
        // The dialog is not cancelable, so the back key leaves it open, and its dismiss button
        // only closes it.
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(PPDynamicUrlSettingActivity.this);
        alt_bld.setMessage(msg)
               .setCancelable(false)
               .setPositiveButton(getString(R.string.dismiss), 
            		   new DialogInterface.OnClickListener()
                         {
                             public void onClick(DialogInterface dialog, int id)
                             {
                             }
                         }); 
         
        AlertDialog alert = alt_bld.create();
        alert.show();
    }
	
}
