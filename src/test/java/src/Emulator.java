package src;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;


// Drives the running game (see InEmulator): presses keys on its canvas as a player would, waits, reads state.
final class Emulator {

	/**
	 * Key codes the emulated device sends. GameEngine.keyBit maps -6 and -7 itself, and the rest
	 * through getGameAction.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static void press(int... keys) {
		for (int key : keys) {
			// Each key waits for any menu slide to end, so it reaches a settled menu.
			waitFor("the menu to settle", new Condition() {
				boolean holds() {
					return menu() == null || !((Boolean) field(menu(), "transitioning")).booleanValue();
				}
			});
			synchronized (GameEngine.engine) {
				GameEngine.engine.keyPressed(key);
			}
			// Held 120 ms, three 40 ms frames, then 250 ms for the key to be handled.
			sleep(120);
			GameEngine.engine.keyReleased(key);
			sleep(250);
		}
	}

	// A quick key press (a few frames long), where no menu slide has to settle.
	static void tap(int... keys) {
		for (int key : keys) {
			synchronized (GameEngine.engine) {
				GameEngine.engine.keyPressed(key);
			}
			sleep(60);
			GameEngine.engine.keyReleased(key);
			sleep(70);
		}
	}

	static void hold(int key, int ms) {
		GameEngine.engine.keyPressed(key);
		sleep(ms);
		GameEngine.engine.keyReleased(key);
		sleep(100);
	}

	// Twice quickly, as for a dash or a roll.
	static void doubleTap(int key) {
		for (int i = 0; i < 2; i++) {
			GameEngine.engine.keyPressed(key);
			sleep(50);
			GameEngine.engine.keyReleased(key);
			sleep(50);
		}
	}

	static void type(String digits) {
		for (int i = 0; i < digits.length(); i++) {
			// '3' becomes KEY_NUM3.
			press(Canvas.KEY_NUM0 + digits.charAt(i) - '0');
		}
	}

	// (no lambdas: MicroEmulator's class loader reads no invokedynamic)
	static abstract class Condition {
		abstract boolean holds();
	}

	static void waitFor(String what, Condition c) {
		// Fails with what was awaited after 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(50);
		}
	}

	static void waitGame(final int state) {
		waitFor("game state " + state, new Condition() {
			boolean holds() {
				return gameState() == state;
			}
		});
	}

	// The game has ended and a menu is back.
	static void waitMenu() {
		waitFor("the menu", new Condition() {
			boolean holds() {
				return GameScreen.instance == null && menu() != null;
			}
		});
	}

	static void waitMenu(final int state) {
		waitFor("menu state " + state, new Condition() {
			boolean holds() {
				return menuState() == state;
			}
		});
	}

	// The MIDlet has ended its game thread.
	static void waitStopped() {
		waitFor("the game thread to end", new Condition() {
			boolean holds() {
				return !((Thread) field(GameEngine.engine, "thread")).isAlive();
			}
		});
	}

	// A scrolling text (help, credits) moves on.
	static void waitScroll() {
		final int start = GameUtils.animTime;
		waitFor("the text to scroll", new Condition() {
			boolean holds() {
				// Waits until animTime has moved 20 << 10 (20480) beyond its start.
				return GameUtils.animTime > start + (20 << 10);
			}
		});
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	static Object field(Object owner, String name) {
		try {
			// A Class as owner means a static member.
			Class c = owner instanceof Class ? (Class) owner : owner.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object owner, String name, Object value) throws Exception {
		Class c = owner instanceof Class ? (Class) owner : owner.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner instanceof Class ? null : owner, value);
	}

	static Object invoke(Object owner, String name, Class[] types, Object[] args) throws Exception {
		Class c = owner instanceof Class ? (Class) owner : owner.getClass();
		Method m = c.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(owner instanceof Class ? null : owner, args);
	}

	// The emulator's own MIDletAccess for the game (its MIDletBridge is the system class loader's; the
	// one the tests see through the MIDlet's class loader is an empty copy): pauseApp, startApp or destroyApp.
	static void ams(String call) throws Exception {
		ClassLoader system = ClassLoader.getSystemClassLoader();
		Object access = system.loadClass("org.microemu.MIDletBridge").getMethod("getMIDletAccess", MIDlet.class)
				.invoke(null, GameEngine.host);
		Class type = system.loadClass("org.microemu.MIDletAccess");
		if (call.equals("destroyApp")) {
			type.getMethod(call, boolean.class).invoke(access, Boolean.TRUE);
		} else {
			type.getMethod(call).invoke(access);
		}
	}

	static OmnitrixScreen menu() {
		return (OmnitrixScreen) field(GameEngine.engine, "menu");
	}

	static int menuState() {
		OmnitrixScreen m = menu();
		return m == null ? -1 : ((Integer) field(m, "state")).intValue();
	}

	static int menuNode() {
		// current[0] is the selected node.
		return ((int[]) field(menu(), "current"))[0];
	}

	static int gameState() {
		return GameScreen.instance == null ? -1 : GameScreen.instance.state;
	}

	// A message (states 17-21) on screen in play.
	static boolean message() {
		return gameState() >= 17 && gameState() <= 21;
	}

	static int playing() {
		return ((Integer) field(GameUtils.class, "playingSound")).intValue();
	}

	// Waits for the menu music (1) to play.
	static void waitMenuMusic() {
		waitFor("the menu music", new Condition() {
			boolean holds() {
				return playing() == 1;
			}
		});
	}

	// The last obstacle of the type in the stage.
	static Entity blocker(int type) {
		Entity o = null;
		// The last match wins.
		for (int i = 0; i < Entity.blockers.length; i++) {
			if (Entity.blockers[i].type == type) {
				o = Entity.blockers[i];
			}
		}
		return o;
	}

	// In a menu list: down to the item.
	static void go(int node) {
		// Goes down at most 8 times, then checks that the item was reached.
		for (int i = 0; i < 8 && menuNode() != node; i++) {
			press(DOWN);
		}
		assertEquals(node, menuNode());
	}

	// In a menu list: down to the item, then enter it.
	static void open(int node) {
		go(node);
		press(FIRE);
	}

	// Title -> main menu.
	static void toMainMenu() {
		waitFor("the dial animation", new Condition() {
			boolean holds() {
				// The title takes FIRE only after tick passes 3000.
				return ((Integer) field(OmnitrixScreen.class, "tick")).intValue() > 3000;
			}
		});
		press(FIRE);
		waitMenu(1);
	}

	// Title -> Play -> New game -> Normal -> intro skipped -> stage 0 playing.
	static void newGame() {
		toMainMenu();
		press(FIRE, FIRE);
		skipIntro();
	}

	// The intro (300-306) skipped with right soft, the stage playing.
	static void skipIntro() {
		waitFor("the intro", new Condition() {
			boolean holds() {
				return gameState() >= 300 && gameState() <= 306;
			}
		});
		// Right soft until play starts (state 0).
		while (gameState() != 0) {
			press(SOFT_RIGHT);
		}
	}

	// As if the stage had been reached: stage n loads and plays.
	static void loadStage(int n) throws Exception {
		synchronized (GameEngine.engine) {
			GameUtils.scores[1] = n;
			// The stage is set and the old one unloaded under the lock, so no frame runs in
			// between.
			GameScreen.instance.setState(256);
			invoke(GameScreen.class, "unloadStage", new Class[0], new Object[0]);
		}
		waitGame(0);
	}

	// Right soft: a message on screen closes first, then the pause menu opens (65).
	static void pauseMenu() {
		// Up to 30 tries, 200 ms apart.
		for (int i = 0; i < 30 && gameState() != 65; i++) {
			int s = gameState();
			if (s == 0 || s == 353 || message()) {
				press(SOFT_RIGHT);
			}
			sleep(200);
		}
		assertEquals(65, gameState());
	}

	// Pause menu > Quit > Yes: the game ends and the menu is back (name entry, the scores or the title).
	static void quit() {
		pauseMenu();
		// Up to Quit, enter, down to Yes, enter.
		press(UP, FIRE, DOWN, FIRE);
		waitMenu();
	}

	// Quit after a slot's first game: the name typed on the keypad, the score table, back at the title.
	static void endGame(String digits) {
		quit();
		waitMenu(6);
		type(digits);
		press(SOFT_LEFT, SOFT_LEFT);
	}

	// Pause menu > Cheats > Skip stage (the cheat unlocked).
	static void skipStage() {
		pauseMenu();
		// Taps, not presses: the pause menu has no slide to wait for. 67 is the cheats list.
		tap(DOWN, DOWN, FIRE);
		waitGame(67);
		tap(UP, FIRE);
	}
}
