package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;

/**
 * A time window of a rule: start and end in seconds of the day, the days of the week as a bit
 * mask, and whether the window includes or excludes that time.
 */
public class PPRuleCalendarModel implements Serializable {

    private int startTime = 0;
    private int endTime = 0;
    private int daysOfWeek = 0;
    private boolean include = true;

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(Integer startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(Integer endTime) {
        this.endTime = endTime;
    }

    public int getDaysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek(Integer daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public boolean isInclude() {
        return include;
    }

    public void setInclude(boolean include) {
        this.include = include;
    }
}
