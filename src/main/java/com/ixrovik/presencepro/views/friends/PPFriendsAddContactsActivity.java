/*
 * Lists the device contacts so the user can tick the ones to invite as friends, then sends the
 * invites in two steps. Typing in the name field filters the list, and the filter callback decides
 * which of the header, list and empty-state text stay visible. A Done press first sends one
 * add-friends request for every ticked contact that has an email. When that request succeeds, or
 * when no ticked contact has an email, the activity opens the messaging app for each ticked
 * contact that has only a phone number. It then unticks all contacts and finishes.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.adapters.ContactsAdapter;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.interfaces.IPPServerResultListener;
import com.ixrovik.virtuoso.managers.ContactRepository;
import com.ixrovik.virtuoso.managers.FriendsManager;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPContactModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the server-result listener so that add-friends results from FriendsManager arrive
 * through mServerHandler at onResultSuccess or onResultFailure.
 */
public class PPFriendsAddContactsActivity extends Activity implements IPPServerResultListener {

  private static final String TAG = PPFriendsAddContactsActivity.class.getSimpleName();

  // Number of contacts in the adapter, shared with the listeners.
  private static int sContactCount = 0;
  /**
   * Action the SMS receiver is registered for in onResume; onReceive also compares each incoming
   * action with it.
   */
  private static String sSmsSendAction = "SMS_SEND_ACTIOIN";
  private SMSReceiver mSmsReceiver;
  private Context mContext;

  private final FriendsManager mFriendsManager = FriendsManager.getInstance();
  private final ContactRepository mContactsManager = ContactRepository.getInstance();

  /**
   * Wraps this activity as the result listener; it is registered with the friends manager under
   * TAG in onResume and removed in onPause.
   */
  private final com.ixrovik.virtuoso.handlers.PPServerResultHandler mServerHandler =
      new com.ixrovik.virtuoso.handlers.PPServerResultHandler(this);

  private EditText mNameEditText = null;
  private TextView mHeaderTextView = null;
  private TextView mAllAddedTextView = null;
  private ListView mContactsListView = null;

  public Button mFooterDoneButton = null;
  public Button mDoneButton = null;
  private RelativeLayout mCancelLayout = null;
  private ContactsAdapter mContactsAdapter = null;

  /**
   * Set once the add-friends request succeeds, so the next sendInvites call skips the email step
   * and goes straight to SMS.
   */
  private boolean mEmailInvitesSent = false;

  /**
   * Built on the first SMS and reused for every later number, so all messages carry the same
   * prefix and user email.
   */
  private StringBuilder mSmsBody = null;
  /**
   * Latches after the first matching broadcast, so later send results on this instance show no
   * toast.
   */
  private boolean mSmsResultShown = false;

  /**
   * Set by sendInvites; chooses between the "all added" and "empty" texts when the list has no
   * rows.
   */
  private boolean mContactsAdded = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.friends_add_contacts);
    mContext = this;
    initViews();
  }

  /**
   * Add the view controls.
   */
  public void initViews() {
    mNameEditText = findViewById(R.id.et_name);
    mCancelLayout = findViewById(R.id.layout_cancel);
    mCancelLayout.setVisibility(View.GONE);
    mHeaderTextView = findViewById(R.id.tv_header);
    mAllAddedTextView = findViewById(R.id.tv_all_added_contact);
    mContactsListView = findViewById(R.id.lv_contacts);
    mDoneButton = findViewById(R.id.btn_done);
    mCancelLayout = findViewById(R.id.layout_cancel);

    LayoutInflater inflater = getLayoutInflater();
    View footer = inflater.inflate(R.layout.friends_add_done_footer, null);
    mContactsListView.addFooterView(footer);
    mFooterDoneButton = findViewById(R.id.btn_done2);

    mDoneButton.setOnClickListener(mClickListener);
    mFooterDoneButton.setOnClickListener(mClickListener);
    mCancelLayout.setOnClickListener(mClickListener);

    mContactsAdapter = new ContactsAdapter(mContext, R.layout.friends_add_contacts_row);
    mContactsListView.setAdapter(mContactsAdapter);
    // A snapshot of the row count taken when the adapter is built; the text and click listeners
    // read this value rather than asking the adapter again.
    sContactCount = mContactsAdapter.getCount();

    // For example, 3 contacts show the list, while 0 contacts hide the header and list and show
    // the message view instead.
    if (sContactCount > 0) {
      mContactsListView.setVisibility(View.VISIBLE);
    } else {
      mHeaderTextView.setVisibility(View.GONE);
      mContactsListView.setVisibility(View.GONE);
      mAllAddedTextView.setVisibility(View.VISIBLE);

      // On a fresh creation nothing has called sendInvites yet, so this branch shows
      // contact_empty.
      if (mContactsAdded) {
        mAllAddedTextView.setText(getResources().getString(R.string.contacts_all_added));
      } else {
        mAllAddedTextView.setText(getResources().getString(R.string.contact_empty));
      }
    }
    // Each edit first sets visibility from the text and the stored count, then runs the adapter
    // filter with the new text; the filter callback sets the final state.
    mNameEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s != null && s.length() != 0) {
          mCancelLayout.setVisibility(View.VISIBLE);
          if (sContactCount > 0) {
            mContactsListView.setVisibility(View.VISIBLE);
          } else {
            mAllAddedTextView.setVisibility(View.VISIBLE);
            mAllAddedTextView.setText(getResources().getString(R.string.cannot_find_contact));
            mHeaderTextView.setVisibility(View.GONE);
          }
        } else {
          mCancelLayout.setVisibility(View.GONE);
          mHeaderTextView.setVisibility(View.VISIBLE);
          mContactsListView.setVisibility(View.VISIBLE);
        }
        // Whatever visibility the checks above set is overridden, once the filter completes, by
        // whether the filter left any rows.
        final String text = s.toString();
        mContactsAdapter.getFilter().filter(text, new Filter.FilterListener() {
          @Override
          public void onFilterComplete(int resultCount) {
            // Rows remain after filtering, for example "an" matching "Anna": the header and list
            // show and the empty text hides.
            if (mContactsAdapter.getHasResults()) {
              mHeaderTextView.setVisibility(View.VISIBLE);
              mContactsListView.setVisibility(View.VISIBLE);
              mAllAddedTextView.setVisibility(View.GONE);
            } else if (text.length() == 0) {
              mCancelLayout.setVisibility(View.GONE);
              mHeaderTextView.setVisibility(View.VISIBLE);
              if (sContactCount > 0) {
                mContactsListView.setVisibility(View.VISIBLE);
              } else {
                mAllAddedTextView.setVisibility(View.VISIBLE);
                mAllAddedTextView.setText(getResources().getString(R.string.contacts_all_added));
                mHeaderTextView.setVisibility(View.GONE);
              }
            } else {
              // The query is non-empty and matched nothing: header and list hide, and the "cannot
              // find" text set earlier in onTextChanged stays.
              mHeaderTextView.setVisibility(View.GONE);
              mContactsListView.setVisibility(View.GONE);
            }
          }
        });
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
  }

  /**
   * Override method to finish the activity when the back key is pressed.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    finish();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Results are routed here while the activity is in the foreground; onPause removes the handler
    // under the same TAG.
    mFriendsManager.addHandler(mServerHandler, TAG);

    IntentFilter smsFilter = new IntentFilter(sSmsSendAction);
    // The receiver object is created once and re-registered on each resume, matching the
    // unregister in onPause.
    if (mSmsReceiver == null) {
      mSmsReceiver = new SMSReceiver();
    }
    registerReceiver(mSmsReceiver, smsFilter);
  }

  @Override
  protected void onPause() {
    super.onPause();
    mFriendsManager.removeHandler(TAG);
    // Cleared while the activity is away; onRestart reloads it from the adapter when the same
    // instance returns.
    sContactCount = 0;

    unregisterReceiver(mSmsReceiver);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    sContactCount = mContactsAdapter.getCount();
  }

  /**
   * Shows the footer done button only while at least one contact is checked.
   */
  public void updateDoneButtons() {
    // Puts the top button into its "done" text, which makes the click handler send invites instead
    // of just closing.
    mDoneButton.setText(R.string.button_done);

    List<PPContactModel> contacts = mContactsAdapter.getContacts();
    // A null list leaves the footer visibility as it was; otherwise a single ticked contact is
    // enough to show the footer button.
    if (contacts != null) {
      boolean found = false;
      for (PPContactModel model : contacts) {
        if (model.bChecked) {
          found = true;
          break;
        }
      }
      if (found) {
        mFooterDoneButton.setVisibility(View.VISIBLE);
      } else {
        mFooterDoneButton.setVisibility(View.GONE);
      }
    }
  }

  // *-----------------------
  // * BUTTON EVENT HANDLERS
  // *-----------------------

  View.OnClickListener mClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {

        case R.id.btn_done:
          // Both buttons are disabled so a second tap cannot start another request;
          // onResultFailure re-enables them, and on success the screen finishes.
          mFooterDoneButton.setClickable(false);
          mDoneButton.setClickable(false);

          // The button's text decides the action: the "done" text sends invites, and any other
          // text closes the screen.
          if (mDoneButton.getText().toString().equals(getString(R.string.button_done))) {
            sendInvites();
          } else {
            finish();
          }
          break;

        case R.id.btn_done2:
          mFooterDoneButton.setClickable(false);
          mDoneButton.setClickable(false);
          sendInvites();
          break;

        case R.id.layout_cancel:
          // Clearing the field also fires the TextWatcher with empty text, which re-runs the
          // filter over all contacts.
          mNameEditText.setText("");

          if (sContactCount > 0) {
            mHeaderTextView.setVisibility(View.VISIBLE);
            mContactsListView.setVisibility(View.VISIBLE);
            mHeaderTextView.setVisibility(View.VISIBLE);
          } else {
            mAllAddedTextView.setVisibility(View.VISIBLE);
            mAllAddedTextView.setText(getResources().getString(R.string.contacts_all_added));
            mHeaderTextView.setVisibility(View.GONE);
          }

          break;
      }
    }
  };

  @Override
  public void onResultSuccess(int reqid, int arg1, int arg2, Object result, String responseTag) {
    switch (reqid) {
      // The email step succeeded, so sendInvites now takes the SMS branch, opens the messaging app
      // for each phone-only contact and finishes.
      case 290: // add friends request
        mEmailInvitesSent = true;
        sendInvites();
        mFooterDoneButton.setVisibility(View.GONE);
        finish();
        Logger.debug(TAG, "REQ_POST_ADD_FRIENDS SUCCESS");
        break;

      default:
        Logger.error(TAG, "Unknown message in FRIENDS ADD CONTACT server communications handler.");
        break;
    }
  }

  @Override
  public void onResultFailure(int reqid, int arg1, int arg2, Object result, String responseTag) {
    switch (reqid) {
      case 290: // add friends request
        // The buttons become tappable again so the user can retry the request.
        mFooterDoneButton.setClickable(true);
        mDoneButton.setClickable(true);
        Logger.error(TAG, "REQ_POST_ADD_FRIENDS ERROR");
        break;

      default:
        Logger.error(TAG, "Unknown message in FRIENDS ADD CONTACT server communications handler.");
        break;
    }
  }

  /**
   * Send friend requests to the checked contacts that have an email address.
   */
  private void sendEmailInvites() {

    List<String> emailInvites = new ArrayList<>();

    // Only ticked contacts with a non-empty email go into the request; ticked contacts with only a
    // phone are left for the SMS step.
    for (PPContactModel model : mContactsManager.getContacts(false)) {
      if (model.bChecked && !model.sEmail.isEmpty()) {
        emailInvites.add(model.sEmail);
      }
    }

    // If no ticked contact has an email, no request is sent and the SMS step runs at once. For
    // example, with A (email only) and B (phone only) ticked, A gets the request and B gets an SMS
    // after it succeeds.
    if (emailInvites.size() > 0) {
      mFriendsManager.requestAddFriends(TAG, emailInvites);
    } else {
      sendSmsInvites();
    }
  }

  /**
   * Open the messaging app with an invite for the given phone number.
   */
  private void sendSmsInvite(String phoneNumber) {

    if (mSmsBody == null) {
      mSmsBody = new StringBuilder();
      mSmsBody.append(getString(R.string.friends_SMS_body_prefix));
      mSmsBody.append(UserSessionManager.getInstance().getUserInfo().sUserEmail);
    }

    // The "smsto:" URI with the SENDTO action opens a messaging app addressed to that number, with
    // the body prefilled from the "sms_body" extra.
    Uri smsToUri = Uri.parse("smsto:" + phoneNumber);
    Intent intent = new Intent("android.intent.action.SENDTO", smsToUri);
    intent.putExtra("sms_body", mSmsBody.toString());
    startActivity(intent);
  }

  /**
   * Launch message app to send sms invites.
   */
  private void sendSmsInvites() {
    // Each ticked contact with no email but a phone gets its own messaging screen, started one
    // after another. Contacts with both fields were already covered by the email request.
    for (PPContactModel model : mContactsManager.getContacts(false)) {
      if (model.bChecked && model.sEmail.isEmpty() && !model.sPhone.isEmpty()) {
        sendSmsInvite(model.sPhone);
      }
    }

    // Unticks every contact so that a later visit does not start with the old ticks.
    mContactsManager.uncheckAll();
    finish();
  }

  /**
   * Send the email invites first, then the sms invites.
   */
  private void sendInvites() {
    mContactsAdded = true;
    // The order is email first, then SMS: the SMS step only runs after the request succeeds, or
    // directly when there were no email contacts.
    if (!mEmailInvitesSent) {
      sendEmailInvites();
    } else {
      sendSmsInvites();
    }
  }

  /**
   * Handle when an sms message is sent.
   */
  public class SMSReceiver extends BroadcastReceiver {
    public SMSReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

      // Declared as an inner class so it can read this activity's mSmsResultShown and show toasts;
      // only the first matching broadcast per instance is reported.
      if (intent.getAction().equals(sSmsSendAction) && !mSmsResultShown) {
        mSmsResultShown = true;
        try {
          // getResultCode returns the code the broadcast's sender set; RESULT_OK shows the success
          // toast, and any other code shows the failure toast.
          switch (getResultCode()) {
            case Activity.RESULT_OK:
              Toast.makeText(getApplicationContext(), getString(R.string.friends_send_sms_success),
                  Toast.LENGTH_LONG).show();
              break;
            default:
              Toast.makeText(getApplicationContext(), getString(R.string.friends_send_sms_failed),
                  Toast.LENGTH_LONG).show();
              break;
          }
        } catch (Exception ex) {
          ex.getStackTrace();
        }
      }
    }
  }

}
