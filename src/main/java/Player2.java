/**
 * The player's fighter. A new one starts at full health, 100 hp, which the HUD scales against.
 */
public class Player2 {
  public int mode;
  public int x;
  public int y;
  public int hp = 100;
  public int state;
  public int facing;
  public int timer;
  public int width;
  public int height;
  public int invulnerableTimer;
  public int energy;
  public int cooldown;
  public int combo;
  public int velocityY;
  public int attackPower = 10;
  public boolean attacking;
}
