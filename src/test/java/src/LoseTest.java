package src;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// Job 9: running out of health costs a life and Ben revives; with no lives left the game-over
// screen asks to continue: yes replays the stage with 3 lives, no ends the game (19000) and
// leads back to the menu.
@RunWith(InEmulator.class)
public class LoseTest {

	// Stage 4's fire wall (type 20) burns Ben when he walks into it.
	static void walkIntoTheWall(int lives) {
		Entity wall = Emulator.blocker(20);
		synchronized (GameEngine.engine) {
			// xFixed keeps 10 fraction bits, so this puts Ben 30 units left of the wall. The
			// engine lock keeps the game loop from acting between these writes.
			Entity.player.xFixed = (wall.tileX - 30) << 10;
			Entity.player.health = 3;
			Entity.lives = lives;
		}
		Emulator.hold(Emulator.RIGHT, 1500);
	}

	@Test
	public void livesRunOutIntoGameOver() throws Exception {
		Emulator.newGame();
		Emulator.loadStage(4);

		// With two lives, one is lost and Ben comes back at full health.
		walkIntoTheWall(2);
		Emulator.waitFor("the revival", new Emulator.Condition() {
			boolean holds() {
				return Entity.lives == 1 && Entity.player.health == Entity.healthTable[0];
			}
		});
		assertEquals(0, Emulator.gameState());

		walkIntoTheWall(0);
		Emulator.waitGame(15000);
		Emulator.press(Emulator.DOWN);
		assertEquals("no", 16000, Emulator.gameState());
		// UP takes the choice back to yes, and fire confirms it.
		Emulator.press(Emulator.UP, Emulator.FIRE);
		Emulator.waitGame(0);
		assertEquals("yes: the stage again", 4, GameUtils.scores[1]);
		assertEquals(3, Entity.lives);

		walkIntoTheWall(0);
		Emulator.waitGame(15000);
		Emulator.press(Emulator.DOWN, Emulator.FIRE);
		Emulator.waitGame(19000);
		Emulator.press(Emulator.FIRE);
		Emulator.waitMenu();
	}
}
