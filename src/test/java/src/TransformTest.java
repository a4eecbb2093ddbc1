package src;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// Job 7: left soft cycles the unlocked aliens, holding fire transforms (states 1003-2950), each alien
// gets past the obstacle made for it (18 Four Arms, 20 Heatblast, 21 Cannonbolt's roll; a human can't),
// energy drains and its end brings Ben back.
@RunWith(InEmulator.class)
public class TransformTest {

	static void transform() {
		transform(Emulator.FIRE);
	}

	// Fire held: the transformation runs, then play again.
	static void transform(int fire) {
		Emulator.hold(fire, 1000);
		Emulator.waitFor("the transformation", new Emulator.Condition() {
			boolean holds() {
				// Waiting for either range first keeps waitGame(0) below from matching the play
				// state from before the transformation began.
				return Emulator.gameState() >= 1003 && Emulator.gameState() <= 2950 || Emulator.gameState() >= 20003;
			}
		});
		Emulator.waitGame(0);
	}

	static void become(int alien) {
		// A transformed player is turned back first, since the same held fire does both.
		if (Entity.mode != 0) {
			transform();
		}
		while (Entity.selectedAlien != alien) {
			Emulator.press(Emulator.SOFT_LEFT);
		}
		OmnitrixDial human = Entity.player.sprite;
		transform();
		// mode is the alien number plus one, and 0 is Ben.
		assertEquals(alien + 1, Entity.mode);
		// The sprite sheet must change too, not only the mode.
		assertNotSame("the alien's sheet", human, Entity.player.sprite);
	}

	static Entity walkTo(int type) {
		Entity o = Emulator.blocker(type);
		// Moved under the lock on GameEngine.engine so the change does not race the game's own
		// updates.
		synchronized (GameEngine.engine) {
			// xFixed is tileX times 1024. An obstacle at 400 puts the player at 320, stored as
			// 327680.
			Entity.player.xFixed = (o.tileX - 80) << 10;
		}
		Emulator.hold(Emulator.RIGHT, 1200);
		Emulator.sleep(600);
		return o;
	}

	static void punch(int times) {
		for (int i = 0; i < times; i++) {
			Emulator.press(Emulator.FIRE);
		}
	}

	static void assertPasses(Entity o) {
		Emulator.hold(Emulator.RIGHT, 1500);
		// Passing means ending more than 40 units right of the obstacle.
		assertTrue("past the obstacle " + o.type, Entity.player.tileX > o.tileX + 40);
	}

	@Test
	public void aliensTransformAndBreakTheirObstacles() throws Exception {
		Emulator.newGame();
		GameUtils.scores[3] = 3; // the three aliens unlocked (as after the minigames); stage 12 has their obstacles
		Emulator.loadStage(12);
		GameUtils.debugMode = true; // the obstacles' bumps don't hurt

		int[] limits = new int[3];
		for (int i = 0; i < 3; i++) {
			Emulator.press(Emulator.SOFT_LEFT);
			limits[i] = Entity.selectedAlien;
		}
		// Each press moves to the next unlocked alien. Starting from 0, three presses give 1, 2
		// and then 0 again.
		assertArrayEquals(new int[] { 1, 2, 0 }, limits);

		Entity wall = walkTo(18);
		punch(4);
		// Ben's punches must leave the wall at the full health from healthTable.
		assertEquals("Ben can't break it", Entity.healthTable[18], wall.health);
		become(0);
		wall = walkTo(18);
		punch(8);
		assertTrue("Four Arms breaks it", wall.health <= 0);
		assertPasses(wall);

		become(1);
		wall = walkTo(20);
		// Read before punching, so the drop below comes from Heatblast's fight.
		int energy = Entity.transformEnergy;
		punch(8);
		assertTrue("Heatblast burns it", wall.health <= 0);
		assertPasses(wall);
		assertTrue("energy drains", Entity.transformEnergy < energy);

		become(2);
		wall = walkTo(21);
		Emulator.doubleTap(Emulator.RIGHT);
		Emulator.sleep(1000);
		assertTrue("Cannonbolt rolls through", Entity.player.tileX > wall.tileX + 40);

		// Almost no energy is left, so the transformation should run out and bring Ben back to
		// play.
		Entity.transformEnergy = 500;
		Emulator.waitFor("Ben again", new Emulator.Condition() {
			boolean holds() {
				return Entity.mode == 0 && Emulator.gameState() == 0;
			}
		});
	}
}
