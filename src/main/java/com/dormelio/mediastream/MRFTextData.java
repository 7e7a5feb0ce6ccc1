package com.dormelio.mediastream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A chat text packet in a media recording file.
 */
public class MRFTextData extends MRFPacket implements FeedPacket, TimedPacket
{
    /** A special address that means no address. */
    public static final short NO_ADDRESS = -1;

    /** A special address that means change of join/leave status. */
    public static final short JOIN_ADDRESS = -2;

    /** The index of the text feed. */
    private short feedIdx;

    /**
     * The time in frame intervals that the text is to be displayed or it
     * represents the time at which the client joined or parted.
     */
    private long time;

    /** The text to be displayed. */
    private String text;

    /**
     * The id of the client that produced the text, or a special address.
     */
    private short author;

    //--MRFTextData-------------------------------------------------------
    /**
     * Create an MRFTextData packet.
     *
     * @param feedIdx the index of the text feed for the packet.
     * @param author  the index of the client that produced packet or a special
     *                index that indicates if the packet is a join/leave packet.
     * @param time    the time in frame intervals that the packet is to be
     *                associated with.
     * @param text    the text content of the packet.
     */
    public MRFTextData(short feedIdx, short author, long time, String text)
    {
        super(MRFPacket.MRF_TEXT_DATA);

        this.feedIdx = feedIdx;
        this.author = author;
        this.time = time;
        this.text = text;
    }

    public MRFTextData(byte[] packetData)
        throws IOException
    {
        super(MRFPacket.MRF_TEXT_DATA);

        ByteArrayInputStream bistr = new ByteArrayInputStream(packetData);
        DataInputStream istr = new DataInputStream(bistr);

        this.feedIdx = istr.readShort();
        this.time = istr.readLong();
        // Read order matches toByteArray: feedIdx, time, text, then the optional author.
        this.text = istr.readUTF();

        // The author field is optional; it is absent when there is no author.
        try {
            // Any failure here, including EOFException when the two bytes are absent, sets the
            // author to NO_AUTHOR (-1).
            this.author = istr.readShort();
        }
        catch (Exception e) {
            this.author = NO_AUTHOR;
        }
    }

    //--getAuthor---------------------------------------------------------
    /**
     * Get the short id for the client that generated this packet.
     *
     * @return the short id for the client that generated this packet.
     */
    public short getAuthor()
    {
        return this.author;
    }

    //--getFeedIdx--------------------------------------------------------
    /**
     * Get the index of the text feed that contains this packet.
     *
     * @return the index of the text feed that contains this packet.
     */
    @Override
    public short getFeedIdx()
    {
        return this.feedIdx;
    }

    //--getText-----------------------------------------------------------
    /**
     * The text for this packet that represents the instant message.
     *
     * @return the text for this packet that represents the instant message.
     */
    public String getText()
    {
        return this.text;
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

    //--setAuthor---------------------------------------------------------
    /**
     * Set the id for the client that produced this packet.
     *
     * @param author the id for the client that produced this packet.
     */
    public void setAuthor(short author)
    {
        this.author = author;
    }

    //--setFeedIdx--------------------------------------------------------
    /**
     * Set the index of the text feed that contains this packet.
     *
     * @param feedIdx the index of the text feed that contains this packet.
     */
    @Override
    public void setFeedIdx(short feedIdx)
    {
        this.feedIdx = feedIdx;
    }

    //--setText-----------------------------------------------------------
    /**
     * Set the text for this packet.
     *
     * @param text the text for this packet.
     */
    public void setText(String text)
    {
        this.text = text;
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

        // Layout: a 2-byte feed index, an 8-byte time, the text as a 2-byte length plus UTF bytes,
        // then a 2-byte author only when there is one.
        ostr.writeShort(this.feedIdx);
        ostr.writeLong(this.time);

        // A null text is written as an empty string so writeUTF does not throw; it reads back as
        // "".
        if (this.text == null) {
            ostr.writeUTF("");
        }
        else {
            ostr.writeUTF(this.text);
        }

        // NO_AUTHOR and NO_ADDRESS are both -1, so either one is omitted and reads back as -1.
        // JOIN_ADDRESS (-2) is always written.
        if (this.author != NO_AUTHOR) {
            ostr.writeShort(this.author);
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
        return "MRFTextData: " + this.feedIdx +
               ", author: " + this.author +
               ", time: " + MRFPacket.decodeTime(this.time) +
               ", text: " + this.text;
    }
}
