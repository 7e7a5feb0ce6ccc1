package com.dormelio.mediastream.imageprocessing;

/**
 * Convenience class; constants used in video encoding and decoding classes
 */
public class VideoConstants
{
    /**
     * Height of a 'FINE' style frame whose data is to be represented in
     * several tiles.
     */
    public static final int FINE_FRAME_HEIGHT = 240;

    /**
     * Width of a 'FINE' style frame whose data is to be represented in
     * several tiles.
     */
    public static final int FINE_FRAME_WIDTH = 320;

    /**
     * Maximum message length in bytes
     */
    public final static int MAX_MSG_LEN = 1400;

    /**
     * Maximum number of frames sent within a burst time period,
     * SEND_BURST_MILLIS.
     */
    public static final int SEND_BURST_FRAME_LIM = 4;

    /**
     * Length of a burst time period in milliseconds.
     */
    public static final int SEND_BURST_MILLIS = 750;

}
