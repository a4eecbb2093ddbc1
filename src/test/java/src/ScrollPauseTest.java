package src;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class ScrollPauseTest {

	// A scrolling text of the menus (Help, Credits, About, Codes): left soft stops it (the icon turns to
	// "resume"), a second press sets it scrolling again.
	@Test
	public void leftSoftPausesAndResumesTheText() {
		Emulator.toMainMenu();
		Emulator.press(Emulator.UP, Emulator.UP, Emulator.FIRE);
		assertEquals(5, Emulator.menuState());
		// The text has to be scrolling before the pause, so that a stopped clock shows the pause
		// and not a text that never started.
		Emulator.waitScroll();
		Emulator.tap(Emulator.SOFT_LEFT);
		assertTrue(GameUtils.paused);
		assertEquals(0, GameUtils.menuFrame);
		// While paused the animation clock must stand still: the value read before the half-second
		// sleep has to match after it.
		int at = GameUtils.animTime;
		Emulator.sleep(500);
		assertEquals(at, GameUtils.animTime);
		Emulator.tap(Emulator.SOFT_LEFT);
		assertFalse(GameUtils.paused);
		Emulator.waitScroll();
	}
}
