/*
 * Exercises the static helpers of ImageUtilities: compressing tiles and the byte layout grouped by
 * channel, tile number and rectangle arithmetic, copying tiles and clipped fragments into a frame,
 * filling a frame, and the text dump that drawTile writes to a Tiles*.txt file in the system
 * temporary folder. Tile numbers hold the row in the high byte and the column in the low byte, and
 * a tile is 16 pixels square, so 0x0203 covers pixels 48 to 63 across and 32 to 47 down.
 */
package com.dormelio.mediastream.imageprocessing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

public class ImageUtilitiesTest
{

	@Test
	public void compressedTileDataDecompressesToThePixels()
	{
		int[] pixels = new int[ 256 ];
		for (int i = 0; i < pixels.length; i++)
		{
			// Alpha 0x80 and grey levels 0 to 255 give 256 distinct pixels, so a pixel moved or an
			// alpha byte lost would fail the comparison.
			pixels[ i ] = 0x80000000 | i * 0x010101;
		}
		byte[] compressed = ImageUtilities.compressTileData(pixels).getCompressedTile();
		assertArrayEquals(pixels, ImageUtilities.decompressTileData(compressed));
		// Empty compressed input gives an empty pixel array.
		assertEquals(0, ImageUtilities.decompressTileData(new byte[ 0 ]).length);

		// Noise deflates to more bytes than it holds, and still comes back whole.
		Random random = new Random(1);
		for (int i = 0; i < pixels.length; i++)
		{
			// Seed 1 makes the noise the same on every run.
			pixels[ i ] = random.nextInt();
		}
		compressed = ImageUtilities.compressTileData(pixels).getCompressedTile();
		assertArrayEquals(pixels, ImageUtilities.decompressTileData(compressed));

		// Grouped by channel: all alpha bytes, then red, green and blue.
		byte[] bytes = ImageUtilities.intsToBytes(new int[] { 0xAABBCCDD, 0x11223344 });
		assertArrayEquals(new byte[] { (byte) 0xAA, 0x11, (byte) 0xBB, 0x22, (byte) 0xCC, 0x33, (byte) 0xDD, 0x44 }, bytes);
		assertArrayEquals(new int[] { 0xAABBCCDD, 0x11223344 }, ImageUtilities.bytesToInts(bytes, bytes.length));
	}

	@Test
	public void tileNumberAndRectangleArithmetic()
	{
		// (50, 40) lies in column 50/16 = 3 and row 40/16 = 2, hence 0x0203.
		assertEquals(0x0203, ImageUtilities.getTileNumberFromPixel(new Point(50, 40)));
		assertEquals(new Point(48, 32), ImageUtilities.getPixelFloorFromTileNumber(0x0203));
		assertEquals(new Point(63, 47), ImageUtilities.getPixelCeilFromTileNumber(0x0203));
		assertEquals(new Rectangle(48, 32, 16, 16), ImageUtilities.getTileRectangle(0x0203));
		// A border of 2 grows every side: 48 - 2 = 46, 32 - 2 = 30 and 16 + 4 = 20.
		assertEquals(new Rectangle(46, 30, 20, 20), ImageUtilities.getTileRectangle(0x0203, 2));
		// 33 pixels round up to 3 tiles, and 0 pixels give 0 tiles.
		assertEquals(new Dimension(3, 0), ImageUtilities.getTiledDimension(33, 0));
		assertEquals(new Dimension(32, 48), ImageUtilities.getPixelDimension(new Dimension(2, 3)));
		// Pixels 20 to 39 across touch tile columns 1 and 2, and pixels 5 to 9 down touch row 0,
		// giving x 16, width 32, height 16.
		assertEquals(new Rectangle(16, 0, 32, 16), ImageUtilities.getTiledRectangle(new Rectangle(20, 5, 20, 5)));
		// Halving (3, 0, 5, 3): the left edge 1.5 floors to 1, the right edge 8 becomes 4 for
		// width 3, and the bottom 1.5 rounds up to 2.
		assertEquals(new Rectangle(1, 0, 3, 2), ImageUtilities.getScaledRect(new Rectangle(3, 0, 5, 3), 0.5, 0.5));
		// 40/16 and 31/16 floor to 2 and 1.
		assertEquals(2, ImageUtilities.getHorizontalTileNumber(40));
		assertEquals(1, ImageUtilities.getVerticalTileNumber(31));
	}

	@Test
	public void insertTilePutsTheTileAtItsPlace()
	{
		int[] tile = new int[ 256 ];
		for (int i = 0; i < tile.length; i++)
		{
			tile[ i ] = i + 1;
		}
		// A frame 10 tiles wide and 8 tall has rows of 160 pixels.
		int[] frame = new int[ 10 * 8 * 256 ];
		ImageUtilities.insertTile(tile, 0x0203, 10, 8, frame);
		// The tile's first row lands at (48, 32), its second starts with the 17th tile pixel, and
		// x 64 is already past the tile.
		assertEquals(1, frame[ 48 + 32 * 160 ]);
		assertEquals(17, frame[ 48 + 33 * 160 ]);
		assertEquals(256, frame[ 63 + 47 * 160 ]);
		assertEquals(0, frame[ 64 + 32 * 160 ]);
	}

	@Test
	public void insertPixelsClipsAtTheTargetEdges()
	{
		int[] fragment = new int[ 16 ];
		for (int i = 0; i < fragment.length; i++)
		{
			fragment[ i ] = i + 1;
		}
		// A 4x4 fragment at (6, 1) of an 8x3 target keeps 2 columns and 2 rows.
		int[] target = new int[ 8 * 3 ];
		// Fragment pixel (0, 0) goes to target index 1 * 8 + 6 = 14 and its second row starts at
		// 22; columns past 7 and rows past 2 are dropped.
		ImageUtilities.insertPixels(fragment, 4, 4, 6, 1, target, 8, 3);
		int[] expected = new int[ 8 * 3 ];
		expected[ 14 ] = 1;
		expected[ 15 ] = 2;
		expected[ 22 ] = 5;
		expected[ 23 ] = 6;
		assertArrayEquals(expected, target);
	}

	@Test
	public void fillFrameFillsWithTheOpaqueColor()
	{
		// The extra pixel past 4 * 3 stays 0, so the fill stops at width times height, and the
		// colour's zero alpha becomes 0xFF.
		int[] pixels = new int[ 4 * 3 + 1 ];
		ImageUtilities.fillFrame(pixels, 4, 3, new Color(0x12, 0x34, 0x56, 0));
		for (int i = 0; i < 12; i++)
		{
			assertEquals(0xFF123456, pixels[ i ]);
		}
		assertEquals(0, pixels[ 12 ]);
	}

	/**
	 * Comparing this set before and after drawTile finds the file it wrote.
	 */
	private static Set<File> tileFiles()
	{
		File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles();
		Set<File> tileFiles = new HashSet<File>();
		for (File file : files)
		{
			if (file.getName().startsWith("Tiles") && file.getName().endsWith(".txt"))
			{
				tileFiles.add(file);
			}
		}
		return tileFiles;
	}

	private static BufferedImage solidTile(int rgb)
	{
		BufferedImage tile = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 16; y++)
		{
			for (int x = 0; x < 16; x++)
			{
				tile.setRGB(x, y, rgb);
			}
		}
		return tile;
	}

	@Test
	public void drawTileWritesLightAndDarkRowsToItsTextFile() throws IOException
	{
		Set<File> before = tileFiles();
		ImageUtilities.drawTile(solidTile(0xFFFFFFFF), new Dimension(320, 240), (short) 0x0203);
		ImageUtilities.drawTile(solidTile(0xFF000000), new Dimension(320, 240), (short) 0x0001);
		Set<File> written = tileFiles();
		written.removeAll(before);
		// Both calls add to one file, so only one new file appears.
		assertEquals(1, written.size());

		List<String> lines = Files.readAllLines(written.iterator().next().toPath(), StandardCharsets.UTF_8);
		// Each header line gives the tile number in hex without leading zeros and the tile's
		// top-left pixel: 0x0001 is column 1, row 0, so 16, 0.
		int dark = lines.indexOf("ImageUtilities.drawTile: 1, loc: 16, 0");
		assertEquals("ImageUtilities.drawTile: 203, loc: 48, 32", lines.get(0));
		// Each row draws the tile's pixels from column 1 and marks the tile's column from 19.
		char[] light = new char[ 16 ];
		Arrays.fill(light, ' ');
		// A white tile gives 16 blanks and a black one a blank then 15 M, while the mark at 19
		// plus the tile's column is M in both.
		assertEquals(new String(light), lines.get(1).substring(0, 16));
		assertEquals('M', lines.get(1).charAt(19 + 3));
		assertEquals(" MMMMMMMMMMMMMMM", lines.get(dark + 1).substring(0, 16));
		assertEquals('M', lines.get(dark + 1).charAt(19 + 1));

		// An image taller than wide has rows for its tile rows and a column for each tile column.
		ImageUtilities.drawTile(solidTile(0xFFFFFFFF), new Dimension(160, 320), (short) 0x0102);
		lines = Files.readAllLines(written.iterator().next().toPath(), StandardCharsets.UTF_8);
		int tall = lines.indexOf("ImageUtilities.drawTile: 102, loc: 32, 16");
		// 160x320 is 10 tiles across and 20 down, so 20 rows follow this header and end the file,
		// each marking column 2 of 10.
		assertEquals(lines.size(), tall + 1 + 20);
		assertEquals("..M.......", lines.get(tall + 1).substring(19));
	}
}
