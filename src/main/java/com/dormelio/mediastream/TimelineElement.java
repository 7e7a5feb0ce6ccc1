/*
 * Holds one show/hide interval of a timeline as an enable time and a disable time. A new interval
 * stays open-ended until its disable time is set.
 */
package com.dormelio.mediastream;

/**
 * Class represents a show(enable)/hide(disable) element in the timeline.
 */
public class TimelineElement
{
	long timeEnabled;
	long timeDisabled;


	public TimelineElement(long timeEnabled)
	{
		this.timeEnabled = timeEnabled;
		this.timeDisabled = Long.MAX_VALUE;
	}

	public long getTimeDisabled()
	{
		return timeDisabled;
	}

	public long getTimeEnabled()
	{
		return timeEnabled;
	}

	public void setTimeDisabled(long timeDisabled)
	{
		this.timeDisabled = timeDisabled;
	}

	public void setTimeEnabled(long timeEnabled)
	{
		this.timeEnabled = timeEnabled;
	}

	public boolean isEnabled(long time)
	{
		// Half-open interval: enabled 5 and disabled 10 give true for 5 through 9, false at 10.
		return (timeEnabled <= time && timeDisabled > time);
	}
}
