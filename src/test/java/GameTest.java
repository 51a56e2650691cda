/*
 * Tests the game's states, menus, note judging and key bits on a headless emulator by calling
 * gameSynch directly, one frame at a time, instead of through the loop thread. Private fields are
 * read and written by reflection, so the tests use the game's own state numbers and counters.
 * Static fields are saved once and restored before each test, so every test starts as a fresh
 * launch. Helpers chain the usual routes (title, play, result), and judge places notes at chosen
 * lanes and heights to check the hit lines directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game's jobs and rules, on MicroEmulator's headless device, driven frame by frame with the
 * keys that the base class turns into bits.
 */
public class GameTest {

  /**
   * Values of the game class's statics as first loaded, captured before any test can change them.
   */
  private static Map<Field, Object> freshStatics = new HashMap<Field, Object>();
  private O2Jam game;

  @BeforeClass
  public static void startDevice() throws Exception {
    org.microemu.app.Headless.main(new String[] {"--rms", "memory"});
    for (Field field : O2Jam.class.getDeclaredFields()) {
      if (Modifier.isStatic(field.getModifiers())) {
        field.setAccessible(true);
        // Read with a null receiver because the fields are static; instance fields are skipped.
        freshStatics.put(field, field.get(null));
      }
    }
  }

  // Each test starts as a new launch does, with the game's statics fresh
  @Before
  public void freshGame() throws Exception {
    for (Map.Entry<Field, Object> entry : freshStatics.entrySet()) {
      entry.getKey().set(null, entry.getValue());
    }
    game = new O2Jam();
  }

  @After
  public void stopSong() throws Exception {
    // Closes the song so that a started player does not carry over into the next test.
    Player player = (Player) get("player");
    if (player != null) {
      player.close();
    }
  }

  private Object get(String name) throws Exception {
    Field field = O2Jam.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(game);
  }

  private int number(String name) throws Exception {
    return ((Integer) get(name)).intValue();
  }

  private void set(String name, Object value) throws Exception {
    Field field = O2Jam.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(game, value);
  }

  // One turn of the base class's loop
  private void frame() {
    // Skips repaint; pixel draws the screen on demand instead.
    game.gameSynch();
    game.pressedKeys = 0;
  }

  /**
   * Release comes after the frame, so gameSynch sees the key both pressed and held, as with a real
   * tap.
   */
  private void press(int keyCode) {
    game.keyPressed(keyCode);
    frame();
    game.keyReleased(keyCode);
  }

  private void pressAction(int gameAction) {
    press(game.getKeyCode(gameAction));
  }

  /**
   * Renders the whole 176 by 176 screen into an off-screen image and returns one pixel with alpha
   * masked off.
   */
  private int pixel(int x, int y) {
    Image screen = Image.createImage(176, 176);
    game.flushBuffer(screen.getGraphics());
    int[] rgb = new int[1];
    screen.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  private void toTitle() {
    // The logo lasts 16 frames and the title appears on the 17th, as the first test checks.
    for (int i = 0; i < 17; i++) {
      frame();
    }
  }

  // START, then OK on the song select with the chart chosen so far, then the load frame
  private void toPlay() {
    toTitle();
    pressAction(Canvas.FIRE);
    // LEFT from the first song-select entry wraps to selection 4, which
    // songSelectChoosesChartAndOkLoadsPlay shows is the OK entry.
    pressAction(Canvas.LEFT);
    pressAction(Canvas.FIRE);
    frame();
  }

  // Plays the last second of the song and waits for the player to report its end
  private void toResult() throws Exception {
    frame();
    ((Player) get("player")).setMediaTime(166000000L);
    // Waits at most 100 frames of 50 ms, about 5 s, for state 5 (play) to become 6 (result).
    for (int i = 0; i < 100 && number("gameState") == 5; i++) {
      frame();
      Thread.sleep(50);
    }
    assertEquals(6, number("gameState"));
  }

  @Test
  public void startShowsWhiteLogoForSixteenFramesThenTitle() throws Exception {
    frame();
    for (int i = 0; i < 15; i++) {
      frame();
    }
    assertEquals(1, number("gameState"));
    assertEquals(0xffffff, pixel(0, 0));
    frame();
    assertEquals(2, number("gameState"));
    assertNotNull(get("titleImage"));
  }

  @Test
  public void titleMenuStepsAndWraps() throws Exception {
    toTitle();
    // UP from the first entry wraps to the last, 2; DOWN from 2 wraps back to 0.
    pressAction(Canvas.UP);
    assertEquals(2, number("menuSelection"));
    pressAction(Canvas.DOWN);
    assertEquals(0, number("menuSelection"));
    pressAction(Canvas.DOWN);
    assertEquals(1, number("menuSelection"));
  }

  @Test
  public void howToOpensAndReturns() throws Exception {
    toTitle();
    pressAction(Canvas.DOWN);
    pressAction(Canvas.FIRE);
    assertEquals(7, number("gameState"));
    pressAction(Canvas.FIRE);
    assertEquals(2, number("gameState"));
  }

  @Test
  public void exitEndsTheMidlet() throws Exception {
    GameMIDlet midlet = new GameMIDlet();
    midlet.startApp();
    // The MIDlet runs the real loop thread, so the test polls until the title state is reached.
    for (int i = 0; i < 50 && number("gameState") != 2; i++) {
      Thread.sleep(100);
    }
    game = (O2Jam) Display.getDisplay(midlet).getCurrent();
    assertEquals(2, number("gameState"));
    // The keys are never released, yet each press moves the menu once, because the loop zeroes
    // pressedKeys after one frame: 0 to 1 to 2, the exit entry.
    for (int i = 0; i < 2; i++) {
      game.keyPressed(game.getKeyCode(Canvas.DOWN));
      Thread.sleep(200);
    }
    // The loop clears each press after one frame
    assertEquals(2, number("menuSelection"));
    game.keyPressed(game.getKeyCode(Canvas.FIRE));
    Thread.sleep(200);
    // The emulator's MIDlet records notifyDestroyed in a private flag, read here by reflection.
    Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
    destroyed.setAccessible(true);
    assertTrue(destroyed.getBoolean(midlet));
    // The loop has ended: no frame runs the menu any more
    game.keyPressed(game.getKeyCode(Canvas.DOWN));
    Thread.sleep(200);
    assertEquals(2, number("menuSelection"));
  }

  @Test
  public void songSelectChoosesChartAndOkLoadsPlay() throws Exception {
    toTitle();
    pressAction(Canvas.FIRE);
    assertEquals(3, number("gameState"));
    pressAction(Canvas.LEFT);
    assertEquals(4, number("menuSelection"));
    // From OK at 4, three RIGHT steps wrap through 0 and 1 to 2; FIRE there picks chart 2 and
    // stays on song select.
    pressAction(Canvas.RIGHT);
    pressAction(Canvas.RIGHT);
    pressAction(Canvas.RIGHT);
    pressAction(Canvas.FIRE);
    assertEquals(2, number("songIndex"));
    assertEquals(3, number("gameState"));
    pressAction(Canvas.LEFT);
    pressAction(Canvas.LEFT);
    pressAction(Canvas.LEFT);
    pressAction(Canvas.FIRE);
    frame();
    assertEquals(5, number("gameState"));
    // Three LEFT steps go back from 2 to 4 (OK); after the load frame, the chart picked first
    // loads 151 notes.
    assertEquals(151, number("noteCount"));
  }

  @Test
  public void playSpawnsNotesThatFallAndAreJudged() throws Exception {
    toPlay();
    frame();
    assertEquals(Player.STARTED, ((Player) get("player")).getState());
    // The Easy chart's first note, lane 2, is due 2100 ms after the song starts
    game.lastNoteTime -= 2100;
    frame();
    assertEquals(1, number("activeNotes"));
    int[] notes = (int[]) get("activeNoteData");
    assertEquals(2, notes[0]);
    // Note entries are lane, then a second value, then y; 143 is the height the later tests show
    // to be the cool line.
    while (notes[2] < 143) {
      frame();
    }
    press(Canvas.KEY_NUM2);
    assertEquals(0, number("activeNotes"));
    assertEquals(1, number("combo"));
    assertEquals(1, number("coolCount"));
    // A cool hit below combo 20 is worth 200.
    assertEquals(200, number("score"));
    assertEquals(2, number("hitLane"));
  }

  @Test
  public void cButtonStopsSongAndReturnsToTitle() throws Exception {
    toPlay();
    frame();
    Player player = (Player) get("player");
    press(-7);
    assertEquals(2, number("gameState"));
    assertEquals(Player.CLOSED, player.getState());
    // The C button is also cleared from the latched bits so it cannot act again on the title.
    assertEquals(0, game.latchedKeys);
  }

  @Test
  public void songEndShowsResult() throws Exception {
    toPlay();
    toResult();
    // The game resets the end flag after reacting to it, so a later song can end again.
    assertFalse(game.songEnded);
    frame();
    assertEquals(0, pixel(0, 0));
    // Score 0 is drawn as one digit at x 150
    assertTrue(pixel(151, 111) != 0);
    // Each song lasts past its chart's delays and the last note's fall
    String[] charts = {"chartEasy", "chartNormal", "chartHard", "chartInsane"};
    for (int i = 0; i < 4; i++) {
      int[] chart = (int[]) get(charts[i]);
      long delays = 0;
      // Chart entries come in pairs with the delay at odd indexes; summing them gives the time
      // until the last note is spawned.
      for (int j = 1; j < chart.length; j += 2) {
        delays += chart[j];
      }
      long songLength = MidiSystem.getSequence(getClass().getResourceAsStream("/" + i + ".mid")).getMicrosecondLength();
      // Microseconds divided by 1000 are compared in milliseconds, with 3700 ms left for the last
      // note to fall and be judged.
      assertTrue(songLength / 1000 > delays + 3700);
    }
  }

  @Test
  public void resultAgainReplaysAndExitReturnsToTitle() throws Exception {
    toPlay();
    toResult();
    // DOWN moves from 0 to 1; UP returns to 0, the Again entry, which reloads (state 4) and plays
    // again one frame later (state 5).
    pressAction(Canvas.DOWN);
    assertEquals(1, number("menuSelection"));
    pressAction(Canvas.UP);
    pressAction(Canvas.FIRE);
    assertEquals(4, number("gameState"));
    frame();
    assertEquals(5, number("gameState"));
    toResult();
    pressAction(Canvas.UP);
    pressAction(Canvas.FIRE);
    assertEquals(2, number("gameState"));
    assertNotNull(get("titleImage"));
  }

  // Puts notes of [lane, y], oldest first, for a frame that does not scroll, and presses the key
  private void judge(int keyCode, int... laneAndY) throws Exception {
    // Each note takes three slots, with the middle one left at 0; the array has room for 33 notes.
    int[] notes = new int[100];
    for (int i = 0; i < laneAndY.length / 2; i++) {
      notes[i * 3] = laneAndY[i * 2];
      notes[i * 3 + 2] = laneAndY[i * 2 + 1];
    }
    set("activeNoteData", notes);
    set("activeNotes", laneAndY.length / 2);
    set("tick", 0);
    press(keyCode);
  }

  @Test
  public void goodAndCoolLinesScoreWithComboBonus() throws Exception {
    toPlay();
    frame();
    // Good line, no bonus below combo 20
    judge(Canvas.KEY_NUM1, 1, 135);
    assertEquals(1, number("goodCount"));
    assertEquals(100, number("score"));
    // Another lane's key judges nothing
    judge(Canvas.KEY_NUM5, 4, 143);
    assertEquals(1, number("activeNotes"));
    assertEquals(1, number("combo"));
    // Combo 20: good gives 150, cool gives 300
    set("combo", 19);
    // The hit raises combo 19 to 20, and 139 is also a good height, so 100 times 1.5 = 150 brings
    // the score from 100 to 250.
    judge(Canvas.KEY_NUM5, 5, 139);
    assertEquals(250, number("score"));
    set("combo", 19);
    // At combo 20 a cool hit is worth 300: 250 + 300 = 550.
    judge(Canvas.KEY_NUM3, 3, 143);
    assertEquals(1, number("coolCount"));
    assertEquals(550, number("score"));
    assertEquals(20, number("maxCombo"));
    // A newer note is hit while an older one is in the zone: the hit note goes, the older stays
    judge(Canvas.KEY_NUM2, 1, 139, 2, 135);
    assertEquals(1, number("activeNotes"));
    assertEquals(1, ((int[]) get("activeNoteData"))[0]);
  }

  @Test
  public void missBreaksComboAndScoreFloorsAtZero() throws Exception {
    toPlay();
    frame();
    set("score", 250);
    set("combo", 5);
    // A note at 147 is a miss: 100 off the score (250 to 150) and the combo reset.
    judge(Canvas.KEY_NUM2, 2, 147);
    assertEquals(150, number("score"));
    assertEquals(0, number("combo"));
    assertEquals(1, number("missCount"));
    assertEquals(0, number("activeNotes"));
    // A miss and a hit in the same frame both leave
    judge(Canvas.KEY_NUM2, 1, 147, 2, 143);
    assertEquals(0, number("activeNotes"));
    // The score never drops below 0
    set("score", 50);
    // A miss on 50 points would give -50, so the score is clamped to 0.
    judge(Canvas.KEY_NUM2, 2, 147);
    assertEquals(0, number("score"));
  }

  @Test
  public void keyBitsAreSetHeldAndLatched() throws Exception {
    int[] keys = {Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, -7,
      game.getKeyCode(Canvas.LEFT), game.getKeyCode(Canvas.RIGHT), game.getKeyCode(Canvas.UP),
      game.getKeyCode(Canvas.DOWN), game.getKeyCode(Canvas.FIRE)};
    int[] bits = {0x100, 0x80, 0x200, 0x400, 0x800, 0x20000, 1, 2, 4, 8, 0x10};
    for (int i = 0; i < keys.length; i++) {
      game.keyPressed(keys[i]);
      // Bits are OR-ed, so earlier keys stay set while each new one is added.
      assertEquals(bits[i], game.pressedKeys & bits[i]);
      assertEquals(bits[i], game.heldKeys & bits[i]);
    }
    game.keyReleased(-7);
    assertEquals(0, game.heldKeys & 0x20000);
    // Release clears only the held bit; latched and pressed bits stay until the game or the loop
    // clears them.
    assertEquals(0x20000, game.latchedKeys & 0x20000);
    assertEquals(0x20000, game.pressedKeys & 0x20000);
  }
}
