/**
 * The state shared by the game's screens: the current screen, the level tables, the body kinds of
 * the level data, the addresses read from store.txt and the flags of the online requests.
 */
public final class GameState {

    /**
     * The screen shown: 1 splash, 2 menu, 3 level select, 4 play, 5 result, 6 help, 7 scores,
     * 8 achievements, 9 about, 10 credits, 12 pause, 13 congratulations, 14 help before a level.
     */
    public static int state;

    /** Cards on the level select, two pages of 15. */
    public static final int levelCount = 30;

    /** Pixel x offsets of the 10 frames of a penguin rotation strip. */
    public static int[][] frameOffsets;

    /** Penguins still to come after the one waiting at the top; -1 once the last is dropped. */
    public static int penguinsLeft;

    /** Level score that earns three stars, for levels 1 to 15. */
    public static final int[] levelTargets = {
        980, 980, 980, 975, 960, 955, 955, 950, 955, 960, 955, 960, 965, 940, 960
    };

    // Body kinds of the level files. None equals a kind that GameCanvas tests as a literal
    // (2, 3, 6, 8, 24, 25, 40, 111, 112).
    public static final int typePenguinA = 10;
    public static final int typePenguinB = 11;
    public static final int typePenguinC = 12;
    /**
     * The kinds run from 10 to 21 with no gaps.
     */
    public static final int typeCube = 13;
    public static final int typeGateA = 14;
    public static final int typeGateB = 15;
    public static final int typeWedgeA = 16;
    public static final int typeWedgeB = 17;
    public static final int typeWedgeC = 18;
    public static final int typeWedgeD = 19;
    public static final int typeWedgeE = 20;
    public static final int typeWedgeF = 21;

    // Values read from store.txt
    public static String storeId;
    public static String facebookUrl;
    public static String moreGamesIosUrl;
    public static String sparkyUrl;
    public static String greedyUrl;
    public static String greedyAltUrl;
    public static String flummoxUrl;
    public static String snapUrl;
    public static String buyUrl;

    // Online request flags, set by HttpRequest and cleared by the OK buttons
    public static boolean onlineMode = true;
    /**
     * connecting and showSpinner are set and cleared together by HttpRequest.
     */
    public static boolean connecting;
    /**
     * Cleared at each send and set only when a request fails.
     */
    public static boolean noConnection;
    public static boolean showSpinner;
    public static boolean submitFlow;
    /**
     * Set only after a submit made outside the feedback flow.
     */
    public static boolean resultPending;
    public static boolean feedbackFlow;

    // The ranking last read from the score server
    public static int rankRows;
    /**
     * Empty rather than null before the first ranking, so their lengths can be read at once.
     */
    public static String[] rankNames = new String[0];
    public static String[] rankScores = new String[0];
    public static String[] rankCountries = new String[0];
    /**
     * Null when the reply gave rank 0, meaning not ranked.
     */
    public static String rankText;

    /**
     * Only static state; never instantiated.
     */
    private GameState() {
    }
}
