/*
 * Tests VideoFrame by encoding a picture at a chosen quality into a byte buffer and decoding it
 * with a second frame. Encoders are used in order: setQuality, then putPixels, then getEncoding.
 * Decoders take putEncoding, then getPixels. The encoder remembers what it last sent, so an
 * unchanged frame encodes to a single byte and a change in one 8 x 8 block reaches only that
 * block. Colours are compared per channel within a tolerance, since reduction and gray conversion
 * round. The tests also cover gray and coarse qualities, importing from a finer frame, preview,
 * clear, dispose and rejected input.
 */
package com.dormelio.mediastream.imageprocessing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class VideoFrameTest {
	/**
	 * Largest difference allowed in any one colour channel between expected and decoded pixels.
	 */
	private static final int TOLERANCE = 3;
	
	/**
	 * A 320x240 picture whose colour changes across and down, different in every block.
	 */
	private static int[] picture() {
		int[] pixels = new int[320*240];
		for (int i=0 ; i < pixels.length ; i++) {
			int x = i%320;
			int y = i/320;
			// Red runs from 0 to 255 across and green from 0 to 255 down, while blue is x+2y
			// modulo 256. At x 319 and y 239 blue is 797-768 = 29.
			pixels[i] = 0xFF000000 | (x*255/319) << 16 | (y*255/239) << 8 | (x+2*y)&0xFF;
		}
		return pixels;
	}
	
	/**
	 * The picture averaged over squares of scale x scale pixels.
	 */
	private static int[] reduced(int[] pixels, int scale) {
		// Output pixel i averages the square starting at row i/width*scale and column
		// i%width*scale.
		int width = 320/scale;
		int[] result = new int[width*(240/scale)];
		for (int i=0 ; i < result.length ; i++) {
			int pixel = 0;
			for (int shift=0 ; shift < 24 ; shift += 8) {
				int sum = 0;
				for (int r=0 ; r < scale ; r++) {
					for (int c=0 ; c < scale ; c++) {
						sum += pixels[(i/width*scale+r)*320 + i%width*scale+c] >> shift & 0xFF;
					}
				}
				// Adding half the count rounds the average; at scale 4 a sum of 100 gives
				// (100+8)/16 = 6. Alpha stays 0, which the comparisons ignore.
				pixel |= (sum + scale*scale/2) / (scale*scale) << shift;
			}
			result[i] = pixel;
		}
		return result;
	}
	
	/**
	 * Only the first count pixels and their three colour channels are checked, so buffers larger
	 * than the picture and any alpha are allowed.
	 */
	private static void assertClose(int[] expected, int[] actual, int count) {
		for (int i=0 ; i < count ; i++) {
			for (int shift=0 ; shift < 24 ; shift += 8) {
				int diff = (expected[i] >> shift & 0xFF) - (actual[i] >> shift & 0xFF);
				assertTrue("pixel "+i+": "+Integer.toHexString(expected[i])+" against "+
						Integer.toHexString(actual[i]), Math.abs(diff) <= TOLERANCE);
			}
		}
	}
	
	private static void assertGray(int[] pixels, int count) {
		for (int i=0 ; i < count ; i++) {
			int pixel = pixels[i];
			assertEquals(pixel >> 16 & 0xFF, pixel >> 8 & 0xFF);
			assertEquals(pixel >> 16 & 0xFF, pixel & 0xFF);
		}
	}
	
	private static int luma(int rgb) {
		// The weights sum to 256, and adding 128 before the shift rounds, so white stays 255.
		return 77*(rgb>>16&0xFF) + 150*(rgb>>8&0xFF) + 29*(rgb&0xFF) + 128 >> 8;
	}
	
	private static VideoFrame frameAt(int quality) {
		VideoFrame frame = new VideoFrame();
		frame.setQuality(quality);
		frame.putPixels(VideoFrame.FINE_RES, picture());
		return frame;
	}
	
	/**
	 * A new frame holding what the encoder sends at its quality.
	 */
	private static VideoFrame sentThrough(VideoFrame encoder) {
		// The buffer is sized for the encoder's own quality, and getEncoding returns how many
		// bytes of it were used.
		byte[] encoding = new byte[VideoFrame.getMaxEncodingLength(encoder.getQuality())];
		VideoFrame decoder = new VideoFrame();
		decoder.putEncoding(encoding, encoder.getEncoding(encoding));
		return decoder;
	}
	
	private static int[] decode(byte[] encoding, int encodingLen, VideoFrame decoder) {
		decoder.putEncoding(encoding, encodingLen);
		int[] pixels = new int[320*240];
		decoder.getPixels(pixels);
		return pixels;
	}
	
	@Test
	public void encodedFrameDecodesToThePictureAndSendsOnlyChangedBlocks() {
		int[] pixels = picture();
		VideoFrame encoder = frameAt(VideoFrame.FINE_COLOR);
		VideoFrame decoder = new VideoFrame();
		byte[] encoding = new byte[VideoFrame.getMaxEncodingLength()];
		int encodingLen = encoder.getEncoding(encoding);
		assertTrue(encodingLen <= VideoFrame.getMaxEncodingLength(VideoFrame.FINE_COLOR));
		int[] decoded = decode(encoding, encodingLen, decoder);
		assertClose(pixels, decoded, pixels.length);
		assertEquals(0xFF, decoded[1234] >>> 24);
		
		// Nothing changed: only the quality bits, padded to a byte.
		assertEquals(1, encoder.getEncoding(encoding));
		
		// A change to the block at column 5, row 3 reaches that block alone.
		int[] changed = picture();
		for (int row=24 ; row < 32 ; row++) {
			for (int col=40 ; col < 48 ; col++) {
				changed[row*320+col] = 0xFF00FF00;
			}
		}
		encoder.putPixels(VideoFrame.FINE_RES, changed);
		int[] expected = new int[320*240];
		// The expected pixels come from the encoder itself, because the decoder should reproduce
		// the encoder's view exactly, not the lossy original.
		encoder.getPixels(expected);
		encodingLen = encoder.getEncoding(encoding);
		assertTrue(encodingLen < 300);
		int[] updated = decode(encoding, encodingLen, decoder);
		assertArrayEquals(expected, updated);
		for (int i=0 ; i < updated.length ; i++) {
			// i/320/8 is the block row and i%320/8 the block column.
			boolean inBlock = i/320/8 == 3 && i%320/8 == 5;
			assertEquals(inBlock, updated[i] != decoded[i]);
		}
	}
	
	@Test
	public void discardHistorySendsTheWholeFrameAgain() {
		VideoFrame encoder = frameAt(VideoFrame.FINE_COLOR);
		byte[] encoding = new byte[VideoFrame.getMaxEncodingLength()];
		int wholeLen = encoder.getEncoding(encoding);
		assertEquals(1, encoder.getEncoding(encoding));
		// Once the history is discarded the next encoding resends everything, to the same length
		// as the first.
		encoder.discardHistory();
		assertEquals(wholeLen, encoder.getEncoding(encoding));
	}
	
	@Test
	public void fineGraysGivesGrayPixels() {
		VideoFrame decoder = sentThrough(frameAt(VideoFrame.FINE_GRAYS));
		assertEquals(VideoFrame.FINE_GRAYS, decoder.getTrueQuality());
		int[] decoded = new int[320*240];
		decoder.getPixels(decoded);
		assertGray(decoded, decoded.length);
		int[] pixels = picture();
		for (int i=0 ; i < pixels.length ; i++) {
			// The int arguments widen to doubles, so this is a comparison within TOLERANCE.
			assertEquals(luma(pixels[i]), decoded[i] & 0xFF, TOLERANCE);
		}
	}
	
	@Test
	public void fineSourceAtCoarseColorIsTheQuarterScaleAverage() {
		VideoFrame decoder = sentThrough(frameAt(VideoFrame.COARSE_COLOR));
		int[] decoded = new int[320*240];
		// getPixels reports the resolution it filled; quarter scale is 80 x 60 of the picture's
		// pixels.
		assertEquals(VideoFrame.COARSE_RES, decoder.getPixels(decoded));
		assertClose(reduced(picture(), 4), decoded, 80*60);
		// The four rows below the picture, which fill the last block row, are black.
		assertEquals(0xFF000000, decoded[80*62]);
	}
	
	@Test
	public void importPixelsReducesAFineFrame() {
		VideoFrame fine = frameAt(VideoFrame.FINE_COLOR);
		int[] pixels = new int[320*240];
		fine.getPixels(pixels);
		
		VideoFrame coarse = new VideoFrame();
		coarse.setQuality(VideoFrame.COARSE_COLOR);
		coarse.importPixels(fine, true);
		assertEquals(VideoFrame.COARSE_COLOR, coarse.getTrueQuality());
		// Eight block rows of 8 pixels make 64 rows, four more than the picture's 60.
		int[] coarsePixels = new int[80*64];
		coarse.getPixels(coarsePixels);
		assertClose(reduced(pixels, 4), coarsePixels, 80*60);
		// The last block row reaches past the fine frame's 30 rows, which give black.
		assertEquals(0xFF000000, coarsePixels[80*63]);
		
		VideoFrame medium = new VideoFrame();
		medium.setQuality(VideoFrame.MEDIUM_GRAYS);
		// Medium resolution halves each side to 160 x 120, and the gray quality turns each average
		// into its luma.
		medium.importPixels(fine, true);
		assertEquals(VideoFrame.MEDIUM_GRAYS, medium.getTrueQuality());
		int[] mediumPixels = new int[160*120];
		medium.getPixels(mediumPixels);
		assertGray(mediumPixels, mediumPixels.length);
		int[] expected = reduced(pixels, 2);
		for (int i=0 ; i < expected.length ; i++) {
			assertEquals(luma(expected[i]), mediumPixels[i] & 0xFF, TOLERANCE);
		}
	}
	
	@Test
	public void previewShowsWhatWillBeSent() {
		VideoFrame frame = new VideoFrame();
		frame.setQuality(VideoFrame.FINE_GRAYS);
		int[] pixels = picture();
		// previewPixels rewrites the given array in place with what would be sent and returns its
		// resolution.
		assertEquals(VideoFrame.FINE_RES, frame.previewPixels(VideoFrame.FINE_RES, pixels));
		assertGray(pixels, pixels.length);
		assertEquals(0xFF, pixels[5000] >>> 24);
	}
	
	@Test
	public void clearMakesTheFrameBlackAndDisposeEmptiesIt() {
		VideoFrame encoder = frameAt(VideoFrame.FINE_COLOR);
		byte[] encoding = new byte[VideoFrame.getMaxEncodingLength()];
		encoder.getEncoding(encoding);
		// After clear, the next encoding tells a fresh decoder to show an all-black frame.
		encoder.clear();
		int[] decoded = decode(encoding, encoder.getEncoding(encoding), new VideoFrame());
		for (int i=0 ; i < decoded.length ; i++) {
			assertEquals(0xFF000000, decoded[i]);
		}
		encoder.dispose();
		assertEquals(VideoFrame.INVALID_QUALITY, encoder.getTrueQuality());
		// A disposed frame encodes a blank frame at the desired quality again.
		assertTrue(encoder.getEncoding(encoding) > 1);
		// Encoding restores the true quality from the desired one set before dispose.
		assertEquals(VideoFrame.FINE_COLOR, encoder.getTrueQuality());
	}
	
	@Test
	public void invalidQualityAndEmptyEncodingAreRefused() {
		VideoFrame frame = new VideoFrame();
		try {
			frame.setQuality(6);
			fail("quality 6 accepted");
		}
		catch (IllegalArgumentException expected) {
		}
		try {
			// A length of 0 leaves no quality bits to read, so it is refused.
			frame.putEncoding(new byte[10], 0);
			fail("encoding length 0 accepted");
		}
		catch (IllegalArgumentException expected) {
		}
		try {
			// Quality bits 110, that is 6.
			frame.putEncoding(new byte[] { (byte) 0xC0 }, 1);
			fail("encoded quality 6 accepted");
		}
		catch (IllegalArgumentException expected) {
		}
	}
}
