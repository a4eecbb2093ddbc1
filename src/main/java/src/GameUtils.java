/*
 * Static helper hub for the game: initGame wires the canvas, reads the 167-byte save record,
 * indexes the packed res.dat archive, then loads the small font, the language tables and the
 * particle pool, and seeds the random generator, so it must run before any drawing, text or image
 * call. Images come out of the archive and get their palette swapped by rewriting PNG chunks;
 * fonts are atlases drawn glyph by glyph through a clip. Text is word-wrapped into a shared line
 * cache that drawText and the typewriter drawScrollingText page through. A 32-slot particle pool
 * keeps fixed-point (<< 10) positions in shared arrays, advanced by updateParticles and painted by
 * drawParticles. Settings, high scores and three player slots share one byte buffer that
 * storeSaveData and storePlayerSlot write back, and sound requests wait in a queue until
 * playPendingSound starts them.
 */
package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so all state here is global to the game.
 */
public final class GameUtils {

    private static boolean paused2 = false;
    /**
     * loadLanguage falls back to this when asked for a negative id, and to language 0 when it is
     * still negative.
     */
    public static byte defaultLanguage = -1; // Default language index: -1 = "not set".

    public static String logoTag = "LOGO";
    public static String logTag = "LOGC";

    public static int tickCount = 0;
    public static GameEngine canvas;         // Game canvas
    public static int screenWidth;           // Current screen/canvas width in pixels.
    public static int screenHeight;          // Current screen/canvas height in pixels.
    public static int halfWidth;             // Cached screenWidth / 2.
    public static int halfHeight;            // Cached screenHeight / 2.
    public static int areaWidth;             // Play area width.
    public static int areaHeight;            // Play area height.
    public static int offsetX;
    public static int offsetY;

    public static int cursorX;
    public static int flags;
    public static boolean gameCompleted;
    public static boolean vibrateOn;
    public static boolean debugMode = false;
    public static boolean sfxEnabled;     // True if sound is enabled
    public static boolean vibrationEnabled;
    public static boolean firstRun = true;            // True if it is game's first run
    private static boolean cheatsOn = false;
    public static int currentPlayer;       // Currently selected player profile index.
    public static byte languageId; // Current language index.
    public static int playerState;
    /**
     * Three level flags, packed into bits 0..2 of save byte 0.
     */
    public static boolean[] unlocked;
    public static int[] scores;    // Saved score list for the current player slot.
    public static int pendingScore;
    public static String playerName;         // Current player's name string.
    public static TextInput playerEntry;        // TextInput holding the player name.
    public static int unlockedCodes;         // Saved bitmask of the unlocked codes (bit 3 * boss + difficulty).
    public static int score;                 // Running score of the current game.
    public static boolean infiniteEnergy;    // Cheat: no energy drain, no combo cost.
    public static boolean redrawText;        // Repaint the game behind the scrolling help text.
    public static int canvasHeight, fieldHeight, respawnOffsetY, wideMargin, viewMargin, insetX, insetY, marginX, marginY; // Layout, set by GameEngine.
    public static String pendingText;
    public static final String[] cheatCodes = {"invi52", "live33", "relo94", "omni42", "skip88"};
    private static int langCount;            // Number of loaded language strings (total entries = langCount + langOffsetCount).
    private static int langOffsetCount;      // Length of langOffsets array.
    /**
     * Byte offsets into the FLANG_<n>s resource for strings numbered langCount and above;
     * getString reads those strings on demand.
     */
    private static int[] langOffsets;
    private static String[] langStrings;

    private static int lastLangId;           // Last cached string id requested.
    private static String lastLangText;      // Cached last-loaded string text.

    /**
     * Compared by identity, not content, so wrapAndDrawText rewraps only when a different String
     * object or width arrives; resetText nulls it to force a rewrap.
     */
    private static String lastWrapSource;

    private static long randomSeed;          // PRNG seed state for RNG routines.
    private static int clipLeft;             // Particle bounds (fixed point, << 10).
    private static int clipTop;              // Clip top.
    private static int clipRight;            // Clip right.
    private static int clipBottom;          // Clip boundary bottom.
    /**
     * Particle pool of 32 slots; slotX and slotY hold each slot's origin in pixels, applied as a
     * translation when drawing, while particle coordinates are relative fixed-point values.
     */
    private static boolean[] slotActive;
    private static int[] slotX;
    private static int[] slotY;
    private static OmnitrixDial[] slotSprites;
    private static int[][] slotState;       // States associated with particle slot/pool.
    private static int[][][] slotParticles; // Particles of each slot

    /**
     * Indices into each particle's int array: position and velocity in << 10 fixed point,
     * remaining life and age in the same time units as dt, and a flag marking a one-shot particle
     * as spent; IDX_SIZE is the array length.
     */
    private static int IDX_X = 0;
    private static int IDX_Y = 1;
    private static int IDX_VX = 2;
    private static int IDX_VY = 3;
    private static int IDX_LIFE = 4;
    private static int IDX_AGE = 5;
    private static int IDX_FLAG = 6;
    private static int IDX_SIZE = 7;
    /**
     * Bits of a slot's ST_FLAGS: the four low bits (FLAG_BOUNDS_MASK) kill particles that leave
     * the clip rectangle on that side, FLAG_GRAVITY is set by spawnParticle when a gravity
     * component is nonzero, and FLAG_ONCE stops a particle from respawning after its first death.
     */
    private static int FLAG_MIN_X = 1;
    private static int FLAG_MAX_X = 2;
    private static int FLAG_MIN_Y = 4;
    private static int FLAG_MAX_Y = 8;
    private static int FLAG_GRAVITY = 16;
    private static int FLAG_ONCE = 32;
    /**
     * Equals 2^24 - 1; spawnParticle starts its least-life search from it, so a slot whose life
     * left is at or above it is never chosen for reuse.
     */
    public static int LIFE_FOREVER = 16777215;
    private static int FLAG_BOUNDS_MASK = 15;
    /**
     * Indices into a slot's state array of STATE_SIZE ints; callers pass spawnParticle a template
     * in the same layout, which it copies. ST_EMIT_TIMER is the spawn interval, shrunk by
     * ST_EMIT_STEP on each update; SPAWN_BUDGET collects elapsed time toward spawns, and
     * ANIM_END_TIME is the length of the end animation.
     */
    private static int ST_FLAGS = 0;
    private static int ST_COUNT = 1;
    private static int ST_EMIT_TIMER = 2;
    private static int ST_EMIT_STEP = 3;
    private static int ST_LIFE_LEFT = 4;
    private static int ANIM_MAIN = 5;
    private static int ANIM_END = 6;
    private static int SPAWN_MIN_X = 7;
    private static int SPAWN_MIN_Y = 8;
    private static int SPAWN_MAX_X = 9;
    private static int SPAWN_MAX_Y = 10;
    private static int VEL_MIN_X = 11;
    private static int VEL_MIN_Y = 12;
    private static int VEL_MAX_X = 13;
    private static int VEL_MAX_Y = 14;
    private static int LIFE_MIN = 15;
    private static int LIFE_MAX = 16;
    private static int GRAVITY_X = 17;
    private static int GRAVITY_Y = 18;
    private static int DAMPING = 19;
    private static int SPAWN_BUDGET = 20;
    private static int ANIM_END_TIME = 21;
    private static int STATE_SIZE = 22;
    /**
     * One image per font, so setImageIndex clamps any index of 1 or more to 0, and loadFont asks
     * loadImage for frame 0, which keeps the image's own palette.
     */
    private static int[] fontImageCounts = {1, 1, 1, 1};
    public static int letterWidth = 9; // Letter width
    public static int lineHeight = 15;
    /**
     * Font ids index the four-entry glyph and image tables.
     */
    public static int FONT_TINY = 0;
    public static int FONT_SMALL = 1;
    public static int FONT_MEDIUM = 2;
    public static int FONT_LARGE = 3;
    public static final int DEFAULT_FONT = FONT_SMALL;
    /**
     * Cache of wrapped lines for the text currently shown; it holds at most 150 lines.
     */
    private static String[] wrapLines = new String[150];
    private static StringBuffer wordBuffer = new StringBuffer();
    private static StringBuffer lineBuffer = new StringBuffer();
    private static int lineCount;
    /**
     * Page shown by wrapAndDrawText; advanceScroll increments it and resetText sets it back to 0.
     */
    private static int pageIndex;
    private static int pageHeight;
    private static int lastWrapWidth;
    /**
     * Pixel distance between wrapped lines, set by setFont to the reference glyph's height minus
     * one.
     */
    private static int lineSpacing;
    /**
     * Time between characters revealed by drawScrollingText, in the same units as
     * GameEngine.frameDelta.
     */
    public static int scrollDelay = 60;
    private static int scrollTick = 0;
    /**
     * Index of the last revealed character on the page; -1 means no typewriter reveal. scrollLimit
     * is that count as it is left for the line being drawn.
     */
    private static int scrollPos = -1;
    private static int scrollLimit = -1;
    /**
     * True only during a wrapAndDrawText call made from drawScrollingText; wrapAndDrawText clears
     * it on exit, and drawString reads it to stop early.
     */
    private static boolean scrolling = false;
    private static int fontId = FONT_SMALL;
    public static int imageIndex = 0;
    /**
     * Per-font glyph tables indexed by character code 0..254: the glyph's position in the atlas
     * image and its width and height; codes the font file does not list stay 0 wide.
     */
    private static int[] fontGlyphCount;
    private static short[][] glyphImgX;
    private static short[][] glyphImgY;
    private static byte[][] glyphWidth;
    private static byte[][] glyphHeight;
    private static Image[][] fontImages;
    /**
     * Pixel step between colour bands of the gradients and between the nested ellipses of
     * fillGradientCircle.
     */
    private static int gradientStep = 4;
    public static String pendingName;
    public static boolean paused;
    /**
     * Advanced by updateInput in << 10 fixed point while not paused.
     */
    public static int animTime;
    public static int menuFrame;
    private static RecordStore saveStore;   // Handle to save file.
    /**
     * Holds the 167-byte save record 1: settings in bytes 0..10, six 12-byte high-score entries in
     * 11..82, and three 28-byte player slots in 83..166.
     */
    private static byte[] saveData;         // Raw bytes loaded for save file.
    private static Haptics soundPlayer;
    /**
     * lastSoundTime is when the last sound started; pendingSound and pendingLoop hold a request
     * from requestSound until playPendingSound starts it; playingSound is the id that started, or
     * -1.
     */
    private static long lastSoundTime = -1L;
    private static int pendingSound = -1;
    private static int playingSound = -1;
    private static boolean pendingLoop = false;
    private static boolean pendingStop = false;
    private static String[] resourceNames; // Array of resource names for res.dat
    private static int[] resourceSizes;    // Array of resource sizes for res.dat
    private static int[] resourceOffsets;  // Array of resource offsets for res.dat
    private static int resourceCount;   // Number of resources in dat file.
    private static byte[] resourceData;     // Raw contents of res.dat

    private static byte[] intBuffer = new byte[4]; // Scratch buffer for readBigEndianInt
    /**
     * Returned by normalizeVector itself; every call overwrites it, so callers must copy the
     * values before calling again.
     */
    private static final int[] vectorResult = new int[2];

    // Initializes the game state and reads the res.dat index
    public static final void initGame(GameEngine engine) {
        // names and scoreValues are the default arrays themselves, not copies, so loading and
        // addHighScore write into defaultNames and defaultScores.
        names = defaultNames;
        scoreValues = defaultScores;

        // These must exist before loadSaveData, whose first-run branch calls storeSaveData to
        // encode them.
        unlocked = new boolean[3];
        scores = new int[5];
        achievements = new boolean[5];

        canvas = engine;
        screenHeight = engine.getHeight();
        halfWidth = (screenWidth = canvas.getWidth()) >> 1;
        halfHeight = screenHeight >> 1;

        // loadSaveData returns true only when it had to create the record, so the bytes are parsed
        // only for an existing save; on a first run the default values it just wrote stay in the
        // fields.
        if (!(firstRun = loadSaveData(true))) {
            // Unlock  levels
            unlocked[0] = (saveData[0] & 1) != 0;
            unlocked[1] = (saveData[0] & 2) != 0;
            unlocked[2] = (saveData[0] & 4) != 0;

            languageId = saveData[1];
            sfxEnabled = (saveData[2] != 0);
            firstRun = (saveData[3] != 0);
            cheatsOn = (saveData[4] != 0);
            vibrationEnabled = (saveData[5] != 0);

            achievements[0] = (saveData[6] & 1) != 0;
            achievements[1] = (saveData[6] & 2) != 0;
            achievements[2] = (saveData[6] & 4) != 0;
            achievements[3] = (saveData[6] & 8) != 0;
            achievements[4] = (saveData[6] & 16) != 0;

            // Bytes 7..10, little-endian, in the order writeInt uses.
            unlockedCodes = readLittleEndianInt(saveData, 7);

            // Load high scores
            int counter = 11; // read save data

            // Six entries of 12 bytes from offset 11: an 8-byte zero-padded name, then a
            // little-endian score. Entry i starts at 11 + 12 * i, so the table ends at byte 82.
            for (int i = 0; i < 6; i++) {
                names[i] = readString(saveData, counter, 8);
                scoreValues[i] = readLittleEndianInt(saveData, counter + 8);
                counter += 12;
            }
        }
        //  load resources
        try {
            // Index layout: byte 0 holds the count, read here as a signed byte, then 12 bytes per
            // entry: a 4-character name, a big-endian size and a big-endian offset from the start
            // of the file. Example: entry 2 has its name at bytes 25..28, its size at 29 and its
            // offset at 33.
            if (resourceData == null) {
                loadResources("/res.dat");

                resourceCount = resourceData[0];
                resourceNames = new String[resourceCount];
                resourceOffsets = new int[resourceCount];
                resourceSizes = new int[resourceCount];
                for (int idx = 0; idx < resourceCount; idx++) {
                    resourceNames[idx] = new String(resourceData, idx * 12 + 1, 4);

                    resourceSizes[idx] = readBigEndianInt(resourceData, idx * 12 + 5);
                    resourceOffsets[idx] = readBigEndianInt(resourceData, idx * 12 + 9);
                }

            } else {
                // When the archive is already in memory, the same index is read again from a fresh
                // stream, with the count read as an unsigned byte.
                DataInputStream stream = new DataInputStream(canvas.getClass().getResourceAsStream("/res.dat"));
                resourceCount = stream.read();
                resourceNames = new String[resourceCount];
                resourceOffsets = new int[resourceCount];
                resourceSizes = new int[resourceCount];
                byte[] tag = new byte[4];
                for (int idx = 0; idx < resourceCount; ++idx) {
                    stream.readFully(tag);
                    resourceNames[idx] = new String(tag);
                    resourceSizes[idx] = stream.readInt();
                    resourceOffsets[idx] = stream.readInt();

                }
                stream.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Order matters: the font images come through loadImage, which searches the index just
        // built, and the language tables need the languageId taken from the save.
        loadFont(FONT_SMALL);
        OmnitrixDial.loadIndex();
        loadLanguage(languageId);
        initParticles();
        // The single draw advances the fresh seed once; randomRange(0, 1) always yields 0.
        randomSeed = System.currentTimeMillis();
        randomRange(0, 1);
        lineSpacing = lineHeight;
    }

    // Quarter sine wave in 4-degree steps, scaled to 1024
    private static final int[] sinTable = new int[]{0, 73, 146, 218, 288, 358, 425, 491, 554, 614, 671, 724, 774, 820, 861, 899, 931, 959, 983, 1001, 1014, 1021, 1024};

    /**
     * Expects degrees >= 0, since Java's % keeps the sign and a negative remainder would index
     * before the table. The index is (degrees % 90) / 4; quadrants two and four read the table
     * backwards, and three and four negate. Example: sin(100) gives 100 % 90 = 10, index 2, second
     * quadrant, so sinTable[20] = 1014.
     */
    public static final int sin(int degrees) {
        int quadrant = (degrees = degrees % 360) % 90 >> 2;
        if (degrees < 90) {
            return sinTable[quadrant];
        }
        if (degrees < 180) {
            return sinTable[22 - quadrant];
        }
        if (degrees < 270) {
            return -sinTable[quadrant];
        }
        return -sinTable[22 - quadrant];
    }

    /**
     * Shifts by a quarter turn; cos(300) calls sin(390), which reduces to 30 degrees, index 7,
     * value 491.
     */
    public static final int cos(int degrees) {
        return sin(degrees + 90);
    }

    // Script command 1228 + id (and a fallen cannon, id 181): shows string id as a dialogue while playing
    public static final int stateForCommand(int id) {
        // Returns the state the caller should switch to: 17 when coming from state 0 or 17,
        // otherwise the unchanged state. In state 17 no new message is set, but the state is still
        // reset to 0.
        int state = GameScreen.instance.state;
        if (state == 0) {
            GameScreen.instance.setMessage(getString(id));
        } else if (state != 17) {
            return state; // not in play: the command is dropped
        }
        GameScreen.instance.state = 0; // so that the caller's setState(17) returns to play afterwards
        return 17;
    }

    // Linear congruential generator; returns a value in [min, max)
    public static final int randomRange(int min, int max) {
        // An empty range returns min without advancing the seed.
        if (max - min == 0) {
            return min;
        }

        // The seed follows a 64-bit linear congruential sequence; the new seed is shifted left 16
        // bits, divided by 2^31 - 1 and made non-negative before the modulo, so results fall in
        // [min, max) when max > min.
        long value = (randomSeed = 1664525L * randomSeed + 1013904223L) << 16;
        if ((value /= 2147483647L) < 0L) {
            value = -value;
        }
        return (int) (min + value % (max - min));
    }

    /**
     * Allocates the 32-slot pool; only the state arrays are preallocated, and spawnParticle makes
     * the particle arrays. The clip rectangle reaches 46 pixels past the play area on every side
     * in << 10 units (46 << 10 = 47104), using areaWidth and areaHeight as they are when this
     * runs.
     */
    private static void initParticles() {
        slotActive = new boolean[32];
        slotX = new int[32];
        slotY = new int[32];
        slotSprites = new OmnitrixDial[32];
        slotState = new int[32][];
        slotParticles = new int[32][][];
        int slot = 32;
        while (--slot >= 0) {
            slotState[slot] = new int[STATE_SIZE];
        }
        clipLeft = -47104;
        clipTop = -47104;
        clipRight = areaWidth + 46 << 10;
        clipBottom = areaHeight + 46 << 10;

    }

    // Takes a free slot, or the one with the least life left
    public static final int spawnParticle(int x, int y, int[] state, OmnitrixDial dial) {

        // Scanning from slot 31 down, the first inactive slot wins; with every slot active, the
        // one with the smallest ST_LIFE_LEFT below LIFE_FOREVER is reused. If every slot is active
        // with life left at or above LIFE_FOREVER, slot stays -1, so callers must not let the pool
        // reach that state.
        int minLife = LIFE_FOREVER;
        int slot = -1;

        int idx = 32;
        while (--idx >= 0) {
            if (!slotActive[idx]) {
                slot = idx;
                break;
            }
            if (slotState[idx][ST_LIFE_LEFT] < minLife) {
                minLife = slotState[idx][ST_LIFE_LEFT];
                slot = idx;
            }
        }

        slotActive[slot] = true;
        slotX[slot] = x;
        slotY[slot] = y;
        slotSprites[slot] = dial;

        // Copies the caller's template of STATE_SIZE entries, so the template can be reused; it
        // must hold at least that many values.
        int s = STATE_SIZE;
        while (--s >= 0) {
            slotState[slot][s] = state[s];

        }

        // The budget starts empty, so the first particles appear only once elapsed time exceeds
        // the emit interval.
        slotState[slot][SPAWN_BUDGET] = 0;

        // A negative end-animation id means no end phase; otherwise the end phase lasts the dial's
        // duration for that animation.
        if (state[ANIM_END] < 0) {
            slotState[slot][ANIM_END_TIME] = 0;
        } else {
            slotState[slot][ANIM_END_TIME] = dial.duration[state[ANIM_END]];
        }

        // A particle's life counts down through the main phase to ANIM_END_TIME and then through
        // the end animation, so both life bounds grow by the end time. Example: lives 500..800
        // with a 200-long end animation become 700..1000.
        slotState[slot][LIFE_MIN] += slotState[slot][ANIM_END_TIME];
        slotState[slot][LIFE_MAX] += slotState[slot][ANIM_END_TIME];

        if ((slotState[slot][GRAVITY_X] | slotState[slot][GRAVITY_Y]) != 0) {
            slotState[slot][ST_FLAGS] |= FLAG_GRAVITY;

        }

        // Each particle starts zeroed with life 0, so updateParticles treats every one as dead and
        // spawns them out of the budget.
        slotParticles[slot] = new int[state[ST_COUNT]][];

        int p = state[ST_COUNT];
        while (--p >= 0) {
            slotParticles[slot][p] = new int[IDX_SIZE];
        }
        return slot;
    }

    public static final void setParticleOrigin(int slot, int x, int y) {
        slotX[slot] = x;
        slotY[slot] = y;
    }

    /**
     * Replaces the spawn box, in pixels relative to the slot origin; only particles respawned
     * after this call use it.
     */
    public static final void setParticleBounds(int slot, int minX, int minY, int maxX, int maxY) {
        slotState[slot][SPAWN_MIN_X] = minX;
        slotState[slot][SPAWN_MIN_Y] = minY;
        slotState[slot][SPAWN_MAX_X] = maxX;
        slotState[slot][SPAWN_MAX_Y] = maxY;
    }

    /**
     * Frees the slot at once; its state array stays allocated for the next spawn.
     */
    public static final void releaseParticle(int slot) {
        slotActive[slot] = false;
        slotParticles[slot] = null;
    }

    public static final void updateParticles(int dt, int driftX, int calc) {

        // velX, velY and damping are declared outside the slot loop; each is read only for slots
        // whose gravity or damping is nonzero, and those slots set it first in the same pass.
        int velX = 0;
        int velY = 0;

        int damping = 0;

        int slot = 32;

        while (--slot >= 0) {
            if (!slotActive[slot]) {
                continue;
            }

            int[] st = slotState[slot];
            // Per slot, life left and spawn budget move by dt, while the emit interval shrinks by
            // ST_EMIT_STEP on every call whatever dt is.
            st[ST_LIFE_LEFT] -= dt;
            int endTime = st[ANIM_END_TIME];
            st[SPAWN_BUDGET] += dt;
            st[ST_EMIT_TIMER] -= st[ST_EMIT_STEP];

            if ((st[ST_FLAGS] & FLAG_GRAVITY) != 0) {
                // Gravity is scaled to this frame: dt 32 with GRAVITY_Y 100 adds 100 * 32 >> 6 =
                // 50 to vy, about 0.05 pixel in << 10 units.
                velX = st[GRAVITY_X] * dt >> 6;
                velY = st[GRAVITY_Y] * dt >> 6;
            }

            if (st[DAMPING] != 0) {
                damping = slotState[slot][DAMPING];
            }

            final int flagBits = st[ST_FLAGS];

            // A slot whose own life has run out stops respawning particles but keeps moving the
            // ones still alive.
            boolean alive = st[ST_LIFE_LEFT] > 0;

            // Counts particles still moving, in their end phase or respawned in this pass; dead
            // ones that cannot respawn are subtracted below.
            int remaining = st[ST_COUNT];

            int pi = st[ST_COUNT];

            while (--pi >= 0) {
                int[] p = slotParticles[slot][pi];

                // Leaving the clip rectangle on a flagged side zeroes life, which the steps below
                // then treat as a dead particle.
                if ((flagBits & FLAG_BOUNDS_MASK) != 0) {

                    if ((flagBits & FLAG_MAX_Y) != 0 && p[IDX_Y] > clipBottom) {
                        p[IDX_LIFE] = 0;
                    }

                    if ((flagBits & FLAG_MIN_Y) != 0 && p[IDX_Y] < clipTop) {
                        p[IDX_LIFE] = 0;
                    }

                    if ((flagBits & FLAG_MIN_X) != 0 && p[IDX_X] < clipLeft) {
                        p[IDX_LIFE] = 0;
                    }

                    if ((flagBits & FLAG_MAX_X) != 0 && p[IDX_X] > clipRight) {
                        p[IDX_LIFE] = 0;
                    }

                }

                p[IDX_LIFE] -= dt;

                // Main phase: life is still above the end-animation time.
                if (p[IDX_LIFE] > endTime) {

                    p[IDX_AGE] += dt;

                    if ((st[ST_FLAGS] & FLAG_GRAVITY) != 0) {
                        p[IDX_VX] += velX;
                        p[IDX_VY] += velY;

                    }

                    if (st[DAMPING] != 0) {

                        // Damping is a << 10 factor: 1024 keeps the velocity unchanged and 512
                        // halves it on every update.
                        p[IDX_VX] = p[IDX_VX] * damping >> 10;
                        p[IDX_VY] = p[IDX_VY] * damping >> 10;

                    }

                    p[IDX_X] += p[IDX_VX];
                    p[IDX_Y] += p[IDX_VY];
                    if (driftX != 0)
                    {
                        p[IDX_X] += driftX;

                    }
                    continue;
                }

                // End phase: the age restarts when the particle has just crossed into it, so the
                // end animation begins at its first frame. Life here drops by 2 * dt per update,
                // once above and once below.
                if (p[IDX_LIFE] > 0) {
                    if (p[IDX_LIFE] + dt >= endTime) {
                        p[IDX_AGE] = 0;
                    }

                    p[IDX_AGE] += dt;
                    p[IDX_LIFE] -= dt;
                    continue;

                }

                // Dead particle: it respawns only while the slot is alive, the budget exceeds the
                // emit interval and a one-shot particle has not been used. Each respawn spends one
                // interval, so several can respawn in one pass. Example: interval 100 and budget
                // 250 respawn two particles, leaving 50.
                if (st[SPAWN_BUDGET] > st[ST_EMIT_TIMER] && alive && p[IDX_FLAG] == 0) {

                    if ((flagBits & FLAG_ONCE) != 0) {
                        p[IDX_FLAG] = 1;

                    }

                    st[SPAWN_BUDGET] -= st[ST_EMIT_TIMER];

                    // Spawn position is a random pixel in the spawn box converted to << 10;
                    // velocity is scaled by dt like gravity, and the particle moves one step at
                    // once.
                    p[IDX_X] = randomRange(st[SPAWN_MIN_X], st[SPAWN_MAX_X]) << 10;

                    p[IDX_Y] = randomRange(st[SPAWN_MIN_Y], st[SPAWN_MAX_Y]) << 10;

                    p[IDX_VX] = randomRange(st[VEL_MIN_X], st[VEL_MAX_X]) * dt >> 6;

                    p[IDX_VY] = randomRange(st[VEL_MIN_Y], st[VEL_MAX_Y]) * dt >> 6;

                    p[IDX_X] += p[IDX_VX];

                    p[IDX_Y] += p[IDX_VY];

                    p[IDX_LIFE] = randomRange(st[LIFE_MIN], st[LIFE_MAX]);

                    p[IDX_AGE] = 0;

                    continue;
                }

                --remaining;

            }

            // The slot deactivates itself only after its life has ended and every particle has
            // died; unlike releaseParticle it keeps the particle arrays.
            if (!alive && remaining == 0) {
                slotActive[slot] = false;

            }
        }

    }

    public static final void drawParticles(int cameraOffsetX, int screenOffsetY) {

        // Only the horizontal camera offset shifts particles; each slot then translates by its own
        // origin and undoes it afterwards.
        GameEngine.graphics.translate(-cameraOffsetX, 0);

        int slot = 32;
        while (--slot >= 0) {
            if (!slotActive[slot]) {
                continue;

            }

            OmnitrixDial dial = slotSprites[slot];
            int endTime = slotState[slot][ANIM_END_TIME];

            GameEngine.graphics.translate(slotX[slot], slotY[slot]);

            int pi = slotState[slot][ST_COUNT];
            while (--pi >= 0) {

                int[] p;
                if ((p = slotParticles[slot][pi])[IDX_LIFE] <= 0) {
                    continue;

                }

                // The main animation plays while life is above the end time and the end animation
                // after it; the frame comes from the particle's age.
                int anim = p[IDX_LIFE] > endTime ? slotState[slot][ANIM_MAIN] : slotState[slot][ANIM_END];
                dial.paintAnimation(GameEngine.graphics, p[IDX_X] >> 10, p[IDX_Y] >> 10, anim, dial.getFrameIndex(anim, p[IDX_AGE]));

            }

            GameEngine.graphics.translate(-slotX[slot], -slotY[slot]);

        }

        // Sets the translation back to exactly zero rather than undoing the camera shift, so any
        // translation the caller had set is dropped too.
        GameEngine.graphics.translate(-GameEngine.graphics.getTranslateX(), -GameEngine.graphics.getTranslateY());

    }

    public static final void loadLanguage(byte lang) {
        try {
            // Resolves the id: negative means defaultLanguage, and anything outside 0..2 falls
            // back to 0.
            if (lang < 0) {
                lang = defaultLanguage;
            }
            if (lang < 0 || lang >= 3) {
                lang = 0;
            }

            // The leading slash makes the path absolute, so the class used for the lookup does not
            // matter. The f file holds an unsigned 16-bit count, then each string as a 16-bit
            // length followed by ISO-8859-1 bytes.
            DataInputStream stream = new DataInputStream(new StringBuffer().getClass().getResourceAsStream(new StringBuffer().append("/FLANG_").append(lang).append("f").toString()));

            // The old tables are released and a collection requested before the new ones are
            // allocated, so their memory can be reclaimed first.
            langOffsets = null;
            langStrings = null;
            System.gc();
            langStrings = new String[langCount = stream.readUnsignedShort()];
            for (int idx = 0; idx < langCount; idx++) {
                byte[] str = new byte[stream.readUnsignedShort()];
                stream.readFully(str);
                langStrings[idx] = new String(str, "ISO8859_1");
            }
            stream.close();
            // we have the strings read

            stream = new DataInputStream(new StringBuffer().getClass().getResourceAsStream(new StringBuffer().append("/FLANG_").append(lang).append("s").toString()));

            // The s file starts with a 16-bit count and one 16-bit byte offset for each string
            // beyond langCount; getString seeks into this same file for those strings.
            langOffsets = new int[langOffsetCount = stream.readUnsignedShort()];
            for (int idx = 0; idx < langOffsetCount; idx++) {
                langOffsets[idx] = stream.readUnsignedShort();
            }
            stream.close();
            // languageId changes only after both files have loaded; on an exception it keeps its
            // previous value.
            languageId = lang;
            // Invalidates getString's one-entry cache, which belongs to the previous language.
            lastLangId = -1;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final String getString(int id) {

        // Ids below langCount come from memory; higher ids are read from the s file on each call,
        // except a repeat of the last id, which is served from lastLangText. Example: with
        // langCount 200, id 205 uses langOffsets[5] as a byte offset from the start of the file.
        if (id >= langCount) {
            if (lastLangId == id && lastLangText != null) {
                return lastLangText;
            }
            try {
                DataInputStream stream = new DataInputStream(new StringBuffer().getClass().getResourceAsStream(new StringBuffer().append("/FLANG_").append(languageId).append("s").toString()));

                stream.skipBytes(langOffsets[id - langCount]);
                byte[] str = new byte[stream.readUnsignedShort()];
                stream.readFully(str);
                stream.close();
                lastLangId = id;
                return lastLangText = new String(str, "ISO8859_1");

            } catch (Exception ex) {
                // On failure the id is logged and null returned, so callers that draw the result
                // must expect null.
                System.out.println(new StringBuffer().append("LANG GET ERROR! ID: ").append(id).toString());
                ex.printStackTrace();
                return null;
            }

        }
        return langStrings[id];
    }

    public static final void loadFont(int i) {
        // Tables for all four fonts are allocated on the first call; each later call fills only
        // font i.
        if (fontGlyphCount == null) {
            fontGlyphCount = new int[4];
            glyphImgX = new short[4][];
            glyphImgY = new short[4][];
            glyphWidth = new byte[4][];
            glyphHeight = new byte[4][];
            fontImages = new Image[4][];
        }
        fontImages[i] = new Image[fontImageCounts[i]];
        for (int j = 0; j < fontImageCounts[i]; j++) {
            // Atlas images are archive entries named FON followed by the font id, one per palette
            // frame.
            fontImages[i][j] = loadImage(new StringBuffer().append("FON").append(i).toString(), j);
        }
        // The .fnt file is a glyph count byte, then five unsigned bytes per glyph: character code,
        // atlas x, atlas y, width and height.
        DataInputStream stream = new DataInputStream(new StringBuffer().getClass().getResourceAsStream(new StringBuffer().append("/FON").append(i).append(".fnt").toString()));
        try {
            fontGlyphCount[i] = stream.readUnsignedByte();
            glyphImgX[i] = new short[255];
            glyphImgY[i] = new short[255];
            glyphWidth[i] = new byte[255];
            glyphHeight[i] = new byte[255];
            for (int j = 0; j < fontGlyphCount[i]; j++) {
                int code = stream.readUnsignedByte();
                glyphImgX[i][code] = (short) stream.readUnsignedByte();
                glyphImgY[i][code] = (short) stream.readUnsignedByte();
                glyphWidth[i][code] = (byte) stream.readUnsignedByte();
                glyphHeight[i][code] = (byte) stream.readUnsignedByte();
            }
            letterWidth = glyphWidth[i]['A'];
            lineHeight = glyphHeight[i]['A'];
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Loading any font ends by selecting DEFAULT_FONT, so a caller that wants font i must call
        // setFont afterwards.
        setFont(DEFAULT_FONT);
    }

    public static void setFont(int font) {
        // Ids of 4 or more clamp to FONT_LARGE.
        if (font >= 4) {
            font = FONT_LARGE;
        }
        fontId = font;
        // Medium and large fonts take their cell size from the glyph '0', the smaller ones from
        // 'A'; the font must already be loaded, since this reads its tables.
        if (font >= FONT_MEDIUM) {
            letterWidth = glyphWidth[fontId]['0'];
            lineHeight = glyphHeight[fontId]['0'];
        } else {
            letterWidth = glyphWidth[fontId]['A'];
            lineHeight = glyphHeight[fontId]['A'];
        }
        // Both lineHeight and lineSpacing end one pixel below the reference glyph's height, so a
        // height of 15 becomes 14.
        lineSpacing = --lineHeight;
    }

    /**
     * Clamps to the current font's last image; with one image per font, any index of 1 or more
     * becomes 0.
     */
    public static void setImageIndex(int index) {
        if (index >= fontImageCounts[fontId]) {
            index = fontImageCounts[fontId] - 1;
        }
        imageIndex = index;
    }

    /**
     * Sums the current font's glyph widths; every character code must be below 255 to index the
     * table, and unlisted characters add 0.
     */
    public static final int measureText(String text) {
        byte[] widths = glyphWidth[fontId];
        int width = 0;
        int index = text.length();
        while (0 < index--) {
            width += widths[text.charAt(index)];
        }
        return width;
    }

    /**
     * Replaces the clip with the whole screen before filling and leaves it that way.
     */
    public static final void fillScreen(int color) {
        GameEngine.graphics.setColor(color);
        GameEngine.graphics.setClip(0, 0, screenWidth, screenHeight);
        GameEngine.graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static final void fillGradientCircle(Graphics g, int x, int y, int w, int h, int unusedValue, int color, int unusedFlags) {

        // major is the larger of w and h; the ellipse shrinks by gradientStep pixels along it and
        // proportionally along the other axis.
        int major;
        int minor;
        if (w >= h) {
            major = w;
            minor = h;
        } else {
            major = h;
            minor = w;
        }

        int majorMax = major;

        // Degenerate size: one solid ellipse in color, treating x, y as its centre and w, h as
        // radii.
        if (0 >= major) {
            g.setColor(color);
            if (major == w) {
                g.fillArc(x - major, y - minor, major << 1, minor << 1, 0, 360);
                return;
            }
            g.fillArc(x - minor, y - major, minor << 1, major << 1, 0, 360);
            return;
        }
        int curMajor = major;
        int curMinor = minor;

        // Draws nested filled ellipses from full size down to 0, centred in the w by h box, each
        // inner one painted over the last. The colour runs from (19, 87, 34) at full size to (143,
        // 218, 42) at the centre. Example: w 40, h 20 shrinks minor by 4 * 20 / 40 = 2 per step
        // and gives 11 ellipses.
        for (; curMajor >= 0; curMinor -= gradientStep * minor / major) {
            g.setColor((143 - (curMajor * 124) / majorMax & 255) << 16 | (218 - (curMajor * 131) / majorMax & 255) << 8 | (42 - (curMajor * 8) / majorMax & 255));

            if (major == w) {
                g.fillArc(x + (w >> 1) - (curMajor >> 1), y + (h >> 1) - (curMinor >> 1), curMajor, curMinor, 0, 360);
            } else {
                g.fillArc(x + (w >> 1) - (curMinor >> 1), y + (h >> 1) - (curMajor >> 1), curMinor, curMajor, 0, 360);
            }
            curMajor -= gradientStep;

        }
    }

    public static final void fillGradientRect(boolean vertical, int x, int y, int w, int h, int startColor, int endColor) {
        drawGradient(vertical, x, y, w, h, startColor, endColor, gradientStep);
    }

    private static void drawGradient(boolean vertical, int x, int y, int w, int h, int startColor, int endColor, int step) {

        // Each channel moves linearly from startColor at pos 0 toward endColor at pos span, in
        // bands step pixels thick. startColor >> 16 keeps any bits above red, which the & 255
        // drops when the colour is composed. Example: vertical, h 7, step 4 gives span 8 and bands
        // at 0, 4 and 8, then one more at span with the last colour.
        int pos = 0;
        int startR = startColor >> 16;
        int startG = startColor >> 8 & 255;
        int startB = startColor & 255;
        int deltaR = startR - (endColor >> 16);
        int deltaG = startG - (endColor >> 8 & 255);
        int deltaB = startB - (endColor & 255);
        int span;
        // span is one more than the extent, so a zero height still draws.
        if ((span = 1 + (vertical ? h : w)) > 0) {
            for (; pos <= span; pos += step) {
                GameEngine.graphics.setColor((startR - (deltaR * pos) / span & 255) << 16 | (startG - (deltaG * pos) / span & 255) << 8 | startB - (deltaB * pos) / span & 255);
                if (vertical) {
                    GameEngine.graphics.fillRect(x, y + pos, w, step);
                } else {
                    GameEngine.graphics.fillRect(x + pos, y, step, h);
                }
            }
            if (pos > span) {
                if (vertical) {
                    GameEngine.graphics.fillRect(x, y + span, w, step);
                } else {
                    GameEngine.graphics.fillRect(x + span, y, step, h);
                }
            }
        }
    }

    /**
     * Restores the clip to the play area; the drawing helpers here call it to undo their own
     * clipping.
     */
    public static final void resetClip() {
        GameEngine.graphics.setClip(0, 0, areaWidth, areaHeight);
    }

    public static final void drawFramedBox(int x, int y, int w, int h, int dt, OmnitrixDial dial, int index, int color, int fillColor) {
        resetClip();

        // A negative fillColor fills the inside with solid color, inset by the corner size;
        // otherwise two vertical gradients, color to fillColor on the top half and back on the
        // bottom half, are inset by half the corner size.
        if (fillColor < 0) {
            GameEngine.graphics.setColor(color);
            GameEngine.graphics.fillRect(x + dial.regionWidth[index], y + dial.regionHeight[index], w - (dial.regionWidth[index] << 1), h - (dial.regionHeight[index] << 1));
        } else {
            drawGradient(true, x + (dial.regionWidth[index] >> 1), y + (dial.regionHeight[index] >> 1), w - dial.regionWidth[index] + 1, h - dial.regionHeight[index] >> 1, color, fillColor, 1);
            drawGradient(true, x + (dial.regionWidth[index] >> 1), y + (dial.regionHeight[index] >> 1) + (h - dial.regionHeight[index] >> 1), w - dial.regionWidth[index] + 1, h - dial.regionHeight[index] >> 1, fillColor, color, 1);
        }

        // Static frame: corners are pieces index..index+3 (top-left, top-right, bottom-left,
        // bottom-right) and edges are index+4..index+7 (top, bottom, left, right), each edge tiled
        // between its corners.
        if (GameEngine.engine.state != 32) {
            drawTiled(x + dial.regionWidth[index], y, w - (dial.regionWidth[index] << 1), dial.regionHeight[index], dial, index + 4);
            drawTiled(x + dial.regionWidth[index], y + h - dial.regionHeight[index], w - (dial.regionWidth[index] << 1), dial.regionHeight[index], dial, index + 5);
            drawTiled(x, y + dial.regionHeight[index], dial.regionWidth[index], h - (dial.regionHeight[index] << 1), dial, index + 6);
            drawTiled(x + w - dial.regionWidth[index], y + dial.regionHeight[index], dial.regionWidth[index], h - (dial.regionHeight[index] << 1), dial, index + 7);

            dial.paintFrame(GameEngine.graphics, x, y, index);
            dial.paintFrame(GameEngine.graphics, x + w - dial.regionWidth[index], y, index + 1);
            dial.paintFrame(GameEngine.graphics, x, y + h - dial.regionHeight[index], index + 2);
            dial.paintFrame(GameEngine.graphics, x + w - dial.regionWidth[index], y + h - dial.regionHeight[index], index + 3);

        } else //     Drawing the animated border
        {
            // In state 32 the frame is animated: GameEngine.animTick collects dt and, once it
            // passes one frame's share of animation 4's duration, advances GameEngine.animFrame,
            // wrapping at the frame count. Sizes come from piece 0, edges use pieces 8..11 and
            // corners animations 4..7, whatever index is passed.
            if ((GameEngine.animTick += dt) > dial.duration[4] / dial.frameCount[4]) {
                GameEngine.animTick = 0;

                if (++GameEngine.animFrame >= dial.frameCount[4]) {
                    GameEngine.animFrame = 0;
                }
            }

            //     drawing the edges
            drawTiledWithFrame(x + dial.regionWidth[0], y, w - (dial.regionWidth[0] << 1), dial.regionHeight[0], dial, 8, GameEngine.animFrame);

            drawTiledWithFrame(x + dial.regionWidth[0], y + h - dial.regionHeight[0], w - (dial.regionWidth[0] << 1), dial.regionHeight[0], dial, 9, GameEngine.animFrame);

            drawTiledWithFrame(x, y + dial.regionHeight[0], dial.regionWidth[0], h - (dial.regionHeight[0] << 1), dial, 10, GameEngine.animFrame);

            drawTiledWithFrame(x + w - dial.regionWidth[0], y + dial.regionHeight[0], dial.regionWidth[0], h - (dial.regionHeight[0] << 1), dial, 11, GameEngine.animFrame);

            dial.paintAnimation(GameEngine.graphics, x, y, 4, GameEngine.animFrame);
            dial.paintAnimation(GameEngine.graphics, x + w - dial.regionWidth[0], y, 5, GameEngine.animFrame);
            dial.paintAnimation(GameEngine.graphics, x, y + h - dial.regionHeight[0], 6, GameEngine.animFrame);
            dial.paintAnimation(GameEngine.graphics, x + w - dial.regionWidth[0], y + h - dial.regionHeight[0], 7, GameEngine.animFrame);
        }
    }

    private static void drawTiled(int x, int y, int w, int h, OmnitrixDial dial, int piece) {
        int startX = x;
        int startY = y;
        int endX = x + w;
        int endY = y + h;
        int stepX = dial.regionWidth[piece];
        int stepY = dial.regionHeight[piece];

        // The clip is the target area, so the last tile in each row or column is cut off, and the
        // clip stays set on return. Wide areas tile row by row and tall ones column by column; the
        // piece needs a positive width and height, or the loops never advance.
        GameEngine.graphics.setClip(x, y, w, h);

        if (w >= h) {
            while (startY < endY) {
                while (startX < endX) {
                    dial.drawSprite(GameEngine.graphics, startX, startY, piece);
                    startX += stepX;
                }
                startX = x;
                startY += stepY;
            }
        } else {
            while (startX < endX) {
                while (startY < endY) {
                    dial.drawSprite(GameEngine.graphics, startX, startY, piece);
                    startY += stepY;
                }
                startY = y;
                startX += stepX;
            }
        }
    }

    private static void drawTiledWithFrame(int x, int y, int w, int h, OmnitrixDial dial, int piece, int frame) {
        int startX = x;
        int startY = y;
        int endX = x + w;
        int endY = y + h;
        // Tile size is the frame's bounds, right minus left and bottom minus top; otherwise it
        // tiles like drawTiled.
        int[] bounds = dial.getBounds(piece, frame);
        int stepX = bounds[2] - bounds[0];
        int stepY = bounds[3] - bounds[1];
        GameEngine.graphics.setClip(x, y, w, h);
        if (w >= h) {
            while (startY < endY) {
                while (startX < endX) {
                    dial.paintAnimation(GameEngine.graphics, startX, startY, piece, frame);
                    startX += stepX;
                }
                startX = x;
                startY += stepY;
            }
        } else {
            while (startX < endX) {
                while (startY < endY) {
                    dial.paintAnimation(GameEngine.graphics, startX, startY, piece, frame);
                    startY += stepY;
                }
                startY = y;
                startX += stepX;
            }
        }
    }

    public static final void drawSlantedClip(int x, int y, int w, int h) {
        // Narrows the clip to the box and hatches it with 45-degree lines two pixels apart in the
        // current colour, then restores the play-area clip, so any earlier clip is lost.
        GameEngine.graphics.clipRect(x, y, w, h);
        // Tall box: each line climbs w - 1 pixels across the width, and start rows run to y + h +
        // w so lines starting below the box still cross its lower part. A wide box does the same
        // along its columns.
        if (h > w) {
            int endX = x + w - 1;
            int limitY = y + h + w;
            w--;
            for (int lineY = y; lineY < limitY; lineY += 2) {
                GameEngine.graphics.drawLine(x, lineY, endX, lineY - w);
            }
        } else {
            int limitX = x + w + h;
            int endY = y + h - 1;
            h--;
            for (int lineX = x; lineX < limitX; lineX += 2) {
                GameEngine.graphics.drawLine(lineX, y, lineX - h, endY);
            }
        }
        resetClip();
    }

    private static int countWrapChars() {
        int linesPerPage;
        int endLine;
        int startLine;
        if ((endLine = (startLine = pageIndex * (linesPerPage = pageHeight / lineSpacing)) + linesPerPage) > lineCount) {
            endLine = lineCount;
        }
        int count = 0;
        for (int ln = startLine; ln < endLine; ln++) {
            count += wrapLines[ln].length();
        }
        return count;
    }

    public static final boolean advanceScroll() {
        // One call per confirm press: first it reveals the rest of the page, next it moves to the
        // following page, and when none remain it clears the wrap cache and returns true. Static
        // text starts with scrollPos -1, so its first call only sets scrollPos and returns false.
        int lastChar = countWrapChars() - 1;
        if (scrollPos < lastChar) {
            scrollPos = lastChar;
            return false;
        }
        int linesPerPage = pageHeight / lineSpacing;
        if (lineCount > linesPerPage && (pageIndex + 1) * linesPerPage < lineCount) {
            pageIndex++;
            // scrollPos is at least 0 here unless the page had no characters; resetScroll then
            // sets it to -1, since scrolling is false between draws, so the new page again needs
            // its reveal step.
            if (scrollPos >= 0) {
                resetScroll();
            }
            return false;
        }
        resetText();
        return true;
    }

    /**
     * Clears the line cache and lastWrapSource, so the next draw rewraps even the same String, and
     * restarts paging and the reveal.
     */
    private static final void resetText() {
        for (int i = 0; i < wrapLines.length; i++) {
            wrapLines[i] = null;
        }
        wordBuffer.delete(0, wordBuffer.length());
        lineBuffer.delete(0, lineBuffer.length());
        lineCount = 0;
        pageIndex = 0;
        lastWrapSource = null;
        resetScroll();
    }

    /**
     * Called between draws scrolling is false, so this normally sets scrollPos to -1.
     */
    private static final void resetScroll() {
        scrollTick = 0;
        if (scrolling) {
            scrollPos = 0;
        } else {
            scrollPos = -1;
        }
        scrollLimit = -1;
    }

    /**
     * True when the reveal has reached the page's last character; a page with no characters gives
     * lastChar -1, which counts as done.
     */
    public static final boolean isScrollDone() {
        int lastChar = countWrapChars() - 1;
        if (scrollPos >= lastChar) {
            return true;
        }
        return false;
    }

    public static final boolean drawScrollingText(String text, int x, int y, int width, int boxHeight, int offset, int align) {
        scrolling = true;
        // Reveals one more character each time scrollTick passes scrollDelay and then waits at the
        // page end for advanceScroll. Example: scrollDelay 60 with frameDelta 20 reveals a
        // character every fourth frame, once the tick reaches 80.
        scrollTick += GameEngine.frameDelta;
        if (scrollPos < 0) {
            scrollPos = 0;
        }
        if (scrollTick > scrollDelay) {
            if (!isScrollDone()) {
                scrollPos++;
            }
            scrollTick = 0;
        }
        // Draws with a fixed 47-pixel box, no offset and no alignment; the scrolling flag makes
        // drawString stop at the revealed character.
        return wrapAndDrawText(text, x, y, width, 47, 0, 0);
    }

    /**
     * Static text: scrolling stays false, so whole lines are drawn and scrollPos is not advanced.
     */
    public static final boolean drawText(String text, int x, int y, int lineWidth, int boxHeight, int align) {
        return wrapAndDrawText(text, x, y, lineWidth, boxHeight, 0, align);
    }

    public static final boolean wrapAndDrawText(String text, int x, int y, int lineWidth, int boxHeight, int scrollOffset, int align) {
        if (text == null) {
            return false;
        }
        int maxWidth = lineWidth;
        String source = text;
        int lines;
        // Rewraps only when given a different String object or width; the same content in a new
        // object is wrapped again.
        if (lastWrapSource == source && maxWidth == lastWrapWidth) {
            lines = lineCount;
        } else {
            resetText();
            int pos = 0;
            int accum = 0;
            lineCount = 0;
            while (pos < source.length()) {
                char ch = source.charAt(pos);
                // Greedy wrap on the current font's glyph widths: a character is appended while
                // the running width stays within maxWidth and it is not a newline. A newline, or a
                // space that does not fit, ends the line and is dropped.
                if ((accum += glyphWidth[fontId][ch]) <= maxWidth && ch != '\n') {
                    pos++;
                    lineBuffer.append(ch);
                } else {
                    // Break before the word that does not fit
                    if (ch != ' ' && ch != '\n') {
                        // A line with no space breaks inside the word: pos-- here and pos++ below
                        // leave the overflowing character to start the next line. A glyph wider
                        // than lineWidth could never fit, so every glyph must be narrower than the
                        // width.
                        if (lineBuffer.toString().indexOf(' ') < 0) {
                            pos--; // a word wider than the line breaks where it stops fitting
                        } else {
                            // Otherwise the partial word is removed from the line and pos walks
                            // back to the space before it. Example: for 'ab cd' overflowing at d
                            // (pos 4), c and the space are deleted and pos stops at 2; pos++ then
                            // restarts at c with the line 'ab'.
                            while (source.charAt(pos) != ' ' && pos > 0) {
                                lineBuffer.deleteCharAt(lineBuffer.length() - 1);
                                pos--;
                            }
                        }
                    }
                    pos++;
                    accum = 0;
                    wrapLines[lineCount] = lineBuffer.toString();
                    lineCount++;
                    lineBuffer.delete(0, lineBuffer.length());
                }
            }
            // The remainder becomes the last line, even when it is empty, as after a trailing
            // newline.
            wrapLines[lineCount] = lineBuffer.toString();
            lineCount++;
            lineBuffer.delete(0, lineBuffer.length());
            lastWrapSource = source;
            lines = lineCount;
        }
        pageHeight = boxHeight;
        lastWrapWidth = lineWidth;
        // Paging: any page after the first overrides scrollOffset with its pixel start, so
        // startLine becomes pageIndex * linesPerPage.
        int linesPerPage = pageHeight / lineSpacing;
        if (pageIndex > 0) {
            scrollOffset = linesPerPage * lineSpacing * pageIndex;
        }
        int startLine;
        if (scrollOffset >= 0) {
            startLine = scrollOffset / lineSpacing;
        } else {
            startLine = 0;
        }
        int endLine;
        // A nonzero offset draws two extra lines so lines only partly inside the box are still
        // painted.
        if ((endLine = startLine + linesPerPage + (scrollOffset != 0 ? 2 : 0)) > lineCount) {
            endLine = lineCount;
        }
        // Alignment bits: 1 moves x to the box centre and 2 to its right edge, matching
        // drawString's centring and right alignment of each line, since the same bits reach it.
        if (align > 0) {
            if ((align & 1) != 0) {
                x += lineWidth >> 1;
            } else if ((align & 2) != 0) {
                x += lineWidth;
            }
            // Bit 16 centres the used lines vertically in the box and is then cleared so
            // drawString does not shift each line again. Example: box 60, spacing 14 gives 4 lines
            // per page; 2 used lines add (60 - 30) >> 1 = 15 to y.
            if ((align & 16) != 0) {
                int used;
                if ((used = endLine - startLine) != linesPerPage) {
                    y += boxHeight - (boxHeight * used) / linesPerPage >> 1;
                }
                align &= -17;
            }
            // Bit 4 clips to a full-width band the height of the box; drawString keeps that clip
            // because bit 4 reaches it too.
            if ((align & 4) != 0) {
                GameEngine.graphics.setClip(0, y, screenWidth, boxHeight);
            }
        }
        if (scrolling) {
            // Typewriter: scrollLimit starts as the reveal count and each fully drawn line
            // subtracts its length; the line where the count runs out is drawn in part by
            // drawString and ends the loop. Example: two 5-character lines with scrollPos 7 show
            // the first line whole and characters 0..2 of the second.
            scrollLimit = scrollPos;
            for (int ln = startLine; ln < endLine; ln++) {
                if (wrapLines[ln].length() > scrollLimit) {
                    drawString(wrapLines[ln], x, y + ln * lineSpacing - scrollOffset, align);
                    break;
                }
                drawString(wrapLines[ln], x, y + ln * lineSpacing - scrollOffset, align);
                scrollLimit -= wrapLines[ln].length();
            }
        } else {
            for (int ln = startLine; ln < endLine; ln++) {
                drawString(wrapLines[ln], x, y + ln * lineSpacing - scrollOffset, align);
            }
        }
        scrolling = false;
        // Returns true once the offset has scrolled past all of the text.
        if (lineSpacing * lineCount < scrollOffset) {
            return true;
        }
        return false;
    }

    // Draws string 
    public static final int drawTextByCode(int id, int x, int y, int flags) {
        // Looks the id up in the language tables and returns drawString's end x.
        return drawString(getString(id), x, y, flags);
    }

    public static final int drawString(String text, int x, int y, int flags) {
        // An empty string draws nothing and returns -1 instead of an x.
        if (text.length() == 0) {
            return -1;
        }
        // Each glyph is drawn by clipping to its cell and drawing the whole atlas image shifted so
        // the glyph's atlas position lands at x, y.
        Image image = fontImages[fontId][imageIndex];
        int charIndex = 0;
        int direction = 1;
        int replaceClip = 1;
        int length = text.length();
        if (flags > 0) {
            // flag 4 keeps the current clip
            if ((flags & 4) != 0) {
                replaceClip = 0;
            }
            // Bit 1 centres the text on x using measureText; bit 2 draws right to left, starting
            // with the last glyph placed so that it ends at x.
            if ((flags & 1) != 0) {
                x -= measureText(text) >> 1;
            } else if ((flags & 2) != 0) {
                direction = 0;
                charIndex = length - 1;
                x -= glyphWidth[fontId][text.charAt(charIndex)];
            }
            // Bottom or vertical-center anchoring
            if ((flags & 8) != 0) {
                y -= lineHeight;
            } else if ((flags & 16) != 0) {
                y -= lineHeight >> 1;
            }
        }
        // Outside a typewriter draw this runs until the string ends; during one it stops after
        // character scrollLimit.
        while (!scrolling || scrollPos < 0 || charIndex <= scrollLimit) {
            char ch = text.charAt(charIndex);
            byte advance = glyphWidth[fontId][ch];
            // Without bit 4 the clip is replaced for each glyph and left as the last glyph's cell;
            // with bit 4 it is narrowed and then restored to the caller's clip.
            if (replaceClip != 0) {
                GameEngine.graphics.setClip(x, y, advance, glyphHeight[fontId][ch]);
                GameEngine.graphics.drawImage(image, x - glyphImgX[fontId][ch], y - glyphImgY[fontId][ch], 0);
            } else {
                int clipX = GameEngine.graphics.getClipX();
                int clipY = GameEngine.graphics.getClipY();
                int clipWidth = GameEngine.graphics.getClipWidth();
                int clipHeight = GameEngine.graphics.getClipHeight();
                GameEngine.graphics.clipRect(x, y, advance, glyphHeight[fontId][ch]);
                GameEngine.graphics.drawImage(image, x - glyphImgX[fontId][ch], y - glyphImgY[fontId][ch], 0);
                GameEngine.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            // Returns the x just past the last glyph when drawing left to right, or the left edge
            // of the first character when drawing right to left.
            if (direction != 0) {
                x += advance;
                if (++charIndex >= length) {
                    return x;
                }
            } else {
                if (--charIndex < 0) {
                    return x;
                }
                x -= glyphWidth[fontId][text.charAt(charIndex)];
            }
        }
        return x;
    }

    public static final void updateInput(int dt) {
        if (!paused) {
            // animTime grows by max(dt / 24, 1) in << 10 units, or by max(dt / 12, 1) while either
            // of the two keys is held. Example: dt 48 adds 2048, or 4096 with a key held; dt 10
            // still adds 1024.
            int step;
            if (!GameEngine.isKeyDown(4096) && !GameEngine.isKeyDown(32768)) {
                step = Math.max(dt / 24, 1) << 10;
            } else {
                step = Math.max(dt / 12, 1) << 10;
            }
            animTime += step;
        }

        // The key press toggles pause, and menuFrame follows it: 0 when paused, 3 when running.
        if (GameEngine.isKeyPressed(65536)) {
            paused = !paused;

        }

        menuFrame = paused ? 0 : 3;

    }

    // Returns true if the record store was empty and has just been created
    public static boolean loadSaveData(boolean load) {
        boolean created = false;
        try {
            // Opens or creates the store named gamerec. Record 1 holds the whole 167-byte buffer:
            // with load true it replaces saveData, with load false it is overwritten by saveData.
            // Exceptions are printed and leave the result false.
            if ((saveStore = RecordStore.openRecordStore("gamerec", true)).getNumRecords() <= 0) {
                // First run: create record 1 with its initial content.
                saveData = new byte[167];
                // languageId starts as defaultLanguage, possibly -1, which loadLanguage resolves
                // to a real language.
                languageId = defaultLanguage;
                sfxEnabled = true;
                vibrationEnabled = true;
                names = defaultNames;
                scoreValues = defaultScores;
                storeSaveData(false);

                // The first record added to a new store gets id 1, which every later read and
                // write uses; storeSaveData just before needs unlocked and achievements allocated,
                // which initGame does first.
                saveStore.addRecord(saveData, 0, 167);

                created = true;

            } else if (load) // Loads save data
            {
                saveData = saveStore.getRecord(1);
            } else // Saving data
            {
                saveStore.setRecord(1, saveData, 0, 167);

            }
            saveStore.closeRecordStore();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return created;
    }

    public static final void storeSaveData(boolean save) {
        // Packs the settings in the byte layout initGame parses: bit flags in bytes 0 and 6, one
        // byte per setting in 1..5, unlockedCodes little-endian in 7..10, then the six high-score
        // entries. It persists only when save is true; otherwise only the buffer in memory
        // changes.
        saveData[0]
                = (byte) ((unlocked[0] ? 1 : 0)
                + (unlocked[1] ? 2 : 0)
                + (unlocked[2] ? 4 : 0));
        saveData[1] = languageId;
        saveData[2] = (byte) (sfxEnabled ? 1 : 0);
        saveData[3] = (byte) (firstRun ? 1 : 0);
        saveData[4] = (byte) (cheatsOn ? 1 : 0);
        saveData[5] = (byte) (vibrationEnabled ? 1 : 0);
        saveData[6] = (byte) ((achievements[0] ? 1 : 0)
                + (achievements[1] ? 2 : 0)
                + (achievements[2] ? 4 : 0)
                + (achievements[3] ? 8 : 0)
                + (achievements[4] ? 16 : 0));
        writeInt(saveData, 7, unlockedCodes);
        // Save high scores
        int counter = 11; // Write save data

        for (int i = 0; i < 6; i++) {
            writeFixedString(saveData, counter, names[i], 8); /// player's name;
            writeInt(saveData, counter + 8, scoreValues[i]); // player's high-score;

            counter += 12; //  skipping to the next entry;
        }
        if (save) {
            loadSaveData(false);

        }
    }

    public static final String loadPlayerSlot(int[] values, int slot) {
        // Slots follow the high-score table: 28 bytes each from byte 83, an 8-byte name and then
        // five little-endian ints. Slot 2 starts at 83 + 56 = 139 and ends at byte 166, the last
        // byte of the 167-byte record, so slots 0..2 fit.
        int offset = 83 + slot * 28;

        String name = readString(saveData, offset, 8);

        offset += 8;

        for (int i = 0; i < 5; i++) {
            values[i] = readLittleEndianInt(saveData, offset);

            offset += 4;

        }

        return name;

    }

    private static String storePlayerSlot(int slot, String name, int[] values, boolean close) {
        // Writes the slot in the same layout and then saves the whole buffer, including any
        // settings changed in memory.
        int offset = 83 + slot * 28;

        writeFixedString(saveData, offset, name, 8);

        offset += 8;

        for (int i = 0; i < 5; i++) {
            writeInt(saveData, offset, values[i]);

            offset += 4;

        }

        loadSaveData(false);

        return name;

    }

    /**
     * Little-endian, the order readLittleEndianInt expects; 0x12345678 is stored as 78 56 34 12.
     */
    private static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 3] = (byte) (value >>> 24);
    }

    private static void writeFixedString(byte[] data, int offset, String value, int length) {
        // Always writes 8 bytes: the string's bytes in the platform's default encoding, cut at 8
        // or padded with zeros, where readString stops.
        byte[] bytes = value.getBytes();
        for (int i = 0; i < 8; i++) {
            if (i < bytes.length) {
                data[i + offset] = bytes[i];
            } else {
                data[i + offset] = 0;
            }
        }
    }

    // Adds a new high score to our list;
    private static String[] defaultNames = new String[]{"Kevin", "HeatB", "4Arms", "Gramps", "Gwen", "Ben"}; // Default high-scores' names;
    /**
     * Ascending order: index 0 holds the lowest score and index 5 the highest, which addHighScore
     * relies on.
     */
    private static int[] defaultScores = new int[]{500, 1000, 2000, 3000, 4000, 5000}; // Default high-scores;
    /**
     * Set by initGame to the default arrays above and filled from the save.
     */
    public static String[] names;
    public static int[] scoreValues;
    public static boolean[] achievements;

    public static final boolean addHighScore(String name, int score) {
        // Rejects scores not above the lowest entry. Otherwise lower entries shift down one place,
        // dropping entry 0, until the next entry is not lower, and the new score goes in the gap;
        // a tie places the new score below the older one. Example: 2500 against the defaults drops
        // Kevin, shifts HeatB and 4Arms down and lands at index 2. The table is not saved here.
        if (scoreValues[0] >= score) {
            return false;
        }
        int slot;
        // Insert in sorted position 
        for (slot = 0; slot <= 4 && score > scoreValues[slot + 1]; slot++) {
            names[slot] = names[slot + 1]; // Shift names;
            scoreValues[slot] = scoreValues[slot + 1]; // Shift scores;
        }

        // slot reaches 5 when the score beats every entry, so it becomes the new top.
        names[slot] = name; // Set high-score's name;
        scoreValues[slot] = score; // Set high-score;
        pendingScore = 0;
        return true;
    }

    public static int[] readIntArray(InputStream stream) {
        int[] result = null;
        // Format: a little-endian int count, then that many little-endian ints. Each part is
        // fetched with a single read call, and on an IOException the result may be null or partly
        // filled.
        try {
            byte[] header = new byte[4];
            stream.read(header);
            int count;
            byte[] raw = new byte[(count = readLittleEndianInt(header, 0)) << 2];
            result = new int[count];
            stream.read(raw);
            for (int i = 0; i < count; i++) {
                result[i] = readLittleEndianInt(raw, i << 2);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int[][] readIntMatrix(InputStream stream) {
        int[][] result = null;
        // A little-endian row count, followed by that many arrays in readIntArray's format.
        try {
            byte[] header = new byte[4];
            stream.read(header);
            int rows;
            result = new int[rows = readLittleEndianInt(header, 0)][];
            for (int i = 0; i < rows; i++) {
                result[i] = readIntArray(stream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static final void resetPlayer() {
        // A fresh five-value score list and no name, so the next updatePlayer builds a default
        // profile.
        scores = new int[5];
        playerName = null;
    }

    public static final void updatePlayer() {
        // Runs only while playerState is 0. Without a name it creates 'Player N' with N =
        // currentPlayer + 1, shows it in playerEntry, and sets scores[2] to 3 and scores[1] to 0.
        // It then refreshes the settings bytes and writes the player slot, which saves the whole
        // record once.
        if (playerState != 0) {
            return;
        }
        if (playerName == null) {
            playerName = new StringBuffer().append("Player ").append(currentPlayer + 1).toString();
            if (playerEntry == null) {
                playerEntry = new TextInput(playerName);
            } else {
                playerEntry.setText(playerName);
            }
            scores[2] = 3;
            playerState = 0;
            scores[1] = 0;
        }
        storeSaveData(false);
        storePlayerSlot(currentPlayer, playerName, scores, true);
    }

    public static void requestSound(int soundId, boolean loop) {
        // Only records the request for playPendingSound; with sound off nothing is queued, and a
        // newer request replaces one not yet played.
        if (!sfxEnabled) {
            return;
        }
        pendingSound = soundId;
        pendingLoop = loop;
    }

    public static void stopSound() {
        playingSound = -1;
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
    }

    public static void playPendingSound() {
        if (pendingSound >= 0) {
            int soundId = pendingSound;
            boolean loop = pendingLoop;
            boolean played;
            // While sound 0 is playing, new sounds wait until 5000 ms have passed since the last
            // start; otherwise a request starts at once. A request that does not start stays
            // pending and is retried on the next call.
            if (playingSound != 0 || System.currentTimeMillis() - lastSoundTime >= 5000L) {
                // playSound resets playingSound to -1; it is set again only when start runs below.
                playSound(soundId, 0, 0);
                lastSoundTime = System.currentTimeMillis();
                if (soundId < 0 || soundId >= 9 || !sfxEnabled || soundPlayer == null) {
                    played = false;
                } else {
                    soundPlayer.start(loop);
                    playingSound = soundId;
                    played = true;
                }
            } else {
                played = false;
            }
            if (played) {
                pendingSound = -1;
            }
        }
    }

    public static int playSound(int soundId, int channel, int volume) {
        // Checks if SFX is enabled
        if (!sfxEnabled) {
            return 1;
        }
        // Ids 0..8 map to four-character resource names; any other id uses the name UNKNOWN SOUND.
        playingSound = -1;

        String soundName;
        switch (soundId) {
            case 0:
                soundName = "LOGO";
                break;
            case 1:
                soundName = "MENU";
                break;
            case 2:
                soundName = "ING1";
                break;
            case 3:
                soundName = "ING2";
                break;
            case 4:
                soundName = "ING3";
                break;
            case 5:
                soundName = "ING4";
                break;
            case 6:
                soundName = "WINL";
                break;
            case 7:
                soundName = "TRNS";
                break;
            case 8:
                soundName = "LOSE";
                break;
            default:
                soundName = "UNKNOWN SOUND";
                break;
        }

        // One Haptics instance is reused and released before each new play call.
        if (soundPlayer == null) {
            soundPlayer = new Haptics();
        } else {
            soundPlayer.release();
        }
        soundPlayer.play(soundName);

        return 0;
    }

    /**
     * Stops and drops the player, so the next playSound creates a new one.
     */
    public static int releaseSound() {
        if (soundPlayer != null) {
            if (soundPlayer != null) {
                soundPlayer.stop();
            }
            soundPlayer.release();
            soundPlayer = null;
        }
        return 0;
    }

    /**
     * True only when the sound that last started has id 1.
     */
    public static boolean isSoundPlaying(int soundId) {
        if (playingSound == 1) {
            return true;
        }
        return false;
    }

    /**
     * Reads the whole resource into resourceData. With mark support the available() count is taken
     * as the full length and read with readFully; otherwise bytes are copied one at a time until
     * the stream ends.
     */
    private static void loadResources(String path) throws IOException {
        InputStream resourceAsStream;
        if ((resourceAsStream = canvas.getClass().getResourceAsStream(path)).markSupported()) {
            resourceData = new byte[resourceAsStream.available()];
            new DataInputStream(resourceAsStream).readFully(resourceData);
        } else {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            int read;
            while ((read = resourceAsStream.read()) >= 0) {
                stream.write(read);
            }
            resourceData = stream.toByteArray();
        }
        resourceAsStream.close();
    }

    public static final byte[][] loadPackagedImages(String[] names) {
        try {
            byte[][] images = new byte[names.length][];
            if (resourceData == null) {
                loadResources("/res.dat");
            }
            ByteArrayInputStream stream;
            stream = new ByteArrayInputStream(resourceData);
            // Expects the entries to lie back to back in index order from the first entry's
            // offset: one pass reads each requested entry into the slot of its name and skips the
            // rest. Names not in the archive leave null slots, and an IOException makes the result
            // null.
            stream.skip(resourceOffsets[0]);
            for (int i = 0; i < resourceNames.length; i++) {
                int match = -1;
                String resName = resourceNames[i];
                for (int j = 0; j < names.length; j++) {
                    if (names[j] != null && names[j].equals(resName)) {
                        match = j;
                        break;
                    }
                }
                if (match >= 0) {
                    images[match] = new byte[resourceSizes[i]];
                    stream.read(images[match]);
                } else {
                    stream.skip(resourceSizes[i]);
                }
            }
            stream.close();
            return images;
        } catch (IOException ex) {
            Throwable err = ex;
            ex.printStackTrace();
            new StringBuffer().append("Utils(1337). Exception on load_packaged_image_data():  - ").append(err.getClass()).append(err.getMessage()).toString();
            return null;
        }
    }

    // Loads the named image from res.dat, applying the palette selected by frame
    public static final Image loadImage(String name, int frame) {
        try {
            // Linear search of the index by name; initGame must have built the index, though the
            // archive bytes themselves are loaded on demand.
            int idx = 0;

            byte[] data;

            while (true) {

                if (name.equals(resourceNames[idx])) {
                    if (resourceData == null) {
                        loadResources("/res.dat");

                    }

                    ByteArrayInputStream stream = new ByteArrayInputStream(resourceData);

                    byte[] bytes = new byte[resourceSizes[idx]];

                    stream.skip(resourceOffsets[idx]);

                    stream.read(bytes, 0, resourceSizes[idx]);

                    stream.close();

                    data = bytes;

                    break;

                }

                idx++;

                if (idx >= resourceCount) {
                    data = null;
                    break;
                }

            }

            byte[] raw = data;
            Image image = null;

            if (raw != null) {
                byte[] filtered;
                // frame - 1 goes to filterPng: frame 0 keeps the image's own palette and frame n
                // selects alternate palette n - 1. A name missing from the index gives null.
                image = Image.createImage(filtered = filterPng(raw, frame - 1), 0, filtered.length);

            }

            return image;

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

    // Copies the PNG keeping IHDR, IDAT, tRNS and IEND; for frame >= 0 the matching
    // alternate palette chunk is renamed to PLTE and the original PLTE is dropped.
    public static byte[] filterPng(byte[] png, int frame) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            // Copies the 8-byte signature, then walks chunks of length + 12 bytes each: a 4-byte
            // big-endian length, a 4-byte type, the data and a 4-byte CRC, all copied unchanged
            // when the chunk is kept.
            out.write(png, 0, 8);
            int offset = 8;
            int type;

            do {
                int length = readBigEndianInt(png, offset);
                offset += 4;
                // The alternate palette for frame is the chunk whose type word equals a fixed base
                // plus frame; its type bytes are overwritten in png before copying, so the input
                // array is modified.
                if ((type = readBigEndianInt(png, offset)) == frame + 1782666863 && frame >= 0) {
                    png[offset] = 80;
                    png[offset + 1] = 76;
                    png[offset + 2] = 84;
                    png[offset + 3] = 69;
                    out.write(png, offset - 4, length + 12);
                } else if (type == 1347179589) {
                    // The image's own palette chunk is copied only when no alternate is requested;
                    // otherwise its type bytes are overwritten in png and the chunk is left out.
                    if (frame >= 0) {
                        png[offset] = 116;
                        png[offset + 1] = 82;
                        png[offset + 2] = 83;
                        png[offset + 3] = 72;
                    } else {
                        out.write(png, offset - 4, length + 12);
                    }
                } else if (type == 1229472850 || type == 1229209940 || type == 1951551059 || type == 1229278788) {
                    // Only the types listed here are copied and every other chunk is skipped. The
                    // walk stops after a chunk of the last type listed; a png without one runs
                    // into an exception that is printed, and whatever was copied so far is
                    // returned.
                    out.write(png, offset - 4, length + 12);
                }
                offset += length + 4;
                offset += 4;
            } while (type != 1229278788);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return stream.toByteArray();
    }

    /**
     * Copies through the shared intBuffer, so four bytes must exist at offset; bytes 00 00 01 02
     * give 258.
     */
    private static int readBigEndianInt(byte[] data, int offset) {
        System.arraycopy(data, offset, intBuffer, 0, 4);
        byte[] buf = intBuffer;
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value |= (buf[i] & 255) << 8 * (3 - i);
        }
        return value;
    }

    /**
     * Byte i contributes at bit 8 * i, so bytes 02 01 00 00 give 258.
     */
    private static int readLittleEndianInt(byte[] data, int offset) {
        int value = 0;
        for (int i = 0; i < 4 && i < data.length; i++) {
            value |= (data[i + offset] & 255) << i * 8;
        }
        return value;
    }

    /**
     * Reads at most 8 bytes, stopping at a zero byte or the array's end; each byte is cast
     * straight to char, so bytes below 128 come back as the same characters.
     */
    private static String readString(byte[] data, int offset, int length) {
        String result = new String();
        for (int pos = offset; pos < offset + 8 && pos < data.length && data[pos] != 0; pos++) {
            result = new StringBuffer().append(result).append((char) data[pos]).toString();
        }
        return result;
    }

    // Integer square root by Newton iteration, then scales (x, y) to the given length (<< 10)
    public static final int[] normalizeVector(int x, int y, int len) {
        // x * x + y * y must fit in an int, so each component must stay below 32768 in magnitude.
        int lenSq = x * x + y * y;
        int iter = 0;
        int guess = lenSq;
        int prev = 0;
        // Newton steps start from guess = lenSq and stop when two guesses agree or after 20 steps;
        // a zero vector skips the loop and yields (0, 0). Example: (3, 4) gives 25, 13, 7, 5, 5
        // and root 5; with len 2 the scale is 2048 / 5 = 409 and the result (1227, 1636).
        while (prev != guess && iter < 20) {
            prev = guess;
            guess = lenSq / guess + guess >> 1;
            iter++;
        }
        int root;
        // For squared lengths 3, 24 and 35 the final guess is lowered by one before use.
        if ((root = lenSq != 3 && lenSq != 24 && lenSq != 35 ? guess : guess - 1) != 0) {
            // The result is the unit vector times len in << 10 fixed point; integer division of
            // the scale truncates.
            int scale = (len << 10) / root;
            vectorResult[0] = x * scale;
            vectorResult[1] = y * scale;
        } else {
            vectorResult[0] = 0;
            vectorResult[1] = 0;
        }
        return vectorResult;
    }

    /**
     * Nulls every element in place; a null array is ignored.
     */
    public static final void clearArray(Object[] array) {
        if (array != null) {
            int length = array.length;
            while (--length >= 0) {
                array[length] = null;
            }
        }
    }

}
