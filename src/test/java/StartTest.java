/*
 * Checks the host's starting state and the first new game. The tests run in name order because b_
 * leaves the game on character select, which a_ must not see.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameHost {
  @Test
  public void a_hostStartsOnTheTitleMenuWithMusicAndTheSaveStore() throws Exception {
    assertEquals(11, num("screenState"));
    assertEquals(1, GameScreen.musicOn);
    assertEquals(Player.STARTED, ((Player) get("musicPlayer")).getState());
    assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("hunhun"));
  }

  @Test
  public void b_newGameLoadsThenShowsCharacterSelect() throws Exception {
    tap(FIRE);
    awaitScreen(10);
    awaitScreen(14);
    // Loading ends with its step counter at 6 before character select appears.
    assertEquals(6, num("loadStep"));
    assertTrue((Boolean) get("selectingCharacter"));
  }
}
