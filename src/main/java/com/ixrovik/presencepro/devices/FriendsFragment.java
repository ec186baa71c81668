package com.ixrovik.presencepro.devices;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.adapters.FriendsListAdapter;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.friends.PPFriendInfoActivity;
import com.ixrovik.presencepro.views.friends.PPFriendsAddActivity;
import com.ixrovik.presencepro.views.friends.PPFriendsBlockedActivity;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.FriendsManager;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/***********************************************************************************************
 *                                                                                             * 
 * Description: Fragment for the friends list view.                                            *
 *                                                                                             *
 *                                                                                             *
 ***********************************************************************************************/
public class FriendsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ResponseListener
{
	/**
	 * Also the key for registerHandler/unregisterHandler and the tag sent with every friends
	 * request, so it must stay the same across those calls.
	 */
	private static final String TAG = FriendsFragment.class.getSimpleName();
	private View rootView = null;
	/**
	 * Reassigned on each onStart and read by click listeners, toasts and dialogs.
	 */
	private Context activityContext = null;
	/**
	 * One handler carries both server replies to this listener and the delayed QR and
	 * silent-refresh tasks, so onStop can clear them all at once.
	 */
	private final ResponseHandler handler = new ResponseHandler(this);
	private final FriendsManager friendsManager = FriendsManager.getInstance();
	private final UserSessionManager userManager = UserSessionManager.getInstance();
	
	private LayoutInflater inflater = null;
	/**
	 * Created once and then reused, so removeCallbacks(this) inside it matches every queued post
	 * of the same runnable.
	 */
	private Runnable silentRefreshTask = null;
	
	//Data members for the layout.
	private SwipeRefreshLayout swipeRefresh;
	private ListView friendsList; 
	private Button addFriendsButton;
	private RelativeLayout blockedFriendsLayout;
	private ImageView qrCodeImage; 
	private FriendsListAdapter friendsAdapter;
	private String qrContent = ""; 
	/**
	 * Cached after the first successful encode; later changes to qrContent are not redrawn while
	 * this is non-null.
	 */
	private Bitmap qrBitmap = null;
	
	//Data passed from the QRCode scan.
	public static String scannedEmail = null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) 
	{
		//Initialize our inflater
		this.inflater = inflater;
		
		//Inflate the main layout for this fragment.
		return inflater.inflate(R.layout.friends_fragment, container, false);
	}
	
	@Override
    public void onStart() 
	{ 
		super.onStart();
		
		setHasOptionsMenu(false); 
		
		// getView is non-null here because onStart runs after onCreateView has returned the
		// layout.
		rootView = getView();
		activityContext = getActivity();
		
		//Set up our main handler for dealing with the responses from the friends manager. 
		friendsManager.registerHandler(handler, TAG);
		
		//Setup the rest of our friend screen views.
		setupViews();
	}
	
	@Override
    public void onStop() 
	{
		// After unregistering, removeCallbacksAndMessages(null) drops the pending QR task and the
		// silent-refresh loop; setupViews starts both again on the next onStart.
		super.onStop();
		
		//Unregister our handler from the friends manager.
		friendsManager.unregisterHandler(TAG);
		
		//Clear the message queue for this specific handler.
		handler.removeCallbacksAndMessages(null);
	}

	/********************************************************************************************************
	 * Method: setupViews
	 * Description: Set up all of the views for the friends screen. This includes the refresh view 
	 * handler for the list view in addition to the add friend button. 
	 ********************************************************************************************************/ 
	public void setupViews() 
	{	
		//Get the swipe to refresh layout.
		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.sr_friends_layout);
		
		//Set up the main layout for the list of friends.
	    friendsList = (ListView) rootView.findViewById(R.id.lv_friends);
	    
	    //Get the header and footer of the list view.
	    View header = inflater.inflate(R.layout.friends_fragment_header, null);
	    // Inflated on every onStart, but the count checks below attach a header and footer only
	    // the first time, so a restart does not stack duplicates.
	    View footer = inflater.inflate(R.layout.friends_show_code, null);
	    
	    if(friendsList.getHeaderViewsCount() == 0)
	    	friendsList.addHeaderView(header);
	    if(friendsList.getFooterViewsCount() == 0)
	    	friendsList.addFooterView(footer);
	  
	    qrCodeImage = (ImageView) rootView.findViewById(R.id.iv_qr_code);
	    
	    //Get add friends button.
	    addFriendsButton = (Button) rootView.findViewById(R.id.btn_add_friends);
	    
	    //Get the rl blocked friends layout. 
	    blockedFriendsLayout = (RelativeLayout) rootView.findViewById(R.id.rl_blocked_friends);
	    blockedFriendsLayout.setBackgroundResource(R.drawable.list_bg_top_bottom);
	    blockedFriendsLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//Create the intent for the blocked friends screen.
				Intent intent = new Intent(activityContext, PPFriendsBlockedActivity.class);
				activityContext.startActivity(intent);
			}
		});
	    
	    //Set up the add friends button clicking. 
	    addFriendsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				//Create the intent for the friend add screen.
				Intent intent = new Intent(activityContext, PPFriendsAddActivity.class);
				activityContext.startActivity(intent);
			}
		});
		
	    //Set up the adapter for the friends. 
	    friendsAdapter = new FriendsListAdapter(activityContext, R.layout.friends_list_row, friendsManager.getFriendsList());
	    // Rebuilt on every onStart from the manager's current cached list, before the refresh
	    // reply arrives.
	    friendsList.setAdapter(friendsAdapter);
	    
		//Set up the pull to refresh of the list.
	    swipeRefresh.setOnRefreshListener(this);
	    
	    //Create the URI for the QR code. 
	    qrContent = Uri.parse("presence://").buildUpon()
        		.appendQueryParameter("connect", userManager.getUserInfo().sUserEmail).toString();
	    
	    //Generate the qr code after a period of time. 
	    handler.postDelayed
	    (
			new Runnable()
			{
				// Runs 1.5 s after setupViews, once qrContent is set; if onStop comes first the
				// post is dropped and the code appears only after the next onStart.
				@Override
				public void run()
				{
					//Generate the QRCode for the screen. 
					generateQrCode();   
				}
			}, 
			1500
		);
	    
	    //Handle the qr scan result.
	    onRefresh();
	    
	    //Schedule the silent refresh of the friends list.
	    scheduleSilentRefresh(10000);
	}
	
	/********************************************************************************************************
	 * Method: onRefresh
	 * Description: If there is a QR result from the scan, then handle the newly found result. I.e, send the 
	 * the email string to the backend server if it was a valid QR code or show an error if not. Otherwise
	 * request the updated list of friends.
	 ********************************************************************************************************/ 
	@Override	
	public void onRefresh()
	{
		//Check if there is a friend result.
		if(scannedEmail != null)
		{
			//Check to see if it was a valid QR code from our application or not. 
    		if(scannedEmail.contains("t="))
    		{
    			//Parse and normalize the string. 
    			String email =  scannedEmail.substring(scannedEmail.indexOf("t=") + 2);
    			scannedEmail = Uri.decode(email);
    			
    			//Create the array of emails that can be passed.
    			List<String> emailList = new ArrayList<String>(1);
    			// The decoded address stays in scannedEmail; openNewFriend reads and clears it
    			// after a later list reload succeeds.
    			emailList.add(scannedEmail);
    			
    			//Send the email list to the backend server for processing. 
	    		friendsManager.addFriends(FriendsFragment.TAG, emailList);
    		}
    		else
    		{
    			//Show the error toast message for a bad QR code scan. 
    			Toast.makeText(activityContext, getString(R.string.bad_qr_scan_friends), Toast.LENGTH_LONG).show();
    		}
		}
		else
		{
			//Request the updated list of friends and show a progress dialog.
			friendsManager.requestFriendsList(TAG, "true");
			// onSuccess dismisses this dialog only for the list replies; onFailure dismisses it
			// for any request id.
			CommonDialog.showProgressDialog(activityContext, true);
		}
	}
	
	/********************************************************************************************************
	 * Method: scheduleSilentRefresh
	 * Description: Create a runnable task that will refresh the friends list in the background, so no one
	 * notices. 
	 ********************************************************************************************************/ 
	public void scheduleSilentRefresh(int delay)
	{
		//Check if our task is null.
		if(silentRefreshTask == null)
		{
			//Create the runnable task to handle the silent refresh.
			silentRefreshTask = new Runnable()
			{
				@Override
				public void run()
				{
					// The loop is re-posted only if the request call does not throw; an exception
					// ends it until scheduleSilentRefresh is called again.
					try
					{
						//Request the updated list of friends. If failed, it won't 
						//matter anyway, since it runs silently. 
						friendsManager.requestFriendsList(FriendsFragment.TAG, "true");
						
						//Cleanup our handler and schedule the refresh again. 
						handler.removeCallbacks(this);
						// Removing queued copies first, such as one from scheduleSilentRefresh(0),
						// leaves a single pending run, so the loop never doubles up.
						scheduleSilentRefresh(10000);
					}
					catch(Exception e)
					{
						//Print the stack.
						e.printStackTrace();
						
						//Log the error. 
						Logger.error(FriendsFragment.TAG, "ERROR ON SILENT REFRESH!");
					}
				}
			};
		}
		
		//Schedule the silent refresh to run after the given delay. 1000 is 1 second.
		handler.postDelayed(silentRefreshTask, delay); 
	}
	
	/******************************************************************************************
	 * Method: openNewFriend
	 * Description: If a new friend was set in the scannedEmail, then we create the intent to 
	 * show the new friend information.
	 * 
	 *****************************************************************************************/ 
	public void openNewFriend()
	{
		// Non-null only while a scanned address is waiting to be opened.
		if(scannedEmail != null)
		{
			//Find the new friend information.
			PPFriendsInfoModel newFriend = friendsManager.findFriendByEmail(scannedEmail);
			
			//Reset. 
			String sFriendEmail = scannedEmail;
			// Cleared before branching, so a scan opens the friend screen or dialog at most once.
			scannedEmail = null;
			
			//Check to see if this was an existing friend or not.
			if(newFriend != null)
			{
	    		//Set the friend id.
				FriendsManager.getInstance().setSelectedFriendshipId(newFriend.getFriendshipID());

				//Create the intent for the friend information screen.
				Intent intent = new Intent(activityContext, PPFriendInfoActivity.class);
				
				//Pass the friend information to the designated screen. 
				intent.putExtra("name", newFriend.getFullName());
				intent.putExtra("email", newFriend.getEmail());
				
				Logger.debug(TAG, "Friend full name = " + newFriend.getFullName());
				Logger.debug(TAG, "Friend email = " + newFriend.getEmail());
				
				//Show the friend information screen. 
				activityContext.startActivity(intent);
			}
			else if(newFriend == null && sFriendEmail.equals(PPApp.preferences.getExistingFriendEmail()))
			{
				//Just show a quick dialog to inform the user if the friend already exists. 
				showExistingFriendDialog();
			}
		}
	}

	/******************************************************************************************
	 * Method: showExistingFriendDialog
	 * Description: Show the one button dialog to notify the user that was an existing 
	 * friend they scanned. 
	 ******************************************************************************************/ 
	private void showExistingFriendDialog() 
	{  
	    AlertDialog.Builder alt_bld = new AlertDialog.Builder(activityContext);  
	    
	    //Set the content view for the alert dialog. 
	    alt_bld.setMessage(R.string.existing_friend).setCancelable(false)  
	    	.setPositiveButton(getString(R.string.alert_common_okay), 
	    	new DialogInterface.OnClickListener()  
	    	{  
	    		public void onClick(DialogInterface dialog, int id) 
	    		{  
	    			//We don't do anything when the ok button is clicked. 
	    		}
	    	});  
	     
	    AlertDialog alert = alt_bld.create();  
	     
	    alert.show();  
	}  
	
	/******************************************************************************************
	 * Method: updateBlockedVisibility
	 * Description: Update the visibility for the blocked layout. 
	 ******************************************************************************************/ 
	public void updateBlockedVisibility()
	{
		//Update the visibility of the blocked friends. 
		if(friendsManager.hasBlockedFriends() == true)
		{
			blockedFriendsLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			blockedFriendsLayout.setVisibility(View.GONE);
		}
	}
	
	/********************************************************************************************************
	 * Method: generateQrCode
	 * Description: Method for handling the QRCode generation for the ImageView. It encodes the qrContent 
	 * and generates a black and white pixel based QR code image.
	 ********************************************************************************************************/ 
	public void generateQrCode()
	{
	    try 
	    {
	    	// Requested size only; the encoder may return a larger matrix, so the real size is
	    	// read back from the result.
	    	int width = 480, height = 480;
	    	
	    	// Encoding happens once; later calls only reassign the cached bitmap to the view.
	    	if(qrBitmap == null)
	    	{
		        //Generate the qr matrix. 
		        QRCodeWriter writer = new QRCodeWriter();
		        EnumMap<EncodeHintType,Object> hints =
		        		new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
		          // Margin 0 drops the default white border, so the symbol fills the whole bitmap.
		          hints.put(EncodeHintType.MARGIN, 0);
		        BitMatrix result = writer.encode(qrContent, BarcodeFormat.QR_CODE, width, height, hints);
		        
		        width = result.getWidth();
		        height = result.getHeight();
		        // One ARGB int per pixel, row by row; 480 x 480 gives 230400 entries.
		        int[] pixels = new int[width * height];
		        
		        //Create the pixels for each index to create the QR Code. 
		        for (int y = 0; y < height; y++) 
		        {
		            int offset = y * width;
		            for (int x = 0; x < width; x++) 
		            {
		                // Fully opaque black for a set module and opaque white otherwise, matching
		                // ARGB_8888.
		                pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
		            }
		        }
		        
		        //Create a new Bitmap based on the pixels.
		        qrBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		        qrBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	    	}
	    	
	        //Set the bitmap of the qr image view to the QR code bitmap. 
	        qrCodeImage.setImageBitmap(qrBitmap);
	    } 
	    catch (WriterException e) 
	    {
	    	// qrBitmap stays null on failure, so the next call tries the encode again.
	    	e.printStackTrace();
	    }
	}  

	/********************************************************************************************************
	 * Method: onSuccess
	 * Description: Handle the success responses of the friends requests.
	 ********************************************************************************************************/
	@Override
	public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) 
	{
		try
		{
			// The 291–294 and 296 replies share one handler that reloads the list; 290 is the add
			// request.
			switch(reqid) 
	  		{
				// Each of these ids stops both spinners, reloads the adapter, opens a pending
				// scanned friend and updates the blocked row.
				case 291:
				case 292:
				case 293:
				case 294:
				case 296:
				{
					//Check to make sure the progress dialog is showing still, if so dismiss it. 
				    if(CommonDialog.isProgressShowing() == true)
				    	CommonDialog.dismissProgressDialog();
				    
				    //Check to see if the refresh needs to be canceled. 
				    if(swipeRefresh.isRefreshing() == true)
				    	swipeRefresh.setRefreshing(false);
				    
					//Update the list of friends by reloading the array list. 
			    	friendsAdapter.loadFriends(friendsManager.getFriendsList());
		    		friendsAdapter.notifyDataSetChanged();
		    		
		    		//Open the newly added friend, if any. 
		    		openNewFriend();
		    		
		    		//Update the visibility of the blocked friends. 
		    		updateBlockedVisibility();
		    		
					Logger.debug(TAG, "RES_SUCCESS");
					break;
				}
				//Add friends request.
	  			case 290:
	  			{
	  				//Stop refreshing so the user is not confused. 
	  			    if(swipeRefresh.isRefreshing() == true)
				    	swipeRefresh.setRefreshing(false);
	  			    
	  			    //Schedule the refresh to start now. 
	  			    scheduleSilentRefresh(0);
	  			    
	  				// An add success does not reload directly; the immediate silent refresh
	  				// fetches the list, and its reply then opens the new friend.
	  				Logger.debug(TAG, "REQ_POST_ADD_FRIENDS RES_SUCCESS");
	  				break;
	  			}
				default:
					Logger.error(TAG, "Unknown message in FIRST TIME FRIENDS server communications handler.");
					break;
			}
		}
		catch(Exception e)
		{
			//Print the stack trace.
			e.printStackTrace();
			
			//Log error.
			Logger.error(TAG, "ERROR ON RESULT SUCCESS HANDLING!");
		}
	}

	/********************************************************************************************************
	 * Method: onFailure
	 * Description: Handle the failure responses of the friends requests.
	 ********************************************************************************************************/
	@Override
	public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) 
	{
			
		// The dialog and the swipe spinner are stopped for every request id here.
		try
		{	
			//Check to make sure the progress dialog is showing still, if so dismiss it. 
		    if(CommonDialog.isProgressShowing() == true)
		    	CommonDialog.dismissProgressDialog();
		    
		    //Check to see if the refresh needs to be canceled. 
		    if(swipeRefresh.isRefreshing() == true)
		    	swipeRefresh.setRefreshing(false);
		    
	    	switch(reqid) 
	    	{
	    		case 291:
				case 292:
				case 293:
				case 294:
				case 296:
				{
					Logger.error(TAG, "FRIENDS UPDATE FAILURE");
					break;
				}
				//Add friends request.
				case 290:
				{
					Logger.error(TAG, "REQ_POST_ADD_FRIENDS FAILURE");
					break;
				}
				default:
					Logger.error(TAG, "Unknown message in FIRST TIME FRIENDS server communications handler.");
					break;
	    	}
		}
		catch(Exception e)
		{
			//Print the stack trace.
			e.printStackTrace();
			
			//Log error.
			Logger.error(TAG, "ERROR ON RESULT FAILURE HANDLING!");
		}
	}
}
