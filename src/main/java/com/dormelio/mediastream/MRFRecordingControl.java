package com.dormelio.mediastream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A packet that signals whether or not the recording should be recording.
 */
public class MRFRecordingControl extends MRFPacket implements TimedPacket
{

    /** The time in frame intervals of this packet. */
    private long time;

    /** Whether recording is on. */
    private boolean record;

    //--MRFRecordingControl-----------------------------------------------
    /**
     * Constructor: Create a new MRFRecordingControl packet.
     *
     * @param record whether recording is on.
     * @param time   the time in frame intervals of this packet.
     */
    public MRFRecordingControl(boolean record, long time)
    {
        super(MRF_RECORDING_CONTROL);

        this.record = record;
        this.time = time;
    }

    //--MRFRecordingControl-----------------------------------------------
    /**
     * Constructor: Create a MRFRecordingControl with the contents of the
     * specified packet data.
     *
     * @param packetData the byte array containing the MRFRecordingControl 
     *                   content.
     *
     * @throws IOException exceptions during processing.
     */
    public MRFRecordingControl(byte[] packetData)
        throws IOException
    {
        super(MRF_RECORDING_CONTROL);

        ByteArrayInputStream bistr = new ByteArrayInputStream(packetData);
        DataInputStream istr = new DataInputStream(bistr);

        // This packet writes its flag before its time, unlike most packets that start with time.
        // The reader must use the same order as toByteArray.
        this.record = istr.readBoolean();
        this.time = istr.readLong();
    }

    /**
     * True when the packet switches recording on, false when it switches recording off.
     */
    public boolean isRecording()
    {
        return this.record;
    }

    //--getTime-----------------------------------------------------------
    /**
     * Get the time in frame intervals of this packet.
     *
     * @return the time in frame intervals of this packet.
     */
    @Override
    public long getTime()
    {
        return this.time;
    }

    //--setTime-----------------------------------------------------------
    /**
     * Set the time in frame intervals for this packet.
     *
     * @param time the time in frame intervals for this packet.
     */
    @Override
    public void setTime(long time)
    {
        this.time = time;
    }

    public void setRecording(boolean record)
    {
        this.record = record;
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

        // Layout: 1 boolean byte followed by an 8-byte time, 9 bytes in all.
        ostr.writeBoolean(this.record);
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
        return "MRFRecordingControl:  recording: " + this.record + 
                    ", time: " + MRFPacket.decodeTime(this.time);
    }
}
