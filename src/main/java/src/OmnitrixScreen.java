/*
 * Runs the front-end menu screen: a title screen with an animated dial, a tree of menu nodes,
 * scrolling text pages, name and code entry, and a score table, all switched by an integer state.
 * Each node is an int array stored in nodeMap under the localized string for its id, and links to
 * a child (or a negative action code), a parent and its previous and next siblings. buildNodes
 * must fill the table before enterNode is used, and it runs again after a language change.
 * enterNode sets current, and refreshStack loads a static stack with the enabled siblings; paint
 * pops that stack to draw the rows and then refills it. handleKey walks the tree and calls
 * setState, which sets a target panel height; paint resizes the panel toward it, and keys are
 * ignored until the resize ends.
 */
package src;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OmnitrixScreen {

	private GameEngine							engine;

	/**
	 * Keyed by GameUtils.getString(id), so the keys depend on the current language and the table
	 * must be rebuilt when the language changes.
	 */
	private Hashtable 							nodeMap; // Nodes table.
	/**
	 * Block of the selected node: [0] id, [1] enabled flag (1 or 0), [2] child id or negative
	 * action code, [3] parent id, [4] previous sibling, [5] next sibling.
	 */
	private int[] 								current; // Current node.

	private static OmnitrixDial					dial;
	/**
	 * Milliseconds of dial animation, advanced by every paint call; it is static and the
	 * constructor does not reset it.
	 */
	private static int							tick = 0;

	private int									dialEmitter;

	private Image[] 							backgrounds;

	/**
	 * Screen mode: 0 title, 1 menu, 3 and 4 sliding to the previous or next sibling, 2/5/10/11
	 * scrolling text pages, 6 name entry, 7 code entry, 8 score table, 9 cursor fade before
	 * engine.setScreen(16).
	 */
	private int 								state;

	/**
	 * True while paint resizes the panel toward targetHeight; handleKey drops every key and menu
	 * rows are not drawn until it clears.
	 */
	private boolean 							transitioning;

	private String 								creditsText;

	/**
	 * Set to 2000 when a code is confirmed and reduced by elapsed time in paint; the result
	 * message shows while it is positive.
	 */
	private int 								timer; // Cheat message timer

	/**
	 * Index into GameUtils.cheatCodes of the last matching entry, or -1 when nothing matched;
	 * paint uses it to pick the result message.
	 */
	public static int							lastMatch = -1;

	public static int 							pendingTitleId;

	public static String 						pendingText = "";

	private int 								topEmitter, bottomEmitter, leftEmitter, rightEmitter;

	/**
	 * Set when a page or the score table is opened from the menu, and then only key 131072 returns
	 * to state 1. When false, pages lead to the title or credits instead, and state 8 records the
	 * score on entry.
	 */
	public static boolean 						awaitingConfirm = false;

	/**
	 * Slot index picked through nodes 38–40 or 41–43; copied into GameUtils.scores[0] when play
	 * starts.
	 */
	private int 								selectedSlot = 0;

	/**
	 * Three rows by four columns; state 10 lists each column r under string r+4 and each row c
	 * under label string c+38.
	 */
	public static String[][] 					codeTable;

	/**
	 * Per-slot node ids filled by buildNodes: an empty slot takes the low id of its range and a
	 * used slot the id three higher, e.g. continue ids are 50–52 when empty and 53–55 when used.
	 */
	private final static int[]	continueSlotIds = new int[3];
	private final static int[]	newGameSlotIds = new int[3];
	private final static int[]	bossSlotIds = new int[3];
	private final static int[]	challengeSlotIds = new int[3];

	/**
	 * Packed by loadSlots: bits 0–1 hold slot[0], bits 2–7 hold progress clamped to 13, bits 8–13
	 * hold slot[2], and bits 14 and up hold slot[4]. An empty slot holds 0.
	 */
	private final static int[]	slotFlags = new int[3];

	private final static String[] slotNames = new String[3];

	/**
	 * The panel is centred on offsetX; textX and textWidth keep text 15 px in from each side.
	 */
	private final static int panelWidth		= GameUtils.areaWidth - GameUtils.marginX;
	private final static int panelX 		= GameUtils.offsetX - (panelWidth >> 1);
	private final static int panelY 		= GameUtils.areaHeight - GameUtils.marginY;

	/**
	 * Target panel height for states 6, 7 and 8.
	 */
	private final static int creditsY 		= GameUtils.offsetY + 28;

	private final static int textX 			= panelX + 15;
	private final static int textWidth		= panelWidth - 30;

	/**
	 * Set in the constructor: the header is measured with the tiny font and rows with the small
	 * font; setState(1) recomputes rowHeight.
	 */
	private static int headerHeight			= 0;
	private static int rowHeight			= 0;
	private static int panelHeight			= 0;
	private static int panelTop				= 0;
	/**
	 * prevTarget against targetHeight sets the resize direction; cursorY is the top of the
	 * selected row and lastItem is the id drawn there.
	 */
	private static int prevTarget			= 0;
	private static int targetHeight			= 0;
	private static int cursorY				= 0;
	private static int lastItem 			= 0;

	/**
	 * Milliseconds since the last setState, shared by the panel resize and the row slide;
	 * slideDuration is the slide length that setState picks.
	 */
	private int         slideElapsed 		= 0;
	private int         slideDuration 		= 250;

	private static final int			MAX_STACK_SIZE			= 10;

	/**
	 * Holds the current id first, then its enabled siblings along previous links; unused entries
	 * are -1. paint empties it by popping and refreshStack refills it.
	 */
	private static final int[] 			stack 					= new int[ MAX_STACK_SIZE ];

	private static int 					stackSize 				= 0;

	/**
	 * fadeColor() keeps a value from 1 to 255 in the green byte; the -2 action puts 255 in the red
	 * byte, which the state 9 fade counts down.
	 */
	private static int 					fadeColor 				= 0x00ff00;

	/** If true, the cursor colour fades up, else down. */
	private static boolean 				fadeUp 					= true;

	/**
	 * Settings arrays passed to GameUtils.spawnParticle; the edge emitters built from them start
	 * offscreen and paint positions them along the panel.
	 */
	private static final int[] topEdgeParticles = { 0, 20, 100, 0x000000, GameUtils.LIFE_FOREVER, 2, 3, 0, 0, 0, 0, -500, -750, 500, -500, 750, 2000, 0, 0, 0, 0, 0 };

	private static final int[] bottomEdgeParticles 	= { 0, 20, 100,	0x000000, GameUtils.LIFE_FOREVER, 2, 3, 0, 0, 0, 0, -500, 500, 500, 750, 750, 2000, 0, 0, 0, 0, 0 };

	private static final int[] leftEdgeParticles 	= { 0, 64, 100, 0x000000, GameUtils.LIFE_FOREVER, 2, 3, 0, 0, 0, 0, -750, -500, -500, 500, 750, 2000, 0, 0, 0, 0, 0 };

	private static final int[] rightEdgeParticles 		= { 0, 64, 100, 0x000000, GameUtils.LIFE_FOREVER, 2, 3, 0, 0, 0, 0, 500, -500, 750, 500, 750, 2000, 0, 0, 0, 0, 0 };

	private static final int[] dialParticles 	= { 0, 64, 100, 0x000000, GameUtils.LIFE_FOREVER, 1, 2, 0, 0, 0, 0, 500, -500, 750, 500, 750, 2000, 0, 0, 0, 0, 0 };

	/**
	 * buildNodes has to run before enterNode(113), because enterNode looks the id up in nodeMap.
	 */
	public OmnitrixScreen(GameEngine engine) {

		this.engine = engine;

		// Create the node table.

		nodeMap = new Hashtable( );

		// Set up the menu structure.

		buildNodes( );

		// Initialize.

		transitioning = false;

		// Node 113 and its five enabled siblings fill the stack, so the first setState(1) can size
		// the panel from stackSize.
		enterNode( 113 );

		// Text shown by state 2; setState copies it into GameUtils.pendingName.
		creditsText = "Ben 10\nPower of the Omnitrix\n"
				+ "Version " + GameUtils.pendingText + "\n" + "(c) 2008 Northwind Media\n"
				+ "Holdings, Inc.\n" + "\n" + "A Bluepeak Company\n"
				+ "All Rights Reserved.\n" + "\n" + "Developed by\n"
				+ "Lantern Games\n" + "www.lanterngames.example\n" + "\n" + "\n" + "\n"
				+ "PRODUCER & DESIGNER\n" + "Adrian Velez\n" + "\n"
				+ "LEAD PROGRAMMER\n" + "Bruno Casal\n" + "\n"
				+ "PROGRAMMING\n" + "Dario Fenn\n" + "Elias Morro\n"
				+ "Felix Arden\n" + "\n" + "ART DIRECTOR\n"
				+ "Gael Torrent\n" + "\n" + "ART\n"
				+ "Hugo Senna\n" + "Ivo Marquet\n"
				+ "Lucia Brenn\n" + "\n" + "QA ANALYST\n"
				+ "Marco Olden\n" + "\n" + "PORTING\n"
				+ "Nico Varela\n" + "\n" + "COMPOSER\n"
				+ "Oscar Delmar\n" + "\n" + "SKYLINE CHANNEL WEST\n"
				+ "\n" + "DIGITAL MEDIA DIRECTOR\n" + "Rafael Quint\n"
				+ "\n" + "BUSINESS DEVELOPMENT DIRECTOR\n" + "Sam Kettering\n"
				+ "\n" + "CREATIVE LEADER\n" + "Tania Vell\n" + "\n"
				+ "MOBILE & GAMES PRODUCT MANAGER\n" + "Walter Imrie\n"
				+ "\n";

		// Initialize the codes.

		codeTable = new String[][] {
				{ "FANS37", "KMFC01", "GKFT39", "VXJI50" },
				{ "MKEF73", "VTDD55", "HADL12", "KNFA43" },
				{ "DDIM93", "HDKM87", "MUET78", "JURT29" } };

		// Load the backgrounds.

		backgrounds 	= new Image[ 2 ];
		// Image 0 is painted in the title state and image 1 in every other state.
		backgrounds[0] 	= GameUtils.loadImage( "BACK", 0 );
		backgrounds[1] 	= GameUtils.loadImage( "BACK", 1 );

		// Load the Omnitrix dial.

		dial = new OmnitrixDial( "OMNI" );

		// Set up the widths and heights (and top).

		GameUtils.setFont( GameUtils.FONT_TINY );
		// The header is measured in the tiny font and rows in the small font, and the small font
		// stays selected afterwards.
		headerHeight = GameUtils.lineHeight;
		GameUtils.setFont( GameUtils.FONT_SMALL );
		rowHeight = GameUtils.lineHeight;
		// The panel starts collapsed to its header; the first setState that changes targetHeight
		// animates it open.
		panelHeight = GameEngine.topMargin + headerHeight;
		// Centred on offsetY and then moved down by 20 px per 320 px of area height, e.g. 15 px
		// when areaHeight is 240; paint uses the same formula while resizing.
		panelTop = GameUtils.offsetY - (panelHeight >> 1) + ( 20 * GameUtils.areaHeight / 320 );

		// Set up the background particles.

		topEmitter = GameUtils.spawnParticle( -99, -99, topEdgeParticles,  GameEngine.frame );
		// The four edge emitters start offscreen at (-99,-99); outside the title state, paint
		// moves them onto the panel edges every frame.
		bottomEmitter = GameUtils.spawnParticle( -99, -99, bottomEdgeParticles, 	GameEngine.frame );
		leftEmitter = GameUtils.spawnParticle( -99, -99, leftEdgeParticles,  	GameEngine.frame );
		rightEmitter = GameUtils.spawnParticle( -99, -99, rightEdgeParticles,    	GameEngine.frame );

		// The dial emitter sits beside the dial, and its bounds reach 5 px past each side and
		// cover twice the dial region height plus 10.
		dialEmitter = GameUtils.spawnParticle(
				GameUtils.areaWidth - dial.regionWidth[ 1 ],
				dial.regionHeight[ 1 ],
				dialParticles, dial );

		GameUtils.setParticleBounds(
				dialEmitter,
				-5, -5,
				dial.regionWidth[ 1 ] + 10, ( dial.regionHeight[ 1 ] << 1 ) + 10 );

		// Prepare the player entry field.

		if ( GameUtils.playerEntry == null ) {
			// One field is shared across screens; confirming a name in state 6 sets it to null,
			// and paint recreates it in states 6 and 7.
			GameUtils.playerEntry = new TextInput( "" );
		}

		timer = 0;

	}

	/**
	 * Each addNode call passes id, enabled, child, parent, previous and next. Sibling links form
	 * rings; e.g. the main items follow next links 113, 109, 27, 85, 82, 0 and back to 113.
	 */
	private void buildNodes( ) {

		// Main navigation.

		addNode( 82, 	1, -10, 102, 85, 0 );
		addNode( 0, 	1, -11, 102, 82, 113 );
		addNode( 113, 	1, 101, 102, 0, 109 );
		addNode( 109, 	1, 123, 102, 113, 27 );
		addNode( 27,  	1, 143, 102, 109, 85 );
		addNode( 85,  	1, -12, 102, 27, 82 );

		// Slot item ids depend on whether each slot is in use.

		for ( int i = 0; i < 3; i++ ) {
			// A used slot's id is three above an empty one's, e.g. slot 2 gives new-game 49 and
			// continue 55 when used, and 46 and 52 when empty.
			newGameSlotIds[ i ] = i + ( GameUtils.unlocked[ i ] ? 47 : 44 );
			continueSlotIds[ i ] = i + ( GameUtils.unlocked[ i ] ? 53 : 50 );
			bossSlotIds[ i ] = i + ( GameUtils.unlocked[ i ] ? 59 : 56 );
			challengeSlotIds[ i ] = i + ( GameUtils.unlocked[ i ] ? 65 : 62 );
		}

		// Refreshes slotFlags and slotNames so that drawItem shows current slot data.
		loadSlots( );

		// anyUnlocked becomes 1 when any slot is in use and is the enabled flag for the
		// slot-choice nodes; firstLocked is the first empty slot, or 0 when all three are used.
		int 	anyUnlocked = 0, firstLocked = -1;
		for ( int i = 0; i < 3; i++ ) {
			if ( GameUtils.unlocked[ i ] ) anyUnlocked = 1;
			else if ( firstLocked == -1 ) firstLocked = i;
		}

		if ( firstLocked == -1 ) {
			firstLocked = 0;
		}

		// Players.

		addNode( 101, anyUnlocked, 39, 113, 94, 147 );
		// The continue, boss and challenge items each enter the middle node of their slot ring,
		// slot 1.
		addNode( 94,  anyUnlocked, continueSlotIds[ 1 ], 113, 3, 101 );
		addNode( 3,   anyUnlocked, bossSlotIds[ 1 ], 113, 147, 94 );
		addNode( 147, anyUnlocked, challengeSlotIds[ 1 ], 113, 101, 3 );

		// Reached from a used boss slot; fire on one sets scores[1] and then enters node 42 of the
		// 41–43 ring.
		addNode( 132, 1, 42, 3, 86, 142 );
		addNode( 86,  1, 42, 3, 77, 132 );
		addNode( 77,  1, 42, 3, 142, 86 );
		addNode( 142, 1, 42, 3, 132, 77 );

		// Reached from a used challenge slot; each sets scores[1] in the same way and leads to
		// node 42.
		addNode( 146, 1, 42, 147, 145, 148 );
		addNode( 145, 1, 42, 147, 144, 146 );
		addNode( 144, 1, 42, 147, 148, 145 );
		addNode( 148, 1, 42, 147, 146, 144 );

		// With a slot in use these lead to the first empty new-game slot; with none they start
		// play directly through action -2.
		addNode( 38, 1, anyUnlocked == 1 ? newGameSlotIds[ firstLocked ] : -2, 101, 40, 39 );
		addNode( 39, 1, anyUnlocked == 1 ? newGameSlotIds[ firstLocked ] : -2, 101, 38, 40 );
		addNode( 40, 1, anyUnlocked == 1 ? newGameSlotIds[ firstLocked ] : -2, 101, 39, 38 );

		// Actions -16, -14 and -17 open the code list (state 10), code entry (state 7) and text
		// page state 11.
		addNode( 143, 1, -16, 27, 29, 8 );
		addNode( 8,   1, -14, 27, 143, 29 );
		addNode( 29,  1, -17, 27, 8, 143 );

		// Player slots.

		addNode( continueSlotIds[ 0 ], anyUnlocked, ( !GameUtils.unlocked[ 0 ] ? -1 : -13 ), 113, continueSlotIds[ 2 ], continueSlotIds[ 1 ] );
		// Empty continue, boss and challenge slots have child -1, which matches no action, so fire
		// only ends the walk. Used slots load the slot (-13) or move on to stage lists 132 or 146.
		addNode( continueSlotIds[ 1 ], anyUnlocked, ( !GameUtils.unlocked[ 1 ] ? -1 : -13 ), 113, continueSlotIds[ 0 ], continueSlotIds[ 2 ] );
		addNode( continueSlotIds[ 2 ], anyUnlocked, ( !GameUtils.unlocked[ 2 ] ? -1 : -13 ), 113, continueSlotIds[ 1 ], continueSlotIds[ 0 ] );
		// An empty new-game slot starts play with -2; a used one enters node 35.
		addNode( newGameSlotIds[ 0 ], anyUnlocked, ( GameUtils.unlocked[ 0 ] ? 35 : -2 ), 113, newGameSlotIds[ 2 ], newGameSlotIds[ 1 ] );
		addNode( newGameSlotIds[ 1 ], anyUnlocked, ( GameUtils.unlocked[ 1 ] ? 35 : -2 ), 113, newGameSlotIds[ 0 ], newGameSlotIds[ 2 ] );
		addNode( newGameSlotIds[ 2 ], anyUnlocked, ( GameUtils.unlocked[ 2 ] ? 35 : -2 ), 113, newGameSlotIds[ 1 ], newGameSlotIds[ 0 ] );
		addNode( bossSlotIds[ 0 ], anyUnlocked, ( !GameUtils.unlocked[ 0 ] ? -1 : 132 ), 113, bossSlotIds[ 2 ], bossSlotIds[ 1 ] );
		addNode( bossSlotIds[ 1 ], anyUnlocked, ( !GameUtils.unlocked[ 1 ] ? -1 : 132 ), 113, bossSlotIds[ 0 ], bossSlotIds[ 2 ] );
		addNode( bossSlotIds[ 2 ], anyUnlocked, ( !GameUtils.unlocked[ 2 ] ? -1 : 132 ), 113, bossSlotIds[ 1 ], bossSlotIds[ 0 ] );
		addNode( challengeSlotIds[ 0 ], anyUnlocked, ( !GameUtils.unlocked[ 0 ] ? -1 : 146 ), 113, challengeSlotIds[ 2 ], challengeSlotIds[ 1 ] );
		addNode( challengeSlotIds[ 1 ], anyUnlocked, ( !GameUtils.unlocked[ 1 ] ? -1 : 146 ), 113, challengeSlotIds[ 0 ], challengeSlotIds[ 2 ] );
		addNode( challengeSlotIds[ 2 ], anyUnlocked, ( !GameUtils.unlocked[ 2 ] ? -1 : 146 ), 113, challengeSlotIds[ 1 ], challengeSlotIds[ 0 ] );

		// 35 and 36 form a two-item ring: 35 leads back to the same new-game slot node, and 36
		// starts play with -2.
		addNode( 35, 1, newGameSlotIds[ firstLocked ], 39, 36, 36 );
		addNode( 36, 1, -2, 39, 35, 35 );

		// Action -15 takes the slot index as the node id minus 41 and starts play through state 9.
		addNode( 41, 1, -15, 113, 43, 42 );
		addNode( 42, 1, -15, 113, 41, 43 );
		addNode( 43, 1, -15, 113, 42, 41 );

		// Settings.

		addNode( 123, 1, 125, 109, 92, 139 );
		// 141 leads to the -7/-8 pair, which set GameUtils.vibrationEnabled; 92 enters the
		// language ring at 87.
		addNode( 139, 1, 141, 109, 123, 92 );
		addNode( 92,  1, 87, 109, 139, 123 );

		// Sound on / off.

		addNode( 125, 1, -5, 123, 124, 124 );
		addNode( 124, 1, -6, 123, 125, 125 );

		// Hints on / off.

		addNode( 141, 1, -7, 139, 140, 140 );
		addNode( 140, 1, -8, 139, 141, 141 );

		// Language.

		for ( int i = 0; i < 3; i++ ) {
			// A ring over 87–89 built with modulo: i=0 gives previous 88 and next 89, and i=1
			// gives 89 and 87. Each child is 92, so choosing a language lands on the settings
			// item.
			addNode( i + 87, 1, 92, 92, 87 + ( i + 87 + 1 ) % 3, 87 + ( i + 87 + 3 - 1 ) % 3 );
		}

		// Exit confirmation.

		addNode( 102, 1, 113, 113, 149, 149 );
		// Back from any main item enters 102; 102 returns to 113, and its sibling 149 exits
		// through action -9.
		addNode( 149, 1, -9, 113, 102, 102 );

	}

	/**
	 * Reads each used slot into a five-int buffer through GameUtils.loadPlayerSlot and packs it,
	 * e.g. {1, 5, 7, _, 0} packs to 1 | 5<<2 | 7<<8 = 1813.
	 */
	private final static void loadSlots( ) {

		int[] slot = new int[ 5 ];

		for ( int i = 0; i < 3; i++ ) {
			if ( GameUtils.unlocked[ i ] ) {
				String name = GameUtils.loadPlayerSlot( slot, i );
				slotFlags[ i ] = (byte)slot[0];
				// The clamp keeps drawItem's value + 1 within stageLabel's cases 1–14.
				slotFlags[ i ] |= (slot[1] <= 13 ? slot[1] : 13) << 2;
				slotFlags[ i ] |= slot[2] << 8;
				slotFlags[ i ] |= slot[4] << 14;
				slotNames[ i ] = name;
			} else {
				slotFlags[ i ] = 0;
			}
		}

	}

	/**
	 * A second node with the same key string replaces the first in the Hashtable.
	 */
	private void addNode(int id, int enabled, int sub, int up, int prev, int next) {

		int[] dat;

		// Build the node data block.

		dat     	= new int[7];
		dat[0]  	= id;
		dat[1]  	= enabled;
		dat[2]  	= sub;
		dat[3]  	= up;
		dat[4]  	= prev;
		dat[5]  	= next;

		// Introduce this node in the node table.

		nodeMap.put(GameUtils.getString(id), dat);

	}

	/**
	 * Records the old target, applies the per-state setup, resets slideElapsed, picks the slide
	 * length and starts a resize when the target changed. The state field is assigned last, so the
	 * code above can still test the old state.
	 */
	public final void setState(int newState) {

		prevTarget = targetHeight;

		switch (newState) {

		case 0:

			transitioning = false;
			GameEngine.startPressed = 0x00;

			break;

		case 1:

			// Slot rows draw two text lines, so they are 2.5 lines tall, e.g. 30 px for a 12 px
			// line.
			int n = findNode(current[0])[0];
			if ( n >= 44 && n <= 67 ) {
				rowHeight = GameUtils.lineHeight * 5 >> 1;
			} else {
				rowHeight = GameUtils.lineHeight;
			}

			// Header plus one row per stacked item; e.g. six main items with 12 px rows add 72 px.
			targetHeight = GameEngine.topMargin + headerHeight + stackSize * rowHeight;

			// After a slide, settle on the next enabled sibling.

			if (state == 3 || state == 4) {
				// Ends a slide: state 3 moves to the previous sibling and state 4 to the next,
				// skipping disabled nodes; enterNode also refreshes the stack.
				int[] child = findNode(current[state == 3 ? 4 : 5]);
				while (child[1] == 0) {
					child = findNode(child[state == 3 ? 4 : 5]);
				}
				enterNode(child[0]);
			}
			break;

		case 2:
		case 5:
		case 10:
		case 11:

			GameUtils.paused = false;
			switch (newState) {
			case 2:
				GameUtils.pendingName = creditsText;
				break;
			case 5:
				GameUtils.pendingName = GameUtils.getString(186);
				break;
			case 10:
				GameUtils.pendingName = "";
				// Builds the code list column by column, with the header string first and then one
				// line per row.
				for (int r = 0; r < codeTable[0].length; r++) {
					GameUtils.pendingName += GameUtils.getString(r + 4) + "\n";
					for (int c = 0; c < codeTable.length; c++) {
						// Java precedence makes this (unlockedCodes >> (r*3 + c)) & 1, so bit
						// r*3+c shows codeTable[c][r]; e.g. r=1, c=2 tests bit 5.
						boolean unlocked = (GameUtils.unlockedCodes >> r * codeTable.length + c & 0x1) != 0;
						GameUtils.pendingName += (unlocked ? GameUtils
								.getString(c + 38)
								+ ": "
								+ codeTable[c][r] + "\n" : GameUtils
								.getString(c + 38)
								+ ": " + "\n");
					}
					GameUtils.pendingName += "\n";
				}
				break;
			case 11:
				GameUtils.pendingName = GameUtils.getString(28);
				break;
			}

			// Set the animation by using the old height of
			// the stack.

			GameUtils.animTime = ((headerHeight + GameEngine.topMargin) - panelY) << 10;

			GameUtils.menuFrame = 3;
			// Pages fill the panel up to panelY. The animTime value set above is in 1/1024 units
			// and is read in paint as animTime >> 10.
			targetHeight = panelY;

			GameUtils.gameCompleted = false;

			break;

		case 6:
		case 7:

			GameUtils.animTime = ((headerHeight + GameEngine.topMargin) - panelY) << 10;

			// States 6 and 7 share creditsY; clearing the field and timer removes the old text and
			// any result message.
			targetHeight = creditsY;
			if (GameUtils.playerEntry != null) {
				GameUtils.playerEntry.setText("");
			}
			timer = 0;

			break;

		case 8:

			GameUtils.animTime = ((headerHeight + GameEngine.topMargin) - panelY) << 10;

			targetHeight = creditsY;

			// The pending score is recorded and saved only when state 8 is reached with
			// awaitingConfirm false, as after name entry.
			if (!awaitingConfirm) {
				// Add the current score to the high score table and store
				// everything.

				GameUtils.addHighScore(GameUtils.playerName, GameUtils.pendingScore);
				GameUtils.storeSaveData(true);
			}
			break;

		}

		// Durations: 250 ms when re-entering the same state, 200 ms for a slide into state 3 or 4,
		// and 1000 ms otherwise.
		slideElapsed = 0;

		// Pick how long the slide takes.

		if (state == newState)
			slideDuration = 250;
		else if (newState != 3 && newState != 4)
			slideDuration = 1000;
		else
			slideDuration = 200;

		// If we've been changing target heights, animate the stretching
		// and contracting.

		if (newState != 0 && prevTarget != targetHeight) {
			// State 0 never animates; handleKey stays blocked until paint reaches the target.
			transitioning = true;
		}
		state = newState;

	}

	/**
	 * Drops the images, dial and node table for collection. paint and handleKey dereference these,
	 * so the screen must not be used afterwards.
	 */
	public final void release() {

		GameUtils.stopSound( );

		GameUtils.clearArray( backgrounds );
		backgrounds = null;

		dial = null;

		nodeMap = null;

		GameUtils.pendingName = null;

		System.gc( );

	}

	/**
	 * keyBit picks the action in each state, and glyph is used only by the text-entry states.
	 * Every key is dropped while the panel resizes.
	 */
	public final void handleKey(int keyBit, int glyph) {

		int[] child;

		if (transitioning) {
			return;
		}

		switch (state) {

		// The dial variant is 3 for languageId 1, 4 for languageId 2 and 0 otherwise, the same as
		// in paint's dial call.
		case 0:

			// Once a key has been pressed and the dial animation is done,
			// switch to the main menu.

			if (GameEngine.startPressed != 0x00 && GameScreen.isFrameDone(tick, dial, GameUtils.languageId == 1 ? 3 : GameUtils.languageId == 2 ? 4 : 0)) {
				setState(1);
				return;
			}

			break;

		case 1:

			switch (keyBit) {
			// 2048 starts a slide toward the previous sibling and 4096 toward the next; paint
			// finishes the move.
			case 2048:
			case 4096:
				setState(keyBit == 2048 ? 3 : 4);
				return;

			// Fire walks down the sub items until an enabled one is found.

			case 32768:
			case 65536:

				// Descends from the current node: a non-negative child is entered if it is
				// enabled, otherwise its own child is tried next; a negative child is an action
				// code. A locked node stops the walk.
				child = current;
				boolean stop = false;
				while (!stop) {
					if (child[2] >= 0) {
						// Side effects run on the node being left before it descends, e.g. 38–40
						// record selectedSlot and 59–61 load that slot into scores.
						if (isUnlocked(child[0])) {
							switch (child[0]) {
							case 3:
								GameUtils.playerState = 1;
								break;

							case 38:
							case 39:
							case 40:
								selectedSlot = child[0] - 38;
								break;

							case 47:
							case 48:
							case 49:
								GameUtils.currentPlayer = child[0] - 47;
								break;

							case 59:
							case 60:
							case 61:

								// Load the player slot.

								GameUtils.playerName = GameUtils.loadPlayerSlot( GameUtils.scores, child[0] - 59 );
								break;

							case 65:
							case 66:
							case 67:
								GameUtils.playerName = GameUtils.loadPlayerSlot( GameUtils.scores, child[0] - 65 );
								break;

							case 77:
								GameUtils.scores[1] = 10;
								break;

							case 86:
								GameUtils.scores[1] = 6;
								break;

							case 87:
							case 88:
							case 89:
							case 90:
							case 91:

								// Change the language.

								GameUtils.loadLanguage( (byte)( child[0] - 87 ) );

								// Store the user's settings.

								GameUtils.storeSaveData( true );
								// Keys are localized strings, so the table is rebuilt after the
								// switch; child still holds the old block, and its child id 92 is
								// looked up in the new table.
								nodeMap.clear();
								buildNodes();
								break;

							case 132:
								GameUtils.scores[1] = 3;
								break;

							case 142:
								GameUtils.scores[1] = 13;
								break;

							case 144:
								GameUtils.scores[1] = 7;
								break;

							case 145:
								GameUtils.scores[1] = 0;
								break;

							case 146:
								GameUtils.scores[1] = 4;
								break;

							case 147:
								GameUtils.playerState = 2;
								break;

							case 148:
								GameUtils.scores[1] = 11;
								break;
							}

							// If the sub item is enabled, enter it and refresh the stack.

							if ((child = findNode(child[2]))[1] == 1) {
								enterNode(child[0]);
								setState(state);
								stop = true;
							}

						} else {
							stop = true;
						}

					} else {

						// Negative children are actions; -1 and any unlisted value only end the
						// walk.
						switch ( child[2] ) {
						case -17:
							GameEngine.vibrate( 65536 );
							awaitingConfirm = true;
							setState( 11 );
							break;

						case -16:
							GameEngine.vibrate( 65536 );
							awaitingConfirm = true;
							setState( 10 );
							break;

						case -15:
							setState( 9 );
							// The slot index comes from node ids 41–43.
							selectedSlot = child[ 0 ] - 41;
							GameUtils.scores[ 0 ] = selectedSlot;
							break;

						case -14:
							setState( 7 );
							break;

						case -13:
							setState( 9 );
							GameUtils.playerState = 0;
							// Used continue slots are ids 53–55, so subtracting 53 gives the slot.
							GameUtils.currentPlayer = child[ 0 ] - 53;
							GameUtils.playerName = GameUtils.loadPlayerSlot( GameUtils.scores, GameUtils.currentPlayer );
							break;

						case -12:
							awaitingConfirm = true;
							setState( 8 );
							break;

						case -11:
							GameEngine.vibrate( 65536 );
							awaitingConfirm = true;
							setState( 2 );
							break;

						case -10:
							GameEngine.vibrate( 65536 );
							awaitingConfirm = true;
							setState( 5 );
							break;

						case -9:
							engine.exit( );
							break;

						case -8:
							GameUtils.vibrationEnabled = false;
							GameUtils.storeSaveData( true );
							break;

						case -7:
							GameUtils.vibrationEnabled = true;
							GameUtils.storeSaveData( true );
							GameEngine.vibrate( 1000 );
							break;

						case -6:
							GameUtils.sfxEnabled = false;
							GameUtils.storeSaveData( true );
							GameUtils.stopSound( );
							break;

						case -5:
							GameUtils.sfxEnabled = true;
							GameUtils.storeSaveData( true );
							GameUtils.requestSound( 1, true );
							break;

						case -2:
							setState( 9 );
							GameUtils.playerState = 0;

							// Red 255 in the upper byte is the value that the state 9 fade counts
							// down.
							fadeColor = 0xff0000;

							// Make sure at least one slot is in use.
							if ( !GameUtils.unlocked[ 0 ] && !GameUtils.unlocked[ 1 ] && !GameUtils.unlocked[ 2 ] ) {
								GameUtils.unlocked[ 0 ] = true;
								GameUtils.currentPlayer = 0;
							}

							// Ids from 44 map to the slot id minus 44, e.g. 45 gives slot 1, which
							// is then marked used.
							if ( child[0] >= 44 && child[0] <= 49 ) {
								GameUtils.currentPlayer = child[0] - 44;
								GameUtils.unlocked[ GameUtils.currentPlayer ] = true;
							}

							GameUtils.resetPlayer();

							if ( child[0] >= 38 && child[0] <= 40 ) {
								selectedSlot = child[0] - 38;
							}

							// A progress value of -1 is below every threshold that isUnlocked
							// checks.
							GameUtils.scores[ 0 ] = selectedSlot;
							GameUtils.scores[ 1 ] = -1;
							break;
						}

						// Toggles stay on their parent menu.

						if (child[2] >= -8 && child[2] <= -5) {
							enterNode( child[ 3 ] );
							setState( state );
						}
						stop = true;
					}
				}
				return;

			// Back goes to the nearest enabled parent.

			case 131072:

				// Climbs to the nearest enabled ancestor; a negative parent makes back do nothing.
				if (current[3] >= 0) {
					child = findNode(current[3]);
					while (child[1] == 0) {
						child = findNode(child[3]);
					}
					enterNode( child[0] );
					setState( state );
				}
				return;

			default:
				return;
			}

		case 2:
		case 5:

			// Opened from the menu, back returns to state 1; otherwise it goes to the title.
			if (keyBit == 131072) {
				if (!awaitingConfirm) {
					setState( 0 );
					return;
				}
				awaitingConfirm = false;
				setState( 1 );
				return;
			}
			break;

		case 6:
		case 7:

			glyphFilter: {

				// Append the glyph while there is room; digits need nothing more.

				if ( GameUtils.playerEntry.getText().length() - 1 < 8 ) {
					GameUtils.playerEntry.append(glyph);
				}
				// A digit glyph skips the command keys but still goes through the length cut.
				if (glyph >= GameEngine.KEY_NUM0 && glyph <= GameEngine.KEY_NUM9) {
					break glyphFilter;
				}

				// Clear.

				if (keyBit == 16384 || keyBit == GameEngine.KEY_STAR) {
					GameUtils.playerEntry.clear();
				} else if (keyBit == 8192) {
					GameUtils.playerEntry.deleteLast();
				} else if (keyBit == 65536
						&& GameUtils.playerEntry.getText().length() > 0) {

					if (state == 6) {

						GameUtils.playerName = GameUtils.playerEntry.getText();
						// paint recreates the field the next time it draws state 6 or 7.
						GameUtils.playerEntry = null;

						// Saves the named player, refreshes slot summaries and shows the score
						// table, which records the score because awaitingConfirm is false on this
						// path.
						GameUtils.updatePlayer();
						loadSlots();
						setState(8);

					} else {

						// Find out whether a cheat code has been entered properly.
						// Displays an alert at the end.

						lastMatch = -1;
						// Every matching code is recorded; lastMatch keeps the last index found,
						// and timer shows the result for 2000 ms.
						for (int i = 0; i < GameUtils.cheatCodes.length; i++) {

							if (GameUtils.playerEntry.getText().trim().equals(
									GameUtils.cheatCodes[i])) {

								GameUtils.achievements [ i ] = true;

								// Store everything since we've activated a cheat.

								GameUtils.storeSaveData(true);

								// Set the latest cheat found and display the
								// message.

								lastMatch = i;

							}

						}

						timer = 2000;

					}

				} else if (keyBit == 131072 && state == 7) {

					setState( 1 );

				}

			}

			// Trims to 8 characters; playerEntry can be null here after a name is confirmed.
			if (GameUtils.playerEntry != null && GameUtils.playerEntry.getText().length() - 1 > 7) {
				GameUtils.playerEntry.setText(GameUtils.playerEntry.getText().substring(0, 8));
				return;
			}

			break;

		case 8:
		case 10:
		case 11:

			// The exit key is 131072 when the screen was opened from the menu and 65536 otherwise.
			if ( keyBit == ( awaitingConfirm ? 131072 : 65536 ) ) {

				if ( !awaitingConfirm ) {

					// Outside the menu path, this goes to the credits when a game was just
					// completed and to the title otherwise.
					GameUtils.paused = true;
					setState( GameUtils.gameCompleted ? 2 : 0 );
					GameUtils.gameCompleted = false;
					GameEngine.vibrate( 65536 );
					return;

				}

				awaitingConfirm = false;
				setState( 1 );

			}
			break;

		}

	}

	/**
	 * Adds a menu item to the stack if there is room.
	 *
	 * @param dat the item to add.
	 *
	 * @return boolean True if the push was successful.
	 */

	private static boolean pushStack(int dat) {
		if (stackSize < MAX_STACK_SIZE) {
			stack[ stackSize ] = dat;
			stackSize ++;
			return( true );
		}
		return( false );
	}

	/**
	 * Removes and returns a menu item from the stack. Shifts the data to the left.
	 *
	 * @return int menu item id or -1 (minus one) if the stack is empty.
	 */
	private static int popStack( ) {

		if ( stackSize > 0 ) {

			int dat = stack[ 0 ];
			stackSize--;
			// Shifting keeps index 0 as the next item to pop, and paint relies on that order.
			for ( int i = 0; i < stackSize; i++ ) {
				stack[ i ] = stack[ i + 1 ];
			}

			stack[ stackSize ] = -1;

			return( dat );

		}

		return( -1 );

	}

	/**
	 * Steps the green byte by delta/2 and bounces between 1 and 255. E.g. from 0xff00 rising with
	 * delta 40 it reaches 275, flips direction and clamps to 255; the next call gives 235
	 * (0xeb00). A red-only value ends up as green 255.
	 */
	public static int fadeColor( int delta ) {

		fadeColor >>= 8;

		if ( fadeUp ) {

			fadeColor += delta >> 1;

		} else {

			fadeColor -= delta >> 1;

		}

		if ( fadeColor <= 0 ) {
			fadeUp = !fadeUp;
			fadeColor = 1;
		}

		if ( fadeColor >= 256 ) {

			fadeUp = !fadeUp;
			fadeColor = 255;

		}

		fadeColor <<= 8;

		return(fadeColor);

	}

	/**
	 * Outlines the row at cursorY, twice (half text width + letterWidth) wide; slot rows use the
	 * fixed textWidth + 5.
	 */
	private static void drawCursor(int id) {

		// Grab the centered selected item and its width.

		int w = ( GameUtils.measureText( GameUtils.getString(lastItem) ) >> 1 ) + GameUtils.letterWidth;
		w <<= 1;

		if ( id >= 44 && id <= 67 ) {
			w = textWidth + 3 + 2;
		}

		GameUtils.resetClip( );

		GameEngine.graphics.setColor( fadeColor );
		GameEngine.graphics.drawRect( GameUtils.offsetX - (w >> 1), cursorY, w, rowHeight );

	}

	/**
	 * Used new-game, continue and boss ids move onto 65–67 and every empty slot id onto 62, so a
	 * single branch draws all slot rows.
	 */
	private static final void drawItem(int dat, int x, int y, int align) {

		int w;

		// Map the slot item ids onto the ones that get drawn.

		if ( dat >= 47 && dat <= 49 ) {
			dat += 18;
		} else if ( dat >= 53 && dat <= 55 ) {
			dat += 12;
		} else if ( dat >= 59 && dat <= 61 ) {
			dat += 6;
		} else if ( dat >= 44 && dat <= 46 ) {
			dat = 62;
		} else if ( dat >= 50 && dat <= 52 ) {
			dat = 62;
		} else if ( dat >= 56 && dat <= 58 ) {
			dat = 62;
		}

		// Slot entries.

		if ( dat >= 62 && dat <= 67 ) {

			if ( dat >= 65 && dat <= 67 ) {

				// A used slot shows its name, progress, level and difficulty.

				final int c = dat - 65;
				// First line shows the name and stage label; second line shows string 93 with bits
				// 8–13, and string 37 with the letter from bits 0–1. E.g. flags 1813 give
				// stageLabel(6), 7 and 'N'.
				GameUtils.drawString( slotNames[ c ], textX, y + ( GameUtils.lineHeight >> 2 ), 4 );
				GameUtils.drawString( stageLabel( ( slotFlags[ c ] >> 2 & 0x3f ) + 1 ), textX + textWidth, y + ( GameUtils.lineHeight >> 2 ), 6 );
				GameUtils.drawString( GameUtils.getString(93) + ( slotFlags[ c ] >> 8 & 0x3f ), textX, y + GameUtils.lineHeight + ( GameUtils.lineHeight >> 2 ), 4 );
				int letter;
				if ( ( slotFlags[ c ] & 0x03 ) == 0 ) {
					letter = 69; // 'E'
				} else {
					if ( ( slotFlags[ c ] & 0x03 ) == 1 ) {
						letter = 78; // 'N'
					} else {
						letter = 72; // 'H'
					}
				}
				GameUtils.drawString( GameUtils.getString(37) + (char)letter, textX + textWidth, y + GameUtils.lineHeight + ( GameUtils.lineHeight >> 2 ), 6 );
				return;

			}

			// An empty slot draws string 69, half a line down.
			GameUtils.drawString( GameUtils.getString( 69 ), x, y + ( GameUtils.lineHeight >> 1 ), 5 );
			return;

		}

		String str = GameUtils.getString(dat);
		GameUtils.drawString( str, x, y, 5 );

		// Items that are still locked get blacked out.

		if ( !isUnlocked( dat ) ) {

			GameEngine.graphics.setColor( 0 );
			w = ( GameUtils.measureText( str ) >> 1 ) + GameUtils.letterWidth;
			w <<= 1;

			// Draw the item as a black rectangle.

			GameUtils.drawSlantedClip( x - ( w >> 1 ), y, w, GameUtils.lineHeight );

		}

	}

	/**
	 * Maps 1–14 to labels from strings 127 and 2, each with its own count (127 runs 1–8 and 2 runs
	 * 1–6); e.g. 6 gives string 127 plus " 4". Any other value gives an empty string.
	 */
	public static String stageLabel(int track) {
		switch (track) {
		case 1: return( GameUtils.getString(127) + " 1" );
		case 2: return( GameUtils.getString(2) + " 1" );
		case 3: return( GameUtils.getString(127) + " 2" );
		case 4: return( GameUtils.getString(2) + " 2" );
		case 5: return( GameUtils.getString(127) + " 3" );
		case 6: return( GameUtils.getString(127) + " 4" );
		case 7: return( GameUtils.getString(2) + " 3" );
		case 8: return( GameUtils.getString(127) + " 5" );
		case 9: return( GameUtils.getString(2) + " 4" );
		case 10: return( GameUtils.getString(127) + " 6" );
		case 11: return( GameUtils.getString(2) + " 5" );
		case 12: return( GameUtils.getString(127) + " 7" );
		case 13: return( GameUtils.getString(127) + " 8" );
		case 14: return( GameUtils.getString(2) + " 6" );
		default: return( "" );
		}
	}

	/**
	 * Eight ids are gated in pairs by GameUtils.scores[1]: 132 and 145 need more than 3, 86 and
	 * 146 more than 6, 77 and 144 more than 10, and 142 and 148 more than 13. Every other id is
	 * open.
	 */
	private static boolean isUnlocked(int dat) {

		// Some items only unlock once enough progress has been made.

		if ( ( dat != 132 && dat != 145 || GameUtils.scores[ 1 ] > 3 )
				&& ( dat != 86 && dat != 146 || GameUtils.scores[ 1 ] > 6 )
				&& ( dat != 77 && dat != 144 || GameUtils.scores[ 1 ] > 10 )
				&& ( dat != 142 && dat != 148 || GameUtils.scores[ 1 ] > 13 ) ) {

			return( true );

		}

		return( false );

	}

	/**
	 * Draws the background and panel, steps the resize or slide, draws the state content, then the
	 * particles, dial and soft keys. It also makes the state changes that end pages, slides and
	 * the state 9 fade.
	 */
	public final void paint(Graphics g, int elapsed) {

		GameUtils.resetClip( );

		paint: if (state == 0 || state == 1 || state == 9 || state == 2 || state == 5 || state == 8 || state == 6
				|| state == 7 || state == 10 || state == 11 || state == 3 || state == 4) {

			g.drawImage(backgrounds[ state == 0 ? 0 : 1 ], 0, 0, 0);

			if (state == 0) {

				// Prompt string 116 appears only once the intro is done, tested with variant 0.
				if (GameScreen.isFrameDone(tick, dial, 0)) {

					GameUtils.setFont(GameUtils.FONT_SMALL);
					GameUtils.drawTextByCode(116, GameUtils.offsetX, GameUtils.areaHeight - GameUtils.lineHeight, 1);

				}

			} else {

				// Paint the framed panel.

				GameUtils.drawFramedBox( panelX, panelTop, panelWidth, panelHeight, elapsed, GameEngine.frame, 0, 0x000000, -1 );

				// Draw the title.

				GameUtils.setFont( GameUtils.FONT_TINY );

				int code;

				switch( state ) {

					case 1:
					case 3:
					case 4:
					case 9:
						// The menu title is the parent's string: 97 under the exit pair, 72 on it,
						// and 34 when there is no parent.
						if ( current[ 0 ] != 102 && current[ 0 ] != 149 ) {

							if ( current[ 3 ] == 102 || current[ 3 ] == 149 ) {
								code = 97;
							} else if ( current[ 3 ] >= 0 ) {
								code = findNode( current[ 3 ] )[ 0 ];
							} else {
								code = 34;
							}

						} else {
							code = 72;
						}

						break;

					case 2:

						code = 34;
						break;

					case 5:

						code = 82;
						break;

					case 6:
					case 8:

						code = 85;
						break;

					case 7:

						code = 8;
						break;

					case 10:
					case 11:

						code = 27;
						break;

					default:

						code = 105;
						break;

				}

				GameUtils.drawTextByCode(code, panelX + ( panelWidth >> 1 ), panelTop + GameEngine.contentOffsetY, 1);

				// Stretch or shrink the panel towards its target height.

				if ( transitioning ) {

					// The step grows with total elapsed time, e.g. 50 ms frames add 1, 3, 4 and 6
					// px, clamped at targetHeight.
					slideElapsed += elapsed;
					if ( prevTarget < targetHeight ) {

						panelHeight += slideElapsed >> 5;
						if ( panelHeight > targetHeight ) panelHeight = targetHeight;

					}
					else if ( prevTarget > targetHeight ) {

						panelHeight -= slideElapsed >> 5;
						if ( panelHeight < targetHeight ) panelHeight = targetHeight;

					}

					panelTop = GameUtils.offsetY - ( panelHeight >> 1 ) + ( 20 * GameUtils.areaHeight / 320 );
					// Once the height matches, keys and menu rows resume on the next frame.
					if ( panelHeight == targetHeight ) transitioning = false;

				} else {

					GameUtils.setFont(GameUtils.FONT_SMALL);

					switch (state) {

						case 1:
						case 9:

							break;

						case 2:
						case 5:
						case 10:
						case 11:

							// Calculate the margins and don't let text spill over the bounding box.

							int x = panelX + GameEngine.leftMargin;
							int y = panelTop + GameEngine.contentOffsetY + headerHeight;
							int w = panelWidth - GameEngine.rightMargin;
							int h = (panelHeight - GameEngine.topMargin) - headerHeight;

							GameUtils.updateInput(elapsed);

							g.setClip( x, y, w, h );

							// A true return sends the page back to the menu however it was opened.
							if (GameUtils.wrapAndDrawText(GameUtils.pendingName, x, y, w, h, GameUtils.animTime >> 10, 5)) {
								awaitingConfirm = false;
								setState( 1 );
							}

							break paint;

						case 3:
						case 4:

							// The slide runs for slideDuration, 200 ms from the menu, and
							// setState(1) then moves current to the sibling.
							slideElapsed += elapsed;
							if ( slideElapsed > slideDuration ) setState( 1 );

							break;

						case 6:
						case 7:

							// Display the message to the user.

							GameUtils.drawText( GameUtils.getString( state == 7 ? 10 : 71 ),
									textX, panelTop + GameEngine.contentOffsetY + headerHeight, textWidth, GameUtils.lineHeight * 3, 17 );

							// Entry text is centred one line below the middle of the panel.
							int textY = panelTop + ( panelHeight / 2 ) + GameUtils.lineHeight;
							GameUtils.drawString( GameUtils.playerEntry.getText( ), textX + (textWidth >> 1), textY, 1 );

							GameUtils.setFont( GameUtils.FONT_SMALL );
							GameUtils.resetClip( );
							GameEngine.graphics.setColor( 0x00ff00 );

							int 	cursorX;

							// The caret goes after the full text in mode 1 and after all but the
							// last character otherwise; the text is centred, so half its width is
							// added to the centre.
							if ( GameUtils.playerEntry.mode == 1 ) {

								cursorX = textX + (textWidth >> 1) + ( GameUtils.measureText( GameUtils.playerEntry.getText( ) ) >> 1 );

							}
							else {

								cursorX = textX + (textWidth >> 1) + ( GameUtils.measureText( GameUtils.playerEntry.getText( ).substring( 0, GameUtils.playerEntry.getText( ).length( ) -1 ) ) >> 1 );

							}

							// Make the caret blink.

							if ( ( System.currentTimeMillis( )  & 0x1ffL ) > 200L ) {

								// Drawn when the low 9 bits of the clock exceed 200, so it shows
								// for 311 ms of every 512.
								GameEngine.graphics.fillRect( cursorX, textY + GameUtils.lineHeight - 2, GameUtils.letterWidth, 2 );

							}

							// Show the cheat result for a while.

							if (timer > 0) {

								timer -= elapsed;
								String msg;

								// Matches 0 and 3 also set infiniteEnergy and debugMode; -1 shows
								// string 11.
								switch (lastMatch) {
									case 0: GameUtils.infiniteEnergy = true; msg = GameUtils.getString( 14 ); break;
									case 1: msg = GameUtils.getString( 16 ); break;
									case 2: msg = GameUtils.getString( 18 ); break;
									case 3: GameUtils.debugMode = true; msg = GameUtils.getString( 24 ); break;
									case 4: msg = GameUtils.getString( 20 ); break;
									default: msg = GameUtils.getString( 11 ); break;
								}

								GameUtils.drawString( msg, textX + (textWidth >> 1), panelTop + GameEngine.contentOffsetY + panelHeight - ( 3 * GameUtils.lineHeight ), 1 );

							}

							break paint;

						case 8:

							for (int i = 0; i < GameUtils.scoreValues.length; i++) {

								// Entries are drawn from the last one upward, one line each: the
								// name at textX and the value at the right edge.
								int entry = GameUtils.scoreValues.length - i - 1;

								GameUtils.drawString(GameUtils.names[entry], textX, panelTop + GameEngine.contentOffsetY + headerHeight + ( i * GameUtils.lineHeight ), 0);
								GameUtils.drawString(String.valueOf(GameUtils.scoreValues[ entry ]), textX + textWidth, panelTop + GameEngine.contentOffsetY + headerHeight + ( i * GameUtils.lineHeight ), 2);

							}

							break paint;

						default:

							break paint;
					}

					// Draw the menu items around the selected one.

					int select = stackSize == 2 ? 1 : 0;
					// Centres the selected row in the area below the header, half a row lower when
					// stackSize is odd; stackSize still counts the selected item here.
					cursorY = panelTop + ( ( panelHeight + headerHeight ) >> 1 ) - ( ( stackSize & 0x01 ) == 0 ? rowHeight : rowHeight >> 1 );

					if ( state != 1 && state != 9 ) {
						GameUtils.setImageIndex( 1 );
						// While sliding, rows move by the elapsed fraction of a row, down in state
						// 3 and up in state 4; e.g. 100 of 200 ms moves 12 px rows by 6 px.
						cursorY += rowHeight * slideElapsed / slideDuration * ( state == 3 ? 1 : -1 );
					} else {
						GameUtils.setImageIndex( 0 );
					}

					g.setClip(panelX + GameEngine.leftMargin, panelTop + GameEngine.contentOffsetY + headerHeight, panelWidth - GameEngine.rightMargin,
							panelHeight - GameEngine.topMargin - headerHeight);

					// Pop the selected item.

					int dat = popStack();

					// The first pop is current, and each pop shifts the rest left.
					lastItem = dat;

					drawItem( dat, GameUtils.offsetX, cursorY, 5 );

					GameUtils.setImageIndex( 1 );

					// Items above the selected one.

					int j = ( stackSize >> 1 ) + ( stackSize <= 1 ? 0 : 1 );
					// Draws j-1 previous siblings above the cursor; e.g. with six items, five
					// remain after the first pop, so j = 3 and two rows go above.
					for ( int i = 1; i < j; i++ ) {

						dat = popStack( );
						drawItem( dat, GameUtils.offsetX, cursorY - ( i * rowHeight ), 5 );

					}

					// When sliding to the next sibling, the last row drawn above is also drawn one
					// row past the bottom.
					if ( dat != -1 && state == 4 ) {
						drawItem( dat, GameUtils.offsetX, cursorY + ( ( stackSize + 1 ) * rowHeight ), 5 );
					}

					// The rest are drawn below, far end first: each goes stackSize+1 rows down
					// after its pop, so the last one, the next sibling, lands right under the
					// cursor. From 113 this puts 0 and 82 above and 85, 27, 109 below.
					dat = popStack( );
					if ( dat != -1 && state == 3 ) {
						drawItem( dat, GameUtils.offsetX, cursorY - ( select != 0 ? rowHeight : j * rowHeight ), 5 );
					}

					while( dat != -1 ) {
						drawItem( dat, GameUtils.offsetX, cursorY + ( ( stackSize + 1 ) * rowHeight ), 5 );
						dat = popStack( );
					}

					if ( state == 1 ) {

						fadeColor( elapsed );
						drawCursor( lastItem );

					}

					GameUtils.setImageIndex( 0 );
					// Popping emptied the stack, so it is refilled for the next frame and for
					// setState's height.
					refreshStack( );
				}
			}

		}

		// Place the particle emitters along the panel edges.

		if ( state != 0 ) {

			// Edge positions are inset by the frame image's region size.
			int height = GameEngine.frame.regionHeight[ 0 ];
			int width  = GameEngine.frame.regionWidth[ 0 ];

			GameUtils.setParticleOrigin( topEmitter, panelX, panelTop + height );
			GameUtils.setParticleBounds( topEmitter, 0, 0, panelWidth, 0 );

			GameUtils.setParticleOrigin( bottomEmitter, panelX, panelTop + panelHeight );
			GameUtils.setParticleBounds( bottomEmitter, 0, 0, panelWidth, 0 );

			GameUtils.setParticleOrigin( leftEmitter, panelX, panelTop );
			GameUtils.setParticleBounds( leftEmitter, 0, 0, 0, panelHeight );

			GameUtils.setParticleOrigin( rightEmitter, panelX + panelWidth - width, panelTop );
			GameUtils.setParticleBounds( rightEmitter, 0, 0, 0, panelHeight + height );

			// Animate and draw the background particles.

			GameUtils.setParticleOrigin( dialEmitter, -99, -99 );
			GameUtils.updateParticles( elapsed, 0, 0 );
			GameUtils.drawParticles( 0, 0 );
		} else {
			GameUtils.setParticleOrigin( topEmitter, -99, -99 );
			GameUtils.setParticleOrigin( bottomEmitter, -99, -99 );
			GameUtils.setParticleOrigin( leftEmitter, -99, -99 );
			GameUtils.setParticleOrigin( rightEmitter, -99, -99 );
			// The title state hides the edge emitters and shows only the dial emitter.
			GameUtils.setParticleOrigin( dialEmitter, GameUtils.areaWidth - dial.regionWidth[ 1 ], dial.regionHeight[ 1 ] );
			GameUtils.updateParticles( elapsed, 0, 0 );
			GameUtils.drawParticles( 0, 0 );
		}

		// The frame time follows tick through the intro and then stays at half the intro's
		// duration.
		dial.paintAnimation( g, GameUtils.areaWidth, dial.regionHeight[ 1 ] << 2, GameUtils.languageId == 1 ? 3 : GameUtils.languageId == 2 ? 4 : 0, dial.getFrameIndex( 0, tick < dial.duration[ 0 ] ? tick : dial.duration[ 0 ] >> 1 ) );

		// Increase the tick to drive the animation.

		tick += elapsed;

		switch ( state ) {

		case 1:
		case 3:
		case 4:

			GameEngine.drawButtons(g, 5, 4);

			break;

		case 2:
		case 5:
		case 10:
		case 11:

			GameEngine.drawButtons(g, GameUtils.paused ? 0 : 3, 4);

			break;

		case 6:

			// State 6 clears playerName every frame and falls through to share state 7's setup.
			GameUtils.playerName = "";

		case 7:

			if ( state == 7 ) {
				GameEngine.drawButtons(g, 5, 4);
			} else {
				GameEngine.drawButtons(g, 5, -1);
			}

			if ( GameUtils.playerEntry == null ) {
				GameUtils.playerEntry = new TextInput( "" );
			}

			GameUtils.playerEntry.setTimestamp( System.currentTimeMillis( ) );

			break;

		case 8:

			GameEngine.drawButtons(g, awaitingConfirm ? -1 : 5, awaitingConfirm ? 4 : -1);
			break;

		case 9:

			// Fade the cursor out.

			fadeColor >>= 16;

			// The red byte drops by elapsed/4, at least 1 per frame; e.g. 255 at 40 ms frames
			// takes 26 frames. A value held only in the green byte reads as 0 here, so the switch
			// happens on the first frame.
			if (elapsed >> 2 == 0) {
				fadeColor -= 1;
			} else {
				fadeColor -= elapsed >> 2;
			}

			fadeColor <<= 16;

			drawCursor(lastItem);

			// Once faded out, move on.

			if (fadeColor <= 0) {
				fadeColor = 0;
				// Control passes to the engine's screen 16.
				engine.setScreen(16);
			}
			break;

		}

		if ( GameEngine.noticePending ) {

			GameEngine.noticePending = false;
			GameEngine.showNotice( GameEngine.noticeText );

		}

	}

	/*
	 * Private methods.
	 */

	private final boolean enterNode(int id) {

		int[] dat;

		// An unknown id leaves current and the stack as they are and returns false.
		if ((dat = findNode(id)) != null) {
			current = dat;
			refreshStack();
			return( true );
		}
		return( false );
	}

	/**
	 * Reloads the stack with current, then each enabled node met along previous links, until the
	 * walk returns to current or reaches -1; once 10 are stored, later ones are dropped. E.g. from
	 * 113: 113, 0, 82, 85, 27, 109.
	 */
	private final void refreshStack() {

		int id;

		// Set the stack to a clean state.

		for (int i = 0; i < MAX_STACK_SIZE; i ++) { stack[ i ] = -1; }
		stackSize = 0;

		// Keep working until we run out of siblings.

		pushStack( current[0] );
		id = current[4];
		int[] sibling = findNode(id);
		while (id != current[0] && id != -1) {
			if ((sibling = findNode(id))[1] == 1) {
				pushStack( id );
			}
			id = sibling[4];

		}

	}

	/**
	 * Looks the node up by the localized string of its id; the result is null for ids not in the
	 * table.
	 */
	private final int[] findNode(int id) {
		return((int[])nodeMap.get(GameUtils.getString(id)));
	}

}
