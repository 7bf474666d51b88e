import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once a test JVM in MicroEmulator's headless host, presses its keys and reads
 * its screen. Each test class runs in a JVM of its own (see the pom), so each starts afresh.
 */
public final class Host {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static synchronized void start() {
        // Together with synchronized, this check starts the MIDlet only once, however often start
        // is called.
        if (MP.main == null) {
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--propertiesjad",
                    "target/classes/META-INF/MANIFEST.MF", "--appclassloader", "system", "MP"});
            // Ready once the first dialog, the sound question, is up.
            waitFor(() -> MP.main != null && inMethod("showDialog"), 20000);
        }
    }

    /** Starts the MIDlet and answers the sound question with no, reaching the main menu. */
    public static void toMenu() {
        start();
        press(RIGHT);
        press(FIRE);
        waitForMenu();
    }

    /** In the main menu, moves to the item of an action and picks it. */
    public static void select(int action) {
        // The action must be in the menu, or this loops forever.
        while (MainMenu.itemActions[MainMenu.selectedIndex] != action) {
            press(DOWN);
        }
        press(FIRE);
    }

    public static void waitForMenu() {
        // showHighScores also runs under runMainMenu, so it is excluded.
        waitFor(() -> inMethod("runMainMenu") && inMethod("end") && !inMethod("showHighScores"), 20000);
    }

    public static void press(int keyCode) {
        MP.main.keyPressed(keyCode);
        // The pauses let the game loop see the key go down and then up.
        sleep(150);
        MP.main.keyReleased(keyCode);
        sleep(150);
    }

    public static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; the MIDlet is at " + where());
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The MIDlet's own thread, the one that runs GameScreen. */
    public static StackTraceElement[] stack() {
        // The game thread is found by its GameScreen.run frame; once that thread ends, the array
        // is empty.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().equals("GameScreen") && frame.getMethodName().equals("run")) {
                    return e.getValue();
                }
            }
        }
        return new StackTraceElement[0];
    }

    public static boolean inMethod(String name) {
        for (StackTraceElement frame : stack()) {
            if (frame.getMethodName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static String where() {
        StringBuilder text = new StringBuilder();
        for (StackTraceElement frame : stack()) {
            text.append(frame.getClassName()).append('.').append(frame.getMethodName()).append(' ');
        }
        return text.toString();
    }

    /** The screen's pixels in a rectangle, as 0xRRGGBB. */
    public static int[] pixels(int x, int y, int width, int height) {
        try {
            // Reads MicroEmulator's private screen buffer by reflection.
            Field field = GameCanvas.class.getDeclaredField("offscreenBuffer");
            field.setAccessible(true);
            int[] rgb = new int[width * height];
            ((Image) field.get(MP.main)).getRGB(rgb, 0, width, x, y, width, height);
            for (int i = 0; i < rgb.length; i++) {
                // Drops the alpha so pixels compare with 0xRRGGBB constants.
                rgb[i] &= 0xFFFFFF;
            }
            return rgb;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static int count(int[] pixels, int color) {
        int n = 0;
        for (int p : pixels) {
            if (p == color) {
                n++;
            }
        }
        return n;
    }
}
