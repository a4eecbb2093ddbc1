package src;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;


// Drives the running game (see InEmulator): presses keys on its canvas as a player would, waits, reads state.
final class Emulator {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static void press(int... keys) {
		for (int key : keys) {
			waitFor("the menu to settle", new Condition() {
				boolean holds() {
					return menu() == null || !((Boolean) field(menu(), "transitioning")).booleanValue();
				}
			});
			synchronized (GameEngine.engine) {
				GameEngine.engine.keyPressed(key);
			}
			sleep(120);
			GameEngine.engine.keyReleased(key);
			sleep(250);
		}
	}

	static void hold(int key, int ms) {
		GameEngine.engine.keyPressed(key);
		sleep(ms);
		GameEngine.engine.keyReleased(key);
		sleep(100);
	}

	static void type(String digits) {
		for (int i = 0; i < digits.length(); i++) {
			press(Canvas.KEY_NUM0 + digits.charAt(i) - '0');
		}
	}

	// (no lambdas: MicroEmulator's class loader reads no invokedynamic)
	static abstract class Condition {
		abstract boolean holds();
	}

	static void waitFor(String what, Condition c) {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(50);
		}
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	static Object field(Object owner, String name) {
		try {
			Class c = owner instanceof Class ? (Class) owner : owner.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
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
		return ((int[]) field(menu(), "current"))[0];
	}

	static int gameState() {
		return GameScreen.instance == null ? -1 : GameScreen.instance.state;
	}

	// Title -> main menu.
	static void toMainMenu() {
		waitFor("the dial animation", new Condition() {
			boolean holds() {
				return ((Integer) field(OmnitrixScreen.class, "tick")).intValue() > 3000;
			}
		});
		press(FIRE);
		waitFor("the main menu", new Condition() {
			boolean holds() {
				return menuState() == 1;
			}
		});
	}

	// Title -> Play -> New game -> Normal -> intro skipped -> stage 0 playing.
	static void newGame() {
		toMainMenu();
		press(FIRE, FIRE);
		waitFor("the intro", new Condition() {
			boolean holds() {
				return gameState() >= 300 && gameState() <= 306;
			}
		});
		while (gameState() != 0) {
			press(SOFT_RIGHT);
		}
	}
}
