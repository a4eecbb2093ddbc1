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

	static final String[] KEYPAD = { " 0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

	// Types a text on the keypad with multi-tap, waiting out the cycle between two letters of one key.
	static void typeText(String text) {
		int last = -1;
		for (int i = 0; i < text.length(); i++) {
			int key = 0;
			while (KEYPAD[key].indexOf(text.charAt(i)) < 0) {
				key++;
			}
			if (key == last) {
				Emulator.sleep(1200);
			}
			for (int n = KEYPAD[key].indexOf(text.charAt(i)); n >= 0; n--) {
				tap(Canvas.KEY_NUM0 + key);
			}
			last = key;
		}
	}

	// A quick key press (a few frames long), where no menu slide has to settle.
	static void tap(int... keys) {
		for (int key : keys) {
			synchronized (GameEngine.engine) {
				GameEngine.engine.keyPressed(key);
			}
			Emulator.sleep(60);
			GameEngine.engine.keyReleased(key);
			Emulator.sleep(70);
		}
	}

	// From a menu list: down to the item, then enter it.
	static void open(int node) {
		for (int i = 0; i < 8 && Emulator.menuNode() != node; i++) {
			Emulator.press(Emulator.DOWN);
		}
		assertEquals(node, Emulator.menuNode());
		Emulator.press(Emulator.FIRE);
	}

	static void waitState(final int state) {
		Emulator.waitFor("menu state " + state, new Emulator.Condition() {
			boolean holds() {
				return Emulator.menuState() == state;
			}
		});
	}

	// Enters a code on the cheat screen (state 7) and returns the cheat it matched (-1: "Wrong code!").
	static int enterCheat(String code) {
		Emulator.press(Emulator.LEFT);
		typeText(code);
		assertEquals(code, GameUtils.playerEntry.getText());
		Emulator.press(Emulator.SOFT_LEFT);
		return OmnitrixScreen.lastMatch;
	}

	@Test
	public void a_cheatCodesTypedOnTheKeypad() {
		Emulator.toMainMenu();
		open(27);
		open(8);
		waitState(7);
		assertEquals(-1, enterCheat("ben10"));
		assertFalse(GameUtils.achievements[0] || GameUtils.achievements[4] || GameUtils.infiniteEnergy);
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
		waitState(1);
	}

	@Test
	public void b_codesAboutAndCredits() {
		open(143);
		waitState(10);
		String codes = GameUtils.pendingName;
		assertTrue(codes.indexOf(GameUtils.getString(4)) >= 0 && codes.indexOf(GameUtils.getString(7)) >= 0);
		assertTrue(codes.indexOf(OmnitrixScreen.codeTable[1][0]) < 0);
		Emulator.press(Emulator.SOFT_RIGHT);
		waitState(1);
		open(29);
		waitState(11);
		assertEquals(GameUtils.getString(28), GameUtils.pendingName);
		Emulator.press(Emulator.SOFT_RIGHT);
		waitState(1);
		Emulator.press(Emulator.SOFT_RIGHT);
		open(0);
		waitState(2);
		assertTrue(GameUtils.pendingName.startsWith("Ben 10\n"));
		final int start = GameUtils.animTime;
		Emulator.waitFor("the credits to scroll", new Emulator.Condition() {
			boolean holds() {
				return GameUtils.animTime > start + (20 << 10);
			}
		});
		Emulator.press(Emulator.SOFT_RIGHT);
		waitState(1);
	}
}
