/*
 * Creates the game canvas once, shows it and starts its frame loop; later startApp calls reuse it,
 * and pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Game MIDlet: starts the game on its first startApp
 */
public class GameMIDlet extends MIDlet {

  private O2Jam game;

  protected void startApp() {
    if (game == null) {
      game = new O2Jam();
      Display.getDisplay(this).setCurrent(game);
      game.start(this);
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }
}
