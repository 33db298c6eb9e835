/*
 * Runs a one-on-one fighting game on a single full-screen Canvas. The constructor starts a thread
 * whose run loop calls updateGame, then repaint and serviceRepaints, so game logic and painting
 * alternate once per tick. An int screenState picks the mode: 10 loading, 11 menu, 12 and 13 text
 * pages, 14 character select or stage map, 15 countdown, 1 fight, 4 stage won, 2 game completed
 * and 3 game lost. updateGame, paint and keyPressed all branch on it. Key callbacks only set
 * flags, which updatePlayer and the menu code consume. paint does more than draw: it moves the
 * rush, wave and blast sprites, adds meter gains and changes some enemy states.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * One shared instance, created through getInstance, holds all state in fields that both the game
 * thread and the paint callback read and write; apart from the synchronized getInstance, only the
 * volatile paused flag coordinates them.
 */
public class GameScreen extends Canvas implements Runnable {
  private static GameScreen instance;

  /**
   * With keepGame true, an existing instance is returned unchanged. With false, it has its
   * background dropped and the game reset first. Either way the first call creates the instance,
   * and the constructor starts the game thread.
   */
  public static synchronized GameScreen getInstance(boolean keepGame) {
    if (keepGame) {
      if (instance == null) {
        initCounter = 1;
        instance = new GameScreen();
      }
      return instance;
    } else {
      if (instance != null) {
        instance.stageBackground = null;
        // resetGame reloads the first stage background and then picks screen 14 or screen 10, so a
        // new game started from the menu skips loading once the character icons exist.
        instance.resetGame();
        initCounter = 1;
      } else {
        initCounter = 1;
        instance = new GameScreen();
      }
      return instance;
    }
  }

  private GameScreen() {
    selectedCharacter = 1;
    stageTableA = new int[]{
      0, 1
    };
    stageTableB = new int[]{
      0, 1
    };
    stageTableC = new int[]{
      0, 2
    };
    stageTableD = new int[]{
      0, 1
    };
    stageTableE = new int[]{
      0, 3
    };
    stageTableF = new int[]{
      0, 1
    };
    selectingCharacter = true;
    titleFrame = 3;
    enemyKnockouts = 0;
    playerKnockouts = 0;
    // Both block sizes are 10, the stride used in every (character - 1) * 10 + frame index into
    // enemySprites; that is why enemySprites holds 40 images, four blocks of ten.
    spritesPerCharacter = 10;
    spritesPerEnemy = 10;
    bonusCounter = 0;
    helpPage = 1;
    // Full-screen mode is set, but layout uses the fixed 176 by 204 size kept in screenWidth and
    // screenHeight; only the loading bar and the title clip ask getWidth and getHeight.
    setFullScreenMode(true);
    smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    // The game opens on the title menu (11). Loading (10) starts only when a new game is chosen
    // and the icons are not yet loaded.
    screenState = 11;
    screenWidth = 176;
    paused = false;
    screenHeight = 204;
    // Player2 starts in mode 2 here; resetGame sets mode 0 for each new game.
    player = new Player2();
    player.mode = 2;
    flashing = true;
    stageIndex = 1;
    random = new Random();
    // The thread starts before the arrays, images and music below exist, so from here on run may
    // call updateGame and repaint while the rest of the constructor is still running.
    gameThread = new Thread(this);
    gameThread.start();
    // characterIcons is indexed by selectedCharacter and by enemy type, and itemSprites by marker
    // and effect numbers. Both are filled during load step 1 from /i<n>.png and /item<n>.png.
    characterIcons = new Image[5];
    enemySprites = new Image[40];
    itemSprites = new Image[6];

    enemies = null;
    // With a single enemy slot, every loop over enemies runs once, and targetIndex, which is only
    // ever set to a loop index, stays 0.
    enemies = new Enemy[1];
    for (int i = 0; i < enemies.length; i++) {
      enemies[i] = new Enemy();
    }

    projectiles = null;
    // Ten falling objects for stage 999 start above the top edge at negative y, and
    // drawProjectiles moves them down one pixel per paint. resetGame puts them back at these same
    // starting places.
    projectiles = new Projectile[10];
    for (int i = 0; i < projectiles.length; i++) {
      projectiles[i] = new Projectile();
    }
    projectiles[0].type = 0;
    projectiles[0].x = 150;
    projectiles[0].y = -50;
    projectiles[1].type = 0;
    projectiles[1].x = 100;
    projectiles[1].y = -50;
    projectiles[2].type = 0;
    projectiles[2].x = 20;
    projectiles[2].y = -20;
    projectiles[3].type = 0;
    projectiles[3].x = 40;
    projectiles[3].y = -130;
    projectiles[4].type = 0;
    projectiles[4].x = 60;
    projectiles[4].y = -40;
    projectiles[5].type = 0;
    projectiles[5].x = 80;
    projectiles[5].y = -180;
    projectiles[6].type = 0;
    projectiles[6].x = 150;
    projectiles[6].y = -210;
    projectiles[7].type = 0;
    projectiles[7].x = 0;
    projectiles[7].y = -240;
    projectiles[8].type = 0;
    projectiles[8].x = 35;
    projectiles[8].y = -250;
    projectiles[9].type = 0;
    projectiles[9].x = 99;
    projectiles[9].y = -270;
    // If the MIDI resource or the player cannot be created, the exception is printed and
    // musicPlayer stays null. startMusic and stopMusic check for null, and the start below sits
    // inside a catch-all.
    musicStream = getClass().getResourceAsStream("/6.mid");
    try {
      musicPlayer = Manager.createPlayer(musicStream, "audio/midi");
    } catch (MediaException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // loadSaveData makes sure the store holds a record before the sound setting is used; musicOn
    // itself is a static that starts at 1.
    loadSaveData();
    if (musicOn == 1)
      try {
        musicPlayer.setLoopCount(-1);
        musicPlayer.start();
      } catch (Exception ex) {
      }

    // menuIndex and cursorY move together, with index = (166 - cursorY) / 13: cursorY 166 is entry
    // 0, 153 is entry 1 and 88 is entry 6.
    menuIndex = 0;

    backgroundColor = 0x000000;
    textColor = 0xFFFFFF;
    hudPadding = 10;
    cursorY = 166;
    cursorX = 90;
    // Only menuItems.length is read. A length of 7 wraps menuIndex over entries 0..6 when the menu
    // was opened from a fight, and length - 1 = 6 wraps it over 0..5 otherwise.
    menuItems = new String[]{
        "\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f",
        "\u58f0\u97f3\u5f00\u542f", "\u58f0\u97f3\u5173\u95ed", "\u9000\u51fa\u6e38\u620f",
        "\u8fd4\u56de\u6e38\u620f"
    };
    // An IOException skips the images left in this block, and they stay null.
    try {
      titleImage = Image.createImage("/title.png");
      upArrowImage = Image.createImage("/up.png");
      menuCursorImage = Image.createImage("/menu.png");
      wordImage = Image.createImage("/imgWord.png");
      playerPortrait = Image.createImage("/imgWoman1.png");
      enemyPortrait = Image.createImage("/imgWoman2.png");

      hudIcon = Image.createImage("/front1.png");
    } catch (IOException e) {
      e.printStackTrace();
    }
    aboutFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  protected void showNotify() {
    // Every key flag is cleared, so a key held while the screen was covered cannot stay stuck.
    // pauseMenuShown is set so that a fight comes back showing the pause banner, with updates
    // stopped.
    this.selectPressed = false;
    this.pausePressed = false;
    this.upHeld = false;
    this.downHeld = false;
    this.leftHeld = false;
    this.rightHeld = false;
    this.fireHeld = false;
    this.jumpHeld = false;
    this.skillHeld = false;
    this.specialHeld = false;
    this.pauseMenuShown = true;
  }

  protected void hideNotify() {
    // Same reset as showNotify, so a fight is frozen behind the pause banner while the screen is
    // hidden; screens other than the fight never read pauseMenuShown.
    this.pauseMenuShown = true;
    this.selectPressed = false;
    this.pausePressed = false;
    this.upHeld = false;
    this.downHeld = false;
    this.leftHeld = false;
    this.rightHeld = false;
    this.fireHeld = false;
    this.jumpHeld = false;
    this.skillHeld = false;
    this.specialHeld = false;
  }

  private RecordStore rs;
  /**
   * Mode selector shared by paint, updateGame and keyPressed. Codes below 11 are game screens that
   * feed the action flags; codes 11 and above are the menu, help, about and select screens, which
   * have their own key handling.
   */
  private int screenState;
  /**
   * Written by paint (true once the pause banner is drawn) and by keyPressed (false on the right
   * soft key), and read by the game thread, which is why it is volatile.
   */
  private volatile boolean paused;
  /**
   * Set by the left soft key. In a fight it opens the menu, and on screen 14 it confirms.
   * updateGame consumes and clears it.
   */
  private boolean selectPressed;
  private boolean pausePressed;
  private boolean upHeld;
  private boolean downHeld;
  private boolean leftHeld;
  private boolean rightHeld;
  private boolean fireHeld;
  private boolean jumpHeld;
  private boolean skillHeld;
  private Thread gameThread;
  private int screenWidth;
  private int screenHeight;
  private Player2 player;
  private Image[] playerSprites;
  private Image[] enemySprites;
  private Image[] characterIcons;
  private Image goSprite;
  private Image stageBackground;
  private Image bloodSprite;
  private Image[] itemSprites;
  private Projectile[] projectiles;
  /**
   * Raised once per update. paint uses it modulo 2, 6, 9 and 10 to choose animation phases, blink
   * timing and the stage-999 timer step.
   */
  private int frameCounter;
  private boolean flashing;
  /**
   * Stage number 1 to 5, which is also the opponent type spawned for that stage; 999 selects the
   * falling-objects stage, which has its own timer.
   */
  private int stageIndex;
  private Enemy[] enemies;
  private Random random;
  /**
   * The enemy slot whose health, meter and icon the HUD shows; updateEnemies sets it to the slot
   * it last hit.
   */
  private int targetIndex;

  private Font smallFont;
  private int[] stageTableA;
  private int[] stageTableB;
  private int[] stageTableC;
  private int[] stageTableD;
  private int[] stageTableE;
  private int[] stageTableF;

  private int spawnFlag;
  private boolean pauseMenuShown;
  private int failTimer;
  private int clearTimer;
  private int clearedTimer;
  private boolean energyPressed;
  private boolean rushPressed;
  /**
   * Decides draw order in paint when the player and the enemy share a row: true draws the player
   * first, so the enemy is painted over it.
   */
  private boolean playerBehind = true;
  private boolean hintVisible = true;
  private boolean overlayEnabled = false;
  private boolean specialHeld;
  private int enemyRange;
  private int advanceCount;
  private static int initCounter = 0;
  private boolean groundContact;
  private boolean effectActive;
  private int effectFrames;
  private int effectX;
  private int effectY;
  private boolean specialActive = false;
  private boolean waveActive;
  private int waveX;
  private int waveY;
  private boolean facingChanged = false;
  private boolean waveLeft;
  private boolean enemyHit = false;
  private int hitIndex;
  private boolean lockedAttack = false;
  private boolean enemyOnGround;
  private int enemyReach;
  private int scrollX;
  private Image frontHud;
  private Image backHud;
  private int introTimer;
  private int bgOffsetX;
  private int bgOffsetY;
  public static int[] bgVelocity = new int[2];
  private boolean bgShown = false;
  private int bgLastFrame;
  private boolean deathFacing;
  private int enemyX;
  /**
   * Tick counts loaded into player.timer: attack 9, jump arcs 19, energy blast 30 and rush 20.
   * jumpSpeed is the upward starting speed of every arc.
   */
  private int attackFrames = 9;
  private int airFrames = 19;
  private int jumpSpeed = 10;
  private int bombFrames = 30;
  private int rushFrames = 20;
  private boolean introDone = false;
  private int playerBarOffsetX = -13;
  private int playerBarY = 4;
  private int enemyBarOffsetX = -12;
  private int enemyBarY = 4;
  private int portraitOffsetX = 0;
  private int portraitOffsetY = 0;
  private int enemyIconX = 30;
  private int enemyIconY = 0;
  private boolean frameHold = false;
  private int frameDelay;
  private int enemyShotX;
  private int enemyShotY;
  private int bossTicks;
  private Image iconImage;
  private int pendingBonus;
  private Image scoreDigits;
  private Image scoreDigitsAlt;
  private Image planeImage;
  /**
   * Player state number for the roll pose, which uses frame 8; enemy shots skip a player in this
   * state.
   */
  private int rollState = 14;
  private final int frameLimit = 15;
  private boolean resetEnemyHp = false;
  private int loadStep = 0;
  private int deathX;

  private InputStream musicStream;
  private Player musicPlayer;
  private boolean musicPlaying = true;
  public static int musicOn = 1;

  private int titleFrames = 0;
  private Image titleImage;
  public static int menuIndex;

  private int backgroundColor;
  private int textColor;
  private int hudPadding;
  public static int cursorY;
  private String[] menuItems;
  public static boolean menuFromFight;
  private Image upArrowImage;
  private int cursorX;
  private Image menuCursorImage;
  private Image wordImage;
  private Image playerPortrait;
  private Image enemyPortrait;
  private boolean menuActive = true;
  private Font aboutFont;
  private int helpY = 15;
  private int lastEnemyState;
  /**
   * Stage-999 timer, drawn by drawTimer and lowered once every 10 updates after the countdown;
   * starting from 88 it reaches 0 after 880 updates.
   */
  private int timeLeft = 88;
  private int shockX;
  private int shockY;
  private int selectedCharacter = 1;
  /**
   * Round time drawn by drawRoundClock. It is set to 60 at each round start, lowered once every 41
   * updates, and a value of -1 ends the round.
   */
  private int roundClock;
  private int lastEnemyHp;
  /**
   * Cycles 0..40 in updateGame; the round clock steps each time it equals 40.
   */
  private int animTick;
  private int introEnemyType;
  private int introEnemyHeight;
  private boolean selectingCharacter = true;
  private int titleFrame = 3;
  /**
   * enemyKnockouts counts the times the player knocked the opponent out, and playerKnockouts the
   * times the player went down; both return to 0 when a stage is won.
   */
  private int enemyKnockouts = 0;
  private int playerKnockouts = 0;
  private Image hudIcon;
  /**
   * Round number, starting at 1 and raised by each knockout on either side.
   */
  private int round;
  private int spritesPerCharacter = 10;
  private int spritesPerEnemy = 10;
  private int bonusCounter = 0;
  private int helpPage = 1;

  private void stopMusic() {
    if (musicPlayer != null)
      try {
        musicPlayer.stop();
      } catch (MediaException ex1) {
      }
    // musicPlaying records the last request even when there is no player, so paint calls stopMusic
    // or startMusic only when musicOn changes, not on every frame.
    musicPlaying = false;
  }

  private void startMusic() {
    if (musicPlayer != null)
      try {
        // setLoopCount(-1) repeats the MIDI without end; it is set again on every start.
        musicPlayer.setLoopCount(-1);
        musicPlayer.start();
      } catch (Exception ex1) {
      }
    musicPlaying = true;
  }

  protected void paint(Graphics gfx) {
    // Comparing musicOn with musicPlaying on each frame lets a sound toggle in the menu take
    // effect on the next paint.
    if (musicOn == 0 && musicPlaying) {
      stopMusic();
    }
    if (musicOn == 1 && !musicPlaying) {
      startMusic();
    }
    gfx.setFont(smallFont);
    // Fight screen. The background is drawn first, then the characters in ground-line order, the
    // falling objects on stage 999, the effects, and the HUD on top.
    if (screenState == 1) {
      drawStageBackground(gfx);
      // Draw player and enemies ordered by their ground line.
      for (int gy = 80; gy < screenHeight; gy++) {
        // Enemy.groundY is one static row shared by all enemies. For each y from 80 to
        // screenHeight - 1, the side that playerBehind puts first is drawn first; a character
        // whose y lies outside that range is not drawn.
        if (playerBehind == false) {
          for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].type != 0 && Enemy.groundY == gy) {
              drawEnemy(i, gfx);
            }
          }
          if (player.y == gy) {
            drawPlayer(gfx);
          }
        } else {
          if (player.y == gy) {
            drawPlayer(gfx);
          }
          for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].type != 0 && Enemy.groundY == gy) {
              drawEnemy(i, gfx);
            }
          }
        }
      }
      if (stageIndex == 999) {
        drawProjectiles(gfx);
      }

      if (effectActive) {
        drawEffect(gfx, effectX, effectY);
      }
      // The wave is moved and drawn here. Once it ends, its coordinates go back to 0, so the wave
      // test in updateEnemies, which needs waveY near a ground row of 150 or more, cannot match a
      // stale position.
      if (waveActive) {
        drawShot(gfx);
      } else {
        waveX = 0;
        waveY = 0;
      }

      drawHud(gfx);
      // The banner also sets paused, which makes run skip both updateGame and repaint. The right
      // soft key clears paused and queues pausePressed, and the next update toggles the banner
      // off.
      if (pauseMenuShown) {
        gfx.fillRect(0, screenHeight / 2 - 10, screenWidth, 20);
        gfx.setColor(255, 255, 255);
        gfx.drawString("\u6682\u505c\u6e38\u620f\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de", screenWidth / 2,
            screenHeight / 2 - 8, Graphics.TOP | Graphics.HCENTER);
        paused = true;
      }
    } else if (screenState == 15) {
      Enemy enemy = enemies[0];
      // This runs only until the countdown ends. If the opponent's stage equals the character the
      // player chose, the next type and background are loaded instead, so the player never faces
      // their own character. drawEnemy holds the same block; once stageIndex has moved past
      // selectedCharacter, running it again changes nothing.
      if (introDone == false) {
        introEnemyType = enemy.type;
        enemy.facing = 0;
        enemy.state = 0;
        enemy.x = 120;
        enemy.energy = 0;
        if (selectedCharacter == 1 && stageIndex == 1) {
          stageIndex = 2;
          enemy.type = 2;
          enemy.height = 49;
          enemy.width = 37;
          releaseBackground();
          loadBackground2();
        }
        if (selectedCharacter == 2 && stageIndex == 2) {
          stageIndex = 3;
          enemy.type = 3;
          enemy.height = 65;
          enemy.width = 47;
          releaseBackgroundImage();
          loadBackground3();
        }
        if (selectedCharacter == 3 && stageIndex == 3) {
          stageIndex = 4;
          enemy.type = 4;
          enemy.height = 47;
          enemy.width = 26;
          releaseStageImage();
          loadBackground4();
        }
        if (selectedCharacter == 4 && stageIndex == 4) {
          stageIndex = 5;
          enemy.type = 5;
          enemy.height = 58;
          enemy.width = 62;

          releaseLevelImage();
          loadBackground5();
        }
        introEnemyHeight = enemy.height;
      }
      // Holding roundClock at 60 on every countdown frame means the clock only starts falling
      // after the countdown sets introDone.
      roundClock = 60;
      drawStageBackground(gfx);
      for (int i = 0; i < enemies.length; i++) {
        if (enemies[i].type != 0) {

          // Sprites are stored in blocks of ten per character, at index (type - 1) * 10 + frame;
          // type 3 standing is index 20. The player's frames come from the same blocks, picked by
          // selectedCharacter.
          drawImageRegion(gfx, enemySprites[(enemies[i].type - 1) * spritesPerEnemy], 120,
              (Enemy.groundY - enemies[i].height), Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
        }
      }
      drawPlayer(gfx);
      drawHud(gfx);
      // Countdown before the round starts.
      if (introTimer < 40) {
        // introTimer 0..39 gives 10 ticks each to the 3, 2 and 1 labels and the start label.
        // clearKeys runs every tick, so presses made during the countdown are dropped; at 40 the
        // fight (state 1) begins.
        introTimer++;
        clearKeys();
        if (introTimer < 10) {
          gfx.setColor(0xff0000);
          gfx.drawString("3", screenWidth / 2, 50, Graphics.TOP | Graphics.HCENTER);
        } else if (introTimer < 20) {
          gfx.setColor(0xff0000);
          gfx.drawString("2", screenWidth / 2, 50, Graphics.TOP | Graphics.HCENTER);
        } else if (introTimer < 30) {
          gfx.setColor(0xff0000);
          gfx.drawString("1", screenWidth / 2, 50, Graphics.TOP | Graphics.HCENTER);
        } else if (introTimer < 40) {
          gfx.setColor(0xff0000);
          gfx.drawString("\u5f00\u59cb", screenWidth / 2, 50, Graphics.TOP | Graphics.HCENTER);
        }
      } else {
        introDone = true;
        screenState = 1;
      }
    } else if (screenState == 14) {
      // On screen 14, introTimer counts every paint; resetGame sets it to 0, and so does the
      // stage-won screen on each of its ticks.
      introTimer++;
      if (selectingCharacter) {

        gfx.drawImage(itemSprites[5], 0, 0, Graphics.TOP | Graphics.LEFT);
        // The chosen character cycles frames 1..8 of its block, five paints each. Character 2 at
        // introTimer 23 shows index 10 + (23 % 40) / 5 + 1 = 15.
        gfx.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter
            + (introTimer % 40) / 5 + 1], screenWidth / 2, 130, Graphics.BOTTOM
            | Graphics.HCENTER);
        // Marker for the highlighted character, at a position fixed per character; values outside
        // 1..4 draw no marker.
        switch (selectedCharacter) {
          case 1:
            gfx.drawImage(itemSprites[selectedCharacter], 18, 75, Graphics.TOP
                | Graphics.LEFT);
            break;
          case 2:
            gfx.drawImage(itemSprites[selectedCharacter], 39, 135, Graphics.TOP
                | Graphics.LEFT);
            break;
          case 3:
            gfx.drawImage(itemSprites[selectedCharacter], 130, 75, Graphics.TOP
                | Graphics.LEFT);
            break;
          case 4:
            gfx.drawImage(itemSprites[selectedCharacter], 108, 135, Graphics.TOP
                | Graphics.LEFT);
            break;
          default:
            break;
        }
      } else {
        // After a stage win, selectingCharacter is false and this map view shows for 150 paints
        // with keys cleared. introEnemyType, captured at the previous countdown, plus one picks
        // the marker image; its position depends on selectedCharacter and stageIndex.
        if (introTimer < 150) {
          clearKeys();
          gfx.drawImage(itemSprites[5], 0, 0, Graphics.TOP | Graphics.LEFT);

          switch (selectedCharacter) {
            case 1:
              switch (stageIndex) {
                case 3:
                  gfx.drawImage(itemSprites[introEnemyType + 1], 130, 75, Graphics.TOP
                      | Graphics.LEFT);
                  break;
                case 4:
                  gfx.drawImage(itemSprites[introEnemyType + 1], 108, 135, Graphics.TOP
                      | Graphics.LEFT);
                  break;
                case 5:
                  gfx.drawImage(itemSprites[introEnemyType + 1], 75, 25, Graphics.TOP
                      | Graphics.LEFT);
                  break;
                default:
                  break;
              }
              break;
            case 2:
              switch (stageIndex) {
                case 2:
                  gfx.drawImage(itemSprites[3], 130, 75, Graphics.TOP | Graphics.LEFT);
                  break;
                case 4:
                  gfx.drawImage(itemSprites[introEnemyType + 1], 108, 135, Graphics.TOP
                      | Graphics.LEFT);
                  break;
                case 5:
                  gfx.drawImage(itemSprites[introEnemyType + 1], 75, 25, Graphics.TOP
                      | Graphics.LEFT);
                  break;
                default:
                  break;
              }
              break;
            case 3:
              switch (stageIndex) {
                case 2:
                  gfx.drawImage(itemSprites[introEnemyType + 1], 39, 135, Graphics.TOP
                      | Graphics.LEFT);
                  break;
                case 3:
                  gfx.drawImage(itemSprites[4], 108, 135, Graphics.TOP | Graphics.LEFT);
                  break;
                case 5:
                  gfx.drawImage(itemSprites[introEnemyType + 1], 75, 25, Graphics.TOP
                      | Graphics.LEFT);
                  break;
                default:
                  break;
              }
              break;
            case 4:
              switch (stageIndex) {
                case 2:
                  gfx.drawImage(itemSprites[introEnemyType + 1], 39, 135, Graphics.TOP
                      | Graphics.LEFT);
                  break;
                case 3:
                  gfx.drawImage(itemSprites[introEnemyType + 1], 130, 75, Graphics.TOP
                      | Graphics.LEFT);
                  break;
                case 4:
                  gfx.drawImage(itemSprites[5], 75, 25, Graphics.TOP | Graphics.LEFT);
                  break;
                default:
                  break;
              }
              break;

            default:
              break;
          }
        }
      }
      // After 200 paints a prompt is added. Confirming goes through selectPressed, except during
      // the first 150 map paints, which clear the keys.
      if (introTimer > 200) {
        gfx.setColor(255, 255, 255);
        gfx.drawString("\u8bf7\u6309\u5de6\u8f6f\u952e", 48, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
        gfx.setClip(0, 0, screenWidth, screenHeight);
      }
    } else if (screenState == 3) {
      // Lost banner; updateGame keeps it up for the 100 ticks of failTimer before returning to the
      // menu.
      gfx.setColor(0, 0, 0);
      gfx.fillRect(0, screenHeight / 2 - 10, screenWidth, 20);
      gfx.setColor(255, 255, 255);
      gfx.drawString("\u6e38\u620f\u5931\u8d25", screenWidth / 2, screenHeight / 2 - 8, Graphics.TOP
          | Graphics.HCENTER);
    } else if (screenState == 2) {
      clearKeys();
      gfx.setColor(0, 0, 0);
      gfx.fillRect(0, screenHeight / 2 - 10, screenWidth, 20);
      gfx.setColor(255, 255, 255);
      gfx.drawString("\u606d\u559c\u60a8\u5b8c\u6210\u6e38\u620f", screenWidth / 2, screenHeight / 2 - 8,
          Graphics.TOP | Graphics.HCENTER);
      // Putting the cursor on 166 matches the menuIndex 0 that updateGame sets when it leaves this
      // screen for the menu.
      cursorY = 166;
      cursorX = 90;
    } else if (screenState == 4) {
      // clearedTimer counts down from 200, so the banner appears only in the last 81 ticks; for
      // the first 120 this branch draws nothing.
      if (clearedTimer <= 80) {
        gfx.setColor(0, 0, 0);
        gfx.fillRect(0, screenHeight / 2 - 10, screenWidth, 20);
        gfx.setColor(255, 255, 255);
        gfx.drawString("\u8fc7\u5173", screenWidth / 2, screenHeight / 2 - 8, Graphics.TOP
            | Graphics.HCENTER);
      }
    } else if (screenState == 10) {
      // Loading bar. Its inside is 98 px wide and fills 20 px per finished step, so loadStep 3
      // shows 60 px; the bar sits 75 px below the vertical centre.
      if (loadStep < 5) {
        clearScreen(gfx);

        gfx.setColor(255, 255, 255);
        gfx.drawRect((getWidth() - 100) / 2,
            (getHeight() - 50) / 2 + 50 + 50, 100, 8);

        gfx.setColor(0, 0, 255);
        gfx.fillRect((getWidth() - 100) / 2 + 1, (getHeight() - 50) / 2 + 50 + 50 + 1,
            20 * loadStep, 6);
        gfx.drawString("\u8bfb\u53d6\u4e2d......", getWidth() / 2, screenHeight - 55, Graphics.TOP
            | Graphics.HCENTER);
      }
    } else if (screenState == 11) {
      // titleFrames counts title paints. The background, the title, the blinking arrows and the
      // menu cursor image are drawn in that order.
      titleFrames++;

      gfx.setClip(0, 0, getWidth(), getHeight());
      gfx.setFont(smallFont);
      drawBackground(gfx);
      drawTitle(gfx);
      if (menuActive) {
        drawMenuArrows(gfx);
        drawMenuCursor(gfx);
      }

    } else if (screenState == 12) {
      // Static text page; the left soft key, handled in keyPressed for state 12, returns to the
      // menu.
      gfx.setFont(aboutFont);
      gfx.setColor(0, 0, 0);
      gfx.fillRect(0, 0, screenWidth, screenHeight);
      gfx.setColor(255, 255, 255);
      gfx.drawString("\u5173\u4e8e", 8, 4, Graphics.LEFT | Graphics.TOP);
      gfx.drawString("\u793a\u4f8b\u5de5\u4f5c\u5ba4", 8, 46, Graphics.TOP | Graphics.LEFT);
      gfx.drawString("\u5ba2\u670d\u7535\u8bdd\u53ca\u90ae\u7bb1\uff1a", 8, 68, Graphics.TOP
          | Graphics.LEFT);
      gfx.drawString("4000000000", 8, 90, Graphics.TOP
          | Graphics.LEFT);
      gfx.drawString("service@studio", 8, 112,
          Graphics.TOP | Graphics.LEFT);
      gfx.drawString(".example", 8, 134,
          Graphics.TOP | Graphics.LEFT);
      gfx.drawString("\u8fd4\u56de", 2, screenHeight - 35 + 10 + 4, Graphics.TOP | Graphics.LEFT);
    } else if (screenState == 13) {
      gfx.setFont(aboutFont);
      gfx.setColor(0, 0, 0);
      gfx.fillRect(0, 0, screenWidth, screenHeight);
      gfx.setColor(255, 255, 255);
      // Two help pages, switched by the right soft key. Every line is placed relative to helpY
      // (15), with a few extra pixels per line, and both pages draw the same page-turn and back
      // labels.
      if (helpPage == 2) {
        gfx.setClip(0, 0, screenWidth, 220);
        gfx.drawString("\u4e0a\u952e\u62162\uff1a\u5411\u4e0a\u79fb\u52a8", 4, helpY + 16 - 21, Graphics.TOP
            | Graphics.LEFT);

        gfx.drawString("\u5de6\u952e\u62164\uff1a\u5411\u5de6\u79fb\u52a8", 4, helpY + 32 + 3 - 21, Graphics.TOP
            | Graphics.LEFT);
        gfx.drawString("\u53f3\u952e\u62166\uff1a\u5411\u53f3\u79fb\u52a8", 4, helpY + 49 + 6 - 21,
            Graphics.TOP | Graphics.LEFT);
        gfx.drawString("\u4e0b\u952e\u62168\uff1a\u5411\u4e0b\u79fb\u52a8", 4, helpY + 66 + 9 - 21,
            Graphics.TOP | Graphics.LEFT);
        gfx.drawString("\u786e\u5b9a\u952e\u62165\uff1a\u653b\u51fb", 4, helpY + 83 + 12 - 21,
            Graphics.TOP | Graphics.LEFT);
        gfx.drawString("1/3/0\u952e\u52a05\u952e\uff1a", 4, helpY + 100 + 15 - 21 - 2,
            Graphics.TOP | Graphics.LEFT);
        gfx.drawString("\u5de6\u8df3\u51fb/\u53f3\u8df3\u51fb/\u8df3\u51fb", 4, helpY + 117 + 18 - 21 - 3,
            Graphics.TOP | Graphics.LEFT);

        gfx.drawString("*\u952e\uff1a\u524d\u51b2\u653b\u51fb", 4, helpY + 134 + 21 - 21 - 4,
            Graphics.TOP | Graphics.LEFT);
        gfx.drawString("#\u952e:\u6c14\u529f(\u9700\u8981\u6709\u6c14)", 4, helpY + 151 + 24 - 21 - 5,
            Graphics.TOP | Graphics.LEFT);
        gfx.drawString("", 4, helpY + 128 + 48, Graphics.TOP
            | Graphics.LEFT);
        gfx.drawString("\u7ffb\u9875", screenWidth - 25 - 5, helpY + 167 + 24 - 22,
            Graphics.TOP | Graphics.LEFT);
        gfx.drawString("\u8fd4\u56de", 2, screenHeight - 35 + 10 + 4, Graphics.TOP | Graphics.LEFT);
      } else if (helpPage == 1) {
        gfx.drawString("\u5e2e\u52a9", screenWidth / 2, helpY - 14, Graphics.TOP | Graphics.HCENTER);
        gfx.setClip(0, 0, screenWidth, 220);
        gfx.drawString("", 0, helpY + 16, Graphics.TOP | Graphics.LEFT);
        gfx.drawString("\u672c\u6e38\u620f\u662f\u4e00\u6b3e\u52a8\u4f5c\u7c7b", 88, helpY + 32, Graphics.TOP
            | Graphics.HCENTER);
        gfx.drawString("\u578b\u6e38\u620f\uff0c\u4f5c\u4e3a\u683c\u6597\u4e13", 88, helpY + 48 + 3, Graphics.TOP
            | Graphics.HCENTER);
        gfx.drawString("\u5bb6\u7684\u4f60\uff0c\u8981\u51fb\u5012\u4e16\u754c", 88, helpY + 64 + 6, Graphics.TOP
            | Graphics.HCENTER);
        gfx.drawString("\u5404\u5730\u7684\u6b66\u6797\u9ad8\u624b\u3002", 88, helpY + 80 + 9, Graphics.TOP
            | Graphics.HCENTER);
        gfx.drawString("\u6e38\u620f\u4e2d\u5de6\u8f6f\u952e\uff1a\u547c\u51fa\u83dc\u5355", 88, helpY + 96
            + 12, Graphics.TOP | Graphics.HCENTER);

        gfx.drawString("\u6e38\u620f\u4e2d\u53f3\u8f6f\u952e\uff1a\u6682\u505c", 88, helpY + 112 + 15,
            Graphics.TOP | Graphics.HCENTER);

        gfx.drawString("\u7ffb\u9875", screenWidth - 25 - 5, helpY + 167 + 24 - 22,
            Graphics.TOP | Graphics.LEFT);
        gfx.drawString("\u8fd4\u56de", 2, screenHeight - 35 + 10 + 4, Graphics.TOP | Graphics.LEFT);
      }

    }

    if (bgOffsetY > 0) {
      gfx.drawImage(itemSprites[10], bgOffsetX += bgVelocity[0], bgOffsetY
          += bgVelocity[1], Graphics.LEFT | Graphics.TOP);
      bgShown = true;
      bgLastFrame = frameCounter;
    }
    // This runs after every screen branch, so the player's x is capped at 132 on all screens, not
    // only during a fight.
    if (player.x >= 132) {
      player.x = 132;
    }

  }

  private void drawBackground(Graphics g) {
    g.setColor(backgroundColor);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }

  private void drawTitle(Graphics g) {
    // frameCounter % 9 / 2 equals 1 when the remainder is 2 or 3, so titleFrame steps on two of
    // every nine updates and wraps from 8 back to 3.
    if (frameCounter % 9 / 2 == 1) {
      titleFrame++;
    }
    if (titleFrame == 8) {
      titleFrame = 3;
    }
    g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
  }

  private void drawMenuArrows(Graphics g) {
    // Shown when frameCounter % 9 is 3, 4 or 5. The two 8 by 13 clips show different halves of one
    // image: drawn at 46, the first clip shows columns 0..7; drawn at 110 under a clip that starts
    // at 118, the second shows columns 8..15.
    if (frameCounter % 9 / 3 == 1) {
      g.setClip(46, 190, 8, 13);
      g.drawImage(upArrowImage, 46, 190, Graphics.LEFT | Graphics.TOP);
      g.setClip(118, 190, 8, 13);
      g.drawImage(upArrowImage, 110, 190, Graphics.LEFT | Graphics.TOP);
      g.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  private void drawMenuCursor(Graphics g) {
    // The clip is a fixed 13 px band at y 190 while the image moves with cursorY, so each menu
    // step reveals the next 13 px band of the image. cursorY 166 puts the image top at 190 (rows
    // 0..12 visible); 153 puts it at 177 (rows 13..25 visible).
    g.setClip(0, 190, screenWidth, 13);
    g.drawImage(menuCursorImage, cursorX - 26 - 4, cursorY + 24,
        Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Does nothing unless the menu was opened from a fight (menuFromFight).
   */
  private void showMainMenu() {
    if (menuFromFight) {
      KingoffMidlet.display.setCurrent(GameScreen.getInstance(true));
    }
  }

  private void selectMenuItem() {
    // Entry order: 0 new game through resetGame, 1 help page 1, 2 about page, 3 and 4 the sound
    // toggle, 5 exit through the MIDlet, 6 back to the fight, which only the menu opened from a
    // fight reaches.
    switch (menuIndex) {
      case 0:
        resetGame();
        break;
      case 1:
        helpPage = 1;
        screenState = 13;
        break;
      case 2:
        screenState = 12;
        break;
      case 3:
        // Entry 3 turns music off and moves the cursor onto entry 4 (cursorY 114), so the other
        // sound entry is now selected. From a fight the index becomes (3 + 1 + 7) % 7 = 4,
        // otherwise (4 + 6) % 6 = 4. saveProgress then writes the store.
        cursorY = 114;
        if (menuFromFight) {
          menuIndex++;
          menuIndex = (menuIndex + menuItems.length) % menuItems.length;
        } else {
          menuIndex++;
          menuIndex = (menuIndex + menuItems.length - 1)
              % (menuItems.length - 1);
        }
        musicOn = 0;
        saveProgress();
        break;
      case 4:
        // Mirror of entry 3: music goes on and the cursor returns to entry 3 at cursorY 127.
        cursorY = 127;
        if (menuFromFight) {
          menuIndex--;
          menuIndex = (menuIndex + menuItems.length) % menuItems.length;
        } else {
          menuIndex--;
          menuIndex = (menuIndex + menuItems.length - 1)
              % (menuItems.length - 1);
        }
        musicOn = 1;
        saveProgress();
        break;
      case 5:
        KingoffMidlet.app.notifyDestroyed();
        break;
      case 6:
        screenState = 1;
        break;
      default:
        break;
    }
  }

  private void drawEffect(Graphics g, int x, int y) {
    // effectFrames starts at 6 and is lowered before drawing, so the effect lasts seven paints. At
    // 5 and 4 one layer shows, at 3 and 2 two, at 1 and 0 three, and at -1 goSprite is added. At
    // -1 it also adds 200 to pendingBonus and ends the effect.
    effectFrames--;
    if (effectFrames < 6) {
      g.drawImage(itemSprites[2], x, y, Graphics.TOP | Graphics.LEFT);
    }
    if (effectFrames < 4) {
      g.drawImage(itemSprites[3], x, y, Graphics.TOP | Graphics.LEFT);
    }
    if (effectFrames < 2) {
      g.drawImage(itemSprites[4], x, y, Graphics.TOP | Graphics.LEFT);
    }
    if (effectFrames < 0) {
      g.drawImage(goSprite, x, y, Graphics.TOP | Graphics.LEFT);
    }
    if (effectFrames == -1) {
      pendingBonus += 200;
      effectFrames = 0;
      effectActive = false;
    }

  }

  private void drawShot(Graphics g) {
    if (player.facing == 1 && facingChanged) {
      waveLeft = false;
      facingChanged = false;
    }
    if (player.facing != 1 && facingChanged) {
      waveLeft = true;
      facingChanged = false;
    }
    // The wave moves 4 px per paint in the direction waveLeft gives, drawn mirrored when it goes
    // left. It ends past x -50 or x 230: started at 100 going right, it lasts 33 paints and ends
    // at 232.
    if (waveLeft) {
      waveX -= 4;
      drawImageRegion(g, itemSprites[1], waveX, waveY,
          Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
    } else {
      waveX += 4;
      g.drawImage(itemSprites[1], waveX, waveY, Graphics.TOP | Graphics.LEFT);
    }
    if (waveX < -50 || waveX > 230) {
      waveActive = false;
      waveX = 0;
      waveY = 0;
    }
  }

  private void drawProjectiles(Graphics g) {
    for (int i = 0; i < projectiles.length; i++) {
      // A pickup happens only on the attack tick where player.timer is 5, with the object within
      // 40 px horizontally and 10 px vertically of the top of the player (y - height). It changes
      // the object's type, starts the effect at that spot and ends the attack; break then skips
      // moving and drawing the remaining objects for this paint.
      if (player.state == 1 && player.timer == 5) {
        if (Math.abs(player.x - projectiles[i].x) < 40
            && Math.abs(player.y - player.height - projectiles[i].y) < 10) {
          if (projectiles[i].type == 0) {
            projectiles[i].type = 13;
            effectActive = true;
            effectFrames = 6;
            effectX = projectiles[i].x;
            effectY = projectiles[i].y;
            player.state = 0;
            break;
          }
        }
      }
      // Objects fall one pixel per paint; a y of 500 holds an object still.
      if (projectiles[i].y != 500) {
        projectiles[i].y++;
      }
      // Object 7 starts lowest, at -240, so when it passes 230, after 471 paints, objects 0..7
      // return to their starting places. Objects 8 and 9 are not reset here.
      if (projectiles[7].y > 230) {
        projectiles[0].type = 0;
        projectiles[0].x = 150;
        projectiles[0].y = -50;

        projectiles[1].type = 0;
        projectiles[1].x = 100;
        projectiles[1].y = -50;

        projectiles[2].type = 0;
        projectiles[2].x = 20;
        projectiles[2].y = -20;

        projectiles[3].type = 0;
        projectiles[3].x = 40;
        projectiles[3].y = -130;

        projectiles[4].type = 0;
        projectiles[4].x = 60;
        projectiles[4].y = -40;

        projectiles[5].type = 0;
        projectiles[5].x = 80;
        projectiles[5].y = -180;

        projectiles[6].type = 0;
        projectiles[6].x = 150;
        projectiles[6].y = -210;

        projectiles[7].type = 0;
        projectiles[7].x = 0;
        projectiles[7].y = -240;
      }
      g.drawImage(itemSprites[projectiles[i].type], projectiles[i].x, projectiles[i].y,
          Graphics.TOP | Graphics.LEFT);
    }
    drawTimer(g);
    // introDone keeps the stage timer still during the countdown; it steps when frameCounter % 10
    // is 1.
    if (frameCounter % 10 == 1 && timeLeft > 0 && introDone == true) {
      timeLeft--;
    }
  }

  private void drawStageBackground(Graphics g) {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    // The stage image starts at y 41, under the HUD strip that drawHud adds later.
    g.drawImage(stageBackground, 0, 41, Graphics.TOP | Graphics.LEFT);
  }

  private void drawPlayer(Graphics g) {
    // Before the countdown ends, the player is put back at x 20 facing right, with the size of the
    // chosen character (selectedCharacter 1 to 4).
    if (introDone == false) {
      player.facing = 1;
      player.x = 20;
      switch (selectedCharacter) {
        case 1:
          player.height = 49;
          player.width = 52;
          break;
        case 2:
          player.height = 49;
          player.width = 37;
          break;
        case 3:
          player.height = 65;
          player.width = 47;
          break;
        case 4:
          player.height = 47;
          player.width = 26;
          break;
        default:
          break;
      }

    }
    // Frames come from the selected character's block at index (selectedCharacter - 1) * 10 +
    // frame, so character 3 standing is enemySprites[20]. Facing 1 draws the frame as it is; any
    // other facing draws it mirrored through drawImageRegion.
    if (player.state == 0) {
      // Standing never leaves the player above row 140: a y below 140 is set to 140.
      if (player.y < 140) {
        player.y = 140;
      }

      if (player.facing == 1) {
        g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 0], player.x,
            player.y - player.height, Graphics.TOP | Graphics.LEFT);
      } else {
        drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 0],
            player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
      }
    } else if (player.state == 2) {
      // Walking alternates frames 4 and 5 by timer bands: timers 0..3 and 7..9 show frame 4, and
      // 4..6 and 10..14 show frame 5; a timer above 14 draws nothing.
      if (specialActive == false) {
        if (player.facing != 1) {
          if (player.timer <= 3) {
            drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 4],
                player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
          } else if (player.timer > 3 && player.timer <= 6) {
            drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 5],
                player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
          } else if (player.timer > 6 && player.timer <= 9) {
            drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 4],
                player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
          } else if (player.timer > 9 && player.timer <= 14) {
            drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 5],
                player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
          }
        } else {
          if (player.timer <= 3) {
            g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 4], player.x,
                player.y - player.height, Graphics.TOP | Graphics.LEFT);
          } else if (player.timer > 3 && player.timer <= 6) {
            g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 5], player.x,
                player.y - player.height, Graphics.TOP | Graphics.LEFT);
          } else if (player.timer > 6 && player.timer <= 9) {
            g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 4], player.x,
                player.y - player.height, Graphics.TOP | Graphics.LEFT);
          } else if (player.timer > 9 && player.timer <= 14) {
            g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 5], player.x,
                player.y - player.height, Graphics.TOP | Graphics.LEFT);
          }
        }
      } else {
        if (player.facing != 1) {
          drawImageRegion(g, itemSprites[1], player.x - 15, player.y - player.height + 5,
              Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
        } else {
          g.drawImage(itemSprites[1], player.x - 15, player.y - player.height + 5,
              Graphics.TOP | Graphics.LEFT);
        }
        if (player.facing != 1) {
          if (player.timer <= 2) {
            drawImageRegion(g, playerSprites[26], player.x, player.y - player.height,
                Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
          } else if (player.timer > 2 && player.timer <= 4) {
            drawImageRegion(g, playerSprites[27], player.x - 5, player.y
                - player.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
          } else if (player.timer > 4 && player.timer <= 6) {
            drawImageRegion(g, playerSprites[28], player.x - 5, player.y
                - player.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
          } else if (player.timer > 6 && player.timer <= 8) {
            drawImageRegion(g, playerSprites[29], player.x - 5, player.y
                - player.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
          } else if (player.timer > 8 && player.timer <= 10) {
            drawImageRegion(g, playerSprites[30], player.x - 5, player.y
                - player.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
          } else if (player.timer > 10 && player.timer <= 12) {
            drawImageRegion(g, playerSprites[31], player.x - 5, player.y
                - player.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
          }
        } else {
          if (player.timer <= 2) {
            g.drawImage(playerSprites[26], player.x, player.y - player.height,
                Graphics.TOP | Graphics.LEFT);
          } else if (player.timer > 2 && player.timer <= 4) {
            g.drawImage(playerSprites[27], player.x, player.y - player.height,
                Graphics.TOP | Graphics.LEFT);
          } else if (player.timer > 4 && player.timer <= 6) {
            g.drawImage(playerSprites[28], player.x, player.y - player.height,
                Graphics.TOP | Graphics.LEFT);
          } else if (player.timer > 6 && player.timer <= 8) {
            g.drawImage(playerSprites[29], player.x, player.y - player.height,
                Graphics.TOP | Graphics.LEFT);
          } else if (player.timer > 8 && player.timer <= 10) {
            g.drawImage(playerSprites[30], player.x, player.y - player.height,
                Graphics.TOP | Graphics.LEFT);
          } else if (player.timer > 10 && player.timer <= 12) {
            g.drawImage(playerSprites[31], player.x, player.y - player.height,
                Graphics.TOP | Graphics.LEFT);
          }
        }
      }
    } else if (player.state == 1) {
      // When specialActive is set, the first attack paint launches the wave from the player's x,
      // 15 px below the top of the sprite.
      if (specialActive) {
        specialActive = false;
        waveActive = true;
        waveX = player.x;
        waveY = player.y - player.height + 15;
      }
      if (lockedAttack) {
        lockedAttack = false;
      }
      // The attack timer starts at 9 and counts down, so frame 4 shows for timers 9..7 and frame 6
      // for 6..0. Facing other than 1 draws mirrored and 5 px further left.
      if (lockedAttack == false) {
        if (player.facing != 1) {
          if (player.timer <= 3) {
            drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 6],
                player.x - 5, player.y - player.height, Graphics.TOP | Graphics.LEFT,
                Graphics.HCENTER);
          } else if (player.timer > 3 && player.timer <= 6) {
            drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 6],
                player.x - 5, player.y - player.height, Graphics.TOP | Graphics.LEFT,
                Graphics.HCENTER);
          } else if (player.timer > 6 && player.timer <= 9) {
            drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 4],
                player.x - 5, player.y - player.height, Graphics.TOP | Graphics.LEFT,
                Graphics.HCENTER);
          } else if (player.timer > 9 && player.timer <= 12) {
            drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 4],
                player.x - 5, player.y - player.height, Graphics.TOP | Graphics.LEFT,
                Graphics.HCENTER);
          }
        } else {
          if (player.timer <= 3) {
            g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 6], player.x,
                player.y - player.height, Graphics.TOP | Graphics.LEFT);

          } else if (player.timer > 3 && player.timer <= 6) {
            g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 6], player.x,
                player.y - player.height, Graphics.TOP | Graphics.LEFT);
          } else if (player.timer > 6 && player.timer <= 9) {
            g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 4], player.x,
                player.y - player.height, Graphics.TOP | Graphics.LEFT);
          } else if (player.timer > 9 && player.timer <= 12) {
            g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 4], player.x,
                player.y - player.height, Graphics.TOP | Graphics.LEFT);
          }
        }
      } else {
        if (player.timer <= 3) {
          drawImageRegion(g, playerSprites[4], player.x,
              player.y - player.height + 20, Graphics.TOP | Graphics.LEFT,
              Graphics.HCENTER);
          enemyHit = false;
        } else if (player.timer > 3 && player.timer <= 6) {
          drawImageRegion(g, playerSprites[6], player.x - 5,
              player.y - player.height + 30, Graphics.TOP | Graphics.LEFT,
              Graphics.HCENTER);

        } else if (player.timer > 6 && player.timer <= 9) {
          drawImageRegion(g, playerSprites[4], player.x - 5,
              player.y - player.height + 20, Graphics.TOP | Graphics.LEFT,
              Graphics.HCENTER);
        } else if (player.timer > 9 && player.timer <= 12) {
          drawImageRegion(g, playerSprites[6], player.x - 5,
              player.y - player.height + 30, Graphics.TOP | Graphics.LEFT,
              Graphics.HCENTER);
        }

      }
    } else if (player.state == 5) {
      // Heavy attack: frame 7 while the timer is 9..7 (it starts at 9), then frame 9 from 6 down.
      if (player.facing == 1) {
        if (player.timer <= 3) {
          g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 9], player.x,
              player.y - player.height, Graphics.TOP | Graphics.LEFT);
        } else if (player.timer > 3 && player.timer <= 6) {
          g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 9], player.x,
              player.y - player.height, Graphics.TOP | Graphics.LEFT);
        } else if (player.timer > 6 && player.timer <= 9) {
          g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 7], player.x,
              player.y - player.height, Graphics.TOP | Graphics.LEFT);
        } else if (player.timer > 9 && player.timer <= 12) {
          g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 7], player.x,
              player.y - player.height, Graphics.TOP | Graphics.LEFT);
        }
      } else {
        if (player.timer <= 3) {
          drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 9],
              player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT,
              Graphics.HCENTER);
        } else if (player.timer > 3 && player.timer <= 6) {
          drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 9],
              player.x - 5, player.y - player.height, Graphics.TOP | Graphics.LEFT,
              Graphics.HCENTER);
        } else if (player.timer > 6 && player.timer <= 9) {
          drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 7],
              player.x - 5, player.y - player.height, Graphics.TOP | Graphics.LEFT,
              Graphics.HCENTER);
        } else if (player.timer > 9 && player.timer <= 12) {
          drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 7],
              player.x - 5, player.y - player.height, Graphics.TOP | Graphics.LEFT,
              Graphics.HCENTER);
        }
      }
    } else if (player.state == 4) {
      // A hit charges the player's meter: on the paint where the recoil timer reads 1, energy
      // rises by 30, capped at 90, so 60 becomes 90 and 90 stays 90.
      if (player.timer == 1) {
        player.energy = (player.energy + 30) <= 90 ? (player.energy + 30) : 90;
      }
      if (player.facing == 1) {
        g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 1], player.x,
            player.y - player.height, Graphics.TOP | Graphics.LEFT);
      } else {
        drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 1],
            player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT,
            Graphics.HCENTER);
      }
    } else if (player.state == 3) {
      if (player.facing == 1) {
        g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 2], player.x,
            player.y - player.height, Graphics.TOP | Graphics.LEFT);
      } else {
        drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 2],
            player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT,
            Graphics.HCENTER);
      }
    } else if (player.state == 8) {
      if (player.facing == 1) {
        if (player.timer <= 7) {
          g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 9], player.x,
              player.y - player.height, Graphics.TOP | Graphics.LEFT);
        } else {
          g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 9], player.x,
              player.y - player.height, Graphics.TOP | Graphics.LEFT);
        }
      } else {
        if (player.timer <= 7) {
          drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 9],
              player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT,
              Graphics.HCENTER);
        } else {
          drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 9],
              player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT,
              Graphics.HCENTER);
        }

      }
    } else if (player.state == 7) {
      if (player.facing == 1) {
        g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 3], player.x,
            player.y - player.height, Graphics.TOP | Graphics.LEFT);
      } else if (player.facing == 0) {
        drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 3],
            player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
      }
    } else if (player.state == 9) {
      // During the first paints of the blast (timer 30 down to 25), the shot restarts at the
      // player and energy drops by 90, not below 0. After that, frame 8 moves 6 px per paint in
      // the facing direction, and updateEnemies tests it against the enemy's x.
      if (player.timer >= 25) {
        shockX = player.x;
        shockY = player.y - 20;
        player.energy = (player.energy - 90) >= 0 ? (player.energy - 90) : 0;
      }
      if (player.facing == 1) {
        g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 7], player.x,
            player.y - player.height, Graphics.TOP | Graphics.LEFT);
        g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 8],
            shockX += 6, shockY, Graphics.TOP | Graphics.LEFT);
      } else {
        drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 8],
            shockX -= 6, shockY, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
        drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 7],
            player.x - 5, player.y - player.height, Graphics.TOP | Graphics.LEFT,
            Graphics.HCENTER);
      }
    } else if (player.state == 13) {
      // Rush: the timer starts at 20, so frame 7 holds still for timers 20..15. Then frame 9 moves
      // the player 4 px per paint for 14..0, about 60 px in all, subject to the cap of 132 at the
      // end of paint.
      if (player.facing != 1) {
        if (player.timer <= 14) {
          drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 9],
              player.x -= 4, player.y - player.height, Graphics.TOP | Graphics.LEFT,
              Graphics.HCENTER);
        } else if (player.timer > 14 && player.timer <= 20) {
          drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 7],
              player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT,
              Graphics.HCENTER);
        }
      } else {
        if (player.timer <= 14) {
          g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 9],
              player.x += 4, player.y - player.height, Graphics.TOP | Graphics.LEFT);
        } else if (player.timer > 14 && player.timer <= 20) {
          g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 7],
              player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT);
        }

      }
    } else if (player.state == 15) {
      if (player.facing != 1) {
        if (player.timer <= 5) {
          drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 9],
              player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT,
              Graphics.HCENTER);
        } else if (player.timer > 5 && player.timer <= 10) {
          drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 9],
              player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT,
              Graphics.HCENTER);
        }
      } else {
        if (player.timer <= 5) {
          g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 9],
              player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT);
        } else if (player.timer > 5 && player.timer <= 10) {
          g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 9],
              player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT);
        }

      }
    } else if (player.state == 12) {
      if (player.facing != 1) {
        drawImageRegion(g, playerSprites[8], player.x, player.y - player.height + 30,
            Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);

      } else {
        g.drawImage(playerSprites[8], player.x, player.y - player.height + 30,
            Graphics.TOP | Graphics.LEFT);
      }

    } else if (player.state == 10) {
      if (player.facing == 1) {
        g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 2], player.x,
            player.y - player.height, Graphics.TOP | Graphics.LEFT);
      } else {
        drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 2],
            player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
      }
    } else if (player.state == 11) {
      if (player.facing == 1) {
        g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 2], player.x,
            player.y - player.height, Graphics.TOP | Graphics.LEFT);
      } else {
        drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 2],
            player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
      }
    } else if (player.state == rollState) {
      if (player.facing == 1) {
        g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 8], player.x,
            player.y - player.height, Graphics.TOP | Graphics.LEFT);
      } else {
        drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 8],
            player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
      }
    } else if (player.state == 20) {
      // The movement happens in paint: 2 px per paint for timers 0..5 and 16..20, and 1 px for
      // 6..15.
      if (player.facing != 1) {
        if (player.timer <= 5) {
          drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 11],
              player.x -= 2, player.y - player.height, Graphics.TOP | Graphics.LEFT,
              Graphics.HCENTER);
        } else if (player.timer > 5 && player.timer <= 10) {
          drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 10],
              --player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT,
              Graphics.HCENTER);
        } else if (player.timer > 10 && player.timer <= 15) {
          drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 6],
              --player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT,
              Graphics.HCENTER);
        } else if (player.timer > 15 && player.timer <= 20) {
          drawImageRegion(g, enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 11],
              player.x -= 2, player.y - player.height, Graphics.TOP | Graphics.LEFT,
              Graphics.HCENTER);
        }
      } else {
        if (player.timer <= 5) {
          g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 11],
              player.x += 2, player.y - player.height, Graphics.TOP | Graphics.LEFT);
        } else if (player.timer > 5 && player.timer <= 10) {
          g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 10],
              ++player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT);
        } else if (player.timer > 10 && player.timer <= 15) {
          g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 6],
              ++player.x, player.y - player.height, Graphics.TOP | Graphics.LEFT);
        } else if (player.timer > 15 && player.timer <= 20) {
          g.drawImage(enemySprites[(selectedCharacter - 1) * spritesPerCharacter + 11],
              player.x += 2, player.y - player.height, Graphics.TOP | Graphics.LEFT);
        }

      }
    }
  }

  private void drawEnemy(int index, Graphics g) {
    Enemy enemy = enemies[index];
    if (introDone == false) {
      introEnemyType = enemy.type;
      enemy.facing = 0;
      enemy.state = 0;
      enemy.x = 120;
      enemy.energy = 0;
      if (selectedCharacter == 1 && stageIndex == 1) {
        stageIndex = 2;
        enemy.type = 2;
        enemy.height = 49;
        enemy.width = 37;
        releaseBackground();
        loadBackground2();
      }
      if (selectedCharacter == 2 && stageIndex == 2) {
        stageIndex = 3;
        enemy.type = 3;
        enemy.height = 65;
        enemy.width = 47;
        releaseBackgroundImage();
        loadBackground3();
      }
      if (selectedCharacter == 3 && stageIndex == 3) {
        stageIndex = 4;
        enemy.type = 4;
        enemy.height = 47;
        enemy.width = 26;
        releaseStageImage();
        loadBackground4();
      }
      if (selectedCharacter == 4 && stageIndex == 4) {
        stageIndex = 5;
        enemy.type = 5;
        enemy.height = 58;
        enemy.width = 62;
        releaseLevelImage();
        loadBackground5();
      }
      introEnemyHeight = enemy.height;
    }
    // Type 0 marks an empty slot and draws nothing. Frames come from the enemy's own block at
    // (type - 1) * 10 + frame.
    if (enemy.type != 0) {
      // While the player is knocked down (state 7), the enemy is set to stand on every paint.
      if (player.state == 7) {
        enemy.state = 0;
      }
      // Type 5 stands on frame 2; the other types stand on frame 0.
      if (enemy.state == 0) {
        if (enemy.type == 5) {
          if (enemy.facing == 1) {
            g.drawImage(enemySprites[(enemy.type - 1) * spritesPerEnemy + 2], enemy.x,
                Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT);
          } else {
            drawImageRegion(g, enemySprites[(enemy.type - 1) * spritesPerEnemy + 2], enemy.x,
                Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
          }
        } else {
          if (enemy.facing == 1) {
            g.drawImage(enemySprites[(enemy.type - 1) * spritesPerEnemy], enemy.x,
                Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT);
          } else {
            drawImageRegion(g, enemySprites[(enemy.type - 1) * spritesPerEnemy], enemy.x,
                Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
          }
        }
      } else if (enemy.state == 2) {
        if (enemy.type == 5) {
          if (enemy.facing != 1) {
            drawImageRegion(g, enemySprites[(enemy.type - 1) * spritesPerEnemy + 5], enemy.x,
                Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
          } else {
            g.drawImage(enemySprites[(enemy.type - 1) * spritesPerEnemy + 5], enemy.x,
                Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT);
          }
        } else {
          // Walking uses the same timer bands as the player, alternating frames 4 and 5;
          // updateEnemies sets the enemy's walk timer to 14.
          if (enemy.facing != 1) {
            if (enemy.timer <= 3) {
              drawImageRegion(g, enemySprites[(enemy.type - 1) * spritesPerEnemy + 4], enemy.x,
                  Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
            } else if (enemy.timer > 3 && enemy.timer <= 6) {
              drawImageRegion(g, enemySprites[(enemy.type - 1) * spritesPerEnemy + 5], enemy.x,
                  Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
            } else if (enemy.timer > 6 && enemy.timer <= 9) {
              drawImageRegion(g, enemySprites[(enemy.type - 1) * spritesPerEnemy + 4], enemy.x,
                  Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
            } else if (enemy.timer > 9 && enemy.timer <= 14) {
              drawImageRegion(g, enemySprites[(enemy.type - 1) * spritesPerEnemy + 5], enemy.x,
                  Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
            }
          } else {
            if (enemy.timer <= 3) {
              g.drawImage(enemySprites[(enemy.type - 1) * spritesPerEnemy + 4], enemy.x,
                  Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT);
            } else if (enemy.timer > 3 && enemy.timer <= 6) {
              g.drawImage(enemySprites[(enemy.type - 1) * spritesPerEnemy + 5], enemy.x,
                  Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT);
            } else if (enemy.timer > 6 && enemy.timer <= 9) {
              g.drawImage(enemySprites[(enemy.type - 1) * spritesPerEnemy + 4], enemy.x,
                  Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT);
            } else if (enemy.timer > 9 && enemy.timer <= 14) {
              g.drawImage(enemySprites[(enemy.type - 1) * spritesPerEnemy + 5], enemy.x,
                  Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT);
            }
          }
        }
      } else if (enemy.state == 16) {
        // Retreat away from the player.
        if (enemy.timer == 1) {
          // At timer 1 the state drops back to 0, and the random choice at timer 0 in
          // updateEnemies then picks the next action.
          enemy.state = 0;
        }
        // The enemy moves 5 px per paint away from the half of the screen the player is on,
        // alternating frames 4 and 5 with frameCounter parity, and stops at the screen edge.
        if (player.x > screenWidth / 2) {
          enemy.facing = 1;
          if (enemy.x > 0) {
            g.drawImage(enemySprites[(enemy.type - 1) * spritesPerEnemy + frameCounter % 2 + 4],
                enemy.x -= 5, Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT);
          } else {
            g.drawImage(enemySprites[(enemy.type - 1) * spritesPerEnemy], enemy.x,
                Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT);
          }
        } else {
          enemy.facing = 0;
          if (enemy.x + enemy.width + 5 < screenWidth) {
            drawImageRegion(g, enemySprites[(enemy.type - 1) * spritesPerEnemy + frameCounter % 2 + 4],
                enemy.x += 5, Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT,
                Graphics.HCENTER);
          } else {
            drawImageRegion(g, enemySprites[(enemy.type - 1) * spritesPerEnemy], enemy.x,
                Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
          }
        }
      } else if (enemy.state == 4) {
        // On the paint where the recoil timer reads 1, both meters rise by 30 (capped at 90) and
        // 100 points are queued in pendingBonus.
        if (enemy.timer == 1) {
          enemy.energy = (enemy.energy + 30) <= 90 ? (enemy.energy + 30) : 90;
          player.energy = (player.energy + 30) <= 90 ? (player.energy + 30) : 90;
          pendingBonus += 100;
        }
        if (enemy.facing == 1) {
          g.drawImage(enemySprites[(enemy.type - 1) * spritesPerEnemy + 1], enemy.x,
              Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT);
        } else {
          drawImageRegion(g, enemySprites[(enemy.type - 1) * spritesPerEnemy + 1], enemy.x,
              Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
        }
      } else if (enemy.state == 9) {
        // Only types of 1999 or more fire a shot here; any other type turns this state into a
        // melee attack (state 1, timer 9) on this paint.
        if (enemy.type >= 1999) {
          if (enemy.timer == 30) {
            enemyShotX = enemy.x;
            enemyShotY = Enemy.groundY - 20;
            enemy.energy = (enemy.energy - 90) > 0 ? (enemy.energy - 90) : 0;
          }
          if (enemy.facing == 1) {
            if (enemy.type == 30) {
              g.drawImage(enemySprites[(enemy.type - 1) * spritesPerEnemy + 7], enemy.x,
                  Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT);
            } else {
              g.drawImage(enemySprites[(enemy.type - 1) * spritesPerEnemy + 7], enemy.x,
                  Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT);
            }
            g.drawImage(enemySprites[(enemy.type - 1) * spritesPerEnemy + 8], enemyShotX += 6,
                enemyShotY, Graphics.TOP | Graphics.LEFT);
          } else {
            if (enemy.type == 30) {
              drawImageRegion(g, enemySprites[(enemy.type - 1) * spritesPerEnemy + 7], enemy.x,
                  Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
            } else {
              drawImageRegion(g, enemySprites[(enemy.type - 1) * spritesPerEnemy + 7], enemy.x,
                  Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
            }
            drawImageRegion(g, enemySprites[(enemy.type - 1) * spritesPerEnemy + 8],
                enemyShotX -= 6, enemyShotY, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
          }
        } else {
          enemy.timer = 9;
          enemy.state = 1;
        }
      } else if (enemy.state == 1) {
        // updateEnemies starts the attack timer at 9, so frame 7 shows for timers 9..4 and frame 9
        // for 3..0. For types other than 14, frame 9 also steps the enemy 2 px per paint toward
        // its facing side; type 14 is drawn 8 px lower at timers up to 6.
        if (enemy.type == 14) {
          if (enemy.facing == 1) {
            if (enemy.timer <= 3) {
              g.drawImage(enemySprites[(enemy.type - 1) * spritesPerEnemy + 9], enemy.x += 2,
                  Enemy.groundY - enemy.height + 8, Graphics.TOP | Graphics.LEFT);
            } else if (enemy.timer > 3 && enemy.timer <= 6) {
              g.drawImage(enemySprites[(enemy.type - 1) * spritesPerEnemy + 7], enemy.x,
                  Enemy.groundY - enemy.height + 8, Graphics.TOP | Graphics.LEFT);
            } else if (enemy.timer > 6 && enemy.timer <= 9) {
              g.drawImage(enemySprites[(enemy.type - 1) * spritesPerEnemy + 7], enemy.x,
                  Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT);
            }
          } else if (enemy.timer <= 3) {
            drawImageRegion(g, enemySprites[(enemy.type - 1) * spritesPerEnemy + 9], enemy.x,
                Enemy.groundY - enemy.height + 8, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
          } else if (enemy.timer > 3 && enemy.timer <= 6) {
            drawImageRegion(g, enemySprites[(enemy.type - 1) * spritesPerEnemy + 7], enemy.x,
                Enemy.groundY - enemy.height + 8, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
          } else if (enemy.timer > 6 && enemy.timer <= 9) {
            drawImageRegion(g, enemySprites[(enemy.type - 1) * spritesPerEnemy + 7], enemy.x,
                Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
          }
        } else if (enemy.facing == 1) {
          if (enemy.timer <= 3) {
            g.drawImage(enemySprites[(enemy.type - 1) * spritesPerEnemy + 9], enemy.x += 2,
                Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT);
          } else if (enemy.timer > 3 && enemy.timer <= 6) {
            g.drawImage(enemySprites[(enemy.type - 1) * spritesPerEnemy + 7], enemy.x,
                Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT);
          } else if (enemy.timer > 6 && enemy.timer <= 9) {
            g.drawImage(enemySprites[(enemy.type - 1) * spritesPerEnemy + 7], enemy.x,
                Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT);
          }
        } else if (enemy.timer <= 3) {
          drawImageRegion(g, enemySprites[(enemy.type - 1) * spritesPerEnemy + 9], enemy.x -= 2,
              Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
        } else if (enemy.timer > 3 && enemy.timer <= 6) {
          drawImageRegion(g, enemySprites[(enemy.type - 1) * spritesPerEnemy + 7], enemy.x,
              Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
        } else if (enemy.timer > 6 && enemy.timer <= 9) {
          drawImageRegion(g, enemySprites[(enemy.type - 1) * spritesPerEnemy + 7], enemy.x,
              Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
        }
      } else if (enemy.state == 6) {
        // Knockback starts at timer 50. When the timer reads 48, the enemy's meter gains 30 and
        // 200 points are queued; at timer 1 it switches to a 20-tick retreat.
        if (enemy.timer == 1) {
          enemy.timer = 20;
          enemy.state = 16;
        }
        if (enemy.timer == 48) {
          enemy.energy = (enemy.energy + 30) <= 90 ? (enemy.energy + 30) : 90;
          pendingBonus += 200;
        }
        if (enemy.type == 5) {
          if (enemy.facing == 1) {
            g.drawImage(enemySprites[(enemy.type - 1) * spritesPerEnemy + 3], enemy.x,
                Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT);
          } else {
            drawImageRegion(g, enemySprites[(enemy.type - 1) * spritesPerEnemy + 3], enemy.x,
                Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
          }
        } else if (enemy.facing == 1) {
          g.drawImage(enemySprites[(enemy.type - 1) * spritesPerEnemy + 3], enemy.x,
              Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT);
        } else {
          drawImageRegion(g, enemySprites[(enemy.type - 1) * spritesPerEnemy + 3], enemy.x,
              Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
        }
      } else if (enemy.state == 7) {
        // While the enemy is dying, keys are cleared on every paint. deathX and deathFacing record
        // where the enemy fell and which way it faced, and 200 points are queued when the timer
        // reads 2.
        clearKeys();
        deathX = enemy.x;
        if (enemy.timer == 2) {
          pendingBonus += 200;
        }
        if (enemy.facing == 1) {
          deathFacing = false;
          g.drawImage(enemySprites[(enemy.type - 1) * spritesPerEnemy + 3], enemy.x,
              Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT);
        } else if (enemy.facing == 0) {
          deathFacing = true;
          drawImageRegion(g, enemySprites[(enemy.type - 1) * spritesPerEnemy + 3], enemy.x,
              Enemy.groundY - enemy.height, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
        }
      }
    }

  }

  private void drawHud(Graphics g) {
    g.drawImage(frontHud, 0, 0, Graphics.TOP | Graphics.LEFT);

    if (flashing && frameCounter % 6 > 3) {
      lockedAttack = false;
    }
    // Player panel. Below a full meter (90), the portrait is drawn in a 58 by 21 clip. At 90 it
    // blinks: the taller second image in a 58 by 29 clip shows, except when frameCounter % 9 is
    // 3..5.
    if (player.energy != 90) {
      g.setClip(4, 180, 58, 21);
      g.drawImage(playerPortrait, 4, 180, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, screenWidth, screenHeight);
    } else if ((frameCounter % 9) / 3 == 1) {
      g.setClip(4, 180, 58, 21);
      g.drawImage(playerPortrait, 4, 180, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, screenWidth, screenHeight);
    } else {
      g.setClip(1, 172, 58, 29);
      g.drawImage(enemyPortrait, 1, 172, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, screenWidth, screenHeight);
    }
    // The opponent panel reuses the same images: with the clip starting at x 114 and the image
    // drawn at x 56, columns 58..115 of the image fill the panel.
    if (enemies[targetIndex].energy != 90) {
      g.setClip(114, 180, 58, 21);
      if (enemies[targetIndex].type > 0) {
        g.drawImage(playerPortrait, 56, 180, Graphics.TOP | Graphics.LEFT);
      }
      g.setClip(0, 0, screenWidth, screenHeight);
    } else if ((frameCounter % 9) / 3 == 1) {
      g.setClip(114, 172, 58, 29);
      if (enemies[targetIndex].type > 0) {
        g.drawImage(enemyPortrait, 56, 172, Graphics.TOP | Graphics.LEFT);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
    } else {
      g.setClip(114, 180, 58, 21);
      if (enemies[targetIndex].type > 0) {
        g.drawImage(playerPortrait, 56, 180, Graphics.TOP | Graphics.LEFT);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
    }
    g.setColor(0xff0000);
    // Meter bars are 40 px long for 90 energy. The player's bar grows leftward from x 60, so
    // energy 45 gives width 20 at x 41..60; the opponent's bar grows rightward from x 116.
    g.fillRect(21 + (40 - player.energy * 40 / 90), 186, player.energy * 40 / 90, 4);
    if (enemies[targetIndex].type > 0 && enemies[targetIndex].type != 6) {
      g.setColor(0xff0000);
      g.fillRect(116, 186, enemies[targetIndex].energy * 40 / 90, 4);
    }
    g.setColor(255, 255, 255);
    g.drawImage(characterIcons[selectedCharacter], 4 + portraitOffsetX, 2 + portraitOffsetY,
        Graphics.TOP | Graphics.LEFT);
    drawRoundClock(g);
    if (enemies[targetIndex].type > 0) {
      drawImageRegion(g, characterIcons[enemies[targetIndex].type], 89 + enemyIconX + 15,
          4 + enemyIconY, Graphics.TOP | Graphics.LEFT, Graphics.HCENTER);
    }
    g.drawImage(bloodSprite, 14, 20 + playerBarY - 4, Graphics.TOP | Graphics.LEFT);
    g.setColor(0xff001e);
    // Health bars are 60 px long for 100 hp. The player's is right-aligned at x 75 (28 - 13 + 60),
    // so hp 50 gives width 30 starting at x 45; the opponent's starts at x 101 and grows
    // rightward.
    g.fillRect(28 + playerBarOffsetX + (60 - player.hp * 60 / 100), 21 + playerBarY,
        player.hp * 60 / 100, 6);
    if (enemies[targetIndex].type > 0 && enemies[targetIndex].type != 6) {
      g.setColor(0xff001e);
      g.fillRect(113 + enemyBarOffsetX, 21 + enemyBarY, enemies[targetIndex].hp * 60
          / 100, 6);
    } else {
      // Tiered bar for type 0 or 6. The clip covers x 113..172, and the shifted starting points
      // show only the part above each hundred. With hp 150 the blue rect starts at 53 and is 90
      // wide, so 30 px, the 50 above 100, show; with hp 250 the rect starts at -7 and is 150 wide,
      // again showing 30 px.
      if (enemies[targetIndex].hp > 200) {
        g.setClip(113, 20, 60, 5);
        g.setColor(0xff001e);
        g.fillRect(113 - 120, 20, enemies[targetIndex].hp * 60 / 100, 6);
      } else if (enemies[targetIndex].hp > 100) {
        g.setClip(113, 20, 60, 5);
        g.setColor(0x0000ff);
        g.fillRect(113 - 60, 20, enemies[targetIndex].hp * 60 / 100, 4);
      } else {
        g.setColor(0xffff00);
        g.fillRect(113, 20, enemies[targetIndex].hp * 60 / 100, 4);
      }
    }
    // Knockout marks: the opponent's knockouts appear on the left (one mark at 31 for one, at 49
    // for two) and the player's own on the right (120 for one, 102 for two); only counts 1 and 2
    // draw a mark.
    switch (enemyKnockouts) {
      case 1:
        g.drawImage(hudIcon, 31, 9, Graphics.TOP | Graphics.LEFT);
        break;
      case 2:
        g.drawImage(hudIcon, 49, 9, Graphics.TOP | Graphics.LEFT);
        break;
      default:
        break;
    }
    switch (playerKnockouts) {
      case 1:
        g.drawImage(hudIcon, 120, 9, Graphics.TOP | Graphics.LEFT);
        break;
      case 2:
        g.drawImage(hudIcon, 102, 9, Graphics.TOP | Graphics.LEFT);
        break;
      default:
        break;
    }
  }

  /**
   * imgScore.png holds ten equal cells side by side, and cell n is shown for digit n. Each digit
   * is clipped to a one-cell slot, and the strip is shifted left by digit cells. With a 100 px
   * strip (10 px cells), tens digit 4 clips x 42..51 and draws the strip from x 2, so cell 4
   * (40..49) fills the slot. Only the last two digits of roundClock appear.
   */
  private void drawRoundClock(Graphics g) {
    int xOffset = -18;
    int yOffset = 3;
    int clockTens = (roundClock / 10) % 10;
    g.setClip(scoreDigits.getWidth() / 10 * 6 + xOffset, 1 + yOffset,
        scoreDigits.getWidth() / 10, scoreDigits.getHeight());
    g.drawImage(scoreDigits, scoreDigits.getWidth() / 10 * 6 - clockTens
        * scoreDigits.getWidth() / 10 + xOffset, 1 + yOffset, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, screenWidth, screenHeight);
    int clockUnits = roundClock % 10;
    g.setClip(scoreDigits.getWidth() / 10 * 7 + xOffset, 1 + yOffset,
        scoreDigits.getWidth() / 10, scoreDigits.getHeight());
    g.drawImage(scoreDigits, scoreDigits.getWidth() / 10 * 7 - clockUnits
        * scoreDigits.getWidth() / 10 + xOffset, 1 + yOffset, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Same two-digit method as drawRoundClock, offset by 44, 80. A timeLeft above 99 shows only its
   * last two digits.
   */
  private void drawTimer(Graphics g) {
    int xOffset = 44;
    int yOffset = 80;
    int timeTens = (timeLeft / 10) % 10;
    g.setClip(scoreDigits.getWidth() / 10 * 6 + xOffset, 1 + yOffset,
        scoreDigits.getWidth() / 10, scoreDigits.getHeight());
    g.drawImage(scoreDigits, scoreDigits.getWidth() / 10 * 6 - timeTens
        * scoreDigits.getWidth() / 10 + xOffset, 1 + yOffset, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, screenWidth, screenHeight);
    int timeUnits = timeLeft % 10;
    g.setClip(scoreDigits.getWidth() / 10 * 7 + xOffset, 1 + yOffset,
        scoreDigits.getWidth() / 10, scoreDigits.getHeight());
    g.drawImage(scoreDigits, scoreDigits.getWidth() / 10 * 7 - timeUnits
        * scoreDigits.getWidth() / 10 + xOffset, 1 + yOffset, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  // Draws the image mirrored horizontally; the anchor and mode arguments are ignored.
  private static void drawImageRegion(Graphics g, Image image, int x, int y, int anchor, int mode) {
    g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR,
        x, y, 0);
  }

  public void keyPressed(int keyCode) {
    // On game screens (codes below 11), keys only set flags, which the update thread reads and
    // clears.
    if (screenState < 11) {
      if (keyCode == -21 || keyCode == 21) {
        selectPressed = true;
      } else if (keyCode == -22 || keyCode == 22) {
        // The right soft key also clears paused, which restarts the update loop stopped by the
        // pause banner; pausePressed then toggles the banner on the next update.
        pausePressed = true;
        paused = false;
      } else {
        // Each direction and fire takes a negative code, its positive form and a digit key: fire
        // 53 ('5'), down 56 ('8'), right 54 ('6'), left 52 ('4'), up 50 ('2'). '#' (35), '*' (42),
        // '0' (48), '1' (49) and '3' (51) have one code each.
        switch (keyCode) {
          case -20:
          case 20:
          case 53:
            fireHeld = true;
            break;
          case -6:
          case 6:
          case 56:
            downHeld = true;
            break;
          case -5:
          case 5:
          case 54:
            rightHeld = true;
            break;
          case -2:
          case 2:
          case 52:
            leftHeld = true;
            break;
          case -1:
          case 1:
          case 50:
            upHeld = true;
            break;
          case 35:
            energyPressed = true;
            break;
          case 42:
            rushPressed = true;
            break;
          case 48:
            jumpHeld = true;
            break;
          case 49:
            skillHeld = true;
            break;
          case 51:
            specialHeld = true;
            break;
          default:
            break;
        }
      }
    } else {
      switch (screenState) {
        case 11:
          // In the menu, fire or the right soft key chooses the entry, and the left soft key calls
          // showMainMenu.
          if ((keyCode == 20 || keyCode == -20 || keyCode == 22 || keyCode == -22)
              && menuActive == true) {
            selectMenuItem();
          } else if ((keyCode == 21 || keyCode == -21) && menuActive == true) {
            showMainMenu();
          } else {
            switch (keyCode) {
              case -5:
              case 5:
              case 54:
                if (menuActive == true) {
                  // Moves to the next entry, 13 px up. Only one sound entry is reachable: with
                  // music on, landing on 114 (entry 4) steps once more, and with music off,
                  // landing on 127 (entry 3) does. Past the top (88 from a fight, 101 otherwise)
                  // the cursor wraps to 166, and the index goes from 6 + 1 to 0 by % 7, or from 5
                  // + 1 to 0 by % 6.
                  if (menuFromFight) {
                    if (cursorY > 88) {
                      cursorY -= 13;
                      if (musicOn == 1 && cursorY == 114) {
                        menuIndex++;
                        menuIndex = (menuIndex + menuItems.length) % menuItems.length;
                        cursorY -= 13;
                      }
                      if (musicOn == 0 && cursorY == 127) {
                        menuIndex++;
                        menuIndex = (menuIndex + menuItems.length) % menuItems.length;
                        cursorY -= 13;
                      }
                    } else {
                      cursorY = 166;
                    }
                    menuIndex++;
                    menuIndex = (menuIndex + menuItems.length) % menuItems.length;
                  } else {
                    if (cursorY > 101) {
                      cursorY -= 13;
                      if (musicOn == 1 && cursorY == 114) {
                        menuIndex++;
                        menuIndex = (menuIndex + menuItems.length - 1)
                            % (menuItems.length - 1);
                        cursorY -= 13;
                      }
                      if (musicOn == 0 && cursorY == 127) {
                        menuIndex++;
                        menuIndex = (menuIndex + menuItems.length - 1)
                            % (menuItems.length - 1);
                        cursorY -= 13;
                      }
                    } else {
                      cursorY = 166;
                    }
                    menuIndex++;
                    menuIndex = (menuIndex + menuItems.length - 1)
                        % (menuItems.length - 1);
                  }
                }
                break;

              case -2:
              case 2:
              case 52:
                if (menuActive == true) {
                  // Reverse of the branch above: 13 px down and one entry back, skipping the same
                  // sound entry. From 166 the cursor wraps to 88, entry (0 - 1 + 7) % 7 = 6, or to
                  // 101, entry (-1 + 6) % 6 = 5.
                  if (menuFromFight) {
                    if (cursorY < 166) {
                      cursorY += 13;
                      if (musicOn == 1 && cursorY == 114) {
                        menuIndex--;
                        menuIndex = (menuIndex + menuItems.length) % menuItems.length;
                        cursorY += 13;
                      }
                      if (musicOn == 0 && cursorY == 127) {
                        menuIndex--;
                        menuIndex = (menuIndex + menuItems.length) % menuItems.length;
                        cursorY += 13;
                      }
                    } else {
                      cursorY = 88;
                    }
                    menuIndex--;
                    menuIndex = (menuIndex + menuItems.length) % menuItems.length;
                  } else {
                    if (cursorY < 166) {
                      cursorY += 13;
                      if (musicOn == 1 && cursorY == 114) {
                        menuIndex--;
                        menuIndex = (menuIndex + menuItems.length - 1)
                            % (menuItems.length - 1);
                        cursorY += 13;
                      }
                      if (musicOn == 0 && cursorY == 127) {
                        menuIndex--;
                        menuIndex = (menuIndex + menuItems.length - 1)
                            % (menuItems.length - 1);
                        cursorY += 13;
                      }
                    } else {
                      cursorY = 101;
                    }
                    menuIndex--;
                    menuIndex = (menuIndex + menuItems.length - 1)
                        % (menuItems.length - 1);
                  }
                }
                break;

              // Key code 8 also selects the current entry.
              case 8:
                if (menuActive == true) {
                  selectMenuItem();
                }
                break;
              default:
                break;
            }
          }
          break;

        case 12:
          if (keyCode == -21 || keyCode == 21) {
            screenState = 11;
          }
          break;
        case 13:
          if (keyCode == -21 || keyCode == 21) {
            screenState = 11;
          } else if (keyCode == -22 || keyCode == 22) {
            // The right soft key flips between the two help pages; the left soft key returns to
            // the menu.
            if (helpPage == 1) {
              helpPage = 2;
            } else {
              helpPage = 1;
            }
          } else if (getGameAction(keyCode) == DOWN || getGameAction(keyCode) != UP) {
          }
          break;
        case 14:
          // Up and left codes step back and down and right codes step forward within 1..3, so 1
          // goes back to 3 and 3 goes forward to 1. Confirm codes only set selectPressed, which
          // updateGame turns into the countdown.
          if ((keyCode == -1 || keyCode == 1 || keyCode == -2 || keyCode == 2)
              && selectingCharacter == true) {
            if (selectedCharacter != 1) {
              selectedCharacter = selectedCharacter - 1;
            } else {
              selectedCharacter = 3;
            }
          } else if ((keyCode == 6 || keyCode == -6 || keyCode == -5 || keyCode == 5)
              && selectingCharacter == true) {
            if (selectedCharacter != 3) {
              selectedCharacter = selectedCharacter + 1;
            } else {
              selectedCharacter = 1;
            }
          } else if ((keyCode == -21 || keyCode == -20 || keyCode == 20 || keyCode == 21)) {
            selectPressed = true;
          }
          break;
        default:
          break;
      }
    }
  }

  public void keyReleased(int keyCode) {
    // Releases clear only the held-action flags. '0' (jump) has no case here: like fireHeld,
    // jumpHeld is cleared when updatePlayer uses it, so one press gives one jump.
    switch (keyCode) {
      case -20:
      case 20:
      case 53:
        fireHeld = false;
        break;
      case -6:
      case 6:
      case 56:
        downHeld = false;
        break;
      case -5:
      case 5:
      case 54:
        rightHeld = false;
        break;
      case -2:
      case 2:
      case 52:
        leftHeld = false;
        break;
      case -1:
      case 1:
      case 50:
        upHeld = false;
        break;
      case 35:
        energyPressed = false;
        break;
      case 42:
        rushPressed = false;
        break;
      case 49:
        skillHeld = false;
        break;
      case 51:
        specialHeld = false;
        break;
      default:
        break;
    }
  }

  public void run() {
    while (true) {
      try {
        // While paused is true, this thread requests no update and no repaint until keyPressed
        // clears the flag.
        if (paused == false) {
          if (frameDelay > 1) {
            frameDelay--;
          }
          if (frameDelay == 1) {
            frameHold = false;
          }
          if (!frameHold) {
            long startTime = System.currentTimeMillis();
            updateGame();
            long elapsedTime = System.currentTimeMillis() - startTime;
            // When updateGame took under 20 ms, the thread sleeps the full 20 ms, not just the
            // remainder. A 5 ms update therefore gives about 25 ms per tick plus painting, and an
            // update of 20 ms or more gets no sleep.
            long delay = 20;
            if (elapsedTime < delay) {
              try {
                Thread.sleep(delay);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
            // serviceRepaints blocks until the requested paint has run, so each update is followed
            // by a finished paint, and the movement done inside paint advances once per tick.
            repaint();
            serviceRepaints();
          }
        }
      } catch (Exception e) {
        // Any exception that escapes updateGame, repaint or serviceRepaints ends the loop, and
        // with it the thread.
        break;
      }
    }
  }

  private void updateGame() {
    frameCounter++;
    animTick++;
    if (animTick == 41) {
      animTick = 0;
    }
    if (screenState == 1) {
      // The left soft key in a fight opens the menu with menuFromFight set, so its entry 6 leads
      // back to this fight.
      if (selectPressed) {
        selectPressed = false;
        menuFromFight = true;
        screenState = 11;
      } else if (pausePressed) {
        pausePressed = false;
        // While the banner is up, the updates below are skipped; paint also sets paused, which
        // stops the run loop itself.
        pauseMenuShown = !pauseMenuShown;
      } else if (pauseMenuShown) {
      } else {
        // The round clock starts at 60 and drops by one each time animTick
        // reaches 40. animTick runs 0..40, so that is one step per 41 updates, and only after the
        // countdown. The round ends at -1, after 61 steps.
        if (animTick == 40 && introDone == true && roundClock > -1) {
          roundClock--;
        }
        // Round time is over: the side with more health wins the stage, as a knockout win does.
        if (roundClock == -1) {
          player.state = 0;
          // lastEnemyHp is the enemy's hp as read in the last updateEnemies pass. A tie counts as
          // a loss and goes to the lost screen.
          if (player.hp > lastEnemyHp) {
            roundClock = 60;
            // Stage 4 is the last stage on this path, as it is in the knockout rules of
            // updateEnemies.
            if (stageIndex == 4) {
              screenState = 2;
              clearTimer = 100;
            } else {
              screenState = 4;
              clearedTimer = 200;
              round = 1;
              enemyKnockouts = 0;
              playerKnockouts = 0;
            }

            for (int j = 0; j < enemies.length; j++) {
              enemies[j].type = 0;
            }
          } else {
            roundClock = 0;
            screenState = 3;
            failTimer = 100;
          }
        }
        updatePlayer();
        updateEnemies();

      }
      // bossTicks counts fight ticks on stage 999; updateEnemies treats a count of exactly 1000
      // there as a win.
      if (stageIndex == 999) {
        bossTicks++;
      }
      // Clearing advanceCount on every fight tick arms the one-time return to the menu from states
      // 2 and 3.
      advanceCount = 0;
    } else if (screenState == 14) {
      // Confirm on screen 14 starts the countdown (state 15); introDone false makes the countdown
      // reposition both fighters.
      if (selectPressed) {
        selectPressed = false;
        introTimer = 0;
        introDone = false;
        screenState = 15;
      }
    } else if (screenState == 3) {
      // The lost banner stays for 100 ticks of failTimer; advanceCount then lets the move to the
      // menu happen only once.
      if (failTimer > 0) {
        failTimer--;
      } else {
        // menuFromFight is cleared, so the menu reached from here hides the return entry.
        menuFromFight = false;
        if (advanceCount < 1) {
          cursorY = 166;
          menuIndex = 0;
          screenState = 11;
          advanceCount++;
        }
      }
    } else if (screenState == 2) {
      if (clearTimer > 0) {
        clearTimer--;
      } else {
        menuFromFight = false;
        if (advanceCount < 1) {
          // Same as the lost screen, except that cursorY was already put on 166 by paint.
          menuIndex = 0;
          screenState = 11;
          advanceCount++;
        }
      }
    } else if (screenState == 4) {
      // This runs on every tick of the win banner. Energy is emptied, and the next map shows the
      // travel view (selectingCharacter false). When clearedTimer runs out, the next opponent is
      // spawned with type equal to the new stageIndex, health is refilled and its background
      // loaded.
      player.energy = 0;
      selectingCharacter = false;
      introTimer = 0;
      if (clearedTimer > 0) {
        clearedTimer--;
      } else {
        // stageIndex rises by one, and the new opponent's type equals it. Each release-and-load
        // pair below drops the old background reference first, so both images need not be held at
        // once.
        stageIndex++;
        if (stageIndex == 2) {
          startStage(2, stageTableD[1]);
        } else if (stageIndex == 3) {
          startStage(3, stageTableF[1]);
        } else if (stageIndex == 4) {
          startStage(4, stageTableF[1]);
        } else if (stageIndex == 5) {
          startStage(5, stageTableF[1]);
        }
        // Health is refilled for the new stage, and screen 14 shows the map before the next
        // countdown.
        player.hp = 100;
        screenState = 14;
        if (stageIndex == 2) {
          releaseBackground();
          loadBackground2();
        } else if (stageIndex == 3) {
          releaseStageBackground();
          loadBackground3();
        } else if (stageIndex == 4) {
          releaseStageImage();
          loadBackground4();
        } else if (stageIndex == 5) {
          releaseLevelImage();
          loadBackground5();
        } else if (stageIndex == 999) {
          timeLeft = 88;
          releaseBackgroundImage();
          loadBackground999();
        }
      }
    } else if (screenState == 10) {
      if (loadStep == 1) {
        try {
          // Filled slots are skipped, so running this step again loads only missing images; the
          // single images after the loops are created every time the step runs.
          for (int imgItemNum = 0; imgItemNum < itemSprites.length; imgItemNum++) {
            if (itemSprites[imgItemNum] == null) {
              itemSprites[imgItemNum] = Image.createImage("/item" + imgItemNum
                  + ".png");
            }
          }
          goSprite = Image.createImage("/gogogo.png");
          for (int i = 0; i < characterIcons.length; i++) {
            if (characterIcons[i] == null) {
              characterIcons[i] = Image.createImage("/i" + i + ".png");
            }
          }
          stageBackground = Image.createImage("/back1.png");
          bloodSprite = Image.createImage("/blood.png");
          frontHud = Image.createImage("/imgForntUI.png");
          backHud = Image.createImage("/imgBackUI.png");
          iconImage = Image.createImage("/icon.png");
          scoreDigits = Image.createImage("/imgScore.png");
          scoreDigitsAlt = Image.createImage("/imgScore2.png");
          planeImage = Image.createImage("/imgplane.png");
        } catch (IOException ioe) {
          ioe.printStackTrace();
          System.out.println("load image  error: " + ioe);
        }
      } else if (loadStep == 2) {

        try {
          // enemySprites.length / 4 is 10, one block of spritesPerCharacter frames. The /d files
          // fill indices 0-9, /b 10-19, /c 20-29 and /e 30-39.
          for (int imgItemNum = 0; imgItemNum < enemySprites.length / 4; imgItemNum++) {
            // Each update runs one step, so the bar repaints between loads: step 1 loads items,
            // icons and HUD images, step 2 blocks d and b, step 3 nothing, step 4 blocks c and e,
            // and step 5 switches to screen 14.
            if (enemySprites[imgItemNum] == null) {
              enemySprites[imgItemNum] = Image.createImage("/d" + imgItemNum
                  + ".png");
            }
          }
          for (int imgItemNum = 0; imgItemNum < enemySprites.length / 4; imgItemNum++) {
            if (enemySprites[imgItemNum + spritesPerCharacter] == null) {
              enemySprites[imgItemNum + spritesPerCharacter] = Image.createImage("/b"
                  + imgItemNum + ".png");
            }
          }
        } catch (IOException ioe) {
          ioe.printStackTrace();
          System.out.println("load imgEnemies  error: " + ioe);
        }
      } else if (loadStep == 4) {
        try {
          for (int imgItemNum = 0; imgItemNum < enemySprites.length / 4; imgItemNum++) {
            if (enemySprites[imgItemNum + spritesPerCharacter * 2] == null) {
              enemySprites[imgItemNum + spritesPerCharacter * 2] = Image.createImage("/c"
                  + imgItemNum + ".png");
            }
          }
          for (int imgItemNum = 0; imgItemNum < enemySprites.length / 4; imgItemNum++) {
            if (enemySprites[imgItemNum + spritesPerCharacter * 3] == null) {
              enemySprites[imgItemNum + spritesPerCharacter * 3] = Image.createImage("/e"
                  + imgItemNum + ".png");
            }
          }
        } catch (IOException ioe) {
          ioe.printStackTrace();
          System.out.println("load imgEnemies  error: " + ioe);
        }
      }
      if (loadStep == 5) {
        screenState = 14;
      }
      loadStep++;
    }
  }

  private void updatePlayer() {
    // Outside stage 999, and except during rush (13) and blast (9), the player turns toward the
    // enemy using the enemyX saved by the previous updateEnemies pass. On stage 999, the left and
    // right keys set facing instead.
    if (player.x < enemyX && stageIndex != 999 && player.state != 13
        && player.state != 9) {
      player.facing = 1;
    } else if (stageIndex != 999 && player.state != 13 && player.state != 9) {
      player.facing = 0;
    }
    if (player.invulnerableTimer > 0) {
      player.invulnerableTimer--;
    }
    // Standing and walking share this branch. The state is reset to 0 and set to 2 only when a
    // move this tick finds timer 0, so state 2 marks walking. Only the first of left, right, up,
    // down, fire and jump is handled in a tick.
    if (player.state == 0 || player.state == 2) {
      player.state = 0;
      if (player.cooldown > 0) {
        player.cooldown--;
      }
      if (leftHeld) {
        if (player.timer == 0) {
          player.state = 2;
        }
        if (player.timer > 0) {
          player.timer--;
        }
        if (player.x > 0) {
          // scrollX moves opposite to the player, by the same 4 px.
          player.x -= 4;
          scrollX += 4;
        }
        if (stageIndex == 999) {
          player.facing = 0;
        }
      } else if (rightHeld) {
        if (stageIndex == 999) {
          player.facing = 1;
        }
        if (player.timer == 0) {
          player.state = 2;
        }
        if (player.timer > 0) {
          player.timer--;
        }
        if (player.x < screenWidth - player.width) {
          player.x += 4;
          scrollX -= 4;
        }
      } else if (upHeld) {
        // Up moves the player 4 px while y is above 150, and down while y is below 190; from y
        // 152, one up tick reaches 148, and up stops there.
        if (player.timer != 0) {
          player.timer = 12;
        }
        player.state = 2;
        if (player.timer > 0) {
          player.timer--;
        }
        if (player.y > 150) {
          player.y -= 4;
        }
      } else if (downHeld) {
        if (player.timer != 0) {
          player.timer = 12;
        }
        player.state = 2;
        if (player.timer > 0) {
          player.timer--;
        }
        if (player.y < 190) {
          player.y += 4;
        }
      } else if (fireHeld) {
        fireHeld = false;
        // A combo below 12 picks the normal attack (state 1), otherwise the heavy one (state 5);
        // both last attackFrames ticks.
        if (player.combo < 12) {
          player.state = 1;
        } else {
          if (lockedAttack == false) {
            player.state = 5;
          }
        }
        player.timer = attackFrames;
      } else if (jumpHeld) {
        jumpHeld = false;
        // Jump arc: the velocity starts at -10 and rises by 1 before each move over 19 ticks. The
        // moves are -9, -8 ... 8, 9, which sum to 0, so the player lands on the starting row.
        player.state = 3;
        player.timer = airFrames;
        player.velocityY = -jumpSpeed;
      }
      // The checks below run after the key chain and can replace the state it chose. The meter
      // only changes by +30 capped at 90, by -90 floored at 0, or by being set to 0, so above 70
      // means a full 90.
      if (energyPressed && player.state != 9 && player.energy > 70) {
        energyPressed = false;
        player.state = 9;
        player.timer = bombFrames;
      }
      if (rushPressed && player.state != 13) {
        rushPressed = false;
        player.state = 13;
        player.timer = rushFrames;
      }
      // '1' and '3' start the same 19-tick arc as a jump. State 10 drifts 2 px left each tick, and
      // state 11 faces right and drifts 2 px right; the arrow keys add to the drift.
      if (skillHeld) {
        skillHeld = false;
        player.state = 10;
        player.timer = airFrames;
        player.velocityY = -jumpSpeed;
      }
      if (specialHeld) {
        specialHeld = false;
        player.state = 11;
        player.timer = airFrames;
        player.velocityY = -jumpSpeed;
      }
    } else if (player.state == 20) {
      // Timed states end when their timer reaches 0, most of them leaving a cooldown of 3 that the
      // free-movement branch counts down.
      if (player.timer > 0) {
        player.timer--;
      } else {
        player.state = 0;
        player.cooldown = 3;
      }
    } else if (player.state == 1) {
      if (player.timer > 0) {
        player.timer--;
      } else {
        player.state = 0;
        player.cooldown = 3;
      }
    } else if (player.state == 3) {
      if (player.timer > 0) {
        player.timer--;
        player.velocityY++;
        player.y += player.velocityY;
        // In the air, the arrow keys steer 1 px per tick. Fire with no arrow held turns the jump
        // into an air attack (8), which keeps the remaining timer and velocity, so the arc still
        // ends on its starting row.
        if (leftHeld && player.x > 0) {
          player.x--;
        } else if (rightHeld && player.x < screenWidth - player.width) {
          player.x++;
        } else {
          if (fireHeld) {
            player.state = 8;
          }
        }
      } else {
        player.state = 0;
      }
    } else if (player.state == 5) {
      if (player.timer > 0) {
        player.timer--;
      } else {
        player.combo = 0;
        player.state = 0;
      }
    } else if (player.state == 9) {
      // If the player's health ran out during the blast, the knockdown starts when the blast ends.
      if (player.timer > 0) {
        player.timer--;
      } else if (player.hp <= 0) {
        player.state = 7;
        player.timer = 40;
      } else {
        player.state = 0;
        player.cooldown = 3;

      }
    } else if (player.state == 13) {
      if (player.timer > 0) {
        player.timer--;
      } else {
        player.state = 0;
        player.cooldown = 3;
      }
    } else if (player.state == 15) {
      if (player.timer > 0) {
        player.timer--;
      } else {
        player.cooldown = 3;
        player.state = 0;
      }
    } else if (player.state == rollState) {
    } else if (player.state == 12) {
      if (player.timer > 0) {
        player.timer--;
      } else {
        player.state = 0;
        player.cooldown = 3;
      }
    } else if (player.state == 10) {
      if (player.timer > 0) {
        player.timer--;
        player.velocityY++;
        player.y += player.velocityY;
        if (player.x > 0) {
          player.x -= 2;
        }
        if (leftHeld && player.x > 0) {
          player.x -= 2;
        } else if (rightHeld && player.x < screenWidth - player.width) {
          player.x += 2;
        } else {
          if (fireHeld) {
            player.state = 8;
          }
        }
      } else {
        player.state = 0;
      }
    } else if (player.state == 11) {
      if (player.timer > 0) {
        player.facing = 1;
        player.timer--;
        player.velocityY++;
        player.y += player.velocityY;
        if (player.x < screenWidth - player.width) {
          player.x += 2;
        }

        if (leftHeld && player.x > 0) {
          player.x -= 2;
        } else if (rightHeld && player.x < screenWidth - player.width) {
          player.x += 2;
        } else {
          if (fireHeld) {
            player.state = 8;
          }
        }
      } else {
        player.state = 0;
      }
    } else if (player.state == 4) {
      // Recoil pushes the player 2 px per tick away from the side it faces, so the 6 ticks move it
      // 12 px.
      if (player.timer > 0) {
        player.timer--;
        if (player.facing == 1 && player.x > 0) {
          player.x -= 2;
        } else if (player.facing == 0 && player.x < screenWidth - player.width) {
          player.x += 2;
        }
      } else {
        player.state = 0;
      }
    } else if (player.state == 8) {
      if (player.timer > 0) {
        player.timer--;
        player.velocityY++;
        player.y += player.velocityY;

        if (leftHeld && player.x > 0) {
          player.x--;
        } else if (rightHeld && player.x < screenWidth - player.width) {
          player.x++;
        }
      } else {
        player.state = 0;
      }
    } else if (player.state == 7) {
      // After 40 knocked-down ticks, handlePlayerDeath decides between losing and starting a new
      // round.
      if (player.timer > 0) {
        player.timer--;
      } else {
        handlePlayerDeath();
      }
    }
    if (player.y + 15 > projectiles[0].y
        + itemSprites[projectiles[0].type].getHeight()) {
      groundContact = true;
    } else {
      groundContact = false;
    }

  }

  private void updateEnemies() {
    if (player.cooldown == 0) {
      player.attacking = false;
    }
    Enemy enemy;
    for (int i = 0; i < enemies.length; i++) {
      // A knockout is counted on the tick the dying enemy's timer reaches 2. round starts at 1 and
      // either knockout raises it. A stage is won on a second knockout, or after round three
      // (round 4) with more knockouts than the opponent. In stage 4 that win shows the completed
      // screen (state 2). Otherwise a fresh opponent of the same type starts the next round from
      // the countdown.
      if (enemies[i].state == 7 && enemies[i].timer == 2) {
        enemyKnockouts++;
        round++;
        if (stageIndex == 4 && ((enemyKnockouts > playerKnockouts && round == 4)
            || enemyKnockouts == 2)) {
          screenState = 2;
          clearTimer = 100;
          enemies[i].type = 0;
        } else {
          if (stageIndex != 999
              && (((enemyKnockouts > playerKnockouts && round == 4) || enemyKnockouts == 2))) {
            screenState = 4;
            clearedTimer = 200;
            enemies[i].type = 0;
            round = 1;
            enemyKnockouts = 0;
            playerKnockouts = 0;
          } else {
            // This path covers stage 999 and knockouts that did not win a stage; there, bossTicks
            // equal to 1000 ends the stage as a win.
            if (bossTicks == 1000) {
              screenState = 4;
              clearedTimer = 200;
              enemies[i].type = 0;
              round = 1;
              enemyKnockouts = 0;
              playerKnockouts = 0;
            } else if (round == 4 || playerKnockouts == 2 || enemyKnockouts == 2) {
            } else {
              // Next round: the slot is emptied and refilled with the current stage's type at x
              // 120. The player goes back to (20, 155) with full health and an empty meter, and
              // the countdown (15) restarts from introTimer 0.
              enemies[i].type = 0;
              if (stageIndex == 1) {
                startStage(1, stageTableD[1]);
              } else if (stageIndex == 2) {
                startStage(2, stageTableF[1]);
              } else if (stageIndex == 3) {
                startStage(3, stageTableF[1]);
              } else if (stageIndex == 4) {
                startStage(4, stageTableF[1]);
              } else if (stageIndex == 5) {
                startStage(5, stageTableF[1]);
              }
              introTimer = 0;
              player.facing = 1;
              player.state = 0;
              player.x = 20;
              player.y = 155;
              roundClock = 60;
              player.hp = 100;
              player.energy = 0;
              screenState = 15;
            }
          }
        }
      }
      // Empty slots skip all the enemy logic below.
      if (enemies[i].type == 0) {
        continue;
      }

      enemy = enemies[i];
      // Saved for the timeout rule in updateGame, which compares the player's hp with lastEnemyHp.
      lastEnemyState = enemy.state;
      lastEnemyHp = enemy.hp;
      // The enemy turns toward the player unless it is knocked back (6), retreating (16), shooting
      // (9) or dying (7). enemyX still holds the previous tick's position until the next step
      // refreshes it.
      if (player.x > enemyX && enemy.state != 6 && enemy.state != 16
          && enemy.state != 9 && enemy.state != 7) {
        enemy.facing = 1;
      } else if (player.x < enemyX && enemy.state != 6 && enemy.state != 16
          && enemy.state != 9 && enemy.state != 7) {
        enemy.facing = 0;
      }
      enemyX = enemies[i].x;
      // handlePlayerDeath sets this flag so that the opponent enters the next round with 100 hp;
      // it is cleared after one use.
      if (resetEnemyHp) {
        enemy.hp = 100;
        resetEnemyHp = false;
      }
      // playerBehind is true when player.y + player.height is greater than Enemy.groundY +
      // enemy.height; for type 5, 20 px are added on the player's side.
      if ((player.y + player.height) > Enemy.groundY + enemy.height) {
        playerBehind = true;
      } else {
        playerBehind = false;
      }
      if (enemy.type == 5) {
        if ((player.y + player.height + 20) > Enemy.groundY + enemy.height) {
          playerBehind = true;
        } else {
          playerBehind = false;
        }
      }
      if (Enemy.groundY + 15 > projectiles[0].y
          + itemSprites[projectiles[0].type].getHeight()) {
        enemyOnGround = true;
      } else {
        enemyOnGround = false;
      }
      if (player.facing != 1) {
        enemyRange = 120;
      } else {
        enemyRange = 60;
      }
      if (player.state == 9) {
        enemyRange = 400;
        enemyReach = 80;
      } else {
        enemyReach = 30;
      }
      // Hit by the player's energy wave.
      if (Enemy.groundY - 40 < waveY && Enemy.groundY + 30 > waveY) {
        // A wave hit needs waveY strictly between groundY - 40 and groundY + 30, the enemy within
        // 40 px of waveX, and the wave moving from the player toward the enemy. It costs 10 hp and
        // ends the wave, and an enemy already recoiling (4) takes no damage. Example: groundY 160,
        // waveY 150, waveX 70 moving right, player at 40, enemy at 100 is a hit.
        if (Math.abs(enemy.x - waveX) < 40) {
          if (waveLeft == true && player.x > enemy.x) {
            waveActive = false;
            if (enemy.state != 4) {
              enemy.hp -= 10;
              if (enemy.hp <= 0) {
                enemy.state = 7;
                enemy.timer = 15;
              } else {
                enemyHit = true;
                hitIndex = i;
                enemy.timer = 50;
                enemy.state = 6;
                targetIndex = i;
              }
            }
          } else if (waveLeft == false && player.x < enemy.x) {
            waveActive = false;
            if (enemy.state != 4) {
              enemy.hp -= 10;
              if (enemy.hp <= 0) {
                enemy.state = 7;
                enemy.timer = 15;
              } else {
                enemyHit = true;
                hitIndex = i;
                enemy.timer = 50;
                enemy.state = 6;
                targetIndex = i;
              }
            }
          }
        }
      }
      if (enemy.state != 4 && enemy.state != 6
          && enemy.state != 7) {
        // Melee hits land only on the tick when the attack timer equals 5, so each swing deals
        // damage at most once; with the timer set to 9 on the press tick, that is the fourth
        // update after the press. The box covers an enemy overlapping the player widened by 10 px,
        // or one starting up to 45 px ahead, with rows within 20 px.
        if (player.state == 1 || player.state == 20) {
          if ((enemy.x < player.x + 10 && enemy.x + enemy.width + 10 > player.x
              && Math.abs(Enemy.groundY - player.y) < 20) || (enemy.x + 10 > player.x
              && enemy.x < player.x + 45 && Math.abs(Enemy.groundY - player.y) < 20)) {
            if (player.timer == 5) {
              enemy.hp -= player.attackPower;
              player.state = 0;

              // A lethal hit starts the 55-tick death (7); any other hit starts a 6-tick recoil
              // (4).
              if (enemy.hp <= 0) {
                enemy.state = 7;
                enemy.timer = 55;
              } else {
                enemy.timer = 6;
                enemy.state = 4;
              }
              targetIndex = i;
            }
          }
        } else if (player.state == 5) {
          // The heavy attack compares rows with a 15 px offset, needs them within 10 px, and
          // reaches 55 px ahead.
          if (((enemy.x < player.x && enemy.x + enemy.width > player.x && Math.abs(Enemy.groundY
              - player.y - 15) < 10) || (enemy.x > player.x
              && enemy.x < player.x + 55 && Math.abs(Enemy.groundY - player.y - 15) < 10))) {
            if (player.timer == 5) {
              enemy.hp -= player.attackPower;
              player.state = 0;
              if (enemy.hp <= 0) {
                enemy.state = 7;
                enemy.timer = 55;
              } else {
                enemy.timer = 6;
                enemy.state = 4;
              }
              targetIndex = i;
            }
          }
        } else if (player.state == 9) {
          // The blast hits within 20 px of shockX for three times attackPower; moving shockX to
          // -100 keeps it from hitting again.
          if (Math.abs(enemy.x - shockX) < 20) {
            shockX = -100;
            player.state = 0;
            enemy.hp -= 3 * player.attackPower;
            if (enemy.hp <= 0) {
              enemy.state = 7;
              enemy.timer = 55;
            } else {
              enemy.timer = 50;
              enemy.state = 6;
            }
            targetIndex = i;
          }
        } else if (player.state == 13) {
          if (((enemy.x < player.x && enemy.x + enemy.width > player.x && Math.abs(Enemy.groundY
              - player.y) < 20) || (enemy.x > player.x
              && enemy.x < player.x + 55 && Math.abs(Enemy.groundY - player.y) < 20))) {
            if (player.timer == 5) {
              enemy.hp -= player.attackPower;
              player.state = 0;
              if (enemy.hp <= 0) {
                enemy.state = 7;
                enemy.timer = 55;
              } else {
                enemy.timer = 6;
                enemy.state = 4;
              }
              targetIndex = i;
            }
          }
        } else if (player.state == 8) {
          // A hit from the air attack leaves the player in state 8, so the arc carries on.
          if (((enemy.x < player.x && enemy.x + enemy.width > player.x && Math.abs(Enemy.groundY
              - player.y) < 10) || (enemy.x > player.x
              && enemy.x < player.x + 55 && Math.abs(Enemy.groundY - player.y) < 10))) {
            if (player.timer == 5) {
              enemy.hp -= player.attackPower;
              if (enemy.hp <= 0) {
                enemy.state = 7;
                enemy.timer = 55;
              } else {
                enemy.timer = 6;
                enemy.state = 4;
              }
              targetIndex = i;
            }
          }
        } else if (player.state == 15) {
          // This attack has no row test; a hit that is not lethal knocks the enemy back and gives
          // it a velocityY of -6.
          if (((enemy.x < player.x
              && enemy.x + enemy.width > player.x) || (enemy.x > player.x
              && enemy.x < player.x + 55))) {
            if (player.timer == 5) {
              enemy.hp -= player.attackPower;
              player.state = 0;
              if (enemy.hp <= 0) {
                enemy.state = 7;
                enemy.timer = 55;
              } else {
                enemy.timer = 50;
                enemy.state = 6;
                enemy.velocityY = -6;
              }
              targetIndex = i;
            }
          }
        }
      }
      // Timer 0 ends the current action: a dying enemy leaves its slot empty, and a new action is
      // chosen below.
      if (enemy.timer == 0) {
        if (enemy.state == 6) {
          if (player.facing == 1) {
            if (enemy.x + 8 < screenWidth) {
              enemy.x += 8;
            }
          } else {
            if ((enemy.x - 8) > 0) {
              enemy.x -= 8;
            }
          }
        } else if (enemy.state == 7) {
          enemy.type = 0;
          spawnFlag = 0;
        }
        if (player.state == 1 && enemy.state != 6
            && enemy.state != 7) {
          if (player.x > screenWidth / 2) {
            enemy.facing = 1;
            if ((enemy.x - 3) > 0) {
              enemy.x -= 3;
            }
          } else {
            enemy.facing = 0;
            if ((enemy.x + enemy.width + 15) < screenWidth) {
              enemy.x += 3;
            }
          }
        }
        // Pick the next action at random.
        int decision = ((random.nextInt() >>> 1) % 10);
        // (random.nextInt() >>> 1) is never negative, so % 10 gives 0..9. A 0 stands for 40 ticks,
        // 1-2 retreat for 20, 3-4 walk for 14, 5-7 attack for 9, and 8-9 shoot for 30 if the meter
        // is not empty. With an empty meter, 8 and 9 change nothing: the timer stays 0 and the
        // choice repeats next tick.
        if (decision < 1) {
          enemy.timer = 40;
          enemy.state = 0;
        } else if (decision < 3) {
          enemy.timer = 20;
          enemy.state = 16;
        } else if (decision < 5) {
          enemy.timer = 14;
          enemy.state = 2;
        } else if (decision < 8) {
          enemy.timer = 9;
          enemy.state = 1;
        } else if (decision < 11) {
          if (enemy.energy != 0) {
            enemy.timer = 30;
            enemy.state = 9;
          }
        }
        // If the player walked this tick, at most one of the two position tests can pass, so the
        // else of the other one always sets a state-1 attack with timer 9; a passing test also
        // steps the enemy 3 px toward the player. This overrides the random choice above.
        if (player.state == 2 && enemy.state != 7) {
          if (enemy.x - 3 > player.x + player.width) {
            enemy.facing = 0;
            enemy.x -= 3;
          } else {
            enemy.timer = 9;
            enemy.state = 1;
          }
          if (enemy.x + enemy.width + 3 < player.x && enemy.x + enemy.width < screenWidth) {
            enemy.facing = 1;
            enemy.x += 3;
          } else {
            enemy.timer = 9;
            enemy.state = 1;
          }
        }
      } else {
        // While the player attacks, the enemy backs off 3 px per tick, away from the half of the
        // screen the player is on.
        if (player.state == 1 && enemy.state != 6
            && enemy.state != 7) {
          if (player.x > screenWidth / 2) {
            enemy.facing = 1;
            if ((enemy.x - 3) > 0) {
              enemy.x -= 3;
            }
          } else {
            enemy.facing = 0;
            if ((enemy.x + enemy.width + 15) < screenWidth) {
              enemy.x += 3;
            }
          }
        }
        if (enemy.state == 2) {

          // A walking enemy closes in by 2 px per tick but keeps a gap. A decision of 8 or 9 (one
          // in five) also shifts the shared groundY 2 px toward the player's row, within 150..190.
          if (player.x > enemy.x) {
            if (enemy.x + enemy.width + 2 < player.x) {
              enemy.x += 2;
            }
          } else if (enemy.x - 2 > player.x + player.width - 5) {
            enemy.x -= 2;
          }
          int decision = ((random.nextInt() >>> 1) % 10);
          if (decision > 7) {
            if (player.y > Enemy.groundY) {
              if (Enemy.groundY < 190) {
                Enemy.groundY += 2;
              }
            } else {
              if (Enemy.groundY > 150) {
                Enemy.groundY -= 2;
              }
            }
          }

        } else if (enemy.state == 0) {
          // A standing enemy within 30 px of the player steps 10 px toward the screen centre: x
          // 150 becomes 140, and x 40 becomes 50.
          if (Math.abs(player.x - enemy.x) < 30) {
            if (screenWidth - enemy.x < screenWidth / 2) {
              if ((enemy.x - 10) > 0) {
                enemy.x -= 10;
              }
            } else {
              if ((enemy.x + enemy.width + 15) < screenWidth) {
                enemy.x += 10;
              }
            }
          }
        } else if (enemy.state == 4) {
          // Recoil pushes an enemy facing 0 right by 5 px, or left when it is near the right edge.
          if (enemy.facing == 0) {
            if ((enemy.x + enemy.width + 15) < screenWidth) {
              enemy.x += 5;
            } else if ((enemy.x - 5) > 0) {
              enemy.x -= 5;
            }
          }
        } else if (enemy.state == 0) {
          if (i == hitIndex) {
            lockedAttack = false;
          }
        } else if (enemy.state == 1) {
          // An enemy attack lands on any tick its box overlaps the player, but only while the
          // player stands or walks; the recoil (4) it sets makes later ticks miss. Damage is
          // attackPower (10 for type 5, 7 for the others), and the enemy's meter gains 30.
          if (player.state != 4 && player.state != 1
              && player.state != 9 && player.state != 13 && (player.state == 2
              || player.state == 0)) {
            if (enemy.x < player.x + player.width && enemy.x + enemy.width > player.x) {
              if (Enemy.groundY < player.y + 10 && Enemy.groundY + 10 > player.y) {
                player.hp -= enemy.attackPower;
                player.timer = 6;
                player.state = 4;
                enemy.energy = (enemy.energy + 30) <= 90 ? (enemy.energy + 30)
                    : 90;
                if (player.hp <= 0) {
                  player.state = 7;
                  player.timer = 40;
                }
              }
            }
          }
        } else if (enemy.state == 9) {
          // Shots miss a player in the roll state or in state 15. A hit needs enemyShotX within 22
          // px to the right of player.x and the rows within 10 px after a 15 px offset; moving the
          // shot to -100 stops further hits.
          if (player.state != rollState && player.state != 15) {
            if (enemyShotX < player.x + 22 && enemyShotX > player.x) {
              if (Math.abs(player.y - enemyShotY - 15) < 10) {
                enemyShotX = -100;
                enemyShotY = -100;
                player.hp -= enemy.attackPower;
                player.state = 4;
                player.timer = 6;
                enemy.energy = (enemy.energy + 30) <= 90 ? (enemy.energy + 30)
                    : 90;
                if (player.hp <= 0) {
                  player.state = 7;
                  player.timer = 40;
                }
              }
            }
          }
        }
        // Timers fall only in this branch, so a timer that reaches 0 is handled on the next tick.
        enemy.timer--;
      }
      // While the player rushes (13) or is in state 20, the enemy is held in a 20-tick retreat on
      // every tick.
      if (player.state == 13 || player.state == 20) {
        enemy.timer = 20;
        enemy.state = 16;
      }
    }

    if (player.attacking) {
      player.combo++;
    } else {
      player.combo = 0;
    }
  }

  private void startStage(int type, int flag) {
    // spawnFlag is set, and spawnEnemy fills the first empty slot with this type. With one slot,
    // callers empty it (type 0) first; resetGame sets the enemy's fields again afterwards in case
    // the slot was occupied.
    spawnFlag = 1;
    spawnEnemy(type);
  }

  private Enemy spawnEnemy(int type) {
    // Fills the first empty slot: x 120, walking (state 2), facing 0 and an empty meter; types 1
    // to 5 then get hp 100, their attack power and their size. Returns null when every slot is
    // occupied.
    for (int i = 0; i < enemies.length; i++) {
      if (enemies[i].type == 0) {
        enemies[i].x = 120;
        enemies[i].type = type;
        enemies[i].state = 2;
        enemies[i].facing = 0;
        enemies[i].energy = 0;
        if (enemies[i].type == 1) {
          enemies[i].hp = 100;
          enemies[i].maxHp = 100;
          enemies[i].attackPower = 7;
          enemies[i].name = "军士";
          enemies[i].width = 52;
          enemies[i].height = 49;
        } else if (enemies[i].type == 2) {
          enemies[i].hp = 100;
          enemies[i].maxHp = 100;
          enemies[i].attackPower = 7;
          enemies[i].name = "红衣忍者";
          enemies[i].width = 37;
          enemies[i].height = 49;
        } else if (enemies[i].type == 3) {
          enemies[i].hp = 100;
          enemies[i].maxHp = 100;
          enemies[i].attackPower = 7;
          enemies[i].name = "鬼子";
          enemies[i].width = 47;
          enemies[i].height = 65;
        } else if (enemies[i].type == 4) {
          enemies[i].hp = 100;
          enemies[i].maxHp = 100;
          enemies[i].attackPower = 7;
          enemies[i].name = "水手";
          enemies[i].width = 26;
          enemies[i].height = 47;
        } else if (enemies[i].type == 5) {
          enemies[i].hp = 100;
          enemies[i].maxHp = 100;
          enemies[i].attackPower = 10;
          enemies[i].name = "船长霍克";
          enemies[i].width = 62;
          enemies[i].height = 58;
        }

        return enemies[i];
      }
    }
    return null;
  }

  /**
   * Counts a player knockout. The game is lost on the second one, or on any knockout in round
   * three. Otherwise the player object is replaced, invulnerable for 40 ticks, and
   * the opponent goes back to x 120 with an empty meter. resetEnemyHp then restores the opponent's
   * hp on the next update, and the round restarts at the countdown.
   */
  private void handlePlayerDeath() {
    playerKnockouts++;
    if (playerKnockouts == 2) {
      screenState = 3;
      failTimer = 100;
    }
    // round is tested before it is raised below, so a knockout during round 3 ends the game.
    if (round == 3 || playerKnockouts == 2 || enemyKnockouts == 2) {
      screenState = 3;
      failTimer = 100;
    } else {
      player = null;
      resetEnemyHp = true;
      player = new Player2();
      player.invulnerableTimer = 40;
      player.energy = 0;
      for (int i = 0; i < enemies.length; i++) {
        enemies[i].x = 120;
        enemies[i].energy = 0;
      }
      roundClock = 60;
      round++;
      introTimer = 0;
      introDone = false;
      screenState = 15;
    }
  }

  private void releaseBackground() {
    // Dropping the reference and calling System.gc before the next stage image is created lets the
    // old image be collected first; the four other release methods do the same.
    stageBackground = null;
    System.gc();
  }

  private void loadBackground2() {
    try {
      // If the image cannot be loaded, the error is printed and stageBackground stays null from
      // the release.
      stageBackground = Image.createImage("/back2.png");
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  private void releaseBackgroundImage() {
    stageBackground = null;
    System.gc();
  }

  private void loadBackground3() {
    try {
      stageBackground = Image.createImage("/back3.png");
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  private void releaseStageImage() {
    stageBackground = null;
    System.gc();
  }

  private void loadBackground4() {
    try {
      stageBackground = Image.createImage("/back4.png");
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  private void releaseLevelImage() {
    stageBackground = null;
    System.gc();
  }

  private void loadBackground5() {
    try {
      stageBackground = Image.createImage("/back5.png");
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  private void releaseStageBackground() {
    stageBackground = null;
    System.gc();
  }

  private void loadBackground999() {
    try {
      stageBackground = Image.createImage("/back999.png");
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  private void clearKeys() {
    // Clears every input flag. It is used where presses must not carry over: the countdown, the
    // map view, the completed banner and a dying enemy.
    jumpHeld = false;
    skillHeld = false;
    specialHeld = false;
    upHeld = false;
    downHeld = false;
    leftHeld = false;
    rightHeld = false;
    fireHeld = false;
    selectPressed = false;
    pausePressed = false;
    energyPressed = false;
    rushPressed = false;
  }

  private void clearScreen(Graphics g) {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }

  public void openStore() {
    try {
      // Opens the store, creating it if missing; any failure is ignored, and rs keeps its earlier
      // value.
      rs = RecordStore.openRecordStore("hunhun", true);
    } catch (Exception e) {}
  }

  public void closeStore() {
    try {
      rs.closeRecordStore();
    } catch (Exception e) {}
  }

  public void loadSaveData() {
    // A missing or empty store is first given a record by saveData, so record 1, the first id a
    // new store assigns, can be read below.
    if (hasSaveData() == false) {
      saveData();
    }
    openStore();
    try {
      byte[] record = rs.getRecord(1);
      closeStore();
      ByteArrayInputStream stream = new ByteArrayInputStream(record);
      new DataInputStream(stream);
    } catch (Exception e) {}
  }

  public void saveData() {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    new DataOutputStream(stream);
    openStore();
    try {
      // hasSaveData opens the same store again and closes it once. A store opened several times
      // stays open until it is closed as often, so rs is still usable here, and the finally block
      // closes the last open. Record 1 is replaced when records exist; otherwise the first record
      // is added.
      if (hasSaveData()) {
        rs.setRecord(1, stream.toByteArray(), 0, stream.toByteArray().length);
      } else {

        rs.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
      }
      stream.close();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      closeStore();
    }
  }

  public boolean hasSaveData() {
    boolean hasRecords = false;
    try {
      // Opening with false throws when the store does not exist, which returns false; a store with
      // no records also returns false. Both messages print on every call.
      rs = RecordStore.openRecordStore("hunhun", false);
      if (rs.getNumRecords() > 0) {
        hasRecords = true;
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      System.out.println("data false");
      hasRecords = false;
    }
    System.out.println("data true");
    return hasRecords;
  }

  private void saveProgress() {
    saveData();
  }

  private void resetGame() {
    // Starts a new game on stage 1: the counters and clock are reset, the first background is
    // loaded, a type-1 opponent is placed, the player returns to (20, 155) with full health, and
    // the falling objects go back to their starting places.
    round = 1;
    enemyKnockouts = 0;
    playerKnockouts = 0;
    roundClock = 60;
    cursorY = 166;
    cursorX = 90;
    try {
      stageBackground = null;
      stageBackground = Image.createImage("/back1.png");
    } catch (IOException ioe) {

      ioe.printStackTrace();
    }
    stageIndex = 1;
    // startStage fills the slot only when it is empty; the lines below set type 1 and its size in
    // either case.
    startStage(1, 1);
    Enemy enemy = enemies[0];
    enemy.type = 1;
    enemy.width = 52;
    enemy.height = 49;
    enemy.hp = 100;
    enemy.energy = 0;
    pendingBonus = 0;

    player.facing = 1;
    player.x = 20;
    player.y = 155;
    player.hp = 100;
    player.mode = 0;
    player.state = 0;
    player.invulnerableTimer = 40;
    failTimer = 0;
    clearTimer = 0;
    clearedTimer = 0;

    selectPressed = false;
    pausePressed = false;
    // pauseMenuShown is cleared so that the new fight does not start behind the pause banner.
    pauseMenuShown = false;
    projectiles[0].type = 0;
    projectiles[0].x = 150;
    projectiles[0].y = -50;

    projectiles[1].type = 0;
    projectiles[1].x = 100;
    projectiles[1].y = -50;

    projectiles[2].type = 0;
    projectiles[2].x = 20;
    projectiles[2].y = -20;

    projectiles[3].type = 0;
    projectiles[3].x = 40;
    projectiles[3].y = -130;

    projectiles[4].type = 0;
    projectiles[4].x = 60;
    projectiles[4].y = -40;

    projectiles[5].type = 0;
    projectiles[5].x = 80;
    projectiles[5].y = -180;

    projectiles[6].type = 0;
    projectiles[6].x = 150;
    projectiles[6].y = -210;

    projectiles[7].type = 0;
    projectiles[7].x = 0;
    projectiles[7].y = -240;

    projectiles[8].type = 0;
    projectiles[8].x = 35;
    projectiles[8].y = -250;

    projectiles[9].type = 0;
    projectiles[9].x = 99;
    projectiles[9].y = -270;
    introTimer = 0;
    bossTicks = 0;
    roundClock = 60;
    // Load step 1 fills characterIcons[1], so once loading has run, a new game goes straight to
    // character select (14); otherwise it goes to loading (10).
    if (characterIcons[1] != null) {
      screenState = 14;
    } else {
      screenState = 10;
    }
    // selectingCharacter true makes screen 14 show the character choice rather than the stage map.
    selectingCharacter = true;
    player.energy = 0;
  }
}
