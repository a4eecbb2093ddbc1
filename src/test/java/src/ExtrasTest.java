package src;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

// Job 13: Extras (Codes, Cheats, About) and Credits, from the main menu.
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtrasTest {

	/**
	 * Letters in tap order: the character at index n takes n + 1 taps. The space is on 0.
	 */
	private static final String[] KEYPAD = { " 0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

	// Types a text on the keypad with multi-tap, waiting out the cycle between two letters of one key.
	private static void typeText(String text) {
		int last = -1;
		for (int i = 0; i < text.length(); i++) {
			int key = 0;
			// The text may hold only lowercase letters, digits and spaces.
			while (KEYPAD[key].indexOf(text.charAt(i)) < 0) {
				key++;
			}
			if (key == last) {
				// Two letters on one key need the multi-tap cycle to end between them.
				Emulator.sleep(1200);
			}
			// 'c' on key 2 is three taps.
			for (int n = KEYPAD[key].indexOf(text.charAt(i)); n >= 0; n--) {
				Emulator.tap(Canvas.KEY_NUM0 + key);
			}
			last = key;
		}
	}

	// Enters a code on the cheat screen (state 7) and returns the cheat it matched (-1: "Wrong code!").
	private static int enterCheat(String code) {
		Emulator.press(Emulator.LEFT);
		typeText(code);
		assertEquals(code, GameUtils.playerEntry.getText());
		Emulator.press(Emulator.SOFT_LEFT);
		return OmnitrixScreen.lastMatch;
	}

	@Test
	public void a_cheatCodesTypedOnTheKeypad() {
		Emulator.toMainMenu();
		Emulator.open(27);
		Emulator.open(8);
		Emulator.waitMenu(7);
		assertEquals(-1, enterCheat("ben10"));
		assertFalse(GameUtils.achievements[0] || GameUtils.achievements[4] || GameUtils.infiniteEnergy);
		// Code i sets achievements[i]. Infinite energy is on from the first code, debug mode from
		// the fourth.
		for (int i = 0; i < 5; i++) {
			assertEquals(i, enterCheat(GameUtils.cheatCodes[i]));
			assertTrue(GameUtils.achievements[i]);
			Emulator.sleep(300);
			assertEquals(i >= 0, GameUtils.infiniteEnergy);
			assertEquals(i >= 3, GameUtils.debugMode);
		}
		// A wrong code after a right one is still refused.
		assertEquals(-1, enterCheat("omni43"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitMenu(1);
	}

	@Test
	public void b_codesAboutAndCredits() {
		Emulator.open(143);
		Emulator.waitMenu(10);
		String codes = GameUtils.pendingName;
		assertTrue(codes.indexOf(GameUtils.getString(4)) >= 0 && codes.indexOf(GameUtils.getString(7)) >= 0);
		assertTrue(codes.indexOf(OmnitrixScreen.codeTable[1][0]) < 0);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitMenu(1);
		Emulator.open(29);
		Emulator.waitMenu(11);
		assertEquals(GameUtils.getString(28), GameUtils.pendingName);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitMenu(1);
		Emulator.press(Emulator.SOFT_RIGHT);
		// Back, then Credits (node 0).
		Emulator.open(0);
		Emulator.waitMenu(2);
		assertTrue(GameUtils.pendingName.startsWith("Ben 10\n"));
		Emulator.waitScroll();
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitMenu(1);
	}
}
