package src;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class ResourcesTest {

	/**
	 * A null image means the name and palette pair is missing from res.dat or IMGZ. An animation
	 * may lack part indices only when it is an alias.
	 */
	private static void sheet(String name, int palette, int anims) {
		OmnitrixDial d = new OmnitrixDial(name, palette);
		assertNotNull(name + " palette " + palette + " in res.dat and IMGZ", Emulator.field(d, "image"));
		assertNotNull(name + " regions", d.regionWidth);
		assertTrue(name + " has " + anims + " animations", d.duration != null && d.duration.length >= anims);
		int[][][] parts = (int[][][]) Emulator.field(d, "partIndices");
		for (int i = 0; i < parts.length; i++) {
			assertTrue(name + " animation " + i + " read", parts[i] != null || ((boolean[]) Emulator.field(d, "alias"))[i]);
		}
	}

	private static void image(String name, int palette) {
		assertNotNull(name + " palette " + palette + " decodes", GameUtils.loadImage(name, palette));
	}

	// Every sheet the code loads (OmnitrixScreen, GameEngine, GameScreen's loaders, with the palettes they
	// ask for) is in IMGZ and res.dat and decodes; the title dial has the three languages' logos (0, 3, 4).
	@Test
	public void sheetsAndImagesTheCodeLoads() throws Exception {
		image("BACK", 0);
		image("BACK", 1);
		for (int i = 0; i < 4; i++) {
			image("FON" + i, 0);
		}
		for (int i = 0; i < 3; i++) {
			image("LOG" + i, 0);
			image("BRI" + i, 0);
			for (int p = 0; p < 3; p++) {
				sheet("MRN" + i, p, 1);
			}
		}
		sheet("OMNI", 0, 5);
		sheet("FRAM", 0, 1);
		sheet("FRAM", 1, 1);
		String[] plain = { "ESFX", "LOAD", "MINI", "FACE", "GUI0", "HERO", "FOUR", "HEAT", "CANN", "GHST" };
		for (int i = 0; i < plain.length; i++) {
			sheet(plain[i], 0, 1);
		}
		sheet("GHST", 1, 1);
		String[] units = (String[]) Emulator.field(GameScreen.class, "spriteNames");
		// Must stay in step with GameScreen.spritePalettes, index by index with spriteNames. Empty
		// names have no sheet.
		int[] layers = { 0, 0, 1, 2, 0, 0, 1, 2, 3, 0, 1, 2, 3, 1, 0, 0, 0, 0, 0, 1 }; // GameScreen.spritePalettes
		for (int i = 0; i < units.length; i++) {
			if (units[i].length() > 0) {
				sheet(units[i], layers[i], 1);
			}
		}
		// Each stage's ground: GND(world / 2 + 1), palette world & 1, world = MAPZ tag 1 (GameScreen.loadMap).
		for (int s = 0; s < 14; s++) {
			// MAPZ opens with one int per stage. The int at s × 4 is stage s's offset, counted
			// from the end of that entry. A new stream per stage reads each one from the file's
			// start.
			DataInputStream in = new DataInputStream(GameEngine.host.getClass().getResourceAsStream("/MAPZ"));
			in.skipBytes(s << 2);
			in.skipBytes(in.readInt());
			// Tag 0 is skipped and tag 1 is the world. For example, world 5 loads GND3 with
			// palette 1.
			assertTrue("stage " + s + " tags", in.readUnsignedByte() >= 3);
			in.readUnsignedByte();
			int world = in.readUnsignedByte();
			in.close();
			sheet("GND" + (world / 2 + 1), world & 1, 1);
		}
	}

	// Every string id the code uses (0..186) is in all three languages, and the menu's node labels (the
	// keys of its node table) are distinct within each language.
	@Test
	public void stringsInAllLanguagesAndDistinctMenuLabels() {
		int[] nodes = { 82, 0, 113, 109, 27, 85, 101, 94, 3, 147, 132, 86, 77, 142, 146, 145, 144, 148, 38, 39, 40,
				143, 8, 29, 35, 36, 41, 42, 43, 123, 139, 92, 125, 124, 141, 140, 87, 88, 89, 102, 149 };
		synchronized (GameEngine.engine) {
			try {
				// Ending on language 0, and reloading it in finally even after a failure, leaves
				// later tests in the default language. The lock keeps the game thread from drawing
				// with a half-loaded table.
				for (int lang = 2; lang >= 0; lang--) {
					GameUtils.loadLanguage((byte) lang);
					assertEquals(lang, GameUtils.languageId);
					for (int id = 0; id <= 186; id++) {
						String s = GameUtils.getString(id);
						assertTrue("language " + lang + " string " + id, s != null && s.length() > 0);
					}
					Hashtable labels = new Hashtable();
					for (int i = 0; i < nodes.length + 24; i++) {
						int id = i < nodes.length ? nodes[i] : 44 + i - nodes.length; // slot items 44-67
						// Hashtable.put returns the id already stored under that label, so any
						// non-null result is a clash.
						Object other = labels.put(GameUtils.getString(id), new Integer(id));
						assertNull("language " + lang + ": nodes " + other + " and " + id + " share a label", other);
					}
				}
			} finally {
				GameUtils.loadLanguage((byte) 0);
			}
		}
	}
}
