import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator, headless in the test JVM, and plays it through the
 * phone's keys. The game's classes live in the emulator's MIDlet class loader, so they are reached
 * by name. What the player sees is read from the back buffer between two frames.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    public static final int SEVEN = 55, NINE = 57;
    public static final int WIDTH = 176, HEIGHT = 220;
    /** BattleScreen.state values. */
    public static final int READY = 0, FIGHT = 1, KO = 2, TIME_UP = 3, ROUND_START = 4, SKILL_MENU = 6;

    public static MIDlet midlet;
    public static Object canvas;
    /** The main menu item this helper has moved to. */
    private static int menuIndex;

    private Phone() {
    }

    /** Starts the MIDlet and waits for its intro. */
    public static void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "relaxed", "--classpath",
            new File("target/classes").toURI().toString(), "MainMIDlet"});
        await("the canvas", () -> (midlet = MIDletBridge.getCurrentMIDlet()) != null
            && (canvas = Display.getDisplay(midlet).getCurrent()) != null, 5000);
        awaitScreen("playIntro", 15000);
    }

    /** Starts the MIDlet and skips its intro to the main menu. */
    public static void startAtMenu() {
        start();
        press(BACK);
        awaitScreen("run", 5000);
        menuIndex = 0;
    }

    /** Opens a main menu item, stepping down to it and wrapping as the menu does. */
    public static void openMenuItem(int index) {
        while (menuIndex != index) {
            press(DOWN);
            menuIndex = (menuIndex + 1) % 5;
        }
        press(FIRE);
    }

    public static void keyPressed(int code) {
        call("keyPressed", code);
    }

    public static void keyReleased(int code) {
        call("keyReleased", code);
    }

    /**
     * Straight into the canvas, as the device does; a method handle, since the MIDlet's class
     * loader cannot load the classes that reflection would generate.
     */
    private static void call(String method, int code) {
        try {
            MethodHandles.publicLookup().findVirtual(canvas.getClass(), method,
                MethodType.methodType(void.class, int.class)).invoke(canvas, code);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** Holds a key for a few frames, then lets go and waits a few more. */
    public static void press(int code) {
        hold(code, 180);
        sleep(180);
    }

    public static void hold(int code, long millis) {
        keyPressed(code);
        sleep(millis);
        keyReleased(code);
    }

    /** The screen loop the game thread is in: run is the main menu, none once it has ended. */
    public static String screen() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : entry.getValue()) {
                String name = frame.getMethodName();
                boolean loop = name.startsWith("run") || name.equals("playIntro");
                if (loop && frame.getClassName().equals("GameCanvas")) {
                    return name;
                }
            }
        }
        return "none";
    }

    public static void awaitScreen(String name, long millis) {
        await("screen " + name + " (is " + screen() + ")", () -> screen().equals(name), millis);
    }

    public static int battleState() {
        return ((Number) get("BattleScreen", "state")).intValue();
    }

    public static void awaitState(int state, long millis) {
        await("battle state " + state, () -> battleState() == state, millis);
    }

    /**
     * Picks the highlighted fighter from the main menu and waits for the fight. timeLimit stands
     * in for the options' time row, so that a test can start on a near-end clock.
     */
    public static void startFight(int timeLimit) {
        set(canvas, "timeLimit", (byte) timeLimit);
        openMenuItem(0);
        awaitScreen("runSelectMid", 10000);
        press(FIRE);
        awaitFight();
    }

    /**
     * Waits for a round to start and through its intros; the skill list before the first round
     * leaves on any key.
     */
    public static void awaitFight() {
        awaitScreen("runBattle", 15000);
        awaitState(READY, 20000);
        await("the fight", () -> {
            if (battleState() == SKILL_MENU) {
                press(FIRE);
            }
            return battleState() == FIGHT;
        }, 20000);
    }

    /** Pause menu, 回主菜单: the match is lost and the main menu comes back. */
    public static void forfeit() {
        press(BACK);
        awaitScreen("runPauseMenu", 5000);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        awaitScreen("run", 15000);
    }

    /** '7' held alone for more than four frames, then '9' alone. */
    public static void secretCombo() {
        keyPressed(SEVEN);
        sleep(400);
        keyReleased(SEVEN);
        keyPressed(NINE);
        sleep(150);
        keyReleased(NINE);
    }

    /** The secret combo leaves the opponent at 1 health, then one hit knocks it out. */
    public static void knockOutOpponent() {
        secretCombo();
        await("the opponent at 1 health", () -> opponentHealthBar(frame()) == 1, 3000);
        hitOpponent();
    }

    /** Walks toward the opponent and attacks until its health bar is shorter than before. */
    public static void hitOpponent() {
        int before = opponentHealthBar(frame());
        await("a hit on the opponent", () -> {
            hold(RIGHT, 150);
            press(FIRE);
            return battleState() != FIGHT || opponentHealthBar(frame()) < before;
        }, 30000);
    }

    /** One whole frame of the back buffer, read while the game thread sleeps between frames. */
    public static int[] frame() {
        int[] pixels = new int[WIDTH * HEIGHT];
        Image image = (Image) get(canvas, "backBuffer");
        for (int tries = 0; tries < 1000; tries++) {
            if (betweenFrames()) {
                image.getRGB(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
                if (betweenFrames()) {
                    return pixels;
                }
            }
            sleep(5);
        }
        throw new AssertionError("the game thread never paused between frames");
    }

    private static boolean betweenFrames() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            // Thread.sleep (over a native sleep0 in newer JDKs) called by syncFrame
            for (int i = 0; i + 1 < stack.length && stack[i].getMethodName().startsWith("sleep"); i++) {
                if (stack[i + 1].getMethodName().equals("syncFrame")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int pixel(int[] frame, int x, int y) {
        return frame[y * WIDTH + x] & 0xFFFFFF;
    }

    /** Pixels of one colour in a row, from x0 up to x1. */
    public static int count(int[] frame, int color, int y, int x0, int x1) {
        int n = 0;
        for (int x = x0; x < x1; x++) {
            if (pixel(frame, x, y) == color) {
                n++;
            }
        }
        return n;
    }

    /** Length of the opponent's red health line: 1 px at health 1, 68 px at full health. */
    public static int opponentHealthBar(int[] frame) {
        return count(frame, 0xFF0000, 31, WIDTH / 2, WIDTH);
    }

    /** The widest run of shadow colour on the ground, between x0 and x1. */
    public static int shadowWidth(int[] frame, int x0, int x1) {
        int widest = 0;
        for (int y = 150; y < 190; y++) {
            widest = Math.max(widest, count(frame, 0x5F576D, y, x0, x1));
        }
        return widest;
    }

    /** The round marks below the health bars, the player's at the left edge. */
    public static boolean playerMark(int[] frame) {
        return pixel(frame, 0, 40) == 0xFFFFFF;
    }

    public static boolean opponentMark(int[] frame) {
        return pixel(frame, WIDTH - 15, 40) == 0xFFFFFF;
    }

    public static Object get(String className, String field) {
        return get(gameClass(className), null, field);
    }

    public static Object get(Object object, String field) {
        return get(object.getClass(), object, field);
    }

    public static void set(Object object, String field, Object value) {
        try {
            field(object.getClass(), field).set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Class<?> type, Object object, String field) {
        try {
            return field(type, field).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> gameClass(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void await(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
