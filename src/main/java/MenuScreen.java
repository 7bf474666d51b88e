/*
 * Shows the level-select screen: a portrait per level, arrows, stars, the level name and a Menu
 * strip, with left and right keys sliding between portraits over 10 frames. The constructor loads
 * all images into static fields from MP.main's screen, runMenu loops on a FrameTimer until the
 * player confirms or backs out, and drawMenu paints each frame from the static state. release
 * drops every reference, so runMenu cannot run again until a new MenuScreen is constructed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

    public static GameScreen screen;
    public static Graphics screenGraphics;

    public static Image menuBackground;
    public static Image arrowImage;
    public static Image bevelImage;
    public static Image logoImage;
    public static Image starImage;
    public static Image[] characterImages;

    public static int starWidth;
    public static int arrowHalfWidth;

    public static FrameTimer ticker;
    public static Menu menu;

    /**
     * 0 when idle, otherwise the sign of the slide in progress.
     */
    public static int slideDirection;
    /**
     * Counts down from 10; the slide ends when it falls below 1.
     */
    public static int slideFrames;
    public static int selectedIndex;
    /**
     * Index the current slide moves to; becomes selectedIndex when the slide ends.
     */
    public static int pendingIndex;
    public static int maxIndex = 7;

    public MenuScreen() {
        screen = MP.main;
        screenGraphics = screen.graphics;
        // last selectable entry is the first unused slot, or 6 when all are used
        maxIndex = 6;
        // If slots 0 and 1 are used and slot 2 is not, maxIndex is 2, so levels 0 to 2 can be
        // chosen.
        for (int i = 0; i < 7; i++) {
            if (!GameScreen.slotUsed[i]) { maxIndex = i; break; }
        }
        menuBackground = MainCanvas.loadImage("/menubg.png");
        // The logo is optional: on failure it stays null and drawMenu skips it, whereas the other
        // images fall back to 1×1 images.
        try { logoImage = Image.createImage("/ch_logo.png"); } catch (Exception ex) { logoImage = null; }
        bevelImage = MainCanvas.loadImage("/ch_bevel.png");
        arrowImage = MainCanvas.loadImage("/ch_arrow.png");
        // The arrow image is split in half: the left half is drawn for side 0, the right half for
        // side 1.
        arrowHalfWidth = arrowImage.getWidth() / 2;

        characterImages = new Image[7];
        for (int i = 0; i < 7; i++) {
            characterImages[i] = MainCanvas.loadImage("/ch" + i + ".png");
        }

        starImage = MainCanvas.loadImage("/star.png");
        starWidth = starImage.getWidth();

        menu = new Menu(
                GameScreen.smallFontImage,
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!\"()/:;@_-АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ^",
                GameScreen.smallGlyphWidths, GameScreen.smallGlyphOffsets,
                GameScreen.smallLineHeight, 3, 182, 3,
                menuBackground, -29, -263
        );
        ticker = new FrameTimer(20);
    }

    /**
     * After this drawMenu and runMenu would throw on the null fields.
     */
    public static final void release() {
        starImage = null;
        menuBackground = null;
        logoImage = null;
        bevelImage = null;
        arrowImage = null;
        for (int i = 0; i < 7; i++) {
            characterImages[i] = null;
        }
        characterImages = null;
        screen = null;
        screenGraphics = null;
        menu.release();
        menu = null;
        ticker = null;
    }

    private static void drawMenu() {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.drawImage(menuBackground, 0, 0, 0);
        if (logoImage != null) screenGraphics.drawImage(logoImage, 38, 13, 0);

        if (slideDirection == 0) {
            screenGraphics.drawImage(characterImages[selectedIndex], 63, 109, 0);
            screenGraphics.drawImage(bevelImage, 53, 100, 0);

            for (int side = 0; side < 2; side++) {
                // Left arrow only above index 0, right arrow only below maxIndex, matching where
                // runMenu allows a slide.
                if (side == 0 && selectedIndex > 0 || side == 1 && selectedIndex < maxIndex) {
                    screenGraphics.setClip(AnimTables.arrowX[side], 167, arrowHalfWidth, arrowImage.getHeight());
                    // The clip is one half-width wide; shifting the image left by a half-width for
                    // side 1 brings its right half into the clip.
                    screenGraphics.drawImage(arrowImage, AnimTables.arrowX[side] - arrowHalfWidth * side, 167, 0);
                }
            }

            screen.drawText(StringTable.levelNames[selectedIndex], 120, 77, 1, screenGraphics, false, true);
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.drawImage(menu.image, 29, 263, 0);
            int starCount = selectedIndex + 1;
            // Centres the row: with stars 16 pixels wide and index 2, three stars start at (240 -
            // 48) / 2 = 96.
            int starX = (240 - starWidth * starCount) / 2;

            for (int i = 0; i < starCount; i++) {
                screenGraphics.drawImage(starImage, starX, 282, 0);
                starX += starWidth;
            }
            screen.drawAligned(screenGraphics, "ИГРАТЬ", true, 320);
            screen.drawAligned(screenGraphics, "МЕНЮ", false, 320);
        } else {
            int currentX;
            int nextX;
            if (slideDirection < 0) {
                // For a leftward slide, at slideFrames 10 the current portrait is at 53 and the
                // new one at -187; at 0 they are at 293 and 53, so the new one enters from the
                // left.
                currentX = 53 + 240 * (10 - slideFrames) / 10;
                nextX = 53 - 240 * slideFrames / 10;
            } else {
                currentX = 53 - 240 * (10 - slideFrames) / 10;
                nextX = 53 + 240 * slideFrames / 10;
            }
            // Clipped to 8..231 so portraits leaving or entering are cut at the frame edges.
            screenGraphics.setClip(8, 0, 224, 320);
            screenGraphics.drawImage(characterImages[selectedIndex], currentX + 10, 109, 0);
            screenGraphics.drawImage(characterImages[pendingIndex], nextX + 10, 109, 0);
            screenGraphics.drawImage(bevelImage, currentX, 100, 0);
            screenGraphics.drawImage(bevelImage, nextX, 100, 0);
        }

        screen.flushGraphics();
    }

    /**
     * Returns the chosen level index, or -1 when the soft-right key backs out; confirming during a
     * slide returns the index shown before the slide.
     */
    public static final int runMenu(int index) {
        selectedIndex = index;
        menu.setLabel(StringTable.menuLabels[selectedIndex]);
        boolean done = false;
        ticker.start();
        int lastKeys = 0;

        do {
            ticker.waitFrame();
            int step = 0;
            int keys = screen.getKeyStates();
            // Keys act only when the mask changes, so holding a key does not repeat a move.
            if (keys != lastKeys) {
                // 8448 is 8192 | 256: the soft-left key or fire confirms.
                if ((keys & 8448) != 0) {
                    done = true;
                }

                if ((keys & 16384) != 0) {
                    selectedIndex = -1;
                    done = true;
                }

                if ((keys & 4) != 0) {
                    step = -1;
                }

                // With left and right both held, right wins because it is tested last.
                if ((keys & 32) != 0) {
                    step = 1;
                }

                lastKeys = keys;
            }

            // While sliding, new steps are ignored; the slide only counts down.
            if (slideDirection != 0) {
                slideFrames--;
                if (slideFrames < 1) {
                    slideDirection = 0;
                    // A back press on this frame keeps its -1.
                    if (selectedIndex != -1) {
                        selectedIndex = pendingIndex;
                        menu.setLabel(StringTable.menuLabels[selectedIndex]);
                    }
                }
            } else if (step != 0) {
                slideDirection = step;
                slideFrames = 10;
                if (slideDirection < 0 && selectedIndex > 0) {
                    pendingIndex = selectedIndex - 1;
                } else if (slideDirection > 0 && selectedIndex < maxIndex) {
                    pendingIndex = selectedIndex + 1;
                } else {
                    // A step past either end cancels the slide before it starts.
                    slideDirection = 0;
                }
            } else if (!menu.isIdle()) {
                menu.advance();
            }

            // Skips drawing on the frame that ends the loop, so a splash drawn afterwards is not
            // overwritten.
            if (ticker.shouldDraw() && !done) {
                drawMenu();
            }

            ticker.end();
        } while (!done);

        if (selectedIndex != -1) {
            screen.drawSplash(menuBackground, "ЗАГРУЗКА");
        }

        return selectedIndex;
    }
}
