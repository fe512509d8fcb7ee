/*
 * Tests the SimpleJack robot in two ways. Whole battles run through a RobocodeEngine against
 * sample robots and check the results and the console output. Single robots are built outside any
 * battle, with a dynamic-proxy peer that answers from the `peer` map, and are fed made-up scans.
 * Their private waves and solutions are then read by reflection. Call `robot` before `scan`, since
 * `scan` writes the tick into the map that `robot` has just filled.
 */
package brivetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import robocode.BattleResults;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;

class SimpleJackTest {
  /**
   * Sets the number of rounds in the battle specification and is also the expected count of first
   * places, so the robot must win every round.
   */
  private static final int ROUNDS = 3;

  /** The guns are static and an Angular gun keeps its aim for a tick, so no two scans share one. */
  private static long time = 0;
  /** What the peer of the robot under test answers, by method name; the rest answer zero. */
  private final Map<String, Object> peer = new HashMap<String, Object>();

  @Test
  void fightsABattle() {
    BattleResults jack = battle("sample.SittingDuck", new StringBuilder());
    assertEquals(ROUNDS, jack.getFirsts());
    assertTrue(jack.getBulletDamage() > 0);
  }

  @Test
  void bestGunAimsFiresAndShowsItsName() {
    StringBuilder console = new StringBuilder();
    BattleResults jack = battle("sample.SpinBot", console);
    assertTrue(jack.getBulletDamage() > 0);
    // With (?sm), ^ matches at each line start, so some printed line must begin with one of the
    // four gun names.
    assertTrue(console.toString().matches("(?sm).*^(Angular|Linear|Adaptive|HeadOn).*"), console.toString());
  }

  @Test
  void mouseAimsAndFiresTheMouseGun() throws Exception {
    // Robot at (400, 100) facing east, pointer straight north of it.
    SimpleJack jack = robot(400, 100, 90, 100);
    // Robocode y grows northward, so a pointer at (400, 300) is due north of a robot at y 100, and
    // the expected Mouse angle is 0.
    Canvas view = new Canvas();
    jack.onMouseMoved(new MouseEvent(view, MouseEvent.MOUSE_MOVED, 0, 0, 400, 300, 0, false));
    jack.onMousePressed(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0, 400, 300, 1, false));
    try {
      scan(jack, 90);
      assertEquals(0.0, shots(jack).get("Mouse"), 1e-9);
    } finally {
      // The release sits in finally so the button is let go even when the assertion fails, and the
      // next scan must then produce no Mouse shot.
      jack.onMouseReleased(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, 0, 400, 300, 1, false));
    }
    scan(jack, 90);
    assertFalse(shots(jack).containsKey("Mouse"));
  }

  @Test
  void bulletsFlyAtTheRulesSpeed() throws Exception {
    // Energy 5 yields a power 0.1 shot here, which flies at 20 - 3 * 0.1 = 19.7.
    double speed = Rules.getBulletSpeed(0.1);
    SimpleJack jack = robot(400, 100, 0, 5);
    scan(jack, 90);
    assertEquals(speed, (double) field(lastWave(jack), "speed"), 1e-9);
    // The enemy is dead ahead and crosses at 8 px per tick, so the straight intercept is asin(8 /
    // 19.7), about 23.96 degrees.
    assertEquals(Math.toDegrees(Math.asin(8 / speed)), shots(jack).get("Linear"), 1e-6);
    double spread = Math.toDegrees(Math.atan(8 * 1.01 / speed));
    for (String name : new String[] {"HeadOnGun", "AdaptiveGun"}) {
      Constructor<?> constructor = Class.forName("brivetia.SimpleJack$" + name).getDeclaredConstructors()[0];
      constructor.setAccessible(true);
      // The gun classes are built with either no arguments or two doubles, depending on their
      // first declared constructor.
      Object gun = constructor.getParameterCount() == 0 ? constructor.newInstance() : constructor.newInstance(0.0, 0.0);
      set(gun, "minSpread", 1.0);
      set(gun, "maxSpread", 1.0);
      Method process = gun.getClass().getMethod("process", SimpleJack.class, ScannedRobotEvent.class);
      process.setAccessible(true);
      Object solution = process.invoke(gun, jack, event(90));
      // Only the size of the angle is compared, because its sign depends on the side the gun
      // picks; atan(8.08 / 19.7) is about 22.30 degrees.
      assertEquals(spread, Math.abs((double) field(solution, "angle")), 1e-9, name);
    }
  }

  @Test
  void linearAndAngularGunsAimEachTheirOwnWay() throws Exception {
    SimpleJack jack = robot(400, 100, 0, 100);
    scan(jack, 80);
    scan(jack, 90);
    Map<String, Double> shots = shots(jack);
    // At energy 100 the power is 3, the speed is 20 - 9 = 11, and asin(8 / 11) is about 46.66
    // degrees.
    assertEquals(Math.toDegrees(Math.asin(8 / Rules.getBulletSpeed(3))), shots.get("Linear"), 1e-6);
    // The enemy turned 10 degrees between the two scans, which pulls the angular aim more than a
    // degree away from the straight one.
    assertTrue(Math.abs(shots.get("Angular") - shots.get("Linear")) > 1);
    // A turn just over the threshold takes the angular intercept, which must meet the straight one.
    jack = robot(400, 100, 0, 100);
    scan(jack, 90);
    scan(jack, 90.0011);
    shots = shots(jack);
    assertEquals(shots.get("Linear"), shots.get("Angular"), 0.01);
  }

  private static BattleResults battle(String enemy, StringBuilder console) {
    RobocodeEngine engine = new RobocodeEngine(new File("target/robocode"));
    // A one-element array lets the anonymous listener pass its result back, since it cannot assign
    // a local variable.
    BattleResults[] jack = new BattleResults[1];
    engine.addBattleListener(new BattleAdaptor() {
      @Override
      public void onTurnEnded(TurnEndedEvent e) {
        for (IRobotSnapshot robot : e.getTurnSnapshot().getRobots()) {
          // Names are matched by prefix rather than by equality.
          if (robot.getName().startsWith("brivetia.SimpleJack")) {
            console.append(robot.getOutputStreamSnapshot());
          }
        }
      }

      @Override
      public void onBattleCompleted(BattleCompletedEvent e) {
        for (BattleResults results : e.getIndexedResults()) {
          if (results.getTeamLeaderName().startsWith("brivetia.SimpleJack")) {
            jack[0] = results;
          }
        }
      }
    });
    try {
      // Passing true makes runBattle block until the battle ends, so jack[0] is already set when
      // it is read.
      engine.runBattle(new BattleSpecification(ROUNDS, new BattlefieldSpecification(800, 600),
          engine.getLocalRepository("brivetia.SimpleJack*," + enemy)), true);
    } finally {
      // The engine is closed even when the battle throws.
      engine.close();
    }
    return jack[0];
  }

  /** A SimpleJack outside a battle, its peer answering position, heading (degrees), energy and time. */
  private SimpleJack robot(double x, double y, double heading, double energy) {
    peer.put("getX", x);
    peer.put("getY", y);
    // The peer works in radians, while this helper takes degrees.
    peer.put("getBodyHeading", Math.toRadians(heading));
    peer.put("getGunHeading", Math.toRadians(heading));
    peer.put("getRadarHeading", Math.toRadians(heading));
    peer.put("getEnergy", energy);
    peer.put("getGunCoolingRate", 0.1);
    SimpleJack jack = new SimpleJack();
    jack.setPeer((IAdvancedRobotPeer) Proxy.newProxyInstance(SimpleJackTest.class.getClassLoader(),
        new Class<?>[] {IAdvancedRobotPeer.class}, (proxy, method, args) -> {
          Class<?> type = method.getReturnType();
          if (peer.containsKey(method.getName())) {
            return peer.get(method.getName());
          }
          // Unmapped calls must return a boxed zero or false, because a null from a
          // primitive-returning proxy method throws on unboxing.
          return type == double.class ? (Object) 0.0 : type == long.class ? (Object) 0L
              : type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
        }));
    // Discards the robot's printed output.
    jack.setOut(new PrintStream(OutputStream.nullOutputStream()));
    return jack;
  }

  /** Scans an enemy 396 px straight ahead at the next tick, with velocity 8 and the given heading. */
  private void scan(SimpleJack jack, double heading) {
    // The counter is static, so ticks keep rising across tests and never repeat.
    peer.put("getTime", ++time);
    jack.onScannedRobot(event(heading));
  }

  private static ScannedRobotEvent event(double heading) {
    // Arguments are name, energy 100, bearing 0, distance 396, heading in radians, velocity 8 and
    // not a sentry.
    return new ScannedRobotEvent("enemy", 100, 0, 396, Math.toRadians(heading), 8, false);
  }

  private static Object lastWave(SimpleJack jack) throws Exception {
    List<?> waves = (List<?>) field(jack, "waves");
    // This throws if no wave has been recorded yet.
    return waves.get(waves.size() - 1);
  }

  /** The last wave's shots, absolute angles by gun name. */
  private static Map<String, Double> shots(SimpleJack jack) throws Exception {
    Map<String, Double> shots = new HashMap<String, Double>();
    for (Map.Entry<?, ?> shot : ((Map<?, ?>) field(lastWave(jack), "solutions")).entrySet()) {
      // getName is looked up on each key's runtime class.
      Method name = shot.getKey().getClass().getMethod("getName");
      name.setAccessible(true);
      shots.put((String) name.invoke(shot.getKey()), (Double) shot.getValue());
    }
    return shots;
  }

  private static Object field(Object owner, String name) throws Exception {
    // getDeclaredField searches only the runtime class, so a field declared in a superclass raises
    // NoSuchFieldException.
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  private static void set(Object owner, String name, double value) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(owner, value);
  }
}
