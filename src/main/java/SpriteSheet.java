import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames cut from one image, read from a text .AF file with one item a line:
 * <pre>
 * image resource name, e.g. /menubtn.png
 * frame count
 * x y w h dx dy        one line a frame: its region of the image, and where its top-left lands
 *                      from the point it is drawn at
 * animation count
 * n f1 .. fn           one line an animation: its n frames, in order
 * </pre>
 */
public final class SpriteSheet {

    private Image image;
    private int[][] frames = new int[0][];
    private int[][] animations = new int[0][];

    /**
     * Reads the .AF text and, when loadImage is set, the image it names.
     */
    public void load(byte[] af, boolean loadImage) {
        // Lines are trimmed and empty ones dropped, so blank lines may appear anywhere in the
        // file.
        String[] lines = lines(new String(af));
        int line = 0;
        String imageName = lines[line++];
        // Each count must match the lines that follow it; a shorter file throws
        // ArrayIndexOutOfBoundsException.
        frames = new int[Integer.parseInt(lines[line++])][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = numbers(lines[line++]);
        }
        animations = new int[Integer.parseInt(lines[line++])][];
        for (int i = 0; i < animations.length; i++) {
            int[] entry = numbers(lines[line++]);
            // entry[0] is the step count: "3 0 1 2" gives steps 0, 1 and 2.
            animations[i] = new int[entry[0]];
            System.arraycopy(entry, 1, animations[i], 0, entry[0]);
        }
        if (loadImage) {
            try {
                // If the image cannot be read, frame sizes still work and draw() does nothing.
                image = Image.createImage(imageName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the bytes of a resource on the class path, or null if it cannot be read.
     */
    public static byte[] readResource(String name) {
        // Null when the resource does not exist.
        InputStream in = SpriteSheet.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            byte[] buffer = new byte[1024];
            byte[] data = new byte[0];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Grows by exactly what was read, copying all the data so far each time.
                byte[] grown = new byte[data.length + read];
                System.arraycopy(data, 0, grown, 0, data.length);
                System.arraycopy(buffer, 0, grown, data.length, read);
                data = grown;
            }
            in.close();
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    public int frameWidth(int frame) {
        return frames[frame][2];
    }

    public int frameHeight(int frame) {
        return frames[frame][3];
    }

    /** The number of steps of an animation. */
    int stepCount(int animation) {
        return animations[animation].length;
    }

    /**
     * Draws a frame so that its top-left lands at (x + dx, y + dy); flags is a Sprite transform.
     */
    public void draw(Graphics g, int frame, int x, int y, int flags) {
        // Without an image, whether never loaded or released, nothing is drawn.
        if (image == null) {
            return;
        }
        int[] f = frames[frame];
        // A frame with dx -8 drawn at x 100 starts at x 92.
        g.drawRegion(image, f[0], f[1], f[2], f[3], flags, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
    }

    /** Draws frame step of an animation. */
    public void drawFrame(Graphics g, int animation, int step, int x, int y, int flags) {
        draw(g, animations[animation][step], x, y, flags);
    }

    /** Drops the image; the frame sizes stay readable. */
    public void release() {
        image = null;
    }

    /** Splits text into its non-empty lines. */
    static String[] lines(String text) {
        int count = 0;
        // Text of length n has at most n + 1 lines, so this array always fits.
        String[] found = new String[text.length() + 1];
        int start = 0;
        // Using <= means text after the last newline is read, and empty text gives no lines.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            // trim also drops the \r of CRLF line ends.
            String line = text.substring(start, end).trim();
            if (line.length() > 0) {
                found[count++] = line;
            }
            start = end + 1;
        }
        String[] result = new String[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    /** Reads the space-separated integers of a line. */
    static int[] numbers(String line) {
        // A line cannot hold more numbers than characters.
        int[] values = new int[line.length()];
        int count = 0;
        int start = 0;
        while (start < line.length()) {
            int end = line.indexOf(' ', start);
            if (end == -1) {
                end = line.length();
            }
            // Runs of spaces give empty pieces, which are skipped; only the space separates
            // numbers.
            if (end > start) {
                values[count++] = Integer.parseInt(line.substring(start, end));
            }
            start = end + 1;
        }
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }
}
