package src;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// Job 10: every stage loads and ends (skip-stage cheat from the pause menu); the ends run the cutscenes and the
// Omnitrix minigames (won with fire) that unlock the aliens; after stage 13 the ending, then back to the menu.
@RunWith(InEmulator.class)
public class StageEndTest {

	// The minigame (353): fire while the marker of the current ring is on the top button (result 0).
	static void winMinigame() {
		Emulator.waitGame(353);
		assertEquals(0, ((Integer) Emulator.field(GameScreen.class, "minigameRound")).intValue());
		while (Emulator.gameState() == 353) {
			// Fires only while the result is 0 and the tick is past 450. The longer sleep after a
			// tap gives the round time to react before the next check.
			if (((Integer) Emulator.field(GameScreen.class, "minigameResult")).intValue() == 0
					&& ((Integer) Emulator.field(GameScreen.class, "minigameTick")).intValue() > 450) {
				Emulator.tap(Emulator.FIRE);
				Emulator.sleep(100);
			}
			Emulator.sleep(20);
		}
		// A won minigame must end in state 355, which the fire after it dismisses.
		assertEquals(355, Emulator.gameState());
		Emulator.tap(Emulator.FIRE);
	}

	@Test
	public void everyStageLoadsAndEndsThenTheEnding() {
		Emulator.newGame();
		// The skip-stage cheat used by skipStage below needs this achievement.
		GameUtils.achievements[4] = true; // skip88 (see ExtrasTest)
		// Indexed by the number of aliens unlocked so far. The first minigame follows stage 0, the
		// second stage 3 and the third stage 5, and after three aliens there are none.
		int[] minigameAfter = { 0, 3, 5 };
		for (int stage = 0; stage <= 13; stage++) {
			Emulator.waitGame(0);
			assertEquals(stage, GameUtils.scores[1]);
			assertEquals(OmnitrixScreen.stageLabel(stage + 1), Emulator.field(GameScreen.class, "stageName"));
			int[][] events = (int[][]) Emulator.field(GameScreen.class, "eventScripts");
			// The last event script of every stage must be of type 2.
			assertEquals("stage " + stage + " ends with an end event", 2, events[events.length - 1][0]);
			boolean boss = false;
			for (int i = 1; i < Entity.entities.length; i++) {
				boss |= Entity.entities[i] != null && Entity.entities[i].type >= 13 && Entity.entities[i].type <= 16;
			}
			// A stage must hold an entity of type 13-16 exactly when its label starts with string
			// 2. Slot 0 is left out of the search.
			assertEquals("boss in stage " + stage, OmnitrixScreen.stageLabel(stage + 1).startsWith(GameUtils.getString(2)), boss);
			Emulator.skipStage();
			// Read before any cutscene or minigame, so it is the count the stage began with and
			// can index minigameAfter.
			int aliens = GameUtils.scores[3];
			// Only these stage ends show a cutscene, and right soft leaves its text.
			if (stage == 2 || stage == 5 || stage == 12 || stage == 13) {
				Emulator.waitGame(19); // the cutscene's text
				assertEquals(305, Emulator.field(GameScreen.instance, "returnState"));
				Emulator.press(Emulator.SOFT_RIGHT);
			}
			if (aliens < 3 && stage == minigameAfter[aliens]) {
				winMinigame();
				assertEquals(aliens + 1, GameUtils.scores[3]);
			}
		}
		Emulator.waitMenu(6); // after the ending
		assertNull(GameScreen.instance);
		// After stage 13 the stage counter reads 14 and the game screen is gone.
		assertEquals(14, GameUtils.scores[1]);
		assertTrue(GameUtils.gameCompleted);
	}
}
