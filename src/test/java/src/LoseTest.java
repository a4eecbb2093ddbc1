package src;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

// Job 9: running out of health costs a life and Ben revives; with no lives left the game-over
// screen asks to continue: yes replays the stage with 3 lives, no ends the game (19000) and
// leads back to the menu.
@RunWith(InEmulator.class)
public class LoseTest {

	static void waitState(final int s) {
		Emulator.waitFor("state " + s, new Emulator.Condition() {
			boolean holds() {
				return Emulator.gameState() == s;
			}
		});
	}

	// Stage 4's fire wall (type 20) burns Ben when he walks into it.
	static void walkIntoTheWall(int lives) {
		Entity wall = null;
		for (int i = 0; i < Entity.blockers.length; i++) {
			if (Entity.blockers[i].type == 20) {
				wall = Entity.blockers[i];
			}
		}
		synchronized (GameEngine.engine) {
			Entity.player.xFixed = (wall.tileX - 60) << 10;
			Entity.player.health = 3;
			Entity.lives = lives;
		}
		Emulator.hold(Emulator.RIGHT, 1000);
	}

	@Test
	public void livesRunOutIntoGameOver() throws Exception {
		Emulator.newGame();
		synchronized (GameEngine.engine) {
			GameUtils.scores[1] = 4;
			GameScreen.instance.setState(256);
			Method unload = GameScreen.class.getDeclaredMethod("unloadStage");
			unload.setAccessible(true);
			unload.invoke(null);
		}
		waitState(0);

		walkIntoTheWall(2);
		Emulator.waitFor("the revival", new Emulator.Condition() {
			boolean holds() {
				return Entity.lives == 1 && Entity.player.health == Entity.healthTable[0];
			}
		});
		assertEquals(0, Emulator.gameState());

		walkIntoTheWall(0);
		waitState(15000);
		Emulator.press(Emulator.DOWN);
		assertEquals("no", 16000, Emulator.gameState());
		Emulator.press(Emulator.UP, Emulator.FIRE);
		waitState(0);
		assertEquals("yes: the stage again", 4, GameUtils.scores[1]);
		assertEquals(3, Entity.lives);

		walkIntoTheWall(0);
		waitState(15000);
		Emulator.press(Emulator.DOWN, Emulator.FIRE);
		waitState(19000);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the menu", new Emulator.Condition() {
			boolean holds() {
				return GameScreen.instance == null && Emulator.menu() != null;
			}
		});
	}
}
