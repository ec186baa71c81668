/*
 * Binds a list of server-stored video and picture files to RecyclerView rows, each showing the
 * name, relative and absolute creation time, favourite, new and type markers, and a thumbnail
 * fetched from a URL built from the file manager's temp key and the file id. All row taps go to
 * one shared click listener, which records selectedPosition and then either starts playback
 * through PlayerControl, opens a save, delete or cancel dialog, or sends a favourite request
 * through DeviceFileManager. Star and delete requests put the file into requestedFiles before the
 * manager is called, so replies can be matched in order. Save runs an AsyncTask that copies the
 * file under external storage while a progress dialog is shown. While the media state is 2, the
 * adapter shows a single placeholder row, and binding a row near the list's end asks PlayerControl
 * for the next page.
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
import android.os.Build;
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
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * 	Adapter that displays the video and picture files as items of a RecyclerView.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {
    /**
     * Must be an Activity, because onBindViewHolder casts it to read the display metrics.
     */
    private Context context = null;
    private LayoutInflater inflater;
    /**
     * The file picked for playback by the click listener, kept until the next play tap.
     */
    private PPDeviceFileDetailsModel selectedFile;
    /** The row tapped last. */
    public int selectedPosition = 0;
    /**
     * The files of the star and delete requests not answered yet, oldest first: the file manager
     * sends its requests one at a time, so the fragment's replies come in this order.
     */
    public final LinkedList<PPDeviceFileDetailsModel> requestedFiles = new LinkedList<>();
    /**
     * Builds the confirmation dialog that deleting a starred file shows first.
     */
    private AlertDialog.Builder dialogBuilder;
    /**
     * Temp key used in play URLs. The constructor copies it with new String, so a null key throws
     * there.
     */
    public String tempKey = null;
    private String playUrl = null;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Private copy of the constructor's list, so changes to the caller's list do not show until it
     * is replaced here.
     */
    public List<PPDeviceFileDetailsModel> fileList;
    /**
     * Left null by the two-argument constructor, yet bind, the options dialog and the favourite
     * tap all call it.
     */
    private DeviceFileManager fileManager = null;
    /**
     * Last action code sent to setPendingAction; each action assigns its code here first.
     */
    private int actionType = 0;
    private int systemAction = 0;
    private int mediaType = 0;
    private int sdkVersion = Build.VERSION.SDK_INT;
    private int itemOffset = 0;
    private int pageSize = 0;

    /**
     * Frame of the row tapped last for playback, handed to PlayerControl.attachView and returned
     * by getVideoView.
     */
    private FrameLayout videoViewFrame = null;
    private ImageView thumbnailView = null;
    private ImageView playIcon = null;
    private RelativeLayout screenLayout = null;
    /**
     * Created only in the save branch of the options dialog, configured and shown by DownloadTask,
     * and set back to null when the task finishes.
     */
    private ProgressDialog progressDialog = null;
    private PlayerControl listOperation = null;
    /**
     * Starts null and is reassigned by the thumbnail load callbacks; each displayImage call uses
     * whatever value it holds at that moment.
     */
    private DisplayImageOptions imageOptions = null;
    private VideoViewHolder holder;
    /**
     * Every holder bound at least once, each kept once. hideNewIndicator searches this list
     * because holders are reused across positions.
     */
    private final List<VideoViewHolder> boundHolders = new ArrayList<VideoViewHolder>();
    private DisplayMetrics metrics;

    /**
     * Tag passed to deleteFile and setFavourite along with each request.
     */
    private String managerTag = null;

    /**
     * Leaves fileList, fileManager and tempKey null. getItemCount then returns 1, so only the
     * placeholder row can be bound safely.
     */
    public VideoListAdapter (Context context, PlayerControl playerControl) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listOperation = playerControl;
    }

    /**
     * The list and key are copied, and manager and managerTag are stored for the star and delete
     * requests.
     */
    public VideoListAdapter (Context context, List<PPDeviceFileDetailsModel> object, String key, int actionType, int sysctionType, PlayerControl playerControl, DeviceFileManager manager, String managerTag) {
        this.context = context;
        this.fileList = new ArrayList<PPDeviceFileDetailsModel>(object);
        this.inflater = LayoutInflater.from(context);
        this.tempKey = new String(key);
        this.actionType = actionType;
        this.systemAction = sysctionType;
        this.listOperation = playerControl;
        this.fileManager = manager;
        this.managerTag = managerTag;
    }

    /**
     * Hides the new indicator of the row at selectedPosition, whatever the flag is.
     */
    public void hideNewIndicator(boolean flag) {
        // Matches by current adapter position, so only a holder now showing selectedPosition is
        // changed. Holders at other positions keep their indicator.
        for (VideoViewHolder h : boundHolders) {
            if (h.getAdapterPosition() == selectedPosition)
                h.newIndicator.setVisibility(View.GONE);
        }
    }


    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false, since RecyclerView attaches the row view itself.
        View v = inflater.inflate(R.layout.horizontal_item_view, parent, false);
        Logger.debug("PPVideosPicsAdapter", "View type = " + viewType);
        return new VideoViewHolder(v);
    }

    @Override
    public void onViewRecycled(VideoViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(VideoViewHolder boundHolder, int position) {
        // Remembers the holder bound last, and every holder bound so far for hideNewIndicator.
        this.holder = boundHolder;
        // Linear contains check, so a holder rebound to a new position is not added twice.
        if (!boundHolders.contains(boundHolder))
            boundHolders.add(boundHolder);
        metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // A progress dialog shown through CommonDialog is closed as soon as any row binds,
        // placeholder or not.
        if(CommonDialog.isProgressShowing()) {
            CommonDialog.dismissProgressDialog();
        }

        // Placeholder case: getItemCount returns 1 here, so only position 0 binds. Its thumbFrame
        // click reaches the listener's rl_video_view case, which only stops playback.
        if (listOperation.getMediaState() == 2) {
            holder.thumbFrame.setTag(position);
            holder.thumbFrame.setOnClickListener(itemClickListener);

            holder.nameText.setText(context.getString(R.string.no_videos));
            holder.newIndicator.setVisibility(View.GONE);
            holder.favCheckBox.setVisibility(View.GONE);
            holder.optionButton.setVisibility(View.GONE);

            holder.screenLayout.setBackgroundColor(Color.parseColor("#e8e8e8"));
            holder.thumbFrame.setBackgroundResource(R.drawable.video_thumb);

        } else {

            // Fires once the row bound is the 20th from the end, unless quality is 3. For example,
            // with 50 items it fires when position 30 is bound. The offset is getPageOffset() plus
            // getPageSize(), and code 3 is then passed to setMediaState.
            if ( (getItemCount() - 20 == position) &&  (listOperation.getMediaState() != 3)) {
                itemOffset = listOperation.getPageOffset();
                pageSize = listOperation.getPageSize();
                itemOffset += pageSize;
                listOperation.loadFiles();

                // Setting state 3 stops this check from firing again on later binds until
                // PlayerControl changes the state.
                systemAction = 3;
                listOperation.setMediaState(systemAction);
            }

            // Name comes from the first device info entry, so every file needs a non-empty
            // deviceInfoList.
            holder.nameText.setText(fileList.get(position).deviceInfoList.get(0).sDescription);
            boolean isIncomplete = fileList.get(position).isIncomplete;
            boolean isThumbnail = fileList.get(position).isThumbnail;

            PPDeviceFileInfoModel m_DeviceFileInfoModel = fileManager.getDeviceFileInfo();
            // The thumbnail URL uses the file manager's temp key, not tempKey. For id 42 it ends
            // in "/espapi/cloud/json/files/<key>/42?thumbnail=true" when isThumbnail is true.
            final String sThumbUrl = PPApp.getServerUrl() + "/espapi/cloud/json/files/" + m_DeviceFileInfoModel.sTempKey + "/" + fileList.get(position).sId + "?thumbnail=" + isThumbnail;

            String sFormatDate = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            String sDateTime = null;
            Date date = null;

            // A string containing "Z" is parsed in UTC with 'Z' as a literal character. Any other string
            // is read with a general time zone pattern after the seconds.
            if(fileList.get(position).sCreationDate.contains("Z")){
                sFormatDate = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            }else{
                sFormatDate = "yyyy-MM-dd'T'HH:mm:ssz";
            }

            // A failed parse only logs, leaving date null for getTimeAgo below.
            try {
                SimpleDateFormat DateFormat = new SimpleDateFormat(sFormatDate);
                // The quoted 'Z' is matched as plain text and gives no zone, so the UTC zone is
                // set to read the time as UTC instead of the device zone.
                if (sFormatDate.endsWith("'Z'")) DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = DateFormat.parse(fileList.get(position).sCreationDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            try {
                // Any stored time format other than null or "12" gives 24-hour output. Null or
                // "12" gives 12-hour output with an AM/PM marker. Both outputs use the device's
                // default zone, and a parse failure leaves sDateTime null.
                if(PPApp.settings.getTimeFormat(PPApp.settings.getUserId()) != null && !PPApp.settings.getTimeFormat(PPApp.settings.getUserId()).equals("12")){
                    SimpleDateFormat DateFormat = new SimpleDateFormat(sFormatDate);
                    if (sFormatDate.endsWith("'Z'")) DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    SimpleDateFormat DateOutputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
                    Date strDate = DateFormat.parse(fileList.get(position).sCreationDate);
                    sDateTime = DateOutputFormat.format(strDate);
                }else{
                    SimpleDateFormat DateFormat = new SimpleDateFormat(sFormatDate);
                    if (sFormatDate.endsWith("'Z'")) DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    SimpleDateFormat DateOutputFormat = new SimpleDateFormat("yyyy-MM-dd h:mm:ss z a");
                    Date strDate = DateFormat.parse(fileList.get(position).sCreationDate);
                    sDateTime = DateOutputFormat.format(strDate);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            holder.agoText.setText(AppUtils.getTimeAgo(date, context));
            holder.dateText.setText(sDateTime);
            // Each clickable view carries its row position as a tag, which the shared listener
            // casts back to int.
            holder.optionButton.setTag(position);
            holder.favCheckBox.setTag(position);
            holder.screenLayout.setTag(position);
            holder.optionButton.setOnClickListener(itemClickListener);
            holder.favCheckBox.setOnClickListener(itemClickListener);
            holder.screenLayout.setOnClickListener(itemClickListener);
            // Resets the row background color, since a play tap changes the thumbnail background
            // of a reused row.
            holder.screenLayout.setBackgroundColor(Color.parseColor("#e8e8e8"));

            // Type "1" shows the play button, shows or hides the incomplete icon from isIncomplete and hides the tag.
            // Type "2" is labelled with the picture string and hides the play button. A null or
            // other type leaves these views as the recycled row had them.
            if(fileList.get(position).sType != null) {
                if (fileList.get(position).sType.equals("1")) {
                    holder.playButton.setVisibility(View.VISIBLE);
                    holder.tagText.setVisibility(View.INVISIBLE);
                    if (fileList.get(position).isIncomplete)
                        holder.incompleteIcon.setVisibility(View.VISIBLE);
                    else
                        holder.incompleteIcon.setVisibility(View.INVISIBLE);

                } else if (fileList.get(position).sType.equals("2")) {
                    holder.playButton.setVisibility(View.INVISIBLE);
                    holder.incompleteIcon.setVisibility(View.INVISIBLE);
                    holder.tagText.setVisibility(View.VISIBLE);
                    holder.tagText.setText(context.getResources().getString(R.string.picture));
                }
            }

            // Both branches are set explicitly, because a recycled row still carries the previous
            // file's check state and indicator.
            if (fileList.get(position).isFavourite) {
                holder.favCheckBox.setChecked(true);
            } else {
                holder.favCheckBox.setChecked(false);
            }

            if (!fileList.get(position).isViewed) {
                holder.newIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.newIndicator.setVisibility(View.GONE);
            }

            // Separate load of the same URL. Its callbacks only log and rebuild imageOptions; the
            // row's image itself is set by displayImage below.
            imageLoader.loadImage(sThumbUrl, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                    Logger.debug("PPVideosPicsAdapter", "onLoadingStarted");
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

                    Logger.debug("PPVideosPicsAdapter", "onLoadingFailed");

                    imageOptions = new DisplayImageOptions.Builder()
                            .resetViewBeforeLoading(true)
                            .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                            .showStubImage(R.drawable.video_thumb)
                            .cacheInMemory(true)
                            .cacheOnDisc(true)
                            .build();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    Logger.debug("PPVideosPicsAdapter", "onLoadingComplete");
                    imageOptions = new DisplayImageOptions.Builder()
                            .resetViewBeforeLoading(true)
                            .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                            .showStubImage(R.drawable.video_thumb)
                            .cacheInMemory(true)
                            .cacheOnDisc(true)
                            .build();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                    Logger.debug("PPVideosPicsAdapter", "onLoadingCancelled");
                }
            });
            // Binds the URL to this row's ImageView. The library keys the request by view, so a
            // recycled row shows the newest URL bound to it.
            imageLoader.displayImage(sThumbUrl, holder.thumbnail, imageOptions);

        }
    }

    /**
     * Parses sId as a decimal long, so a non-numeric id throws NumberFormatException. The
     * placeholder row gets id 0.
     */
    @Override
    public long getItemId(int position) {
        if (listOperation.getMediaState() == 2)
            return 0;

        return Long.valueOf(fileList.get(position).sId);
    }

    /**
     * Returns 1 for the placeholder when the state is 2 or no list was given, and otherwise the
     * list size, including 0 for an empty list.
     */
    @Override
    public int getItemCount() {

        if (fileList != null && (listOperation.getMediaState() != 2) ) {
            return fileList.size();
        }
        return 1;
    }

    public FrameLayout getVideoView() {
        return this.videoViewFrame;
    }

    /**
     * Shows three options, save, delete and cancel. Save uses the picture label when mediaType is
     * 2 and the video label otherwise. Clicks are matched by label text, so the three labels must
     * differ. The acted-on file is m_DeviceFileDetailsList at selectedPosition, which the click
     * listener sets before calling this.
     */
    public void showOptionsDialog(int mediaType, final List<PPDeviceFileDetailsModel> m_DeviceFileDetailsList) {
        final View view = LayoutInflater.from(context).inflate(R.layout.devicedialog_list, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);

        List<String> array = new ArrayList<String>();

        if (mediaType == 2) {
            array.add(context.getString(R.string.menu_image_save));
        } else {
            array.add(context.getString(R.string.menu_video_save));
        }

        array.add(context.getString(R.string.menu_video_delete));
        array.add(context.getString(R.string.menu_video_cancel));

        ListView listView = (ListView) view.findViewById(R.id.list_view);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.devicedialog_row, array) {

            class OptionRowHolder {
                TextView label;
            }

            // One holder field shared by all rows of this dialog adapter, reassigned on every
            // getView call.
            OptionRowHolder holder;

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                View v = convertView;
                // Inflates with the application context rather than the dialog's context.
                LayoutInflater inflater = (LayoutInflater) PPApp.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (v == null) {
                    v = inflater.inflate(R.layout.video_option_dialog_row, null);

                    holder = new OptionRowHolder();
                    holder.label = (TextView) v.findViewById(R.id.tv_device);

                    v.setTag(holder);
                } else {
                    holder = (OptionRowHolder) v.getTag();
                }

                holder.label.setText(array.get(position));
                holder.label.setSelected(true);

                // The file acted on is the one of the list row that opened the dialog. Every option
                // below indexes m_DeviceFileDetailsList with this value.
                final int nIndex = selectedPosition;

                Logger.debug("PPVideosPicsAdapter", "DELETE INDET POSISTION = " + nIndex);
                // Temp key for the download URL, read when each row view is bound rather than at
                // click time.
                final PPDeviceFileInfoModel m_DeviceFileInfoModel = fileManager.getDeviceFileInfo();


                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Recomputes the save label so the clicked row's text can be compared with
                        // it.
                        String sSaveText = "";
                        if (mediaType == 2) {
                            sSaveText = context.getString(R.string.menu_image_save);
                        } else {
                            sSaveText = context.getString(R.string.menu_video_save);
                        }

                        if (array.get(position).equals(sSaveText)) {
                            // Created before the task starts, because DownloadTask.onPreExecute
                            // configures and shows this field.
                            progressDialog = new ProgressDialog(context);
                            // Each action passes its own code to setPendingAction: 11 for save, 8 for
                            // delete, 7 for cancel, 10 when the options dialog opens, 6 before
                            // playback and 5 for a favourite toggle.
                            actionType = 11;
                            listOperation.setPendingAction(actionType);

                            // Same base path as the thumbnail URL without the query, so the full
                            // file is fetched instead of a thumbnail.
                            String m_sUrl = PPApp.getServerUrl() + "/espapi/cloud/json/files/" + m_DeviceFileInfoModel.sTempKey + "/" + m_DeviceFileDetailsList.get(nIndex).sId;
                            String[] m_VideoData = new String[1];
                            m_VideoData[0] = m_sUrl;

                            // Download the selected video or picture file
                            new DownloadTask().execute(m_VideoData);



                        } else if (array.get(position).equals(context.getString(R.string.menu_video_delete))) {
                            actionType = 8;
                            listOperation.setPendingAction(actionType);

                            // A starred file needs the confirmation dialog first; an unstarred one
                            // is deleted at once. In both paths the file joins requestedFiles
                            // before deleteFile, keeping the queue in request order.
                            if (m_DeviceFileDetailsList.get(nIndex).isFavourite) {
                                dialogBuilder = new AlertDialog.Builder(context);
                                if (mediaType == 2) {
                                    dialogBuilder.setTitle(R.string.picture_fav_delete_confirmation_box_text);
                                } else {
                                    dialogBuilder.setTitle(R.string.video_fav_delete_confirmation_box_text);
                                }
                                dialogBuilder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestedFiles.add(m_DeviceFileDetailsList.get(nIndex));
                                        fileManager.deleteFile(managerTag, m_DeviceFileDetailsList.get(nIndex).sId);
                                    }
                                });
                                // Cancel only closes the confirmation. The file is not queued, and
                                // no request is sent.
                                dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                AlertDialog autoDeleteUnstarredVideo = dialogBuilder.create();
                                autoDeleteUnstarredVideo.show();

                            } else {
                                requestedFiles.add(m_DeviceFileDetailsList.get(nIndex));
                                fileManager.deleteFile(managerTag, m_DeviceFileDetailsList.get(nIndex).sId);
                            }

                        } else if (array.get(position).equals(context.getString(R.string.menu_video_cancel))) {
                            actionType = 7;
                            listOperation.setPendingAction(actionType);
                        }

                        // Closes the options dialog after every option, while the delete
                        // confirmation stays open as its own dialog.
                        alert.dismiss();
                    }
                });

                return v;

            }
        };

        listView.setAdapter(arrayAdapter);
        alert.show();
    }


    /**
     * Copies one URL to a file while reporting whole-number percent strings to the progress
     * dialog. downloadedFile marks the file being written, so cancel or failure can delete the
     * partial copy.
     */
    private class DownloadTask extends AsyncTask<String, String, String> {
        private File downloadedFile = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(context.getString(R.string.dlg_download_wait));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            // Cancel dismisses the dialog, interrupts the background work, and deletes whatever
            // part of the file was already written.
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    DownloadTask.this.cancel(true);

                    if(downloadedFile != null)
                        downloadedFile.delete();
                }
            });
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... urlData) {
            int count;
            HttpURLConnection connection = null;
            InputStream input = null;
            FileOutputStream output = null;
            try {
                URL url = new URL(urlData[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                // On any status other than 200, nothing is written, downloadedFile stays null, and
                // no toast follows.
                if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                    int lengthOfFile = connection.getContentLength();

                    String sHeader = connection.getHeaderField("Content-Disposition");
                    // Takes the text after the first double quote, up to but not including the
                    // header's last character. For example, attachment; filename="clip.mp4" gives
                    // clip.mp4.
                    String sFileName = sHeader.substring(sHeader.indexOf("\"") + 1, sHeader.length() - 1);
                    Logger.debug("test", "FileName = " + sFileName);

                    // Files go into a smarthome folder at the root of external storage.
                    File baseDir = new File(Environment.getExternalStorageDirectory() + "/smarthome/");
                    File targetFile = new File(baseDir, sFileName);
                    // Compares canonical paths so that a name such as ../x or one holding
                    // separators cannot resolve outside baseDir. Such a name throws and is handled
                    // by the catch below.
                    if (!targetFile.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                        throw new IOException("Invalid file name: " + sFileName);
                    }

                    // The folder is created only after the name passes the check.
                    baseDir.mkdirs();
                    input = new BufferedInputStream(connection.getInputStream(), 8192);
                    // Set before the stream opens, so a cancel or failure from here on can delete
                    // the partial file.
                    downloadedFile = targetFile;

                    output = new FileOutputStream(downloadedFile);

                    byte data[] = new byte[1024];

                    long total = 0;

                    // Reads 1024-byte chunks until end of stream and publishes the running percent
                    // before each write.
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // total is a long, so total*100 does not overflow for large files. For
                        // example, 512 of 2048 bytes gives 25.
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

                // Deletes and clears the partial file, so onPostExecute shows no path for a failed
                // copy.
                if (downloadedFile != null) {
                    downloadedFile.delete();
                    downloadedFile = null;
                }

                progressDialog.dismiss();
            } finally {
                // Closes the streams and connection on every path. Closing a stream already closed
                // in the success path has no further effect.
                if (output != null) {
                    try { output.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
                }
                if (input != null) {
                    try { input.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
                }
                if (connection != null)
                    connection.disconnect();
            }
            // The result is always null, and onPostExecute does not use it.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Values are the strings built in doInBackground, always plain integers.
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Dismiss is guarded and its exceptions only logged; the field is cleared in every
            // case, so the next save builds a fresh dialog.
            try
            {
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }
            catch (IllegalArgumentException e) {
                Logger.error("PPVideosPicsAdapter", "Exeption" + e);
            }
            catch (Exception e) {
                Logger.error("PPVideosPicsAdapter", "Exeption" + e);
            }
            finally {
                progressDialog = null;
            }

            // The path is shown only when a target file was set and the copy did not fail, since a
            // failure clears the target file.
            if(downloadedFile != null)
                Toast.makeText(context, "" + downloadedFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up each row view once, when the holder is created, so binding needs no further
     * findViewById calls.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        public CheckBox favCheckBox = null;
        public ImageView newIndicator = null;
        public TextView nameText = null;
        public FrameLayout thumbFrame = null;
        public ImageView thumbnail = null;
        public ImageView playButton = null;
        public ImageView incompleteIcon = null;
        public TextView agoText = null;
        public TextView dateText = null;
        public TextView tagText = null;
        public Button optionButton = null;
        public RelativeLayout screenLayout = null;
        public TextView labelText;

        public VideoViewHolder(View itemView) {
            super(itemView);

            labelText = (TextView)itemView.findViewById(R.id.text);
            favCheckBox = (CheckBox) itemView.findViewById(R.id.cb_video_fav);
            newIndicator = (ImageView) itemView.findViewById(R.id.iv_video_new);
            nameText = (TextView) itemView.findViewById(R.id.tv_video_name);
            thumbFrame = (FrameLayout) itemView.findViewById(R.id.rl_video_view);
            thumbnail = (ImageView) itemView.findViewById(R.id.iv_video);
            playButton = (ImageView) itemView.findViewById(R.id.iv_video_play);
            incompleteIcon = (ImageView) itemView.findViewById(R.id.iv_video_incomplete);
            agoText = (TextView) itemView.findViewById(R.id.tv_video_ago);
            dateText = (TextView) itemView.findViewById(R.id.tv_video_date);
            tagText = (TextView) itemView.findViewById(R.id.tv_video_pic_tag);
            optionButton = (Button) itemView.findViewById(R.id.btn_video_option);
            screenLayout = (RelativeLayout) itemView.findViewById(R.id.rl_video_screen);
        }
    }

    /**
     * One listener shared by every row's screen layout, thumbnail frame, option button and
     * favourite checkbox, and told apart by view id.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {

        private PPDeviceFileDetailsModel clickedFile;

        @Override
        public void onClick(View v) {

            // Every view given this listener has an Integer position tag set in onBindViewHolder,
            // so the unboxing cast holds.
            int pos = (int) v.getTag();
            selectedPosition = pos;
            // clickedFile stays at its previous value when fileList is null, as with the
            // two-argument constructor.
            if (fileList != null) {
                clickedFile = fileList.get(pos);
            }
            int m_id = v.getId();
            switch (m_id) {
                case R.id.rl_video_screen:
                case R.id.iv_video:
                    // Scrolling is turned off and the current playback stopped before a new file
                    // is attached. The end of onClick turns scrolling back on.
                    listOperation.setScrollEnabled(false);
                    listOperation.attachLayoutManager();
                    listOperation.stopPlayback();

                    // Searched inside the clicked view, so these are found only when the clicked
                    // view contains the player frame, thumbnail and play icon.
                    videoViewFrame = (FrameLayout)v.findViewById(R.id.rl_video_view);
                    thumbnailView = (ImageView)v.findViewById(R.id.iv_video);
                    playIcon = (ImageView)v.findViewById(R.id.iv_video_play);
                    playIcon.setVisibility(View.INVISIBLE);

                    if(thumbnailView != null)
                        thumbnailView.setBackgroundColor(Color.parseColor("#e8e8e8"));

                    // Before API 14, the view is attached at once whether or not the file was
                    // viewed; an unviewed file also sets the play flag.
                    if(sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH){

                        selectedFile = fileList.get(pos);
                        playUrl = PPApp.getServerUrl() + "/espapi/cloud/json/files/" + tempKey + "/" + selectedFile.sId;

                        actionType = 6;
                        listOperation.setPendingAction(actionType);

                        mediaType = 1;
                        if(selectedFile.sType != null)
                            mediaType = Integer.parseInt(selectedFile.sType);

                        listOperation.attachView(playUrl, mediaType, selectedFile.sName, videoViewFrame);

                        if (!selectedFile.isViewed) {
                            listOperation.setPlaySelectedFile(true);
                        }

                    } else {
                        // When PlaybackTextureView.currentState is any of 1 to 4, the tap starts
                        // no new playback.
                        if(PlaybackTextureView.currentState != 3 && PlaybackTextureView.currentState != 4 &&
                                PlaybackTextureView.currentState != 1 && PlaybackTextureView.currentState != 2) {

                            if (fileList != null) {
                                selectedFile = fileList.get(pos);
                                playUrl = PPApp.getServerUrl() + "/espapi/cloud/json/files/" + tempKey + "/" + selectedFile.sId;

                                Logger.debug("PPVideosPicsAdapter", "play url 1 = " + playUrl);
                                actionType = 6;
                                listOperation.setPendingAction(actionType);

                                // The type defaults to 1; otherwise sType is parsed as an integer,
                                // so a non-numeric type throws.
                                mediaType = 1;
                                if(selectedFile.sType != null)
                                    mediaType = Integer.parseInt(selectedFile.sType);

                                // An unviewed file is handed to ViewedFileUpdater with its
                                // position, and the view is not attached here. A viewed file is
                                // attached directly with the play flag cleared.
                                if (!selectedFile.isViewed) {
                                    listOperation.setPlaySelectedFile(true);
                                    new ViewedFileUpdater("PPVideoPicFragment",  pos, selectedFile, listOperation);

                                } else {
                                    listOperation.setPlaySelectedFile(false);
                                    listOperation.attachView(playUrl, mediaType, selectedFile.sName, videoViewFrame);
                                }
                            }
                        }
                    }
                    break;
                // Placeholder row and frame taps only stop playback and reset scrolling.
                case R.id.rl_video_view:
                    listOperation.setScrollEnabled(false);
                    listOperation.attachLayoutManager();
                    listOperation.stopPlayback();
                    break;
                // selectedPosition was already set above, so the dialog acts on this row. Code 10
                // is sent after the dialog is shown.
                case R.id.btn_video_option:
                    mediaType = 1;
                    if(clickedFile.sType != null)
                        mediaType = Integer.parseInt(clickedFile.sType);

                    showOptionsDialog(mediaType, fileList);

                    actionType = 10;
                    listOperation.setPendingAction(actionType);
                    break;
                // isChecked reads the checkbox after the tap has toggled it, so it is the new
                // favourite state sent to the manager. The file is queued first to match the
                // reply.
                case R.id.cb_video_fav:
                    CheckBox favCheckBox = (CheckBox) v;
                    actionType = 5;
                    listOperation.setPendingAction(actionType);
                    boolean isChecked = favCheckBox.isChecked();

                    requestedFiles.add(clickedFile);
                    fileManager.setFavourite(managerTag, isChecked, clickedFile.sId, actionType);

                    break;
            }

            // Runs after every case, including taps whose id matches no case, so scrolling stays
            // turned off only while a tap is being handled.
            listOperation.setScrollEnabled(true);
            listOperation.attachLayoutManager();

        }
    };
}
