import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A one-line label box. Its image holds the crop of the background under the box with the label
 * drawn over it; a new label slides in from the right edge, step pixels an advance, until it
 * stands centred and the box is idle.
 */
public final class Menu {

    public Image image;
    public Image font;
    public String charMap;
    public int[] widths;
    public int[] offsets;
    public int lineHeight;
    public int unknownWidth;
    public int width;
    public int step;
    public Image background;
    public int bgX;
    public int bgY;
    public String label = "";
    public int labelX;
    public int targetX;

    public Menu(Image font, String charMap, int[] widths, int[] offsets, int lineHeight, int unknownWidth, int width, int step, Image background, int bgX, int bgY) {
        this.font = font;
        this.charMap = charMap;
        this.widths = widths;
        this.offsets = offsets;
        this.lineHeight = lineHeight;
        this.unknownWidth = unknownWidth;
        this.width = width;
        this.step = step;
        this.background = background;
        this.bgX = bgX;
        this.bgY = bgY;
        this.image = Image.createImage(width, lineHeight);
        this.redraw();
    }

    public void setLabel(String text) {
        this.label = text;
        // Centres the label: width 120 and text 80 give targetX 20. Text wider than the box gives
        // a negative targetX.
        this.targetX = (this.width - GameScreen.measureText(text, this.font, this.charMap, this.widths, this.unknownWidth)) / 2;
        // Starts at the right edge, so the first redraw clips every glyph away.
        this.labelX = this.width;
        this.redraw();
    }

    public void advance() {
        this.labelX -= this.step;
        // Clamps the last step: width 120, step 30 and targetX 20 go 90, 60, 30, then 20 rather
        // than 0.
        if (this.labelX < this.targetX) {
            this.labelX = this.targetX;
        }

        this.redraw();
    }

    /**
     * Also true before any label is set, as both values start at 0.
     */
    public boolean isIdle() {
        return this.labelX <= this.targetX;
    }

    public void release() {
        this.image = null;
        this.font = null;
        this.background = null;
    }

    private void redraw() {
        Graphics g = this.image.getGraphics();
        // The background goes down first so it wipes the label at its last position.
        g.drawImage(this.background, this.bgX, this.bgY, 0);
        // Glyphs of the small sheet overlap by one pixel, as in GameScreen.drawText.
        int stride = this.font == GameScreen.smallFontImage ? 1 : 0;
        int x = this.labelX;

        for (int i = 0; i < this.label.length(); ++i) {
            int index = this.charMap.indexOf(this.label.charAt(i));
            if (index > -1) {
                // The clip keeps one glyph cell; the sheet is shifted left by that glyph's offset
                // so the glyph lands at x.
                g.setClip(x, 0, this.widths[index], this.lineHeight);
                g.drawImage(this.font, x - this.offsets[index], 0, 0);
                x += this.widths[index] - stride;
            } else {
                x += this.unknownWidth;
            }
        }
    }
}
