package src;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

// Rules the play rests on: the behaviour script interpreter (Entity.nextAction), the sheets' frame
// timing and bounds (OmnitrixDial.getFrameIndex, getBounds), the /dam tables as attackEntity applies
// them, a wave's party (GameScreen.addUnit) and the text wrap (GameUtils.wrapAndDrawText).
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {

	static int action(Entity e) {
		return ((Integer) Emulator.field(e, "action")).intValue();
	}

	// Runs the script from its start (index 0) and returns the action reached.
	static int start(Entity e, int[] script) throws Exception {
		e.script = script;
		// scriptIndex is a byte field, hence the Byte.
		Emulator.set(e, "scriptIndex", Byte.valueOf((byte) 0));
		e.nextAction();
		return action(e);
	}

	static Entity unit() {
		// Starts a game only when none is running, so the tests share one game (their order is
		// fixed by name).
		if (Entity.player == null) {
			Emulator.newGame();
		}
		return Entity.entities[1]; // a unit of the first wave, not on stage yet: the game loop leaves it alone
	}

	@Test
	public void a_scriptCommands() throws Exception {
		Entity e = unit();
		// The lock holds the game loop off while the script is stepped by hand. It is released
		// before waitGame so the loop can show the dialogue.
		synchronized (GameEngine.engine) {
			// 1127+k goes to index k; past the end the script comes back to its 1024 mark
			assertEquals(10, start(e, new int[] { 1024, 10, 1127 + 4, 11, 7 }));
			e.nextAction();
			assertEquals(7, action(e));
			e.nextAction();
			assertEquals(10, action(e));

			// a label 1026+k is passed over; rewindScript(1026) goes back to it and resumes at index k
			assertEquals(7, start(e, new int[] { 1024, 1026 + 3, 7, 11, 10 }));
			e.nextAction();
			e.nextAction();
			assertEquals(10, action(e));
			Emulator.invoke(e, "rewindScript", new Class[] { int.class }, new Object[] { Integer.valueOf(1026) });
			assertEquals(11, action(e));

			// 2253+k skips 0..k-1 entries at random
			boolean[] seen = new boolean[12];
			for (int i = 0; i < 40; i++) {
				// 2255 skips 0 or 1 entries, so only 10 or 11 can come first, never 7. seen has
				// room for ids up to 11.
				seen[start(e, new int[] { 1024, 2253 + 2, 10, 11, 7 })] = true;
			}
			assertTrue(seen[10] && seen[11] && !seen[7]);

			// 1228+k opens string k as a dialogue (GameUtils.stateForCommand)
			assertEquals(11, start(e, new int[] { 1024, 1228 + 158, 11 }));
			assertEquals(17, Emulator.gameState());
		}
		Emulator.waitGame(19);
		// The page text lies inside string 158, past its start.
		assertTrue(GameUtils.pendingText.length() > 0 && GameUtils.getString(158).indexOf(GameUtils.pendingText) > 0);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitGame(0);
	}

	@Test
	public void b_frameTiming() throws Exception {
		OmnitrixDial d = new OmnitrixDial("GUI0");
		// anim 7 loops, anim 3 plays once; a frame lasts duration / frames + 1 ms
		int loop = d.duration[7], frame = loop / d.frameCount[7] + 1;
		assertEquals(0, d.getFrameIndex(7, frame - 1));
		assertEquals(1, d.getFrameIndex(7, frame));
		assertEquals(0, d.getFrameIndex(7, loop));
		assertEquals(1, d.getFrameIndex(7, loop + frame));
		int once = d.duration[3], frame3 = once / d.frameCount[3] + 1;
		assertEquals(2, d.getFrameIndex(3, 2 * frame3));
		// A play-once animation holds its last frame however late it is asked.
		assertEquals(d.frameCount[3] - 1, d.getFrameIndex(3, once * 5));
		// an alias plays its target's timing and has its bounds
		((boolean[]) Emulator.field(d, "alias"))[0] = true;
		((int[]) Emulator.field(d, "aliasOf"))[0] = 7;
		assertEquals(1, d.getFrameIndex(0, loop + frame));
		assertArrayEquals(d.getBounds(7, 1), d.getBounds(0, 1));
	}

	@Test
	public void c_damageTables() throws Exception {
		Entity enemy = unit(), ben = Entity.player;
		short[] dam = Entity.actionTable;
		Class[] types = { Entity.class, int.class, Entity.class };
		synchronized (GameEngine.engine) {
			assertEquals(Entity.healthTable[enemy.type], enemy.health);
			enemy.health = 100;
			int score = GameUtils.score;
			// Each hit adds 10 to the score.
			ben.setAction(12); // Ben's first punch: dam[0]
			Emulator.invoke(ben, "attackEntity", types, new Object[] { enemy, Integer.valueOf(0), null });
			assertEquals(100 - dam[0], enemy.health);
			assertEquals(score + 10, GameUtils.score);
			enemy.setAction(1);
			Entity.mode = 1; // Four Arms' second punch: dam[51 + 1]
			ben.setAction(13);
			Emulator.invoke(ben, "attackEntity", types, new Object[] { enemy, Integer.valueOf(0), null });
			assertEquals(100 - dam[0] - dam[52], enemy.health);

			// the enemy's third punch (dam[type * 3 + 2]) hurts Four Arms 7/10 of it, Ben all of it
			enemy.setAction(14);
			ben.health = 100;
			Emulator.invoke(enemy, "attackEntity", types, new Object[] { ben, Integer.valueOf(0), null });
			// Integer arithmetic: a 15-point punch costs Four Arms 15 × 7 / 10 = 10.
			assertEquals(100 - dam[enemy.type * 3 + 2] * 7 / 10, ben.health);
			Entity.mode = 0;
			ben.setAction(1);
			ben.health = 100;
			Emulator.invoke(enemy, "attackEntity", types, new Object[] { ben, Integer.valueOf(0), null });
			assertEquals(100 - dam[enemy.type * 3 + 2], ben.health);
			// Ben is left at full health and standing, for the tests after.
			ben.health = Entity.healthTable[0];
			ben.setAction(1);
		}
	}

	// The party keeps six units at most, ranked by level (route[1]): a unit takes the place of the first one
	// it outranks or equals and the rest move down, the last one leaving a full party; one outranked by all waits.
	@Test
	public void d_partyRanks() throws Exception {
		unit();
		synchronized (GameEngine.engine) {
			Entity[] party = (Entity[]) Emulator.field(GameScreen.class, "waveUnits");
			Entity[] saved = (Entity[]) party.clone();
			int savedLevel = GameScreen.waveRank;
			try {
				GameUtils.clearArray(party);
				// Worked example: levels 12 to 2 fill the six places. 3 takes 2's place and pushes
				// 2 out. 9 goes in after 10 and pushes 3 out. 1 is outranked by all and refused.
				int[] levels = { 12, 10, 8, 6, 4, 2, 3, 9, 1 };
				for (int i = 0; i < levels.length; i++) {
					Entity e = new Entity();
					e.route = new byte[] { 0, (byte) levels[i], 0 };
					assertEquals("level " + levels[i], levels[i] != 1, GameScreen.addUnit(e));
				}
				int[] ranked = { 12, 10, 9, 8, 6, 4 };
				for (int i = 0; i < party.length; i++) {
					assertEquals(ranked[i], party[i].route[1]);
				}
				// waveRank follows the highest level.
				assertEquals(12, GameScreen.waveRank);
			} finally {
				// The real party and rank are put back so the stage goes on as before.
				System.arraycopy(saved, 0, party, 0, party.length);
				GameScreen.waveRank = savedLevel;
			}
		}
	}

	// Lines break before the word that does not fit; a word wider than the line breaks where it stops fitting.
	@Test
	public void e_textWrap() throws Exception {
		String word = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
		synchronized (GameEngine.engine) {
			GameUtils.drawText("Go " + word, 0, 0, 60, 0, 0); // no box height: wraps, draws nothing
			// Widths of the current font, indexed by character.
			byte[] widths = ((byte[][]) Emulator.field(GameUtils.class, "glyphWidth"))[((Integer) Emulator.field(GameUtils.class, "fontId")).intValue()];
			String[] lines = (String[]) Emulator.field(GameUtils.class, "wrapLines");
			int count = ((Integer) Emulator.field(GameUtils.class, "lineCount")).intValue();
			assertTrue(count > 2);
			// "Go" stands alone, since the long word does not fit after it.
			assertEquals("Go", lines[0]);
			StringBuffer rest = new StringBuffer();
			for (int i = 0; i < count; i++) {
				int width = 0;
				for (int c = 0; c < lines[i].length(); c++) {
					width += widths[lines[i].charAt(c)];
				}
				assertTrue(lines[i] + " fits", width <= 60 && lines[i].length() > 0);
				rest.append(i > 0 ? lines[i] : "");
			}
			// Joined, the later lines give back the whole word, so no character is lost or added
			// at a break.
			assertEquals(word, rest.toString());
		}
	}
}
