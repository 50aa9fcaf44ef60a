import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All decode and animation state is held in static fields. Decoding and animation updates
 * therefore must not run on two threads at once, and each helper relies on the fields set by the
 * previous step.
 */
public final class SpriteCache {

	// ============================================================
	// PNG CHUNK TYPE TAGS (as byte arrays for CRC computation)
	// ============================================================

	/** PNG chunk type tag: "IDAT" in bytes */
	private final static byte[] idatTag = "IDAT".getBytes();

	/** PNG chunk type tag: "PLTE" in bytes */
	private final static byte[] plteTag = "PLTE".getBytes();

	/** PNG end chunk: length=0, type=IEND, CRC=0xAE426082 */
	private final static byte[] iendChunk = {
			0, 0, 0, 0, // length: 0
			0x49, 0x45, 0x4E, 0x44, // chunk type: IEND
			(byte) 0xAE, 0x42, 0x60, (byte) 0x82 // CRC: 0xAE426082
	};

	/** CRC-32 lookup table, built lazily */
	public static int[] crcTable;

	/** PNG output size for the most recently decoded frame */
	public static int pngLength = 0;

	/** Allocated byte count at which a GC pass is requested */
	private static int gcThreshold = 2048;

	/** Running count of bytes allocated toward the GC threshold */
	public static int bytesAllocated = 0;

	/** Set to true after the CRC table has been computed */
	public static boolean crcTableReady = false;

	/** Size of all PNG chunks of a frame except the IDAT payload (signature, IHDR, optional tRNS, PLTE, IDAT framing, IEND) */
	public static int headerSize = 0;

	/** 0 if sheet flag bit 0 is set, else 4 */
	public static byte pngPadding = 4;

	/** 2 if the sheet stores frame sizes and offsets as shorts, else 0 */
	public static byte indexBytes = 2;

	/** Per sheet: whether computed IDAT CRCs are cached */
	public static boolean[] useCache;

	/** Offset of the data block used for the frame being decoded (after resolving references) */
	private static int frameOffset = 0;

	/** Offset of the requested frame's own block */
	private static int dataOffset = 0;

	/** Flags of the data block used for the frame being decoded */
	private static int blockFlags = 0;

	/** Flags of the requested frame's own block */
	private static int headerFlags = 0;

	/** Width of the frame being decoded */
	private static short frameWidth = 0;

	/** Height of the frame being decoded */
	private static short frameHeight = 0;

	/** Frame index whose data is decoded; differs from the requested index when the frame references another one */
	private static short frameIndex = 0;

	/** X offset of the frame within the sheet */
	private static short offsetX = 0;

	/** Y offset of the frame within the sheet */
	private static short offsetY = 0;

	/** Bytes of zlib header written before the stored frame data */
	private static byte filterType = 2;

	// --- Per-slot arrays ---

	/** Per slot: decoded Image of each frame */
	public static Image[][] frameImages;

	/** Per slot: flip bits (0x40, 0x80) of each frame */
	public static byte[][] frameFlip;

	/** Per slot: index of the frame whose image each frame reuses */
	public static short[][] frameImageIndex;

	/** Per slot per frame: {x, y} origin offset, or null */
	public static short[][][] frameOrigins;

	/** Per slot: index of the pixel sheet it uses */
	public static byte[] sheetIndex;

	/** Per slot: slot is in use */
	public static boolean[] inUse;

	// --- State for the currently active sheet display/animation ---

	/** Live presentation X of the drawn sprite */
	public static short currentX;

	/** Live presentation Y of the drawn sprite */
	public static short currentY;

	/** Incremented each time the sequence wraps around */
	public static short wrapCount;

	/** Anchor X for delta-based position tracking */
	public static short originX;

	/** Anchor Y for delta-based position tracking */
	public static short originY;

	/** Current frame index within the sequence array */
	public static byte currentFrame;

	/** Current sequence index within the sheet's sequence list */
	public static byte sequenceIndex;

	/** Slot of the sheet being animated */
	public static byte activeSheet;

	/** Current travel direction (+1 forward, -1 backward) */
	public static byte direction;

	/** Timestamp (ms) when the current animation frame was entered */
	public static long frameStartTime;

	/** TRUE when the sequence has reached its end */
	public static boolean animationDone;

	/** X the position resets to when a looping sequence restarts */
	public static short startX;

	/** Y the position resets to when a looping sequence restarts */
	public static short startY;

	/** Travel direction computed by nextFrame */
	private static byte nextDirection;

	// --- Cached structure data (one entry per slot) ---

	/** Per slot: number of sub-parts in each part/frame */
	public static byte[][] partCount;

	/**
	 * Per slot per part: bounding rect {left, top, width, height} in
	 * sheet-relative coordinates.
	 */
	public static short[][][] partRects;

	/**
	 * Per slot per part: sub-part references. Values below 256 are frame
	 * indices, 256..511 part indices (+256), 512 and above shape indices (+512).
	 */
	public static short[][][] partRefs;

	/** Per slot per part per sub-part: local {x, y} translate offset */
	public static short[][][][] partPositions;

	/** Per slot per shape: {x, y, width, height} geometry */
	public static short[][][] shapeRects;

	/** Per slot per shape: color */
	public static int[][] shapeColors;

	/** Per slot per shape: shape type */
	public static byte[][] shapeTypes;

	/** Per slot per sequence per frame: optional movement deltas {dx, dy} */
	public static byte[][][][] seqDeltas;

	/** Per slot: {x, y} origin pair of each sequence */
	public static short[][] seqOrigins;

	/** Frame duration */
	public static byte[][][] seqDurations;

	/** Part index of each sequence frame */
	public static byte[][][] seqFrames;

	/** Frame count of each sequence */
	public static byte[][] seqLength;

	/** Behaviour flags of each sequence */
	public static byte[][] seqFlags;

	// --- Scratch colour components used by applyTint ---
	public static int tintR;
	public static int tintG;
	public static int tintB;

	// ============================================================
	// SHEET CACHE MANAGEMENT
	// ============================================================

	/**
	 * Allocate the arrays of the sprite slot cache.
	 *
	 * @param capacity maximum number of slots
	 */
	public static void initSheets(int capacity) {
		// Only the first call allocates; later calls are ignored and the capacity cannot change.
		if (cacheCapacity == -1) {
			cacheCapacity = capacity;

			frameImages = new Image[capacity][];
			frameFlip = new byte[capacity][];
			frameImageIndex = new short[capacity][];
			frameOrigins = new short[capacity][][];
			sheetIndex = new byte[capacity];
			inUse = new boolean[capacity];

			partCount = new byte[capacity][];
			partRects = new short[capacity][][];
			partRefs = new short[capacity][][];
			partPositions = new short[capacity][][][];
			shapeRects = new short[capacity][][];
			shapeColors = new int[capacity][];
			shapeTypes = new byte[capacity][];
			seqDeltas = new byte[capacity][][][];
			seqOrigins = new short[capacity][];
			seqDurations = new byte[capacity][][];
			seqFrames = new byte[capacity][][];
			seqLength = new byte[capacity][];
			seqFlags = new byte[capacity][];
		}
	}

	/**
	 * Find a free slot in the sheet cache.
	 *
	 * @return slot index, or -1 if full
	 */
	private static int findFreeSlot() {
		for (int i = 0; i < cacheCapacity; i++) {
			if (!inUse[i])
				return i;
		}
		return -1;
	}

	// ============================================================
	// SHEET ENTRY MANAGEMENT (pixel sheets)
	// ============================================================

	public static int cacheCapacity = -1;
	public static int sheetCapacity = -1;

	/**
	 * Allocate the arrays of the pixel-sheet manager.
	 *
	 * @param capacity maximum number of pixel sheets
	 */
	public static void initFrameTable(int capacity) {
		// Only the first call allocates; later calls are ignored.
		if (sheetCapacity == -1) {
			sheetCapacity = capacity;

			sheetFlags = new byte[capacity];
			useCache = new boolean[capacity];
			paletteChunk = new byte[capacity][];
			activePaletteChunk = new byte[capacity][];
			frameData = new byte[capacity][];
			paletteRows = new byte[capacity][];
			transparencyChunk = new byte[capacity][];
			pngHeader = new byte[capacity][];
			sheetWidth = new short[capacity];
			sheetHeight = new short[capacity];
			frameCount = new short[capacity];
			rowCount = new short[capacity];
			currentPalette = new short[capacity];
			transparentIndex = new short[capacity];
			crcCache = new int[capacity][];
			frameSizes = new short[capacity][];
			rowSizes = new short[capacity][];
		}
	}

	/**
	 * Find a free slot in the frame manager.
	 *
	 * @return slot index, or -1 if full
	 */
	private static int findFreeFrameSlot() {
		for (int i = 0; i < sheetCapacity; i++) {
			if (frameData[i] == null)
				return i;
		}
		return -1;
	}

	/**
	 * Releases a sprite slot, or only its decoded frame images, and then
	 * requests a {@link System#gc()} pass.
	 *
	 * @param slotIndex     Sprite slot index to release.
	 * @param isFullRelease If {@code true}, only the frame images and their flip
	 *                      bits are cleared and the structure data is kept; if
	 *                      {@code false}, the whole slot is freed.
	 */
	public static void releaseEntry(int slotIndex, boolean isFullRelease) {
		if (!isFullRelease) {
			frameOrigins[slotIndex] = null;
			clearSheetData(slotIndex);
			inUse[slotIndex] = false;
			frameImages[slotIndex] = null;
			frameFlip[slotIndex] = null;
			frameImageIndex[slotIndex] = null;
		} else {
			for (int i = 0; i < frameImages[slotIndex].length; i++) {
				frameImages[slotIndex][i] = null;
				frameFlip[slotIndex][i] = 0;
			}
		}
		System.gc();
	}

	/**
	 * Releases all frame-data, palette and CRC arrays of a pixel-sheet slot,
	 * then requests a {@link System#gc()} pass.
	 *
	 * @param sheet Pixel-sheet slot index to clear.
	 */
	public static void clearFrameData(int sheet) {
		frameData[sheet] = null;
		paletteChunk[sheet] = null;
		activePaletteChunk[sheet] = null;
		frameSizes[sheet] = null;
		rowSizes[sheet] = null;
		useCache[sheet] = false;
		paletteRows[sheet] = null;
		pngHeader[sheet] = null;
		crcCache[sheet] = null;
		System.gc();
	}

	/** Per sheet: flag byte from the sheet header */
	public static byte[] sheetFlags;

	/** Per sheet: original PLTE chunk */
	public static byte[][] paletteChunk;

	/** Per sheet: PLTE chunk currently in use (palette row or tint applied) */
	public static byte[][] activePaletteChunk;

	/** Per sheet: packed frame data */
	public static byte[][] frameData;

	/** Per sheet: palette row data */
	public static byte[][] paletteRows;

	/** Per sheet: tRNS chunk, or null */
	public static byte[][] transparencyChunk;

	/** Per sheet: PNG signature and IHDR chunk */
	public static byte[][] pngHeader;

	public static short[] sheetWidth;
	public static short[] sheetHeight;
	public static short[] frameCount;
	public static short[] rowCount;
	public static short[] currentPalette;
	public static short[] transparentIndex;

	public static int[][] crcCache;
	public static short[][] frameSizes;
	public static short[][] rowSizes;

	// ============================================================
	// DRAWING
	// ============================================================

	/**
	 * Draws a frame of a sprite slot at the given position plus the frame's
	 * origin offset. A frame without its own {@link Image} is drawn as a
	 * mirrored or rotated region of the image it reuses, according to its
	 * flip bits.
	 *
	 * @param slot  Sprite slot index.
	 * @param frame Frame index.
	 * @param x     Screen X position.
	 * @param y     Screen Y position.
	 * @param g     Target {@link Graphics} context.
	 */
	public static void drawFrame(int slot, int frame, int x, int y, Graphics g) {
		short offsetX = 0;
		short offsetY = 0;
		if (frameOrigins[slot][frame] != null) {
			offsetX = frameOrigins[slot][frame][0];
			offsetY = frameOrigins[slot][frame][1];
		}
		if (frameImages[slot][frame] != null) {
			g.drawImage(frameImages[slot][frame], x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
		} else {
			int flip = frameFlip[slot][frame] & 0xff;
			Image source = frameImages[slot][frameImageIndex[slot][frame]];
			// A reused image is drawn transformed: 128 mirrors horizontally, 64 flips vertically,
			// 192 rotates 180 degrees. The referenced frame's image must already be loaded.
			switch (flip) {
				case 128:
					g.drawRegion(source, 0, 0, source.getWidth(),
							source.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
							x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
					break;
				case 64:
					g.drawRegion(source, 0, 0, source.getWidth(),
							source.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
							x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
					break;
				case 192:
					g.drawRegion(source, 0, 0, source.getWidth(),
							source.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_ROT180,
							x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
					break;
				default:
			}
		}
	}

	// ============================================================
	// ANIMATION UPDATE
	// ============================================================

	/**
	 * Advance the active sequence animation according to the elapsed time. Must
	 * be called once per frame during sequence playback.
	 * <p>
	 * With sequence flag 0x04 the position is interpolated between frames;
	 * flags 0x08, 0x10 and 0x20 select looping, ping-pong and reversed
	 * playback.
	 * <p>
	 * Sets {@code animationDone=true} when the sequence has finished all frames.
	 * Increments {@code wrapCount} each time the sequence loops.
	 */
	public static void updateAnimation() {
		long now = System.currentTimeMillis();
		boolean loop = false;
		boolean pingPong = false;
		boolean reversed = false;
		boolean interpolate = false;
		// Sequences of 0 or 1 frames, or already finished ones, are marked done immediately.
		if (!animationDone && seqLength[activeSheet][sequenceIndex] > 1) {
			if ((seqFlags[activeSheet][sequenceIndex] & 4) != 0)
				interpolate = true;
			byte flags = seqFlags[activeSheet][sequenceIndex];
			if ((flags & 8) != 0)
				loop = true;
			if ((flags & 16) != 0)
				pingPong = true;
			if ((flags & 32) != 0)
				reversed = true;
			byte next = nextFrame(currentFrame, loop, pingPong, reversed);
			if (interpolate) {
				// Durations are in 1/32 s: d*8000 >> 8 = d*31.25 ms. For example, d=32 gives 1000
				// ms and d=255 gives 7968 ms.
				int duration = 8000 * (seqDurations[activeSheet][sequenceIndex][currentFrame] & 0xff)
						>> 8;
				long elapsed = now - frameStartTime;
				// On the step where a looping sequence wraps back to its start, no interpolation
				// is done, so the sprite snaps to startX/startY instead of sliding there.
				if (elapsed < duration
						&& (!loop
						|| pingPong
						|| !reversed && next != 0
						|| reversed && next != seqLength[activeSheet][sequenceIndex] - 1)) {
					// Positions are interpolated in 16.16 fixed point. In originX + delta << 16
					// the addition binds first.
					int fromX = originX << 16;
					int fromY = originY << 16;
					int toX;
					int toY;
					if (currentFrame == next) {
						toX = fromX;
						toY = fromY;
					} else {
						// The delta of frame i is the move from frame i-1 to i. Going forward adds
						// the target frame's delta; going backward subtracts the current frame's
						// delta.
						if (direction == 1) {
							toX = originX + seqDeltas[activeSheet][sequenceIndex][next][0] << 16;
							toY = originY + seqDeltas[activeSheet][sequenceIndex][next][1] << 16;
						} else {
							toX = originX - seqDeltas[activeSheet][sequenceIndex][currentFrame][0] << 16;
							toY = originY - seqDeltas[activeSheet][sequenceIndex][currentFrame][1] << 16;
						}
					}
					currentX = (short) (fromX
							+ (toX - fromX) * elapsed / duration >> 16);
					currentY = (short) (fromY
							+ (toY - fromY) * elapsed / duration >> 16);
				}
				if (elapsed < duration)
					return;
				// A sequence that cannot advance (clamped at an end) is finished.
				if (next == currentFrame) {
					animationDone = true;
					return;
				}
				// Advancing by exactly the duration keeps timing free of drift. If the next
				// frame's time has also run out, frameStartTime is reset to now, dropping the lag.
				frameStartTime += duration;
				if (loop
						&& !pingPong
						&& (!reversed && next == 0
						|| reversed && next == seqLength[activeSheet][sequenceIndex] - 1)) {
					currentX = originX = startX;
					currentY = originY = startY;
					wrapCount++;
				} else {
					if (direction == 1) {
						originX += seqDeltas[activeSheet][sequenceIndex][next][0];
						originY += seqDeltas[activeSheet][sequenceIndex][next][1];
					} else {
						originX -= seqDeltas[activeSheet][sequenceIndex][currentFrame][0];
						originY -= seqDeltas[activeSheet][sequenceIndex][currentFrame][1];
					}
					long nextElapsed = now - frameStartTime;
					int nextDuration = 8000 * (seqDurations[activeSheet][sequenceIndex][next] & 0xff) >> 8;
					if (nextElapsed < nextDuration) {
						int fromX = originX << 16;
						int fromY = originY << 16;
						// This is a look-ahead only. nextFrame overwrites nextDirection, so it is
						// restored before being used.
						byte savedDirection = nextDirection;
						byte following = nextFrame(next, loop, pingPong, reversed);
						nextDirection = savedDirection;
						if (following == next) {
							currentX = originX;
							currentY = originY;
						} else {
							int toX;
							int toY;
							if (nextDirection == 1) {
								toX = originX + seqDeltas[activeSheet][sequenceIndex][following][0] << 16;
								toY = originY + seqDeltas[activeSheet][sequenceIndex][following][1] << 16;
							} else {
								toX = originX - seqDeltas[activeSheet][sequenceIndex][next][0] << 16;
								toY = originY - seqDeltas[activeSheet][sequenceIndex][next][1] << 16;
							}
							currentX = (short) (fromX
									+ (toX - fromX) * nextElapsed / nextDuration >> 16);
							currentY = (short) (fromY
									+ (toY - fromY) * nextElapsed / nextDuration >> 16);
						}
					} else {
						currentX = originX;
						currentY = originY;
						frameStartTime = now;
					}
				}
				currentFrame = next;
				direction = nextDirection;
			} else {
				int duration = 8000 * (seqDurations[activeSheet][sequenceIndex][currentFrame] & 0xff)
						>> 8;
				if (now - frameStartTime >= duration) {
					if (next != currentFrame) {
						frameStartTime += duration;
						if (loop
								&& !pingPong
								&& (!reversed && next == 0
								|| reversed && next == seqLength[activeSheet][sequenceIndex] - 1)) {
							currentX = startX;
							currentY = startY;
							wrapCount++;
						} else {
							if (direction == 1) {
								currentX += seqDeltas[activeSheet][sequenceIndex][next][0];
								currentY += seqDeltas[activeSheet][sequenceIndex][next][1];
							} else {
								currentX -= seqDeltas[activeSheet][sequenceIndex][currentFrame][0];
								currentY -= seqDeltas[activeSheet][sequenceIndex][currentFrame][1];
							}
							byte savedDirection = nextDirection;
							nextFrame(next, loop, pingPong, reversed);
							nextDirection = savedDirection;
						}
						currentFrame = next;
						direction = nextDirection;
						return;
					}
					animationDone = true;
				}
			}
			return;
		}
		animationDone = true;
	}

	/**
	 * Compute the next frame index within the current sequence and the travel
	 * direction that follows it, based on the three sequence behaviour flags.
	 *
	 * @param frame    Current frame index.
	 * @param loop     TRUE to loop the sequence.
	 * @param pingPong TRUE to reverse direction at the ends.
	 * @param reversed TRUE if the sequence plays backwards.
	 *
	 * @return The next frame index; the new direction is left in {@code nextDirection}.
	 */
	private static byte nextFrame(byte frame, boolean loop, boolean pingPong, boolean reversed) {
		// direction must be +1 or -1. Stepping past either end wraps, clamps or bounces by the
		// flags. A non-looping clamp returns the same frame, which updateAnimation treats as the
		// end.
		nextDirection = direction;
		byte next = (byte) (frame + direction);
		boolean pastEnd = next >= seqLength[activeSheet][sequenceIndex];
		boolean beforeStart = next < 0;
		if ((pastEnd && !loop && ((!pingPong && !reversed || (pingPong && reversed))))
				|| (beforeStart && !pingPong && reversed && loop))
			next = (byte) (seqLength[activeSheet][sequenceIndex] - 1);
		else if ((pastEnd && !pingPong && !reversed && loop)
				|| (beforeStart && !loop && ((!pingPong && reversed || (pingPong && !reversed)))))
			next = 0;
		else if (beforeStart && pingPong && ((!reversed && loop || reversed))) {
			next = 1;
			if (!reversed)
				wrapCount++;
		} else if (pastEnd && pingPong && ((reversed && loop || !reversed))) {
			next = (byte) (seqLength[activeSheet][sequenceIndex] - 2);
			if (reversed)
				wrapCount++;
		}
		// A looping ping-pong reverses on reaching either end frame.
		if (loop && pingPong && (next == 0 || next == seqLength[activeSheet][sequenceIndex] - 1))
			nextDirection = (byte) (-direction);
		if (!loop && pingPong) {
			if (next == 0 && reversed)
				nextDirection = 1;
			if (next == seqLength[activeSheet][sequenceIndex] - 1 && !reversed)
				nextDirection = -1;
		}
		return next;
	}

	/**
	 * Draw one frame of a sequence.
	 *
	 * @param slot     Sprite slot index.
	 * @param sequence Sequence index within that slot's sequence array.
	 * @param frame    Frame index within the sequence's frames array.
	 * @param x        Sprite X on screen.
	 * @param y        Sprite Y on screen.
	 * @param g        Target {@link Graphics} context.
	 */
	public static void drawSequenceFrame(int slot, int sequence, int frame, int x, int y, Graphics g) {
		if (frame < seqLength[slot][sequence]) {
			drawPart(slot, seqFrames[slot][sequence][frame], x, y, g);
		}
	}

	// ============================================================
	// DRAW PART
	// ============================================================

	/**
	 * Draw all sub-parts of a part to the {@link Graphics} context.
	 * <p>
	 * Each sub-part reference is decoded:
	 * <ul>
	 * <li>{@code < 256}: draw the frame at its position.
	 * <li>{@code < 512}: recurse into the referenced part.
	 * <li>{@code >= 512}: draw a stored shape (FILL: 0, DRAW: 1, LINE: 2) in
	 * its color, restoring the previous color afterwards.
	 * </ul>
	 *
	 * @param slot Sprite slot index.
	 * @param part Part index to draw.
	 * @param x    X translate.
	 * @param y    Y translate.
	 * @param g    Target {@link Graphics} context.
	 */
	public static void drawPart(
			int slot, int part, int x, int y, Graphics g) {
		// Part references must not form a cycle; the recursion has no depth limit.
		for (int sub = 0; sub < partCount[slot][part]; sub++) {
			int ref;
			if ((ref = partRefs[slot][part][sub] & 0xffff) < 256) {
				drawFrame(slot, ref,
						x + partPositions[slot][part][sub][0],
						y + partPositions[slot][part][sub][1], g);
			} else if (ref < 512) {
				drawPart(slot, ref - 256,
						x + partPositions[slot][part][sub][0],
						y + partPositions[slot][part][sub][1], g);
			} else {
				ref -= 512;
				int color = g.getColor();
				g.setColor(shapeColors[slot][ref]);
				switch (shapeTypes[slot][ref]) {
					case 0:
						g.fillRect(x + shapeRects[slot][ref][0] + partPositions[slot][part][sub][0],
								y + shapeRects[slot][ref][1] + partPositions[slot][part][sub][1],
								shapeRects[slot][ref][2], shapeRects[slot][ref][3]);
						break;
					case 1:
						g.drawRect(x + shapeRects[slot][ref][0] + partPositions[slot][part][sub][0],
								y + shapeRects[slot][ref][1] + partPositions[slot][part][sub][1],
								shapeRects[slot][ref][2], shapeRects[slot][ref][3]);
						break;
					// Type 2 uses the width and height fields as the line's end offset from its
					// start.
					case 2:
						g.drawLine(x + shapeRects[slot][ref][0] + partPositions[slot][part][sub][0],
								y + shapeRects[slot][ref][1] + partPositions[slot][part][sub][1],
								(x + shapeRects[slot][ref][0] + partPositions[slot][part][sub][0]
										+ shapeRects[slot][ref][2]),
								(y + shapeRects[slot][ref][1] + partPositions[slot][part][sub][1]
										+ shapeRects[slot][ref][3]));
						break;
					default:
						break;
				}
				g.setColor(color);
			}
		}
	}

	/**
	 * Build a PNG for one frame of a pixel sheet and create its image. Returns
	 * null for a frame that only reuses another frame's image.
	 */
	private static Image decodeFrame(int sheet, int frame) {
		if (!selectSheet(sheet))
			return null;
		dataOffset = -1;

		setFrameState(sheet, frame);
		Image image;
		// A reference frame with no palette override of its own gets no image. drawFrame draws it
		// from the referenced frame's image using the flip bits.
		if ((headerFlags & 2) != 0 && (headerFlags & 4) <= 0)
			image = null;
		else {
			pngLength = computeFrameLength(sheet);
			byte[] png = new byte[pngLength];
			writeFrameChunks(sheet, png, frame);
			bytesAllocated += pngLength;
			// IEND fills the final 12 bytes. pngLength already includes them through headerSize.
			copyBytes(png, iendChunk, pngLength - 12, 0, 0);
			image = Image.createImage(png, 0, pngLength);
			if (bytesAllocated >= gcThreshold) {
				System.gc();
				bytesAllocated = 0;
			}
		}
		return image;
	}

	public static void loadFrame(int slot, int frame, boolean release) {
		byte sheet = sheetIndex[slot];
		if (frameImages[slot] == null)
			return;
		// frameIndex and headerFlags are set by decodeFrame, so these two assignments must follow
		// the decode.
		frameImages[slot][frame] = decodeFrame(sheet, frame);
		frameImageIndex[slot][frame] = frameIndex;
		// Keeps only bits 6 and 7, giving flip values 0, 64, 128 or 192.
		frameFlip[slot][frame] = (byte) (headerFlags >> 6 << 6);
		if (release)
			resetBytesAllocated();
	}

	private static void preloadPart(int slot, int part) {
		for (int sub = 0; sub < partCount[slot][part]; sub++) {
			short ref;
			if ((ref = partRefs[slot][part][sub]) < 256) {
				if (frameImages[slot][ref] == null)
					loadFrame(slot, ref, false);
				// If a reference frame has no image of its own, its source frame is loaded too, so
				// drawFrame can use it.
				if (frameImages[slot][ref] == null && frameImages[slot][frameImageIndex[slot][ref]] == null)
					loadFrame(slot, frameImageIndex[slot][ref], false);
			} else if (ref < 512)
				preloadPart(slot, ref - 256);
		}
	}

	public static void preloadSequence(int slot, int sequence) {
		if (seqLength[slot][sequence] > 0) {
			for (int frame = 0; frame < seqLength[slot][sequence]; frame++)
				preloadPart(slot, seqFrames[slot][sequence][frame]);
		}
	}

	public static void prepareSheet(int slot, boolean partsOnly) {
		byte sheet = sheetIndex[slot];
		if (frameImages[slot] == null) {
			frameImages[slot] = new Image[frameCount[sheet]];
			frameFlip[slot] = new byte[frameCount[sheet]];
			frameImageIndex[slot] = new short[frameCount[sheet]];
		}
		// With structure data and partsOnly, only frames reachable from parts are decoded.
		// Otherwise every frame is decoded.
		if (partCount[slot] != null && partsOnly) {
			for (int part = 0; part < partCount[slot].length; part++)
				preloadPart(slot, part);
			return;
		}
		for (int frame = 0; frame < frameCount[sheet]; frame++)
			loadFrame(slot, frame, false);
	}

	public static int loadSheet(int sheet, boolean withOrigins, boolean deferImages, InputStream structure) {
		if (!selectSheet(sheet))
			return -1;
		int slot;
		if ((slot = findFreeSlot()) < 0)
			return -1;
		if (structure != null)
			readSheetStructure(slot, structure);
		dataOffset = -1;
		sheetIndex[slot] = (byte) sheet;
		// Deferred sheets get empty image arrays. Frames are filled later by loadFrame or
		// preloadSequence.
		if (!deferImages) {
			prepareSheet(slot, true);
			resetBytesAllocated();
		} else {
			frameImages[slot] = new Image[frameCount[sheet]];
			frameFlip[slot] = new byte[frameCount[sheet]];
			frameImageIndex[slot] = new short[frameCount[sheet]];
		}
		frameOrigins[slot] = new short[frameCount[sheet]][];
		if (withOrigins)
			computeOrigins(slot);
		inUse[slot] = true;
		return slot;
	}

	private static void computeFrameOrigin(int slot, int frame) {
		byte sheet;
		if (!selectSheet(sheet = sheetIndex[slot]))
			return;
		setFrameState(sheet, frame);
		int x = offsetX;
		int y = offsetY;
		// A frame flipped at decode (flag 0x08) has its offset mirrored within the sheet. For
		// example, on a sheet 64 wide, a frame at x=10 with width 20 moves to x=34.
		if ((headerFlags & 8) > 0) {
			int flip;
			if ((flip = headerFlags >> 6 << 6) == 128 || flip == 192)
				x = sheetWidth[sheet] - (offsetX + frameWidth);
			if (flip == 64 || flip == 192)
				y = sheetHeight[sheet] - (offsetY + frameHeight);
		}
		frameOrigins[slot][frame] = new short[]{(short) x, (short) y};
	}

	public static void computeOrigins(int slot) {
		byte sheet;
		if (!selectSheet(sheet = sheetIndex[slot]))
			return;
		for (int frame = 0; frame < frameCount[sheet]; frame++)
			computeFrameOrigin(slot, frame);
	}

	private static void clearSheetData(int slot) {
		partCount[slot] = null;
		partRects[slot] = null;
		partRefs[slot] = null;
		partPositions[slot] = null;
		shapeRects[slot] = null;
		shapeColors[slot] = null;
		shapeTypes[slot] = null;
		seqDeltas[slot] = null;
		seqOrigins[slot] = null;
		seqDurations[slot] = null;
		seqFrames[slot] = null;
		seqLength[slot] = null;
		seqFlags[slot] = null;
		System.gc();
	}

	public static void readSheetStructure(int slot, InputStream in) {
		DataInputStream data = new DataInputStream(in);
		try {
			// Counts are unsigned bytes. Shapes come first; then parts and then sequences are read
			// in one loop. An exception stops reading and leaves the remaining entries unset.
			int parts = data.readUnsignedByte();
			int sequences = data.readUnsignedByte();
			int shapes = data.readUnsignedByte();
			shapeRects[slot] = new short[shapes & 255][];
			shapeColors[slot] = new int[shapes & 255];
			shapeTypes[slot] = new byte[shapes & 255];
			for (int shape = 0; shape < (shapes & 255); shape++) {
				shapeRects[slot][shape] = new short[]{data.readShort(), data.readShort(),
						data.readShort(), data.readShort()};
				shapeColors[slot][shape] = data.readInt();
				shapeTypes[slot][shape] = data.readByte();
			}
			int total = (parts & 255) + (sequences & 255);
			partPositions[slot] = new short[parts][][];
			partCount[slot] = new byte[parts];
			partRefs[slot] = new short[parts][];
			// Parts without a rect keep {0, 0, 0, 0}.
			partRects[slot] = new short[parts][4];
			seqDeltas[slot] = new byte[sequences][][];
			seqOrigins[slot] = new short[sequences * 2];
			seqDurations[slot] = new byte[sequences][];
			seqFrames[slot] = new byte[sequences][];
			seqLength[slot] = new byte[sequences];
			seqFlags[slot] = new byte[sequences];
			for (int entry = 0; entry < total; entry++) {
				boolean hasDeltas = false;
				if (entry < parts) {
					int partRefCount = 0;
					int shapeRefCount = 0;
					byte flags = data.readByte();
					// Flag bits 7..3 mean: rect present, rect as shorts, part-ref slot list,
					// shape-ref slot list, positions as shorts.
					boolean hasRect = (flags >> 7 & 1) == 1;
					boolean shortRect = (flags >> 6 & 1) == 1;
					boolean hasPartRefs = (flags >> 5 & 1) == 1;
					boolean hasShapeRefs = (flags >> 4 & 1) == 1;
					boolean shortPositions = (flags >> 3 & 1) == 1;
					byte[] partRefSlots = null;
					byte[] shapeRefSlots = null;
					if (hasPartRefs) {
						partRefSlots = new byte[partRefCount = data.readUnsignedByte()];
						for (int i = 0; i < partRefCount; i++)
							partRefSlots[i] = data.readByte();
					}
					if (hasShapeRefs) {
						shapeRefSlots = new byte[shapeRefCount = data.readUnsignedByte()];
						for (int i = 0; i < shapeRefCount; i++)
							shapeRefSlots[i] = data.readByte();
					}
					byte count = data.readByte();
					partCount[slot][entry] = count;
					partRefs[slot][entry] = new short[count];
					partPositions[slot][entry] = new short[count][2];
					if (hasRect) {
						if (shortRect) {
							partRects[slot][entry] = new short[]{data.readShort(),
									data.readShort(), data.readShort(), data.readShort()};
						} else {
							partRects[slot][entry] = new short[]{data.readByte(),
									data.readByte(), data.readByte(), data.readByte()};
						}
					}
					for (int sub = 0; sub < count; sub++) {
						boolean isPart = false;
						boolean isShape = false;
						if (hasPartRefs) {
							for (int i = 0; i < partRefCount; i++) {
								if (partRefSlots[i] == sub) {
									isPart = true;
									partRefs[slot][entry][sub] = (short) (data.readUnsignedByte() + 256);
									break;
								}
							}
						}
						if (hasShapeRefs) {
							for (int i = 0; i < shapeRefCount; i++) {
								if (shapeRefSlots[i] == sub) {
									isShape = true;
									partRefs[slot][entry][sub] = (short) (data.readUnsignedByte() + 512);
									break;
								}
							}
						}
						// Sub-parts not listed as part or shape refs are frame refs.
						if (!isPart && !isShape)
							partRefs[slot][entry][sub] = (short) data.readUnsignedByte();
						if (!shortPositions) {
							partPositions[slot][entry][sub][0] = data.readByte();
							partPositions[slot][entry][sub][1] = data.readByte();
						} else {
							partPositions[slot][entry][sub][0] = data.readShort();
							partPositions[slot][entry][sub][1] = data.readShort();
						}
					}
				} else {
					int sequence = entry - parts;
					byte flags = data.readByte();
					// Origins are stored flattened: sequence s at 2s and 2s+1. They default to 0
					// unless flag 0x80 is set.
					seqOrigins[slot][sequence << 1] = 0;
					seqOrigins[slot][(sequence << 1) + 1] = 0;
					if ((flags & 0x80) != 0) {
						seqOrigins[slot][sequence << 1] = data.readShort();
						seqOrigins[slot][(sequence << 1) + 1] = data.readShort();
					}
					seqFlags[slot][sequence] = (byte) (flags & 0x7f);
					byte frames = data.readByte();
					// Bit 7 of the frame count marks per-frame deltas, so a sequence holds at most
					// 127 frames.
					if ((frames >> 7 & 1) == 1) {
						hasDeltas = true;
						frames &= ~0x80;
					}
					seqLength[slot][sequence] = frames;
					seqFrames[slot][sequence] = new byte[frames];
					seqDurations[slot][sequence] = new byte[frames];
					seqDeltas[slot][sequence] = new byte[frames][2];
					for (int frame = 0; frame < frames; frame++) {
						seqFrames[slot][sequence][frame] = data.readByte();
						seqDurations[slot][sequence][frame] = (byte) data.readUnsignedByte();
						if (hasDeltas)
							data.read(seqDeltas[slot][sequence][frame]);
					}
				}
			}
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * A frame's block starts at the sum of the sizes of the frames before it. With header flag
	 * 0x02, bytes 1-2 give the index of another frame. Size, offset and pixel data then come from
	 * that frame's block, while the palette override still comes from this frame's block at
	 * dataOffset.
	 */
	private static void setFrameState(int sheet, int frame) {
		frameIndex = (short) frame;
		frameOffset = dataOffset = sumFrameSizes(sheet, frame);

		blockFlags = headerFlags = frameData[sheet][dataOffset] & 0xff;

		filterType = 2;
		offsetX = 0;
		offsetY = 0;
		if ((headerFlags & 2) > 0) {
			frameIndex = bytesToShort(frameData[sheet][dataOffset + 1], frameData[sheet][dataOffset + 2]);
			frameOffset = sumFrameSizes(sheet, frameIndex);
			blockFlags = frameData[sheet][frameOffset];
		}
		if ((blockFlags & 1) > 0)
			filterType = 0;
		boolean hasSize = false;
		// With sheet flag 0x04, width and height are big-endian shorts at +1..+4 and the offsets
		// are at +5..+8. Otherwise each is one byte: sizes at +1, +2 and offsets at +3, +4.
		if ((blockFlags & 16) > 0) {
			hasSize = true;
			if ((sheetFlags[sheet] & 4) > 0) {
				frameWidth = bytesToShort(frameData[sheet][frameOffset + 1], frameData[sheet][frameOffset + 2]);
				frameHeight = bytesToShort(frameData[sheet][frameOffset + 3], frameData[sheet][frameOffset + 4]);
			} else {
				frameWidth = (short) (frameData[sheet][frameOffset + 1] & 0xff);
				frameHeight = (short) (frameData[sheet][frameOffset + 2] & 0xff);
			}
		} else {
			frameWidth = sheetWidth[sheet];
			frameHeight = sheetHeight[sheet];
		}
		if (hasSize && (blockFlags & 32) > 0) {
			if ((sheetFlags[sheet] & 4) > 0) {
				offsetX = bytesToShort(frameData[sheet][frameOffset + 5],
						frameData[sheet][frameOffset + 5 + 1]);
				offsetY = bytesToShort(frameData[sheet][frameOffset + 5 + 2],
						frameData[sheet][frameOffset + 5 + 3]);
			} else {
				offsetX = (short) (frameData[sheet][frameOffset + 3] & 0xff);
				offsetY = (short) (frameData[sheet][frameOffset + 3 + 1] & 0xff);
			}
		}
	}

	public static int loadPixelSheet(InputStream in, boolean cacheCrc) {
		int slot;
		// A slot counts as free while frameData is null, which happens when loading fails before
		// the last arrays are set.
		if ((slot = findFreeFrameSlot()) < 0)
			return -1;
		try {
			useCache[slot] = cacheCrc;
			DataInputStream data = new DataInputStream(in);
			if (data.readUnsignedByte() + data.readUnsignedByte() != 149)
				return -1;
			if (data.readUnsignedByte() != 2)
				return -1;
			// Both counts are stored plus one. For example, stored 11 and 3 give 10 entries, of
			// which 2 are palette rows and 8 are frames.
			short entryTotal = (short) (data.readShort() - 1);
			sheetWidth[slot] = data.readShort();
			sheetHeight[slot] = data.readShort();
			rowCount[slot] = (short) (data.readShort() - 1);
			frameCount[slot] = (short) (entryTotal - rowCount[slot]);
			sheetFlags[slot] = data.readByte();
			frameSizes[slot] = new short[frameCount[slot]];
			rowSizes[slot] = new short[rowCount[slot]];
			if (useCache[slot])
				crcCache[slot] = new int[frameCount[slot]];
			data.readByte();
			pngHeader[slot] = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10,
					0, 0, 0, 13, 73, 72, 68, 82,
					0, 0, 0, 0, 0, 0, 0, 0,
					8, 3, 0, 0, 0,
					0, 0, 0,
					0};
			// Width and height go into the IHDR data at 16 and 20. The CRC covers the chunk tag
			// and data, which is 17 bytes starting at offset 12.
			writeInt(sheetWidth[slot], pngHeader[slot], 16);
			writeInt(sheetHeight[slot], pngHeader[slot], 20);
			writeInt(crc32(pngHeader[slot], 12, pngHeader[slot].length - 4 - 12),
					pngHeader[slot], pngHeader[slot].length - 4);
			short paletteLength = data.readShort();
			int entries = rowCount[slot] + frameCount[slot];
			// This is a table of big-endian 16-bit sizes, rows first and frames after.
			byte[] sizes = new byte[entries << 1];
			readFully(data, 0, -1, sizes);
			int rowBytes = 0;
			int frameBytes = 0;
			short rows = rowCount[slot];
			for (int entry = 0; entry < entries; entry++) {
				int at = entry << 1;
				int size = bytesToShort(sizes[at], sizes[at + 1]) & 65535;
				if (entry < rows) {
					rowSizes[slot][entry] = (short) size;
					rowBytes += size;
				} else {
					frameSizes[slot][entry - rows] = (short) size;
					frameBytes += size;
				}
			}
			data.readByte();
			transparentIndex[slot] = data.readShort();
			if (transparentIndex[slot] != -1) {
				// The tRNS chunk is 13 bytes: length 1, tag, one data byte and the CRC over the
				// tag and data.
				transparencyChunk[slot] = new byte[]{0, 0, 0, 1,
						0x74, 0x52, 0x4E, 0x53, (byte) transparentIndex[slot],
						0, 0, 0, 0};
				writeInt(crc32(transparencyChunk[slot], 4, transparencyChunk[slot].length - 4 - 4),
						transparencyChunk[slot], transparencyChunk[slot].length - 4);
			}
			// The chunk holds a 4-byte length, the tag, paletteLength - 1 colour bytes and the
			// CRC.
			paletteChunk[slot] = new byte[8 + paletteLength - 1 + 4];
			data.readByte();
			writeInt(paletteLength - 1, paletteChunk[slot], 0);
			copyBytes(paletteChunk[slot], plteTag, 4, 0, 0);
			readFully(data, 8, paletteLength - 1, paletteChunk[slot]);
			writeInt(crc32(paletteChunk[slot], 4, paletteChunk[slot].length - 4 - 4),
					paletteChunk[slot], paletteChunk[slot].length - 4);
			activePaletteChunk[slot] = paletteChunk[slot];
			currentPalette[slot] = 0;
			paletteRows[slot] = new byte[rowBytes];
			frameData[slot] = new byte[frameBytes];
			readFully(data, 0, -1, paletteRows[slot]);
			readFully(data, 0, -1, frameData[slot]);
			in.close();
		} catch (IOException e) {
			slot = -1;
		}
		// The CRC table is only needed while building chunks. crc32 rebuilds it on demand.
		releaseCrcTable();
		return slot;
	}

	// ============================================================
	// INTERNAL I/O HELPERS
	// ============================================================

	/**
	 * Fill a byte array by repeatedly calling {@link DataInputStream#read}.
	 * A length of -1 means the whole array.
	 */
	private static void readFully(DataInputStream in, int offset, int length,
								  byte[] buffer) {
		int total = 0;
		if (length == -1)
			length = buffer.length;
		try {
			int read;
			do {
				// A read of -1 ends the loop at end of stream, leaving the rest of the buffer as
				// it was. Exceptions are swallowed.
				read = in.read(buffer, offset + total, length - total);
				total += read;
			} while (read != -1 && total < length);
		} catch (Exception e) {
		}
	}

	/**
	 * Build the standard CRC-32 lookup table using the 0xEDB88320 polynomial.
	 */
	private static void initCrcTable() {
		crcTable = new int[256];
		for (int n = 0; n < 256; n++) {
			int crc = n;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 1) != 0 ? 0xedb88320 ^ (crc >>> 1) : (crc >>> 1);
			crcTable[n] = crc;
		}
		crcTableReady = true;
	}

	/**
	 * Release the CRC-32 lookup table and trigger a GC pass.
	 */
	private static void releaseCrcTable() {
		if (crcTableReady) {
			crcTable = null;
			crcTableReady = false;
			System.gc();
		}
	}

	/**
	 * Serialize a 32-bit integer as a 4-byte big-endian byte array.
	 */
	private static byte[] intToBytes(int value) {
		return new byte[]{(byte) (value >>> 24 & 255),
				(byte) (value >>> 16 & 255),
				(byte) (value >>> 8 & 255),
				(byte) (value & 255)};
	}

	/**
	 * Compute the standard PNG CRC-32 over a data array slice.
	 */
	private static int crc32(byte[] data, int offset, int length) {
		if (!crcTableReady)
			initCrcTable();
		int crc = -1;
		while (--length >= 0)
			crc = crcTable[(crc ^ data[offset++]) & 255] ^ (crc >>> 8);
		return ~crc;
	}

	/**
	 * Copy bytes from {@code source} into {@code target}. If {@code length == 0},
	 * copies the entire {@code source}.
	 *
	 * @return The number of bytes copied.
	 */
	private static int copyBytes(byte[] target, byte[] source, int targetOffset, int sourceOffset, int length) {
		if (length == 0)
			length = source.length;
		System.arraycopy(source, sourceOffset, target, targetOffset, length);
		return length;
	}

	/**
	 * Write a 32-bit big-endian integer into {@code target} at {@code offset}.
	 */
	private static void writeInt(int value, byte[] target, int offset) {
		target[offset++] = (byte) (value >> 24 & 255);
		target[offset++] = (byte) (value >> 16 & 255);
		target[offset++] = (byte) (value >> 8 & 255);
		target[offset] = (byte) (value & 255);
	}

	/**
	 * Sum the 16-bit frame sizes for the first {@code count} frames of a sheet.
	 */
	private static int sumFrameSizes(int sheet, int count) {
		int total = 0;
		for (int i = 0; i < count; i++)
			total += (frameSizes[sheet][i] & 0xffff);
		return total;
	}

	private static final int computeFrameLength(int sheet) {
		// Packed frames are rebuilt as an uncompressed zlib stream. For example, a 16x16 frame is
		// 256 + 16 + 11 = 283 bytes plus headerSize.
		if ((blockFlags & 1) > 0)
			return frameWidth * frameHeight + frameHeight + 11 + headerSize;
		// Stored frames are copied as they are. The length is the block size minus its header,
		// plus the zlib header bytes this code prepends, minus pngPadding. With pngPadding 4, the
		// block's last 4 bytes become the IDAT CRC.
		return (frameSizes[sheet][frameIndex] & 0xffff) - headerLength(sheet)
				+ headerSize + filterType - pngPadding;
	}

	/**
	 * The block header is 1 flag byte, plus the size fields (2 + indexBytes), plus the offset
	 * fields (2 + indexBytes), plus any palette override. For example, with short fields and no
	 * override: 1 + 4 + 4 = 9.
	 */
	private static int headerLength(int sheet) {
		int length = 1;
		if ((blockFlags & 16) > 0) {
			length += 2 + indexBytes;
			if ((blockFlags & 32) > 0)
				length += 2 + indexBytes;
		}
		if ((blockFlags & 4) > 0)
			length += subEntrySize(sheet, frameOffset + length);
		return length;
	}

	private static int subEntrySize(int sheet, int offset) {
		// The first byte stores the entry count minus one, and each entry is 4 bytes (index, R, G,
		// B). A stored 2 gives 3 entries: 3*4 + 1 = 13 bytes.
		return (((frameData[sheet][offset] & 0xff) + 1) << 2) + 1;
	}

	public static void applyTint(int sheet, int percent, boolean grayscale) {
		// -1 marks the palette as tinted, so any later setPalette call rebuilds or restores it.
		currentPalette[sheet] = -1;
		activePaletteChunk[sheet] = null;
		activePaletteChunk[sheet] = new byte[paletteChunk[sheet].length];
		copyBytes(activePaletteChunk[sheet], paletteChunk[sheet], 0, 0, 0);
		int colors = (activePaletteChunk[sheet].length - 12) / 3;
		int pos = 8;
		for (int i = 0; i < colors; i++) {
			tintR = (activePaletteChunk[sheet][pos + 0] & 255);
			tintG = (activePaletteChunk[sheet][pos + 1] & 255);
			tintB = (activePaletteChunk[sheet][pos + 2] & 255);
			// Percent scales each component, with values above 100 brightening up to 255.
			// Grayscale averages the already scaled components.
			tintR = (tintR * percent / 100);
			tintG = (tintG * percent / 100);
			tintB = (tintB * percent / 100);
			if (grayscale) {
				int average;
				tintR = average = (tintR + tintB + tintG) / 3;
				tintG = average;
				tintB = average;
			}
			if (tintR > 255)
				tintR = 255;
			if (tintG > 255)
				tintG = 255;
			if (tintB > 255)
				tintB = 255;
			activePaletteChunk[sheet][pos + 0] = (byte) tintR;
			activePaletteChunk[sheet][pos + 1] = (byte) tintG;
			activePaletteChunk[sheet][pos + 2] = (byte) tintB;
			pos += 3;
		}
		writeInt(crc32(activePaletteChunk[sheet], 4, paletteChunk[sheet].length - 8),
				activePaletteChunk[sheet], activePaletteChunk[sheet].length - 4);
		releaseCrcTable();
	}

	/**
	 * Switch the active palette of a sheet to row {@code palette} (1-based);
	 * 0 restores the original palette.
	 */
	public static void setPalette(int sheet, int palette) {
		if (!selectSheet(sheet))
			return;
		if (palette == 0) {
			if (currentPalette[sheet] != 0) {
				activePaletteChunk[sheet] = null;
				activePaletteChunk[sheet] = paletteChunk[sheet];
				currentPalette[sheet] = (short) palette;
			}
			return;
		}
		if (currentPalette[sheet] == palette || currentPalette[sheet] > rowCount[sheet])
			return;
		currentPalette[sheet] = (short) palette;
		// Row data starts one byte into paletteRows. Each row has the same count-then-4-byte-entry
		// layout as a frame palette override.
		int pos = 1;
		palette--;
		for (int row = 0; row < palette; row++)
			pos += rowSizes[sheet][row];
		int count = (paletteRows[sheet][pos] & 0xff) + 1;
		activePaletteChunk[sheet] = null;
		activePaletteChunk[sheet] = new byte[paletteChunk[sheet].length];
		copyBytes(activePaletteChunk[sheet], paletteChunk[sheet], 0, 0, 0);
		pos++;
		for (int i = 0; i < count; i++) {
			int color = paletteRows[sheet][pos] & 0xff;
			copyBytes(activePaletteChunk[sheet], paletteRows[sheet],
					8 + ((color << 2) - color), pos + 1, 3);
			pos += 4;
		}
		writeInt(crc32(activePaletteChunk[sheet], 4, paletteChunk[sheet].length - 8),
				activePaletteChunk[sheet], activePaletteChunk[sheet].length - 4);
		releaseCrcTable();
	}

	/**
	 * Write the header, palette, optional transparency and IDAT chunks of a frame
	 * into {@code png}. Frames with block flag 0x01 are stored as packed palette
	 * indices and are expanded into an uncompressed zlib stream here.
	 */
	private static void writeFrameChunks(int sheet, byte[] png, int frame) {
		int pos = copyBytes(png, buildHeader(sheet), 0, 0, 0);
		copyBytes(png, buildPaletteChunk(sheet), pos, 0, 0);
		pos += paletteChunk[sheet].length;
		int headerLen = headerLength(sheet);
		int dataLength = computeFrameLength(sheet) - headerSize;
		if (transparentIndex[sheet] != -1)
			pos += copyBytes(png, transparencyChunk[sheet], pos, 0, 0);
		int crcStart;
		int dataStart;
		if ((blockFlags & 1) == 0) {
			crcStart = pos + copyBytes(png, intToBytes(dataLength), pos, 0, 0);
			dataStart = crcStart + copyBytes(png, idatTag, crcStart, 0, 0);
			png[dataStart + 0] = 120;
			png[dataStart + 1] = -38;
			// The copy length works out to the block size minus headerLen. When pngPadding is 4,
			// the copy runs 4 bytes past dataLength and fills the CRC slot from the stored data.
			// The CRC is only computed below when sheet flag bit 0 is set or the frame is packed.
			copyBytes(png, frameData[sheet], dataStart + filterType, frameOffset + headerLen,
					dataLength - filterType + pngPadding);
		} else {
			int payloadStart = headerLen + 2;
			byte bitDepth = frameData[sheet][frameOffset + headerLen];
			int paletteSize = frameData[sheet][frameOffset + headerLen + 1] & 0xff;
			int pixelOffset = payloadStart + paletteSize;
			int out = 0;
			int pixels = frameWidth * frameHeight;
			int src = frameOffset + pixelOffset;
			byte[] colorMap = null;
			// With no stored map and depth 8, bytes are used directly. With no map and a lower
			// depth, the identity map is used. Otherwise the stored table following the two
			// depth/size bytes is used.
			if (paletteSize == 0) {
				if (bitDepth != 8) {
					int size;
					colorMap = new byte[size = (1 << bitDepth)];
					for (int i = 0; i < size; i++)
						colorMap[i] = (byte) i;
				}
			} else {
				colorMap = new byte[paletteSize];
				System.arraycopy(frameData[sheet], frameOffset + headerLen + 2, colorMap, 0, colorMap.length);
			}
			// The 8 spare bytes absorb the whole groups the unpack loops write past the last
			// pixel. For example, 10 one-bit pixels write 16 entries.
			byte[] indices = new byte[pixels + 8];
			switch (bitDepth) {
				case 8:
					while (out < pixels)
						indices[out++] = (byte) (frameData[sheet][src++] & 0xff);
					break;
				case 1:
					while (out < pixels) {
						indices[out++] = colorMap[(frameData[sheet][src] >> 7) & 1];
						indices[out++] = colorMap[(frameData[sheet][src] >> 6) & 1];
						indices[out++] = colorMap[(frameData[sheet][src] >> 5) & 1];
						indices[out++] = colorMap[(frameData[sheet][src] >> 4) & 1];
						indices[out++] = colorMap[(frameData[sheet][src] >> 3) & 1];
						indices[out++] = colorMap[(frameData[sheet][src] >> 2) & 1];
						indices[out++] = colorMap[(frameData[sheet][src] >> 1) & 1];
						indices[out++] = colorMap[frameData[sheet][src] & 1];
						src++;
					}
					break;
				case 4:
					while (out < pixels) {
						indices[out++] = colorMap[(frameData[sheet][src] >> 4) & 15];
						indices[out++] = colorMap[frameData[sheet][src] & 15];
						src++;
					}
					break;
				case 2:
					while (out < pixels) {
						indices[out++] = colorMap[(frameData[sheet][src] >> 6) & 3];
						indices[out++] = colorMap[(frameData[sheet][src] >> 4) & 3];
						indices[out++] = colorMap[(frameData[sheet][src] >> 2) & 3];
						indices[out++] = colorMap[frameData[sheet][src] & 3];
						src++;
					}
					break;
				// Eight 5-bit pixels are packed into 5 bytes.
				case 5:
					while (out < pixels) {
						int high = ((frameData[sheet][src] & 0xff) << 24
								| (frameData[sheet][src + 1] & 0xff) << 16
								| (frameData[sheet][src + 2] & 0xff) << 8
								| (frameData[sheet][src + 3] & 0xff));
						int low = (frameData[sheet][src + 4] & 0xff) << 24;
						indices[out++] = colorMap[(high >> 27) & 31];
						indices[out++] = colorMap[(high >> 22) & 31];
						indices[out++] = colorMap[(high >> 17) & 31];
						indices[out++] = colorMap[(high >> 12) & 31];
						indices[out++] = colorMap[(high >> 7) & 31];
						indices[out++] = colorMap[(high >> 2) & 31];
						// The seventh pixel spans bytes 3 and 4: the two low bits of high followed
						// by the three top bits of low.
						indices[out++] = colorMap[((high << 3) | ((low >> 29) & 7)) & 31];
						indices[out++] = colorMap[(low >> 24) & 31];
						src += 5;
					}
					break;
				// Four 6-bit pixels are packed into 3 bytes.
				case 6:
					while (out < pixels) {
						int bits = ((frameData[sheet][src] & 0xff) << 16
								| (frameData[sheet][src + 1] & 0xff) << 8
								| (frameData[sheet][src + 2] & 0xff));
						indices[out++] = colorMap[(bits >> 18) & 63];
						indices[out++] = colorMap[(bits >> 12) & 63];
						indices[out++] = colorMap[(bits >> 6) & 63];
						indices[out++] = colorMap[bits & 63];
						src += 3;
					}
					break;
				default:
					break;
			}
			// Each row is prefixed with one filter byte of 0, so the raw length is w*h + h. The
			// IDAT payload adds 11 bytes: a 2-byte zlib header, a 5-byte stored-block header and a
			// 4-byte Adler-32.
			int rawLength = frameWidth * frameHeight + frameHeight;
			crcStart = pos + copyBytes(png, intToBytes(rawLength + 11), pos, 0, 0);
			int write = dataStart = crcStart + copyBytes(png, idatTag, crcStart, 0, 0);
			// zlib header followed by a single stored deflate block
			png[write++] = 120;
			png[write++] = -38;
			png[write++] = 1;
			png[write++] = (byte) rawLength;
			png[write++] = (byte) (rawLength >>> 8);
			png[write++] = (byte) (~rawLength);
			png[write++] = (byte) (~rawLength >>> 8);
			int rawStart = write;
			int flip = 0;
			if ((headerFlags & 8) > 0)
				flip = headerFlags >> 6 << 6;
			// Pixel flipping only applies with header flag 0x08: 64 flips rows, 128 flips columns,
			// 192 flips both.
			switch (flip) {
				case 0:
					for (int row = 0; row < frameHeight; row++) {
						png[write++] = 0;
						System.arraycopy(indices, row * frameWidth, png, write, frameWidth);
						write += frameWidth;
					}
					break;
				case 64:
					for (int row = 0; row < frameHeight; row++) {
						png[write++] = 0;
						System.arraycopy(indices, (frameHeight - row - 1) * frameWidth, png, write, frameWidth);
						write += frameWidth;
					}
					break;
				case 128:
					for (int row = 0; row < frameHeight; row++) {
						int from = (row + 1) * frameWidth;
						png[write++] = 0;
						for (int col = 0; col < frameWidth; col++)
							png[write++] = indices[--from];
					}
					break;
				case 192:
					for (int row = 0; row < frameHeight; row++) {
						int from = (frameHeight - row) * frameWidth;
						png[write++] = 0;
						for (int col = 0; col < frameWidth; col++)
							png[write++] = indices[--from];
					}
					break;
				default:
					break;
			}
			bytesAllocated += indices.length;
			if (colorMap != null)
				bytesAllocated += colorMap.length;
			// zlib stores Adler-32 big-endian directly after the raw data, starting from 1.
			copyBytes(png, intToBytes((int) adler(1L, png, rawStart, rawLength)), write, 0, 0);
		}
		// The CRC covers the IDAT tag and payload (dataLength + 4 bytes starting at crcStart). A
		// cached value of 0 counts as "not cached", so a frame whose CRC really is 0 is recomputed
		// each time.
		if ((sheetFlags[sheet] & 1) > 0 || (blockFlags & 1) > 0) {
			int crc;
			if (useCache[sheet] && crcCache[sheet][frame] != 0)
				crc = crcCache[sheet][frame];
			else {
				crc = crc32(png, crcStart, dataLength + 4);
				if (useCache[sheet])
					crcCache[sheet][frame] = crc;
			}
			writeInt(crc, png, dataStart + dataLength);
		}
	}

	private static byte[] buildHeader(int sheet) {
		if ((blockFlags & 16) == 0)
			return pngHeader[sheet];
		int length;
		byte[] header = new byte[length = pngHeader[sheet].length];
		copyBytes(header, pngHeader[sheet], 0, 0, 0);
		writeInt(frameWidth, header, 16);
		writeInt(frameHeight, header, 20);
		writeInt(crc32(header, 12, length - 12 - 4), header, length - 4);
		return header;
	}

	private static byte[] buildPaletteChunk(int sheet) {
		if ((headerFlags & 4) == 0 && (blockFlags & 4) == 0)
			return activePaletteChunk[sheet];
		// The override is read from the requested frame's own block. For a reference frame, only
		// the 2-byte target index follows the flag byte.
		int pos = dataOffset + 1;
		if ((headerFlags & 2) > 0)
			pos += 2;
		else if ((blockFlags & 16) > 0) {
			pos += 2 + indexBytes;
			if ((blockFlags & 32) > 0)
				pos += 2 + indexBytes;
		}
		int count = (frameData[sheet][pos] & 0xff) + 1;
		pos++;
		// The override is applied on top of the active palette, so a palette row or tint stays in
		// effect for colours the frame does not override.
		byte[] chunk = new byte[paletteChunk[sheet].length];
		copyBytes(chunk, activePaletteChunk[sheet], 0, 0, 0);
		for (int i = 0; i < count; i++) {
			int color = frameData[sheet][pos] & 0xff;
			// Colour n sits at byte 8 + 3n of the chunk, after the length and tag. For example,
			// colour 5 is at offset 23.
			copyBytes(chunk, frameData[sheet], 8 + ((color << 2) - color), pos + 1, 3);
			pos += 4;
		}
		writeInt(crc32(chunk, 4, paletteChunk[sheet].length - 8), chunk, chunk.length - 4);
		return chunk;
	}

	/**
	 * This sets the per-sheet globals that setFrameState, headerLength and computeFrameLength
	 * read, so it must run before them. It always returns true.
	 */
	private static boolean selectSheet(int sheet) {
		int transparencySize = 0;
		if (transparentIndex[sheet] != -1)
			transparencySize = 13;
		pngPadding = (byte) ((sheetFlags[sheet] & 1) > 0 ? 0 : 4);
		indexBytes = (byte) ((sheetFlags[sheet] & 4) > 0 ? 2 : 0);
		// headerSize = 12 (IDAT length, tag and CRC) + 33 (signature and IHDR) + 13 for tRNS if
		// present + palette chunk + 12 (IEND). For example, 16 colours with tRNS gives 12 + 33 +
		// 13 + 60 + 12 = 130.
		headerSize = 12 + (33 + transparencySize) + paletteChunk[sheet].length + 12;
		bytesAllocated = 0;
		return true;
	}

	private static short bytesToShort(byte high, byte low) {
		return (short) ((high & 255) << 8 | low & 255);
	}

	/**
	 * Compute the Adler-32 checksum of a data slice, starting from {@code start}.
	 */
	private static long adler(long start, byte[] data, int offset, int length) {
		long s1 = start & 65535L;
		long s2 = start >> 16 & 65535L;
		while (--length >= 0) {
			s1 += data[offset++] & 255;
			s2 += s1;
			s1 %= 65521;
			s2 %= 65521;
		}
		return s1 | s2 << 16;
	}

	public static void resetBytesAllocated() {
		bytesAllocated = 0;
		if (!crcTableReady)
			System.gc();
		else
			releaseCrcTable();
	}

	public static Image loadImage(String name) {
		Image image = null;
		try {
			// The name is resolved from the resource root. Any failure returns null.
			image = Image.createImage("/" + name);
		} catch (Exception ex) {
		}
		return image;
	}
}
