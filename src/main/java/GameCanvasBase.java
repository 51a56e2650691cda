/*
 * Runs a fixed-rate frame loop on its own thread and turns key events into bit masks that a
 * subclass reads. Each frame, under the canvas lock, gameSynch advances the game, repaint
 * schedules paint, and pressedKeys is cleared. paint hands its Graphics to flushBuffer. Key
 * callbacks and the player's end-of-media event take the same lock, so they never land in the
 * middle of a frame's game logic. start must be called first: it records the MIDlet that
 * notifyDestroyed later ends and launches the loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/******************************
 * Game canvas base class
 * Runs the frame loop and collects the keys as bits:
 *   LEFT 1, RIGHT 2, UP 4, DOWN 8, FIRE 0x10
 *   keys 1-5 = lanes 0x100, 0x80, 0x200, 0x400, 0x800
 *   right soft key = C button 0x20000
 ******************************/
public abstract class GameCanvasBase extends Canvas implements Runnable, PlayerListener {

  /**
   * Zeroed at the end of every frame, so one tap is seen by exactly one gameSynch even if the key
   * stays down.
   */
  protected int pressedKeys = 0; // Keys pressed since the last frame
  protected int heldKeys = 0; // Keys down now
  protected int latchedKeys = 0; // Keys pressed, cleared only by the game
  protected long lastNoteTime = 0; // Time of the last note spawn (ms)
  protected boolean songEnded = false; // Set when the song reaches its end

  private MIDlet midlet; // Owner, for notifyDestroyed
  private boolean running = false; // Frame loop flag

  public abstract int gameSynch();

  public abstract void flushBuffer(Graphics graphics);

  /**
   * Start the frame loop
   */
  public void start(MIDlet midlet) {
    this.midlet = midlet;
    running = true;
    new Thread(this).start();
  }

  /**
   * Frame loop: about every 50 ms
   */
  public void run() {
    while (running) {
      long frameStart = System.currentTimeMillis();
      synchronized (this) {
        gameSynch();
        repaint();
        pressedKeys = 0;
      }
      // Sleeps only for what is left of the 50 ms budget; a frame that overruns starts the next at
      // once, so the rate drops rather than catching up.
      long wait = 50 - (System.currentTimeMillis() - frameStart);
      try {
        if (wait > 0) {
          Thread.sleep(wait);
        }
      } catch (Exception exception) {
        System.out.println("Loop Error!" + exception);
      }
    }
  }

  protected void paint(Graphics graphics) {
    flushBuffer(graphics);
  }

  /**
   * Key bit of a key code, 0 when the game does not use it
   */
  private int keyBit(int keyCode) {
    // Number keys and the soft key are matched by raw code first, so they never fall through to
    // getGameAction.
    switch (keyCode) {
    case KEY_NUM1: return 0x100;
    case KEY_NUM2: return 0x80;
    case KEY_NUM3: return 0x200;
    case KEY_NUM4: return 0x400;
    case KEY_NUM5: return 0x800;
    case -7: return 0x20000; // Right soft key
    }
    switch (getGameAction(keyCode)) {
    case LEFT: return 1;
    case RIGHT: return 2;
    case UP: return 4;
    case DOWN: return 8;
    case FIRE: return 0x10;
    }
    return 0;
  }

  protected synchronized void keyPressed(int keyCode) {
    int bit = keyBit(keyCode);
    pressedKeys |= bit;
    heldKeys |= bit;
    latchedKeys |= bit;
  }

  protected synchronized void keyReleased(int keyCode) {
    // Only the held bit is dropped; pressedKeys and latchedKeys keep the bit until the loop or the
    // game clears them.
    heldKeys &= ~keyBit(keyCode);
  }

  public synchronized void playerUpdate(Player player, String event, Object eventData) {
    if (END_OF_MEDIA.equals(event)) {
      songEnded = true;
    }
  }

  /**
   * End the frame loop and the MIDlet
   */
  public void notifyDestroyed() {
    // The current frame still finishes; the loop exits at its next check of the flag.
    running = false;
    midlet.notifyDestroyed();
  }
}
