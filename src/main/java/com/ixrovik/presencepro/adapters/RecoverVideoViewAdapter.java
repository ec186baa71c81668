/*
 * Shows the files of a device-file model as thumbnail cards in a RecyclerView and tracks which
 * ones the user has marked. Each bind fills a card from fileModel.fileList at that position:
 * selection and "new" markers, the first device's description, a video or photo tag, a relative
 * age, and a thumbnail fetched by Universal Image Loader. The thumbnail URL is built from the
 * model's temp key and the file id. One shared clickListener reads the position from the tapped
 * wrapper's tag and flips that file's isSelected flag. It then adds or removes a SelectedItem in
 * selectedList and reports the change through onItemsChanged; the flipped flag drives the
 * selection marker on the next bind.
 */
package com.ixrovik.presencepro.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.alarm.ItemsListener;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.models.PPDeviceFileDetailsModel;
import com.ixrovik.virtuoso.models.PPDeviceFileInfoModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RecoverVideoViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Looks up every child view of a card once, when the holder is created, so binds only set
     * values.
     */
    public class HorizontalViewHolder extends RecyclerView.ViewHolder
    {
        private TextView titleView   	= null;
        private TextView agoView		= null;
        private TextView dateView		= null;
        private TextView selectedView 	= null;
        private TextView picTagView	= null;
        private ImageView thumbView 	= null;
        private ImageView newView 		= null;
        private ImageView playView      = null;
        private ImageView incompleteView = null;
        private LinearLayout wrapper 	= null;
        private RelativeLayout screenLayout = null;

        public HorizontalViewHolder(View itemView)
        {
            super(itemView);

            selectedView 	= (TextView)itemView.findViewById(R.id.tv_selected);
            titleView	    = (TextView) itemView.findViewById(R.id.tv_video_name);
            thumbView	    = (ImageView) itemView.findViewById(R.id.iv_video);
            playView        = (ImageView) itemView.findViewById(R.id.iv_video_play);
            incompleteView  = (ImageView) itemView.findViewById(R.id.iv_video_incomplete);
            newView		    = (ImageView) itemView.findViewById(R.id.iv_video_new);
            agoView	    	= (TextView) itemView.findViewById(R.id.tv_video_ago);
            dateView		= (TextView)itemView.findViewById(R.id.tv_video_date);
            picTagView		= (TextView)itemView.findViewById(R.id.tv_video_pic_tag);
            screenLayout	= (RelativeLayout)itemView.findViewById(R.id.rl_video_screen);
            wrapper			= (LinearLayout)itemView.findViewById(R.id.wrapper);

        }
    }

    private Context 					context			= null;
    private DisplayMetrics				displayMetrics	= null;

    private LayoutInflater 				inflater		= null;
    private PPDeviceFileInfoModel 		fileModel 		= null;

    /**
     * Files the user has marked, in tap order, each paired with its position in fileList. This
     * same list object is the one handed to onItemsChanged.
     */
    private ArrayList<SelectedItem> selectedList = new ArrayList<SelectedItem>();
    private ItemsListener callback;

    /**
     * Points at the holder bound most recently; every bind overwrites it.
     */
    private HorizontalViewHolder holder = null;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * The video_thumb drawable is shown while loading, for an empty URL and when loading fails.
     * resetViewBeforeLoading clears a recycled view's old image first, and loaded images are
     * cached in memory and on disk.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.video_thumb)
            .showImageForEmptyUri(R.drawable.video_thumb)
            .showImageOnFail(R.drawable.video_thumb)
            .resetViewBeforeLoading(true)
            .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .build();

    /**
     * Constructor
     * @param m_Context		 Context
     * @param deviceFileInfoModel	file list model
     * @param ippRecoverVideoListCallback	selection callback
     */
    public RecoverVideoViewAdapter(Context m_Context, PPDeviceFileInfoModel deviceFileInfoModel, ItemsListener ippRecoverVideoListCallback) {


        context	    = m_Context;
        fileModel	= deviceFileInfoModel;
        inflater 	= LayoutInflater.from(m_Context);
        callback	= ippRecoverVideoListCallback;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflates against the parent so the card gets its layout params, with attachToRoot false
        // because RecyclerView adds the view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.horizontal_recover_item_view, parent, false);

        return new HorizontalViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, final int position) {

        if(baseHolder instanceof HorizontalViewHolder){

            holder = (HorizontalViewHolder) baseHolder;

            displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Binding any card closes a progress dialog that is still showing.
            if(CommonDialog.isProgressShowing()){
                CommonDialog.dismissProgressDialog();
            }

            // Both branches of each flag set a visibility because a recycled holder keeps the
            // previous card's state.
            if(fileModel.fileList.get(position).isSelected) {
                holder.selectedView.setVisibility(View.VISIBLE);
            }else{
                holder.selectedView.setVisibility(View.INVISIBLE);
            }

            if(fileModel.fileList.get(position).isViewed){
                holder.newView.setVisibility(View.GONE);
            }else{
                holder.newView.setVisibility(View.VISIBLE);
            }

            holder.titleView.setText(fileModel.fileList.get(position).deviceInfoList.get(0).sDescription);

            boolean isThumbnail = fileModel.fileList.get(position).isThumbnail;
            // For temp key k, file id 42 and isThumbnail true, the path after the server URL is
            // "/espapi/cloud/json/files/k/42?thumbnail=true".
            String m_sUrl = PPApp.getServerUrl() + "/espapi/cloud/json/files/"+fileModel.sTempKey+"/" + fileModel.fileList.get(position).sId + "?thumbnail=" + isThumbnail;

            String formatTime = null;
            Date mDate = null;
            try {

                // The time is taken in UTC when a "Z" marks it, else in the trailing zone, such as
                // "+0100" or "GMT+01:00". On failure mDate stays null.
                SimpleDateFormat mDateFormat = new SimpleDateFormat(fileModel.fileList.get(position).sCreationDate.contains("Z") ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd'T'HH:mm:ssz", Locale.ENGLISH);
                // parse reads from the start of the text and ignores what follows the pattern, so
                // the trailing Z is left unread and the UTC zone set here decides how the time is
                // read.
                if (fileModel.fileList.get(position).sCreationDate.contains("Z"))
                    mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                mDate = mDateFormat.parse(fileModel.fileList.get(position).sCreationDate);

            } catch (ParseException e) {

                e.printStackTrace();
            }

            // Only sType "1" and "2" change the tag, play and incomplete views; a null or other
            // value leaves them as the holder last had them.
            if(fileModel.fileList.get(position).sType != null){
                if(fileModel.fileList.get(position).sType.equals("1")){
                    // video
                    holder.picTagView.setVisibility(View.INVISIBLE);
                    holder.playView.setVisibility(View.VISIBLE);

                    if(fileModel.fileList.get(position).isIncomplete){
                        holder.incompleteView.setVisibility(View.VISIBLE);
                    }else{
                        holder.incompleteView.setVisibility(View.INVISIBLE);
                    }
                }else if(fileModel.fileList.get(position).sType.equals("2")){
                    // photo
                    holder.picTagView.setVisibility(View.VISIBLE);
                    holder.picTagView.setText(context.getResources().getString(R.string.picture));
                    holder.playView.setVisibility(View.INVISIBLE);
                    holder.incompleteView.setVisibility(View.INVISIBLE);
                }
            }
            // AppUtils.getTimeAgo receives mDate even when parsing failed and it is null.
            holder.agoView.setText(AppUtils.getTimeAgo(mDate, context));
            holder.dateView.setText(formatTime);
            // The position is stored in the tags so that the shared clickListener can tell which
            // card was tapped.
            holder.thumbView.setTag(position);
            holder.wrapper.setTag(position);
            holder.wrapper.setOnClickListener(clickListener);

            holder.screenLayout.setBackgroundColor(Color.parseColor("#e8e8e8"));

            imageLoader.displayImage(m_sUrl, holder.thumbView, displayOptions);
        }
    }

    @Override
    public long getItemId(int position) {
        // Parses sId as a number, so a non-numeric id throws NumberFormatException.
        return Long.valueOf(fileModel.fileList.get(position).sId);
    }

    @Override
    public int getItemCount() {
        return fileModel.fileList.size() == 0 ? 0 : fileModel.fileList.size();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // This is the position at the time the card was last bound, read back from the
            // wrapper's tag.
            int pos = (Integer)v.getTag();

            int m_id = v.getId();

            switch (m_id) {

                case R.id.wrapper:

                    Logger.debug("PPRecoverVideoViewListAdapter", "SELECTED CHECK = " + fileModel.fileList.get(pos).isSelected);
                    if(fileModel.fileList.get(pos).isSelected){
                        // on unselect
                        fileModel.fileList.get(pos).isSelected = false;
                        // Unselect removes every entry whose stored position equals pos and
                        // reports each removal with onItemsChanged, passing the remaining list and
                        // the removed item.
                        if(selectedList.size() > 0){
                            for(int i = 0; i < selectedList.size(); i++){
                                if(selectedList.get(i).position == pos){
                                    SelectedItem unselectedData = new SelectedItem();
                                    unselectedData = selectedList.get(i);
                                    selectedList.remove(i);
                                    callback.onItemsChanged(selectedList, unselectedData);
                                    Logger.debug("PPRecoverVideoViewListAdapter", "Removed index = " + i);
                                    Logger.debug("PPRecoverVideoViewListAdapter", "Size after removed = " + selectedList.size());
                                }
                            }
                        }
                    }else{
                        // onselect
                        fileModel.fileList.get(pos).isSelected = true;

                        // Select appends a new entry pairing pos with its file, then calls
                        // onItemsChanged with null as the second argument.
                        SelectedItem selectedData = new SelectedItem();
                        selectedData.position = pos;
                        selectedData.file = fileModel.fileList.get(pos);

                        selectedList.add(selectedData);

                        callback.onItemsChanged(selectedList, null);
                    }

                    Logger.debug("PPRecoverVideoViewListAdapter", "Select image to recover position = " + pos);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Pairs a file with its index in fileList. RecoverVideoListAdapter shows these entries and
     * reports the index back through onItemSelected. As an inner class, each instance needs an
     * enclosing RecoverVideoViewAdapter.
     */
    public class SelectedItem{
        public int position 			= 0;
        public PPDeviceFileDetailsModel file			= null;

        public SelectedItem(){

        }
    }
}
