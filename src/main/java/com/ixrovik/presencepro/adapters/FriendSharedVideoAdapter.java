/*
 * Binds the rows of a RecyclerView that lists files a friend shared, and handles taps on those
 * rows. When PlayerControl reports media state 2, bindVideoView fills a single intro row whose
 * thumbnail comes from the first of operation.getVideoUrls(). Otherwise it fills one row per item,
 * with a server thumbnail and date texts, and asks the PlayerControl for the next page when
 * binding nears the end. itemClickListener reads the row position from the view tag and, depending
 * on which view was tapped, sets a favourite, opens the options dialog or asks PlayerControl to
 * attach a player. The dialog's save entry runs DownloadVideoTask, which streams the file into the
 * Presence folder on external storage. Each user step is reported to operation through the numeric
 * userAction code.
 */
package com.ixrovik.presencepro.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.alarm.PlayerControl;
import com.ixrovik.presencepro.net.ViewedFileUpdater;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.widget.media.PlaybackTextureView;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.managers.DeviceFileManager;
import com.ixrovik.virtuoso.models.PPDeviceFileDetailsModel;
import com.ixrovik.virtuoso.models.PPDeviceFileInfoModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adapter for the list of videos and pictures a friend shared. When operation.getMediaState() returns
 * 2, it shows a single "Getting Started Video" row instead of the items.
 */
public class FriendSharedVideoAdapter extends RecyclerView.Adapter {
	private LayoutInflater inflater = null;
	private Context context = null;
	/**
	 * Last holder passed to bindVideoView, overwritten on every bind; setNewBadgeVisible acts on
	 * this row only, whichever row was bound most recently.
	 */
	private SharedVideoViewHolder holder;
	/**
	 * A copy of the list given to the full constructor; stays null with the short constructor, in
	 * which case getItemCount reports one row.
	 */
	public List<PPDeviceFileDetailsModel> items;
	private  PPDeviceFileDetailsModel currentFile;
	private AlertDialog.Builder  deleteDialogBuilder;
	
	/**
	 * Used to build play URLs on tap; thumbnails and downloads instead take the key from
	 * fileManager.getDeviceFileInfo().
	 */
	public String tempKey = null;
	private String fullName = null;
	private String playUrl = null;
	private DisplayMetrics displayMetrics;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DeviceFileManager fileManager = null;
	private PlayerControl operation;
	
	/**
	 * Codes handed to operation.setPendingAction in this class: 5 favourite, 10 options opened, 6
	 * play, 11 save, 8 delete, 7 cancel.
	 */
	private int userAction = 0;
	/**
	 * Set to 3 and pushed as the media state right after operation.loadFiles() is called, which
	 * stops the next-page request from firing again.
	 */
	private int systemAction = 0;
	private int mediaType = 0;
	private int sdkVersion = android.os.Build.VERSION.SDK_INT;
	private int pageOffset = 0;
	private int pageSize = 0;
	
	/**
	 * Frame of the row last tapped for playback; getPlayerFrame returns it and it is null before
	 * any such tap.
	 */
	private FrameLayout playerFrame = null;
	private ImageView thumbView = null;
	private ImageView playIcon = null;
	
	private RelativeLayout screenLayout = null;

	/**
	 * Created by the save entry of the options dialog right before DownloadVideoTask starts,
	 * because onPreExecute configures and shows it; reset to null when the download completes.
	 */
	private  ProgressDialog progressDialog = null;

	/**
	 * Null until the first thumbnail load callback builds it, so rows bound before then call
	 * displayImage with null options.
	 */
	private DisplayImageOptions displayOptions = null;

	/**
	 * Passed to fileManager.setFavourite and deleteFile along with the file id.
	 */
	private String managerTag = null;
	
	
	/**
	 * viewType is only logged; every row uses the same layout.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	   return createSharedViewHolder(parent, viewType);
	}
	
	/**
	 * Delegates to recycleHolder, which only runs the base behaviour.
	 */
	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
	   recycleHolder((SharedVideoViewHolder)holder);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
	   bindVideoView((SharedVideoViewHolder)holder, position);
	}
	
	/**
	 * Leaves items, fileManager, tempKey and fullName null; of the bind paths, only the
	 * media-state-2 intro row reads none of them.
	 */
	public FriendSharedVideoAdapter(Context context, PlayerControl operation) {
	 	  this.context = context;
	 	  this.inflater = LayoutInflater.from(context);
	 	  this.operation = operation;
	}
	
	/**
	 * The list is copied, so later changes to the caller's list do not alter the rows shown here.
	 */
	public FriendSharedVideoAdapter(Context context, List<PPDeviceFileDetailsModel> deviceFileDetailsList, String tempkey, int userAction, int systemAction, PlayerControl operation, DeviceFileManager manager, String name, String tag) {
		
 	   this.context = context;
 	  this.items = new ArrayList<PPDeviceFileDetailsModel>(deviceFileDetailsList);
 	  this.inflater = LayoutInflater.from(context);
 	  this.tempKey = new String(tempkey);
 	  this.userAction = userAction;
 	  this.systemAction = systemAction;
 	  this.operation = operation;
 	  this.fileManager = manager;
 	  this.fullName = name;
 	  this.managerTag = tag;
	}
	
    public void setNewBadgeVisible(boolean show)
    {
    	holder.newBadge.setVisibility(show ? View.VISIBLE : View.GONE);
    }
	
	/**
	 * Inflates with attachToRoot false because RecyclerView attaches the row view itself.
	 */
	public SharedVideoViewHolder createSharedViewHolder(final ViewGroup parent, final int viewType) {
		final View v = inflater.inflate(R.layout.friend_gallery_list_row, parent, false);
 		Logger.debug("PPFriendsSharingVideosPicsAdapter", "View type = " + viewType);	
		return new SharedVideoViewHolder(v);
}
	
	public void recycleHolder(SharedVideoViewHolder holder)
	{
		super.onViewRecycled(holder);
	}
	
	/**
	 * Besides filling the row, each bind records this holder, refreshes displayMetrics from the
	 * activity's display and closes any CommonDialog progress still showing.
	 */
	public void bindVideoView(SharedVideoViewHolder holder, final int position) {
		this.holder = holder;
		
		displayMetrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics); 
		
		if (CommonDialog.isProgressShowing()) {
			CommonDialog.dismissProgressDialog();
		}
		
   	    // Media state 2 shows one intro row. Its container is tagged with the position, so a tap
   	    // reaches the rl_video_view case of itemClickListener.
   	    if (operation.getMediaState() == 2) { 
   	    	
   	    	holder.videoContainer.setTag(position);
   	    	holder.videoContainer.setOnClickListener(itemClickListener);
			holder.nameText.setText("Getting Started Video");
			holder.newBadge.setVisibility(View.GONE);
			holder.optionButton.setVisibility(View.GONE);
			holder.screenLayout.setBackgroundColor(Color.parseColor("#e8e8e8"));
			
   	     	// The first URL chooses the thumbnail: a null array, a null first entry or an empty
   	     	// first entry falls back to the bundled video_thumb drawable, and any other value
   	     	// becomes a YouTube thumbnail URL.
   	     	String[] firstTimeThumbUrl = operation.getVideoUrls();
			
			if (firstTimeThumbUrl != null) {
				
				if (firstTimeThumbUrl[0] == null)
					holder.videoContainer.setBackgroundResource(R.drawable.video_thumb);
				else if (firstTimeThumbUrl[0].equals(""))
					holder.videoContainer.setBackgroundResource(R.drawable.video_thumb);
                else
                	imageLoader.displayImage(youtubeThumbnailUrl(firstTimeThumbUrl[0]),
							holder.thumbnail, displayOptions);
			} else {
				holder.videoContainer.setBackgroundResource(R.drawable.video_thumb);
			}
						
   	    }
   	    else {
   	    	
			// Near the end of the list, request the next page
			if ((getItemCount() - 20) == position && operation.getMediaState() != 3) {
				// Fires only when the bound position is exactly 20 below the item count (for
				// example position 40 of 60 items) and never with fewer than 20 items. Setting
				// state 3 afterwards keeps re-binding that position from calling loadFiles again.
				pageOffset = operation.getPageOffset();
				pageSize = operation.getPageSize();
				
				
				pageOffset += pageSize;
						
				
				operation.loadFiles();
				systemAction = 3;
				operation.setMediaState(systemAction);
				
			}
   	    	
   	    	// The title is the sDescription of the item's first deviceInfoList entry.
   	    	holder.nameText.setText(items.get(position).deviceInfoList.get(0).sDescription);
   	    	
   	    	// The shared-by line places fullName into the text_share_video string resource.
   	    	String shareFrom = context.getString(R.string.text_share_video, fullName);
   	    	holder.sharedByText.setText(shareFrom);
   	    	
   	    	boolean isThumbnail = items.get(position).isThumbnail;
   	    	
   	    	PPDeviceFileInfoModel m_DeviceFileInfoModel = fileManager.getDeviceFileInfo();
   	    	// Example: a key K, id 42 and isThumbnail true give
   	    	// <server>/espapi/cloud/json/files/K/42?thumbnail=true.
   	    	String sThumbUrl = PPApp.getServerUrl() + "/espapi/cloud/json/files/" + m_DeviceFileInfoModel.sTempKey + "/" + items.get(position).sId + "?thumbnail=" + isThumbnail;   	    	
       		 		
       		String dateStr= items.get(position).sCreationDate;
       		SimpleDateFormat mDateFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.ENGLISH);
       		Date mDate=null;
       		try {
       			// On a parse failure mDate stays null; it is still passed to getTimeAgoText but not
       			// to formatDate. The trailing z
       			// expects a zone name or offset such as "GMT" or "+0000".
       			mDate=mDateFormat.parse(dateStr);
       		} catch (ParseException e) {
       			e.printStackTrace();
       		}
       		
       		// mDate may be null here; the date text falls back to empty in that case.
       		holder.agoText.setText(AppUtils.getTimeAgoText(mDate, context));
       		holder.dateText.setText(mDate != null ? formatDate(mDate) : "");
   	    	// Both tags hold the bind-time position; itemClickListener uses it as the index into
   	    	// items.
   	    	holder.optionButton.setTag(position);
   	    	holder.screenLayout.setTag(position);
   	    	
   	    	holder.optionButton.setOnClickListener(itemClickListener);
   	    	holder.screenLayout.setOnClickListener(itemClickListener);
   	    	holder.screenLayout.setBackgroundColor(Color.parseColor("#e8e8e8"));
   	    	
   	    	// Type "1" marks a video (play button, plus the incomplete icon when isIncomplete) and
   	    	// "2" a picture (picture label). A null or other type changes none of these views, so
   	    	// they keep whatever a recycled holder last showed.
   	    	if (items.get(position).sType != null) {
   	    		if (items.get(position).sType.equals("1") ) {
   	    			holder.picTagText.setVisibility(View.INVISIBLE);
   	    			holder.playButton.setVisibility(View.VISIBLE);
   	    			if (items.get(position).isIncomplete) {
   	    				holder.incompleteIcon.setVisibility(View.VISIBLE);
   	    			}
   	    			else {
   	    				holder.incompleteIcon.setVisibility(View.INVISIBLE);	
   	    			}
   	    		}
   	    		else if (items.get(position).sType.equals("2") ) {
   	    			holder.playButton.setVisibility(View.INVISIBLE);
	   				holder.incompleteIcon.setVisibility(View.INVISIBLE);
	   				holder.picTagText.setVisibility(View.VISIBLE);
	   				holder.picTagText.setText(context.getResources().getString(R.string.picture));   				
	   			}
   	    	}
   	    	   	    	
   	    	// The new badge shows for files not yet marked viewed.
   	    	if (items.get(position).isViewed == false) {
   	    		holder.newBadge.setVisibility(View.VISIBLE);
   	    	}
   	    	else {
   	    		holder.newBadge.setVisibility(View.GONE);
   	    	}
   	    	
   	     	// The library loads this URL a first time here only to trigger the callbacks that
   	     	// build displayOptions. The separate displayImage call below is what puts the
   	     	// thumbnail in the row, using displayOptions as they stand at that moment.
   	     	imageLoader.loadImage(sThumbUrl, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener(){
   		    	@Override
   		        public void onLoadingStarted(final String imageUri, final View view) {
   		    		Logger.debug("PPFriendsSharingVideosPicsAdapter", "onLoadingStarted");
   		    	}
   		    	@Override
   		        public void onLoadingFailed(final String imageUri, final View view,
   		        						final com.nostra13.universalimageloader.core.assist.FailReason failReason) {
   		        	Logger.debug("PPFriendsSharingVideosPicsAdapter", "onLoadingFailed");
                    // Failure and completion build identical options: reset the view before
                    // loading, exact scaling, video_thumb as the stub, and caching in memory and
                    // on disk.
                    displayOptions = new DisplayImageOptions.Builder()
    				.resetViewBeforeLoading(true)
    				.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
    				.showStubImage(R.drawable.video_thumb)
    				.cacheInMemory(true)
    				.cacheOnDisc(true)
    				.build();
   		        }
   		    	@Override
   		        public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
   		        	Logger.debug("PPFriendsSharingVideosPicsAdapter", "onLoadingComplete");
   		        	displayOptions = new DisplayImageOptions.Builder()
   		    		.resetViewBeforeLoading(true)
   		    		.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
   		    		.showStubImage(R.drawable.video_thumb)
   		    		.cacheInMemory(true)
   		    		.cacheOnDisc(true)
   		    		.build();
 
   		        }
   		    	@Override
   		        public void onLoadingCancelled(final String imageUri, final View view) {
   		        	Logger.debug("PPFriendsSharingVideosPicsAdapter", "onLoadingCancelled");
   		        }
   	        });
	         
	         imageLoader.displayImage(sThumbUrl, holder.thumbnail, displayOptions);
   	    }
   	    	  	
     }

	/**
	 * The intro row always has id 0; file rows parse sId as a long, so a non-numeric id throws
	 * NumberFormatException.
	 */
	@Override
	public long getItemId(int position) {
		
		if (operation.getMediaState() == 2)
			return 0;
		
		return Long.valueOf(items.get(position).sId);
	}
	
	/**
	 * Reports one row when there is no list or in media state 2, whatever the list holds.
	 */
	@Override
	public int getItemCount() {
		
		if (items == null || operation.getMediaState() == 2)
			return 1;
		
		return items.size();
	}
	/**
	 * Caches the row's child views so binding avoids repeated findViewById lookups.
	 */
	public class SharedVideoViewHolder extends RecyclerView.ViewHolder {

		public ImageView newBadge = null;
		public TextView nameText = null;
		public FrameLayout videoContainer = null;
		public ImageView thumbnail = null;
		public ImageView playButton = null;
		public ImageView incompleteIcon = null;
		public TextView agoText = null;
		public TextView dateText = null;
		public TextView picTagText = null;
		public Button optionButton = null;
		public RelativeLayout screenLayout = null;
		public TextView sharedByText = null;
		public TextView titleText;
		
		public SharedVideoViewHolder(View v) {
			super(v);
			titleText = (TextView)v.findViewById(R.id.text);
			newBadge = (ImageView)v.findViewById(R.id.iv_video_new);
			nameText = (TextView)v.findViewById(R.id.tv_video_name);
			videoContainer = (FrameLayout)v.findViewById(R.id.rl_video_view);
			thumbnail = (ImageView)v.findViewById(R.id.iv_video);
			playButton = (ImageView)v.findViewById(R.id.iv_video_play);
			incompleteIcon = (ImageView)v.findViewById(R.id.iv_video_incomplete);
			agoText = (TextView)v.findViewById(R.id.tv_video_ago);
			dateText = (TextView)v.findViewById(R.id.tv_video_date);
			picTagText = (TextView)v.findViewById(R.id.tv_video_pic_tag);
			optionButton = (Button)v.findViewById(R.id.btn_video_option);
			screenLayout = (RelativeLayout)v.findViewById(R.id.rl_video_screen);
			sharedByText = (TextView)v.findViewById(R.id.tv_shared_by);			
		}
		
	}
	
	public FrameLayout getPlayerFrame()
	{
		return playerFrame;
	}
	
	View.OnClickListener itemClickListener = new View.OnClickListener() {
		
		private PPDeviceFileDetailsModel selectedItem;
		
	     @Override
	    public void onClick(final View v) {
	     	// The tag is the Integer position set at bind time; the cast unboxes it.
	     	final int clickedPosition = (int)v.getTag();
	     	
	     	if (items != null) {
	     		// Whenever items is not null, selectedItem is refreshed from the tapped position
	     		// before any case runs.
	     		selectedItem = items.get(clickedPosition);
	     	}
	     	
			final int m_id = v.getId();
	    	switch (m_id) {
			// Sends the checkbox state as it is after the tap, together with the selected file's
			// id.
			case R.id.cb_video_fav:
				CheckBox favCheckBox = (CheckBox)v;
				userAction = 5;
				operation.setPendingAction(userAction);
			
				boolean m_bChecked = favCheckBox.isChecked();		    		
		 			fileManager.setFavourite(managerTag, m_bChecked, selectedItem.sId, userAction);
		    		break;
			case R.id.btn_video_option:
				// Defaults to 1 when the file has no type; a type of "2" makes the dialog offer
				// the image save text.
				mediaType = 1;
	    		
	    		if (selectedItem.sType != null) {
		    		mediaType = Integer.parseInt(selectedItem.sType);
		    	}
			
	    		showItemOptionsDialog(mediaType, items);
	    		
				userAction = 10;
				operation.setPendingAction(userAction);
				break;
	     	// Intro-video container: the player is attached only in media state 2. From Ice Cream
	     	// Sandwich on, it is also attached only when PlaybackTextureView.currentState is none
	     	// of 1 to 4.
	     	case R.id.rl_video_view:
				operation.setScrollEnabled(false);
				operation.attachLayoutManager();
				operation.stopPlayback();
				
				// v is the container itself, and findViewById returns the view itself when its id
				// matches, so playerFrame is v.
				playerFrame = (FrameLayout)v.findViewById(R.id.rl_video_view);
				
				if (sdkVersion < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
					if (operation.getMediaState() == 2) {
						operation.attachView(operation.getVideoUrl(), 1, ".mp4", playerFrame);
					}
				}
				else if (PlaybackTextureView.currentState != 3 &&
						PlaybackTextureView.currentState != 4 &&
						PlaybackTextureView.currentState != 1 &&
						PlaybackTextureView.currentState != 2
						&& operation.getMediaState() == 2) {
					operation.attachView(operation.getVideoUrl(), 1, ".mp4", playerFrame);
				}
				break;
	     	case R.id.rl_video_screen:		
			case R.id.iv_video:

				
				operation.setScrollEnabled(false);
				operation.attachLayoutManager();
				operation.stopPlayback();
				
				
				// Looks up the frame, thumbnail and play icon inside the tapped view; the play
				// icon is hidden and the thumbnail background set before playback starts.
				playerFrame = (FrameLayout)v.findViewById(R.id.rl_video_view);
		    	thumbView = (ImageView)v.findViewById(R.id.iv_video);
		    	playIcon = (ImageView)v.findViewById(R.id.iv_video_play);
		    		    		    	
		    	playIcon.setVisibility(View.INVISIBLE);
		    	
		    	if (thumbView != null)
		    		thumbView.setBackgroundColor(Color.parseColor("#e8e8e8"));
								
				// Before Ice Cream Sandwich the file is always attached at once, and unviewed
				// files are only flagged with setPlaySelectedFile(true).
				if (sdkVersion < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			        currentFile = items.get(clickedPosition);			       
			        playUrl = PPApp.getServerUrl() + "/espapi/cloud/json/files/" + tempKey + "/" + currentFile.sId;
						    	
		    		userAction = 6;
		    		operation.setPendingAction(userAction);
		    		
			    	mediaType = 1;
		    		if (currentFile.sType != null) {
			    		mediaType = Integer.parseInt(currentFile.sType);
			    	}
		    					    		
			    	operation.attachView(playUrl, mediaType, currentFile.sName, playerFrame);            
			    	if (!currentFile.isViewed) {
			    		operation.setPlaySelectedFile(true);
			    	}
				}
				else {
					// From Ice Cream Sandwich on, nothing happens while
					// PlaybackTextureView.currentState is 1 to 4, or when there is no list.
					if (PlaybackTextureView.currentState != 3 &&
							PlaybackTextureView.currentState != 4 &&
							PlaybackTextureView.currentState != 1 &&
							PlaybackTextureView.currentState != 2
							&& items != null) {
			    		
						
			    		currentFile = items.get(clickedPosition);
			    		
				    	playUrl = PPApp.getServerUrl() + "/espapi/cloud/json/files/" + tempKey + "/" + currentFile.sId;
						Logger.debug("PPFriendsSharingVideosPicsAdapter", "play url 1 = " + playUrl);
				    	
				    	userAction = 6;
				    	operation.setPendingAction(userAction);
				    					    		  		    
				    	mediaType = 1;
				    	if (currentFile.sType != null) {
					    	mediaType = Integer.parseInt(currentFile.sType);
					    }
				    	
				    	// For unviewed files this branch does not call attachView; it flags the
				    	// selection and hands the position, file and operation to a
				    	// ViewedFileUpdater. Viewed files are attached directly.
				    	if (!currentFile.isViewed) {
				    		operation.setPlaySelectedFile(true);
				    		new ViewedFileUpdater("PPFriendSharingWithMeActivity", clickedPosition, currentFile,operation);
				    	}
				    	else {
				    		operation.setPlaySelectedFile(false);
				    		operation.attachView(playUrl, mediaType, currentFile.sName, playerFrame);
				    	}
				    }
				}
		    	break;
	     	}

	    	 // This runs after every case, including those that already called
	    	 // setScrollEnabled(false), attachLayoutManager() and stopPlayback().
	    	 operation.setScrollEnabled(true);
	    	 operation.attachLayoutManager();
	    }
	};
	
	private String youtubeThumbnailUrl(String url) {
		int index = url.indexOf("=");
		String sUrlPiece = url.substring(index+1);
		String sThumbNailUrl = "http://img.youtube.com/vi/" + sUrlPiece + "/mqdefault.jpg";
		Logger.debug("PPFriendsSharingVideosPicsAdapter", "First time thumbnail URL = " + sThumbNailUrl);
		
		return sThumbNailUrl;
	}
	
	/**
	 * Builds year.month.day hh:mm:ss AM|PM zone. Months are shifted by one because Calendar counts
	 * from 0, and Calendar.HOUR is 0 to 11, so 15:05:09 prints as 03:05:09 PM and noon prints as
	 * 00:00:00 PM.
	 */
	private String formatDate(Date date) {
		
		Calendar m_Calendar = Calendar.getInstance();
		m_Calendar.setTime(date);
		String strAM_PM = null;
		
		if (m_Calendar.get(Calendar.AM_PM) == Calendar.AM) {
			strAM_PM = "AM";
		}
		else {
			strAM_PM = "PM";
		}
		
		Date now = new Date();

        // The zone name comes from the device's default zone, and it is the daylight or standard
        // name depending on the current moment, not on the formatted date.
        TimeZone tz = Calendar.getInstance().getTimeZone();

        // Get the short name for this time zone.
        String sTZname = tz.getDisplayName(tz.inDaylightTime(now), TimeZone.SHORT);

        
		
		String dateFormatted = String.format("%d.%02d.%02d %02d:%02d:%02d %s %s",  m_Calendar.get(Calendar.YEAR),
				m_Calendar.get(Calendar.MONTH) + 1,
				m_Calendar.get(Calendar.DAY_OF_MONTH),
				m_Calendar.get(Calendar.HOUR),
				m_Calendar.get(Calendar.MINUTE),
				m_Calendar.get(Calendar.SECOND),
				strAM_PM,
				sTZname);
	
		return dateFormatted;

	}
	
	/**
	 * Offers two rows: a save entry (image text when mediaType is 2, video text otherwise) and
	 * cancel. Any tap on a row closes the dialog.
	 */
	public void showItemOptionsDialog(final int mediaType, final List<PPDeviceFileDetailsModel> m_DeviceFileDetailsList)
	  {	  
		   View layout = LayoutInflater.from(context).inflate(R.layout.devicedialog_list, null);
		   AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);	   
		   alertDialog.setView(layout);			   

		   final AlertDialog alert = alertDialog.create();
		   alert.setCanceledOnTouchOutside(true);
		   final List<String> array = new ArrayList<String>();
		   		      
		   if (mediaType == 2) {
		   		array.add(context.getString(R.string.menu_image_save));
		   }
		   else {
		   		array.add(context.getString(R.string.menu_video_save));
		   }
		   
		   array.add(context.getString(R.string.menu_video_cancel));
		   
           ListView listView = (ListView) layout.findViewById(R.id.list_view);

           // getView reuses convertView and keeps the label TextView in an OptionRowHolder stored
           // as the row's tag, so lookups happen only when a row is first inflated.
           ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.devicedialog_row,  array)
	   		   {	
	  
	   			 @Override
	          	 public View getView(final int position, final View convertView, final ViewGroup parent) {
	   			 
	                    LayoutInflater inflater = (LayoutInflater) PPApp.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                    OptionRowHolder rowHolder;
	                    View v = convertView;
	                        
	                    if( convertView == null )
	                    {
	                          v = inflater.inflate(R.layout.video_option_dialog_row, null);

	                          rowHolder = new OptionRowHolder();
	                          
	                          rowHolder.label = (TextView) v.findViewById(R.id.tv_device);

	                          v.setTag(rowHolder);
	                     }
	                     else
	                           rowHolder = (OptionRowHolder) v.getTag();
	                     
	                     rowHolder.label.setText(array.get(position));
	                     
	                     rowHolder.label.setSelected(true);
	                     
	                     // The file acted on is picked by operation.getCurrentPosition(), not by the row
	                     // that was tapped. nIndex must be a valid index into
	                     // m_DeviceFileDetailsList.
	                     final int nIndex = operation.getCurrentPosition();
	                     
	                     Logger.debug("PPFriendsSharingVideosPicsAdapter", "DELETE INDET POSISTION = " + nIndex);
	                     
	                     // The temp key used for the download URL is read from fileManager each
	                     // time a row view is built.
	                     final PPDeviceFileInfoModel m_DeviceFileInfoModel = fileManager.getDeviceFileInfo();	                     
	                     
	                     v.setOnClickListener(new View.OnClickListener() {
	                     	
	    					public void onClick(View v) {
	    						
	    						// Rows are told apart by comparing their label with the resource
	    						// strings, not by position, so the save text is rebuilt here with
	    						// the same mediaType rule used to fill the list.
	    						String sSaveText = "";
	    						
	    						if (mediaType == 2) {
	    					   		sSaveText = context.getString(R.string.menu_image_save);
	    					    }
	    					    else {
	    					   		sSaveText = context.getString(R.string.menu_video_save);	
	    					    }
	    						
	    	                    if( array.get(position).equals(sSaveText))
	    	                    {	    	                    				    	                    	
	    	                    	// Must be created before execute, since onPreExecute sets up
	    	                    	// and shows this dialog.
	    	                    	progressDialog = new ProgressDialog(context);
	    	                    	
	    	                    	userAction = 11;
	    	                    	operation.setPendingAction(userAction);
	    	                    			    	                    	
	    	                    	 // Same path as the thumbnail URL but without the thumbnail
	    	                    	 // query, so the server returns the file itself.
	    	                    	 String m_sUrl = PPApp.getServerUrl() + "/espapi/cloud/json/files/" + m_DeviceFileInfoModel.sTempKey + "/" + m_DeviceFileDetailsList.get(nIndex).sId;
	    	                		 new DownloadVideoTask().execute(m_sUrl);
	    	                    }
	    	                    else if( array.get(position).equals(context.getString(R.string.menu_video_delete))) {
	    	                    	userAction = 8;
			                    	operation.setPendingAction(userAction);
	    	                    	
	    	                    	// Favourite files go through a confirmation dialog before
	    	                    	// deleteFile; other files are deleted straight away.
	    	                    	if (m_DeviceFileDetailsList.get(nIndex).isFavourite) {
	    		                    	deleteDialogBuilder = new AlertDialog.Builder(context);  
	    		                		deleteDialogBuilder.setTitle(R.string.video_fav_delete_confirmation_box_text);
	    		                		deleteDialogBuilder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() { 
	    		                			public void onClick(DialogInterface dialog, int which) {  
	    		                				fileManager.deleteFile(managerTag, m_DeviceFileDetailsList.get(nIndex).sId);
	    			                		}  
	    		                		});  
	    		                		deleteDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {  
	    		                			public void onClick(DialogInterface dialog, int which) {  
	    			                			// Do nothing  
	    		                			}  
	    		                		});  
	    		  
	    		                		AlertDialog autoDeleteUnstarredVideo = deleteDialogBuilder.create(); 
	    		                		autoDeleteUnstarredVideo.show();       		
	    	                    	}
	    	                    	else {
	    	                    		fileManager.deleteFile(managerTag, m_DeviceFileDetailsList.get(nIndex).sId);     
	    	                    	}
	    	                    }
	    	                    else if( array.get(position).equals(context.getString(R.string.menu_video_cancel))) {
	    	                         userAction = 7;
			                    	 operation.setPendingAction(userAction);
	    	                    }   	                    

	    	                    alert.dismiss();
	    					}
                 		});
	                     
	                     return v;
	         		}

	         	 class OptionRowHolder {
	         		TextView label;
	         	 }

	         }; 
	         listView.setAdapter(arrayAdapter);
	         alert.show();
	   }
	
	// Downloads a file and saves it under /Presence on external storage
	private class DownloadVideoTask extends AsyncTask<String, String, String> {
		/**
		 * Assigned only after the target path passes the folder check; the cancel button and the
		 * error path delete it, and a non-null value at the end triggers the toast.
		 */
		private  File downloadedFile = null;

		/**
		 * Runs on the UI thread before the background work starts. It shows a 0 to 100 horizontal
		 * bar that the back key cannot dismiss; its button cancels the task with interruption and
		 * deletes any partial file.
		 */
		protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(context.getString(R.string.dlg_download_wait));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	dialog.dismiss();
					DownloadVideoTask.this.cancel(true);
					if(downloadedFile != null)
					{
						downloadedFile.delete();
					}
		           }
	        });
            progressDialog.show();
		}
		
		 @Override
		 protected String doInBackground(String... f_url) {
             return downloadFile(f_url);
         }
		
		/**
		 * Only the first URL is used. A response other than 200 writes nothing, and in every case
		 * the method returns null.
		 */
		protected String downloadFile(String... f_url) {
	         HttpURLConnection connection = null;
	         InputStream input = null;
	         FileOutputStream output = null;
	         try {
	         	 URL url = new URL(f_url[0]);
	             connection = (HttpURLConnection) url.openConnection();
	             connection.setDoInput(true);
	             connection.connect();      

	             if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
	            	 // getContentLength gives -1 when the server sends no length, which makes the
	            	 // percentages negative. A length of 0 makes the division throw
	            	 // ArithmeticException, which the catch below handles by deleting the file.
	            	 int lengthOfFile = connection.getContentLength();
	            	 String sHeader = connection.getHeaderField("Content-Disposition");
	            	 // Takes the text after the first double quote and drops the last character:
	            	 // attachment; filename="clip.mp4" gives clip.mp4. A missing header yields
	            	 // null, and the exception that follows lands in the catch below.
	            	 String sFileName = sHeader.substring(sHeader.indexOf("\"") + 1, sHeader.length() - 1);
	            	 
	            	 Logger.debug("test", "FileName = " + sFileName);
	            	 
	            	 File presenceDir = new File(Environment.getExternalStorageDirectory() + "/Presence/");
	            	 File targetFile = new File(presenceDir, sFileName);
	            	 // Canonical paths resolve names such as ../x, so only targets inside the
	            	 // Presence folder pass; any other name fails with IOException before a stream
	            	 // or file is opened.
	            	 if (!targetFile.getCanonicalPath().startsWith(presenceDir.getCanonicalPath() + File.separator)) {
	            		 throw new IOException("Invalid file name: " + sFileName);
	            	 }
	            	 
	            	 input = new BufferedInputStream(connection.getInputStream(), 8192);

	            	 
	            	  downloadedFile = targetFile;
	            	 	        	 
	            	 // Creates the Presence folder if needed before the output stream opens the
	            	 // file.
	            	 presenceDir.mkdirs();
	            	 output = new FileOutputStream(downloadedFile);
	
	            	 byte data[] = new byte[1024];
	            	 long total = 0;
	            	 int count;
	            
	            	 // Copies in 1 KB chunks and publishes a percentage after each one: with 10240
	            	 // bytes in total, the first chunk reports 1024*100/10240 = 10.
	            	 while ((count = input.read(data)) != -1) {
	            		 total += count;                     
	            		 publishProgress("" + (int) ((total * 100) / lengthOfFile));
	            		 output.write(data, 0, count);
	            	 }
	
	            	 output.flush();
	            	 output.close();
	            	 input.close();
	             }
	         } catch (Exception e) {
	        	 e.printStackTrace();
	            Logger.error("Error: ", e.getMessage());
	            progressDialog.dismiss();
	            if (downloadedFile != null) {
	            	downloadedFile.delete();
	            	downloadedFile = null;
	            }
	         } finally {
	        	 if (output != null) {
	        		 try { output.close(); } catch (IOException ioe) { }
	        	 }
	        	 if (input != null) {
	        		 try { input.close(); } catch (IOException ioe) { }
	        	 }
	        	 if (connection != null) {
	        		 connection.disconnect();
	        	 }
	         }
	
	         return null;
	     }
		 
		 /**
		  * Progress travels as a string through publishProgress and is parsed back to an int here.
		  */
		 protected void updateProgress(String... progress) {
		     progressDialog.setProgress(Integer.parseInt(progress[0]));
		 }

		 @Override
         protected void onProgressUpdate(String... progress) {
             updateProgress(progress);
         }
		 
		 @Override
         protected void onPostExecute(String file_url) {
        	 onDownloadComplete(file_url);
         }
		 
		 /**
		  * Dismissing can throw when the dialog's window is already gone, so those exceptions are
		  * logged; progressDialog is cleared either way. The toast shows the saved path only after
		  * a successful copy.
		  */
		 protected void onDownloadComplete(String file_url) {		    
			 try{
		    	 if (progressDialog != null  && progressDialog.isShowing()) {
		    		 progressDialog.dismiss();
				 }
			 }catch(IllegalArgumentException iae){
				 Logger.error("PPFriendsSharingVideosPicsAdapter", "Exeption" + iae);
			 }catch(Exception e){
				 Logger.error("PPFriendsSharingVideosPicsAdapter", "Exeption" + e);
			 }finally{
		    	 progressDialog = null;
			 }

		    	 if(downloadedFile != null)
		    	 Toast.makeText(context, ""+downloadedFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
		    }
	}

}
