package com.dormelio.mediastream;

import com.dormelio.mediastream.imageprocessing.ImageUtilities;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The image data contained in a tile for a single time slice.
 */
public class MRFImageData extends MRFPacket implements FeedPacket, TimedPacket
{
    /** The index of the image feed. */
    private short feedIdx;

    /** The jpeg compressed image data. */
    private byte[] compressedImageData;

    /** The tile number used to compute the tile interval. */
    private short tileNumber;

    /** The time stamp of the image. */
    private long time;

    //--MRFImageData------------------------------------------------------
    /**
     * Constructor: Create a new MRFImageData packet.
     *
     * @param feedIdx             the index of the image feed that this result
     *                            is to be associated with.
     * @param tileNumber          the tile number to be associated with these
     *                            result.
     * @param compressedImageData the compressed image data - jpeg compressed
     *                            image data.
     * @param time                the time stamp in frame intervals.
     */
    public MRFImageData(short feedIdx, short tileNumber,
                        byte[] compressedImageData, long time)
    {
        // The type passed here is the code that writePacket puts in front of the payload, and
        // readPacket uses it to choose this class.
        super(MRF_IMAGE_DATA);

        this.feedIdx = feedIdx;
        // The caller's array is stored without copying, so later changes to it show up in
        // getCompressedImageData and toByteArray.
        this.compressedImageData = compressedImageData;
        this.tileNumber = tileNumber;
        this.time = time;
    }

    //--MRFImageData------------------------------------------------------
    /**
     * Constructor: Create a MRFImageData with the contents of the specified
     * packet data.
     *
     * @param packetData the byte array containing the MRFImageData content.
     *
     * @throws IOException exceptions during processing.
     */
    public MRFImageData(byte[] packetData)
        throws IOException
    {
        super(MRF_IMAGE_DATA);

        int offset = 0;
        int read = 0;

        ByteArrayInputStream bistr = new ByteArrayInputStream(packetData);
        DataInputStream istr = new DataInputStream(bistr);

        // Fields are read in the order toByteArray writes them: feedIdx, time, tileNumber, then
        // the image bytes. This wire order differs from the constructor's parameter order.
        this.feedIdx = istr.readShort();
        this.time = istr.readLong();
        this.tileNumber = istr.readShort();
        // Everything after the 12-byte header (2 + 8 + 2) is image data. On a byte-array stream,
        // available() is exactly the number of bytes left, so a 1,012-byte payload gives a
        // 1,000-byte image.
        this.compressedImageData =
                new byte[istr.available()];

        do {
            read = istr.read(this.compressedImageData, offset,
                             this.compressedImageData.length - offset);
            offset += read;
        }
        while (read >= 0);
    }

    //--getCompressedImageData--------------------------------------------
    /**
     * Get the compressed image data associated with this result.
     *
     * @return the compressed image data associated with this result.
     */
    public byte[] getCompressedImageData()
    {
        // Returns the stored array itself, so callers share it with this packet.
        return this.compressedImageData;
    }

    //--getFeedIdx--------------------------------------------------------
    /**
     * Get the index of the image feed associated with this packet.
     *
     * @return the index of the image feed associated with this packet.
     */
    @Override
    public short getFeedIdx()
    {
        return this.feedIdx;
    }

    //--getTileImage------------------------------------------------------
    /**
     * Get a buffered jpeg image from the compressed image data associated with
     * this packet.
     *
     * @return a image that matches the compressed image data associated with
     *         this packet.
     */
    public Image getTileImage()
    {
        // Each call hands the stored bytes to the decoder again; nothing here keeps the result.
        return ImageUtilities.getImageForTile(this.compressedImageData);
    }

    //--getTileNumber-----------------------------------------------------
    /**
     * Get the tile number associated with this result.
     *
     * @return the tile number associated with this result.
     */
    public short getTileNumber()
    {
        return this.tileNumber;
    }

    //--setCompressedImageData--------------------------------------------
    /**
     * Set the compressed image data associated with this result.
     *
     * @param compressedImageData the compressed image data associated with this
     *                            result.
     */
    public void setCompressedImageData(byte[] compressedImageData)
    {
        this.compressedImageData = compressedImageData;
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

    //--setFeedIdx--------------------------------------------------------
    /**
     * Set the index of the image feed associated with this result.
     *
     * @param feedIdx the index of the image feed associated with this result.
     */
    @Override
    public void setFeedIdx(short feedIdx)
    {
        this.feedIdx = feedIdx;
    }

    //--setTileNumber-----------------------------------------------------
    /**
     * Set the tile number for this result.
     *
     * @param tileNumber the tile number for this result.
     */
    public void setTileNumber(short tileNumber)
    {
        this.tileNumber = tileNumber;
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

        // Layout: feedIdx (2 bytes), time (8), tileNumber (2), then the raw image bytes. The image
        // carries no length prefix, so it must stay last; the reader finds its end from the outer
        // packet length.
        ostr.writeShort(this.feedIdx);
        ostr.writeLong(this.time);
        ostr.writeShort(this.tileNumber);
        // A null image array makes this throw NullPointerException.
        ostr.write(this.compressedImageData);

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
        buf.append("MRFImageData: " + this.feedIdx +
                   ", tileNumber: " + this.tileNumber + ", time: " +
                   MRFPacket.decodeTime(this.time));

        return buf.toString();
    }
}
