/*
 * Checks the sprite sheet reader, the bitmap font and ScoreStore against pixels and stored values
 * once GameDriver.start has brought up the host. Each drawing test paints into a fresh 60 by 60
 * image and probes single pixels with painted, so the assertions mark where drawing starts and
 * stops. The store test writes progress, blanks the in-memory arrays by reflection and builds a
 * new ScoreStore, so the values must come back from its records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The .AF reader, the font's layout and the score store, in the host the game runs in.
 */
public class ResourcesTest {

    private Image canvas;

    @Before
    public void host() throws Exception {
        GameDriver.start();
        canvas = Image.createImage(60, 60);
    }

    /** Whether the pixel differs from the white of a new image. */
    private boolean painted(int x, int y) {
        int[] rgb = new int[1];
        canvas.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Only the low 24 bits are compared, so the alpha byte does not count, and any colour
        // other than pure white counts as painted.
        return (rgb[0] & 0xffffff) != 0xffffff;
    }

    @Test
    public void aSheetDrawsTheFrameOfAnAnimationStepAtItsOffset() {
        SpriteSheet sheet = new SpriteSheet();
        sheet.load("/bg.png\n2\n0 0 10 6 3 2\n\n0 0 4 4 -1 -1\n1\n2 1 0\n".getBytes(), true);
        assertEquals(10, sheet.frameWidth(0));
        assertEquals(4, sheet.frameHeight(1));
        sheet.drawFrame(canvas.getGraphics(), 0, 1, 20, 20, 0);
        // The frame covers x 23 to 32 and y 22 to 27, a 10 by 6 rectangle drawn 3 right of and 2
        // below the given 20, 20.
        assertTrue(painted(23, 22));
        assertTrue(painted(32, 27));
        assertFalse(painted(22, 22));
        assertFalse(painted(33, 22));
        assertFalse(painted(23, 28));
    }

    @Test
    public void theFontAdvancesBySpacesAndWrapsWithinItsBox() {
        BitmapFont font = new BitmapFont("/fontstrip.png\n2\n0 0 4 8 0 0\n0 0 2 8 0 0\n0\n".getBytes(), "ab", true);
        // Read per character: 5 for a, 3 for b, 5 for the space and 5 for a, 18 in all.
        assertEquals(5 + 3 + 5 + 5, font.textWidth("ab a"));
        Graphics g = canvas.getGraphics();
        // "aa" is 10 wide, so centred on x 30 it starts at 25.
        font.draw(g, "aa", 30, 0, Graphics.HCENTER);
        assertTrue(painted(25, 0));
        assertFalse(painted(24, 0));
        // Each "aaa" lands on its own row, 10 pixels apart at y 20, 30 and 40. Nothing reaches x
        // 15 on the first row, and nothing is drawn at y 50.
        font.drawWrapped(g, "aaa aaa aaa", 0, 20, 20, 40, 0);
        assertTrue(painted(0, 20) && painted(0, 30) && painted(0, 40));
        assertFalse(painted(15, 20));
        assertFalse(painted(0, 50));
    }

    @Test
    public void theStoreKeepsProgressAndPlayerAcrossARestart() throws Exception {
        ScoreStore.setUnlocked(6, true);
        ScoreStore.setStars(2, 6);
        ScoreStore.setScore(6, 1900);
        // The second, lower score replaces the level score but not the best score of 1900, and the
        // second name replaces the first.
        ScoreStore.setScore(6, 1400);
        ScoreStore.setAchievementShown(4, true);
        ScoreStore.savePlayerName("amy");
        ScoreStore.savePlayerName("bob");
        ScoreStore.saveUid(4711);
        // forget what is in memory, as a new start of the game does
        String[] arrays = { "unlocked", "stars", "bestScores", "achievements", "levelScores" };
        // Each listed array is swapped for a blank one of the same length, so the values asserted
        // below must be read back by the new ScoreStore.
        for (int i = 0; i < arrays.length; i++) {
            Field field = ScoreStore.class.getDeclaredField(arrays[i]);
            field.setAccessible(true);
            Object value = field.get(null);
            field.set(null, value instanceof boolean[] ? new boolean[((boolean[]) value).length]
                : new int[((int[]) value).length]);
        }
        new ScoreStore();
        assertTrue(ScoreStore.isUnlocked(6));
        assertEquals(2, ScoreStore.starsFor(6));
        assertEquals(1400, ScoreStore.levelScores[6]);
        assertEquals(1900, ScoreStore.bestScore(6));
        assertTrue(ScoreStore.achievementShown(4));
        assertEquals("bob", ScoreStore.playerId());
        assertEquals("4711", ScoreStore.uidSuffix());
        assertEquals(2, ScoreStore.records.getNumRecords());
    }
}
