/*
 * Plays rounds to their ends and follows each ending through its screens. The endings are
 * knockouts on either side, time-outs decided by health, stage wins, and the game won or lost.
 * Counters and the cursor are set first to values that a correct ending must reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class RoundsTest extends GameHost {
  /** The round clock about to run out, the two sides apart, with the given health each. */
  static void timeOut(int playerHp, int enemyHp) throws Exception {
    // Far apart and with the opponent idle, neither side can land a hit before the clock ends the
    // round.
    place(20, 170, 150, 0);
    between(() -> {
      set("roundClock", 0);
      set("animTick", 30);
      player().hp = playerHp;
      enemy().hp = enemyHp;
    });
  }

  @Test
  public void playerKnockoutCountsAndBringsAFreshPlayerAndTheCountdown() throws Exception {
    fight(2);
    Player2 knockedOut = player();
    // Five hp is less than the 7 that an opponent's hit costs, so one hit knocks the player out.
    between(() -> {
      knockedOut.hp = 5;
    });
    opponentAttacks();
    awaitScreen(15);
    // A knockout replaces the player object rather than refilling the old one.
    assertNotSame(knockedOut, player());
    assertEquals(100, player().hp);
    assertEquals(1, num("playerKnockouts"));
    assertEquals(2, num("round"));
    awaitScreen(1);
  }

  @Test
  public void roundClockRunsDownAndATimeOutWinEndsTheStageWithTheCountersReset()
      throws Exception {
    fight(2);
    await("the round clock running", () -> num("roundClock") == 59);
    between(() -> {
      set("playerKnockouts", 1);
      set("round", 2);
    });
    // With 50 hp against 40 the player wins on time, and the stage end must clear the knockouts
    // and round set above.
    timeOut(50, 40);
    awaitScreen(4);
    assertEquals(0, num("enemyKnockouts"));
    assertEquals(0, num("playerKnockouts"));
    assertEquals(1, num("round"));
  }

  @Test
  public void timeOutWinInStageFourCompletesTheGame() throws Exception {
    fight(2);
    set("stageIndex", 4);
    timeOut(50, 40);
    awaitScreen(2);
    awaitScreen(11);
  }

  @Test
  public void secondOpponentKnockoutWinsTheStageThenTheMapAndTheNextOpponent() throws Exception {
    fight(2);
    between(() -> {
      enemy().hp = 1;
    });
    strike();
    awaitScreen(15);
    assertEquals(1, num("enemyKnockouts"));
    assertEquals(2, num("round"));
    assertEquals(100, enemy().hp);
    awaitScreen(1);
    between(() -> {
      enemy().hp = 1;
    });
    strike();
    awaitScreen(4);
    awaitScreen(14);
    // Screen 14 comes back as the travel map, not as character select, and keeps stage 2 and
    // opponent type 2.
    assertFalse((Boolean) get("selectingCharacter"));
    assertEquals(2, num("stageIndex"));
    assertEquals(2, enemy().type);
    await("the travel map's prompt", () -> num("introTimer") > 150);
    tap(SOFT_LEFT);
    awaitScreen(15);
    awaitScreen(1);
    // Character 2 was chosen, so the opponent type equal to it is skipped and type 3 comes up.
    assertEquals("the chosen character is stepped over", 3, enemy().type);
  }

  @Test
  public void stageFourKnockoutWinCompletesTheGameAndTheMenuStartsOnItsFirstEntry()
      throws Exception {
    fight(3);
    tap(SOFT_LEFT);
    awaitScreen(11);
    // Left wraps from the first entry to the return entry, which resumes the fight and leaves the
    // menu index at 6 for the check below.
    tap(LEFT);
    assertCursor(88, 6);
    tap(FIRE);
    awaitScreen(1);
    between(() -> {
      set("stageIndex", 4);
      set("enemyKnockouts", 1);
      enemy().hp = 1;
    });
    strike();
    awaitScreen(2);
    awaitScreen(11);
    assertCursor(166, 0);
  }

  @Test
  public void secondPlayerKnockoutLosesTheGameAndReturnsToTheTitleMenu() throws Exception {
    fight(2);
    between(() -> {
      GameScreen.menuIndex = 6;
      GameScreen.menuFromFight = true;
      set("playerKnockouts", 1);
      set("round", 2);
      player().hp = 5;
    });
    opponentAttacks();
    awaitScreen(3);
    awaitScreen(11);
    assertCursor(166, 0);
    assertFalse(GameScreen.menuFromFight);
  }

  @Test
  public void timeOutTieLosesAndTheNextNewGameStartsClean() throws Exception {
    fight(2);
    between(() -> {
      enemy().type = 4;
      enemy().width = 26;
    });
    // A tie loses, and the opponent's changed type and width must not carry over into the next
    // game.
    timeOut(40, 40);
    awaitScreen(3);
    tap(SOFT_LEFT);
    awaitScreen(11);
    tap(FIRE);
    awaitScreen(14);
    ticks(5);
    assertEquals("no stale key skips character select", 14, num("screenState"));
    assertEquals("the soldier's width", 52, enemy().width);
  }
}
