/*
 * Draws simple placeholder art with Java2D and writes it as game resources: one glyph atlas and
 * one .fnt glyph table per font, full-screen images, and sprite sheets whose region and animation
 * tables go into IMGZ while their packed pictures go into res.dat. The build helpers run in a
 * fixed order and collect their output in two shared static collections, the images map and the
 * sheets list. writeSheets packs each sheet (which fills in the region positions) and adds its PNG
 * to the images map. writeResDat then stores every image in insertion order. Each image becomes an
 * indexed PNG through png and chunk, and mix, hue and paint supply the colours and drawing.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Generates the placeholder art: /res.dat (PNG images), /IMGZ (sheet regions and
 * animations) and /FON0.fnt../FON3.fnt (glyph tables), in the layouts parsed by
 * GameUtils.initGame/loadImage/filterPng/loadFont and OmnitrixDial.loadIndex/load.
 * Images are 8-bit indexed PNGs with three alternative palettes (chunks jAVo, jAVp,
 * jAVq: palette numbers 1-3 of loadImage/loadSheet) made by rotating the colour channels.
 */
public class Images {

	// region styles
	static final int NONE = 0, BOX = 1, BODY = 2, HOLLOW = 3, OVAL = 4, LABEL = 5;

	/**
	 * Fixed system font directory; if a font file cannot be loaded, font() and paint() fall back
	 * to the logical SansSerif font.
	 */
	static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";

	/** A sheet: regions (w, h, pivot x, pivot y, colour, style, label) and animations. */
	static class Sheet {
		String name;
		/**
		 * Each entry is {w, h, pivot x, pivot y, colour, style, x, y}; the last two stay 0 until
		 * pack() places the region in the sheet image.
		 */
		List<int[]> regions = new ArrayList<int[]>();
		/**
		 * Parallel to regions, so index i here is region i's label, or null.
		 */
		List<String> labels = new ArrayList<String>();
		/**
		 * Parallel to animInfo; writeSheets reads the two lists by the same index.
		 */
		List<int[][][]> anims = new ArrayList<int[][][]>();
		List<int[]> animInfo = new ArrayList<int[]>(); // {loop, duration}

		Sheet(String name) { this.name = name; }

		int region(int w, int h, int px, int py, int color, int style, String label) {
			regions.add(new int[] {w, h, px, py, color, style, 0, 0});
			labels.add(label);
			// Returns the new region's index, which the callers use as the region number inside
			// animation frames.
			return regions.size() - 1;
		}

		int region(int w, int h, int color, int style) { return region(w, h, 0, 0, color, style, null); }

		int region(int w, int h, int color, int style, String label) { return region(w, h, 0, 0, color, style, label); }

		/** frames[f][p] = {region, dx, dy} */
		void anim(boolean loop, int duration, int[][][] frames) {
			anims.add(frames);
			animInfo.add(new int[] {loop ? 1 : 0, duration});
		}

		void anim(boolean loop, int duration, int frameCount, int region, int dx, int dy) {
			int[][][] f = new int[frameCount][][];
			// Every frame repeats the same single part, so the animation holds still; it only has
			// the given frame count and duration.
			for (int i = 0; i < frameCount; i++) f[i] = new int[][] {{region, dx, dy}};
			anim(loop, duration, f);
		}
	}

	/**
	 * Name-to-PNG bytes in insertion order, which becomes the order of entries in res.dat;
	 * writeResDat's header math needs every key to be exactly four characters.
	 */
	static Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();
	/**
	 * Sheets in the order they are added, which is the order of the IMGZ header and body.
	 */
	static List<Sheet> sheets = new ArrayList<Sheet>();

	public static void write(File resDir) throws Exception {
		// Set before any AWT object is created, so the generator can run without a display.
		System.setProperty("java.awt.headless", "true");
		resDir.mkdirs();
		// Clearing both collections lets write() run more than once without duplicate entries.
		images.clear();
		sheets.clear();
		// Fonts go first, so FON0-FON3 are the first entries of res.dat.
		for (int i = 0; i < 4; i++) font(resDir, i);
		fullImages();
		menuSheets();
		hudSheets();
		// Columns match the call below: index, body width, body height, lift above the feet,
		// colour, animation count, frames per animation.
		int[][] units = { // name, body w, h, lift, colour, anims, frames
			{0, 30, 56, 0, 0x3CB043, 24, 4}, {1, 44, 68, 0, 0xD0302A, 24, 4}, {2, 34, 60, 0, 0xF07818, 24, 4},
			{3, 46, 50, 0, 0xE8D890, 24, 4}, {4, 30, 28, 30, 0x4C7FD8, 24, 4}, {5, 36, 56, 0, 0x7A8CA8, 24, 4},
			{6, 42, 28, 0, 0x70C040, 24, 4}, {7, 36, 62, 0, 0x8048C0, 61, 4}, {8, 46, 72, 0, 0x9A6030, 24, 4},
			{9, 40, 70, 6, 0xC8D0F8, 24, 4}, {10, 56, 84, 0, 0x2E8B4A, 24, 8}};
		String[] unitNames = {"HERO", "FOUR", "HEAT", "CANN", "DRON", "ROBO", "SLUG", "KNGT", "KEVI", "GHST", "VILG"};
		int[][] projectiles = {{}, {}, {}, {}, {10}, {11}, {16, 17}, {}, {13}, {}, {13}};
		for (int i = 0; i < units.length; i++) {
			int[] u = units[i];
			// Only the first four units are treated as players, which changes how their attacks
			// 12-14 are drawn.
			unit(unitNames[i], u[1], u[2], u[3], u[4], u[5], u[6], projectiles[i], i < 4);
		}
		trap();
		for (int g = 1; g <= 4; g++) ground(g);
		minigames();
		// Must run before writeResDat, because writeSheets is where the sheet PNGs are added to
		// images.
		writeSheets(resDir);
		writeResDat(resDir);
	}

	public static void main(String[] a) throws Exception {
		// Without an argument the files go to src/main/resources.
		write(new File(a.length > 0 ? a[0] : "src/main/resources"));
	}

	// ---------------------------------------------------------------- fonts

	/** FONi image + FONi.fnt: ASCII 32-126 and Latin-1 160-254, white glyphs with a black outline. */
	static void font(File dir, int id) throws Exception {
		// Pixel sizes indexed by font id; only id 1 uses the regular face, the others use bold.
		int[] sizes = {10, 10, 13, 15};
		boolean bold = id != 1;
		Font f;
		try {
			f = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + (bold ? "DejaVuSans-Bold.ttf" : "DejaVuSans.ttf")));
		} catch (Exception e) {
			f = new Font("SansSerif", bold ? Font.BOLD : Font.PLAIN, 1);
		}
		f = f.deriveFont((float) sizes[id]);
		List<Character> chars = new ArrayList<Character>();
		// 95 printable ASCII codes plus 95 codes from 160 to 254, 190 glyphs in all, so the count
		// fits in the one-byte header of the .fnt table.
		for (int c = 32; c <= 254; c++) if (c < 127 || c >= 160) chars.add((char) c);
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		FontMetrics fm = probe.createGraphics().getFontMetrics(f);
		int asc = fm.getAscent(), pad = 4;
		// render each glyph on a scratch image to find the rows in use
		int[][] masks = new int[chars.size()][];
		// Each scratch image has room for the widest advance plus 4 px of padding on every side,
		// so no glyph is clipped.
		int sw = fm.getMaxAdvance() + 2 * pad, sh = asc + fm.getDescent() + 2 * pad;
		int top = sh, bottom = 0;
		for (int i = 0; i < chars.size(); i++) {
			BufferedImage s = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = s.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g.setFont(f);
			g.setColor(Color.WHITE);
			g.drawString(String.valueOf(chars.get(i)), pad, pad + asc);
			masks[i] = s.getRGB(0, 0, sw, sh, null, 0, sw);
			for (int y = 0; y < sh; y++)
				for (int x = 0; x < sw; x++)
					if (masks[i][y * sw + x] != 0) { top = Math.min(top, y); bottom = Math.max(bottom, y); }
		}
		// For example, if the used rows run from 5 to 16, each cell is 14 rows high: 12 glyph rows
		// plus one outline row above and one below.
		int cellH = bottom - top + 3; // one outline row above and below
		BufferedImage atlas = new BufferedImage(256 + 32, 256, BufferedImage.TYPE_INT_ARGB);
		ByteArrayOutputStream fnt = new ByteArrayOutputStream();
		fnt.write(chars.size());
		int ax = 0, ay = 0, usedH = 0;
		for (int i = 0; i < chars.size(); i++) {
			char c = chars.get(i);
			// The extra column leaves room for the right-hand outline.
			int adv = fm.charWidth(c) + 1;
			// Shelf layout: when a glyph would pass x 256, the next row starts one cell height
			// lower, so every x written below fits in a byte.
			if (ax + adv > 256) { ax = 0; ay += cellH; }
			// y is written as a single byte, so a row starting past 255 cannot be recorded.
			if (ay > 255) throw new IllegalStateException("font atlas too tall");
			for (int y = 0; y < cellH; y++)
				for (int x = 0; x < adv; x++) {
					// sy starts one row above the topmost used row, so the first cell row can only
					// hold outline.
					int sx = pad + x, sy = top - 1 + y;
					// A set glyph pixel is white; an empty pixel next to a set one (left, right,
					// above or below) becomes the near-black outline; any other pixel stays
					// transparent.
					if (on(masks[i], sw, sh, sx, sy)) atlas.setRGB(ax + x, ay + y, 0xFFFFFFFF);
					else if (on(masks[i], sw, sh, sx - 1, sy) || on(masks[i], sw, sh, sx + 1, sy)
							|| on(masks[i], sw, sh, sx, sy - 1) || on(masks[i], sw, sh, sx, sy + 1))
						atlas.setRGB(ax + x, ay + y, 0xFF101010);
				}
			// Five bytes per glyph: character code, x, y, advance, cell height. write(int) keeps
			// only the low 8 bits of each.
			fnt.write(c);
			fnt.write(ax);
			fnt.write(ay);
			fnt.write(adv);
			fnt.write(cellH);
			ax += adv;
			usedH = ay + cellH;
		}
		// Only the 256-pixel width and the used rows go into the PNG.
		images.put("FON" + id, png(atlas.getSubimage(0, 0, 256, usedH)));
		FileOutputStream out = new FileOutputStream(new File(dir, "FON" + id + ".fnt"));
		out.write(fnt.toByteArray());
		out.close();
	}

	static boolean on(int[] m, int w, int h, int x, int y) {
		// Pixels outside the scratch image count as empty, so outline tests at the borders are
		// allowed.
		return x >= 0 && y >= 0 && x < w && y < h && m[y * w + x] != 0;
	}

	// ---------------------------------------------------------------- full images

	static void fullImages() throws Exception {
		// BACK: menu background (palette 0 title, palette 1 menus)
		BufferedImage b = new BufferedImage(240, 320, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = gfx(b);
		for (int i = 0; i < 8; i++) {
			// Eight 40-px bands shade from the first colour at the top to the second at the
			// bottom, filling the 320-px height.
			g.setColor(new Color(mix(0x0A1A30, 0x1E5A3A, i, 7)));
			g.fillRect(0, i * 40, 240, 40);
		}
		g.setColor(new Color(0x2C7A4A));
		g.fillOval(20, 90, 200, 200);
		g.setColor(new Color(0x0A1A30));
		g.fillOval(50, 120, 140, 140);
		g.setColor(new Color(0x3CB043));
		g.fillRect(100, 90, 40, 200);
		images.put("BACK", png(b));
		String[] logos = {"FOUR ARMS", "HEATBLAST", "CANNONBOLT"};
		int[] logoColors = {0xD0302A, 0xF07818, 0xE8D890};
		for (int i = 0; i < 3; i++)
			images.put("LOG" + i, png(labelImage(150, 40, logoColors[i], logos[i], 14)));
		String[] scenes = {"INTRO", "STORY", "THE END"};
		int[] sceneColors = {0x3C6FB0, 0x7A3CB0, 0xB08A3C};
		for (int i = 0; i < 3; i++) {
			BufferedImage s = labelImage(220, 150, sceneColors[i], scenes[i], 18);
			Graphics2D sg = gfx(s);
			sg.setColor(new Color(0x3CB043));
			sg.fillRect(30, 90, 24, 44);
			sg.setColor(new Color(0x2E8B4A));
			sg.fillRect(160, 70, 32, 64);
			// Each BRI image is a labelled 220 x 150 card with two coloured blocks drawn over it.
			images.put("BRI" + i, png(s));
		}
	}

	static BufferedImage labelImage(int w, int h, int color, String text, int size) {
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		// The size is passed through, so the label text does not use paint's height-based default.
		paint(gfx(b), 0, 0, w, h, color, LABEL, text, size);
		return b;
	}

	// ---------------------------------------------------------------- sheets

	static void menuSheets() {
		// OMNI: title logo (anim 0, language variants 3 and 4, drawn at (width, 4 * h1)),
		// region 1 = the dial (particle box), anims 1/2 = dial particles
		Sheet s = new Sheet("OMNI");
		// Region indices follow the call order: logo 0, dial 1, sparks 2 and 3, logo variants 4
		// and 5, second dial 6.
		int logo = s.region(200, 56, 0x3CB043, LABEL, "OMNITRIX");
		int dial = s.region(24, 24, 0x80E060, OVAL);
		int sp1 = s.region(4, 4, 0xE0FFB0, BOX);
		int sp2 = s.region(3, 3, 0x80E060, BOX);
		int logo1 = s.region(200, 56, 0x3C8AB0, LABEL, "OMNITRIX");
		int logo2 = s.region(200, 56, 0xB03C6F, LABEL, "OMNITRIX");
		int dial2 = s.region(24, 24, 0xE0FFB0, OVAL);
		// Entries 1 and 2 are only placeholders; the loop below gives anims 1 and 2 their own
		// particle frames and never reads them.
		int[] logos = {logo, 0, 0, logo1, logo2};
		for (int a = 0; a < 5; a++) {
			if (a == 1) s.anim(true, 300, new int[][][] {{{sp1, -2, -2}}, {{sp2, -1, -1}}});
			else if (a == 2) s.anim(false, 300, new int[][][] {{{sp2, -1, -1}}, {{sp2, -1, 0}}, {{sp2, -1, 1}}});
			else s.anim(false, 1200, new int[][][] {{{logos[a], -220, -84}, {dial, -34, -90}},
					{{logos[a], -220, -84}, {dial2, -34, -90}}});
		}
		sheets.add(s);

		// LOAD: anim 0 = frame around the gauge, region 1 = gauge size
		s = new Sheet("LOAD");
		int ring = s.region(76, 92, 0x3CB043, HOLLOW);
		s.region(64, 64, 0x135722, BOX);
		// A single frame whose offset centres the 76 x 92 ring in x.
		s.anim(false, 100, 1, ring, -38, -52);
		sheets.add(s);

		// FRAM: regions 0-3 corners, 4-7 edges (top, bottom, left, right), 8-11 animated
		// border frames, anims 2/3 edge particles, 4-7 animated corners, 8-11 animated edges
		s = new Sheet("FRAM");
		int[] pieceColors = {0x3CB043, 0x3CB043, 0x3CB043, 0x3CB043, 0x2E8B4A, 0x2E8B4A, 0x2E8B4A, 0x2E8B4A};
		for (int i = 0; i < 8; i++) s.region(8, 8, pieceColors[i], BOX);
		// Regions 8-11 step evenly from the edge green toward a light green (k = 0..3 of 3), which
		// gives the animated border its pulse.
		for (int i = 0; i < 4; i++) s.region(8, 8, mix(0x2E8B4A, 0xB0FF60, i, 3), BOX);
		int p1 = s.region(3, 3, 0xE0FFB0, BOX);
		int p2 = s.region(2, 2, 0x80E060, BOX);
		for (int a = 0; a < 12; a++) {
			if (a < 2 || a == 2) s.anim(true, 300, new int[][][] {{{p1, -1, -1}}, {{p2, -1, -1}}});
			else if (a == 3) s.anim(false, 450, new int[][][] {{{p1, -1, -1}}, {{p2, -1, -1}}, {{p2, -1, 0}}});
			else s.anim(true, 800, new int[][][] {{{8, 0, 0}}, {{9, 0, 0}}, {{10, 0, 0}}, {{11, 0, 0}}});
		}
		sheets.add(s);
	}

	static void hudSheets() {
		// GUI0: HUD; anim 0 frame 0 part 0 = HP/MP bar origin, anim 1 parts 0/1 = lives and
		// score text anchors, 3 = kill counter (7 frames x 7 parts), 5/6 = ballista (type 33),
		// 7-10 = pickups, 11 = boss bar frame, 12-15 = alien banner, 16/17 = GO overlay,
		// regions 4/5 = bar frame / bar inset, 36-40 = alien icons (pivot centred)
		Sheet s = new Sheet("GUI0");
		int anchor = s.region(1, 1, 0, NONE);
		s.region(8, 8, 0x808080, BOX);
		s.region(8, 8, 0x808080, BOX);
		int cell = s.region(14, 20, 0xE8C020, BOX);
		s.region(100, 24, 0x202830, BOX);
		s.region(24, 8, 0x202830, BOX);
		int hero = s.region(28, 28, 0x3CB043, LABEL, "10");
		s.region(8, 8, 0x808080, BOX);
		// Orbs are regions 8-11: two small and two larger ones, in pairs of colours.
		int[] orbs = {s.region(8, 8, 0x40D040, OVAL), s.region(10, 10, 0xA0FF60, OVAL),
			s.region(8, 8, 0xE03030, OVAL), s.region(10, 10, 0xFF90A0, OVAL)};
		int bal = s.region(36, 30, 0x8A5A2A, BODY);
		int bal2 = s.region(36, 30, 0xC08A4A, BODY);
		int bossBar = s.region(84, 12, 0xE8C020, HOLLOW);
		int go = s.region(48, 22, 0x3CB043, LABEL, "GO!");
		int arrow = s.region(20, 14, 0x3CB043, LABEL, ">");
		int[] banner = {s.region(24, 24, 0x3CB043, LABEL, "0"), s.region(24, 24, 0xD0302A, LABEL, "1"),
			s.region(24, 24, 0xF07818, LABEL, "2"), s.region(24, 24, 0xE8D890, LABEL, "3")};
		while (s.regions.size() < 36) s.region(8, 8, 0x808080, BOX);
		int[] iconColors = {0xD0302A, 0xF07818, 0xE8D890, 0x808080, 0x808080};
		// The 12, 12 pivot is the centre of each 24 x 24 icon.
		for (int i = 0; i < 5; i++) s.region(24, 24, 12, 12, iconColors[i], LABEL, String.valueOf(i + 1));
		for (int a = 0; a < 18; a++) {
			if (a == 0) s.anim(false, 100, new int[][][] {{{anchor, 34, 4}, {anchor, 64, 4}}});
			else if (a == 1) s.anim(false, 100, new int[][][] {{{anchor, 16, 31}, {anchor, 236, 4}, {hero, 2, 2}}});
			else if (a == 3) {
				int[][][] f = new int[7][7][];
				for (int fr = 0; fr < 7; fr++)
					for (int p = 0; p < 7; p++)
						f[fr][p] = p <= fr ? new int[] {cell, -(p + 1) * 14 - 2, 30} : new int[] {anchor, 0, 30};
				s.anim(false, 700, f);
			} else if (a == 5) s.anim(true, 800, new int[][][] {{{bal, -18, -30}}, {{bal, -18, -29}}});
			else if (a == 6) s.anim(false, 600, new int[][][] {{{bal2, -18, -30}}, {{bal2, -16, -30}}, {{bal, -18, -30}}});
			else if (a >= 7 && a <= 10) {
				// XOR with 1 pairs orbs 0 and 1, and 2 and 3, so each pickup switches between its
				// own colour and its partner's.
				int o = orbs[a - 7], o2 = orbs[(a - 7) ^ 1];
				s.anim(true, 400, new int[][][] {{{o, -4, -4}}, {{o2, -5, -5}}});
			} else if (a == 11) s.anim(false, 600, 1, bossBar, -42, -19);
			else if (a >= 12 && a <= 15) {
				int r = banner[a - 12];
				s.anim(false, 600, new int[][][] {{{r, 4, 46}}, {{r, 4, 44}}, {{r, 4, 46}}});
			} else if (a == 16) s.anim(false, 900, new int[][][] {{{go, -20, 60}}, {{go, -40, 60}}, {{go, -56, 60}}});
			// (3 frames like 16: GameScreen.update switches 16 to 17 keeping the frame index for one paint)
			else if (a == 17) s.anim(true, 750, new int[][][] {{{arrow, -30, 64}}, {{anchor, -30, 64}}, {{arrow, -30, 64}}});
			else s.anim(false, 100, 1, anchor, 0, 0);
		}
		sheets.add(s);

		// ESFX: effects 0-11, short one-shots (0/1 slashes, 2 ground hit, 3 puff, 4 smoke,
		// 5 flash, 6 hit spark, 7-11 spare hits); regions a and 12 + a (bright variant)
		s = new Sheet("ESFX");
		int[][] fx = {{24, 6, 0xFFFFA0, BOX}, {24, 6, 0xFFFFA0, BOX}, {32, 8, 0xC08040, BOX}, {14, 14, 0xD0D0D0, OVAL},
			{18, 18, 0x707070, OVAL}, {28, 28, 0xFFFFFF, OVAL}, {12, 12, 0xFFE040, BOX}, {10, 10, 0xFF4040, BOX},
			{10, 10, 0x40FF40, BOX}, {10, 10, 0x4080FF, BOX}, {10, 10, 0xFF9020, BOX}, {10, 10, 0xC040FF, BOX}};
		for (int i = 0; i < 24; i++) {
			int[] e = fx[i % 12];
			// Regions 12-23 repeat effects 0-11 at half way to white.
			s.region(e[0], e[1], i < 12 ? e[2] : mix(e[2], 0xFFFFFF, 1, 2), e[3]);
		}
		for (int a = 0; a < 12; a++) {
			// Only the two slashes move, 4 px per frame in opposite directions. For a = 0 (24 x 6)
			// the x offsets are -12, -8 and -4.
			int w = fx[a][0], h = fx[a][1], step = a == 0 ? 4 : a == 1 ? -4 : 0;
			int[][][] f = new int[3][][];
			for (int fr = 0; fr < 3; fr++)
				f[fr] = new int[][] {{fr == 1 ? 12 + a : a, -w / 2 + step * fr, -h / 2}};
			s.anim(false, 300, f);
		}
		sheets.add(s);

		// FACE: portraits; letter k = region k + 1, anim 2k talking, 2k + 1 still
		s = new Sheet("FACE");
		// Region 0 is a filler, so letter k (0 = A) is region k + 1.
		s.region(4, 4, 0x808080, BOX);
		for (int k = 0; k < 26; k++)
			s.region(48, 52, hue(k * 360 / 26), LABEL, String.valueOf((char) ('A' + k)));
		int open = s.region(12, 6, 0x301010, BOX);
		int shut = s.region(12, 2, 0x301010, BOX);
		for (int k = 0; k < 26; k++) {
			// Letter A keeps x 0; every other portrait is moved 48 px left.
			int x = k == 0 ? 0 : -48;
			// The mouth alternates open and shut over the portrait, drawn first in each frame.
			s.anim(true, 400, new int[][][] {{{open, x + 18, -14}, {k + 1, x, -52}}, {{shut, x + 18, -12}, {k + 1, x, -52}}});
			s.anim(false, 100, new int[][][] {{{shut, x + 18, -12}, {k + 1, x, -52}}});
		}
		sheets.add(s);
	}

	/**
	 * A unit sheet. Regions: 0 body, 1 fist, 2 lying body, 3 ball, 4 burst, 5 hurt body,
	 * 6 anchor. Animations (parts: 0 = fist/extra, 1 = body; feet at the origin, facing
	 * right): 0 idle, 1 walk, 2-5/8/12/14/16/17 attacks, 6 hurt, 7 down, 9 jump, 11 dash,
	 * 15 special, the rest generic; projectile animations are a flying ball.
	 */
	static void unit(String name, int w, int h, int lift, int color, int animCount, int frames, int[] projectiles,
			boolean player) {
		Sheet s = new Sheet(name);
		int body = s.region(w, h, color, BODY);
		int fist = s.region(10, 10, mix(color, 0xFFFFFF, 1, 2), BOX);
		// The body on its side: h wide and at least 16 px tall. For HERO (30 x 56) it is 56 x 20.
		int lying = s.region(h, Math.max(16, w * 2 / 3), color, BODY);
		int ball = s.region(14, 14, mix(color, 0xFFFF80, 2, 3), OVAL);
		int burst = s.region(24, 24, mix(color, 0xFFFFFF, 2, 3), OVAL);
		int hurt = s.region(w, h, mix(color, 0xFFFFFF, 1, 2), BODY);
		int anchor = s.region(1, 1, 0, NONE);
		// The body is centred in x and stands on the origin (raised by lift); the fist sits near
		// the front edge at 45% of the height. For HERO: bx -15, by -56, fx 9, fy -31.
		int bx = -w / 2, by = -h - lift, fx = w / 2 - 6, fy = by + h * 45 / 100;
		int[] punch = {0, 4, 14, 8};
		for (int a = 0; a < animCount; a++) {
			// Maps an animation index to a base type: indices 20-36 and 37 up reuse types 0-16 and
			// 0 up. For example, a = 45 gives t = 8.
			int t = a < 20 ? a : a < 37 ? a - 20 : a - 37; // KNGT: types 10/12 add 20/37
			boolean proj = false;
			// Only indices below 20 that appear in the unit's projectile list are drawn as
			// projectiles; the reused copies never are.
			for (int p : projectiles) proj |= p == t && a == t;
			int[][][] f = new int[frames][][];
			boolean loop = false;
			int dur = 600;
			for (int fr = 0; fr < frames; fr++) {
				// Splits the frames into four phases: with 4 frames q equals fr, with 8 frames q
				// runs 0,0,1,1,2,2,3,3.
				int q = fr * 4 / frames; // phase 0..3
				int[] b = {body, bx, by}, x = {fist, fx, fy};
				if (proj) {
					loop = true;
					dur = 300;
					// The body is replaced by the invisible anchor, and the ball and burst
					// alternate by phase.
					b = new int[] {anchor, 0, -33};
					x = new int[] {q % 2 == 0 ? ball : burst, q % 2 == 0 ? -7 : -12, q % 2 == 0 ? -40 : -45};
				} else if (t == 0) {
					loop = true;
					dur = 800;
					b[2] += q % 2;
				} else if (t == 1) {
					loop = true;
					b[2] -= (q % 2) * 2;
					x[1] += q == 1 ? 3 : q == 3 ? -3 : 0;
				} else if (t == 6) {
					dur = 400;
					b = new int[] {hurt, bx - 3, by};
					x[1] -= 3;
				} else if (t == 7) {
					dur = 900;
					if (q == 0) b = new int[] {hurt, bx - 2, by};
					else b = new int[] {lying, -h / 2, -Math.max(16, w * 2 / 3)};
					x = new int[] {anchor, 0, -4};
				} else if (t == 9) {
					b[2] -= new int[] {0, 8, 12, 4}[q];
					x[2] -= new int[] {0, 8, 12, 4}[q];
				} else if (t == 11) {
					loop = true;
					dur = 400;
					b[1] += 4;
					x[1] += 10;
				} else if (t == 15) {
					dur = 700;
					x = q == 0 ? new int[] {fist, -5, by - 12} : new int[] {burst, -12, by - 28 - q * 2};
				} else if (player && t >= 12 && t <= 15) {
					dur = 480;
					x = new int[] {ball, w / 2 + 2 + q * 4, by + h * 35 / 100};
				} else if (t >= 2 && t <= 5 || t == 8 || t == 12 || t == 14 || t == 16 || t == 17) {
					dur = 480;
					x[1] += punch[q];
				} else {
					b[2] -= new int[] {0, 2, 4, 2}[q];
					x[1] += q;
				}
				// Part order is fist or extra first, then the body.
				f[fr] = new int[][] {x, b};
			}
			s.anim(loop, dur, f);
		}
		sheets.add(s);
	}

	/**
	 * TRAP (types 17-22, 34 and hints): anims 0-4 obstacle idle (type 18 + k), 5-9 hit,
	 * 10-14 destroyed, 20 overlay drawn above type 19, 21-23 cannon idle/hit/destroyed,
	 * 24-29 hint/shield icons; regions 31-34 corners and 35-38 edges of the hint box.
	 */
	static void trap() {
		Sheet s = new Sheet("TRAP");
		int[] colors = {0x808890, 0x6040A0, 0x60B0F0, 0x8A5A2A, 0x40A060};
		for (int k = 0; k < 5; k++) s.region(40, 132, colors[k], BODY);
		for (int k = 0; k < 5; k++) s.region(40, 132, mix(colors[k], 0xFFFFFF, 1, 2), BODY);
		// Regions 5-9 are hit variants half way to white; regions 10-14 are flat destroyed slabs a
		// third of the way to black.
		for (int k = 0; k < 5; k++) s.region(44, 20, mix(colors[k], 0, 1, 3), BOX);
		int can = s.region(40, 30, 0x505860, BODY);
		int can2 = s.region(40, 30, 0xA0A8B0, BODY);
		int wreck = s.region(44, 14, 0x303030, BOX);
		int top = s.region(40, 30, 0x6040A0, BOX);
		int key = s.region(20, 20, 0xFFE040, LABEL, "5");
		int key2 = s.region(20, 20, 0xFFFFFF, LABEL, "5");
		while (s.regions.size() < 31) s.region(8, 8, 0x808080, BOX);
		for (int i = 0; i < 8; i++) s.region(6, 6, i < 4 ? 0x9AED2E : 0x70BE0A, BOX);
		for (int a = 0; a < 30; a++) {
			int k = a % 5;
			// Anims 15-19 repeat the idle of 0-4, since k = a % 5.
			if (a < 5 || a >= 15 && a < 20) s.anim(true, 1000, 2, k, -20, -40);
			else if (a < 10) s.anim(false, 300, new int[][][] {{{5 + k, -20, -40}}, {{k, -20, -40}}});
			else if (a < 15) s.anim(false, 600, new int[][][] {{{5 + k, -20, -40}}, {{10 + k, -22, 60}}, {{10 + k, -22, 72}}});
			else if (a == 20) s.anim(true, 1000, 1, top, -20, -70);
			else if (a == 21) s.anim(true, 800, new int[][][] {{{can, -20, -30}}, {{can, -20, -31}}});
			else if (a == 22) s.anim(false, 300, new int[][][] {{{can2, -20, -30}}, {{can, -20, -30}}});
			else if (a == 23) s.anim(false, 600, new int[][][] {{{can2, -20, -30}}, {{wreck, -22, -14}}});
			else s.anim(true, 600, new int[][][] {{{key, -10, -10}}, {{key2, -10, -10}}});
		}
		sheets.add(s);
	}

	/**
	 * GNDn (palette = world & 1): region 2 = far background (46 x 228, pivot bottom, drawn
	 * at the floor line), 3 = top band (drawn at y 0), tiles: 0, 1, 4-17 floor (46 x 92 down
	 * from the floor line), 18-31 walls (46 x 120 up from the floor line); anims 0-2 rain splash.
	 */
	static void ground(int n) {
		int[][] schemes = {{0x585048, 0x2A3550, 0x706860}, {0x4A6A3A, 0x20402A, 0x607A50},
			{0x505A70, 0x182038, 0x6A7490}, {0x6A4A3A, 0x301820, 0x806050}};
		// n runs from 1 to 4; other values fall outside the schemes table.
		int[] c = schemes[n - 1];
		Sheet s = new Sheet("GND" + n);
		for (int i = 0; i < 32; i++) {
			// A pivot y of 228 equals the height, so the background hangs up from its drawing
			// point.
			if (i == 2) s.region(46, 228, 0, 228, c[1], BOX, null);
			else if (i == 3) s.region(46, 24, 0, 0, mix(c[1], 0, 1, 2), BOX, null);
			else if (i < 18) s.region(46, 92, 0, 0, mix(c[0], c[2], i % 3, 2), BOX, null);
			else s.region(46, 120, 0, 120, mix(c[1], c[2], i % 3, 3), BODY, null);
		}
		// The splash regions follow the 32 tiles, so they are regions 32 and 33.
		int sp = s.region(6, 3, 0x85D1ED, BOX);
		int sp2 = s.region(10, 4, 0xC0E8FF, BOX);
		for (int a = 0; a < 3; a++)
			s.anim(false, 300, new int[][][] {{{sp, -3, -2}}, {{sp2, -5, -3}}, {{sp, -3, -4}}});
		sheets.add(s);
	}

	/** MINI (anim 0 centre, regions 7-14 corners with pivots) and MRN0-9 (anim i = ring i). */
	static void minigames() {
		Sheet s = new Sheet("MINI");
		int centre = s.region(32, 32, 0x3CB043, OVAL);
		while (s.regions.size() < 7) s.region(8, 8, 0x808080, BOX);
		int[][] piv = {{1, 0}, {1, 1}, {0, 1}, {0, 0}}; // TR, BR, BL, TL
		for (int i = 0; i < 8; i++) {
			int size = i < 4 ? 24 : 48;
			// Regions 7-10 are 24 px and regions 11-14 are 48 px. Each pivot sits in its own
			// corner, so for TR a size of 24 gives pivot (24, 0).
			s.region(size, size, piv[i % 4][0] * size, piv[i % 4][1] * size, i < 4 ? 0x3CB043 : 0x1E5A3A, BOX, null);
		}
		s.anim(false, 100, 1, centre, -16, -16);
		sheets.add(s);
		int[] radius = {61, 37, 13}; // the middle of each ring band (ring edges 73, 49, 25)
		int[][] dir = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
		for (int n = 0; n < 10; n++) {
			s = new Sheet("MRN" + n);
			int marker = s.region(12, 12, 0xE8DD0D, OVAL);
			for (int ring = 0; ring < 3; ring++) {
				int[][][] f = new int[4][][];
				for (int fr = 0; fr < 4; fr++)
					f[fr] = new int[][] {{marker, -6 + dir[fr][0] * radius[ring], -6 + dir[fr][1] * radius[ring]}};
				// Outer rings and higher sheet numbers turn faster: n 0, ring 0 takes 1600 ms per
				// cycle, while n 9, ring 2 takes 1600 - 600 - 360 = 640 ms.
				s.anim(true, 1600 - ring * 300 - n * 40, f);
			}
			sheets.add(s);
		}
	}

	// ---------------------------------------------------------------- writing

	static void writeSheets(File dir) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Each header entry is a four-character name plus a two-byte offset after the count byte,
		// so every sheet name must be exactly four characters.
		int headerSize = 1 + sheets.size() * 6;
		int[] offsets = new int[sheets.size()];
		for (int i = 0; i < sheets.size(); i++) {
			Sheet s = sheets.get(i);
			offsets[i] = headerSize + body.size();
			// Offsets are written as signed shorts, so the body must start each sheet at or below
			// 32767.
			if (offsets[i] > 32767) throw new IllegalStateException("IMGZ offset overflow at " + s.name);
			// pack() runs first because it fills in region x and y (fields 6 and 7), which the
			// rows below write.
			images.put(s.name, png(pack(s)));
			DataOutputStream d = new DataOutputStream(body);
			d.writeByte(5); // s16 fields + pivot rows, no transform row
			d.writeByte(s.regions.size());
			int[] rows = {6, 7, 0, 1, 2, 3}; // x, y, w, h, pivot x, pivot y
			// Rows are stored per field: every region's x, then every y, then widths, heights and
			// pivots.
			for (int r : rows)
				for (int[] reg : s.regions) d.writeShort(reg[r]);
			d.writeByte(0); // effects
			d.writeByte(s.anims.size());
			for (int a = 0; a < s.anims.size(); a++) {
				int[][][] f = s.anims.get(a);
				boolean wide = false;
				for (int[][] fr : f)
					for (int[] p : fr) wide |= p[1] < -128 || p[1] > 127 || p[2] < -128 || p[2] > 127;
				// Flag bit 0 marks wide offsets and bit 1 marks a looping animation.
				d.writeByte((wide ? 1 : 0) | (s.animInfo.get(a)[0] != 0 ? 2 : 0));
				// A duration below 1 is written as 1.
				d.writeShort(Math.max(1, s.animInfo.get(a)[1]));
				d.writeByte(f[0].length);
				d.writeByte(f.length);
				for (int[][] fr : f)
					for (int[] p : fr) {
						// Stops the build if a part points past the sheet's regions or at 250 and
						// above, or if a frame has a different part count from frame 0.
						if (p[0] >= 250 || p[0] >= s.regions.size() || fr.length != f[0].length)
							throw new IllegalStateException(s.name + " anim " + a);
						d.writeByte(p[0]);
						if (wide) { d.writeShort(p[1]); d.writeShort(p[2]); }
						else { d.writeByte(p[1]); d.writeByte(p[2]); }
					}
			}
		}
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "IMGZ")));
		out.writeByte(sheets.size());
		for (int i = 0; i < sheets.size(); i++) {
			out.writeBytes(sheets.get(i).name);
			out.writeShort(offsets[i]);
		}
		out.write(body.toByteArray());
		out.close();
	}

	/** Shelf-packs the regions of a sheet into one image, storing x/y in each region. */
	static BufferedImage pack(Sheet s) {
		// Shelf packing: rows are as wide as the widest region but at least 256 px, and each row
		// is as tall as its tallest region.
		int maxW = 256, x = 0, y = 0, rowH = 0, width = 0;
		for (int[] r : s.regions) maxW = Math.max(maxW, r[0]);
		for (int[] r : s.regions) {
			if (x + r[0] > maxW) { x = 0; y += rowH; rowH = 0; }
			r[6] = x;
			r[7] = y;
			x += r[0];
			rowH = Math.max(rowH, r[1]);
			width = Math.max(width, x);
		}
		// The image is only as wide and tall as the packed regions reach.
		BufferedImage img = new BufferedImage(width, y + rowH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = gfx(img);
		for (int i = 0; i < s.regions.size(); i++) {
			int[] r = s.regions.get(i);
			paint(g, r[6], r[7], r[0], r[1], r[4], r[5], s.labels.get(i), 0);
		}
		return img;
	}

	static void paint(Graphics2D g, int x, int y, int w, int h, int color, int style, String label, int size) {
		// The clip keeps borders and text inside the region's own cell in the packed sheet.
		g.setClip(x, y, w, h);
		// The darker colour is half way to black; for example, 0x3CB043 gives 0x1E5822.
		Color fill = new Color(color), dark = new Color(mix(color, 0, 1, 2));
		if (style == BOX || style == LABEL || style == BODY) {
			g.setColor(fill);
			g.fillRect(x, y, w, h);
			g.setColor(dark);
			// Bodies larger than 8 px get a two-pixel border; everything else gets one pixel.
			int t = style == BODY && w > 8 && h > 8 ? 2 : 1;
			for (int i = 0; i < t; i++) g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
		}
		if (style == BODY && w > 12 && h > 12) { // visor on the front (right) side and a belt
			g.setColor(new Color(mix(color, 0xFFFFFF, 3, 4)));
			// The visor starts at 55% of the width and 12% down the height, ends 3 px from the
			// right edge, and is at least 2 px tall.
			g.fillRect(x + w * 55 / 100, y + h * 12 / 100, w - 3 - w * 55 / 100, Math.max(2, h / 10));
			g.setColor(dark);
			g.fillRect(x + 2, y + h * 60 / 100, w - 4, 2);
		}
		if (style == HOLLOW) {
			g.setColor(fill);
			// Three nested outlines in the fill colour, then a dark line inside them.
			for (int i = 0; i < 3; i++) g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
			g.setColor(dark);
			g.drawRect(x + 3, y + 3, w - 7, h - 7);
		}
		if (style == OVAL) {
			g.setColor(fill);
			// Width and height minus one keep the outline inside the clip.
			g.fillOval(x, y, w - 1, h - 1);
			g.setColor(dark);
			g.drawOval(x, y, w - 1, h - 1);
		}
		if (style == LABEL && label != null) {
			// Without an explicit size, the text follows the height, from 8 to 16: a height of 24
			// gives 16 and a height of 14 gives 9.
			if (size == 0) size = Math.min(16, Math.max(8, h * 2 / 3));
			Font f;
			try {
				f = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + "DejaVuSans-Bold.ttf")).deriveFont((float) size);
			} catch (Exception e) {
				f = new Font("SansSerif", Font.BOLD, size);
			}
			g.setFont(f);
			FontMetrics fm = g.getFontMetrics();
			g.setColor(new Color(mix(color, 0, 2, 3)));
			// Centres the text: horizontally by its width, vertically by ascent minus descent.
			g.drawString(label, x + (w - fm.stringWidth(label)) / 2, y + (h + fm.getAscent() - fm.getDescent()) / 2);
		}
		g.setClip(null);
	}

	static void writeResDat(File dir) throws Exception {
		int n = images.size();
		// The image count is written as a single byte; the limit keeps it at or below 127.
		if (n > 127) throw new IllegalStateException("too many images");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "res.dat")));
		out.writeByte(n);
		// The header is one count byte plus 12 bytes per image (four-character name, length,
		// offset), so data starts right after it, in the same order as the header.
		int offset = 1 + n * 12;
		for (Map.Entry<String, byte[]> e : images.entrySet()) {
			out.writeBytes(e.getKey());
			out.writeInt(e.getValue().length);
			out.writeInt(offset);
			offset += e.getValue().length;
		}
		for (byte[] b : images.values()) out.write(b);
		out.close();
	}

	/**
	 * Indexed 8-bit PNG: IHDR, PLTE, jAVo, jAVp, jAVq (palettes 1-3, with the CRC of a
	 * PLTE chunk since GameUtils.filterPng renames them), tRNS (index 0 transparent), IDAT, IEND.
	 */
	static byte[] png(BufferedImage img) throws Exception {
		int w = img.getWidth(), h = img.getHeight();
		List<Integer> pal = new ArrayList<Integer>();
		Map<Integer, Integer> index = new LinkedHashMap<Integer, Integer>();
		// Palette index 0 is reserved for transparency; any pixel with alpha below 128 is written
		// as 0.
		pal.add(0);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			// Each scanline starts with filter byte 0 (no filter), as the PNG format requires.
			raw.write(0);
			for (int x = 0; x < w; x++) {
				int argb = img.getRGB(x, y);
				if ((argb >>> 24) < 128) { raw.write(0); continue; }
				Integer i = index.get(argb & 0xFFFFFF);
				if (i == null) {
					// Colours get indices in the order they are first seen, starting at 1.
					index.put(argb & 0xFFFFFF, i = pal.size());
					pal.add(argb & 0xFFFFFF);
				}
				raw.write(i);
			}
		}
		// Index 0 plus at most 255 opaque colours fits in 8-bit indices.
		if (pal.size() > 256) throw new IllegalStateException("more than 256 colours");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The standard PNG signature.
		out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(ihdr);
		d.writeInt(w);
		d.writeInt(h);
		// Bit depth 8, colour type 3 (indexed), and default compression, filter and interlace.
		d.write(new byte[] {8, 3, 0, 0, 0});
		chunk(out, "IHDR", "IHDR", ihdr.toByteArray());
		String[] names = {"PLTE", "jAVo", "jAVp", "jAVq"};
		for (int p = 0; p < 4; p++) {
			byte[] b = new byte[pal.size() * 3];
			for (int i = 0; i < pal.size(); i++) {
				int c = pal.get(i), r = c >> 16 & 255, g = c >> 8 & 255, bl = c & 255;
				// Palettes 1-3 rotate or swap the channels: (b, r, g), (g, b, r) and (b, g, r).
				int[] rgb = p == 0 ? new int[] {r, g, bl} : p == 1 ? new int[] {bl, r, g} : p == 2 ? new int[] {g, bl, r}
						: new int[] {bl, g, r};
				for (int k = 0; k < 3; k++) b[i * 3 + k] = (byte) rgb[k];
			}
			chunk(out, names[p], "PLTE", b);
		}
		// One alpha entry of 0 makes index 0 fully transparent; every other index stays opaque.
		chunk(out, "tRNS", "tRNS", new byte[] {0});
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		DeflaterOutputStream dz = new DeflaterOutputStream(z);
		dz.write(raw.toByteArray());
		dz.close();
		chunk(out, "IDAT", "IDAT", z.toByteArray());
		chunk(out, "IEND", "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, String crcType, byte[] data) throws Exception {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		CRC32 crc = new CRC32();
		// The CRC covers crcType rather than the written type, so a renamed chunk can carry the
		// CRC of the type it is renamed to.
		crc.update(crcType.getBytes("ISO-8859-1"));
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}

	// ---------------------------------------------------------------- colour helpers

	static Graphics2D gfx(BufferedImage b) {
		Graphics2D g = b.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		return g;
	}

	/** Colour k/n of the way from a to b. */
	static int mix(int a, int b, int k, int n) {
		int c = 0;
		for (int s = 0; s <= 16; s += 8) {
			int x = a >> s & 255, y = b >> s & 255;
			// Each channel moves k/n of the way with integer division that truncates toward zero;
			// for example, mix(0x000000, 0xFFFFFF, 1, 2) gives 0x7F7F7F.
			c |= (x + (y - x) * k / n) << s;
		}
		return c;
	}

	static int hue(int deg) {
		// A hue in degrees at saturation 0.5 and brightness 0.85, with the alpha byte masked off.
		return Color.HSBtoRGB(deg / 360f, 0.5f, 0.85f) & 0xFFFFFF;
	}
}
