/*
 * Lets the user type or pick emergency contacts (first name, last name, phone) and sends them to
 * the call center service as a "contacts" JSON array. Each resume registers the response handler
 * and requests the call center data, and a successful reply rebuilds the working array from the
 * server contacts plus those added locally. Save appends the current fields to that array and to
 * pendingContacts, then asks about another contact or sends the update. Checking a row in the
 * searchable address book list copies its name and phone into the fields, and each finish in this
 * class sets result 3205.
 */
package com.ixrovik.presencepro.views.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.CallCenterService;
import com.ixrovik.virtuoso.managers.ContactRepository;
import com.ixrovik.virtuoso.models.PPCallCenterModel;
import com.ixrovik.virtuoso.models.PPContactModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * class : PPProSecurityAddContactsActivity
 * description : UI Screen for adding contacts to Pro Security Alarm Contacts 
 *
 */
public class PPProSecurityAddContactsActivity extends Activity implements ResponseListener {
    
	private Button backButton = null;
	private Button saveButton = null;
	
	/**
	 * Each clear button is shown only while its matching field holds text, and clicking it empties
	 * that field.
	 */
	private RelativeLayout firstNameCancel = null;
	private RelativeLayout lastNameCancel = null;
	private RelativeLayout phoneNumberCancel = null;
	private RelativeLayout searchContactCancel = null;
	
	private EditText firstNameEdit = null;
	private EditText lastNameEdit = null;
	private EditText phoneNumberEdit = null;
	private EditText searchContactEdit = null;
	
	private ListView contactsList = null;
	private ContactsAdapter adapter = null;
	private final ContactRepository contactManager = ContactRepository.getInstance();	
	
	/**
	 * These mirror the EditText contents and are kept current by the text watchers, the clear
	 * clicks and fillNameAndPhone; save builds the contact from these fields, not from the views.
	 */
	private String firstName = null;
	private String lastName = null;
	private String phoneNumber = null;
	private String searchText = null;
	
	/**
	 * Shared service singleton; this activity's handler is registered with it only between
	 * onResume and onPause.
	 */
	private final CallCenterService callCenterManager = CallCenterService.getInstance();
	private final ResponseHandler requestHandler = new ResponseHandler(this);
	
	/**
	 * Set to true just before a programmatic phone change so the watcher leaves the text
	 * unformatted; the watcher sets it back to false at the end of every call.
	 */
	private boolean skipPhoneFormat = false;
	private AlertDialog.Builder dialogBuilder;
	/**
	 * Null until the first successful load or the first save, then replaced on each load; it holds
	 * server contacts followed by local ones.
	 */
	private JSONArray contactsArray = null;
	/**
	 * Wraps contactsArray under the "contacts" key and is the body passed to updateCallCenter.
	 */
	private JSONObject contactsJson = null;
	/**
	 * Every contact saved on this screen, never cleared here, so a reload on resume does not lose
	 * entries that were not yet sent.
	 */
	private final JSONArray pendingContacts = new JSONArray();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_contact);

        initViews();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerHandler in onResume and uses the same tag string.
        this.callCenterManager.unregisterHandler("PPProSecurityAddContactsActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // The handler is registered before the request is made, so the reply (request 136) can
        // reach onSuccess here; each resume fetches the contacts again.
        this.callCenterManager.registerHandler(this.requestHandler, "PPProSecurityAddContactsActivity");        
        this.callCenterManager.requestCallCenter("PPProSecurityAddContactsActivity");
    }
    
    private void initViews () {
        this.contactsList = (ListView) findViewById(R.id.lv_contacts_list);
        
		// add header to contacts list at runtime		
		View header = getLayoutInflater().inflate(R.layout.prosecurity_add_contacts_header, null);
		// Prevents a second header from being added if the list already has one.
		if(this.contactsList.getHeaderViewsCount() == 0) {
			this.contactsList.addHeaderView(header);
		}
        
        this.backButton = (Button) findViewById(R.id.btn_back);
        this.backButton.setOnClickListener(this.clickListener);
        
        this.saveButton = (Button) findViewById(R.id.btn_save);
        this.saveButton.setOnClickListener(this.clickListener);
        
        this.firstNameCancel = (RelativeLayout) findViewById(R.id.layout_firstname_cancel);
        this.firstNameCancel.setOnClickListener(this.clickListener);
        
        this.lastNameCancel = (RelativeLayout) findViewById(R.id.layout_lastname_cancel);
        this.lastNameCancel.setOnClickListener(this.clickListener);
        
        this.phoneNumberCancel = (RelativeLayout) findViewById(R.id.layout_phonenumber_cancel);
        this.phoneNumberCancel.setOnClickListener(this.clickListener);
        
        this.searchContactCancel = (RelativeLayout) findViewById(R.id.layout_search_contact_cancel);
        this.searchContactCancel.setOnClickListener(this.clickListener);
        
        this.firstNameEdit = (EditText) findViewById(R.id.et_first_name);
        this.lastNameEdit = (EditText) findViewById(R.id.et_last_name);
        this.phoneNumberEdit = (EditText) findViewById(R.id.et_phone_number);
        this.searchContactEdit = (EditText) findViewById(R.id.et_search_contact);
        
        // Prefills from the extras "firstName", "lastName" and "phonenum". The text watchers are
        // attached further down, so this text is not phone formatted and does not change the clear
        // button visibility.
        if (getIntent().getExtras() != null) {
        	firstName = getIntent().getStringExtra("firstName");
        	lastName = getIntent().getStringExtra("lastName");
        	phoneNumber = getIntent().getStringExtra("phonenum");
        	if (firstName != null) {
        		firstNameEdit.setText(firstName);
        	}
        	if (lastName != null) {
        		lastNameEdit.setText(lastName);
        	}
        	if (phoneNumber != null) {
        		phoneNumberEdit.setText(phoneNumber);
        	}
        }
        
        // Returning false lets the keyboard action keep its default behaviour.
        this.firstNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});
        
        //set listener for editbox
        this.firstNameEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				firstName = firstNameEdit.getText().toString();
				if (firstName != null) {
					if (firstName.equals("")) {
		    			firstNameCancel.setVisibility(View.GONE);
		    		}
					else {
		    			firstNameCancel.setVisibility(View.VISIBLE);
		    		}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
                
        this.lastNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});
        
        //set listener for editbox
        this.lastNameEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				lastName = lastNameEdit.getText().toString();
				if (lastName != null) {
					if (lastName.equals("")) {
		    			lastNameCancel.setVisibility(View.GONE);
		    		}
					else {
		    			lastNameCancel.setVisibility(View.VISIBLE);
		    		}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
        
        this.phoneNumberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});
        
        //set listener for phone editext
        this.phoneNumberEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Logs the raw change values that the formatting branches below test.
				Logger.debug("PPProSecurityAddContactsActivity", "CharSequence = " + s);
				Logger.debug("PPProSecurityAddContactsActivity", "start = " + start);
				Logger.debug("PPProSecurityAddContactsActivity", "before = " + before);
				Logger.debug("PPProSecurityAddContactsActivity", "count = " + count);
				
				//Do not reformat the phone number when changing phone number of record from selecting list
				if (!skipPhoneFormat) {
					// Typing the first character into an empty phone field (start 0, nothing
					// replaced) puts the "+1 (" prefix before it. The nested change this causes
					// has before > 0, so it does not match again.
					if (start == 0 && before == 0) {
						phoneNumberEdit.setText("+1 (" + s);
						phoneNumberEdit.setSelection(phoneNumberEdit.length());
					}
					
					// With "+1 (" taking indexes 0 to 3, the third area code digit lands at index
					// 6. For example "+1 (555" becomes "+1 (555) ", and the append re-enters the
					// watcher at start 7, which matches nothing.
					if (start == 6 && before == 0) {
						phoneNumberEdit.append(") ");
						phoneNumberEdit.setSelection(phoneNumberEdit.length());
					}
					
					// The third exchange digit lands at index 11, so a dash follows. Typing ten
					// digits gives "+1 (555) 123-4567". The appends above re-enter this
					// watcher at other positions, so none of these branches fires twice.
					if (start == 11 && before == 0) {
						phoneNumberEdit.append("-");
						phoneNumberEdit.setSelection(phoneNumberEdit.length());
					}
				}
				
	    		// Read after any formatting so the stored number includes the inserted prefix and
	    		// separators; nested setText and append calls also pass through here.
	    		phoneNumber = phoneNumberEdit.getText().toString();
				if (phoneNumber != null) {
					if (phoneNumber.equals("")) {
						phoneNumberCancel.setVisibility(View.GONE);
					}
					else {
						phoneNumberCancel.setVisibility(View.VISIBLE);
					}
				}
				
				// Clearing the flag here limits a skip to a single change, which is normally the
				// programmatic setText that set it.
				skipPhoneFormat = false;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
        
        this.searchContactEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});
        
        //set listener for search editext
        this.searchContactEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// A shorter replacement means characters were removed. The adapter goes back to
				// the full list before refiltering.
				if (count < before) {
					// We're deleting char so we need to reset the adapter data
					adapter.resetFilter();
				}
				
				// The filter works asynchronously, and its matches reach the list through
				// ContactFilter.publishResults.
				adapter.getFilter().filter(s.toString());
				
				searchText = searchContactEdit.getText().toString();
				if (searchText != null) {
					if (searchText.equals("")) {
		    			searchContactCancel.setVisibility(View.GONE);
		    		}
					else {
		    			searchContactCancel.setVisibility(View.VISIBLE);
		    		}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
        
        //load address book		
    	this.adapter = new ContactsAdapter(PPProSecurityAddContactsActivity.this, R.layout.add_device_row, (ArrayList<PPContactModel>) this.contactManager.getContacts(false));
    	this.contactsList.setAdapter(this.adapter);
    	this.contactsList.setTextFilterEnabled(true);
    } 
    
    @Override
	public void onBackPressed() {
		// 3205 is the result code every exit path of this screen returns.
		setResult(3205);
		super.onBackPressed();
	}

    @Override
    public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag)
    {
    	switch (reqid) {
		// Rebuilds contactsArray and contactsJson from the model the service has just loaded.
		case 136: {
			// REQ_GET_CALL_CENTER
			loadCallCenterContacts(this.callCenterManager.getCallCenterModel());
			Logger.debug("PPProSecurityAddContactsActivity", "REQ_GET_CALL_CENTER SUCCESS");
	    }
	    break;
		case 137: {
			// REQ_PUT_UPDATE_CALL_CENTER: contacts saved, bring back to alarm bridge screen
			Logger.debug("PPProSecurityAddContactsActivity", "REQ_PUT_UPDATE_CALL_CENTER SUCCESS");
			// The progress dialog is shown only when a save sent the update, so it is dismissed
			// only if it is showing.
			if (CommonDialog.isProgressShowing()) {
				CommonDialog.dismissProgressDialog();
			}
			setResult(3205);
			finish();
		}
		break;
		default:
			break;
    	}
    }
    
    @Override
    public void onFailure(int reqid, int arg1, int arg2, Object result, String tag)
    {
    	// Dismissed before the switch so a failure of any request clears the progress dialog.
    	if (CommonDialog.isProgressShowing()) {
    		CommonDialog.dismissProgressDialog();
    	}
    	switch (reqid) {
		case 136: 
			Logger.error("PPProSecurityAddContactsActivity", "REQ_GET_CALL_CENTER FAILURE");
			break;
		case 137: {
			Logger.error("PPProSecurityAddContactsActivity", "REQ_GET_CALL_CENTER_ALERTS FAILURE");
			// A failed update is shown, and dismissing it closes the screen with the same result
			// code as a successful one.
			CommonDialog.showConfirmDialog(this, requestHandler.obtainMessage(reqid, arg1, arg2, result), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setResult(3205);
					finish();
				}
			});
		}
		break;
		default:
			break;
    	}
    }
    
    /**
	 * listener for clicking events
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//handle click events
			
			if (v == backButton) 
			{
				setResult(3205);
				finish();
			}

			else if (v == saveButton){
				
				// Created here if no successful load has run yet, such as when the GET request
				// failed or has not returned.
				if(contactsJson == null) {
					contactsJson = new JSONObject();
				}
				
				if(contactsArray == null) {
					contactsArray = new JSONArray();
				}
				
				JSONObject contactJsonObj = new JSONObject();

				// A bare ten digit number gets a "+1 " prefix. For example "555-123-4567" strips
				// to "5551234567" (10 digits) and is sent as "+1 5551234567". A formatted "+1
				// (555) 123-4567" strips to 11 digits and is sent unchanged.
				String sCheckedPhoneNumber = stripNonDigits(phoneNumber);
				if (sCheckedPhoneNumber.length() == 10) {

					phoneNumber = "+1 " + sCheckedPhoneNumber;
				}
				
				try {
					// Values come from the mirrored fields, so they are whatever was last typed,
					// cleared or filled from a list row.
					contactJsonObj.put("firstName", firstName);
					contactJsonObj.put("lastName", lastName);
					contactJsonObj.put("phone", phoneNumber);
					// The same object goes into both arrays, so it is kept when
					// loadCallCenterContacts later rebuilds contactsArray.
					contactsArray.add(contactJsonObj);
					pendingContacts.add(contactJsonObj);

					contactsJson.put("contacts", contactsArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// ask to add another contact until there are three
				if (contactsArray.size() < 3) {
					// Both buttons use dialogListener: yes clears the fields for another entry, no
					// sends what has been collected so far.
					dialogBuilder = new AlertDialog.Builder(PPProSecurityAddContactsActivity.this);
					dialogBuilder.setMessage(getString(R.string.add_emergency_contact));
					dialogBuilder.setPositiveButton(R.string.positive, dialogListener);
					dialogBuilder.setNegativeButton(R.string.negative, dialogListener);
					AlertDialog addContactAlertDialog = dialogBuilder.create();
					addContactAlertDialog.show();
				}
				else {
					// Reached once the array holds three or more, counting server contacts. For
					// example two loaded from the server plus the one just added gives three, so
					// the update is sent at once without asking.
					CommonDialog.showProgressDialog(PPProSecurityAddContactsActivity.this, false);
					// The progress dialog is dismissed by onFailure, and by onSuccess before the
					// activity finishes with result 3205.
					callCenterManager.updateCallCenter("PPProSecurityAddContactsActivity", contactsJson);
				}
			}
			else if (v == firstNameCancel) {
				// setText also runs the watcher, and the field and the clear button are then set
				// directly.
				firstNameEdit.setText("");
				firstName = firstNameEdit.getText().toString();
				firstNameCancel.setVisibility(View.GONE);
			}		
			else if (v == lastNameCancel) {
				lastNameEdit.setText("");
				lastName = lastNameEdit.getText().toString();
				lastNameCancel.setVisibility(View.GONE);
			}			
			else if (v == phoneNumberCancel) {
				// Clearing a non-empty phone field reports before > 0, so the watcher does not add
				// the "+1 (" prefix.
				phoneNumberEdit.setText("");
				phoneNumber = phoneNumberEdit.getText().toString();
				phoneNumberCancel.setVisibility(View.GONE);
			}
			else if (v == searchContactCancel) {
				// Clearing the search makes the watcher reset the adapter and filter with an empty
				// string, which brings back the full address book.
				searchContactEdit.setText("");
				searchText = searchContactEdit.getText().toString();
				searchContactCancel.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * clear the text fields
	 */
	private void clearFields() {

        // Runs when the user chooses to add another contact; the mirrored fields are reset along
        // with the views.
        firstNameEdit.setText("");
        firstName = firstNameEdit.getText().toString();
        firstNameCancel.setVisibility(View.GONE);
        
        lastNameEdit.setText("");
        lastName = lastNameEdit.getText().toString();
        lastNameCancel.setVisibility(View.GONE);
        
        phoneNumberEdit.setText("");
        phoneNumber = phoneNumberEdit.getText().toString();
        phoneNumberCancel.setVisibility(View.GONE);
	}
	
	/**
	 * fill text fields when a contact is checked
	 * @param name: contact name
	 * @param phoneNumber: contact phone#
	 */
	private void fillNameAndPhone(String name, String phoneNumber){
		
		// The three fields are emptied first so no text from an earlier pick remains, including a
		// last name when the new name has no space.
		firstNameEdit.setText("");
		lastNameEdit.setText("");
    	phoneNumberEdit.setText("");
    	
    	// Splits at the first space only. "Ann Marie Lee" gives first name "Ann" and last name
    	// "Marie Lee", and a name without a space goes entirely into the first name.
    	int index = name.indexOf(" ");
    	if (index != -1) {
        	String sFirstName = name.substring(0, index);
        	String sLastName = name.substring(index+1, name.length());
        	
        	firstNameEdit.setText(sFirstName);        	
        	lastNameEdit.setText(sLastName);        	
        	
    		firstName = firstNameEdit.getText().toString();
    		lastName = lastNameEdit.getText().toString();
    	}
    	else {
    		
    		firstNameEdit.setText(name);        	
        	
    		firstName = firstNameEdit.getText().toString();
    	}
    	
    	// Skips the "+1 (" prefix that setText on an empty field would otherwise add; the watcher
    	// uses up and clears the flag.
    	skipPhoneFormat = true;
    	phoneNumberEdit.setText(phoneNumber);  
		this.phoneNumber = phoneNumberEdit.getText().toString();
	}
	
	/*
	 * strip any non-digits from phone number
	 */
	private String stripNonDigits(String phoneNumber) {
		
		// A null or empty input returns an empty string, so callers can always test length().
		if (phoneNumber == null || phoneNumber.length() == 0) {
			
			return "";
		}
		
		String tempPhoneNumber = phoneNumber;
		
		StringBuffer num = new StringBuffer();
		
		if (tempPhoneNumber.length() != 0) {
			
			// Every non-digit is replaced with nothing. For example "+1 (555) 123-4567" becomes
			// "15551234567".
			Pattern pattern = Pattern.compile("[^\\d]");
			Matcher matcher = pattern.matcher(phoneNumber);
			
			while(matcher.find()) {
				matcher.appendReplacement(num, "");
			}
			matcher.appendTail(num);
		}
		else {
			
			num.append("");
		}
		
		return(num.toString());
	}
		
	/**
	 * displayedContacts and originalContacts start as the same list. Filtering only repoints
	 * displayedContacts, and getCount and getItem read from it.
	 */
	private class ContactsAdapter extends ArrayAdapter {
        
            private Context context = null;
            private LayoutInflater inflater = null;
            private ArrayList<PPContactModel> originalContacts = null;
            private ArrayList<PPContactModel> displayedContacts;
            
            private Filter filter = null;
            
            
            public ContactsAdapter(Context pContext, int resource, ArrayList<PPContactModel> items) 
            {
                    super(pContext, resource, items);
                    
                    this.context = pContext;	
                    this.displayedContacts = items;
                    this.originalContacts = items;
                    
                    inflater = LayoutInflater.from(context);           
            }
            
            /**
             * Repoints to the full list without notifying the view; the filter call that follows
             * in the search watcher publishes the change.
             */
            public void resetFilter() {
            	
            	displayedContacts = this.originalContacts;
            }
            
            @Override
            public int getCount()
            {
                    return this.displayedContacts.size();
            }
            @Override
            public Object getItem(int position)
            {
                    return getContact(position);
            }
            public PPContactModel getContact(int position)
            {
                    return this.displayedContacts.get(position);
            }
            @Override
            public long getItemId(int position)
            {
                    // Every row reports id 0.
                    return 0;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                    View m_View = null;
                    
                    // A new row is inflated on each call, and convertView is not used.
                    m_View = inflater.inflate(R.layout.pro_security_add_contacts_row, null);
                    
                    TextView tvName = (TextView)m_View.findViewById(R.id.tv_contact_name);
                    TextView tvEmail = (TextView)m_View.findViewById(R.id.tv_contact_email);
                    TextView tvPhone = (TextView)m_View.findViewById(R.id.tv_contact_phone);
                    
                    boolean isLastItem = false;
                    // Only the last visible row gets the rounded bottom background.
                    if (position == this.getCount() - 1) {
                            isLastItem = true;
                    }
                    
                    final CheckBox cbAddContact = (CheckBox)m_View.findViewById(R.id.cb_add_contact);
                    final PPContactModel contact = this.getContact(position);
                    
                    tvName.setText(contact.sName);
                    tvEmail.setText(contact.sEmail);
                    tvPhone.setText(contact.sPhone);
                    
                    // Checked state is kept on the contact model, so it persists while filtering
                    // changes which rows are visible.
                    cbAddContact.setChecked(contact.bChecked);
                    
                    cbAddContact.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                            	
                                // By the time the click listener runs, the box has already
                                // toggled, so isChecked() is the new state. A ten digit number is
                                // passed as "+1 " plus the original text, e.g. "555-123-4567"
                                // becomes "+1 555-123-4567".
                                if (cbAddContact.isChecked()) {
                                        contact.bChecked = true;
                                        cbAddContact.setChecked(contact.bChecked);
                                        
                                        String sCheckedPhoneNumber = stripNonDigits(contact.sPhone);
                                        if (sCheckedPhoneNumber.length() == 10) {
                                        	fillNameAndPhone(contact.sName, "+1 " + contact.sPhone);
                                        }
                                        else {
                                        	
                                        	fillNameAndPhone(contact.sName, contact.sPhone);
                                        }
                                }
                                else {
                                        
                                        contact.bChecked = false;
                                        cbAddContact.setChecked(contact.bChecked);
                                }
                                // The flag is set again after fillNameAndPhone has used its own,
                                // so the next phone edit also skips formatting once; this happens
                                // on uncheck too.
                                skipPhoneFormat = true;
                            }
                    });
                    
                    if (isLastItem) {
                            
                            m_View.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
                    }
                    else {
                            
                            m_View.setBackgroundResource(R.drawable.bg_rect_light_blue_ns);
                    }
                    
                    return m_View;
            }
            
            @Override
            public Filter getFilter() {
                    
                    // One filter instance is created on first use and reused afterwards.
                    if (filter == null)
                            filter = new ContactFilter();
                    
                    return filter;
            }
            
            private class ContactFilter extends Filter {
                    
                    @Override
                    protected FilterResults performFiltering(
                                    CharSequence constraint) {
                            
                            FilterResults results = new FilterResults();
                            
                            // An empty search shows the full original list.
                            if (constraint == null || constraint.length() == 0) {
                                    results.values = originalContacts;
                                    results.count = originalContacts.size();
                            }
                            else {
                                    
                                    ArrayList<PPContactModel> filterDataList = new ArrayList<PPContactModel>();
                                    
                                    filterDataList.clear();
                                    
                                    // This searches the original list, so the result does not
                                    // depend on what is displayed while filtering runs.
                                    for (PPContactModel data : originalContacts) {                                                
                                            
                                            // Case-insensitive substring match on name, email and
                                            // phone; a contact matching several fields is added
                                            // once for each match.
                                            if (data.sName != null && !data.sName.equals("")) {
                                            	
	                                            if (data.sName.toUpperCase().contains(constraint.toString().toUpperCase())) {
	                                                    
	                                                    filterDataList.add(data);
	                                            }
                                            }

                                            if (data.sEmail != null && !data.sEmail.equals("")) {
                                            	
	                                            if (data.sEmail.toUpperCase().contains(constraint.toString().toUpperCase())) {
	                                                    
	                                                    filterDataList.add(data);
	                                            }
                                            }
                                            
                                            if (data.sPhone != null && !data.sPhone.equals("")) {
                                            	
                      	                		if (data.sPhone.toUpperCase().contains(constraint.toString().toUpperCase())) {
                                                    
                                                    filterDataList.add(data);
                      	                		}
                                            }
                                    }
                                    
                                    // A HashSet removes repeated entries, but its iteration order
                                    // is unspecified, so matches may not keep address book order.
                                    ArrayList<PPContactModel> resultsfilterDataList = new ArrayList<PPContactModel>(new HashSet<PPContactModel>(filterDataList));
                                    results.values = resultsfilterDataList;
                                    // The count is the size before duplicates were removed. For
                                    // example, one contact matching both name and email gives a
                                    // count of 2 but one row.
                                    results.count = filterDataList.size();
                            }
                            
                            return results;
                    }
            
                    @SuppressWarnings("unchecked")
                    @Override
                    protected void publishResults(CharSequence constraint,
                                    FilterResults results) {
                            
                            // With no matches, displayedContacts becomes the empty result and
                            // the list is invalidated.
                            if (results.count == 0) {
                                    displayedContacts = (ArrayList<PPContactModel>) results.values;
                                    notifyDataSetInvalidated();
                            }
                            else {
                                    // Any non-empty result replaces the displayed list and
                                    // refreshes the rows.
                                    displayedContacts = (ArrayList<PPContactModel>) results.values;
                                    notifyDataSetChanged();
                            }
                    }
            }
    }
	
	DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Yes clears the form for the next contact, and any other button sends the update.
			if (DialogInterface.BUTTON_POSITIVE == which) {
				clearFields();
			}
			else {
				CommonDialog.showProgressDialog(PPProSecurityAddContactsActivity.this, false);
				// Sends the collected contacts even if there are fewer than three.
				callCenterManager.updateCallCenter("PPProSecurityAddContactsActivity", contactsJson);
			}
		}
	};
	
	/**
	 * loads the call center contacts list for compare/add
	 * @param callCenter
	 */
	private void loadCallCenterContacts(PPCallCenterModel callCenter) {
		
		// Both objects are replaced on every REQ_GET_CALL_CENTER success. onResume triggers this,
		// so contacts added but not yet sent are added back from pendingContacts.
		contactsJson = new JSONObject();
		
		// If there are no server contacts and no pending ones, contactsJson never gets a
		// "contacts" key.
		contactsArray = new JSONArray();

		// A null server list leaves only the pending contacts.
		if(callCenter.getCallCenterContactsModelArrayList() != null) {
			for(int i = 0; i < callCenter.getCallCenterContactsModelArrayList().size(); i++)  {
				try {
					
					JSONObject contactJsonObj = new JSONObject();
					
					contactJsonObj.put("firstName", callCenter.getCallCenterContactsModelArrayList().get(i).getFirstName());
					contactJsonObj.put("lastName", callCenter.getCallCenterContactsModelArrayList().get(i).getLastName());
					contactJsonObj.put("phone", callCenter.getCallCenterContactsModelArrayList().get(i).getPhone());
					contactsArray.add(contactJsonObj);

					// The same array reference is stored each time, so the key always points to
					// the list as it grows.
					contactsJson.put("contacts", contactsArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// Local contacts are placed after the server ones. For example one server contact plus one
		// pending contact gives an array of two.
		for (int i = 0; i < pendingContacts.size(); i++) {
			contactsArray.add(pendingContacts.get(i));
			contactsJson.put("contacts", contactsArray);
		}
	}
}
