package com.dormelio.mediastream;

import java.util.ArrayList;

/**
 * Timeline is a class for storing a sequence of enabled and disabled
 * intervals.
 */
public class Timeline implements Cloneable
{
	/**
	 * Caches the element that last matched in timelineEnabled. It is reset whenever elements are
	 * removed.
	 */
	private TimelineElement element = null;
	private long firstTime = 0;
	private ArrayList timeline = new ArrayList();


	/**
	 * Add an enable event
	 */
	public void addEnable(long timeEnabled)
	{
		synchronized (timeline)
		{
			// Enables are appended, so the list is ordered by enable time only if callers add them
			// in time order.
			timeline.add(timeline.size(), new TimelineElement(timeEnabled));
		}
	}

	/**
	 * Add a disable event.  Implemented by finding the last TimelineElement
	 * before this disable and then adding the disable time to that element.
	 */
	public void addDisable(long timeDisabled)
	{
		synchronized (timeline)
		{
			for (int i = timeline.size() - 1; i >= 0; i--)
			{
				TimelineElement element = (TimelineElement) timeline.get(i);
				// Closes the latest element enabled at or before the disable. For example, with
				// enables at 10 and 50, a disable at 30 ends the element from 10.
				if (element.getTimeEnabled() <= timeDisabled)
				{
					element.setTimeDisabled(timeDisabled);
					break;
				}
			}
		}
	}

	/**
	 * Shallow copy for cloning
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// The elements themselves are shared, so setFirstTime or addDisable on one copy changes
		// the other. The cached element is not copied.
		Timeline timeline = new Timeline();

		timeline.firstTime = this.firstTime;
		for (int i = 0; i < this.timeline.size(); i++)
		{
			timeline.timeline.add(this.timeline.get(i));
		}

		return timeline;
	}

	/**
	 * Check if this timeline is enabled at the given time, discarding
	 * elements that end at or before that time.
	 */
	public boolean checkAndFollowTimeline(long time)
	{
		synchronized (timeline)
		{
			// Elements ending at or before time are dropped for good, so calls must use
			// non-decreasing times. An empty timeline returns false.
			while (!timeline.isEmpty())
			{
				TimelineElement element = (TimelineElement) timeline.get(0);
				if (element.timeDisabled > time)
				{
					return element.timeEnabled <= time;
				}
				else
				{
					this.element = null;
					timeline.remove(0);
				}
			}

			return false;
		}
	}

	/**
	 * Get the time that the timeline starts at (when it is enabled).
	 */
	public long getFirstEnableTime()
	{
		synchronized (timeline)
		{
			// Long.MAX_VALUE for an empty timeline means nothing is ever enabled.
			return timeline.isEmpty() ?
			Long.MAX_VALUE :
			((TimelineElement) timeline.get(0)).timeEnabled;
		}
	}

	/**
	 * Get the time that the timeline ends at (when it is disabled).
	 */
	public long getFirstDisableTime()
	{
		synchronized (timeline)
		{
			return timeline.isEmpty() ?
			Long.MAX_VALUE :
			((TimelineElement) timeline.get(0)).timeDisabled;
		}
	}

	/**
	 * Remove the first element in the timeline.
	 */
	public TimelineElement removeFirst()
	{
		synchronized (timeline)
		{
			if (timeline.isEmpty())
			{
				return null;
			}

			element = null;
			return (TimelineElement) timeline.remove(0);
		}
	}

	/**
	 * Remove elements that end before firstTime and move the enable time of
	 * elements starting at or before firstTime up to firstTime.
	 */
	public void setFirstTime(long firstTime)
	{
		this.firstTime = firstTime;

		synchronized (timeline)
		{
			for (int i = timeline.size() - 1; i >= 0; i--)
			{
				TimelineElement current = (TimelineElement) timeline.get(i);

				// Example with firstTime 100: [20,50) is removed, [80,open) becomes [100,open),
				// and [150,200) is unchanged.
				if (current.getTimeDisabled() < firstTime &&
					current.getTimeEnabled() < firstTime)
				{
					timeline.remove(i);
					element = null;
				}
				else if (current.getTimeEnabled() <= firstTime)
				{
					current.setTimeEnabled(firstTime);
				}
			}
		}
	}

	/**
	 * Check if this timeline is enabled at the given time.
	 * <p>
	 * Note: the latest time should be greater than the previous call to this
	 * method.
	 */
	public boolean timelineEnabled(long time)
	{
		// Check to see if we're still in that element
		if (element != null && element.isEnabled(time))
		{
			// The cached element is checked before the lock is taken.
			return true;
		}

		synchronized (timeline)
		{
			// Search the rest of the elements to find one that is enabled
			for (int i = timeline.size() - 1; i >= 0; i--)
			{
				element = (TimelineElement) timeline.get(i);
				if (element.isEnabled(time))
				{
					return true;
				}
				else if (element.getTimeEnabled() <= time)
				{
					// This element began at or before time and has ended, so the earlier ones
					// have too.
					return false;
				}
			}
		}

		// If the element was not found, then return false
		return false;
	}
}
