package src;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class ScriptTest {

	static void log(String s) {
		System.out.println("T3 " + GameScreen.totalTicks + " " + s);
	}

	static int col() {
		return (Entity.player.xFixed >> 10) / 46;
	}

	static void call(Object o, String name) {
		try {
			Class c = o instanceof Class ? (Class) o : o.getClass();
			Method m = c.getDeclaredMethod(name);
			m.setAccessible(true);
			m.invoke(o instanceof Class ? null : o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void loadStage(int s) {
		synchronized (GameEngine.engine) {
			GameUtils.scores[1] = s;
			GameScreen.instance.setState(256);
			call(GameScreen.class, "unloadStage");
		}
		Emulator.waitFor("stage", new Emulator.Condition() {
			boolean holds() {
				return Emulator.gameState() == 0;
			}
		});
	}

	static void skipDialogs() {
		while (Emulator.gameState() >= 16 && Emulator.gameState() <= 22) {
			if (Emulator.gameState() == 19) {
				Emulator.press(Emulator.SOFT_RIGHT);
			} else {
				Emulator.sleep(100);
			}
		}
	}

	static int[] minHp = new int[40];
	static boolean[] dead = new boolean[40];
	static boolean[] seen = new boolean[40];

	static int stuck;

	static void play(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (Emulator.gameState() != 400 && Emulator.gameState() < 256 && System.currentTimeMillis() < end) {
			skipDialogs();
			Entity t = null;
			for (int i = 1; i < Entity.entities.length; i++) {
				Entity e = Entity.entities[i];
				if (e.type <= 16 && e.type > 0 || e.type >= 18 && e.type <= 22 || e.type == 33) {
					if (!seen[e.type] || e.health < minHp[e.type]) {
						minHp[e.type] = e.health;
					}
					seen[e.type] = true;
				}
				if (e.type >= 1 && e.type <= 16 && e.active && e.visible
						&& (t == null || Math.abs(e.tileX - Entity.player.tileX) < Math.abs(t.tileX - Entity.player.tileX))) {
					t = e;
				}
			}
			if (t == null || Math.abs(t.tileX - Entity.player.tileX) > 200) {
				int x0 = Entity.player.tileX;
				Emulator.hold(Emulator.RIGHT, 300);
				if (Entity.player.tileX == x0 && Emulator.gameState() == 0 && GameScreen.scrollMax > Entity.player.tileX + 150 && ++stuck > 4) {
					stuck = 0;
					synchronized (GameEngine.engine) {
						Entity.player.xFixed += 46 << 10;
					}
					log("teleport at col " + col());
				}
				continue;
			}
			int dx = t.tileX - Entity.player.tileX, dy = t.tileY - Entity.player.tileY;
			if (t.type >= 5 && t.type <= 8) log("t type " + t.type + " hp " + t.health + " dx " + dx + " dy " + dy + " act " + Emulator.field(t, "action") + " script " + (t.script == Emulator.field(Entity.class, "defaultScript") ? "def" : "" + t.script.length) + " pact " + Emulator.field(Entity.player, "action") + " pface " + (int) Entity.player.facing + " dist " + Emulator.field(t, "distSq"));
			if (dy > 4) {
				Emulator.hold(Emulator.DOWN, 80);
			} else if (dy < -4) {
				Emulator.hold(Emulator.UP, 80);
			}
			if (dx > 40) {
				Emulator.hold(Emulator.RIGHT, 150);
			} else if (dx < -40) {
				Emulator.hold(Emulator.LEFT, 150);
			} else if ((dx > 0) != (Entity.player.facing == '\0')) {
				Emulator.hold(dx > 0 ? Emulator.RIGHT : Emulator.LEFT, 40);
			}
			Emulator.press(Emulator.FIRE);
		}
		log("end state " + Emulator.gameState() + " col " + col());
		for (int i = 0; i < 40; i++) {
			if (seen[i]) {
				log("type " + i + " minHp " + minHp[i]);
			}
		}
	}

	@Test
	public void explore() {
		Emulator.newGame();
		GameUtils.debugMode = true;
		int[] stages = { 4 };
		for (int k = 0; k < stages.length; k++) {
			loadStage(stages[k]);
			synchronized (GameEngine.engine) {
				for (int i = 1; i < Entity.entities.length; i++) {
					Entity e = Entity.entities[i];
					if (e.route != null && e.route[0] == 0) {
						e.type = 8;
						e.health = Entity.healthTable[8];
						e.sprite = GameScreen.unitSheets[8];
					}
				}
			}
			log("stage " + stages[k] + " loaded, units " + Entity.entities.length);
			play(45000);
		}
	}
}
