package src;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class MenuTest {

	// Job 2: up/down slide round the siblings, fire and left soft enter (walking past the items that need
	// a saved game), right soft goes back, and from the top to Quit? (No returns).
	@Test
	public void keysWalkTheMenuTreeAndLockedItemsAreShaded() throws Exception {
		Emulator.toMainMenu();
		int[] seen = new int[6];
		for (int i = 0; i < 6; i++) {
			// Each UP steps back one sibling. The DOWN after the loop undoes the last step, from
			// 113 to 109.
			Emulator.press(Emulator.UP);
			seen[i] = Emulator.menuNode();
		}
		assertArrayEquals(new int[] { 0, 82, 85, 27, 109, 113 }, seen);
		Emulator.press(Emulator.DOWN);
		assertEquals(109, Emulator.menuNode());
		Emulator.press(Emulator.UP, Emulator.FIRE);
		assertEquals("no saved game: fire walks on past New game to the difficulty", 39, Emulator.menuNode());
		Emulator.press(Emulator.UP);
		assertEquals(38, Emulator.menuNode());
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(113, Emulator.menuNode());
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals(39, Emulator.menuNode());
		// Two backs from the top level reach 102, and fire there (No) returns to 113.
		Emulator.press(Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT);
		assertEquals(102, Emulator.menuNode());
		Emulator.press(Emulator.FIRE);
		assertEquals(113, Emulator.menuNode());

		// With slot 1 in use (as after a game), Play > Boss battles > slot 1 lists the bosses, all locked
		// at stage 0: they are drawn hatched (StageSelectTest: fire refuses a locked one).
		GameUtils.unlocked[0] = true;
		// The node table is emptied and rebuilt so the menu shows slot 1 in use. The lock keeps
		// the game thread from painting meanwhile.
		synchronized (GameEngine.engine) {
			((java.util.Hashtable) Emulator.field(Emulator.menu(), "nodeMap")).clear();
			Emulator.invoke(Emulator.menu(), "buildNodes", new Class[0], new Object[0]);
		}
		Emulator.press(Emulator.FIRE, Emulator.UP, Emulator.UP);
		assertEquals(3, Emulator.menuNode());
		Emulator.press(Emulator.FIRE, Emulator.UP, Emulator.FIRE);
		assertEquals(132, Emulator.menuNode());
		int locked = brightPixelsOnTheCursorRow();
		// With stage 14 reached, the same row is painted again, unlocked.
		GameUtils.scores[1] = 14;
		int open = brightPixelsOnTheCursorRow();
		// Shading must cut the bright pixels by more than a quarter. For example, 300 locked
		// against 450 open passes, since 1200 < 1350.
		assertTrue(locked + " lit pixels locked, " + open + " unlocked", locked * 4 < open * 3);
	}

	/**
	 * Paints the menu into an off-screen image the size of the play area and counts the bright
	 * pixels on the cursor's row. GameEngine.graphics is pointed at the image too, for drawing
	 * that goes through that field.
	 */
	private static int brightPixelsOnTheCursorRow() {
		Image img = Image.createImage(GameUtils.areaWidth, GameUtils.areaHeight);
		Graphics g = img.getGraphics();
		int y, h;
		synchronized (GameEngine.engine) {
			GameEngine.graphics = g;
			Emulator.menu().paint(g, 0);
			y = ((Integer) Emulator.field(OmnitrixScreen.class, "cursorY")).intValue();
			h = ((Integer) Emulator.field(OmnitrixScreen.class, "rowHeight")).intValue();
		}
		int[] rgb = new int[GameUtils.areaWidth * h];
		img.getRGB(rgb, 0, GameUtils.areaWidth, 0, y, GameUtils.areaWidth, h);
		int n = 0;
		for (int i = 0; i < rgb.length; i++) {
			// Bright means every channel is at least 0xC0: 0xD0E0C8 counts, 0xB0FFFF does not.
			if ((rgb[i] & 0xc0c0c0) == 0xc0c0c0) {
				n++;
			}
		}
		return n;
	}
}
