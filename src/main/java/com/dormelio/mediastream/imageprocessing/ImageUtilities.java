package com.dormelio.mediastream.imageprocessing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class ImageUtilities
{

	/**
	 * The characters available for drawing images on text output.
	 */
	private static final char[] COLOR_CHAR = { 'M', 'N', 'O', 'p', '8', '7',
			'6', '5', '4', '3', '2', '1', '-', ',', '.', ' ' };

	public final static boolean COMPRESSED_DATA = true;

	/**
	 * Repaint types.
	 */
	public final static byte TILE_REPAINT = 0;
	public final static byte FRAME_REPAINT = 1;

	/**
	 * Enables the use of the reduction in redundant information in the pixel
	 * data. Basically the colors are compressed by grouping the Alpha bytes,
	 * red bytes, green bytes and the blue bytes together because there could be
	 * less variants. The compression routine has a much better chance of
	 * reducing the size of the data this way because the distribution of the
	 * reds is limitted. The decompress then has to unapck the bytes in the
	 * appropriate order.
	 */
	public final static boolean COLOR_GROUP_PIXEL_BYTES = true;

	public final static int TILE_WIDTH = 16;
	public final static int TILE_WIDTH_SHIFT = 4;
	public final static int TILE_HEIGHT = 16;
	public final static int TILE_HEIGHT_SHIFT = 4;
	public final static int TILE_X_MASK = 0x000000ff;
	public final static int TILE_Y_MASK = 0x000000ff;

	// compression and decompression work fields, shared under their own locks
	private static final Inflater decompresser = new Inflater();
	private static final Deflater deflater = new Deflater();

	// for writing tiles to a text file
	private static PrintStream out = null;
	private static Thread shutdownHook;
	private Vector updateListeners = new Vector();
	/**
	 * Constructing a Frame throws HeadlessException in a headless environment, so loading this
	 * class needs a display.
	 */
	private static Component dummyFrame = new Frame();
	
	static
	{
		dummyFrame.addNotify();
	}

	/**
	 * Compress tile data using Java.util.zip.
	 * 
	 * @param image
	 *            The tile image.
	 * @return CompressedTile
	 */
	public static CompressedTile compressTileData(final Image image)
	{
		int width = image.getWidth(null);

		int height = image.getHeight(null);

		int[] pixels = new int[width * height];

		PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);

		try
		{
			pg.grabPixels();
		}
		catch (InterruptedException ie)
		{
			// If the grab is interrupted, the result compresses zero bytes instead of throwing; the
			// interrupt is kept for the caller.
			Thread.currentThread().interrupt();
			return compressTileData(new byte[ 0 ]);
		}

		return compressTileData(intsToBytes(pixels));
	}

	/**
	 * Compress tile data using Java.util.zip.
	 * 
	 * @param tileData
	 * @return CompressedTile
	 */
	public static CompressedTile compressTileData(final int[] tileData)
	{
		return compressTileData(intsToBytes(tileData));
	}

	/**
	 * Compress tile data using Java.util.zip.
	 * 
	 * @param tileData
	 * @return CompressedTile
	 */
	public static CompressedTile compressTileData(byte[] tileData)
	{
		byte[] output;
		int size = 0;

		// The output buffer starts the same size as the input and grows while deflate has more to
		// write, as it has for pixels that do not compress.
		output = new byte[ tileData.length ];

		// Compress the bytes
		// The deflater is shared, so setInput, finish, deflate and reset must run as one unit.
		// Calling reset makes it ready for the next tile.
		synchronized (deflater)
		{
			deflater.setInput(tileData);

			// finish() is called before deflate so the whole stream, trailer included, comes out
			// of the calls below.
			deflater.finish();
			size = deflater.deflate(output);
			while (!deflater.finished())
			{
				output = Arrays.copyOf(output, output.length + 64);
				size += deflater.deflate(output, size, output.length - size);
			}
			deflater.reset();

		}

		// get the actual number of bytes used in the output.
		byte[] compressedTile = new byte[ size ];
		// Trim the array to the byte count that deflate returned.
		System.arraycopy(output, 0, compressedTile, 0, size);

		return new CompressedTile(compressedTile);
	}

	/**
	 * Uncompress tile data using java.util.zip.
	 * 
	 * @param compressed
	 *            The compressed byte array.
	 * @return uncompressed tile prepared for MemoryImageProcessor.
	 */
	public static int[] decompressTileData(byte[] compressed)
	{
		if (compressed.length > 0)
		{
			int length = 0;
			// 1024 bytes is one tile: 16 x 16 pixels x 4 bytes. Inflated output beyond that is not
			// read.
			byte[] result = new byte[ 1024 ];

			synchronized (decompresser)
			{
				decompresser.setInput(compressed);

				try
				{
					length = decompresser.inflate(result);
				}
				catch (Exception e)
				{
					// If inflate throws, length stays 0 and an empty pixel array is returned.
					System.err.println("ImageUtilities.decompressTileData: " + e.getMessage());
				}

				// Reset so the shared inflater starts a new stream on the next call.
				decompresser.reset();
			}

			return bytesToInts(result, length);
		}

		return new int[ 0 ];
	}

	/**
	 * Expand a byte array of color grouped pixel bytes into an array of ints.
	 * 
	 * @param bytes
	 *            The alpha, red, green and blue bytes, each group together.
	 * @param length
	 *            The number of bytes to use.
	 * @return The pixel array, formated: Alpha, Red, Green, Blue.
	 */
	public static int[] bytesToInts(byte[] bytes, int length)
	{
		// Leftover bytes when length is not a multiple of 4 are ignored.
		int[] ints = new int[ length / 4 ];
		int pixelIndex = 0;

		int pixelCount = length / 4;

		int alphaByte = 0; // zero is a constant used for clearity.
		// The planes are contiguous. For 256 pixels, alpha is at 0, red at 256, green at 512 and
		// blue at 768.
		int redByte = alphaByte + pixelCount;
		int greenByte = redByte + pixelCount;
		int blueByte = greenByte + pixelCount;

		for (int byteCounter = 0; byteCounter < pixelCount; byteCounter++)
		{
			int alpha = bytes[ alphaByte++ ];
			alpha = alpha << 24;
			// Bytes are signed, so each value sign-extends. The mask keeps only its own 8 bits,
			// e.g. a blue byte of -1 becomes 0xff, not 0xffffffff.
			alpha = alpha & 0xff000000;
			int red = bytes[ redByte++ ];
			red = red << 16;
			red = red & 0x00ff0000;
			int green = bytes[ greenByte++ ];
			green = green << 8;
			green = green & 0x0000ff00;
			int blue = bytes[ blueByte++ ];
			blue = blue & 0x000000ff;

			ints[ pixelIndex++ ] = alpha | red | green | blue;
		}

		return ints;
	}

	/**
	 * Convert an array of ints used for pixel data into a color grouped byte
	 * array.
	 * 
	 * @param ints
	 *            An array of ints, typically fotmated: Alpha, Red. Green, Blue.
	 * @return The byte array.
	 */
	public static byte[] intsToBytes(int[] ints)
	{
		// The layout must match bytesToInts: all alpha bytes first, then red, then green, then
		// blue, each plane ints.length long.
		byte[] bytes = new byte[ ints.length * 4 ];

		int alphaByte = 0;
		int redByte = alphaByte + ints.length;
		int greenByte = redByte + ints.length;
		int blueByte = greenByte + ints.length;

		for (int i = 0; i < ints.length; i++)
		{
			bytes[ alphaByte++ ] = (byte) ((ints[ i ] >> 24) & 0xff);
			bytes[ redByte++ ] = (byte) ((ints[ i ] >> 16) & 0xff);
			bytes[ greenByte++ ] = (byte) ((ints[ i ] >> 8) & 0xff);
			bytes[ blueByte++ ] = (byte) (ints[ i ] & 0xff);
		}

		return bytes;
	}

	/**
	 * Uses the provided tile data to generate an image for the indicated tile.
	 * 
	 * @return The tile image created from the provided tileData.
	 */
	public static Image getImageForTile(byte[] compressed)
	{
		return getImageForTile(decompressTileData(compressed));
	}

	/**
	 * Uses the provided tile data to generate an image for the indicated tile.
	 * 
	 * @return The tile image created from the provided tileData.
	 */
	public static Image getImageForTile(int[] tileData)
	{
		// Expects at least 256 ARGB ints in row-major order with a row stride of 16.
		MemoryImageSource source = new MemoryImageSource(ImageUtilities.TILE_WIDTH, ImageUtilities.TILE_HEIGHT,
				tileData, 0, ImageUtilities.TILE_WIDTH);
		return Toolkit.getDefaultToolkit().createImage(source);
	}

	/**
	 * Determine the pixel dimensions for the given tile dimension.
	 * 
	 * @param tileDim
	 *            The dimension in tiles.
	 * @return The dimension in pixels.
	 */
	public static Dimension getPixelDimension(Dimension tileDim)
	{
		return new Dimension(tileDim.width * TILE_WIDTH, tileDim.height * TILE_HEIGHT);
	}

	/**
	 * Return a tile number for the given pixel location.
	 * 
	 * @param pixel
	 *            The pixel location.
	 * @return A tile number.
	 */
	public static int getTileNumberFromPixel(Point pixel)
	{
		return getTileNumberFromPixel(pixel.x, pixel.y);
	}

	/**
	 * Return a tile number for the given pixel location.
	 * 
	 * @param x
	 *            The pixel x location.
	 * @param y
	 *            The pixel y location.
	 * @return A tile number.
	 */
	public static int getTileNumberFromPixel(int x, int y)
	{
		// The shifts divide by 16. For example, pixel (50, 40) lies in tile (3, 2), which is tile
		// number 0x0203.
		return getTileNumber(x >> TILE_WIDTH_SHIFT, y >> TILE_HEIGHT_SHIFT);
	}

	/**
	 * Get a tile number for a tile x,y location.
	 * 
	 * @param x
	 * @param y
	 * @return The tile number.
	 */
	public static int getTileNumber(int x, int y)
	{
		// The tile y goes in bits 8 to 15 and the tile x in bits 0 to 7. The masks make tile
		// coordinates above 255, or negative ones, wrap.
		return (y & TILE_Y_MASK) << 8 | (x & TILE_X_MASK);
	}

	/**
	 * Return the bounding rectangle for the pixels contributing to a tile.
	 * 
	 * @param tileNumber
	 *            The tile number.
	 * @param scanSize
	 *            The additional number of pixles to grow the tile bounds.
	 * @return A Rectangle.
	 */
	public static Rectangle getTileRectangle(int tileNumber, int scanSize)
	{
		Rectangle rect = getTileRectangle(tileNumber);
		// grow() widens the rectangle by scanSize on each side, so each dimension grows by 2 *
		// scanSize.
		rect.grow(scanSize, scanSize);
		return rect;
	}

	/**
	 * Return the bounding rectangle for the pixels contributing to a tile.
	 * 
	 * @param tileNumber
	 *            A tile number.
	 * @return A Rectangle.
	 */
	public static Rectangle getTileRectangle(int tileNumber)
	{
		Point floor = getPixelFloorFromTileNumber(tileNumber);
		Point ceil = getPixelCeilFromTileNumber(tileNumber);
		return new Rectangle(floor.x, floor.y, ceil.x - floor.x + 1, ceil.y - floor.y + 1);
	}

	/**
	 * Get the tiled whole tile canvas size. This is the minimun whole number of
	 * tiles required to cover the provided pixel dimension area.
	 * 
	 * @param wide
	 *            The pixel width.
	 * @param high
	 *            The pixel height.
	 * @return The minimun whole numbe of tiles required to over the pixel area.
	 */
	public static Dimension getTiledDimension(int wide, int high)
	{
		// Round up to whole tiles, e.g. 33 pixels give 3 tiles and 0 pixels give 0.
		final int wideDim = ((wide + TILE_WIDTH - 1) / TILE_WIDTH);
		final int highDim = ((high + TILE_HEIGHT - 1) / TILE_HEIGHT);

		return new Dimension(wideDim, highDim);
	}

	/**
	 * Get the tiled whole tile canvas size. This is the minimun whole number of
	 * tiles required to cover the provided pixel dimension area.
	 * 
	 * @param pixelRect
	 *            The pixel dimension.
	 * @return The minimun whole numbe of tiles required to over the pixel area.
	 */
	public static Dimension getTiledDimension(Dimension pixelRect)
	{
		return getTiledDimension(pixelRect.width, pixelRect.height);
	}

	/**
	 * Compute a Rectangle aligned to the tile grid that covers the provided
	 * pixel area.
	 * 
	 * @param pixelRect
	 *            The pixel area.
	 * @return A new tile aligned Rectangle.
	 */
	public static Rectangle getTiledRectangle(Rectangle pixelRect)
	{
		Rectangle tileRect = new Rectangle();
		tileRect.x = (pixelRect.x / TILE_WIDTH) * TILE_WIDTH;
		tileRect.y = (pixelRect.y / TILE_HEIGHT) * TILE_HEIGHT;
		tileRect.width = ((((pixelRect.x + pixelRect.width) - tileRect.x)
				+ TILE_WIDTH - 1) / TILE_WIDTH) * TILE_WIDTH;
		tileRect.height = ((((pixelRect.y + pixelRect.height) - tileRect.y)
				+ TILE_HEIGHT - 1) / TILE_HEIGHT) * TILE_HEIGHT;

		return tileRect;
	}

	/**
	 * Resize a Rectangle by a provided x and y scale.
	 * 
	 * @param rect
	 *            The Rectangle to be adjusted.
	 * @param scaleX
	 *            The x scale.
	 * @param scaleY
	 *            The y scale.
	 * @return A new scaled Rectangle.
	 */
	public static Rectangle getScaledRect(Rectangle rect, double scaleX,
			double scaleY)
	{
		Rectangle scaledRect = new Rectangle();
		// The origin is floored and the far edge ceiled, so partly covered pixels are included.
		// For example, x=3, width=5 at scale 0.5 gives x=1, width=3.
		scaledRect.x = (int) Math.floor(rect.getX() * scaleX);
		scaledRect.y = (int) Math.floor(rect.getY() * scaleY);

		double dWidthRight = (rect.x + rect.width) * scaleX;
		double dHeightRight = (rect.y + rect.height) * scaleY;

		scaledRect.width = (int) Math.ceil(dWidthRight - scaledRect.x);
		scaledRect.height = (int) Math.ceil(dHeightRight - scaledRect.y);

		return scaledRect;
	}

	/**
	 * Return the upper left hand corner pixel corrdinate for a given tile
	 * number.
	 * 
	 * @param tileNumber
	 *            A unique number that identifys ther tile relative to the other
	 *            tiles withing the limmits of the maximun image size allowed by
	 *            the system.
	 * @return The pixel corrdinates of the top, left hand corner.
	 */
	public static Point getPixelFloorFromTileNumber(int tileNumber)
	{
		int tileX = tileNumber & TILE_X_MASK;
		// The tile y sits in bits 8 to 15, so shifting right by 4 gives y * 16, the pixel row. For
		// example, 0x0203 gives (48, 32).
		int tileY = (tileNumber & 0x0ff00) >> 4;
		return new Point(tileX << TILE_WIDTH_SHIFT, tileY);
	}

	/**
	 * Return the lower right hand corner pixel corrdinate for a given tile
	 * number.
	 * 
	 * @param tileNumber
	 *            A unique number that identifys ther tile relative to the other
	 *            tiles withing the limmits of the maximun image size allowed by
	 *            the system.
	 * @return The pixel corrdinates of the bottom, right hand corner.
	 */
	public static Point getPixelCeilFromTileNumber(int tileNumber)
	{
		Point floor = getPixelFloorFromTileNumber(tileNumber);
		return new Point(floor.x + TILE_WIDTH - 1, floor.y + TILE_HEIGHT - 1);
	}

	/**
	 * Zero base index into the tiles for determining horizontal tile
	 * numbers.
	 * 
	 * @param x
	 *            The pixel x location.
	 * @return The horizontal tile index.
	 */
	public static int getHorizontalTileNumber(int x)
	{
		return x / ImageUtilities.TILE_WIDTH;
	}

	/**
	 * Zero base index into the tiles for determining vertical tile
	 * numbers.
	 * 
	 * @param y
	 *            The pixel y location.
	 * @return The vertical tile index.
	 */
	public static int getVerticalTileNumber(int y)
	{
		return y / ImageUtilities.TILE_HEIGHT;
	}

	/**
	 * Draw the tile into text.
	 * 
	 * @param tile
	 * @param imageDim
	 * @param tileNumber
	 */
	public static void drawTile(BufferedImage tile, Dimension imageDim,
			short tileNumber)
	{
		if (out == null)
		{
			try
			{
				out = new PrintStream(new FileOutputStream(File.createTempFile("Tiles", ".txt")));
			}
			catch (FileNotFoundException ex)
			{
			}
			catch (IOException ex)
			{
			}

			// close the file. This can thow an exception
			shutdownHook = new Thread()
			{
				@Override
				public void run()
				{
					out.close();
				}
			};
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		}

		int tileWidth = imageDim.width / ImageUtilities.TILE_WIDTH; // int for
																	// clarity
																	// sake;
		int tileHeight = imageDim.height / ImageUtilities.TILE_HEIGHT; // int
																		// for
																		// clarity
																		// sake
		int tileX = tileNumber & TILE_X_MASK;
		int tileY = (tileNumber >> 8) & TILE_Y_MASK;

		char[] line = new char[ 19 + tileWidth ];

		for (int i = 0; i < line.length; i++)
		{
			line[ i ] = ' ';
		}

		out.println("ImageUtilities.drawTile: " + Integer.toHexString(tileNumber) + ", loc: "
				+ (tileX * ImageUtilities.TILE_WIDTH) + ", " + (tileY * ImageUtilities.TILE_HEIGHT));

		for (int y = 0; y < tileHeight; y++)
		{
			for (int x = 0; x < tileWidth; x++)
			{
				if (x < ImageUtilities.TILE_WIDTH && y < ImageUtilities.TILE_HEIGHT)
				{
					int color = tile.getRGB(x, y);
					int b = color & 0xff;
					color = color >> 8;
					int g = color & 0xff;
					color = color >> 8;
					int r = color & 0xff;
					color = color >> 8;
					int a = color & 0xff;
					// Brightness scaled by alpha, in 16 steps from dark to light.
					color = ((r + g + b) * a) / (3 * 255 * 16);

					line[ 1 + x ] = COLOR_CHAR[ color ];
				}

				line[ 19 + x ] = (x == tileX ? 'M' : '.');
			}

			out.println(new String(line));
		}
	}

	/**
	 * Unload a fragment of the the pixels into the provided array using the
	 * offset as the starting index in the pixel form.
	 * 
	 * @param pixelFrag
	 * @param pixelFragWidth
	 * @param pixelFragHeight
	 * @param pixelTargetX
	 * @param pixelTargetY
	 * @param pixelTarget
	 * @param pixelTargetWidth
	 * @param pixelTargetHeight
	 */
	public static void insertPixels(int[] pixelFrag, int pixelFragWidth,
			int pixelFragHeight, int pixelTargetX, int pixelTargetY,
			int[] pixelTarget, int pixelTargetWidth, int pixelTargetHeight)
	{
		int fragOffset = 0;
		// Row-major offset of the fragment's top-left corner in the target.
		int targetOffset = pixelTargetX + pixelTargetY * pixelTargetWidth;
		int horzLength = pixelFragWidth;

		// ensure the pixel fitts in the target canvas horizontaly
		if ((pixelFragWidth + pixelTargetX) > pixelTargetWidth)
		{
			// Clip the copied row length to the target's right edge. The fragment rows still
			// advance by the full pixelFragWidth.
			horzLength = pixelTargetWidth - pixelTargetX;
		}

		// copys vertical
		for (int y = pixelTargetY; y < pixelTargetHeight
				&& y < (pixelFragHeight + pixelTargetY); y++)
		{
			System.arraycopy(pixelFrag, fragOffset, pixelTarget,
					targetOffset, horzLength);
			fragOffset += pixelFragWidth;
			targetOffset += pixelTargetWidth;
		}
	}

	/**
	 * Copy the pixels of a tile into a pixel frame at the tile's location.
	 * 
	 * @param tile
	 *            The tile pixels.
	 * @param tileNumber
	 *            The tile number.
	 * @param frameWidth
	 *            The frame width in tiles.
	 * @param frameHeight
	 *            The frame height in tiles.
	 * @param pixelFrame
	 *            The target frame pixels.
	 */
	public static void insertTile(int[] tile, int tileNumber, int frameWidth,
			int frameHeight, int[] pixelFrame)
	{
		// Both the frame width and height are in tiles, so the pixel array must be exactly their
		// product x 256 long.
		if (pixelFrame.length != frameWidth * frameHeight
				* TILE_WIDTH * TILE_HEIGHT)
		{
			throw new RuntimeException("pixelFrame is not a multiple of tiles.");
		}

		int tileOffset = 0;
		Point tileLocation = getPixelFloorFromTileNumber(tileNumber);
		// The row stride is frameWidth * 16 pixels. For example, tile 0x0203 in a frame 10 tiles
		// wide starts at 48 + 32 * 160.
		int pixelFrameOffset = tileLocation.x + (tileLocation.y * frameWidth * TILE_WIDTH);

		for (int y = 0; y < TILE_HEIGHT; y++)
		{
			System.arraycopy(tile, tileOffset, pixelFrame, pixelFrameOffset,
					TILE_WIDTH);
			tileOffset += TILE_WIDTH;
			pixelFrameOffset += frameWidth * TILE_WIDTH;
		}
	}

	/**
	 * Fill a pixel array with a solid opaque color.
	 */
	public static void fillFrame(int[] pixels, int wide, int high, Color color)
	{
		int pixel = color.getRGB();
		// Force full alpha whatever alpha the Color carries.
		pixel = pixel | (0xff << 24);

		for (int x = 0; x < wide; x++)
		{
			pixels[ x ] = pixel;
		}

		// Fill the first row, then copy it into each following row. The array must hold at least
		// wide * high entries.
		int offset = wide;

		for (int y = 1; y < high; y++)
		{
			System.arraycopy(pixels, 0, pixels, offset, wide);
			offset += wide;
		}
	}
}
