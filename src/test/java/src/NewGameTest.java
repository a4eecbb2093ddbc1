package src;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class NewGameTest {

	@Test
	public void newGamePlaysTheIntroThenLoadsStageZero() {
		Emulator.newGame();
		assertEquals(0, GameUtils.scores[1]);
		assertEquals(1, GameUtils.scores[0]);
		assertNotNull(Entity.player);
		assertTrue(Entity.entities.length > 1);
	}
}
