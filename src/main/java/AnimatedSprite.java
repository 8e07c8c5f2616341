import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a sprite sheet, one step a frame.
 */
public final class AnimatedSprite {

    /**
     * Null only for a sprite that is never drawn; draw() and advance() read it without a check.
     */
    private SpriteSheet sheet;
    private int animation;
    private int step;

    /**
     * The sheet may be null, for a sprite that is never drawn.
     */
    public AnimatedSprite(SpriteSheet sheet, int animation) {
        this.sheet = sheet;
        this.animation = animation;
    }

    /**
     * Draws the current step, then moves on; at the last step it starts again when loop is set,
     * else it holds there.
     */
    public void draw(Graphics g, int x, int y, int flags, boolean loop) {
        // The step is drawn before it advances, so a fresh sprite shows step 0 first.
        sheet.drawFrame(g, animation, step, x, y, flags);
        if (step < sheet.stepCount(animation) - 1) {
            step++;
        } else if (loop) {
            step = 0;
        }
    }

    /**
     * Moves one step on, holding at the last, and says whether the last step is reached.
     */
    public boolean advance() {
        // With a one-step animation, last is 0, so this returns true at once.
        int last = sheet.stepCount(animation) - 1;
        if (step < last) {
            step++;
        }
        return step == last;
    }

    /** Back to the first step. */
    public void reset() {
        step = 0;
    }
}
