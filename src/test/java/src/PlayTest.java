/*
 * One test plays stage 0 through injected key events. The helpers find the player's column,
 * dismiss dialogues and line up attacks, and the static effect flag is set inside attack and read
 * once the wave is cleared. Each step waits under a time limit, so a stuck game fails instead of
 * hanging.
 */
package src;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// Job 6: stage 0 played by keys: moving, the first wave (message with portrait, camera locked),
// fighting it (health falls, hit effects, score), the camera freed, a dash combo, a crate broken.
@RunWith(InEmulator.class)
public class PlayTest {

	static int col() {
		// xFixed keeps 10 fractional bits and a column is 46 px wide, so xFixed 376832 is 368 px,
		// which is column 8.
		return (Entity.player.xFixed >> 10) / 46;
	}

	static Entity[] wave() {
		return (Entity[]) Emulator.field(GameScreen.class, "waveUnits");
	}

	static boolean effectShown() {
		boolean[] slots = (boolean[]) Emulator.field(GameUtils.class, "slotActive");
		for (int i = 0; i < slots.length; i++) {
			if (slots[i]) {
				return true;
			}
		}
		return false;
	}

	static void skipDialogs() {
		// Only state 19 takes right soft to close the dialogue; in any other message state the
		// loop just waits.
		while (Emulator.message()) {
			if (Emulator.gameState() == 19) {
				Emulator.press(Emulator.SOFT_RIGHT);
			}
			Emulator.sleep(100);
		}
	}

	static final int[] JOYSTICK = { Emulator.UP, Emulator.DOWN, Emulator.LEFT, Emulator.RIGHT, Emulator.FIRE };

	// Faces the unit, lines up with it and punches once, with the keys up, down, left, right, fire.
	static void attack(Entity t, int[] keys) {
		int dx = t.tileX - Entity.player.tileX, dy = t.tileY - Entity.player.tileY;
		if (dy > 4 || dy < -4) {
			Emulator.hold(dy > 0 ? keys[1] : keys[0], 80);
		}
		if (dx > 40 || dx < -40) {
			Emulator.hold(dx > 0 ? keys[3] : keys[2], 150);
		} else if ((dx > 0) != (Entity.player.facing == '\0')) {
			Emulator.hold(dx > 0 ? keys[3] : keys[2], 40);
		}
		GameEngine.engine.keyPressed(keys[4]);
		// Fire stays down for 500 ms (25 × 20 ms), and any active effect slot seen in that time
		// sets the shared effect flag.
		for (int i = 0; i < 25; i++) {
			effect |= effectShown();
			Emulator.sleep(20);
		}
		GameEngine.engine.keyReleased(keys[4]);
	}

	static boolean effect;

	@Test
	public void stageZeroIsPlayedByKeys() {
		Emulator.newGame();
		int x = Entity.player.tileX, y = Entity.player.tileY;
		// Holding up while right is held for 500 ms must move the hero up and right at once.
		GameEngine.engine.keyPressed(Emulator.UP);
		Emulator.hold(Emulator.RIGHT, 500);
		GameEngine.engine.keyReleased(Emulator.UP);
		assertTrue("diagonal move", Entity.player.tileX > x && Entity.player.tileY < y);

		boolean message = false;
		while (col() < 8) {
			message |= Emulator.message();
			skipDialogs();
			Emulator.hold(Emulator.RIGHT, 300);
		}
		message |= Emulator.message();
		assertTrue("the wave's message", message);
		assertTrue("with a portrait", ((int[]) Emulator.field(GameScreen.class, "pagePortraits"))[0] >= 0);
		assertEquals("camera locked on the wave", 12 * 46, GameScreen.scrollMax);

		Entity first = null;
		int firstHealth = 0;
		long end = System.currentTimeMillis() + 40000;
		// Each round targets the visible active unit nearest in x; the fight ends when no unit in
		// the wave is active or after 40 s.
		for (boolean alive = true; alive && System.currentTimeMillis() < end;) {
			skipDialogs();
			alive = false;
			Entity t = null;
			for (int i = 0; i < wave().length; i++) {
				Entity e = wave()[i];
				if (e != null && e.active) {
					alive = true;
					if (e.visible && (t == null || Math.abs(e.tileX - Entity.player.tileX) < Math.abs(t.tileX - Entity.player.tileX))) {
						t = e;
					}
				}
			}
			if (t != null) {
				if (first == null) {
					first = t;
					firstHealth = t.health;
				}
				attack(t, JOYSTICK);
			}
		}
		assertTrue("an enemy hurt", first.health < firstHealth);
		assertTrue("hit effects", effect);
		assertTrue("score", GameUtils.score > 0);
		assertEquals("wave cleared, camera free", GameScreen.mapPixelWidth, GameScreen.scrollMax);

		// double tap forward: the dash combo (49, then 24); again if the taps came while the hero was busy
		boolean dashed = false;
		end = System.currentTimeMillis() + 20000;
		while (!dashed && System.currentTimeMillis() < end) {
			skipDialogs();
			Emulator.hold(Emulator.RIGHT, 100);
			Emulator.doubleTap(Emulator.RIGHT);
			// Checks for action 24 for up to 1 s (20 × 50 ms) after each double tap.
			for (int i = 0; i < 20 && !dashed; i++) {
				dashed = ((Integer) Emulator.field(Entity.player, "action")).intValue() == 24;
				Emulator.sleep(50);
			}
		}
		assertTrue("the dash", dashed);

		final Entity crate = Entity.walls[0];
		while (col() < 10) {
			skipDialogs();
			Emulator.hold(Emulator.RIGHT, 300);
		}
		end = System.currentTimeMillis() + 15000;
		while (crate.active && System.currentTimeMillis() < end) {
			skipDialogs();
			attack(crate, JOYSTICK);
		}
		assertFalse("crate broken", crate.active);
		assertTrue("pickups dropped", Entity.particleCount > 0);
	}
}
