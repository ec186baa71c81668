/*
 * Builds the day-by-day slot model behind a horizontal time line and keeps it in step with a list
 * of device files. The constructor spans from the day before the oldest file (or from yesterday)
 * to the end of tomorrow, and buildDays splits each day into as many fixed-length slots as 12dp
 * cells fit across the screen. addFiles and addFile drop each file into the slot for its time of
 * day, while removeFile and updateFile edit the slots found by sId and then call refreshViews to
 * redraw the visible slot views. Each edit recomputes the slot's VideoGroupModel state and the
 * day's counts. selectFile and findNearestSid translate between sIds and the view's [day, slot]
 * position.
 */
package com.ixrovik.presencepro.widget.timline;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.models.PPDeviceFileDetailsModel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimeLineController
{
    /**
     * Must be an Activity, since buildDays casts it to read the window's display metrics; dpToPx
     * also reads the display density through it.
     */
    Context context = null;

    private PPHorizontalListView timeLineView = null;

    /**
     * Pads month and day to two digits for the day titles.
     */
    private DecimalFormat twoDigitFormat = new DecimalFormat("00");

    /**
     * Days in time order from the first built date to the last; an index here is the day position
     * the time line view reports and is given in setSelectionAt.
     */
    private ArrayList<DayModel> dayList =  new ArrayList<>();

    /**
     * Seconds per slot, set once by buildDays from the constructor; addFile divides each file's
     * time of day by it.
     */
    private int slotDuration = 0;

    /**
     * Number of entries of the caller's file list already passed to addFile, so addFiles only
     * handles the newer tail.
     */
    private int lastIndex = 0;

    /**
     * Builds every day model at once; files are added later through addFiles or addFile, and a
     * file dated before the first day or after tomorrow finds no day and is not placed.
     */
    public TimeLineController(Context context, PPHorizontalListView m_TimeLineView, PPDeviceFileDetailsModel m_OldestFile)
    {
        this.timeLineView = m_TimeLineView;
        this.context = context;

        Calendar m_FirstDateStart;

        if(m_OldestFile != null)
        {
            m_FirstDateStart = dayStartBefore(m_OldestFile.creationTime);
        }
        else
        {
            m_FirstDateStart = yesterdayStart();
        }

        Calendar m_LastDateEnd = tomorrowEnd();
        buildDays(m_FirstDateStart, m_LastDateEnd);
    }

    /**
     * Midnight (hour, minute and second cleared) of the day before the given epoch-millisecond
     * time, giving the time line one empty day ahead of the oldest file; null if the conversion
     * throws.
     */
    private Calendar dayStartBefore(long time)
    {
        Calendar m_Calendar = null;
        try
        {
            Date m_Date = new Date(time);
            m_Calendar = Calendar.getInstance();
            m_Calendar.setTime(m_Date);
            m_Calendar.set(Calendar.HOUR_OF_DAY, 0);
            m_Calendar.set(Calendar.MINUTE, 0);
            m_Calendar.set(Calendar.SECOND, 0);
            m_Calendar.add(Calendar.DATE, -1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            m_Calendar = null;
        }

        return m_Calendar;
    }

    /**
     * 23:59:59 tomorrow, the bound buildDays stops before, so the walk still covers tomorrow's
     * slots.
     */
    private Calendar tomorrowEnd()
    {
        Calendar m_Calendar = Calendar.getInstance();
        m_Calendar.set(Calendar.HOUR_OF_DAY, 23);
        m_Calendar.set(Calendar.MINUTE, 59);
        m_Calendar.set(Calendar.SECOND, 59);
        m_Calendar.add(Calendar.DATE, 1);
        return m_Calendar;
    }

    /**
     * Midnight of yesterday, the first day when no oldest file is known.
     */
    private Calendar yesterdayStart()
    {
        Calendar m_Calendar = Calendar.getInstance();
        m_Calendar.set(Calendar.HOUR_OF_DAY, 0);
        m_Calendar.set(Calendar.MINUTE, 0);
        m_Calendar.set(Calendar.SECOND, 0);
        m_Calendar.add(Calendar.DATE, -1);
        return m_Calendar;
    }

    /**
     * Density-independent pixels to physical pixels by the display density, e.g. 12dp at density
     * 3.0 is 36px.
     */
    private float dpToPx(float dp)
    {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Walks a calendar from the first date toward the last in slotDuration steps, making one
     * VideoGroupModel per step, and groups the steps into DayModels by calendar date.
     */
    private void buildDays(Calendar m_firstDateCalendar, Calendar m_lastDateCalendar)
    {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;

        // One time slot per 12dp of screen width; a day is split into that many slots
        int mChildCount = width / (int)dpToPx(12f);
        // With a 1080px-wide screen at density 3.0 the count is 1080 / 36 = 30; SlotFlags is
        // handed the same count.
        SlotFlags.setChildCount(mChildCount);

        // Whole seconds per slot: 86400 / 30 = 2880, i.e. 48 minutes. When the count does not
        // divide 86400 the remainder is dropped, so a day can take one more step than the count.
        slotDuration = (24 * 3600) / mChildCount;

        // Day of month of the step being grouped; -1 makes the first step open a day.
        int m_CurrentDate = -1;

        DayModel m_dayModel = null;

        while(m_firstDateCalendar.before(m_lastDateCalendar))
        {
            VideoGroupModel m_Group = new VideoGroupModel();

            if(m_CurrentDate != m_firstDateCalendar.get(Calendar.DATE))
            {
                m_CurrentDate = m_firstDateCalendar.get(Calendar.DATE);

                // On a date change the group made in this step is appended to the day being
                // closed, not the new one; on the very first step it is dropped because no day
                // exists yet.
                if(m_dayModel != null)
                {
                    m_dayModel.groups.add(m_Group);
                    dayList.add(m_dayModel);
                }

                m_dayModel = new DayModel();
                m_dayModel.groups = new ArrayList<>();

                // Title is year, two-digit month and two-digit day joined by dots; Calendar months
                // count from 0, hence the +1.
                m_dayModel.title = m_firstDateCalendar.get(Calendar.YEAR) + "." + twoDigitFormat.format(m_firstDateCalendar.get(Calendar.MONTH) + 1) + "."
                        + twoDigitFormat.format(m_firstDateCalendar.get(Calendar.DATE));

                // The day keeps its own calendar at midnight of that date, which addFile and
                // needsOlderFiles compare against; a separate instance is needed because the walk
                // calendar is advanced in place.
                Calendar mCalendar = Calendar.getInstance();
                mCalendar.set(Calendar.YEAR, m_firstDateCalendar.get(Calendar.YEAR));
                mCalendar.set(Calendar.MONTH, m_firstDateCalendar.get(Calendar.MONTH));
                mCalendar.set(Calendar.DATE, m_firstDateCalendar.get(Calendar.DATE));
                mCalendar.set(Calendar.HOUR_OF_DAY, 0);
                mCalendar.set(Calendar.MINUTE, 0);
                mCalendar.set(Calendar.SECOND, 0);
                m_dayModel.calendar = mCalendar;
            }
            else
            {
                m_dayModel.groups.add(m_Group);
            }

            // Advances by one slot; the loop ends once the walk reaches the end calendar.
            m_firstDateCalendar.add(Calendar.SECOND, slotDuration);
        }

        // Inside the loop a day is only appended when a later date change closes it, so the last
        // day is appended here.
        dayList.add(m_dayModel);
    }

    /**
     * Epoch milliseconds to a Calendar in the default time zone; null if the conversion throws,
     * which addFile and needsOlderFiles check.
     */
    private Calendar toCalendar(long time)
    {
        Calendar m_Calendar = Calendar.getInstance();
        try
        {
            Date m_Date = new Date(time);
            m_Calendar.setTime(m_Date);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            m_Calendar = null;
        }

        return m_Calendar;
    }

    /**
     * Returns the field itself, so callers read and can change the live model.
     */
    public ArrayList<DayModel> getDayList()
    {
        return dayList;
    }

    /**
     * Moves the time line to the slot holding the file with this sId.
     */
    public void selectFile(String sID)
    {
        ArrayList<DayModel> m_DayList = getDayList();

        // These stay 0 when no file matches, so an unknown sId selects the first slot of the first
        // day.
        int pos_day = 0, pos_timeSlot = 0;

        for(int i=0; i<m_DayList.size(); i++)
        {
            ArrayList<VideoGroupModel> m_SingleDayVideoModel = m_DayList.get(i).groups;

            for(int j=0; j<m_SingleDayVideoModel.size(); j++)
            {
                ArrayList<PPDeviceFileDetailsModel> m_FileList = m_SingleDayVideoModel.get(j).getFiles();

                for(int k=0; k<m_FileList.size(); k++)
                {
                    if(m_FileList.get(k).sId.equals(sID))
                    {
                        pos_day = i;
                        pos_timeSlot = j;

                        // Leaves only the file loop; the scan goes on through later slots and
                        // days, so the last match wins.
                        break;
                    }
                }
            }
        }

        // The view's [day index, slot index]; setSelectionAt is only called when the target
        // differs from it.
        int[] para = timeLineView.getCurrentPosition();

        if(para[0] != pos_day || para[1] != pos_timeSlot)
        {
            timeLineView.setSelectionAt(pos_day, pos_timeSlot);
        }
    }

    /**
     * Adds only entries at index lastIndex and above, so the caller is expected to pass the same
     * list grown at its end. E.g. a first call with 10 files adds 0 to 9 and returns 10; a later
     * call with 15 adds 10 to 14 and returns 15. A null or empty list leaves lastIndex unchanged.
     */
    public int addFiles (List<PPDeviceFileDetailsModel> m_fileList)
    {
        if(m_fileList != null && m_fileList.size()>0)
        {
            for (int i = lastIndex; i < m_fileList.size(); i++)
            {
                addFile(m_fileList.get(i));
            }

            lastIndex = m_fileList.size();
        }

        return lastIndex;
    }

    /**
     * Puts one file into the slot for its day and time of day and updates that slot's state and
     * the day's counts; views are not refreshed here.
     */
    public void addFile(PPDeviceFileDetailsModel m_File)
    {
        Calendar m_Calendar = toCalendar(m_File.creationTime);

        if(m_Calendar == null)
        {
            return;
        }

        // Slot index is seconds since midnight divided by slotDuration, truncated: 13:30:00 is
        // 48600 s, and 48600 / 2880 = 16.
        int m_TimeSlot = (m_Calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + m_Calendar.get(Calendar.MINUTE) * 60 + m_Calendar.get(Calendar.SECOND)) / slotDuration;

        for (int i = 0; i < getDayList().size(); i++)
        {
            DayModel mSingleDayVideoModel = getDayList().get(i);

            if(mSingleDayVideoModel == null)
            {
                continue;
            }

            Calendar mCurrentCalendar = mSingleDayVideoModel.calendar;

            if(mCurrentCalendar == null)
            {
                continue;
            }

            // Matches on year, month and day, since day calendars hold midnight and the file time
            // does not; a file with no matching day is left out without a log.
            if(m_Calendar.get(Calendar.DATE) == mCurrentCalendar.get(Calendar.DATE) && m_Calendar.get(Calendar.MONTH) == mCurrentCalendar.get(Calendar.MONTH) && m_Calendar.get(Calendar.YEAR) == mCurrentCalendar.get(Calendar.YEAR))
            {
                int listSize = mSingleDayVideoModel.groups.size();

                // An index past the end of the day's group list is logged and the file is not
                // stored.
                if(m_TimeSlot < listSize)
                {
                    VideoGroupModel m_VideoGroupModel = mSingleDayVideoModel.groups.get(m_TimeSlot);
                    m_VideoGroupModel.getFiles().add(m_File);

                    m_VideoGroupModel.updateState();
                }
                else
                {
                    Logger.error("PP_TLBL", "Error Index: " + m_TimeSlot + " TSLS: " + listSize);
                }

                // Runs in both branches; the search then stops at the first matching day.
                mSingleDayVideoModel.updateCounts();
                break;
            }
        }
    }

    /**
     * Removes the file with the same sId from every slot that holds it, recomputing each such
     * slot's state and its day's counts, then redraws the visible slots.
     */
    public void removeFile(PPDeviceFileDetailsModel m_File)
    {
        for (int i = 0; i < getDayList().size(); i++)
        {
            DayModel mSingleDayVideoModel = getDayList().get(i);

            ArrayList<VideoGroupModel> m_timeSlotList = mSingleDayVideoModel.groups;

            for(int j=0; j<m_timeSlotList.size(); j++)
            {
                VideoGroupModel m_PPVideoGroupModel = m_timeSlotList.get(j);
                ArrayList<PPDeviceFileDetailsModel> m_FileList = m_PPVideoGroupModel.getFiles();

                for(int k=0; k<m_FileList.size(); k++)
                {
                    if(m_FileList.get(k).sId.equals(m_File.sId))
                    {
                        m_FileList.remove(k);

                        m_PPVideoGroupModel.updateState();
                        mSingleDayVideoModel.updateCounts();


                        // Ends only the scan of this slot, which also keeps k from running on over
                        // the list just shortened.
                        break;
                    }
                }
            }
        }

        refreshViews();
    }

    /**
     * Copies the favourite and viewed flags onto the stored file with the same sId, because those
     * flags decide the slot's colour and representative sId, then redraws.
     */
    public void updateFile(PPDeviceFileDetailsModel m_File)
    {
        for (int i = 0; i < getDayList().size(); i++)
        {
            DayModel mSingleDayVideoModel = getDayList().get(i);

            ArrayList<VideoGroupModel> m_timeSlotList = mSingleDayVideoModel.groups;

            for(int j=0; j<m_timeSlotList.size(); j++)
            {
                VideoGroupModel m_PPVideoGroupModel = m_timeSlotList.get(j);
                List<PPDeviceFileDetailsModel> m_FileList = m_PPVideoGroupModel.getFiles();

                for(int k=0; k<m_FileList.size(); k++)
                {
                    if(m_FileList.get(k).sId.equals(m_File.sId))
                    {
                        m_FileList.get(k).isFavourite = m_File.isFavourite;
                        m_FileList.get(k).isViewed = m_File.isViewed;

                        m_PPVideoGroupModel.updateState();
                        mSingleDayVideoModel.updateCounts();

                        break;
                    }
                }
            }
        }

        refreshViews();
    }

    /**
     * Invalidates every slot view inside each visible day view so they redraw from the updated
     * models. The casts expect each child to be a ViewGroup whose first child is a ViewGroup
     * holding the slot container at index 1; another layout makes them fail.
     */
    public void refreshViews()
    {
        for(int i=0; i<timeLineView.getChildCount(); i++)
        {
            ViewGroup mSlotContainer = ((ViewGroup)((ViewGroup)((ViewGroup)timeLineView.getChildAt(i)).getChildAt(0)).getChildAt(1));

            for(int k=0; k<mSlotContainer.getChildCount(); k++)
            {
                mSlotContainer.getChildAt(k).invalidate();
            }
        }
    }

    /**
     * Returns false when the last downloaded file was created before the given day's midnight, so
     * the loaded files already reach past that day, or when it is the oldest file itself.
     * Otherwise it returns true, including when that file's time cannot be converted or no day is
     * given.
     */
    public boolean needsOlderFiles(PPDeviceFileDetailsModel m_OldestFile, PPDeviceFileDetailsModel mLastDownloadedFile, DayModel mSingleDayVideoModel)
    {
        Calendar mLastCalendar = toCalendar(mLastDownloadedFile.creationTime);

        if(mLastCalendar != null && mSingleDayVideoModel != null)
        {
            Logger.debug("TimeLine", "Last Calender before = " + mLastCalendar.before(mSingleDayVideoModel.calendar));

            Logger.debug("TimeLine", "id equal oldest file id = " + mLastCalendar.before(mSingleDayVideoModel.calendar));


            if (mLastCalendar.before(mSingleDayVideoModel.calendar) || m_OldestFile.sId.equals(mLastDownloadedFile.sId)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Picks the sId for the view's current [day, slot]: the slot's representativeSid when it has
     * files, otherwise that of the nearest non-empty slot in the given direction. Returns null for
     * an out-of-range position, a direction other than 0 or 1, or when the walk finds nothing.
     * Synchronized, so calls on one controller run one at a time.
     */
    public synchronized String findNearestSid(AdapterView<?> view, int mDirection)
    {
        PPHorizontalListView m_View = (PPHorizontalListView)view;

        int[] para = m_View.getCurrentPosition();

        // Both indexes are checked before reading, so a position outside the model yields null
        // rather than an exception.
        if(para[0] >= 0 && para[0] < getDayList().size() && para[1] >= 0 && para[1] < getDayList().get(para[0]).groups.size())
        {
            DayModel m_SingleDayVideoModel = getDayList().get(para[0]);
            VideoGroupModel m_VideoGroupModel = m_SingleDayVideoModel.groups.get(para[1]);

            if (m_VideoGroupModel.getFiles().size() > 0)
            {
                return m_VideoGroupModel.representativeSid;
            }
            else
            {
                int day = para[0];
                int timeSlot = para[1];

                // Direction 1 searches backwards in time, 0 forwards
                if(mDirection == 1)
                {
                    // Backward walk: slots from the current one down to 0, then the previous day's
                    // from its last slot, while day stays above 0.
                    while(day > 0)
                    {
                        DayModel m_DayVideoModel = getDayList().get(day);

                        while(timeSlot >= 0)
                        {
                            VideoGroupModel m_GroupModel = m_DayVideoModel.groups.get(timeSlot);

                            if(m_GroupModel.getFiles().size() > 0)
                            {
                                return m_GroupModel.representativeSid;
                            }

                            timeSlot--;
                        }

                        day--;

                        if(day >= 0)
                        {
                            timeSlot = getDayList().get(day).groups.size() - 1;
                        }
                    }
                }
                else if(mDirection == 0)
                {
                    // Forward walk: from the current slot to the end of the day, then each later
                    // day from slot 0, up to the last day.
                    while(day < getDayList().size())
                    {
                        DayModel m_DayVideoModel = getDayList().get(day);

                        while(timeSlot < m_DayVideoModel.groups.size())
                        {
                            VideoGroupModel m_GroupModel = m_DayVideoModel.groups.get(timeSlot);

                            if(m_GroupModel.getFiles().size() > 0)
                            {
                                return m_GroupModel.representativeSid;
                            }

                            timeSlot++;
                        }

                        day++;
                        timeSlot = 0;
                    }
                }
            }
        }

        return null;
    }
}
