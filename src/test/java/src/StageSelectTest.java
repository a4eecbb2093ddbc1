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
		Emulator.endGame("2");

		start(3, 59, 132);
		Emulator.open(86);
		// Opening a locked place must leave the selection on it instead of going into it.
		assertEquals("Kevin 11 is locked", 86, Emulator.menuNode());
		Emulator.open(132);
		// An open place leads to node 42 before the stage starts.
		assertEquals(42, Emulator.menuNode());
		play(3, 1, 1);

		Emulator.quit();
		start(147, 65, 146);
		Emulator.press(Emulator.FIRE);
		assertEquals("The Swamp is locked", 146, Emulator.menuNode());
		Emulator.open(145);
		Emulator.go(43);
		play(0, 2, 2);
	}

	// Title -> main menu -> Play -> item -> slot: the slot's places show, the first one selected.
	private static void start(int item, int slot, int first) {
		Emulator.press(Emulator.FIRE);
		Emulator.waitMenu(1);
		Emulator.press(Emulator.FIRE);
		Emulator.open(item);
		Emulator.open(slot);
		assertEquals(first, Emulator.menuNode());
	}

	private static void play(int stage, int difficulty, int mode) {
		Emulator.press(Emulator.FIRE);
		// A message may show instead of the stage, and either one ends the wait. The asserts below
		// then check the values the chosen place set.
		Emulator.waitFor("the stage", new Emulator.Condition() {
			boolean holds() {
				return Emulator.gameState() == 0 || Emulator.message();
			}
		});
		// scores[1] is the stage, scores[0] the difficulty, and playerState the mode.
		assertEquals(stage, GameUtils.scores[1]);
		assertEquals(difficulty, GameUtils.scores[0]);
		assertEquals(mode, GameUtils.playerState);
		assertNotNull(Entity.player);
	}
}
