package src;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class StartTest {

	// Job 1: the title animates the OMNI dial on BACK with the menu music; "press any key" (116) once the
	// dial is done; a key then opens the main menu on Play.
	@Test
	public void titleThenAnyKeyOpensTheMainMenu() {
		assertEquals(0, Emulator.menuState());
		// The title's first background must already be loaded.
		assertNotNull(((Object[]) Emulator.field(Emulator.menu(), "backgrounds"))[0]);
		final OmnitrixDial dial = (OmnitrixDial) Emulator.field(OmnitrixScreen.class, "dial");
		assertTrue(dial.duration[0] > 0);
		Emulator.waitMenuMusic();
		Emulator.waitFor("the dial animation", new Emulator.Condition() {
			boolean holds() {
				// The prompt only comes once frame 0 of the dial has run its duration, which is
				// why that duration must be above 0.
				return GameScreen.isFrameDone(((Integer) Emulator.field(OmnitrixScreen.class, "tick")).intValue(), dial, 0);
			}
		});
		// Any key opens the menu, so a key other than fire is used.
		Emulator.press(Canvas.KEY_NUM7);
		Emulator.waitMenu(1);
		assertEquals(113, Emulator.menuNode());
	}
}
