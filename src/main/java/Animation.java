/*
 * Loads a sprite sheet and a binary animation description, then draws frames as sets of sheet
 * pieces and tracks playback through sequences. The constructor reads rects, frames, offsets,
 * boxes and sequences from one stream in that fixed order, halving every coordinate when
 * GameUtils.screenWidth is 128. drawFrame turns a sequence step into a frame id, then draws each
 * 4-byte piece of that frame from its source rectangle with a transform chosen by the piece action
 * and the mirror flag. setSequence, advance and wrapFrame move sequenceIndex and frameIndex, which
 * drawBoxes reads; mapAction and the two palette methods are static lookups.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {

    public Animation(String imageName, String dataName, boolean recolor, byte paletteID) {
        if (recolor == false) {
            sheet = GameUtils.loadImage(imageName);
        } else {
            // Both palette methods return null for ids other than 0 and 1 and when their check
            // fails, and that null is passed on as is.
            sheet = GameUtils.loadRecoloredImage(imageName, getPalette(paletteID), getAltPalette(paletteID));
        }
        DataInputStream is = null;
        // Any exception while reading, such as a stream that ends early, is caught below and
        // printed, so every array read after the failing point stays null.
        try {
            is = new DataInputStream(("a").getClass().getResourceAsStream(dataName));
            //read in the coordinates   读取坐标
            rects = new short[is.readShort() * 4];
            // The leading short is the rectangle count and each rectangle takes four shorts, read
            // by drawFrame as x, y, width and height in the sheet; a count of 3 gives 12 entries.
            for (int i = 0; i < rects.length / 4; i++) {
                rects[i * 4 + 0] = is.readShort();
                rects[i * 4 + 1] = is.readShort();
                rects[i * 4 + 2] = is.readShort();
                rects[i * 4 + 3] = is.readShort();
                // On a 128-pixel-wide screen each value is halved with an arithmetic shift, which
                // rounds down: 37 becomes 18 and -5 becomes -3.
                if (GameUtils.screenWidth == 128) {
                    rects[i * 4 + 0] = (short) (rects[i * 4 + 0] >> 1);
                    rects[i * 4 + 1] = (short) (rects[i * 4 + 1] >> 1);
                    rects[i * 4 + 2] = (short) (rects[i * 4 + 2] >> 1);
                    rects[i * 4 + 3] = (short) (rects[i * 4 + 3] >> 1);
                }
            }
            // read frames
            short numFrames = is.readShort();
            // offsets and boxes get four bytes per frame up front, while each frames row is sized
            // only once that frame's piece count has been read.
            frames = new byte[numFrames][];
            offsets = new byte[numFrames][4];
            boxes = new byte[numFrames][4];
            byte[] frameBuffer;
            // Each frame is a piece count, then four bytes per piece (rect number, piece action, x
            // offset, y offset), then four offset bytes and four box bytes.
            for (int i = 0; i < numFrames; i++) {
                byte numPieces = is.readByte();
                frameBuffer = new byte[numPieces * 4];
                frames[i] = frameBuffer;
                is.readFully(frameBuffer, 0, frameBuffer.length);
                if (GameUtils.screenWidth == 128) {
                    for (int j = 0; j < frames[i].length; j++) {
                        // Only positions 2 and 3 of each piece, the x and y offsets, are halved;
                        // the rect number and action at positions 0 and 1 are indices and must
                        // stay whole.
                        if (j % 4 > 1) {
                            frames[i][j] = (byte) (frames[i][j] >> 1);
                        }
                    }
                }
                for (int j = 0; j < 8; j++) // 4 offset bytes, then 4 box bytes
                {
                    if (j < 4) {
                        offsets[i][j] = is.readByte();
                        if (GameUtils.screenWidth == 128) {
                            offsets[i][j] = (byte) (offsets[i][j] >> 1);
                        }
                    } else {
                        boxes[i][j % 4] = is.readByte();
                        if (GameUtils.screenWidth == 128) {
                            boxes[i][j % 4] = (byte) (boxes[i][j % 4] >> 1);
                        }
                    }
                }
                // stored as corners; turn the second corner into width and height
                offsets[i][2] = (byte) (offsets[i][2] - offsets[i][0]);
                // Example: corners 4,6 and 20,30 become 4, 6, 16, 24. On the small screen the
                // corners are halved first, so widths come from the halved corners.
                offsets[i][3] = (byte) (offsets[i][3] - offsets[i][1]);
                boxes[i][2] = (byte) (boxes[i][2] - boxes[i][0]);
                boxes[i][3] = (byte) (boxes[i][3] - boxes[i][1]);
            }
            // read animation sequence
            //读取动画的序列
            short numAnims = is.readShort();
            sequences = new byte[numAnims][];
            // Each sequence is a byte count followed by that many frame ids; drawFrame uses them
            // to index frames, so each must be below the frame count.
            for (int i = 0; i < numAnims; i++) {
                byte numEntries = is.readByte();
                sequences[i] = new byte[numEntries];
                for (int j = 0; j < numEntries; j++) {
                    sequences[i][j] = is.readByte();
                }
            }
            // Printed only when all three sections have been read without an exception.
            System.out.println("动画载入成功");
        } catch (Exception ex) {
            System.out.println("动画载入err"+ex);
        } finally {
            try {
                is.close();
            } catch (Exception ex) {
            }
        }
    }
    
    
    
    /**
     * Draws one frame of a sequence, piece by piece from the sheet.
     * @param g
     * @param flipH 0 draws the frame mirrored
     * @param x
     * @param y
     * @param seq
     * @param frameIndex 
     */
    public void drawFrame(Graphics g, int flipH, int x, int y, byte seq, byte frameIndex) {
        // Returns without drawing unless validA equals Checks._BB[18]; the other methods open with
        // the same test on validA and index 18 or on validB and index 19.
        if(Animation.validA!=Checks._BB[18])return;
        boolean flipV = false;//Vertical flip. Depending on the situation neither.
        
        // seq picks the sequence and frameIndex the step in it; the byte stored there is the frame
        // id used to index frames.
        short frameId = sequences[seq][frameIndex];
        
        byte[] frame = frames[frameId];
        int rectIndex;
        int pieceAction;
        int transform;
        int newX, newY;
        int boxX, boxY, boxW, boxH;

        // Sheet size is read once and used to clamp every piece's source area.
        int sheetWidth = sheet.getWidth(), sheetHeight = sheet.getHeight();
        for (int i = 0; i < frame.length; i += 4) 
        {
            // The rect number is stored offset by 128 so a signed byte reaches 256 rects: -128
            // gives rect 0, 0 gives rect 128, and -126 gives rect 2, whose data starts at
            // rects[8].
            rectIndex = (frame[i] + 128 & 0xFFFF) * 4;
            // A negative action byte masks to a value above 7, matches no case below and draws
            // with transform 0 and no extra shift.
            pieceAction = frame[i + 1] & 0xFFFF;
            transform = 0;
            // The mask reads the stored shorts as unsigned, 0 to 65535.
            boxX = rects[rectIndex] & 0x0000FFFF;
            boxY = rects[rectIndex + 1] & 0x0000FFFF;
            boxW = rects[rectIndex + 2] & 0x0000FFFF;
            boxH = rects[rectIndex + 3] & 0x0000FFFF;
            //make sure the src rect won't go outside the sheet
            if (boxX + boxW > sheetWidth) {
                boxW = sheetWidth - boxX;
            }
            if (boxY + boxH > sheetHeight) {
                boxH = sheetHeight - boxY;
            }
            // Clamping example: sheet width 100, boxX 90 and boxW 20 gives boxW 10; a rect
            // starting at or past the edge ends with a size of 0 or less and is skipped here.
            if (boxW <= 0 || boxH <= 0) {
                continue;
            }

            newX = x;//position in x coordinate
            newY = y;//position in y coordinate
            // With flipH 0 the piece is placed left of x, at x minus its offset and its drawn
            // width: x 50, offset 10, boxW 20 gives 20 for action 0, while flipH 1 gives 60.
            if (flipH == 0) {
                // pieces from 4 on are rotated, so width and height swap
                if (pieceAction >= 4) {
                    // For actions 4 to 7 the drawn width is the source height, so boxH is
                    // subtracted.
                    newX -= frame[i + 2] + boxH;
                } else {
                    newX -= frame[i + 2] + boxW;
                }
            } else {
                newX += frame[i + 2];
            }
            if (flipV == true) {
                newY -= frame[i + 3];
            } else {
                newY += frame[i + 3];
            }
            // Each action picks a transform and a shift. A mirrored draw uses the partner
            // transform (0 with 2, 1 with 3, 4 with 5, 6 with 7), and x shifts use boxW for
            // actions 0 to 3 and boxH for 4 to 7, where width and height trade places.
            switch (pieceAction) {
                case 0:
                    if (flipH == 0) {
                        transform = 2;
                    } else {
                        transform = 0;
                    }
                    break;
                case 1:
                    if (flipH == 0) {
                        transform = 0;
                        newX += boxW;
                    } else {
                        transform = 2;
                        newX -= boxW;
                    }
                    break;
                case 2:
                    if (flipH == 0) {
                        transform = 3;
                    } else {
                        transform = 1;
                    }
                    newY -= boxH;
                    break;
                case 3:
                    if (flipH == 0) {
                        transform = 1;
                        newX += boxW;
                    } else {
                        transform = 3;
                        newX -= boxW;
                    }
                    newY -= boxH;
                    break;
                case 4:
                    if (flipH == 0) {
                        transform = 4;
                        newX += boxH;
                    } else {
                        transform = 5;
                        newX -= boxH;
                    }
                    break;
                case 5:
                    if (flipH == 0) {
                        transform = 7;
                    } else {
                        transform = 6;
                    }
                    newY -= boxW;
                    break;
                case 6:
                    if (flipH == 0) {
                        transform = 6;
                        newX += boxH;
                    } else {
                        transform = 7;
                        newX -= boxH;
                    }
                    newY -= boxW;
                    break;
                case 7:
                    if (flipH == 0) {
                        transform = 5;
                    } else {
                        transform = 4;
                    }
                    break;
            }
                GameCanvas.drawClippedRegion(g, sheet, boxX, boxY, boxW, boxH, transform, newX, newY, Graphics.TOP | Graphics.LEFT);
            
        }
        g.setClip(0, 0, 400, 400);
    }

    /**
     * Draws the current frame's offsets rectangle in green and its box in red, using the
     * sequenceIndex and frameIndex fields rather than parameters. flipH is inverted first so a
     * passed 0 mirrors as in drawFrame: x 100 with box x 5 and width 20 draws from 75, against 105
     * unmirrored.
     */
    public void drawBoxes(Graphics g, int flipH, int x, int y) {
        if(Animation.validA!=Checks._BB[18])return;
        if (flipH == 0) {
            flipH = 1;
        } else {
            flipH = 0;
        }
        byte frameId = sequences[sequenceIndex][this.frameIndex];
        g.setColor(0x00ff00);
        g.drawRect(x + (flipH == 1 ? -offsets[frameId][0] - offsets[frameId][2]
                : offsets[frameId][0]), y + offsets[frameId][1],
                offsets[frameId][2], offsets[frameId][3]);
        g.setColor(0xff0000);
        g.drawRect(x + (flipH == 1 ? -boxes[frameId][0] - boxes[frameId][2]
                : boxes[frameId][0]), y + boxes[frameId][1],
                boxes[frameId][2], boxes[frameId][3]);
    }

    /**
     * Restarts at frame 0 of the new sequence and clears finished; seq is cut to a byte, so values
     * above 127 wrap to negative.
     */
    public final void setSequence(int seq) {
        if(Animation.validB!=Checks._BB[19])return;
        sequenceIndex = (byte) seq;
        finished = false;
        frameIndex = 0;
    }

    /**
     * Maps a fighter type and an action to a sequence index. An unknown type or action returns -1,
     * which must not be used as an index. A failed check returns 0. Types 2 to 4 share most entries
     * but differ for 7, 27 and their extra cases.
     */
    public static final byte mapAction(byte type, byte action) {
        if(Animation.validA!=Checks._BB[18])return 0;
        // Each type has its own table and several actions share a sequence: type 0 sends 3, 25 and
        // 26 to 3 and 28 and 29 to 14, and type 1 sends 30 and 32 to 25.
        switch (type) {
            case 0:
                switch (action) {
                    case 0:
                        return 0;
                    case 1:
                        return 2;
                    case 2:
                        return 1;
                    case 27:
                        return 10;
                        
                    case 11:
                        return 13;
                    case 8:
                        return 21;
                    case 9:
                        return 22;
                    case 10:
                        return 23;
                    case 30:
                        return 16;
                    case 31:
                        return 17;
                    case 32:
                        return 18;
                    case 23:
                        return 19;
                    case 33:
                        return 20;
                    case 34:
                        return 25;
                    case 12:
                        return 7;
                    case 13:
                        return 8;
                    case 14:
                        return 9;
                    case 4:
                        return 5;
                    case 5:
                        return 4;
                    case 6:
                        return 6;
                    case 17:
                        return 15;
                    case 15:
                        return 11;
                    case 16:
                        return 12;
                    case 3:
                        return 3;
                    case 25:
                        return 3;
                    case 26:
                        return 3;
                    case 7:
                        return 24;
                    case 28:
                        return 14;
                    case 29:
                        return 14;
                }
                // An action without a case breaks out of its type and reaches the -1 return at the
                // end.
                break;
            case 1:


                switch (action) {
                    case 0:
                        return 0;
                    case 1:
                        return 2;
                    case 2:
                        return 1;
                    case 3:
                        return 3;
                    case 25:
                        return 3;
                    case 26:
                        return 3;
                    case 4:
                        return 5;
                    case 5:
                        return 4;
                    case 6:
                        return 6;
                    case 17:
                        return 18;
                    case 9:
                        return 19;
                    case 18:
                        return 16;
                    case 19:
                        return 17;
                    case 11:
                        return 9;
                    case 20:
                        return 20;
                    case 8:
                        return 7;
                    case 7:
                        return 8;
                    case 12:
                        return 14;
                    case 13:
                        return 10;
                    case 14:
                        return 11;
                    case 15:
                        return 12;
                    case 16:
                        return 13;
                    case 30:
                        return 25;
                    case 24:
                        return 15;
                    case 27:
                        return 24;
                    case 21:
                        return 21;
                    case 22:
                        return 22;
                    case 23:
                        return 23;
                    case 32:
                        return 25;
                }
                break;
            // Type 2 sends action 7 to 19 and 27 to 20; types 3 and 4 swap these, sending 7 to 20
            // and 27 to 19.
            case 2:

                switch (action) {
                    case 0:
                        return 0;
                    case 1:
                        return 4;
                    case 2:
                        return 3;
                    case 3:
                        return 7;
                    case 25:
                        return 7;
                    case 26:
                        return 7;
                    case 6:
                        return 13;
                    case 4:
                        return 9;
                    case 5:
                        return 8;
                    case 17:
                        return 1;
                    case 32:
                        return 2;
                    case 9:
                        return 11;
                    case 10:
                        return 12;
                    case 11:
                        return 5;
                    case 14:
                        return 14;
                    case 16:
                        return 17;
                    case 15:
                        return 16;
                    case 30:
                        return 18;
                    case 7:
                        return 19;
                    case 8:
                        return 6;
                    case 12:
                        return 10;
                    case 13:
                        return 15;
                    case 27:
                        return 20;
                }
                break;
            case 3:

                switch (action) {
                    case 0:
                        return 0;
                    case 1:
                        return 4;
                    case 2:
                        return 3;
                    case 3:
                        return 7;
                    case 25:
                        return 7;
                    case 26:
                        return 7;
                    case 6:
                        return 13;
                    case 4:
                        return 9;
                    case 5:
                        return 8;
                    case 17:
                        return 1;
                    case 32:
                        return 2;
                    case 9:
                        return 11;
                    case 10:
                        return 12;
                    case 11:
                        return 5;
                    case 14:
                        return 14;
                    case 16:
                        return 17;
                    case 15:
                        return 16;
                    case 30:
                        return 18;
                    case 7:
                        return 20;
                    case 8:
                        return 6;
                    case 12:
                        return 10;
                    case 13:
                        return 15;
                    case 27:
                        return 19;
                    // Only type 3 knows action 35; type 4 adds 36 to 39 as sequences 21 to 24
                    // instead.
                    case 35:
                        return 21;
                }
                break;
            case 4:
                switch (action) {
                    case 0:
                        return 0;
                    case 1:
                        return 4;
                    case 2:
                        return 3;
                    case 3:
                        return 7;
                    case 25:
                        return 7;
                    case 26:
                        return 7;
                    case 6:
                        return 13;
                    case 4:
                        return 9;
                    case 5:
                        return 8;
                    case 17:
                        return 1;
                    case 32:
                        return 2;
                    case 9:
                        return 11;
                    case 10:
                        return 12;
                    case 11:
                        return 5;
                    case 14:
                        return 14;
                    case 16:
                        return 17;
                    case 15:
                        return 16;
                    case 30:
                        return 18;
                    case 7:
                        return 20;
                    case 8:
                        return 6;
                    case 12:
                        return 10;
                    case 13:
                        return 15;
                    case 27:
                        return 19;
                    
                    case 36:
                        return 21;
                    case 37:
                        return 22;
                    case 38:
                        return 23;
                    case 39:
                        return 24;
                }
                break;
        }

        return -1;
    }

    /**
     * Moves forward one step and returns false while frames remain; at the last frame it stays
     * put, sets finished and returns true. For a three-frame sequence, calls from frame 0 return
     * false, false, then true at frame 2 on every later call.
     */
    public final boolean advance() {
        if(Animation.validA!=Checks._BB[18])return false;
        if (frameIndex < sequences[sequenceIndex].length - 1) {
            finished = false;
            frameIndex++;
            return false;
        } else {
            finished = true;
            return true;
        }
    }

    /**
     * Loops playback: past the last frame frameIndex goes back to 0, so a three-frame sequence
     * runs 0, 1, 2, 0. finished is set true on each call, not only at the wrap.
     */
    public final void wrapFrame() {
        if(Animation.validA!=Checks._BB[18])return;
        finished = true;
        frameIndex++;
        if (frameIndex >= sequences[sequenceIndex].length) {
            frameIndex = 0;
        }
    }

    /**
     * Builds a new array on each call: seven colours for type 0 and six for type 1, the same
     * lengths getAltPalette gives for that type; any other type gives null.
     */
    public static final int[] getPalette(byte actorType) {
        if(Animation.validB!=Checks._BB[19])return null;
        switch (actorType) {
            case 0:

                return new int[]{0x766564,
                            0x27201F,
                            0x4E3F3E,
                            0xA29695,
                            0x6B3463,
                            0xA25697,
                            0xE9B7E2};
            case 1:
                return new int[]{0x72073D,
                            0xA30543,
                            0xCC1065,
                            0xE32F95,
                            0xF55CBE,
                            0xFF89FC};

        }
        return null;
    }

    /**
     * Colours for the second palette that the constructor passes to GameUtils.loadRecoloredImage,
     * built fresh on each call with the same lengths per type as getPalette.
     */
    public static final int[] getAltPalette(byte actorType) {
        if(Animation.validB!=Checks._BB[19])return null;
        switch (actorType) {
            case 0:

                return new int[]{0x187926,
                            0x053302,
                            0x52AB2F,
                            0xC1EFBB,
                            0xBB9604,
                            0xF9DB30,
                            0xF6F7CB};
            case 1:
                return new int[]{0x931F00,
                            0xDE5100,
                            0xFC9100,
                            0xFFBA00,
                            0xFFDC20,
                            0xFFED84};

        }
        return null;
    }
    /** Source rectangles in the sheet */
    private short rects[];

    /** data Frames */
    private byte frames[][];

    /** data Animation keyframes */
    public byte sequences[][];

    /** The draw offset and dimensions. */
    public byte offsets[][];
    /**
     * Per frame x, y, width and height read by drawBoxes and by Sprite.getHitBox, stored relative
     * to the draw point after the constructor's corner conversion.
     */
    public byte boxes[][];

    /** Current sequence */
    public byte sequenceIndex;

    /**
     * Step within sequences[sequenceIndex], set by setSequence, advance and wrapFrame and read by
     * drawBoxes; drawFrame takes its frame index as a parameter instead.
     */
    public byte frameIndex;

    /** animation sheet */
    private Image sheet;

    /**
     * Set true once advance reaches the last frame and on any wrapFrame call; cleared by
     * setSequence and by advance while frames remain.
     */
    public boolean finished;

    /** Integrity values compared against Checks._BB */
    public static  int validA = 39818;
    /**
     * Both values are static and not final, so any class can change them, and with them the
     * outcome of every guard in this class.
     */
    public static  int validB = 22344;
}
