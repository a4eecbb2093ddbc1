/*
 * Two tests drive the running game with key presses and read its state through reflective field
 * reads. The name order makes the second run after the first, so it finds slot 1 already holding
 * the first game. The first test follows the intro into stage 0 and reads the saved slot back; the
 * second ends that game and checks the Keep / Overwrite choice.
 */
package src;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

// Job 3: New game -> difficulty -> intro (BRI0, text 153) -> stage 0 loads with its progress states -> play;
// a used slot asks Keep / Overwrite before a new game replaces it.
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

	@Test
	public void a_newGamePlaysTheIntroThenLoadsStageZero() {
		Emulator.toMainMenu();
		Emulator.press(Emulator.FIRE);
		assertEquals("Play goes straight to the difficulty while no slot is used", 39, Emulator.menuNode());
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the intro's first page", new Emulator.Condition() {
			boolean holds() {
				// The intro is ready once state 17 has split its text into pages.
				return Emulator.gameState() == 17 && ((Integer) Emulator.field(GameScreen.class, "pageCount")).intValue() > 0;
			}
		});
		assertNotNull("BRI0", Emulator.field(GameScreen.class, "loadingImage"));
		String page = ((String[]) Emulator.field(GameScreen.class, "dialogPages"))[0];
		// String 153 opens with "<Z", so the first page must be the text that comes right after
		// it.
		assertTrue(page, page.length() > 0 && GameUtils.getString(153).startsWith("<Z" + page));
		assertEquals(-1, GameUtils.scores[1]);

		boolean loading = false;
		int last = ((Integer) Emulator.field(GameScreen.class, "lastState")).intValue();
		// Polls every 5 ms for up to 20 s until play (state 0). States from 256 to lastState mark
		// the loading progress, 400 is left to run, and any other state gets a right soft press to
		// turn the intro's pages.
		for (long end = System.currentTimeMillis() + 20000; Emulator.gameState() != 0; Emulator.sleep(5)) {
			assertTrue("stage 0 never played", System.currentTimeMillis() < end);
			int s = Emulator.gameState();
			if (s >= 256 && s <= last) {
				loading = true;
			} else if (s != 400) {
				Emulator.press(Emulator.SOFT_RIGHT);
			}
		}
		assertTrue("the progress states 256.. were passed", loading);
		// Loading records stage 0 in scores[1], which was -1 during the intro.
		assertEquals(0, GameUtils.scores[1]);
		assertEquals(1, GameUtils.scores[0]);
		assertNotNull(Entity.player);
		assertTrue(Entity.entities.length > 1);
		assertTrue(GameUtils.unlocked[0]);
		int[] slot = new int[5];
		assertEquals("Player 1", GameUtils.loadPlayerSlot(slot, 0));
		assertEquals(1, slot[0]);
		assertEquals(3, slot[2]);
	}

	@Test
	public void b_aUsedSlotAsksBeforeItIsOverwritten() {
		Emulator.endGame("2");
		Emulator.press(Emulator.FIRE);
		Emulator.waitMenu(1);
		Emulator.press(Emulator.FIRE);
		assertEquals(101, Emulator.menuNode());
		Emulator.press(Emulator.FIRE);
		Emulator.open(40);
		assertEquals("the first free slot", 45, Emulator.menuNode());
		Emulator.open(47);
		assertEquals(35, Emulator.menuNode());
		Emulator.press(Emulator.FIRE);
		assertEquals("Keep goes back to the slots", 45, Emulator.menuNode());
		Emulator.open(47);
		Emulator.open(36);
		Emulator.skipIntro();
		assertEquals(0, GameUtils.currentPlayer);
		assertEquals(2, GameUtils.scores[0]);
		int[] slot = new int[5];
		assertEquals("Player 1", GameUtils.loadPlayerSlot(slot, 0));
		assertEquals(2, slot[0]);
		assertEquals(0, slot[1]);
		assertFalse(GameUtils.unlocked[1]);
	}
}
