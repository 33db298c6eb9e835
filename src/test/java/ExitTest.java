/*
 * Moves the title cursor four steps to the exit entry, index 5, fires it, and waits for the host
 * to drop the game's MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHost {
  @Test
  public void exitEntryEndsTheMidletAndTheHostGoesBackToItsLauncher() throws Exception {
    toTitle();
    for (int i = 0; i < 4; i++) {
      tap(RIGHT);
    }
    assertCursor(101, 5);
    tap(FIRE);
    await("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != KingoffMidlet.app);
  }
}
