import javax.microedition.lcdui.Graphics;

/**
 * Draws text with a font strip: frame i of the sheet is the glyph of chars.charAt(i). A character
 * that is not in chars, the space among them, advances by a space.
 */
public final class BitmapFont {

    private SpriteSheet glyphs = new SpriteSheet();
    private String chars;

    public BitmapFont(byte[] af, String chars, boolean loadImage) {
        glyphs.load(af, loadImage);
        this.chars = chars;
    }

    public int lineHeight() {
        // Frame 0 sets the height of every line, with two pixels between lines.
        return glyphs.frameHeight(0) + 2;
    }

    /** The width of a space, which also follows every glyph. */
    private int spaceWidth() {
        // Frame 0's width is used as the width of a space.
        return glyphs.frameWidth(0);
    }

    public int textWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int glyph = chars.indexOf(text.charAt(i));
            // Each character adds a one-pixel gap after it, so widths 5 and 6 give 5+1+6+1 = 13,
            // trailing gap included.
            width += (glyph == -1 ? spaceWidth() : glyphs.frameWidth(glyph)) + 1;
        }
        return width;
    }

    public int textHeight(String text) {
        return glyphs.frameHeight(0);
    }

    /**
     * Draws one line with its top at y; anchor 0 starts it at x, Graphics.HCENTER centres it on x.
     */
    public void draw(Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Half the width, rounded down, with the trailing gap counted in it.
            x -= textWidth(text) / 2;
        }
        for (int i = 0; i < text.length(); i++) {
            int glyph = chars.indexOf(text.charAt(i));
            if (glyph == -1) {
                x += spaceWidth() + 1;
            } else {
                glyphs.draw(g, glyph, x, y, 0);
                x += glyphs.frameWidth(glyph) + 1;
            }
        }
    }

    /**
     * Draws text in the box (x, y, w, h), breaking lines at spaces to stay within w; with
     * Graphics.HCENTER in anchor each line is centred in the box. Lines below the box are left out.
     */
    public void drawWrapped(Graphics g, String text, int x, int y, int w, int h, int anchor) {
        int lineY = y;
        String rest = text.trim();
        // Stops before a line that would not fit wholly in the box.
        while (rest.length() > 0 && lineY + lineHeight() <= y + h) {
            int end = rest.length();
            // Backs off to earlier spaces until the line fits. A first word wider than w has no
            // space before it, so it is drawn whole and overflows.
            while (textWidth(rest.substring(0, end)) > w && rest.lastIndexOf(' ', end - 1) > 0) {
                end = rest.lastIndexOf(' ', end - 1);
            }
            String line = rest.substring(0, end);
            if ((anchor & Graphics.HCENTER) != 0) {
                draw(g, line, x + w / 2, lineY, Graphics.HCENTER);
            } else {
                draw(g, line, x, lineY, 0);
            }
            // trim drops the space the line broke at, so the next line starts on a word.
            rest = rest.substring(end).trim();
            lineY += lineHeight();
        }
    }
}
