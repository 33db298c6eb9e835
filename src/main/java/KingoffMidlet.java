import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It shows GameScreen, which runs the whole game; GameScreen reaches
 * the display and the MIDlet through the two statics.
 */
public class KingoffMidlet extends MIDlet {
  public static KingoffMidlet app;
  public static Display display;

  protected void startApp() {
    app = this;
    display = Display.getDisplay(this);
    display.setCurrent(GameScreen.getInstance(true));
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }
}
