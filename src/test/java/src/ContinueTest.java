package src;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// Job 4: Continue -> a used slot resumes that slot's stage, lives, aliens and score.
@RunWith(InEmulator.class)
public class ContinueTest {

	@Test
	public void continueResumesTheSlotsStageLivesAliensAndScore() {
		Emulator.newGame();
		// As if stage 0 had been played: points, a life lost; the skip cheat ends the stage and its minigame.
		GameUtils.score = 1230;
		Entity.lives = 2;
		GameUtils.achievements[4] = true;
		Emulator.skipStage();
		// 353 is the minigame, 355 the screen after it.
		Emulator.waitGame(353);
		Emulator.skipStage();
		Emulator.waitGame(355);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("stage 1", new Emulator.Condition() {
			boolean holds() {
				return GameUtils.scores[1] == 1 && Emulator.gameState() == 0;
			}
		});
		// Digit 2 tapped once enters the name "a".
		Emulator.endGame("2");
		Emulator.press(Emulator.FIRE);
		continueSlot();
		assertEquals(1, GameUtils.scores[1]);
		assertEquals(1, GameUtils.scores[0]);
		assertEquals(2, Entity.lives);
		assertEquals(1, GameUtils.scores[3]);
		assertEquals(1230, GameUtils.score);
		assertEquals("a", GameUtils.playerName);
		assertNotNull(Entity.player);

		// A named player goes from Quit to the scores, not the name entry: the life lost is kept too.
		Entity.lives = 1;
		Emulator.quit();
		Emulator.waitMenu(8);
		Emulator.press(Emulator.SOFT_LEFT, Emulator.FIRE);
		continueSlot();
		assertEquals(1, Entity.lives);
	}

	// Main menu -> Play -> Continue -> slot 1 (in use); nothing of the game is left in memory before.
	private static void continueSlot() {
		// Clears what continuing must restore, so the checks after it prove the values came from
		// the slot.
		GameUtils.scores = new int[5];
		GameUtils.score = 0;
		Entity.lives = 0;
		Emulator.press(Emulator.FIRE, Emulator.UP);
		// 94 is Continue.
		assertEquals(94, Emulator.menuNode());
		Emulator.press(Emulator.FIRE);
		Emulator.open(53);
		Emulator.waitGame(0);
	}
}
