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
		GameUtils.energy = 1230;
		Entity.lives = 2;
		GameUtils.achievements[4] = true;
		skip();
		Emulator.waitFor("the minigame", new Emulator.Condition() {
			boolean holds() {
				return Emulator.gameState() == 353;
			}
		});
		skip();
		Emulator.waitFor("the minigame won", new Emulator.Condition() {
			boolean holds() {
				return Emulator.gameState() == 355;
			}
		});
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("stage 1", new Emulator.Condition() {
			boolean holds() {
				return GameUtils.scores[1] == 1 && Emulator.gameState() == 0;
			}
		});
		quit();
		Emulator.waitFor("name entry", new Emulator.Condition() {
			boolean holds() {
				return Emulator.menuState() == 6;
			}
		});
		Emulator.type("2");
		Emulator.press(Emulator.SOFT_LEFT, Emulator.SOFT_LEFT, Emulator.FIRE);
		continueSlot();
		assertEquals(1, GameUtils.scores[1]);
		assertEquals(1, GameUtils.scores[0]);
		assertEquals(2, Entity.lives);
		assertEquals(1, GameUtils.scores[3]);
		assertEquals(1230, GameUtils.energy);
		assertEquals("a", GameUtils.playerName);
		assertNotNull(Entity.player);

		// A named player goes from Quit to the scores, not the name entry: the life lost is kept too.
		Entity.lives = 1;
		quit();
		Emulator.press(Emulator.SOFT_LEFT, Emulator.FIRE);
		continueSlot();
		assertEquals(1, Entity.lives);
	}

	// Main menu -> Play -> Continue -> slot 1 (in use); nothing of the game is left in memory before.
	private static void continueSlot() {
		GameUtils.scores = new int[5];
		GameUtils.energy = 0;
		Entity.lives = 0;
		Emulator.press(Emulator.FIRE, Emulator.UP);
		assertEquals(94, Emulator.menuNode());
		Emulator.press(Emulator.FIRE);
		for (int i = 0; i < 3 && Emulator.menuNode() != 53; i++) {
			Emulator.press(Emulator.DOWN);
		}
		assertEquals(53, Emulator.menuNode());
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the game", new Emulator.Condition() {
			boolean holds() {
				return Emulator.gameState() == 0;
			}
		});
	}

	private static void quit() {
		pauseMenu();
		Emulator.press(Emulator.UP, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
		Emulator.waitFor("the menu", new Emulator.Condition() {
			boolean holds() {
				return Emulator.menuState() == 6 || Emulator.menuState() == 8;
			}
		});
	}

	private static void skip() {
		pauseMenu();
		Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.UP, Emulator.FIRE);
	}

	// Right soft: a message on screen closes first, then the pause menu opens.
	private static void pauseMenu() {
		for (int i = 0; i < 30 && Emulator.gameState() != 65; i++) {
			int s = Emulator.gameState();
			if (s == 0 || s == 353 || s >= 17 && s <= 21) {
				Emulator.press(Emulator.SOFT_RIGHT);
			}
			Emulator.sleep(200);
		}
		assertEquals(65, Emulator.gameState());
	}
}
