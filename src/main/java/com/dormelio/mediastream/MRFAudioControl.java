/*
 * Holds one audio control event for a feed, made of a grant flag, the talker's address and a time,
 * and converts it to and from a fixed 13-byte big-endian form. One constructor builds it from
 * values and the other decodes the bytes that toByteArray produces. Both must use the same field
 * order: feed index, time, talker address, grant.
 */
package com.dormelio.mediastream;

public class MRFAudioControl
  extends MRFPacket
  implements FeedPacket, TimedPacket
{
   private boolean grant;

   private short feedIdx;

   private short talkerAddress;

   private long time;

   public MRFAudioControl(short feedIdx, boolean grant, short talkerAddress,
    long time)
   {
      super(MRF_AUDIO_CONTROL);

      this.feedIdx = feedIdx;
      this.grant = grant;
      this.talkerAddress = talkerAddress;
      this.time = time;
   }

   /**
    * Decodes the fields in wire order, which differs from the value constructor's parameter order;
    * an array that is too short makes DataInputStream throw EOFException.
    */
   public MRFAudioControl(byte[] packetData)
     throws java.io.IOException
   {
      super(MRF_AUDIO_CONTROL);
      java.io.ByteArrayInputStream bistr =
        new java.io.ByteArrayInputStream(packetData);
      java.io.DataInputStream istr = new java.io.DataInputStream(bistr);

      feedIdx = istr.readShort();
      time = istr.readLong();
      talkerAddress = istr.readShort();
      grant = istr.readBoolean();
   }

   public short getFeedIdx()
   {
      return feedIdx;
   }

   public boolean getGrant()
   {
      return grant;
   }

   public short getTalkerAddress()
   {
      return talkerAddress;
   }

   public long getTime()
   {
      return time;
   }

   public void setFeedIdx(short feedIdx)
   {
      this.feedIdx = feedIdx;
   }

   public void setGrant(boolean grant)
   {
      this.grant = grant;
   }

   public void setTalkerAddress(short talkerAddress)
   {
      this.talkerAddress = talkerAddress;
   }

   public void setTime(long time)
   {
      this.time = time;
   }

   public byte[] toByteArray()
     throws java.io.IOException
   {
      java.io.ByteArrayOutputStream bostr =
        new java.io.ByteArrayOutputStream();
      java.io.DataOutputStream ostr = new java.io.DataOutputStream(bostr);

      // The byte-array constructor reads these same four fields in this same sequence, so changing
      // the order here breaks decoding.
      ostr.writeShort(feedIdx);
      ostr.writeLong(time);
      ostr.writeShort(talkerAddress);
      ostr.writeBoolean(grant);

      return bostr.toByteArray();
   }

   public String toString()
   {
      return "MRFAudioControl: " + feedIdx + ", grant: " + grant + ", talker: "
         + talkerAddress + ", time: " + decodeTime(time);
   }

}
