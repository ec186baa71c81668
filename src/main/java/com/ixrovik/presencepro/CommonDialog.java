/*
 * Static helpers that show alert dialogs chosen by numeric alert codes, a shared progress spinner,
 * dialogs for pushed messages and a status-bar notification. The code-driven show methods create
 * an AlertDialog.Builder with its buttons and pass it to a private build method, which sets title
 * and message for the code, shows the dialog and stores it in a public static field. Each new
 * dialog of a kind replaces the earlier reference. showNotification records the message in the
 * NotificationStore, then posts a notification whose tap opens an activity picked from the push
 * data.
 */
package com.ixrovik.presencepro;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.NotificationStore;
import com.ixrovik.presencepro.util.StringUtils;
import com.ixrovik.presencepro.views.notifications.PPGCMUpgradeActivity;
import com.ixrovik.presencepro.views.notifications.PPNotificationConfirmListActivity;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.dispatch.CommandDispatcher;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonDialog {

	public static AlertDialog errorDialog = null;
	public static AlertDialog actionDialog = null;
	public static AlertDialog gcmDialog = null;
	/**
	 * Shared spinner; showProgressDialog reuses it while it is showing and dismissProgressDialog
	 * clears it.
	 */
	public static WheelProgressDialog progressDialog = null;
	private static NotificationManager notificationManager;
	private static NotificationCompat.Builder notificationBuilder;
	private static PendingIntent contentIntent;
	private static TaskStackBuilder stackBuilder;
	private static Intent intent;
	private static NotificationStore notificationStore = null;
	/**
	 * Incremented for each notification and used as the PendingIntent request code, so every
	 * notification gets its own pending intent.
	 */
	public static int notificationId = 0;

	public static void showProgressDialog(Context context,
			boolean showCancelOption) {
		// A new spinner is created only when none exists or the previous one is no longer showing;
		// createAndShow returns null if showing fails.
		if (progressDialog == null || !progressDialog.isShowing())
			progressDialog = WheelProgressDialog.createAndShow(context, null,
					null, true, showCancelOption, null);
	}

	/**
	 * Returns true only when buildErrorDialog knows nAlertCode and shows the dialog; an unknown
	 * code or any exception gives false.
	 */
	public static boolean showErrorDialog(Context context, int nAlertCode) {
		boolean bRet = false;
		try {
			AlertDialog.Builder dlg = new AlertDialog.Builder(context);
			dlg.setCancelable(false);
			dlg.setPositiveButton(R.string.dismiss,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			bRet = buildErrorDialog(dlg, nAlertCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}

	public static boolean showMessageDialog(Context context, Message msg) {
		boolean bRet = false;
		try {
			AlertDialog.Builder dlg = new AlertDialog.Builder(context);

			dlg.setCancelable(false);
			dlg.setPositiveButton(R.string.dismiss,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			// Without msg.obj nothing is shown and false is returned; otherwise buildMessageDialog
			// returns true.
			if (msg.obj != null)
				bRet = buildMessageDialog(dlg, msg, context);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bRet;
	}

	public static boolean showConfirmDialog(Context context, Message msg,
			DialogInterface.OnClickListener confirmListener) {
		boolean bRet = false;
		try {
			AlertDialog.Builder dlg = new AlertDialog.Builder(context);
			dlg.setCancelable(false);
			// Same flow as showMessageDialog, except that the dismiss button calls
			// confirmListener.
			dlg.setPositiveButton(R.string.dismiss, confirmListener);

			if (msg.obj != null)
				bRet = buildMessageDialog(dlg, msg, context);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bRet;
	}

	/**
	 * Build a simple error dialog for a known alert code
	 * 
	 * @return whether the alert code was known and the dialog shown
	 */
	private static boolean buildErrorDialog(AlertDialog.Builder dlg,
			int nAlertCode) {
		boolean bRet = true;

		// The title is set before the code is checked, so for an unknown code the builder still
		// carries the error title when buildMessageDialog reuses it.
		dlg.setTitle(R.string.title_error);

		switch (nAlertCode) {
		// Codes 2 and 3 show an error dialog with the title and no message.
		case 2:
		case 3:
			break;
		case 4:
			dlg.setMessage(R.string.communication_error);
			break;
		case 5:
			dlg.setMessage(R.string.qrcode_corrupt);
			break;
		case 6:
			dlg.setMessage(R.string.err_msg_create_camera);
			break;
		case 8:
			dlg.setMessage(R.string.wrong_email_id);
			break;
		case 20:
			dlg.setMessage(R.string.err_msg_duplicate_user);
			break;
		// Unknown codes show nothing and return false.
		default:
			bRet = false;
			break;
		}

		if (bRet) {
			errorDialog = dlg.create();
			errorDialog.show();
		}

		return bRet;
	}

	private static boolean buildMessageDialog(AlertDialog.Builder dlg,
			Message msg, Context context) {
		// msg.arg2 carries the alert code; a known code is shown at once with its fixed text.
		boolean bRet = buildErrorDialog(dlg, msg.arg2);

		if (!bRet) // Unknown alert code: show the message text instead
		{
			// For other codes, a connection error gets the communication text and anything else
			// shows msg.obj as text, under the error title set earlier.
			if (msg.arg2 == CommandDispatcher.ERROR_CONNECTION)
				dlg.setMessage(R.string.communication_error);
			else {
				dlg.setMessage(msg.obj.toString());
			}
			errorDialog = dlg.show();
		}

		// Returns true on every path that returns normally, because a dialog has been shown on
		// each of them.
		return true;
	}

	public static boolean showButtonDialog(Context context, int nAlertCode,
			DialogInterface.OnClickListener clickOKListener,
			String m_DialogButton[]) {
		boolean bRet = false;
		try {
			AlertDialog.Builder dlg = new AlertDialog.Builder(context);
			dlg.setCancelable(false);
			// m_DialogButton needs at least two labels: index 0 for the positive and index 1 for
			// the negative button. Both buttons share clickOKListener, which tells them apart by
			// its which argument. Fewer labels throw, which is caught and gives false.
			dlg.setPositiveButton(m_DialogButton[0], clickOKListener);
			dlg.setNegativeButton(m_DialogButton[1], clickOKListener);
			bRet = buildActionDialog(dlg, nAlertCode);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bRet;
	}

	public static boolean showMessageButtonDialog(Context context,
			int nAlertCode, String message,
			DialogInterface.OnClickListener clickOKListener,
			String m_DialogButton[]) {
		boolean bRet = false;
		try {
			AlertDialog.Builder dlg = new AlertDialog.Builder(context);
			dlg.setCancelable(false);
			dlg.setPositiveButton(m_DialogButton[0], clickOKListener);
			dlg.setNegativeButton(m_DialogButton[1], clickOKListener);

			// Only code 42 is handled, with message inserted into the confirmation text.
			bRet = buildDeleteGatewayDialog(dlg, nAlertCode, message);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bRet;
	}

	/**
	 * Build the delete gateway confirmation dialog
	 * 
	 * @return whether the alert code was known and the dialog shown
	 */
	private static boolean buildDeleteGatewayDialog(AlertDialog.Builder dlg,
			int nAlertCode, String message) {
		boolean bRet = true;

		switch (nAlertCode) {
		case 42:
			// Text is the delete_gateway_message string, a space, message, a space and the
			// paired_sensor_delete string; with message "Hall" the result is the first string, "
			// Hall " and then the second string. The strings come from the application context,
			// not from the dialog's context.
			dlg.setMessage(PPApp.appContext.getResources().getString(
					R.string.delete_gateway_message)
					+ " "
					+ message
					+ " "
					+ PPApp.appContext.getResources().getString(
							R.string.paired_sensor_delete));
			actionDialog = dlg.create();
			actionDialog.show();
			break;
		default:
			bRet = false;
			break;
		}

		return bRet;
	}

	/**
	 * Build a two-button action dialog for a known alert code
	 * 
	 * @return whether the alert code was known and the dialog shown
	 */
	private static boolean buildActionDialog(AlertDialog.Builder dlg,
			int nAlertCode) {
		boolean bRet = true;

		switch (nAlertCode) {
		// Codes 30 to 32 set a title and a message; 40 and 41 set only a message.
		case 30:
			dlg.setTitle(R.string.add_device);
			dlg.setMessage(R.string.add_device_msg);
			break;
		case 31:
			dlg.setTitle(R.string.rules_confirm_dialog_title);
			dlg.setMessage(R.string.rules_confirm_dialog_msg);
			break;
		case 32:
			dlg.setTitle(R.string.rules_edit_dialog_title);
			dlg.setMessage(R.string.rules_edit_dialog_msg);
			break;

		case 40:
			dlg.setMessage(R.string.delete_device);
			break;
		case 41:
			dlg.setMessage(R.string.delete_edit_rule);
			break;
		default:
			bRet = false;
			break;
		}

		if (bRet) {
			actionDialog = dlg.create();
			actionDialog.show();
		}

		return bRet;
	}

	// ========================================
	/**
	 * <p>
	 * is progress dialog showing or not
	 * </p>
	 * 
	 * @return Is the progress dialog showing
	 */
	public static boolean isProgressShowing() {
		return (progressDialog != null && progressDialog.isShowing());
	}

	/**
	 * <p>
	 * close progress dialog
	 * </p>
	 * 
	 */
	public static void dismissProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared even when dismiss throws, so the next showProgressDialog builds a new spinner.
		progressDialog = null;
	}

	public static void showGcmDialog(Context m_Context,
			String m_sNotificationMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				m_Context);
		LayoutInflater inflater = LayoutInflater.from(m_Context);
		// Inflated with no parent; the layout must hold a TextView with id tv_message for the
		// text.
		View m_DialogView = inflater.inflate(R.layout.gcm_dialog, null);
		TextView tv_GcmMessage = (TextView) m_DialogView
				.findViewById(R.id.tv_message);
		tv_GcmMessage.setText(m_sNotificationMessage);
		builder.setView(m_DialogView);
		builder.setIcon(R.drawable.ic_rules_big);
		builder.setTitle("Notification Alert");
		builder.setCancelable(false).setPositiveButton(
				m_Context.getString(R.string.alert_common_okay),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Cleared only if the field still points to this dialog, so a newer dialog
						// shown meanwhile stays referenced.
						if (gcmDialog == dialog)
							gcmDialog = null;
					}
				});
		gcmDialog = builder.create();
		gcmDialog.show();
	}

	/**
	 * Same dialog as showGcmDialog, but without the icon and the title.
	 */
	public static void showGcmDialogNoIcon(Context m_Context,
			String m_sNotificationMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				m_Context);
		LayoutInflater inflater = LayoutInflater.from(m_Context);
		View m_DialogView = inflater.inflate(R.layout.gcm_dialog, null);
		TextView tv_GcmMessage = (TextView) m_DialogView
				.findViewById(R.id.tv_message);
		tv_GcmMessage.setText(m_sNotificationMessage);
		builder.setView(m_DialogView);
		builder.setCancelable(false).setPositiveButton(
				m_Context.getString(R.string.alert_common_okay),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						if (gcmDialog == dialog)
							gcmDialog = null;
					}
				});
		gcmDialog = builder.create();
		gcmDialog.show();
	}

	public static void showNotification(Context m_Context,
			String m_sNotificationMessage, boolean isPowerOn, Bundle data) {
		// Incremented first, so the first notification uses request code 1.
		notificationId++;
		String sGcmMessage = m_sNotificationMessage;
		long when = Calendar.getInstance().getTimeInMillis();

		// date
		SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd, yyyy");
		// The day and month names follow the device's default locale; dateString and timeString
		// are stored together with the message.
		String dateString = formatter.format(new Date(when));
		Logger.debug("PPCommonDlg", "Date Notification = " + dateString);

		// time
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timeString = formatter.format(new Date(when));
		Logger.debug("PPCommonDlg", "Time Notification = " + timeString);

		notificationStore = AppUtils
				.getNotificationStore(m_Context);
		// The message is recorded in the store before the notification is built.
		notificationStore.addNotification(sGcmMessage, dateString, timeString);

		notificationBuilder = new NotificationCompat.Builder(m_Context);
		notificationBuilder.setWhen(when);
		notificationBuilder.setContentTitle(m_Context.getResources().getString(
				R.string.app_name));// appears in notification banner
		notificationBuilder.setContentText(sGcmMessage);
		notificationBuilder.setTicker(m_sNotificationMessage);
		notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		// Uses the system's default sound, light and vibration settings.
		notificationBuilder
				.setDefaults(Notification.DEFAULT_SOUND
						| Notification.DEFAULT_LIGHTS
						| Notification.DEFAULT_VIBRATE);

		stackBuilder = TaskStackBuilder.create(m_Context);
		if (data != null) {
			String str = data.getString("info");
			String str_type = data.getString("type");
			// Type "16" with non-empty info JSON opens the upgrade screen for the device named in
			// info; other pushes, and a null bundle, open the confirmation list.
			if (!StringUtils.isEmpty(str_type) && str_type.equals("16")
					&& !StringUtils.isEmpty(str)) {
				try {
					JSONObject jsonObj = new JSONObject(str);
					// optString gives an empty string when deviceId is absent.
					String deviceId = jsonObj.optString("deviceId");
					// The parent stack makes Back from the opened activity go through its declared
					// parent activities.
					stackBuilder
					.addParentStack(PPGCMUpgradeActivity.class);
					intent = new Intent(m_Context,
							PPGCMUpgradeActivity.class);
					intent.putExtra("deviceId", deviceId);
					intent.putExtra("isPush", true);
				} catch (JSONException e) {
					Logger.error("PPCommonDlg", "Json formar error");
				}
			} else {
				stackBuilder
				.addParentStack(PPNotificationConfirmListActivity.class);
				intent = new Intent(m_Context,
						PPNotificationConfirmListActivity.class);
			}
		} else {
			stackBuilder.addParentStack(PPNotificationConfirmListActivity.class);
			intent = new Intent(m_Context,
					PPNotificationConfirmListActivity.class);
		}
		stackBuilder.addNextIntent(intent);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
		// request code.
		contentIntent = stackBuilder.getPendingIntent(notificationId,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(contentIntent);

		notificationManager = (NotificationManager) m_Context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is always 0, so each new notification replaces the previous one in
		// the status bar, while the request codes stay distinct.
		notificationManager.notify(0, notificationBuilder.build());
	}

}
