package src;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// The built jar is a MIDlet suite: run by failsafe after package, the game is started from it through the
// emulator's launcher (see InEmulator).
@RunWith(InEmulator.class)
public class SuiteIT {

	// Its manifest gives the suite's attributes; Credits shows its version, also after a game whose Help was read.
	@Test
	public void creditsShowTheSuiteVersion() {
		String[] attributes = { "MIDlet-Name", "MIDlet-Vendor", "MIDlet-1", "MicroEdition-Profile",
				"MicroEdition-Configuration", "MIDlet-Version" };
		for (int i = 0; i < attributes.length; i++) {
			// Every attribute must come from the jar manifest through the launcher. The attribute
			// name is the failure message.
			assertNotNull(attributes[i], GameEngine.host.getAppProperty(attributes[i]));
		}
		Emulator.newGame();
		Emulator.pauseMenu();
		// Help is read in game and then left with right soft twice, because Credits must still
		// show the version after that.
		PauseMenuTest.choose(3, 68);
		PauseMenuTest.helpTopic(1, 71, 185);
		Emulator.tap(Emulator.SOFT_RIGHT);
		Emulator.waitGame(65);
		Emulator.tap(Emulator.SOFT_RIGHT);
		Emulator.waitGame(0);
		Emulator.endGame("2");
		Emulator.press(Emulator.FIRE);
		Emulator.waitMenu(1);
		Emulator.open(0);
		Emulator.waitMenu(2);
		// Credits puts its text in pendingName, and the version is its third line.
		assertTrue(GameUtils.pendingName.startsWith("Ben 10\nPower of the Omnitrix\nVersion 1.0\n"));
	}
}
