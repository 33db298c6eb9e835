/*
 * Checks the title menu through key taps: the cursor's row and index after each move, the help and
 * about pages, and the sound entry. Rows sit 13 pixels apart, from 166 for index 0. The menu skips
 * whichever of entries 3 and 4 does not match musicOn, and it shows index 6 only while
 * menuFromFight is set.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest extends GameHost {
  static int musicState() throws Exception {
    return ((Player) get("musicPlayer")).getState();
  }

  @Test
  public void rightMovesUpAndLeftDownWrappingAndSteppingOverTheSoundEntryThatDoesNotApply()
      throws Exception {
    GameScreen.musicOn = 1;
    toTitle();
    // Each right tap moves up one row. With music on, index 4 is passed over, so 127 is followed
    // by 101, and then the cursor wraps to the first item.
    int[][] upward = {{153, 1}, {140, 2}, {127, 3}, {101, 5}, {166, 0}};
    for (int[] item : upward) {
      tap(RIGHT);
      assertCursor(item[0], item[1]);
    }
    tap(LEFT);
    assertCursor(101, 5);
    tap(52);
    assertCursor(127, 3);
  }

  @Test
  public void withTheReturnEntryAndMusicOffTheMenuWrapsOverSevenItems() throws Exception {
    GameScreen.musicOn = 0;
    toTitle();
    GameScreen.menuFromFight = true;
    tap(RIGHT);
    tap(RIGHT);
    assertCursor(140, 2);
    tap(54);
    assertCursor(114, 4);
    tap(RIGHT);
    tap(RIGHT);
    assertCursor(88, 6);
    tap(RIGHT);
    assertCursor(166, 0);
    tap(LEFT);
    assertCursor(88, 6);
    // Key code 2 steps down like LEFT, so from index 6 the trace runs to 5, then 4, then over the
    // skipped 3 to 2.
    tap(2);
    tap(LEFT);
    tap(LEFT);
    assertCursor(140, 2);
  }

  @Test
  public void helpHasTwoPagesTurnedByTheRightSoftKeyAndTheLeftGoesBack() throws Exception {
    toTitle();
    tap(RIGHT);
    tap(8);
    assertEquals(13, num("screenState"));
    assertEquals(1, num("helpPage"));
    tap(SOFT_RIGHT);
    assertEquals(2, num("helpPage"));
    tap(SOFT_RIGHT);
    assertEquals(1, num("helpPage"));
    tap(SOFT_LEFT);
    assertEquals(11, num("screenState"));
  }

  @Test
  public void aboutPageAndBack() throws Exception {
    toTitle();
    tap(RIGHT);
    tap(RIGHT);
    tap(FIRE);
    assertEquals(12, num("screenState"));
    tap(SOFT_LEFT);
    assertEquals(11, num("screenState"));
  }

  @Test
  public void soundEntryFlipsMusicMovesToTheOtherEntryAndStopsOrStartsThePlayer()
      throws Exception {
    GameScreen.musicOn = 1;
    toTitle();
    await("music playing", () -> musicState() == Player.STARTED);
    tap(RIGHT);
    tap(RIGHT);
    tap(RIGHT);
    tap(FIRE);
    // Firing the music-off entry moves the cursor onto its counterpart, index 4, and the right
    // soft key then fires that entry back.
    assertEquals(0, GameScreen.musicOn);
    assertCursor(114, 4);
    await("music stopped", () -> musicState() != Player.STARTED);
    tap(SOFT_RIGHT);
    assertEquals(1, GameScreen.musicOn);
    assertCursor(127, 3);
    await("music playing again", () -> musicState() == Player.STARTED);
  }
}
