/*
 * A Robocode robot that wanders randomly inside a 20-unit wall margin, keeps its radar on the last
 * scanned enemy, and on each scan picks one of several virtual guns to aim and fire. Every scan
 * records the enemy's heading and velocity in positions and asks every gun in the static guns
 * array for a FiringSolution. The robot follows the solution from the gun with the highest
 * aptitude. Each real shot also records a Wave with the absolute angle each firing gun chose.
 * Later scans compare the enemy's position with those angles as the wave reaches it, and give one
 * aptitude point to each gun whose virtual bullet would have hit. run keeps moving and sweeping
 * the radar between scans, and drops waves whose ring has passed the whole field.
 */
package brivetia;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import robocode.AdvancedRobot;
import robocode.BattleEndedEvent;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.HitWallEvent;
import robocode.Rules;
import robocode.RoundEndedEvent;
import robocode.ScannedRobotEvent;
import robocode.WinEvent;
import robocode.util.Utils;

public class SimpleJack extends AdvancedRobot {
  
  /**
   * Mutable 2D point or offset, with x growing east and y growing north, as getPosition builds
   * them.
   */
  private static class Vector2d {
    public double x, y;

    public Vector2d(double x, double y) {
      this.x = x;
      this.y = y;
    }
    
    public double magnitude() {
      double sqr = x * x + y * y;
      return sqr > 0 ? Math.sqrt(sqr) : sqr;
    }

    public Vector2d minus(Vector2d r) {
      return new Vector2d(x - r.x, y - r.y);
    }

    public Vector2d plus(Vector2d r) {
      return new Vector2d(x + r.x, y + r.y);
    }

    public Vector2d times(double r) {
      return new Vector2d(x * r, y * r);
    }
    
    /**
     * The difference of the two vectors' math angles in degrees, not normalized. Called as
     * (0,1).angleTo(p), it gives p's compass bearing clockwise from +y: p=(1,0) gives 90, while
     * p=(-1,-1) gives 90 + 135 = 225, outside -180..180.
     */
    public double angleTo(Vector2d r) {
      return Math.toDegrees(Math.atan2(y, x) - Math.atan2(r.y, r.x));
    }
  }
  
  /**
   * A virtual bullet ring from one shot. pos is its origin, distance its radius at the last update
   * (speed times ticks since time), target the enemy's absolute bearing at fire time, targetEscape
   * the maximum escape angle in degrees, and solutions each gun's absolute firing angle, removed
   * once that gun is credited.
   */
  private static class Wave {
    public Vector2d pos;
    public double speed;
    public double distance;
    public long time;
    public double target;
    public double targetEscape;
    public String targetName;
    public boolean breaking;
    public Map<Gun, Double> solutions;
  }
  
  /**
   * One scan of an enemy; positions keeps these newest first.
   */
  private static class EnemySpot {
    public long time;
    public Vector2d position;
    public double heading;
    public double velocity;

    public EnemySpot(long time, Vector2d position, double heading, double velocity) {
      this.time = time;
      this.position = position;
      this.heading = heading;
      this.velocity = velocity;
    }
  }
  
  private static class FiringSolution {
    double angle;
    double firepower;
  }
  
  /**
   * aptitude counts virtual hits credited in onScannedRobot. process returns an angle relative to
   * this robot's body heading, and firepower 0 when the gun should not fire.
   */
  private static abstract class Gun {
    public double aptitude = 0f;
        
    public abstract FiringSolution process(SimpleJack jack, ScannedRobotEvent e);
    public abstract void registerBreak(Wave wave, double angle);
    public abstract String getName();
  }
  
  private static class AngularGun extends Gun {
    private double randomFract = 0.0;
    private double randomRange;
    private boolean linear = false;
    
    /**
     * Holds at most one entry, the prediction for the latest tick, so a repeated call within the
     * same tick reuses it.
     */
    private Map<Long, Vector2d> cache = new HashMap<Long, Vector2d>();
    
    public AngularGun() {
    }
    
    public AngularGun(boolean linear) {
      this.linear = linear;
    }
    
    public AngularGun(double randomFract, double randomRange) {
      this.randomFract = randomFract;
      this.randomRange = randomRange;
    }    
    
    @Override
    public FiringSolution process(SimpleJack jack, ScannedRobotEvent e) {
      LinkedList<EnemySpot> spots = jack.positions.get(jack.target);
      // Full power normally, minimal power below 10 energy. Bullet speed here is 20 - 3 x firepower,
      // giving 11 at 3 and 19.7 at 0.1.
      double firepower = Rules.MAX_BULLET_POWER; 
      if (jack.getEnergy() < 10) { 
        firepower = Rules.MIN_BULLET_POWER; 
      } 
      
      // onScannedRobot inserts the current scan at index 0 before calling any gun, so index 1 is
      // the previous scan. With a single scan, index 0 is used and deltaHeading becomes 0.
      Double oldHeading = spots.isEmpty() ? null : spots.get(spots.size() > 1 ? 1 : 0).heading;
      double newHeading = e.getHeading();
      double deltaHeading = oldHeading == null ? 0 : newHeading - oldHeading;
      
      Vector2d source = new Vector2d(jack.getX(), jack.getY());
      // The offset is built with the bearing relative to this robot's heading. That puts relPos,
      // newHeading and getVelocity's vector in a body-relative frame where straight ahead is +y,
      // so the returned angle is body-relative too.
      Vector2d target = jack.getPosition(source, e.getDistance(), e.getBearing());
      
      newHeading = Utils.normalRelativeAngleDegrees(e.getHeading() - jack.getHeading());
      Vector2d relPos = target.minus(source);
      Vector2d vel = jack.getVelocity(spots);
      
      long time = jack.getTime();
      Vector2d aimPos = cache.get(time);
      if (aimPos == null) {
        // The linear variant passes a zero turn, which sends aimPos to the straight-line
        // intercept.
        aimPos = jack.aimPos(relPos, vel, newHeading, linear ? 0 : deltaHeading, Rules.getBulletSpeed(firepower));
        cache.clear();
        cache.put(time, aimPos);
      }
      
      if (randomFract != 0.0) {
        // Scales the predicted lead (aimPos minus relPos) by a factor in [randomFract -
        // randomRange, randomFract + randomRange). For 0.5, 0.5 that is [0, 1): anywhere from
        // head-on (0) to the full lead (1).
        aimPos = aimPos.minus(relPos).times(randomFract - randomRange + randomRange * Math.random() * 2f).plus(relPos);
      }
      
      double angle = new Vector2d(0.0, 1.0).angleTo(aimPos);
      
      FiringSolution solution = new FiringSolution();
      solution.angle = angle;
      solution.firepower = firepower;
      
      // Withholds fire unless the gun heat reaches zero after one more tick of cooling.
      if (jack.getGunHeat() > jack.getGunCoolingRate()) {
        solution.firepower = 0.0;
      }
      
      // Skips a shot that would spend all remaining energy, unless the aimed point is within 50
      // units.
      if (jack.getEnergy() <= firepower && aimPos.magnitude() > 50.0) {
        solution.firepower = 0.0;
      }
      
      return solution;
    }
    
    @Override
    public void registerBreak(Wave wave, double angle) {
    }
    
    @Override
    public String getName() {
      if (linear) {
        return "Linear";
      }
      return "Angular" + (randomFract != 0.0 ? " - " + randomFract : "");
    }
  }
  
  /**
   * Aims at the enemy's current bearing plus a random offset whose size lies between minSpread and
   * maxSpread as fractions of the maximum escape angle.
   */
  private static class HeadOnGun extends Gun {    
    private double minSpread;
    private double maxSpread;
    private double randomSpread = 0f;
    
    public HeadOnGun(double minSpread, double maxSpread) {
      this.minSpread = minSpread;
      this.maxSpread = maxSpread;
    }
    
    @Override
    public FiringSolution process(SimpleJack jack, ScannedRobotEvent e) {
      Vector2d source = new Vector2d(jack.getX(), jack.getY());
      Vector2d target = jack.getPosition(source, e.getDistance(), e.getBearing());      
      Vector2d relPos = target.minus(source); 
      
      double firepower = Rules.MAX_BULLET_POWER; 
      if (jack.getEnergy() < 10) { 
        firepower = Rules.MIN_BULLET_POWER; 
      }
      
      double angle = new Vector2d(0, 1).angleTo(relPos);
      
      double bulletSpeed = Rules.getBulletSpeed(firepower);
      // The farthest the enemy can move at full speed during the bullet's flight, plus 1%. spread
      // is the angle this subtends at the current range, atan(maxDistance / range). At power 3 the
      // bullet speed is 11, so the ratio is 8 / 11 * 1.01 = 0.7345 and spread is about 36.3
      // degrees at any range.
      double maxDistance = Rules.MAX_VELOCITY * (relPos.magnitude() / bulletSpeed) * 1.01;
      Vector2d maxOfs = new Vector2d(maxDistance, relPos.magnitude());
      double spread = new Vector2d(0, 1).angleTo(maxOfs);
      
      double random = Math.random() * 2 - 1;
      // Keeps the offset chosen after the last real shot and draws a new one only while it is
      // zero. Its size is |random| * (maxSpread - minSpread) + minSpread times spread, with
      // random's sign. For 0.5 - 1.05 and random = -0.5 that is -0.775 * 36.3, about -28.1
      // degrees. With 0 - 0 it stays 0, which gives pure head-on aim.
      randomSpread = randomSpread == 0 ? (random * (maxSpread - minSpread) + Math.signum(random) * minSpread) * spread : randomSpread;      
      // randomSpread * 2 - randomSpread adds just randomSpread.
      angle += randomSpread * 2 - randomSpread;
      
      FiringSolution solution = new FiringSolution();
      solution.angle = angle;
      solution.firepower = firepower;
      
      if (jack.getGunHeat() > jack.getGunCoolingRate()) {
        solution.firepower = 0.0;
      }
      
      if (jack.getEnergy() <= firepower && relPos.magnitude() > 50.0) {
        solution.firepower = 0.0;
      }
      
      // A new offset is drawn only after a shot is allowed, so one offset holds across the scans
      // while the gun cools.
      if (solution.firepower > 0.0) {
        randomSpread = (random * (maxSpread - minSpread) + Math.signum(random) * minSpread) * spread;
      }
      
      return solution;
    }
    
    @Override
    public void registerBreak(Wave wave, double angle) {
    }
    
    @Override
    public String getName() {
      return String.format("HeadOn %s - %s", minSpread, maxSpread);
    }
  }
  
  /**
   * Aims like HeadOnGun, but its spread band starts at 0 to 1 and re-centres on the mean observed
   * escape fraction as waves pass the enemy.
   */
  private static class AdaptiveGun extends Gun {    
    private double minSpread = 0f;
    private double maxSpread = 1f;
    private double averageSpread = 0f;
    private long numSpreads = 0;
    private double randomSpread = 0f;
    
    @Override
    public FiringSolution process(SimpleJack jack, ScannedRobotEvent e) {
      Vector2d source = new Vector2d(jack.getX(), jack.getY());
      Vector2d target = jack.getPosition(source, e.getDistance(), e.getBearing());      
      Vector2d relPos = target.minus(source); 
      
      double firepower = Rules.MAX_BULLET_POWER; 
      if (jack.getEnergy() < 10) { 
        firepower = Rules.MIN_BULLET_POWER; 
      }
      
      double angle = new Vector2d(0, 1).angleTo(relPos);
      
      double bulletSpeed = Rules.getBulletSpeed(firepower);
      double maxDistance = Rules.MAX_VELOCITY * (relPos.magnitude() / bulletSpeed) * 1.01;
      Vector2d maxDest = new Vector2d(maxDistance, relPos.magnitude());
      double spread = new Vector2d(0, 1).angleTo(maxDest);
      
      double random = Math.random() * 2 - 1;
      randomSpread = randomSpread == 0 ? (random * (maxSpread - minSpread) + Math.signum(random) * minSpread) * spread : randomSpread;
      angle += randomSpread * 2 - randomSpread;
      
      FiringSolution solution = new FiringSolution();
      solution.angle = angle;
      solution.firepower = firepower;
      
      if (jack.getGunHeat() > jack.getGunCoolingRate()) {
        solution.firepower = 0.0;
      }
      
      if (jack.getEnergy() <= firepower && relPos.magnitude() > 50.0) {
        solution.firepower = 0.0;
      }
      
      if (solution.firepower > 0.0) {
        randomSpread = (random * (maxSpread - minSpread) + Math.signum(random) * minSpread) * spread;
      }
      
      return solution;
    }
    
    @Override
    public void registerBreak(Wave wave, double angle) {
      // Each call adds how far the enemy's bearing from the wave origin has moved since fire time,
      // as a fraction of the wave's escape angle (divisor floored at 0.1). onScannedRobot calls
      // this on each scan while the wave is within 35 units of the enemy and this gun's entry is
      // still in it. Example: an 18-degree move against a 36-degree escape angle adds 0.5, so
      // after that single call the band is 0.3 to 0.7.
      averageSpread += Math.abs(Utils.normalRelativeAngleDegrees(wave.target - angle)) / Math.max(0.1, wave.targetEscape);
      numSpreads++;
      
      minSpread = averageSpread / numSpreads - 0.2;
      maxSpread = averageSpread / numSpreads + 0.2;
    }
    
    @Override
    public String getName() {
      return String.format("Adaptive %s - %s (%s)", minSpread, maxSpread, averageSpread / numSpreads);
    }
  }
  
  /**
   * The mouse handlers feed MouseGun's static fields: the cursor position, and fire, which is held
   * at 3 while a button is down.
   */
  public void onMouseMoved(MouseEvent e) {
    MouseGun.aimX = e.getX();
    MouseGun.aimY = e.getY();
  }

  public void onMousePressed(MouseEvent e) {
    MouseGun.fire = 3;
  }

  public void onMouseReleased(MouseEvent e) {
    MouseGun.fire = 0;
  }

  /**
   * Aims at the last cursor position and fires only while a button is held. Unlike the other guns,
   * it has no energy check.
   */
  private static class MouseGun extends Gun {
    public static double aimX;
    public static double aimY;

    @Override
    public FiringSolution process(SimpleJack jack, ScannedRobotEvent e) {
      Vector2d source = new Vector2d(jack.getX(), jack.getY());
      Vector2d target = new Vector2d(aimX, aimY);
      Vector2d relPos = target.minus(source);
      double firepower = Rules.MAX_BULLET_POWER; 
      if (jack.getEnergy() < 10) { 
        firepower = Rules.MIN_BULLET_POWER; 
      }
      // 90 degrees minus the math angle gives the cursor's compass bearing. Subtracting the body
      // heading makes it body-relative, like the other guns' angles.
      double angle = Math.toDegrees(Math.atan2(1, 0) - Math.atan2(relPos.y, relPos.x)) - jack.getHeading();
      FiringSolution solution = new FiringSolution();
      solution.angle = angle;
      solution.firepower = firepower;
      if (fire <= 0) {
        solution.firepower = 0;
      }
      if (jack.getGunHeat() > jack.getGunCoolingRate()) {
        solution.firepower = 0.0;
      }
      return solution;
    }
    
    public static int fire = 0;
    
    @Override
    public void registerBreak(Wave wave, double angle) {
    }
    
    @Override
    public String getName() {
      return "Mouse";
    }
  }
  
  /**
   * Static, so aptitudes and gun state carry over between rounds until onBattleEnded zeroes the
   * aptitudes. Order matters: on equal aptitude the earlier gun wins, so with all at 0 the plain
   * AngularGun is chosen.
   */
  private static Gun[] guns = new Gun[] {
      new AngularGun(), new AngularGun(true),
      new AngularGun(0.5, 0.5),
      new AdaptiveGun(),
      new HeadOnGun(0f, 0f), new HeadOnGun(0.01, 1.05),
      new HeadOnGun(0f, 0.5), new HeadOnGun(0.5, 1.05),
      new HeadOnGun(0.3, 0.6),
      new MouseGun(),
  };
  
  /**
   * Real shots in flight. onScannedRobot tests them against the enemy, and both it and breakWaves
   * remove them.
   */
  private List<Wave> waves = new ArrayList<Wave>();
  /**
   * Lets the chosen gun's name be printed only when the choice changes.
   */
  private Gun lastGun = null;
  /**
   * Name of the last scanned enemy; AngularGun finds its scan history through it.
   */
  private String target = null;
  
  /**
   * Loop iterations since the last scan. It starts at 10 so the radar sweeps from the first tick.
   */
  private int saw = 10;
  /**
   * Consecutive misses. A hit resets it, and after more than 10 misses it becomes minus the
   * bullets in flight.
   */
  private int missed = 0;
  /**
   * Gun turn per iteration in degrees; the radar turns twice as far.
   */
  private int sweep = 20;
  private boolean isRight = true;
  private boolean isFwd = true;
  
  /**
   * Real bullets in flight: raised on each shot, lowered on a miss, a hit or a bullet collision.
   */
  private int bullets = 0;
  
  /**
   * Scans per enemy name, newest first, restarted when the newest is more than 10 ticks old.
   */
  private Map<String, LinkedList<EnemySpot>> positions = new HashMap<String, LinkedList<EnemySpot>>();
  
  public void run() {
    setColors(Color.black,Color.red,Color.white);
    setBulletColor(Color.yellow);
    
    setAdjustGunForRobotTurn(true);
    setAdjustRadarForGunTurn(true);
    
    while(true) {
      // About 5% of iterations flip the steering side, so the path curves one way for a while
      // before switching.
      if (Math.random() > .95) isRight = !isRight;
      
      double steer = Math.random() * 15 * (isRight ? +1 : -1);
      setTurnLeft(steer - getTurnRemaining());
      
      // Sweeps only after a full iteration without a scan. onScannedRobot sets saw to 0, which
      // skips one sweep while the radar lock holds.
      if (saw > 0) {
        setTurnRadarLeft(sweep*2);
        setTurnGunLeft(sweep);
      }
      
      saw++;
      
      Vector2d src = new Vector2d(getX(), getY());
      
      // Only while inside the 20-unit margin: reverse if the next 8-unit step would leave it.
      // Outside the margin, onHitWall does the reversing.
      if (src.x >= 20 && src.x <= getBattleFieldWidth() - 20 && src.y >= 20 && src.y <= getBattleFieldHeight() - 20) {
        Vector2d dst = getPosition(src, 8 * (isFwd ? 1 : -1), getHeading());
        if (dst.x < 20 || dst.x > getBattleFieldWidth() - 20 || dst.y < 20 || dst.y > getBattleFieldHeight() - 20) {
          isFwd = !isFwd;
        }
      }
            
      breakWaves();
      
      setAhead(8 * (isFwd ? 1 : -1));
      execute();
    }
  }
  
  /**
   * A wave is dropped once its radius exceeds its origin's distance to all four corners, that is,
   * once the ring has passed the whole battlefield.
   */
  private void breakWaves() {
    double width = getBattleFieldWidth();
    double height = getBattleFieldHeight();
    Vector2d[] corners = new Vector2d[] {
        new Vector2d(0, 0),
        new Vector2d(width, 0),
        new Vector2d(0, height),
        new Vector2d(width, height)        
    };
    List<Wave> broken = new ArrayList<Wave>();
    for (Wave wave : waves) {
      wave.distance = wave.speed * (getTime() - wave.time);
      boolean out = true;
      for (Vector2d corner : corners) {
        if (wave.distance <= (wave.pos.minus(corner)).magnitude()) {
          out = false;
          break;
        }
      }
      if (out) {
        broken.add(wave);        
      }
    }
    for (Wave wave : broken) {
      waves.remove(wave);
    }
  }

  /**
   * Velocity of the newest scan as a body-relative vector. A negative velocity (reversing) points
   * it against the enemy's heading.
   */
  private Vector2d getVelocity(LinkedList<EnemySpot> spots) {
    return getPosition(new Vector2d(0, 0), spots.get(0).velocity, spots.get(0).heading - getHeading());
  }
  
  public void onScannedRobot(ScannedRobotEvent e) {
    Vector2d source = new Vector2d(getX(), getY());
    Vector2d target = getPosition(source, e.getDistance(), e.getBearing());    
    
    // Turns the radar onto the enemy's absolute bearing (relative bearing plus own heading).
    setTurnRadarRight(Utils.normalRelativeAngleDegrees(e.getBearing() + (getHeading() - getRadarHeading())));
    
    this.target = e.getName();
    
    LinkedList<EnemySpot> spots = positions.get(this.target);
    // A gap of more than 10 ticks starts a fresh history, so a heading change across the gap is
    // not treated as one scan's turn.
    if (spots == null || getTime() - spots.get(0).time > 10) {
      spots = new LinkedList<EnemySpot>();
      positions.put(this.target, spots);
    }
    // Stored in the guns' body-relative frame, not in absolute coordinates.
    spots.add(0, new EnemySpot(getTime(), target, e.getHeading(), e.getVelocity()));
    
    // Recomputed with the absolute bearing, because wave origins and stored angles are absolute.
    target = getPosition(source, e.getDistance(), e.getBearing() + getHeading());    
    List<Wave> broken = new ArrayList<Wave>();
    for (Wave wave : waves) { 
      if (!e.getName().equals(wave.targetName)) {
        continue;
      }
      wave.distance = wave.speed * (getTime() - wave.time);
      // The gap between the wave's radius at the next tick and the enemy's distance from the wave
      // origin. Within 35 units every still-listed gun is tested. Within 10 the wave is marked
      // breaking, and the first later scan beyond 35 removes it.
      double distanceToTarget = Math.abs(wave.distance + wave.speed - target.minus(wave.pos).magnitude());
      if (distanceToTarget < 35.0) {
        if (distanceToTarget < 10.0) {
          wave.breaking = true;
        }
        for (Gun gun : guns) {
          Double solution = wave.solutions.get(gun); 
          if (solution != null) {
            double angle = new Vector2d(0, 1).angleTo(target.minus(wave.pos));
            gun.registerBreak(wave, angle);
            // Where this gun's virtual bullet would be at that radius. A hit counts inside a
            // 36-unit square around the enemy, and the gun is then removed, so each wave credits a
            // gun only once.
            Vector2d bullet = getPosition(wave.pos, wave.distance + wave.speed, solution);
            if (bullet.x > target.x - 18 && bullet.y > target.y - 18 && bullet.x < target.x + 18 && bullet.y < target.y + 18) {
              wave.solutions.remove(gun);
              gun.aptitude += 1.0;
            }
          }
        }
      } else if (wave.breaking) {
        broken.add(wave);
      }
    }
    for (Wave wave : broken) {
      waves.remove(wave);      
    }
    
    FiringSolution solution = null;
    Gun preferred = null;
    double aptitude = 0;
    Wave wave = new Wave();
    // setFire below is queued after execute(), so the shot leaves a tick later.
    wave.time = getTime() + 1;
    wave.solutions = new HashMap<Gun, Double>();
    wave.distance = 0;
    wave.pos = source;
    wave.speed = 0;
    wave.target = e.getBearing() + getHeading();
    wave.targetName = e.getName();
    // Every gun is asked on each scan, so each one updates its own state even when not chosen. The
    // first non-null solution is taken and is replaced only by a strictly higher aptitude. Only
    // guns firing at the first nonzero bullet speed are recorded in the wave, with their angle
    // made absolute.
    for (Gun gun : guns) {
      FiringSolution sol = gun.process(this, e);
      if (sol != null) {
        if (solution == null || gun.aptitude > aptitude) {
          solution = sol;
          aptitude = gun.aptitude;
          preferred = gun;
        }
        if (sol.firepower > 0) {
          double speed = Rules.getBulletSpeed(sol.firepower); 
          if (wave.speed <= 0 || wave.speed == speed) {
            wave.solutions.put(gun, Utils.normalRelativeAngleDegrees(sol.angle + getHeading()));
            wave.speed = speed;
          }
        }
      }
    }
    saw = 0;

    if (solution == null) {
      return;
    }
    
    // Subtracts the gun heading relative to the body, since solution angles are body-relative.
    double adjust = Utils.normalRelativeAngleDegrees(solution.angle - (getGunHeading() - getHeading()));
    setTurnGunRight(adjust);
    
    if (solution.firepower <= 0) {
      return;
    }
        
    // The escape angle uses the same formula as the guns' spread, about 36.3 degrees at power 3.
    if (wave.speed > 0f && !wave.solutions.isEmpty()) {
      double maxDistance = Rules.MAX_VELOCITY * (e.getDistance() / wave.speed) * 1.01;
      Vector2d maxOfs = new Vector2d(maxDistance, e.getDistance());
      wave.targetEscape = new Vector2d(0, 1).angleTo(maxOfs);
      waves.add(wave);
    }
    
    if (preferred != lastGun) {
      lastGun = preferred;
      out.println(preferred.getName());
    }
    
    bullets++;
    
    // Stops the body turn and runs the gun turn and move with execute() before queueing the shot,
    // so the bullet leaves after the gun has turned. wave.pos is then taken from the position
    // after this move.
    setTurnRight(0);
    setAhead(8 * (isFwd ? 1 : -1));
    execute();
    setFire(solution.firepower);
    
    wave.pos = new Vector2d(getX(), getY());
  }
  
  /**
   * Moves distance along a compass heading in degrees, where 0 is +y and 90 is +x. Example:
   * heading 90 and distance 10 from (0,0) gives (10, 0).
   */
  private Vector2d getPosition(Vector2d source, double distance, double heading) {
    double angle = Math.toRadians(heading);
    return new Vector2d(source.x + Math.sin(angle) * distance, source.y + Math.cos(angle) * distance);
  }
  
  /**
   * Below speed 1 the enemy counts as still, and its current offset is returned. A turn under
   * 0.001 degrees uses the closed-form straight-line intercept; any other turn uses the iterative
   * curved one.
   */
  private Vector2d aimPos(Vector2d p, Vector2d v, double heading, double turn, double speed) { 
    if (v.magnitude() < 1) {
      return p;
    }
    
    if (Math.abs(turn) < 0.001) { 
      return linearIntercept(p, v, speed);
    }
    else {
      return angularIntercept(p, v, heading, turn, speed);
    }
  }
    
  /**
   * Fixed-point iteration on flight time t, starting from range divided by bullet speed. Each pass
   * replays the enemy's movement tick by tick at constant speed, turning by turn each tick with a
   * fractional last step, then sets t to the new point's range divided by speed. All 100 passes
   * always run, and the last simulated point is returned.
   */
  private Vector2d angularIntercept(Vector2d p, Vector2d v, double heading, double turn, double speed) {
    double t = p.magnitude() / speed;
    Vector2d Pt = new Vector2d(p.x, p.y); 
    for (int i = 0; i < 100; i++) { 
      Pt.x = p.x;
      Pt.y = p.y;
      double Ht = heading; 
      for (int j = 0; j < t; j++) {
        double step = Math.min(1, t - j);
        Ht = Utils.normalRelativeAngleDegrees(Ht + turn * step);
        Pt = getPosition(Pt, Math.sqrt(v.x * v.x + v.y * v.y) * step, Ht); 
      }
      t = Pt.magnitude() / speed; 
    }
    return Pt; 
  }

  /**
   * The enemy's position at the intercept time under constant velocity. A time of 0 (no real root)
   * aims at the current position.
   */
  private Vector2d linearIntercept(Vector2d p, Vector2d v, double speed) {
    double t = timeOfIntercept(p, v, speed);
    return new Vector2d(p.x + t * v.x, p.y + t * v.y);
  }

  // Distance = Distance_x*Distance_x + Distance_y*Distance_y;
  // Let: (Distance = Time*BulletVel)
  // (Time*BulletVel)^2 = (EVx*Time+Dx)^2+(EVy*Time+Dy)^2
  // So:
  // Time*Time*BV*BV    = EVx*EVx*Time*Time+Dx*Dx+
  //                        2*EVx*Dx*Time+EVy*EVy*Time*Time+Dy*Dy+2*EVy*Dy*Time
  // Time*Time*(BV*BV-EVx*EVx-EVy*EVy)-2*Time*(EVx*Dx+EVy*Dy) -Dx*Dx-Dy*Dy = 0
  private double timeOfIntercept(Vector2d p, Vector2d v, double s) {
    // Solves a*t^2 + b*t + c = 0 with a = |v|^2 - s^2: the comment's equation with every sign
    // flipped.
    double a = v.x*v.x + v.y*v.y - s*s;
    double b = 2 * (p.x*v.x + p.y*v.y);
    double c = p.x*p.x + p.y*p.y;
    double d = b*b - 4d*a*c;
    if (d < 0) return 0;
    double dRoot = Math.sqrt(d);
    // When the bullet is faster, a < 0 and c > 0 make dRoot exceed |b|, so this takes (-b - dRoot)
    // / (2a), the positive root. Example: p = (0,100), v = (8,0), s = 11 give a = -57, b = 0, c =
    // 10000, dRoot ≈ 1510 and t ≈ 13.25. The enemy then sits at (106, 100), 145.7 away, which is
    // 11 * 13.25.
    return (-b + (b < dRoot ? -dRoot : dRoot))/(2d*a);
  }
  
  /**
   * A random turn of up to 15 degrees either way.
   */
  public void onHitByBullet(HitByBulletEvent e) {
    double steer = Math.random() * 30 - 15;
    setTurnLeft(steer);
  }
  
  public void onHitWall(HitWallEvent e) {
    isFwd = !isFwd;
  }
  
  /**
   * After more than 10 misses in a row, missed restarts at minus the bullets still in flight.
   */
  public void onBulletMissed(BulletMissedEvent e) {
    missed++;
    bullets--;
    if (missed > 10) {
      missed = -bullets;
    }
  }
  
  public void onBulletHit(BulletHitEvent e) {
    missed = 0;
    bullets--;
  }
  
  public void onBulletHitBullet(BulletHitBulletEvent e) {
    bullets--;
  }
  
  /**
   * Clears the per-round counters and enemy histories; the static guns keep their aptitude.
   */
  public void onRoundEnded(RoundEndedEvent e) {
    bullets = 0;
    missed = 0;
    positions.clear();
  }
  
  /**
   * Aligns gun and radar with the body, then rocks back and forth. ahead() blocks, so each move
   * finishes before the next starts.
   */
  public void onWin(WinEvent e) {
    setTurnGunRight(getHeading() - getGunHeading());
    setTurnRight(0);
    setTurnRadarRight(getHeading() - getRadarHeading());
    
    ahead(4);
    ahead(-4);
    ahead(4);
    ahead(-4);
    ahead(4);
    ahead(-4);
  }
  
  /**
   * guns is static, so aptitudes are zeroed only here, at battle end.
   */
  public void onBattleEnded(BattleEndedEvent e) {
    for (Gun gun : guns) {
      gun.aptitude = 0.0;
    }
  }
}
