package com.dormelio.mediastream.imageprocessing;

/**
 * A frame of up to 40x30 blocks of 8x8 pixels. A quality value holds the resolution above bit 0
 * (quality>>RES_SHIFT: 0 is 80x60, 1 is 160x120, 2 is 320x240) and colour in bit 0; e.g.
 * MEDIUM_COLOR (3) is resolution 1 in colour.
 */
public class VideoFrame {
	private static final int BYTE_MASK = 0xFF;
	/**
	 * Three bits hold the quality values 0 to 5.
	 */
	private static final int FRAME_QUALITY_SIZE = 3;
	private static final int GREEN_SHIFT = 8;
	public static final int INVALID_QUALITY = -1;
	private static final int MAX_AVERAGE_MILLIS = 40;
	private static final int RED_SHIFT = 16;
	private static final int UNCHANGED_PFX = 0;
	private static final int UNCHANGED_LARGE_PFX_SIZE = 6;
	private static final int UNCHANGED_LARGE_CNT_SIZE = 6;
	private static final int UNCHANGED_SMALL_PFX_SIZE = 3;
	private static final int UNCHANGED_SMALL_CNT_SIZE = 3;
	private static final int BLOCK_DIM = 8;
	public static final int COARSE_COLOR = 1;
	public static final int COARSE_GRAYS = 0;
	public static final int COARSE_RES = 0;
	private static final int FIDELITY_MASK = 1;
	public static final int FINE_COLOR = 5;
	public static final int FINE_GRAYS = 4;
	public static final int FINE_HEIGHT = 240;
	public static final int FINE_RES = 2;
	public static final int FINE_WIDTH = 320;
	private static final int COLOR = COARSE_COLOR;
	private static final int GRAYS = COARSE_GRAYS;
	public static final int MEDIUM_COLOR = 3;
	public static final int MEDIUM_GRAYS = 2;
	public static final int MEDIUM_RES = 1;
	private static final int RES_SHIFT = 1;
	/**
	 * 40 columns by 30 rows gives 1200 blocks, the size of the fine grid.
	 */
	public static final int MAX_BLOCKS_PER_FRAME = (FINE_WIDTH/BLOCK_DIM)*(FINE_HEIGHT/BLOCK_DIM);
	/**
	 * A large run code is 12 bits and holds counts up to 63; a small one is 6 bits and holds
	 * counts up to 7.
	 */
	private static final int UNCHANGED_LARGE_CODE_SIZE = UNCHANGED_PFX+UNCHANGED_LARGE_PFX_SIZE+UNCHANGED_LARGE_CNT_SIZE;
	private static final int UNCHANGED_MAX_LARGE_CNT = (1<<UNCHANGED_LARGE_CNT_SIZE)-1;
	private static final int UNCHANGED_MAX_SMALL_CNT = (1<<UNCHANGED_SMALL_CNT_SIZE)-1;
	private static final int UNCHANGED_SMALL_CODE_SIZE = UNCHANGED_PFX+UNCHANGED_SMALL_PFX_SIZE+UNCHANGED_SMALL_CNT_SIZE;
	
	private static long importedFrameCnt = 0;
	private static long sentAverageFilterCnt = 0;
	private static long sentDeltaFilterCnt = 0;
	private static long sentEncodingCnt = 0;
	private static long sentEncodingCumLen = 0;
	private static long sentBlkCnt = 0;
	private static long sentUnchangedBlkCnt = 0;
	private static long sentUnchangedBlkRunCnt = 0;
	private static long sentPixelCnt = 0;
	private static long receivedEncodingCnt = 0;
	private static long receivedEncodingCumLen = 0;
	private static long receivedBlkCnt = 0;
	private static long receivedUnchangedBlkCnt = 0;
	private static long receivedUnchangedBlkRunCnt = 0;
	private static long receivedPixelCnt = 0;
	
	private int blockCnt;
	private int blockColCnt;
	private int blockRowCnt;
	private VideoBlock[] blockStore;
	private int desiredQuality;
	/**
	 * Scratch list of up to 16 source blocks for one reduced block; the 2x2 path uses only the
	 * first 4.
	 */
	private VideoBlock[] importBlocks = new VideoBlock[16];
	private long lastFilterTime;
	private int trueQuality;
	
	public VideoFrame() {
		blockStore      = new VideoBlock[MAX_BLOCKS_PER_FRAME];
		blockCnt        = 0;
		blockColCnt     = 0;
		blockRowCnt     = 0;						
		desiredQuality  = FINE_COLOR;
		lastFilterTime  = 0;
		trueQuality     = INVALID_QUALITY;
	}
	
	/**
	 * Only blocks inside the current grid are cleared; the grid and quality stay as they are.
	 */
	public synchronized void clear() {
		for (int blockIdx=0 ; blockIdx < blockCnt ; blockIdx++) {
			blockStore[blockIdx].clear();
		}
	}
	
	/**
	 * Width and height are taken as even; the image shrinks in place to width/2 by height/2 at the
	 * front of pixelBuf.
	 */
	private void convertImageToHalfScale(int width, int height, int[] pixelBuf) {
		int resultIdx = 0;
		
		//	
		// Read the source image in tiles of 2x2 and average values to create 
		// each destination pixel.  Read from tile starting points 
		// and write to the result image sequentially.
		//	
		for (int row=0 ; row < height ; row += 2) {
			for (int col=0 ; col < width ; col += 2) {
				//	
				// Get the sum of all pixels in the 2x2 array.  Maintain the 
				// sum as three color components to avoid masking, shifting, 
				// & overflow.
				//	
				int blueSum = 0;
				int greenSum = 0;
				int redSum = 0;
				int sourceRowOff = row * width + col;
				for (int r=0 ; r < (1<<RES_SHIFT) ; r++) {
					for (int c=0 ; c < 1<<RES_SHIFT ; c++) {
						int rgb = pixelBuf[sourceRowOff+c];
						blueSum += rgb & BYTE_MASK;
						greenSum += rgb >> GREEN_SHIFT & BYTE_MASK;
						redSum += rgb >> RED_SHIFT & BYTE_MASK;
					}
					sourceRowOff += width;
				}
				
				//	
				// The result is written in place; the write position never 
				// passes the pixels still to be read.
				//	
				pixelBuf[resultIdx++] = 
					(redSum  + (1<<RES_SHIFT)>>1>>RES_SHIFT << RED_SHIFT) | 
					(greenSum+ (1<<RES_SHIFT)>>1>>RES_SHIFT << GREEN_SHIFT) | 
					(blueSum + (1<<RES_SHIFT)>>1>>RES_SHIFT);
			}
		}
	}
	
	/**
	 * Width and height are taken as multiples of 4; 320x240 becomes 80x60 at the front of
	 * pixelBuf.
	 */
	private void convertImageToQuarterScale(int width, int height, int[] pixelBuf) {
		int resultIdx = 0;
		
		//	
		// Read the source image in tiles of 4x4 and average values to create 
		// each destination pixel.  Read from tile starting points 
		// and write to the result image sequentially.
		//	
		for (int row=0 ; row < height ; row += 4) {
			for (int col=0 ; col < width ; col += 4) {
				//	
				// Get the sum of all pixels in the 4x4 array.  Maintain the 
				// sum as three color components to avoid masking, shifting, 
				// & overflow.
				//	
				int blueSum = 0;
				int greenSum = 0;
				int redSum = 0;
				int sourceRowOff = row * width + col;
				for (int r=0 ; r < 1<<RES_SHIFT<<RES_SHIFT ; r++) {
					for (int c=0 ; c < 1<<RES_SHIFT<<RES_SHIFT ; c++) {
						int rgb = pixelBuf[sourceRowOff+c];
						blueSum += (rgb & BYTE_MASK);
						greenSum += (rgb >> GREEN_SHIFT & BYTE_MASK);
						redSum += (rgb >> RED_SHIFT & BYTE_MASK);
					}
					sourceRowOff += width;
				}
				
				//	
				// The result is written in place; the write position never 
				// passes the pixels still to be read.
				//	
				pixelBuf[resultIdx++] = 
					(redSum + 8 >> 4 << RED_SHIFT) | 
					(greenSum + 8 >> 4 << GREEN_SHIFT) | 
					(blueSum + 8 >> 4);
			}
		}
	}
	
	public synchronized void discardHistory() {
		for (int blockIdx=0 ; blockIdx < blockCnt ; blockIdx++) {
			blockStore[blockIdx].discardHistory();
		}
	}
	
	/**
	 * Returns every allocated block through VideoBlock.freeVideoBlock and restores the
	 * constructor's values, so the frame can be filled again.
	 */
	public synchronized void dispose() {
		for (int blockIdx=0 ; blockIdx < blockStore.length ; blockIdx++) {
			if (blockStore[blockIdx] != null) {
				VideoBlock.freeVideoBlock(blockStore[blockIdx]);
				blockStore[blockIdx] = null;
			}
		}
		for (int i = 0; i < importBlocks.length; i++) {
			importBlocks[i] = null;
		}
		blockCnt        = 0;
		blockColCnt     = 0;
		blockRowCnt     = 0;
		desiredQuality  = FINE_COLOR;
		lastFilterTime  = 0;
		trueQuality     = INVALID_QUALITY;
	}
	
	public synchronized int getEncoding(byte[] encodingBuf) {
		// The first FRAME_QUALITY_SIZE bits of the encoding are the 
		// trueQuality as a bit field.  The remainder is composed of VideoBlock
		// encodings and unchanged block runs.  Runs of more than 7 unchanged 
		// blocks are given a 6 bit zero prefix and a 6 bit runlength; shorter
		// runs are given a 3 bit zero prefix and a 3 bit runlength.  Trailing 
		// unchanged blocks are not encoded, and the encoding is padded with 
		// zero bits to a whole byte.
		int blockIdx = -1;
		int encodingSize = 0;
		int encodingTrimmedSize = 0;
		int unchangedBlockRun = 0;
		// A frame with no blocks yet is encoded as a blank frame at the desired quality.
		if (blockCnt == 0) {
			setTrueQuality(desiredQuality);
		}
		
		//	
		// Encode everything.
		//	
		VideoBlock.putBitField(
				encodingBuf,
				encodingSize,
				FRAME_QUALITY_SIZE,
				trueQuality);
		encodingSize += FRAME_QUALITY_SIZE;
		encodingTrimmedSize = encodingSize;
		for (int row=0 ; row < blockRowCnt ; row++) {
			for (int col=0 ; col < blockColCnt ; col++) {
				int blockEncodingLen;
				int blockEncodingOff;
				blockIdx++;
				sentBlkCnt++;
				blockEncodingOff = 0;
				// The block is encoded before its pending run code is written, so its bits start
				// past the room that code will need: nothing with no run, 6 bits for a run of 1 to
				// 7, 12 bits for a longer run. These thresholds must match the ones used when the
				// run is written below.
				if (unchangedBlockRun < 1) {
					blockEncodingOff = UNCHANGED_PFX;
				}
				else if (unchangedBlockRun <= 7) {
					blockEncodingOff = UNCHANGED_SMALL_CODE_SIZE;
				}
				else {
					blockEncodingOff = UNCHANGED_LARGE_CODE_SIZE;
				}
				blockEncodingLen = blockStore[blockIdx].getEncoding(
						encodingBuf,
						encodingSize+blockEncodingOff);
				// A length of zero or less marks the block unchanged; encodingSize does not
				// advance, so whatever the block wrote at this offset is overwritten by later
				// codes.
				if (blockEncodingLen <= 0) {
					// Because block is unchanged from previous frame, do not
					// encode a filled block to save bandwidth.
					if (++unchangedBlockRun > UNCHANGED_MAX_LARGE_CNT) {
						VideoBlock.putBitField(
								encodingBuf,
								encodingSize,
								UNCHANGED_LARGE_PFX_SIZE,
								UNCHANGED_PFX);
						encodingSize += UNCHANGED_LARGE_PFX_SIZE;
						VideoBlock.putBitField(
								encodingBuf,
								encodingSize,
								UNCHANGED_LARGE_CNT_SIZE,
								UNCHANGED_MAX_LARGE_CNT);
						encodingSize += UNCHANGED_LARGE_CNT_SIZE;
						sentUnchangedBlkCnt += UNCHANGED_MAX_LARGE_CNT;
						sentUnchangedBlkRunCnt++;
						unchangedBlockRun -= UNCHANGED_MAX_LARGE_CNT;
					}
				}
				else {
					if (unchangedBlockRun > UNCHANGED_MAX_SMALL_CNT) {
						VideoBlock.putBitField(
								encodingBuf,
								encodingSize,
								UNCHANGED_LARGE_PFX_SIZE,
								UNCHANGED_PFX);
						encodingSize += UNCHANGED_LARGE_PFX_SIZE;
						VideoBlock.putBitField(
								encodingBuf,
								encodingSize,
								UNCHANGED_LARGE_CNT_SIZE,
								unchangedBlockRun);
						encodingSize += UNCHANGED_LARGE_CNT_SIZE;
						sentUnchangedBlkCnt += unchangedBlockRun;
						sentUnchangedBlkRunCnt++;
						unchangedBlockRun = 0;
					}
					else if (unchangedBlockRun > 0) {
						VideoBlock.putBitField(
								encodingBuf,
								encodingSize,
								UNCHANGED_SMALL_PFX_SIZE,
								UNCHANGED_PFX);
						encodingSize += UNCHANGED_SMALL_PFX_SIZE;
						VideoBlock.putBitField(
								encodingBuf,
								encodingSize,
								UNCHANGED_SMALL_CNT_SIZE,
								unchangedBlockRun);
						encodingSize += UNCHANGED_SMALL_CNT_SIZE;
						sentUnchangedBlkCnt += unchangedBlockRun;
						sentUnchangedBlkRunCnt++;
						unchangedBlockRun = 0;
					}
					encodingSize += blockEncodingLen;
					// Only a changed block moves the trimmed size, so run codes written after the
					// last changed block are dropped at the end and trailing unchanged blocks cost
					// no bits.
					encodingTrimmedSize = encodingSize;
				}
			}
		}
		
		//	
		// Round out the encoding to a whole byte boundary.
		//	
		encodingSize = encodingTrimmedSize;
		// Example: 3 quality bits plus 50 block bits give 53, which rounds up to 56, so 3 zero
		// bits are added and 7 bytes are returned.
		int fillLen = (encodingSize+7)/8*8-encodingSize;
		if (fillLen > 0) {
			VideoBlock.putBitField(encodingBuf, encodingSize, fillLen, 0);
			encodingSize += fillLen;
		}
		
		//	
		// Provide some statistics on how large this frame encoding is.
		//	
		int encodingLen = encodingSize / 8;
		sentEncodingCnt++;
		sentEncodingCumLen += encodingLen;
		// Counts the extended grid, so a coarse frame adds 80x64 = 5120 pixels.
		sentPixelCnt += blockRowCnt * blockColCnt * BLOCK_DIM * BLOCK_DIM;
		return encodingLen;
	}
	
	public synchronized int getHeight(int res) {
		switch (res) {
			case COARSE_RES: return FINE_HEIGHT>>2;
			case MEDIUM_RES: return FINE_HEIGHT>>1;
			case FINE_RES: return FINE_HEIGHT;
			default: throw new IllegalArgumentException("Invalid res: "+res);
		}
	}
	
	public static int getMaxEncodingLength() {
		return getMaxEncodingLength(FINE_COLOR);
	}
	
	public static int getMaxEncodingLength(int quality) {
		switch (quality) {
			case COARSE_GRAYS: return 5360;
			case COARSE_COLOR: return 15760;
			case MEDIUM_GRAYS: return 20100;
			case MEDIUM_COLOR: return 59100;
			case FINE_GRAYS: return 80400;
			case FINE_COLOR: return 236400;
			default: throw new IllegalArgumentException(
								"Invalid quality: "+quality);
		}
	}
	public synchronized int getPixels(int[] pixelBuf) {
		// Construct a pixels image of the current video frame.  If we have no
		// blocks in this video frame, assume a blank frame using the current
		// desiredQuality.
		int blockIdx = 0;
		int height;
		int width;
		if (blockCnt == 0) {
			setTrueQuality(desiredQuality);
		}
		height = blockRowCnt * BLOCK_DIM;
		width = blockColCnt * BLOCK_DIM;
		for (int yOff=0 ; yOff < height ; yOff += BLOCK_DIM) {
			for (int xOff=0 ; xOff < width ; xOff += BLOCK_DIM) {
				blockStore[blockIdx++].getPixels(pixelBuf, xOff, yOff, width);
			}
		}
		// Returns the resolution, not the quality; pixel rows are blockColCnt*8 wide, and a coarse
		// frame fills 64 rows.
		return trueQuality>>RES_SHIFT;
	}
	public synchronized int getQuality() {
		return desiredQuality;
	}
	public synchronized int getTrueQuality() {
		return trueQuality;
	}
	public synchronized int getWidth(int res) {
		switch (res) {
			case COARSE_RES: return FINE_WIDTH>>2;
			case MEDIUM_RES: return FINE_WIDTH>>1;
			case FINE_RES: return FINE_WIDTH;
			default: throw new IllegalArgumentException("Invalid res: "+res);
		}
	}
	
	public synchronized void importPixels(VideoFrame source, boolean replace) {
		// Import the pixels of the source frame into this frame, reducing the
		// resolution and/or fidelity to this frame's desired quality where the
		// source is finer.
		VideoBlock[] sourceBlockStore = source.blockStore;
		// A source at or below the desired value is taken as it is, even across resolutions: a
		// COARSE_COLOR (1) source into a frame wanting MEDIUM_GRAYS (2) leaves this frame coarse
		// and in colour. A source still at INVALID_QUALITY also passes this test and makes
		// setTrueQuality throw.
		if (source.trueQuality <= desiredQuality) {
			// Source is not above the desired quality, so take on its quality
			// and import on a block by block basis.
			setTrueQuality(source.trueQuality);
			for (int blockIdx=0 ; blockIdx < blockCnt ; blockIdx++) {
				blockStore[blockIdx].importPixels(sourceBlockStore[blockIdx], replace);
			}
		}
		else if (source.trueQuality>>RES_SHIFT == desiredQuality>>RES_SHIFT) {
			// Same resolution but higher fidelity, so import on a block by 
			// block basis at the desired quality.
			setTrueQuality(desiredQuality);
			for (int blockIdx=0 ; blockIdx < blockCnt ; blockIdx++) {
				blockStore[blockIdx].importPixels(sourceBlockStore[blockIdx], replace);
			}
		}
		else if (source.trueQuality>>RES_SHIFT == FINE_RES && desiredQuality>>RES_SHIFT == COARSE_RES) {
			// Source is fine and this frame is coarse, so step through the 
			// source frame in 4x4 blocks and reduce each group to one block.
			if ((source.trueQuality & FIDELITY_MASK) > (desiredQuality & FIDELITY_MASK)) {
				setTrueQuality(desiredQuality);
			}
			else {
				setTrueQuality(
						desiredQuality>>RES_SHIFT<<RES_SHIFT | 
						source.trueQuality & FIDELITY_MASK);
			}
			int blockIdx = 0;
			int sourceRowOff = 0;
			for (int rowIdx=0 ; rowIdx < blockRowCnt ; rowIdx++) {
				int sourceColOff = sourceRowOff;
				for (int colIdx=0 ; colIdx < blockColCnt ; colIdx++) {
					int sourceIdx = sourceColOff;
					importBlocks[ 0] = sourceBlockStore[ sourceIdx]; 
					importBlocks[ 1] = sourceBlockStore[ sourceIdx+1]; 
					importBlocks[ 2] = sourceBlockStore[ sourceIdx+2]; 
					importBlocks[ 3] = sourceBlockStore[ sourceIdx+3];
					// The fine grid is four times as wide as the coarse one (40 against 10
					// columns), so adding blockColCnt<<2 steps down one source block row.
					sourceIdx+=blockColCnt<<2;
					// The 8 coarse block rows map onto 32 fine rows, but only 30 exist. For coarse
					// row 7 the third and fourth source rows start at index 1200 and 1240, so
					// those quarters are passed as null.
					if (sourceIdx < sourceBlockStore.length) {
						importBlocks[ 4] = sourceBlockStore[ sourceIdx];
						importBlocks[ 5] = sourceBlockStore[ sourceIdx+1]; 
						importBlocks[ 6] = sourceBlockStore[ sourceIdx+2]; 
						importBlocks[ 7] = sourceBlockStore[ sourceIdx+3];						
					}
					else {
						importBlocks[4] = null;
						importBlocks[5] = null;
						importBlocks[6] = null;
						importBlocks[7] = null;
					}
					sourceIdx+=blockColCnt<<2;
					if (sourceIdx < sourceBlockStore.length) {
						importBlocks[ 8] = sourceBlockStore[ sourceIdx]; 
						importBlocks[ 9] = sourceBlockStore[ sourceIdx+1]; 
						importBlocks[10] = sourceBlockStore[ sourceIdx+2]; 
						importBlocks[11] = sourceBlockStore[ sourceIdx+3];					
					}
					else {
						importBlocks[ 8] = null;
						importBlocks[ 9] = null;
						importBlocks[10] = null;
						importBlocks[11] = null;	
					}
					sourceIdx+=blockColCnt<<2;
					if (sourceIdx < sourceBlockStore.length) {
					importBlocks[12] = sourceBlockStore[ sourceIdx]; 
					importBlocks[13] = sourceBlockStore[ sourceIdx+1]; 
					importBlocks[14] = sourceBlockStore[ sourceIdx+2]; 
					importBlocks[15] = sourceBlockStore[ sourceIdx+3];
					}
					else {
						importBlocks[12] = null;
						importBlocks[13] = null;
						importBlocks[14] = null;
						importBlocks[15] = null;
					}
					blockStore[blockIdx++].importPixelsReducing16To1(importBlocks, replace);
					sourceColOff+=4;
				}
				// Four source rows of 4*blockColCnt blocks each, e.g. 160 for a coarse frame.
				sourceRowOff+=blockColCnt<<4;
			}
			// Clearing the slots keeps this frame from holding the source's blocks after the
			// import.
			for (int i=0; i < 16; i++) {
				importBlocks[i]=null;
			}
		}
		else {
			// Source is one resolution step finer, so step through the source
			// frame in 2x2 blocks and reduce each group to one block.
			if ((source.trueQuality & FIDELITY_MASK) > (desiredQuality 
					& FIDELITY_MASK)) {
				setTrueQuality(desiredQuality);
			}
			else {
				setTrueQuality(
						desiredQuality>>RES_SHIFT<<RES_SHIFT | 
						source.trueQuality & FIDELITY_MASK);
			}
			int blockIdx = 0;
			int sourceRowOff = 0;
			for (int rowIdx=0 ; rowIdx < blockRowCnt ; rowIdx++) {
				int sourceColOff = sourceRowOff;
				for (int colIdx=0 ; colIdx < blockColCnt ; colIdx++) {
					int sourceIdx = sourceColOff;
					importBlocks[0] = sourceBlockStore[sourceIdx]; 
					importBlocks[1] = sourceBlockStore[sourceIdx+1]; 
					// Here the source grid has twice as many columns, so 2*blockColCnt steps down
					// one source block row.
					sourceIdx+=2*blockColCnt;
					if (sourceIdx < sourceBlockStore.length) {
						importBlocks[2] = sourceBlockStore[sourceIdx]; 
						importBlocks[3] = sourceBlockStore[sourceIdx+1];					
					}
					else {
						importBlocks[2] = null;
						importBlocks[3] = null;
					}
					blockStore[blockIdx++].importPixelsReducing4To1(importBlocks, replace);
					sourceColOff+=2;
				}
				sourceRowOff+=blockColCnt<<2;
			}
			for (int i=0; i < 4; i++) {
				importBlocks[i]=null;

			}
		}
		importedFrameCnt++;
	}
	
	/**
	 * Each counter group is reset after use, so the next call covers only later frames; with
	 * nothing counted it returns at once.
	 */
	public static void logStatistics() {
		double pct;
		
		//	
		// Provide some statistics on performance.
		//	
		if (importedFrameCnt == 0 && receivedEncodingCnt == 0 && 
				sentEncodingCnt == 0) {
			return;
		}
		if (importedFrameCnt > 0) {
			importedFrameCnt = 0;
		}
		if (receivedEncodingCnt > 0) {
			if (receivedUnchangedBlkCnt > 0) {
				pct = (int)(1000.0 * receivedUnchangedBlkCnt / 
						receivedBlkCnt + 0.5) / 10.0;
			}
			if (receivedUnchangedBlkRunCnt > 0) {}
			receivedBlkCnt = 0;
			receivedEncodingCnt = 0;
			receivedEncodingCumLen = 0;
			receivedPixelCnt = 0;
			receivedUnchangedBlkCnt = 0;
			receivedUnchangedBlkRunCnt = 0;
		}
		if (sentEncodingCnt > 0) {
			if (sentAverageFilterCnt > 0) {
				pct = (int)(1000.0 * sentAverageFilterCnt / 
						sentEncodingCnt + 0.5) / 10.0;
			}
			if (sentDeltaFilterCnt > 0) {
				pct = (int)(1000.0 * sentDeltaFilterCnt / 
						sentEncodingCnt + 0.5) / 10.0;
			}
			if (sentUnchangedBlkCnt > 0) {
				pct = (int)(1000.0 * sentUnchangedBlkCnt / 
						sentBlkCnt + 0.5) / 10.0;
			}
			if (sentUnchangedBlkRunCnt > 0) {}
			sentAverageFilterCnt = 0;
			sentBlkCnt = 0;
			sentDeltaFilterCnt = 0;
			sentEncodingCnt = 0;
			sentEncodingCumLen = 0;
			sentPixelCnt = 0;
			sentUnchangedBlkCnt = 0;
			sentUnchangedBlkRunCnt = 0;
		}
		VideoBlock.logStatistics();
	}
	
	/**
	 * Hands the pixels to the blocks without changing trueQuality, and returns the resolution of
	 * the pixels after any scaling.
	 */
	public synchronized int previewPixels(int sourceRes, int[] pixelBuf) {
		if (sourceRes != COARSE_RES && sourceRes != MEDIUM_RES && 
				sourceRes != FINE_RES) {
			throw new IllegalArgumentException("Invalid sourceRes: "+sourceRes);
		}
		
		//	
		// Scale the source image down to the desired resolution if needed.
		//	
		int desiredRes = desiredQuality>>RES_SHIFT;
		if (sourceRes == FINE_RES && desiredRes == COARSE_RES) {
			convertImageToQuarterScale(FINE_WIDTH, FINE_HEIGHT, pixelBuf);
			sourceRes = COARSE_RES;
		}
		else if (sourceRes == FINE_RES && desiredRes == MEDIUM_RES) {
			convertImageToHalfScale(FINE_WIDTH, FINE_HEIGHT, pixelBuf);
			sourceRes = MEDIUM_RES;
		}
		else if (sourceRes == MEDIUM_RES && desiredRes == COARSE_RES) {
			convertImageToHalfScale(FINE_WIDTH>>1, FINE_HEIGHT>>1, pixelBuf);
			sourceRes = COARSE_RES;
		}
		int height = getHeight(sourceRes);
		// Example: the coarse image is 60 rows high, which extends to 64, so 4 rows of 80 pixels
		// are zeroed. pixelBuf must hold both the unscaled source and this extended area.
		int extendedHeight = (height+BLOCK_DIM-1)/BLOCK_DIM*BLOCK_DIM;
		int width = getWidth(sourceRes);
		if (height < extendedHeight) {
			
			//	
			// Since height is not a multiple of block height, we must color 
			// out of bounds pixels before extracting blocks.
			//	
			int extendedArea  = width * extendedHeight;
			int imageArea  = width * height;
			for (int i=imageArea ; i < extendedArea ; i++) {
				pixelBuf[i] = 0;
			}
		}
		int filterType = 0;
		// Adding the delta moves lastFilterTime to the current time. A call within 40 ms of the
		// previous one uses filter type 2, otherwise type 0; the first call measures from time
		// zero and so uses type 0.
		long timeDelta = System.currentTimeMillis() - lastFilterTime;
		lastFilterTime += timeDelta;
		if (timeDelta <= MAX_AVERAGE_MILLIS) {
			filterType = 2;
		}
		int blockIdx = 0;
		for (int yOff=0 ; yOff < height ; yOff += BLOCK_DIM) {
			for (int xOff=0 ; xOff < width ; xOff += BLOCK_DIM) {
				// Preview can run before any quality is set, so blocks are fetched as needed; they
				// still fill blockStore from index 0 without gaps.
				if (blockStore[blockIdx] == null) {
					blockStore[blockIdx] = VideoBlock.getVideoBlock();
				}
				blockStore[blockIdx++].previewPixels(
						pixelBuf,
						xOff,
						yOff,
						width,
						desiredQuality & FIDELITY_MASK,
						filterType);
			}
		}
		return sourceRes;
	}
	public synchronized void putEncoding(byte[] encodingBuf, int encodingLen) {
		// Decode an encoding produced by getEncoding.  The first 
		// FRAME_QUALITY_SIZE bits are the trueQuality; the remainder is 
		// composed of VideoBlock encodings and zero prefixed unchanged block 
		// runs.  Decoding stops when a run code word would pass the end of 
		// the encoding.
		if (encodingLen < 1 || encodingLen > encodingBuf.length) {
			throw new IllegalArgumentException(
				"Invalid encodingLength: "+encodingLen);
		}
		int blockIdx = 0;
		int encodingOff = 0;
		// A quality above 5 makes setTrueQuality throw here, before the try block and before any
		// block is changed.
		setTrueQuality(VideoBlock.getBitField(
				encodingBuf, 
				encodingOff, 
				FRAME_QUALITY_SIZE));
		encodingOff += FRAME_QUALITY_SIZE;
		if (encodingLen < encodingBuf.length) {
			// Clearing the byte after the encoding makes a bit field read that runs past the last
			// byte see zero bits, which the limit checks below treat as the end of the code.
			encodingBuf[encodingLen] = 0;
		}
		// Example: a 7 byte encoding gives a limit of 55; a large code starting at bit 44 would
		// end at 56, so it is taken as padding.
		int encodingLim = 8*encodingLen-1;
		int unchangedBlockRun = 0;
		try {
			while (encodingOff < encodingLim) {
				// The six bit prefix is tested before the three bit one. A small run code only
				// carries counts of 1 to 7, so its first six bits are never all zero and it cannot
				// be read as a large code.
				if (VideoBlock.getBitField(
						encodingBuf, 
						encodingOff, 
						UNCHANGED_LARGE_PFX_SIZE) == UNCHANGED_PFX) {
					if (encodingOff+UNCHANGED_LARGE_CODE_SIZE <= encodingLim) {
						encodingOff += UNCHANGED_LARGE_PFX_SIZE;
						int unchangedBlkCnt = VideoBlock.getBitField(
								encodingBuf, 
								encodingOff, 
								UNCHANGED_LARGE_CNT_SIZE);
						encodingOff += UNCHANGED_LARGE_CNT_SIZE;
						unchangedBlockRun += unchangedBlkCnt;
						receivedUnchangedBlkCnt += unchangedBlkCnt;
						blockIdx += unchangedBlkCnt;
					}
					else {
						// Code word is trailing zeros, so assume the code 
						// ended here.
						break;
					}
				}
				else if (VideoBlock.getBitField(
						encodingBuf, 
						encodingOff, 
						UNCHANGED_SMALL_PFX_SIZE) == UNCHANGED_PFX) {
					if (encodingOff+UNCHANGED_SMALL_CODE_SIZE <= encodingLim) {
						encodingOff += UNCHANGED_SMALL_PFX_SIZE;
						int unchangedBlkCnt = VideoBlock.getBitField(
								encodingBuf, 
								encodingOff, 
								UNCHANGED_SMALL_CNT_SIZE);
						encodingOff += UNCHANGED_SMALL_CNT_SIZE;
						unchangedBlockRun += unchangedBlkCnt;
						receivedUnchangedBlkCnt += unchangedBlkCnt;
						blockIdx += unchangedBlkCnt;
					}
					else {
						// Code word is trailing zeros, so assume the code 
						// ended here.
						break;
					}
				}
				else { // Decode blocks not encoded as unchanged run.
					if (unchangedBlockRun > 0) {
						receivedBlkCnt += unchangedBlockRun;
						receivedUnchangedBlkRunCnt++;
						unchangedBlockRun = 0;
					}
					encodingOff += blockStore[blockIdx].putEncoding(
							encodingBuf, 
							encodingOff);
					blockIdx++;
					receivedBlkCnt++;
				}
			}
			if (unchangedBlockRun > 0) {
				receivedBlkCnt += unchangedBlockRun;
				receivedUnchangedBlkRunCnt++;
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		receivedEncodingCnt++;
		receivedEncodingCumLen += (encodingOff+7)/8;
		receivedPixelCnt += blockRowCnt * blockColCnt * BLOCK_DIM * BLOCK_DIM;
	}
	public synchronized void putPixels(int sourceRes, int[] pixelBuf) {
		if (sourceRes != COARSE_RES && sourceRes != MEDIUM_RES && 
				sourceRes != FINE_RES) {
			throw new IllegalArgumentException("Invalid sourceRes: "+sourceRes);
		}
		int desiredRes = desiredQuality>>RES_SHIFT;
		if (sourceRes == FINE_RES && desiredRes == COARSE_RES) {
			convertImageToQuarterScale(FINE_WIDTH, FINE_HEIGHT, pixelBuf);
			sourceRes = COARSE_RES;
		}
		else if (sourceRes == FINE_RES && desiredRes == MEDIUM_RES) {
			convertImageToHalfScale(FINE_WIDTH, FINE_HEIGHT, pixelBuf);
			sourceRes = MEDIUM_RES;
		}
		else if (sourceRes == MEDIUM_RES && desiredRes == COARSE_RES) {
			convertImageToHalfScale(FINE_WIDTH>>1, FINE_HEIGHT>>1, pixelBuf);
			sourceRes = COARSE_RES;
		}
		int height = getHeight(sourceRes);
		int width = getWidth(sourceRes);
		if (height%BLOCK_DIM != 0) {
			int extendedHeight = (height+BLOCK_DIM-1)/BLOCK_DIM*BLOCK_DIM;
			int extendedArea  = width * extendedHeight;
			int imageArea  = width * height;
			
			//	
			// Since height is not a multiple of block height, we must color 
			// out of bounds pixels before extracting blocks.
			//	
			for (int i=imageArea ; i < extendedArea ; i++) {
				pixelBuf[i] = 0;
			}
		}
		if (sourceRes == desiredRes) {
			setTrueQuality(desiredQuality);
		}
		else {
			// A source coarser than desired is not enlarged; the frame takes the source resolution
			// with the colour bit set, so a COARSE_RES source gives COARSE_COLOR (1) whatever
			// fidelity is desired.
			setTrueQuality(sourceRes<<RES_SHIFT | FIDELITY_MASK);
		}
		int filterType = 0;
		long timeDelta = System.currentTimeMillis() - lastFilterTime;
		lastFilterTime += timeDelta;
		if (timeDelta <= MAX_AVERAGE_MILLIS) {
			filterType = 2;
			sentAverageFilterCnt++;
		}
		int blockIdx = 0;
		for (int yOff=0 ; yOff < height ; yOff += BLOCK_DIM) {
			for (int xOff=0 ; xOff < width ; xOff += BLOCK_DIM) {
				blockStore[blockIdx++].putPixels(
						pixelBuf,
						xOff,
						yOff,
						width,
						filterType);
			}
		}
	}
	/**
	 * Only records the wanted quality; the block grid follows when a later call passes it to
	 * setTrueQuality.
	 */
	public synchronized void setQuality(int newQuality) {
		switch (newQuality) {
			case COARSE_GRAYS:
			case COARSE_COLOR:
			case MEDIUM_GRAYS:
			case MEDIUM_COLOR:
			case FINE_GRAYS:
			case FINE_COLOR:
				desiredQuality = newQuality;
				break;
			default:
				throw new IllegalArgumentException("Invalid quality: "+newQuality);
		}
		return;
	}
	/**
	 * Acts only when the quality changes: the grid becomes 10x8 blocks for coarse, 20x15 for
	 * medium or 40x30 for fine, and every kept block is given the new quality.
	 */
	private void setTrueQuality(int newQuality) {
		if (newQuality != trueQuality) {
			switch (newQuality) {
				case COARSE_GRAYS:
				case COARSE_COLOR:
					blockColCnt = FINE_WIDTH/(1<<RES_SHIFT<<RES_SHIFT)/BLOCK_DIM;
					// 240/4 = 60 pixel rows is not a multiple of 8, so rounding up gives 8 block
					// rows covering 64 rows.
					blockRowCnt = (FINE_HEIGHT/(1<<RES_SHIFT<<RES_SHIFT)+BLOCK_DIM-1)/BLOCK_DIM;
					break;
				case MEDIUM_GRAYS:
				case MEDIUM_COLOR:
					blockColCnt = FINE_WIDTH/(1<<RES_SHIFT)/BLOCK_DIM;
					blockRowCnt = FINE_HEIGHT/(1<<RES_SHIFT)/BLOCK_DIM;
					break;
				case FINE_GRAYS:
				case FINE_COLOR:
					blockColCnt = FINE_WIDTH/BLOCK_DIM;
					blockRowCnt = FINE_HEIGHT/BLOCK_DIM;
					break;
				default:
					throw new IllegalArgumentException("Invalid quality: "+newQuality);
			}
			trueQuality = newQuality;
			blockCnt = blockColCnt * blockRowCnt;
			// Blocks are only ever taken from the front of blockStore, so stopping at the first
			// null frees every block past the new count.
			for (int blockIdx=blockCnt ; blockIdx < blockStore.length &&
					blockStore[blockIdx] != null ; blockIdx++) {
				
				//	
				// This block is out of bounds now, so free it.
				//	
				VideoBlock.freeVideoBlock(blockStore[blockIdx]);
				blockStore[blockIdx] = null;
			}
			for (int blockIdx=0 ; blockIdx < blockCnt ; blockIdx++) {
				if (blockStore[blockIdx] == null) {
					blockStore[blockIdx] = VideoBlock.getVideoBlock();
				}
				blockStore[blockIdx].setQuality(newQuality);
			}
		}
	}
}
