/*
 * Carries one chunk of encoded audio for a feed, together with the talker's address and a time,
 * and converts it to and from bytes. The byte form is feed index, time, talker address, a 16-bit
 * payload length, then the payload bytes. toByteArray writes it and the byte-array constructor
 * reads it back in the same order.
 */
package com.dormelio.mediastream;

public class MRFAudioData
  extends MRFPacket
  implements FeedPacket, TimedPacket
{
   private byte[] ecelpPacket;

   private short feedIdx;

   private short talkerAddress;

   private long time;

   /**
    * Keeps the caller's array itself rather than a copy, so later changes to that array show up in
    * this packet.
    */
   public MRFAudioData(short feedIdx, byte[] ecelpPacket, short talkerAddress,
    long time)
   {
      super(MRF_AUDIO_DATA);

      this.feedIdx = feedIdx;
      this.ecelpPacket = ecelpPacket;
      this.talkerAddress = talkerAddress;
      this.time = time;
   }

   public MRFAudioData(byte[] packetData)
     throws java.io.IOException
   {
      super(MRF_AUDIO_DATA);
      java.io.ByteArrayInputStream bistr =
        new java.io.ByteArrayInputStream(packetData);
      java.io.DataInputStream istr = new java.io.DataInputStream(bistr);
      short length;

      feedIdx = istr.readShort();
      time = istr.readLong();
      talkerAddress = istr.readShort();
      length = istr.readShort();
      // A zero or negative length yields an empty payload, so a null payload, written as length 0,
      // decodes to an empty array rather than null.
      if (length > 0)
      {
         ecelpPacket = new byte[length];
         istr.read(ecelpPacket);
      }
      else
         ecelpPacket = new byte[0];
   }

   public byte[] getEcelpData()
   {
      return (ecelpPacket);
   }

   public short getFeedIdx()
   {
      return feedIdx;
   }

   public short getTalkerAddress()
   {
      return talkerAddress;
   }

   public long getTime()
   {
      return time;
   }

   /**
    * Like the constructor, this stores the given reference; null is accepted and is serialized as
    * length 0.
    */
   public void setEcelpData(byte[] ecelpPacket)
   {
      this.ecelpPacket = ecelpPacket;
   }

   public void setFeedIdx(short feedIdx)
   {
      this.feedIdx = feedIdx;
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

      ostr.writeShort(feedIdx);
      ostr.writeLong(time);
      ostr.writeShort(talkerAddress);

      // a missing audio packet is written with length 0
      if (ecelpPacket == null)
      {
         ostr.writeShort(0);
      }
      else
      {
         ostr.writeShort(ecelpPacket.length);
         ostr.write(ecelpPacket);
      }

      return bostr.toByteArray();
   }

   public String toString()
   {
      return "MRFAudioData: " + feedIdx + ", bytes: "
         + (ecelpPacket == null ? 0 : ecelpPacket.length)
         + ", talker: " + talkerAddress + ", time: " + decodeTime(time);
   }
}
