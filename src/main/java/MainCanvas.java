/*
 * Full-screen 240×320 canvas that turns key presses into a bit mask in the GameCanvas key-state
 * layout, plus separate flags for the soft, middle and star keys, and tracks whether it is hidden.
 * It also offers small helpers for polling keys, sleeping, loading images and drawing bounded
 * random numbers. keyPressed and keyReleased write the state that getKeyStates and waitForKeys
 * read.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class MainCanvas extends GameCanvas {

    public boolean hidden = false;
    public int visibilityCount;
    public Graphics graphics;
    public Random random;
    public boolean softLeftHeld;
    public boolean softRightHeld;
    public boolean middleHeld;
    public boolean starHeld;
    public boolean leftHeld;
    public boolean rightHeld;
    /**
     * Uses the GameCanvas bits: 2 up, 4 left, 32 right, 64 down, 256 fire; 8192 and 16384 are
     * added for the two soft keys.
     */
    public int keyMask = 0;
    public int softLeftCode = -6;
    public int softRightCode = -7;
    public int middleCode = -8;
    public int starCode = 42;
    public int leftCode = -3;
    public int rightCode = -4;
    public int upCode = -1;
    public int downCode = -2;
    public int fireCode = -5;

    public MainCanvas() {
        super(false);
        this.random = new Random(System.currentTimeMillis());
    }

    /**
     * Switches to full screen, waits half a second, then takes the Graphics and clips it to the
     * fixed 240×320 area.
     */
    public final void initGraphics() {
        this.setFullScreenMode(true);

        try {
            Thread.sleep(500L);
        } catch (Throwable e) {
        }

        this.graphics = this.getGraphics();
        this.repaint();
        this.graphics.setClip(0, 0, 240, 320);
        this.repaint();
        this.visibilityCount = 0;
    }

    /**
     * Returns the mask built in keyPressed instead of the platform's polled state.
     */
    public int getKeyStates() {
        return this.keyMask;
    }

    /**
     * Each press replaces every flag, so only the latest key's flag stays set, while mask bits
     * accumulate until a release.
     */
    public void keyPressed(int keyCode) {
        this.softLeftHeld = keyCode == this.softLeftCode;
        this.softRightHeld = keyCode == this.softRightCode;
        this.middleHeld = keyCode == this.middleCode;
        this.starHeld = keyCode == this.starCode;
        this.leftHeld = this.softLeftHeld;
        this.rightHeld = this.softRightHeld;

        try {
            if (keyCode == this.leftCode) {
                this.keyMask |= 4;
            }

            if (keyCode == this.rightCode) {
                this.keyMask |= 32;
            }

            if (keyCode == this.upCode) {
                this.keyMask |= 2;
            }

            if (keyCode == this.downCode) {
                this.keyMask |= 64;
            }

            if (keyCode == this.fireCode) {
                this.keyMask |= 256;
            }
        } catch (Exception e) {
        }

        // Digit keys 4, 6, 2, 8 and 5, by character code, set the same bits as the direction and
        // fire codes.
        if (keyCode == 52) {
            this.keyMask |= 4;
        }

        if (keyCode == 54) {
            this.keyMask |= 32;
        }

        if (keyCode == 50) {
            this.keyMask |= 2;
        }

        if (keyCode == 56) {
            this.keyMask |= 64;
        }

        if (keyCode == 53) {
            this.keyMask |= 256;
        }

        if (this.leftHeld) {
            this.keyMask |= 8192;
        }

        if (this.rightHeld) {
            this.keyMask |= 16384;
        }

    }

    /**
     * Releasing any key clears all flags and the whole mask, even while other keys are still held.
     */
    public void keyReleased(int keyCode) {
        this.softLeftHeld = false;
        this.softRightHeld = false;
        this.middleHeld = false;
        this.starHeld = false;
        this.leftHeld = false;
        this.rightHeld = false;
        this.keyMask = 0;
    }

    public int getWidth() {
        return 240;
    }

    public int getHeight() {
        return 320;
    }

    /**
     * Visibility count goes down on show and up on hide.
     */
    public void showNotify() {
        this.hidden = false;
        this.visibilityCount--;
    }

    public void hideNotify() {
        this.hidden = true;
        ++this.visibilityCount;
    }

    /**
     * Polls every 10 ms; the soft, middle and star keys count as pressed. True waits for any
     * press, false waits until nothing is held.
     */
    public final void waitForKeys(boolean untilPressed) {
        boolean done;

        do {
            int keys = this.getKeyStates();
            if (this.softLeftHeld || this.softRightHeld || this.middleHeld || this.starHeld) {
                keys = 1;
            }

            try {
                Thread.sleep(10L);
            } catch (Throwable e) {
            }

            done = untilPressed && keys != 0 || !untilPressed && keys == 0;
        } while(!done);

    }

    public static void pauseBriefly() {
        try {
            Thread.sleep(10L);
        } catch (Throwable e) {
        }

    }

    /**
     * A failed load yields a 1×1 image instead of throwing.
     */
    public static Image loadImage(String path) {
        Image image;
        try {
            image = Image.createImage(path);
        } catch (Throwable e) {
            image = Image.createImage(1, 1);
        }

        System.gc();
        return image;
    }

    /**
     * nextInt() % bound lies strictly between -bound and bound; taking the magnitude gives
     * 0..|bound|-1, and a bound of 0 gives 0.
     */
    public final int nextRandom(int bound) {
        int value = bound != 0 ? this.random.nextInt() % bound : 0;
        return value < 0 ? -value : value;
    }
}
