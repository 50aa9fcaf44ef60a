/*
 * Draws three kinds of on-screen text for a Java ME game, all from shared static state: a dialogue
 * box that types out wrapped text page by page while SpriteCache sequences animate around it, a
 * boxed selection menu with optional title, icon and cyclable sub-options, and bitmap-font strings
 * that are measured and drawn glyph by glyph. A dialogue is prepared by loadGroup and then
 * setText. Each frame, update advances the current sequence and playFrame draws and steps the
 * dialogue's state machine, until playFrame returns true. A menu is prepared by setupMenu and
 * driven by handleInput and drawMenu until drawMenu returns true and drops its arrays. Fonts are
 * allocated by initFonts before loadFont, and zero-separated UTF-8 string tables are kept in nine
 * slots and read by index.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuRenderer {

   /**
    * Alignment of dialogue text as drawText reads it: 4 left, 8 anchored at the right edge of the
    * text area, 1 centred, 128 justified.
    */
   public static int textAlign;
   /**
    * Pixel distance between text lines; when above zero it replaces the font's own line height,
    * both for dialogue pages and for menu rows.
    */
   public static int lineSpacing;
   /**
    * Frame group for the current block, taken from the low six bits of a block's "|h" header;
    * playFrame uses the three sequences starting at frameBase[slotIndex] + frameIndex * 3.
    */
   public static int frameIndex;
   /**
    * Characters revealed per playFrame call; zero or less lays out a whole page on the first
    * typing call.
    */
   public static int textSpeed;
   public static boolean fullRedraw;
   /**
    * These six coordinates mirror SpriteCache's origin, start and current position fields;
    * setEntry sets all of them to the first frame's position, and saveState and restoreState copy
    * them across.
    */
   public static short prevX;
   public static short prevY;
   public static short startX;
   public static short startY;
   public static short posX;
   public static short posY;
   /**
    * Wrapped dialogue as returned by wrapText, one array of lines per "|h" block; the first line
    * of a block may still begin with its four-character header, which drawText strips.
    */
   private static String[][] textBlocks;
   /**
    * Selects the dialogue panel: it indexes SpriteCache.partRects for the text area and frameBase
    * for the frame groups, and it offsets the per-slot sequences after tableOffset, so it must be
    * set before loadGroup preloads them.
    */
   public static int slotIndex;
   /**
    * First sequence index after the frame groups, found by loadGroup; three sequences per slot
    * start here, followed by two per slot after 3 * entryCount.
    */
   public static short tableOffset;
   /**
    * Sequence that playFrame currently plays or draws; it is set only through setEntry.
    */
   public static byte entryIndex;
   public static byte currentFrame;
   public static byte blockIndex;
   /**
    * Time the current sequence started; it is handed to SpriteCache.updateAnimation as
    * frameStartTime.
    */
   public static long startTime;
   /**
    * True once SpriteCache reports that the current sequence has finished; playFrame waits on it
    * to move between animation states.
    */
   private static boolean animDone;
   /**
    * Frame step of the current sequence: -1 for sequences flagged 32, which start at their last
    * frame, and 1 otherwise.
    */
   private static byte direction;
   public static int dialogueSheet;
   /**
    * Sequence and position captured when a page or block ends; states 3 and 4 draw it frozen on
    * frame 0 while they wait.
    */
   private static int heldEntry;
   private static int heldX;
   private static int heldY;
   /**
    * Number of frame groups, read by loadGroup from the first value of the sheet's origin table.
    */
   public static int entryCount;
   /**
    * For each frame group, the index of its first sequence: the position just after the group's
    * count byte in the sequence flag table.
    */
   public static byte[] frameBase;
   /**
    * Line of the current block being typed; the lines of the same page before it are drawn in
    * full.
    */
   private static short lineIndex;
   /**
    * Set by update and by state changes so that state 2 repaints the panel and the sequence once
    * before typing on.
    */
   private static boolean redrawScene;
   /**
    * Dialogue state: -1 reset, 0 and 1 opening sequences, 2 typing, 3 waiting at the end of a page
    * or block, 4 waiting after the last block, 5 and 6 moving to the next block's frame group, 7
    * and 8 closing sequences, 9 finished.
    */
   private static int state;
   /**
    * Number of characters of the current line that are shown; it may run up to the line length
    * plus textSpeed before the line counts as done.
    */
   private static int charIndex;
   /**
    * Set when state 3 was entered at the end of a block rather than at the end of a page.
    */
   private static boolean blockEnded;
   /**
    * Both flags are cleared again when the wait in state 3 is left.
    */
   private static boolean autoAdvance;
   private static boolean continueBlock;
   public static int kind;
   /**
    * Menu colours: highlight bar, title strip, background, outer frame and inner frame.
    */
   public static int highlightColor;
   public static int titleColor;
   public static int fillColor;
   public static int borderColor;
   public static int shadowColor;
   /**
    * Final menu rectangle computed by setupMenu, including padding, icon column and title strip;
    * halfHeight and halfWidth are used for centring.
    */
   public static short boxX = 0;
   public static short boxY = 0;
   public static short boxWidth = 0;
   public static short boxHeight = 0;
   public static short halfHeight = 0;
   public static short halfWidth = 0;
   /**
    * Menu rectangle in 16.16 fixed point while it grows from its centre, of which drawMenu uses
    * the integer part; stepWidth and stepHeight are half of the growth per call.
    */
   public static int animWidth = 0;
   public static int animHeight = 0;
   public static int animX = 0;
   public static int animY = 0;
   public static int stepWidth = 0;
   public static int stepHeight = 0;
   /**
    * Font slot used for the selected row when useAltColor is set.
    */
   public static int selectedFont = 0;
   public static int titleFont;
   /**
    * Anchor passed to setupMenu; it also serves as the label alignment unless an icon forces left
    * alignment.
    */
   public static int menuAlign;
   /**
    * Selected row, or -1 when no item has a positive flag; lastSelected is the row drawn as
    * selected last time, so that drawMenu can repaint only the two rows that changed.
    */
   public static byte selectedIndex = 0;
   public static byte itemCount = 0;
   public static byte lastSelected = 0;
   /**
    * First and last rows with a positive flag; up and down wrap between them.
    */
   public static byte lastIndex = 0;
   public static byte firstIndex = 0;
   public static byte iconWidth = 0;
   public static byte iconHeight = 0;
   /**
    * Vertical offset that centres the icon on a text row; it is negative when the icon is taller
    * than the font cell.
    */
   public static byte iconOffsetY = 0;
   /**
    * At least 4; halfPadding is half of it.
    */
   public static byte padding = 0;
   public static byte halfPadding = 0;
   /**
    * Value for each row that is set as GemCanvas.gameState or passed to handleCommand; entry 0 is
    * used when no row is selectable.
    */
   public static byte[] itemCommands;
   public static byte itemHeight;
   public static boolean hasIcon;
   public static boolean hasTitle;
   /**
    * True while the opening growth is running.
    */
   public static boolean animated;
   /**
    * Rows that have a positive flag and a sub-label array; left and right cycle through their
    * sub-labels.
    */
   public static boolean[] isExpandable;
   /**
    * Requests a full repaint of the box; drawMenu clears it after its text pass.
    */
   public static boolean needsRedraw;
   /**
    * When false, drawMenu skips the background, the frame and the erasing rectangles, but still
    * draws the text and the highlight.
    */
   public static boolean visible;
   public static boolean showHighlight;
   public static boolean useAltColor;
   public static boolean hasSelectable;
   public static boolean hasSubItems;
   public static String[] itemLabels;
   public static String[][] itemSubLabels;
   public static String titleText;
   public static Image iconImage;
   public static byte[] subItemCounts;
   public static byte[] subItemIndices;
   /**
    * Per row: 0 or less is not selectable, above 0 is selectable, and above 1 also sends a command
    * on fire for an expandable row.
    */
   public static byte[] itemFlags;
   /**
    * False on the calls where the menu is still growing, so key handling and drawMenu's text pass
    * are skipped for those calls.
    */
   public static boolean inputChanged;
   /**
    * Set when a choice ends the menu; the next drawMenu call releases the menu and returns true.
    */
   public static boolean finished;
   /**
    * Nine slots of zero-separated UTF-8 strings, filled by setStringTable.
    */
   public static byte[][] stringTables = new byte[9][];
   /**
    * Stays -1 until initFonts allocates the font arrays; later initFonts calls keep the first
    * size.
    */
   private static int fontCapacity = -1;
   /**
    * Font slot used for measuring and drawing; a "|f" code overrides it only inside the string
    * that contains it.
    */
   public static int currentFont;
   /**
    * For each font slot, the SpriteCache sheet whose frames are the glyph images; it is set to -1
    * when the slot is released.
    */
   public static byte[] fontSheets;
   /**
    * For each font slot, the cell width and height, taken from the sheet size.
    */
   public static byte[][] fontCellSizes;
   /**
    * Advance used for characters without a glyph, such as spaces; drawText changes it for the
    * duration of a justified line.
    */
   public static byte[] charSpacing;
   public static byte[] lineHeights;
   /**
    * Characters of each font in glyph order; a null entry marks a free slot.
    */
   private static char[][] fontChars;
   /**
    * For each font slot, the glyph indices of '0', 'A' and 'a', and of the first character that is
    * none of the three kinds.
    */
   private static byte[][] glyphRanges;

   /**
    * Advances the dialogue's current sequence: its state is loaded into SpriteCache,
    * updateAnimation runs one step on SpriteCache's fields, and the result is copied back. States
    * -1 and 9 do nothing here.
    */
   public static void update() {
      switch(state) {
         // In the animation states each step also flags the whole scene for repainting.
         case 0:
         case 1:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
            saveState();
            SpriteCache.updateAnimation();
            restoreState();
            fullRedraw = true;
            redrawScene = true;
            break;
         // While typing, the sequence advances only when frameIndex is not negative, and a repaint
         // is requested only when the frame number changed.
         case 2:
            if(frameIndex >= 0) {
               byte previousFrame = currentFrame;
               saveState();
               SpriteCache.updateAnimation();
               restoreState();
               if(previousFrame != currentFrame) {
                  redrawScene = true;
               }
               return;
            }
            break;
         default:
            break;
      }
   }

   // Steps the dialogue state machine by one frame; returns true once the dialogue has ended.
   public static boolean playFrame(int baseX, int baseY, Graphics graphics) {
      // The text origin and area come from the slot's part rectangle (x, y, width, height), placed
      // relative to baseX and baseY.
      int textX = baseX + SpriteCache.partRects[dialogueSheet][slotIndex][0];
      int textY = baseY + SpriteCache.partRects[dialogueSheet][slotIndex][1];
      int areaWidth = SpriteCache.partRects[dialogueSheet][slotIndex][2];
      int areaHeight = SpriteCache.partRects[dialogueSheet][slotIndex][3];
      // drawText measures from x, so right alignment starts at the right edge of the area and
      // centring starts at its middle.
      if(textAlign == 8) {
         textX += areaWidth;
      }

      if(textAlign == 1) {
         textX += areaWidth / 2;
      }

      int lineHeight = lineSpacing <= 0?lineHeights[currentFont]:lineSpacing;
      // Counts the lines that fit: with areaHeight 40, cell height 10 and lineHeight 12, offsets
      // 0, 12 and 24 fit, while 36 + 10 = 46 does not, which gives 3 lines.
      int visibleLines = 0;

      for(int offset = 0; offset + fontCellSizes[currentFont][1] <= areaHeight; offset += lineHeight) {
         ++visibleLines;
      }

      switch(state) {
         // Resets the dialogue and starts the opening sequence, the first of the two per-slot
         // sequences that follow the 3 * entryCount triples.
         case -1:
            lineIndex = 0;
            blockIndex = 0;
            charIndex = 0;
            ++state;
            redrawScene = true;
            setEntry(tableOffset + 3 * entryCount + 2 * slotIndex, baseX, baseY);
            startTime = System.currentTimeMillis();
            animDone = false;
            // A leading "|h" header selects the frame group; for example "|h45" gives 0x45 & 63 =
            // 5. Without a header, group 0 is used.
            if(textBlocks[blockIndex][0].charAt(0) == '|' && textBlocks[blockIndex][0].charAt(1) == 'h') {
               frameIndex = Integer.parseInt(textBlocks[blockIndex][0].substring(2, 4), 16) & 63;
            } else {
               frameIndex = 0;
            }
            break;
         case 0:
            // Only the sequence is drawn until it finishes; then the first sequence of the frame
            // group starts.
            SpriteCache.drawSequenceFrame(dialogueSheet, entryIndex, currentFrame, posX, posY, graphics);
            if(animDone) {
               ++state;
               setEntry(frameBase[slotIndex] + frameIndex * 3, baseX, baseY);
               startTime = System.currentTimeMillis();
               animDone = false;
            }
            break;
         case 1:
            // With the panel drawn, the group's first sequence runs; when it is done, the group's
            // second sequence starts and typing begins.
            SpriteCache.drawPart(dialogueSheet, slotIndex, baseX, baseY, graphics);
            SpriteCache.drawSequenceFrame(dialogueSheet, entryIndex, currentFrame, posX, posY, graphics);
            if(animDone) {
               setEntry(frameBase[slotIndex] + frameIndex * 3 + 1, baseX, baseY);
               startTime = System.currentTimeMillis();
               animDone = false;
               ++state;
            }
            break;
         case 2:
            // The panel and the sequence are repainted only when flagged; otherwise only the text
            // is drawn again on top.
            if(redrawScene) {
               SpriteCache.drawPart(dialogueSheet, slotIndex, baseX, baseY, graphics);
               SpriteCache.drawSequenceFrame(dialogueSheet, entryIndex, currentFrame, posX, posY, graphics);
               redrawScene = false;
               fullRedraw = false;
            }

            drawLines(textX, textY, visibleLines, lineHeight, graphics);
            // A key press, or a speed of zero or less, jumps to the last line of the current page.
            // With visibleLines 3, lineIndex 4 and a 5-line block, 4 / 3 * 3 + 3 = 6 is clamped to
            // 5 and then reduced to 4. Setting charIndex to the full length makes the check below
            // end the page within this same call.
            if(textSpeed <= 0 || GemCanvas.lastKeyCode != 0) {
               GemCanvas.pressedAction = GemCanvas.lastKeyCode = 0;
               lineIndex = (short)(lineIndex / visibleLines * visibleLines + visibleLines >= textBlocks[blockIndex].length?textBlocks[blockIndex].length:lineIndex / visibleLines * visibleLines + visibleLines);
               --lineIndex;
               charIndex = textBlocks[blockIndex][lineIndex].length();
            }

            // A line counts as done only once charIndex has passed its length by textSpeed, so the
            // complete line stays visible for one call. The remainder carries over to the next
            // line, and Math.max keeps the modulo defined for an empty line.
            charIndex += textSpeed;
            if(charIndex >= textBlocks[blockIndex][lineIndex].length() + textSpeed) {
               charIndex %= Math.max(1, textBlocks[blockIndex][lineIndex].length());
               ++lineIndex;
               // Past the last line of the block: the last line stays fully shown, the current
               // sequence is frozen as the held one, and a per-slot waiting sequence starts. The
               // last block goes to state 4 with the slot's second sequence; any other block goes
               // to state 3 with blockEnded set.
               if(lineIndex >= textBlocks[blockIndex].length) {
                  heldX = posX;
                  heldY = posY;
                  heldEntry = entryIndex;
                  --lineIndex;
                  charIndex = textBlocks[blockIndex][lineIndex].length();
                  if(blockIndex == textBlocks.length - 1) {
                     setEntry(tableOffset + slotIndex * 3 + 1, baseX, baseY);
                     state += 2;
                  } else {
                     setEntry(tableOffset + slotIndex * 3, baseX, baseY);
                     ++state;
                     blockEnded = true;
                  }

                  startTime = System.currentTimeMillis();
                  animDone = false;
                  redrawScene = true;
                  fullRedraw = true;
                  break;
               }

               // A new line that would start the next page is not shown yet: the index steps back
               // so the full page stays on screen, and the dialogue waits in state 3 with the
               // slot's first sequence.
               if(lineIndex % visibleLines == 0) {
                  --lineIndex;
                  charIndex = textBlocks[blockIndex][lineIndex].length();
                  heldX = posX;
                  heldY = posY;
                  heldEntry = entryIndex;
                  setEntry(tableOffset + slotIndex * 3, baseX, baseY);
                  startTime = System.currentTimeMillis();
                  animDone = false;
                  ++state;
                  fullRedraw = redrawScene = true;
               }
            }
            break;
         case 3:
         case 4:
            // Stays 0 unless a block has ended; otherwise it becomes the frame group of the next
            // block.
            int nextFrameIndex = 0;
            if(state == 3 && blockEnded) {
               // header of the next block: bit 0x40 advances without a key, bit 0x80 continues straight into it
               int header;
               if(((header = Integer.parseInt(textBlocks[blockIndex + 1][0].substring(2, 4), 16)) & 64) != 0) {
                  autoAdvance = true;
               }

               if((header & 128) != 0) {
                  continueBlock = true;
               }

               nextFrameIndex = header & 63;
            }

            // Each call repaints the panel, the text and the frozen held sequence; the waiting
            // sequence is hidden when the next block advances by itself.
            SpriteCache.drawPart(dialogueSheet, slotIndex, baseX, baseY, graphics);
            drawLines(textX, textY, visibleLines, lineHeight, graphics);
            SpriteCache.drawSequenceFrame(dialogueSheet, heldEntry, 0, heldX, heldY, graphics);
            if(!autoAdvance) {
               SpriteCache.drawSequenceFrame(dialogueSheet, entryIndex, currentFrame, posX, posY, graphics);
            }

            // A key, or the auto flag, ends the wait; the key is cleared so that state 2 does not
            // read it again.
            if(GemCanvas.lastKeyCode != 0 || autoAdvance) {
               autoAdvance = false;
               GemCanvas.pressedAction = GemCanvas.lastKeyCode = 0;
               if(state == 3) {
                  if(blockEnded) {
                     // A continuing block starts typing at once with the current group's second
                     // sequence and keeps the current frameIndex. Otherwise the group's third
                     // sequence plays in state 5, and frameIndex switches to the next block's
                     // group.
                     if(continueBlock) {
                        continueBlock = false;
                        lineIndex = 0;
                        charIndex = 0;
                        ++blockIndex;
                        setEntry(frameBase[slotIndex] + frameIndex * 3 + 1, baseX, baseY);
                        --state;
                     } else {
                        setEntry(frameBase[slotIndex] + frameIndex * 3 + 2, baseX, baseY);
                        state += 2;
                        frameIndex = nextFrameIndex;
                     }
                     blockEnded = false;
                  } else {
                     // At the end of a page, typing resumes on the first line of the next page.
                     ++lineIndex;
                     charIndex = 0;
                     setEntry(frameBase[slotIndex] + frameIndex * 3 + 1, baseX, baseY);
                     --state;
                  }
               } else if(state == 4) {
                  // After the last block, the group's third sequence plays, and then the closing
                  // states follow.
                  setEntry(frameBase[slotIndex] + frameIndex * 3 + 2, baseX, baseY);
                  state = 7;
               }

               startTime = System.currentTimeMillis();
               animDone = false;
            }
            break;
         // State 5 keeps the old page visible while the group's third sequence plays. State 6
         // plays the new group's first sequence over a panel without text, and then the next block
         // is typed from its first line.
         case 5:
         case 6:
            SpriteCache.drawPart(dialogueSheet, slotIndex, baseX, baseY, graphics);
            if(state == 5) {
               drawLines(textX, textY, visibleLines, lineHeight, graphics);
            }

            SpriteCache.drawSequenceFrame(dialogueSheet, entryIndex, currentFrame, posX, posY, graphics);
            if(animDone) {
               if(state == 5) {
                  setEntry(frameBase[slotIndex] + frameIndex * 3, baseX, baseY);
                  ++state;
               } else if(state == 6) {
                  setEntry(frameBase[slotIndex] + frameIndex * 3 + 1, baseX, baseY);
                  state = 2;
                  ++blockIndex;
                  lineIndex = 0;
                  charIndex = 0;
               }

               startTime = System.currentTimeMillis();
               animDone = false;
            }
            break;
         case 7:
            SpriteCache.drawPart(dialogueSheet, slotIndex, baseX, baseY, graphics);
            SpriteCache.drawSequenceFrame(dialogueSheet, entryIndex, currentFrame, posX, posY, graphics);
            if(animDone) {
               // When the group's third sequence ends, the second per-slot closing sequence
               // starts.
               setEntry(tableOffset + 3 * entryCount + 2 * slotIndex + 1, baseX, baseY);
               startTime = System.currentTimeMillis();
               animDone = false;
               ++state;
            }
            break;
         case 8:
            // The last sequence runs with the repaint flags set on each call; when it ends, state
            // 9 makes playFrame report that the dialogue has ended.
            SpriteCache.drawSequenceFrame(dialogueSheet, entryIndex, currentFrame, posX, posY, graphics);
            if(animDone) {
               ++state;
            }

            fullRedraw = true;
            redrawScene = true;
            break;
         case 9:
            return true;
         default:
            break;
      }

      return false;
   }

   /**
    * Draws the current page: full lines from the first line of the page up to lineIndex, then
    * lineIndex itself, cut to charIndex characters while it is still being typed. The part width
    * is packed as its low byte above the alignment byte, as drawText expects for justified text.
    */
   private static void drawLines(int x, int y, int visibleLines, int lineHeight, Graphics graphics) {
      for(int line = lineIndex / visibleLines * visibleLines; line < lineIndex; ++line) {
         drawText(textBlocks[blockIndex][line], x, y + line % visibleLines * lineHeight, graphics, textAlign | (SpriteCache.partRects[dialogueSheet][slotIndex][2] & 255) << 8, -1);
      }

      if(charIndex < textBlocks[blockIndex][lineIndex].length()) {
         drawText(textBlocks[blockIndex][lineIndex], x, y + lineIndex % visibleLines * lineHeight, graphics, textAlign | (SpriteCache.partRects[dialogueSheet][slotIndex][2] & 255) << 8, charIndex);
      } else {
         drawText(textBlocks[blockIndex][lineIndex], x, y + lineIndex % visibleLines * lineHeight, graphics, textAlign | (SpriteCache.partRects[dialogueSheet][slotIndex][2] & 255) << 8, -1);
      }
   }

   /**
    * Starts sequence anim of the dialogue sheet. The position is the sequence's origin plus the
    * first frame's delta, or, for sequences flagged 32, plus the sum of all frame deltas, with the
    * last frame as the current one. A zero-length sequence stays at its origin. animDone is set
    * true here, and every caller in playFrame resets it to false after recording the start time.
    */
   private static void setEntry(int anim, int sx, int sy) {
      entryIndex = (byte)anim;
      animDone = true;
      boolean reversed = false;
      byte flags;
      if(((flags = SpriteCache.seqFlags[dialogueSheet][anim]) & 32) != 0) {
         reversed = true;
      }

      // Origins are stored as x,y pairs, hence the index anim << 1.
      posX = (short)(sx + SpriteCache.seqOrigins[dialogueSheet][anim << 1]);
      posY = (short)(sy + SpriteCache.seqOrigins[dialogueSheet][(anim << 1) + 1]);
      if(SpriteCache.seqLength[dialogueSheet][anim] > 0) {
         if(reversed) {
            direction = -1;

            for(int i = 0; i < SpriteCache.seqLength[dialogueSheet][anim]; ++i) {
               posX += SpriteCache.seqDeltas[dialogueSheet][anim][i][0];
               posY += SpriteCache.seqDeltas[dialogueSheet][anim][i][1];
            }

            currentFrame = (byte)(SpriteCache.seqLength[dialogueSheet][anim] - 1);
         } else {
            direction = 1;
            currentFrame = 0;
            posX += SpriteCache.seqDeltas[dialogueSheet][anim][0][0];
            posY += SpriteCache.seqDeltas[dialogueSheet][anim][0][1];
         }
      }

      startX = posX;
      startY = posY;
      prevX = posX;
      prevY = posY;
   }

   /**
    * Loads the dialogue's sequence state into SpriteCache's shared animation fields before
    * updateAnimation runs.
    */
   private static void saveState() {
      SpriteCache.startX = startX;
      SpriteCache.startY = startY;
      SpriteCache.currentX = posX;
      SpriteCache.currentY = posY;
      SpriteCache.originX = prevX;
      SpriteCache.originY = prevY;
      SpriteCache.direction = direction;
      SpriteCache.currentFrame = currentFrame;
      SpriteCache.sequenceIndex = entryIndex;
      SpriteCache.activeSheet = (byte)dialogueSheet;
      SpriteCache.frameStartTime = startTime;
      SpriteCache.animationDone = animDone;
   }

   /**
    * Copies the advanced state back; sequenceIndex and activeSheet are pushed by saveState but not
    * read back.
    */
   private static void restoreState() {
      startX = SpriteCache.startX;
      startY = SpriteCache.startY;
      posX = SpriteCache.currentX;
      posY = SpriteCache.currentY;
      prevX = SpriteCache.originX;
      prevY = SpriteCache.originY;
      currentFrame = SpriteCache.currentFrame;
      startTime = SpriteCache.frameStartTime;
      direction = SpriteCache.direction;
      animDone = SpriteCache.animationDone;
   }

   /**
    * Walks the sheet's sequence flag table to find where each frame group starts and where the
    * per-slot sequences begin, preloads the slot's five fixed sequences, and resets the dialogue
    * state.
    */
   public static void loadGroup(int group) {
      dialogueSheet = group;
      int index = 0;
      entryCount = SpriteCache.seqOrigins[dialogueSheet][0];
      frameBase = new byte[entryCount];

      // each entry is a count byte followed by three bytes per item
      for(int entry = 0; entry < entryCount; ++entry) {
         // Example: counts 2 and 1 give frameBase[0] = 1, a skip to index 7, frameBase[1] = 8, and
         // tableOffset = 11.
         byte count = SpriteCache.seqFlags[dialogueSheet][index++];
         frameBase[entry] = (byte)index;

         for(int k = 0; k < 3 * count; ++k) {
            ++index;
         }
      }

      tableOffset = (short)index;
      // These are the sequences that playFrame uses outside the frame groups; slotIndex must
      // already be set.
      SpriteCache.preloadSequence(dialogueSheet, tableOffset + 3 * slotIndex);
      SpriteCache.preloadSequence(dialogueSheet, tableOffset + 3 * slotIndex + 1);
      SpriteCache.preloadSequence(dialogueSheet, tableOffset + 3 * slotIndex + 2);
      SpriteCache.preloadSequence(dialogueSheet, tableOffset + 3 * entryCount + 2 * slotIndex);
      SpriteCache.preloadSequence(dialogueSheet, tableOffset + 3 * entryCount + 2 * slotIndex + 1);
      state = -1;
   }

   public static void setText(String text) {
      // Wraps the text to the width of the slot and preloads the three sequences of every frame
      // group named in a block header, so setText must follow loadGroup, which fills frameBase.
      textBlocks = wrapText(text, SpriteCache.partRects[dialogueSheet][slotIndex][2]);

      for(int block = 0; block < textBlocks.length; ++block) {
         if(textBlocks[block][0].charAt(0) == '|' && textBlocks[block][0].charAt(1) == 'h') {
            int blockFrame = Integer.parseInt(textBlocks[block][0].substring(2, 4), 16) & 63;
            int firstSequence = frameBase[slotIndex] + blockFrame * 3;

            for(int i = 0; i < 3; ++i) {
               SpriteCache.preloadSequence(dialogueSheet, firstSequence + i);
            }
         }
      }

      state = -1;
   }

   // Splits text into blocks (started by "|h") of lines no wider than maxWidth; "|f" switches the font.
   public static String[][] wrapText(String text, int maxWidth) {
      // Widths follow the same rule as measureText: glyph width plus the glyph's x origin as
      // spacing for every character except the first of the whole text, and charSpacing for
      // characters without a glyph.
      int font = currentFont;
      Vector lines = new Vector();
      char[] chars = text.toCharArray();
      // Line counts per block, with room for up to 20 blocks.
      byte[] blockSizes = new byte[20];
      byte blockCount = 1;
      byte lineCount = 0;
      int lineStart = 0;
      // Index of the last space or tab on the current line, or -1 if there is none; breakWidth is
      // the width up to and including that character.
      int breakPos = -1;
      int breakWidth = 0;
      int width = 0;

      for(int i = 0; i < chars.length; ++i) {
         char ch = chars[i];
         int glyph;
         // In a '|' escape, 'f' followed by a digit switches the measuring font; a read past the
         // end of the text is caught and ignored.
         if(ch == '|') {
            ++i;

            try {
               switch(chars[i]) {
                  case 'f':
                     ++i;
                     font = chars[i] - '0';
                     break;
                  case 'h':
                     // 'h' steps back to the '|' so that the header opens the first line of the
                     // new block; a header at position 0 just opens the first block. Example:
                     // "ab|h00cd" becomes [["ab"], ["|h00cd"]].
                     --i;
                     if(i > 0) {
                        ++lineCount;
                        blockSizes[blockCount - 1] = lineCount;
                        ++blockCount;
                        lineCount = 0;
                        lines.addElement(new String(chars, lineStart, i - lineStart));
                        breakPos = -1;
                        lineStart = i;
                     }

                     // The width starts at minus the width of "hXX", which the loop adds back
                     // while it walks over those three characters, so the header takes up no room.
                     width = -measureText(new String(chars, lineStart + 1, 3), false);
                     break;
                  default:
                     break;
               }
            } catch (Exception ignored) {
            }
         } else if(ch == '\n') {
            // A newline closes the line without keeping the newline, and the next line starts
            // after it.
            lines.addElement(new String(chars, lineStart, i - lineStart));
            ++lineCount;
            breakPos = -1;
            lineStart = i + 1;
            width = 0;
            i = lineStart - 1;
         } else {
            if((glyph = glyphIndex(ch, font)) != -1) {
               width = width + SpriteCache.frameImages[fontSheets[font]][glyph].getWidth();
               if(i > 0) {
                  width += SpriteCache.frameOrigins[fontSheets[font]][glyph][0];
               }
            } else {
               width += charSpacing[font];
            }

            // With no break candidate, the line ends before this character, which is measured
            // again as the first character of the next line. Otherwise the line is cut at the last
            // space, which is dropped, and the width keeps only what follows it.
            if(width >= maxWidth) {
               if(breakPos == -1) {
                  --i;
                  lines.addElement(new String(chars, lineStart, i - lineStart));
                  ++lineCount;
                  lineStart = i;
                  width = 0;
               } else {
                  width -= breakWidth;
                  lines.addElement(new String(chars, lineStart, breakPos - lineStart));
                  ++lineCount;
                  lineStart = breakPos + 1;
                  breakPos = -1;
               }
            } else if(ch == ' ' || ch == '\t') {
               breakPos = i;
               breakWidth = width;
            }
         }
      }

      // The rest of the text becomes the last line, and lineCount + 1 counts it in the last block;
      // the lines are then handed out to the blocks in order.
      lines.addElement(new String(chars, lineStart, chars.length - lineStart));
      blockSizes[blockCount - 1] = (byte)(lineCount + 1);
      int lineNumber = 0;
      String[][] blocks = new String[blockCount][];

      for(int block = 0; block < blocks.length; ++block) {
         blocks[block] = new String[blockSizes[block]];

         for(int line = 0; line < blocks[block].length; ++line) {
            blocks[block][line] = (String)lines.elementAt(lineNumber++);
         }
      }

      return blocks;
   }

   public static final void handleInput() {
      // Runs once per frame. While the box is growing, it adds two steps to the size and moves the
      // corner back by one step, so the box grows around its centre, and keys wait. Example:
      // boxWidth 100 and 10 steps give a step of 5, so the width goes 10, 20 ... 90; the next step
      // would reach 100, so growth stops and input is handled on that call.
      inputChanged = true;
      if(animated) {
         if((animWidth + (stepWidth << 1) >> 16) < boxWidth && (animHeight + (stepHeight << 1) >> 16) < boxHeight) {
            animWidth += stepWidth << 1;
            animHeight += stepHeight << 1;
            animX -= stepWidth;
            animY -= stepHeight;
            inputChanged = false;
         } else {
            animated = false;
         }
      }

      // Keys are handled only after growth, and the key is cleared at the end so it acts once.
      if(inputChanged && GemCanvas.lastKeyCode != 0) {
         // A menu without selectable rows closes on any key and takes itemCommands[0] as the new
         // game state when commands exist.
         if(!hasSelectable) {
            needsRedraw = true;
            finished = true;
            if(itemCommands != null) {
               GemCanvas.gameState = itemCommands[0];
            }
         } else {
            // Up moves back and wraps from firstIndex to lastIndex. Landing on a row with flag 0
            // walks further back past rows with flag 0 or less, stopping at firstIndex.
            if(GemCanvas.pressedAction == Canvas.UP) {
               needsRedraw = true;
               lastSelected = selectedIndex;
               --selectedIndex;
               if(selectedIndex < firstIndex) {
                  selectedIndex = lastIndex;
               }

               if(selectedIndex > -1 && itemFlags[selectedIndex] == 0) {
                  while(selectedIndex > firstIndex && itemFlags[selectedIndex] <= 0) {
                     --selectedIndex;
                  }
               }
            }

            // Down mirrors up: it wraps from lastIndex to firstIndex and walks forward past
            // disabled rows, stopping at lastIndex.
            if(GemCanvas.pressedAction == Canvas.DOWN) {
               needsRedraw = true;
               lastSelected = selectedIndex;
               ++selectedIndex;
               if(selectedIndex > lastIndex) {
                  selectedIndex = firstIndex;
               }

               if(selectedIndex > -1 && itemFlags[selectedIndex] == 0) {
                  while(selectedIndex < lastIndex && itemFlags[selectedIndex] <= 0) {
                     ++selectedIndex;
                  }
               }
            }

            if(hasSubItems && isExpandable[selectedIndex]) {
               // Right cycles to the next sub-label with wrap-around, skipping null labels, so at
               // least one label must be non-null. The soft keys are excluded even when they map
               // to a direction. The command receives the new sub-index.
               if(GemCanvas.pressedAction == Canvas.RIGHT && GemCanvas.lastKeyCode != GemCanvas.softKeyRight) {
                  needsRedraw = true;

                  do {
                     ++subItemIndices[selectedIndex];
                     if(subItemIndices[selectedIndex] >= subItemCounts[selectedIndex]) {
                        subItemIndices[selectedIndex] = 0;
                     }
                  } while(itemSubLabels[selectedIndex][subItemIndices[selectedIndex]] == null);

                  GemCanvas.handleCommand(itemCommands[selectedIndex], subItemIndices[selectedIndex]);
               }

               if(GemCanvas.pressedAction == Canvas.LEFT && GemCanvas.lastKeyCode != GemCanvas.softKeyLeft) {
                  needsRedraw = true;

                  do {
                     --subItemIndices[selectedIndex];
                     if(subItemIndices[selectedIndex] < 0) {
                        subItemIndices[selectedIndex] = (byte)(subItemCounts[selectedIndex] - 1);
                     }
                  } while(itemSubLabels[selectedIndex][subItemIndices[selectedIndex]] == null);

                  GemCanvas.handleCommand(itemCommands[selectedIndex], subItemIndices[selectedIndex]);
               }

               // Fire on an expandable row with a flag above 1 sends the sub-index with bit 128
               // set, and it does not close the menu.
               if((GemCanvas.pressedAction == Canvas.FIRE || GemCanvas.lastKeyCode == Canvas.KEY_NUM5) && itemFlags[selectedIndex] > 1) {
                  GemCanvas.handleCommand(itemCommands[selectedIndex], subItemIndices[selectedIndex] | 128);
               }
            } else if(GemCanvas.pressedAction == Canvas.FIRE || GemCanvas.lastKeyCode == Canvas.KEY_NUM5) {
               needsRedraw = true;
               if(itemFlags[selectedIndex] > 0) {
                  if(itemCommands[selectedIndex] >= 0) {
                     GemCanvas.gameState = itemCommands[selectedIndex];
                  }

                  finished = true;
               }
            }
         }

         GemCanvas.pressedAction = GemCanvas.lastKeyCode = 0;
      }

   }

   public static final boolean drawMenu(Graphics graphics) {
      // Draws the menu once per frame and returns false, or releases it and returns true once a
      // choice has finished it. While the box grows, the fixed-point geometry gives its current
      // size. The background and frame are drawn on a full redraw; on other calls only the old and
      // new selected rows are repainted.
      if(!finished) {
         int width = boxWidth;
         int height = boxHeight;
         int left = boxX;
         int top = boxY;
         if(animated) {
            width = animWidth >> 16;
            height = animHeight >> 16;
            left = animX >> 16;
            top = animY >> 16;
         }

         if(needsRedraw && visible) {
            graphics.setColor(fillColor);
            graphics.fillRect(left, top, width, height);
            if(hasTitle) {
               graphics.setColor(titleColor);
               graphics.fillRect(left, top, width, fontCellSizes[titleFont][1] + padding);
            }

            graphics.setColor(borderColor);
            graphics.drawRect(left, top, width - 1, height);
            graphics.setColor(shadowColor);
            graphics.drawRect(left + 1, top + 1, width - 2 - 1, height - 2);
         }

         if(inputChanged) {
            int rowY = top + halfPadding;
            // The title is drawn centred on the box, and rowY moves below the title strip by its
            // cell height plus padding.
            if(hasTitle && needsRedraw) {
               int savedFont = currentFont;
               currentFont = titleFont;
               drawText(titleText, boxX + halfWidth - 1, rowY, graphics, 1, -1);
               currentFont = savedFont;
               rowY = rowY + (fontCellSizes[titleFont][1] + halfPadding) + halfPadding - 1;
            } else if(hasTitle && !needsRedraw) {
               rowY = rowY + (fontCellSizes[titleFont][1] + padding) - 1;
            }

            // When only the selection moved, the previous highlight row and its icon are cleared
            // with the background colour before the rows are drawn.
            if(!needsRedraw && selectedIndex != lastSelected && lastSelected != -1 && visible) {
               graphics.setColor(fillColor);
               int oldRowY = rowY + lastSelected * itemHeight;
               if(showHighlight) {
                  graphics.fillRect(boxX + 3, oldRowY, boxWidth - 6, fontCellSizes[currentFont][1]);
               }

               if(hasIcon) {
                  graphics.fillRect(boxX + halfPadding - 1, iconOffsetY + oldRowY - itemHeight, iconWidth, iconHeight);
               }
            }

            int align = menuAlign;
            // Rows with an icon are left-aligned after the icon column instead of using the menu's
            // anchor.
            if(hasIcon) {
               align = 4;
            }

            for(int item = 0; item < itemCount; ++item) {
               if(item == selectedIndex) {
                  if(showHighlight) {
                     graphics.setColor(highlightColor);
                     graphics.fillRect(boxX + halfPadding, rowY, boxWidth - padding, fontCellSizes[currentFont][1]);
                     graphics.fillRect(boxX + 3, rowY, boxWidth - 6, fontCellSizes[currentFont][1]);
                  }

                  if(hasIcon) {
                     graphics.drawImage(iconImage, boxX + halfPadding - 1, rowY + iconOffsetY, Graphics.TOP | Graphics.LEFT);
                  }
               }

               // A full redraw draws every row; otherwise only the selected row and the previously
               // selected row are redrawn.
               if(needsRedraw || !needsRedraw && item == selectedIndex || !needsRedraw && item == lastSelected && item != selectedIndex) {
                  byte itemFont = (byte)currentFont;
                  if(item == selectedIndex && useAltColor) {
                     itemFont = (byte)selectedFont;
                  }

                  int itemLeft;
                  if(!hasIcon) {
                     itemLeft = boxX;
                  } else {
                     itemLeft = boxX + padding;
                  }

                  // Without an icon, x is the centre of the box; with an icon, it is padding plus
                  // the icon width from the left edge.
                  int textX = itemLeft + (!hasIcon?halfWidth:iconWidth);
                  byte savedFont = (byte)currentFont;
                  currentFont = itemFont;
                  // An expandable row shows its label followed by its current sub-label.
                  drawText(hasSubItems && isExpandable[item]?itemLabels[item] + itemSubLabels[item][subItemIndices[item]]:itemLabels[item], textX, rowY, graphics, align, -1);
                  currentFont = savedFont;
               }

               rowY += itemHeight;
            }

            needsRedraw = false;
            lastSelected = selectedIndex;
         }

         return false;
      } else {
         releaseMenu();
         return true;
      }
   }

   private static void releaseMenu() {
      // Drops the menu's references to its arrays and image so they can be collected.
      itemLabels = null;
      itemSubLabels = null;
      isExpandable = null;
      itemFlags = null;
      iconImage = null;
      itemCommands = null;
      titleText = null;
      subItemIndices = null;
      subItemCounts = null;
      System.gc();
   }

   private static int maxTextWidth(String[] texts) {
      // Widest of the given strings in the current font; null entries, such as gaps in a sub-label
      // list, are skipped.
      int length = texts.length;
      int maxWidth = 0;

      for(int i = 0; i < length; ++i) {
         if(texts[i] != null) {
            int textWidth = measureText(texts[i], false);
            if(maxWidth < textWidth) {
               maxWidth = textWidth;
            }
         }
      }

      return maxWidth;
   }

   public static final void setupMenu(int menu, int x, int y, int width, int height, boolean animated, int steps, String[] items, String[][] subItemLabels, byte[] itemFlags, byte[] subItemIndices, byte[] itemCommands, int padding, Image logo, String label, boolean showHighlight, boolean visible, boolean useAltColor, int selectedFont, int titleFont, int align) {
      // Stores the menu's items, flags and options and computes its selection range and box
      // geometry. The width is the larger of the requested width and the widest title or label
      // with its widest sub-label, plus padding. The box is then placed at x, y by the anchor, and
      // the growth animation is prepared when requested.
      kind = menu;
      finished = false;
      iconOffsetY = 0;
      itemCount = 0;
      lastIndex = firstIndex = -1;
      lastSelected = selectedIndex = -1;
      hasIcon = hasTitle = hasSubItems = hasSelectable = false;
      needsRedraw = true;
      MenuRenderer.showHighlight = showHighlight;
      MenuRenderer.useAltColor = useAltColor;
      MenuRenderer.selectedFont = selectedFont;
      MenuRenderer.visible = visible;
      MenuRenderer.titleFont = titleFont;
      // The row height is the font's line height unless lineSpacing overrides it.
      itemHeight = lineHeights[currentFont];
      if(lineSpacing > 0) {
         itemHeight = (byte)lineSpacing;
      }

      MenuRenderer.animated = animated;
      itemLabels = items;
      itemSubLabels = subItemLabels;
      MenuRenderer.itemFlags = itemFlags;
      itemCount = (byte)items.length;
      MenuRenderer.subItemIndices = subItemIndices;
      MenuRenderer.itemCommands = itemCommands;
      if (logo != null) 
         hasIcon = true;
      
      if (label != null) 
         hasTitle = true;
      
      // The padding is at least 4, even when a smaller value is passed.
      MenuRenderer.padding = 4;
      if(padding > 4) {
         MenuRenderer.padding = (byte)padding;
      }

      halfPadding = (byte)(MenuRenderer.padding >> 1);
      int textWidth = 0;
      if(hasTitle) {
         int savedFont = currentFont;
         currentFont = titleFont;
         textWidth = measureText(label, false);
         currentFont = savedFont;
      }

      // Sub-options are enabled only when both sub-label and sub-index arrays are given.
      if (itemSubLabels != null && subItemIndices != null) {
          subItemCounts = new byte[itemCount];
          isExpandable = new boolean[itemCount];
          hasSubItems = true;
      }

      for(int item = 0; item < itemCount; ++item) {
         int subWidth = 0;
         int labelWidth = measureText(items[item], false);
         if(itemFlags != null) {
            if(itemFlags[item] > 0) {
               hasSelectable = true;
            }

            // The first enabled row becomes the initial selection and firstIndex; each later
            // enabled row moves lastIndex. Without itemFlags, nothing is selectable.
            if(selectedIndex == -1 && itemFlags[item] > 0) {
               firstIndex = selectedIndex = (byte)item;
            } else if(itemFlags[item] > 0) {
               lastIndex = (byte)item;
            }

            if(itemFlags[item] > 0 && hasSubItems && subItemLabels[item] != null) {
               isExpandable[item] = true;
               subItemCounts[item] = (byte)subItemLabels[item].length;
               subWidth = maxTextWidth(subItemLabels[item]);
            } else if(hasSubItems) {
               isExpandable[item] = false;
               subItemCounts[item] = 0;
            }
         }

         if(subWidth + labelWidth > textWidth) {
            textWidth = subWidth + labelWidth;
         }
      }

      // With a single enabled row, both bounds point at it.
      if(lastIndex == -1 && hasSelectable) {
         lastIndex = firstIndex;
      }

      // Example: 3 rows of height 12, cell height 10 and padding 4 give 24 + 10 + 2 = 36; a
      // requested height of 30 then gives boxHeight 36 + 2 = 38, and a requested height of 50
      // gives 50 + 4 = 54.
      int contentHeight = itemCount * itemHeight - itemHeight + fontCellSizes[currentFont][1] + halfPadding;
      int innerHeight;
      byte extraHeight;
      if(height > contentHeight) {
         innerHeight = height;
         extraHeight = MenuRenderer.padding;
      } else {
         innerHeight = contentHeight;
         extraHeight = halfPadding;
      }

      boxHeight = (short)(innerHeight + extraHeight);
      boxWidth = (short)((width > textWidth?width:textWidth) + MenuRenderer.padding);
      // The icon is centred vertically on the text cell and widens the box by its width plus half
      // the padding.
      if(hasIcon) {
         iconImage = logo;
         iconWidth = (byte)iconImage.getWidth();
         iconHeight = (byte)iconImage.getHeight();
         if(iconHeight <= fontCellSizes[currentFont][1]) {
            iconOffsetY = (byte)(fontCellSizes[currentFont][1] - iconHeight >> 1);
         } else {
            iconOffsetY = (byte)(-(iconHeight - fontCellSizes[currentFont][1] >> 1));
         }

         boxWidth = (short)(boxWidth + (iconWidth + halfPadding));
      }

      if(hasTitle) {
         titleText = label;
         boxHeight = (short)(boxHeight + (fontCellSizes[titleFont][1] + halfPadding));
      }

      halfHeight = (short)(boxHeight >> 1);
      halfWidth = (short)(boxWidth >> 1);
      menuAlign = align;
      // Anchors 1 and 128 centre the box on x, y, 4 puts its top-left corner there, and 8 puts its
      // top-right corner there; any other anchor keeps the previous position.
      switch(align & 255) {
         case 1:
         case 128:
            boxX = (short)(x - halfWidth + 1);
            boxY = (short)(y - halfHeight + 1);
            break;
         case 4:
            boxX = (short)x;
            boxY = (short)y;
            break;
         case 8:
            boxX = (short)(x - boxWidth + 1);
            boxY = (short)y;
            break;
         default:
            break;
      }

      // 16.16 fixed-point geometry used by the opening animation
      animWidth = boxWidth << 16;
      animHeight = boxHeight << 16;
      animX = boxX << 16;
      animY = boxY << 16;
      // The box starts at two steps in size around its centre; for example, width 100 over 10
      // steps gives a step of 5, so the box starts 10 wide.
      if(animated) {
         stepWidth = (boxWidth << 16) / steps >> 1;
         stepHeight = (boxHeight << 16) / steps >> 1;
         animWidth = stepWidth << 1;
         animHeight = stepHeight << 1;
         animX = (boxX + halfWidth << 16) - stepWidth;
         animY = (boxY + halfHeight << 16) - stepHeight;
      }

   }

   public static boolean setStringTable(int slot, byte[] data) {
      // Stores a table only in an empty slot from 0 to 8; an occupied slot, a slot out of range or
      // null data gives false.
      if(slot >= 0 && slot < 9 && data != null) {
         if(stringTables[slot] != null) {
            return false;
         } else {
            stringTables[slot] = data;
            return true;
         }
      } else {
         return false;
      }
   }

   public static boolean releaseStringTable(int slot) {
      // Empties a slot and returns true, or returns false when the slot is out of range or already
      // empty.
      if(slot >= 0 && slot < 9) {
         if(stringTables[slot] == null) {
            return false;
         } else {
            stringTables[slot] = null;
            System.gc();
            return true;
         }
      } else {
         return false;
      }
   }

   // Returns the idx-th zero-separated string of the table; "~" is replaced by the MIDlet version.
   public static String readStringEntry(int slot, int idx) {
      if(slot >= 0 && slot < 9 && stringTables[slot] != null) {
         int begin = -1;
         int length = 0;
         int count = 0;

         // Finds the string by counting zero bytes. For "ab\0cd\0" with idx 1, begin becomes 3
         // after the first zero, and the last position 5 gives length 5 - 3 = 2, so the result is
         // "cd". With idx 0, length is 3 - 0 - 1 = 2, so the result is "ab".
         for(int pos = 0; pos < stringTables[slot].length; ++pos) {
            if(begin == -1 && count == idx) {
               begin = pos;
            }

            if(pos == stringTables[slot].length - 1) {
               length = pos - begin;
               break;
            }

            if(count == idx + 1) {
               length = pos - begin - 1;
               break;
            }

            if(stringTables[slot][pos] == 0) {
               ++count;
            }
         }

         // An empty entry, or an unusable slot, gives the empty string.
         if(length == 0) {
            return "";
         }

         String result = decodeUtf8(stringTables[slot], begin, length);
         // Only the first "~" is replaced.
         if(result.indexOf("~") != -1) {
            result = result.substring(0, result.indexOf("~")) + MainMIDlet.midlet.getAppProperty("MIDlet-Version") + result.substring(result.indexOf("~") + 1, result.length());
         }

         return result;
      } else {
         return "";
      }
   }

   private static String decodeUtf8(byte[] data, int offset, int len) {
      // Decodes one-, two- and three-byte UTF-8 forms into chars. Any other lead byte, a truncated
      // sequence or a bad continuation byte makes the whole result empty. Example: 0xC3 0xA9 gives
      // (3 << 6) | 41 = 233, which is 'é'. The output never has more chars than there are input
      // bytes.
      int i = 0;
      char[] out = new char[len];
      int j = offset;

      while(true) {
         if(j >= offset + len) {
            return new String(out, 0, i);
         }

         if((data[j] & 128) == 0) {
            out[i++] = (char)data[j++];
         } else if((data[j] & 224) == 192 && j + 1 < offset + len && (data[j + 1] & 192) == 128) {
            out[i++] = (char)((data[j] & 31) << 6 | data[j + 1] & 63);
            j += 2;
         } else {
            if((data[j] & 224) != 224 || j + 2 >= offset + len || (data[j + 1] & 192) != 128 || (data[j + 2] & 192) != 128) {
               return "";
            }

            out[i++] = (char)((data[j] & 15) << 12 | (data[j + 1] & 63) << 6 | data[j + 2] & 63);
            j += 3;
         }
      }
   }

   public static final int measureText(String text, boolean monospace) {
      // Width in pixels of text in the current font. In monospace mode it is the number of
      // characters times the cell width, escapes included. Otherwise it is the sum of glyph widths
      // plus each glyph's x origin, except for the very first character, with charSpacing for
      // characters without a glyph.
      int currentFontIndex = currentFont;
      int len = text.length();
      if(monospace) {
         return len * fontCellSizes[currentFont][0];
      } else {
         int result = 0;

         for(int i = 0; i < len; ++i) {
            int spacing = 0;
            // "|f" and a digit switch the font for the rest of the string. For other codes only
            // the letter after '|' is skipped, so the hex digits of a "|h" header would be
            // measured; drawText strips headers before measuring.
            if(text.charAt(i) == '|') {
               ++i;

               try {
                  switch(text.charAt(i)) {
                     case 'f':
                        ++i;
                        currentFontIndex = text.charAt(i) - '0';
                     default:
                        break;
                  }
               } catch (Exception ignored) {
               }
            } else {
               int glyph = glyphIndex(text.charAt(i), currentFontIndex);
               if(glyph != -1) {
                  result += SpriteCache.frameImages[fontSheets[currentFontIndex]][glyph].getWidth();
                  if(i <= 0) {
                     continue;
                  }

                  spacing = SpriteCache.frameOrigins[fontSheets[currentFontIndex]][glyph][0];
               } else {
                  spacing = charSpacing[currentFontIndex];
               }

               result += spacing;
            }
         }

         return result;
      }
   }

   public static void initFonts(int max) {
      // Allocates the per-slot font arrays once; later calls keep the first capacity.
      if(fontCapacity == -1) {
         fontCapacity = max;
         fontSheets = new byte[max];
         glyphRanges = new byte[max][];
         fontChars = new char[max][];
         charSpacing = new byte[max];
         lineHeights = new byte[max];
         fontCellSizes = new byte[max][];
      }

   }

   public static void releaseFont(int handle, boolean unloadImageData) {
      // With unloadImageData false, the slot is freed and its sheet released; with true, only the
      // sheet's image data is released, and the slot keeps its metrics and stays occupied.
      if(fontChars[handle] != null) {
         if(!unloadImageData) {
            fontChars[handle] = null;
            glyphRanges[handle] = null;
            fontCellSizes[handle] = null;
            SpriteCache.releaseEntry(fontSheets[handle], false);
            fontSheets[handle] = -1;
         } else {
            SpriteCache.releaseEntry(fontSheets[handle], true);
         }
      }

      System.gc();
   }

   public static void selectFont(int handle) {
      // Prepares the glyph sheet of the font slot through SpriteCache.
      SpriteCache.prepareSheet(fontSheets[handle], false);
   }

   public static int loadFont(int sheet, InputStream fontData, int baseHandle, int palette) {
      // Loads the glyph sheet into the first free slot and returns the slot, or -1 when no slot is
      // free or the sheet fails to load. The cell size is taken from the sheet's dimensions.
      int handle = findFreeFontSlot();
      if(handle < 0) {
         return -1;
      } else {
         if(palette >= 0) {
            SpriteCache.setPalette(sheet, palette);
         }

         fontSheets[handle] = (byte)SpriteCache.loadSheet(sheet, true, false, null);
         if(fontSheets[handle] == -1) {
            return -1;
         } else {
            fontCellSizes[handle] = new byte[2];
            glyphRanges[handle] = new byte[4];
            fontCellSizes[handle][0] = (byte)SpriteCache.sheetWidth[sheet];
            fontCellSizes[handle][1] = (byte)SpriteCache.sheetHeight[sheet];
            // A base font shares its character table, spacing, line height and glyph ranges, so
            // the two slots must have the same glyph order.
            if(baseHandle != -1) {
               fontChars[handle] = fontChars[baseHandle];
               charSpacing[handle] = charSpacing[baseHandle];
               lineHeights[handle] = lineHeights[baseHandle];
               glyphRanges[handle] = glyphRanges[baseHandle];
            } else {
               SpriteCache.computeOrigins(fontSheets[handle]);
               // Stream layout: a byte equal to 1 for 16-bit characters, the character count, the
               // spacing, the line height, then the characters in glyph order. A read error is
               // swallowed, and characters not yet read stay '\0'.
               DataInputStream input = new DataInputStream(fontData);

               try {
                  boolean wideChars = input.readUnsignedByte() == 1;
                  int charCount = input.readUnsignedByte();
                  charSpacing[handle] = input.readByte();
                  lineHeights[handle] = input.readByte();
                  fontChars[handle] = new char[charCount];
                  boolean symbolsFound = false;

                  // remember where digits, upper and lower case letters and the first other glyph start
                  for(int i = 0; i < charCount; ++i) {
                     if(wideChars) {
                        fontChars[handle][i] = input.readChar();
                     } else {
                        fontChars[handle][i] = (char)input.readUnsignedByte();
                     }

                     if(fontChars[handle][i] == 'A') {
                        glyphRanges[handle][1] = (byte)i;
                     }

                     if(fontChars[handle][i] == 'a') {
                        glyphRanges[handle][2] = (byte)i;
                     }

                     if(fontChars[handle][i] == '0') {
                        glyphRanges[handle][0] = (byte)i;
                     }

                     // glyphIndex looks up characters other than digits and letters only from this
                     // first index onward.
                     if(!symbolsFound && ((fontChars[handle][i] < 'A' || fontChars[handle][i] > 'Z') && (fontChars[handle][i] < 'a' || fontChars[handle][i] > 'z') && (fontChars[handle][i] < '0' || fontChars[handle][i] > '9'))) {
                        symbolsFound = true;
                        glyphRanges[handle][3] = (byte)i;
                     }
                  }
               } catch (Exception ignored) {
               }
            }

            SpriteCache.resetBytesAllocated();
            return handle;
         }
      }
   }

   public static void drawString(String text, int x, int y, boolean monospace, Graphics graphics) {
      // Draws text glyph by glyph from x, with "|f" codes switching the font for the rest of the
      // string. In proportional mode each glyph is offset by its x origin, except for the first
      // character, and advances by offset plus width. In monospace mode each glyph is centred in a
      // cell of fixed width. Characters without a glyph only advance.
      int currentFontIndex = currentFont;
      int length = text.length();
      int xpos = x;
      int offset = 0;

      for(int i = 0; i < length; ++i) {
         if(text.charAt(i) == '|') {
            ++i;

            try {
               switch(text.charAt(i)) {
                  case 'f':
                     ++i;
                     currentFontIndex = text.charAt(i) - '0';
                  default:
                     break;
               }
            } catch (Exception ignored) {
            }
         } else {
            int glyph = glyphIndex(text.charAt(i), currentFontIndex);
            if(glyph != -1) {
               if(!monospace) {
                  offset = 0;
                  if(i > 0) {
                     offset = SpriteCache.frameOrigins[fontSheets[currentFontIndex]][glyph][0];
                  }

                  graphics.drawImage(SpriteCache.frameImages[fontSheets[currentFontIndex]][glyph], xpos + offset, y + SpriteCache.frameOrigins[fontSheets[currentFontIndex]][glyph][1], Graphics.TOP | Graphics.LEFT);
                  xpos += offset + SpriteCache.frameImages[fontSheets[currentFontIndex]][glyph].getWidth();
               } else {
                  int centerOffset = (fontCellSizes[currentFontIndex][0] >> 1) - (SpriteCache.frameImages[fontSheets[currentFontIndex]][glyph].getWidth() >> 1);
                  graphics.drawImage(SpriteCache.frameImages[fontSheets[currentFontIndex]][glyph], xpos + centerOffset, y + SpriteCache.frameOrigins[fontSheets[currentFontIndex]][glyph][1], Graphics.TOP | Graphics.LEFT);
                  xpos += fontCellSizes[currentFontIndex][0];
               }
            } else if(monospace) {
               xpos += fontCellSizes[currentFontIndex][0];
            } else {
               xpos += charSpacing[currentFontIndex];
            }
         }
      }

   }

   // The low byte of align selects the alignment, the rest is the line width used for justification (128).
   public static void drawText(String text, int x, int y, Graphics graphics, int align, int visibleChars) {
      // Strips a four-character "|hXX" block header before measuring.
      if(text.length() > 0 && text.charAt(0) == '|' && text.charAt(1) == 'h') {
         text = text.substring(4);
      }

      // The bits above the low byte carry the line width used for justification.
      int lineWidth = (align & -256) >> 8;
      align &= 255;
      // The full text is measured even when only part of it is shown, so the position stays fixed
      // while characters appear; with align 8, x is the right edge, and with align 1, x is the
      // centre.
      int width = measureText(text, false);
      String visibleText = text;
      if(visibleChars >= 0 && visibleChars < text.length()) {
         visibleText = text.substring(0, visibleChars);
      }

      if(align == 4) {
         drawString(visibleText, x, y, false, graphics);
      } else if(align == 8) {
         drawString(visibleText, x - width, y, false, graphics);
      } else if(align == 1) {
         drawString(visibleText, x - width / 2, y, false, graphics);
      } else if(align == 128) {
         // Justification widens charSpacing so that the spaces fill the line. Example: lineWidth
         // 100, width 80, spacing 3 and 4 spaces give (100 - (80 - 12)) / 4 = 8. The line is drawn
         // from x - lineWidth / 2, and the spacing is restored afterwards. Any other alignment
         // value draws nothing.
         byte savedSpacing = charSpacing[currentFont];
         int spaces = 0;

         for(int i = 0; i < text.trim().length(); ++i) {
            if(text.charAt(i) == ' ') {
               ++spaces;
            }
         }

         if(spaces > 0) {
            charSpacing[currentFont] = (byte)((lineWidth - (width - spaces * savedSpacing)) / spaces);
         }

         drawString(visibleText, x - lineWidth / 2, y, false, graphics);
         charSpacing[currentFont] = savedSpacing;
      }

   }

   private static final int glyphIndex(char ch, int fontIndex) {
      // Characters up to space have no glyph. Digits and letters are found by offset from the
      // start of their range, which requires each range to be contiguous and in order in the font;
      // for example, 'C' is glyphRanges[1] + 2. Any other character is searched from the first
      // non-alphanumeric index, with -1 when it is absent.
      int result = -1;
      int length = fontChars[fontIndex].length;
      if(ch <= ' ') {
         return result;
      } else if(ch >= '0' && ch <= '9') {
         return glyphRanges[fontIndex][0] + ch - '0';
      } else if(ch >= 'A' && ch <= 'Z') {
         return glyphRanges[fontIndex][1] + ch - 'A';
      } else if(ch >= 'a' && ch <= 'z') {
         return glyphRanges[fontIndex][2] + ch - 'a';
      } else {
         for(int i = glyphRanges[fontIndex][3]; i < length; ++i) {
            if(fontChars[fontIndex][i] == ch) {
               return i;
            }
         }

         return result;
      }
   }

   private static int findFreeFontSlot() {
      // Returns the first slot with no character table, or -1 when all slots are in use; initFonts
      // must have run first.
      for(int i = 0; i < fontCapacity; ++i) {
         if(fontChars[i] == null) {
            return i;
         }
      }

      return -1;
   }
}
