/*
 * Draws one of four full-screen backdrops chosen by sceneType: a horizontally tiled stage image, a
 * flashing white and red fill, scrolling bands of orange-to-pale-yellow stripes, or twelve sprites
 * rising over black. A single shared instance holds the per-stage state. loadStage must be called
 * before rendering with sceneType 0, and spriteImages must be filled before sceneType 3. The flash
 * and stripe effects share the static scrollOffset counter, so switching between them restarts the
 * other's cycle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StageScene {

    /**
     * Twice the screen width, which is 352 pixels at the default width of 176.
     */
    public static final int worldWidth = GameUtils.screenWidth * 2;
    public static final int viewHeight = GameUtils.screenHeight;
    /**
     * Four fifths of the way down the screen: 220 - 44 = 176 at the default height.
     */
    public static final int horizonY = GameUtils.screenHeight - (GameUtils.screenHeight / 5);
    public static final int stageWidth = worldWidth;
    public static final StageScene instance = new StageScene();
    /**
     * Screen x of the world's left edge. reset sets it to (176 - 352) / 2 = -88, which centres the
     * world on the screen.
     */
    public int offsetX;
    public int offsetY = 0;

    private Image stageImage;
    private int imageWidth;
    private int imageHeight;
    /**
     * Starts at -1, so the first loadStage call with any other index loads an image.
     */
    private int stageIndex = -1;
    /**
     * 0 is the tiled stage, 1 the flash, 2 the stripes and 3 the rising sprites. Any other value
     * only sets the clip.
     */
    public int sceneType;
    /**
     * Passed to renderSprites as the centre around which the fast sprites respawn.
     */
    public int cameraX;
    /**
     * renderSprites reads only indexes 0 to 5.
     */
    public static Image[] spriteImages = new Image[8];

    /**
     * Per-sprite x, y pairs, seeded at class load with x in [0, screenWidth) and y in [0,
     * screenHeight - 40), which is 0 to 179 at the default height. Rows 0 to 5 are slow sprites
     * and rows 6 to 11 fast ones.
     */
    private static short[][] spritePositions = {
        {
            (short) GameUtils.randomInt(0, GameUtils.screenWidth),
            (short) GameUtils.randomInt(0, GameUtils.screenHeight - 40)
        },
        {
            (short) GameUtils.randomInt(0, GameUtils.screenWidth),
            (short) GameUtils.randomInt(0, GameUtils.screenHeight - 40)
        },
        {
            (short) GameUtils.randomInt(0, GameUtils.screenWidth),
            (short) GameUtils.randomInt(0, GameUtils.screenHeight - 40)
        },
        {
            (short) GameUtils.randomInt(0, GameUtils.screenWidth),
            (short) GameUtils.randomInt(0, GameUtils.screenHeight - 40)
        },
        {
            (short) GameUtils.randomInt(0, GameUtils.screenWidth),
            (short) GameUtils.randomInt(0, GameUtils.screenHeight - 40)
        },
        {
            (short) GameUtils.randomInt(0, GameUtils.screenWidth),
            (short) GameUtils.randomInt(0, GameUtils.screenHeight - 40)
        },
        {
            (short) GameUtils.randomInt(0, GameUtils.screenWidth),
            (short) GameUtils.randomInt(0, GameUtils.screenHeight - 40)
        },
        {
            (short) GameUtils.randomInt(0, GameUtils.screenWidth),
            (short) GameUtils.randomInt(0, GameUtils.screenHeight - 40)
        },
        {
            (short) GameUtils.randomInt(0, GameUtils.screenWidth),
            (short) GameUtils.randomInt(0, GameUtils.screenHeight - 40)
        },
        {
            (short) GameUtils.randomInt(0, GameUtils.screenWidth),
            (short) GameUtils.randomInt(0, GameUtils.screenHeight - 40)
        },
        {
            (short) GameUtils.randomInt(0, GameUtils.screenWidth),
            (short) GameUtils.randomInt(0, GameUtils.screenHeight - 40)
        },
        {
            (short) GameUtils.randomInt(0, GameUtils.screenWidth),
            (short) GameUtils.randomInt(0, GameUtils.screenHeight - 40)
        }
    };
    /**
     * Frame counter shared by renderFlash, which counts up through 0 to 100, and the stripe
     * effects, which count down in steps of 12. Each effect therefore clamps it back into its own
     * range on entry.
     */
    private static short scrollOffset = 0;

    /**
     * Private, so the instance field is the only way to reach this state.
     */
    private StageScene() {
    }

    public void reset() {
        sceneType = 0;
        offsetX = (GameUtils.screenWidth - worldWidth) / 2;
    }

    public void loadStage(int stageIndex) {
        // Reloads only when the index changes. loadImage never yields null, so the width and
        // height are valid afterwards.
        if (this.stageIndex != stageIndex) {
            this.stageIndex = stageIndex;
            stageImage = GameUtils.loadImage("/stage_" + stageIndex + ".png");
            imageWidth = stageImage.getWidth();
            imageHeight = stageImage.getHeight();
        }
    }

    public void render(Graphics g) {
        int x = 0;
        // Resets the clip so that a clip left by earlier drawing cannot cut the backdrop.
        g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
        switch (sceneType) {
            case 0:
                // The stage image covers the screen; the blank stand-in for missing art does not,
                // so the last frame is cleared first.
                GameUtils.fillScreen(g, 0);
                // tile the stage image across the world width, right to left
                int numImages = ((worldWidth - 1) / imageWidth) + 1;
                // numImages is the ceiling of worldWidth / imageWidth. A 176-pixel image gives 351
                // / 176 + 1 = 2 tiles, at offsetX + 176 and offsetX, which are 88 and -88 after
                // reset. Walking from the rightmost tile, tiles starting past the right edge are
                // skipped. The first tile that ends left of the screen stops the loop, since every
                // remaining tile lies further left.
                for (int i = numImages; i > 0; i--) {
                    x = offsetX + ((i - 1) * imageWidth);
                    if (x < GameUtils.screenWidth) {
                        if (x + imageWidth < 0) {
                            break;
                        }
                        // The left edge sits at x and the tile is centred vertically on the screen.
                        g.drawImage(stageImage, x, GameUtils.screenHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                    }
                }
                break;
            case 1:
                renderFlash(g);
                break;
            case 2:
                renderTransition(g);
                break;
            case 3:
                renderSprites(g, cameraX);
                break;
        }
    }

    /**
     * Draws white when scrollOffset modulo 8 is below 4 and red otherwise, so the fill alternates
     * every four frames. A negative value left by the stripe effect, or anything past 100,
     * restarts at 0.
     */
    public final void renderFlash(Graphics g) {
        scrollOffset++;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        if (scrollOffset > 100) {
            scrollOffset = 0;
        }
        if (scrollOffset % 8 < 4) {
            GameUtils.fillScreen(g, 0xFFFFFF);
        } else {
            GameUtils.fillScreen(g, 0xFF0000);
        }
    }

    /**
     * Forces the counter to zero or below, then steps it 12 lower each frame. Only screen widths
     * 128, 176 and 240 draw anything, each with its own band spacing and wrap point.
     */
    public final void renderTransition(Graphics g) {
        if (scrollOffset > 0) {
            scrollOffset = 0;
        }
        scrollOffset = (short)(scrollOffset - 12);
        if (GameUtils.screenWidth == 128) {
            renderStripes5(g);
        }
        if (GameUtils.screenWidth == 176) {
            renderStripes10(g);
        }
        if (GameUtils.screenWidth == 240) {
            renderStripes15(g);
        }
    }

    /**
     * Same layout as renderStripes10, but bands are 5 pixels apart and 10 high, so neighbours
     * overlap. The counter wraps after -72, since -84 is below -80, and the lower set starts at y
     * 70.
     */
    public final void renderStripes5(Graphics g) {
        if (scrollOffset < -80) {
            scrollOffset = 0;
        }
        int yPos = scrollOffset;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
        for (byte i = 0; i <= 11; i += 1) {
            if (i <= 6) {
                g.setColor(0xFF, (i * 40) + 15, 0);
            }
            if (i == 6) {
                g.setColor(0xFF, 245, 0);
            }
            if (i == 7) {
                g.setColor(0xFF, 0xFF, 0);
            }
            if (i == 8) {
                g.setColor(0xFF, 0xFF, 100);
            }
            if (i == 9) {
                g.setColor(0xFF, 0xFF, 150);
            }
            if (i == 10) {
                g.setColor(0xFF, 0xFF, 200);
            }
            if (i == 11) {
                g.setColor(0xFF, 0xFF, 240);
            }
            g.fillRect(0, yPos + (i * 5), GameUtils.screenWidth, 10);
        }
        for (byte i = 0; i <= 11; i += 1) {
            if (i >= 5) {
                g.setColor(0xFF, 0xFF - ((i - 5) * 40), 0);
            }
            if (i == 5) {
                g.setColor(0xFF, 245, 0);
            }
            if (i == 4) {
                g.setColor(0xFF, 0xFF, 0);
            }
            if (i == 3) {
                g.setColor(0xFF, 0xFF, 100);
            }
            if (i == 2) {
                g.setColor(0xFF, 0xFF, 150);
            }
            if (i == 1) {
                g.setColor(0xFF, 0xFF, 200);
            }
            if (i == 0) {
                g.setColor(0xFF, 0xFF, 240);
            }
            g.fillRect(0, 70 + (i * 5) - yPos, GameUtils.screenWidth, 10);
        }
    }

    /**
     * Paints white, then twelve 10-pixel bands that start at the counter and move up as it falls,
     * and a mirrored set from y 100 that moves down by the same amount. Stepping by 12, the
     * counter runs 0, -12, ..., -108. The next step, -120, is below -110 and wraps to 0, so the
     * pattern repeats every ten frames.
     */
    public final void renderStripes10(Graphics g) {
        if (scrollOffset < -110) {
            scrollOffset = 0;
        }
        int yPos = scrollOffset;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
        // Upper bands, top to bottom, all with full red. For i 0 to 5 green rises 15, 55, 95, 135,
        // 175, 215, then it is 245 at i 6. After that the colour is yellow with blue rising 0,
        // 100, 150, 200, 240, fading toward white.
        for (byte i = 0; i <= 11; i += 1) {
            if (i <= 6) {
                g.setColor(0xFF, (i * 40) + 15, 0);
            }
            if (i == 6) {
                g.setColor(0xFF, 245, 0);
            }
            if (i == 7) {
                g.setColor(0xFF, 0xFF, 0);
            }
            if (i == 8) {
                g.setColor(0xFF, 0xFF, 100);
            }
            if (i == 9) {
                g.setColor(0xFF, 0xFF, 150);
            }
            if (i == 10) {
                g.setColor(0xFF, 0xFF, 200);
            }
            if (i == 11) {
                g.setColor(0xFF, 0xFF, 240);
            }
            g.fillRect(0, yPos + (i * 10), GameUtils.screenWidth, 10);
        }
        // Lower bands use the same colours in reverse order: near white at i 0, yellow at i 4 and
        // green 245 at i 5. For i 6 to 11 green then falls 215, 175, 135, 95, 55, 15.
        for (byte i = 0; i <= 11; i += 1) {
            if (i >= 5) {
                g.setColor(0xFF, 0xFF - ((i - 5) * 40), 0);
            }
            if (i == 5) {
                g.setColor(0xFF, 245, 0);
            }
            if (i == 4) {
                g.setColor(0xFF, 0xFF, 0);
            }
            if (i == 3) {
                g.setColor(0xFF, 0xFF, 100);
            }
            if (i == 2) {
                g.setColor(0xFF, 0xFF, 150);
            }
            if (i == 1) {
                g.setColor(0xFF, 0xFF, 200);
            }
            if (i == 0) {
                g.setColor(0xFF, 0xFF, 240);
            }
            // Each band's y subtracts the counter, so as the counter falls this set moves down
            // while the upper set moves up.
            g.fillRect(0, 100 + (i * 10) - yPos, GameUtils.screenWidth, 10);
        }
    }

    /**
     * Same as renderStripes10, scaled to 15-pixel bands. The counter wraps after -144, since -156
     * is below -150, and the lower set starts at y 140.
     */
    public final void renderStripes15(Graphics g) {
        if (scrollOffset < -150) {
            scrollOffset = 0;
        }
        int yPos = scrollOffset;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
        for (byte i = 0; i <= 11; i += 1) {
            if (i <= 6) {
                g.setColor(0xFF, (i * 40) + 15, 0);
            }
            if (i == 6) {
                g.setColor(0xFF, 245, 0);
            }
            if (i == 7) {
                g.setColor(0xFF, 0xFF, 0);
            }
            if (i == 8) {
                g.setColor(0xFF, 0xFF, 100);
            }
            if (i == 9) {
                g.setColor(0xFF, 0xFF, 150);
            }
            if (i == 10) {
                g.setColor(0xFF, 0xFF, 200);
            }
            if (i == 11) {
                g.setColor(0xFF, 0xFF, 240);
            }
            g.fillRect(0, yPos + (i * 15), GameUtils.screenWidth, 15);
        }
        for (byte i = 0; i <= 11; i += 1) {
            if (i >= 5) {
                g.setColor(0xFF, 0xFF - ((i - 5) * 40), 0);
            }
            if (i == 5) {
                g.setColor(0xFF, 245, 0);
            }
            if (i == 4) {
                g.setColor(0xFF, 0xFF, 0);
            }
            if (i == 3) {
                g.setColor(0xFF, 0xFF, 100);
            }
            if (i == 2) {
                g.setColor(0xFF, 0xFF, 150);
            }
            if (i == 1) {
                g.setColor(0xFF, 0xFF, 200);
            }
            if (i == 0) {
                g.setColor(0xFF, 0xFF, 240);
            }
            g.fillRect(0, 140 + (i * 15) - yPos, GameUtils.screenWidth, 15);
        }
    }

    /**
     * Paints black, then moves and draws twelve sprites. Loop index i runs 2 to 13 and updates row
     * i - 2. Rows 0 to 5 rise (i - 1) * 2 pixels per frame, 2 to 12, and rows 6 to 11 rise i * 2,
     * 16 to 26. A row that passes above y -25 returns to screenHeight - 40, which is 180 at the
     * default height. Slow rows then get an x anywhere across the screen, and fast rows an x
     * within 20 pixels of stageOffset.
     */
    public final void renderSprites(Graphics g, int stageOffset) {
        g.setColor(0);
        g.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
        // move each sprite up; respawn at the bottom once it leaves the top
        for (byte i = 2; i < 14; i += 1) {
            if (i < 8) {
                spritePositions[i - 2][1] = (short)(spritePositions[i - 2][1] - ((i - 1) * 2));
            } else {
                spritePositions[i - 2][1] = (short)(spritePositions[i - 2][1] - (i * 2));
            }
            if (spritePositions[i - 2][1] < -25) {
                if (i < 8) {
                    spritePositions[i - 2][0] = (short) GameUtils.randomInt(0, GameUtils.screenWidth);
                } else {
                    spritePositions[i - 2][0] = (short) GameUtils.randomInt(stageOffset - 20, stageOffset + 20);
                }
                spritePositions[i - 2][1] = (short)(GameUtils.screenHeight - 40);
            }
        }
        // Rows 0 to 2 and rows 3 to 5 both use images 3, 4 and 5. Rows 6 to 8 and rows 9 to 11
        // both use images 0, 1 and 2. Slow sprites therefore show images 3 to 5 and fast ones
        // images 0 to 2.
        for (byte i = 0; i < 12; i += 1) {
            if (i <= 2) {
                g.drawImage(spriteImages[i + 3], spritePositions[i][0], spritePositions[i][1], Graphics.LEFT | Graphics.TOP);
            } else if (i <= 5) {
                g.drawImage(spriteImages[i], spritePositions[i][0], spritePositions[i][1], Graphics.LEFT | Graphics.TOP);
            } else if (i <= 8) {
                g.drawImage(spriteImages[i - 6], spritePositions[i][0], spritePositions[i][1], Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(spriteImages[i - 9], spritePositions[i][0], spritePositions[i][1], Graphics.LEFT | Graphics.TOP);
            }
        }
    }
}
