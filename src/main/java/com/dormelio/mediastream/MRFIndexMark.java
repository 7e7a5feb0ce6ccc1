package com.dormelio.mediastream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An Index Mark packet. These packets are used to capture events that
 * make it easier to index in and index into a media recording file.
 * The packet text contains a string that uniquely identifies the module
 * source plus a second string that further classifies the event.
 * Optionally, the packet can include a third string that provides detailed
 * information about the event. This detail text does not have to
 * uniquely identify the mark.
 */
public class MRFIndexMark extends MRFPacket implements TimedPacket
{
    /** A string identifying the originator of the Index Mark. */
    private String modName;

    /** A string describing the Index Mark. */
    private String kind;

    /** A string that provides further detail about the Index Mark. */
    private String detail;

    /** The time in frame intervals that the edit point is being marked. */
    private long time;

    /**
     * Create a new MRFIndexMark packet.
     *
     * @param modName     A string identifying the originator of the Index Mark.
     * @param kind        A string describing the Index Mark.
     * @param detail      A string that provides further detail about the Index
     *                    Mark.
     * @param time        The time in frame intervals that the edit point is
     *                    being marked.
     */
    public MRFIndexMark(String modName, String kind, String detail, long time)
    {
        super(MRFPacket.MRF_INDEX_MARK);
        this.modName = modName;
        this.kind = kind;
        this.detail = detail;
        this.time = time;
    }

    //--MRFIndexMark------------------------------------------------------
    /**
     * Constructor: Create a MRFIndexMark with the contents of the specified
     * packet data.
     *
     * @param packetData the byte array containing the MRFIndexMark content.
     *
     * @throws IOException exceptions during processing.
     */
    public MRFIndexMark(byte[] packetData)
        throws IOException
    {
        super(MRFPacket.MRF_INDEX_MARK);

        ByteArrayInputStream bistr = new ByteArrayInputStream(packetData);
        DataInputStream istr = new DataInputStream(bistr);

        // Read order matches toByteArray: time, modName, kind, detail.
        this.time = istr.readLong();
        this.modName = istr.readUTF();
        this.kind = istr.readUTF();
        // A detail that was null when written comes back as an empty string, so null does not
        // survive a round trip.
        this.detail = istr.readUTF();
    }

    //--getDetail---------------------------------------------------------
    /**
     * Get the string that gives further information about the Index Mark.
     *
     * @return the string that gives further information about the Index Mark.
     */
    public String getDetail()
    {
        return this.detail;
    }

    //--getKind-----------------------------------------------------------
    /**
     * Get the string that describes this Index Mark.
     *
     * @return the string that describes this Index Mark.
     */
    public String getKind()
    {
        return this.kind;
    }

    //--getModName--------------------------------------------------------
    /**
     * Get the name of the originator of this Index Mark.
     *
     * @return the name of the originator of this Index Mark.
     */
    public String getModName()
    {
        return this.modName;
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

    //--setDetail---------------------------------------------------------
    /**
    * Set the string that gives further information about this Index Mark.
    *
    * @param detail the string that gives further information about this Index
     *              Mark.
    */
    public void setDetail(String detail)
    {
        this.detail = detail;
    }

    //--setKind-----------------------------------------------------------
    /**
    * Set the string that describes this Index Mark.
    *
    * @param kind the string that describes this Index Mark.
    */
    public void setKind(String kind)
    {
        this.kind = kind;
    }

    //--setModName--------------------------------------------------------
    /**
    * Set the name of the originator of this Index Mark.
    *
    * @param modName the name of the originator of this Index Mark.
    */
    public void setModName(String modName)
    {
        this.modName = modName;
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

        ostr.writeLong(this.time);
        // Only detail has a null guard. A null modName or kind makes writeUTF throw
        // NullPointerException. Each string is limited to 65,535 encoded bytes; beyond that
        // writeUTF throws UTFDataFormatException.
        ostr.writeUTF(this.modName);
        ostr.writeUTF(this.kind);

        // A missing detail is stored as an empty string to keep the three-string layout that the
        // reader expects.
        if (this.detail == null) {
            ostr.writeUTF("");
        }
        else {
            ostr.writeUTF(this.detail);
        }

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
        StringBuffer buf = new StringBuffer();
        // On an object built in memory, a null detail prints as "null" here.
        buf.append("MRFIndexMark: \"" + this.modName + "\", \"" + this.kind +
                   "\", \"" + this.detail + "\", time: " +
                   MRFPacket.decodeTime(this.time));

        return buf.toString();
    }
}
