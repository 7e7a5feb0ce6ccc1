package com.dormelio.mediastream.imageprocessing;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One 8x8 block of a VideoFrame. A grays block holds one luma plane, a colour block a luma and two
 * chroma planes (YCbCr); each plane is the 64 bytes of a CoeffsBuf, its samples in row order. The
 * planes last sent are kept, shared, as history, so an unchanged block is not sent again.
 */
public class VideoBlock {
	private static final int ALPHA = 0xFF000000;
	private static final int AVERAGE_FILTER = 2;
	private static final int BLOCK_DIM = 8;
	private static final int BYTE_MASK = 0xFF;
	/**
	 * An encoding is a 1 bit, so it never starts with the zero prefix of an unchanged run, then
	 * the samples of each plane, 8 bits each: 513 bits in grays, 1537 in colour.
	 */
	private static final int CODE_PFX = 1;
	private static final int CODE_PFX_SIZE = 1;
	private static final int COLOR_PLANES = 3;
	private static final int FIDELITY_MASK = 1;
	private static final int GRAYS_PLANES = 1;
	private static final int GREEN_SHIFT = 8;
	private static final int NEUTRAL_CHROMA = 128;
	private static final int RED_SHIFT = 16;
	private static final int SAMPLE_SIZE = 8;
	
	private static final ArrayList<VideoBlock> freeBlocks = new ArrayList<VideoBlock>();
	
	/**
	 * 0 until a quality is set, then 1 for grays or 3 for colour.
	 */
	private int planeCnt = 0;
	private CoeffsBuf[] planes = new CoeffsBuf[COLOR_PLANES];
	private CoeffsBuf[] sentPlanes = new CoeffsBuf[COLOR_PLANES];
	
	private VideoBlock() {
	}
	
	private static int clamp(int value) {
		return Math.max(0, Math.min(BYTE_MASK, value));
	}
	
	/**
	 * Makes the block black.
	 */
	public void clear() {
		for (int plane=0 ; plane < planeCnt ; plane++) {
			fillPlane(plane);
		}
	}
	
	/**
	 * Forgets what was last sent, so the next getEncoding sends the block whole.
	 */
	public void discardHistory() {
		for (int plane=0 ; plane < sentPlanes.length ; plane++) {
			if (sentPlanes[plane] != null) {
				sentPlanes[plane].release();
				sentPlanes[plane] = null;
			}
		}
	}
	
	private void fillPlane(int plane) {
		planes[plane] = planes[plane].unshare();
		Arrays.fill(planes[plane].buffer, (byte)(plane == 0 ? 0 : NEUTRAL_CHROMA));
	}
	
	/**
	 * Releases the block's buffers and puts it back in the free pool.
	 */
	public static void freeVideoBlock(VideoBlock block) {
		block.setPlaneCnt(0);
		synchronized (freeBlocks) {
			freeBlocks.add(block);
		}
	}
	
	/**
	 * Reads bitLen bits at bitOff, most significant bit first; bits past the end of buf read as 0.
	 */
	public static int getBitField(byte[] buf, int bitOff, int bitLen) {
		int value = 0;
		for (int bitIdx=bitOff ; bitIdx < bitOff+bitLen ; bitIdx++) {
			int bit = 0;
			if (bitIdx>>3 < buf.length) {
				bit = buf[bitIdx>>3] >> 7-(bitIdx&7) & 1;
			}
			value = value<<1 | bit;
		}
		return value;
	}
	
	/**
	 * Writes the block at bitOff and returns its length in bits, or 0 when the block holds what
	 * its last encoding sent.
	 */
	public int getEncoding(byte[] buf, int bitOff) {
		if (isUnchanged()) {
			return 0;
		}
		int encodingOff = bitOff;
		putBitField(buf, encodingOff, CODE_PFX_SIZE, CODE_PFX);
		encodingOff += CODE_PFX_SIZE;
		for (int plane=0 ; plane < planeCnt ; plane++) {
			byte[] samples = planes[plane].buffer;
			for (int sampleIdx=0 ; sampleIdx < samples.length ; sampleIdx++) {
				putBitField(buf, encodingOff, SAMPLE_SIZE, samples[sampleIdx] & BYTE_MASK);
				encodingOff += SAMPLE_SIZE;
			}
			if (sentPlanes[plane] != null) {
				sentPlanes[plane].release();
			}
			// The sent plane is shared, and a later change unshares it before writing.
			sentPlanes[plane] = planes[plane].share();
		}
		return encodingOff - bitOff;
	}
	
	/**
	 * Writes the block's 8x8 pixels, opaque, at (xOff, yOff) of a buffer whose rows are width
	 * long.
	 */
	public void getPixels(int[] pixelBuf, int xOff, int yOff, int width) {
		int sampleIdx = 0;
		for (int row=0 ; row < BLOCK_DIM ; row++) {
			int pixelIdx = (yOff+row)*width + xOff;
			for (int col=0 ; col < BLOCK_DIM ; col++) {
				int luma = planes[0].buffer[sampleIdx] & BYTE_MASK;
				int red = luma;
				int green = luma;
				int blue = luma;
				if (planeCnt == COLOR_PLANES) {
					int cb = (planes[1].buffer[sampleIdx] & BYTE_MASK) - NEUTRAL_CHROMA;
					int cr = (planes[2].buffer[sampleIdx] & BYTE_MASK) - NEUTRAL_CHROMA;
					red = clamp(luma + (359*cr + 128 >> 8));
					green = clamp(luma - (88*cb + 183*cr + 128 >> 8));
					blue = clamp(luma + (454*cb + 128 >> 8));
				}
				pixelBuf[pixelIdx++] = ALPHA | red << RED_SHIFT | green << GREEN_SHIFT | blue;
				sampleIdx++;
			}
		}
	}
	
	public static VideoBlock getVideoBlock() {
		synchronized (freeBlocks) {
			if (!freeBlocks.isEmpty()) {
				return freeBlocks.remove(freeBlocks.size()-1);
			}
		}
		return new VideoBlock();
	}
	
	/**
	 * Takes the source block's pixels at this block's fidelity; replace false averages them with
	 * what this block holds.
	 */
	public void importPixels(VideoBlock source, boolean replace) {
		int[] pixels = new int[BLOCK_DIM*BLOCK_DIM];
		source.getPixels(pixels, 0, 0, BLOCK_DIM);
		putPixels(pixels, 0, 0, BLOCK_DIM, replace ? 0 : AVERAGE_FILTER);
	}
	
	/**
	 * blocks holds reduction*reduction source blocks in row order; each is shrunk by averaging
	 * into its part of this block, and a null one gives black there.
	 */
	private void importPixelsReducing(VideoBlock[] blocks, int reduction, boolean replace) {
		int sourceWidth = BLOCK_DIM*reduction;
		int[] sourcePixels = new int[sourceWidth*sourceWidth];
		for (int blockIdx=0 ; blockIdx < reduction*reduction ; blockIdx++) {
			if (blocks[blockIdx] != null) {
				blocks[blockIdx].getPixels(
						sourcePixels,
						blockIdx%reduction*BLOCK_DIM,
						blockIdx/reduction*BLOCK_DIM,
						sourceWidth);
			}
		}
		int area = reduction*reduction;
		int[] pixels = new int[BLOCK_DIM*BLOCK_DIM];
		for (int row=0 ; row < BLOCK_DIM ; row++) {
			for (int col=0 ; col < BLOCK_DIM ; col++) {
				int blueSum = 0;
				int greenSum = 0;
				int redSum = 0;
				int sourceRowOff = row*reduction*sourceWidth + col*reduction;
				for (int r=0 ; r < reduction ; r++) {
					for (int c=0 ; c < reduction ; c++) {
						int rgb = sourcePixels[sourceRowOff+c];
						blueSum += rgb & BYTE_MASK;
						greenSum += rgb >> GREEN_SHIFT & BYTE_MASK;
						redSum += rgb >> RED_SHIFT & BYTE_MASK;
					}
					sourceRowOff += sourceWidth;
				}
				pixels[row*BLOCK_DIM+col] = 
					(redSum + area/2) / area << RED_SHIFT | 
					(greenSum + area/2) / area << GREEN_SHIFT | 
					(blueSum + area/2) / area;
			}
		}
		putPixels(pixels, 0, 0, BLOCK_DIM, replace ? 0 : AVERAGE_FILTER);
	}
	
	public void importPixelsReducing16To1(VideoBlock[] blocks, boolean replace) {
		importPixelsReducing(blocks, 4, replace);
	}
	
	public void importPixelsReducing4To1(VideoBlock[] blocks, boolean replace) {
		importPixelsReducing(blocks, 2, replace);
	}
	
	private boolean isUnchanged() {
		for (int plane=0 ; plane < planeCnt ; plane++) {
			if (sentPlanes[plane] == null || sentPlanes[plane] != planes[plane] && 
					!Arrays.equals(sentPlanes[plane].buffer, planes[plane].buffer)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * VideoBlock keeps no statistics, so there is nothing to log.
	 */
	public static void logStatistics() {
	}
	
	/**
	 * As putPixels at the given fidelity (0 grays, 1 colour), then writes the block's pixels back
	 * in place, so pixelBuf shows what will be sent.
	 */
	public void previewPixels(int[] pixelBuf, int xOff, int yOff, int width, int fidelity, 
			int filterType) {
		setQuality(fidelity);
		putPixels(pixelBuf, xOff, yOff, width, filterType);
		getPixels(pixelBuf, xOff, yOff, width);
	}
	
	/**
	 * Writes the low bitLen bits of value at bitOff, most significant bit first, and changes no
	 * other bit of buf.
	 */
	public static void putBitField(byte[] buf, int bitOff, int bitLen, int value) {
		for (int bitIdx=bitOff ; bitIdx < bitOff+bitLen ; bitIdx++) {
			int mask = 0x80 >> (bitIdx&7);
			if ((value >> bitOff+bitLen-1-bitIdx & 1) != 0) {
				buf[bitIdx>>3] |= mask;
			}
			else {
				buf[bitIdx>>3] &= ~mask;
			}
		}
	}
	
	/**
	 * Reads one encoding made by getEncoding at this block's quality and returns the bits read.
	 */
	public int putEncoding(byte[] buf, int bitOff) {
		int encodingOff = bitOff + CODE_PFX_SIZE;
		for (int plane=0 ; plane < planeCnt ; plane++) {
			planes[plane] = planes[plane].unshare();
			byte[] samples = planes[plane].buffer;
			for (int sampleIdx=0 ; sampleIdx < samples.length ; sampleIdx++) {
				samples[sampleIdx] = (byte) getBitField(buf, encodingOff, SAMPLE_SIZE);
				encodingOff += SAMPLE_SIZE;
			}
		}
		return encodingOff - bitOff;
	}
	
	/**
	 * Takes the 8x8 RGB pixels at (xOff, yOff) of a buffer whose rows are width long; filter type
	 * 2 averages them with what the block holds, 0 takes them as they are.
	 */
	public void putPixels(int[] pixelBuf, int xOff, int yOff, int width, int filterType) {
		for (int plane=0 ; plane < planeCnt ; plane++) {
			planes[plane] = planes[plane].unshare();
		}
		int sampleIdx = 0;
		for (int row=0 ; row < BLOCK_DIM ; row++) {
			int pixelIdx = (yOff+row)*width + xOff;
			for (int col=0 ; col < BLOCK_DIM ; col++) {
				int rgb = pixelBuf[pixelIdx++];
				int red = rgb >> RED_SHIFT & BYTE_MASK;
				int green = rgb >> GREEN_SHIFT & BYTE_MASK;
				int blue = rgb & BYTE_MASK;
				putSample(0, sampleIdx, 77*red + 150*green + 29*blue + 128 >> 8, filterType);
				if (planeCnt == COLOR_PLANES) {
					putSample(1, sampleIdx, 
							(-43*red - 85*green + 128*blue + 128 >> 8) + NEUTRAL_CHROMA, 
							filterType);
					putSample(2, sampleIdx, 
							(128*red - 107*green - 21*blue + 128 >> 8) + NEUTRAL_CHROMA, 
							filterType);
				}
				sampleIdx++;
			}
		}
	}
	
	private void putSample(int plane, int sampleIdx, int value, int filterType) {
		byte[] samples = planes[plane].buffer;
		if (filterType == AVERAGE_FILTER) {
			value = value + (samples[sampleIdx] & BYTE_MASK) + 1 >> 1;
		}
		samples[sampleIdx] = (byte) clamp(value);
	}
	
	/**
	 * Converts what the block holds to the fidelity in bit 0 of quality: colour to grays drops
	 * the chroma, grays to colour adds neutral chroma.
	 */
	public void setQuality(int quality) {
		setPlaneCnt((quality & FIDELITY_MASK) == 0 ? GRAYS_PLANES : COLOR_PLANES);
	}
	
	/**
	 * Keeps the luma of a block that has one, gives back the planes past newPlaneCnt and adds
	 * black ones up to it; 0 gives back every plane.
	 */
	private void setPlaneCnt(int newPlaneCnt) {
		if (newPlaneCnt == planeCnt) {
			return;
		}
		// History of another fidelity can't be compared, so the next encoding sends the block
		// whole.
		discardHistory();
		for (int plane=0 ; plane < planes.length ; plane++) {
			if (plane >= newPlaneCnt && planes[plane] != null) {
				planes[plane].release();
				planes[plane] = null;
			}
			else if (plane < newPlaneCnt && planes[plane] == null) {
				planes[plane] = CoeffsBuf.get();
				fillPlane(plane);
			}
		}
		planeCnt = newPlaneCnt;
	}
}
