/*
 * Drives fights through real key events and checks what the player's moves and the opponent's
 * attack do to both sides. Each test starts with fight. Then place or between fixes positions and
 * values while the game loop waits. Results are awaited because the game thread acts on keys
 * during its own updates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class FightTest extends GameHost {
  @Test
  public void characterSelectCyclesThenCountsDownToAFightAgainstAnotherCharacter()
      throws Exception {
    toTitle();
    tap(FIRE);
    awaitScreen(14);
    set("selectedCharacter", 1);
    // From 1 the expected values trace 3, 1, 2, 1, so up and down move two choices and right and
    // left move one.
    int[][] keys = {{UP, 3}, {DOWN, 1}, {RIGHT, 2}, {LEFT, 1}};
    for (int[] key : keys) {
      tap(key[0]);
      assertEquals(key[1], num("selectedCharacter"));
    }
    tap(FIRE);
    awaitScreen(15);
    awaitScreen(1);
    assertEquals(40, num("introTimer"));
    assertEquals(2, num("stageIndex"));
    assertEquals(2, enemy().type);
  }

  @Test
  public void attackThatReachesTheOpponentCostsItHp() throws Exception {
    fight(2);
    strike();
    // A new opponent has 100 hp, so one hit at the default attack power of 10 leaves 90.
    assertEquals(100 - player().attackPower, enemy().hp);
    assertEquals(4, enemy().state);
  }

  @Test
  public void movesJumpsRushAndEnergyAttackChangeThePlayersState() throws Exception {
    fight(2);
    // The opponent waits idle at x 150 with a long timer, away from the moves below.
    place(60, 170, 150, 0);
    hold(RIGHT, "walking right", () -> player().state == 2 && player().x >= 68);
    await("standing", () -> player().state == 0);
    place(60, 170, 150, 0);
    hold(52, "walking left", () -> player().x <= 52);
    place(60, 170, 150, 0);
    hold(50, "walking up", () -> player().y <= 162);
    place(60, 170, 150, 0);
    hold(56, "walking down", () -> player().y >= 178);

    place(60, 170, 150, 0);
    hold(48, "a jump", () -> player().state == 3);
    await("the landing", () -> player().state == 0);
    // The landing must return the player to the line the jump started from.
    assertEquals(170, player().y);
    place(60, 170, 150, 0);
    hold(48, "a jump", () -> player().state == 3);
    hold(FIRE, "a jump kick", () -> player().state == 8);
    place(60, 170, 150, 0);
    hold(49, "the left jump attack", () -> player().state == 10);
    place(60, 170, 150, 0);
    hold(51, "the right jump attack", () -> player().state == 11);
    place(60, 170, 150, 0);
    hold(42, "a rush", () -> player().state == 13);

    place(60, Enemy.groundY, 150, 0);
    between(() -> {
      player().energy = 70;
    });
    // The key stays held across both checks. At 70 energy nothing happens for three updates, and
    // raising energy to 80 then starts the attack, so the held key is checked on each update and
    // not only at the press.
    game.keyPressed(35);
    ticks(3);
    assertEquals("no energy attack at 70 energy or less", 0, player().state);
    between(() -> {
      player().energy = 80;
    });
    await("the energy attack", () -> player().state == 9);
    game.keyReleased(35);
    await("the energy spent", () -> player().energy == 0);
    await("the opponent knocked down", () -> enemy().state == 6);
  }

  @Test
  public void opponentAttackCostsThePlayerSevenHpAndFillsItsMeter() throws Exception {
    fight(2);
    opponentAttacks();
    await("the player hurt", () -> player().state == 4);
    // One hit takes 7 of the player's 100 hp and leaves the opponent's energy at 30.
    assertEquals(93, player().hp);
    assertEquals(30, enemy().energy);
  }

  /** The pause banner is up, and the game loop neither updates nor repaints. */
  static void awaitLoopStopped() throws Exception {
    await("the pause banner", () -> (Boolean) get("paused"));
    int frames = num("frameCounter");
    // An unchanged frame counter after 200 ms shows that the loop has stopped, not merely slowed.
    Thread.sleep(200);
    assertEquals(frames, num("frameCounter"));
  }

  @Test
  public void rightSoftKeyPausesTheLoopAndResumesIt() throws Exception {
    fight(2);
    tap(SOFT_RIGHT);
    awaitLoopStopped();
    tap(SOFT_RIGHT);
    ticks(5);
    assertFalse((Boolean) get("pauseMenuShown"));
  }

  @Test
  public void hidingAndShowingTheCanvasClearsHeldKeysAndPausesTheFight() throws Exception {
    fight(2);
    game.keyPressed(RIGHT);
    KingoffMidlet.display.setCurrent(new Form("other"));
    await("the canvas hidden", () -> (Boolean) get("pauseMenuShown"));
    assertFalse((Boolean) get("rightHeld"));
    // A key pressed while the canvas is hidden must also be dropped when the canvas returns.
    game.keyPressed(RIGHT);
    KingoffMidlet.display.setCurrent(game);
    await("the canvas shown", () -> !(Boolean) get("rightHeld"));
    awaitLoopStopped();
    tap(SOFT_RIGHT);
    ticks(5);
    // Releasing the key keeps it from leaking into later tests.
    game.keyReleased(RIGHT);
  }

  @Test
  public void leftSoftKeyOpensTheMenuWhoseReturnEntryGoesBackToTheFight() throws Exception {
    fight(2);
    tap(SOFT_LEFT);
    awaitScreen(11);
    assertTrue(GameScreen.menuFromFight);
    for (int i = 0; i < 5; i++) {
      tap(RIGHT);
    }
    assertCursor(88, 6);
    tap(FIRE);
    awaitScreen(1);
  }
}
