package src;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

// Job 8: the boss of stage 1 fights, its bar shows its health, and beaten it gives its code (state 74) and ends the
// stage; the code is saved and listed under Extras > Codes.
@RunWith(InEmulator.class)
public class BossTest {

	/**
	 * Calls the canvas handlers holding the engine's lock, as the game thread does.
	 */
	static void key(int key, boolean down) {
		synchronized (GameEngine.engine) {
			if (down) {
				GameEngine.engine.keyPressed(key);
			} else {
				GameEngine.engine.keyReleased(key);
			}
		}
	}

	// Walks the hero up to the unit and punches it, closing any message on the way, until the game leaves play.
	static void fight(Entity boss, int stopHealth) {
		// Gives up after 30 s, and returns as soon as play leaves state 0.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end && boss.health > stopHealth) {
			if (Emulator.message()) {
				Emulator.tap(Emulator.SOFT_RIGHT);
				continue;
			}
			if (Emulator.gameState() != 0) {
				return;
			}
			int dx = boss.tileX - Entity.player.tileX, dy = boss.tileY - Entity.player.tileY;
			int h = dx > 0 ? Emulator.RIGHT : Emulator.LEFT;
			// Walks while more than 40 away across or 8 up or down. The horizontal key is held
			// only beyond 40, so closing in on the row does not overshoot.
			if (Math.abs(dx) > 40 || Math.abs(dy) > 8) {
				int v = Math.abs(dy) > 8 ? (dy > 0 ? Emulator.DOWN : Emulator.UP) : 0;
				key(h, Math.abs(dx) > 40);
				if (v != 0) {
					key(v, true);
				}
				Emulator.sleep(80);
				key(h, false);
				if (v != 0) {
					key(v, false);
				}
			} else {
				// facing 0 is taken as facing right: the hero turns before punching.
				if ((Entity.player.facing == 0) != (dx > 0)) {
					Emulator.tap(h);
				}
				Emulator.tap(Emulator.FIRE);
			}
			Emulator.sleep(40);
		}
	}

	@Test
	public void bossOfStageOneGivesItsCode() throws Exception {
		Emulator.newGame();
		assertEquals(0, GameUtils.unlockedCodes);
		// Stage 0 ends as if its end event fired, without its minigame: stage 1, the first boss stage.
		synchronized (GameEngine.engine) {
			// With no sub-events the stage ends without its minigame.
			Emulator.set(GameScreen.class, "subEvents", null);
			GameScreen.instance.setState(400);
		}
		Emulator.waitGame(0);
		assertEquals(1, GameUtils.scores[1]);
		// The hero stands at the boss wave's column (the earlier events passed).
		int[][] events = (int[][]) Emulator.field(GameScreen.class, "eventScripts");
		short[] columns = (short[]) Emulator.field(GameScreen.class, "eventTriggers");
		// The boss wave is the last event but one.
		int wave = events.length - 2;
		assertEquals(1, events[wave][0]);
		synchronized (GameEngine.engine) {
			Emulator.set(GameScreen.class, "eventIndex", new Integer(wave));
			// Centre of the wave's 46-wide column in 10-bit fixed point: column 10 gives (460 +
			// 23) << 10.
			Entity.player.xFixed = columns[wave] * 46 + 23 << 10;
			Entity.player.tileX = (short) (Entity.player.xFixed >> 10);
		}
		Emulator.waitFor("the boss", new Emulator.Condition() {
			boolean holds() {
				return Entity.bossEntity != null;
			}
		});
		Entity boss = Entity.bossEntity;
		assertEquals(13, boss.type);
		assertEquals(Entity.healthTable[13], boss.health);
		// Fights until 10 health is lost. Health then drops to 1, so the next hit beats the boss.
		fight(boss, Entity.healthTable[13] - 10);
		assertTrue("the hero's punches hurt the boss", boss.health < Entity.healthTable[13]);
		assertTrue((Integer) Emulator.field(GameScreen.class, "hpBarWidth") < 77);
		boss.health = 1;
		fight(boss, -1000);
		Emulator.waitGame(74);
		assertEquals(1 << 1, GameUtils.unlockedCodes); // boss 0, Normal
		assertTrue(OmnitrixScreen.pendingText.startsWith(OmnitrixScreen.codeTable[1][0]));
		Emulator.tap(Emulator.SOFT_RIGHT);
		Emulator.waitGame(0);
		assertEquals(2, GameUtils.scores[1]);
		byte[] saved = RecordStore.openRecordStore("gamerec", false).getRecord(1);
		// Byte 7 of record 1 holds the codes bitmask.
		assertEquals(1 << 1, saved[7]);
		// Pause > Quit > Yes, the name, the high scores, the title, then Extras > Codes.
		Emulator.endGame("1");
		Emulator.press(Emulator.FIRE);
		Emulator.waitMenu(1);
		Emulator.open(27);
		Emulator.open(143);
		Emulator.waitMenu(10);
		String codes = GameUtils.pendingName;
		assertTrue(codes, codes.indexOf(GameUtils.getString(39) + ": " + OmnitrixScreen.codeTable[1][0]) > codes.indexOf(GameUtils.getString(4)));
		// Exactly one code of four capitals and two digits is listed.
		assertEquals(1, codes.split("[A-Z]{4}[0-9]{2}").length - 1);
	}
}
