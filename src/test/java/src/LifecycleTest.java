package src;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class LifecycleTest {

	// Job 18: the phone pauses the MIDlet in play: the pause menu (34) opens and the music stops; then it
	// destroys it: the game thread ends and the sound player is released.
	@Test
	public void pauseOpensThePauseMenuAndDestroyReleases() throws Exception {
		Emulator.newGame();
		Emulator.waitFor("the stage music", new Emulator.Condition() {
			boolean holds() {
				return Emulator.playing() >= 2;
			}
		});
		Emulator.ams("pauseApp");
		assertEquals(34, Emulator.gameState());
		assertEquals(-1, Emulator.playing());
		Emulator.ams("destroyApp");
		assertNull(Emulator.field(GameUtils.class, "soundPlayer"));
		Emulator.waitStopped();
	}
}
