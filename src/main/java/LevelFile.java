import java.util.Vector;

/**
 * The bodies of one level, read from its .phy resource: plain text, one body a line, numbers
 * separated by spaces, lines starting with '#' ignored.
 * <pre>
 * c kind x y r                  a fixed circle of radius r centred on (x, y), e.g. the cube
 * p kind m x1 y1 x2 y2 ...      a convex polygon, corners in screen pixels in order around it;
 *                               m 1: it moves with its velocity from the start (gates), m 0: fixed
 * </pre>
 */
public final class LevelFile {

    Vector bodies = new Vector();

    public LevelFile(String resource) {
        String[] lines = SpriteSheet.lines(new String(SpriteSheet.readResource(resource)));
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n];
            // The line cannot be empty here, because lines() drops empty lines.
            if (line.charAt(0) == '#') {
                continue;
            }
            // The first character is the type letter; the numbers follow it.
            int[] v = SpriteSheet.numbers(line.substring(1).trim());
            if (line.charAt(0) == 'c') {
                // c: kind, x, y, r.
                bodies.addElement(new PhysicsBody(v[0], v[1], v[2], v[3]));
            } else {
                // Any other letter is read as a polygon. After kind and m come corner pairs, so 8
                // numbers give 3 corners.
                int corners = (v.length - 2) / 2;
                int[] xs = new int[corners];
                int[] ys = new int[corners];
                for (int i = 0; i < corners; i++) {
                    xs[i] = v[2 + 2 * i];
                    ys[i] = v[3 + 2 * i];
                }
                PhysicsBody body = new PhysicsBody(v[0], xs, ys);
                // Only m 1 makes the polygon move. launched stays false, so gravity never acts on
                // it.
                body.setGrabbed(v[1] == 1);
                bodies.addElement(body);
            }
        }
    }
}
