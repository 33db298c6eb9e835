/**
 * One opponent slot; type 0 marks the slot free. All opponents stand on the shared groundY, which
 * starts on the player's start line.
 */
public class Enemy {
  public static int groundY = 155;

  public int type;
  public int x;
  public int state;
  public int facing;
  public int energy;
  public int hp;
  public int maxHp;
  public int attackPower;
  public int width;
  public int height;
  public int timer;
  public int velocityY;
  public String name;
}
