package src;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class KeypadTest {

	/**
	 * Up, down, left, right, fire.
	 */
	static final int[] KEYPAD = { Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM5 };

	// In play the keypad is the joystick: 2/8/4/6 move Ben, 5 held transforms (an alien unlocked) and 5 punches
	// a drone of the first wave (the score rises). (Name and cheat entry type letters with it: ScoresTest, ExtrasTest.)
	@Test
	public void keypadMovesTransformsAndFightsInPlay() {
		Emulator.newGame();
		int x = Entity.player.tileX, y = Entity.player.tileY;
		Emulator.hold(Canvas.KEY_NUM2, 300);
		assertTrue("2 up", Entity.player.tileY < y);
		y = Entity.player.tileY;
		Emulator.hold(Canvas.KEY_NUM8, 300);
		assertTrue("8 down", Entity.player.tileY > y);
		// Held longer than the other moves.
		Emulator.hold(Canvas.KEY_NUM6, 500);
		assertTrue("6 right", Entity.player.tileX > x);
		x = Entity.player.tileX;
		Emulator.hold(Canvas.KEY_NUM4, 300);
		assertTrue("4 left", Entity.player.tileX < x);

		GameUtils.scores[3] = 1; // Four Arms unlocked
		TransformTest.transform(Canvas.KEY_NUM5);
		assertEquals(1, Entity.mode);

		// Walks right until column 8, closing any dialog on the way.
		while (PlayTest.col() < 8) {
			PlayTest.skipDialogs();
			Emulator.hold(Canvas.KEY_NUM6, 300);
		}
		// Fights for at most 30 s.
		long end = System.currentTimeMillis() + 30000;
		while (GameUtils.score == 0 && System.currentTimeMillis() < end) {
			PlayTest.skipDialogs();
			Entity[] wave = PlayTest.wave();
			for (int i = 0; i < wave.length; i++) {
				if (wave[i] != null && wave[i].active && wave[i].visible) {
					PlayTest.attack(wave[i], KEYPAD);
					break;
				}
			}
		}
		assertTrue("5 punches: the score", GameUtils.score > 0);
	}
}
