/*
 * Holds no members; the private constructor prevents instances.
 */
package com.dormelio.mediastream.imageprocessing;

public class VideoDebug
{
    private VideoDebug()
    {
    }
}
