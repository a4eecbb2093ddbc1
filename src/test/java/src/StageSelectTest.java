package src;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// Job 5: Boss battles (3 -> slot -> 132/86/77/142) and Challenge (147 -> slot -> 146/145/144/148), then 41-43;
// each place stays locked until the slot has gone past it (isUnlocked).
@RunWith(InEmulator.class)
public class StageSelectTest {

	@Test
	public void placesOpenAsTheSlotProgressesAndStartTheirStage() {
		Emulator.newGame();
		GameUtils.scores[1] = 4; // as if stages 0-3 had been won: Four Arms and Bellwood open, the rest not
		quit();
		Emulator.type("2");
		Emulator.press(Emulator.SOFT_LEFT, Emulator.SOFT_LEFT);

		start(3, 59, 132);
		go(86);
		Emulator.press(Emulator.FIRE);
		assertEquals("Kevin 11 is locked", 86, Emulator.menuNode());
		go(132);
		Emulator.press(Emulator.FIRE);
		assertEquals(42, Emulator.menuNode());
		play(3, 1, 1);

		quit();
		start(147, 65, 146);
		Emulator.press(Emulator.FIRE);
		assertEquals("The Swamp is locked", 146, Emulator.menuNode());
		go(145);
		Emulator.press(Emulator.FIRE);
		go(43);
		play(0, 2, 2);
	}

	// Title -> main menu -> Play -> item -> slot: the slot's places show, the first one selected.
	private static void start(int item, int slot, int first) {
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the main menu", new Emulator.Condition() {
			boolean holds() {
				return Emulator.menuState() == 1;
			}
		});
		Emulator.press(Emulator.FIRE);
		go(item);
		Emulator.press(Emulator.FIRE);
		go(slot);
		Emulator.press(Emulator.FIRE);
		assertEquals(first, Emulator.menuNode());
	}

	private static void play(int stage, int difficulty, int mode) {
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the stage", new Emulator.Condition() {
			boolean holds() {
				return Emulator.gameState() == 0 || Emulator.gameState() == 17;
			}
		});
		assertEquals(stage, GameUtils.scores[1]);
		assertEquals(difficulty, GameUtils.scores[0]);
		assertEquals(mode, GameUtils.playerState);
		assertNotNull(Entity.player);
	}

	private static void quit() {
		for (int i = 0; i < 30 && Emulator.gameState() != 65; i++) {
			int s = Emulator.gameState();
			if (s == 0 || s >= 17 && s <= 21) {
				Emulator.press(Emulator.SOFT_RIGHT);
			}
			Emulator.sleep(200);
		}
		Emulator.press(Emulator.UP, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
		Emulator.waitFor("the menu", new Emulator.Condition() {
			boolean holds() {
				return Emulator.gameState() == -1 && Emulator.menuState() != 1;
			}
		});
	}

	private static void go(int node) {
		for (int i = 0; i < 6 && Emulator.menuNode() != node; i++) {
			Emulator.press(Emulator.DOWN);
		}
		assertEquals(node, Emulator.menuNode());
	}
}
