package src;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// Job 11: the pause menu in play (right soft): continue, options, cheats (only the unlocked ones), help, quit.
@RunWith(InEmulator.class)
public class PauseMenuTest {

	/**
	 * Taps DOWN from the row the cursor is on, fires, and waits for the given state.
	 */
	static void choose(int downs, int state) {
		for (int i = 0; i < downs; i++) {
			Emulator.tap(Emulator.DOWN);
		}
		Emulator.tap(Emulator.FIRE);
		Emulator.waitGame(state);
	}

	// Opens a help topic (70/71) and checks that its text scrolls, then back to the topics (68).
	static void helpTopic(int downs, int state, int text) {
		choose(downs, state);
		assertEquals(GameUtils.getString(text), GameUtils.pendingText);
		Emulator.waitScroll();
		Emulator.tap(Emulator.SOFT_RIGHT);
		Emulator.waitGame(68);
	}

	@Test
	public void pauseMenuInPlay() {
		Emulator.newGame();
		// Unlocks the refill-health cheat.
		GameUtils.achievements[1] = true; // live33 (see ExtrasTest)
		// Continue.
		Emulator.pauseMenu();
		choose(0, 0);
		// Options: sound and vibration toggles.
		Emulator.pauseMenu();
		choose(1, 66);
		boolean sound = GameUtils.sfxEnabled, vibration = GameUtils.vibrationEnabled;
		// Inside Options, row 0 toggles sound and row 1 toggles vibration.
		choose(0, 66);
		choose(1, 66);
		assertEquals(!sound, GameUtils.sfxEnabled);
		assertEquals(!vibration, GameUtils.vibrationEnabled);
		Emulator.tap(Emulator.SOFT_RIGHT);
		Emulator.waitGame(65);
		// Cheats: infinite energy is locked, refill health unlocked (live33).
		choose(2, 67);
		choose(0, 67);
		assertFalse(GameUtils.infiniteEnergy);
		// Health is lowered first so that the refill shows.
		Entity.player.health = 10;
		choose(1, 67);
		assertEquals(Entity.healthTable[0], Entity.player.health);
		Emulator.tap(Emulator.SOFT_RIGHT);
		Emulator.waitGame(65);
		// Help: the two topics.
		choose(3, 68);
		helpTopic(0, 70, 184);
		helpTopic(1, 71, 185);
		Emulator.tap(Emulator.SOFT_RIGHT);
		Emulator.waitGame(65);
		// Quit: "No" stays, "Yes" goes back to the menu (name entry after a first game).
		choose(4, 69);
		// No returns to the pause menu (65). Yes leads to name entry (state 6) and drops
		// GameScreen.instance.
		choose(0, 65);
		choose(4, 69);
		Emulator.tap(Emulator.DOWN, Emulator.FIRE);
		Emulator.waitMenu(6);
		assertNull(GameScreen.instance);
	}
}
