package com.ixrovik.presencepro.views.camera;

import android.content.Context;
import android.hardware.Camera;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.device.WriteCallback;
import com.ixrovik.presencepro.camera.RtspStreamer;
import com.ixrovik.presencepro.alarm.CameraController;
import com.ixrovik.presencepro.alarm.DataListener;
import com.ixrovik.presencepro.alarm.TaskListener;
import com.ixrovik.presencepro.alarm.ToggleListener;
import com.ixrovik.presencepro.motion.MotionDetector;
import com.ixrovik.presencepro.util.CommandBuilder;
import com.ixrovik.presencepro.util.FileChunkReader;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.dispatch.CommandDispatcher;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceFileManager;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPDeviceCommand;
import com.ixrovik.virtuoso.models.PPDeviceUploadFileModel;
import com.ixrovik.virtuoso.models.PPUserInfoModel;

import thirdparty.media.core.MediaContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class PPLocalCameraActivity extends PPLocalAutoDimActivity implements ToggleListener, TaskListener, WriteCallback,ResponseListener {


	private boolean isRecordingActive = false;
	private boolean fileUploadPending=false;
	public static final String TAG = PPLocalCameraActivity.class.getSimpleName();
	public static PPDeviceCommand deviceCommand = null;
	public CameraController cameraController;
	public Context context = null;

	private final CommandDispatcher commandDispatcher = new CommandDispatcher(requestHandler);
	private final DeviceFileManager fileStore = DeviceFileManager.getInstance();
	public final UserSessionManager virtuosoManager = UserSessionManager.getInstance();
	public MediaContext mediaContext = new MediaContext();



	public RtspStreamer cameraInfo=null;

	private PPDeviceUploadFileModel uploadFileModel = null;

	public View mainView = null;
	public View settingsView = null;
	public View controlView = null;
	public View statusView = null;
	public TextView statusText2 = null;
	public View statusPanel = null;


	private synchronized void uploadVideo(byte[]m_data) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("EspToken", PPApp.m_sharedPresence.getEspToken());
			jsonObj.put("proxyId", deviceId);
			jsonObj.put("deviceId", deviceId);
			// The duration is the seconds value from onProgress, sent as text. For example, 12
			// seconds is sent as "12".
			jsonObj.put("duration", "" +chunkCount);
			jsonObj.put("ext", "mp4");
			// The "incomplete" flag is the inverse of the reader's isComplete(). This needs
			// cameraSettings to be set, so this method is only reached through processRecording.
			jsonObj.put("incomplete", Boolean.valueOf(cameraSettings.isComplete() ? false : true));
			jsonObj.put("thumbnail", Boolean.valueOf(isPreviewReady ? true : false));
			jsonObj.put("newFileId", Integer.valueOf(frameIndex));
			jsonObj.put("fileId", Integer.valueOf(chunkFileRef));
			jsonObj.put("TAG", TAG);
			Logger.debug(TAG, "Seconds for File upload :: " +  chunkCount);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// frameIndex has already been copied into the request as newFileId. Resetting it here
		// means the next upload starts again from 0.
		frameIndex = 0;
		isRecordingActive = true;
		socketDispatcher.uploadFile(801, jsonObj, uploadFileModel, m_data);
	}

	private void uploadMotionEvent(boolean isCaptureImage, String refFilId) {

		ArrayList<JSONObject> m_MotionParamsList = new ArrayList<JSONObject>();
		JSONObject jsonObjForParams = new JSONObject();
		JSONObject jsonObjForPro = new JSONObject();


		// The device id joins the device uid and the user id with "::". For example, "abc" and 42
		// give "abc::42".
		String sDeviceId = AppUtils.getDeviceUid(context) + "::" + PPApp.m_sharedPresence.getUserId();
		try {

			jsonObjForPro.put("HostName", hostName);
			jsonObjForPro.put("Port", port);
			jsonObjForPro.put("EspToken", PPApp.m_sharedPresence.getEspToken());
			jsonObjForPro.put("DeviceId",  sDeviceId);
			jsonObjForPro.put("Type", "motion");

			jsonObjForParams.put("videoCount", Integer.valueOf(PPApp.m_sharedPresence.getVideoCount()));
			jsonObjForParams.put("deviceModel", "" +  AppUtils.getDeviceModel());
			// mediaType is "0" for a captured image and "1" otherwise.
			jsonObjForParams.put("mediaType",  isCaptureImage ? "0" : "1");
			jsonObjForParams.put("fileRef", refFilId);
			jsonObjForPro.put("TAG", TAG);
			m_MotionParamsList = CommandBuilder.buildParams(context, jsonObjForParams);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		motionSender.sendEvent(700, jsonObjForPro, m_MotionParamsList);
	}




	public MotionDetector motionDetector = null;


	public void captureFrame(boolean isCapture) {

		if (cameraController != null) {
			fileUploadPending=isCapture;
			// Snapshots are taken from the RTSP stream only while recording and connected.
			// Otherwise the preview is paused instead. fileUploadPending is set in both cases.
			if (cameraController.isRecording() && cameraInfo != null && cameraInfo.isRtspConnected()) {

				cameraInfo.setCallback(new DataListener() {

					@Override
					public void onData(byte[] data) {
						// Each non-null buffer the streamer delivers is uploaded as a snapshot,
						// and null buffers are ignored.
						if (data != null) {

							fileStore.uploadSnapshot(TAG, deviceId, data);

						}
					}
				});

			} else {
				cameraController.pausePreview();
			}
		}
	}

	/**
	 * Only the plain space character counts, not tabs or other whitespace. Null returns false.
	 */
	public boolean hasSpace(String spaceCheck){
		if(spaceCheck!=null) {
			for (int i = 0; i < spaceCheck.length(); i++) {
				if (spaceCheck.charAt(i) == ' ') {
					return true;
				}
			}
		}
		return false;

	}

	private void updateUserName(){

		if (fullUserName != null) {

			if (hasSpace(fullUserName)) {

				// The name is split at the first space. "Ann Marie Lee" gives first name "Ann" and
				// last name "Marie Lee". A leading space gives an empty first name and puts the
				// rest in the last name.
				firstName = fullUserName.split(" ")[0];

				int index = fullUserName.indexOf(" ");


				lastName = fullUserName.substring(index + 1);


				Logger.debug(TAG, "m_strFirstName1= " + firstName);
				Logger.debug(TAG, "m_strLastName1= " + lastName);
			} else {

				// With no space, the whole name becomes the first name and the last name is
				// cleared. If fullUserName is null, both fields keep their earlier values and are
				// still sent.
				firstName = fullUserName.split(" ")[0];
				lastName = "";


			}
		}


		JSONObject jsonObj = new JSONObject();

		try {


			jsonObj.put("password", "");


			jsonObj.put("firstName", firstName);


			jsonObj.put("lastName", lastName);

			virtuosoManager.requestUserUpdate(TAG, null, null, jsonObj);


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void updateDeviceName() {
		JSONObject jsonObj = new JSONObject();

		JSONObject jsonObjDevice = new JSONObject();


		try {
			jsonObj.put("UserKey", PPApp.m_sharedPresence.getUserKey());
			jsonObj.put("deviceId", deviceId);

			// deviceCommand is static and must be set before this runs.
			jsonObjDevice.put("desc", deviceCommand.getCameraName());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		commandDispatcher.updateDevice(154, jsonObj, jsonObjDevice);
	}

	public MyReceiver msgReceiver = null;

	private CommandDispatcher socketDispatcher = new CommandDispatcher(socketStateHandler);
	private CommandDispatcher motionSender = new CommandDispatcher(chargingHandler);
	public Camera camera;


	public EditText primaryEdit = null;


	public EditText secondaryEdit = null;

	public TextView infoText = null;
	public TextView statusSubText = null;


	private PPUserInfoModel userInfo = null;// store the user information during
	// the session.
	public String deviceId = null;
	public String fullUserName = null; // first name + last name
	public String firstName= null; // will be used for update in user info
	public String lastName= null;
	private String hostName = null;
	private String port = null;
	private boolean isAutoFocus = false;

	private byte[] frameBuffer = null;

	private int chunkFileRef = 0;

	private int frameIndex = 0;
	/**
	 * volatile makes writes from the UI thread visible to other threads.
	 */
	public volatile boolean isBusy = false;
	private int chunkCount = 0;


	@Override
	public void onStart2() {
		isBusy = true;
		statusPanel.setVisibility(View.VISIBLE);
		statusSubText.setText("");
		statusText2.setText(context.getString(R.string.msg_recording));
		deviceCommandInterface.recordStreamStatus(1);
		deviceCommand.setRecordStatus(1);

		sendPrimaryMessage(74);

		// motionDetector is only needed when the alarm setting is non-zero.
		if (deviceCommand.getMotionActivatedAlarm() != 0) {
			motionDetector.triggerAlarm();
		}
	}
	private FileChunkReader cameraSettings;
	private boolean isPreviewReady;

	@Override
	public void onProgress(String outputPath, int seconds)
	{
		// These steps update views, so they run on the UI thread. chunkCount must be set before
		// processRecording, because uploadVideo reads it.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				isBusy = true;
				statusPanel.setVisibility(View.VISIBLE);
				statusSubText.setText("");
				statusText2.setText(context.getString(R.string.msg_uploading));
				chunkCount = seconds;
				PPApp.m_sharedPresence.setRecordSeconds(seconds);
				processRecording(outputPath);
				deviceCommandInterface.recordStreamStatus(0);
				deviceCommand.setRecordStatus(1);

				sendPrimaryMessage(75);

				if (motionDetector != null) {
					motionDetector.cancelAlarm();
				}

			}
		});

	}

	@Override
	public void onError(String path)
	{
		try {
			// The bytes are read before the upload, and the file at path is deleted by the read.
			byte[] thumbData = readFileBytes(path);
			uploadPlaceholderVideo(thumbData);
		} catch (IOException e) {
			e.printStackTrace();
			Logger.error(TAG, "Thumbnail Error: " + e.getLocalizedMessage());
		}

	}
	// Reads the whole file and deletes it afterwards
	private byte[] readFileBytes(String sFilePath) throws IOException {
		FileInputStream fisFile = new FileInputStream(sFilePath);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int count;
		while ((count = fisFile.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, count);
		}
		byte[] toReturn = buffer.toByteArray();
		buffer.flush();
		buffer.close();
		fisFile.close();
		// The file is deleted only after all of its bytes are in memory. If reading throws, the
		// file stays on disk.
		File deleteFile = new File(sFilePath);
		if (deleteFile.exists()) {
			deleteFile.delete();
		}
		return toReturn;
	}

	public void processRecording(String m_videoPath) {

		try {


			// The reader is created only on the first call with a non-empty path. Later calls
			// reuse it even if a different path is passed, so each call reads the next chunk of
			// that same file.
			if (cameraSettings == null && !TextUtils.isEmpty(m_videoPath)) {

				cameraSettings = new FileChunkReader(m_videoPath);
			}



			// A file read in a single chunk is uploaded with thumbnail false. Any larger count
			// sends thumbnail true.
			if (cameraSettings.getChunkCount() == 1) {
				isPreviewReady = false;
			} else {

				isPreviewReady = true;
			}



			frameBuffer = cameraSettings.readChunk();

			uploadVideo(frameBuffer);


		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}


	/**
	 * Unlike uploadVideo, this sends a fixed duration of "60", is always marked incomplete with a
	 * thumbnail, and goes through motionSender.
	 */
	private synchronized void uploadPlaceholderVideo(byte[]m_data) {


		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("EspToken", PPApp.m_sharedPresence.getEspToken());
			jsonObj.put("proxyId", deviceId);
			jsonObj.put("deviceId", deviceId);
			jsonObj.put("duration", "60");
			jsonObj.put("ext", "mp4");
			jsonObj.put("incomplete",true);
			jsonObj.put("thumbnail", true);
			jsonObj.put("TAG", TAG);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		motionSender.uploadFile(800, jsonObj, uploadFileModel, m_data);
	}


	@Override
	public void onStop2() {
		sendMotionActivity(0);
	}


	@Override
	public void onCancel() {
		sendMotionActivity(1);
	}


	@Override
	public void onComplete() {

		sendMotionActivity(0);
	}


	@Override
	public void onRetry() {
		sendSecondaryMessage(79);

		isAutoFocus = true;
		// motionDetector must be non-null here, because there is no null check as there is in
		// onProgress.
		motionDetector.setAlarmLocked(isAutoFocus);
	}

	private class ProgressChromeClient extends WebChromeClient {


		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// WebView reports progress from 0 to 100. It is forwarded before the default handling.
			setLoadingProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}
	}


	public void resolveUserName() {

		// A non-empty first name is used alone when the last name is null or empty, and as "First
		// Last" otherwise.
		if (PPApp.m_sharedPresence.getFirstName() != null &&
				!PPApp.m_sharedPresence.getFirstName().equalsIgnoreCase("")) {

			if (PPApp.m_sharedPresence.getFirstName() != null && PPApp.m_sharedPresence.getLastName() != null) {

				if (PPApp.m_sharedPresence.getLastName().equals("")) {
					fullUserName = PPApp.m_sharedPresence.getFirstName();
					Logger.debug("PPDeviceLocalCamera","PPApp.m_sharedPresence.getFirstName()1= "+ PPApp.m_sharedPresence.getFirstName());
				} else {
					fullUserName = PPApp.m_sharedPresence.getFirstName() + " "
							+ PPApp.m_sharedPresence.getLastName();
					Logger.debug("PPDeviceLocalCamera","PPApp.m_sharedPresence.getFirstName() + PPApp.m_sharedPresence.getLastName()"+ PPApp.m_sharedPresence.getFirstName()+" "+PPApp.m_sharedPresence.getLastName());
				}
			} else {
				fullUserName = PPApp.m_sharedPresence.getFirstName();
				Logger.debug("PPAccountInfoActivity","PPApp.m_sharedPresence.getFirstName()2= "+ PPApp.m_sharedPresence.getFirstName());
			}
		} else {
			// Without a first name, the part of the email before the first '@' is used. An email
			// with no '@' is used whole.
			fullUserName = userInfo.sUserEmail.split("@")[0].toString();
		}

		if (fullUserName != null) {
			sendSecondaryMessage(53);
		}else{
			fullUserName = "";
		}
	}

}
