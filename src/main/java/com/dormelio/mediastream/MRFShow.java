package com.dormelio.mediastream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A packet that shows and hides a feed for a client.
 */
public class MRFShow extends MRFPacket implements FeedPacket, TimedPacket
{
    /** The index of the image feed. */
    private short feedIdx;

    /** Flag to indicate the requested visibility of the feed. */
    private boolean visible;
    
    /** The time of the show or hide request. */
    private long time;
    

    //--MRFShow-----------------------------------------------------------
    /**
     * Create a new MRFShow packet.
     *
     * @param feedIdx  the index of the feed that the request is being made for.
     * @param visible  the requested visibility for the feed.
     * @param time     the moment in time that a recording should see the 
     *                 request be issued.
     */
    public MRFShow(short feedIdx, boolean visible, long time)
    {
        super(MRFPacket.MRF_SHOW);
        this.feedIdx = feedIdx;
        this.visible = visible;
        this.time = time;
    }

    //--MRFShow-----------------------------------------------------------
    /**
     * Constructor: Create a MRFShow.
     *
     * @param packetData the raw packet data for the MRFShow.
     *
     * @throws IOException exceptions during processing.
     */
    public MRFShow(byte[] packetData)
        throws IOException
    {
        super(MRFPacket.MRF_SHOW);

        ByteArrayInputStream bistr = new ByteArrayInputStream(packetData);
        DataInputStream istr = new DataInputStream(bistr);

        // Read order matches toByteArray: feedIdx, visible, time.
        this.feedIdx = istr.readShort();
        this.visible = istr.readBoolean();
        this.time = istr.readLong();
    }

    //--getFeedIdx--------------------------------------------------------
    /**
     * Get the index of the feed that this packet affects.
     *
     * @return the index of the feed that this packet affects.
     */
    @Override
    public short getFeedIdx()
    {
        return this.feedIdx;
    }

    //--getTime-----------------------------------------------------------
    /**
     * Get this packet's time value.
     *
     * @return this packet's time value.
     */
    @Override
    public long getTime()
    {
        return this.time;
    }

    //--isVisible---------------------------------------------------------
    /**
     * Return whether this packet is marked as visible.
     *
     * @return whether this packet is marked as visible.
     */
    public boolean isVisible()
    {
        // This is the visibility the packet requests for the feed, not the feed's current state.
        return this.visible;
    }

    //--setFeedIdx--------------------------------------------------------
    /**
     * Set the index of the feed affected by this packet.
     *
     * @param feedIdx the index of the feed affected by this packet.
     */
    @Override
    public void setFeedIdx(short feedIdx)
    {
        this.feedIdx = feedIdx;
    }

    //--setTime-----------------------------------------------------------
    /**
     * Set this packet's time value.
     *
     * @param time the new time stamp for the packet.
     */
    @Override
    public void setTime(long time)
    {
        this.time = time;
    }

    //--setVisible--------------------------------------------------------
    /**
     * Set the requested visibility state for the feed identified for this
     * packet.
     *
     * @param visible the requested visibility state for the feed identified for
     *                this packet.
     */
    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    //--toByteArray-------------------------------------------------------
    /**
     * Transfer the contents of this packet into a byte array.
     *
     * @return a byte array containing the information from this packet.
     *
     * @throws IOException exceptions during processing.
     */
    @Override
    public byte[] toByteArray() throws IOException
    {
        ByteArrayOutputStream bostr = new ByteArrayOutputStream();
        DataOutputStream ostr = new DataOutputStream(bostr);

        // Layout: a 2-byte feed index, 1 boolean byte and an 8-byte time, 11 bytes in all.
        ostr.writeShort(this.feedIdx);
        ostr.writeBoolean(this.visible);
        ostr.writeLong(this.time);

        return bostr.toByteArray();
    }

    //--toString----------------------------------------------------------
    /**
     * Create a string representation of this packet.
     *
     * @return a string representation of this packet.
     */
    @Override
    public String toString()
    {
        return "MRFShow: " + this.feedIdx + ", visible: " + this.visible
                + ", time: " + MRFPacket.decodeTime(this.time);
    }
}
