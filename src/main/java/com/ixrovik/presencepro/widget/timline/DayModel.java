package com.ixrovik.presencepro.widget.timline;

import com.ixrovik.virtuoso.models.PPDeviceFileDetailsModel;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A data structure that controls a full day of files.
 */
public class DayModel {
    // Day text data
    public String title;
    // Holds all video groups
    public ArrayList<VideoGroupModel> groups;
    // Day date
    public Calendar calendar;
    // Total number of videos.
    public int totalCount;
    // Total favourite videos.
    public int favouriteCount;
    // Unviewed video counts.
    public int unviewedCount;

    public DayModel() {

    }

    /**
     * This function is to update total counts of all categories of video info.
     */
    public void updateCounts () {
        // Count total all files.
        unviewedCount = 0;
        favouriteCount = 0;
        totalCount = 0;
        // Start from all group
        for(VideoGroupModel videoGroupModel : groups){
            // Add group files count to total
            // And count favourite and new count too.
            ArrayList<PPDeviceFileDetailsModel> files = videoGroupModel.getFiles();
            if(files == null || files.size() <= 0)
                continue;
            totalCount += files.size();
            for(PPDeviceFileDetailsModel file : files){
                // A file that is both a favourite and unviewed is counted in both totals.
                if(file.isFavourite)
                    favouriteCount++;
                if(!file.isViewed)
                    unviewedCount++;
            }
        }
    }

}
