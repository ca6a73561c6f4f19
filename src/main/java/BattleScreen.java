/*
 * Runs a best-of-three fight between two Fighter objects as a tick-driven state machine. update()
 * advances whichever state is active, and render() draws the stage, the fighters, the HUD and the
 * banner for the current state. A battle moves from READY to SKILL_MENU (only once, across all
 * instances) or to ROUND_START, then to FIGHT, and from FIGHT to either KO and KO_RESULT or
 * TIME_UP. It returns to READY through reset() until one side holds two round wins. Some
 * transitions happen inside draw methods, so update and render must both run every frame. Statics
 * such as state, difficulty and effectAnimation are shared by all instances.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
    // Battle state constants
    public static final byte STATE_READY = 0;
    public static final byte STATE_FIGHT = 1;
    public static final byte STATE_KO = 2;
    public static final byte STATE_TIME_UP = 3;
    public static final byte STATE_ROUND_START = 4;
    public static final byte STATE_KO_RESULT = 5;
    public static final byte STATE_SKILL_MENU = 6;
    
    // Core state
    private int timeLimit;
    private static boolean firstRound = true;
    /**
     * Static, so every BattleScreen shares one state value; the constructor overwrites it with
     * STATE_READY.
     */
    public static byte state;
    /**
     * The constructor sets this, and updateFight passes it to player2.think on every fight tick.
     */
    public static byte difficulty = 1;
    public static int scoreTotal = 0;
    public byte leftRounds;   // Player rounds won
    public byte rightRounds;  // Enemy rounds won
    public static byte playerType;
    public static byte opponentType;
    public static byte winCount;
    
    // Entities
    private Fighter player1;
    private Fighter player2;
    /**
     * This is always the shared StageScene.instance. This class writes its offsetX, cameraX and
     * sceneType, and render reads offsetX and offsetY to place the fighters.
     */
    private StageScene camera;
    
    // Animation timers
    public static Animation effectAnimation; // Passed to Fighter for overlay rendering
    /**
     * reset() sets this to timeLimit. updateFight lowers it by one every 20 ticks, and drawHud
     * shows its last two decimal digits. A value of exactly 100 is never decremented, so with that
     * limit the round cannot time out.
     */
    private int roundTimer;
    /**
     * Banner animation progress; the draw methods advance it, not update. It is zeroed by reset()
     * and on entering TIME_UP or KO.
     */
    private short animFrame = 0;
    /**
     * Incremented at the start of each update(). It is zeroed by reset() and on entering TIME_UP
     * or KO_RESULT, but not on entering SKILL_MENU or KO. Phase timings (35, 60, 95, 140) and HUD
     * blinking read it.
     */
    private int tickCount = 0;
    
    // Images
    private Image goImage;
    /**
     * Besides the result banner, winImage and loseImage are drawn side by side in the round-start
     * intro.
     */
    private Image winImage;
    private Image loseImage;
    private Image timeOutImage;

    /**
     * reset() dereferences camera and both fighters, so it can only run after they are assigned.
     * The announcement images are loaded after reset(), which does not use them.
     */
    public BattleScreen(byte diff, byte p1Kind, byte p2Kind, int timeLimit) {
        difficulty = diff;
        this.timeLimit = timeLimit;
        this.player1 = new Fighter(p1Kind, false, Fighter.SIDE_LEFT);
        this.player2 = new Fighter(p2Kind, false, Fighter.SIDE_RIGHT);
        // The opponent links go both ways, so each fighter can reach the other.
        player1.setOpponent(player2);
        player2.setOpponent(player1);
        this.camera = StageScene.instance;
        // The stage is chosen from the opponent's kind, not the player's.
        this.camera.loadStage(p2Kind);
        
        reset();
        state = STATE_READY;
        
        // Load announcement images
        if (goImage == null) goImage = GameUtils.loadImage("/go.png");
        if (winImage == null) winImage = GameUtils.loadImage("/win.png");
        if (loseImage == null) loseImage = GameUtils.loadImage("/lost.png");
        if (timeOutImage == null) timeOutImage = GameUtils.loadImage("/timeOut.png");
    }

    /**
     * Restarts a round: both counters go to 0, the timer goes to timeLimit, and the camera and
     * both fighters are reset. It leaves state, leftRounds and rightRounds alone, so callers set
     * the state themselves and round wins carry over. It runs only when stepTokenC matches
     * ValidationTable.tokens[16].
     */
    public void reset() {
        if (stepTokenC != ValidationTable.tokens[16]) {
            return;
        }
        tickCount = 0;
        animFrame = 0;
        roundTimer = timeLimit;
        camera.reset();
        player1.reset();
        player2.reset();
    }

    /**
     * tickCount is incremented before dispatch, so a state that zeroes it sees 1 on its first
     * update. For example, KO_RESULT first satisfies tickCount > 60 on its 61st update. Unknown
     * state values hit the default case and do nothing.
     */
    public final void update() {
        if (stepTokenB != ValidationTable.tokens[15]) {
            return;
        }
        tickCount++;
        switch (state) {
            default:
                break;
            case STATE_READY:
                updateReady();
                break;
            case STATE_FIGHT:
                updateFight();
                break;
            case STATE_KO:
                updateKo();
                break;
            case STATE_TIME_UP:
                updateTimeUp();
                break;
            case STATE_ROUND_START:
                updateRoundStart();
                break;
            case STATE_KO_RESULT:
                updateKoResult();
                break;
            case STATE_SKILL_MENU:
                updateSkillMenu();
                break;
        }
    }

    /**
     * Only animates the fighters, with no hit checks. Leaving this state happens in drawSkillMenu,
     * not here.
     */
    private final void updateSkillMenu() {
        if (stepTokenD != ValidationTable.tokens[17]) {
            return;
        }
        player1.update();
        player2.update();
    }

    /**
     * Action 17 goes to player2 whenever it is idle (-1). It goes to player1 only when player1 is
     * idle and player2 is not in action 17. The state changes once neither fighter is in action
     * 17.
     */
    private final void updateReady() {
        if (stepTokenB != ValidationTable.tokens[15]) {
            return;
        }
        player1.update();
        player2.update();
        checkHits();
        // player2 is tested first. On a tick where both are idle, player2 receives action 17, and
        // that makes player1's condition on the next line false.
        if (player2.currentAction == -1) {
            player2.setAction((byte) 17);
        }
        if (player1.currentAction == -1 && player2.currentAction != 17) {
            player1.setAction((byte) 17);
        }
        if (player2.currentAction != 17 && player1.currentAction != 17) {
            // firstRound is static, so only the first READY-to-done transition across all
            // BattleScreen instances shows the skill menu. Every later round goes straight to
            // STATE_ROUND_START.
            if (firstRound) {
                state = STATE_SKILL_MENU;
                firstRound = false;
            } else {
                state = STATE_ROUND_START;
            }
        }
    }

    /**
     * Fighters animate and effects are checked, but there is no input, AI, timer or camera follow
     * yet. drawRoundStart switches to STATE_FIGHT once its animation runs out.
     */
    private final void updateRoundStart() {
        if (stepTokenC != ValidationTable.tokens[16]) {
            return;
        }
        player1.update();
        player2.update();
        checkHits();
    }

    /**
     * One fight tick has two modes. While a fighter is in action 7 on frame 1, only the
     * animation-6 sequence runs. Otherwise, in order: facing, timer and energy, camera, input and
     * AI, effect hits, separation, then the round-end checks.
     */
    private final void updateFight() {
        if (stepTokenA != ValidationTable.tokens[14]) {
            return;
        }
        // A fighter in action 7 plays animation 6 before the fight resumes
        if (player1.currentAction == 7 && player1.animation.frameIndex == 1) {
            // A fighter in action 7 whose animation frameIndex is 1 plays animation 6 while the
            // rest of the fight waits. On the last frame of that sequence, frameIndex is bumped
            // past 1 so this branch stops matching, and sceneType returns to 0. player1 is checked
            // first, so player2's sequence waits until player1's ends.
            if (player1.hitEffect != 6) {
                player1.setHitEffect((byte) 6);
                camera.sceneType = 3;
                // cameraX becomes the fighter's current screen x, which is world posX plus the
                // camera's offsetX.
                camera.cameraX = player1.posX + camera.offsetX;
            } else if (player1.hitEffectFrame == effectAnimation.sequences[player1.hitEffect].length - 1) {
                player1.animation.frameIndex++;
                camera.sceneType = 0;
            }
        } else if (player2.currentAction == 7 && player2.animation.frameIndex == 1) {
            if (player2.hitEffect != 6) {
                player2.setHitEffect((byte) 6);
                camera.sceneType = 3;
                camera.cameraX = player2.posX + camera.offsetX;
            } else if (player2.hitEffectFrame == effectAnimation.sequences[player2.hitEffect].length - 1) {
                player2.animation.frameIndex++;
                camera.sceneType = 0;
            }
        } else {
            // Update facing direction
            if (player1.posX < player2.posX) {
                // Equal posX values take the else branch, so player2 gets flipFacingLeft.
                player1.flipFacingLeft();
                player2.flipFacingRight();
            } else {
                player2.flipFacingLeft();
                player1.flipFacingRight();
            }
            
            // Regenerate energy and decrement timer
            if (tickCount % 20 == 0) {
                // This runs once every 20 ticks. For example, a 60-unit limit runs out after 60 *
                // 20 = 1200 fight ticks. Both energies grow by 2 on those same ticks.
                if (roundTimer != 100) {
                    roundTimer--;
                }
                player1.energy += 2;
                player2.energy += 2;
            }
            
            // Camera follows players
            camera.offsetX = GameUtils.screenWidth / 2 - (player1.posX + player2.posX) / 2;
            // Centres the camera on the fighters' midpoint, clamped to the stage edges. Example
            // with a 240-wide screen and a 480-wide world: fighters at 400 and 440 give 120 - 420
            // = -300. That is below 240 - 480 = -240, so offsetX becomes -240 and the stage's
            // right edge meets the screen's.
            if (camera.offsetX > 0) {
                camera.offsetX = 0;
            } else if (camera.offsetX < GameUtils.screenWidth - StageScene.worldWidth) {
                camera.offsetX = GameUtils.screenWidth - StageScene.worldWidth;
            }
            
            // player1 is driven by keys and player2 by the AI. Effect collisions are tested only
            // after both have moved.
            player1.readInput();
            player2.think(difficulty);
            checkHits();
            
            // Hitboxes are read after movement, so separation acts on this tick's positions.
            short[] hitbox1 = player1.getHitbox();
            short[] hitbox2 = player2.getHitbox();
            int centerX = (player1.posX + player2.posX) / 2;
            
            // Push players apart if overlapping
            if (Fighter.hitboxesOverlap(hitbox1, hitbox2)) {
                // Places the left fighter so that its hitbox[0] + hitbox[2] lands on centerX, and
                // the right one so that its hitbox[0] lands on centerX. Example: p1 posX 100 with
                // box[0]=90 and box[2]=30, p2 posX 110 with box[0]=100, so centerX is 105. p1
                // becomes 105 - 20 = 85 and p2 becomes 105 + 10 = 115.
                if (player1.posX < player2.posX) {
                    player1.setPosX(centerX - (hitbox1[2] - player1.posX + hitbox1[0]));
                    player2.setPosX(centerX + (player2.posX - hitbox2[0]));
                } else {
                    player2.setPosX(centerX - (hitbox2[2] - player2.posX + hitbox2[0]));
                    player1.setPosX(centerX + (player1.posX - hitbox1[0]));
                }
            }
            
            // Health is tested before the timer. A knockout on the tick the timer reaches 0
            // therefore goes to KO, not TIME_UP.
            if (player1.health > 0 && player2.health > 0) {
                if (roundTimer <= 0) {
                    // Zeroing both counters starts the TIME_UP schedule (35 and 95 ticks) and the
                    // time-out banner slide from the top.
                    state = STATE_TIME_UP;
                    tickCount = 0;
                    animFrame = 0;
                }
            } else {
                // sceneType 2 makes updateKo advance only every third tick until the loser's
                // fall ends.
                StageScene.instance.sceneType = 2;
                // tickCount is left running here. updateKo only uses it modulo 3, and it is zeroed
                // when KO_RESULT begins.
                state = STATE_KO;
                animFrame = 0;
            }
        }
    }

    /**
     * The loser is player1 if its health is 0 or below, otherwise player2, so a double knockout
     * treats player1 as the loser. The state moves on once the loser is in action 15 and its
     * animation has finished. That also restores sceneType 0 and zeroes tickCount for KO_RESULT's
     * 60-tick wait.
     */
    private final void updateKo() {
        if (stepTokenD != ValidationTable.tokens[17]) {
            return;
        }
        if (camera.sceneType == 2 && tickCount % 3 != 0) {
            return;
        }
        player1.update();
        player2.update();
        checkHits();
        
        Fighter loser = player1.health <= 0 ? player1 : player2;
        if (loser.currentAction == 15 && loser.isAnimationFinished()) {
            StageScene.instance.sceneType = 0;
            state = STATE_KO_RESULT;
            tickCount = 0;
        }
    }

    private final void updateKoResult() {
        if (stepTokenD != ValidationTable.tokens[17]) {
            return;
        }
        // Winner takes action 30
        if (player1.health > 0) {
            player1.setAction((byte) 30);
        } else {
            player2.setAction((byte) 30);
        }
        
        player1.update();
        player2.update();
        checkHits();
        
        // Rounds are credited only after 60 ticks of the winner's action 30. Below two wins each,
        // the next round starts at READY. At two wins the state stays KO_RESULT, and isGameOver
        // reports true.
        if (tickCount > 60) {
            // The check matches updateKo's choice of loser, so a double knockout credits the right
            // side.
            if (player1.health <= 0) {
                ++rightRounds;
            } else {
                ++leftRounds;
            }
            if (leftRounds < 2 && rightRounds < 2) {
                state = STATE_READY;
                reset();
            }
        }
    }

    /**
     * For the first 34 ticks the method returns before updating the fighters, so they stay frozen
     * while the time-out banner shows.
     */
    private final void updateTimeUp() {
        if (stepTokenB != ValidationTable.tokens[15]) {
            return;
        }
        if (tickCount < 35) return;
        
        // Runs on exactly one tick, clearing both fighters' effects before the result actions
        // start.
        if (tickCount == 35) {
            player2.clearEffects();
            player1.clearEffects();
        }
        
        // Player1 needs strictly more health. A tie gives player2 action 30 and, below, the round
        // point, which matches drawResultImage showing the lose banner on a tie.
        if (player1.health > player2.health) {
            player1.setAction((byte) 30);
            player2.setAction((byte) 32);
        } else {
            player2.setAction((byte) 30);
            player1.setAction((byte) 32);
        }
        
        // Rounds are credited after tickCount passes 95, which is 60 ticks after the result
        // actions begin at 35, the same wait as KO_RESULT.
        if (tickCount > 95) {
            if (player1.health <= player2.health) {
                ++rightRounds;
            } else {
                ++leftRounds;
            }
            if (leftRounds < 2 && rightRounds < 2) {
                state = STATE_READY;
                reset();
            }
        }
        
        // The fighters update after the round decision. On the tick reset() runs, the freshly
        // reset fighters are advanced once.
        player1.update();
        player2.update();
        checkHits();
    }

    /**
     * Walks both fighters' effect lists, which are linked through next. For each of player2's
     * effects, player1's list is scanned again from its head. The first overlapping pair has
     * setState called on both, with each owner's type. The break then moves on to the next player2
     * effect, so each player2 effect matches at most one player1 effect per call. Nothing happens
     * when either list is empty.
     */
    private final void checkHits() {
        if (stepTokenA != ValidationTable.tokens[14]) {
            return;
        }
        if (player1.effects != null && player2.effects != null) {
            // Check player1 effects against player2
            Sprite effA = player1.effects;
            Sprite effB = player2.effects;
            
            while (effB != null) {
                // Each effect's hitbox is computed against its own owner's animation.
                short[] hitboxB = effB.getHitBox(player2.animation);
                effA = player1.effects;
                
                while (effA != null) {
                    short[] hitboxA = effA.getHitBox(player1.animation);
                    if (Fighter.hitboxesOverlap(hitboxA, hitboxB)) {
                        effA.setState(player1.type);
                        effB.setState(player2.type);
                        break;
                    }
                    effA = effA.next;
                }
                
                effB = effB.next;
            }
        }
    }

    /**
     * True once either side has two round wins. It also returns false when stepTokenB does not
     * match.
     */
    public boolean isGameOver() {
        if (stepTokenB != ValidationTable.tokens[15]) {
            return false;
        }
        return leftRounds >= 2 || rightRounds >= 2;
    }

    public void render(Graphics g) {
        if (stepTokenD != ValidationTable.tokens[17]) {
            return;
        }
        // The stage is drawn first, and everything else layers over it.
        camera.render(g);
        
        // player2 is drawn before player1, so player1 appears on top. posY is offset by
        // camera.offsetY.
        player2.render(g, player2.posX + camera.offsetX, player2.posY + camera.offsetY);
        player1.render(g, player1.posX + camera.offsetX, player1.posY + camera.offsetY);
        
        // Projectiles go over both bodies, and the overlays go over the projectiles. The overlays
        // use the same static effectAnimation that updateFight reads for sequence lengths.
        player2.renderProjectiles(g);
        player1.renderProjectiles(g);
        player1.renderOverlay(g, effectAnimation);
        player2.renderOverlay(g, effectAnimation);
        
        // The HUD goes over the scene, and the state banners go over the HUD.
        drawHud(g);
        
        if (state == STATE_SKILL_MENU) {
            drawSkillMenu(g);
        }
        if (state == STATE_ROUND_START) {
            drawRoundStart(g);
        }
        // In KO_RESULT, the result banner waits 25 ticks. In TIME_UP, the time-out banner shows for
        // the first 35 ticks, then the result banner replaces it.
        if (state == STATE_KO_RESULT && tickCount > 25) {
            drawResultImage(g);
        } else if (state == STATE_TIME_UP) {
            if (tickCount < 35) {
                drawTimeOut(g);
            } else {
                drawResultImage(g);
            }
        }
    }

    /**
     * Layout defaults apply to every screen width except 240 and 128, which override the bar
     * widths (and hpY for 128). Bar lengths scale with integer division. For example, 67 * 50 /
     * 100 = 33 for half health with a MAX_HEALTH of 100.
     */
    private final void drawHud(Graphics g) {
        if (stepTokenD != ValidationTable.tokens[17]) {
            return;
        }
        int hpBarWidth = 67;
        int hpY = 5;
        int hpMarginLeft = 3;
        int energyBarWidth = 40;
        int hpMarginRight = 5;
        int barHeight = 25;
        if (GameUtils.screenWidth == 240) {
            hpBarWidth = 95;
            energyBarWidth = 70;
        } else if (GameUtils.screenWidth == 128) {
            hpY = 0;
            hpBarWidth = 44;
            energyBarWidth = 40;
        }
        
        int p1HpWidth = hpBarWidth * player1.health / Fighter.MAX_HEALTH;
        int p2HpWidth = hpBarWidth * player2.health / Fighter.MAX_HEALTH;
        int p1EnergyWidth = energyBarWidth * player1.energy / Fighter.MAX_ENERGY;
        int p2EnergyWidth = energyBarWidth * player2.energy / Fighter.MAX_ENERGY;
        
        // Top HUD: HP bars
        g.drawImage(GameCanvas.hpIcon, 0, hpY, Graphics.TOP | Graphics.LEFT);
        GameCanvas.drawSprite(GameCanvas.hpIcon, GameUtils.screenWidth / 2, hpY, 2);
        
        // Draw rounds won marks
        for (int i = 0; i < leftRounds; ++i) {
            // Left marks grow rightwards from x = 0 in 15-px steps. Right marks grow leftwards
            // from the screen edge: two right wins draw at width - 15 and width - 30.
            g.drawImage(GameCanvas.markIcon, i * 15, hpY + 35, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 1; i < rightRounds + 1; ++i) {
            g.drawImage(GameCanvas.markIcon, GameUtils.screenWidth - i * 15, hpY + 35, Graphics.TOP | Graphics.LEFT);
        }
        
        // Draw round timer
        g.setClip(GameUtils.screenWidth / 2 - 9, hpY + 7, 9, 12);
        // Each digit is drawn by clipping to a 9x12 window and shifting the numberSet0 strip left
        // by digit * 9, so that cell lands in the window. Example: timer 47 shifts the tens strip
        // by 36 and the units strip by 63.
        g.drawImage(GameCanvas.numberSet0, GameUtils.screenWidth / 2 - 9 - roundTimer / 10 % 10 * 9, hpY + 7, Graphics.TOP | Graphics.LEFT);
        g.setClip(GameUtils.screenWidth / 2, hpY + 7, 9, 12);
        g.drawImage(GameCanvas.numberSet0, GameUtils.screenWidth / 2 - roundTimer % 10 * 9, hpY + 7, Graphics.TOP | Graphics.LEFT);
        // Restores the full-screen clip; without it every later draw would be cut to the last
        // digit window.
        g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
        
        // Draw character head icons
        g.drawImage(GameCanvas.heroHeads[player1.type], hpMarginLeft - 1, hpY + 5, Graphics.TOP | Graphics.LEFT);
        GameCanvas.drawSprite(GameCanvas.heroHeads[player2.type], GameUtils.screenWidth - GameCanvas.heroHeads[player2.type].getWidth(), hpY + 5, 2);
        
        // Draw HP bar player1
        if (player1.health > 0) {
            g.setColor(203, 51, 14);
            g.drawLine(hpMarginLeft, hpY + 23, hpMarginLeft + p1HpWidth, hpY + 23);
            g.setColor(255, 156, 35);
            g.drawLine(hpMarginLeft, hpY + 24, hpMarginLeft + p1HpWidth, hpY + 24);
            g.setColor(255, 119, 35);
            g.drawLine(hpMarginLeft, hpY + 25, hpMarginLeft + p1HpWidth, hpY + 25);
            g.setColor(0xFF0000);
            g.drawLine(hpMarginLeft, hpY + 26, hpMarginLeft + p1HpWidth, hpY + 26);
            g.setColor(213, 7, 7);
            g.drawLine(hpMarginLeft, hpY + 27, hpMarginLeft + p1HpWidth, hpY + 27);
            g.setColor(203, 51, 14);
            g.drawLine(hpMarginLeft, hpY + 28, hpMarginLeft + p1HpWidth, hpY + 28);
        }
        
        // Draw HP bar player2
        if (player2.health > 0) {
            g.setColor(203, 51, 14);
            g.drawLine(GameUtils.screenWidth - p2HpWidth - hpMarginLeft, hpY + 23, GameUtils.screenWidth - hpMarginLeft, hpY + 23);
            g.setColor(255, 156, 35);
            g.drawLine(GameUtils.screenWidth - p2HpWidth - hpMarginLeft, hpY + 24, GameUtils.screenWidth - hpMarginLeft, hpY + 24);
            g.setColor(255, 119, 35);
            g.drawLine(GameUtils.screenWidth - p2HpWidth - hpMarginLeft, hpY + 25, GameUtils.screenWidth - hpMarginLeft, hpY + 25);
            g.setColor(0xFF0000);
            g.drawLine(GameUtils.screenWidth - p2HpWidth - hpMarginLeft, hpY + 26, GameUtils.screenWidth - hpMarginLeft, hpY + 26);
            g.setColor(213, 7, 7);
            g.drawLine(GameUtils.screenWidth - p2HpWidth - hpMarginLeft, hpY + 27, GameUtils.screenWidth - hpMarginLeft, hpY + 27);
            g.setColor(203, 51, 14);
            g.drawLine(GameUtils.screenWidth - p2HpWidth - hpMarginLeft, hpY + 28, GameUtils.screenWidth - hpMarginLeft, hpY + 28);
        }
        
        // Draw combo counters
        if (player1.comboCount > 1) {
            g.drawImage(GameCanvas.attackIcon, 0, GameUtils.screenHeight / 4, Graphics.TOP | Graphics.LEFT);
            if (player1.comboCount > 9) {
                g.setClip(40, GameUtils.screenHeight / 4, 14, 19);
                // The counter shows comboCount - 1 in 14-px digits. For example, a combo of 12 hits
                // shows 11. The tens digit appears only when comboCount exceeds 9.
                g.drawImage(GameCanvas.numberSet1, 40 - (player1.comboCount - 1) / 10 * 14, GameUtils.screenHeight / 4, Graphics.TOP | Graphics.LEFT);
            }
            // The units digit sits at x = 50 in a 14x19 clip, and the tens digit just left of it
            // at x = 40.
            g.setClip(50, GameUtils.screenHeight / 4, 14, 19);
            g.drawImage(GameCanvas.numberSet1, 50 - (player1.comboCount - 1) % 10 * 14, GameUtils.screenHeight / 4, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
        }
        // Mirror of player1's counter, measured from the right edge: icon at width - 37, digits at
        // width - 60 and width - 50.
        if (player2.comboCount > 1) {
            g.drawImage(GameCanvas.attackIcon, GameUtils.screenWidth - 37, GameUtils.screenHeight / 4, Graphics.TOP | Graphics.LEFT);
            if (player2.comboCount > 9) {
                g.setClip(GameUtils.screenWidth - 60, GameUtils.screenHeight / 4, 14, 19);
                g.drawImage(GameCanvas.numberSet1, GameUtils.screenWidth - 60 - (player2.comboCount - 1) / 10 * 14, GameUtils.screenHeight / 4, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(GameUtils.screenWidth - 50, GameUtils.screenHeight / 4, 14, 19);
            g.drawImage(GameCanvas.numberSet1, GameUtils.screenWidth - 50 - (player2.comboCount - 1) % 10 * 14, GameUtils.screenHeight / 4, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
        }
        
        // Bottom HUD: Energy bars
        g.drawImage(GameCanvas.energyIcon, 0, GameUtils.screenHeight - barHeight, Graphics.TOP | Graphics.LEFT);
        GameCanvas.drawSprite(GameCanvas.energyIcon, GameUtils.screenWidth - GameCanvas.energyIcon.getWidth(), GameUtils.screenHeight - barHeight, 2);
        
        // Draw energy slot icons
        if (player1.energy == Fighter.MAX_ENERGY && tickCount % 5 == 0) {
            g.drawImage(GameCanvas.energySlotIcon, 0, GameUtils.screenHeight - barHeight - 1, Graphics.TOP | Graphics.LEFT);
        }
        if (player2.energy == Fighter.MAX_ENERGY && tickCount % 5 == 0) {
            GameCanvas.drawSprite(GameCanvas.energySlotIcon, GameUtils.screenWidth - GameCanvas.energySlotIcon.getWidth(), GameUtils.screenHeight - barHeight - 1, 2);
        }
        
        // Draw button prompt when energy full
        if (player1.energy == Fighter.MAX_ENERGY) {
            // Only player1 gets this prompt. Every sixth tick it draws the pressed and hover
            // images; on all other ticks it draws the normal one.
            if (tickCount % 6 == 0) {
                g.drawImage(GameCanvas.buttonPressed, GameUtils.screenWidth / 2 - 11, GameUtils.screenHeight - barHeight - 7, Graphics.TOP | Graphics.LEFT);
                g.drawImage(GameCanvas.buttonHover, GameUtils.screenWidth / 2 - 8, GameUtils.screenHeight - barHeight - 4, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(GameCanvas.buttonNormal, GameUtils.screenWidth / 2 - 8, GameUtils.screenHeight - barHeight - 4, Graphics.TOP | Graphics.LEFT);
            }
        }
        
        // Draw triangle indicator
        g.setColor(0);
        // A black triangle with a slightly smaller green one drawn on top gives an outlined
        // triangle whose apex points down, near the bottom-right corner.
        g.fillTriangle(GameUtils.screenWidth - 15, GameUtils.screenHeight - 2, GameUtils.screenWidth - 22, GameUtils.screenHeight - 9, GameUtils.screenWidth - 8, GameUtils.screenHeight - 9);
        g.setColor(0xFF00);
        g.fillTriangle(GameUtils.screenWidth - 15, GameUtils.screenHeight - 3, GameUtils.screenWidth - 20, GameUtils.screenHeight - 8, GameUtils.screenWidth - 10, GameUtils.screenHeight - 8);
        
        // Draw energy bar gradients for both players
        g.setColor(211, 246, 208);
        // Six shaded rows from barHeight - 4 to barHeight - 9 above the bottom edge. Each colour
        // is drawn for player1 (left, inset by hpMarginRight) and for player2 (anchored to the
        // right edge).
        g.drawLine(hpMarginRight, GameUtils.screenHeight - barHeight + 4, hpMarginRight + p1EnergyWidth, GameUtils.screenHeight - barHeight + 4);
        g.drawLine(GameUtils.screenWidth - hpMarginRight - p2EnergyWidth, GameUtils.screenHeight - barHeight + 4, GameUtils.screenWidth - hpMarginRight, GameUtils.screenHeight - barHeight + 4);
        g.setColor(234, 246, 233);
        g.drawLine(hpMarginRight, GameUtils.screenHeight - barHeight + 5, hpMarginRight + p1EnergyWidth, GameUtils.screenHeight - barHeight + 5);
        g.drawLine(GameUtils.screenWidth - hpMarginRight - p2EnergyWidth, GameUtils.screenHeight - barHeight + 5, GameUtils.screenWidth - hpMarginRight, GameUtils.screenHeight - barHeight + 5);
        g.setColor(136, 255, 144);
        g.drawLine(hpMarginRight, GameUtils.screenHeight - barHeight + 6, hpMarginRight + p1EnergyWidth, GameUtils.screenHeight - barHeight + 6);
        g.drawLine(GameUtils.screenWidth - hpMarginRight - p2EnergyWidth, GameUtils.screenHeight - barHeight + 6, GameUtils.screenWidth - hpMarginRight, GameUtils.screenHeight - barHeight + 6);
        g.setColor(94, 246, 81);
        g.drawLine(hpMarginRight, GameUtils.screenHeight - barHeight + 7, hpMarginRight + p1EnergyWidth, GameUtils.screenHeight - barHeight + 7);
        g.drawLine(GameUtils.screenWidth - hpMarginRight - p2EnergyWidth, GameUtils.screenHeight - barHeight + 7, GameUtils.screenWidth - hpMarginRight, GameUtils.screenHeight - barHeight + 7);
        g.setColor(18, 192, 16);
        g.drawLine(hpMarginRight, GameUtils.screenHeight - barHeight + 8, hpMarginRight + p1EnergyWidth, GameUtils.screenHeight - barHeight + 8);
        g.drawLine(GameUtils.screenWidth - hpMarginRight - p2EnergyWidth, GameUtils.screenHeight - barHeight + 8, GameUtils.screenWidth - hpMarginRight, GameUtils.screenHeight - barHeight + 8);
        g.setColor(10, 130, 10);
        g.drawLine(hpMarginRight, GameUtils.screenHeight - barHeight + 9, hpMarginRight + p1EnergyWidth, GameUtils.screenHeight - barHeight + 9);
        g.drawLine(GameUtils.screenWidth - hpMarginRight - p2EnergyWidth, GameUtils.screenHeight - barHeight + 9, GameUtils.screenWidth - hpMarginRight, GameUtils.screenHeight - barHeight + 9);
    }

    /**
     * animFrame grows by 2 per render call, starting from 0 after reset(), so it only takes even
     * values. The phases are: 12 to 18, win and lose images slide down; 20 to 38, they hold at +
     * 20; 40, nothing is drawn; 42 to 48, two halves of goImage converge; 50 to 74, goImage is
     * centred; 76, which is the 38th call, switches to FIGHT.
     */
    private void drawRoundStart(Graphics g) {
        if (stepTokenA != ValidationTable.tokens[14]) {
            return;
        }
        animFrame += 2;
        if (animFrame > 10 && animFrame < 20) {
            g.drawImage(winImage, GameUtils.screenWidth / 2 - 39, GameUtils.screenHeight / 3 + animFrame, Graphics.TOP | Graphics.LEFT);
            g.drawImage(loseImage, GameUtils.screenWidth / 2, GameUtils.screenHeight / 3 + animFrame, Graphics.TOP | Graphics.LEFT);
        } else if (animFrame >= 20 && animFrame < 40) {
            g.drawImage(winImage, GameUtils.screenWidth / 2 - 39, GameUtils.screenHeight / 3 + 20, Graphics.TOP | Graphics.LEFT);
            g.drawImage(loseImage, GameUtils.screenWidth / 2, GameUtils.screenHeight / 3 + 20, Graphics.TOP | Graphics.LEFT);
        } else if (animFrame > 40 && animFrame < 50) {
            // Each half is clipped to 32x39. The left clip moves right by 5 px per unit and shows
            // the image's first 32 px. The right copy is drawn 32 px left of its clip, so it shows
            // the image's next 32 px. At 48 the clips sit at width/2 - 35 and width/2.
            g.setClip(GameUtils.screenWidth / 2 - 275 + animFrame * 5, GameUtils.screenHeight / 3 + 20, 32, 39);
            g.drawImage(goImage, GameUtils.screenWidth / 2 - 275 + animFrame * 5, GameUtils.screenHeight / 3 + 20, Graphics.TOP | Graphics.LEFT);
            g.setClip(GameUtils.screenWidth / 2 + 240 - animFrame * 5, GameUtils.screenHeight / 3 + 20, 32, 39);
            g.drawImage(goImage, GameUtils.screenWidth / 2 + 240 - animFrame * 5 - 32, GameUtils.screenHeight / 3 + 20, Graphics.TOP | Graphics.LEFT);
        } else if (animFrame >= 50 && animFrame < 75) {
            g.drawImage(goImage, GameUtils.screenWidth / 2 - 32, GameUtils.screenHeight / 3 + 20, Graphics.TOP | Graphics.LEFT);
        } else if (animFrame > 75) {
            // Rendering drives the battle forward: FIGHT is entered only from here, and ROUND_START
            // after the skill menu only from drawSkillMenu. If render stops being called, the
            // battle stalls in STATE_SKILL_MENU or STATE_ROUND_START.
            state = STATE_FIGHT;
        }
        // Restores the full clip after the go-image halves.
        g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
    }

    /**
     * The banner slides down in 3-px steps (3, 6, ..., 18), then holds at + 20 once animFrame
     * reaches 21. In TIME_UP, drawTimeOut has usually pushed animFrame past 20 already, so the
     * result banner then appears at its final spot with no slide. Ties show loseImage.
     */
    private void drawResultImage(Graphics g) {
        if (stepTokenD != ValidationTable.tokens[17]) {
            return;
        }
        if (animFrame < 20) {
            animFrame += 3;
        }
        if (animFrame < 20) {
            if (player1.health > player2.health) {
                g.drawImage(winImage, GameUtils.screenWidth / 2 - 20, GameUtils.screenHeight / 3 + animFrame, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(loseImage, GameUtils.screenWidth / 2 - 20, GameUtils.screenHeight / 3 + animFrame, Graphics.TOP | Graphics.LEFT);
            }
        } else if (player1.health > player2.health) {
            g.drawImage(winImage, GameUtils.screenWidth / 2 - 20, GameUtils.screenHeight / 3 + 20, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(loseImage, GameUtils.screenWidth / 2 - 20, GameUtils.screenHeight / 3 + 20, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Uses the same 3-px slide as drawResultImage and is centred by the image's own width.
     */
    private void drawTimeOut(Graphics g) {
        if (stepTokenB != ValidationTable.tokens[15]) {
            return;
        }
        if (animFrame < 20) {
            animFrame += 3;
        }
        if (animFrame < 20) {
            g.drawImage(timeOutImage, GameUtils.screenWidth / 2 - timeOutImage.getWidth() / 2, GameUtils.screenHeight / 3 + animFrame, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(timeOutImage, GameUtils.screenWidth / 2 - timeOutImage.getWidth() / 2, GameUtils.screenHeight / 3 + 20, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * There are two layouts: 128-px-wide screens start at screenHeight / 7, other widths at
     * screenHeight / 3, with rows 20 px apart. Rows are centred using 6 or 10 times the width of
     * one reference glyph. The last row is hidden on ticks divisible by 15, so it blinks. 16776960
     * is the same value as 0xFFFF00 used in the other branch.
     */
    private void drawSkillMenu(Graphics g) {
        if (stepTokenB != ValidationTable.tokens[15]) {
            return;
        }
        if (GameUtils.screenWidth != 128) {
            GameUtils.drawTextWithOutline(g, "\u5fc5\u6740\u6280\u4e00\uff1a* ", GameUtils.screenWidth / 2 - GameUtils.font.charWidth('\u54c8') * 6 / 2, GameUtils.screenHeight / 3, 1, Graphics.TOP | Graphics.LEFT, 16776960, 0);
            GameUtils.drawTextWithOutline(g, "\u5fc5\u6740\u6280\u4e8c\uff1a0 ", GameUtils.screenWidth / 2 - GameUtils.font.charWidth('\u54c8') * 6 / 2, GameUtils.screenHeight / 3 + 20, 1, Graphics.TOP | Graphics.LEFT, 16776960, 0);
            GameUtils.drawTextWithOutline(g, "\u5fc5\u6740\u6280\u4e09\uff1a# ", GameUtils.screenWidth / 2 - GameUtils.font.charWidth('\u54c8') * 6 / 2, GameUtils.screenHeight / 3 + 40, 1, Graphics.TOP | Graphics.LEFT, 16776960, 0);
            GameUtils.drawTextWithOutline(g, "\u8d85\u5fc5\u6740\u6280\uff1a8 \u6216 \u65b9\u5411\u4e0b", GameUtils.screenWidth / 2 - GameUtils.font.charWidth('\u54c8') * 10 / 2, GameUtils.screenHeight / 3 + 60, 1, Graphics.TOP | Graphics.LEFT, 16776960, 0);
            if (tickCount % 15 != 0) {
                GameUtils.drawTextWithOutline(g, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", GameUtils.screenWidth / 2 - GameUtils.font.charWidth('\u54c8') * 6 / 2, GameUtils.screenHeight / 3 + 80, 1, Graphics.TOP | Graphics.LEFT, 16742144, 16777215);
            }
        } else {
            GameUtils.drawTextWithOutline(g, "\u5fc5\u6740\u6280\u4e00\uff1a* ", GameUtils.screenWidth / 2 - GameUtils.font.charWidth('\u54c8') * 6 / 2, GameUtils.screenHeight / 7, 1, Graphics.TOP | Graphics.LEFT, 0xFFFF00, 0);
            GameUtils.drawTextWithOutline(g, "\u5fc5\u6740\u6280\u4e8c\uff1a0 ", GameUtils.screenWidth / 2 - GameUtils.font.charWidth('\u54c8') * 6 / 2, GameUtils.screenHeight / 7 + 20, 1, Graphics.TOP | Graphics.LEFT, 0xFFFF00, 0);
            GameUtils.drawTextWithOutline(g, "\u5fc5\u6740\u6280\u4e09\uff1a# ", GameUtils.screenWidth / 2 - GameUtils.font.charWidth('\u54c8') * 6 / 2, GameUtils.screenHeight / 7 + 40, 1, Graphics.TOP | Graphics.LEFT, 0xFFFF00, 0);
            GameUtils.drawTextWithOutline(g, "\u8d85\u5fc5\u6740\u6280\uff1a8 \u6216 \u65b9\u5411\u4e0b", GameUtils.screenWidth / 2 - GameUtils.font.charWidth('\u54c8') * 10 / 2, GameUtils.screenHeight / 7 + 60, 1, Graphics.TOP | Graphics.LEFT, 0xFFFF00, 0);
            if (tickCount % 15 != 0) {
                GameUtils.drawTextWithOutline(g, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", GameUtils.screenWidth / 2 - GameUtils.font.charWidth('\u54c8') * 6 / 2, GameUtils.screenHeight / 7 + 80, 1, Graphics.TOP | Graphics.LEFT, 16742144, 0xFFFFFF);
            }
        }
        // Any nonzero keyState advances the battle. tickCount is not zeroed on entering this
        // state, so the 140-tick limit also counts the ticks spent in READY since the last
        // reset().
        if (GameCanvas.keyState != 0 || tickCount > 140) {
            state = STATE_ROUND_START;
        }
    }

    /**
     * Each guarded method compares one of these with a fixed table entry (A with tokens[14], B
     * with [15], C with [16], D with [17]) and returns without effect on a mismatch. Changing any
     * value here or in ValidationTable disables its whole group of methods with no error.
     */
    public static int stepTokenA = 0xfc38; 
    public static int stepTokenB = 0x137b; 
    public static int stepTokenC = 0xc798; 
    public static int stepTokenD = 0x5748; 
}
