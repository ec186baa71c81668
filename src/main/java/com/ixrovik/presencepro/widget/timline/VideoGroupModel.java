package com.ixrovik.presencepro.widget.timline;

import com.ixrovik.virtuoso.models.PPDeviceFileDetailsModel;

import java.util.ArrayList;

/**
 * One time slot: its files, plus a colour, a bar height and a representative sId derived
 * from them.
 */
public class VideoGroupModel
{
    public int color = 0;

    public int height;

    public String startSid = null;

    public String representativeSid = null;

    private ArrayList<PPDeviceFileDetailsModel> files = new ArrayList<>();

    public VideoGroupModel()
    {
    }

    public ArrayList<PPDeviceFileDetailsModel> getFiles()
    {
        return files;
    }

    /**
     * Precedence is favourite (green) over unviewed (blue) over gray. A later favourite replaces
     * an earlier one. Blue only applies while no colour is set yet. With no files, color becomes 0
     * and height and representativeSid keep their earlier values.
     */
    public void updateState()
    {
        color = 0;

        if(files == null || files.size() > 0)
        {
            representativeSid = null;

            for(PPDeviceFileDetailsModel m_PDeviceFileDetailsModel : files)
            {
                if(m_PDeviceFileDetailsModel.isFavourite)
                {
                    representativeSid = m_PDeviceFileDetailsModel.sId;
                    color = SlotFlags.colorGreen;
                }
                else if(!m_PDeviceFileDetailsModel.isViewed && color == 0)
                {
                    representativeSid = m_PDeviceFileDetailsModel.sId;
                    color = SlotFlags.colorBlue;
                }
                else if(representativeSid == null)
                {
                    representativeSid = m_PDeviceFileDetailsModel.sId;
                }
            }

            if(color == 0)
            {
                color = SlotFlags.colorGray;
            }

            // 20 per file, capped at five files: 3 files give 60, and 8 files give 100.
            height = (files.size() <= 5 ? files.size() : 5) * 20;
        }
    }
}
