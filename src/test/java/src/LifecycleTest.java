package src;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class LifecycleTest {

	static int countdown() {
		return ((Integer) Emulator.field(GameScreen.class, "countdown")).intValue();
	}

	// Job 18: the phone pauses the MIDlet: the music stops and nothing moves on until startApp; on the menu the
	// music comes back, in play the pause menu (34) is open, the minigame's countdown has kept its time. Then it
	// destroys it: the game thread ends and the sound player is released.
	@Test
	public void pauseHoldsTheGameUntilStartAppAndDestroyReleases() throws Exception {
		Emulator.toMainMenu();
		Emulator.waitMenuMusic();
		Emulator.ams("pauseApp");
		// -1: no music playing.
		assertEquals(-1, Emulator.playing());
		Emulator.ams("startApp");
		Emulator.waitMenuMusic();

		Emulator.press(Emulator.FIRE, Emulator.FIRE);
		Emulator.skipIntro();
		Emulator.ams("pauseApp");
		// In play, pausing opens the pause menu at once.
		assertEquals(34, Emulator.gameState());
		assertEquals(-1, Emulator.playing());
		// Half a second later nothing has moved on.
		Emulator.sleep(500);
		assertEquals(34, Emulator.gameState());
		Emulator.ams("startApp");
		// The pause menu (65) is shown once the canvas is back.
		Emulator.waitGame(65);

		Emulator.tap(Emulator.SOFT_RIGHT);
		Emulator.waitGame(0);
		GameUtils.achievements[4] = true; // skip88 (see ExtrasTest)
		Emulator.skipStage();
		Emulator.waitGame(353);
		// Lets the minigame's countdown start first.
		Emulator.sleep(500);
		Emulator.ams("pauseApp");
		final int left = countdown();
		// 1.5 s paused leaves the countdown as it was.
		Emulator.sleep(1500);
		assertEquals(left, countdown());
		assertEquals(353, Emulator.gameState());
		Emulator.ams("startApp");
		Emulator.waitFor("the countdown again", new Emulator.Condition() {
			boolean holds() {
				return countdown() < left;
			}
		});

		Emulator.ams("destroyApp");
		// Destroying the MIDlet has dropped the sound player.
		assertNull(Emulator.field(GameUtils.class, "soundPlayer"));
		Emulator.waitStopped();
	}
}
