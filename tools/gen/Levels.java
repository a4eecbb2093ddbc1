import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes the level data: /MAPZ (the 14 stages), /dam (health and damage tables) and /behav.dat
 * (behaviour scripts), in the layouts GameScreen.loadMap, Entity(DataInputStream, int),
 * Entity.loadTables and Entity.loadBehaviors read.
 */
public class Levels {

	// ---------------------------------------------------------------- behaviours (Entity.nextAction)
	// Plain values are actions (Entity.setAction); 1024 = loop mark (rewindScript(1024) comes back here);
	// LBL is replaced by 1026 + (its index + 1): a label that rewindScript(1026) (boss hit three times,
	// boss getting up) jumps to.
	static final int LBL = -2;

	/** Units not yet engaged (picked at random): wait, wander, approach, chase, punch. */
	static final int[] DEFAULT = { 10, 7, 4, 11, 5, 12, 7, 4 };
	/** Row 0: straight shots (type 17 placeholders, projectiles); row 1: lobbed shot (up, drop, vanish). */
	static final int[][] SPAWN = { { 26 }, { 57, 58, 72 } };
	/**
	 * Portal entry (grow, puffs, flash then the default script) and the death of the type 16 boss. Padded to the
	 * length of DEFAULT: activate() rewinds it from the unit's default-script index (up to DEFAULT.length - 1).
	 */
	static final int[] EXPLODE = { 61, 62, 63, 64, 64, 64, 64, 64 };
	/** Type 33 (crate): stands; one hit breaks it and drops pickups. */
	static final int[] BALLISTA = { 1, 20 };
	/** Type 34 (cannon of stage 2): blocks until the last wave is cleared, then opens. */
	static final int[] CANNON = { 1, 56, 55 };
	/** [0] flee (low health, recall, type 16 death), [1] fall after a hurt, [2] vanish. */
	static final int[] RETREAT = { 9, 55, 65 };

	static final int[][] TYPE = {
			{ 1 },                                                  // 0 player (unused)
			{ 3, 12, 10, 3, 12, 13, 11 },                           // 1 drone: chase and punch
			{ 4, 29, 10, 3, 12, 7 },                                // 2 drone: shoot, punch
			{ 3, 12, 13, 10, 4, 29, 11 },                           // 3 drone: punch, shoot
			{ 4, 43, 10, 29, 11, 3, 24, 10 },                       // 4 robot: spawns drones, shoots, charges
			{ 3, 12, 13, 10, 47, 3, 14, 11 },                       // 5 slug: punch, guard
			{ 4, 29, 11, 3, 12, 10 },                               // 6 slug: spits
			{ 4, 28, 11, 3, 12, 10 },                               // 7 slug: lobs
			{ 4, 43, 10, 3, 27, 11 },                               // 8 slug: spawns slugs, long attack
			{ 3, 12, 13, 14, 10, 21, 11 },                          // 9 knight: combo, homing charge
			{ 3, 24, 10, 3, 12, 47, 11 },                           // 10 knight: charge, guard
			{ 4, 18, 10, 3, 12, 13, 11 },                           // 11 knight: leap
			{ 4, 43, 11, 3, 25, 10 },                               // 12 knight: spawns knights, aimed charge
			{ 11, 1024, 4, 12, 13, 10, 3, 15, LBL, 24, 15, 11 },    // 13 boss
			{ 11, 1024, 4, 29, 10, 3, 12, 13, LBL, 25, 29, 11 },    // 14 boss
			{ 11, 1024, 54, 7, 3, 12, 54, 9, 10, LBL, 18, 9, 11 },  // 15 boss (ghost: phases)
			{ 11, 1024, 4, 12, 13, 43, 29, 10, LBL, 24, 21, 11 },   // 16 boss (final)
			{ 1 },                                                  // 17 effect (unused)
			{ 1, 56, 55 },                                          // 18 broken by Four Arms
			{ 1 },                                                  // 19 dash/roll through
			{ 1, 56, 55 },                                          // 20 broken by Heatblast
			{ 1 },                                                  // 21 Cannonbolt rolls through
			{ 1 } };                                                // 22 jump over (human)

	// ---------------------------------------------------------------- /dam
	static final int[] HEALTH = { 100, 24, 20, 20, 36, 28, 26, 26, 40, 34, 40, 38, 48, 160, 170, 140, 260, 10, 30,
			100, 30, 100, 100 };
	static final int[] DAMAGE = {
			5, 6, 9,                                                // 0-2 human punches (0 also default/blocker bump)
			3, 4, 5, 3, 4, 5, 4, 5, 6, 4, 5, 7,                     // 3-14 types 1-4, actions 12-14
			4, 5, 6, 4, 5, 6, 5, 6, 7, 5, 6, 8,                     // 15-26 types 5-8
			5, 6, 8, 6, 7, 9, 6, 7, 9, 6, 8, 10,                    // 27-38 types 9-12
			8, 10, 12, 7, 9, 11, 8, 10, 12, 10, 12, 15,             // 39-50 bosses 13-16
			10, 12, 18, 8, 10, 15, 9, 11, 16,                       // 51-59 Four Arms, Heatblast, Cannonbolt
			4, 4, 4, 5, 5, 5, 8,                                    // 60-66 shots of effect types 23-29
			15, 6, 6, 5, 6, 7, 7, 15, 12, 6, 9, 14, 10,             // 67-79
			20, 12, 14, 10, 6, 14, 6, 16, 6, 10 };                  // 80-89

	// ---------------------------------------------------------------- /MAPZ
	// Rules the code imposes: events fire in order when the player's column equals the trigger (player starts at
	// column 1); the end event (type 2) is last (loadMap keeps the sub-events of the last event, startEvent reads
	// the event after a cleared wave); a minigame is the last sub-event; every wave group has a unit of
	// difficulty 0 and at most 6 units (4 with a spawner); in stage 2 the last wave is followed by the end event
	// (its clearing opens the cannons); in stage 13 no type 3 message (closing a dialog while no boss is out ends
	// the game); blockers stand at least 9 columns right of a wave trigger and left of the next wave's units.
	// Unit code: type + 100 * min difficulty + 1000 * portal entry.
	static final int D1 = 100, D2 = 200, P = 1000;

	/** world (GND world/2+1, palette world&1), music (ING1-4), width in 46 px columns. */
	static final int[][] HDR = { { 0, 0, 52 }, { 0, 1, 36 }, { 1, 0, 62 }, { 1, 1, 38 }, { 2, 2, 66 }, { 3, 2, 68 },
			{ 3, 1, 40 }, { 4, 3, 70 }, { 4, 1, 42 }, { 5, 0, 72 }, { 5, 1, 42 }, { 6, 2, 75 }, { 6, 3, 80 },
			{ 7, 1, 50 } };

	/** Waves: { trigger column, message p (-1 none), unit codes... }; group = wave index; camera col-2..col+4. */
	static final int[][][] WAVES = {
			{ { 8, 0, 1, 1, 2 + D1 }, { 20, 17, 1, 5, 1 + D1, 2 + D2 }, { 32, -1, 2, 5, 1, 5 + D1, 1 + D2 },
					{ 42, -1, 5, 1, 2, 5 + D1, 1 + D2 } },
			{ { 7, -1, 1, 2, 5 + D1 }, { 24, 11, 13, 1 + D1, 2 + D2 } },
			{ { 8, -1, 1, 3, 1 + D1 }, { 24, 2, 4, 1, 3 + D1, 6 + D2 }, { 40, -1, 6, 3, 6 + D1, 3 + D2 },
					{ 48, 7, 1, 3, 6, 4 + D1 } },
			{ { 8, -1, 2, 6, 2 + D1, 5 + D2 }, { 26, 21, 14, 2 + D1 } },
			{ { 9, -1, 5, 6, 5 + D1, 7 + D2 }, { 26, -1, 8, 5, 6 + D1, 7 + D2 }, { 42, -1, 7, 6, 5, 6 + D1, 5 + D2 },
					{ 54, -1, 8, 7, 5 + D1, 6 + D2 } },
			{ { 8, 10, 2, 9, 9 + D1, 2 + D2 }, { 24, -1, 10, 7, 9, 7 + D1, 10 + D2 },
					{ 40, -1, 9, 10, 2, 7 + D1, 9 + D2, 2 + D2 }, { 56, -1, 10, 9, 10, 7 + D1, 9 + D2 } },
			{ { 8, -1, 9, 11, 9 + D1, 11 + D2 }, { 28, 20, 15, 11 + D2 } },
			{ { 9, -1, 9, 10, 11 + D1, 12 + D2 }, { 26, -1, 11, 10, 9, 11 + D1, 10 + D2, 9 + D2 },
					{ 42, -1, 12, 9, 10 + D1, 11 + D2 }, { 56, -1, 10, 11, 9, 10 + D1, 11 + D2 } },
			{ { 8, -1, 10, 3, 10 + D1, 3 + D2 }, { 28, 11, 13, 10 + D1, 9 + D2 } },
			{ { 8, -1, 6, 11 + P, 6 + D1, 4 + D2 }, { 24, -1, 8, 11, 6 + D1, 11 + D2 },
					{ 42, -1, 4, 6 + P, 11 + D1, 6 + D2 }, { 58, -1, 11, 8, 6 + D1, 11 + D2 } },
			{ { 8, -1, 2, 12, 2 + D1, 9 + D2 }, { 28, 21, 14, 2 + D1, 6 + D2 } },
			{ { 8, -1, 3, 5, 7, 2 + D1, 9 + D2 }, { 24, -1, 12, 9, 3 + D1, 5 + D2 },
					{ 42, -1, 7, 2, 9 + P, 5 + D1, 3 + D2, 7 + D2 }, { 58, -1, 9, 12, 3 + D1, 2 + D2 + P } },
			{ { 8, -1, 1, 10, 6, 4 + D1 }, { 24, -1, 11, 10, 1, 8 + D1 },
					{ 40, -1, 6, 11, 10, 1 + D1 + P, 11 + D2, 6 + D2 }, { 58, -1, 4, 10, 11 + D1, 6 + D2 },
					{ 70, -1, 10, 11, 10, 11 + D1, 1 + D2 + P, 6 + D2 } },
			{ { 8, -1, 10, 11, 9 + D1, 12 + D2 }, { 24, -1, 12, 6, 11 + D1, 10 + D2 }, { 40, 18, 16 } } };

	/** Other events: { column, type (3 message 158+p, 5 hint), p }. */
	static final int[][][] EVENTS = { { { 14, 3, 1 }, { 47, 3, 19 } },
			{ { 2, 3, 22 }, { 3, 3, 5 }, { 4, 5, -1 }, { 14, 3, 4 } },
			{ { 2, 5, 0 }, { 30, 3, 8 }, { 31, 3, 14 } },
			{ { 2, 5, 1 }, { 14, 3, 6 } },
			{ { 2, 3, 22 }, { 3, 5, -1 }, { 5, 3, 3 }, { 14, 3, 12 }, { 22, 5, 4 }, { 59, 3, 19 } },
			{ { 2, 5, 5 }, { 48, 3, 15 } },
			{ { 2, 3, 22 }, { 3, 5, -1 }, { 14, 3, 13 }, { 20, 5, 8 } },
			{ { 2, 5, 9 }, { 50, 3, 15 } },
			{ { 20, 5, 2 } },
			{ { 2, 3, 9 }, { 36, 5, 6 } },
			{ { 2, 5, 7 } },
			{ { 14, 3, 14 }, { 36, 5, 10 } },
			{ { 64, 3, 15 } },
			{ { 2, 5, 11 } } };

	/** Obstacles: { type (18-22, 33 crate, 34 cannon), column }. */
	static final int[][][] OBST = { { { 33, 12 }, { 33, 15 }, { 33, 27 }, { 33, 38 } },
			{ { 33, 15 }, { 18, 17 } },
			{ { 22, 18 }, { 33, 31 }, { 18, 34 }, { 33, 45 }, { 34, 57 }, { 34, 58 } },
			{ { 19, 18 }, { 33, 20 } },
			{ { 20, 19 }, { 33, 30 }, { 18, 36 }, { 33, 49 } },
			{ { 19, 18 }, { 33, 29 }, { 20, 34 }, { 22, 50 } },
			{ { 33, 14 }, { 21, 18 } },
			{ { 21, 19 }, { 33, 22 }, { 18, 36 }, { 33, 46 } },
			{ { 22, 18 }, { 33, 22 } },
			{ { 20, 18 }, { 33, 29 }, { 21, 34 }, { 22, 52 } },
			{ { 20, 18 }, { 21, 20 }, { 33, 23 } },
			{ { 18, 18 }, { 33, 30 }, { 19, 34 }, { 20, 52 }, { 21, 68 } },
			{ { 21, 18 }, { 33, 30 }, { 22, 34 }, { 18, 50 }, { 20, 52 }, { 33, 64 } },
			{ { 21, 18 }, { 33, 30 }, { 20, 34 } } };

	/** End of stage: { column, sub-events... } (<10 cutscene BRI + text 153+s, 4 the ending, >=10 MRN s%10). */
	static final int[][] END = { { 49, 10 }, { 32 }, { 59, 1 }, { 34, 11 }, { 62 }, { 64, 2, 12 }, { 36 }, { 66 },
			{ 38 }, { 68 }, { 38 }, { 71 }, { 76, 3 }, { 46, 4 } };

	static final int[] UNIT_Y = { 20, 70, 45, 85, 30, 60 };

	// ---------------------------------------------------------------- writers
	public static void write(File resDir) throws Exception {
		resDir.mkdirs();
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[][] maps = new byte[14][];
		for (int s = 0; s < 14; s++) {
			maps[s] = map(s);
		}
		DataOutputStream out = new DataOutputStream(all);
		int pos = 14 * 4;
		for (int s = 0; s < 14; s++) {
			out.writeInt(pos - 4 * (s + 1)); // loadMap: skip 4*s, read o_s, skip o_s
			pos += maps[s].length;
		}
		for (int s = 0; s < 14; s++) {
			out.write(maps[s]);
		}
		save(new File(resDir, "MAPZ"), all.toByteArray());

		ByteArrayOutputStream dam = new ByteArrayOutputStream();
		out = new DataOutputStream(dam);
		out.writeShort(HEALTH.length);
		for (int i = 0; i < HEALTH.length; i++) {
			out.writeShort(HEALTH[i]);
		}
		out.writeShort(DAMAGE.length);
		for (int i = 0; i < DAMAGE.length; i++) {
			out.writeShort(DAMAGE[i]);
		}
		save(new File(resDir, "dam"), dam.toByteArray());

		ByteArrayOutputStream beh = new ByteArrayOutputStream();
		array(beh, DEFAULT);
		matrix(beh, SPAWN);
		array(beh, EXPLODE);
		array(beh, BALLISTA);
		array(beh, CANNON);
		array(beh, RETREAT);
		matrix(beh, TYPE);
		save(new File(resDir, "behav.dat"), beh.toByteArray());
	}

	static byte[] map(int s) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		int w = HDR[s][2];
		out.write(new byte[] { 3, (byte) s, (byte) HDR[s][0], (byte) HDR[s][1] }); // tags: stage, world, music
		out.write(w);
		out.write(2);
		for (int y = 0; y < 2; y++) {
			for (int x = 0; x < w; x++) {
				// row 0 floor (GND regions 0, 1, 4-17), row 1 back wall (18-31), a few variations per stage
				out.write(y == 0 ? (x % 6 == 3 ? 5 + (x / 6 + s) % 13 : 4) : 18 + (2 * s + (x % 5 == 0 ? 1 : 0)) % 14);
			}
		}

		// events, sorted by trigger column (the end of the stage is the last one)
		int[][] wv = WAVES[s], ev = EVENTS[s];
		int[][] events = new int[wv.length + ev.length + 1][];
		int n = 0;
		for (int g = 0; g < wv.length; g++) {
			int c = wv[g][0];
			events[n++] = wv[g][1] < 0 ? new int[] { c, 1, g, c - 2, c + 4 } : new int[] { c, 1, g, c - 2, c + 4, wv[g][1] };
		}
		for (int i = 0; i < ev.length; i++) {
			events[n++] = ev[i];
		}
		events[n] = new int[END[s].length + 1];
		events[n][0] = END[s][0];
		events[n][1] = 2;
		System.arraycopy(END[s], 1, events[n], 2, END[s].length - 1);
		for (int i = 1; i < events.length; i++) {
			for (int j = i; j > 0 && events[j - 1][0] > events[j][0]; j--) {
				int[] t = events[j];
				events[j] = events[j - 1];
				events[j - 1] = t;
			}
		}
		out.write(events.length);
		for (int i = 0; i < events.length; i++) {
			out.write(events[i].length - 2);
			out.write(events[i][1]);
			out.write(events[i][0]);
			for (int k = 2; k < events[i].length; k++) {
				out.write(events[i][k] + 1);
			}
		}

		// units: bosses first (unit index 1 starts its script at the approach), then waves, then obstacles
		ByteArrayOutputStream ub = new ByteArrayOutputStream();
		DataOutputStream u = new DataOutputStream(ub);
		int count = 0;
		for (int pass = 0; pass < 2; pass++) {
			for (int g = 0; g < wv.length; g++) {
				int c = wv[g][0], units = wv[g].length - 2;
				for (int i = 0; i < units; i++) {
					int code = wv[g][i + 2], type = code % 100;
					boolean boss = type >= 13 && type <= 16;
					if (boss != (pass == 0)) {
						continue;
					}
					int order = boss ? 0 : (units - 1 - i) / 2 + 1;
					int col = boss ? c + 5 : i % 3 == 2 ? c - 4 : c + 5 + i % 3;
					unit(u, type, new int[] { g, order, code / 100 % 10, code / 1000 }, col * 64 + 10 * (i % 3),
							boss ? 46 : UNIT_Y[i % 6]);
					count++;
				}
			}
		}
		for (int i = 0; i < OBST[s].length; i++) {
			int t = OBST[s][i][0];
			unit(u, t == 33 ? 23 : t == 34 ? 24 : t, null, OBST[s][i][1] * 64, t == 33 ? UNIT_Y[i % 6] : 0);
			count++;
		}
		out.write(0);
		out.write(count);
		out.write(ub.toByteArray());
		return b.toByteArray();
	}

	/** One unit: s8 type, u8 route length, route bytes stored +1, u16 x (x46/64), u8 y (tileY = y*46/64-92). */
	static void unit(DataOutputStream u, int type, int[] route, int x, int tileY) throws Exception {
		u.write(type);
		u.write(route == null ? 0 : route.length);
		for (int k = 0; route != null && k < route.length; k++) {
			u.write(route[k] + 1);
		}
		u.writeShort(x);
		u.write(((tileY + 92) * 64 + 45) / 46);
	}

	static void array(ByteArrayOutputStream b, int[] a) {
		le(b, a.length);
		for (int i = 0; i < a.length; i++) {
			le(b, a[i] == LBL ? 1026 + i + 1 : a[i]);
		}
	}

	static void matrix(ByteArrayOutputStream b, int[][] m) {
		le(b, m.length);
		for (int i = 0; i < m.length; i++) {
			array(b, m[i]);
		}
	}

	static void le(ByteArrayOutputStream b, int v) {
		for (int i = 0; i < 4; i++) {
			b.write(v >> 8 * i);
		}
	}

	static void save(File f, byte[] data) throws Exception {
		FileOutputStream o = new FileOutputStream(f);
		o.write(data);
		o.close();
	}

	public static void main(String[] a) throws Exception {
		write(new File(a.length > 0 ? a[0] : "src/main/resources"));
	}
}
