package src;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class StartTest {

	@Test
	public void titleThenAnyKeyOpensTheMainMenu() {
		assertEquals(0, Emulator.menuState());
		Emulator.waitFor("the dial animation", new Emulator.Condition() {
			boolean holds() {
				return ((Integer) Emulator.field(OmnitrixScreen.class, "tick")).intValue() > 3000;
			}
		});
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the main menu", new Emulator.Condition() {
			boolean holds() {
				return Emulator.menuState() == 1;
			}
		});
		assertEquals(113, Emulator.menuNode());
	}
}
