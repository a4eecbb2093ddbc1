package src;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

// Job 14: after a game the name typed with multi-tap (state 6) names the slot and enters the score in the
// high-score table (state 8), which High scores (85) shows; GameUtils.addHighScore keeps the table sorted.
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoresTest {

	@Test
	public void a_theNameTypedAfterAGameNamesTheSlotAndTheScore() {
		Emulator.newGame();
		GameUtils.score = 2500; // the points of the game
		Emulator.quit();
		Emulator.waitMenu(6);
		// Multi-tap: 22 is b, 33 is e, 66 is n.
		Emulator.type("223366");
		assertEquals("ben", GameUtils.playerEntry.getText());
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals(8, Emulator.menuState());
		// The table is kept ascending, with the lowest at index 0, and names runs in step with the
		// values.
		assertEquals("[1000, 2000, 2500, 3000, 4000, 5000]", Arrays.toString(GameUtils.scoreValues));
		assertEquals("ben", GameUtils.names[2]);
		assertEquals("HeatB", GameUtils.names[0]);
		assertEquals("ben", GameUtils.loadPlayerSlot(new int[5], 0));

		// Title -> main menu -> High scores shows the same table, adds nothing, and goes back.
		Emulator.press(Emulator.SOFT_LEFT, Emulator.FIRE);
		Emulator.open(85);
		assertEquals(8, Emulator.menuState());
		assertEquals("[1000, 2000, 2500, 3000, 4000, 5000]", Arrays.toString(GameUtils.scoreValues));
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(1, Emulator.menuState());
		assertEquals(85, Emulator.menuNode());
	}

	/**
	 * Runs after a_ (fixed order) and works on the table it left.
	 */
	@Test
	public void b_aScoreMustBeatTheLowestAndTheTopShiftsTheRestDown() {
		String[] names = (String[]) GameUtils.names.clone();
		// A score equal to the lowest is refused; it must beat it.
		assertFalse(GameUtils.addHighScore("low", 1000));
		assertArrayEquals(names, GameUtils.names);
		// The top score goes to index 5, the others move down one place, and the lowest, at index
		// 0, drops out.
		assertTrue(GameUtils.addHighScore("top", 9000));
		assertEquals("[2000, 2500, 3000, 4000, 5000, 9000]", Arrays.toString(GameUtils.scoreValues));
		assertEquals("top", GameUtils.names[5]);
		assertEquals(names[5], GameUtils.names[4]);
		assertEquals(names[1], GameUtils.names[0]);
	}
}
