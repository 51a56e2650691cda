/*
 * Runs a rhythm game on a 176 by 176 canvas as a state machine. gameSynch advances one frame per
 * call through the load, logo, main menu, song select, play, result and how-to states kept in the
 * static gameState, and each branch calls drawGame to paint the back buffer that flushBuffer
 * copies to the screen. Most images are loaded when a state is entered and set to null when it is
 * left, so few screens' assets are held at once. During play, spawnNote moves chart entries into
 * activeNoteData on a millisecond clock, scrollNotes moves them down every second frame, and
 * judgeNotes compares their positions with lane key bits in the inherited pressedKeys to update
 * combo, counts and score, which drawCombo and drawScore render as digit images.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/******************************
 * O2Jam Game class
 * Game states:
 *   0 = GAME_LOAD_MENU
 *   1 = GAME_LOGO
 *   2 = GAME_MENU1
 *   3 = GAME_MENU2
 *   4 = GAME_LOAD_GAME
 *   5 = GAME_PLAY
 *   6 = GAME_OVER
 *   7 = GAME_HOWTO
 ******************************/
public class O2Jam extends GameCanvasBase {

  // Game parameters
  private static int laneOffsetX = 41;
  /**
   * Both lane offsets are added to every gameplay coordinate, so the lanes, keys, effects and
   * judgement heights all move together; judgeNotes compares note y against 132, 136, 140 and 144
   * plus laneOffsetY, and spawnNote starts notes at -4 plus laneOffsetY, which keeps spawn heights
   * and judgement heights on the same 4 pixel grid.
   */
  private static int laneOffsetY = 3;
  private static int hudSpacing = 28;
  private static int fallingSpeed = 2;
  private static int hitWindow = 3;
  // State variables
  private static int gameState = 0;

  /**
   * Every screen is painted into this 176 by 176 image first, and only flushBuffer draws it to the
   * real Graphics.
   */
  private static Image backBuffer; // Back buffer
  private static Graphics backBufferGraphics; // Back buffer graphics context
  private static Image logoImage; // Logo image (loaded from /logo.png)
  private static Image logoImage2; // Second logo image (loaded from /logo2.png)
  private static Image titleImage; // Title image (loaded from /title.png)
  private static Image[] buttonImages = new Image[3]; // Button images
  private static Image exitImage; // Exit button image
  private static Image howToImage; // HOW PLAY image
  private static Image optionImage; // Option menu image
  private static Image[] choiceImages = new Image[4]; // Difficulty choice images
  private static Image okButtonImage; // OK button image
  private static Image arrowImage; // Arrow cursor image
  // Note images
  private static Image whiteImage;
  private static Image blueImage;
  private static Image yellowImage;
  // Key images for each lane
  private static Image whiteKeyLeftImage;
  private static Image whiteKeyLeftPressedImage;
  private static Image whiteKeyRightImage;
  private static Image whiteKeyRightPressedImage;
  private static Image blueKeyLeftImage;
  private static Image blueKeyLeftPressedImage;
  private static Image blueKeyRightImage;
  private static Image blueKeyRightPressedImage;
  private static Image yellowKeyImage;
  private static Image yellowKeyPressedImage;
  private static Image backgroundImage; // Play background image
  private static Image coolImage; // Cool judgement image
  private static Image goodImage; // Good judgement image
  private static Image missImage; // Miss judgement image
  // Lane bar images
  private static Image barWhiteImage;
  private static Image barBlueImage;
  private static Image barYellowImage;
  private static Image[] digitImages = new Image[10]; // Digit images (0-9) for the result screen
  private static Image num1Image; // Combo digit strip image
  private static Image[] starImages = new Image[3]; // Star effect images
  private static Image comboImage; // COMBO label image
  // Game over images
  private static Image cartoonImage;
  private static Image maxImage;
  private static Image againImage;
  private static Image scoreImage;

  /**
   * Shared by several states with different ranges: the logo counts past 15, the menus and result
   * screen wrap at 100 for the blinking arrow, and gameplay wraps from 1000 to 1. Each state
   * change that needs a fresh count sets it back to 0.
   */
  private static int tick = 0; // Animation tick counter
  /**
   * Meaning depends on gameState: 0 to 2 on the main menu, 0 to 4 on song select where 4 is the OK
   * button, and 0 or 1 on the result screen. The menu exits set it back to 0 so the next screen
   * starts on its first entry.
   */
  private static int menuSelection = 0; // Menu selection index
  private static boolean musicStarted = false; // Music playback flag
  private static int spareCounter = 0; // Unused spare counter

  /**
   * Set together with chartData in the load state; spawnNote stops spawning once noteIndex reaches
   * it, so chartData must hold at least noteCount pairs.
   */
  private static int noteCount = 0; // Total number of notes in chart
  private static int noteIndex = 0; // Current note index in chart data
  private static int activeNotes = 0; // Number of currently active (falling) notes
  /**
   * Chosen on the song select screen: 0 picks chartEasy, 1 chartNormal, 2 chartHard and 3
   * chartInsane, and the same number names the MIDI resource that is played.
   */
  private static int songIndex = 0;
  /**
   * Points at one of the four chart arrays; even indices hold a lane from 1 to 5 and the following
   * odd index holds the wait in milliseconds after the previous spawn.
   */
  private static int[] chartData;
  /**
   * Chart pairs of lane and wait in milliseconds; the first pair waits 9800 ms from the start of
   * the music and then spawns a note in lane 4.
   */
  private static int[] chartHard = {
    4, 9800, 3, 600, 2, 300, 3, 300, 4, 5400, 2, 1250, 5, 1250, 1, 2700, 2, 900, 4, 1550, 5, 900, 4, 600, 2, 1400, 3, 1200, 3, 300, 4, 1000, 4, 300, 3, 1440, 2,
    300, 3, 300, 4, 1500, 3, 2550, 3, 2800, 2, 2700, 4, 2300, 1, 1600, 5, 2500, 3, 5500, 5, 1250, 4, 300, 3, 300, 2, 300, 2, 300, 1, 1250, 2, 300, 3, 300, 4, 300, 4,
    300, 3, 1550, 1, 2150, 2, 600, 1, 600, 4, 1600, 2, 1250, 5, 900, 5, 2100, 1, 900, 2, 600, 3, 300, 2, 300, 4, 1800, 5, 300, 4, 300, 3, 300, 5, 1500, 4, 300, 3,
    300, 2, 300, 2, 300, 1, 1250, 2, 300, 3, 300, 4, 300, 4, 300, 3, 1600, 1, 2100, 2, 600, 1, 600, 4, 1500, 2, 1250, 5, 900, 1, 1200, 4, 4400, 5, 300, 4, 600, 3,
    600, 3, 300, 2, 10200, 4, 1250, 5, 1250, 5, 2700, 3, 900, 2, 1550, 1, 900, 2, 600, 4, 1400, 3, 1200, 3, 300, 2, 1000, 2, 300, 3, 1400, 4, 300, 3, 300, 2, 1700,
    3, 2550, 3, 2800, 4, 2700, 2, 2300, 5, 1600, 1, 2500, 3, 5500, 1, 1200, 2, 300, 3, 300, 4, 300, 4, 300, 5, 1250, 4, 300, 3, 300, 4, 300, 2, 300, 3, 1550, 5,
    2100, 4, 600, 5, 600, 2, 1600, 4, 1250, 1, 900, 1, 2100, 5, 900, 4, 600, 3, 300, 4, 300, 2, 1800, 1, 300, 2, 300, 3, 300, 1, 1550, 2, 300, 3, 300, 4, 300, 4,
    300, 5, 1250, 4, 300, 3, 300, 2, 300, 2, 300, 3, 1750, 5, 2100, 4, 600, 5, 600, 2, 1500, 4, 1250, 1, 900, 5, 1250, 2, 4300, 1, 300, 2, 600, 3, 600, 3, 300, 3,
    2100
    };

  /**
   * Same pair layout; used when songIndex is 1, with noteCount 217.
   */
  private static int[] chartNormal = {
    1, 5800, 1, 2600, 2, 300, 1, 2250, 2, 300, 3, 300, 1, 1950, 2, 300, 3, 300, 4, 300, 1, 1600, 2, 300, 3, 300, 4, 300, 5, 250, 4, 1370, 3, 300, 2, 300, 1, 300,
    2, 300, 3, 300, 5, 900, 5, 2500, 4, 300, 5, 2250, 4, 300, 3, 300, 5, 1950, 4, 300, 3, 300, 2, 300, 5, 1600, 4, 300, 3, 300, 2, 300, 1, 250, 2, 1370, 3, 300,
    4, 300, 5, 300, 1, 300, 3, 300, 2, 870, 4, 630, 5, 630, 5, 630, 4, 630, 4, 630, 3, 630, 3, 630, 2, 630, 2, 630, 1, 630, 1, 630, 4, 630, 2, 630, 5, 630, 3,
    630, 1, 630, 4, 630, 2, 630, 5, 630, 5, 300, 1, 930, 3, 630, 3, 300, 2, 300, 2, 630, 3, 630, 3, 630, 4, 630, 4, 630, 5, 630, 5, 630, 1, 630, 1, 630, 2, 630,
    3, 630, 1, 630, 5, 630, 4, 630, 2, 630, 3, 630, 2, 630, 3, 630, 4, 630, 3, 630, 3, 950, 3, 630, 3, 630, 3, 250, 1, 2200, 2, 300, 1, 2250, 2, 300, 3, 300, 1,
    1950, 2, 300, 3, 300, 4, 300, 1, 1620, 2, 300, 3, 300, 4, 300, 5, 250, 4, 1370, 3, 300, 2, 300, 1, 300, 2, 300, 3, 300, 5, 900, 5, 2550, 4, 300, 5, 2250, 4,
    300, 3, 300, 5, 1950, 4, 300, 3, 300, 2, 300, 5, 1625, 4, 300, 3, 300, 2, 300, 1, 250, 2, 1370, 3, 300, 4, 300, 5, 300, 1, 300, 3, 300, 4, 900, 5, 300, 4,
    300, 3, 300, 2, 300, 1, 300, 2, 300, 3, 300, 4, 300, 5, 300, 3, 620, 2, 250, 1, 310, 2, 620, 1, 400, 4, 300, 5, 620, 5, 620, 2, 620, 4, 250, 5, 400, 3, 620,
    1, 620, 5, 620, 2, 640, 4, 300, 5, 640, 3, 620, 1, 620, 4, 620, 2, 620, 3, 620, 3, 300, 3, 620, 3, 620, 2, 640, 2, 300, 1, 300, 1, 640, 1, 640, 4, 620, 4, 300,
    1, 620, 4, 620, 3, 300, 3, 300, 3, 640, 2, 620, 4, 620, 5, 620, 2, 620, 3, 850, 3, 1150, 3, 1585, 2, 1600, 4, 4750, 5, 300, 1, 4850, 2, 300, 4, 1850, 5, 1850,
    2, 300, 1, 300, 3, 300, 3, 300, 1, 2200, 2, 300, 1, 2250, 2, 300, 3, 300, 1, 1950, 2, 300, 3, 300, 4, 300, 1, 1600, 2, 300, 3, 300, 4, 300, 5, 250, 3, 2250,
    3, 1300, 2, 2900, 4, 200, 3, 400, 3, 300
    };

  /**
   * Same pair layout; used when songIndex is 0, with noteCount 207.
   */
  private static int[] chartEasy = {
    2, 2100, 2, 1100, 1, 400, 4, 1600, 5, 1000, 1, 2700, 4, 1000, 5, 1000, 3, 800, 5, 400, 3, 400, 1, 800, 1, 800, 3, 400, 2, 800, 4, 800, 5, 800, 2, 400, 3, 800,
    1, 400, 1, 400, 5, 400, 1, 1800, 4, 1000, 5, 800, 3, 600, 5, 600, 3, 400, 2, 600, 2, 200, 1, 1400, 3, 400, 2, 800, 2, 400, 4, 1600, 4, 400, 5, 800, 3, 400,
    3, 600, 1, 4650, 2, 200, 4, 200, 5, 200, 1, 1000, 5, 1150, 1, 900, 1, 400, 2, 400, 5, 600, 5, 200, 4, 400, 4, 950, 2, 1600, 1, 1600, 5, 1000, 3, 600, 1, 1600,
    2, 400, 1, 400, 5, 800, 4, 200, 5, 400, 4, 400, 2, 650, 1, 400, 2, 400, 4, 800, 5, 200, 4, 400, 1, 1000, 2, 600, 3, 200, 4, 800, 1, 800, 5, 800, 3, 800, 4,
    200, 5, 600, 3, 750, 3, 400, 1, 7400, 3, 400, 4, 600, 5, 1000, 3, 800, 5, 600, 3, 400, 2, 600, 2, 200, 1, 1000, 3, 400, 2, 800, 4, 800, 5, 800, 2, 400, 2, 400,
    1, 400, 1, 800, 1, 2200, 3, 400, 4, 600, 5, 1000, 3, 800, 5, 600, 3, 400, 2, 600, 2, 200, 1, 1000, 3, 400, 2, 800, 2, 400, 4, 1600, 4, 400, 5, 800, 3, 400, 3,
    600, 2, 1300, 2, 400, 1, 400, 4, 800, 5, 600, 1, 1000, 1, 400, 2, 400, 5, 800, 4, 600, 4, 1000, 2, 1600, 1, 1600, 5, 1000, 3, 600, 1, 1600, 4, 800, 3, 1800,
    2, 400, 1, 400, 2, 400, 4, 800, 5, 200, 4, 400, 1, 1000, 2, 600, 3, 200, 4, 800, 1, 800, 5, 800, 3, 800, 4, 200, 5, 600, 3, 800, 3, 400, 1, 3800, 4, 400, 2,
    400, 5, 600, 2, 200, 3, 400, 1, 200, 3, 400, 2, 600, 4, 400, 5, 400, 2, 600, 1, 200, 4, 200, 3, 400, 5, 800, 2, 1600, 1, 200, 2, 800, 3, 800, 4, 1750, 1, 1250,
    4, 400, 4, 400, 5, 800, 2, 600, 4, 1000, 1, 400, 1, 400, 2, 800, 5, 600, 2, 1000, 4, 1600, 1, 1600, 5, 1000, 3, 600, 2, 1500, 2, 400, 4, 400, 1, 800, 5, 600,
    4, 1000, 2, 400, 2, 400, 5, 800, 1, 600, 2, 200, 1, 1000, 2, 600, 3, 200, 4, 800, 1, 800, 5, 800, 4, 400, 1, 400, 3, 1600
    };

  /**
   * Same pair layout with the shortest waits, down to 80 ms; used when songIndex is 3, with
   * noteCount 297.
   */
  private static int[] chartInsane = {
    1, 7000, 2, 300, 3, 300, 4, 1400, 4, 500, 5, 500, 5, 350, 3, 1000, 3, 350, 1, 1400, 2, 1000, 2, 350, 4, 1400, 5, 1000, 5, 350, 1, 600, 1, 700, 2, 700, 2,
    700, 3, 650, 3, 700, 4, 700, 5, 300, 5, 300, 2, 650, 2, 700, 4, 700, 4, 700, 1, 650, 1, 700, 3, 700, 5, 300, 5, 300, 1, 650, 2, 700, 1, 700, 2, 700, 5, 650, 4,
    700, 5, 700, 4, 300, 5, 300, 2, 650, 4, 700, 2, 700, 4, 700, 1, 650, 5, 700, 1, 700, 5, 300, 1, 300, 5, 700, 4, 300, 3, 300, 2, 300, 3, 1600, 3, 700, 4, 600,
    2, 700, 1, 700, 1, 300, 1, 300, 2, 650, 1, 700, 2, 700, 1, 700, 4, 650, 5, 700, 4, 700, 5, 700, 1, 650, 5, 700, 1, 700, 5, 700, 2, 650, 4, 700, 2, 700, 4, 700,
    1, 650, 3, 700, 2, 700, 4, 700, 2, 650, 4, 700, 3, 1000, 3, 300, 1, 600, 2, 700, 4, 700, 4, 300, 4, 350, 5, 650, 4, 700, 2, 350, 2, 350, 2, 350, 5, 700, 5,
    700, 4, 700, 3, 700, 1, 700, 1, 700, 2, 1050, 3, 350, 2, 700, 2, 700, 4, 700, 5, 700, 4, 700, 4, 700, 2, 700, 1, 700, 1, 700, 4, 700, 2, 700, 5, 700, 2, 700,
    5, 700, 3, 1050, 3, 300, 1, 300, 2, 175, 3, 175, 3, 1800, 4, 650, 5, 175, 4, 175, 5, 1800, 4, 300, 3, 300, 2, 300, 2, 1800, 1, 700, 2, 175, 1, 175, 2, 1750,
    3, 175, 1, 175, 2, 300, 3, 300, 4, 300, 5, 300, 3, 300, 4, 700, 5, 300, 1, 300, 2, 700, 3, 300, 4, 300, 5, 700, 5, 700, 4, 80, 3, 80, 2, 80, 1, 80, 2, 2100, 4,
    175, 1, 175, 5, 1400, 5, 700, 4, 80, 3, 80, 2, 80, 1, 80, 1, 175, 2, 175, 3, 175, 3, 1400, 1, 1400, 1, 1400, 3, 1400, 3, 1400, 5, 1400, 5, 1400, 1, 1225, 2,
    175, 3, 175, 5, 1400, 4, 1400, 3, 1050, 2, 350, 5, 1700, 4, 700, 3, 700, 2, 1400, 1, 1050, 1, 350, 1, 300, 2, 350, 3, 350, 4, 350, 5, 1400, 4, 1400, 3, 1050,
    3, 350, 1, 700, 4, 700, 2, 700, 5, 700, 4, 700, 3, 1400, 2, 1400, 1, 700, 1, 700, 2, 700, 4, 700, 5, 700, 5, 700, 4, 700, 1, 700, 2, 700, 2, 700, 1, 700, 5,
    700, 4, 700, 4, 350, 5, 350, 4, 300, 3, 350, 2, 350, 1, 1050, 1, 350, 2, 700, 3, 700, 4, 1050, 4, 350, 1, 700, 3, 700, 2, 700, 4, 350, 5, 350, 2, 700, 5, 700,
    3, 350, 4, 350, 2, 350, 5, 700, 1, 700, 2, 700, 3, 350, 4, 350, 2, 700, 4, 700, 1, 700, 3, 350, 4, 350, 1, 700, 2, 700, 3, 700, 5, 350, 4, 350, 5, 700, 5, 700,
    3, 700, 5, 350, 1, 350, 1, 650, 4, 700, 2, 700, 3, 350, 5, 350, 1, 700, 2, 700, 3, 700, 4, 350, 4, 350, 2, 700, 3, 700, 4, 700, 5, 350, 5, 350, 3, 700, 4, 700,
    5, 700, 1, 350, 1, 350, 4, 700, 5, 700, 1, 700, 2, 350, 2, 350, 5, 700, 1, 700, 2, 700, 3, 350, 3, 350, 1, 700, 3, 700, 5, 700, 2, 350, 4, 350, 2, 700, 4, 700,
    1, 700, 3, 350, 5, 350, 3, 1400
    };


  // Note timing and position data
  private static int[] activeNoteData; // [lane, delay, yPosition] per active note
  /**
   * Each effect timer is set to 1 by judgeNotes, counted up once per play frame, shown by drawGame
   * while it is 2 to 6 and set back to 0 when it reaches 7, so one judgement image stays on screen
   * for five frames.
   */
  private static int coolTimer = 0; // Animation timer for cool effect
  private static int goodTimer = 0; // Animation timer for good effect
  private static int missTimer = 0; // Animation timer for miss effect
  private static int combo = 0; // Current combo count
  /**
   * Lane from 1 to 5 whose star effect is drawn, or 0 for none; drawGame clears it after two
   * frames.
   */
  private static int hitLane = 0; // Currently hit lane (for star effect)
  private static int hitFrame = 0; // Star effect animation frame
  private static int maxCombo = 0; // Maximum combo achieved
  private static int coolCount = 0; // Total cool hits
  private static int goodCount = 0; // Total good hits
  private static int missCount = 0; // Total misses
  /**
   * Never drops below 0 because the miss penalty is clamped, which drawScore relies on when it
   * uses the value as a digit index.
   */
  private static int score = 0; // Final score
  /**
   * Kept so the stream can be closed when play ends, either by the C key or at the end of the
   * song.
   */
  private InputStream midiStream; // MIDI audio stream
  private Player player; // Music player

  ///////////////////////
  // O2Jam Constructor //
  ///////////////////////
  public O2Jam() {

    try {
      gameState = 0;
    } catch (Exception exception) {
      System.out.println("O2Jam Error!" + exception);
    }
    // Create back buffer for double buffering
    backBuffer = Image.createImage(176, 176);
    // All drawing in this class goes through this context, so it must exist before the first
    // gameSynch call paints anything.
    backBufferGraphics = backBuffer.getGraphics();
  }

  /**
   * Flush back buffer to screen
   */
  public final void flushBuffer(Graphics graphics) {
    try {
      // Does nothing when either the target or the back buffer is null.
      if (graphics != null && backBuffer != null) {
        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
    } catch (Exception exception) {
      System.out.println("Draw_Synch Erroe!" + exception);
    }
  }

  /**
   * Main game loop
   */
  public int gameSynch() {
    // Each call runs one frame of the current state. Input comes from the inherited pressedKeys,
    // heldKeys and latchedKeys bit fields, and most branches end by calling drawGame. Any
    // exception that escapes a branch is printed and leaves gameState as it was, so the same
    // branch runs again on the next call. The return value is 0 on every path.
    try {
      // State machine for game states
      switch (gameState) {
      // Runs once: it loads the two logo images and moves straight to the logo state, even when
      // loading fails.
      case 0: // Load logo images
        try {
          logoImage = Image.createImage("/logo.png");
          logoImage2 = Image.createImage("/logo2.png");
        } catch (Exception exception) {
          System.out.println("TASK_LOAD Erroe!" + exception);
        }
        gameState++;
        break;
      // drawGame runs before the counter check, so the logo is drawn 16 times (tick 0 to 15)
      // before tick reaches 16 and the menu assets replace it.
      case 1: // Display logo for 15 ticks
        drawGame();
        tick++;
        if (tick > 15) {
          // The logo images are dropped before the menu images load, so both sets are never held
          // at once.
          logoImage = null;
          logoImage2 = null;
          tick = 0;
          // Load menu assets
          try {
            titleImage = Image.createImage("/title.png");
            arrowImage = Image.createImage("/arrow.png");
            for (int i = 0; i <= 2; i++) {
              buttonImages[i] = Image.createImage("/button" + i + ".png");
            }
          } catch (Exception exception) {
            System.out.println("TASK_LOGO Error!" + exception);
          }
          System.gc(); // Suggest garbage collection
          gameState++;
        }
        break;
      case 2: // Main menu (START / HOW / EXIT)
        // Counts 0 to 100 and then wraps to 0; nothing on this screen reads it, but it carries on
        // into the song select screen.
        if (tick < 100)
          tick = tick + 1; // Animation counter
        else {
          tick = 0;
        }
        // UP arrow - navigate up
        if ((pressedKeys & 4) != 0) {
          // Bit 4 moves up and bit 8 moves down through the three items, wrapping at both ends, so
          // pressing up on START selects EXIT.
          if (menuSelection > 0)
            menuSelection--;
          else
            menuSelection = 2;
        }
        // DOWN arrow - navigate down
        if ((pressedKeys & 8) != 0) {
          if (menuSelection < 2)
            menuSelection++;
          else
            menuSelection = 0;
        }
        // FIRE button - select menu item
        if ((pressedKeys & 0x10) != 0) {
          // START leaves menuSelection at 0, so the song select screen starts with its first entry
          // highlighted, and frees the title and button images before loading the option screen
          // images.
          if (menuSelection == 0) { // START - go to song select
            menuSelection = 0;
            tick = 0;
            titleImage = null;
            for (int i = 0; i <= 2; i++) {
              buttonImages[i] = null;
            }
            try {
              optionImage = Image.createImage("/option.png");
              for (int i = 0; i < 4; i++) {
                choiceImages[i] = Image.createImage("/choice" + i + ".png");
              }
              okButtonImage = Image.createImage("/OKbutton.png");
            } catch (Exception exception) {
              System.out.println("TASK_LOGO Error!" + exception);
            }
            System.gc();
            // Moves to the song select state, 3.
            gameState++;
          }
          if (menuSelection == 1) { // HOW PLAY - show how-to screen
            // This load is outside an inner try, so a failure is caught by the outer handler and
            // the menu stays in state 2.
            howToImage = Image.createImage("/how.png");
            gameState = 7; // Go to GAME_HOWTO
          }
          if (menuSelection == 2) { // EXIT - exit game
            // notifyDestroyed is inherited and is called only from this EXIT entry.
            notifyDestroyed();
          }
        }
        drawGame();
        break;
        case 3: // Song select menu
        // drawGame uses tick % 10 to blink the arrow, so wrapping at 100 keeps that pattern
        // steady.
        if (tick < 100) {
          tick++;
        } else {
          tick = 0;
        }
        // This screen moves the selection with bits 1 and 2, not the 4 and 8 used by the main
        // menu, and wraps across five entries, 0 to 4.
        if ((pressedKeys & 1) != 0) {
          if (menuSelection > 0) menuSelection--;
          else menuSelection = 4;
        }
        if ((pressedKeys & 2) != 0) {
          if (menuSelection < 4) menuSelection++;
          else menuSelection = 0;
        }
        // Choosing entries 0 to 3 only records songIndex and stays here; entry 4, the OK button,
        // frees this screen's images and moves on to loading.
        if ((pressedKeys & 0x10) != 0) {
          if (menuSelection == 0) {
            songIndex = 0;
          }
          if (menuSelection == 1) {
            songIndex = 1;
          }
          if (menuSelection == 2) {
            songIndex = 2;
          }
          if (menuSelection == 3) {
            songIndex = 3;
          }
          if (menuSelection == 4) { 
            tick = 0;
            arrowImage = null;
            optionImage = null;
            for (int i = 0; i < 4; i++) {
              choiceImages[i] = null;
            }
            okButtonImage = null;
            System.gc();
            // Moves to the load state, 4, with tick and menuSelection both at 0.
            gameState++;
            menuSelection = 0;
            tick = 0;
          }
        }
        drawGame();
        break;
         case 4: // Load game assets for play state
        // Also entered from the result screen's retry, so every gameplay image is loaded again
        // here and the score state is reset after it.
        try {
          whiteImage = Image.createImage("/white.png");
          blueImage = Image.createImage("/blue.png");
          yellowImage = Image.createImage("/yellow.png");

          // Load key images
          whiteKeyLeftImage = Image.createImage("/white_key_l.png");
          whiteKeyLeftPressedImage = Image.createImage("/white_key_l2.png");
          whiteKeyRightImage = Image.createImage("/white_key_r.png");
          whiteKeyRightPressedImage = Image.createImage("/white_key_r2.png");
          blueKeyLeftImage = Image.createImage("/blue_key_l.png");
          blueKeyLeftPressedImage = Image.createImage("/blue_key_l2.png");
          blueKeyRightImage = Image.createImage("/blue_key_r.png");
          blueKeyRightPressedImage = Image.createImage("/blue_key_r2.png");
          yellowKeyImage = Image.createImage("/yellow_key.png");
          yellowKeyPressedImage = Image.createImage("/yellow_key2.png");

          backgroundImage = Image.createImage("/bg.png");
          coolImage = Image.createImage("/cool.png");
          goodImage = Image.createImage("/good.png");
          missImage = Image.createImage("/miss.png");
          barWhiteImage = Image.createImage("/bar_white.png");
          barBlueImage = Image.createImage("/bar_blue.png");
          barYellowImage = Image.createImage("/bar_yellow.png");

          num1Image = Image.createImage("/num1.png");
          for (int i = 0; i < 3; i++) {
            starImages[i] = Image.createImage("/star" + i + ".png");
          }
          comboImage = Image.createImage("/combo.png");

          // Select chart based on songIndex
          if (songIndex == 0) {
            // The note count and chart are set as a pair so spawnNote never reads past the
            // selected array; if songIndex were outside 0 to 3 neither would change.
            noteCount = 207;
            chartData = chartEasy;
          } else if (songIndex == 1) {
            noteCount = 217;
            chartData = chartNormal;
          } else if (songIndex == 2) {
             noteCount = 151;
            chartData = chartHard;
          } else if (songIndex == 3) {
            noteCount = 297;
            chartData = chartInsane;
          }
        } catch (Exception exception) {
          System.out.println("TASK_GAMELOAD Error!" + exception);
        }
        // Load music
        try {
          // A relative resource name; since this class has no package it resolves from the
          // resource root, giving names such as 0.mid for songIndex 0.
          midiStream = getClass().getResourceAsStream("" + songIndex + ".mid");
          player = Manager.createPlayer(midiStream, "audio/midi");
          // This canvas is the player's listener, so it must implement PlayerListener; in the play
          // state songEnded is the flag that leads to the result screen.
          player.addPlayerListener(this);
          player.deallocate();
          // Prefetching here lets player.start() in the first play frame begin with resources
          // already acquired.
          player.prefetch();
          System.gc();
        } catch (Exception exception) {
          System.out.println("Sound BG!" + exception);
        }
        // Initialize game variables
        musicStarted = false;
        // 100 ints hold 33 notes of three ints each (lane, wait, y); activeNotes counts how many
        // slots at the front are in use.
        activeNoteData = new int[100];
        noteIndex = 0;
        activeNotes = 0;
        maxCombo = 0;
        coolTimer = 0;
        goodTimer = 0;
        missTimer = 0;
        hitLane = 0;
        combo = 0;
        coolCount = 0;
        goodCount = 0;
        missCount = 0;
        score = 0;
        // The counters are cleared after the assets and player are set up, so a retry from the
        // result screen starts from zero even if loading printed an error.
        gameState++;
        break;
      case 5: // Gameplay
        // Start music on first play frame
        if (!musicStarted) {
          // The music starts on the first play frame, not in the load state, so the note clock
          // below starts with it.
          try {
            player.start();
          } catch (Exception exception) {
            System.out.println("Sound Play!" + exception);
          }
          // lastNoteTime is inherited; setting it here makes the first chart wait count from the
          // start of the music.
          lastNoteTime = System.currentTimeMillis();
          musicStarted = true;
        }
        drawGame();
        // Check for C button - return to main menu
        if ((latchedKeys & 0x20000) != 0) {
          // latchedKeys is cleared so the same C press is not seen again on the next frame.
          latchedKeys = 0;
          // Stop music
          try {
            // The stream is closed and the player stopped, freed and closed in that order, and the
            // reference is set to null.
            midiStream.close();
            player.stop();
            player.deallocate();
            player.close();
            player = null;
          } catch (Exception exception) {
            System.out.println("Sound Stop!" + exception);
          }
          // Unload play assets
          whiteImage = null;
          blueImage = null;
          yellowImage = null;
          // Unload key images
          whiteKeyLeftImage = null;
          whiteKeyLeftPressedImage = null;
          whiteKeyRightImage = null;
          whiteKeyRightPressedImage = null;
          blueKeyLeftImage = null;
          blueKeyLeftPressedImage = null;
          blueKeyRightImage = null;
          blueKeyRightPressedImage = null;
          yellowKeyImage = null;
          yellowKeyPressedImage = null;
          backgroundImage = null;
          barWhiteImage = null;
          barBlueImage = null;
          barYellowImage = null;
          maxImage = null;
          coolImage = null;
          goodImage = null;
          missImage = null;
          comboImage = null;
          num1Image = null;
          for (int i = 0; i < 3; i++) {
            starImages[i] = null;
          }
          System.gc();
          // Return to title screen
          gameState = 2;
          // Reload menu assets
          try {
            // The rest of this case still runs once in this frame after gameState is set to 2,
            // which touches only note data, counters and timers.
            titleImage = Image.createImage("/title.png");
            arrowImage = Image.createImage("/arrow.png");
            for (int i = 0; i <= 2; i++) {
              buttonImages[i] = Image.createImage("/button" + i + ".png");
            }
          } catch (Exception exception) {
            System.out.println("TASK_LOGO Error!" + exception);
          }
          // Reset game state
          coolTimer = 0;
          goodTimer = 0;
          missTimer = 0;
          hitLane = 0;
        }

        // Wrapping to 1 instead of 0 keeps the odd and even frames alternating (999, 1000, 1, 2),
        // so the scroll below never runs on two frames in a row.
        if (tick < 1000) // Game play frame counter
          tick = tick + 1;
        else {
          tick = 1;
        }

        // At most one note is spawned per frame.
        spawnNote(); // Check if time to spawn next note

        // Notes move 4 pixels every second frame, so each 4 pixel step is checked by judgeNotes on
        // two frames.
        if (tick % 2 == 0) { // Scroll notes every 2 ticks
          scrollNotes();
        }
        // Judging runs after the scroll, so a note is tested at its new height on the frame it
        // arrives there.
        judgeNotes(); // Check for player input and note timing

        // Update effect timers
        if (coolTimer >= 1 && coolTimer < 7) {
          // Trace: judgeNotes sets 1, this step makes it 2 in the same frame, the next five frames
          // draw it at 2 to 6, and on the fifth of them it goes 6 to 7 and then straight to 0 by
          // the check below.
          coolTimer = coolTimer + 1;
        }
        if (coolTimer >= 7) {
          coolTimer = 0;
        }
        if (goodTimer >= 1 && goodTimer < 7) {
          goodTimer = goodTimer + 1;
        }
        if (goodTimer >= 7) {
          goodTimer = 0;
        }
        if (missTimer >= 1 && missTimer < 7) {
          missTimer = missTimer + 1;
        }
        if (missTimer >= 7) {
          missTimer = 0;
        }
        // Check for song end
        if (songEnded == true) {
          // Entered once the inherited songEnded flag is true; the player is released the same way
          // as on the C key path.
          try {
            midiStream.close();
            player.stop();
            player.deallocate();
            player.close();
            player = null;
          } catch (Exception exception) {
            System.out.println("Sound Stop!" + exception);
          }

          // Unload play assets
          whiteImage = null;
          blueImage = null;
          yellowImage = null;
          // Unload key images
          whiteKeyLeftImage = null;
          whiteKeyLeftPressedImage = null;
          whiteKeyRightImage = null;
          whiteKeyRightPressedImage = null;
          blueKeyLeftImage = null;
          blueKeyLeftPressedImage = null;
          blueKeyRightImage = null;
          blueKeyRightPressedImage = null;
          yellowKeyImage = null;
          yellowKeyPressedImage = null;
          backgroundImage = null;
          barWhiteImage = null;
          barBlueImage = null;
          barYellowImage = null;
          num1Image = null;
          for (int i = 0; i < 3; i++) {
            starImages[i] = null;
          }
          comboImage = null;
          // coolImage, goodImage and missImage are not freed here because the result screen draws
          // them as labels.
          System.gc();
          // Load game over assets
          cartoonImage = Image.createImage("/cartoon.png");
          // These loads are not in an inner try, so a failure skips the flag reset and state
          // change below and the outer handler prints it.
          maxImage = Image.createImage("/max.png");
          againImage = Image.createImage("/again.png");
          scoreImage = Image.createImage("/score.png");
          arrowImage = Image.createImage("/arrow.png");
          exitImage = Image.createImage("/exit2.png");
          for (int i = 0; i < 10; i++) {
            // Loads ten digit images, 00.png to 09.png, indexed by digit value for drawScore.
            digitImages[i] = Image.createImage("/0" + i + ".png");
          }
          num1Image = Image.createImage("/num1.png");
          // The flag is cleared so the result screen and any later play start without it set.
          songEnded = false; // Reset flag
          gameState++; // Go to GAME_OVER
        }
        break;
      case 6: // Result screen
        // Wraps at 100 for the blinking arrow, the same way as the menus.
        if (tick < 100) {
          tick++;
        } else {
          tick = 0;
        }
        // Up/Down toggles between the 2 options
        if (((pressedKeys & 4) != 0) || ((pressedKeys & 8) != 0)) {
          // Up and down both switch between the two entries: 0 is AGAIN and 1 is EXIT.
          if (menuSelection == 0)
            menuSelection = 1; // EXIT selected
          else
            menuSelection = 0; // AGAIN selected
        }
        // FIRE button - select option
        if ((pressedKeys & 0x10) != 0) {
          // Unload game over assets
          maxImage = null;
          // The result images are freed before either path is taken; coolImage, goodImage and
          // missImage are loaded again by the load state if AGAIN is chosen.
          coolImage = null;
          goodImage = null;
          missImage = null;
          cartoonImage = null;
          againImage = null;
          exitImage = null;
          arrowImage = null;
          for (int i = 0; i < 10; i++) {
            digitImages[i] = null;
          }
          num1Image = null;
          System.gc();
          // AGAIN goes back to the load state, which keeps the current songIndex, so the same
          // chart is played again.
          if (menuSelection == 0)
            gameState = 4; // Retry game
          else { // Exit to menu
            // EXIT reloads the same three kinds of menu images that the logo state loads, because
            // they were freed when play began.
            gameState = 2;
            try {
              titleImage = Image.createImage("/title.png");
              arrowImage = Image.createImage("/arrow.png");
              for (int i = 0; i <= 2; i++) {
                buttonImages[i] = Image.createImage("/button" + i + ".png");
              }
            } catch (Exception exception) {
              System.out.println("TASK_LOGO Error!" + exception);
            }
          }
          // Both exits start the next screen on entry 0 with a fresh tick.
          menuSelection = 0;
          tick = 0;
        }
        drawGame();
        break;
      case 7: // How to play screen
        // FIRE frees the how-to image and returns to the main menu; menuSelection is still 1, so
        // HOW PLAY stays highlighted.
        if ((pressedKeys & 0x10) != 0) {
          howToImage = null;
          System.gc();
          gameState = 2;
        }
        drawGame();
        break;
      }
    } catch (Exception exception) {
      // Catches failures from any state, including the image loads that have no inner try.
      System.out.println("Game_Synch Erroe!" + exception);
    }
    // The caller receives 0 from every frame.
    return 0;
  }

  /**
   * Draw current game state
   */
  private void drawGame() {
    // Paints the current gameState into the back buffer only; states 0 and 4 have no case and
    // leave the buffer as it was.
    try {
      switch (gameState) {
      case 1: // Draw logo screen
        // The logo screen clears to white first because the two logo images do not cover the whole
        // buffer.
        backBufferGraphics.setColor(255, 255, 255);
        backBufferGraphics.fillRect(0, 0, 176, 176);
        backBufferGraphics.drawImage(logoImage, 28, 44, Graphics.TOP | Graphics.LEFT);
        backBufferGraphics.drawImage(logoImage2, 33, 110, Graphics.TOP | Graphics.LEFT);
        break;

      case 2: // Draw menu screen
        // The title image is drawn at full size with no clear, and the button image for the
        // current entry is drawn over it.
        backBufferGraphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        backBufferGraphics.drawImage(buttonImages[menuSelection], 68, 100, Graphics.TOP | Graphics.LEFT);
        break;

      case 3: // Draw song select screen
        // The choice image for the song already picked is drawn over the option screen: rows are
        // 20 pixels apart from y 46, and the fourth row is one pixel higher (46 + 59 = 105).
        backBufferGraphics.drawImage(optionImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        switch (songIndex) {
          case 0:
            backBufferGraphics.drawImage(choiceImages[songIndex], 36, 46 + (20 * songIndex), Graphics.TOP | Graphics.LEFT);
            break;
          case 1:
            backBufferGraphics.drawImage(choiceImages[songIndex], 44, 46 + (20 * songIndex), Graphics.TOP | Graphics.LEFT);
            break;
          case 2:
            backBufferGraphics.drawImage(choiceImages[songIndex], 44, 46 + (20 * songIndex), Graphics.TOP | Graphics.LEFT);
            break;
          case 3:
            backBufferGraphics.drawImage(choiceImages[songIndex], 47, 46 + (20 * songIndex - 1), Graphics.TOP | Graphics.LEFT);
            break;
        }
      // The arrow is drawn only when tick % 10 is 6 to 9, so it shows on four of every ten frames.
      if (tick % 10 > 5) {
        switch (menuSelection) {
          case 0:
            backBufferGraphics.drawImage(arrowImage, 22, 50 + (20 * menuSelection), Graphics.TOP | Graphics.LEFT);
            break;
          case 1:
            backBufferGraphics.drawImage(arrowImage, 30, 50 + (20 * menuSelection), Graphics.TOP | Graphics.LEFT);
            break;
          case 2:
            backBufferGraphics.drawImage(arrowImage, 30, 50 + (20 * menuSelection), Graphics.TOP | Graphics.LEFT);
            break;
          case 3:
            backBufferGraphics.drawImage(arrowImage, 56, 50 + (20 * menuSelection - 1), Graphics.TOP | Graphics.LEFT);
            break;
        }
      }
      // Entry 4 has no arrow case; the OK button image is drawn instead and stays on without
      // blinking.
      if ( menuSelection == 4 ) {
        backBufferGraphics.drawImage(okButtonImage, 51, 143, Graphics.TOP | Graphics.LEFT);
      }break;

      case 5: // Draw gameplay
        // The order here sets the layering: background, lane bars, notes, keys, judgement images,
        // combo and then the star.
        backBufferGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Draw lane bars behind notes when keys are pressed
        if ((pressedKeys & 0x100) != 0 || (heldKeys & 0x100) != 0) { // White Left
          // A lane bar shows while its key bit is set in either pressedKeys or heldKeys; the bits
          // used are 0x100 for lane 1, 0x80 for lane 2, 0x200 for lane 3, 0x400 for lane 4 and
          // 0x800 for lane 5.
          backBufferGraphics.drawImage(barWhiteImage, 1+laneOffsetX, 73+laneOffsetY, Graphics.TOP | Graphics.LEFT ); 
        }
        if ((pressedKeys & 0x80) != 0 || (heldKeys & 0x80) != 0) { // Blue Left
          backBufferGraphics.drawImage(barBlueImage, 21+laneOffsetX, 73+laneOffsetY, Graphics.TOP | Graphics.LEFT); 
        }
        if ((pressedKeys & 0x400) != 0 || (heldKeys & 0x400) != 0) { // Blue Right
          backBufferGraphics.drawImage(barBlueImage, 59+laneOffsetX, 73+laneOffsetY, Graphics.TOP | Graphics.LEFT); 
        }
        if ((pressedKeys & 0x200) != 0 || (heldKeys & 0x200) != 0) { // Yellow
          backBufferGraphics.drawImage(barYellowImage, 35+laneOffsetX, 73+laneOffsetY, Graphics.TOP | Graphics.LEFT); 
        }
        if ((pressedKeys & 0x800) != 0 || (heldKeys & 0x800) != 0) { // White Right
          backBufferGraphics.drawImage(barWhiteImage, 73+laneOffsetX, 73+laneOffsetY, Graphics.TOP | Graphics.LEFT);
        }

        // Draw falling notes (lane, delay, yPos)
        for (int i = 0; i < activeNotes; i++) {
          // New notes start at y -1 (laneOffsetY minus 4), so this check hides them until their
          // first scroll puts them at 3.
          if (activeNoteData[i * 3 + 2] > 0) { // Only draw if on screen
            // Lanes 1 and 5 use the white note, lanes 2 and 4 the blue note and lane 3 the yellow
            // note, each at a fixed x inside the lanes.
            switch (activeNoteData[i * 3]) { // Draw based on lane
            case 1: 
              backBufferGraphics.drawImage(whiteImage, 2+laneOffsetX, activeNoteData[i * 3 + 2],  Graphics.TOP | Graphics.LEFT ); 
              break;  
            case 2: 
              backBufferGraphics.drawImage(blueImage, 21+laneOffsetX, activeNoteData[i * 3 + 2],  Graphics.TOP | Graphics.LEFT); 
              break; 
            case 3: 
              backBufferGraphics.drawImage(yellowImage, 36+laneOffsetX, activeNoteData[i * 3 + 2],  Graphics.TOP | Graphics.LEFT); 
              break; 
            case 4: 
              backBufferGraphics.drawImage(blueImage, 59+laneOffsetX, activeNoteData[i * 3 + 2],  Graphics.TOP | Graphics.LEFT); 
              break; 
            case 5: 
              backBufferGraphics.drawImage(whiteImage, 74+laneOffsetX, activeNoteData[i * 3 + 2],  Graphics.TOP | Graphics.LEFT); 
              break;  
            }
          }
        }
        // Draw keys (normal or pressed based on input)
        if ((pressedKeys & 0x100) == 0 && (heldKeys & 0x100) == 0) { // White Left
          // The keys are drawn after the notes, so a note that has passed y 146 is covered by the
          // key row before judgeNotes counts it as missed.
          backBufferGraphics.drawImage(whiteKeyLeftImage, 1+laneOffsetX, 143+laneOffsetY, Graphics.TOP | Graphics.LEFT); 
        }
        else {
          backBufferGraphics.drawImage(whiteKeyLeftPressedImage, 1+laneOffsetX, 143+laneOffsetY, Graphics.TOP | Graphics.LEFT); 
        }
        if ((pressedKeys & 0x80) == 0 && (heldKeys & 0x80) == 0) { // Blue Left
          backBufferGraphics.drawImage(blueKeyLeftImage, 21+laneOffsetX, 143+laneOffsetY, Graphics.TOP | Graphics.LEFT); 
        }
        else{
         backBufferGraphics.drawImage(blueKeyLeftPressedImage, 21+laneOffsetX, 143+laneOffsetY, Graphics.TOP | Graphics.LEFT); 
        }
        if ((pressedKeys & 0x400) == 0 && (heldKeys & 0x400) == 0) { // Blue Right
          backBufferGraphics.drawImage(blueKeyRightImage, 47+laneOffsetX, 143+laneOffsetY, Graphics.TOP | Graphics.LEFT); 
        }
        else {
          backBufferGraphics.drawImage(blueKeyRightPressedImage, 47+laneOffsetX, 143+laneOffsetY, Graphics.TOP | Graphics.LEFT); 
        }
        if ((pressedKeys & 0x200) == 0 && (heldKeys & 0x200) == 0) { // Yellow
          backBufferGraphics.drawImage(yellowKeyImage, 35+laneOffsetX, 143+laneOffsetY, Graphics.TOP | Graphics.LEFT); 
        }
        else {
         backBufferGraphics.drawImage(yellowKeyPressedImage, 35+laneOffsetX, 143+laneOffsetY, Graphics.TOP | Graphics.LEFT); 
        }
        if ((pressedKeys & 0x800) == 0 && (heldKeys & 0x800) == 0) { // White Right
          backBufferGraphics.drawImage(whiteKeyRightImage, 73+laneOffsetX, 143+laneOffsetY, Graphics.TOP | Graphics.LEFT); 
        }
        else {
          backBufferGraphics.drawImage(whiteKeyRightPressedImage, 73+laneOffsetX, 143+laneOffsetY, Graphics.TOP | Graphics.LEFT);  
        }

        // Draw hit effects 
        if (coolTimer >= 2) {
          // Only a timer of 2 or more draws, which skips the frame where judgeNotes has just set
          // it to 1; judgeNotes clears the other two timers, so normally one judgement image shows
          // at a time.
          backBufferGraphics.drawImage(coolImage, 23+laneOffsetX, 80+laneOffsetY, Graphics.TOP | Graphics.LEFT); 
        }
        if (goodTimer >= 2) {
          backBufferGraphics.drawImage(goodImage, 22+laneOffsetX, 80+laneOffsetY, Graphics.TOP | Graphics.LEFT); 
        }
        if (missTimer >= 2) {
          backBufferGraphics.drawImage(missImage, 23+laneOffsetX, 80+laneOffsetY, Graphics.TOP | Graphics.LEFT); 
        }
        // Draw combo counter
        drawCombo();
        // Draw star effect for hit lane ใต้เส้นตีกลอง
        if (hitLane > 0) {  
          // Each lane has its own star position along the key row at y 131 plus laneOffsetY.
          switch(hitLane) {
              case 1: backBufferGraphics.drawImage(starImages[hitFrame], 0+laneOffsetX, 131+laneOffsetY, Graphics.TOP | Graphics.LEFT); break;
              case 2: backBufferGraphics.drawImage(starImages[hitFrame], 19+laneOffsetX, 131+laneOffsetY, Graphics.TOP | Graphics.LEFT); break; 
              case 3: backBufferGraphics.drawImage(starImages[hitFrame], 36+laneOffsetX, 131+laneOffsetY, Graphics.TOP | Graphics.LEFT); break; 
              case 4: backBufferGraphics.drawImage(starImages[hitFrame], 57+laneOffsetX, 131+laneOffsetY, Graphics.TOP | Graphics.LEFT); break; 
              case 5: backBufferGraphics.drawImage(starImages[hitFrame], 72+laneOffsetX, 131+laneOffsetY, Graphics.TOP | Graphics.LEFT); break; 
          }
          // hitFrame goes 0 then 1, so a hit shows starImages[0] and starImages[1] for one frame
          // each; a new hit during that time changes the lane without restarting the frames.
          hitFrame++;
          if(hitFrame == 2){
              hitFrame = 0;
              hitLane = 0;
          }
        }
        break;

      case 6: // Draw result screen
        // The result screen clears to black and then places the label images; the numbers are
        // added by drawScore.
        backBufferGraphics.setColor(0, 0, 0);
        backBufferGraphics.fillRect(0, 0, 176, 176);
        backBufferGraphics.drawImage(maxImage, 20, 85, Graphics.TOP | Graphics.LEFT);
        backBufferGraphics.drawImage(coolImage, 22, 4, Graphics.TOP | Graphics.LEFT);
        backBufferGraphics.drawImage(goodImage, 18, 30, Graphics.TOP | Graphics.LEFT);
        backBufferGraphics.drawImage(missImage, 20, 55, Graphics.TOP | Graphics.LEFT);
        backBufferGraphics.drawImage(scoreImage, 45, 110, Graphics.TOP | Graphics.LEFT);
        backBufferGraphics.drawImage(cartoonImage, 0, 140, Graphics.TOP | Graphics.LEFT);
        backBufferGraphics.drawImage(againImage, 60, 160, Graphics.TOP | Graphics.LEFT);
        backBufferGraphics.drawImage(exitImage, 140, 160, Graphics.TOP | Graphics.LEFT);
        if (tick % 10 > 5) {
          // The arrow sits at x 45 for AGAIN or x 125 for EXIT and blinks with tick % 10 like the
          // menus.
          backBufferGraphics.drawImage(arrowImage, 45 + (menuSelection * 80), 160, Graphics.TOP | Graphics.LEFT);
        }

        // Draw score breakdown
        drawScore();
        break;
        case 7: // Draw how to play screen
        backBufferGraphics.drawImage(howToImage, 0,0,Graphics.TOP | Graphics.LEFT);  
        
        break;
      }
    } catch (Exception exception) {
      System.out.println("Draw_Game Error!" + exception);
    }
  }

  /**
   * Spawn next note when timing matches
   * Triggers when the time since the last spawn reaches the note's delay in the chart
   */
  private void spawnNote() {
    // Chart waits are counted from the previous spawn, not from the start of the song, and the
    // cast keeps only the low 32 bits of the difference.
    int elapsed = (int) (System.currentTimeMillis() - lastNoteTime);
    // Only one note can spawn per call, so waits shorter than a frame, such as the 80 ms runs in
    // chartInsane, are spread over later frames.
    if (noteIndex < noteCount && elapsed >= chartData[noteIndex * 2 + 1]) {
       activeNoteData[activeNotes * 3] = chartData[noteIndex * 2];
        activeNoteData[activeNotes * 3 + 1] = chartData[noteIndex * 2 + 1];
        // Starting at -4 plus laneOffsetY puts every note on the same 4 pixel grid as the
        // judgement heights: -1, 3, 7 and so on up to 135, 139, 143 and 147.
        activeNoteData[activeNotes * 3 + 2] = -4 + laneOffsetY; // Start above screen
        noteIndex++;
        activeNotes++;
        // The clock is reset to the time of the actual spawn, so any lateness of this note is
        // added to the timing of every later note.
        lastNoteTime = System.currentTimeMillis();
    }
  }

  /**
   * Scroll notes down the screen
   * Called every 2 ticks for speed control
   */
  private void scrollNotes() {
    for (int i = 0; i < activeNotes; i++) {
      // From y -1 a note reaches 135 after 34 steps and 147 after 37, which at one step every two
      // frames is about 74 frames.
      activeNoteData[i * 3 + 2] += 4; // Move down by 4 pixels
    }
  }

  /**
   * Check player input and note timing
   * Judgement zones:
   *   - Good: when note at y=136 or 132
   *   - Cool: when note at y=140
   *   - Miss: when note at y=144 or beyond
   */
  private void judgeNotes() {
    // Runs every play frame and judges each active note at most once, using pressedKeys only, so
    // holding a key through heldKeys does not score.
    for (int i = 0; i < activeNotes; i++) {
      // The counts change only when this note is judged
      int judgedCount = goodCount + coolCount + missCount;
      // Check for Good (early hit - before perfect timing)
      if (activeNoteData[i * 3 + 2] == 136 + laneOffsetY || activeNoteData[i * 3 + 2] == 132 + laneOffsetY) {
        // A Good is given while the note is at 132 or 136 plus laneOffsetY (135 or 139 with the
        // default offset), which is four frames in all; the pressed bit must match the note's
        // lane.
        switch (activeNoteData[i * 3]) {
        case 1:
          if ((pressedKeys & 0x100) != 0) {
            goodTimer = 1;
            coolTimer = 0;
            missTimer = 0;
            hitLane = 1;
            combo++;
            goodCount++;
            // combo is incremented first, so the bonus adds 50 for every full 20 in the new combo:
            // at combo 20 a Good gives 150, and at combo 45 it gives 100 + 2 * 50 = 200.
            score += 100 + (combo / 20 * 50); // Score increases with combo
          }
          break;
        case 2:
          if ((pressedKeys & 0x80) != 0) {
            goodTimer = 1;
            coolTimer = 0;
            missTimer = 0;
            hitLane = 2;
            combo++;
            goodCount++;
            score += 100 + (combo / 20 * 50);
          }
          break;
        case 3:
          if ((pressedKeys & 0x200) != 0) {
            goodTimer = 1;
            coolTimer = 0;
            missTimer = 0;
            hitLane = 3;
            combo++;
            goodCount++;
            score += 100 + (combo / 20 * 50);
          }
          break;
        case 4:
          if ((pressedKeys & 0x400) != 0) {
            goodTimer = 1;
            coolTimer = 0;
            missTimer = 0;
            hitLane = 4;
            combo++;
            goodCount++;
            score += 100 + (combo / 20 * 50);
          }
          break;
        case 5:
          if ((pressedKeys & 0x800) != 0) {
            goodTimer = 1;
            coolTimer = 0;
            missTimer = 0;
            hitLane = 5;
            combo++;
            goodCount++;
            score += 100 + (combo / 20 * 50);
          }
          break;
        }
      }
      // Check for Cool (perfect timing)
      if (activeNoteData[i * 3 + 2] == 140 + laneOffsetY) {
        // A Cool is given only at 140 plus laneOffsetY (143 with the default offset), which is two
        // frames.
        switch (activeNoteData[i * 3]) {
        case 1:
          if ((pressedKeys & 0x100) != 0) {
            coolTimer = 1;
            goodTimer = 0;
            missTimer = 0;
            hitLane = 1;
            combo++;
            coolCount++;
            // Cool doubles both parts of the Good formula: at combo 40 it gives 200 + 2 * 100 =
            // 400.
            score += 200 + (combo / 20 * 100); // Cool = 200 base
          }
          break;
        case 2:
          if ((pressedKeys & 0x80) != 0) {
            coolTimer = 1;
            goodTimer = 0;
            missTimer = 0;
            hitLane = 2;
            combo++;
            coolCount++;
            score += 200 + (combo / 20 * 100);
          }
          break;
        case 3:
          if ((pressedKeys & 0x200) != 0) {
            coolTimer = 1;
            goodTimer = 0;
            missTimer = 0;
            hitLane = 3;
            combo++;
            coolCount++;
            score += 200 + (combo / 20 * 100);
          }
          break;
        case 4:
          if ((pressedKeys & 0x400) != 0) {
            coolTimer = 1;
            goodTimer = 0;
            missTimer = 0;
            hitLane = 4;
            combo++;
            coolCount++;
            score += 200 + (combo / 20 * 100);
          }
          break;
        case 5:
          if ((pressedKeys & 0x800) != 0) {
            coolTimer = 1;
            goodTimer = 0;
            missTimer = 0;
            hitLane = 5;
            combo++;
            coolCount++;
            score += 200 + (combo / 20 * 100);
          }
          break;
        }
      }
      // Checked for every note, so the highest combo is recorded before a later miss in the same
      // loop sets combo back to 0.
      if (combo > maxCombo) { // Track highest combo
           maxCombo = combo;
      }
      // Any note at or below y 147 counts as missed, and is removed below.
      if (activeNoteData[i * 3 + 2] >= 144 + laneOffsetY) {
       // A note that reaches this height unhit clears the other effect timers, breaks the combo
       // and costs 100 points.
       missTimer = 1;
        coolTimer = 0;
        goodTimer = 0;
        // The score is clamped at 0: 250 becomes 150, but 100 or less becomes 0.
        if ((score - 100) > 0) { // Miss penalty
          score -= 100;
        } else {
          score = 0;
        }
        combo = 0;
        missCount++;
      }
      // Exactly one of the three counters can rise per note, because the Good, Cool and Miss
      // heights do not overlap, so a change from the snapshot means this note was judged.
      if (goodCount + coolCount + missCount != judgedCount) { // Remove note if judged
        removeNote(i);
        // The next note has moved into slot i
        i--;
      }
    }
  }

  /**
   * Remove judged note from active notes array
   * Shift the later notes up one position
   */
  private void removeNote(int index) {
    // Drops the entry at index by shifting the later ones down one slot of three ints. For the
    // last entry the loop does nothing and the count just falls by 1.
    for (int i = index + 1; i < activeNotes; i++) {
       activeNoteData[(i-1)*3] = activeNoteData[i*3];
    activeNoteData[(i-1)*3+1] = activeNoteData[i*3+1];
    activeNoteData[(i-1)*3+2] = activeNoteData[i*3+2];
    }
    // Order is kept, so the oldest notes stay first; callers must look at the same index again
    // after a removal.
    activeNotes--;
  }

  /**
   * Draw combo counter on screen
   * Shows the COMBO label and number above the lanes
   */
  private void drawCombo() {
    // Nothing is drawn for a combo of 0 or 1. num1Image is a strip of 16 pixel wide glyphs: each
    // digit is drawn by clipping a 16 by 28 window and moving the strip left by glyph index times
    // 16.
    if (combo > 1) {
      backBufferGraphics.drawImage(comboImage, 31+laneOffsetX, 14+laneOffsetY, Graphics.TOP | Graphics.LEFT); 
      if (combo <= 10) { // 1-10 combo: single digit
        // For combo 2 to 10 the glyph index is combo minus 1: combo 2 uses index 1 (strip moved 16
        // left), and combo 10 uses index 9.
        backBufferGraphics.setClip(40+laneOffsetX, 30+laneOffsetY, 16, 28);
        backBufferGraphics.drawImage(num1Image, 40+laneOffsetX - ((combo - 1) * 16), 30+laneOffsetY, Graphics.TOP | Graphics.LEFT);
        backBufferGraphics.setClip(0, 0, 176, 176);
      } else if (combo <= 100) { // 11-100 combo: two digits
        backBufferGraphics.setClip(30+laneOffsetX, 30+laneOffsetY, 16, 28);
        // For combo 11 to 100 the two glyph indices come from combo minus 1: combo 37 gives 36, so
        // tens index 3 and units index 6; combo 100 gives 9 and 9.
        backBufferGraphics.drawImage(num1Image, 30+laneOffsetX - (((combo - 1) / 10) * 16), 30+laneOffsetY, Graphics.TOP | Graphics.LEFT);
        backBufferGraphics.setClip(50+laneOffsetX, 30+laneOffsetY, 16, 28);

        // Units glyph, drawn in its own clip window 20 pixels to the right of the tens glyph.
        backBufferGraphics.drawImage(num1Image, 50+laneOffsetX - (((combo - 1)% 10) * 16), 30+laneOffsetY, Graphics.TOP | Graphics.LEFT);
        backBufferGraphics.setClip(0, 0, 176, 176);
      } else { // 100+ combo: three digits
        backBufferGraphics.setClip(20+laneOffsetX, 30+laneOffsetY, 16, 28);
        // From combo 101 the three glyph indices again come from combo minus 1: combo 101 gives
        // 100, so indices 1, 0 and 0.
        backBufferGraphics.drawImage(num1Image, 20+laneOffsetX - (((combo - 1) / 100) * 16), 30+laneOffsetY, Graphics.TOP | Graphics.LEFT);
        backBufferGraphics.setClip(40+laneOffsetX, 30+laneOffsetY, 16, 28);
        backBufferGraphics.drawImage(num1Image, 40+laneOffsetX - ((((combo - 1) % 100) / 10) * 16), 30+laneOffsetY, Graphics.TOP | Graphics.LEFT);
        backBufferGraphics.setClip(60+laneOffsetX, 30+laneOffsetY, 16, 28);
        backBufferGraphics.drawImage(num1Image, 60+laneOffsetX - ((((combo - 1) % 100) % 10) * 16), 30+laneOffsetY, Graphics.TOP | Graphics.LEFT);

        // The clip is reset to the whole buffer so later drawing, such as the star effect, is not
        // cut off.
        backBufferGraphics.setClip(0, 0, 176, 176);
      }
    }
  }

  /**
   * Draw score breakdown on game over screen.
   * Shows max combo, cool, good, miss counts and total score.
   */
  private void drawScore() {
    // Each number is drawn right to left: its last digit at x 150 and each higher digit 9 pixels
    // further left. For a score of 1234 the digits 4, 3, 2 and 1 land at x 150, 141, 132 and 123.
    int digitPlace = 0; // Decimal place counter
    // Draw Max combo
    int maxValue = maxCombo;
    if (maxValue >= 10) {
      while (maxValue >= 10) {
        // The loop draws every digit except the most significant, which the line after the loop
        // draws at the next place.
        backBufferGraphics.drawImage(digitImages[maxValue % 10], 150 - digitPlace * 9, 85, Graphics.TOP | Graphics.LEFT);
        maxValue /= 10;
        digitPlace++;
      }
      // After the loop maxValue is below 10, so this draws its highest digit.
      backBufferGraphics.drawImage(digitImages[maxValue % 10], 150 - digitPlace * 9, 85, Graphics.TOP | Graphics.LEFT);
    } else {
      // A single digit value indexes digitImages directly; this only works because the counts and
      // the score are never negative.
      backBufferGraphics.drawImage(digitImages[maxValue], 150, 85, Graphics.TOP | Graphics.LEFT);
    }
     // digitPlace must be reset before each row, or the next number would start left of x 150.
     digitPlace = 0;
    // Draw Cool count
    int coolValue = coolCount;
    if (coolValue >= 10) {
      while (coolValue >= 10) {
        backBufferGraphics.drawImage(digitImages[coolValue % 10], 150 - digitPlace * 9, 10, Graphics.TOP | Graphics.LEFT);
        coolValue /= 10;
        digitPlace++;
      }
      backBufferGraphics.drawImage(digitImages[coolValue % 10], 150 - digitPlace * 9, 10, Graphics.TOP | Graphics.LEFT);
    } else {
      backBufferGraphics.drawImage(digitImages[coolValue], 150, 10, Graphics.TOP | Graphics.LEFT);
    }
    digitPlace = 0;
    // Draw Good count
    int goodValue = goodCount;
    if (goodValue >= 10) {
      while (goodValue >= 10) {
        backBufferGraphics.drawImage(digitImages[goodValue % 10], 150 - digitPlace * 9, 35, Graphics.TOP | Graphics.LEFT);
        goodValue /= 10;
        digitPlace++;
      }
      backBufferGraphics.drawImage(digitImages[goodValue % 10], 150 - digitPlace * 9, 35, Graphics.TOP | Graphics.LEFT);
    } else {
      backBufferGraphics.drawImage(digitImages[goodValue], 150, 35, Graphics.TOP | Graphics.LEFT);
    }
    digitPlace = 0;
    // Draw Miss count
    int missValue = missCount;
    if (missValue >= 10) {
      while (missValue >= 10) {
        backBufferGraphics.drawImage(digitImages[missValue % 10], 150 - digitPlace * 9, 60, Graphics.TOP | Graphics.LEFT);
        missValue /= 10;
        digitPlace++;
      }
      backBufferGraphics.drawImage(digitImages[missValue % 10], 150 - digitPlace * 9, 60, Graphics.TOP | Graphics.LEFT);
    } else {
      backBufferGraphics.drawImage(digitImages[missValue], 150, 60, Graphics.TOP | Graphics.LEFT);
    }
    digitPlace = 0;
    // Draw Total score
    int scoreValue = score;
    if (scoreValue >= 10) {
      while (scoreValue >= 10) {
        backBufferGraphics.drawImage(digitImages[scoreValue % 10], 150 - digitPlace * 9, 110, Graphics.TOP | Graphics.LEFT);
        scoreValue /= 10;
        digitPlace++;
      }
      backBufferGraphics.drawImage(digitImages[scoreValue % 10], 150 - digitPlace * 9, 110, Graphics.TOP | Graphics.LEFT);
    } else {
      backBufferGraphics.drawImage(digitImages[scoreValue], 150, 110, Graphics.TOP | Graphics.LEFT);
    }
    // Back to 0 after the score row, the same as after each earlier row.
    digitPlace = 0;
  }
}
