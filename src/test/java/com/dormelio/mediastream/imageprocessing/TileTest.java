/*
 * Tests that a Tile holds the same 256 pixels and CRC whichever way it is built: from pixels,
 * compressed bytes, another tile, a BufferedImage or an int image. It also tests that tiles cut at
 * an image's edge are padded with 0, that writeTile and readTile round-trip, and that TileCache
 * groups tile numbers by CRC. Tile numbers hold the row in the high byte and the column in the low
 * byte, each tile being 16 pixels square. For example, 0x0203 is row 2, column 3, whose pixels run
 * over x 48 to 63 and y 32 to 47.
 */
package com.dormelio.mediastream.imageprocessing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.junit.Test;

public class TileTest
{
    /**
     * Shift binds tighter than & and & tighter than |, so each channel is its expression modulo
     * 256 and alpha is opaque; for i 1 and seed 1 this gives 0xFF080302.
     */
    private static int[] pixels(int seed)
    {
        // 256 pixels make one 16 x 16 tile.
        int[] pixels = new int[256];
        for (int i = 0; i < pixels.length; i++)
        {
            pixels[i] = 0xFF000000 | (i * 7 + seed) << 16 & 0xFF0000 | (i * 3) << 8 & 0xFF00 | (i + seed) & 0xFF;
        }
        return pixels;
    }

    /**
     * A 320x240 image holding the tile's pixels at tile column 3, row 2, and 0 elsewhere.
     */
    private static int[] imageWithTile(int[] tilePixels)
    {
        int[] image = new int[320 * 240];
        // 20 and 15 equal 320/16 and 240/16, the tile grid of the image.
        ImageUtilities.insertTile(tilePixels, 0x0203, 20, 15, image);
        return image;
    }

    @Test
    public void tilesFromEverySourceHoldThePixelsAndOneCRC() throws IOException
    {
        int[] p = pixels(1);
        // Passing a clone keeps p as an independent expected value however the tile uses its
        // array.
        Tile fromPixels = new Tile(p.clone(), 0x0203);
        assertArrayEquals(p, fromPixels.getTileData());
        Integer crc = fromPixels.getTileCRC();

        // The Integer tile number selects the constructor that takes compressed bytes.
        Tile fromCompressed = new Tile(ImageUtilities.compressTileData(p).getCompressedTile(), Integer.valueOf(0x0203));
        assertArrayEquals(p, fromCompressed.getTileData());
        assertEquals(crc, fromCompressed.getTileCRC());

        // The tile built from another takes its pixels and CRC with a new position: column 5 and
        // row 1 give number 0x0105 and location (5*16, 1*16) = (80, 16).
        Tile fromTemplate = new Tile(fromPixels, (short) 5, (short) 1);
        assertEquals(Integer.valueOf(0x0105), fromTemplate.getTileNumber());
        assertEquals(new Point(80, 16), fromTemplate.getLoc());
        assertArrayEquals(p, fromTemplate.getTileData());
        assertEquals(crc, fromTemplate.getTileCRC());

        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 320, 240, imageWithTile(p), 0, 320);
        // The zero pixels are only placeholders that setTileData replaces with the tile's area of
        // the image.
        Tile fromImage = new Tile(new int[256], 0x0203);
        fromImage.setTileData(image);
        assertArrayEquals(p, fromImage.getTileData());
        assertEquals(crc, fromImage.getTileCRC());

        Tile fromIntImage = new Tile(new int[256], 0x0203);
        fromIntImage.setTileData(imageWithTile(p), 320, 240);
        assertArrayEquals(p, fromIntImage.getTileData());
        assertEquals(crc, fromIntImage.getTileCRC());
    }

    @Test
    public void aTileCutFromAnImageIsClippedAtItsEdge() throws IOException
    {
        // 320 x 250 pixels: tile row 15 holds 10 rows of the image and 6 of 0.
        BufferedImage picture = new BufferedImage(320, 250, BufferedImage.TYPE_INT_ARGB);
        for (int y = 240; y < 250; y++)
        {
            for (int x = 48; x < 64; x++)
            {
                picture.setRGB(x, y, 0xFF000000 | y << 8 | x);
            }
        }
        // Tile 0x0F03 covers x 48 to 63 and y 240 to 255, so rows 250 to 255 fall outside the
        // picture.
        Tile edge = new Tile(new int[256], 0x0F03);
        edge.setTileData(picture);
        int[] cut = edge.getTileData();
        assertEquals(256, cut.length);
        for (int i = 0; i < cut.length; i++)
        {
            int y = 240 + i / 16;
            assertEquals(y < 250 ? 0xFF000000 | y << 8 | 48 + i % 16 : 0, cut[i]);
        }
        // The first pixel has y 240 (0xF0) and x 48 (0x30), giving 0xFF00F030.
        assertEquals(0xFF00F030, edge.getTileImage().getRGB(0, 0));

        // 310 x 20 pixels, each holding its own index; tile column 19 starts at x 304.
        int[] image = new int[310 * 20];
        for (int i = 0; i < image.length; i++)
        {
            image[i] = 0xFF000000 | i;
        }
        // Tile 0x0113 is row 1, column 19, covering x 304 to 319 and y 16 to 31; only x below 310
        // and y below 20 lie inside. Its first pixel is index 16*310+304 = 5264.
        Tile tile = new Tile(new int[256], 0x0113);
        tile.setTileData(image, 310, 20);
        int[] data = tile.getTileData();
        for (int i = 0; i < data.length; i++)
        {
            int x = 304 + i % 16;
            int y = 16 + i / 16;
            assertEquals(x < 310 && y < 20 ? 0xFF000000 | (y * 310 + x) : 0, data[i]);
        }
    }

    @Test
    public void writeTileAndReadTileRoundTrip() throws IOException
    {
        int[] p = pixels(2);
        Tile tile = new Tile(p, 0x0304);
        Tile empty = new Tile(pixels(3), 0x0101);
        // The cast picks the byte-array overload; a null there leaves a tile that writes no data
        // and reads back as 256 zero pixels.
        empty.setTileData((byte[]) null);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream ostr = new DataOutputStream(bytes);
        empty.writeTile(ostr);
        // The tile number and a length of 0.
        assertEquals(6, bytes.size());
        tile.writeTile(ostr);

        DataInputStream istr = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Tile readEmpty = Tile.readTile(istr);
        assertEquals(Integer.valueOf(0x0101), readEmpty.getTileNumber());
        assertArrayEquals(new int[256], readEmpty.getTileData());
        Tile read = Tile.readTile(istr);
        assertEquals(Integer.valueOf(0x0304), read.getTileNumber());
        assertArrayEquals(p, read.getTileData());
        // The read tile should match the written one's CRC and compressed bytes, not only its
        // pixels.
        assertEquals(tile.getTileCRC(), read.getTileCRC());
        assertArrayEquals(tile.getCompressedTile(), read.getCompressedTile());

        // A stream that fails on every byte shows that writeTile passes the IOException on rather
        // than swallowing it.
        DataOutputStream full = new DataOutputStream(new OutputStream()
        {
            public void write(int b) throws IOException
            {
                throw new IOException("No space left on device");
            }
        });
        try
        {
            tile.writeTile(full);
            fail("a failed write passed as written");
        }
        catch (IOException expected)
        {
        }
    }

    @Test
    public void tileCacheHoldsRepeatedTilesOnceMovesAndRemovesThem()
    {
        int[] p = pixels(4);
        int[] q = pixels(5);
        TileCache cache = new TileCache();
        Tile template = new Tile(p, 0x0000);
        // The first tile added with a given CRC is the one the cache hands back for every tile
        // number that shares it.
        cache.addTile(template);
        cache.addTile(new Tile(p.clone(), 0x0001));
        cache.addTile(new Tile(q, 0x0002));
        Integer crcP = template.getTileCRC();
        // The CRC depends on the pixels alone, as shown by the template test, so a fresh tile
        // gives the key of q's set.
        Integer crcQ = new Tile(q, 0x0002).getTileCRC();

        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1)), cache.getTileSet(crcP));
        assertSame(template, cache.getTile(Integer.valueOf(1)));

        // Tile 1's picture changes: it moves to the other picture's set.
        cache.addTile(new Tile(q.clone(), 0x0001));
        assertEquals(new HashSet<Integer>(Arrays.asList(0)), cache.getTileSet(crcP));
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 2)), cache.getTileSet(crcQ));
        assertArrayEquals(q, cache.getTile(Integer.valueOf(1)).getTileData());

        cache.removeTile(Integer.valueOf(0));
        // A set left empty by a removal is dropped, so its CRC maps to null.
        assertNull(cache.getTileSet(crcP));
        assertFalse(cache.contains(Integer.valueOf(0)));
        assertTrue(cache.contains(Integer.valueOf(2)));

        // The iterator yields tile numbers, and its remove takes each one out of the cache and out
        // of its CRC set.
        Iterator iterator = cache.iterator();
        HashSet<Object> left = new HashSet<Object>();
        while (iterator.hasNext())
        {
            left.add(iterator.next());
            iterator.remove();
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 2)), left);
        assertNull(cache.getTileSet(crcQ));
        assertFalse(cache.contains(Integer.valueOf(2)));
    }
}
