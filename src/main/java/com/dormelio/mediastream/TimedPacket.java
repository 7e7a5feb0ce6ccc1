package com.dormelio.mediastream;

/**
 * Interface for MRF packets that have timing information.
 */
public interface TimedPacket
{
	/**
	 * Get the timing information of the packet.
	 */
	public long getTime();

	/**
	 * Set the timing information of the packet.
	 */
	public void setTime(long time);
}
