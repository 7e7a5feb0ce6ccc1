/*
 * Announces a feed within a module, giving its index, a type byte, a name and an optional
 * protocol, and converts this to and from bytes. The name and protocol travel as one UTF string
 * joined by '#'. The two static helpers split that string apart on construction and on decoding,
 * and toByteArray joins the parts again. The visible flag and the static sequence counter are not
 * part of the byte form.
 */
package com.dormelio.mediastream;

public class MRFFeed
  extends MRFPacket
  implements FeedPacket
{
   private short feedIdx;

   private String feedName;

   private String protocol;

   private byte feedType;

   private static short FEED_SEQUENCE = 0;

   private short moduleIdx;

   private boolean visible = true;

   public final static String CHAT = "Chat";

   public final static String APP_SHARE = "App Share";

   public final static String VIDEO = "Video";

   public final static String AUDIO = "Audio";

   public final static String CAPTION = "Caption";

   public final static String WHITEBOARD = "Whiteboard";

   /**
    * The given name may include a protocol after '#'; for example "cam#rtp" stores name "cam" and
    * protocol "rtp", while a name without '#' gets an empty protocol.
    */
   public MRFFeed(String feedName, short feedIdx, short moduleIdx,
    byte feedType)
   {
      super(MRF_FEED);
      this.feedName = getFeedsName(feedName);
      this.protocol = getFeedsProtocol(feedName);
      this.moduleIdx = moduleIdx;
      this.feedIdx = feedIdx;
      this.feedType = feedType;
   }

   public MRFFeed(byte[] packetData)
     throws java.io.IOException
   {
      super(MRF_FEED);
      java.io.ByteArrayInputStream bistr =
        new java.io.ByteArrayInputStream(packetData);
      java.io.DataInputStream istr = new java.io.DataInputStream(bistr);

      moduleIdx = istr.readShort();
      feedIdx = istr.readShort();
      feedType = istr.readByte();
      // the name may carry a protocol after a '#'
      String name = istr.readUTF();
      this.protocol = getFeedsProtocol(name);
      this.feedName = getFeedsName(name);
   }

   public short getFeedIdx()
   {
      return feedIdx;
   }

   public short getModuleIdx()
   {
      return moduleIdx;
   }

   public String getFeedName()
   {
      return (feedName);
   }

   // separate feed name from protocol if applicable
   public static String getFeedsName(String name)
   {
      // Splits at the first '#', so "a#b#c" gives name "a" and protocol "b#c"; a null name throws
      // NullPointerException.
      int hash = name.indexOf("#");

      if (hash < 0)
         return name;
      return name.substring(0, hash);
   }

   // get the protocol following the '#', or an empty string if there is none
   public static String getFeedsProtocol(String name)
   {
      int hash = name.indexOf("#");

      if (hash < 0)
         return "";
      return name.substring(hash + 1);
   }

   public byte getFeedType()
   {
      return feedType;
   }

   public String getProtocol()
   {
      return protocol;
   }

   public boolean isVisible()
   {
      return visible;
   }

   /**
    * Sets the static counter, which all MRFFeed instances share, back to zero.
    */
   public static void reset()
   {
      FEED_SEQUENCE = 0;
   }

   public void setFeedIdx(short feedIdx)
   {
      this.feedIdx = feedIdx;
   }

   public void setFeedName(String feedName)
   {
      this.feedName = feedName;
   }

   public void setFeedProtocol(String protocol)
   {
      this.protocol = protocol;
   }

   public void setFeedType(byte feedType)
   {
      this.feedType = feedType;
   }

   public void setModuleIdx(short moduleIdx)
   {
      this.moduleIdx = moduleIdx;
   }

   /**
    * Visibility stays local because toByteArray does not write it, so every decoded feed starts
    * visible.
    */
   public void setVisible(boolean visible)
   {
      this.visible = visible;
   }

   public byte[] toByteArray()
     throws java.io.IOException
   {
      java.io.ByteArrayOutputStream bostr =
        new java.io.ByteArrayOutputStream();
      java.io.DataOutputStream ostr = new java.io.DataOutputStream(bostr);

      ostr.writeShort(moduleIdx);
      ostr.writeShort(feedIdx);
      ostr.writeByte(feedType);
      // append the protocol to the name after a '#' if there is one
      String name;
      // A null or empty protocol writes the bare name, so decoding gives back an empty protocol
      // rather than null.
      if (protocol != null && protocol.length() > 0)
         name = feedName + "#" + protocol;
      else
         name = feedName;
      ostr.writeUTF(name);

      return bostr.toByteArray();
   }

   public String toString()
   {
      return "MRFFeed: " + feedName + ", idx: " + feedIdx + ", module: "
         + moduleIdx + ", type: " + feedType + ", visible: " + visible;
   }

}
