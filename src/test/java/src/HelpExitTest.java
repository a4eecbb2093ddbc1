package src;

import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpExitTest {

	// Job 15: Help (82) shows text 186 in state 5; right soft goes back to the menu on Help, and so does
	// reading the text to its end.
	@Test
	public void a_helpShowsItsTextAndBackReturnsToTheMenu() {
		Emulator.toMainMenu();
		// Two ups from the first item reach Help (82).
		Emulator.press(Emulator.UP, Emulator.UP);
		assertEquals(82, Emulator.menuNode());
		Emulator.press(Emulator.FIRE);
		assertEquals(5, Emulator.menuState());
		assertEquals(GameUtils.getString(186), GameUtils.pendingName);
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(1, Emulator.menuState());
		assertEquals(82, Emulator.menuNode());
		// Read to the end (down held scrolls faster): back on the menu, no longer waiting for a back key.
		Emulator.press(Emulator.FIRE);
		// Pressed without a release, so down stays held while the text scrolls.
		GameEngine.engine.keyPressed(Emulator.DOWN);
		Emulator.waitMenu(1); // the end of the help text
		GameEngine.engine.keyReleased(Emulator.DOWN);
		assertFalse(OmnitrixScreen.awaitingConfirm);
	}

	// Job 16: back from the main menu asks Quit? (102 No); Yes (149) ends the MIDlet and its game thread.
	@Test
	public void b_exitYesEndsTheMidlet() throws Exception {
		final MIDlet midlet = GameEngine.host;
		Emulator.press(Emulator.SOFT_RIGHT, Emulator.DOWN);
		assertEquals(149, Emulator.menuNode());
		Emulator.press(Emulator.FIRE);
		// The MIDlet's private flag, set once destroyApp has run.
		java.lang.reflect.Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue(destroyed.getBoolean(midlet));
		// (the emulator's MIDletBridge is the system class loader's: the launcher now runs instead)
		assertEquals("org.microemu.app.launcher.Launcher", ClassLoader.getSystemClassLoader()
				.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null).getClass().getName());
		Emulator.waitStopped();
	}
}
