/*
 * Lets the user type an email address, checks whether it belongs to a registered user, and
 * collects the chosen addresses into an invite list. Each edit that forms a valid address not yet
 * known starts an asynchronous lookup, and the lookup result shows a verified status on the
 * prospect row. Ticking the prospect moves its address into the invite adapter, and Done sends one
 * add-friends request for the whole list. The server handler is attached to both the user and
 * friends managers only between onResume and onPause. If the last looked-up user was among the
 * invites, a friend-list refresh follows and then that user's info screen opens.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.adapters.SearchInviteAdapter;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.interfaces.IPPServerResultListener;
import com.ixrovik.virtuoso.managers.FriendsManager;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Add a friend by entering their email in the search field, and see if they are a registered user.
 */
public class PPFriendsAddSearchActivity extends Activity implements IPPServerResultListener {

  private static final String TAG = PPFriendsAddSearchActivity.class.getSimpleName();


  private Context mContext;
  /**
   * Holds the most recent user returned by an email lookup; each successful lookup replaces it,
   * and the add-friends success handler reads it.
   */
  private PPFriendsInfoModel mSearchedUser;
  /**
   * Registered with both managers under TAG in onResume and removed in onPause.
   */
  private final com.ixrovik.virtuoso.handlers.PPServerResultHandler mServerHandler =
      new com.ixrovik.virtuoso.handlers.PPServerResultHandler(this);
  private UserSessionManager mUserManager = UserSessionManager.getInstance();
  private FriendsManager mFriendsManager = FriendsManager.getInstance();

  private EditText mSearchEditText = null;
  private RelativeLayout mCancelLayout = null;
  private TextView mProspectHeaderTextView = null;
  private RelativeLayout mProspectLayout = null;
  private CheckBox mProspectCheckBox = null;
  private TextView mEmailTextView = null;
  private TextView mStatusTextView = null;
  public TextView mInviteHeaderTextView = null;
  private ListView mInvitesListView = null;
  public Button mFooterDoneButton = null;
  public Button mDoneButton = null;
  /**
   * Holds the invited email addresses as plain strings; its count drives sendInvites.
   */
  private SearchInviteAdapter mInviteAdapter = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.friends_add_search);
    mContext = this;
    initViews();
  }

  /**
   * Add the view controls.
   */
  public void initViews() {
    mSearchEditText = findViewById(R.id.et_search);
    mCancelLayout = findViewById(R.id.layout_cancel);
    mCancelLayout.setVisibility(View.GONE);
    mProspectHeaderTextView = findViewById(R.id.tv_prospect_header);
    mProspectLayout = findViewById(R.id.rl_prospect);
    mProspectCheckBox = findViewById(R.id.cb_prospect);
    mEmailTextView = findViewById(R.id.tv_email);
    mStatusTextView = findViewById(R.id.tv_status);
    mInviteHeaderTextView = findViewById(R.id.tv_invite_header);
    mInvitesListView = findViewById(R.id.lv_invites);
    mDoneButton = findViewById(R.id.btn_done);

    LayoutInflater inflater = getLayoutInflater();
    View footer = inflater.inflate(R.layout.friends_add_done_footer, null);
    mInvitesListView.addFooterView(footer);
    mFooterDoneButton = findViewById(R.id.btn_done2);

    // Reacts to every edit: the cancel control follows whether the field is empty, and the
    // prospect row follows whether the text is a new valid address.
    mSearchEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s != null && s.length() != 0) {
          mCancelLayout.setVisibility(View.VISIBLE);
        } else {
          mCancelLayout.setVisibility(View.GONE);
        }

        if (isValidEmail(s)) {
          String email = mSearchEditText.getText().toString().trim();
          if (!isAlreadyAdded(email)) {
            mFriendsManager.requestUserByEmail(TAG, email);
            // The shown address is what the prospect checkbox later copies into the invite list.
            mEmailTextView.setText(email);
            mProspectHeaderTextView.setVisibility(View.VISIBLE);
            mProspectLayout.setVisibility(View.VISIBLE);
          } else {
            mProspectHeaderTextView.setVisibility(View.GONE);
            mProspectLayout.setVisibility(View.GONE);
            String sMsg;
            // The toast says "yourself" when the address equals the settings' stored user email;
            // any other duplicate gets the "already added" text.
            if (email != null && email.equals(PPApp.settings.getUserEmail())) {
              sMsg = getString(R.string.friends_search_user_yourself);
            } else {
              sMsg = getString(R.string.friends_search_user_already_added);
            }
            Toast bread = Toast.makeText(mContext, sMsg, Toast.LENGTH_SHORT);
            bread.setGravity(Gravity.CENTER, 0, 0);

            // This assumes the toast's view is a LinearLayout whose first child is the message
            // TextView; the casts throw ClassCastException otherwise. From Android 11 on a text
            // toast has no view, and shows plain.
            LinearLayout linearLayout = (LinearLayout) bread.getView();
            if (linearLayout != null) {
              linearLayout.setBackgroundResource(R.drawable.bg_round_light_rect_ns);
              TextView messageTextView = (TextView) linearLayout.getChildAt(0);
              messageTextView.setGravity(Gravity.CENTER);
              messageTextView.setTextColor(Color.WHITE);
              messageTextView.setTextSize(25);
            }
            bread.show();
          }
        } else {
          // Text that is not a valid address hides the prospect row, so partial input never offers
          // an invite.
          mProspectHeaderTextView.setVisibility(View.GONE);
          mProspectLayout.setVisibility(View.GONE);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    // One shared listener serves all these controls and branches on the view id.
    mCancelLayout.setOnClickListener(mClickListener);
    mProspectHeaderTextView.setOnClickListener(mClickListener);
    mProspectCheckBox.setOnClickListener(mClickListener);
    mFooterDoneButton.setOnClickListener(mClickListener);
    mDoneButton.setOnClickListener(mClickListener);

    mInviteAdapter = new SearchInviteAdapter(mContext, R.layout.friends_add_search_row);
    mInvitesListView.setAdapter(mInviteAdapter);

  }

  /**
   * Check if the entered email address is the user's own, belongs to an existing friend, or exists in our invitations.
   *
   * @param email the user's email address to add.
   *
   * @return true if the email address already exists in our model, false otherwise.
   */
  private boolean isAlreadyAdded(String email) {
    // The address counts as already added if it is the session user's own, belongs to a known
    // friend, or is already in the invite list.
    if (mUserManager.getUserInfo().sUserEmail != null && mUserManager
        .getUserInfo().sUserEmail.equals(email)) {
      return true;
    } else {
      PPFriendsInfoModel fim = mFriendsManager.getFriendInfo(
          email);
      if (fim == null) {
        int count = mInviteAdapter.getCount();
        for (int i = 0; i < count; i++) {
          String sEmail = mInviteAdapter.getItem(i);
          if(sEmail.equals(email)) {
            return true;
          }
        }
      } else {
        return true;
      }
    }
    return false;
  }

  /**
   * Validate if this is an email address.
   *
   * @param target the target CharSequence.
   *
   * @return true if it is a valid email address, false otherwise.
   */
  public static final boolean isValidEmail(CharSequence target) {
    // Null or empty input returns false without running the matcher; otherwise the whole text must
    // match the platform email pattern.
    return TextUtils.isEmpty(target) ? false : Patterns.EMAIL_ADDRESS.matcher
        (target).matches();
  }

  /**
   * Send friend requests for all invited email addresses, or close when there are none.
   */
  private void sendInvites() {
    // All invites go out in a single request; with an empty list there is nothing to send, so the
    // screen closes.
    int iCount = mInviteAdapter.getCount();
    if (iCount > 0) {
      List<String> emailList = new ArrayList<>(iCount);
      for (int idx = 0; idx < iCount; idx++) {
        emailList.add(mInviteAdapter.getItem(idx));
      }
      mFriendsManager.requestAddFriends(TAG, emailList);
    } else {
      finish();
    }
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
    // Both managers need the handler: the user-by-email lookup and the friend requests both report
    // through mServerHandler.
    mUserManager.addHandler(mServerHandler, TAG);
    mFriendsManager.addHandler(mServerHandler, TAG);
  }

  @Override
  protected void onPause() {
    super.onPause();
    mUserManager.removeHandler(TAG);
    mFriendsManager.removeHandler(TAG);
  }

  @Override
  public void onResultSuccess(int reqid, int arg1, int arg2, Object result, String responseTag) {
    switch (reqid) {
      // The invite list is checked for the last looked-up user with a case-insensitive match,
      // before the list is cleared.
      case 290: // add friends request
        Logger.error(TAG, "REQ_POST_ADD_FRIENDS SUCCESS");
        boolean searchedUserInvited = false;
        if (mSearchedUser != null && mSearchedUser.getEmail() != null) {
          for (int idx = 0; idx < mInviteAdapter.getCount(); idx++) {
            if (mSearchedUser.getEmail().equalsIgnoreCase(mInviteAdapter.getItem(idx))) {
              searchedUserInvited = true;
            }
          }
        }
        mInviteAdapter.clear();
        mInviteHeaderTextView.setVisibility(View.GONE);
        mFooterDoneButton.setVisibility(View.GONE);

        // If a lookup found a user who was among the invites, the friend list is refreshed first
        // and case 291 opens that user's info. Otherwise the screen closes.
        if (searchedUserInvited) {
          // Refreshes the friend list first, so that the info screen opened in case 291 can find
          // the new friend.
          mFriendsManager.requestFriends(TAG, "false");
        } else {
          finish();
        }
        break;

      case 291: // get friends request
        Logger.error(TAG, "REQ_GET_FRIENDS SUCCESS");
        // This case is reached after the refresh above, which only runs when mSearchedUser is set;
        // the activity stays open underneath the info screen.
        Intent intent = new Intent(mContext, PPFriendInfoActivity.class);

        intent.putExtra("email", mSearchedUser.getEmail());
        mContext.startActivity(intent);
        break;

      case 295: // get user by email request
        Logger.error(TAG, "REQ_GET_USER_BY_EMAIL SUCCESS");
        // The status view shows only for a verified email; a failed lookup hides it in
        // onResultFailure.
        mSearchedUser = mFriendsManager.getSearchedUser();

        if (mSearchedUser.isEmailVerified()) {
          mStatusTextView.setVisibility(View.VISIBLE);
        } else {
          mStatusTextView.setVisibility(View.GONE);
        }
        break;

      default:
        Logger.error(TAG, "Unknown message in FRIENDS INFO server communications handler.");
        break;
    }
  }

  @Override
  public void onResultFailure(int reqid, int arg1, int arg2, Object result, String responseTag) {
    switch (reqid) {
      case 290: // add friends request
        Logger.error(TAG, "REQ_POST_ADD_FRIENDS ERROR");
        break;

      case 291: // get friends request
        Logger.error(TAG, "REQ_GET_FRIENDS ERROR");
        break;

      case 295: // get user by email request
        mStatusTextView.setVisibility(View.GONE);
        Logger.error(TAG, "REQ_GET_USER_BY_EMAIL ERROR");
        break;

      default:
        Logger.error(TAG, "Unknown message in FRIENDS INFO server communications handler.");
        break;
    }
  }

  View.OnClickListener mClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {

        case R.id.layout_cancel:
          // Clearing the field fires the TextWatcher with empty text, which also hides the cancel
          // control.
          mSearchEditText.setText("");
          mProspectHeaderTextView.setVisibility(View.GONE);
          mProspectLayout.setVisibility(View.GONE);
          break;

        case R.id.cb_prospect:
          // Adds the trimmed address shown on the prospect row; isAlreadyAdded already kept
          // duplicates from reaching this row.
          mInviteAdapter.add(mEmailTextView.getText().toString().trim());
          mInviteAdapter.notifyDataSetChanged();
          mInviteHeaderTextView.setVisibility(View.VISIBLE);
          mProspectCheckBox.setChecked(false);
          mProspectLayout.setVisibility(View.GONE);
          // Switches the top button to "done" so that pressing it sends the invites instead of
          // closing.
          mDoneButton.setText(R.string.button_done);
          mFooterDoneButton.setVisibility(View.VISIBLE);
          // Clearing the search re-runs the TextWatcher, which hides the cancel control and the
          // prospect row for the next entry.
          mSearchEditText.setText("");
          break;

        case R.id.btn_done2:
          sendInvites();
          break;

        case R.id.btn_done:
          // Before any address is ticked, the button keeps its layout text; if that text differs
          // from "done", a press simply closes the screen.
          if (mDoneButton.getText().toString().equals(getString(R.string.button_done))) {
            sendInvites();
          } else {
            finish();
          }
          break;
      }
    }
  };
}
