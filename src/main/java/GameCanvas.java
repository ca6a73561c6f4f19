/*
 * Drives a full-screen MIDP game front end: splash logos, asset loading with a progress bar, an
 * intro slideshow, the main menu with options, help and about pages, the character picker and a
 * chain of BattleScreen fights. Each screen draws into the off-screen image behind the static
 * backGraphics, and paint only copies that image out. Each screen loop ends its frame with
 * syncFrame, which shows the buffer, paces frames to about 60 ms and logs keyState into
 * keyHistory. keyPressed and keyReleased keep keyState as a bitmask that loops poll and reset with
 * clearKeys. Every method but the constructor first compares one integrityKey field with
 * Checks.expected and does nothing on a mismatch.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Thread that executes run(). startThread creates and starts it, and release drops the
     * reference.
     */
    private Thread gameThread;
    /**
     * Set when the picker is left with back or when runBattle ends a run. runGame's loop stops on
     * it and then clears it, so run's menu loop, which tests the same field, keeps going.
     */
    private boolean stopped;

    /**
     * Taken right after the last syncFrame sleep. The next syncFrame measures frameElapsed from it
     * to decide how long to sleep.
     */
    private long lastFrameTime;
    private long frameElapsed;
    /**
     * Lowered by one in each syncFrame while above 0, so any value stored here counts down in
     * frames and stops at 0.
     */
    private byte cooldown = 0;
    /**
     * Reset to false by clearKeys.
     */
    private static boolean keyConsumed = false;
    private static boolean flagC = false;
    /**
     * Set as playIntro starts. Once it is true, loadImages no longer loads the streak images or
     * the intro frames.
     */
    private static boolean introPlayed = false;

    /**
     * Bitmask built by mapKey: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 and 64 from codes 6 and
     * 7, and digit, star and pound bits from 128 upward. Every screen treats 64 as back. A bit is
     * set on press and cleared on release or by clearKeys.
     */
    public static int keyState;
    /**
     * keyState snapshot for each of the last five frames, oldest at index 0 and newest at index 4.
     * syncFrame shifts it once per frame, and wasKeyTapped and checkSecretCombo read it.
     */
    public static int[] keyHistory = new int[5];
    private byte stage = 1;
    /**
     * Battle time limit. Options row 2 cycles it through 45, 99 and 100, it is shown as 00 when it
     * is 100, and it is handed to each new BattleScreen.
     */
    private byte timeLimit = 99;
    /**
     * Horizontal offset of the tiled options background, from 0 up to screenWidth. It is kept
     * between screens, so the pattern continues where it stopped.
     */
    private short scrollX = 0;
    /**
     * Whether each character index 0 to 4 can be picked or faced. A false entry gets a lock icon
     * in the picker and is skipped when opponents are chosen.
     */
    private boolean[] levelUnlocked = { true, true, true, true, true };
    /**
     * Highest index the opponent search reaches before wrapping to 0. The constructor sets it to
     * the number of unlocked entries minus one, which is 4 with all five true.
     */
    private int maxLevel = 0;

    /**
     * Graphics of backBuffer. It is public and static so that drawSprite, drawClippedRegion and
     * other classes draw into the same frame.
     */
    public static Graphics backGraphics;
    /**
     * Screen-sized off-screen image. Every screen draws into it, and paint copies it to the
     * display.
     */
    private Image backBuffer;
    private Image mobileLogo;
    private Image splashLogo;
    private Image frameCorner;
    private Image frameEdge;
    private Image scrollArrow;
    private Image settingsBg;
    private Image menuBg;
    /**
     * The two main-menu arrow frames. Frame 1 is shown only on the middle step of the short flash
     * after a move.
     */
    private Image[] cursorFrames = new Image[2];
    /**
     * Button image behind each row of runPauseMenu. unloadBattleImages does not release it, so it
     * is present during battles.
     */
    private Image menuItemBg;
    private Image pointerIcon;
    /**
     * Lock, VS, picker background and cursor images. The pickers load them on demand, and
     * unloadBattleImages releases the lock, VS and background images before a battle.
     */
    private Image lockIcon;
    /**
     * Indexed by character number 0 to 4, like flagImages and heroHeads. introFrames holds one
     * picture per intro slide 0 to 4.
     */
    private Image[] heroSelectImages = new Image[5];
    private Image[] introFrames = new Image[5];
    private Image[] flagImages = new Image[5];
    /**
     * Two picker cursor frames, alternated by blinkTimer.
     */
    private Image[] playerCursors = new Image[2];
    private Image[] spareImages = new Image[2];
    private Image versusIcon;
    private Image selectBg;
    /**
     * Intro streak images, drawn at random spots six times a frame. playIntro sets them to null
     * once the intro ends.
     */
    private Image streakA;
    private Image streakB;
    /**
     * Menu and picker meteors. meteorSmall is used for the first two meteors and meteorLarge for
     * the rest.
     */
    private Image meteorSmall;
    private Image meteorLarge;
    /**
     * Public static images that loadImages loads once for other classes. unloadBattleImages never
     * clears them, so they stay loaded through battles.
     */
    public static Image numberSet0;
    public static Image numberSet1;
    public static Image attackIcon;
    public static Image[] heroHeads = new Image[5];
    public static Image hpIcon;
    public static Image energyIcon;
    public static Image energySlotIcon;
    public static Image buttonNormal;
    public static Image buttonHover;
    public static Image buttonPressed;
    public static Image markIcon;

    /**
     * Created once in loadImages from /0.mid. It is played for the intro and for each battle, and
     * rewound when those end or when sound is switched off from a pause menu.
     */
    private MidiPlayer music;

    /**
     * Eight values, each compared with the same-index entry of Checks.expected at the top of
     * methods. On a mismatch the method returns at once, with 0 or false where it has a result.
     */
    public static int integrityKey0 = 63560;
    public static int integrityKey1 = 7176;
    public static int integrityKey2 = 2457;
    public static int integrityKey3 = 18768;
    public static int integrityKey4 = 39176;
    public static int integrityKey5 = 42629;
    public static int integrityKey6 = 19560;
    public static int integrityKey7 = 39083;

    public GameCanvas() {
        // Full-screen mode is set first. The buffer is still sized from GameUtils.screenWidth and
        // screenHeight, not from getWidth and getHeight.
        setFullScreenMode(true);
        backBuffer = Image.createImage(GameUtils.screenWidth, GameUtils.screenHeight);
        backGraphics = backBuffer.getGraphics();
        backGraphics.setFont(GameUtils.font);
        // Starts run() on the game thread, while the rest of this constructor goes on in the
        // caller's thread.
        startThread();
        // Counts the unlocked entries and subtracts one, which gives 4 for five true entries. The
        // pickers wrap opponent indices above this value back to 0.
        for (int idx = 0; idx < 5; idx++) {
            if (levelUnlocked[idx]) {
                maxLevel++;
            }
        }
        maxLevel--;
    }

    /**
     * Calls music.release() and clears the field, so a second call passes over the player because
     * of the null check. It then drops the thread reference and asks for garbage collection.
     */
    public final void release() {
        if (integrityKey6 != Checks.expected[6]) return;
        if (music != null) {
            music.release();
            music = null;
        }
        gameThread = null;
        System.gc();
    }

    /**
     * Platform callback when the canvas is hidden. Here it does nothing past the guard, and
     * showNotify below does the same on show.
     */
    public void hideNotify() {
        if (integrityKey5 != Checks.expected[5]) return;
    }

    public void showNotify() {
        if (integrityKey0 != Checks.expected[0]) return;
    }

    /**
     * Fills the first width pixels of the 100 px loading bar near the bottom, in the current
     * colour, which loadImages sets to white. serviceRepaints waits for the paint, so each step is
     * seen even though loading blocks this thread. A width of 50 fills half the bar.
     */
    public final void drawProgress(int width) {
        if (integrityKey7 != Checks.expected[7]) return;
        backGraphics.fillRect(GameUtils.screenWidth / 2 - 50, GameUtils.screenHeight - 30, width, 3);
        repaint();
        serviceRepaints();
    }

    public final void loadImages() {
        if (integrityKey4 != Checks.expected[4]) return;
        // Loading screen: a dark fill, a 101 by 4 outline one pixel outside the 100 by 3 bar that
        // drawProgress fills, and a centred message. White stays the current colour for the bar.
        GameUtils.fillScreen(backGraphics, 0x00000044);
        backGraphics.setColor(0x009999FF);
        backGraphics.drawRect(GameUtils.screenWidth / 2 - 51, GameUtils.screenHeight - 31, 101, 4);
        backGraphics.setColor(0x00FFFFFF);
        backGraphics.drawString("资料载入中…", GameUtils.screenWidth / 2, GameUtils.screenHeight - 60, Graphics.HCENTER | Graphics.TOP);

        // Each resource loads only while its field is null. A later call after unloadBattleImages
        // therefore reloads only the released images, while the bar still runs up to 100.
        if (music == null) {
            music = new MidiPlayer("/0.mid", -1);
        }
        if (selectBg == null) {
            selectBg = GameUtils.loadImage("/selectBg.png");
        }
        // Progress values rise in fixed steps: 5 to 30 here, then 35 to 55 for the characters and
        // 60 to 70 for the stage sprites.
        drawProgress(5);
        if (menuBg == null) {
            menuBg = GameUtils.loadImage("/menuBg.png");
        }
        drawProgress(10);
        // The effect animation is created again on every call, unlike the null-checked images
        // around it.
        BattleScreen.effectAnimation = new Animation("/effect.png", "/effect.bin", false, (byte) -1);
        drawProgress(15);
        if (settingsBg == null) {
            settingsBg = GameUtils.loadImage("/setBg.png");
        }
        if (frameCorner == null) {
            frameCorner = GameUtils.loadImage("/box0.png");
        }
        if (frameEdge == null) {
            frameEdge = GameUtils.loadImage("/box1.png");
        }
        if (scrollArrow == null) {
            scrollArrow = GameUtils.loadImage("/la.png");
        }
        if (meteorSmall == null) {
            meteorSmall = GameUtils.loadImage("/meteor0.png");
        }
        drawProgress(20);
        if (meteorLarge == null) {
            meteorLarge = GameUtils.loadImage("/meteor1.png");
        }
        if (cursorFrames[0] == null) {
            cursorFrames[0] = GameUtils.loadImage("/cur1.png");
        }
        if (cursorFrames[1] == null) {
            cursorFrames[1] = GameUtils.loadImage("/cur2.png");
        }
        if (numberSet0 == null) {
            numberSet0 = GameUtils.loadImage("/number0.png");
        }
        if (numberSet1 == null) {
            numberSet1 = GameUtils.loadImage("/number1.png");
        }
        drawProgress(25);
        if (attackIcon == null) {
            attackIcon = GameUtils.loadImage("/lj.png");
        }
        if (hpIcon == null) {
            hpIcon = GameUtils.loadImage("/hp.png");
        }
        if (energyIcon == null) {
            energyIcon = GameUtils.loadImage("/nl.png");
        }
        if (energySlotIcon == null) {
            energySlotIcon = GameUtils.loadImage("/nls.png");
        }
        if (markIcon == null) {
            markIcon = GameUtils.loadImage("/v.png");
        }
        drawProgress(30);
        if (buttonNormal == null) {
            buttonNormal = GameUtils.loadImage("/button0.png");
        }
        if (buttonHover == null) {
            buttonHover = GameUtils.loadImage("/button1.png");
        }
        if (buttonPressed == null) {
            buttonPressed = GameUtils.loadImage("/button2.png");
        }

        // One pass per character: head and select image. The bar goes to 35, 40, 45, 50 and 55 for
        // idx 0 to 4.
        for (byte idx = 0; idx < 5; idx++) {
            if (heroHeads[idx] == null) {
                heroHeads[idx] = GameUtils.loadImage("/heroHead" + idx + ".png");
            }
            if (heroSelectImages[idx] == null) {
                heroSelectImages[idx] = GameUtils.loadImage("/heroSelect" + idx + ".png");
            }
            drawProgress(30 + (idx + 1) * 5);
        }
        if (menuItemBg == null) {
            menuItemBg = GameUtils.loadImage("/buttonB.png");
        }
        if (pointerIcon == null) {
            pointerIcon = GameUtils.loadImage("/point.png");
        }
        drawProgress(60);
        // Six StageScene.spriteImages entries, with the bar at 60, 62 and so on up to 70.
        for (short idx = 0; idx < 6; idx++) {
            if (StageScene.spriteImages[idx] == null) {
                StageScene.spriteImages[idx] = GameUtils.loadImage("/superBg" + idx + ".png");
            }
            drawProgress(60 + idx * 2);
        }
        // Intro art loads only before playIntro has run. On later calls the bar jumps from 70
        // straight to 100.
        if (!introPlayed) {
            streakA = GameUtils.loadImage("/xian1.png");
            streakB = GameUtils.loadImage("/xian2.png");
            drawProgress(75);
            if (introFrames[0] == null) {
                introFrames[0] = GameUtils.loadImage("/startMovie0.png");
            }
            drawProgress(80);
            if (introFrames[1] == null) {
                introFrames[1] = GameUtils.loadImage("/startMovie1.png");
            }
            drawProgress(85);
            if (introFrames[2] == null) {
                introFrames[2] = GameUtils.loadImage("/startMovie2.png");
            }
            drawProgress(90);
            if (introFrames[3] == null) {
                introFrames[3] = GameUtils.loadImage("/startMovie3.png");
            }
            drawProgress(95);
            if (introFrames[4] == null) {
                introFrames[4] = GameUtils.loadImage("/startMovie4.png");
            }
        }
        drawProgress(100);
    }

    public final void showSplash() {
        if (integrityKey6 != Checks.expected[6]) return;
        // Both logos are loaded here and their fields cleared right after drawing, so they are
        // held only while the splash is up.
        mobileLogo = GameUtils.loadImage("/mlogo.png");
        splashLogo = GameUtils.loadImage("/splogo.png");
        backGraphics.drawImage(mobileLogo, GameUtils.screenWidth / 2 - mobileLogo.getWidth() / 2, GameUtils.screenHeight / 2 - mobileLogo.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        // repaint only asks for a paint. The 1.7 s pause that follows keeps the first logo up,
        // then the white screen and second logo are shown for 1.8 s.
        repaint();
        mobileLogo = null;
        pause(1700);
        backGraphics.setColor(0x00FFFFFF);
        backGraphics.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
        backGraphics.drawImage(splashLogo, GameUtils.screenWidth / 2 - splashLogo.getWidth() / 2, GameUtils.screenHeight / 2 - splashLogo.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        repaint();
        splashLogo = null;
        pause(1800);
        System.gc();
        // Closes the splash with a dark checker wipe over the second logo.
        drawCheckerWipeIn();
    }

    /**
     * Creates the thread only when none is held, then starts it. A Java Thread can be started only
     * once, so this must not run again while gameThread refers to a thread that was already
     * started.
     */
    public void startThread() {
        if (integrityKey6 != Checks.expected[6]) return;
        if (gameThread == null) {
            gameThread = new Thread(this);
        }
        gameThread.start();
    }

    public final void playIntro() {
        if (integrityKey7 != Checks.expected[7]) return;
        // Becomes 1 after the slide 6 cleanup, or as soon as back (64) is held.
        int done = 0;
        introPlayed = true;
        // Shared by every phase. In phases 0 and 1 it is the x of a sliding image, and in phase 2
        // it is a frame counter.
        int scrollX1 = -introFrames[0].getWidth();
        // Slide index: 0 to 4 are picture slides, 5 is the closing wipe and 6 the cleanup.
        byte slideSteps = 0;
        int phase = 0;
        // One left edge for every caption line of every slide. It is found by centring only the
        // first line of slide 0: screenWidth / 2 - width / 2.
        int textWidth = GameUtils.screenWidth / 2 - GameUtils.font.stringWidth(GameUtils.introTexts[slideSteps][0]) / 2;
        music.play();
        while (done == 0) {
            backGraphics.setColor(0x00000044);
            backGraphics.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
            // Six streaks per frame, three of each image, at fresh random spots over the dark
            // fill, which makes them flicker.
            for (short idx = 0; idx < 3; idx++) {
                int randX = GameUtils.randomInt(0, GameUtils.screenWidth);
                int randY = GameUtils.randomInt(0, GameUtils.screenHeight);
                backGraphics.drawImage(streakA, randX, randY, Graphics.TOP | Graphics.LEFT);
                randX = GameUtils.randomInt(0, GameUtils.screenWidth);
                randY = GameUtils.randomInt(0, GameUtils.screenHeight);
                backGraphics.drawImage(streakB, randX, randY, Graphics.TOP | Graphics.LEFT);
            }
            // Even slides bring their image in from the left at y screenHeight / 6 and print
            // captions from y screenHeight / 2.
            if (slideSteps == 0 || slideSteps == 2 || slideSteps == 4) {
                // While a new even image enters, the previous odd slide's image stays
                // right-aligned near the bottom.
                if (slideSteps > 0 && phase == 0) {
                    backGraphics.drawImage(introFrames[slideSteps - 1], -introFrames[slideSteps - 1].getWidth() + GameUtils.screenWidth, GameUtils.screenHeight - GameUtils.screenHeight / 6 - introFrames[slideSteps - 1].getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                if (phase > 0) {
                    backGraphics.drawImage(introFrames[slideSteps], 0, GameUtils.screenHeight / 6, Graphics.TOP | Graphics.LEFT);
                }
                // Phase 0 moves scrollX1 20 px a frame, drawing the image shifted by width % 20 so
                // that it lands exactly at x 0. In Java, -w % 20 equals -(w % 20). With width 130,
                // scrollX1 becomes -110, -90 and so on to -10, and the image is drawn at -100 up
                // to 0. The next step gives 10, which equals -10 + 20, so phase 1 begins with
                // scrollX1 reset to 0.
                if (phase == 0) {
                    scrollX1 += 20;
                    if (scrollX1 <= -introFrames[slideSteps].getWidth() % 20) {
                        backGraphics.drawImage(introFrames[slideSteps], scrollX1 + introFrames[slideSteps].getWidth() % 20, GameUtils.screenHeight / 6, Graphics.TOP | Graphics.LEFT);
                    } else {
                        backGraphics.drawImage(introFrames[slideSteps], 0, GameUtils.screenHeight / 6, Graphics.TOP | Graphics.LEFT);
                    }
                    if (scrollX1 == -introFrames[slideSteps].getWidth() % 20 + 20) {
                        scrollX1 = 0;
                        phase = 1;
                    }
                }
                // Phase 1 pushes the previous odd image to the right from x 20 in 20 px steps
                // until it passes screenWidth. Slide 0 has no previous image and goes straight to
                // phase 2.
                if (phase == 1) {
                    if (slideSteps > 0) {
                        scrollX1 += 20;
                        backGraphics.drawImage(introFrames[slideSteps - 1], scrollX1, GameUtils.screenHeight - GameUtils.screenHeight / 6 - introFrames[slideSteps - 1].getHeight(), Graphics.TOP | Graphics.LEFT);
                        if (scrollX1 > GameUtils.screenWidth) {
                            scrollX1 = 0;
                            phase = 2;
                        }
                    } else {
                        phase = 2;
                    }
                }
                if (phase == 2) {
                    scrollX1++;
                    backGraphics.setColor(0x00FFFFFF);
                    backGraphics.drawImage(introFrames[slideSteps], 0, GameUtils.screenHeight / 6, Graphics.TOP | Graphics.LEFT);
                    if (scrollX1 >= 5) {
                        backGraphics.drawString(GameUtils.introTexts[slideSteps][0], textWidth, 0 + GameUtils.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    if (scrollX1 >= 10) {
                        backGraphics.drawString(GameUtils.introTexts[slideSteps][1], textWidth, 20 + GameUtils.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    if (scrollX1 >= 15) {
                        backGraphics.drawString(GameUtils.introTexts[slideSteps][2], textWidth, 40 + GameUtils.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    if (scrollX1 >= 20) {
                        backGraphics.drawString(GameUtils.introTexts[slideSteps][3], textWidth, 60 + GameUtils.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    if (scrollX1 >= 25) {
                        backGraphics.drawString(GameUtils.introTexts[slideSteps][4], textWidth, 80 + GameUtils.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    if (scrollX1 <= 5) {
                        backGraphics.drawString(GameUtils.introTexts[slideSteps][0], textWidth, 0 + GameUtils.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                    } else if (scrollX1 <= 10) {
                        backGraphics.drawString(GameUtils.introTexts[slideSteps][1], textWidth, 20 + GameUtils.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                    } else if (scrollX1 <= 15) {
                        backGraphics.drawString(GameUtils.introTexts[slideSteps][2], textWidth, 40 + GameUtils.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                    } else if (scrollX1 <= 20) {
                        backGraphics.drawString(GameUtils.introTexts[slideSteps][3], textWidth, 60 + GameUtils.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                    } else if (scrollX1 <= 25) {
                        backGraphics.drawString(GameUtils.introTexts[slideSteps][4], textWidth, 80 + GameUtils.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                    } else if (scrollX1 >= 70) {
                        slideSteps++;
                        scrollX1 = 0;
                        phase = 0;
                    }
                }
            }
            // Odd slides mirror the even ones: the image enters from the right near the bottom,
            // the previous even image leaves to the left, and captions start at y screenHeight /
            // 5.
            if (slideSteps == 1 || slideSteps == 3) {
                if (phase == 0) {
                    backGraphics.drawImage(introFrames[slideSteps - 1], 0, GameUtils.screenHeight / 6, Graphics.TOP | Graphics.LEFT);
                } else {
                    backGraphics.drawImage(introFrames[slideSteps], -introFrames[slideSteps].getWidth() + GameUtils.screenWidth, GameUtils.screenHeight - GameUtils.screenHeight / 6 - introFrames[slideSteps].getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                // scrollX1 falls by 20 from 0, and the image is drawn at screenWidth + scrollX1
                // until abs(scrollX1) reaches width - width % 20. With width 130 that limit is
                // 120, reached after 6 frames. Phase 1 then begins, and the next frame draws the
                // image right-aligned, 10 px further left.
                if (phase == 0) {
                    scrollX1 -= 20;
                    if (Math.abs(scrollX1) <= introFrames[slideSteps].getWidth() - introFrames[slideSteps].getWidth() % 20) {
                        backGraphics.drawImage(introFrames[slideSteps], GameUtils.screenWidth + scrollX1, GameUtils.screenHeight - GameUtils.screenHeight / 6 - introFrames[slideSteps].getHeight(), Graphics.TOP | Graphics.LEFT);
                    } else {
                        backGraphics.drawImage(introFrames[slideSteps], -introFrames[slideSteps].getWidth() + GameUtils.screenWidth, GameUtils.screenHeight - GameUtils.screenHeight / 6 - introFrames[slideSteps].getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                    if (Math.abs(scrollX1) >= introFrames[slideSteps].getWidth() - introFrames[slideSteps].getWidth() % 20) {
                        scrollX1 = 0;
                        phase = 1;
                    }
                }
                // Phase 1 moves the previous even image left from x -20 until it is fully off
                // screen, at x below minus its width.
                if (phase == 1) {
                    scrollX1 -= 20;
                    backGraphics.drawImage(introFrames[slideSteps - 1], scrollX1, GameUtils.screenHeight / 6, Graphics.TOP | Graphics.LEFT);
                    if (scrollX1 < -introFrames[slideSteps - 1].getWidth()) {
                        scrollX1 = 0;
                        phase = 2;
                    }
                }
                if (phase == 2) {
                    scrollX1++;
                    backGraphics.setColor(0x00FFFFFF);
                    if (scrollX1 >= 5) {
                        backGraphics.drawString(GameUtils.introTexts[slideSteps][0], textWidth, 0 + GameUtils.screenHeight / 5, Graphics.TOP | Graphics.LEFT);
                    }
                    if (scrollX1 >= 10) {
                        backGraphics.drawString(GameUtils.introTexts[slideSteps][1], textWidth, 20 + GameUtils.screenHeight / 5, Graphics.TOP | Graphics.LEFT);
                    }
                    if (scrollX1 >= 15) {
                        backGraphics.drawString(GameUtils.introTexts[slideSteps][2], textWidth, 40 + GameUtils.screenHeight / 5, Graphics.TOP | Graphics.LEFT);
                    }
                    if (scrollX1 >= 20) {
                        backGraphics.drawString(GameUtils.introTexts[slideSteps][3], textWidth, 60 + GameUtils.screenHeight / 5, Graphics.TOP | Graphics.LEFT);
                    }
                    if (scrollX1 >= 25) {
                        backGraphics.drawString(GameUtils.introTexts[slideSteps][4], textWidth, 80 + GameUtils.screenHeight / 5, Graphics.TOP | Graphics.LEFT);
                    }
                    if (scrollX1 <= 5) {
                        backGraphics.drawString(GameUtils.introTexts[slideSteps][0], textWidth, 0 + GameUtils.screenHeight / 5, Graphics.TOP | Graphics.LEFT);
                    } else if (scrollX1 <= 10) {
                        backGraphics.drawString(GameUtils.introTexts[slideSteps][1], textWidth, 20 + GameUtils.screenHeight / 5, Graphics.TOP | Graphics.LEFT);
                    } else if (scrollX1 <= 15) {
                        backGraphics.drawString(GameUtils.introTexts[slideSteps][2], textWidth, 40 + GameUtils.screenHeight / 5, Graphics.TOP | Graphics.LEFT);
                    } else if (scrollX1 <= 20) {
                        backGraphics.drawString(GameUtils.introTexts[slideSteps][3], textWidth, 60 + GameUtils.screenHeight / 5, Graphics.TOP | Graphics.LEFT);
                    } else if (scrollX1 <= 25) {
                        backGraphics.drawString(GameUtils.introTexts[slideSteps][4], textWidth, 80 + GameUtils.screenHeight / 5, Graphics.TOP | Graphics.LEFT);
                    } else if (scrollX1 >= 70) {
                        slideSteps++;
                        // The next even slide starts fully off screen at minus its own width, just
                        // as slide 0 does.
                        scrollX1 = -introFrames[slideSteps].getWidth();
                        phase = 0;
                    }
                }
            }
            // Slide 5 runs in the same loop pass that ended slide 4, so the current colour is
            // still the white set in phase 2. Frame 4 and four caption lines are redrawn, and then
            // four checker passes, one frame each, turn the screen white.
            if (slideSteps == 5) {
                backGraphics.drawImage(introFrames[slideSteps - 1], 0, GameUtils.screenHeight / 6, Graphics.TOP | Graphics.LEFT);
                backGraphics.drawString(GameUtils.introTexts[slideSteps - 1][0], textWidth, 0 + GameUtils.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                backGraphics.drawString(GameUtils.introTexts[slideSteps - 1][1], textWidth, 20 + GameUtils.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                backGraphics.drawString(GameUtils.introTexts[slideSteps - 1][2], textWidth, 40 + GameUtils.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                backGraphics.drawString(GameUtils.introTexts[slideSteps - 1][3], textWidth, 60 + GameUtils.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                for (short pass = 0; pass < 4; pass++) {
                    for (short x = 0; x < GameUtils.screenWidth; x += 4) {
                        for (short y = 0; y < GameUtils.screenHeight; y += 4) {
                            if (pass == 0) {
                                backGraphics.fillRect(x, y, 2, 2);
                            }
                            if (pass == 1) {
                                backGraphics.fillRect(x + 2, y, 2, 2);
                            }
                            if (pass == 2) {
                                backGraphics.fillRect(x, y + 2, 2, 2);
                            }
                            if (pass == 3) {
                                backGraphics.fillRect(x + 2, y + 2, 2, 2);
                            }
                        }
                    }
                    syncFrame();
                }
                slideSteps++;
            }
            if (slideSteps == 6) {
                backGraphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
                done = 1;
                for (short idx = 0; idx < 5; idx++) {
                    introFrames[idx] = null;
                }
                streakA = null;
                streakB = null;
                for (byte idx = 0; idx < 5; idx++) {
                    GameUtils.introTexts[idx][0] = null;
                    GameUtils.introTexts[idx][1] = null;
                    GameUtils.introTexts[idx][2] = null;
                    GameUtils.introTexts[idx][3] = null;
                }
            }
            backGraphics.setColor(0x00FFFF00);
            // Yellow skip hint in the bottom-right corner. The width of one wide character stands
            // in for the text height when it is placed above the bottom edge.
            backGraphics.drawString("跳过", GameUtils.screenWidth - 10 - GameUtils.font.stringWidth("跳过"), GameUtils.screenHeight - GameUtils.font.charWidth('哈') - 10, Graphics.TOP | Graphics.LEFT);
            // Back (64) ends the intro at once, from any slide.
            if ((keyState & 64) != 0) {
                done = 1;
            }
            syncFrame();
        }
        // The player is rewound after the intro, whether it ran to the end or was skipped.
        music.rewind();
    }

    public final void drawCheckerWipeIn() {
        if (integrityKey7 != Checks.expected[7]) return;
        backGraphics.setColor(0x00000044);
        // Four passes of 2 by 2 squares, one in every 4 by 4 cell: top-left, top-right,
        // bottom-left, then bottom-right. After pass k, (k+1) quarters of the screen are covered,
        // and each pass waits 40 ms plus one syncFrame.
        for (short pass = 0; pass < 4; pass++) {
            for (short x = 0; x < GameUtils.screenWidth; x += 4) {
                for (short y = 0; y < GameUtils.screenHeight; y += 4) {
                    if (pass == 0) {
                        backGraphics.fillRect(x, y, 2, 2);
                    }
                    if (pass == 1) {
                        backGraphics.fillRect(x + 2, y, 2, 2);
                    }
                    if (pass == 2) {
                        backGraphics.fillRect(x, y + 2, 2, 2);
                    }
                    if (pass == 3) {
                        backGraphics.fillRect(x + 2, y + 2, 2, 2);
                    }
                }
            }
            pause(40);
            syncFrame();
        }
    }

    public final void drawCheckerWipeOut() {
        if (integrityKey0 != Checks.expected[0]) return;
        backGraphics.setColor(0x00FFFFFF);
        // Reverse wipe over menuBg. Each pass redraws the background and then whitens fewer
        // quarters of every 4 by 4 cell: three in pass 0, two in pass 1, one in pass 2 and none in
        // pass 3, because the pass < 0 test never holds. The menu is fully visible at the end.
        for (short pass = 0; pass < 4; pass++) {
            backGraphics.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
            for (short x = 0; x < GameUtils.screenWidth; x += 4) {
                for (short y = 0; y < GameUtils.screenHeight; y += 4) {
                    if (pass < 3) {
                        backGraphics.fillRect(x, y, 2, 2);
                    }
                    if (pass < 2) {
                        backGraphics.fillRect(x + 2, y, 2, 2);
                    }
                    if (pass < 1) {
                        backGraphics.fillRect(x, y + 2, 2, 2);
                    }
                    if (pass < 0) {
                        backGraphics.fillRect(x + 2, y + 2, 2, 2);
                    }
                }
            }
            pause(30);
            syncFrame();
        }
    }

    public final void run() {
        if (integrityKey0 != Checks.expected[0]) return;
        // Main menu row, 0 to 4. It indexes GameUtils.menuItems and chooses the action when fire
        // is pressed.
        byte selected = 0;
        // Set by a move up or down to start a three-frame arrow flash. Both flashes share
        // flashStep.
        int upFlash = 0;
        int downFlash = 0;
        byte flashStep = 0;
        // Y of the menu text, computed as h / 2 + h / 4 + h / 25. For a 208 px tall screen that is
        // 104 + 52 + 8 = 164. The arrows sit 18 px above and 23 px below it.
        int baseY = GameUtils.screenHeight / 2 + GameUtils.screenHeight / 4 + GameUtils.screenHeight / 25;
        // Four meteors stored as {x, y}, starting at random spots within the screen.
        short[][] meteors = {
            { (short) GameUtils.randomInt(0, GameUtils.screenWidth), (short) GameUtils.randomInt(30, GameUtils.screenHeight - 80) },
            { (short) GameUtils.randomInt(0, GameUtils.screenWidth), (short) GameUtils.randomInt(30, GameUtils.screenHeight - 80) },
            { (short) GameUtils.randomInt(0, GameUtils.screenWidth), (short) GameUtils.randomInt(30, GameUtils.screenHeight - 80) },
            { (short) GameUtils.randomInt(0, GameUtils.screenWidth), (short) GameUtils.randomInt(30, GameUtils.screenHeight - 80) }
        };
        // Startup order, run once. The intro needs the frames and music that loadImages creates,
        // and the closing wipe reveals menuBg for the menu.
        showSplash();
        loadImages();
        playIntro();
        drawCheckerWipeOut();
        // Loops until the quit row returns. stopped is false here, because runGame clears it
        // before it returns.
        while (!stopped) {
            // Meteor i moves left by 2i px, so 2, 4, 6 and 8. Past x -24 it restarts at the right
            // edge with a new random height.
            for (byte idx = 1; idx < 5; idx++) {
                meteors[idx - 1][0] -= idx * 2;
                if (meteors[idx - 1][0] < -24) {
                    meteors[idx - 1][0] = (short) GameUtils.screenWidth;
                    meteors[idx - 1][1] = (short) GameUtils.randomInt(30, GameUtils.screenHeight - GameUtils.screenHeight / 4);
                }
            }
            // Up and down move only when neither fire (16) nor 32 is held. clearKeys makes one
            // press move one row, because a key still held does not set its bit again until it is
            // pressed anew.
            if ((keyState & 16) == 0 && (keyState & 32) == 0) {
                if ((keyState & 1) != 0) {
                    selected--;
                    clearKeys();
                    upFlash = 1;
                } else if ((keyState & 2) != 0) {
                    selected++;
                    clearKeys();
                    downFlash = 1;
                }
            } else {
                // Fire or 32 opens the current row. The wrap further down has already kept it
                // within 0 to 4 in earlier frames.
                clearKeys();
                switch (selected) {
                    case 0:
                        // Resets BattleScreen.scoreTotal before the run. The pickers choose
                        // characters only while it is 0.
                        BattleScreen.scoreTotal = 0;
                        runGame();
                        break;
                    case 1:
                        // 0 means the options screen does not play or rewind the music when sound
                        // is toggled.
                        runOptions(0);
                        break;
                    case 2:
                        runHelp();
                        break;
                    case 3:
                        runAbout();
                        break;
                    case 4:
                        // Quitting returns from run, which ends the game thread.
                        MainMIDlet.instance.quit();
                        return;
                }
            }
            // Wraps after input: -1 becomes 4 and 5 becomes 0.
            if (selected < 0) {
                selected = 4;
            }
            if (selected > 4) {
                selected = 0;
            }
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
            backGraphics.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Meteors 0 and 1 use the small image and meteor 2 the large one. Meteor 3 moves every
            // frame but is drawn only on 240 px wide screens.
            for (byte idx = 0; idx < 4; idx++) {
                if (idx < 2) {
                    backGraphics.drawImage(meteorSmall, meteors[idx][0], meteors[idx][1], Graphics.TOP | Graphics.LEFT);
                } else if (idx < 3) {
                    backGraphics.drawImage(meteorLarge, meteors[idx][0], meteors[idx][1], Graphics.TOP | Graphics.LEFT);
                } else if (GameUtils.screenWidth == 240) {
                    backGraphics.drawImage(meteorLarge, meteors[idx][0], meteors[idx][1], Graphics.TOP | Graphics.LEFT);
                }
            }
            // No arrows are drawn on 128 px wide screens.
            if (GameUtils.screenWidth != 128) {
                if (upFlash == 0) {
                    backGraphics.drawImage(cursorFrames[0], GameUtils.screenWidth / 2 - cursorFrames[0].getWidth() / 2, baseY - 18, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Flash frames for the upper arrow. Step 1 moves it 1 px down, step 2 shows
                    // cursorFrames[1] 2 px down, and step 3 returns to 1 px and clears the flag
                    // and the step.
                    flashStep++;
                    if (flashStep == 1) {
                        backGraphics.drawImage(cursorFrames[0], GameUtils.screenWidth / 2 - cursorFrames[0].getWidth() / 2, baseY - 17, Graphics.TOP | Graphics.LEFT);
                    }
                    if (flashStep == 2) {
                        backGraphics.drawImage(cursorFrames[1], GameUtils.screenWidth / 2 - cursorFrames[1].getWidth() / 2, baseY - 16, Graphics.TOP | Graphics.LEFT);
                    }
                    if (flashStep == 3) {
                        backGraphics.drawImage(cursorFrames[0], GameUtils.screenWidth / 2 - cursorFrames[0].getWidth() / 2, baseY - 17, Graphics.TOP | Graphics.LEFT);
                        upFlash = 0;
                        flashStep = 0;
                    }
                }
                if (downFlash == 0) {
                    // The lower arrow is the same image drawn with transform 1, the
                    // Sprite.TRANS_MIRROR_ROT180 value, which flips it upside down. Its flash
                    // below uses the same three steps.
                    drawSprite(cursorFrames[0], GameUtils.screenWidth / 2 - cursorFrames[0].getWidth() / 2, baseY + 23, 1);
                } else {
                    flashStep++;
                    if (flashStep == 1) {
                        drawSprite(cursorFrames[0], GameUtils.screenWidth / 2 - cursorFrames[0].getWidth() / 2, baseY + 24, 1);
                    }
                    if (flashStep == 2) {
                        drawSprite(cursorFrames[1], GameUtils.screenWidth / 2 - cursorFrames[1].getWidth() / 2, baseY + 25, 1);
                    }
                    if (flashStep == 3) {
                        flashStep = 0;
                        downFlash = 0;
                        drawSprite(cursorFrames[0], GameUtils.screenWidth / 2 - cursorFrames[0].getWidth() / 2, baseY + 24, 1);
                    }
                }
            }
            backGraphics.setColor(0x00FFFFFF);
            // Only the selected item's label is drawn, centred between the arrows.
            backGraphics.drawString(GameUtils.menuItems[selected], GameUtils.screenWidth / 2, baseY, Graphics.HCENTER | Graphics.TOP);
            syncFrame();
        }
    }

    private final void syncFrame() {
        if (integrityKey4 != Checks.expected[4]) return;
        // Counts down one frame per call and never goes below 0.
        if (cooldown > 0) {
            cooldown--;
        }
        // repaint followed by serviceRepaints blocks until paint has copied backBuffer out.
        // Drawing for the next frame therefore starts only after this one is shown.
        repaint();
        serviceRepaints();
        // Time since the last sleep ended, so it includes all of this frame's logic and drawing.
        // With 25 ms used, the sleep is 35 ms; at 60 ms or more there is no sleep. The first call,
        // with lastFrameTime 0, never sleeps.
        frameElapsed = System.currentTimeMillis() - lastFrameTime;
        long sleepMs = (60L - frameElapsed < 0L) ? 0L : 60L - frameElapsed;
        try {
            if (frameElapsed < 60L) {
                Thread.sleep(sleepMs);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        lastFrameTime = System.currentTimeMillis();
        // Shifts the history one place toward index 0, dropping the oldest entry, then stores this
        // frame's keyState at the end.
        for (int idx = 0; idx < keyHistory.length - 1; idx++) {
            keyHistory[idx] = keyHistory[idx + 1];
        }
        keyHistory[keyHistory.length - 1] = keyState;
    }

    /**
     * Options loop. Rows are 0 difficulty, 1 sound and 2 time limit; up and down choose a row,
     * left and right change it, and back (64) leaves. withMusic 1, passed by the pause menus, also
     * plays or rewinds the music when sound is toggled.
     */
    private final void runOptions(int withMusic) {
        if (integrityKey6 != Checks.expected[6]) return;
        int done = 0;
        byte row = 0;
        int slide = 1;
        // Grey level of the row markers, changing by 20 each frame: 61, 81 and so on to 241, then
        // down to 41 and back up. It stays within the 0 to 255 that setColor accepts.
        short brightness = 61;
        int topY = GameUtils.screenHeight / 5;
        // Offset right of centre for the right marker: three characters plus half a character,
        // just past the value text.
        int valueX = GameUtils.font.stringWidth("游戏设") + GameUtils.font.charWidth('一') / 2;
        // On 128 px wide screens the page starts at the top and the title is not drawn.
        if (GameUtils.screenWidth == 128) {
            topY = 0;
        }
        while (done == 0) {
            if ((keyState & 64) != 0) {
                done = 1;
                clearKeys();
            }
            // Each row change clears the keys, so one press moves exactly one row. Rows wrap from
            // 0 to 2 and from 2 to 0.
            if ((keyState & 1) != 0) {
                row--;
                clearKeys();
            }
            if ((keyState & 2) != 0) {
                row++;
                clearKeys();
            }
            if (row < 0) {
                row = 2;
            }
            if (row > 2) {
                row = 0;
            }
            // Left on row 0 lowers the difficulty, wrapping from 0 to 2; right raises it, wrapping
            // from 2 to 0.
            if ((keyState & 4) != 0 && row == 0) {
                clearKeys();
                BattleScreen.difficulty--;
                if (BattleScreen.difficulty < 0) {
                    BattleScreen.difficulty = 2;
                }
            }
            if ((keyState & 8) != 0 && row == 0) {
                clearKeys();
                BattleScreen.difficulty++;
                if (BattleScreen.difficulty > 2) {
                    BattleScreen.difficulty = 0;
                }
            }
            // On row 1, left and right both toggle sound.
            if ((keyState & 4) != 0 && row == 1) {
                clearKeys();
                if (MidiPlayer.soundOn) {
                    MidiPlayer.soundOn = false;
                    if (withMusic == 1) {
                        music.rewind();
                    }
                } else {
                    MidiPlayer.soundOn = true;
                    if (withMusic == 1) {
                        music.play();
                    }
                }
            }
            if ((keyState & 8) != 0 && row == 1) {
                clearKeys();
                if (MidiPlayer.soundOn) {
                    MidiPlayer.soundOn = false;
                    if (withMusic == 1) {
                        music.rewind();
                    }
                } else {
                    MidiPlayer.soundOn = true;
                    if (withMusic == 1) {
                        music.play();
                    }
                }
            }
            // Left steps 100 to 99, 99 to 45 and 45 back to 100; right goes the other way.
            if ((keyState & 4) != 0 && row == 2) {
                clearKeys();
                if (timeLimit == 100) {
                    timeLimit = 99;
                } else if (timeLimit == 99) {
                    timeLimit = 45;
                } else if (timeLimit == 45) {
                    timeLimit = 100;
                }
            }
            if ((keyState & 8) != 0 && row == 2) {
                clearKeys();
                if (timeLimit == 45) {
                    timeLimit = 99;
                } else if (timeLimit == 99) {
                    timeLimit = 100;
                } else if (timeLimit == 100) {
                    timeLimit = 45;
                }
            }
            // The direction flips once the level passes 235 or drops below 60, so it swings
            // between 41 and 241.
            if (slide == 1) {
                brightness += 20;
            }
            if (slide == 0) {
                brightness -= 20;
            }
            if (brightness > 235) {
                slide = 0;
            }
            if (brightness < 60) {
                slide = 1;
            }
            // Background first, then the markers and text, then the frame and its back label on
            // top.
            scrollBackground(1);
            int halfChar = GameUtils.font.charWidth('一') / 2;
            backGraphics.setColor(brightness, brightness, brightness);
            // Markers are 4 px wide, 8 px tall triangles at y topY + 40 + row * 25, matching the
            // 25 px spacing of the labels at topY + 35, 60 and 85. The left marker points left at
            // the centre, and the right one points right past valueX.
            backGraphics.fillTriangle(GameUtils.screenWidth / 2 + halfChar, topY + 40 + row * 25, GameUtils.screenWidth / 2 + halfChar, topY + 40 + row * 25 + 8, GameUtils.screenWidth / 2 - 4 + halfChar, topY + 40 + row * 25 + 4);
            backGraphics.fillTriangle(GameUtils.screenWidth / 2 + valueX, topY + 40 + row * 25, GameUtils.screenWidth / 2 + valueX, topY + 40 + row * 25 + 8, GameUtils.screenWidth / 2 + valueX + 4, topY + 40 + row * 25 + 4);
            if (GameUtils.screenWidth != 128) {
                GameUtils.drawTextWithOutline(backGraphics, "游戏设置", GameUtils.screenWidth / 2, topY, 1, Graphics.HCENTER | Graphics.TOP, 0x00FFFF55, 0x00999999);
            }
            // Labels start four characters left of centre, and values one character right of it.
            GameUtils.drawTextWithOutline(backGraphics, "难度：", GameUtils.screenWidth / 2 - GameUtils.font.stringWidth("一二三四"), topY + 35, 2, Graphics.TOP | Graphics.LEFT, 0x00FFFFFF, 0x00999999);
            if (BattleScreen.difficulty == 0) {
                GameUtils.drawTextWithOutline(backGraphics, "简单", GameUtils.screenWidth / 2 + GameUtils.font.stringWidth("一"), topY + 35, 0, Graphics.TOP | Graphics.LEFT, 0x00FFFFFF, 0x00999999);
            }
            if (BattleScreen.difficulty == 1) {
                GameUtils.drawTextWithOutline(backGraphics, "普通", GameUtils.screenWidth / 2 + GameUtils.font.stringWidth("一"), topY + 35, 0, Graphics.TOP | Graphics.LEFT, 0x00FFFFFF, 0x00999999);
            }
            if (BattleScreen.difficulty == 2) {
                GameUtils.drawTextWithOutline(backGraphics, "困难", GameUtils.screenWidth / 2 + GameUtils.font.stringWidth("一"), topY + 35, 0, Graphics.TOP | Graphics.LEFT, 0x00FFFFFF, 0x00999999);
            }
            GameUtils.drawTextWithOutline(backGraphics, "音量：", GameUtils.screenWidth / 2 - GameUtils.font.stringWidth("一二三四"), topY + 60, 2, Graphics.TOP | Graphics.LEFT, 0x00FFFFFF, 0x00999999);
            if (MidiPlayer.soundOn) {
                GameUtils.drawTextWithOutline(backGraphics, "开启", GameUtils.screenWidth / 2 + GameUtils.font.stringWidth("一"), topY + 60, 0, Graphics.TOP | Graphics.LEFT, 0x00FFFFFF, 0x00999999);
            } else {
                GameUtils.drawTextWithOutline(backGraphics, "关闭", GameUtils.screenWidth / 2 + GameUtils.font.stringWidth("一"), topY + 60, 0, Graphics.TOP | Graphics.LEFT, 0x00FFFFFF, 0x00999999);
            }
            GameUtils.drawTextWithOutline(backGraphics, "时间：", GameUtils.screenWidth / 2 - GameUtils.font.stringWidth("一二三四"), topY + 85, 2, Graphics.TOP | Graphics.LEFT, 0x00FFFFFF, 0x00999999);
            // 100 is shown as 00; the other limits are shown as their number, 1.5 characters right
            // of centre.
            if (timeLimit == 100) {
                GameUtils.drawTextWithOutline(backGraphics, "00", GameUtils.screenWidth / 2 + GameUtils.font.stringWidth("一") / 2 * 3, topY + 85, 0, Graphics.TOP | Graphics.LEFT, 0x00FFFFFF, 0x00999999);
            } else {
                GameUtils.drawTextWithOutline(backGraphics, "" + timeLimit, GameUtils.screenWidth / 2 + GameUtils.font.stringWidth("一") / 2 * 3, topY + 85, 0, Graphics.TOP | Graphics.LEFT, 0x00FFFFFF, 0x00999999);
            }
            drawBorder();
            syncFrame();
        }
    }

    /**
     * Moves scrollX by step, wrapping to 0 once it passes screenWidth, then tiles settingsBg in
     * three staggered rows. Each row is drawn twice, one screen width apart, so the left copy
     * fills the gap the right copy leaves. With width 176 and scrollX 170, the middle row sits at
     * x 170 and at -6.
     */
    private final void scrollBackground(int step) {
        if (integrityKey3 != Checks.expected[3]) return;
        scrollX += step;
        if (scrollX > GameUtils.screenWidth) {
            scrollX = 0;
        }
        backGraphics.setColor(0x00211049);
        backGraphics.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
        backGraphics.drawImage(settingsBg, scrollX + 50, -30, Graphics.TOP | Graphics.LEFT);
        backGraphics.drawImage(settingsBg, scrollX, 80, Graphics.TOP | Graphics.LEFT);
        backGraphics.drawImage(settingsBg, scrollX - 80, 170, Graphics.TOP | Graphics.LEFT);
        backGraphics.drawImage(settingsBg, scrollX + 50 - GameUtils.screenWidth, -30, Graphics.TOP | Graphics.LEFT);
        backGraphics.drawImage(settingsBg, scrollX - GameUtils.screenWidth, 80, Graphics.TOP | Graphics.LEFT);
        backGraphics.drawImage(settingsBg, scrollX - 80 - GameUtils.screenWidth, 170, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Frames the screen. frameEdge is tiled every 10 px along the top and, flipped with transform
     * 1, along the bottom at screenHeight - 7. Transforms 4 and 5 turn it for the left and right
     * sides. The corners are drawn last at 40 px in from the far edges, using transforms 1, 2 and
     * 3, and then the back label.
     */
    private final void drawBorder() {
        if (integrityKey5 != Checks.expected[5]) return;
        for (short idx = 0; idx < GameUtils.screenWidth / 10; idx++) {
            backGraphics.drawImage(frameEdge, 10 + idx * 10, 0, Graphics.TOP | Graphics.LEFT);
            drawSprite(frameEdge, 10 + idx * 10, GameUtils.screenHeight - 7, 1);
        }
        for (short idx = 0; idx < (GameUtils.screenHeight - 10) / 10; idx++) {
            drawSprite(frameEdge, 0, 10 + idx * 10, 4);
            drawSprite(frameEdge, GameUtils.screenWidth - 7, 10 + idx * 10, 5);
        }
        // drawSprite already resets the clip; this also covers the plain drawImage call that
        // follows.
        backGraphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
        backGraphics.drawImage(frameCorner, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawSprite(frameCorner, 0, GameUtils.screenHeight - 40, 1);
        drawSprite(frameCorner, GameUtils.screenWidth - 40, 0, 2);
        drawSprite(frameCorner, GameUtils.screenWidth - 40, GameUtils.screenHeight - 40, 3);
        GameUtils.drawTextWithOutline(backGraphics, "返回", GameUtils.screenWidth - GameUtils.font.stringWidth("返回") - 15, GameUtils.screenHeight - GameUtils.font.charWidth('哈') - 15, 0, Graphics.TOP | Graphics.LEFT, 0x00FFFFFF, 0x00999999);
    }

    /**
     * Scrolls GameUtils.helpText with up and down, 6 px per frame. Down is allowed until the last
     * line is in view: -scrollY + screenHeight - 50 reaching lines * 20. Example: height 208 and
     * 20 lines stop once scrollY reaches -242.
     */
    private final void runHelp() {
        if (integrityKey5 != Checks.expected[5]) return;
        int done = 0;
        short scrollY = 35;
        // Counts 0 to 14. The arrows show while it is below 13, so they go dark for 2 frames in
        // every 15.
        byte blink = 0;
        while (done == 0) {
            blink++;
            if (blink == 15) {
                blink = 0;
            }
            if ((keyState & 64) != 0) {
                done = 1;
            }
            // Up and down are not cleared, so a held key scrolls every frame.
            if ((keyState & 2) != 0) {
                if (-scrollY + GameUtils.screenHeight - 50 < GameUtils.helpText.length * 20) {
                    scrollY -= 6;
                }
            }
            if ((keyState & 1) != 0) {
                if (scrollY < 30) {
                    scrollY += 6;
                }
            }
            scrollBackground(1);
            backGraphics.setColor(0x00FFFFFF);
            // Text is clipped to the band from y 30 to screenHeight - 40, so it stays inside the
            // frame.
            backGraphics.setClip(0, 30, GameUtils.screenWidth, GameUtils.screenHeight - 70);
            for (short line = 0; line < GameUtils.helpText.length; line++) {
                // Only lines near the band are drawn: line * 20 must be above scrollY - 40 and
                // below abs(scrollY) + screenHeight.
                if (line * 20 > scrollY - 40 && line * 20 < Math.abs(scrollY) + GameUtils.screenHeight) {
                    backGraphics.drawString(GameUtils.helpText[line], 28, scrollY + line * 20, Graphics.TOP | Graphics.LEFT);
                }
            }
            backGraphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
            // The down arrow shows while text remains below, using the same test as scrolling. The
            // up arrow, drawn flipped, shows while scrollY is below 30.
            if (-scrollY + GameUtils.screenHeight - 50 < GameUtils.helpText.length * 20 && blink < 13) {
                drawSprite(scrollArrow, GameUtils.screenWidth / 2 - 4, GameUtils.screenHeight - 20, 0);
            }
            if (scrollY < 30 && blink < 13) {
                drawSprite(scrollArrow, GameUtils.screenWidth / 2 - 4, 10, 1);
            }
            drawBorder();
            syncFrame();
        }
        // Clears the back key on leaving, so a pause menu that called this does not read the same
        // press and close as well.
        clearKeys();
    }

    /**
     * Same as runHelp but for GameUtils.contactText. It scrolls 5 px per frame, draws every line
     * with no visibility test, and uses a clip band 15 px taller.
     */
    private final void runAbout() {
        if (integrityKey4 != Checks.expected[4]) return;
        int done = 0;
        short scrollY = 35;
        byte blink = 0;
        while (done == 0) {
            blink++;
            if (blink == 15) {
                blink = 0;
            }
            if ((keyState & 64) != 0) {
                done = 1;
            }
            if ((keyState & 2) != 0) {
                if (-scrollY + GameUtils.screenHeight - 50 < GameUtils.contactText.length * 20) {
                    scrollY -= 5;
                }
            }
            if ((keyState & 1) != 0) {
                if (scrollY < 30) {
                    scrollY += 5;
                }
            }
            scrollBackground(1);
            backGraphics.setColor(0x00FFFFFF);
            backGraphics.setClip(0, 30, GameUtils.screenWidth, GameUtils.screenHeight - 55);
            for (short line = 0; line < GameUtils.contactText.length; line++) {
                backGraphics.drawString(GameUtils.contactText[line], 28, scrollY + line * 20, Graphics.TOP | Graphics.LEFT);
            }
            backGraphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
            if (-scrollY + GameUtils.screenHeight - 50 < GameUtils.contactText.length * 20 && blink < 13) {
                drawSprite(scrollArrow, GameUtils.screenWidth / 2 - 4, GameUtils.screenHeight - 20, 0);
            }
            if (scrollY < 30 && blink < 13) {
                drawSprite(scrollArrow, GameUtils.screenWidth / 2 - 4, 10, 1);
            }
            drawBorder();
            syncFrame();
        }
    }

    /**
     * Repeats picker then battle until stopped is set, then clears stopped and the keys before
     * returning to the main menu. The picker is chosen by exact screen width: 128, 176 or 240.
     */
    private final void runGame() {
        if (integrityKey7 != Checks.expected[7]) return;
        while (!stopped) {
            if (GameUtils.screenWidth == 128) {
                runSelectNarrow();
            }
            if (GameUtils.screenWidth == 176) {
                runSelectMid();
            }
            if (GameUtils.screenWidth == 240) {
                runSelectWide();
            }
            // The battle is skipped when the picker set stopped because of back.
            if (!stopped) {
                runBattle();
            }
            // After each battle, loadImages' null checks reload what the picker released,
            // including menuBg, and its loading screen is shown again.
            System.gc();
            loadImages();
        }
        // stopped is shared with run's loop, so it must be false again before returning.
        stopped = false;
        clearKeys();
    }

    /**
     * Plays one battle with the chosen characters and time limit, then updates progress. A win
     * raises winCount, unless it was the last opponent, in which case it stops and clears the
     * count. A loss always stops and clears it.
     */
    private final void runBattle() {
        if (integrityKey2 != Checks.expected[2]) return;
        // The music plays through the battle. It is rewound below on a loss or on the final win,
        // and keeps playing into the next picker after any other win.
        music.play();
        System.gc();
        // The picker's indices arrive through BattleScreen.playerType and opponentType, with the
        // options' time limit.
        BattleScreen battle = new BattleScreen(BattleScreen.difficulty, BattleScreen.playerType, BattleScreen.opponentType, timeLimit);
        // One frame each pass: update, draw into the back buffer, then syncFrame shows it and
        // waits.
        while (!battle.isGameOver()) {
            battle.update();
            battle.render(backGraphics);
            syncFrame();
            // Back in STATE_FIGHT opens the in-game menu. Answer 2 forfeits by setting the
            // rounds to 0 against 5, which ends the battle as a loss.
            if (BattleScreen.state == BattleScreen.STATE_FIGHT && (keyState & 64) != 0) {
                clearKeys();
                if (GameUtils.screenWidth != 128) {
                    // At 128 px width the compact runPauseMenuNarrow stands in for runPauseMenu.
                    if (runPauseMenu() == 2) {
                        battle.leftRounds = 0;
                        battle.rightRounds = 5;
                    }
                } else if (runPauseMenuNarrow() == 2) {
                    battle.leftRounds = 0;
                    battle.rightRounds = 5;
                }
            }
        }
        // A win means the left side has more rounds than the right.
        if (battle.leftRounds > battle.rightRounds) {
            // winCount counts wins before this one. With maxLevel 4 the run ends when winCount
            // is 3, after the 4th win, once each of the other four characters has been beaten.
            if (BattleScreen.winCount == maxLevel - 1 && BattleScreen.scoreTotal == 0) {
                stopped = true;
                BattleScreen.winCount = 0;
                music.rewind();
            } else {
                BattleScreen.winCount++;
            }
        } else {
            music.rewind();
            BattleScreen.winCount = 0;
            stopped = true;
        }
    }

    /**
     * Character picker for 128 px screens, run as phases: 0 choose, or choose the next opponent
     * without input; 1 slide both flags to x 40 and 70; 2 close black bars; 3 slide in the VS
     * icons; 4 hold. From phase 3 on, the background scrolls and holdTimer ends the screen after
     * 41 frames. Back in phase 0 sets stopped and leaves with no battle.
     */
    private final void runSelectNarrow() {
        if (integrityKey5 != Checks.expected[5]) return;
        int done = 0;
        byte selected = 0;
        int phase = 0;
        int startX = 0;
        int endX = 0;
        // Y of the chosen flags from phase 1 on; it also sets the bar height. 100 is the y of the
        // flag row in phase 0.
        int barOffset = 100;
        int vsSlide = 0;
        short holdTimer = 0;
        short blinkTimer = 0;
        short[][] meteors = {
            { (short) GameUtils.randomInt(0, GameUtils.screenWidth), (short) GameUtils.randomInt(10, GameUtils.screenHeight - 100) },
            { (short) GameUtils.randomInt(0, GameUtils.screenWidth), (short) GameUtils.randomInt(10, GameUtils.screenHeight - 100) },
            { (short) GameUtils.randomInt(0, GameUtils.screenWidth), (short) GameUtils.randomInt(10, GameUtils.screenHeight - 100) },
            { (short) GameUtils.randomInt(0, GameUtils.screenWidth), (short) GameUtils.randomInt(10, GameUtils.screenHeight - 100) }
        };

        if (lockIcon == null) {
            lockIcon = GameUtils.loadImage("/not.png");
        }
        if (versusIcon == null) {
            versusIcon = GameUtils.loadImage("/vs.png");
        }
        if (playerCursors[0] == null) {
            playerCursors[0] = GameUtils.loadImage("/playerCur0.png");
        }
        if (playerCursors[1] == null) {
            playerCursors[1] = GameUtils.loadImage("/playerCur1.png");
        }
        if (flagImages[0] == null) {
            flagImages[0] = GameUtils.loadImage("/flag0.png");
        }
        if (flagImages[1] == null) {
            flagImages[1] = GameUtils.loadImage("/flag1.png");
        }
        if (flagImages[2] == null) {
            flagImages[2] = GameUtils.loadImage("/flag2.png");
        }
        if (flagImages[3] == null) {
            flagImages[3] = GameUtils.loadImage("/flag3.png");
        }
        if (flagImages[4] == null) {
            flagImages[4] = GameUtils.loadImage("/flag4.png");
        }
        while (done == 0) {
            // Only three meteors move and are drawn here. From phase 4 each one moves a further 6
            // px per index every frame and respawns lower, between y 70 and screenHeight - 30.
            for (byte idx = 1; idx < 4; idx++) {
                meteors[idx - 1][0] -= idx * 2;
                if (phase > 3) {
                    meteors[idx - 1][0] -= idx * 6;
                }
                if (meteors[idx - 1][0] < -24) {
                    meteors[idx - 1][0] = 176;
                    if (phase > 3) {
                        meteors[idx - 1][1] = (short) GameUtils.randomInt(70, GameUtils.screenHeight - 30);
                    } else {
                        meteors[idx - 1][1] = (short) GameUtils.randomInt(20, GameUtils.screenHeight - 60);
                    }
                }
            }
            // Counts 0 to 10. The cursor uses frame 1 for counts 0 to 8 and frame 0 for 9 and 10.
            blinkTimer++;
            if (blinkTimer > 10) {
                blinkTimer = 0;
            }
            // selectBg is drawn only before phase 3; after that the scrolling options background
            // replaces it.
            if (phase < 3) {
                backGraphics.drawImage(selectBg, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            // holdTimer counts frames from phase 3 on, and the 41st ends the loop, about 2.5 s at
            // 60 ms frames.
            if (phase >= 3) {
                holdTimer++;
                if (holdTimer > 40) {
                    done = 1;
                }
                scrollBackground(15);
            }
            for (byte idx = 0; idx < 3; idx++) {
                if (idx < 2) {
                    backGraphics.drawImage(meteorSmall, meteors[idx][0], meteors[idx][1], Graphics.TOP | Graphics.LEFT);
                } else {
                    backGraphics.drawImage(meteorLarge, meteors[idx][0], meteors[idx][1], Graphics.TOP | Graphics.LEFT);
                }
            }
            if (phase == 0) {
                // Back sets stopped, so runGame skips the battle and returns to the menu.
                if ((keyState & 64) != 0) {
                    done = 1;
                    stopped = true;
                }
                // All choosing happens in case 0. With any other BattleScreen.scoreTotal, phase
                // stays 0 and startX and endX are not set.
                switch (BattleScreen.scoreTotal) {
                    case 0:
                        // First round: the fire key on an unlocked flag stores the player's index
                        // in BattleScreen.playerType. The opponent is then the first unlocked index
                        // from 1 upward that is not the player's. Example: player 0 gives opponent
                        // 1, and player 1 gives opponent 2.
                        if ((keyState & 16) != 0 && levelUnlocked[selected] && BattleScreen.winCount == 0) {
                            clearKeys();
                            if (BattleScreen.winCount == 0) {
                                BattleScreen.playerType = selected;
                            }
                            selected = 0;
                            do {
                                selected++;
                                if (selected > maxLevel) {
                                    selected = 0;
                                }
                                BattleScreen.opponentType = selected;
                            } while (BattleScreen.playerType == BattleScreen.opponentType || !levelUnlocked[selected]);
                            phase = 1;
                        } else if (BattleScreen.winCount > 0) {
                            do {
                                BattleScreen.opponentType++;
                                if (BattleScreen.opponentType > maxLevel) {
                                    BattleScreen.opponentType = 0;
                                }
                            } while (BattleScreen.playerType == BattleScreen.opponentType || !levelUnlocked[BattleScreen.opponentType]);
                            phase = 1;
                        }
                        // Flags start at index * 35, so at 0, 35, 70, 105 or 140. All of these are
                        // multiples of 5, so the 5 px steps of phase 1 land exactly on the
                        // targets.
                        startX = BattleScreen.playerType * 35;
                        endX = BattleScreen.opponentType * 35;
                        break;
                }
                // Up or left and down or right move the cursor across the five flags, wrapping at
                // both ends. A locked flag can be passed over but not picked.
                if ((keyState & 1) != 0 || (keyState & 4) != 0) {
                    clearKeys();
                    selected--;
                    if (selected < 0) {
                        selected = 4;
                    }
                }
                if ((keyState & 2) != 0 || (keyState & 8) != 0) {
                    clearKeys();
                    selected++;
                    if (selected > 4) {
                        selected = 0;
                    }
                }
                // Flags are spaced 24 px apart from x 5, and the lock icon sits 2 px inside a
                // locked flag.
                for (short flagIdx = 0; flagIdx < 5; flagIdx++) {
                    backGraphics.drawImage(flagImages[flagIdx], 5 + flagIdx * 24, 100, Graphics.TOP | Graphics.LEFT);
                    if (!levelUnlocked[flagIdx]) {
                        backGraphics.drawImage(lockIcon, 5 + flagIdx * 24 + 2, 102, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (blinkTimer < 9) {
                    backGraphics.drawImage(playerCursors[1], 4 + selected * 24, 96, Graphics.TOP | Graphics.LEFT);
                } else {
                    backGraphics.drawImage(playerCursors[0], 4 + selected * 24, 96, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (phase == 1) {
                // Both flags move 5 px a frame toward x 40 and 70. The test comes first, so phase
                // 2 starts the frame after both arrive. Example: player 2 starts at 70 and needs 6
                // frames to reach 40.
                if (startX == 40 && endX == 70) {
                    phase = 2;
                }
                if (startX < 40) {
                    startX += 5;
                }
                if (startX > 40) {
                    startX -= 5;
                }
                if (endX < 70) {
                    endX += 5;
                }
                if (endX > 70) {
                    endX -= 5;
                }
            }
            // Bars at the top and bottom, each screenHeight / 5 * 3 - barOffset tall. A height of
            // zero or less draws nothing. For a 160 px tall screen the height grows from -4 to 41
            // as barOffset falls from 100 to 55.
            if (phase > 1) {
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight / 5 * 3 - barOffset);
                backGraphics.fillRect(0, GameUtils.screenHeight - (GameUtils.screenHeight / 5 * 3 - barOffset), GameUtils.screenWidth, GameUtils.screenHeight);
            }
            backGraphics.setColor(0);
            // barOffset falls from 100 to 55 in 5 px steps, 9 frames, before phase 3.
            if (phase == 2) {
                if (barOffset == 55) {
                    phase = 3;
                }
                if (barOffset > 55) {
                    barOffset -= 5;
                }
            }
            // Oval shadows under the heroes. In phase 0 only the highlighted character appears on
            // the left; later the player is on the left and the opponent on the right, mirrored
            // with transform 2.
            if (phase > 0) {
                backGraphics.fillArc(18, 83, 25, 8, 0, 360);
                backGraphics.fillArc(GameUtils.screenWidth - 43, 83, 25, 8, 0, 360);
                drawSprite(heroSelectImages[BattleScreen.opponentType], GameUtils.screenWidth - 30 - heroSelectImages[BattleScreen.opponentType].getWidth() / 2, 64, 2);
                backGraphics.drawImage(heroSelectImages[BattleScreen.playerType], 30 - heroSelectImages[BattleScreen.playerType].getWidth() / 2, 64, Graphics.TOP | Graphics.LEFT);
            } else {
                backGraphics.fillArc(18, 83, 25, 8, 0, 360);
                backGraphics.drawImage(heroSelectImages[selected], 30 - heroSelectImages[selected].getWidth() / 2, 64, Graphics.TOP | Graphics.LEFT);
            }
            // From phase 1 the two chosen flags are drawn at startX and endX, at height barOffset,
            // so they rise as the bars close.
            if (phase > 0) {
                backGraphics.drawImage(flagImages[BattleScreen.playerType], startX, barOffset, Graphics.TOP | Graphics.LEFT);
                backGraphics.drawImage(flagImages[BattleScreen.opponentType], endX, barOffset, Graphics.TOP | Graphics.LEFT);
            }
            // vsSlide grows 5 px a frame up to 40, then phase 4 begins. versusIcon holds two 23 px
            // frames side by side. The right clip starts 23 px right of where the image is drawn,
            // so it shows the second frame while the left clip shows the first.
            if (phase > 2) {
                if (vsSlide == 40) {
                    phase = 4;
                }
                if (vsSlide < 40) {
                    vsSlide += 5;
                }
                backGraphics.setClip(vsSlide + 5, 50, 23, 23);
                backGraphics.drawImage(versusIcon, vsSlide + 5, 50, Graphics.TOP | Graphics.LEFT);
                backGraphics.setClip(GameUtils.screenWidth - vsSlide - 25, 60, 23, 23);
                backGraphics.drawImage(versusIcon, GameUtils.screenWidth - vsSlide - 23 - 25, 60, Graphics.TOP | Graphics.LEFT);
                backGraphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
            }
            syncFrame();
        }
        // Picker images are released only when a battle follows. After back they are kept, because
        // the main menu still draws menuBg and the cursors.
        if (!stopped) {
            unloadBattleImages();
        }
    }

    /**
     * Same flow as runSelectNarrow with 176 px layout numbers. Flags go to 45 and 95, bars close
     * until barOffset is 95, and the VS icons use 32 px frames in 10 px steps.
     */
    private final void runSelectMid() {
        if (integrityKey2 != Checks.expected[2]) return;
        int done = 0;
        byte selected = 0;
        int phase = 0;
        int startX = 0;
        int endX = 0;
        // Starts at 160, the y of this layout's flag row.
        int barOffset = 160;
        int vsSlide = 0;
        short holdTimer = 0;
        short blinkTimer = 0;
        short[][] meteors = {
            { (short) GameUtils.randomInt(0, GameUtils.screenWidth), (short) GameUtils.randomInt(10, GameUtils.screenHeight - 100) },
            { (short) GameUtils.randomInt(0, GameUtils.screenWidth), (short) GameUtils.randomInt(10, GameUtils.screenHeight - 100) },
            { (short) GameUtils.randomInt(0, GameUtils.screenWidth), (short) GameUtils.randomInt(10, GameUtils.screenHeight - 100) },
            { (short) GameUtils.randomInt(0, GameUtils.screenWidth), (short) GameUtils.randomInt(10, GameUtils.screenHeight - 100) }
        };

        if (lockIcon == null) {
            lockIcon = GameUtils.loadImage("/not.png");
        }
        if (versusIcon == null) {
            versusIcon = GameUtils.loadImage("/vs.png");
        }
        if (playerCursors[0] == null) {
            playerCursors[0] = GameUtils.loadImage("/playerCur0.png");
        }
        if (playerCursors[1] == null) {
            playerCursors[1] = GameUtils.loadImage("/playerCur1.png");
        }
        if (flagImages[0] == null) {
            flagImages[0] = GameUtils.loadImage("/flag0.png");
        }
        if (flagImages[1] == null) {
            flagImages[1] = GameUtils.loadImage("/flag1.png");
        }
        if (flagImages[2] == null) {
            flagImages[2] = GameUtils.loadImage("/flag2.png");
        }
        if (flagImages[3] == null) {
            flagImages[3] = GameUtils.loadImage("/flag3.png");
        }
        if (flagImages[4] == null) {
            flagImages[4] = GameUtils.loadImage("/flag4.png");
        }
        while (done == 0) {
            for (byte idx = 1; idx < 4; idx++) {
                meteors[idx - 1][0] -= idx * 2;
                if (phase > 3) {
                    meteors[idx - 1][0] -= idx * 6;
                }
                if (meteors[idx - 1][0] < -24) {
                    meteors[idx - 1][0] = 176;
                    if (phase > 3) {
                        meteors[idx - 1][1] = (short) GameUtils.randomInt(70, GameUtils.screenHeight - 70);
                    } else {
                        meteors[idx - 1][1] = (short) GameUtils.randomInt(20, GameUtils.screenHeight - 100);
                    }
                }
            }
            blinkTimer++;
            if (blinkTimer > 10) {
                blinkTimer = 0;
            }
            if (phase < 3) {
                // Cleared first, as selectBg would be, so the last pick's bios and cursor go.
                GameUtils.fillScreen(backGraphics, 0);
                backGraphics.drawImage(selectBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                backGraphics.setColor(0x00FFFF00);
                // Six bio lines for the highlighted character, 17 px apart from y screenHeight /
                // 5, shown only in phase 0.
                for (byte idx = 0; idx < 6; idx++) {
                    if (phase == 0) {
                        GameUtils.drawTextWithOutline(backGraphics, GameUtils.characterBios[selected][idx], GameUtils.screenWidth / 2 - GameUtils.screenWidth / 7, GameUtils.screenHeight / 5 + idx * 17, 1, Graphics.TOP | Graphics.LEFT, 0x00FFFF55, 170);
                    }
                }
            }
            if (phase >= 3) {
                holdTimer++;
                if (holdTimer > 40) {
                    done = 1;
                }
                scrollBackground(15);
            }
            for (byte idx = 0; idx < 3; idx++) {
                if (idx < 2) {
                    backGraphics.drawImage(meteorSmall, meteors[idx][0], meteors[idx][1], Graphics.TOP | Graphics.LEFT);
                } else {
                    backGraphics.drawImage(meteorLarge, meteors[idx][0], meteors[idx][1], Graphics.TOP | Graphics.LEFT);
                }
            }
            if (phase == 0) {
                if ((keyState & 64) != 0) {
                    done = 1;
                    stopped = true;
                }
                switch (BattleScreen.scoreTotal) {
                    case 0:
                        if ((keyState & 16) != 0 && levelUnlocked[selected] && BattleScreen.winCount == 0) {
                            clearKeys();
                            if (BattleScreen.winCount == 0) {
                                BattleScreen.playerType = selected;
                            }
                            selected = 0;
                            do {
                                selected++;
                                if (selected > maxLevel) {
                                    selected = 0;
                                }
                                BattleScreen.opponentType = selected;
                            } while (BattleScreen.playerType == BattleScreen.opponentType || !levelUnlocked[selected]);
                            phase = 1;
                        } else if (BattleScreen.winCount > 0) {
                            do {
                                BattleScreen.opponentType++;
                                if (BattleScreen.opponentType > maxLevel) {
                                    BattleScreen.opponentType = 0;
                                }
                            } while (BattleScreen.playerType == BattleScreen.opponentType || !levelUnlocked[BattleScreen.opponentType]);
                            phase = 1;
                        }
                        startX = BattleScreen.playerType * 35;
                        endX = BattleScreen.opponentType * 35;
                        break;
                }
                if ((keyState & 1) != 0 || (keyState & 4) != 0) {
                    clearKeys();
                    selected--;
                    if (selected < 0) {
                        selected = 4;
                    }
                }
                if ((keyState & 2) != 0 || (keyState & 8) != 0) {
                    clearKeys();
                    selected++;
                    if (selected > 4) {
                        selected = 0;
                    }
                }
                for (short flagIdx = 0; flagIdx < 5; flagIdx++) {
                    // Flags are spaced 34 px apart from x 4 at y 160, with the cursor 5 px above.
                    backGraphics.drawImage(flagImages[flagIdx], 4 + flagIdx * 34, 160, Graphics.TOP | Graphics.LEFT);
                    if (!levelUnlocked[flagIdx]) {
                        backGraphics.drawImage(lockIcon, 4 + flagIdx * 34 + 2, 162, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (blinkTimer < 9) {
                    backGraphics.drawImage(playerCursors[1], 3 + selected * 34, 155, Graphics.TOP | Graphics.LEFT);
                } else {
                    backGraphics.drawImage(playerCursors[0], 3 + selected * 34, 155, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (phase == 1) {
                // The targets 45 and 95 are multiples of 5, so the flags land on them exactly.
                if (startX == 45 && endX == 95) {
                    phase = 2;
                }
                if (startX < 45) {
                    startX += 5;
                }
                if (startX > 45) {
                    startX -= 5;
                }
                if (endX < 95) {
                    endX += 5;
                }
                if (endX > 95) {
                    endX -= 5;
                }
            }
            // Bars are 150 - barOffset tall: -10 at the start, so nothing is drawn, and 55 px once
            // barOffset reaches 95 after 13 steps.
            if (phase > 1) {
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, GameUtils.screenWidth, 150 - barOffset);
                backGraphics.fillRect(0, GameUtils.screenHeight - (150 - barOffset), GameUtils.screenWidth, GameUtils.screenHeight);
            }
            backGraphics.setColor(0);
            if (phase == 2) {
                if (barOffset == 95) {
                    phase = 3;
                }
                if (barOffset > 95) {
                    barOffset -= 5;
                }
            }
            if (phase > 0) {
                backGraphics.fillArc(20, 140, 38, 10, 0, 360);
                backGraphics.fillArc(GameUtils.screenWidth - 60, 140, 38, 10, 0, 360);
                drawSprite(heroSelectImages[BattleScreen.opponentType], GameUtils.screenWidth - 40 - heroSelectImages[BattleScreen.opponentType].getWidth() / 2, 100, 2);
                backGraphics.drawImage(heroSelectImages[BattleScreen.playerType], 40 - heroSelectImages[BattleScreen.playerType].getWidth() / 2, 100, Graphics.TOP | Graphics.LEFT);
            } else {
                backGraphics.fillArc(20, 140, 38, 10, 0, 360);
                backGraphics.drawImage(heroSelectImages[selected], 40 - heroSelectImages[selected].getWidth() / 2, 100, Graphics.TOP | Graphics.LEFT);
            }
            if (phase > 0) {
                backGraphics.drawImage(flagImages[BattleScreen.playerType], startX, barOffset, Graphics.TOP | Graphics.LEFT);
                backGraphics.drawImage(flagImages[BattleScreen.opponentType], endX, barOffset, Graphics.TOP | Graphics.LEFT);
            }
            // The VS icons slide 10 px a frame up to 70, through 32 px clips. The right clip shows
            // the second 32 px frame of the strip.
            if (phase > 2) {
                if (vsSlide == 70) {
                    phase = 4;
                }
                if (vsSlide < 70) {
                    vsSlide += 10;
                }
                backGraphics.setClip(vsSlide - 10, 85, 32, 32);
                backGraphics.drawImage(versusIcon, vsSlide - 10, 85, Graphics.TOP | Graphics.LEFT);
                backGraphics.setClip(GameUtils.screenWidth - vsSlide - 25, 105, 32, 32);
                backGraphics.drawImage(versusIcon, GameUtils.screenWidth - vsSlide - 32 - 25, 105, Graphics.TOP | Graphics.LEFT);
                backGraphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
            }
            syncFrame();
        }
        if (!stopped) {
            unloadBattleImages();
        }
    }

    /**
     * Same flow as runSelectNarrow with 240 px layout numbers. Four meteors are used, flags go to
     * 70 and 130, bars stop at 150 and the VS icons slide to 100.
     */
    private final void runSelectWide() {
        if (integrityKey5 != Checks.expected[5]) return;
        int done = 0;
        byte selected = 0;
        int phase = 0;
        int startX = 0;
        int endX = 0;
        int barOffset = 250;
        int vsSlide = 0;
        short holdTimer = 0;
        short blinkTimer = 0;
        short[][] meteors = {
            { (short) GameUtils.randomInt(0, GameUtils.screenWidth), (short) GameUtils.randomInt(10, GameUtils.screenHeight - 100) },
            { (short) GameUtils.randomInt(0, GameUtils.screenWidth), (short) GameUtils.randomInt(10, GameUtils.screenHeight - 100) },
            { (short) GameUtils.randomInt(0, GameUtils.screenWidth), (short) GameUtils.randomInt(10, GameUtils.screenHeight - 100) },
            { (short) GameUtils.randomInt(0, GameUtils.screenWidth), (short) GameUtils.randomInt(10, GameUtils.screenHeight - 100) }
        };

        if (lockIcon == null) {
            lockIcon = GameUtils.loadImage("/not.png");
        }
        if (versusIcon == null) {
            versusIcon = GameUtils.loadImage("/vs.png");
        }
        if (playerCursors[0] == null) {
            playerCursors[0] = GameUtils.loadImage("/playerCur0.png");
        }
        if (playerCursors[1] == null) {
            playerCursors[1] = GameUtils.loadImage("/playerCur1.png");
        }
        if (flagImages[0] == null) {
            flagImages[0] = GameUtils.loadImage("/flag0.png");
        }
        if (flagImages[1] == null) {
            flagImages[1] = GameUtils.loadImage("/flag1.png");
        }
        if (flagImages[2] == null) {
            flagImages[2] = GameUtils.loadImage("/flag2.png");
        }
        if (flagImages[3] == null) {
            flagImages[3] = GameUtils.loadImage("/flag3.png");
        }
        if (flagImages[4] == null) {
            flagImages[4] = GameUtils.loadImage("/flag4.png");
        }
        while (done == 0) {
            // All four meteors move here, and they respawn at screenWidth.
            for (byte idx = 1; idx < 5; idx++) {
                meteors[idx - 1][0] -= idx * 2;
                if (phase > 3) {
                    meteors[idx - 1][0] -= idx * 6;
                }
                if (meteors[idx - 1][0] < -24) {
                    meteors[idx - 1][0] = (short) GameUtils.screenWidth;
                    if (phase > 3) {
                        meteors[idx - 1][1] = (short) GameUtils.randomInt(70, GameUtils.screenHeight - 70);
                    } else {
                        meteors[idx - 1][1] = (short) GameUtils.randomInt(20, GameUtils.screenHeight - 100);
                    }
                }
            }
            blinkTimer++;
            if (blinkTimer > 10) {
                blinkTimer = 0;
            }
            if (phase < 3) {
                backGraphics.drawImage(selectBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                backGraphics.setColor(0x00FFFF00);
                for (byte idx = 0; idx < 6; idx++) {
                    if (phase == 0) {
                        // Bio lines are drawn from y 80, 20 px apart.
                        GameUtils.drawTextWithOutline(backGraphics, GameUtils.characterBios[selected][idx], GameUtils.screenWidth / 2 - GameUtils.screenWidth / 10, 80 + idx * 20, 1, Graphics.TOP | Graphics.LEFT, 0x00FFFF00, 0);
                    }
                }
            }
            if (phase >= 3) {
                holdTimer++;
                if (holdTimer > 40) {
                    done = 1;
                }
                scrollBackground(15);
            }
            for (byte idx = 0; idx < 4; idx++) {
                if (idx < 2) {
                    backGraphics.drawImage(meteorSmall, meteors[idx][0], meteors[idx][1], Graphics.TOP | Graphics.LEFT);
                } else {
                    backGraphics.drawImage(meteorLarge, meteors[idx][0], meteors[idx][1], Graphics.TOP | Graphics.LEFT);
                }
            }
            if (phase == 0) {
                if ((keyState & 64) != 0) {
                    done = 1;
                    stopped = true;
                }
                switch (BattleScreen.scoreTotal) {
                    case 0:
                        if ((keyState & 16) != 0 && levelUnlocked[selected] && BattleScreen.winCount == 0) {
                            clearKeys();
                            if (BattleScreen.winCount == 0) {
                                BattleScreen.playerType = selected;
                            }
                            selected = 0;
                            do {
                                selected++;
                                if (selected > maxLevel) {
                                    selected = 0;
                                }
                                BattleScreen.opponentType = selected;
                            } while (BattleScreen.playerType == BattleScreen.opponentType || !levelUnlocked[selected]);
                            phase = 1;
                        } else if (BattleScreen.winCount > 0) {
                            do {
                                BattleScreen.opponentType++;
                                if (BattleScreen.opponentType > maxLevel) {
                                    BattleScreen.opponentType = 0;
                                }
                            } while (BattleScreen.playerType == BattleScreen.opponentType || !levelUnlocked[BattleScreen.opponentType]);
                            phase = 1;
                        }
                        startX = BattleScreen.playerType * 35;
                        endX = BattleScreen.opponentType * 35;
                        break;
                }
                if ((keyState & 1) != 0 || (keyState & 4) != 0) {
                    clearKeys();
                    selected--;
                    if (selected < 0) {
                        selected = 4;
                    }
                }
                if ((keyState & 2) != 0 || (keyState & 8) != 0) {
                    clearKeys();
                    selected++;
                    if (selected > 4) {
                        selected = 0;
                    }
                }
                for (short flagIdx = 0; flagIdx < 5; flagIdx++) {
                    // Flags are spaced 40 px apart from x 20 at y 250, with the cursor 5 px above.
                    backGraphics.drawImage(flagImages[flagIdx], 20 + flagIdx * 40, 250, Graphics.TOP | Graphics.LEFT);
                    if (!levelUnlocked[flagIdx]) {
                        backGraphics.drawImage(lockIcon, 20 + flagIdx * 40 + 2, 252, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (blinkTimer < 9) {
                    backGraphics.drawImage(playerCursors[1], 19 + selected * 40, 245, Graphics.TOP | Graphics.LEFT);
                } else {
                    backGraphics.drawImage(playerCursors[0], 19 + selected * 40, 245, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (phase == 1) {
                if (startX == 70 && endX == 130) {
                    phase = 2;
                }
                if (startX < 70) {
                    startX += 5;
                }
                if (startX > 70) {
                    startX -= 5;
                }
                if (endX < 130) {
                    endX += 5;
                }
                if (endX > 130) {
                    endX -= 5;
                }
            }
            // Bars are 250 - barOffset tall, from 0 up to 100 px as barOffset goes from 250 to 150
            // in 20 steps.
            if (phase > 1) {
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, GameUtils.screenWidth, 250 - barOffset);
                backGraphics.fillRect(0, GameUtils.screenHeight - (250 - barOffset), GameUtils.screenWidth, GameUtils.screenHeight);
            }
            backGraphics.setColor(0);
            if (phase == 2) {
                if (barOffset == 150) {
                    phase = 3;
                }
                if (barOffset > 150) {
                    barOffset -= 5;
                }
            }
            if (phase > 0) {
                backGraphics.fillArc(30, 205, 38, 10, 0, 360);
                backGraphics.fillArc(GameUtils.screenWidth - 70, 205, 38, 10, 0, 360);
                drawSprite(heroSelectImages[BattleScreen.opponentType], GameUtils.screenWidth - 50 - heroSelectImages[BattleScreen.opponentType].getWidth() / 2, 165, 2);
                backGraphics.drawImage(heroSelectImages[BattleScreen.playerType], 50 - heroSelectImages[BattleScreen.playerType].getWidth() / 2, 165, Graphics.TOP | Graphics.LEFT);
            } else {
                backGraphics.fillArc(30, 205, 38, 10, 0, 360);
                backGraphics.drawImage(heroSelectImages[selected], 50 - heroSelectImages[selected].getWidth() / 2, 165, Graphics.TOP | Graphics.LEFT);
            }
            if (phase > 0) {
                backGraphics.drawImage(flagImages[BattleScreen.playerType], startX, barOffset, Graphics.TOP | Graphics.LEFT);
                backGraphics.drawImage(flagImages[BattleScreen.opponentType], endX, barOffset, Graphics.TOP | Graphics.LEFT);
            }
            // The VS icons slide 10 px a frame up to 100, then phase 4 begins.
            if (phase > 2) {
                if (vsSlide == 100) {
                    phase = 4;
                }
                if (vsSlide < 100) {
                    vsSlide += 10;
                }
                backGraphics.setClip(vsSlide - 10, 140, 32, 32);
                backGraphics.drawImage(versusIcon, vsSlide - 10, 140, Graphics.TOP | Graphics.LEFT);
                backGraphics.setClip(GameUtils.screenWidth - vsSlide - 25, 155, 32, 32);
                backGraphics.drawImage(versusIcon, GameUtils.screenWidth - vsSlide - 32 - 25, 155, Graphics.TOP | Graphics.LEFT);
                backGraphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
            }
            syncFrame();
        }
        if (!stopped) {
            unloadBattleImages();
        }
    }

    /**
     * Releases the picker and menu images before a battle and asks for garbage collection. The
     * public static images used in battle are kept, and loadImages brings the released ones back
     * afterwards.
     */
    public final void unloadBattleImages() {
        if (integrityKey5 != Checks.expected[5]) return;
        lockIcon = null;
        versusIcon = null;
        selectBg = null;
        menuBg = null;
        cursorFrames[0] = null;
        cursorFrames[1] = null;
        for (short idx = 0; idx < 5; idx++) {
            flagImages[idx] = null;
            heroSelectImages[idx] = null;
        }
        System.gc();
    }

    /**
     * In-battle menu over the scrolling background, with the rows continue, help, main menu and
     * settings. Fire on row 0 returns 0, and on row 2 returns 2 at once. Rows 1 and 3 open help or
     * options and then come back here. Back ends the loop and returns the highlighted row, so back
     * on row 2 also reports 2.
     */
    public final int runPauseMenu() {
        if (integrityKey7 != Checks.expected[7]) return 0;
        int index = 0;
        int done = 0;
        // Labels start two characters left of centre, which centres the four-character labels.
        int textX = GameUtils.screenWidth / 2 - GameUtils.font.stringWidth("哈哈");
        int iconX = GameUtils.screenWidth / 2 - menuItemBg.getWidth() / 2;
        while (done == 0) {
            if ((keyState & 1) != 0) {
                index--;
                clearKeys();
            }
            if ((keyState & 2) != 0) {
                index++;
                clearKeys();
            }
            if (index < 0) {
                index = 3;
            }
            if (index > 3) {
                index = 0;
            }
            if ((keyState & 64) != 0) {
                done = 1;
                clearKeys();
            }
            if ((keyState & 16) != 0) {
                clearKeys();
                switch (index) {
                    case 0:
                        done = 1;
                        break;
                    case 1:
                        runHelp();
                        break;
                    case 2:
                        return 2;
                    case 3:
                        // 1 lets a sound toggle start or rewind the battle music at once.
                        runOptions(1);
                        break;
                }
            }
            scrollBackground(1);
            for (byte idx = 0; idx < 4; idx++) {
                // Each row's button image, 30 px apart and 3 px above its text. A pointer sits 20
                // px to its left and a mirrored one 5 px past its right edge.
                backGraphics.drawImage(menuItemBg, iconX, GameUtils.screenHeight / 4 + idx * 30 - 3, Graphics.TOP | Graphics.LEFT);
            }
            backGraphics.drawImage(pointerIcon, iconX - 20, GameUtils.screenHeight / 4 + index * 30 + 2, Graphics.TOP | Graphics.LEFT);
            drawSprite(pointerIcon, iconX + menuItemBg.getWidth() + 5, GameUtils.screenHeight / 4 + index * 30 + 2, 2);
            backGraphics.setColor(0x00FFFFFF);
            backGraphics.drawString("继续游戏", textX, GameUtils.screenHeight / 4, Graphics.TOP | Graphics.LEFT);
            backGraphics.drawString("游戏帮助", textX, GameUtils.screenHeight / 4 + 30, Graphics.TOP | Graphics.LEFT);
            backGraphics.drawString("回主菜单", textX, GameUtils.screenHeight / 4 + 60, Graphics.TOP | Graphics.LEFT);
            backGraphics.drawString("游戏设置", textX, GameUtils.screenHeight / 4 + 90, Graphics.TOP | Graphics.LEFT);
            drawBorder();
            syncFrame();
        }
        return index;
    }

    /**
     * Same choices and return values as runPauseMenu, for 128 px screens. Rows are 20 px apart
     * from y screenHeight / 6, there are no button images, and the pointers sit at iconX - 5 and
     * iconX + 75, where iconX is 42 px left of centre.
     */
    public final int runPauseMenuNarrow() {
        if (integrityKey6 != Checks.expected[6]) return 0;
        int index = 0;
        int done = 0;
        int textX = GameUtils.screenWidth / 2 - GameUtils.font.stringWidth("哈哈");
        int iconX = GameUtils.screenWidth / 2 - 42;
        while (done == 0) {
            if ((keyState & 1) != 0) {
                index--;
                clearKeys();
            }
            if ((keyState & 2) != 0) {
                index++;
                clearKeys();
            }
            if (index < 0) {
                index = 3;
            }
            if (index > 3) {
                index = 0;
            }
            if ((keyState & 64) != 0) {
                done = 1;
                clearKeys();
            }
            if ((keyState & 16) != 0) {
                clearKeys();
                switch (index) {
                    case 0:
                        done = 1;
                        break;
                    case 1:
                        runHelp();
                        break;
                    case 2:
                        return 2;
                    case 3:
                        runOptions(1);
                        break;
                }
            }
            scrollBackground(1);
            backGraphics.drawImage(pointerIcon, iconX - 5, GameUtils.screenHeight / 6 + index * 20 - 1, Graphics.TOP | Graphics.LEFT);
            drawSprite(pointerIcon, iconX + 85 - 10, GameUtils.screenHeight / 6 + index * 20 - 1, 2);
            backGraphics.setColor(0x00FFFFFF);
            backGraphics.drawString("继续游戏", textX, GameUtils.screenHeight / 6, Graphics.TOP | Graphics.LEFT);
            backGraphics.drawString("游戏帮助", textX, GameUtils.screenHeight / 6 + 20, Graphics.TOP | Graphics.LEFT);
            backGraphics.drawString("回主菜单", textX, GameUtils.screenHeight / 6 + 40, Graphics.TOP | Graphics.LEFT);
            backGraphics.drawString("游戏设置", textX, GameUtils.screenHeight / 6 + 60, Graphics.TOP | Graphics.LEFT);
            drawBorder();
            syncFrame();
        }
        return index;
    }

    /**
     * Only copies the back buffer. All drawing happens on the game thread, into backGraphics.
     */
    public final void paint(Graphics graphics) {
        if (integrityKey0 != Checks.expected[0]) return;
        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sleeps on the calling thread and ignores interruption. The splash and the wipes use it.
     */
    public final void pause(int millis) {
        if (integrityKey4 != Checks.expected[4]) return;
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * ORs in the key's bit, so several keys can be held together. mapKey gives 0 for unknown keys,
     * which leaves keyState unchanged.
     */
    public final void keyPressed(int keyCode) {
        if (integrityKey0 != Checks.expected[0]) return;
        keyState |= mapKey(keyCode);
        handleKeyPress();
    }

    /**
     * Clears only this key's bit, leaving any other held keys set.
     */
    public final void keyReleased(int keyCode) {
        if (integrityKey7 != Checks.expected[7]) return;
        keyState &= ~mapKey(keyCode);
    }

    /**
     * Called after each press; it does nothing past the guard.
     */
    private void handleKeyPress() {
        if (integrityKey2 != Checks.expected[2]) return;
    }

    /**
     * Turns a key code into one keyState bit. Math.abs folds negative codes, so 1 to 7 and -1 to
     * -7 give the same bits. 50, 56, 52, 54 and 53 are Canvas.KEY_NUM2, 8, 4, 6 and 5, which
     * double as up, down, left, right and fire.
     */
    private int mapKey(int keyCode) {
        if (integrityKey6 != Checks.expected[6]) return 0;
        switch (Math.abs(keyCode)) {
            case 42:
                return 131072;
            case 35:
                return 262144;
            case 1:
            case 50:
                return 1;
            case 2:
            case 56:
                return 2;
            case 3:
            case 52:
                return 4;
            case 4:
            case 54:
                return 8;
            case 5:
            case 53:
                return 16;
            case 48:
            case 49:
            case 51:
            case 55:
            case 57:
                // Digits 0, 1, 3, 7 and 9 get 128 shifted left by the digit: 0 gives 128, 7 gives
                // 16384 and 9 gives 65536. Star (42) and pound (35) continue with the next two
                // shifts, 131072 and 262144.
                return 128 << (keyCode - 48);
            // Codes 6 and 7 give 32 and 64. The screens use 64 as back, and the main menu treats
            // 32 like fire.
            case 6:
                return 32;
            case 7:
                return 64;
        }
        return 0;
    }

    /**
     * True when every bit in mask is held. Mask 3 needs up and down together, and mask 0 always
     * gives true.
     */
    public final static boolean isKeyHeld(int mask) {
        if (integrityKey0 != Checks.expected[0]) return false;
        if ((keyState & mask) == mask) {
            return true;
        }
        return false;
    }

    /**
     * Looks for held, released and held again within the five-frame keyHistory. count turns odd on
     * a frame where mask is fully held after a gap, and even on the next gap. Example: held, free,
     * held, free, free counts 1, 2, 3 and gives true. Free, held, held, free, free stops at 2 and
     * gives false.
     */
    public final static boolean wasKeyTapped(int mask) {
        if (integrityKey5 != Checks.expected[5]) return false;
        int count = 0;
        for (int idx = 0; idx < keyHistory.length; idx++) {
            if ((keyHistory[idx] & mask) == mask) {
                if (count % 2 == 0) {
                    count++;
                }
            } else if (count % 2 == 1) {
                count++;
            }
        }
        if (count >= 3) {
            return true;
        }
        return false;
    }

    /**
     * True only when the history holds exactly 16384 for four frames and then 65536. mapKey gives
     * those values for the 7 key alone, held four frames, and then the 9 key alone. Any other key
     * held at the same moment changes the value and fails the test.
     */
    public final static boolean checkSecretCombo() {
        if (integrityKey1 != Checks.expected[1]) return false;
        if (keyHistory[0] == 16384 && keyHistory[1] == 16384 && keyHistory[2] == 16384 && keyHistory[3] == 16384 && keyHistory[4] == 65536) {
            return true;
        }
        return false;
    }

    /**
     * Forgets every held key, not only the one just read. A key still held sets its bit again only
     * on its next press.
     */
    public final void clearKeys() {
        if (integrityKey7 != Checks.expected[7]) return;
        keyConsumed = false;
        keyState = 0;
    }

    /**
     * Draws a whole image with its top-left at (x, y), using a Sprite transform value, through
     * drawClippedRegion, which leaves the clip set to the full screen.
     */
    public final static void drawSprite(Image image, int x, int y, int transform) {
        if (integrityKey6 != Checks.expected[6]) return;
        drawClippedRegion(backGraphics, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Clips to the destination rectangle, swapping width and height for transforms 4 and up, which
     * are the Sprite transforms that turn by 90 or 270 degrees. It then draws the region anchored
     * at (dstX, dstY) and resets the clip to the full screen, which discards any clip the caller
     * had set.
     */
    public static void drawClippedRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int dstX, int dstY, int anchor) {
        if (integrityKey2 != Checks.expected[2]) return;
        if (transform < 4) {
            graphics.setClip(dstX, dstY, width, height);
            graphics.clipRect(dstX, dstY, width, height);
        } else {
            graphics.setClip(dstX, dstY, height, width);
            graphics.clipRect(dstX, dstY, height, width);
        }
        graphics.drawRegion(image, srcX, srcY, width, height, transform, dstX, dstY, anchor);
        graphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
    }
}
