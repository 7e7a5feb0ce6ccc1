/*
 * Checks Timeline, a list of enable and disable times: which times fall inside an interval, how
 * following time drops ended elements, which element a late disable closes, how setFirstTime trims
 * the front of the list, and what a clone shares with its source.
 */
package com.dormelio.mediastream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimelineTest
{
	@Test
	public void timelineEnabledInsideBetweenAndAfterIntervals()
	{
		Timeline timeline = new Timeline();
		timeline.addEnable(10);
		timeline.addDisable(30);
		timeline.addEnable(50);

		assertTrue(timeline.timelineEnabled(20));
		// The disable time counts as outside, so 30 is already disabled.
		assertFalse(timeline.timelineEnabled(30));
		assertFalse(timeline.timelineEnabled(40));
		// The enable at 50 has no disable, so every later time stays enabled.
		assertTrue(timeline.timelineEnabled(1000));
	}

	@Test
	public void checkAndFollowTimelineDropsEndedElements()
	{
		Timeline timeline = new Timeline();
		timeline.addEnable(10);
		timeline.addDisable(30);
		timeline.addEnable(50);
		timeline.addDisable(70);

		assertTrue(timeline.checkAndFollowTimeline(20));
		assertEquals(10, timeline.getFirstEnableTime());
		assertFalse(timeline.checkAndFollowTimeline(40));
		assertEquals(50, timeline.getFirstEnableTime());
		// After 80 both elements have ended and are dropped; Long.MAX_VALUE is what an empty
		// timeline reports.
		assertFalse(timeline.checkAndFollowTimeline(80));
		assertEquals(Long.MAX_VALUE, timeline.getFirstEnableTime());
	}

	@Test
	public void addDisableClosesTheLatestElementEnabledBeforeIt()
	{
		Timeline timeline = new Timeline();
		timeline.addEnable(10);
		timeline.addEnable(50);
		// The disable at 30 falls before the enable at 50, so it closes the element enabled at 10
		// and leaves the later element open.
		timeline.addDisable(30);

		TimelineElement first = timeline.removeFirst();
		assertEquals(30, first.getTimeDisabled());
		assertEquals(Long.MAX_VALUE, timeline.getFirstDisableTime());
		timeline.removeFirst();
		assertNull(timeline.removeFirst());
	}

	@Test
	public void setFirstTimeRemovesMovesUpAndLeavesElements()
	{
		Timeline timeline = new Timeline();
		timeline.addEnable(20);
		timeline.addDisable(50);
		timeline.addEnable(80);
		timeline.addEnable(150);
		timeline.addDisable(200);

		// 100 drops the interval from 20 to 50, moves the start of the open element enabled at 80
		// up to 100, and leaves the one from 150 to 200 alone.
		timeline.setFirstTime(100);

		TimelineElement moved = timeline.removeFirst();
		assertEquals(100, moved.getTimeEnabled());
		assertEquals(Long.MAX_VALUE, moved.getTimeDisabled());
		TimelineElement left = timeline.removeFirst();
		assertEquals(150, left.getTimeEnabled());
		assertEquals(200, left.getTimeDisabled());
		assertNull(timeline.removeFirst());
	}

	@Test
	public void cloneSharesTheElements() throws CloneNotSupportedException
	{
		Timeline timeline = new Timeline();
		timeline.addEnable(10);
		// The copy shares the elements but has a list of its own: its disable changes the
		// original's element, and the element added later shows only in the copy.
		Timeline copy = (Timeline) timeline.clone();

		copy.addDisable(40);
		assertEquals(40, timeline.getFirstDisableTime());
		copy.addEnable(60);
		assertSame(timeline.removeFirst(), copy.removeFirst());
		assertNull(timeline.removeFirst());
		assertEquals(60, copy.getFirstEnableTime());
	}
}
