package com.dormelio.mediastream.imageprocessing;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Represents a single tile of a video frame - a rectangular group of pixels.
 */
public class Tile
{
    /**
     * Dimensions of Tile
     */
    public static final Dimension TILE_DIMENSION = new Dimension(16, 16);

    /**
     * Rectangle instance representing boundary of tiles
     */
    public static final Rectangle TILE_RECT = new Rectangle(Tile.TILE_DIMENSION);

    /**
     * When true, channel bytes are grouped by channel (all alpha, then red, green,
     * blue) rather than interleaved per pixel, the layout intsToBytes and bytesToInts use.
     */
    public static final boolean COLOR_GROUP_PIXEL_BYTES = true;

    private static Inflater decompresser = null;
    private static Deflater deflater = null;

    /**
     * Shared by every tile, so each use holds its lock and resets it after reading, keeping one
     * tile's bytes out of the next tile's CRC.
     */
    private static CRC32 crc = new CRC32();

    private Point tileLoc; // offset of tile's origin in video image

    private Integer tileNumber;

    private int[] tileData = null;
    private CompressedTile compressedTile = null;
    /**
     * Null until computed, and whenever there is no pixel data.
     */
    private Integer crcValue = null;

    /**
     * Creates a Tile object, which is a 16x16 square of pixels representing a
     * unit of video image. Color information is encoded on a per pixel basis
     * (as opposed to YUV for example)
     * 
     * @param compressedTileData
     *            compressed pixels
     * @param tileNumber
     *            index of the nth tile
     */
    public Tile(byte[] compressedTileData, Integer tileNumber)
    {
        this.tileNumber = tileNumber;
        this.tileLoc = ImageUtilities.getPixelFloorFromTileNumber(tileNumber.intValue());
        this.tileData = ImageUtilities.decompressTileData(compressedTileData);
        // Keeps the received bytes as the compressed form, so writing this tile does not compress
        // it again.
        this.compressedTile = new CompressedTile(compressedTileData);

        // crcValue is still null here, so this computes the CRC from the decompressed pixels.
        this.crcValue = getTileCRC();
    }

    /**
     * Create a new tile derived from a template, located at a given tile index
     * 
     * @param tile
     *            provides image data
     * @param x
     *            index into a 2D grid where (0,0) corresponds to the top left
     *            hand corner tile
     * @param y
     *            index into a 2D grid where (0,0) corresponds to the top left
     *            hand corner tile
     */
    public Tile(Tile tile, short x, short y)
    {
        this(tile, new Integer(getTileNumber(x, y)));
    }

    /**
     * Create a new tile sharing the image data of a template, located at the
     * given tile number
     * 
     * @param tile
     *            provides image data
     * @param tileNumber
     *            position of the new tile
     */
    public Tile(Tile tile, Integer tileNumber)
    {
        this.tileNumber = tileNumber;
        this.tileLoc = ImageUtilities.getPixelFloorFromTileNumber(tileNumber.intValue());
        // The pixel array and compressed form are shared, not copied, so identical tiles at many
        // positions hold one buffer; writing into the array changes every tile sharing it.
        this.tileData = tile.tileData;
        this.compressedTile = tile.compressedTile;
        // The CRC depends only on pixel data, not on position, so it carries over unchanged.
        this.crcValue = tile.crcValue;
    }

    /**
     * Creates a tile from pixels, positioned at the tile containing pixel (x,y)
     */
    public Tile(int x, int y, int[] pixels)
    {
        // Pixel coordinates are divided down to tile indices, e.g. pixel (40, 17) lies in tile (2,
        // 1).
        this(pixels, xIndex(x), yIndex(y));
    }

    public Tile(int[] pixels, int tileNumber)
    {
        this.tileNumber = new Integer(tileNumber);
        this.tileLoc = ImageUtilities.getPixelFloorFromTileNumber(tileNumber);
        setTileData(pixels);
    }

    public Tile(int[] pixels, short x, short y)
    {
        this.tileNumber = new Integer(Tile.getTileNumber(x, y));
        this.tileLoc = ImageUtilities.getPixelFloorFromTileNumber(tileNumber.intValue());
        setTileData(pixels);
    }

    /**
     * Converts a byte array, grouped by color channel, into integer pixels.
     */
    private int[] bytesToInts(byte[] bytes)
    {
        return bytesToInts(bytes, bytes.length);
    }

    /*
     * Returns the compressed form of this tile, compressing it if needed
     */
    public byte[] getCompressedTile()
    {
        // Built lazily; every setTileData clears compressedTile, so it is rebuilt from the current
        // pixels.
        if (this.compressedTile == null) this.compressedTile = ImageUtilities.compressTileData(this.tileData);

        return this.compressedTile.getCompressedTile();
    }

    /**
     * Returns a BufferedImage constructed from this tile
     */
    public BufferedImage getImageForTile()
    {
        if (this.tileData == null) this.tileData = ImageUtilities.decompressTileData(getCompressedTile());

        return getImageForTile(this.tileData);
    }

    /**
     * Returns a BufferedImage constructed from compressed tile data
     */
    public static BufferedImage getImageForTile(byte[] compressedTileData)
    {
        return getImageForTile(ImageUtilities.decompressTileData(compressedTileData));
    }

    /**
     * Return the BufferedImage representation of a tile.
     */
    public static BufferedImage getImageForTile(int[] tileData)
    {
        BufferedImage image = new BufferedImage(Tile.TILE_DIMENSION.width, Tile.TILE_DIMENSION.height, BufferedImage.TYPE_INT_RGB);
        // tileData must hold at least 256 pixels in row-major order with a row stride of 16; the
        // alpha byte is dropped by TYPE_INT_RGB.
        image.setRGB(0, 0, Tile.TILE_DIMENSION.width, Tile.TILE_DIMENSION.height, tileData, 0, Tile.TILE_DIMENSION.width);

        return image;
    }

    /**
     * Returns the coordinates in pixels of the top left hand corner of the tile
     */
    public Point getLoc()
    {
        // Returns the stored Point itself, not a copy.
        return this.tileLoc;
    }

    /**
     * Returns the coordinates of this tile in pixels as a Point object
     */
    public Point getPixelFloorFromTileNumber()
    {
        return ImageUtilities.getPixelFloorFromTileNumber(this.tileNumber.intValue());
    }

    /**
     * Returns the CRC of the tile data, computing it if needed
     */
    public Integer getTileCRC()
    {
        if ((this.crcValue == null) && (this.tileData != null))
        {
            // The CRC32 is static, so updating, reading and resetting it must happen under one
            // lock.
            synchronized (Tile.crc)
            {
                // The CRC covers the channel-grouped byte form, not the raw int array.
                byte[] dest = intsToBytes(this.tileData);
                Tile.crc.update(dest);
                crcValue = new Integer((int) Tile.crc.getValue());
                Tile.crc.reset();
            }
        }

        return crcValue;
    }

    /**
     * Return tile as array of integer color data
     */
    public int[] getTileData()
    {
        return this.tileData;
    }

    /**
     * Returns the image representation of this tile
     */
    public BufferedImage getTileImage()
    {
        return getImageForTile(this.tileData);
    }

    /**
     * Return the tile number, which is an identifier used as an index into a
     * 2D grid or matrix
     */
    public Integer getTileNumber()
    {
        return this.tileNumber;
    }

    /**
     * Return tile number associated with xth and yth tile
     * 
     * @param xTile
     *            xth index of tile
     * @param yTile
     *            yth index of tile
     */
    public static int getTileNumber(short xTile, short yTile)
    {
        return ImageUtilities.getTileNumber(xTile, yTile);
    }

    /**
     * Return the tile number associated with the pixel located at x,y
     */
    public static int getTileNumberFromPixel(int x, int y)
    {
        return ImageUtilities.getTileNumberFromPixel(x, y);
    }

    /**
     * Return bounds of tile
     */
    public Rectangle getTileRect()
    {
        // A new Rectangle on each call, so callers may change it freely.
        return new Rectangle(getLoc(), Tile.TILE_DIMENSION);
    }

    /**
     * Converts integer pixels into bytes grouped by color channel: all alpha
     * bytes, then all red, green and blue bytes.
     */
    public static byte[] intsToBytes(int[] tileData)
    {
        // Output is four times as long, laid out as all alpha bytes, then red, green and blue;
        // e.g. pixels 0xAABBCCDD and 0x11223344 give AA 11 BB 22 CC 33 DD 44.
        byte[] data = new byte[tileData.length * 4];

        int alphaCounter = 0;
        int redCounter = alphaCounter + tileData.length;
        int greenCounter = redCounter + tileData.length;
        int blueCounter = greenCounter + tileData.length;

        for (int i = 0; i < tileData.length; i++)
        {
            data[alphaCounter++] = (byte) (tileData[i] >> 24 & 0xFF);
            data[redCounter++] = (byte) (tileData[i] >> 16 & 0xFF);
            data[greenCounter++] = (byte) (tileData[i] >> 8 & 0xFF);
            data[blueCounter++] = (byte) (tileData[i] & 0xFF);
        }

        return data;
    }

    /**
     * Converts bytes grouped by color channel back into integer pixels.
     */
    public static int[] bytesToInts(byte[] bytes, int length)
    {
        // Only length / 4 pixels are built; if length is not a multiple of 4, the trailing bytes
        // are ignored.
        int[] dest = new int[length / 4];

        int alphaCounter = 0;
        int redCounter = alphaCounter + length / 4;
        int greenCounter = redCounter + length / 4;
        int blueCounter = greenCounter + length / 4;

        for (int i = 0; i < length / 4; i++)
        {
            // The masks are needed because a byte is sign-extended when shifted, e.g. (byte) 0x80
            // << 16 would otherwise also set the top byte.
            dest[i] = (bytes[alphaCounter++] << 24 & 0xFF000000) | (bytes[redCounter++] << 16 & 0x00FF0000) |
                    (bytes[greenCounter++] << 8 & 0x0000FF00) | (bytes[blueCounter++] & 0x000000FF);
        }

        return dest;
    }

    /**
     * Reads the format writeTile writes: an int tile number, an unsigned short length, then that
     * many compressed bytes.
     */
    public static Tile readTile(DataInputStream istr) throws IOException
    {
        int tileNumber = istr.readInt();

        Tile tile = null;

        int len = istr.readUnsignedShort();
        if (len == 0)
        {
            // A zero length stands for a tile of 256 pixels that are all 0.
            tile = new Tile(new int[Tile.TILE_DIMENSION.width * Tile.TILE_DIMENSION.height], tileNumber);
        }
        else
        {
            byte[] dest = new byte[len];

            int idx = 0;
            int rd = 0;

            // a read may return fewer bytes than requested; loop until the
            // data is complete or the stream ends
            while ((rd >= 0) && (idx < len))
            {
                rd = istr.read(dest, idx, len - idx);
                // At end of stream rd is -1, so the loop ends before dest is full.
                if (rd > 0) idx += rd;
            }
            if (idx < len) throw new EOFException("Tile data ends after " + idx + " of " + len + " bytes");
            int[] tileData = ImageUtilities.decompressTileData(dest);
            tile = new Tile(tileData, tileNumber);
            // Must follow the constructor, which clears compressedTile through setTileData.
            tile.compressedTile = new CompressedTile(dest);
            // Drops the CRC computed in the constructor, so the next getTileCRC recomputes it from
            // tileData.
            tile.crcValue = null;
        }

        return tile;
    }

    /**
     * Sets tile data according to the values passed into this method and
     * recomputes the crcValue. If tileIntData == null crcValue is set to null
     * 
     * @param tileIntData
     *            pixel data for tile
     */
    public void setTileData(int[] tileIntData)
    {
        if (tileIntData != null)
        {
            setTileData(intsToBytes(tileIntData));
        }
        else
        {
            this.crcValue = null;
        }
        // Cleared in both branches; a null argument keeps the old tileData but clears the CRC.
        this.compressedTile = null;
    }

    /**
     * Sets tile data from bytes grouped by color channel and recomputes the
     * crcValue.
     */
    public void setTileData(byte[] tileByteData)
    {
        if (tileByteData != null)
        {
            this.tileData = bytesToInts(tileByteData);

            synchronized (Tile.crc)
            {
                // The CRC covers these bytes exactly as passed in.
                Tile.crc.update(tileByteData);
                crcValue = new Integer((int) Tile.crc.getValue());
                Tile.crc.reset();
            }
        }
        else
        {
            this.tileData = null;
            this.crcValue = null;
        }
        this.compressedTile = null;
    }

    public void setTileData(int[] imageData, final int imageWidth, final int imageHeight) throws IOException
    {
        byte[] tileByteData = new byte[TILE_DIMENSION.width * TILE_DIMENSION.height * 4];

        Point loc = ImageUtilities.getPixelFloorFromTileNumber(this.tileNumber.intValue());
        // Clips to the image edge, e.g. a tile at x 304 in a 310-pixel-wide image stops at x 310.
        int lastTileX = Math.min(loc.x + TILE_DIMENSION.width, imageWidth);
        int lastTileY = Math.min(loc.y + TILE_DIMENSION.height, imageHeight);

        int alphaCounter = 0;
        int redCounter = alphaCounter + TILE_DIMENSION.width * TILE_DIMENSION.height;
        int greenCounter = redCounter + TILE_DIMENSION.width * TILE_DIMENSION.height;
        int blueCounter = greenCounter + TILE_DIMENSION.width * TILE_DIMENSION.height;

        int pixel;
        for (int j = loc.y; j < loc.y + TILE_DIMENSION.height; j++)
        {
            for (int i = loc.x; i < loc.x + TILE_DIMENSION.width; i++)
            {
                if ((i < lastTileX) && (j < lastTileY))
                {
                    pixel = imageData[i + j * imageWidth];
                }
                else
                {
                    // Positions past the image edge are filled with 0.
                    pixel = 0x00000000;
                }

                tileByteData[alphaCounter++] = (byte) (pixel >> 24 & 0xFF);
                tileByteData[redCounter++] = (byte) (pixel >> 16 & 0xFF);
                tileByteData[greenCounter++] = (byte) (pixel >> 8 & 0xFF);
                tileByteData[blueCounter++] = (byte) (pixel & 0xFF);
            }
        }

        this.tileData = bytesToInts(tileByteData);
        this.compressedTile = null;
        this.crcValue = null;
    }

    /**
     * Sets data for this tile according to tile data found in the source image
     * located at the position corresponding to this tile's tile number
     * 
     * @param sourceImage
     *            image to extract
     */
    public void setTileData(BufferedImage sourceImage)
    {
        Point loc = ImageUtilities.getPixelFloorFromTileNumber(this.tileNumber.intValue());

        // Width left inside the image, e.g. a tile at x 304 in a 310-pixel-wide image gets 6.
        int widthLoc = Math.min(loc.x + TILE_DIMENSION.width, sourceImage.getWidth()) - loc.x;
        int heightLoc = Math.min(loc.y + TILE_DIMENSION.height, sourceImage.getHeight()) - loc.y;

        try
        {
            // A scan width of 16 keeps each row at its tile offset even when clipped; a clipped
            // tile keeps all 256 ints, with zeros past widthLoc in each row and past heightLoc.
            int[] intData = sourceImage.getRGB(loc.x, loc.y, Math.min(widthLoc, TILE_DIMENSION.width),
                    Math.min(heightLoc, TILE_DIMENSION.height),
                    new int[TILE_DIMENSION.width * TILE_DIMENSION.height], 0, TILE_DIMENSION.width);
            setTileData(intData);
        }
        catch(Exception e)
        {
            // On failure the pixel data stays as it was, but the compressed form is still cleared
            // below.
            e.printStackTrace();
        }

        this.compressedTile = null;
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        // Only the low 16 bits of the tile number are shown, in hex.
        buf.append("Tile: " + "CRC: " + getTileCRC() + ", compressedTile: " + this.compressedTile + ", tileNumber: " +
                Integer.toHexString(tileNumber.intValue() & 0xFFFF) + ", tileLoc: " + this.tileLoc + "\n");

        int idx = 0;
        for (int j = 0; j < TILE_DIMENSION.height; j++)
        {
            for (int i = 0; i < TILE_DIMENSION.width; i++)
            {
                // Prints only the low (blue) byte of each pixel; tileData must be non-null and
                // hold 256 pixels.
                String hex = Integer.toHexString(tileData[idx++] & 0xFF);
                if (hex.length() < 2) hex = "0" + hex;
                buf.append(" " + hex);
            }
            buf.append("\n");
        }

        return buf.toString();
    }

    public void writeTile(DataOutputStream ostr) throws IOException
    {
        ostr.writeInt(this.tileNumber.intValue());

        // Compresses lazily, caching the result on the tile.
        if ((this.tileData != null) && (this.compressedTile == null))
        {
            this.compressedTile = ImageUtilities.compressTileData(this.tileData);
        }

        if (this.compressedTile == null)
        {
            // A zero length tells readTile to build an all-zero tile.
            ostr.writeShort(0);
        }
        else
        {
            // Written as a short and read back unsigned, so the compressed form must fit in
            // 65535 bytes.
            ostr.writeShort(this.compressedTile.getCompressedTile().length);
            ostr.write(this.compressedTile.getCompressedTile());
        }
    }

    public static short xIndex(int x)
    {
        // Integer division truncates, e.g. x 40 gives index 2; the result is narrowed to short.
        return (short) (x / Tile.TILE_DIMENSION.width);
    }

    public static short yIndex(int y)
    {
        return (short) (y / Tile.TILE_DIMENSION.height);
    }
}
