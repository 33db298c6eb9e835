import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the host does, once per JVM, and drives GameScreen through its key
 * handlers while its own game thread and paints run. State is read and, where a test needs a
 * starting point, set by reflection.
 */
public abstract class GameHost {
  protected static GameScreen game;

  /** The host's handset key codes, as GameScreen reads them. */
  static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21,
      SOFT_RIGHT = -22;

  interface Check {
    boolean holds() throws Exception;
  }

  interface Step {
    void run() throws Exception;
  }

  @BeforeClass
  public static void startHost() throws Exception {
    if (game != null) {
      return;
    }
    System.setProperty("java.awt.headless", "true");
    Headless.main(new String[] {"--rms", "memory", "--device", "handset/device.xml",
        "--appclassloader", "system", "KingoffMidlet"});
    await("the game canvas is shown",
        () -> KingoffMidlet.display != null && KingoffMidlet.display.getCurrent() instanceof GameScreen);
    game = (GameScreen) KingoffMidlet.display.getCurrent();
  }

  static Field field(String name) throws Exception {
    Field f = GameScreen.class.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  static Object get(String name) throws Exception {
    return field(name).get(game);
  }

  static int num(String name) throws Exception {
    return ((Number) get(name)).intValue();
  }

  static void set(String name, Object value) throws Exception {
    field(name).set(game, value);
  }

  static Player2 player() throws Exception {
    return (Player2) get("player");
  }

  static Enemy enemy() throws Exception {
    return ((Enemy[]) get("enemies"))[0];
  }

  static void await(String what, Check check) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!check.holds()) {
      assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
      Thread.sleep(5);
    }
  }

  /** Waits for n more updates of the game loop. */
  static void ticks(int n) throws Exception {
    int target = num("frameCounter") + n;
    await(n + " updates", () -> num("frameCounter") >= target);
  }

  static void awaitScreen(int state) throws Exception {
    await("screenState " + state, () -> num("screenState") == state);
  }

  /** A key press and release, as a person taps a key. */
  static void tap(int key) {
    game.keyPressed(key);
    game.keyReleased(key);
  }

  /**
   * Runs the setup between two updates: on the event thread, once the game thread waits there for
   * its paint, so neither update nor paint runs until it is done.
   */
  static void between(Step setup) throws Exception {
    Thread loop = (Thread) get("gameThread");
    CountDownLatch done = new CountDownLatch(1);
    AtomicReference<Throwable> failure = new AtomicReference<>();
    KingoffMidlet.display.callSerially(() -> {
      try {
        long end = System.currentTimeMillis() + 2000;
        while (loop.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) {
          Thread.yield();
        }
        setup.run();
      } catch (Throwable t) {
        failure.set(t);
      } finally {
        done.countDown();
      }
    });
    assertTrue("setup ran", done.await(10, TimeUnit.SECONDS));
    if (failure.get() != null) {
      throw new AssertionError("setup failed", failure.get());
    }
  }

  static void assertCursor(int cursorY, int menuIndex) {
    assertEquals("cursorY", cursorY, GameScreen.cursorY);
    assertEquals("menuIndex", menuIndex, GameScreen.menuIndex);
  }

  /** The title menu without the return entry, its cursor on the first item. */
  static void toTitle() throws Exception {
    between(() -> {
      set("paused", false);
      set("pauseMenuShown", false);
      set("screenState", 11);
      GameScreen.menuFromFight = false;
      GameScreen.menuIndex = 0;
      GameScreen.cursorY = 166;
    });
  }

  /** From the title menu: a new game, its character chosen, through the countdown to the fight. */
  static void fight(int character) throws Exception {
    toTitle();
    tap(FIRE);
    awaitScreen(14);
    set("selectedCharacter", character);
    tap(FIRE);
    awaitScreen(1);
  }

  /** Holds a key until the check holds, then lets it go. */
  static void hold(int key, String what, Check check) throws Exception {
    game.keyPressed(key);
    await(what, check);
    game.keyReleased(key);
  }

  /** Puts the player, standing, and the opponent, idle for a while, where the test needs them. */
  static void place(int playerX, int playerY, int enemyX, int enemyState) throws Exception {
    between(() -> {
      Player2 p = player();
      p.state = 0;
      p.x = playerX;
      p.y = playerY;
      Enemy e = enemy();
      e.state = enemyState;
      e.timer = enemyState == 1 ? 9 : 200;
      e.x = enemyX;
    });
  }

  /** The player attacks an idle opponent within reach and lands one hit. */
  static void strike() throws Exception {
    place(70, Enemy.groundY, 100, 0);
    int hp = enemy().hp;
    hold(FIRE, "the hit", () -> enemy().hp < hp);
  }

  /** An attacking opponent on top of the standing player. */
  static void opponentAttacks() throws Exception {
    place(60, Enemy.groundY, 60, 1);
  }
}
