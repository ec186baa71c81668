package com.ixrovik.presencepro.views.ipcamera;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class IpCameraDiscovery 
{
    private static String logTag = "PPAmtkIPCameraDiscovery";
    private static String publicIpUrl = "https://ipv4.icanhazip.com/";
    private CameraResponseTask cameraTask = null;
    private UserAuthTask userTask = null;
    private PublicIpTask publicIpTask = null;
    private Handler handler = null;
    private String userName = null;
    private String password = null;
    private boolean addingAdmin = false;
    private boolean existingAdmin = false;
    
    
    private class UserAuthTask extends AsyncTask<String, Void, Message>
    {
        @Override
        protected Message doInBackground(String... params) 
        {
            return requestUserInfo(params);
        }

        @Override
        protected void onPostExecute(Message msg) 
        {
            deliverResult(msg);
        }
        
        protected Message requestUserInfo(String... params)
        {
            StringBuffer sBuffer = new StringBuffer();
            Message msg = handler.obtainMessage();
            
            try
            {
                final String urlAddr = params[0];
                Logger.debug(logTag, "Get user Response from URL = " + urlAddr.replaceAll("pwd=[^&]*", "pwd=****"));
                
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(userName, password.toCharArray());
                    }
                });
                
                URL url = new URL(urlAddr);
                URLConnection conn = url.openConnection();
                HttpURLConnection httpURLConnection = (HttpURLConnection)conn;
                httpURLConnection.setRequestMethod("GET");
                List<String> responseList = new ArrayList<String>();
                
                if (httpURLConnection != null) {
                    //set timeout to 10s
                    httpURLConnection.setConnectTimeout(10000);
                    httpURLConnection.setReadTimeout(10000);
                    try {
                        Logger.debug(logTag, "httpURLConnection ResponseCode() ===== " + httpURLConnection.getResponseCode());
                        if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStreamReader isr = new InputStreamReader(conn.getInputStream(),"utf8");
                            BufferedReader br = new BufferedReader(isr);
                            try {
                                String line = null;
                                while ((line = br.readLine()) != null) {
                                    sBuffer.append(line);
                                    responseList.add(line);
                                }
                            } finally {
                                br.close();
                            }
                        }
                    } finally {
                        httpURLConnection.disconnect();
                    }
                }
                String userResponse = sBuffer.toString();
                // 4: admin added, 5: existing admin authorized, 3: default admin authorized
                if(userResponse != null && !userResponse.isEmpty())
                {
                    Logger.debug(logTag, "User Response == " + userResponse);
                    if(addingAdmin)
                    {
                        msg.what = 4;
                        addingAdmin = false;
                    }
                    else if(existingAdmin)
                    {
                        msg.what = 5;
                        msg.obj = responseList;
                        existingAdmin = false;
                    }
                    else {
                        msg.what = 3;
                        msg.obj = responseList;
                    }
                    
                }
                else {
                    if(addingAdmin)
                    {
                        msg.what = -5;
                    }
                    else if(existingAdmin)
                    {
                        msg.what = -6;
                    }
                    else {
                        msg.what = -3;
                    }
                }
            }
            catch(Exception e)
            {
                Logger.error(logTag, "User Response Exception = " + e.getMessage());
                if(addingAdmin)
                {
                    msg.what = -5;
                }
                else if(existingAdmin)
                {
                    msg.what = -6;
                }
                else {
                    msg.what = -3;
                }
            }
            
            return msg;
        }
        
        protected void deliverResult(Message msg)
        {
            if(handler != null)
            {
                handler.sendMessage(msg);
            }
            if(userTask != null)
            {
                userTask.cancel(true);
                userTask = null;
            }
            if(addingAdmin)
            {
                addingAdmin = false;
            }
            else if(existingAdmin)
            {
                existingAdmin = false;
            }
        }
    }
    
    private class PublicIpTask extends AsyncTask<String, Void, Message>
    {
        @Override
        protected Message doInBackground(String... params)
        {
            return requestPublicIp(params);
        }

        @Override
        protected void onPostExecute(Message msg) 
        {
            deliverResult(msg);
        }
        
        protected Message requestPublicIp(String... params)
        {
            StringBuffer sBuffer = new StringBuffer();
            Message msg = handler.obtainMessage();
            
            try
            {
                final String urlAddr = params[0];
                URL url = new URL(urlAddr);
                URLConnection conn = url.openConnection();
                HttpURLConnection httpURLConnection = (HttpURLConnection)conn;
                httpURLConnection.setRequestMethod("GET");
                if (httpURLConnection != null) {
                    //set timeout to 10s
                    httpURLConnection.setConnectTimeout(10000);
                    httpURLConnection.setReadTimeout(10000);
                    //set Content-Type
                    httpURLConnection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
    
                    try {
                        if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStreamReader isr = new InputStreamReader(conn.getInputStream());
                            BufferedReader br = new BufferedReader(isr);
                            try {
                                String line = null;
                                while ((line = br.readLine()) != null) {
                                    sBuffer.append(line);
                                }
                            } finally {
                                br.close();
                            }
                        }
                    } finally {
                        httpURLConnection.disconnect();
                    }
                }
                String publicIP = sBuffer.toString();
                if(publicIP != null && !publicIP.isEmpty())
                {
                    Logger.debug(logTag, "PUBLIC IP == " + publicIP);
                    msg.what = 0;
                    msg.obj = publicIP;
                }
                else {
                    msg.what = -1;
                }
            }
            catch(Exception e)
            {
                Logger.error(logTag, "URL Exception = " + e.getMessage());
                msg.what = -2;
            }
            
            return msg;
        }
        
        protected void deliverResult(Message msg)
        {
            if(handler != null)
            {
                handler.sendMessage(msg);
            }
            if(publicIpTask != null)
            {
                publicIpTask.cancel(true);
                publicIpTask = null;
            }
        }
    }
    
    private class CameraResponseTask extends AsyncTask<String, Void, Message>
    {
        @Override
        protected Message doInBackground(String... params) 
        {
            return requestCameraResponse(params);
        }
    
        @Override
        protected void onPostExecute(Message msg) 
        {
            deliverResult(msg);
        }
        
        protected Message requestCameraResponse(String... params)
        {
            StringBuffer sBuffer = new StringBuffer();
            Message msg = handler.obtainMessage();
            
            try
            {
                final String ip = params[0];
                String port = params[1];
                
                String sUrl = "http://" + ip + ":" + port + "/";
                
                Logger.debug(logTag, "Get response from = " + sUrl);
                
                URL url = new URL(sUrl);
                URLConnection conn = url.openConnection();
                HttpURLConnection httpURLConnection = (HttpURLConnection)conn;
                httpURLConnection.setRequestMethod("GET");
                if (httpURLConnection != null) {
                    //set timeout to 10s
                    httpURLConnection.setConnectTimeout(10000);
                    httpURLConnection.setReadTimeout(10000);
                    //set Content-Type
                    httpURLConnection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
    
                    try {
                        if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStreamReader isr = new InputStreamReader(conn.getInputStream());
                            BufferedReader br = new BufferedReader(isr);
                            try {
                                String line = null;
                                while ((line = br.readLine()) != null) {
                                    sBuffer.append(line);
                                }
                            } finally {
                                br.close();
                            }
                        }
                    } finally {
                        httpURLConnection.disconnect();
                    }
                }
                String response = sBuffer.toString();
                if(response != null && !response.isEmpty())
                {
                    Logger.debug(logTag, "URL = " + sUrl + " Response = " + response);
                    msg.what = 1;
                    msg.obj = response;
                    msg.arg1 = Integer.parseInt(port);
                }
                else {
                    msg.what = 2;
                }
            }
            catch(Exception e)
            {
                Logger.error(logTag, "URL Exception = " + e.getMessage());
                msg.what = 2;
            }
            return msg;
        }
        
        protected void deliverResult(Message msg) 
        {
            if(handler != null)
            {
                handler.sendMessage(msg);
            }
            if(cameraTask == this)
            {
                cameraTask.cancel(true);
                cameraTask = null;
            }
        }    
    }
    
    IpCameraDiscovery(Handler uiHandler)
    {
        handler = uiHandler;
    }
    
    public void authenticateDefaultAdmin(String ip, String configUrl, String port, String userName, String password)
    {
        userTask = new UserAuthTask();
        this.userName = userName;
        this.password = password;
        String Url = "http://" + ip + ":" + port +  configUrl + "?action=list";
        userTask.execute(Url);
        
        Logger.debug(logTag, "=========== default admin authorization ===========");
        Logger.debug(logTag, "User = " + this.userName);
        Logger.debug(logTag, "Password = ****");
        Logger.debug(logTag, "Url = " + Url);
        Logger.debug(logTag, "===================================================");
    }
    
    public void authenticateExistingAdmin(String ip, String configUrl, String port, String userName, String password)
    {
        existingAdmin = true;
        userTask = new UserAuthTask();
        this.userName = userName;
        this.password = password;
        String Url = "http://" + ip + ":" + port +  configUrl + "?action=list";
        userTask.execute(Url);
        
        Logger.debug(logTag, "=========== existing admin authorization ===========");
        Logger.debug(logTag, "User = " + this.userName);
        Logger.debug(logTag, "Password = ****");
        Logger.debug(logTag, "Url = " + Url);
        Logger.debug(logTag, "====================================================");
    }
    
    
    public void addAdminUser(String ip, String configUrl, String port, String userName, String password)
    {
        addingAdmin = true;
        userTask = new UserAuthTask();
        this.userName = "admin";
        this.password = "";
        String Url = "http://" + ip + ":" + port +  configUrl + "?action=add&user=" + Uri.encode(userName) + "&pwd=" + Uri.encode(password) + "&grp=administrator&sgrp=ptz";
        userTask.execute(Url);
        
        Logger.debug(logTag, "=========== add admin ===========");
        Logger.debug(logTag, "User = " + this.userName);
        Logger.debug(logTag, "Url = " + Url.replaceAll("pwd=[^&]*", "pwd=****"));
        Logger.debug(logTag, "=================================");
    }
    
    public void fetchPublicIp()
    {
        publicIpTask = new PublicIpTask();
        // In debug the saved server tells the public address, not the outside service
        publicIpTask.execute(PPApp.isDebug ? PPApp.getServerUrl() + "/ip" : publicIpUrl);
    }
    
    public void probeCamera(String ip, int port) 
    {
        cameraTask = new CameraResponseTask();
        cameraTask.execute(ip,Integer.toString(port));
        Logger.debug(logTag, "start Get IP Camera Response");
    }
    
    
    public void cancelRequests()
    {
        if(cameraTask != null) 
        {
            cameraTask.cancel(true);
            cameraTask = null;
        }
        if(publicIpTask != null)
        {
            publicIpTask.cancel(true);
            publicIpTask = null;
        }
        if(userTask != null)
        {
            userTask.cancel(true);
            userTask = null;
            addingAdmin = false;
            existingAdmin = false;
        }
    }
}
