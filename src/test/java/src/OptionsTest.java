/*
 * One test walks Options with key presses, checking the menu node reached and the setting's flag
 * after each press, and ends by checking the language kept in the saved data.
 */
package src;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class OptionsTest {

	// Job 12: Options > Sound off stops the menu music and on starts it again; Vibration off; Language >
	// Espanol rebuilds the menu in Spanish (its nodes are found by their new labels).
	@Test
	public void soundVibrationAndLanguage() {
		Emulator.toMainMenu();
		Emulator.press(Emulator.DOWN, Emulator.FIRE, Emulator.FIRE, Emulator.DOWN);
		assertEquals(124, Emulator.menuNode());
		Emulator.press(Emulator.FIRE);
		assertEquals(123, Emulator.menuNode());
		assertFalse(GameUtils.sfxEnabled);
		assertEquals(-1, Emulator.playing());
		// Waiting 300 ms shows that the music does not come back a moment later.
		Emulator.sleep(300);
		assertEquals("the music stays off", -1, Emulator.playing());
		Emulator.press(Emulator.FIRE, Emulator.FIRE);
		assertTrue(GameUtils.sfxEnabled);
		Emulator.waitMenuMusic();

		Emulator.press(Emulator.DOWN, Emulator.FIRE, Emulator.DOWN);
		assertEquals(140, Emulator.menuNode());
		Emulator.press(Emulator.FIRE);
		assertEquals(139, Emulator.menuNode());
		assertFalse(GameUtils.vibrationEnabled);

		Emulator.press(Emulator.DOWN, Emulator.FIRE);
		assertEquals(87, Emulator.menuNode());
		// Up from node 87 and fire picks language 1, after which the menu is rebuilt and the
		// cursor stands on 92.
		Emulator.press(Emulator.UP, Emulator.FIRE);
		assertEquals(1, GameUtils.languageId);
		assertEquals(92, Emulator.menuNode());
		Hashtable nodes = (Hashtable) Emulator.field(Emulator.menu(), "nodeMap");
		assertTrue(nodes.containsKey("Opciones"));
		assertFalse(nodes.containsKey("Options"));
		Emulator.press(Emulator.SOFT_RIGHT);
		// Leaving with right soft returns to 109, and by then the language id is stored in
		// saveData[1].
		assertEquals(109, Emulator.menuNode());
		assertEquals(1, ((byte[]) Emulator.field(GameUtils.class, "saveData"))[1]);
	}
}
