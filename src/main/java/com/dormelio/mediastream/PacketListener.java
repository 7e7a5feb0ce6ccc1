/*
 * Callback that MRFile invokes with each packet it reads and dispatches.
 */
package com.dormelio.mediastream;

public interface PacketListener
{
	public void onMRFPacket(MRFPacket packet);
}
