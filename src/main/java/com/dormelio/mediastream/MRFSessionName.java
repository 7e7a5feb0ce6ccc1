package com.dormelio.mediastream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A session name packet is used to identify a session.
 */
public class MRFSessionName extends MRFPacket
{
    /** The current time in frame intervals at the time of the packet. */
    private long time;

    /** The name of the meeting. */
    private String name;

    //--MRFSessionName----------------------------------------------------
    /**
     * Create a new MRFSessionName packet.
     *
     * @param time the moment when the name was applied to the session.
     * @param name the name of the session.
     */
    public MRFSessionName(long time, String name)
    {
        super(MRF_SESSION_NAME);
        this.time = time;
        this.name = name;
    }

    //--MRFSessionName----------------------------------------------------
    /**
     * Create a MRFSessionName packet with the contents of the specified
     * packet data.
     *
     * @param packetData the raw byte array for the MRFSessionName.
     *
     * @throws IOException exceptions during processing.
     */
    public MRFSessionName(byte[] packetData)
        throws IOException
    {
        super(MRF_SESSION_NAME);

        ByteArrayInputStream bistr = new ByteArrayInputStream(packetData);
        DataInputStream istr = new DataInputStream(bistr);

        // Read order matches toByteArray: time first, then the name.
        this.time = istr.readLong();
        this.name = istr.readUTF();
    }

    //--getSessionName----------------------------------------------------
    /**
     * Get the current name of the session represented by the media stream.
     *
     * @return the current name of the session.
     */
    public String getSessionName()
    {
        return (this.name);
    }

    //--getTime-----------------------------------------------------------
    /**
     * Get the moment when this packet's name was applied to the session.
     *
     * @return the moment when this packet's name was applied to the session.
     */
    public long getTime()
    {
        // This class does not implement TimedPacket, so readPacket's debug output prints no time
        // for it, even though it has a getTime method.
        return this.time;
    }

    //--setName-----------------------------------------------------------
    /**
     * Set the session name stored in this packet.
     *
     * @param name the new session name.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    //--setTime-----------------------------------------------------------
    /**
     * Set the moment when this packet's name was applied to the session.
     *
     * @param time the new time for the packet's name.
     */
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

        // A null name is written as an empty string so writeUTF does not throw, which means it
        // reads back as "" instead of null. The name is limited to 65,535 encoded bytes.
        if (this.name == null) {
            ostr.writeUTF("");
        }
        else {
            ostr.writeUTF(this.name);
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
        return "MRFSessionName: " + this.name + ", time: " +
               MRFPacket.decodeTime(this.time);
    }
}
