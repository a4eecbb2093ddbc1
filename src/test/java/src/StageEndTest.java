package src;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// Job 10: every stage loads and ends (skip-stage cheat from the pause menu); the ends run the cutscenes and the
// Omnitrix minigames (won with fire) that unlock the aliens; after stage 13 the ending, then back to the menu.
@RunWith(InEmulator.class)
public class StageEndTest {

	// Title -> Extras > Cheats: the code -> Play -> New game -> Normal -> stage 0 playing.
	static void newGameWithCheat(String code) {
		Emulator.toMainMenu();
		ExtrasTest.open(27);
		ExtrasTest.open(8);
		ExtrasTest.waitState(7);
		assertTrue(ExtrasTest.enterCheat(code) >= 0);
		Emulator.press(Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT);
		ExtrasTest.open(113);
		Emulator.press(Emulator.FIRE, Emulator.FIRE);
		Emulator.waitFor("the intro", new Emulator.Condition() {
			boolean holds() {
				return Emulator.gameState() >= 300 && Emulator.gameState() <= 306;
			}
		});
		while (Emulator.gameState() != 0 || OmnitrixScreen.lastMatch != -1) {
			Emulator.press(Emulator.SOFT_RIGHT);
		}
	}

	static void waitGame(final int state) {
		Emulator.waitFor("game state " + state, new Emulator.Condition() {
			boolean holds() {
				return Emulator.gameState() == state;
			}
		});
	}

	// Pause menu > Cheats > Skip stage.
	static void skipStage() {
		ExtrasTest.tap(Emulator.SOFT_RIGHT);
		waitGame(65);
		ExtrasTest.tap(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
		waitGame(67);
		ExtrasTest.tap(Emulator.UP, Emulator.FIRE);
	}

	// The minigame (353): fire while the marker of the current ring is on the top button (result 0).
	static void winMinigame() {
		waitGame(353);
		assertEquals(0, ((Integer) Emulator.field(GameScreen.class, "minigameRound")).intValue());
		while (Emulator.gameState() == 353) {
			if (((Integer) Emulator.field(GameScreen.class, "minigameResult")).intValue() == 0
					&& ((Integer) Emulator.field(GameScreen.class, "minigameTick")).intValue() > 450) {
				ExtrasTest.tap(Emulator.FIRE);
				Emulator.sleep(100);
			}
			Emulator.sleep(20);
		}
		assertEquals(355, Emulator.gameState());
		ExtrasTest.tap(Emulator.FIRE);
	}

	@Test
	public void everyStageLoadsAndEndsThenTheEnding() {
		newGameWithCheat("skip88");
		int[] minigameAfter = { 0, 3, 5 };
		for (int stage = 0; stage <= 13; stage++) {
			waitGame(0);
			assertEquals(stage, GameUtils.scores[1]);
			assertEquals(OmnitrixScreen.nodeLabel(stage + 1), Emulator.field(GameScreen.class, "stageName"));
			int[][] events = (int[][]) Emulator.field(GameScreen.class, "eventScripts");
			assertEquals("stage " + stage + " ends with an end event", 2, events[events.length - 1][0]);
			boolean boss = false;
			for (int i = 1; i < Entity.entities.length; i++) {
				boss |= Entity.entities[i] != null && Entity.entities[i].type >= 13 && Entity.entities[i].type <= 16;
			}
			assertEquals("boss in stage " + stage, OmnitrixScreen.nodeLabel(stage + 1).startsWith(GameUtils.getString(2)), boss);
			skipStage();
			int aliens = GameUtils.scores[3];
			if (stage == 2 || stage == 5 || stage == 12 || stage == 13) {
				waitGame(19); // the cutscene's text
				assertEquals(305, Emulator.field(GameScreen.instance, "returnState"));
				Emulator.press(Emulator.SOFT_RIGHT);
			}
			if (aliens < 3 && stage == minigameAfter[aliens]) {
				winMinigame();
				assertEquals(aliens + 1, GameUtils.scores[3]);
			}
		}
		Emulator.waitFor("the menu after the ending", new Emulator.Condition() {
			boolean holds() {
				return GameScreen.instance == null && Emulator.menuState() == 6;
			}
		});
		assertEquals(14, GameUtils.scores[1]);
		assertTrue(GameUtils.musicOn);
	}
}
