/**
 * One falling object of the falling-object stage.
 */
public class Projectile {
  public int type;
  public int x;
  public int y;
}
