package com.ixrovik.virtuoso.models;

import com.ixrovik.innogy.R;
import com.ixrovik.virtuoso.managers.UserSessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A friend of the user (291) or a user found by e-mail (295). The friends list also holds three
 * separators heading its sections: 0 the friends I share with, 1 the friends who share with me,
 * 2 the other friends.
 */
public class PPFriendsInfoModel
{
    public int nFriendshipId = 0;
    public int nUserId = 0;
    public String sFirstName = null;
    public String sLastName = null;
    public String sEmail = null;
    public boolean bEmailVerified = false;
    public boolean bBlocked = false;
    /** My devices shared with this friend. */
    public List<PPSharedDeviceModel> m_OwnDevices = new ArrayList<PPSharedDeviceModel>();
    /** This friend's devices shared with me. */
    public List<PPSharedDeviceModel> m_FriendDevices = new ArrayList<PPSharedDeviceModel>();

    private boolean bSeparator = false;
    private int nSeparatorHeader = 0;
    private int nSeparatorEnd = 0;

    public PPFriendsInfoModel()
    {
    }

    /**
     * Creates the separator of a section
     *
     * @param separatorHeader 0 sharing to, 1 sharing with me, 2 other friends
     */
    public PPFriendsInfoModel(int separatorHeader)
    {
        this.bSeparator = true;
        this.nSeparatorHeader = separatorHeader;
    }

    public int getFriendshipID()
    {
        return nFriendshipId;
    }

    public int getUserID()
    {
        return nUserId;
    }

    public String getEmail()
    {
        return sEmail;
    }

    /**
     * First and last name; the e-mail address when the friend has no name.
     */
    public String getFullName()
    {
        String sName = ((sFirstName != null ? sFirstName : "") + " " + (sLastName != null ? sLastName : "")).trim();
        return sName.isEmpty() ? sEmail : sName;
    }

    public boolean isEmailVerified()
    {
        return bEmailVerified;
    }

    public boolean isBlocked()
    {
        return bBlocked;
    }

    public int getOwnDevicesCount()
    {
        return m_OwnDevices.size();
    }

    public int getFriendDevicesCount()
    {
        return m_FriendDevices.size();
    }

    /**
     * The names of my devices shared with this friend, e.g. "Camera, Plug"
     */
    public String getOwnDevicesStatus()
    {
        return joinDescriptions(m_OwnDevices);
    }

    /**
     * The names of this friend's devices shared with me
     */
    public String getFriendDevicesStatus()
    {
        return joinDescriptions(m_FriendDevices);
    }

    /**
     * True while one of my devices is shared with this friend in the mode my location is in
     */
    public boolean isCurrentlySharedTo()
    {
        for (PPSharedDeviceModel device : m_OwnDevices)
        {
            if (device.bCurrentlyShared)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True while one of this friend's devices is shared with me in the mode the friend's location is in
     */
    public boolean isCurrentlySharing()
    {
        for (PPSharedDeviceModel device : m_FriendDevices)
        {
            if (device.bCurrentlyShared)
            {
                return true;
            }
        }
        return false;
    }

    public boolean canAccessDevice(String deviceId)
    {
        return findOwnDevice(deviceId) != null;
    }

    /**
     * True if my device is shared with this friend in the given mode
     *
     * @param scene    the mode, e.g. "HOME"
     * @param deviceId the device
     */
    public boolean containsScene(String scene, String deviceId)
    {
        PPSharedDeviceModel device = findOwnDevice(deviceId);
        if (device != null && device.sEvents != null)
        {
            for (String event : device.sEvents.split(","))
            {
                if (event.trim().equalsIgnoreCase(scene))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The modes in which my device is shared with this friend, e.g. "Home, Away"
     */
    public String getSharedDevicesStatus(PPDeviceInfoModel device)
    {
        StringBuilder sStatus = new StringBuilder();
        PPSharedDeviceModel shared = findOwnDevice(device.sDeviceId);
        if (shared != null && shared.sEvents != null)
        {
            for (String event : shared.sEvents.split(","))
            {
                if (sStatus.length() > 0)
                {
                    sStatus.append(", ");
                }
                sStatus.append("STAY".equalsIgnoreCase(event.trim()) ? UserSessionManager.stayModeLabel
                        : UserSessionManager.getInstance().getModeLabel(event.trim()));
            }
        }
        return sStatus.toString();
    }

    public boolean isSeparator()
    {
        return bSeparator;
    }

    public int getSeparatorHeader()
    {
        return nSeparatorHeader;
    }

    public int getSeparatorHeaderResourceID()
    {
        switch (nSeparatorHeader)
        {
            case 0:
                return R.string.friends_separator_sharing_to;
            case 1:
                return R.string.sharing_with_you;
            default:
                return R.string.friends_separator_friends;
        }
    }

    public int getSeparatorEnd()
    {
        return nSeparatorEnd;
    }

    public void setSeparatorEnd(int separatorEnd)
    {
        this.nSeparatorEnd = separatorEnd;
    }

    public void updateSeparatorEnd()
    {
        nSeparatorEnd++;
    }

    private PPSharedDeviceModel findOwnDevice(String deviceId)
    {
        for (PPSharedDeviceModel device : m_OwnDevices)
        {
            if (device.sDeviceId != null && device.sDeviceId.equals(deviceId))
            {
                return device;
            }
        }
        return null;
    }

    private static String joinDescriptions(List<PPSharedDeviceModel> devices)
    {
        StringBuilder sNames = new StringBuilder();
        for (PPSharedDeviceModel device : devices)
        {
            if (sNames.length() > 0)
            {
                sNames.append(", ");
            }
            sNames.append(device.sDescription);
        }
        return sNames.toString();
    }
}
