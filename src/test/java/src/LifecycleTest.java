package src;

import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class LifecycleTest {

	// The emulator's own MIDletAccess for the game (its MIDletBridge is the system class loader's; the
	// one this class sees through the MIDlet's class loader is an empty copy).
	private static void ams(String call) throws Exception {
		ClassLoader system = ClassLoader.getSystemClassLoader();
		Object access = system.loadClass("org.microemu.MIDletBridge").getMethod("getMIDletAccess", MIDlet.class)
				.invoke(null, GameEngine.host);
		Class type = system.loadClass("org.microemu.MIDletAccess");
		if (call.equals("pauseApp")) {
			type.getMethod(call).invoke(access);
		} else {
			type.getMethod(call, boolean.class).invoke(access, Boolean.TRUE);
		}
	}

	// Job 18: the phone pauses the MIDlet in play: the pause menu (34) opens and the music stops; then it
	// destroys it: the game thread ends and the sound player is released.
	@Test
	public void pauseOpensThePauseMenuAndDestroyReleases() throws Exception {
		Emulator.newGame();
		Emulator.waitFor("the stage music", new Emulator.Condition() {
			boolean holds() {
				return ((Integer) Emulator.field(GameUtils.class, "playingSound")).intValue() >= 2;
			}
		});
		ams("pauseApp");
		assertEquals(34, Emulator.gameState());
		assertEquals(-1, ((Integer) Emulator.field(GameUtils.class, "playingSound")).intValue());
		ams("destroyApp");
		assertNull(Emulator.field(GameUtils.class, "soundPlayer"));
		Emulator.waitFor("the game thread to end", new Emulator.Condition() {
			boolean holds() {
				return !((Thread) Emulator.field(GameEngine.engine, "thread")).isAlive();
			}
		});
	}
}
