/**
 * The entities of levels 1 to 15, indexed by level - 1: how many penguins are dropped, how many
 * extra bodies are in play from the start (the extra penguin of levels 8 and 9), and the kind of
 * each entity, the penguins first.
 */
public final class LevelConfig {

    private static final int A = GameState.typePenguinA;
    private static final int B = GameState.typePenguinB;
    private static final int C = GameState.typePenguinC;

    /**
     * Every level drops three penguins.
     */
    public static final int[] penguinCounts = { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };

    /**
     * Levels 8 and 9 have one extra body, the C penguin at the end of their entityKinds row.
     */
    public static final int[] extraBodyCounts = { 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0 };

    /**
     * Each row is penguinCounts plus extraBodyCounts long, so 3 or 4 kinds, penguins first.
     */
    public static final int[][] entityKinds = {
        { A, B, A }, { A, B, A }, { A, B, A }, { A, B, A }, { A, B, A },
        { A, B, A }, { A, B, A }, { A, B, A, C }, { A, B, A, C }, { A, B, A },
        { A, B, A }, { A, B, A }, { A, B, A }, { A, B, A }, { A, B, A }
    };

    private LevelConfig() {
    }
}
