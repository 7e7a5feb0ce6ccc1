/*
 * Common accessor pair for packets that carry a short feed index.
 */
package com.dormelio.mediastream;

public interface FeedPacket
{


  public short getFeedIdx();

  public void setFeedIdx(short feedIdx);

}
