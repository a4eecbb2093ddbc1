package src;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

// Job 17: the settings, the slots, the high-score table, the codes and cheats are stored in the RecordStore
// "gamerec" and read back when the MIDlet starts again (the emulator's memory store outlives the MIDlet).
@RunWith(InEmulator.class)
public class SaveTest {

	@Test
	public void everythingSavedComesBackOnTheNextStart() throws Exception {
		Emulator.toMainMenu();
		Emulator.open(109);
		Emulator.press(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE); // Options > Sound > OFF
		Emulator.open(139);
		Emulator.press(Emulator.DOWN, Emulator.FIRE); // Vibration > OFF
		Emulator.open(92);
		Emulator.open(89);
		Emulator.press(Emulator.SOFT_RIGHT); // Language > Portugues
		assertFalse(GameUtils.sfxEnabled);
		assertFalse(GameUtils.vibrationEnabled);
		assertEquals(2, GameUtils.languageId);

		Emulator.open(113);
		Emulator.press(Emulator.FIRE); // Play > Normal
		game("223366", 4200); // slot 1: "ben"
		Emulator.press(Emulator.FIRE, Emulator.FIRE);
		Emulator.open(40);
		Emulator.press(Emulator.FIRE); // Hard -> slot 2 (the first free one)
		// Sets bits 11 and 0, which gives the value 2049.
		GameUtils.unlockedCodes = 1 << 11 | 1; // as if Vilgax had fallen on Hard and the Four Arms clone on Easy
		GameUtils.achievements[3] = true;
		game("493366", 1500); // slot 2: "gwen"

		// Snapshots are taken before the restart, to compare with what the new classes read back.
		String[] names = (String[]) GameUtils.names.clone();
		String scores = Arrays.toString(GameUtils.scoreValues);
		int[] slot0 = new int[5], slot1 = new int[5];
		assertEquals("ben", GameUtils.loadPlayerSlot(slot0, 0));
		assertEquals("gwen", GameUtils.loadPlayerSlot(slot1, 1));

		// The phone ends the MIDlet and starts it again: new classes, the same RecordStore.
		Emulator.ams("destroyApp");
		// After destroyApp, MicroEmulator's bridge starts the MIDlet anew. The bridge is loaded
		// from the system class loader, outside the MIDlet's own.
		Class bridge = ClassLoader.getSystemClassLoader().loadClass("org.microemu.MIDletBridge");
		Object emulator = bridge.getMethod("getMicroEmulator").invoke(null);
		emulator.getClass().getMethod("initMIDlet", boolean.class).invoke(emulator, Boolean.TRUE);
		Object midlet = null;
		// Polls up to 10 s (100 × 100 ms) for the new MIDlet.
		for (int i = 0; i < 100 && !((midlet = bridge.getMethod("getCurrentMIDlet").invoke(null)) instanceof MIDlet); i++) {
			Emulator.sleep(100);
		}
		ClassLoader next = midlet.getClass().getClassLoader();
		// A new class loader means fresh statics, so every value below comes from the RecordStore,
		// not from this run's memory.
		assertNotSame(GameUtils.class.getClassLoader(), next);
		// From here on the new classes are reached only by reflection. GameEngine and GameUtils,
		// written plainly in this file, still mean the old ones.
		final Class engine = next.loadClass("src.GameEngine"), utils = next.loadClass("src.GameUtils");
		// Reads start once the new engine has built its menu.
		Emulator.waitFor("the new menu", new Emulator.Condition() {
			boolean holds() {
				return Emulator.field(engine, "engine") != null && Emulator.field(Emulator.field(engine, "engine"), "menu") != null;
			}
		});

		assertEquals(Boolean.FALSE, Emulator.field(utils, "sfxEnabled"));
		assertEquals(Boolean.FALSE, Emulator.field(utils, "vibrationEnabled"));
		assertEquals(Byte.valueOf((byte) 2), Emulator.field(utils, "languageId"));
		assertEquals(Integer.valueOf(1 << 11 | 1), Emulator.field(utils, "unlockedCodes"));
		// Only achievement 3 was set.
		assertEquals("[false, false, false, true, false]", Arrays.toString((boolean[]) Emulator.field(utils, "achievements")));
		// Two slots are in use: ben and gwen.
		assertEquals("[true, true, false]", Arrays.toString((boolean[]) Emulator.field(utils, "unlocked")));
		assertArrayEquals(names, (String[]) Emulator.field(utils, "names"));
		assertEquals(scores, Arrays.toString((int[]) Emulator.field(utils, "scoreValues")));
		int[] values = new int[5];
		assertEquals("ben", utils.getMethod("loadPlayerSlot", int[].class, int.class).invoke(null, values, Integer.valueOf(0)));
		assertArrayEquals(slot0, values);
		assertEquals("gwen", utils.getMethod("loadPlayerSlot", int[].class, int.class).invoke(null, values, Integer.valueOf(1)));
		assertArrayEquals(slot1, values);
		assertEquals("[ben, gwen, null]", Arrays.toString((String[]) Emulator.field(next.loadClass("src.OmnitrixScreen"), "slotNames")));
	}

	// From the chosen difficulty or slot: the intro is skipped, the game scores points, then Quit -> Yes,
	// the name typed on the keypad, the score table, back at the title, then in the main menu.
	private static void game(String keys, int points) {
		Emulator.skipIntro();
		GameUtils.score = points;
		Emulator.endGame(keys);
		Emulator.press(Emulator.FIRE);
	}
}
