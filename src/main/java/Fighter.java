/*
 * Models one fighter in a two-fighter match: its stats, its position, a state machine of numbered
 * actions, hit resolution and drawing. Each tick either readInput (player keys) or think (AI by
 * difficulty) proposes an action; canChangeAction filters it and setAction applies it. update then
 * advances the state machine, fires frame-timed effects, resolves hits against the opponent,
 * applies gravity and 8.8 fixed-point motion, clamps position and stats, and steps the animation
 * and projectiles. The two Fighter objects point at each other through opponent and directly
 * change each other's health, position, action and combo counters. Every method other than the
 * constructors first compares one CHECK constant with Checks.KEYS and returns early, or returns a
 * default value, when they differ.
 */
import javax.microedition.lcdui.Graphics;

public class Fighter {
    /**
     * Side chosen at construction. reset places SIDE_LEFT left of the world centre facing 1 and
     * SIDE_RIGHT right of it facing 0.
     */
    public static int SIDE_LEFT = 0;
    public static int SIDE_RIGHT = 1;
    /**
     * update clamps health to 0..MAX_HEALTH, and init and reset refill it to this value.
     */
    public static int MAX_HEALTH = 200;
    /**
     * Energy ceiling enforced in update. From the ground, action 7 is allowed only at this value
     * or more, and starting it sets energy to 1.
     */
    public static int MAX_ENERGY = 50;
    // Integrity values compared against Checks.KEYS before each method runs
    public static int CHECK_8 = 38171;
    public static int CHECK_9 = 32894;
    public static int CHECK_10 = 49352;
    public static int CHECK_11 = 9560;
    public static int CHECK_12 = 14628;
    public static int CHECK_13 = 57198;
    public int side;
    /**
     * Updates left before think may pick a new action unprompted; think decrements it once per
     * call.
     */
    private int attackTimer;
    private int idleTimer;
    /**
     * Horizontal speed in 8.8 units per update, so 1150 moves the fighter 4 to 5 pixels each
     * update.
     */
    private int walkSpeed;
    /**
     * Used negated as the launch speed of jumps and, unnegated, as the cap on falling speed in
     * update.
     */
    private int jumpSpeed;
    /**
     * Either 1 or 0. With 1, frame offsets extend toward positive x; with 0 they are mirrored
     * about posX, and walk speeds flip sign.
     */
    public int direction;
    public int posX;
    public int posY;
    /**
     * update, think, readInput and the AI choosers read this without null checks, so both fighters
     * must be linked before any of those run.
     */
    public Fighter opponent;
    /**
     * Head of a singly linked list of this fighter's projectiles, chained through Sprite.next with
     * the newest first.
     */
    public Sprite effects;
    /**
     * Raised by one each time the opponent enters action 13, 14 or 27. It is reset to 0 after
     * comboTimer runs down.
     */
    public int comboCount;
    /**
     * Updates left before comboCount is cleared.
     */
    public int comboTimer;
    // Position in 8.8 fixed point
    private int fixedX;
    private int fixedY;
    /**
     * Clamped only at the end of update, so between steps it can go below 0 or above MAX_HEALTH.
     */
    public int health;
    /**
     * update enforces only the upper bound.
     */
    public int energy;
    /**
     * Damage this fighter's actions 6 and 12 deal to the opponent; init sets it per type.
     */
    private int attackDamage;
    /**
     * Velocity in 8.8 units per update, set by setAction and some frame events and added to fixedX
     * and fixedY in update. A negative dy moves the fighter upward.
     */
    public int dx;
    public int dy;
    // Hit spark animation drawn over the fighter, -1 when none
    public byte hitEffect = -1;
    /**
     * Index into the spark sequence, advanced once per renderOverlay call.
     */
    public byte hitEffectFrame;
    /**
     * Hides only the shadow and sprite; debug boxes, hits and movement still run.
     */
    public boolean visible = true;
    public boolean enabled = true;
    public boolean active = true;
    public Animation animation;
    /**
     * Body size in pixels, halved on 128-wide screens. The AI measures its ranges in multiples of
     * width.
     */
    public short width;
    public short height;
    /**
     * Stays -1 until the first setAction and returns to -1 after reset.
     */
    public byte currentAction = -1;
    /**
     * Fighter kind 0 to 4. It selects the stats in init, the sprite files and the type-specific
     * moves.
     */
    public byte type;
    /**
     * Set when type 0 or 1 starts a second jump or a glide while airborne. Later jumps are then
     * three quarters as strong and further air jumps are refused; landing clears it.
     */
    private boolean extraJumpUsed;
    /**
     * Set by the aerial moves 12 and 24 so that only one is allowed per time in the air.
     */
    private boolean attackUsed;

    /**
     * Runs only the field initialisers, so animation, opponent and the stats stay unset.
     */
    public Fighter() {

    }

    /**
     * Builds the animation, then the stats, then the initial facing.
     */
    public Fighter(byte type, boolean mirror, int side) {
        this.side = side;
        this.type = type;
        // The sprite and frame-data paths are built from type, so type 2 loads /sprite_2.png and
        // /sprite_2.bin.
        this.animation = new Animation("/sprite_" + type + ".png", "/sprite_" + type + ".bin", mirror, type);
        // init sets health to MAX_HEALTH and the per-type speeds and sizes before any update can
        // run.
        this.init();
        // Only the left side sets a facing here; a right-side fighter keeps the default 0 until
        // reset.
        if (side == SIDE_LEFT) {
            this.direction = 1;
        } else if (side == SIDE_RIGHT) {

        }
    }

    /**
     * Turns the key state held in GameCanvas into one proposed action, applies it if
     * canChangeAction allows, then runs update. A player-controlled fighter needs only this call
     * per tick.
     */
    public void readInput() {
        if (CHECK_8 != Checks.KEYS[8]) {
            return;
        }
        int action = -1;
        // When GameCanvas.checkSecretCombo reports true, the opponent's health drops to 1.
        if (GameCanvas.checkSecretCombo()) {
            this.opponent.health = 1;
        }
        // Taps are checked before held keys. A type 0 fighter at least 30 pixels above horizonY
        // turns a tap of bit 4 into glide 28 and a tap of bit 8 into glide 29, whatever else is
        // held.
        if(this.type==0&&this.posY<StageScene.horizonY-30&&GameCanvas.wasKeyTapped(4))
        {
            action = 28;
        }else if(this.type==0&&this.posY<StageScene.horizonY-30&&GameCanvas.wasKeyTapped(8))
        {
            action = 29;
        }else
        if (GameCanvas.keyState == 0) {
            action = 0;
        } else if (!GameCanvas.isKeyHeld(256) && !GameCanvas.isKeyHeld(5)) {
            if (!GameCanvas.isKeyHeld(1024) && !GameCanvas.isKeyHeld(9)) {
                if (GameCanvas.isKeyHeld(1)) {
                    action = 3;
                } else if (GameCanvas.isKeyHeld(16)) {
                    // Bit 16 starts melee 6 only from the ground states 0, 1 and 2. Above horizonY
                    // it asks for the aerial attack 12 instead.
                    if ((this.currentAction == 0) || this.currentAction == 2 || this.currentAction == 1) {
                        action = 6;
                    } else if (this.posY < StageScene.horizonY) {
                        action = 12;
                    }
                } else if (GameCanvas.isKeyHeld(131072)) {
                    if (this.type == 1 && this.posY < StageScene.horizonY) {
                        action = 24;
                    } else {
                        action = 8;
                    }
                } else if (GameCanvas.isKeyHeld(128)) {
                    action = 9;
                } else if (GameCanvas.isKeyHeld(262144)) {
                    if (this.type == 1) {
                        action = 18;
                    } else {
                        action = 10;
                    }
                } else if (GameCanvas.isKeyHeld(2)) {
                    action=7;
                } else if (GameCanvas.isKeyHeld(4)) {
                    // Bit 4 always moves toward negative x: action 1 when facing 1, action 2 when
                    // facing 0. When facing 1 with the opponent's attack flag set, this backward
                    // walk becomes 11, which resolveHits treats as a block.
                    if(this.direction==1&&this.opponent.getAttackFlag()==1)
                    {
                        action=11;
                    }else {
                        action = this.direction == 1 ? 1 : 2;
                    }
                } else if (GameCanvas.isKeyHeld(8)) {
                    // Mirror of the bit 4 case. Bit 8 always moves toward positive x, and it
                    // blocks when facing 0 while the opponent attacks.
                    if(this.direction==0&&this.opponent.getAttackFlag()==1)
                    {
                        action=11;
                    }else {
                        action = this.direction == 0 ? 1 : 2;
                    }
                }
            } else {
                action = 26;
            }
        } else {
            action = 25;
        }
        // A refused proposal is dropped silently. Held keys therefore only take effect once the
        // current action returns to 0, 1, 2 or 11, or to an air state that permits the move.
        if (action != -1 && this.canChangeAction((byte) action)) {
            this.setAction((byte) action);
        }
        this.update();
    }

    /**
     * AI counterpart of readInput. While either timer is running it keeps the current action, but
     * while the opponent's attack flag is 1 it chooses again every update. Difficulty 0, 1 and 2
     * select a chooser; any other value only runs update.
     */
    public void think(int difficulty) {
        if (CHECK_8 != Checks.KEYS[8]) {
            return;
        }
        if (this.attackTimer > 0) {
            this.attackTimer--;
        }
        if (this.idleTimer > 0) {
            this.idleTimer--;
        }
        // With attackTimer at 10, the fighter keeps its choice for 10 updates unless the opponent
        // attacks first.
        if ((this.idleTimer <= 0 && this.attackTimer <= 0) || this.getOpponentAttackFlag() == 1) {
            switch (difficulty) {
                case 0:
                    this.chooseEasy();
                    break;
                case 1:
                    this.chooseNormal();
                    break;
                case 2:
                    this.chooseHard();
                    break;
                default:
                    break;
            }
        }
        this.update();
    }

    /**
     * Uses two independent rolls. The first decides whether to react to an attack or a projectile
     * (below 10). The second splits the rest into attack (below 15), spacing (15 to 29), lunge (30
     * to 54) and recover.
     */
    private final void chooseEasy() {
        if (CHECK_8 != Checks.KEYS[8]) {
            return;
        }
        int action = GameUtils.randomInt(0, 100);
        if (GameUtils.randomInt(0, 100) < 10 && (this.getOpponentAttackFlag() == 1 || this.opponent.effects != null)) {
            this.chooseReaction();
        } else if (action < 15) {
            this.chooseAttack();
        } else if (action < 30) {
            this.chooseSpacing();
        } else if (action < 55) {
            this.chooseLunge();
        } else {
            this.chooseRecover();
        }
    }

    private final void chooseNormal() {
        if (CHECK_9 != Checks.KEYS[9]) {
            return;
        }
        // A reaction needs the opponent to be attacking or to have projectiles linked. With
        // nothing incoming, the second roll alone decides.
        int action = GameUtils.randomInt(0, 100);
        // Same structure as chooseEasy with a 50% reaction and splits of 45, 15, 20 and 20.
        if (GameUtils.randomInt(0, 100) < 50 && (this.getOpponentAttackFlag() == 1 || this.opponent.effects != null)) {
            this.chooseReaction();
        } else if (action < 45) {
            this.chooseAttack();
        } else if (action < 60) {
            this.chooseSpacing();
        } else if (action < 80) {
            this.chooseLunge();
        } else {
            this.chooseRecover();
        }
    }

    private final void chooseHard() {
        if (CHECK_8 != Checks.KEYS[8]) {
            return;
        }
        int action = GameUtils.randomInt(0, 100);
        // An 80% reaction, then 95% attack and 5% spacing. This difficulty never lunges or idles on
        // purpose.
        if (GameUtils.randomInt(0, 100) < 80 && (this.getOpponentAttackFlag() == 1 || this.opponent.effects != null)) {
            this.chooseReaction();
        } else if (action < 95) {
            this.chooseAttack();
        } else {
            this.chooseSpacing();
        }
    }

    /**
     * Picks a defensive answer from the opponent's current action. The switch runs after the glide
     * check, so a matching opponent action overwrites a glide choice. With no match and no glide,
     * the fighter keeps its current action.
     */
    private final void chooseReaction() {
        if (CHECK_9 != Checks.KEYS[9]) {
            return;
        }
        int selectedAction = GameUtils.randomInt(0, 100);
        int index = -1;
        // A type 0 fighter high enough to glide, while the opponent has projectiles linked, glides
        // toward the opponent's side: 29 moves toward positive x and 28 toward negative x.
        if (this.type == 0 && this.posY < StageScene.horizonY - 30 && this.opponent.effects != null)
        {
            if(this.posX<this.opponent.posX)
            {
                index = 29;
            }else {
                index=28;
            }
        }
        switch (this.opponent.currentAction) {
            case 6:
            case 12:
                index = 11;
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 24:
                // Type 1 answers a special only on the special's first frame, with 18, which
                // updateActionState chains into 19 beside the opponent. On later frames the
                // distance logic below applies.
                if (this.type == 1 && this.opponent.getAnimFrame() == 0) {
                    index = 18;
                    break;
                }

                // Example with width 20 and a roll of 50: at distance 90 (over 80) it jumps toward
                // its facing side, at 50 (over 40) it jumps straight up with 3, and at 30 it
                // blocks with 11.
                int distance = Math.abs(this.posX - this.opponent.posX);
                if (selectedAction < 40) {
                    index = 11;
                } else if (distance > 4 * this.width) {
                    index = this.direction == 1 ? 26 : 25;
                } else if (distance > 2 * this.width) {
                    index = 3;
                } else {
                    index = 11;
                }
                break;
            case 19:
                // Against the opponent's 19 it jumps toward positive x with 26 when facing 0, and
                // toward negative x with 25 when facing 1.
                index = this.direction == 0 ? 26 : 25;
                break;
            default:
                break;
        }
        if (index != -1 && this.canChangeAction((byte) index)) {
            this.setAction((byte) index);
        }
    }

    /**
     * Airborne fighters choose from pickSpecial and grounded ones from pickAttack. A result of -1
     * means no suitable move and leaves the action unchanged.
     */
    public final void chooseAttack() {
        if (CHECK_10 != Checks.KEYS[10]) {
            return;
        }
        byte action = -1;
        if (this.posY < StageScene.horizonY) {
            action = this.pickSpecial();
        } else {
            action = this.pickAttack();
        }
        if (action != -1 && this.canChangeAction(action)) {
            this.setAction(action);
        }
    }

    /**
     * Air move for the AI. Type 4 always answers 12. Type 1 answers 24 while the opponent's dy is
     * above 0, otherwise 12 within two widths. Other types answer 12 within two widths. Returns -1
     * when nothing fits, and 0 when the check fails.
     */
    public final byte pickSpecial() {
        if (CHECK_13 != Checks.KEYS[13]) {
            return 0;
        }
        if (this.type == 4) {
            return 12;
        }
        if (this.type == 1) {
            if (this.opponent.dy > 0) {
                return 24;
            }
            if (this.getDistanceToOpponent() < 2 * this.width) {
                return 12;
            }
        } else if (this.getDistanceToOpponent() < 2 * this.width) {
            return 12;
        }
        return -1;
    }

    /**
     * Grounded move for the AI, tested in a fixed order: super 7, then melee 6 inside two widths,
     * then a rare jump for types other than 0, then a per-type special chosen by range. Each test
     * takes a fresh roll, so a later branch only comes into play after the earlier ones fail.
     */
    public final byte pickAttack() {
        if (CHECK_8 != Checks.KEYS[8]) {
            return 0;
        }
        int selectedAction = GameUtils.randomInt(0, 100);
        // Energy must equal MAX_ENERGY, the same level canChangeAction requires for 7; with 49
        // energy this branch is skipped.
        if (this.energy == MAX_ENERGY && this.opponent.posY < StageScene.horizonY && GameUtils.randomInt(0, 100) < 50) {
            return 7;
        }
        if (GameUtils.randomInt(0, 100) < 85 && this.getDistanceToOpponent() < 2 * this.width) {
            return 6;
        }
        // When the opponent is more than three widths away, the jump heads toward it: 25 toward
        // negative x when the opponent is to the left, 26 when it is to the right. Otherwise the
        // fighter jumps straight up with 3.
        if (this.type != 0 && GameUtils.randomInt(0, 100) < 5) {
            if (this.posX - this.opponent.posX > 3 * this.width) {
                return 25;
            }
            if (this.opponent.posX - this.posX > 3 * this.width) {
                return 26;
            }
            return 3;
        }
        switch (this.type) {
            case 0:
                // Type 0: inside three widths it uses 10 against a grounded opponent and 9 against
                // an airborne one; farther away it uses 8.
                if (this.getDistanceToOpponent() < 3 * this.width) {
                    if (this.opponent.posY == StageScene.horizonY) {
                        return 10;
                    }
                    return 9;
                }
                return 8;
            case 1:
                // inRange holds while the body stays more than two widths from both stage ends.
                // approaching holds when the opponent's dx is positive while facing 0, or negative
                // while facing 1. Both together with a roll below 85 choose 9; otherwise
                // selectedAction picks 8 below 80 and 18 from 80 up.
                boolean inRange = this.getLeftX() > (0 + 2 * this.width) && this.getRightX() < (StageScene.stageWidth - 2 * this.width);
                boolean approaching;
                if (this.direction == 0) {
                    approaching = this.opponent.dx > 0;
                } else {
                    approaching = this.opponent.dx < 0;
                }
                if (GameUtils.randomInt(0, 100) < 85 && inRange && approaching) {
                    return 9;
                }
                if (selectedAction < 80) {
                    return 8;
                }
                return 18;
            // Types 2 to 4 choose by the opponent's height and distance. For type 3 with width 30,
            // a grounded opponent 25 pixels away gets 10 and one 40 pixels away gets 9.
            case 2:
                if (this.opponent.posY < StageScene.horizonY) {
                    return 10;
                }
                if (this.getDistanceToOpponent() < 2 * this.width) {
                    return 8;
                }
                return 9;
            case 3:
                if (this.opponent.posY < StageScene.horizonY) {
                    return 8;
                }
                if (this.getDistanceToOpponent() < this.width) {
                    return 10;
                }
                return 9;
            case 4:
                if (GameUtils.randomInt(0, 100) < 30) {
                    return 10;
                }
                if (this.getDistanceToOpponent() < this.width) {
                    return 9;
                }
                return 8;
            default:
                return -1;
        }
    }

    /**
     * Adjusts the distance using thresholds in fractions of the screen width. Example on a
     * 240-wide screen: within 60 pixels, a roll below 20 jumps. Beyond 180 it walks forward with
     * 2, and between 121 and 180 it idles. Otherwise it steps back with 1 if both body edges are
     * at least 2 pixels inside the stage, and if not it jumps toward its facing side.
     */
    public final void chooseSpacing() {
        if (CHECK_12 != Checks.KEYS[12]) {
            return;
        }
        int action = -1;
        int selectedAction = GameUtils.randomInt(0, 100);
        if (this.getDistanceToOpponent() < (GameUtils.screenWidth / 4) && GameUtils.randomInt(0, 100) < 20) {
            // The close-range jump leaves a wall first when posX is within a quarter screen of
            // either stage end. Otherwise a roll below 70 jumps backward and any higher roll jumps
            // forward.
            if (this.posX < (0 + GameUtils.screenWidth / 4)) {
                action = 26;
            } else if (this.posX > (StageScene.stageWidth - GameUtils.screenWidth / 4)) {
                action = 25;
            } else if (selectedAction < 70) {
                action = this.direction == 0 ? 26 : 25;
            } else {
                action = this.direction == 1 ? 26 : 25;
            }
        } else if (this.getDistanceToOpponent() > (GameUtils.screenWidth * 3 / 4)) {
            action = 2;
        } else if (this.getDistanceToOpponent() > (GameUtils.screenWidth / 2)) {
            action = 0;
        } else if (this.getLeftX() >= 2 && this.getRightX() <= (StageScene.stageWidth - 2)) {
            action = 1;
        } else {
            action = this.direction == 1 ? 26 : 25;
        }
        if (action != -1 && this.canChangeAction((byte) action)) {
            this.setAction((byte) action);
        }
    }

    /**
     * Mostly idles (roll below 80), otherwise walks forward (below 90) or back. Only when the
     * change is accepted does it start attackTimer at GameUtils.randomInt(8, 15), so think leaves
     * the fighter alone for that many updates.
     */
    public final void chooseRecover() {
        if (CHECK_13 != Checks.KEYS[13]) {
            return;
        }
        int index = -1;
        int roll = GameUtils.randomInt(0, 100);
        if (roll < 80) {
            index = 0;
        } else if (roll < 90) {
            index = 2;
        } else {
            index = 1;
        }
        if (index != -1 && this.canChangeAction((byte) index)) {
            this.setAction((byte) index);
            this.attackTimer = GameUtils.randomInt(8, 15);
        }
    }

    /**
     * A roll below 30 jumps toward the facing side. Otherwise it walks forward with 2 and sets
     * attackTimer before asking canChangeAction, so the wait starts even when the walk is refused.
     */
    public final void chooseLunge() {
        if (CHECK_10 != Checks.KEYS[10]) {
            return;
        }
        int action = -1;
        if (GameUtils.randomInt(0, 100) < 30) {
            action = this.direction == 1 ? 26 : 25;
        } else {
            action = 2;
            this.attackTimer = GameUtils.randomInt(5, 10);
        }
        if (action != -1 && this.canChangeAction((byte) action)) {
            this.setAction((byte) action);
        }
    }

    /**
     * Draws nothing while currentAction is -1. Otherwise the shadow is drawn first, under the
     * animation's current sequence and frame.
     */
    public void render(Graphics g, int cameraX, int cameraY) {
        if (CHECK_12 != Checks.KEYS[12]) {
            return;
        }
        if (this.currentAction == -1) {
            return;
        }
        if (this.visible) {
            this.drawShadow(g);
            this.animation.drawFrame(g, this.direction, cameraX, cameraY, this.animation.sequenceIndex, this.animation.frameIndex);
        }
        // Debug boxes are drawn when GameUtils.debugBoxes is set, even for a hidden fighter.
        if (GameUtils.debugBoxes) {
            this.animation.drawBoxes(g, this.direction, cameraX, cameraY);
        }
    }

    /**
     * Draws the hit spark at body-centre height, at posX plus StageScene.instance.offsetX, then
     * advances it. Each render shows one spark frame, and the spark clears itself after its last
     * frame.
     */
    public void renderOverlay(Graphics g, Animation effectAnimation) {
        if (CHECK_8 != Checks.KEYS[8]) {
            return;
        }
        if (this.hitEffect != -1) {
            effectAnimation.drawFrame(g, this.direction, (this.posX + StageScene.instance.offsetX), this.posY - this.height / 2, this.hitEffect, this.hitEffectFrame);
            this.advanceHitEffect(effectAnimation);
        }
    }

    /**
     * Prunes dead sprites before drawing; this is the only place in this class that unlinks them
     * one by one. Until it runs, dead sprites stay linked and still count in getAttackFlag and in
     * the AI's effects != null tests.
     */
    public void renderProjectiles(Graphics g) {
        if (CHECK_8 != Checks.KEYS[8]) {
            return;
        }
        this.removeInactiveEffects();
        for (Sprite effect = this.effects; effect != null; effect = effect.next) {
            if (effect.alive) {
                effect.draw(g, this.animation, this.type);
            }
        }
    }

    /**
     * Draws an ellipse that shrinks as the fighter rises, scaled by posY / horizonY. Example with
     * horizonY 100, width 20 and frame width 16: standing (posY 100) gives a 22 by 10 ellipse at y
     * 95, and at posY 50 it is 14 by 5 at y 98. The x offset is mirrored by facing in the same way
     * as getHitbox.
     */
    private final void drawShadow(Graphics g) {
        if (CHECK_9 != Checks.KEYS[9]) {
            return;
        }
        byte[] frameDef = this.currentFrameData();
        int shadowOffset = this.direction == 1 ? frameDef[0] : -frameDef[0] - frameDef[2];
        int shadowX = (this.posX + StageScene.instance.offsetX) + (shadowOffset * this.posY) / StageScene.horizonY - 3;
        int shadowY = StageScene.horizonY - this.width / 4 * this.posY / StageScene.horizonY;
        int shadowW = frameDef[2] * this.posY / StageScene.horizonY + 6;
        int shadowH = this.width / 2 * this.posY / StageScene.horizonY;
        g.setColor(6248301);
        g.fillArc(shadowX, shadowY, shadowW, shadowH, 0, 360);
    }

    /**
     * One simulation tick, and later steps depend on this order. Transitions run first, then
     * frame-timed effects, then hits, which may set velocity through setAction. After those come
     * gravity and integration, bounds, stat clamps, animation stepping, projectile updates and
     * combo decay.
     */
    public final void update() {
        if (CHECK_11 != Checks.KEYS[11]) {
            return;
        }

        // A fighter at 0 health is sent into 27 unless it is already down in 15. setAction ignores
        // a repeated 27, and 27 becomes 15 on landing. Since updateActionState only leaves 15
        // while health is above 0, a defeated fighter is knocked away once and then stays in 15.
        if (this.health <= 0 && this.currentAction != 15) {
            this.setAction((byte) 27);
        }
        this.updateActionState();
        this.spawnActionEffects();
        this.resolveHits();
        // Gravity adds 450 per update until dy reaches jumpSpeed, which then caps the fall speed;
        // glides 28 and 29 skip it to stay level. Example: nine additions turn a -4000 jump into
        // 50, the first non-negative value, and updateActionState then switches 3 to 4.
        if (this.dy < this.jumpSpeed) {
            if (this.currentAction != 28 && this.currentAction != 29) {
                this.dy += 450;
            }
        } else {
            this.dy = this.jumpSpeed;
        }
        // Example: dx 1150 on posX 100 (fixedX 25600) gives fixedX 26750 and posX 104, and the
        // remainder of 126 carries into the next update.
        this.fixedX += this.dx;
        this.fixedY += this.dy;
        this.syncPosition();
        this.clampToBounds();
        if (this.health < 0) {
            this.health = 0;
        } else if (this.health > MAX_HEALTH) {
            this.health = MAX_HEALTH;
        }
        if (this.energy > MAX_ENERGY) {
            this.energy = MAX_ENERGY;
        }

        // Actions 0, 1, 2 and 5, and 30 for type 0, wrap their frames to loop. Every other action
        // advances. setAction clears animation.finished on each change, so isAnimationFinished
        // always refers to the current sequence.
        switch (this.currentAction) {
            case 0:
            case 1:
            case 2:
            case 5:
                this.animation.wrapFrame();
                break;
            case 30:
                if (this.type == 0) {
                    this.animation.wrapFrame();
                } else {
                    this.animation.advance();
                }
                break;
            default:
                this.animation.advance();
                break;
        }
        for (Sprite effect = this.effects; effect != null; effect = effect.next) {
            if (effect.alive) {
                effect.update(this.animation, this.type);
            }
        }

        // comboCount is kept while comboTimer runs and cleared once it reaches 0. Each new hit
        // resets comboTimer to 13, so hits within 13 updates of each other keep adding up.
        if (this.comboTimer > 0) {
            this.comboTimer--;
        } else {
            this.comboCount = 0;
        }
    }

    /**
     * Fires events tied to exact animation frames of the current action and type. These spawn
     * projectiles with their damage and guard damage, stop movement, and for type 0's action 10
     * hold and drain the opponent. Each test compares frameIndex or the frame code for equality,
     * so an event fires on every update in which that frame is current.
     */
    private final void spawnActionEffects() {
        if (CHECK_8 != Checks.KEYS[8]) {
            return;
        }
        switch (this.type) {
            case 0:
                switch (this.currentAction) {
                    case 7:
                        switch (this.animation.frameIndex) {
                            // Type 0's super 7 spawns a projectile on frame 21, one with damage 20
                            // and guard damage 20 on frame 31, and ones with 12 and 12 on frames
                            // 48, 53 and 58. Because damage equals guard damage, resolveHits does
                            // not let block 11 reduce these.
                            case 21:
                                this.spawnEffectAt((byte) 33, 0, 0);
                                break;
                            case 31:
                                this.spawnEffectAt((byte) 34, 20, 20);
                                break;
                            case 48:
                            case 53:
                            case 58:
                                this.spawnEffectAt((byte) 34, 12, 12);
                                break;
                        }
                        break;
                    case 8:
                        if (this.animation.frameIndex == 0) {
                            this.spawnEffectAt((byte) 33, 0, 0);
                        } else if (this.animation.frameIndex == 4) {
                            this.spawnEffectAt((byte) 34, 13, 4);
                        }
                        break;
                    case 10:
                        // Type 0's action 10 checks on frame 5 that the opponent is grounded, not
                        // in 7 and within three widths in front. If so, the opponent is pulled to
                        // one width ahead and put in 13; if not, this fighter drops back to 0.
                        // Frames 6 to 26 keep asking for 13, which setAction ignores while the
                        // opponent is still in it.
                        if (this.animation.frameIndex == 0) {
                            this.spawnEffect((byte) 33, this.posX, this.posY - 30, 0, 0);
                        } else if (this.animation.frameIndex == 5) {
                            if (this.opponent.currentAction != 7 && this.direction == 0 && this.posX - this.opponent.posX < 3 * this.width && this.opponent.posY >= StageScene.horizonY) {
                                this.opponent.setPosX(this.posX - this.width);
                                this.opponent.setAction((byte) 13);
                            } else if (this.opponent.currentAction != 7 && this.direction == 1 && this.opponent.posX - this.posX < 3 * this.width && this.opponent.posY >= StageScene.horizonY) {
                                this.opponent.setPosX(this.posX + this.width);
                                this.opponent.setAction((byte) 13);
                            } else {
                                this.setAction((byte) 0);
                            }
                        } else if (this.animation.frameIndex > 5 && this.animation.frameIndex < 27) {
                            this.opponent.setAction((byte) 13);
                        }
                        // On frames whose frame code is 80, each even frame moves one health point
                        // from the opponent to this fighter, with a spark every eighth frame. An
                        // opponent reaching 0 ends the hold at once, and the break skips the
                        // frame-27 release below.
                        if (this.getFrameCode() == 80 && this.animation.frameIndex % 2 == 0) {
                            if (this.animation.frameIndex % 8 == 0) {
                                this.opponent.setHitEffect((byte) 0);
                            }
                            this.health++;
                            this.opponent.health--;
                            if (this.opponent.health <= 0) {
                                this.setAction((byte) 0);
                                break;
                            }
                        }
                        // Frame 27 releases the held opponent with knockback 27.
                        if (this.animation.frameIndex == 27) {
                            this.opponent.setAction((byte) 27);
                        }
                        break;
                }
                break;
            case 1:
                switch (this.currentAction) {
                    case 7:
                        // Type 1 keys its super on frame code 29 rather than a frame index, so the
                        // projectile fires on every update whose frame has that code.
                        if (this.getFrameCode() == 29) {
                            this.spawnEffectAt((byte) 21, 17, 17);
                        }
                        break;
                    case 8:
                        if (this.animation.frameIndex == 0) {
                            this.spawnEffectAt((byte) 21, 10, 3);
                        }
                        break;
                    case 9:
                        if (this.animation.frameIndex == 0) {
                            this.spawnEffectAt((byte) 20, 8, 8);
                        }
                        break;
                    case 24:
                        if (this.animation.frameIndex == 0) {
                            this.spawnEffectAt((byte) 22, 10, 3);
                        }
                        break;
                }
                break;
            case 2:
                switch (this.currentAction) {
                    case 8:
                        if (this.animation.frameIndex == 22) {
                            // Type 2's action 8 starts with a forward dx from setAction, and frame
                            // 22 stops the slide.
                            this.dx = 0;
                        }
                        break;
                }
                break;
            case 3:
                switch (this.currentAction) {
                    case 8:
                        if (this.animation.frameIndex == 7) {
                            // Type 3's projectile appears in front of the fighter at frame 7. The
                            // 128-wide layout uses roughly half the offsets (24 and 23 instead of
                            // 48 and 47).
                            if (GameUtils.screenWidth == 128) {
                                this.spawnEffect((byte) 35, this.direction == 1 ? this.posX + 24 : this.posX - 24, this.posY - 23, 13, 4);
                            } else {
                                this.spawnEffect((byte) 35, this.direction == 1 ? this.posX + 48 : this.posX - 48, this.posY - 47, 13, 4);
                            }
                        }
                        break;
                }
                break;
            case 4:
                switch (this.currentAction) {
                    case 7:
                        switch (this.animation.frameIndex) {
                            // Type 4's action 7 follows a scripted path. Frame 2 launches it
                            // upward with no horizontal speed, frame 16 fires two projectiles,
                            // frame 28 dashes forward at three times walkSpeed with dy 0, and
                            // frame 35 stops it. update still applies gravity after each step,
                            // because 7 is not a glide.
                            case 2:
                                this.dx = 0;
                                this.dy = -this.jumpSpeed;
                                break;
                            case 16:
                                if (GameUtils.screenWidth == 128) {
                                    int x2 = this.direction == 1 ? this.posX + 5 : this.posX - 5;
                                    int x3 = this.direction == 1 ? this.posX + 2 : this.posX - 2;
                                    this.spawnEffect((byte) 37, x2, this.posY - 17, 10, 0);
                                    this.spawnEffect((byte) 37, x3, this.posY - 12, 10, 0);
                                } else {
                                    int x2 = this.direction == 1 ? this.posX + 10 : this.posX - 10;
                                    int x3 = this.direction == 1 ? this.posX + 4 : this.posX - 4;
                                    this.spawnEffect((byte) 37, x2, this.posY - 33, 10, 0);
                                    this.spawnEffect((byte) 37, x3, this.posY - 23, 10, 0);
                                }
                                break;
                            case 28:
                                this.dx = this.direction == 1 ? 3 * this.walkSpeed : -3 * this.walkSpeed;
                                this.dy = 0;
                                break;
                            case 35:
                                this.dx = 0;
                                this.dy = 0;
                                break;
                        }
                        break;
                    case 8:
                        // Type 4 fires two projectiles at frame 6 of action 8 and one at frame 6
                        // of action 10. The offsets are halved on 128-wide screens.
                        if (this.animation.frameIndex == 6) {
                            if (GameUtils.screenWidth == 128) {
                                int x = this.direction == 1 ? this.posX + 12 : this.posX - 12;
                                int x2 = this.direction == 1 ? this.posX + 5 : this.posX - 5;
                                this.spawnEffect((byte) 36, x, this.posY - 17, 7, 2);
                                this.spawnEffect((byte) 36, x2, this.posY - 10, 6, 2);
                            } else {
                                int x = this.direction == 1 ? this.posX + 24 : this.posX - 24;
                                int x2 = this.direction == 1 ? this.posX + 10 : this.posX - 10;
                                this.spawnEffect((byte) 36, x, this.posY - 33, 7, 2);
                                this.spawnEffect((byte) 36, x2, this.posY - 20, 6, 2);
                            }
                        }
                        break;
                    case 10:
                        if (this.animation.frameIndex == 6) {
                            if (GameUtils.screenWidth == 128) {
                                this.spawnEffect((byte) 38, this.direction == 1 ? this.posX + 12 : this.posX - 12, this.posY - 17, 7, 2);
                            } else {
                                this.spawnEffect((byte) 38, this.direction == 1 ? this.posX + 24 : this.posX - 24, this.posY - 33, 7, 2);
                            }
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Keeps the body box inside the visible window, whose world-space edges are -offsetX and
     * -offsetX + screenWidth, and puts a fighter below horizonY back on it. Only the edge the
     * fighter moves toward is checked. Example with offsetX -50 and screenWidth 240: a box from 45
     * to 65 moving left shifts right by 5, so its left edge sits at 50.
     */
    private final void clampToBounds() {
        if (CHECK_9 != Checks.KEYS[9]) {
            return;
        }
        short[] box = this.getHitbox();
        short left = box[0];
        int right = box[0] + box[2];
        if (this.posY > StageScene.horizonY) {
            this.setPosY(StageScene.horizonY);
        }
        if (this.dx <= 0 && left < -StageScene.instance.offsetX) {
            this.setPosX(-StageScene.instance.offsetX - left + this.posX);
        } else if (this.dx >= 0 && right > -StageScene.instance.offsetX + GameUtils.screenWidth) {
            this.setPosX(-StageScene.instance.offsetX + GameUtils.screenWidth - right + this.posX);
        }
    }

    /**
     * Applies at most one hit per update: a melee hit from the opponent's attack box first,
     * otherwise the first live opponent projectile that overlaps the body. Actions 15, 16 and 7
     * take no hits at all. After any hit, separate pushes the fighters apart.
     */
    private final void resolveHits() {
        if (CHECK_9 != Checks.KEYS[9]) {
            return;
        }
        if (this.currentAction == 15 || this.currentAction == 16 || this.currentAction == 7) {
            return;
        }
        short[] myBox = this.getHitbox();
        short[] oppBox = this.opponent.getFrameHitbox();
        // oppBox is the opponent's attack box from animation.boxes, and myBox is this fighter's
        // body box from animation.offsets. A box width of 0 means the opponent's frame has no
        // active hit.
        // The hit applies on every update the boxes overlap.
        if (oppBox[2] != 0 && Fighter.hitboxesOverlap(myBox, oppBox)) {
            // Unblocked hit: damage and energy gain come from the attacker's action and type.
            // Pairs not listed, such as type 1's action 8, deal no damage but still cause a hit
            // reaction and a spark.
            if (this.currentAction != 11) {
                switch (this.opponent.currentAction) {
                    case 6:
                    case 12:
                        // Uses the attacker's attackDamage from init, for example 10 for type 3.
                        this.health -= this.opponent.attackDamage;
                        this.energy += 5;
                        break;
                    case 7:
                        switch (this.opponent.type) {
                            case 2:
                                this.health -= 4;
                                this.energy++;
                                break;
                            case 3:
                                this.health -= 10;
                                this.energy++;
                                break;
                            case 4:
                                this.health -= 15;
                                this.energy++;
                                break;
                        }
                        break;
                    case 8:
                        switch (this.opponent.type) {
                            case 2:
                                this.health -= 2;
                                this.energy++;
                                break;
                        }
                        break;
                    case 9:
                        switch (this.opponent.type) {
                            case 0:
                                this.health -= 8;
                                this.energy += 4;
                                break;
                            case 2:
                                this.health -= 3;
                                this.energy++;
                                break;
                            case 3:
                                this.health -= 2;
                                this.energy++;
                                break;
                            case 4:
                                this.health -= 8;
                                this.energy += 2;
                                break;
                        }
                        break;
                    case 10:
                        switch (this.opponent.type) {
                            case 2:
                                this.health -= 5;
                                this.energy += 2;
                                break;
                            case 3:
                                this.health -= 15;
                                this.energy += 5;
                                break;
                        }
                        break;
                }
                // An airborne fighter is knocked away with 27. On the ground the reaction is 14
                // when the attacker is in the air, otherwise 13. Both also raise the opponent's
                // comboCount.
                if (this.posY < StageScene.horizonY) {
                    this.setAction((byte) 27);
                } else {
                    // setAction ignores a repeat. A fighter already in 13 or 14 therefore takes
                    // damage on each overlapping update, but it adds to the opponent's combo only
                    // when its reaction action changes.
                    if (this.opponent.posY < StageScene.horizonY) {
                        this.setAction((byte) 14);
                    } else {
                        this.setAction((byte) 13);
                    }
                }
                // The spark depends only on the attacker's type, except type 3's action 10, which
                // uses spark 5.
                switch (this.opponent.type) {
                    case 0:
                        this.setHitEffect((byte) 1);
                        break;
                    case 1:
                        this.setHitEffect((byte) 0);
                        break;
                    case 2:
                        this.setHitEffect((byte) 1);
                        break;
                    case 3:
                        if (this.opponent.currentAction == 10) {
                            this.setHitEffect((byte) 5);
                        } else {
                            this.setHitEffect((byte) 0);
                        }
                        break;
                    case 4:
                        this.setHitEffect((byte) 1);
                        break;
                }
            } else {
                // Blocked hit: the attacker's 6 and 12 deal no damage and only show a block spark.
                // Its specials deal reduced chip damage with no spark and no reaction, so the
                // blocker stays in 11.
                if (this.opponent.currentAction == 6 || this.opponent.currentAction == 12) {
                    switch (this.opponent.type) {
                        case 0:
                            this.setHitEffect((byte) 3);
                            break;
                        case 1:
                            this.setHitEffect((byte) 2);
                            break;
                        case 2:
                            this.setHitEffect((byte) 3);
                            break;
                        case 3:
                            this.setHitEffect((byte) 2);
                            break;
                        case 4:
                            this.setHitEffect((byte) 3);
                            break;
                    }
                } else {
                    switch (this.opponent.currentAction) {
                        case 7:
                            switch (this.opponent.type) {
                                case 2:
                                    this.health--;
                                    this.energy++;
                                    break;
                                case 3:
                                    this.health -= 2;
                                    this.energy++;
                                    break;
                                case 4:
                                    this.health -= 3;
                                    this.energy++;
                                    break;
                            }
                            break;
                        case 8:
                            switch (this.opponent.type) {
                                case 2:
                                    this.health--;
                                    this.energy++;
                                    break;
                            }
                            break;
                        case 9:
                            switch (this.opponent.type) {
                                case 0:
                                    this.health -= 2;
                                    this.energy += 4;
                                    break;
                                case 2:
                                    this.health--;
                                    this.energy++;
                                    break;
                                case 3:
                                    this.health--;
                                    this.energy++;
                                    break;
                                case 4:
                                    this.health -= 3;
                                    this.energy += 2;
                                    break;
                            }
                            break;
                        case 10:
                            switch (this.opponent.type) {
                                case 2:
                                    this.health--;
                                    this.energy += 2;
                                    break;
                                case 3:
                                    this.health -= 3;
                                    this.energy += 5;
                                    break;
                            }
                            break;
                    }
                }
            }
            // Runs for blocked and unblocked hits alike, and the return keeps projectiles from
            // also hitting in this update.
            this.separate();
            return;
        }
        // Projectiles are searched in list order, newest first. Each hit gives the target 5 energy
        // before damage is applied.
        if (this.opponent.effects != null) {
            for (Sprite effect = this.opponent.effects; effect != null; effect = effect.next) {
                if (effect.alive) {
                    short[] effectBox = effect.getHitBox(this.opponent.animation);
                    if (effectBox[2] != 0 && Fighter.hitboxesOverlap(this.getHitbox(), effectBox)) {
                        this.energy += 5;
                        // When damage equals guardDamage, action 11 gives no protection.
                        // Otherwise action 11 takes guardDamage and keeps its action, while any
                        // other action takes damage and a hit reaction.
                        if (effect.damage == effect.guardDamage) {
                            if (this.posY < StageScene.horizonY) {
                                this.setAction((byte) 27);
                            } else {
                                this.setAction((byte) 13);
                            }
                            this.health -= effect.damage;
                        } else if (this.currentAction == 11) {
                            this.health -= effect.guardDamage;
                        } else {
                            this.health -= effect.damage;
                            if (this.posY < StageScene.horizonY) {
                                this.setAction((byte) 27);
                            } else {
                                this.setAction((byte) 13);
                            }
                        }
                        // The spark depends on the projectile's state: 20 to 22 use 2 on block and
                        // 0 otherwise, and 34 uses 3 and 4. currentAction is read after the damage
                        // step, so a hit that forced 13 or 27 shows the unblocked spark.
                        switch (effect.state) {
                            case 20:
                            case 21:
                            case 22:
                                if (this.currentAction == 11) {
                                    this.setHitEffect((byte) 2);
                                } else {
                                    this.setHitEffect((byte) 0);
                                }
                                break;
                            case 34:
                                if (this.currentAction == 11) {
                                    this.setHitEffect((byte) 3);
                                } else {
                                    this.setHitEffect((byte) 4);
                                }
                                break;
                        }
                        effect.setState(this.opponent.type);
                        this.separate();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Pushes this fighter 4 pixels backward, toward negative x when facing 1. At a stage end it
     * moves only as far as the end allows and pushes the opponent the rest, so the gap still grows
     * by 4. Example facing 1: posX 10 with leftX 1 moves to 9, and the opponent moves 3 toward
     * positive x.
     */
    private final void separate() {
        if (CHECK_8 != Checks.KEYS[8]) {
            return;
        }
        if (this.direction == 1) {
            if (this.getLeftX() < 4) {
                int startX = this.posX;
                this.setPosX(0 + (this.posX - this.getLeftX()));
                this.opponent.setPosX(this.opponent.posX + 4 - (startX - this.posX));
            } else {
                this.setPosX(this.posX - 4);
            }
        } else if (this.getRightX() > StageScene.stageWidth - 4) {
            int startX = this.posX;
            this.setPosX(StageScene.stageWidth - (this.getRightX() - this.posX));
            this.opponent.setPosX(this.opponent.posX - (4 - (this.posX - startX)));
        } else {
            this.setPosX(this.posX + 4);
        }
    }

    /**
     * sequences maps a (sequence, frame) pair to a frame code. That code indexes offsets for the
     * body box and boxes for the attack box, and some actions key events directly on it (80, 29).
     */
    public int getFrameCode() {
        if (CHECK_12 != Checks.KEYS[12]) {
            return 0;
        }
        return this.animation.sequences[this.animation.sequenceIndex][this.animation.frameIndex];
    }

    public int getAnimFrame() {
        if (CHECK_11 != Checks.KEYS[11]) {
            return 0;
        }
        return this.animation.frameIndex;
    }

    /**
     * Body-box entry for the current frame: x offset, y offset, width and height relative to posX
     * and posY for a fighter facing 1.
     */
    public final byte[] currentFrameData() {
        if (CHECK_11 != Checks.KEYS[11]) {
            return null;
        }
        return this.animation.offsets[this.animation.sequences[this.animation.sequenceIndex][this.animation.frameIndex]];
    }

    /**
     * Attack-box entry for any (sequence, frame), in the same layout as currentFrameData.
     */
    public final byte[] getFrameData(byte sequence, byte frame) {
        if (CHECK_10 != Checks.KEYS[10]) {
            return null;
        }
        return this.animation.boxes[this.animation.sequences[sequence][frame]];
    }

    /**
     * Turns the body entry into world coordinates {x, y, width, height}, cast to short. Facing 0
     * mirrors x about posX: with posX 100, offset 5 and width 20, facing 1 spans 105 to 125 and
     * facing 0 spans 75 to 95.
     */
    public final short[] getHitbox() {
        if (CHECK_13 != Checks.KEYS[13]) {
            return null;
        }
        short[] box = new short[4];
        byte[] frame = this.currentFrameData();
        if (this.direction == 1) {
            box[0] = (short) (this.posX + frame[0]);
        } else {
            box[0] = (short) (this.posX - frame[0] - frame[2]);
        }
        box[1] = (short) (this.posY + frame[1]);
        box[2] = frame[2];
        box[3] = frame[3];
        return box;
    }

    /**
     * Reads animation.boxes instead of animation.offsets. A zero width means no active attack on
     * this frame.
     */
    public final short[] getFrameHitbox() {
        if (CHECK_9 != Checks.KEYS[9]) {
            return null;
        }
        short[] box = new short[4];
        byte[] frame = this.getFrameData(this.animation.sequenceIndex, this.animation.frameIndex);
        // Mirrored the same way as getHitbox, so attack and body boxes line up for either facing.
        if (this.direction == 1) {
            box[0] = (short) (this.posX + frame[0]);
        } else {
            box[0] = (short) (this.posX - frame[0] - frame[2]);
        }
        box[1] = (short) (this.posY + frame[1]);
        box[2] = frame[2];
        box[3] = frame[3];
        return box;
    }

    /**
     * The arithmetic shift rounds toward negative infinity, so fixedX -1 gives posX -1 rather than
     * 0.
     */
    private void syncPosition() {
        if (CHECK_10 != Checks.KEYS[10]) {
            return;
        }
        this.posX = this.fixedX >> 8;
        this.posY = this.fixedY >> 8;
    }

    /**
     * Sets per-type stats, full health and zero energy; a type outside 0 to 4 keeps whatever stats
     * it had. On 128-wide screens speeds and sizes are halved, so type 3's width 30 becomes 15 and
     * walkSpeed 950 becomes 475.
     */
    public final void init() {
        if (CHECK_8 != Checks.KEYS[8]) {
            return;
        }
        this.health = MAX_HEALTH;
        this.energy = 0;
        switch (this.type) {
            case 0:
                this.attackDamage = 4;
                this.walkSpeed = 1150;
                this.jumpSpeed = 4000;
                this.width = 20;
                this.height = 38;
                break;
            case 1:
                this.attackDamage = 8;
                this.walkSpeed = 1300;
                this.jumpSpeed = 4000;
                this.width = 20;
                this.height = 38;
                break;
            case 2:
                this.attackDamage = 6;
                this.walkSpeed = 950;
                this.jumpSpeed = 4000;
                this.width = 25;
                this.height = 38;
                break;
            case 3:
                this.attackDamage = 10;
                this.walkSpeed = 950;
                this.jumpSpeed = 4000;
                this.width = 30;
                this.height = 45;
                break;
            case 4:
                this.attackDamage = 7;
                this.walkSpeed = 950;
                this.jumpSpeed = 4000;
                this.width = 20;
                this.height = 50;
                break;
        }
        if (GameUtils.screenWidth == 128) {
            this.walkSpeed /= 2;
            this.jumpSpeed /= 2;
            this.width /= 2;
            this.height /= 2;
        }
    }

    public final void setOpponent(Fighter opponent) {
        if (CHECK_10 != Checks.KEYS[10]) {
            return;
        }
        this.opponent = opponent;
    }

    /**
     * The same left edge as getHitbox's box[0], without the short cast.
     */
    public final int getLeftX() {
        if (CHECK_12 != Checks.KEYS[12]) {
            return 0;
        }
        byte[] frame = this.currentFrameData();
        if (this.direction == 1) {
            return this.posX + frame[0];
        }
        return this.posX - frame[0] - frame[2];
    }

    /**
     * For facing 1 this is the left edge plus the width; for facing 0 it is the mirrored edge,
     * posX minus the offset.
     */
    public final int getRightX() {
        if (CHECK_12 != Checks.KEYS[12]) {
            return 0;
        }
        byte[] frame = this.currentFrameData();
        if (this.direction == 1) {
            return this.posX + frame[0] + frame[2];
        }
        return this.posX - frame[0];
    }

    public final int getOpponentLeftX() {
        if (CHECK_8 != Checks.KEYS[8]) {
            return 0;
        }
        return this.opponent.getLeftX();
    }

    public final int getOpponentRightX() {
        if (CHECK_12 != Checks.KEYS[12]) {
            return 0;
        }
        return this.opponent.getRightX();
    }

    /**
     * Measures between anchor points, not body edges; the AI's width-multiple ranges compare
     * against this value.
     */
    public final int getDistanceToOpponent() {
        if (CHECK_11 != Checks.KEYS[11]) {
            return 0;
        }
        return Math.abs(this.posX - this.opponent.posX);
    }

    /**
     * Returns 1 during the attacking actions 6 to 10, 12, 19 and 24, or whenever the effects list
     * is non-empty, including dead sprites that renderProjectiles has not yet pruned. An
     * opponent's block in 11 lasts as long as this stays 1.
     */
    public final byte getAttackFlag() {
        if (CHECK_10 != Checks.KEYS[10]) {
            return 0;
        }
        switch (this.currentAction) {
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 19:
            case 24:
                return 1;
            default:
                if (this.effects != null) {
                    return 1;
                }
                return 0;
        }
    }

    public final byte getOpponentAttackFlag() {
        if (CHECK_13 != Checks.KEYS[13]) {
            return 0;
        }
        return this.opponent.getAttackFlag();
    }

    /**
     * Clears projectiles and zeroes motion through setAction(0), then forces currentAction back to
     * -1. Render then draws nothing and canChangeAction refuses every change until a direct
     * setAction call. Each side returns to screenWidth / 6 from the world centre, facing the other
     * side; energy and combo state are left as they were.
     */
    public void reset() {
        if (CHECK_8 != Checks.KEYS[8]) {
            return;
        }
        this.clearEffects();
        this.setAction((byte) 0);
        this.currentAction = -1;
        this.health = MAX_HEALTH;
        this.dx = 0;
        this.dy = 0;
        if (this.side == SIDE_LEFT) {
            this.direction = 1;
            this.setPosition(StageScene.worldWidth / 2 - GameUtils.screenWidth / 6, StageScene.horizonY);
        } else if (this.side == SIDE_RIGHT) {
            this.direction = 0;
            this.setPosition(StageScene.worldWidth / 2 + GameUtils.screenWidth / 6, StageScene.horizonY);
        }
    }

    /**
     * Switches facing from 1 to 0, but only on the ground with the animation finished. A fighter
     * walking in 1 or 2 is put in 1.
     */
    public final void flipFacingRight() {
        if (CHECK_11 != Checks.KEYS[11]) {
            return;
        }
        if (this.direction == 1 && this.isAnimationFinished() && this.posY >= StageScene.horizonY) {
            this.direction = 0;
            if (this.currentAction == 2 || this.currentAction == 1) {
                this.setAction((byte) 1);
            }
        }
    }

    /**
     * Counterpart of flipFacingRight that switches from 0 to 1 under the same conditions.
     */
    public final void flipFacingLeft() {
        if (CHECK_8 != Checks.KEYS[8]) {
            return;
        }
        if (this.direction == 0 && this.isAnimationFinished() && this.posY >= StageScene.horizonY) {
            this.direction = 1;
            if (this.currentAction == 2 || this.currentAction == 1) {
                this.setAction((byte) 1);
            }
        }
    }

    /**
     * Sets both the pixel and the 8.8 positions, dropping any fractional part left in fixedX and
     * fixedY.
     */
    public final void setPosition(int x, int y) {
        if (CHECK_13 != Checks.KEYS[13]) {
            return;
        }
        this.posX = x;
        this.posY = y;
        this.fixedX = x << 8;
        this.fixedY = y << 8;
    }

    /**
     * Restarts the spark from frame 0 and replaces any spark still playing.
     */
    public final void setHitEffect(byte animation) {
        if (CHECK_8 != Checks.KEYS[8]) {
            return;
        }
        this.hitEffect = animation;
        this.hitEffectFrame = 0;
    }

    /**
     * Stops after the last frame has been shown. With a 4-frame sequence, frames 0 to 3 are drawn
     * and the next call sets hitEffect to -1.
     */
    private final void advanceHitEffect(Animation effectAnimation) {
        if (CHECK_9 != Checks.KEYS[9]) {
            return;
        }
        if (this.hitEffectFrame < effectAnimation.sequences[this.hitEffect].length - 1) {
            this.hitEffectFrame++;
        } else {
            this.hitEffect = -1;
        }
    }

    /**
     * Like setPosition for x only; the fraction held in fixedX is lost.
     */
    public final void setPosX(int x) {
        if (CHECK_11 != Checks.KEYS[11]) {
            return;
        }
        this.posX = x;
        this.fixedX = x << 8;
    }

    public final void setPosY(int y) {
        if (CHECK_9 != Checks.KEYS[9]) {
            return;
        }
        this.posY = y;
        this.fixedY = y << 8;
    }

    /**
     * Applies an action without checking whether it is allowed; callers use canChangeAction for
     * that. A repeat of the current action is ignored, the action is mapped to this type's
     * animation sequence, and velocity, energy and side effects are set per action before the
     * sequence starts. An action with no sequence for this type only prints a message with its
     * number.
     */
    public final void setAction(byte action) {
        if (CHECK_10 != Checks.KEYS[10]) {
            return;
        }
        if (this.currentAction == action) {
            return;
        }
        byte mappedAction = Animation.mapAction(this.type, action);
        if (mappedAction != -1) {
            // A jump or glide started by type 0 or 1 while already airborne sets extraJumpUsed
            // before the velocity is computed. That second jump therefore gets three quarters of
            // jumpSpeed: -3000 instead of -4000.
            if ((this.type == 1 || this.type == 0) && !this.extraJumpUsed && (this.currentAction == 3 || this.currentAction == 25 || this.currentAction == 26 || this.currentAction == 4) && (action == 3 || action == 25 || action == 26 || action == 28 || action == 29)) {
                this.extraJumpUsed = true;
            }
            switch (action) {
                case 0:
                    this.dx = 0;
                    this.dy = 0;
                    break;
                case 1:
                    // Action 1 moves against the facing direction and action 2 along it.
                    this.dx = this.direction == 1 ? -this.walkSpeed : this.walkSpeed;
                    this.dy = 0;
                    break;
                case 2:
                    this.dx = this.direction == 1 ? this.walkSpeed : -this.walkSpeed;
                    this.dy = 0;
                    break;
                case 3:
                    this.dy = this.extraJumpUsed ? -this.jumpSpeed * 3 / 4 : -this.jumpSpeed;
                    break;
                case 6:
                    this.dx = 0;
                    this.dy = 0;
                    // Melee 6 and aerial 12 each give the attacker 5 energy when they start,
                    // before any hit lands.
                    this.energy += 5;
                    break;
                case 7:
                    // Action 7 spends the whole gauge by setting energy to 1.
                    this.energy = 1;
                    switch (this.type) {
                        case 2:
                        case 3:
                            this.dx = this.direction == 1 ? this.walkSpeed : -this.walkSpeed;
                            this.dy = 0;
                            break;
                        default:
                            this.dx = 0;
                            this.dy = 0;
                            break;
                    }
                    break;
                case 8:
                    switch (this.type) {
                        case 2:
                            this.dx = this.direction == 1 ? this.walkSpeed : -this.walkSpeed;
                            this.dy = 0;
                            break;
                        default:
                            this.dx = 0;
                            this.dy = 0;
                            break;
                    }
                    // Specials 8, 9 and 10 cost 10 energy. From the ground, canChangeAction
                    // requires at least 10 first.
                    this.energy -= 10;
                    break;
                case 9:
                    switch (this.type) {
                        case 0:
                            this.dy = -this.jumpSpeed;
                            break;
                        case 1:
                            this.dx = this.direction == 1 ? -this.walkSpeed : this.walkSpeed;
                            this.dy = -this.jumpSpeed / 2;
                            break;
                        default:
                            this.dx = 0;
                            this.dy = 0;
                            break;
                    }
                    this.energy -= 10;
                    break;
                case 10:
                    switch (this.type) {
                        case 2:
                            this.dx = this.direction == 1 ? this.walkSpeed : -this.walkSpeed;
                            this.dy = 0;
                            break;
                        default:
                            this.dx = 0;
                            this.dy = 0;
                            break;
                    }
                    this.energy -= 10;
                    break;
                case 11:
                    this.dx = 0;
                    this.dy = 0;
                    break;
                case 12:
                    this.energy += 5;
                    this.attackUsed = true;
                    this.dy = 0;
                    // Type 4's action 12 fires two projectiles at once and gives back the 5 energy
                    // just gained.
                    if (this.type == 4) {
                        if (GameUtils.screenWidth == 128) {
                            int x2 = this.direction == 1 ? this.posX + 5 : this.posX - 5;
                            int x3 = this.direction == 1 ? this.posX + 2 : this.posX - 2;
                            this.spawnEffect((byte) 37, x2, this.posY - 17, 10, 0);
                            this.spawnEffect((byte) 37, x3, this.posY - 12, 10, 0);
                        } else {
                            int x2 = this.direction == 1 ? this.posX + 10 : this.posX - 10;
                            int x3 = this.direction == 1 ? this.posX + 4 : this.posX - 4;
                            this.spawnEffect((byte) 37, x2, this.posY - 33, 10, 0);
                            this.spawnEffect((byte) 37, x3, this.posY - 23, 10, 0);
                        }
                        this.energy -= 5;
                        break;
                    }
                    break;
                case 13:
                case 14:
                    this.dx = 0;
                    this.dy = 0;
                    // Hit reactions credit the attacker: the opponent's comboCount rises and its
                    // comboTimer restarts at 13.
                    this.opponent.comboCount++;
                    this.opponent.comboTimer = 13;
                    break;
                case 16:
                    this.dx = 0;
                    this.dy = 0;
                    break;
                case 17:
                    // Types 0 and 4 first step back by 16 or 9 updates' worth of walkSpeed, then
                    // walk forward; updateActionState stops dx at frame 16 or 9. For type 0 with
                    // walkSpeed 1150, the step back is 1150 * 16 >> 8 = 71 pixels.
                    switch (this.type) {
                        case 0: {
                            int x;
                            if (this.direction == 1) {
                                x = this.posX - (this.walkSpeed * 16 >> 8);
                            } else {
                                x = this.posX + (this.walkSpeed * 16 >> 8);
                            }
                            this.setPosX(x);
                            this.dx = this.direction == 1 ? this.walkSpeed : -this.walkSpeed;
                            this.dy = 0;
                            break;
                        }
                        case 1:
                            this.dx = 0;
                            this.dy = 0;
                            break;
                        case 4: {
                            int x;
                            if (this.direction == 1) {
                                x = this.posX - (this.walkSpeed * 9 >> 8);
                            } else {
                                x = this.posX + (this.walkSpeed * 9 >> 8);
                            }
                            this.setPosX(x);
                            this.dx = this.direction == 1 ? this.walkSpeed : -this.walkSpeed;
                            this.dy = 0;
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 18:
                    this.dx = 0;
                    this.dy = 0;
                    break;
                case 19:
                    this.energy -= 10;
                    // Places this fighter half a width past the opponent's body edge on the side
                    // it faces, without changing direction, and costs 10 energy.
                    if (this.direction == 1) {
                        this.setPosX(this.getOpponentRightX() + this.width / 2);
                    } else {
                        this.setPosX(this.getOpponentLeftX() - this.width / 2);
                    }
                    break;
                case 24:
                    this.energy -= 10;
                    this.attackUsed = true;
                    this.dy = 0;
                    break;
                // Jumps 25 and 26 use fixed signs, toward negative and positive x, whatever the
                // facing.
                case 25:
                    this.dx = -this.walkSpeed;
                    this.dy = this.extraJumpUsed ? -this.jumpSpeed * 3 / 4 : -this.jumpSpeed;
                    break;
                case 26:
                    this.dx = this.walkSpeed;
                    this.dy = this.extraJumpUsed ? -this.jumpSpeed * 3 / 4 : -this.jumpSpeed;
                    break;
                case 27:
                    // Knockback first turns the fighter to face the opponent, then launches it
                    // away with dx 1500 backward and dy -2000. Both are halved on 128-wide
                    // screens.
                    if (this.posX < this.opponent.posX) {
                        this.direction = 1;
                    } else {
                        this.direction = 0;
                    }
                    this.dx = this.direction == 1 ? -1500 : 1500;
                    this.dy = -2000;
                    if (GameUtils.screenWidth == 128) {
                        this.dx /= 2;
                        this.dy /= 2;
                    }
                    this.opponent.comboCount++;
                    this.opponent.comboTimer = 13;
                    break;
                case 28:
                    // Glides set a fixed height 65 pixels above horizonY and a level path at twice
                    // walkSpeed; update skips gravity for them.
                    this.direction = 0;
                    this.dx = -2 * this.walkSpeed;
                    this.dy = 0;
                    this.setPosY(StageScene.horizonY - 65);
                    break;
                case 29:
                    this.direction = 1;
                    this.dx = 2 * this.walkSpeed;
                    this.dy = 0;
                    this.setPosY(StageScene.horizonY - 65);
                    break;
                case 30:
                    this.dx = 0;
                    this.dy = 0;
                    if (this.type == 0) {
                        this.spawnEffectAt((byte) 31, 0, 0);
                    }
                    break;
                case 32:
                    this.dx = 0;
                    this.dy = 0;
                    break;
            }
            // currentAction is set before the sequence so later calls compare against the new
            // action, and finished is cleared so the next isAnimationFinished refers to this
            // sequence.
            this.currentAction = action;
            this.animation.setSequence(mappedAction);
            this.animation.finished = false;
        } else {
            System.out.println("该人物无动作" + action);
        }
    }

    /**
     * Decides whether a proposed action may interrupt the current one. From 0, 1 or 2, moves,
     * jumps, melee and block are free and specials depend on energy. The air states allow a few
     * extra moves, and 11 allows anything. Every other current action, including -1, attacks and
     * hit reactions, refuses all changes.
     */
    public final boolean canChangeAction(byte action) {
        if (CHECK_10 != Checks.KEYS[10]) {
            return false;
        }
        if (this.currentAction == action) {
            return false;
        }
        byte mappedAction = Animation.mapAction(this.type, action);
        if (mappedAction == -1) {
            System.out.println("该人物无动作" + action);
            return false;
        }
        switch (this.currentAction) {
            case 0:
            case 1:
            case 2:
                switch (action) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 6:
                    case 11:
                    case 25:
                    case 26:
                    case 30:
                        return true;
                    case 7:
                        // Example: with energy 30, action 8 is allowed and 7 is not; at 50 both
                        // are.
                        if (this.energy >= MAX_ENERGY) {
                            return true;
                        }
                        return false;
                    case 8:
                    case 9:
                    case 10:
                    case 18:
                        if (this.energy >= 10) {
                            return true;
                        }
                        return false;
                    default:
                        return false;
                }
            case 3:
            case 4:
            case 5:
            case 25:
            case 26:
            case 28:
            case 29:
                // posY grows downward, so the air options are refused within 30 pixels of the
                // ground.
                if (this.posY > StageScene.horizonY - 30) {
                    return false;
                }
                // Allows one aerial attack per time in the air: 12 and 24 set attackUsed, and
                // landing clears it.
                if (!this.attackUsed && action == 12) {
                    return true;
                }
                if (this.type == 1) {
                    if (!this.attackUsed && action == 24 && this.energy >= 10) {
                        return true;
                    }
                    // Type 1 may jump once more in the air, while type 0 instead gets one glide.
                    if (!this.extraJumpUsed && (action == 3 || action == 25 || action == 26)) {
                        return true;
                    }
                }
                if (this.type == 0&&!this.extraJumpUsed&&(action==28||action==29))
                {
                    return true;
                }
                return false;
            case 11:
                return true;
            default:
                return false;
        }
    }

    /**
     * Moves each timed or physical action on to its follow-up. These transitions call setAction
     * directly and so bypass canChangeAction.
     */
    public final void updateActionState() {
        if (CHECK_9 != Checks.KEYS[9]) {
            return;
        }
        switch (this.currentAction) {
            case 3:
            case 25:
            case 26:
                // A rising jump becomes the fall 4 once dy turns non-negative.
                if (this.dy >= 0) {
                    this.setAction((byte) 4);
                }
                break;
            case 4:
                if (this.posY >= StageScene.horizonY) {
                    this.setAction((byte) 0);
                    // Landing clears these per-jump flags; a knockdown landing in 27 below does too.
                    this.extraJumpUsed = false;
                    this.attackUsed = false;
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
            case 14:
            case 16:
            case 19:
                // Attacks, hit reactions, getting up and 19 end only when the animation is
                // finished and the fighter is on the ground.
                if (this.isAnimationFinished() && this.posY >= StageScene.horizonY) {
                    this.setAction((byte) 0);
                }
                break;
            case 11:
                // The block holds only while the opponent's attack flag is 1, so it ends on the
                // first update after the attack and its linked projectiles are gone.
                if (this.opponent.getAttackFlag() != 1) {
                    this.setAction((byte) 0);
                }
                break;
            case 12:
            case 24:
                if (this.isAnimationFinished()) {
                    this.setAction((byte) 4);
                }
                break;
            // A downed fighter stops sliding when the fall animation ends, and gets up with 16
            // only while health is above 0.
            case 15:
                if (this.isAnimationFinished()) {
                    this.dx = 0;
                    if (this.health > 0) {
                        this.setAction((byte) 16);
                    }
                }
                break;
            case 17:
                if (this.type == 0 && this.animation.frameIndex == 16) {
                    this.dx = 0;
                } else if (this.type == 4 && this.animation.frameIndex == 9) {
                    this.dx = 0;
                }
                if (this.isAnimationFinished()) {
                    this.setAction((byte) 0);
                }
                break;
            case 18:
                // Action 18 always chains into 19, which moves the fighter beside the opponent.
                if (this.isAnimationFinished()) {
                    this.setAction((byte) 19);
                }
                break;
            case 27:
                if (this.posY >= StageScene.horizonY) {
                    this.setAction((byte) 15);
                    this.extraJumpUsed = false;
                    this.attackUsed = false;
                }
                break;
            case 28:
                case 29:
                if(this.isAnimationFinished())
                {
                    this.setAction((byte) 4);
                }
                break;
        }
    }

    public final boolean isAnimationFinished() {
        if (CHECK_8 != Checks.KEYS[8]) {
            return false;
        }
        return this.animation.finished;
    }

    /**
     * Pushes a new projectile onto the head of the list, with an offset chosen by effect id and
     * mirrored by facing. Id 31 ignores x and y and sits one width before posX, two pixels above
     * horizonY. An id without a case gets no offset.
     */
    public final void spawnEffect(byte effect, int x, int y, int damage, int guardDamage) {
        if (CHECK_11 != Checks.KEYS[11]) {
            return;
        }
        int xOffset = 0;
        int yOffset = 0;
        switch (effect) {
            case 20:
                xOffset = 0;
                yOffset = 0;
                break;
            case 21:
            case 34:
            case 35:
            case 36:
            case 38:
                xOffset = this.direction == 1 ? 10 : -10;
                yOffset = 0;
                break;
            case 22:
            case 37:
                xOffset = this.direction == 1 ? 10 : -10;
                yOffset = 10;
                break;
            case 31:
                xOffset = 0;
                yOffset = 0;
                x = this.posX - this.width;
                y = StageScene.horizonY - 2;
                break;
            case 33:
                xOffset = 0;
                yOffset = 0;
                break;
        }
        Sprite sprite = new Sprite(this.direction, Animation.mapAction(this.type, effect), effect, x, y, xOffset, yOffset, damage, guardDamage);
        sprite.next = this.effects;
        this.effects = sprite;
    }

    /**
     * Spawns at the fighter's anchor x and at body-centre height.
     */
    public final void spawnEffectAt(byte effect, int damage, int guardDamage) {
        if (CHECK_9 != Checks.KEYS[9]) {
            return;
        }
        this.spawnEffect(effect, this.posX, this.posY - this.height / 2, damage, guardDamage);
    }

    /**
     * Empties the list and breaks every link between the sprites.
     */
    public final void clearEffects() {
        if (CHECK_8 != Checks.KEYS[8]) {
            return;
        }
        Sprite effect = this.effects;
        Sprite next = this.effects;
        this.effects = null;
        while (effect != null) {
            next = effect.next;
            effect.next = null;
            effect = next;
        }
    }

    /**
     * Unlinks dead sprites. A dead head is replaced by its successor; a dead node further on is
     * skipped by relinking the last live node, held in next, to the node after it.
     */
    public final void removeInactiveEffects() {
        if (CHECK_8 != Checks.KEYS[8]) {
            return;
        }
        Sprite effect = this.effects;
        Sprite next = effect;
        while (effect != null) {
            if (!effect.alive) {
                if (effect == this.effects) {
                    this.effects = effect.next;
                    effect.next = null;
                    effect = this.effects;
                } else {
                    effect = effect.next;
                    next.next.next = null;
                    next.next = effect;
                }
            } else {
                next = effect;
                effect = effect.next;
            }
        }
    }

    /**
     * Tests {x, y, width, height} boxes on both axes with inclusive edges, so boxes that only
     * touch count as overlapping: A at x 0 with width 10 and B at x 10 with width 5 overlap
     * horizontally.
     */
    public static final boolean hitboxesOverlap(short[] hitboxA, short[] hitboxB) {
        if (CHECK_8 != Checks.KEYS[8]) {
            return false;
        }
        if (hitboxB[1] + hitboxB[3] >= hitboxA[1] && hitboxB[1] <= hitboxA[1] + hitboxA[3] && (hitboxB[0] + hitboxB[2] >= hitboxA[0] && hitboxB[0] <= hitboxA[0] + hitboxA[2])) {
            return true;
        }
        return false;
    }
}
