/*
 * Holds one camera position (horizontal rotation, vertical rotation and zoom, kept as numeric
 * strings), a timer length in seconds and an optional custom name, and turns them into text for
 * display. The numeric getters parse those strings into ints and give 0 when a value is unset.
 * getDisplayName uses the custom name when one is set, and otherwise a localized default picked by
 * presetIndex. getTimerText passes the timer to formatDuration, which builds the text from
 * localized unit strings read through the application context.
 */
package com.ixrovik.presencepro.device;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;

public class CameraPreset {

	private String horizontalRotation;
	private String verticalRotation;
	private String zoom;
	/**
	 * Defaults to 30 seconds, and reset puts it back to that value.
	 */
	private int timerSeconds = 30; /*seconds*/
    private String customName = null;

    private int presetIndex;

    public CameraPreset()
	{
	}

    /**
     * Clears only the custom name and the timer, while rotation, zoom and presetIndex keep their
     * values.
     */
    public void reset()
    {
        customName = null;
        timerSeconds = 30;
    }
	public String getHorizontalRotation() {
		return horizontalRotation;
	}

	/**
	 * Gives 0 while the rotation is null; a string that is not an integer makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	public int getHorizontalRotationValue() {
        int retVal = 0;
        if(horizontalRotation != null) {
            retVal = Integer.parseInt(horizontalRotation);
        }
		return retVal;
	}

	public void setHorizontalRotation(String horizontalRotation) {
		this.horizontalRotation = horizontalRotation;
	}


    public int getPresetIndex() {
        return presetIndex;
    }

    public void setPresetIndex(int index) {

    	presetIndex = index;
    }

    public String getDisplayName()
    {
        // An empty custom name counts the same as no name, so setCustomName("") brings the default
        // name back.
        if(customName != null && !customName.isEmpty())
            return customName;

        return defaultPresetName();
    }
    private String defaultPresetName()
    {
        String sName = "";
        // Only indexes 0, 1 and 2 have a default name; any other index returns the empty string.
        switch(presetIndex)
        {
            case 0:
                sName = PPApp.appContext.getString(R.string.vantage_point_1);
                break;
            case 1:
                sName = PPApp.appContext.getString(R.string.vantage_point_2);
                break;
            case 2:
                sName = PPApp.appContext.getString(R.string.vantage_point_3);
                break;
        }

        return sName;
    }

    public void setCustomName(String name) { customName = name; }

	public int getTimerSeconds() {
		return timerSeconds;
	}


	public void setTimerSeconds(int timerInSeconds) {

        this.timerSeconds = timerInSeconds;
	}

	public String getVerticalRotation() {
		return verticalRotation;
	}

    public int getVerticalRotationValue() {
        int retVal = 0;
        if(verticalRotation != null) {
            retVal = Integer.parseInt(verticalRotation);
        }
        return retVal;
    }

	public void setVerticalRotation(String verticalRotation) {
		this.verticalRotation = verticalRotation;
	}

	public String getZoom() {
		return zoom;
	}

    public int getZoomValue() {
        int retVal = 0;
        if(zoom != null) {
            retVal = Integer.parseInt(zoom);
        }
        return retVal;
    }
	public void setZoom(String zoom) {
		this.zoom = zoom;
	}

    public String getTimerText() {

        return formatDuration(timerSeconds);
    }

    /**
     * Splits the value into hours, minutes and seconds, and drops zero minute or second parts
     * above one minute. For example 3725 gives hour 1, min (3725-3600)/60 = 2 and sec 5, so the
     * text is hours, then "2" minutes, then "5" seconds, while 120 gives just "2" and the minute
     * unit.
     */
    public String formatDuration(int seconds) {

        int hour = seconds / 3600;
        int min = (seconds - (hour * 3600))  / 60;
        int sec = seconds - (hour * 3600) - (min * 60);

        String m_strTime;

        // Below one minute only the seconds part is shown, so 0 gives "0" followed by the seconds
        // unit.
        if (seconds < 60)
            m_strTime =  sec + " " + PPApp.appContext.getString(R.string.time_sec);
        else if (seconds < 3600) {
            m_strTime = min + " " + PPApp.appContext.getString(R.string.time_min);
            if (sec > 0)
                m_strTime += (" " + sec + " " + PPApp.appContext.getString(R.string.time_sec));
        } else {
            m_strTime = seconds / 3600 + " " + PPApp.appContext.getString(R.string.time_hour);
            if (min > 0)
                m_strTime += (" " + min + " " + PPApp.appContext.getString(R.string.time_min));
            if (sec > 0)
                m_strTime += (" " + sec + " " + PPApp.appContext.getString(R.string.time_sec));
        }

        return m_strTime;
    }
}
