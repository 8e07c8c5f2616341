/*
 * Runs a touch-driven puzzle game on a fixed 400x240 canvas. A background thread in run() steps
 * the physics world and requests repaints, and paint() draws whichever screen the shared
 * GameState.state number selects. Pointer callbacks mark buttons pressed on press and act on
 * release. During play, drawGame decides hazards, moving gates, switches, goal detection, stars
 * and scores while it paints each frame, all through fields shared with the input handlers.
 * loadLevel builds each level from a text tile map, a per-level physics file and LevelConfig
 * counts, and must run before state 4 is painted; progress goes through ScoreStore and network
 * traffic through HttpRequest.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Main game canvas: holds all rendering logic, input handling,
 * game loop, state machine, and resource management.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, AppCallbacks {

    // Frames per quadrant of the penguin rotation strips
    private static int frameCount = 10;
    /**
     * Number of equal frames each rotation strip image is sliced into. Frame k starts at k * width
     * / 10, so a 400-px strip gives 40-px frames at 0, 40, ..., 360. drawSpinningPenguin computes
     * frame indices from frameCount and slices with this constant, so the two values must stay
     * equal.
     */
    private static final int NUMBER_OF_FRAMES = 10;
    /**
     * Replaced by loadLevel for every level. run() steps it only in state 4 with a level chosen,
     * and drawGame and the switch methods read its bodies on every frame.
     */
    private PhysicsWorld physicsWorld;
    private LevelFile levelFile;
    private MIDlet midlet;
    /**
     * Set by any drag during play and cleared on release. A launch is only considered on a release
     * that follows a drag, so a plain tap never launches the waiting penguin.
     */
    private boolean touchActive = false;
    /**
     * Point of the latest press. Release handlers check that press and release both lie inside the
     * pause or restart button. Drags and launches also require the press to start below the top
     * bar, that is pressY > buttonHeight.
     */
    private int pressX;
    private int pressY;
    /**
     * Last drag position. For a launch, dragY must also lie below the top bar.
     */
    private int dragX;
    private int dragY;
    /**
     * While set, drawGame adds one to levelTicks per painted frame. Reaching the goal sets it; the
     * tick-40 step, the pause screen and hideNotify clear it.
     */
    private boolean timerRunning = false;
    /**
     * Set while no penguins remain and the goal has not been reached. penaltyTicks then counts
     * frames up to 120, when the result screen opens.
     */
    private boolean penaltyTimerRunning = false;
    /**
     * Latched by the goal check and cleared only by resetLevelState. While it is set, the cube
     * plays its breaking animation and the scoring steps run.
     */
    private boolean goalReached = false;
    /**
     * Frames since the goal. Scoring runs when it equals 5 and the screen changes when it equals
     * 40, which leaves 35 frames of win animation in between.
     */
    private int levelTicks;
    private int penaltyTicks; // Frames counted after the last penguin is used
    /**
     * Incremented each time a star finishes its animation and settles into its slot on the result
     * screen.
     */
    private int moveCount;
    /**
     * Frames the in-game achievement banner has been visible; it returns to 0 after 30.
     */
    private int fadeTicks = 0;
    /**
     * Entities of the current level: penguins first, then extra bodies, as counted by LevelConfig.
     * At load only the entity at currentObjectIndex is in the physics world, plus the last one on
     * levels 8 and 9. Later penguins join the world one at a time as earlier ones are launched.
     */
    private LevelEntity[] levelObjects;
    /**
     * Index of the penguin waiting at the top edge. It advances on each launch while penguins
     * remain.
     */
    private int currentObjectIndex = 0;
    /**
     * 1-based level number; 0 means no level has been chosen, and run() then skips physics.
     * LevelConfig, GameState and ScoreStore arrays are indexed with currentLevel - 1.
     */
    private int currentLevel = 0;
    /**
     * Filled by paint in state 2 from the current drop positions, so hitMenuButton tests wherever
     * the buttons were last drawn. Rows 0..3 hold the dropping column and rows 4..8 the bottom
     * row.
     */
    private int[][] buttonPositions; // Positions of menu buttons
    /**
     * Written by drawPauseMenu on each frame from dropY, so during the drop the hit boxes move
     * with the buttons.
     */
    private int[][] pauseButtonPositions; // Positions of pause menu buttons
    private boolean[] pauseButtonPressed; // Flags indicating if pause buttons are pressed
    /**
     * Taken from frame 10 of the menu sheet. It is also the height of the pause and result hit
     * boxes and part of the drop spacing rowSpacing + 14.
     */
    private int rowSpacing; // Height of a long menu button
    private int buttonHeight; // Height of a menu button
    private int buttonWidth; // Width of a menu button
    private boolean showTutorial; // Whether to show tutorial on first start
    /**
     * Set when going from the second level-select page back to the first. Paint state 3 then
     * subtracts 40 from menuScrollX per frame until it reaches 0.
     */
    private boolean slidingBack;
    /**
     * Adds 40 to menuScrollX per frame until it reaches 400, which takes ten frames from the first
     * page.
     */
    private boolean slidingForward; // Level select is sliding to the next page
    /**
     * Help-screen slide requests. While either is set, paint moves scrollTarget 40 px per frame
     * and taps on the help arrows are ignored. drawHelpScreen clears them once scrollTarget lands
     * on 0, 400 or 800.
     */
    private boolean slideRightRequested;
    private boolean slideLeftRequested;
    /**
     * One flag per level that has a help card. A set flag sends entry to that level through state
     * 14 first, and pressing start on the card clears it. Indices 0, 1 and 2 belong to levels 1, 2
     * and 5; nextLevel also checks index 3 for level 15.
     */
    private boolean[] helpPending;
    /**
     * Latest outgoing request. Each score, scoreboard or feedback action replaces it with a new
     * one.
     */
    private HttpRequest httpRequest;
    private SpriteSheet logoSprite;
    /**
     * Holds its own separately loaded copy of the logo sheet, while logoSprite supplies frame
     * sizes for placing it.
     */
    private AnimatedSprite logoAnim;
    /**
     * Animation drawn on the cube once the goal is reached. breakingCubeSprite provides the still
     * frame shown before that.
     */
    private AnimatedSprite breakingCubeAnim;
    private SpriteSheet splashSprite;
    private SpriteSheet levelCardSprite;
    private SpriteSheet backgroundSprite;
    private BitmapFont font;
    private SpriteSheet winLostSprite;
    private SpriteSheet menuBgSprite;
    private SpriteSheet pauseScreenSprite;
    private SpriteSheet menuButtonSprite;
    private AnimatedSprite[] levelSprites;
    /**
     * Three star animations for the result screen, reset by resetLevelState. Each plays until done
     * before its star is pinned to a slot.
     */
    private AnimatedSprite[] slotAnims;
    private SpriteSheet congratulationSprite;
    private SpriteSheet globeSprite;
    private SpriteSheet aboutUsSprite;
    private SpriteSheet achievementSprite;
    private BitmapFont altFont;
    private SpriteSheet breakingCubeSprite;
    // Help guide sprites
    private SpriteSheet help1Sprite;
    private SpriteSheet help2Sprite;
    private SpriteSheet help3Sprite;
    private SpriteSheet help4Sprite;
    private SpriteSheet help6Sprite;
    private SpriteSheet help5Sprite;
    private SpriteSheet help7Sprite;
    private SpriteSheet bunnyBlastSprite;
    private SpriteSheet bannerSprite;

    private int scrollOffset = 0; // Horizontal scroll position
    private int pendingAction = 0;
    /**
     * Top-left corner of every level card as last drawn in state 3, including cards on the page
     * that is off screen. hitLevelCard tests against these, so cards can only be hit after the
     * level select has been painted once.
     */
    private int[][] levelCellPositions = new int[GameState.levelCount][2]; // Level grid cell positions
    /**
     * Pressed look for each level card. hitLevelCard sets it and resetInputFlags clears it on
     * release.
     */
    private boolean[] cardPressed = new boolean[GameState.levelCount];
    /**
     * Bodies read from the level's physics file; loadLevel merges them into physicsWorld.
     */
    private PhysicsWorld levelPhysics;
    /**
     * Index 8 belongs to the leftmost bottom button and index 4 to the rightmost, which is how
     * paint state 2 reads them. resetInputFlags clears only 0..7, so pointerReleased clears index
     * 8 itself.
     */
    private boolean[] menuButtonPressed; // Flags indicating if menu buttons are pressed

    /**
     * Recreated by loadLevel to hold the tile layer. drawGame paints it at the origin, above the
     * background and below the buttons and bodies.
     */
    private LayerManager layerManager = null;
    /**
     * Map of the current level. drawGame also reads the cell under each penguin to detect hazard
     * tiles.
     */
    private TiledLayer tileLayer = null;
    // Map dimensions
    private int tileWidth = 10;
    private int tileHeight = 10;
    private int mapRows = 18;
    private int mapCols = 32;
    /**
     * Null if loading failed, in which case loadLevel skips building the tile layer.
     */
    private Image tilesetImage;

    /**
     * Two rotation strips: the first is drawn for typePenguinA and the second for typePenguinB and
     * typePenguinC.
     */
    private Image penguinRotation1Image;
    private Image penguinRotation2Image;
    private Image blackPenguinImage;
    private Image facebookImage;
    private Image buyButtonImage;
    /**
     * Full text of the tile-map resource. loadLevel finds each row by a key of the form
     * level<n>:<row>: and reads up to the next '#'.
     */
    private String levelData;
    /**
     * Scratch index written by splitString while it counts delimiters.
     */
    private int searchIndex;
    /**
     * Recomputed for each on-screen penguin from the tile under its centre.
     */
    private boolean onHazard;
    /**
     * Set in the constructor once the sprite sheets have loaded. The pointer handlers ignore input
     * while it is clear.
     */
    private boolean initialized;
    /**
     * Static so that the static drawSwitch can use it; each new canvas replaces it.
     */
    private static SpriteSheet switchSprite;

    private SpriteSheet arrowSprite;
    /**
     * Level-select scroll: 0 shows the first page and 400 the second. Cards and arrows are shifted
     * left by this amount.
     */
    private int menuScrollX;
    /**
     * At rest it is 0, 400 or 800 for help pages 1 to 3, and it moves 40 px per frame while a
     * slide is requested.
     */
    private int scrollTarget; // Target scroll position for the help pages
    /**
     * Anchor (20, 33) for the level-select and help layouts. layerX/layerY and textX/textY are
     * rebuilt from it on every frame.
     */
    private int originX;
    private int originY;
    /**
     * Time of the last levelScore decrement. loadLevel resets it so a new level starts with a full
     * interval.
     */
    private long lastTickTime;
    /**
     * Starts at 1000 for each level and drops by one per 150 ms of play, never below 0; at the
     * goal its value becomes lastScore. For example, about 20 s of play costs roughly 133 points,
     * leaving about 867.
     */
    private long levelScore = 1000L;
    /**
     * levelScore frozen at the moment of the goal. It is compared with the level target to award
     * stars and shown as the level score.
     */
    private int lastScore = 0;
    private ScoreStore scoreStoreHandle;

    /**
     * First rank shown on the scoreboard, 1-based. The rows show ranks currentPage to currentPage
     * + 4.
     */
    private int currentPage = 1;
    /**
     * Index of the first of the three achievements shown. Paging keeps it in 0..7, so the last
     * page shows achievements 7, 8 and 9.
     */
    private int achievementPage = 0;
    /**
     * Ten achievements. Index i is set when levels 1 to 3(i+1) all have three stars.
     */
    private boolean[] achievementEarned;
    private String playerName;
    private String feedbackName;
    /**
     * platformModel is the microedition.platform value cut at its first '/', unless the value
     * contains one of two vendor substrings, in which case it is kept whole. Two model strings are
     * matched against it to choose faster gate, launch and loop timings.
     */
    private String platformName;
    private String platformModel;
    private int slashIndex;
    /**
     * Frames spent in state 1. The logo shows below frame 70 and the splash from 71 to 199, and
     * frame 200 moves on to the menu.
     */
    private int logoTimer = 0;
    /**
     * Main-menu bottom-row layout, recomputed in paint state 2. menuY places the row one button
     * height plus half the margin above the bottom edge.
     */
    private int menuMargin;
    private int menuGap;
    private int bottomRowX;
    private int menuY;
    /**
     * Sprite frames for the menu slots: entries 0..3 are the dropping column, entry 4 is the
     * leftmost bottom button drawn from globeSprite, and entries 5..7 are the rest of the bottom
     * row.
     */
    private int[] buttonFrameIndices = { 4, 5, 6, 7, 0, 0, 1, 2, 3 };
    /**
     * Index of the menu button currently dropping. Once it reaches 4, the next frame clears
     * menuDropping.
     */
    private int stepsDone = 0;
    private int menuButtonX;
    /**
     * Resting y of the button now dropping; each button that lands adds rowSpacing + 14 for the
     * next one. Buttons move 10 px per frame from -50 and stop only on an exact match, so the
     * first lands at 30 after 8 frames.
     */
    private int menuTargetY = 30;
    /**
     * Current y of each dropping menu button. They start above the screen at -50.
     */
    private int[] menuButtonY = { -50, -50, -50, -50 };
    /**
     * hitMenuButton shifts the column boxes by this much: 10 px further left, 10 px narrower on
     * the right, and 10 px taller at both top and bottom.
     */
    private int hitTolerance = 10; // Touch tolerance for hit detection
    private boolean nextPressed; // Next page or next level button pressed
    private boolean previousPressed; // Previous page button pressed
    private boolean backPressed; // Back button pressed
    /**
     * Also serves as the level-select page number, 1 or 2. resetLayout sets it back to 1.
     */
    private int helpPage = 1; // Current help page number
    private int selectedSlot = 0; // Selected save slot
    private int layerX; // Current layer X position
    private int layerY; // Current layer Y position
    private int textX; // Current text X position
    private int textY; // Current text Y position
    private int centerX; // Center X for menu
    private int centerY; // Center Y for menu
    private int levelCardHeight;
    private int levelCardWidth;
    /**
     * Release handling on the pause menu waits until this clears.
     */
    private boolean dropAnimating; // Whether drop animation is active
    private int[] drawIndices = { 0, 1, 2, 3 }; // Draw order for pause menu buttons
    /**
     * resetDropAnimation puts these back to -50, so the next pause drops the buttons in again.
     */
    private int[] dropY = { -50, -50, -50, -50 }; // Y coordinates for drop animation
    private int pauseMenuX; // X coordinate of pause menu buttons
    /**
     * Grows by rowSpacing + 14 for each button that lands, as in the main menu.
     */
    private int dropTargetY = 50; // Target Y for current dropping button
    private int dropIndex = 0; // Index of current dropping button
    private boolean facebookPressed = false; // Result screen Facebook button pressed
    private boolean replayPressed = false; // Result screen replay button pressed
    private boolean submitPressed = false; // Submit score button pressed
    private boolean feedbackPressed = false; // Feedback button pressed
    /**
     * Indices 0..3 are the stacked banner links and index 4 is the single link near the top-left.
     * hitBannerLink sets them and the release handler clears all five.
     */
    private boolean[] bannerPressed = new boolean[5]; // Banner button states

    /**
     * Percent-based placement: unitsToPixels(79) = 316 and unitsToPixelsY(6) = 14.
     */
    private int bannerX = unitsToPixels(79);
    private int bannerY = unitsToPixelsY(6);
    private int resultPanelX = unitsToPixels(27);
    /**
     * Slides down in drawResultScreen and rests at unitsToPixelsY(8) + 1 = 20. The result screen's
     * drawing and input below the panel test for exactly that value.
     */
    private int resultPanelY = -300; // Y position of the result panel
    /**
     * resetLevelState sets it to -200. It then climbs 30 px per frame while below
     * unitsToPixelsY(14) = 33, stopping at 40.
     */
    private int spinnerY = -300; // Y position of the spinner
    /**
     * The result badge is a 188x188 circle.
     */
    private int badgeWidth = unitsToPixels(47);
    private int badgeHeight = unitsToPixels(47);
    private int starRowX;
    private int starRowY;
    private int spriteWidth;
    private int spriteHeight;
    private int offsetStep;
    private int spacing;
    private int buttonX;
    private int buttonY;
    private int button2X;
    private int button2Y;
    private int iconX;
    private int iconY;
    private boolean autoMoving;
    private int totalScore;
    private int bonusScore;
    private int starCount;
    /**
     * Filled by drawResultScreen as it draws the empty stars. Slot 1 sits 30 px higher than the
     * other two.
     */
    private int[][] starSlots = new int[3][2]; // X,Y coordinates for star slots
    /**
     * Shared dialog rectangle: x 96, y 69, 192 wide and 98 high, from percentages 24, 29, 48 and
     * 41.
     */
    private int dialogX = unitsToPixels(24);
    private int dialogY = unitsToPixelsY(29);
    private int dialogW = unitsToPixels(48);
    private int dialogH = unitsToPixelsY(41);
    /**
     * Advances after each star's animation finishes, up to starCount - 1.
     */
    private int slotIndex = 0; // Current slot index being filled
    /**
     * Landing position of each awarded star. resetLevelState moves the x values to -500, so stars
     * not yet placed draw off screen.
     */
    private int[] slotX = new int[] { 500, 500, 500 };
    private int[] slotY = new int[] { -100, -100, -100 };
    /**
     * Scratch bounds used while parsing the store file.
     */
    private int searchStart;
    private int searchEnd;
    private String storeText;
    private Form nameForm;
    private Form feedbackForm;
    private TextField nameField;
    private TextField feedbackNameField;
    private TextField feedbackField;
    private Command okCommand;
    /**
     * Selects which form commandAction serves: clear for the name form before a score submission,
     * set for the feedback form.
     */
    private boolean nameFlowActive;
    /**
     * Set when a player already on record sends feedback. That form has no name field, so
     * commandAction skips the name checks.
     */
    private boolean feedbackMode;
    /**
     * Pressed look of the shared OK or start button on dialogs and on the about, credits and
     * congratulations screens.
     */
    private boolean buttonHighlighted;
    /**
     * Spawn point for entities. The default is (55, 12); the last entity on levels 8 and 9 has its
     * own spot.
     */
    private int spawnX = 55;
    private int spawnY = 12;
    /**
     * Passed to LevelEntity together with customSpawnAlt. Both are set only for those special last
     * entities.
     */
    private boolean customSpawn = false;
    private boolean customSpawnAlt = false;
    /**
     * Number of entities in levelObjects, set by loadLevel. drawGame and both switch methods loop
     * over this many.
     */
    private int objectCount = 0;
    /**
     * OK/back button position. drawPanel moves okX to 400 - buttonWidth, the right edge, on every
     * call.
     */
    private int okX = unitsToPixels(90);
    private int okY = unitsToPixelsY(0);
    /**
     * Help-card panel for state 14: x 80, y 37, 260 wide and 192 high.
     */
    private int helpPanelX = unitsToPixels(20);
    private int helpPanelY = unitsToPixelsY(15) + 1;
    private int panelW = unitsToPixels(65);
    private int panelH = unitsToPixelsY(80);
    /**
     * Hit box of the button that drawPanel draws when showShare is set. drawPanel recomputes it
     * from the size of the panel drawn last, so it only matches the screen after that panel has
     * been painted.
     */
    private int startButtonX;
    private int startButtonY;
    private int backX;
    private int backY;
    private int pageUpX;
    private int pageUpY;
    private int pageDownX;
    private int pageDownY;
    private boolean pageUpPressed;
    private boolean pageDownPressed;
    /**
     * Fixed sample table shown on the scoreboard while onlineMode is set and no request is
     * connecting.
     */
    private String[] scoreHeaders = { "RANK", "NAME", "SCORE", "COUNTRY" };
    private String[] playerNames = { "ALEX", "ROBIN", "SAM", "JONES", "LEE" };
    private int[] playerScores = { 15200, 12898, 10099, 6000, 4500 };
    private String[] playerCountries = { "IND", "IND", "IND", "IND", "IND" };
    private int centerXScreen;
    private int centerYScreen;
    /**
     * Vertical offset for achievement rows, which start at 120 - 110 + 30 = 40.
     */
    private int dialogOffset = 220;
    /**
     * Accumulator for updateStarAchievements; it is left at 0 between calls.
     */
    private int starSum = 0;
    private int fbX;
    private int fbY;
    /**
     * Congratulations badge at x 80 and 232 px square. It slides in from y -300 and rests at 10.
     */
    private int congratsX = unitsToPixels(20);
    private int congratsY = -300;
    private int congratsW = unitsToPixels(58);
    private int congratsH = unitsToPixels(58);
    private int creditsX = unitsToPixels(50);
    /**
     * Random id drawn whenever a name is saved, and stored with ScoreStore.saveUid.
     */
    private static long playerUid;
    /**
     * True while the waiting penguin may be dragged and launched and levelScore decays. It is
     * cleared at the goal and while the level-1 tutorial is showing.
     */
    private boolean playing = false;
    /**
     * Pressed looks of the in-game pause and restart buttons, set on press and cleared on release.
     */
    private boolean pauseHeld;
    private boolean restartHeld;
    /**
     * Set when a win completes an achievement group. The in-game banner then shows until its 30
     * frames run out.
     */
    private boolean collectTrigger;
    /**
     * Gate positions captured on the latest press during play: the y of gate A and gate B, or the
     * x of gate A on level 27. drawGame pins the gates there while touchPressed is set.
     */
    private int topTargetY;
    private int bottomTargetY;
    private int sideTargetX;
    private int burstTick = 0;
    /**
     * Scratch radius used while drawing round bodies.
     */
    private int circleRadius;
    /**
     * Set to this canvas just before the ad shown between levels opens.
     */
    Displayable returnScreen;
    /**
     * One-shot flag: lets the next showNotify during play pass without opening the pause menu.
     */
    private boolean skipNextShow;
    /**
     * Set when the player goes past level 15, either through nextLevel or by tapping a card above
     * 15. It shows the purchase dialog and blocks the other result and level-select controls until
     * it is closed.
     */
    private boolean gameFinished;
    /**
     * Set at the goal and cleared by resetLevelState, so on the result screen it marks a win.
     * Stars, scores, submit, feedback and next are only available while it is set.
     */
    private boolean proEnabled = false;
    /**
     * Top-left x and centre y of up to two level switches. drawGame sets them each frame for the
     * current level, and applySwitch and applySecondSwitch read them.
     */
    private int targetX1 = 0;
    private int targetX2 = 0;
    private int targetY1 = 0;
    private int targetY2 = 0;
    /**
     * Latches set once any entity overlaps switch 1 or switch 2, and kept until resetLevelState.
     * The touchHitArrows copies select the pressed switch frame.
     */
    private boolean touchHit1 = false;
    private boolean touchHit2 = false;
    private boolean touchHitArrows1 = false;
    private boolean touchHitArrows2 = false;
    /**
     * While set, the main-menu column is dropping in and presses on the menu are ignored.
     */
    private boolean menuDropping;
    /**
     * Code returned by the last hit test. Its meaning depends on which screen ran the test.
     */
    private int lastButton;
    /**
     * Set by the first press during play and cleared only by resetLevelState. From then on
     * drawGame pins the gates to the captured positions on every frame.
     */
    private boolean touchPressed = false;
    /**
     * Pressed look of the buy button. The purchase link opens only when the release lands on the
     * button while this is set.
     */
    private boolean buyPressed;
    /**
     * Sum of the saved scores of all levels, recomputed at each win. This is the score submitted
     * online.
     */
    private int overallScore;

    /**
     * Initializes the GameCanvas, loading all resources.
     *
     * @param owner the MIDlet that owns this canvas
     */
    public GameCanvas(MIDlet owner) {
        this.midlet = owner;
        // All sprite sheets load eagerly here. The logo and breaking-cube sheets are loaded twice,
        // so each animation wrapper gets a sheet object of its own.
        logoSprite = loadSprite("/logo.AF");
        logoAnim = new AnimatedSprite(loadSprite("/logo.AF"), 0);
        splashSprite = loadSprite("/splash.AF");
        menuBgSprite = loadSprite("/menubg.AF");
        menuButtonSprite = loadSprite("/menubtn.AF");
        globeSprite = loadSprite("/globle.AF");
        backgroundSprite = loadSprite("/bg.AF");
        breakingCubeSprite = loadSprite("/breaking-cube.AF");
        breakingCubeAnim = new AnimatedSprite(loadSprite("/breaking-cube.AF"), 0);
        pauseScreenSprite = loadSprite("/pause screen.AF");
        congratulationSprite = loadSprite("/congratulation.AF");
        switchSprite = loadSprite("/switch.AF");
        arrowSprite = loadSprite("/direction_arrow.AF");
        levelCardSprite = loadSprite("/level screen.AF");
        winLostSprite = loadSprite("/win&lost.AF");
        help1Sprite = loadSprite("/help1.AF");
        help2Sprite = loadSprite("/help2.AF");
        help7Sprite = loadSprite("/help7.AF");
        help5Sprite = loadSprite("/help5.AF");
        help3Sprite = loadSprite("/help3.AF");
        help6Sprite = loadSprite("/help6.AF");
        help4Sprite = loadSprite("/help4.AF");
        achievementSprite = loadSprite("/achievement.AF");
        aboutUsSprite = loadSprite("/aboutus.AF");
        loadSprite("/breaking slab.AF");
        bunnyBlastSprite = loadSprite("/bunnyblast.AF");
        bannerSprite = loadSprite("/banner.AF");
        // Full screen, so the fixed 400x240 coordinates used throughout cover the display.
        setFullScreenMode(true);

        this.initialized = true;

        // Initialize touch hit region arrays
        buttonPositions = new int[9][2];
        achievementEarned = new boolean[10];
        pauseButtonPositions = new int[4][2]; // 4 pause menu buttons
        pauseButtonPressed = new boolean[4];
        menuButtonPressed = new boolean[9];
        originX = 20;
        originY = 33;
        // Button size comes from frame 0 of the menu sheet and is reused for most hit boxes on
        // every screen.
        buttonWidth = menuButtonSprite.frameWidth(0);
        buttonHeight = menuButtonSprite.frameHeight(0);
        slidingForward = false;
        slidingBack = false;
        rowSpacing = menuButtonSprite.frameHeight(10);
        proEnabled = true;
        scoreStoreHandle = new ScoreStore();
        // Level 1, at index 0, is always unlocked.
        ScoreStore.setUnlocked(0, true);
        // Rebuilds the achievement flags from stored stars, so achievements earned earlier show on
        // the first visit.
        updateStarAchievements();
        showTutorial = true;
        // For example, a platform value "X/1.0" without either vendor substring gives the model
        // "X".
        platformName = System.getProperty("microedition.platform");
        if (platformName.indexOf("Sony") != -1) {
            platformModel = platformName;
        } else if (platformName.indexOf("Samsung") != -1) {
            platformModel = platformName;
        } else {
            slashIndex = platformName.indexOf("/");
            platformModel = slashIndex == -1 ? platformName : platformName.substring(0, slashIndex);
        }
        // Fills the store id and link URLs in GameState before any screen can use them.
        loadStoreConfig();
        helpPending = new boolean[7];
        // Load font with character set used for text rendering
        font = new BitmapFont(SpriteSheet.readResource("/fontstrip.AF"),
            "0123456789!@$%&(),:.+=-abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", true);
        // Load alternate font used in level select screen
        altFont = new BitmapFont(SpriteSheet.readResource("/fontstrip.AF"),
            "0123456789!@$%&(),:.+=-abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", true);
        // Each star slot animates frame set 1 of the win/lost sheet.
        slotAnims = new AnimatedSprite[3];
        // Create star slot animations
        for (int level = 0; level < 3; ++level) {
            slotAnims[level] = new AnimatedSprite(winLostSprite, 1);
        }
        levelSprites = new AnimatedSprite[5];
        for (int level = 0; level < 5; ++level) {
            levelSprites[level] = new AnimatedSprite(null, level);
        }
        // Each image loads in its own try block, so one missing file leaves only that image null.
        // Of these images, only tilesetImage is checked for null later, in loadLevel.
        try {
            tilesetImage = Image.createImage("/tileset.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            penguinRotation1Image = Image.createImage("/penguin-rotation1.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            penguinRotation2Image = Image.createImage("/penguin-rotation2.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            blackPenguinImage = Image.createImage("/black-penguin.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            Image.createImage("/ice-wall15x10.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            Image.createImage("/ice-wall20x20.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            facebookImage = Image.createImage("/fb.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            buyButtonImage = Image.createImage("/buy-button.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // All seven help flags start set, so each level that has a card shows it on its first
        // entry in this run.
        for (int level = 0; level < 7; ++level) {
            helpPending[level] = true;
        }

        // Read level tile data from resource file
        levelData = readTextResource("newArr");
        // Left x of each frame in a rotation strip: entry k is k * width / 10. The table built
        // from the second strip replaces the first, and drawSpinningPenguin uses it for both
        // strips, so the strips are expected to share a width. For example, a 300-px strip gives
        // 0, 30, ..., 270.
        GameState.frameOffsets = new int[][] { {
                0, 1 * penguinRotation1Image.getWidth() / NUMBER_OF_FRAMES,
                2 * penguinRotation1Image.getWidth() / NUMBER_OF_FRAMES,
                3 * penguinRotation1Image.getWidth() / NUMBER_OF_FRAMES,
                4 * penguinRotation1Image.getWidth() / NUMBER_OF_FRAMES,
                5 * penguinRotation1Image.getWidth() / NUMBER_OF_FRAMES,
                6 * penguinRotation1Image.getWidth() / NUMBER_OF_FRAMES,
                7 * penguinRotation1Image.getWidth() / NUMBER_OF_FRAMES,
                8 * penguinRotation1Image.getWidth() / NUMBER_OF_FRAMES,
                9 * penguinRotation1Image.getWidth() / NUMBER_OF_FRAMES
            } };
        GameState.frameOffsets = new int[][] { {
                0, 1 * penguinRotation2Image.getWidth() / NUMBER_OF_FRAMES,
                2 * penguinRotation2Image.getWidth() / NUMBER_OF_FRAMES,
                3 * penguinRotation2Image.getWidth() / NUMBER_OF_FRAMES,
                4 * penguinRotation2Image.getWidth() / NUMBER_OF_FRAMES,
                5 * penguinRotation2Image.getWidth() / NUMBER_OF_FRAMES,
                6 * penguinRotation2Image.getWidth() / NUMBER_OF_FRAMES,
                7 * penguinRotation2Image.getWidth() / NUMBER_OF_FRAMES,
                8 * penguinRotation2Image.getWidth() / NUMBER_OF_FRAMES,
                9 * penguinRotation2Image.getWidth() / NUMBER_OF_FRAMES
            } };
    }

    /**
     * Draws frame 0 of a sheet at (125, 0). Every in-game and secondary screen starts its frame
     * with this call.
     */
    private static void drawBackground(SpriteSheet sprite, Graphics g) {
        sprite.draw(g, 0, 125, 0, 0);
    }

    /**
     * Each call builds a new sheet from the resource bytes, so loading the same resource twice
     * gives two independent objects.
     */
    private SpriteSheet loadSprite(String resource) {
        SpriteSheet sprite = new SpriteSheet();
        sprite.load(SpriteSheet.readResource(resource), true);
        return sprite;
    }

    /**
     * Inverse of unitsToPixels with integer truncation. A round trip can lose up to 3 px: 90 px
     * becomes 22 units, which becomes 88 px.
     */
    private static int pixelsToUnits(int pixels) {
        return (pixels * 100) / 400;
    }

    /**
     * Maps a percentage of the 400-px width to pixels, truncating: 25 becomes 100 and 79 becomes
     * 316.
     */
    private static int unitsToPixels(int units) {
        return (units * 400) / 100;
    }

    /**
     * Vertical counterpart over the 240-px height: 50 becomes 120, and 8 becomes 19 because 1920 /
     * 100 truncates.
     */
    private static int unitsToPixelsY(int units) {
        return (units * 240) / 100;
    }

    /**
     * Main-menu hit test. It returns 1..4 for the dropping column, 5..9 for the bottom row from
     * left to right, or 11 on a miss, and sets the matching pressed flag. The boxes come from
     * buttonPositions as last painted, so results follow the buttons as they drop.
     */
    private int hitMenuButton(int x, int y) {
        int regionX = 0;
        int regionY = 0;
        for (int i = 0; i < 4; i++) {
            regionX = buttonPositions[i][0];
            regionY = buttonPositions[i][1];
            int btnW = 0;
            // Even and odd column buttons take their widths from frames 10 and 11, matching the
            // alternating x of 276 and 268 used in paint state 2.
            if (i % 2 == 0) {
                btnW = menuButtonSprite.frameWidth(10);
            } else {
                btnW = menuButtonSprite.frameWidth(11);
            }
            if (x > regionX - hitTolerance
                && x < regionX + (btnW - hitTolerance)
                && y > regionY - hitTolerance
                && y < regionY + (rowSpacing + hitTolerance)) {
                menuButtonPressed[i] = true;
                return i + 1;
            }
        }
        // Bottom row: slot 8, the rightmost, is tested centred on its stored x, and slot 4 uses
        // the globe button's position. Each stores its pressed flag at the other's index, which is
        // how paint state 2 reads them.
        for (int i = 3; i < 9; i++) {
            regionX = buttonPositions[i][0];
            regionY = buttonPositions[i][1];
            if (i == 8) {
                if (x > buttonPositions[8][0] - buttonWidth / 2
                    && x < buttonPositions[8][0] + buttonWidth / 2
                    && y > buttonPositions[8][1]
                    && y < buttonPositions[8][1] + buttonHeight) {
                    menuButtonPressed[4] = true;
                    return 9;
                }
            } else if (i == 4) {
                if (x > buttonPositions[4][0]
                    && x < buttonPositions[4][0] + buttonWidth
                    && y > buttonPositions[4][1]
                    && y < buttonPositions[4][1] + buttonHeight) {
                    menuButtonPressed[8] = true;
                    return 5;
                }
            } else {
                if (x > regionX && x < regionX + buttonWidth && y > regionY
                    && y < regionY + buttonHeight) {
                    menuButtonPressed[i] = true;
                    return i + 1;
                }
            }
        }
        // 11 means no button was hit; the release switch has no case for it.
        return 11;
    }

    /**
     * Returns level select and help to their first page by zeroing menuScrollX and setting
     * helpPage to 1. It also rebuilds the card anchors from the origin, though paint state 3
     * recomputes those itself each frame.
     */
    private void resetLayout() {
        this.menuScrollX = 0;
        this.layerX = this.originX;
        this.layerY = this.originY;
        this.textX = this.layerX + 37;
        this.textY = this.layerY + 5;
        this.centerX = this.textX + this.levelCardHeight / 2;
        this.centerY = this.textY + this.levelCardHeight / 3;
        this.selectedSlot = 0;
        this.helpPage = 1;
    }

    /**
     * Returns the 0-based index of the first card that holds the point and sets its pressed flag,
     * or GameState.levelCount when none does. Callers add 1 to get a level number, so a miss gives
     * levelCount + 1. Locked cards are also hit, since positions are stored for every card.
     */
    private int hitLevelCard(int x, int y) {
        int levelIndex = 0;
        int cardH = this.levelCardSprite.frameHeight(0);
        int cardW = this.levelCardSprite.frameWidth(0);
        for (levelIndex = 0; levelIndex < GameState.levelCount; ++levelIndex) {
            int left = this.levelCellPositions[levelIndex][0];
            int top = this.levelCellPositions[levelIndex][1];
            if (x > left && x < left + cardW && y > top && y < top + cardH) {
                this.cardPressed[levelIndex] = true;
                break;
            }
        }
        return levelIndex;
    }

    /**
     * Level-select arrow hit test: 1 for the left arrow, 2 for the right, 3 otherwise. The left
     * box starts at x 20 - 16 = 4 and the right at 400 - (20 + 24) = 356, both centred vertically
     * on y 120.
     */
    private int hitLevelSelectArrow(int x, int y) {
        int leftBtnX = this.originX - unitsToPixels(4);
        int leftBtnY = 120 - this.buttonHeight / 2;
        int rightBtnX = 400 - (this.originX + unitsToPixels(6));
        int rightBtnY = 120 - this.buttonHeight / 2;
        if (x > leftBtnX && x < leftBtnX + this.buttonWidth && y > leftBtnY && y < leftBtnY + this.buttonHeight) {
            return 1;
        }
        if (x > rightBtnX && x < rightBtnX + this.buttonWidth && y > rightBtnY && y < rightBtnY + this.buttonHeight) {
            return 2;
        }
        return 3;
    }

    /**
     * Runs when the canvas comes back to the foreground. During play it opens the pause menu with
     * its drop animation, unless skipNextShow lets this one return pass.
     */
    public final void showNotify() {
        if (GameState.state == 4) {
            if (this.skipNextShow) {
                this.skipNextShow = false;
                return;
            }
            this.dropAnimating = true;
            GameState.state = 12;
            return;
        }
    }

    /**
     * An interruption during play pauses at once and stops both level timers. It also clears the
     * pause buttons' pressed looks.
     */
    public final void hideNotify() {
        if (GameState.state == 4) {
            this.dropAnimating = true;

            for (int i = 0; i < 4; i++) {
                this.pauseButtonPressed[i] = false;
            }
            GameState.state = 12;
            this.timerRunning = false;
            this.penaltyTimerRunning = false;
        }
    }

    /**
     * Moves the pause buttons back above the screen, so the next pause drops them in again
     * starting with the first.
     */
    private void resetDropAnimation() {
        this.dropY[0] = -50;
        this.dropY[1] = -50;
        this.dropY[2] = -50;
        this.dropY[3] = -50;
        this.dropIndex = 0;
        this.dropTargetY = 50;
    }

    /**
     * Draws the four pause buttons bottom-up from index 3, records their hit boxes from the
     * current dropY, then advances the drop. One button at a time moves 10 px per frame; once it
     * lands exactly on dropTargetY, the next starts from where it stopped. With dropTargetY at 50,
     * the first button takes 10 frames from -50.
     */
    private void drawPauseMenu(Graphics g) {
        drawBackground(this.backgroundSprite, g);
        this.pauseMenuX = unitsToPixels(50) - this.pauseScreenSprite.frameWidth(2) / 2;
        for (int i = 3; i >= 0; i--) {

            if (i > 1) {
                this.pauseScreenSprite.drawFrame(g, drawIndices[i], pauseButtonPressed[i] ? 1 : 0, pauseMenuX - 10, this.dropY[i], 0);

                this.pauseButtonPositions[i][0] = pauseMenuX - 15;
                this.pauseButtonPositions[i][1] = this.dropY[i];
            } else {

                this.pauseScreenSprite.drawFrame(g, drawIndices[i],
                    pauseButtonPressed[i] ? 1 : 0, pauseMenuX,
                    this.dropY[i], 0);

                this.pauseButtonPositions[i][0] = this.pauseMenuX;
                this.pauseButtonPositions[i][1] = this.dropY[i];
            }
        }
        // Each button that lands adds rowSpacing + 14 to the target. Because the test is for
        // equality, that gap must be a multiple of the 10-px step.
        if (this.dropAnimating) {
            if (dropIndex < 4) {
                this.dropY[dropIndex] += 10;
                if (this.dropY[this.dropIndex] == this.dropTargetY) {
                    this.dropIndex++;
                    if (this.dropIndex < 4) {
                        this.dropY[this.dropIndex] = this.dropY[this.dropIndex - 1];
                        this.dropTargetY = this.dropTargetY + this.rowSpacing + 14;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                // The frame after the fourth button lands ends the animation, and from then on
                // releases choose pause actions.
                this.dropAnimating = false;
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Returns 1..4 for the button whose box holds the point and sets its pressed flag, or 10 on a
     * miss. Buttons 0 and 1 take their width from frame 3 and buttons 2 and 3 from frame 4; all
     * use rowSpacing as the height.
     */
    private int hitPauseButton(int x, int y) {
        for (int i = 0; i < 4; i++) {
            int buttonX = this.pauseButtonPositions[i][0];
            int buttonY = this.pauseButtonPositions[i][1];
            int buttonWidth = 0;
            if (i < 2) {
                buttonWidth = this.pauseScreenSprite.frameWidth(3);
            } else {
                buttonWidth = this.pauseScreenSprite.frameWidth(4);
            }
            if (x > buttonX && x < buttonX + buttonWidth && y > buttonY
                && y < buttonY + this.rowSpacing) {
                this.pauseButtonPressed[i] = true;
                return i + 1;
            }
        }
        return 10;
    }

    /**
     * Result screen. Its panel and stars slide in first, and input is accepted only once
     * resultPanelY reaches its resting value.
     */
    private void drawResultScreen(Graphics g) {
        // These spacing fields are shared with other screens, so each screen sets them before use.
        this.offsetStep = 20;
        this.spacing = 5;

        // star slot positions
        this.starRowX = this.resultPanelX + unitsToPixels(4);
        this.starRowY = this.resultPanelY + unitsToPixelsY(4);
        this.spriteWidth = this.winLostSprite.frameWidth(0);
        this.spriteHeight = this.winLostSprite.frameHeight(0);
        // Submit sits at (280, 204) and feedback at (20, 204); hitResultButton reads these same
        // fields.
        this.buttonX = unitsToPixels(70);
        this.buttonY = unitsToPixelsY(85);
        this.button2X = unitsToPixels(5);
        this.button2Y = unitsToPixelsY(85);

        // The navigation icons hang below the panel: 8 px left of its x and 153 px below its top.
        this.iconX = this.resultPanelX - unitsToPixels(2);
        this.iconY = this.resultPanelY + unitsToPixelsY(64);

        // slide the panel in from the top
        if (this.resultPanelY < unitsToPixelsY(0)) {
            this.resultPanelY += 20;
        }
        // Trace from -300: 20-px steps reach -20. The next frame goes -20 to 0 through the first
        // test and 0 to 10 through this one. Then 10 becomes 20, and 20 is not below 16, so the
        // panel rests there.
        if (this.resultPanelY >= unitsToPixelsY(0) && this.resultPanelY < unitsToPixelsY(7)) {
            this.resultPanelY += 10;
        }
        drawBackground(this.backgroundSprite, g);
        drawCircleBadge(this.resultPanelX, this.resultPanelY, badgeWidth, badgeHeight, g);
        // Empty star outlines and their slot coordinates are drawn only after a win; the awarded
        // stars later land on these coordinates.
        if (proEnabled) {
            this.winLostSprite.drawFrame(g, 0, 0, this.starRowX, this.starRowY, 0);
            this.starSlots[0][0] = this.starRowX;
            this.starSlots[0][1] = this.starRowY;
            // Draw second star slot
            this.winLostSprite.drawFrame(g, 0, 0, this.starRowX
                + (this.spriteWidth + offsetStep), this.starRowY - 30, 0);

            this.starSlots[1][0] = this.starRowX
                + (this.spriteWidth + offsetStep);
            this.starSlots[1][1] = this.starRowY - 30;

            this.winLostSprite.drawFrame(g, 0, 0, this.starRowX
                + ((this.spriteWidth + offsetStep) << 1), this.starRowY, 0);

            this.starSlots[2][0] = this.starRowX
                + ((this.spriteWidth + offsetStep) << 1);
            this.starSlots[2][1] = this.starRowY;
        }

        // draw buttons
        this.globeSprite.drawFrame(g, 1, replayPressed ? 1 : 0, this.iconX
            + this.buttonWidth, this.iconY, 0);
        this.globeSprite.drawFrame(g, 2, backPressed ? 1 : 0,
            this.iconX + (this.buttonWidth << 1)
            + (this.globeSprite.frameWidth(3) / 2),
            this.iconY, 0);
        // The social and next icons sit 35 px above the replay and back icons and appear only
        // after a win.
        if (proEnabled) {
            this.globeSprite.drawFrame(g, 0, facebookPressed ? 1 : 0,
                this.iconX, this.iconY - 35, 0);
            this.globeSprite.drawFrame(g, 3, nextPressed ? 1 : 0,
                this.iconX + (this.buttonWidth * 3)
                + (this.globeSprite.frameWidth(3) / 2),
                this.iconY - 35, 0);
        }

        // This value is 20, the panel's resting y. Text, stars and dialogs are drawn only once the
        // slide-in has finished.
        if (this.resultPanelY == unitsToPixelsY(8) + 1) {

            // Frame 3 of the sheet is drawn for a win and frame 2 for a loss.
            this.winLostSprite.drawFrame(g, proEnabled ? 3 : 2, 0, unitsToPixels(41), unitsToPixelsY(20), 0);

            for (int i = 0; i < 4; i++) {
                this.bannerSprite.drawFrame(g, i,
                    this.bannerPressed[i] ? 1 : 0, this.bannerX,
                    this.bannerY + (this.bannerSprite.frameHeight(1)) * i, 0);
            }
            this.bannerSprite.drawFrame(g, 4,
                this.bannerPressed[4] ? 1 : 0, unitsToPixels(3),
                unitsToPixelsY(5), 0);

            if (!proEnabled) {
                this.font.draw(g, "Don't give up Bravo!",
                    unitsToPixels(50), unitsToPixelsY(40), 0 + 1);
                this.font.draw(g, "You can do it.....", unitsToPixels(50),
                    unitsToPixelsY(50), 0 + 1);
            }
            if (proEnabled) {
                // Star hand-out: the animation in the current slot plays until advance() reports
                // it is done. That star is then pinned to its slot and the next slot starts, with
                // slotIndex stopping at starCount - 1. For example, with two stars, slot 0
                // finishes and slot 1 plays next.
                if (this.autoMoving) {
                    if (this.slotAnims[this.slotIndex].advance()) {
                        this.slotX[this.slotIndex] = this.starSlots[this.slotIndex][0];
                        this.slotY[this.slotIndex] = this.starSlots[this.slotIndex][1];
                        this.moveCount++;
                        if (this.slotIndex < this.starCount - 1) {
                            this.slotIndex++;
                        }
                    } else if (this.slotIndex == this.starCount) {
                        this.autoMoving = false;
                    }
                    this.slotAnims[this.slotIndex].draw(g, this.starSlots[this.slotIndex][0],
                        this.starSlots[this.slotIndex][1], 0, false);
                }

                // Awarded stars are drawn at slotX/slotY, which stay off screen at -500 until
                // their animation ends.
                for (int i = 0; i < this.starCount; i++) {
                    this.winLostSprite.drawFrame(g, 1, 3, slotX[i],
                        slotY[i], 0);
                }
            }

            if (proEnabled) {
                // ScoreStore arrays are 0-based, hence currentLevel - 1.
                this.font.draw(g, "Best Score  " + ScoreStore.bestScore(currentLevel - 1),
                    unitsToPixels(50), unitsToPixelsY(23) + this.font.lineHeight(), 0 + 1);
                this.font.draw(g, "Level Score " + lastScore,
                    unitsToPixels(50), unitsToPixelsY(24)
                    + (this.font.lineHeight() << 1), 0 + 1);
                this.font.draw(g, "Bonus Score " + bonusScore,
                    unitsToPixels(50), unitsToPixelsY(25)
                    + this.font.lineHeight() * 3, 0 + 1);
                this.font.draw(g, "Total Score " + totalScore,
                    unitsToPixels(50), unitsToPixelsY(29)
                    + (this.font.lineHeight() << 2), 0 + 1);
                this.font.draw(g, "Overall Score ", this.buttonX, this.buttonY
                    - (this.font.lineHeight() << 1), 0);
                this.font.draw(g, "" + overallScore, this.buttonX
                    + (this.winLostSprite.frameWidth(6) / 2), this.buttonY
                    - this.font.lineHeight(), 0 + 1);
                // White rule drawn under the score lines.
                g.setColor(255, 255, 255);
                g.fillRect(unitsToPixels(34), unitsToPixelsY(17)
                    + this.font.lineHeight() * 5 + 10, 130, 3);
                // draw web connection state
                if (this.spinnerY < unitsToPixelsY(14)) {
                    this.spinnerY += 30;
                }
                if (GameState.showSpinner) {
                    this.winLostSprite.drawFrame(g, 6, 0, unitsToPixels(3),
                        this.spinnerY, 0);
                }
                // Network dialogs: the no-connection dialog takes precedence over the connecting
                // one. Both reuse the dialog rectangle and drawPanel's button, and releasing on
                // that button in state 5 clears every network flag.
                if (GameState.noConnection) {
                    drawPanel(g, this.dialogX, this.dialogY, this.dialogW,
                        this.dialogH, true);
                    this.font.draw(g, "  Data connction  ", unitsToPixels(50),
                        unitsToPixelsY(40), 0 + 1);
                    this.font.draw(g, "  not available.", unitsToPixels(50),
                        unitsToPixelsY(50), 0 + 1);
                } else if (GameState.connecting) {
                    drawPanel(g, this.dialogX, this.dialogY, this.dialogW,
                        this.dialogH, true);
                    this.altFont.draw(g, "Connecting.....", this.dialogX
                        + (this.dialogW / 2)
                        - (this.font.textWidth("LOADING.....") / 2),
                        this.dialogY + (this.dialogH / 2)
                        - this.font.textHeight("LOADING....."), 0);
                }

                // Confirmation dialogs for a finished score or feedback send. They appear while
                // submitFlow and the matching flag are set and onlineMode is clear, and the same
                // panel button dismisses them.
                if (GameState.state == 5 && GameState.submitFlow && GameState.resultPending
                    && !GameState.onlineMode) {
                    drawPanel(g, this.dialogX, this.dialogY,
                        this.dialogW, this.dialogH, true);
                    this.font.draw(g, "SCORE SUBMITTED",
                        this.dialogX + (this.dialogW / 2)
                        - (this.font.textWidth("SCORE SUBMITTED") / 2),
                        this.dialogY + (this.dialogH / 2)
                        - (this.font.textHeight("SCORE SUBMITTED") << 1),
                        0);
                    this.font.draw(g, "SUCCESSFULLY",
                        this.dialogX + (this.dialogW / 2)
                        - (this.font.textWidth("SUCCESSFULLY") / 2),
                        this.dialogY + (this.dialogH / 2)
                        - (this.font.textHeight("SUCCESSFULLY"))
                        + this.spacing,
                        0);
                }
                if (GameState.state == 5 && GameState.submitFlow && GameState.feedbackFlow
                    && !GameState.onlineMode) {
                    drawPanel(g, this.dialogX, this.dialogY,
                        this.dialogW, this.dialogH, true);
                    this.font.draw(g, "FEEDBACK SUBMITTED",
                        this.dialogX + (this.dialogW / 2)
                        - (this.font.textWidth("FEEDBACK SUBMITTED") / 2),
                        this.dialogY + (this.dialogH / 2)
                        - (this.font.textHeight("SCORE SUBMITTED") << 1),
                        0);
                    this.font.draw(g, "SUCCESSFULLY",
                        this.dialogX + (this.dialogW / 2)
                        - (this.font.textWidth("SUCCESSFULLY") / 2),
                        this.dialogY + (this.dialogH / 2)
                        - (this.font.textHeight("SUCCESSFULLY"))
                        + this.spacing, 0);
                }
                // Purchase dialog drawn over everything else. Its close icon sits at the dialog's
                // top-right corner. The buy image is split into two 101-px halves: the left half
                // for normal and the right half for pressed.
                if (this.gameFinished) {
                    drawPanel(g, this.dialogX, this.dialogY,
                        this.dialogW + 10, this.dialogH + 10, false);
                    this.globeSprite.drawFrame(g, 8, 0, this.dialogX
                        + this.dialogW - 10, this.dialogY - 10, 0);
                    this.font.drawWrapped(g,
                        "Please purchase Frozen Penguin(PRO) AD-Free version to enjoy the remaining levels",
                        this.dialogX, this.dialogY + 5,
                        this.dialogW - 5, this.dialogH - 5, 65);
                    if (!this.buyPressed) {
                        g.drawRegion(buyButtonImage, 0, 0, 101,
                            buyButtonImage.getHeight(), 0,
                            unitsToPixels(38), unitsToPixelsY(67), 0);
                    } else {
                        g.drawRegion(buyButtonImage, 101, 0, 101,
                            buyButtonImage.getHeight(), 0,
                            unitsToPixels(38), unitsToPixelsY(67), 0);
                    }
                }
            }
            // Submit and feedback are drawn after a loss too, but hitResultButton accepts them
            // only after a win.
            this.winLostSprite.drawFrame(g, 5, submitPressed ? 1 : 0,
                this.buttonX, this.buttonY, 0);
            this.winLostSprite.drawFrame(g, 4, feedbackPressed ? 1 : 0,
                this.button2X, this.button2Y, 0);
        }
    }

    /**
     * Returns 3 for submit, 4 feedback, 5 the social icon, 6 replay, 7 back, 8 next, or 10 on a
     * miss. The boxes mirror the icon layout in drawResultScreen, so a change there must be copied
     * here. Submit and feedback take their width from frame 10 of the menu sheet and their height
     * from rowSpacing.
     */
    private int hitResultButton(int x, int y) {
        // Check touch hit region for the submit and feedback buttons
        if (proEnabled) {
            if (x >= this.buttonX
                && x <= this.buttonX + (this.menuButtonSprite.frameWidth(10))
                && y > this.buttonY
                && y <= this.buttonY + (this.rowSpacing)) {
                return 3;
            }

            if (x >= this.button2X
                && x <= this.button2X + (this.menuButtonSprite.frameWidth(10))
                && y > this.button2Y
                && y <= this.button2Y + (this.rowSpacing)) {
                return 4;
            }
        }

        // Check touch hit regions for the navigation buttons
        for (int i = 0; i < 4; i++) {
            if ((x > this.iconX)
                && (x <= this.iconX + this.buttonWidth)
                && (y > this.iconY - 35)
                && (y <= this.iconY - 35 + this.globeSprite
                .frameHeight(0))) {
                return 5;
            }
            if ((x > this.iconX
                + (this.buttonWidth * 3)
                + (this.globeSprite.frameWidth(3) / 2))
                && (x <= this.iconX + (this.buttonWidth * 3)
                    + (this.globeSprite.frameWidth(3) / 2) + this.buttonWidth)
                && (y > this.iconY - 35)
                && (y <= this.iconY - 35 + this.globeSprite
                .frameHeight(0))) {
                return 8;
            }
            if ((x > this.iconX + this.buttonWidth)
                && (x <= this.iconX + (this.buttonWidth << 1))
                && (y > this.iconY)
                && (y <= this.iconY + this.buttonHeight)) {
                return 6;
            }

            if ((x > this.iconX
                + ((this.buttonWidth << 1) + (this.globeSprite.frameWidth(3) / 2)))
                && (x <= this.iconX
                    + ((this.buttonWidth << 1) + (this.globeSprite.frameWidth(3) / 2)) + this.buttonWidth)
                && (y > this.iconY)
                && (y <= this.iconY + this.buttonHeight)) {
                return 7;
            }
        }
        return 10;
    }

    /**
     * Returns 1..4 for a stacked banner link, 5 for the single link at (12, 12), or 11 on a miss.
     * Row i starts at bannerY plus i times the height of frame i.
     */
    private int hitBannerLink(int x, int y) {
        // Check touch hit regions of the banner links
        int i = 0;
        while (i < 4) {
            if (x > this.bannerX
                && x < this.bannerX
                + (this.bannerSprite.frameWidth(i))
                && y > this.bannerY
                + (this.bannerSprite.frameHeight(i)) * i
                && y < this.bannerY
                + (this.bannerSprite.frameHeight(i)) * i
                + (this.bannerSprite.frameHeight(i))) {
                this.bannerPressed[i] = true;
                return i + 1;
            } else {
                if (x > unitsToPixels(3)
                    && x < unitsToPixels(3)
                    + (this.bannerSprite.frameWidth(0))
                    && y > unitsToPixelsY(5)
                    && y < unitsToPixelsY(5)
                    + this.bannerSprite.frameWidth(0)) {
                    this.bannerPressed[4] = true;
                    return 5;
                }
                i++;
            }
        }
        return 11;
    }

    /**
     * Draws two filled circles: a dark one, then a lighter one inset by 3 px, which leaves a 3-px
     * rim.
     */
    private static void drawCircleBadge(int x, int y, int width, int height,
        Graphics g) {
        g.setColor(3, 69, 121);
        g.fillArc(x, y, width, height, 0, 360);
        g.setColor(7, 170, 251);
        g.fillArc(x + 3, y + 3, width - 6, height - 6, 0, 360);
    }

    /**
     * Sends overallScore with the stored player id, a uid made of the id plus its suffix, the
     * store id, and the screen size and model. Player-derived values are percent-encoded. It does
     * nothing unless GameState.onlineMode is set, and it passes 1 to send, where the scoreboard
     * fetch passes 0.
     */
    private void submitScore() {
        if (GameState.onlineMode) {
            String scoreData = "http://scores.example/scorecenter2/index.php?gamename=FrozenPenguin&&player="
                + encodeQuery(ScoreStore.playerId())
                + "&&score="
                + overallScore
                + "&&data=submit&&uid="
                + encodeQuery(ScoreStore.playerId()
                + ScoreStore.uidSuffix())
                + "&&store="
                + GameState.storeId
                + "&&res="
                + 240 + "x" + 400 + "Model" + platformModel;
            this.httpRequest = new HttpRequest(scoreData, false);
            this.httpRequest.send(1);
        }
    }

    /**
     * Parses /store.txt as a run of KEY-value# fields. Each key is searched for by text, and its
     * value runs from just after the dash to the next '#'. For example, text holding
     * STORE-ab12#BUY-xyz# gives storeId "ab12" and buyUrl "xyz". Keys are case-sensitive, so
     * GREEDY- and GReedy- fill different fields.
     */
    private void loadStoreConfig() {
        InputStream storeInput = this.getClass().getResourceAsStream("/store.txt");
        StringBuffer storeBuffer = new StringBuffer();

        int ch;
        try {
            // Reads one byte at a time and casts it to char, so only single-byte text reads
            // correctly.
            while ((ch = storeInput.read()) != -1) {
                storeBuffer.append((char) ch);
            }
            this.storeText = storeBuffer.toString();
            storeInput.close();
        } catch (Exception ex) {
        }
        this.searchStart = this.storeText.indexOf("STORE-");
        this.searchStart += ("STORE-").length();
        this.searchEnd = this.storeText.indexOf("#", this.searchStart);
        GameState.storeId = this.storeText.substring(this.searchStart, this.searchEnd);

        this.searchStart = this.storeText.indexOf("FACEBOOK-");
        this.searchStart += ("FACEBOOK-").length();
        this.searchEnd = this.storeText.indexOf("#", this.searchStart);
        GameState.facebookUrl = this.storeText.substring(this.searchStart,
            this.searchEnd);

        this.searchStart = this.storeText.indexOf("LEADER-");
        this.searchStart += ("LEADER-").length();
        this.searchEnd = this.storeText.indexOf("#", this.searchStart);
        this.storeText.substring(this.searchStart, this.searchEnd);

        this.searchStart = this.storeText.indexOf("MOREGAMES-");
        this.searchStart += ("MOREGAMES-").length();
        this.searchEnd = this.storeText.indexOf("#", this.searchStart);
        GameState.moreGamesIosUrl = this.storeText.substring(this.searchStart, this.searchEnd);

        this.searchStart = this.storeText.indexOf("SPARKY-");
        this.searchStart += ("SPARKY-").length();
        this.searchEnd = this.storeText.indexOf("#", this.searchStart);
        GameState.sparkyUrl = this.storeText.substring(this.searchStart,
            this.searchEnd);

        this.searchStart = this.storeText.indexOf("GREEDY-");
        this.searchStart += ("GREEDY-").length();
        this.searchEnd = this.storeText.indexOf("#", this.searchStart);
        GameState.greedyUrl = this.storeText.substring(this.searchStart,
            this.searchEnd);

        this.searchStart = this.storeText.indexOf("GReedy-");
        this.searchStart += ("GReedy-").length();
        this.searchEnd = this.storeText.indexOf("#", this.searchStart);
        GameState.greedyAltUrl = this.storeText.substring(this.searchStart,
            this.searchEnd);

        this.searchStart = this.storeText.indexOf("FLUMMOX-");
        this.searchStart += ("FLUMMOX-").length();
        this.searchEnd = this.storeText.indexOf("#", this.searchStart);
        GameState.flummoxUrl = this.storeText.substring(this.searchStart,
            this.searchEnd);

        this.searchStart = this.storeText.indexOf("SNAP-");
        this.searchStart += ("SNAP-").length();
        this.searchEnd = this.storeText.indexOf("#", this.searchStart);
        GameState.snapUrl = this.storeText.substring(this.searchStart,
            this.searchEnd);

        this.searchStart = this.storeText.indexOf("BUY-");
        this.searchStart += ("BUY-").length();
        this.searchEnd = this.storeText.indexOf("#", this.searchStart);
        GameState.buyUrl = this.storeText.substring(this.searchStart, this.searchEnd);
    }

    /**
     * Clears the pressed looks of the cards, menu buttons 0..7 and screen buttons, and forgets
     * lastButton. Release handlers start from it, so a button only looks pressed while it is held.
     */
    private void resetInputFlags() {
        for (int i = 0; i < GameState.levelCount; i++) {
            this.cardPressed[i] = false;
        }
        for (int i = 0; i < 8; i++) {
            this.menuButtonPressed[i] = false;
        }
        this.nextPressed = false;
        this.previousPressed = false;
        this.backPressed = false;
        this.facebookPressed = false;
        this.feedbackPressed = false;
        this.replayPressed = false;
        this.submitPressed = false;
        this.buttonHighlighted = false;
        this.lastButton = 0;
    }

    /**
     * Draws all three help pages side by side, 400 px apart and shifted left by scrollTarget, so a
     * slide just moves the strip. When scrollTarget lands on a page boundary while a slide is
     * requested, the request is cleared and helpPage updated. For example, a right slide from page
     * 1 stops at 400 and sets page 2.
     */
    private void drawHelpScreen(Graphics g) {

        this.layerX = originX;
        this.layerY = originY - 5;
        this.textX = layerX + 37;
        this.textY = layerY + unitsToPixelsY(2);

        this.layerX -= this.scrollTarget;
        drawBackground(this.backgroundSprite, g);

        if (this.scrollTarget == 400 && slideRightRequested) {
            this.slideRightRequested = false;
            this.helpPage = 2;
        }
        if (this.scrollTarget == 800 && slideRightRequested) {
            this.slideRightRequested = false;
            this.helpPage = 3;
        }
        if (this.scrollTarget == 0 && slideLeftRequested) {
            this.slideLeftRequested = false;
            this.helpPage = 1;
        }
        if (this.scrollTarget == 400 && slideLeftRequested) {
            this.slideLeftRequested = false;
            this.helpPage = 2;
        }
        // One pass per page: a back arrow on page 1 and a previous arrow on the others at the
        // page's left, a next arrow while on page 1 or 2, then the panel and that page's pictures.
        for (int i = 0; i < 3; i++) {
            this.globeSprite.drawFrame(g, (i == 0 ? 2 : 4),
                (i == 0 ? (this.backPressed ? 1 : 0)
                    : (previousPressed ? 1 : 0)),
                this.layerX - unitsToPixels(2),
                120 - this.buttonHeight / 2, 0);
            if (helpPage == 1) {
                this.globeSprite.drawFrame(g, 3, 0 + (nextPressed ? 1 : 0), 400
                    - (this.layerX + unitsToPixels(8)),
                    120 - this.buttonHeight / 2, 0);
            }
            if (helpPage == 2) {
                this.globeSprite.drawFrame(g, 3, 0 + (nextPressed ? 1 : 0), 400
                    - (this.layerX + unitsToPixels(8)),
                    120 - this.buttonHeight / 2, 0);
            }
            drawPanel(g, 0 + this.layerX + unitsToPixels(13), 0
                + this.layerY, panelW, this.panelH, false);
            if (i == 0) {
                this.help1Sprite.drawFrame(g, 0, 0, this.layerX
                    + unitsToPixels(15), 0 + this.layerY, 0);
                this.help1Sprite.drawFrame(g, 1, 0, 0 + this.layerX
                    + unitsToPixels(22),
                    0 + this.layerY + unitsToPixelsY(45), 0);
                this.menuButtonSprite.drawFrame(g, 6, 0, unitsToPixels(33)
                    + this.layerX, unitsToPixelsY(2), 0);
            }
            if (i == 1) {
                this.help2Sprite.draw(g, 0, 0 + this.layerX + unitsToPixels(15),
                    0 + this.layerY + unitsToPixelsY(8), 0);
                this.help3Sprite.draw(g, 0, 0
                    + this.layerX + unitsToPixels(30)
                    + this.help2Sprite.frameWidth(0),
                    0 + this.layerY + unitsToPixelsY(8), 0);
                this.help7Sprite.draw(g, 0, 0 + this.layerX
                    + unitsToPixels(30),
                    0 + this.layerY + this.help5Sprite.frameHeight(0)
                    + unitsToPixelsY(25),
                    0);
                this.menuButtonSprite.drawFrame(g, 6, 0,
                    unitsToPixels(33) + this.layerX, unitsToPixelsY(2), 0);
            }
            if (i == 2) {
                this.help5Sprite.draw(g, 0, 0 + this.layerX + unitsToPixels(15),
                    0 + this.layerY + unitsToPixelsY(8), 0);
                this.help6Sprite.draw(g, 0, 0 + this.layerX + unitsToPixels(42),
                    0 + this.layerY + unitsToPixelsY(8), 0);
                this.help4Sprite.draw(g, 0, 0 + this.layerX
                    + unitsToPixels(30),
                    0 + this.layerY + this.help5Sprite.frameHeight(0)
                    + unitsToPixelsY(25),
                    0);
                this.menuButtonSprite.drawFrame(g, 6, 0,
                    unitsToPixels(33) + this.layerX, unitsToPixelsY(2), 0);
            }
            // Moves the anchors one screen to the right for the next page.
            this.layerX += 400;
            this.textX += 400;
        }

    }

    /**
     * Same as hitLevelSelectArrow but with the help screen's arrow offsets, 2 and 8 units instead
     * of 4 and 6.
     */
    private int hitHelpButton(int x, int y) {
        // The left box starts at x 20 - 8 = 12 and the right box at 400 - (20 + 32) = 348.
        int leftBtnX = this.originX - unitsToPixels(2);
        int leftBtnY = 120 - this.buttonHeight / 2;
        int rightBtnX = 400 - (this.originX + unitsToPixels(8));
        int rightBtnY = 120 - this.buttonHeight / 2;

        if (x > leftBtnX && x < leftBtnX + this.buttonWidth && y > leftBtnY
            && y < leftBtnY + this.buttonHeight) {
            return 1;
        }
        if (x > rightBtnX && x < rightBtnX + this.buttonWidth && y > rightBtnY
            && y < rightBtnY + this.buttonHeight) {
            return 2;
        }
        return 3;
    }

    /**
     * Moves the help strip 40 px toward the requested side. Paint calls it once per frame while a
     * request is open, so a page turn takes 10 frames.
     */
    private void scrollHelp() {
        if (this.slideRightRequested) {
            this.scrollTarget += 40;
        }
        if (this.slideLeftRequested) {
            this.scrollTarget -= 40;
        }
    }

    /**
     * Draws a rounded panel with a 3-px dark border. It also moves okX to the right edge and sets
     * startButtonX/Y from this panel's width and height, which the start and dismiss hit tests
     * read. For example, the 208x96 tutorial panel gives startButtonX = 200 - 104 - buttonWidth /
     * 2.
     */
    private void drawPanel(Graphics g, int x, int y, int width, int height, boolean showShare) {
        this.spacing = 5;
        this.offsetStep = 5;
        this.okX = 400 - this.buttonWidth;
        this.startButtonX = (200) - width / 2 - this.buttonWidth / 2;
        this.startButtonY = 120 - height / 2 - this.buttonHeight / 2;

        g.setColor(3, 69, 121);
        g.fillRoundRect(x - 3, y - 3, width + 6, height + 6, 20, 20);
        g.setColor(7, 170, 251);
        g.fillRoundRect(x, y, width, height, 20, 20);
        if (showShare) {
            this.globeSprite.drawFrame(g, 8, buttonHighlighted ? 1 : 0,
                this.startButtonX, this.startButtonY, 0);
        }
    }

    /**
     * Scoreboard: panel, title, back and paging arrows, and up to five rows 30 px apart below
     * pageUpY, which is 52. While onlineMode is set, it shows the fixed sample table once no
     * request is connecting, or a loading text while one is. When onlineMode is clear, it shows
     * GameState's rank rows starting at currentPage.
     */
    private void drawScoreboard(Graphics g) {
        this.centerXScreen = 200;
        this.centerYScreen = 120;
        this.spacing = 5;
        this.offsetStep = 5;
        this.backX = unitsToPixels(1);
        this.backY = this.centerYScreen - buttonHeight / 2;
        this.pageUpX = unitsToPixels(88);
        this.pageUpY = unitsToPixelsY(22);
        this.pageDownX = unitsToPixels(88);
        this.pageDownY = unitsToPixelsY(70);
        drawBackground(this.backgroundSprite, g);
        drawPanel(g, unitsToPixels(12), unitsToPixelsY(10),
            unitsToPixels(70) + 20, unitsToPixelsY(85), false);
        this.menuButtonSprite
            .draw(g, 9,
                this.centerXScreen
                - (this.menuButtonSprite.frameWidth(11) / 2),
                unitsToPixelsY(3), 0);
        this.globeSprite.drawFrame(g, 2, this.backPressed ? 1 : 0,
            this.backX, this.backY, 0);
        if (GameState.onlineMode && !GameState.connecting) {
            this.altFont.draw(
                g,
                "" + this.scoreHeaders[0] + "   "
                + this.scoreHeaders[1] + "   "
                + this.scoreHeaders[2] + "   "
                + this.scoreHeaders[3],
                unitsToPixels(13), this.pageUpY + this.spacing, 0);
            for (int i = 0; i < 5; i++) {
                this.altFont.draw(g, "" + (i + 1), unitsToPixels(18),
                    this.pageUpY + (buttonHeight * 3) / 4
                    + (spacing * 6 * (i)), 1);
                this.altFont.draw(g, playerNames[i], unitsToPixels(29),
                    this.pageUpY + (buttonHeight * 3) / 4
                    + (spacing * 6 * (i)), 0);
                this.altFont.draw(g, "" + playerScores[i], unitsToPixels(54),
                    this.pageUpY + (buttonHeight * 3) / 4
                    + (spacing * 6 * (i)), 1);
                this.altFont.draw(g, playerCountries[i],
                    unitsToPixels(73) + (offsetStep * 3),
                    this.pageUpY + (buttonHeight * 3) / 4
                    + (spacing * 6 * (i)), 1);
            }
            // Drawing the sample table also clears the no-connection flag.
            GameState.noConnection = false;
        } else if (GameState.connecting) {
            this.altFont.draw(g, "LOADING.....", this.centerXScreen
                - (this.font.textWidth("LOADING.....") / 2),
                this.centerYScreen - this.font.textHeight("LOADING....."),
                0);
        }

        if (!GameState.onlineMode) {
            this.altFont.draw(
                g,
                "" + this.scoreHeaders[0] + "   "
                + this.scoreHeaders[1] + "   "
                + this.scoreHeaders[2] + "   "
                + this.scoreHeaders[3], unitsToPixels(13),
                this.pageUpY + this.spacing, 0);
            for (int i = 0; i < 5; i++) {
                // Row i shows rank currentPage + i from the 0-based GameState arrays; only rows
                // below rankRows are drawn.
                if (i < GameState.rankRows) {
                    this.altFont.draw(g, "" + (this.currentPage + i),
                        unitsToPixels(18),
                        this.pageUpY + (buttonHeight * 3) / 4
                        + (spacing * 6 * (i)), 1);
                    this.altFont.draw(g, GameState.rankNames[this.currentPage
                        + i - 1], unitsToPixels(29), this.pageUpY
                        + (buttonHeight * 3) / 4 + (spacing * 6 * (i)),
                        0);
                    this.altFont.draw(g, GameState.rankScores[this.currentPage
                        + i - 1], unitsToPixels(54), this.pageUpY
                        + (buttonHeight * 3) / 4 + (spacing * 6 * (i)),
                        1);
                    this.altFont.draw(g, GameState.rankCountries[this.currentPage
                        + i - 1], unitsToPixels(73) + (offsetStep * 3),
                        this.pageUpY + (buttonHeight * 3) / 4
                        + (spacing * 6 * (i)), 1);
                }
            }
            // Any record in the store means a name was saved earlier. With a rank text it is
            // shown; otherwise the screen prompts for a submission.
            try {
                if ((null != GameState.rankText)
                    && (ScoreStore.records.getNumRecords() != 0)) {
                    this.altFont.draw(g, "Your Rank : " + GameState.rankText,
                        unitsToPixels(13), unitsToPixelsY(13), 0);
                } else {
                    this.altFont.draw(g, "Submit your score", unitsToPixels(13),
                        unitsToPixelsY(13), 0);
                }
            } catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            }
        }
        this.globeSprite.drawFrame(g, 7, this.pageUpPressed ? 1 : 0, this.pageUpX,
            this.pageUpY, 0);
        this.globeSprite.drawFrame(g, 6, this.pageDownPressed ? 1 : 0, this.pageDownX,
            this.pageDownY, 0);
    }

    /**
     * Shows three achievements starting at achievementPage, each with its icon and a lock overlay
     * from frame 10 when not earned. The text names 9 stars per group, so index 4 reads "Collect
     * 45 Stars". Row i sits (frame 3 height + 5) * i below y 40.
     */
    private void drawAchievements(Graphics g) {
        this.centerXScreen = 200;
        this.centerYScreen = 120;
        this.spacing = 5;
        this.offsetStep = 5;
        this.backX = unitsToPixels(1);
        this.backY = this.centerYScreen - buttonHeight / 2;
        this.pageUpX = unitsToPixels(88);
        this.pageUpY = unitsToPixelsY(20);
        this.pageDownX = unitsToPixels(88);
        this.pageDownY = unitsToPixelsY(70);
        drawBackground(this.backgroundSprite, g);
        drawPanel(g, unitsToPixels(12), unitsToPixelsY(10),
            unitsToPixels(70) + 20, unitsToPixelsY(85), false);
        this.menuButtonSprite.draw(g, 11, centerXScreen
            - (menuButtonSprite.frameWidth(11) / 2),
            unitsToPixelsY(6), 0);

        this.globeSprite.drawFrame(g, 2, this.backPressed ? 1 : 0,
            this.backX, this.backY, 0);
        this.globeSprite.drawFrame(g, 7, this.pageUpPressed ? 1 : 0, this.pageUpX,
            this.pageUpY, 0);
        this.globeSprite.drawFrame(g, 6, this.pageDownPressed ? 1 : 0, this.pageDownX,
            this.pageDownY, 0);

        for (int i = 0; i < 3; i++) {
            this.achievementSprite.draw(
                g,
                this.achievementPage + i,
                unitsToPixels(18),
                this.centerYScreen - this.dialogOffset / 2
                + (this.spacing * 6) + (achievementSprite.frameHeight(3) + this.spacing)
                * i, 0);
            if (!achievementEarned[this.achievementPage + i]) {
                this.achievementSprite.draw(
                    g,
                    10,
                    unitsToPixels(18),
                    this.centerYScreen - this.dialogOffset / 2
                    + (achievementSprite.frameHeight(3) - achievementSprite.frameHeight(1))
                    + (this.spacing * 6) + (achievementSprite.frameHeight(3) + this.spacing)
                    * i, 0);
            }
            if (achievementEarned[this.achievementPage + i]) {
                this.altFont.draw(
                    g,
                    "Collected "
                    + (9 * (this.achievementPage + i + 1))
                    + " Stars ",
                    unitsToPixels(24) + achievementSprite.frameWidth(0),
                    unitsToPixelsY(22) + (achievementSprite.frameHeight(0) + this.spacing)
                    * i, 0);
                this.altFont
                    .draw(g, "Consecutively", unitsToPixels(24)
                        + achievementSprite.frameWidth(0), unitsToPixelsY(27)
                        + (achievementSprite.frameHeight(0) + this.spacing) * i,
                        0);
            } else {
                this.altFont.draw(
                    g,
                    "Collect "
                    + (9 * (this.achievementPage + i + 1))
                    + " Stars", unitsToPixels(24)
                    + achievementSprite.frameWidth(0),
                    unitsToPixelsY(22) + (achievementSprite.frameHeight(0) + this.spacing)
                    * i, 0);
                this.altFont
                    .draw(g, "Consecutively", unitsToPixels(24)
                        + achievementSprite.frameWidth(0), unitsToPixelsY(27)
                        + (achievementSprite.frameHeight(0) + this.spacing) * i,
                        0);
            }
        }
    }

    // An achievement is earned when every level up to it has all three stars
    private void updateStarAchievements() {
        // Group i sums stars over levels 0 to 3(i+1) - 1 and needs the maximum of 9(i+1). For
        // example, i = 1 needs 18 stars over the first six levels, so a single 2-star level leaves
        // it unearned. Flags are only set here, never cleared.
        for (int i = 0; i < 10; i++) {
            for (int level = 0; level < (i + 1) * 3; level++) {
                starSum += ScoreStore.starsFor(level);
            }
            if (starSum == 9 * (i + 1)) {
                achievementEarned[i] = true;
            }
            starSum = 0;
        }
    }

    /**
     * Returns a value in 1..1000000: nextDouble is in [0, 1), times a million truncates to
     * 0..999999, and then 1 is added. The generator is reseeded from the clock on each call, so
     * two calls in the same millisecond give the same id.
     */
    private static long randomId(int low, int high) {
        Random rand = new Random();
        rand.setSeed(System.currentTimeMillis());
        long idLong = (long) (1000000 * rand.nextDouble());
        idLong += 1;
        return idLong;
    }

    /**
     * Reads /<name>.txt byte by byte into a string. Any failure, including a missing resource,
     * returns null, and closing the stream is always attempted.
     */
    private String readTextResource(String filename) {
        InputStream inputStream = this.getClass().getResourceAsStream(
            new StringBuffer().append("/").append(filename)
            .append(".txt").toString());

        StringBuffer resourceBuffer = new StringBuffer();

        try {
            int data;
            while ((data = inputStream.read()) != -1) {
                resourceBuffer.append((char) data);
            }

        } catch (Exception ex) {

            return null;
        } finally {
            try {
                inputStream.close();
            } catch (Exception ex) {
            }
        }
        return resourceBuffer.toString();
    }

    /**
     * Returns the pieces that follow each delimiter: one array slot per delimiter found, with any
     * text before the first one dropped. For example, ",4,7" split on "," gives {"4", "7"}. Tile
     * rows in levelData must therefore start with a comma for their first cell to be kept.
     */
    private String[] splitString(String text, String delim) {
        int count = 0;
        String remaining = text;
        while ((this.searchIndex = remaining.indexOf(delim)) != -1) {
            remaining = remaining.substring(this.searchIndex + delim.length());
            count++;
        }
        String[] tokens = new String[count];
        int index = 0;
        remaining = text;
        int start;
        while ((start = remaining.indexOf(delim)) != -1) {
            int endIndex = remaining.indexOf(delim, start + 1);
            if (endIndex == -1) {
                tokens[index++] = remaining.substring(start
                    + delim.length());
                remaining = remaining.substring(start + 1);
            } else {
                tokens[index++] = remaining.substring(start
                    + delim.length(), endIndex);
                remaining = remaining.substring(endIndex);
            }
        }
        return tokens;
    }

    // Angles are fixed-point radians; 105414356 is one full turn.
    private static void drawSpinningPenguin(Graphics g, Image rotSheet, int x,
        int y, int angle) {
        // Adds half a frame step, 52707178 / 40 = 1317679, before dividing, so each frame covers
        // the angles around its centre; the sum wraps once it passes a full turn.
        int angleTicks = angle + 52707178 / (4 * frameCount);
        if (angleTicks > PhysicsBody.FULL_TURN) {
            angleTicks -= PhysicsBody.FULL_TURN;
        }
        // 26353589 is a quarter turn, so quadrant is 0..3, and step splits the quadrant into ten
        // frames of 2635358 each. For example, angle 0 gives 1317679: quadrant 0, step 0, frame 0
        // untransformed. A quarter turn gives quadrant 1, step 0, drawn as frame 9 mirrored and
        // rotated 180.
        int quadrant = angleTicks / 26353589;
        int step = (angleTicks - quadrant * 26353589) / (52707178 / (2 * frameCount));
        int frameIdx = step;
        int flipMode = Sprite.TRANS_NONE;
        // One strip covers a quarter turn; the other quadrants reuse it, reversed or not, under a
        // transform.
        switch (quadrant) {
            case 1:
                flipMode = Sprite.TRANS_MIRROR_ROT180;
                frameIdx = frameCount - 1 - step;
                break;
            case 2:
                frameIdx = step;
                flipMode = Sprite.TRANS_ROT180;
                break;
            case 3:
                frameIdx = frameCount - 1 - step;
                flipMode = Sprite.TRANS_MIRROR;
                break;
            default:
                break;
        }

        // Cuts frame frameIdx out of the strip and centres it on the body's position.
        g.drawRegion(rotSheet, GameState.frameOffsets[0][frameIdx], 0, rotSheet
            .getWidth() / NUMBER_OF_FRAMES, rotSheet.getHeight(), flipMode, x, y,
            Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Draws the current game frame including all physics bodies. */
    private void drawGame(Graphics g) {
        drawBackground(this.backgroundSprite, g);

        int numBounds = this.physicsWorld.bodyCount();
        PhysicsBody[] bounds = this.physicsWorld.bodies();

        // Tiles are painted over the background and under the buttons, bodies and HUD.
        layerManager.paint(g, 0, 0);

        // Pause is at the top-right (356, 0) and restart at the top-left. The pointer handlers
        // test the same spots.
        this.globeSprite.drawFrame(g, 5, this.pauseHeld ? 1 : 0, unitsToPixels(89),
            unitsToPixelsY(0), 0);
        this.globeSprite.drawFrame(g, 1, this.restartHeld ? 1 : 0, unitsToPixels(0), unitsToPixelsY(0),
            0);

        // Outer loop over the level entities from last to first. The inner loop over all world
        // bodies runs once per entity, so the per-body work below repeats objectCount times per
        // frame: drawing, gate pushes, and the hazard and goal checks.
        for (int i = objectCount - 1; i >= 0; i--) {
            PhysicsBody body = this.levelObjects[i].body;
            if (body.descriptor().kind() == GameState.typePenguinA) {
                drawSpinningPenguin(g, this.penguinRotation1Image, body.position().x(), body.position().y(), body.angle());
            }
            if (body.descriptor().kind() == GameState.typePenguinB
                || body.descriptor().kind() == GameState.typePenguinC) {
                drawSpinningPenguin(g, this.penguinRotation2Image, body.position().x(), body.position().y(), body.angle());
            }
            for (int j = 0; j < numBounds; j++) {
                Vector2[] outline = bounds[j].outline();
                // Bodies of these kinds are drawn as filled circles whose radius is the size code
                // shifted right by 12; for example, a code of 40960 gives 10.
                if (outline.length == 1
                    && bounds[j].descriptor().kind() == 25
                    || bounds[j].descriptor().kind() == 3 || bounds[j].descriptor().kind() == 6
                    || bounds[j].descriptor().kind() == 24) {
                    this.circleRadius = bounds[j].descriptor().sizeCode() >> 12;
                    g.setColor(200, 224, 242);
                    g.fillArc(bounds[j].position().x() - this.circleRadius,
                        bounds[j].position().y() - this.circleRadius,
                        this.circleRadius << 1, this.circleRadius << 1, 0, 360);
                }
                // Once the goal is reached, the cube is released from grab and shows its breaking
                // animation; before that its still frame is drawn. Both are offset (-20, -22) from
                // its centre.
                if (outline.length == 1
                    && bounds[j].descriptor().kind() == GameState.typeCube) {
                    if (this.goalReached) {
                        bounds[j].setGrabbed(false);
                        this.breakingCubeAnim.draw(g, bounds[j].position()
                            .x() - 20, bounds[j].position().y() - 22, 0, false);
                    } else {
                        this.breakingCubeSprite.drawFrame(g, 0, 0, bounds[j]
                            .position().x() - 20, bounds[j].position().y()
                            - 22, 0);
                    }
                }
                Vector2[] shape = bounds[j].outline();
                // Polygon bodies are drawn as a triangle fan: each triangle joins edge k..k+1 to
                // the last vertex. The two groups of kinds get two shades.
                if (shape.length > 0
                    && (bounds[j].descriptor().kind() == GameState.typeWedgeF
                    || bounds[j].descriptor().kind() == GameState.typeWedgeA
                    || bounds[j].descriptor().kind() == 8 || bounds[j]
                    .descriptor().kind() == 2)) {
                    for (int k = 0; k < shape.length - 1; k++) {
                        g.setColor(135, 192, 237);
                        g.fillTriangle(shape[k].x(),
                            shape[k].y(), shape[k + 1].x(),
                            shape[k + 1].y(),
                            shape[shape.length - 1].x(),
                            shape[shape.length - 1].y());
                    }
                }
                if (shape.length > 0
                    && bounds[j].descriptor().kind() == 40
                    || bounds[j].descriptor().kind() == GameState.typeWedgeE
                    || bounds[j].descriptor().kind() == GameState.typeWedgeC
                    || bounds[j].descriptor().kind() == GameState.typeWedgeB
                    || bounds[j].descriptor().kind() == GameState.typeWedgeD
                    || bounds[j].descriptor().kind() == GameState.typeGateA || bounds[j]
                    .descriptor().kind() == GameState.typeGateB) {
                    for (int l = 0; l < shape.length - 1; l++) {
                        g.setColor(200, 224, 242);
                        g.fillTriangle(shape[l].x(), shape[l]
                            .y(), shape[l + 1].x(), shape[l + 1].y(),
                            shape[shape.length - 1].x(),
                            shape[shape.length - 1].y());
                    }
                }
                // Moving gates bounce between two positions per level
                PhysicsBody body5 = bounds[j];
                // Gate speed is 90, or 120 on the two model strings checked, which also use the
                // shorter 20-ms sleep in run().
                int gateSpeed;
                if (this.platformModel.indexOf("Nokia305") == -1
                    && this.platformModel.indexOf("Nokia306") == -1) {
                    gateSpeed = 90;
                } else {
                    gateSpeed = 120;
                }
                // Level 7: a gate between x 88 and 108 is pushed right and one between 288 and 328
                // is pushed left, so a gate entering either band is sent back toward the other.
                // Levels 25, 26, 29 and 14 below work the same way with their own bands.
                if (this.currentLevel == 7
                    && body5.descriptor().kind() == GameState.typeGateA) {
                    nudgeRight(body5, unitsToPixels(pixelsToUnits(90)),
                        unitsToPixels(pixelsToUnits(110)), gateSpeed);
                    nudgeLeft(body5, unitsToPixels(72),
                        unitsToPixels(82), gateSpeed);
                }
                if (this.currentLevel == 25) {
                    if (body5.descriptor().kind() == GameState.typeGateA) {
                        nudgeRight(body5, unitsToPixels(16),
                            unitsToPixels(28), gateSpeed);
                        nudgeLeft(body5, unitsToPixels(62),
                            unitsToPixels(70), gateSpeed);
                    }
                    if (body5.descriptor().kind() == GameState.typeGateB) {
                        nudgeLeft(body5, unitsToPixels(62),
                            unitsToPixels(70), gateSpeed);
                        nudgeRight(body5, unitsToPixels(16),
                            unitsToPixels(30), gateSpeed);
                    }
                }
                if (this.currentLevel == 26
                    && body5.descriptor().kind() == GameState.typeGateA) {
                    nudgeRight(body5, unitsToPixels(15),
                        unitsToPixels(43), gateSpeed);
                    nudgeLeft(body5, unitsToPixels(72),
                        unitsToPixels(80), gateSpeed);
                }
                // Level 27 moves its gate vertically: it is pushed down between y 96 and 108 and
                // up between 182 and 211.
                if (this.currentLevel == 27
                    && body5.descriptor().kind() == GameState.typeGateA) {
                    int topY = unitsToPixelsY(40);
                    int bottomY = unitsToPixelsY(45);
                    if (body5.position().y() > topY
                        && body5.position().y() < topY + (bottomY - topY)) {
                        body5.motion().push(Vector2.of(0, gateSpeed));
                    }
                    int topY2 = unitsToPixelsY(76);
                    int bottomY2 = unitsToPixelsY(88);
                    if (body5.position().y() > topY2
                        && body5.position().y() < topY2 + (bottomY2 - topY2)) {
                        body5.motion().push(Vector2.of(0, -gateSpeed));
                    }
                }
                if (this.currentLevel == 29
                    && body5.descriptor().kind() == GameState.typeGateA) {
                    nudgeLeft(body5, unitsToPixels(75),
                        unitsToPixels(82), gateSpeed);
                    nudgeRight(body5, unitsToPixels(29),
                        unitsToPixels(33), gateSpeed);
                }
                if (this.currentLevel == 14) {
                    if (body5.descriptor().kind() == GameState.typeGateA) {
                        nudgeLeft(body5, unitsToPixels(35),
                            unitsToPixels(47), gateSpeed);
                        nudgeRight(body5, unitsToPixels(0),
                            unitsToPixels(9), gateSpeed);
                    }
                    if (body5.descriptor().kind() == GameState.typeGateB) {
                        nudgeRight(body5, unitsToPixels(0),
                            unitsToPixels(9), gateSpeed);
                        nudgeLeft(body5, unitsToPixels(35),
                            unitsToPixels(47), gateSpeed);
                    }
                }
                // Hold gates at the position recorded when the screen was touched
                if (this.touchPressed) {
                    // Only penguins of kinds A and B trigger the hold. Gate A is pinned vertically
                    // except on level 27, where it is pinned horizontally; gate B is always pinned
                    // vertically.
                    PhysicsBody penguin = this.levelObjects[i].body;
                    PhysicsBody gate = bounds[j];
                    if (this.currentLevel != 27) {
                        if ((penguin.descriptor().kind() == GameState.typePenguinA || penguin
                            .descriptor().kind() == GameState.typePenguinB)
                            && gate.descriptor().kind() == GameState.typeGateA
                            && gate.position().y() != this.topTargetY) {
                            gate.setPosition(Vector2.of(gate.position().x(),
                                this.topTargetY));
                        }
                    } else if (this.currentLevel == 27
                        && (penguin.descriptor().kind() == GameState.typePenguinA || penguin
                        .descriptor().kind() == GameState.typePenguinB)
                        && gate.descriptor().kind() == GameState.typeGateA
                        && gate.position().x() != this.sideTargetX) {
                        gate.setPosition(
                            Vector2.of(this.sideTargetX, gate.position().y()));
                    }
                    if ((penguin.descriptor().kind() == GameState.typePenguinA || penguin
                        .descriptor().kind() == GameState.typePenguinB)
                        && gate.descriptor().kind() == GameState.typeGateB
                        && gate.position().y() != this.bottomTargetY) {
                        gate.setPosition(Vector2.of(gate.position().x(),
                            this.bottomTargetY));
                    }
                }
                // A penguin touching a hazard tile bursts
                final PhysicsBody ball = this.levelObjects[i].body;
                // Only penguins inside the screen are tested, which keeps the tile lookup in
                // range. The cell is the centre divided by the 10-px tile size, so a centre at
                // (123, 57) reads column 12, row 5.
                if ((ball.descriptor().kind() == GameState.typePenguinA || ball
                    .descriptor().kind() == GameState.typePenguinB)
                    && ball.position().x() > 0
                    && ball.position().x() < 400
                    && ball.position().y() > 0 && ball.position().y() < 240) {
                    double xPos = ball.position().x();
                    double yPos = ball.position().y();
                    int ty = (int) Math.floor(yPos / this.tileHeight);
                    int tx = (int) Math.floor(xPos / this.tileWidth);
                    // Any of the listed tile indices counts as a hazard.
                    if (this.tileLayer.getCell(tx, ty) == 54
                        || this.tileLayer.getCell(tx, ty) == 55
                        || this.tileLayer.getCell(tx, ty) == 56
                        || this.tileLayer.getCell(tx, ty) == 57
                        || this.tileLayer.getCell(tx, ty) == 58
                        || this.tileLayer.getCell(tx, ty) == 59
                        || this.tileLayer.getCell(tx, ty) == 60
                        || this.tileLayer.getCell(tx, ty) == 61
                        || this.tileLayer.getCell(tx, ty) == 62
                        || this.tileLayer.getCell(tx, ty) == 63
                        || this.tileLayer.getCell(tx, ty) == 18
                        || this.tileLayer.getCell(tx, ty) == 19
                        || this.tileLayer.getCell(tx, ty) == 20
                        || this.tileLayer.getCell(tx, ty) == 21
                        || this.tileLayer.getCell(tx, ty) == 75
                        || this.tileLayer.getCell(tx, ty) == 76
                        || this.tileLayer.getCell(tx, ty) == 77
                        || this.tileLayer.getCell(tx, ty) == 78
                        || this.tileLayer.getCell(tx, ty) == 79
                        || this.tileLayer.getCell(tx, ty) == 80
                        || this.tileLayer.getCell(tx, ty) == 81
                        || this.tileLayer.getCell(tx, ty) == 82
                        || this.tileLayer.getCell(tx, ty) == 83
                        || this.tileLayer.getCell(tx, ty) == 84
                        || this.tileLayer.getCell(tx, ty) == 39
                        || this.tileLayer.getCell(tx, ty) == 40
                        || this.tileLayer.getCell(tx, ty) == 41
                        || this.tileLayer.getCell(tx, ty) == 42
                        || this.tileLayer.getCell(tx, ty) == 96
                        || this.tileLayer.getCell(tx, ty) == 97
                        || this.tileLayer.getCell(tx, ty) == 98
                        || this.tileLayer.getCell(tx, ty) == 99
                        || this.tileLayer.getCell(tx, ty) == 100
                        || this.tileLayer.getCell(tx, ty) == 101
                        || this.tileLayer.getCell(tx, ty) == 102
                        || this.tileLayer.getCell(tx, ty) == 103
                        || this.tileLayer.getCell(tx, ty) == 104
                        || this.tileLayer.getCell(tx, ty) == 105
                        || this.tileLayer.getCell(tx, ty) == 120
                        || this.tileLayer.getCell(tx, ty) == 121
                        || this.tileLayer.getCell(tx, ty) == 122
                        || this.tileLayer.getCell(tx, ty) == 123
                        || this.tileLayer.getCell(tx, ty) == 124
                        || this.tileLayer.getCell(tx, ty) == 125
                        || this.tileLayer.getCell(tx, ty) == 126) {
                        this.onHazard = true;
                    } else {
                        this.onHazard = false;
                    }
                    // The penguin stops being launched or grabbed, and its kind becomes 111, which
                    // the burst block below animates. burstTick restarts at 0.
                    if (this.onHazard) {
                        this.burstTick = 0;
                        ball.setLaunched(false);
                        ball.setGrabbed(false);
                        ball.descriptor().setKind(111);
                    }
                }
                // Burst animation, then the body is retired. It runs only for the entity's own
                // body, so it advances once a frame however many entities the level has.
                if (bounds[j].descriptor().kind() == 111 && bounds[j] == this.levelObjects[i].body) {
                    PhysicsBody burst = bounds[j];
                    // burstTick is shared by every body, and any new burst resets it to 0. The
                    // animation lasts 20 frames and shows frames 0..6, three ticks each.
                    if (++this.burstTick < 21) {
                        this.bunnyBlastSprite.draw(g, this.burstTick / 3,
                            burst.position().x(), burst.position().y(), 0);
                    } else {
                        // After the animation, the kind becomes 112, so neither the burst block
                        // nor any other test here matches the body again.
                        burst.descriptor().setKind(112);
                    }
                }
                // Goal check: penguin reaching the cube
                PhysicsBody player = this.levelObjects[i].body;
                PhysicsBody cube = bounds[j];
                if ((player.descriptor().kind() == GameState.typePenguinA
                    || player.descriptor().kind() == GameState.typePenguinB
                    || player.descriptor().kind() == GameState.typePenguinC)
                    && cube.descriptor().kind() == GameState.typeCube) {
                    // Overlap test: one edge of the penguin's 24-px box (±12) must fall inside the
                    // cube's 40-px box (±20) on each axis. For example, with the cube at (200,
                    // 100) and the penguin at (225, 110), the left edge 213 and top edge 98 are
                    // both inside, so the goal is reached.
                    if ((player.position().x() - 12 >= cube.position().x() - 20
                        && player.position().x() - 12 <= cube.position().x() + 20
                        || player.position().x() + 12 >= cube.position().x() - 20
                        && player.position().x() + 12 <= cube.position().x() + 20)
                        && (player.position().y() - 12 >= cube.position().y() - 20
                        && player.position().y() - 12 <= cube.position().y() + 20
                        || player.position().y() + 12 >= cube.position().y() - 20
                        && player.position().y() + 12 <= cube.position().y() + 20)) {
                        this.goalReached = true;
                        this.proEnabled = true;
                        this.lastScore = (int) this.levelScore;
                    }
                    // From the goal on, play stops and timerRunning makes levelTicks count frames
                    // at the end of drawGame.
                    if (this.goalReached) {
                        this.penaltyTimerRunning = false;
                        this.playing = false;
                        this.autoMoving = true;
                        this.timerRunning = true;
                        // At tick 5, scoring runs. It unlocks the next level (0-based index
                        // currentLevel, so only up to level 15), awards stars against the level
                        // target, adds a bonus for penguins not yet launched, saves the total, and
                        // re-sums overallScore over all levels.
                        if (this.levelTicks == 5) {
                            if (this.currentLevel < 15) {
                                ScoreStore.setUnlocked(this.currentLevel, true);
                            }
                            this.overallScore = 0;
                            // For example, with a target of 800: 800 or more gives 3 stars, 790 to
                            // 799 gives 2, and anything lower gives 1.
                            if (this.lastScore >= GameState.levelTargets[this.currentLevel - 1]) {
                                this.starCount = 3;
                                ScoreStore.setStars(3, this.currentLevel - 1);
                            } else if (this.lastScore < GameState.levelTargets[this.currentLevel - 1]
                                && this.lastScore >= GameState.levelTargets[this.currentLevel - 1] - 10) {
                                this.starCount = 2;
                                ScoreStore.setStars(2, this.currentLevel - 1);
                            } else {
                                this.starCount = 1;
                                ScoreStore.setStars(1, this.currentLevel - 1);
                            }
                            // penguinsLeft + 1 counts the penguins not yet launched, including the
                            // one waiting at the top. So penguinsLeft 1 means two penguins and a
                            // 1000 bonus, and -1 after the last launch gives 0.
                            if (GameState.penguinsLeft >= -1) {
                                this.bonusScore = (GameState.penguinsLeft + 1) * 500;
                            } else {
                                this.bonusScore = 0;
                            }
                            this.totalScore = this.lastScore + this.bonusScore;
                            ScoreStore.setScore(this.currentLevel - 1, this.totalScore);
                            for (int s = 0; s < GameState.levelCount; s++) {
                                this.overallScore += ScoreStore.levelScores[s];
                            }
                            updateStarAchievements();
                            // Every third level checks whether its achievement group is now
                            // complete. Level 6 checks achievementEarned[1], which needs all three
                            // stars on levels 1 to 6.
                            if (this.currentLevel % 3 == 0 && this.achievementEarned[this.currentLevel / 3 - 1]) {
                                this.collectTrigger = true;
                            }
                        } else if (this.levelTicks == 40) {
                            this.timerRunning = false;
                            this.penaltyTimerRunning = false;
                            // Winning the last playable level opens the congratulations screen,
                            // whose OK leads on to the result screen.
                            GameState.state = this.currentLevel == 15 ? 13 : 5;
                        }
                    }
                }
            }
        }
        // Level switches
        if (currentLevel == 5) {
            // Each level with switches places them at fixed points and names which body kind they
            // move and in which direction: 0 left, 1 up, 2 right, 3 down. A level's second switch
            // goes through applySecondSwitch with the targetX2/targetY2 pair.
            targetX1 = unitsToPixels(92);
            targetY1 = unitsToPixelsY(65);
            drawSwitch(g, targetX1, targetY1, 0, touchHitArrows1);
            applySwitch(g, 0, GameState.typeWedgeE, 3);
        }
        if (currentLevel == 6) {
            targetX1 = unitsToPixels(92);
            targetY1 = unitsToPixelsY(67);
            drawSwitch(g, targetX1, targetY1, 0, touchHitArrows1);
            applySwitch(g, 0, GameState.typeWedgeD, 1);
        }
        if (currentLevel == 7) {
            targetX1 = unitsToPixels(50);
            targetY1 = unitsToPixelsY(85);
            drawSwitch(g, targetX1, targetY1, 4, touchHitArrows1);
            applySwitch(g, 4, GameState.typeWedgeE, 3);
        }
        if (currentLevel == 8) {
            targetX1 = unitsToPixels(31);
            targetY1 = unitsToPixelsY(40);
            targetX2 = unitsToPixels(15);
            targetY2 = unitsToPixelsY(70);
            drawSwitch(g, targetX1, targetY1, 4, touchHitArrows1);
            drawSwitch(g, targetX2, targetY2, 2, touchHitArrows2);
            applySwitch(g, 4, GameState.typeWedgeB, 2);
            applySecondSwitch(g, 2, GameState.typeWedgeC, 0);
        }
        if (currentLevel == 9) {
            targetX1 = unitsToPixels(4);
            targetY1 = unitsToPixelsY(40);
            drawSwitch(g, targetX1, targetY1, 2, touchHitArrows1);
            applySwitch(g, 2, GameState.typeWedgeB, 2);
        }
        if (currentLevel == 10) {
            targetX1 = unitsToPixels(92);
            targetY1 = unitsToPixelsY(40);
            drawSwitch(g, targetX1, targetY1, 0, touchHitArrows1);
            applySwitch(g, 0, GameState.typeWedgeE, 3);
        }
        if (currentLevel == 11) {
            targetX1 = unitsToPixels(94);
            targetY1 = unitsToPixelsY(77);
            drawSwitch(g, targetX1, targetY1, 4, touchHitArrows1);
            applySwitch(g, 4, GameState.typeWedgeB, 0);
        }
        if (currentLevel == 12) {
            targetX1 = unitsToPixels(87);
            targetY1 = unitsToPixelsY(28);
            drawSwitch(g, targetX1, targetY1, 6, touchHitArrows1);
            applySwitch(g, 6, GameState.typeWedgeC, 0);
        }
        if (currentLevel == 13) {
            targetX1 = unitsToPixels(92);
            targetY1 = unitsToPixelsY(41);
            targetX2 = unitsToPixels(4);
            targetY2 = unitsToPixelsY(41);
            drawSwitch(g, targetX1, targetY1, 0, touchHitArrows1);
            drawSwitch(g, targetX2, targetY2, 2, touchHitArrows2);
            applySwitch(g, 0, GameState.typeWedgeB, 1);
            applySecondSwitch(g, 2, GameState.typeWedgeD, 1);
        }
        if (currentLevel == 14) {
            targetX1 = unitsToPixels(10);
            targetY1 = unitsToPixelsY(86);
            targetX2 = unitsToPixels(35);
            targetY2 = unitsToPixelsY(86);
            drawSwitch(g, targetX1, targetY1, 4, touchHitArrows1);
            drawSwitch(g, targetX2, targetY2, 4, touchHitArrows2);
            applySwitch(g, 4, GameState.typeWedgeD, 1);
            applySecondSwitch(g, 4, GameState.typeWedgeE, 3);
        }
        if (currentLevel == 15) {
            targetX1 = unitsToPixels(5);
            targetY1 = unitsToPixelsY(71);
            targetX2 = unitsToPixels(92);
            targetY2 = unitsToPixelsY(71);
            drawSwitch(g, targetX1, targetY1, 2, touchHitArrows1);
            drawSwitch(g, targetX2, targetY2, 0, touchHitArrows2);
            applySwitch(g, 2, GameState.typeWedgeB, 2);
            applySecondSwitch(g, 0, GameState.typeWedgeC, 0);
        }
        // HUD: the level number, the live score, and the count of penguins not yet launched beside
        // the penguin icon at x 320; the count never shows below 0.
        this.altFont.draw(g, "Level : " + currentLevel, unitsToPixels(40), 5, 0);
        this.font.draw(g, "score:" + levelScore, unitsToPixels(70), unitsToPixelsY(93), 0);
        g.drawImage(blackPenguinImage, unitsToPixels(80), 5, 0);
        if (currentLevel > 0) {
            if (GameState.penguinsLeft >= -1) {
                this.altFont.draw(g, "X" + (GameState.penguinsLeft + 1), unitsToPixels(85), 5, 0);
            } else {
                this.altFont.draw(g, "X0", unitsToPixels(85), 5, 0);
            }
        }
        // Level-1 tutorial: holds play until its panel button is tapped, and draws the white line
        // at buttonHeight that presses and drags must start below.
        if (currentLevel == 1 && showTutorial) {
            playing = false;
            drawPanel(g, unitsToPixels(25), unitsToPixelsY(30), unitsToPixels(52), unitsToPixelsY(40), true);
            this.font.draw(g, "Drag your finger below ", unitsToPixels(52), unitsToPixelsY(37), 1);
            this.font.draw(g, "WHITE LINE to move the", unitsToPixels(52), unitsToPixelsY(48), 1);
            this.font.draw(g, " PENGUIN ", unitsToPixels(52), unitsToPixelsY(58), 1);
            g.setColor(255, 255, 255);
            g.fillRect(0, this.buttonHeight, 400, 2);
        }
        // Achievement banner after every third level
        if (proEnabled && currentLevel % 3 == 0 && collectTrigger && achievementEarned[currentLevel / 3 - 1]
            && !ScoreStore.achievementShown(currentLevel / 3 - 1)) {
            // Shown for 30 frames, then marked as shown in ScoreStore so it does not repeat. The
            // star count in the text, currentLevel * 3, equals 9 per group, so level 6 shows 18.
            fadeTicks++;
            drawPanel(g, 0, 0, 400, unitsToPixelsY(30), false);
            this.achievementSprite.drawFrame(g, currentLevel / 3 - 1, 0, unitsToPixels(10), unitsToPixelsY(3), 0);
            this.font.draw(g, "Collected " + (currentLevel * 3) + " Stars Consecutively",
                unitsToPixels(27), unitsToPixelsY(10), 0);
            if (fadeTicks == 30) {
                collectTrigger = false;
                ScoreStore.setAchievementShown(currentLevel / 3 - 1, true);
                fadeTicks = 0;
            }
        }
        // The counters advance once per painted frame, after all the per-body work above.
        if (this.timerRunning) {
            levelTicks++;
        }
        if (penaltyTimerRunning) {
            penaltyTicks++;
        }
        // Out of penguins: the level is lost after a short delay
        if (GameState.penguinsLeft < 0 && !goalReached) {
            penaltyTimerRunning = true;
            if (penaltyTicks == 120) {
                GameState.state = 5;
                penaltyTimerRunning = false;
            }
        }
    }

    /**
     * Moves on to the next level, up to 15. It opens that level's help card if one is pending
     * (index 3 covers level 15) and loads the level otherwise. Past level 15 it sets gameFinished,
     * which brings up the purchase dialog.
     */
    public final void nextLevel() {
        if (currentLevel < 15) {
            currentLevel++;
            if (currentLevel == 1 && helpPending[0] || currentLevel == 2 && helpPending[1]
                || currentLevel == 5 && helpPending[2] || currentLevel == 15 && helpPending[3]) {
                GameState.state = 14;
                GameState.resultPending = false;
                return;
            }
            loadLevel();
            GameState.resultPending = false;
            return;
        }
        gameFinished = true;
    }

    /**
     * Draws the given frame for an idle switch and frame + 1 once the switch has been hit.
     */
    private static void drawSwitch(Graphics g, int x, int y, int frame, boolean pressed) {
        if (!pressed) {
            switchSprite.draw(g, frame, x, y, 0);
            return;
        }
        switchSprite.draw(g, frame + 1, x, y, 0);
    }

    /**
     * Switch 1 logic: any entity whose 24-px box overlaps the switch sprite latches touchHit1; the
     * sprite spans x from targetX1 and is centred vertically on targetY1. Arrows are drawn on
     * every body of the given kind. Once the switch is latched, those bodies are grabbed,
     * deactivated and pushed by 90 along the direction on every frame.
     */
    private void applySwitch(Graphics g, int switchFrame, int kind, int direction) {
        PhysicsBody[] bodies = this.physicsWorld.bodies();
        int count = this.physicsWorld.bodyCount();
        for (int i = 0; i < objectCount; i++) {
            int px = this.levelObjects[i].body.position().x();
            int py = this.levelObjects[i].body.position().y();
            int switchW = switchSprite.frameWidth(switchFrame);
            int switchH = switchSprite.frameHeight(switchFrame);
            if ((px - 12 > targetX1 && px - 12 < targetX1 + switchW || px + 12 > targetX1 && px + 12 < targetX1 + switchW
                || px > targetX1 && px < targetX1 + switchW)
                && (py - 12 > targetY1 - switchH / 2 && py - 12 < targetY1 + switchH / 2
                || py + 12 > targetY1 - switchH / 2 && py + 12 < targetY1 + switchH / 2
                || py > targetY1 - switchH / 2 && py < targetY1 + switchH / 2)) {
                touchHit1 = true;
            }
            touchHitArrows1 = touchHit1;
        }
        for (int i = 0; i < count; i++) {
            if (bodies[i].descriptor().kind() == kind) {
                arrowSprite.draw(g, direction, bodies[i].position().x() - arrowSprite.frameWidth(direction) / 2,
                    bodies[i].position().y() - arrowSprite.frameHeight(direction) / 2, 0);
            }
        }
        if (touchHitArrows1) {
            for (int i = 0; i < count; i++) {
                if (bodies[i].descriptor().kind() == kind) {
                    bodies[i].setGrabbed(true);
                    bodies[i].setActive(false);
                    // Direction 0 pushes left, 1 up, 2 right and 3 down, with screen y growing
                    // downward.
                    switch (direction) {
                        case 0:
                            bodies[i].motion().push(Vector2.of(-90, 0));
                            break;
                        case 1:
                            bodies[i].motion().push(Vector2.of(0, -90));
                            break;
                        case 2:
                            bodies[i].motion().push(Vector2.of(90, 0));
                            break;
                        case 3:
                            bodies[i].motion().push(Vector2.of(0, 90));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Same as applySwitch for switch 2: it reads targetX2/targetY2 and latches touchHit2, so the
     * two switches of a level act independently.
     */
    private void applySecondSwitch(Graphics g, int switchFrame, int kind, int direction) {
        PhysicsBody[] bodies = this.physicsWorld.bodies();
        int count = this.physicsWorld.bodyCount();
        for (int i = 0; i < objectCount; i++) {
            int px = this.levelObjects[i].body.position().x();
            int py = this.levelObjects[i].body.position().y();
            int switchW = switchSprite.frameWidth(switchFrame);
            int switchH = switchSprite.frameHeight(switchFrame);
            if ((px - 12 > targetX2 && px - 12 < targetX2 + switchW || px + 12 > targetX2 && px + 12 < targetX2 + switchW
                || px > targetX2 && px < targetX2 + switchW)
                && (py - 12 > targetY2 - switchH / 2 && py - 12 < targetY2 + switchH / 2
                || py + 12 > targetY2 - switchH / 2 && py + 12 < targetY2 + switchH / 2
                || py > targetY2 - switchH / 2 && py < targetY2 + switchH / 2)) {
                touchHit2 = true;
            }
            touchHitArrows2 = touchHit2;
        }
        for (int i = 0; i < count; i++) {
            if (bodies[i].descriptor().kind() == kind) {
                arrowSprite.draw(g, direction, bodies[i].position().x() - arrowSprite.frameWidth(direction) / 2,
                    bodies[i].position().y() - arrowSprite.frameHeight(direction) / 2, 0);
            }
        }
        if (touchHitArrows2) {
            for (int i = 0; i < count; i++) {
                if (bodies[i].descriptor().kind() == kind) {
                    bodies[i].setGrabbed(true);
                    bodies[i].setActive(false);
                    switch (direction) {
                        case 0:
                            bodies[i].motion().push(Vector2.of(-90, 0));
                            break;
                        case 1:
                            bodies[i].motion().push(Vector2.of(0, -90));
                            break;
                        case 2:
                            bodies[i].motion().push(Vector2.of(90, 0));
                            break;
                        case 3:
                            bodies[i].motion().push(Vector2.of(0, 90));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Pushes the body left by speed while its x lies strictly between from and to; from + (to -
     * from) is simply to.
     */
    private static void nudgeLeft(PhysicsBody body, int from, int to, int speed) {
        if (body.position().x() > from && body.position().x() < from + (to - from)) {
            body.motion().push(Vector2.of(-speed, 0));
        }
    }

    /**
     * Mirror of nudgeLeft that pushes right over the same open band.
     */
    private static void nudgeRight(PhysicsBody body, int from, int to, int speed) {
        if (body.position().x() > from && body.position().x() < from + (to - from)) {
            body.motion().push(Vector2.of(speed, 0));
        }
    }

    /**
     * Clears per-level play, timer, result-screen and switch state and detaches the old tile
     * layer. penguinsLeft is zeroed here and set properly by loadLevel. The star slots, result
     * panel and spinner move off screen, so the next result screen animates in again.
     */
    private void resetLevelState() {
        levelScore = 1000L;
        goalReached = false;
        touchPressed = false;
        proEnabled = false;
        timerRunning = false;
        penaltyTimerRunning = false;
        levelTicks = 0;
        penaltyTicks = 0;
        slotX[0] = -500;
        slotX[1] = -500;
        slotX[2] = -500;
        slotIndex = 0;
        currentObjectIndex = 0;
        GameState.penguinsLeft = 0;
        resultPanelY = -300;
        spinnerY = -200;
        touchHit1 = false;
        touchHit2 = false;
        touchHitArrows1 = false;
        touchHitArrows2 = false;
        if (tileLayer != null) {
            layerManager.remove(tileLayer);
        }
        for (int i = 0; i < 3; i++) {
            slotAnims[i].reset();
        }
    }

    /**
     * Builds the current level: resets state, creates a fresh world, fills a 24 x 40 tile layer
     * from levelData, and loads /Level_<n>.phy with gravity 350. It creates every entity but adds
     * only the first penguin, plus the preset last body on levels 8 and 9. It ends in state 4 with
     * play enabled, so currentLevel must be a valid 1-based index into the LevelConfig tables.
     */
    private void loadLevel() {
        resetLevelState();
        physicsWorld = new PhysicsWorld();
        GameState.showSpinner = false;
        // For example, 3 penguins and 1 extra body give 4 entities; their kinds come from
        // LevelConfig.entityKinds in the same order.
        objectCount = LevelConfig.penguinCounts[currentLevel - 1] + LevelConfig.extraBodyCounts[currentLevel - 1];
        levelObjects = new LevelEntity[objectCount];
        layerManager = new LayerManager();
        mapRows = 240 / tileHeight;
        mapCols = 400 / tileWidth;
        if (tilesetImage != null) {
            tileLayer = new TiledLayer(mapCols, mapRows, tilesetImage, tileWidth, tileHeight);
            for (int row = 0; row < mapRows; row++) {
                // The key for row 5 of level 3 is "level3:5:", and the row's cells run to the next
                // '#'. Columns beyond the row's tokens keep TiledLayer's initial empty cell.
                String key = "level" + currentLevel + ":" + row + ":";
                int start = levelData.indexOf(key) + key.length();
                String[] cells = splitString(levelData.substring(start, levelData.indexOf("#", start)), ",");
                for (int col = 0; col < cells.length; col++) {
                    tileLayer.setCell(col, row, Integer.parseInt(cells[col]));
                }
            }
            tileLayer.setPosition(0, 0);
            layerManager.setViewWindow(0, 0, 400, 240);
            layerManager.append(tileLayer);
        }
        levelFile = new LevelFile("/Level_" + currentLevel + ".phy");
        levelPhysics = PhysicsWorld.load(levelFile);
        physicsWorld.addWorld(levelPhysics);
        physicsWorld.setGravity(350);
        // penguinsLeft counts the penguins after the one now waiting, so 3 penguins start it at 2.
        GameState.penguinsLeft = LevelConfig.penguinCounts[currentLevel - 1] - 1;
        for (int i = 0; i < objectCount; i++) {
            // The last entity on level 8 starts at (280, 192) and on level 9 at (260, 199),
            // instead of the default (55, 12).
            if (i == objectCount - 1 && currentLevel == 8) {
                spawnX = unitsToPixels(70);
                spawnY = unitsToPixelsY(80);
                customSpawn = true;
                customSpawnAlt = true;
            } else if (i == objectCount - 1 && currentLevel == 9) {
                spawnX = unitsToPixels(65);
                spawnY = unitsToPixelsY(83);
                customSpawn = true;
                customSpawnAlt = true;
            } else {
                spawnX = 55;
                spawnY = 12;
                customSpawn = false;
                customSpawnAlt = false;
            }
            levelObjects[i] = new LevelEntity(spawnX, spawnY, LevelConfig.entityKinds[currentLevel - 1][i],
                customSpawn, customSpawnAlt);
        }
        physicsWorld.addBody(levelObjects[currentObjectIndex].body);
        if (currentLevel == 8 || currentLevel == 9) {
            physicsWorld.addBody(levelObjects[objectCount - 1].body);
        }
        // Starts the score-decay clock from now.
        lastTickTime = System.currentTimeMillis();
        playing = true;
        GameState.state = 4;
    }

    /**
     * Draws one frame for the screen GameState.state selects: 1 logo and splash, 2 main menu, 3
     * level select, 4 play, 5 result, 6 help, 7 scoreboard, 8 achievements, 9 about, 10 credits,
     * 11 blank, 12 pause, 13 congratulations, 14 level help card. Several screens also advance
     * animations or game logic here, so each paint is one game frame.
     */
    public final void paint(Graphics g) {
        // Every screen is laid out for a fixed 400x240 area.
        g.setClip(0, 0, 400, 240);
        switch (GameState.state) {
            case 1: {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 400, 240);
                // The logo shows up to frame 69 and the splash from 71 to 199; frame 70 shows only
                // the white fill.
                logoTimer++;
                if (logoTimer < 70) {
                    logoAnim.draw(g, (400 - logoSprite.frameWidth(0)) / 5, (240 - logoSprite.frameHeight(0)) / 2, 0, false);
                }
                if (logoTimer > 70 && logoTimer < 200) {
                    splashSprite.drawFrame(g, 0, 0, 0, 0, 0);
                }
                if (logoTimer == 200) {
                    // The logo and splash sheets are released here because state 1 is not entered
                    // again.
                    logoSprite.release();
                    splashSprite.release();
                    GameState.state = 2;
                    menuDropping = true;
                }
                return;
            }
            case 2: {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 400, 240);
                g.setColor(0, 0, 0);
                menuBgSprite.draw(g, 0, 125, 0, 0);
                menuMargin = 10;
                menuGap = 15;
                bottomRowX = 16;
                // The bottom row's y is 240 minus one button height minus 5.
                menuY = 240 - (menuButtonSprite.frameHeight(0) + menuMargin / 2);
                for (int i = 3; i >= 0; i--) {
                    if (i % 2 == 0) {
                        menuButtonX = unitsToPixels(69);
                    } else {
                        menuButtonX = unitsToPixels(67);
                    }
                    menuButtonSprite.drawFrame(g, buttonFrameIndices[i], menuButtonPressed[i] ? 1 : 0, menuButtonX,
                        menuButtonY[i], 0);
                    buttonPositions[i][0] = menuButtonX;
                    buttonPositions[i][1] = menuButtonY[i];
                }
                // Drop the menu buttons in one after another
                if (menuDropping) {
                    // Same drop scheme as the pause menu: 10 px per frame, each next button
                    // starting from where the previous one stopped, and the target growing by
                    // rowSpacing + 14.
                    if (stepsDone < 4) {
                        menuButtonY[stepsDone] += 10;
                        if (menuButtonY[stepsDone] == menuTargetY) {
                            stepsDone++;
                            if (stepsDone < 4) {
                                menuButtonY[stepsDone] = menuButtonY[stepsDone - 1];
                                menuTargetY = menuTargetY + rowSpacing + 14;
                            }
                        }
                    } else {
                        menuDropping = false;
                    }
                }
                // Bottom row from left to right: the globe button at x 16, three menu buttons each
                // buttonWidth + 15 further right, then one button pinned near the right edge.
                for (int i = 0; i < 5; i++) {
                    if (i == 0) {
                        globeSprite.drawFrame(g, buttonFrameIndices[4], menuButtonPressed[8] ? 1 : 0, bottomRowX, menuY, 0);
                        buttonPositions[4][0] = bottomRowX;
                        buttonPositions[4][1] = menuY;
                        bottomRowX = bottomRowX + buttonWidth + menuGap;
                    }
                    if (i > 0 && i < 4) {
                        menuButtonSprite.drawFrame(g, buttonFrameIndices[i + 4], menuButtonPressed[i + 4] ? 1 : 0,
                            bottomRowX, menuY, 0);
                        buttonPositions[i + 4][0] = bottomRowX;
                        buttonPositions[i + 4][1] = menuY;
                        bottomRowX = bottomRowX + buttonWidth + menuGap;
                    }
                    if (i >= 4) {
                        menuButtonSprite.drawFrame(g, 3, menuButtonPressed[4] ? 1 : 0,
                            400 - (menuButtonSprite.frameWidth(0) + 15), menuY, 0);
                        buttonPositions[i + 4][0] = 400 - (menuButtonSprite.frameWidth(0) + 2);
                        buttonPositions[i + 4][1] = menuY;
                    }
                }
                return;
            }
            case 3: {
                // Scrolls 40 px per frame toward the requested page, so going from 0 to 400 takes
                // 10 frames.
                if (slidingForward || slidingBack) {
                    if (slidingForward) {
                        menuScrollX += 40;
                    }
                    if (slidingBack) {
                        menuScrollX -= 40;
                    }
                }
                drawBackground(backgroundSprite, g);
                layerX = originX;
                layerY = originY;
                textX = layerX + 37;
                textY = layerY + 5;
                levelCardHeight = levelCardSprite.frameHeight(0);
                levelCardWidth = levelCardSprite.frameWidth(0);
                centerX = textX + levelCardHeight / 2;
                centerY = textY + levelCardHeight / 3;
                int level = 0;
                layerX -= menuScrollX;
                textX -= menuScrollX;
                centerX -= menuScrollX;
                // Landing on 400 or 0 ends the slide and sets the page. Resting at 400 keeps page
                // 2 even when no slide was requested.
                if (menuScrollX == 400 && slidingForward) {
                    slidingForward = false;
                    helpPage = 2;
                }
                if (menuScrollX == 0 && slidingBack) {
                    slidingBack = false;
                    helpPage = 1;
                }
                if (menuScrollX == 400) {
                    slidingBack = false;
                    helpPage = 2;
                }
                if (!initialized) {
                    cardPressed[0] = true;
                }
                // Two pages of 3 rows by 5 cards, 400 px apart. The level number counts up through
                // both pages, so page 2 holds levels 16 to 30. Every card's position is stored for
                // hitLevelCard, locked or not.
                for (int page = 0; page < 2; page++) {
                    globeSprite.drawFrame(g, page == 0 ? 2 : 4, page == 0 ? (backPressed ? 1 : 0) : (previousPressed ? 1 : 0),
                        layerX - unitsToPixels(4), 120 - buttonHeight / 2, 0);
                    if (helpPage == 1) {
                        globeSprite.drawFrame(g, 3, nextPressed ? 1 : 0, 400 - (layerX + unitsToPixels(6)),
                            120 - buttonHeight / 2, 0);
                    }
                    for (int row = 0; row < 3; row++) {
                        for (int col = 0; col < 5; col++) {
                            level++;
                            // A locked card shows frame 1 only. An unlocked card shows the card,
                            // three empty star frames, one filled star per star earned, and its
                            // level number.
                            if (!ScoreStore.isUnlocked(level - 1)) {
                                levelCellPositions[level - 1][0] = textX + (levelCardWidth + 15) * col;
                                levelCellPositions[level - 1][1] = textY + (levelCardHeight + 10) * row;
                                levelCardSprite.drawFrame(g, 1, 0, textX + (levelCardWidth + 15) * col,
                                    textY + (levelCardHeight + 10) * row, 0);
                            } else {
                                levelCellPositions[level - 1][0] = textX + (levelCardWidth + 15) * col;
                                levelCellPositions[level - 1][1] = textY + (levelCardHeight + 10) * row;
                                levelCardSprite.drawFrame(g, 0, cardPressed[level - 1] ? 1 : 0,
                                    textX + (levelCardWidth + 15) * col, textY + (levelCardHeight + 10) * row, 0);
                                levelCardSprite.drawFrame(g, 3, 0, textX + (levelCardWidth + 15) * col,
                                    textY + (levelCardHeight + 10) * row, 0);
                                levelCardSprite.drawFrame(g, 3, 1, textX + (levelCardWidth + 15) * col,
                                    textY + (levelCardHeight + 10) * row, 0);
                                levelCardSprite.drawFrame(g, 3, 2, textX + (levelCardWidth + 15) * col,
                                    textY + (levelCardHeight + 10) * row, 0);
                                for (int s = 0; s < ScoreStore.starsFor(level - 1); s++) {
                                    levelCardSprite.drawFrame(g, 2, s, textX + (levelCardWidth + 15) * col,
                                        textY + (levelCardHeight + 10) * row, 0);
                                }
                                font.draw(g, "" + level, centerX - 5 + (levelCardWidth + 15) * col,
                                    centerY + (levelCardHeight + 10) * row, 1);
                            }
                        }
                    }
                    layerX += 400;
                    textX += 400;
                    centerX += 400;
                    // The purchase dialog is drawn over the second page. While page 1 is showing,
                    // the else branch clears gameFinished instead.
                    if (helpPage == 2 && gameFinished && !slidingBack) {
                        drawPanel(g, dialogX, dialogY, dialogW + 10, dialogH + 10, false);
                        globeSprite.drawFrame(g, 8, 0, dialogX + dialogW - 10, dialogY - 10, 0);
                        font.drawWrapped(g,
                            "Please purchase Frozen Penguin(PRO) AD-Free version to enjoy the remaining levels",
                            dialogX + 5, dialogY, dialogW - 5, dialogH - 5, 65);
                        if (!buyPressed) {
                            g.drawRegion(buyButtonImage, 0, 0, 101, buyButtonImage.getHeight(), 0,
                                unitsToPixels(38), unitsToPixelsY(67), 0);
                        } else {
                            g.drawRegion(buyButtonImage, 101, 0, 101, buyButtonImage.getHeight(), 0,
                                unitsToPixels(38), unitsToPixelsY(67), 0);
                        }
                    } else {
                        gameFinished = false;
                    }
                }
                return;
            }
            case 4: {
                long currentTimeMillis = System.currentTimeMillis();
                // The level score drops by one every 150 ms of play
                if (currentTimeMillis - lastTickTime > 150L && playing) {
                    if (levelScore > 0L) {
                        levelScore -= 1L;
                    }
                    lastTickTime = currentTimeMillis;
                }
                drawGame(g);
                return;
            }
            case 5:
                drawResultScreen(g);
                return;
            case 6:
                drawHelpScreen(g);
                if (!slideRightRequested && !slideLeftRequested) {
                    break;
                }
                scrollHelp();
                return;
            case 7:
                drawScoreboard(g);
                return;
            case 8:
                drawAchievements(g);
                return;
            case 9: {
                spacing = 5;
                offsetStep = 5;
                drawBackground(backgroundSprite, g);
                aboutUsSprite.draw(g, 0, unitsToPixels(40), unitsToPixelsY(35), 0);
                globeSprite.drawFrame(g, 2, buttonHighlighted ? 1 : 0, okX, okY, 0);
                return;
            }
            case 10: {
                spacing = 5;
                offsetStep = 5;
                drawBackground(backgroundSprite, g);
                // Credits: three columns at x 200, 100 and 300, with lines spaced by lineHeight +
                // 5. In expressions like (lineHeight + spacing << 1), addition binds before the
                // shift, so the sum is doubled.
                altFont.draw(g, "CONCEPT BY:", creditsX, unitsToPixelsY(10), 1);
                altFont.draw(g, "EXAMPLE SOFTWARE LTD.", creditsX, unitsToPixelsY(13) + font.lineHeight() + spacing, 1);
                altFont.draw(g, "ART & DESIGN BY:", unitsToPixels(25), unitsToPixelsY(40), 1);
                altFont.draw(g, "KIM PARKER", unitsToPixels(25), unitsToPixelsY(43) + font.lineHeight() + spacing, 1);
                altFont.draw(g, "NOEL BAKER", unitsToPixels(25), unitsToPixelsY(43) + (font.lineHeight() + spacing << 1), 1);
                altFont.draw(g, "DEVELOPED BY:", unitsToPixels(75), unitsToPixelsY(40), 1);
                altFont.draw(g, "PAT MORGAN", unitsToPixels(75), unitsToPixelsY(43) + (font.lineHeight() + spacing), 1);
                altFont.draw(g, "SAM JONES", unitsToPixels(75), unitsToPixelsY(43) + (font.lineHeight() + spacing) * 3, 1);
                altFont.draw(g, "ROBIN TAYLOR", unitsToPixels(75), unitsToPixelsY(43) + (font.lineHeight() + spacing << 2), 1);
                altFont.draw(g, "ALEX TAYLOR", unitsToPixels(75), unitsToPixelsY(43) + (font.lineHeight() + spacing << 1), 1);
                globeSprite.drawFrame(g, 2, buttonHighlighted ? 1 : 0, okX, okY, 0);
                return;
            }
            // Blank state: nothing is drawn.
            case 11:
                return;
            // Pause stops both level timers on every frame it is shown.
            case 12:
                penaltyTimerRunning = false;
                timerRunning = false;
                drawPauseMenu(g);
                return;
            case 13: {
                fbX = unitsToPixels(40);
                fbY = unitsToPixelsY(85);
                drawBackground(backgroundSprite, g);
                drawCircleBadge(congratsX, congratsY, congratsW, congratsH, g);
                congratulationSprite.draw(g, 0, congratsX + 8, congratsY + 2, 0);
                congratulationSprite.draw(g, 1, congratsX + congratsW - congratulationSprite.frameWidth(1) / 2,
                    congratsY + congratulationSprite.frameHeight(0), 0);
                // Same slide as the result panel: 20-px steps up to 0, then one 10-px step. The
                // badge rests at y 10, and the text and the OK and social taps wait for that
                // value.
                if (congratsY < unitsToPixelsY(0)) {
                    congratsY += 20;
                }
                if (congratsY >= unitsToPixelsY(0) && congratsY < unitsToPixelsY(3)) {
                    congratsY += 10;
                }
                globeSprite.drawFrame(g, 8, buttonHighlighted ? 1 : 0, okX, okY, 0);
                if (congratsY == 10) {
                    font.draw(g, "MISSION ", unitsToPixels(50), unitsToPixelsY(24), 1);
                    font.draw(g, "ACCOMPLISHED.", unitsToPixels(50), unitsToPixelsY(30), 1);
                    font.drawWrapped(g,
                        "That was a mammoth Effort. This mission would not have been Possible without the shear genius & superhero like you.",
                        unitsToPixels(25), unitsToPixelsY(39), unitsToPixels(47), unitsToPixelsY(42), 1);
                    font.draw(g, "Like us", unitsToPixels(50), unitsToPixelsY(78), 1);
                    g.drawImage(facebookImage, fbX, fbY, 0);
                }
                return;
            }
            // Help card shown before levels 1, 2 and 5. drawPanel with showShare draws the start
            // button that pointerReleased tests in state 14.
            case 14: {
                drawBackground(backgroundSprite, g);
                if (currentLevel == 1) {
                    drawPanel(g, helpPanelX - 20, helpPanelY - 10, panelW, panelH, true);
                    help1Sprite.drawFrame(g, 0, 0, helpPanelX, 0 + layerY, 0);
                    help1Sprite.drawFrame(g, 1, 0, helpPanelX, 0 + layerY + unitsToPixelsY(46), 0);
                }
                if (currentLevel == 2) {
                    drawPanel(g, helpPanelX - 20, helpPanelY - 10, panelW, panelH, true);
                    help2Sprite.draw(g, 0, helpPanelX, helpPanelY + panelH / 2 - help2Sprite.frameHeight(0), 0);
                    help3Sprite.draw(g, 0, unitsToPixels(55), helpPanelY + panelH / 2 - help2Sprite.frameHeight(0), 0);
                }
                if (currentLevel == 5) {
                    drawPanel(g, unitsToPixels(35), unitsToPixelsY(30), panelW / 2, panelH / 2, true);
                    help7Sprite.draw(g, 0, unitsToPixels(37), unitsToPixelsY(32), 0);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only play reacts to drags. Any drag is recorded in touchActive, which a launch requires.
     */
    protected final void pointerDragged(int x, int y) {
        this.dragX = x;
        this.dragY = y;
        switch (GameState.state) {
            case 4: {
                PhysicsBody body = levelObjects[currentObjectIndex].body;
                Vector2[] outline = body.outline();
                // The radius is the size code shifted right by 12, so 49152 gives 12. The penguin
                // may slide only while it rests with its top at y 0, is round and not kind 3,
                // stays 12 px from each side, and the press began below the top bar.
                int radius = body.descriptor().sizeCode() >> 12;
                // Slide the waiting penguin along the top edge
                if (playing && outline.length == 1 && body.position().y() - radius == 0
                    && body.descriptor().kind() != 3
                    && dragX < 388 && dragX > 12 && pressY > buttonHeight) {
                    body.setPosition(Vector2.of(dragX, body.position().y()));
                    body.setLaunched(false);
                }
                touchActive = true;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Presses mostly set pressed looks and record the press point; actions happen on release.
     * Input is ignored until construction has set initialized.
     */
    protected final void pointerPressed(int x, int y) {
        if (initialized) {
            this.pressX = x;
            pressY = y;
            switch (GameState.state) {
                case 2:
                    if (!menuDropping) {
                        lastButton = hitMenuButton(x, y);
                        return;
                    }
                    break;
                case 3:
                    // Arrow presses are ignored mid-slide. Which flag is set depends on the page,
                    // since the left and right arrows mean back or previous and next or back.
                    if (!slidingForward && !slidingBack) {
                        lastButton = hitLevelSelectArrow(x, y);
                        if (lastButton == 1) {
                            if (helpPage == 1) {
                                backPressed = true;
                            }
                            if (helpPage == 2) {
                                previousPressed = true;
                            }
                        }
                        if (lastButton == 2) {
                            if (helpPage == 1) {
                                nextPressed = true;
                            }
                            if (helpPage == 2) {
                                backPressed = true;
                            }
                        }
                    }
                    // Marks the card under the finger as pressed; currentLevel is set again on
                    // release.
                    currentLevel = hitLevelCard(x, y) + 1;
                    if (x > unitsToPixels(38) && x < unitsToPixels(38) + 101 && y > unitsToPixelsY(67)
                        && y < unitsToPixelsY(67) + buyButtonImage.getHeight() && gameFinished) {
                        buyPressed = true;
                        return;
                    }
                    break;
                case 4: {
                    int count = physicsWorld.bodyCount();
                    PhysicsBody[] bodies = physicsWorld.bodies();
                    // Remember gate positions so they can be held while touching
                    if (currentLevel != 27) {
                        // Captures gate positions for the hold behaviour in drawGame. If several
                        // bodies share a kind, the last one found wins.
                        for (int i = 0; i < count; i++) {
                            if (bodies[i].descriptor().kind() == GameState.typeGateA) {
                                topTargetY = bodies[i].position().y();
                            }
                        }
                        for (int i = 0; i < count; i++) {
                            if (bodies[i].descriptor().kind() == GameState.typeGateB) {
                                bottomTargetY = bodies[i].position().y();
                            }
                        }
                    } else if (currentLevel == 27) {
                        for (int i = 0; i < count; i++) {
                            if (bodies[i].descriptor().kind() == GameState.typeGateA) {
                                sideTargetX = bodies[i].position().x();
                            }
                        }
                    }
                    touchPressed = true;
                    // The pause box is at x 356 and the restart box at x 0, both at the top edge.
                    // Presses on them register only while playing.
                    if (this.pressX > unitsToPixels(89) && this.pressX < unitsToPixels(89) + globeSprite.frameWidth(4)
                        && pressY > unitsToPixelsY(0) && pressY < unitsToPixelsY(0) + globeSprite.frameHeight(4) && playing) {
                        pauseHeld = true;
                    }
                    if (this.pressX > unitsToPixels(0) && this.pressX < unitsToPixels(0) + globeSprite.frameWidth(4)
                        && pressY > unitsToPixelsY(0) && pressY < unitsToPixelsY(0) + globeSprite.frameHeight(4) && playing) {
                        restartHeld = true;
                        return;
                    }
                    break;
                }
                case 5:
                    // The result screen takes presses only once its panel has settled at y 20.
                    if (resultPanelY == unitsToPixelsY(8) + 1) {
                        if (x > unitsToPixels(38) && x < unitsToPixels(38) + 101 && y > unitsToPixelsY(67)
                            && y < unitsToPixelsY(67) + buyButtonImage.getHeight() && gameFinished) {
                            buyPressed = true;
                        }
                        // While any dialog is open, only the buy button responds.
                        if (!gameFinished && !GameState.noConnection && !GameState.resultPending && !GameState.feedbackFlow) {
                            switch (hitResultButton(x, y)) {
                                case 3:
                                    submitPressed = true;
                                    break;
                                case 4:
                                    feedbackPressed = true;
                                    break;
                                case 5:
                                    facebookPressed = true;
                                    break;
                                case 6:
                                    replayPressed = true;
                                    break;
                                case 7:
                                    backPressed = true;
                                    break;
                                case 8:
                                    if (proEnabled) {
                                        nextPressed = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (!gameFinished && !GameState.noConnection && !GameState.resultPending && !GameState.feedbackFlow) {
                            hitBannerLink(x, y);
                            return;
                        }
                    }
                    break;
                case 6:
                    if (!slideRightRequested && !slideLeftRequested) {
                        lastButton = hitHelpButton(x, y);
                        if (lastButton == 1) {
                            if (helpPage == 1) {
                                backPressed = true;
                            }
                            if (helpPage == 2) {
                                previousPressed = true;
                            }
                            if (helpPage == 3) {
                                previousPressed = true;
                            }
                        }
                        if (lastButton == 2) {
                            if (helpPage == 1) {
                                nextPressed = true;
                            }
                            if (helpPage == 2) {
                                nextPressed = true;
                                return;
                            }
                        }
                    }
                    break;
                case 7:
                case 8:
                    // The scoreboard and achievements screens share back and paging buttons sized
                    // like a menu button.
                    if (x > backX && x < backX + buttonWidth && y > backY && y < backY + buttonHeight) {
                        backPressed = true;
                    }
                    if (x > pageUpX && x < pageUpX + buttonWidth && y > pageUpY && y < pageUpY + buttonHeight) {
                        pageUpPressed = true;
                    }
                    if (x > pageDownX && x < pageDownX + buttonWidth && y > pageDownY && y < pageDownY + buttonHeight) {
                        pageDownPressed = true;
                        return;
                    }
                    break;
                case 9:
                case 10:
                    if (x > okX && x < okX + buttonWidth && y > okY && y < okY + buttonHeight) {
                        buttonHighlighted = true;
                        return;
                    }
                    break;
                // Pause presses only set the pressed look; the action happens on release.
                case 12: {
                    hitPauseButton(x, y);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Key releases have no effect; the game is driven by the pointer.
     */
    protected final void keyReleased(int keyCode) {}

    /**
     * Clears every pressed look, then acts on the hit test at the release point for the current
     * state.
     */
    protected final void pointerReleased(int x, int y) {
        if (initialized) {
            // resetInputFlags clears only menu flags 0..7, so the leftmost bottom button's flag is
            // cleared here.
            menuButtonPressed[8] = false;
            resetInputFlags();
            switch (GameState.state) {
                case 1:
                    return;
                case 2:
                    // Menu actions: 1 level select, 2 scoreboard (also fetching scores when
                    // online), 3 help, 4 achievements, 5 and 6 open links, 7 about, 8 credits, 9
                    // an ad screen. While the column is dropping, lastButton keeps its previous
                    // value.
                    if (!menuDropping) {
                        lastButton = hitMenuButton(x, y);
                    }
                    switch (lastButton) {
                        case 1:
                            resetInputFlags();
                            GameState.state = 3;
                            break;
                        case 2:
                            resetInputFlags();
                            GameState.state = 7;
                            if (GameState.onlineMode) {
                                try {
                                    // With no stored records there is no player yet, so a generic
                                    // scoreboard request is sent. Otherwise the request carries
                                    // the encoded player id and uid.
                                    if (ScoreStore.records.getNumRecords() == 0) {
                                        httpRequest = new HttpRequest(
                                            "http://scores.example/scorecenter2/index.php?gamename=FrozenPenguin&&player=demo&&score=1250&&data=show&&uid=1234567",
                                            false);
                                        httpRequest.send(0);
                                        GameState.state = 7;
                                        break;
                                    }
                                    String uid = ScoreStore.playerId().concat("" + ScoreStore.uidSuffix());
                                    String url = "http://scores.example/scorecenter2/shownew.php?gamename=FrozenPenguin&&player="
                                        + encodeQuery(ScoreStore.playerId()) + "&&score=1250&&data=show&&uid=" + encodeQuery(uid);
                                    httpRequest = new HttpRequest(url, false);
                                    httpRequest.send(0);
                                    GameState.state = 7;
                                } catch (RecordStoreNotOpenException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case 3:
                            resetInputFlags();
                            GameState.state = 6;
                            break;
                        case 4:
                            resetInputFlags();
                            GameState.state = 8;
                            break;
                        case 5:
                            resetInputFlags();
                            try {
                                // If the link cannot be opened, the failure is ignored and the
                                // menu stays as it was.
                                midlet.platformRequest(GameState.facebookUrl);
                            } catch (ConnectionNotFoundException e) {
                            }
                            break;
                        case 6:
                            resetInputFlags();
                            try {
                                midlet.platformRequest(GameState.moreGamesIosUrl);
                            } catch (ConnectionNotFoundException e) {
                            }
                            break;
                        case 7:
                            resetInputFlags();
                            GameState.state = 9;
                            break;
                        case 8:
                            resetInputFlags();
                            GameState.state = 10;
                            break;
                        case 9: {
                            // Ad parameters go to AdScreen in a Hashtable: "end" here, and "mid"
                            // between levels.
                            Hashtable ads = new Hashtable();
                            ads.put("zoneId", "YOUR_ZONE_ID");
                            ads.put("showAt", "end");
                            new AdScreen(midlet, ads);
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                case 3:
                    if (!slidingForward && !slidingBack) {
                        resetInputFlags();
                        lastButton = hitLevelSelectArrow(x, y);
                        // Left arrow: on page 1 it returns to the menu with a fresh drop and
                        // layout. On page 2 it slides back unless the purchase dialog is open.
                        if (lastButton == 1) {
                            if (helpPage == 1) {
                                resetLayout();
                                menuDropping = true;
                                GameState.state = 2;
                                gameFinished = false;
                            }
                            if (helpPage == 2 && !gameFinished) {
                                slidingBack = true;
                            }
                        }
                        if (lastButton == 2 && helpPage == 1) {
                            slidingForward = true;
                        }
                        // Releasing on an unlocked card among the first 15 opens its help card if
                        // one is pending, or loads the level. A miss gives levelCount + 1, which
                        // fails the check.
                        currentLevel = hitLevelCard(x, y) + 1;
                        if (currentLevel <= 15 && ScoreStore.isUnlocked(currentLevel - 1)) {
                            if (currentLevel == 1 && helpPending[0] || currentLevel == 2 && helpPending[1]
                                || currentLevel == 5 && helpPending[2]) {
                                GameState.state = 14;
                            } else {
                                loadLevel();
                                resetInputFlags();
                            }
                        }
                    }
                    // Tapping a card above 15 opens the purchase dialog.
                    if (hitLevelCard(x, y) + 1 > 15 && hitLevelCard(x, y) + 1 <= GameState.levelCount) {
                        gameFinished = true;
                    }
                    if (x > unitsToPixels(38) && x < unitsToPixels(38) + 101 && y > unitsToPixelsY(67)
                        && y < unitsToPixelsY(67) + buyButtonImage.getHeight() && buyPressed && gameFinished) {
                        buyPressed = false;
                        try {
                            midlet.platformRequest(GameState.buyUrl);
                        } catch (ConnectionNotFoundException e) {
                        }
                    }
                    // Close icon at the dialog's top-right corner; it clears both the dialog and
                    // the buy button's pressed look.
                    if (x > dialogX + dialogW - 10 && x < dialogX + dialogW - 10 + globeSprite.frameWidth(16)
                        && y > dialogY - 10 && y < dialogY + globeSprite.frameHeight(16) && gameFinished) {
                        gameFinished = false;
                        buyPressed = false;
                        return;
                    }
                    break;
                case 4:
                    // Launch conditions: a drag happened, the penguin rests at the top, both the
                    // drag and the press were below the top bar, and play is on. The push is 200
                    // downward, or 250 on the two model strings checked.
                    if (touchActive) {
                        PhysicsBody body = levelObjects[currentObjectIndex].body;
                        int radius = body.descriptor().sizeCode() >> 12;
                        Vector2[] outline = body.outline();
                        // Launch the waiting penguin downward
                        if (body.position().y() - radius == 0 && outline.length == 1 && dragY > buttonHeight
                            && pressY > buttonHeight && playing) {
                            body.setGrabbed(true);
                            body.setActive(true);
                            body.setLaunched(true);
                            if (platformModel.indexOf("Nokia305") == -1 && platformModel.indexOf("Nokia306") == -1) {
                                body.motion().push(Vector2.of(0, 200));
                            } else {
                                body.motion().push(Vector2.of(0, 250));
                            }
                            // Each launch uses one penguin, and while some remain the next entity
                            // joins the world and becomes current. For example, with 3 penguins,
                            // penguinsLeft goes 2, 1, 0, -1, adding entities 1 and 2 along the
                            // way.
                            if (--GameState.penguinsLeft >= 0) {
                                currentObjectIndex++;
                                physicsWorld.addBody(levelObjects[currentObjectIndex].body);
                            }
                        }
                        touchActive = false;
                    }
                    pauseHeld = false;
                    restartHeld = false;
                    // Pause needs both the press and the release inside its box, so sliding off
                    // the button cancels it.
                    if (x > unitsToPixels(89) && x < unitsToPixels(89) + globeSprite.frameWidth(0)
                        && pressX > unitsToPixels(89) && pressX < unitsToPixels(89) + globeSprite.frameWidth(0)
                        && y > unitsToPixelsY(0) && y < unitsToPixelsY(0) + globeSprite.frameHeight(0)
                        && pressY > unitsToPixelsY(0) && pressY < unitsToPixelsY(0) + globeSprite.frameHeight(0) && playing) {
                        dropAnimating = true;
                        GameState.state = 12;
                        for (int i = 0; i < 4; i++) {
                            pauseButtonPressed[i] = false;
                        }
                    }
                    // Restart reloads the level and follows the same press-and-release rule.
                    if (x > unitsToPixels(0) && x < unitsToPixels(0) + globeSprite.frameWidth(0)
                        && pressX > unitsToPixels(0) && pressX < unitsToPixels(0) + globeSprite.frameWidth(0)
                        && y > unitsToPixelsY(0) && y < unitsToPixelsY(0) + globeSprite.frameHeight(0)
                        && pressY > unitsToPixelsY(0) && pressY < unitsToPixelsY(0) + globeSprite.frameHeight(0) && playing) {
                        dropAnimating = true;
                        touchActive = false;
                        loadLevel();
                    }
                    // Tutorial start button, at the position set by the tutorial panel's drawPanel
                    // call.
                    if (currentLevel == 1 && x > startButtonX && x < startButtonX + buttonWidth && y > startButtonY
                        && y < startButtonY + buttonHeight) {
                        showTutorial = false;
                        playing = true;
                        return;
                    }
                    break;
                case 5:
                    resetInputFlags();
                    if (x > dialogX + dialogW - 10 && x < dialogX + dialogW - 10 + globeSprite.frameWidth(16)
                        && y > dialogY - 10 && y < dialogY + globeSprite.frameHeight(16) && gameFinished) {
                        gameFinished = false;
                    }
                    if (x > unitsToPixels(38) && x < unitsToPixels(38) + 101 && y > unitsToPixelsY(67)
                        && y < unitsToPixelsY(67) + buyButtonImage.getHeight() && buyPressed && gameFinished) {
                        buyPressed = false;
                        try {
                            midlet.platformRequest(GameState.buyUrl);
                        } catch (ConnectionNotFoundException e) {
                        }
                    }
                    // Dismiss button of any network dialog: clears every network flag and sets
                    // onlineMode.
                    if ((GameState.noConnection || GameState.resultPending || GameState.feedbackFlow || GameState.connecting)
                        && x > startButtonX && x < startButtonX + buttonWidth && y > startButtonY
                        && y < startButtonY + buttonHeight) {
                        GameState.onlineMode = true;
                        GameState.submitFlow = false;
                        GameState.connecting = false;
                        GameState.resultPending = false;
                        GameState.feedbackFlow = false;
                        GameState.noConnection = false;
                    }
                    if (!GameState.noConnection && !GameState.resultPending && !GameState.feedbackFlow && !gameFinished
                        && resultPanelY == unitsToPixelsY(8) + 1) {
                        // Result actions need the panel settled and no dialog open: submit,
                        // feedback, social link, replay, back to the menu, or next level.
                        switch (hitResultButton(x, y)) {
                            case 3:
                                try {
                                    // With no stored record, the player must enter a name first.
                                    // The form's OK goes to commandAction, which then submits the
                                    // score.
                                    if (ScoreStore.records.getNumRecords() == 0) {
                                        nameForm = new Form("Please enter atleast three Words");
                                        nameField = new TextField("Your Name:", "", 9, TextField.ANY);
                                        okCommand = new Command("OK", Command.OK, 1);
                                        nameFlowActive = false;
                                        nameForm.append(nameField);
                                        nameForm.addCommand(okCommand);
                                        nameForm.setCommandListener(this);
                                        Display.getDisplay(midlet).setCurrent(nameForm);
                                        break;
                                    }
                                    playerName = ScoreStore.playerId();
                                    submitScore();
                                } catch (RecordStoreNotOpenException e1) {
                                    e1.printStackTrace();
                                }
                                break;
                            case 4:
                                try {
                                    // Feedback from an unknown player asks for both a name and a
                                    // message. A known player is asked only for the message, with
                                    // feedbackMode set so the name checks are skipped.
                                    if (ScoreStore.records.getNumRecords() == 0) {
                                        nameFlowActive = true;
                                        feedbackForm = new Form("Please Fill The Details");
                                        feedbackNameField = new TextField("Your Name:", "", 16, TextField.ANY);
                                        feedbackField = new TextField("FEEDBACK:", "", 150, TextField.ANY);
                                        okCommand = new Command("OK", Command.OK, 1);
                                        feedbackForm.append(feedbackNameField);
                                        feedbackForm.append(feedbackField);
                                        feedbackForm.addCommand(okCommand);
                                        feedbackForm.setCommandListener(this);
                                        Display.getDisplay(midlet).setCurrent(feedbackForm);
                                        break;
                                    }
                                    feedbackName = ScoreStore.playerId();
                                    feedbackMode = true;
                                    nameFlowActive = true;
                                    feedbackForm = new Form("Please Fill The Details");
                                    feedbackField = new TextField("FEEDBACK:", "", 150, TextField.ANY);
                                    okCommand = new Command("OK", Command.OK, 1);
                                    feedbackForm.append(feedbackField);
                                    feedbackForm.addCommand(okCommand);
                                    feedbackForm.setCommandListener(this);
                                    Display.getDisplay(midlet).setCurrent(feedbackForm);
                                } catch (RecordStoreNotOpenException e1) {
                                    e1.printStackTrace();
                                }
                                break;
                            case 5:
                                if (proEnabled) {
                                    try {
                                        midlet.platformRequest(GameState.facebookUrl);
                                    } catch (ConnectionNotFoundException e1) {
                                    }
                                }
                                break;
                            case 6:
                                loadLevel();
                                GameState.resultPending = false;
                                break;
                            case 7:
                                GameState.state = 2;
                                menuDropping = true;
                                GameState.resultPending = false;
                                break;
                            case 8:
                                if (proEnabled) {
                                    // Goes straight to the next level unless the level number is a
                                    // multiple of 3. In that case an ad opens and skipNextShow is
                                    // set, and this handler does not advance the level.
                                    if (currentLevel % 3 != 0) {
                                        if (currentLevel < 15) {
                                            currentLevel++;
                                            if (currentLevel == 1 && helpPending[0] || currentLevel == 2 && helpPending[1]
                                                || currentLevel == 5 && helpPending[2]) {
                                                GameState.state = 14;
                                                GameState.resultPending = false;
                                                break;
                                            }
                                            loadLevel();
                                            GameState.resultPending = false;
                                        }
                                        break;
                                    }
                                    // Every third level shows an ad before continuing
                                    skipNextShow = true;
                                    returnScreen = this;
                                    Hashtable ads = new Hashtable();
                                    ads.put("zoneId", "YOUR_ZONE_ID");
                                    ads.put("showAt", "mid");
                                    new AdScreen(midlet, ads);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Banner links act on release over the same regions as on press, after all
                    // their pressed looks are cleared.
                    if (!gameFinished && !GameState.noConnection && !GameState.resultPending && !GameState.feedbackFlow) {
                        int banner = hitBannerLink(x, y);
                        for (int i = 0; i < 5; i++) {
                            bannerPressed[i] = false;
                        }
                        switch (banner) {
                            case 1:
                                try {
                                    midlet.platformRequest(GameState.flummoxUrl);
                                } catch (ConnectionNotFoundException e) {
                                }
                                break;
                            case 2:
                                try {
                                    midlet.platformRequest(GameState.sparkyUrl);
                                } catch (ConnectionNotFoundException e) {
                                }
                                break;
                            case 3:
                                try {
                                    midlet.platformRequest(GameState.greedyUrl);
                                } catch (ConnectionNotFoundException e) {
                                }
                                break;
                            case 4:
                                try {
                                    midlet.platformRequest(GameState.greedyAltUrl);
                                } catch (ConnectionNotFoundException e) {
                                }
                                break;
                            case 5:
                                try {
                                    midlet.platformRequest(GameState.snapUrl);
                                } catch (ConnectionNotFoundException e) {
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                case 6:
                    if (!slideRightRequested && !slideLeftRequested) {
                        resetInputFlags();
                        lastButton = hitHelpButton(x, y);
                        // Help arrows: back to the menu from page 1, or start a slide. Slides from
                        // pages 2 and 3 take their first 40-px step immediately.
                        if (lastButton == 1) {
                            if (helpPage == 1) {
                                scrollTarget = 0;
                                layerX = originX;
                                layerY = originY;
                                textX = layerX + 55;
                                textY = layerY - 15;
                                helpPage = 1;
                                GameState.state = 2;
                            }
                            if (helpPage == 2) {
                                slideLeftRequested = true;
                                scrollHelp();
                            }
                            if (helpPage == 3) {
                                slideLeftRequested = true;
                                scrollHelp();
                            }
                        }
                        if (lastButton == 2) {
                            if (helpPage == 1) {
                                slideRightRequested = true;
                            }
                            if (helpPage == 2) {
                                slideRightRequested = true;
                                scrollHelp();
                                return;
                            }
                        }
                    }
                    break;
                case 7:
                    backPressed = false;
                    pageUpPressed = false;
                    pageDownPressed = false;
                    if (x > backX && x < backX + buttonWidth && y > backY && y < backY + buttonHeight) {
                        // Leaving the scoreboard sets onlineMode, clears connecting and resets
                        // paging to the first rank.
                        GameState.onlineMode = true;
                        GameState.connecting = false;
                        currentPage = 1;
                        GameState.state = 2;
                    }
                    // Paging keeps the window within the ranks. For example, with 8 ranks
                    // currentPage goes up to 4, showing ranks 4 to 8.
                    if (x > pageUpX && x < pageUpX + buttonWidth && y > pageUpY && y < pageUpY + buttonHeight && currentPage != 1) {
                        currentPage--;
                    }
                    if (x > pageDownX && x < pageDownX + buttonWidth && y > pageDownY && y < pageDownY + buttonHeight
                        && currentPage + 4 < GameState.rankRows && currentPage <= 15) {
                        currentPage++;
                        return;
                    }
                    break;
                case 8:
                    backPressed = false;
                    pageUpPressed = false;
                    pageDownPressed = false;
                    if (x > backX && x < backX + buttonWidth && y > backY && y < backY + buttonHeight) {
                        achievementPage = 0;
                        menuDropping = true;
                        GameState.state = 2;
                    }
                    if (x > pageUpX && x < pageUpX + buttonWidth && y > pageUpY && y < pageUpY + buttonHeight && achievementPage > 0) {
                        achievementPage--;
                    }
                    // achievementPage runs from 0 to 7, so the pages range from achievements 0-2
                    // to 7-9.
                    if (x > pageDownX && x < pageDownX + buttonWidth && y > pageDownY && y < pageDownY + buttonHeight && achievementPage < 7) {
                        achievementPage++;
                        return;
                    }
                    break;
                case 9:
                case 10:
                    buttonHighlighted = false;
                    if (x > okX && x < okX + buttonWidth && y > okY && y < okY + buttonHeight) {
                        backPressed = false;
                        GameState.state = 2;
                        return;
                    }
                    break;
                case 12:
                    for (int i = 0; i < 4; i++) {
                        pauseButtonPressed[i] = false;
                    }
                    // Pause actions once the drop has finished: 1 resumes, 2 restarts, 3 reloads
                    // and goes to the main menu, 4 clears the level and goes to level select.
                    if (!dropAnimating) {
                        lastButton = hitPauseButton(x, y);
                        switch (lastButton) {
                            case 1:
                                pauseButtonPressed[0] = false;
                                resetDropAnimation();
                                touchActive = false;
                                GameState.state = 4;
                                break;
                            case 2:
                                pauseButtonPressed[1] = false;
                                touchActive = false;
                                loadLevel();
                                resetDropAnimation();
                                break;
                            case 3:
                                pauseButtonPressed[3] = false;
                                resetInputFlags();
                                resetDropAnimation();
                                loadLevel();
                                menuDropping = true;
                                GameState.state = 2;
                                break;
                            case 4:
                                pauseButtonPressed[2] = false;
                                resetLevelState();
                                resetDropAnimation();
                                resetLayout();
                                GameState.state = 3;
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                case 13:
                    // Congratulations: OK goes to the result screen and the image opens a social
                    // page. Both wait for the badge to settle at y 10.
                    if (congratsY == 10) {
                        if (x > okX && x < okX + globeSprite.frameWidth(8) && y > okY && y < okY + globeSprite.frameHeight(8)) {
                            GameState.state = 5;
                        }
                        if (x > fbX && x < fbX + facebookImage.getWidth() && y > fbY && y < fbY + facebookImage.getHeight()) {
                            try {
                                midlet.platformRequest("https://www.facebook.com/ExampleStudio");
                                return;
                            } catch (ConnectionNotFoundException e) {
                                return;
                            }
                        }
                    }
                    break;
                case 14:
                    // Start on a help card clears that level's pending flag and loads the level;
                    // level 1 also turns the tutorial back on.
                    if (x > startButtonX && x < startButtonX + globeSprite.frameWidth(8) && y > startButtonY
                        && y < startButtonY + globeSprite.frameHeight(8)) {
                        if (currentLevel == 1) {
                            helpPending[0] = false;
                            showTutorial = true;
                            loadLevel();
                            resetInputFlags();
                        }
                        if (currentLevel == 2) {
                            helpPending[1] = false;
                            loadLevel();
                            resetInputFlags();
                        }
                        if (currentLevel == 5) {
                            helpPending[2] = false;
                            loadLevel();
                            resetInputFlags();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Game loop thread: steps physics only during play with a level chosen, asks for a repaint,
     * then sleeps 30 ms, or 20 ms on the two model strings checked. The loop never exits;
     * interrupts are printed and ignored.
     */
    public final void run() {
        while (true) {
            if (GameState.state == 4 && currentLevel != 0) {
                physicsWorld.step();
            }
            repaint();
            if (platformModel.indexOf("Nokia305") == -1 && platformModel.indexOf("Nokia306") == -1) {
                try {
                    Thread.sleep(30L);
                    continue;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles OK on the name and feedback forms. The name form, used while nameFlowActive is
     * clear, accepts 3 to 7 characters; it then saves the name and a fresh random uid, submits the
     * score and returns to the canvas. The feedback form checks the name for 3 to 15 characters
     * unless feedbackMode skips that, and requires 1 to 150 characters of feedback.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (!nameFlowActive) {
            Alert alert = new Alert("INFO", "  PLEASE ENTER YOUR NAME  ", null, AlertType.INFO);
            Alert alert1 = new Alert("INFO", "  CHARACTER LIMIT EXCEEDED MAX 7 CHARACTERS ALLOWED  ", null,
                AlertType.INFO);
            Alert alert2 = new Alert("INFO", "  PLEASE ENTER ATLEAST 3  CHARACTERS ", null, AlertType.INFO);
            playerName = nameField.getString();
            // The field allows 9 characters, so "ab" gets the at-least-3 alert, "abcdefghi" gets
            // the limit alert, and an empty entry falls through to the enter-your-name alert
            // below.
            if (playerName.length() < 3 && playerName.length() != 0) {
                Display.getDisplay(midlet).setCurrent(alert2, nameForm);
                // setCurrent(alert, form) returns to the form when the alert is dismissed, and
                // FOREVER keeps the alert up until the player dismisses it.
                alert2.setTimeout(Alert.FOREVER);
            } else if (playerName.length() > 7) {
                Display.getDisplay(midlet).setCurrent(alert1, nameForm);
                alert1.setTimeout(Alert.FOREVER);
            } else {
                if (playerName.length() != 0) {
                    if (playerName.length() != 0 && command.getLabel().equals("OK")) {
                        playerName = nameField.getString();
                        if (!playerName.equals("")) {
                            playerUid = randomId(1, 1000000);
                            ScoreStore.savePlayerName(playerName);
                            ScoreStore.saveUid(playerUid);
                            submitScore();
                            Display.getDisplay(midlet).setCurrent(this);
                        }
                    }
                    return;
                }
                Display.getDisplay(midlet).setCurrent(alert, nameForm);
                alert.setTimeout(Alert.FOREVER);
            }
        } else {
            Alert alert = new Alert("INFO", " PLEASE ENTER YOUR NAME ", null, AlertType.INFO);
            Alert alert1 = new Alert("INFO", " PLEASE ENTER ATLEAST 3 CHARACTERS  ", null, AlertType.INFO);
            Alert alert2 = new Alert("INFO", " CHARACTER LIMIT EXCEEDED MAX 7 CHARACTERS ALLOWED ", null,
                AlertType.INFO);
            Alert alert3 = new Alert("INFO", " YOU CANT LEAVE FEEDBACK  FIELD EMPTY  ", null, AlertType.INFO);
            Alert alert4 = new Alert("INFO", " CHARACTER LIMIT EXCEEDED MAX 150  CHARACTERS ALLOWED ", null,
                AlertType.INFO);
            if (!feedbackMode) {
                feedbackName = feedbackNameField.getString();
                if (feedbackName.length() < 3 && feedbackName.length() != 0) {
                    Display.getDisplay(midlet).setCurrent(alert1, feedbackForm);
                    alert1.setTimeout(Alert.FOREVER);
                    return;
                } else if (feedbackName.length() > 15) {
                    Display.getDisplay(midlet).setCurrent(alert2, feedbackForm);
                    alert2.setTimeout(Alert.FOREVER);
                    return;
                } else if (feedbackName.length() == 0) {
                    Display.getDisplay(midlet).setCurrent(alert, feedbackForm);
                    alert.setTimeout(Alert.FOREVER);
                    return;
                }
            }
            if (feedbackField.getString().length() == 0) {
                Display.getDisplay(midlet).setCurrent(alert3, feedbackForm);
                alert3.setTimeout(Alert.FOREVER);
                return;
            }
            if (feedbackField.getString().length() > 150) {
                Display.getDisplay(midlet).setCurrent(alert4, feedbackForm);
                alert4.setTimeout(Alert.FOREVER);
                return;
            }
            // The feedback request goes out only while onlineMode is set, and feedbackFlow then
            // drives the result screen's feedback dialog. The canvas is shown again either way.
            if (feedbackName.length() != 0 && command.getLabel().equals("OK") && !feedbackName.equals("")) {
                playerUid = randomId(1, 1000000);
                ScoreStore.savePlayerName(feedbackName);
                ScoreStore.saveUid(playerUid);
                // The message is percent-encoded so it can sit in the query string: "good game" is
                // sent as "good%20game" and "&" as "%26".
                String message = encodeQuery(feedbackField.getString());
                String email = "player@mail.example";
                if ("player@mail.example".length() > 0 && message.length() > 0 && GameState.onlineMode) {
                    httpRequest = new HttpRequest(
                        "http://scores.example/scorecenter2/index.php?gamename=FrozenPenguin&&player="
                        + encodeQuery(ScoreStore.playerId()) + "&&msg=" + message + "&&email=" + email
                        + "&&data=feed", false);
                    httpRequest.send(1);
                    GameState.feedbackFlow = true;
                    nameFlowActive = false;
                }
                Display.getDisplay(midlet).setCurrent(this);
            }
        }
    }

    /**
     * Replaces every occurrence of target, scanning left to right without rescanning inserted
     * text; for example, ("a-b-c", "-", "+") gives "a+b+c".
     */
    private static String replaceAll(String text, String target, String replacement) {
        StringBuffer buffer = new StringBuffer();
        int index;
        for (; (index = text.indexOf(target)) != -1; text = text.substring(index + target.length())) {
            buffer.append(text.substring(0, index) + replacement);
        }
        buffer.append(text);
        return buffer.toString();
    }

    /**
     * Percent-encodes text for a query value: letters, digits and "-_.~" stay, every other byte of
     * its UTF-8 form becomes %XX, so a typed "&", "=", "#" or space can't end the value.
     */
    private static String encodeQuery(String text) {
        byte[] bytes;
        // If UTF-8 is unsupported, the platform's default encoding is used instead.
        try {
            bytes = text.getBytes("UTF-8");
        } catch (IOException e) {
            bytes = text.getBytes();
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns negative bytes into 128..255, so both nibble lookups stay in
            // range. For example, "é" is C3 A9 in UTF-8 and is sent as %C3%A9.
            int b = bytes[i] & 0xFF;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.~".indexOf(b) >= 0) {
                buffer.append((char) b);
            } else {
                buffer.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return buffer.toString();
    }

    /**
     * Callbacks required by AppCallbacks; this canvas does nothing in any of them.
     */
    public final void constructorMainApp() {}

    public final void startMainApp() {}

    public final void resumeMainApp() {}
}
