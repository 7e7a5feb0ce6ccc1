/*
 * Carries a resize or repaint command for one feed's image, with a width, height and time. It
 * converts this to and from a fixed 15-byte form in the order feed index, type, width, height,
 * time.
 */
package com.dormelio.mediastream;

public class MRFImageControl
  extends MRFPacket
  implements FeedPacket, TimedPacket
{
   private short feedIdx;

   private short width;

   private short height;

   private long time;

   /**
    * Defaults to resize, but both constructors overwrite it.
    */
   private byte type = IMAGE_CONTROL_RESIZE;

   public static final byte IMAGE_CONTROL_RESIZE = 1;

   public static final byte IMAGE_CONTROL_REPAINT = 2;

   /**
    * Indexed by type in toString, so entry 1 names IMAGE_CONTROL_RESIZE and entry 2 names
    * IMAGE_CONTROL_REPAINT; entry 0 fills the slot with no constant.
    */
   public static final String[] TYPES =
   {"dummy", "resize", "repaint"};

   /**
    * Width and height are shorts, so their values range from -32768 to 32767.
    */
   public MRFImageControl(short feedIdx, short width, short height, byte type,
    long time)
   {
      super(MRF_IMAGE_CONTROL);

      this.feedIdx = feedIdx;
      this.width = width;
      this.height = height;
      this.type = type;
      this.time = time;
   }

   /**
    * Reads the fields in wire order, which differs from the value constructor's parameter order,
    * where type comes after the size.
    */
   public MRFImageControl(byte[] packetData)
     throws java.io.IOException
   {
      super(MRF_IMAGE_CONTROL);
      java.io.ByteArrayInputStream bistr =
        new java.io.ByteArrayInputStream(packetData);
      java.io.DataInputStream istr = new java.io.DataInputStream(bistr);

      feedIdx = istr.readShort();
      type = istr.readByte();
      width = istr.readShort();
      height = istr.readShort();
      time = istr.readLong();
   }

   public short getFeedIdx()
   {
      return feedIdx;
   }

   public short getHeight()
   {
      return height;
   }

   public long getTime()
   {
      return time;
   }

   public byte getType()
   {
      return type;
   }

   public short getWidth()
   {
      return width;
   }

   public void setFeedIdx(short feedIdx)
   {
      this.feedIdx = feedIdx;
   }

   public void setHeight(short height)
   {
      this.height = height;
   }

   public void setTime(long time)
   {
      this.time = time;
   }

   public void setType(byte type)
   {
      this.type = type;
   }

   public void setWidth(short width)
   {
      this.width = width;
   }

   public byte[] toByteArray()
     throws java.io.IOException
   {
      java.io.ByteArrayOutputStream bostr =
        new java.io.ByteArrayOutputStream();
      java.io.DataOutputStream ostr = new java.io.DataOutputStream(bostr);

      // Must stay in the order the byte-array constructor reads: feed, type, width, height, time.
      ostr.writeShort(feedIdx);
      ostr.writeByte(type);
      ostr.writeShort(width);
      ostr.writeShort(height);
      ostr.writeLong(time);

      return bostr.toByteArray();
   }

   public String toString()
   {
      return "MRFImageControl: feed: " + feedIdx + ", width: " + width
         + ", height: " + height + ", type: " + TYPES[type] + ", time: "
         + decodeTime(time);
   }
}
