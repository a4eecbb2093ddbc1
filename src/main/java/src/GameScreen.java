package src;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

	public static GameScreen instance;
	private static GameEngine gameEngine;

	public static int elapsedTicks;
	public static int totalTicks;
	public static int stageMusic;
	public static int hudOffsetY = GameUtils.areaHeight - GameUtils.fieldHeight;

	private static final String[] spriteNames = { "HERO", "DRON", "DRON", "DRON", "ROBO", "SLUG", "SLUG", "SLUG",
			"SLUG", "KNGT", "KNGT", "KNGT", "KNGT", "FOUR", "KEVI", "GHST", "VILG", "", "TRAP", "GHST" };

	private final byte[] spritePalettes = { 0, 0, 1, 2, 0, 0, 1, 2, 3, 0, 1, 2, 3, 1, 0, 0, 0, 0, 0, 1 };
	private static Image[] logoImages;
	private static OmnitrixDial hudSheet;
	private static OmnitrixDial groundSheet;
	private static OmnitrixDial faceSheet;
	public static OmnitrixDial effectSheet;

	// One-shot effects for GameUtils.spawnParticle (layout of OmnitrixScreen.topEdgeParticles), by ESFX animation
	public static int[] slashRightFx = effect(0), slashLeftFx = effect(1), groundHitFx = effect(2), puffFx = effect(3),
			smokeFx = effect(4), flashFx = effect(5);
	public static int[][] hitFx = { effect(6), effect(7), effect(8), effect(9), effect(10) };

	// One particle, once, showing animation anim for 300 ms
	private static int[] effect(int anim) {
		return new int[] { 32, 1, 0, 0, 300, anim, -1, 0, 0, 0, 0, 0, 0, 0, 0, 300, 300, 0, 0, 0, 0, 0 };
	}
	public static OmnitrixDial[] unitSheets = new OmnitrixDial[spriteNames.length];

	// Datos leídos de partic.dat
	public static int[][] partyStats;
	public static int[][] partyLevels;
	public static int[][] partyItems;
	public static int[] partyAttack;
	public static int[] partyDefense;
	public static int[] partyAgility;
	public static int[][] partyEquip;
	public static int[] partyCounts;
	public static int[] partyFlags;
	public static int[] partyExp;

	private Image blankImage = null;
	private static int bufferWidth = GameUtils.areaWidth;
	private static int bufferHeight = GameUtils.marginY;
	private static int bufferSize = bufferWidth * bufferHeight;

	private static int loadEndState;
	private static int lastState = (loadEndState = 267 + spriteNames.length) + 1;
	public int state;
	private int returnState;

	private static OmnitrixDial miniMapSheet;
	private static OmnitrixDial[] minigameSheets;
	private static int minigameResult;
	private static int minigameTick;
	private static int minigameRound;
	private static int roundTimer;
	private static int countdown;
	private static Image loadingImage;
	private long loadStartTime = 0;

	private static final int panelWidth = GameUtils.areaWidth;
	private static final int panelX = GameUtils.offsetX - (panelWidth >> 1);
	private int panelVelocity = 0;
	private int panelPrevY = 0;
	private int panelY = 0;
	private int panelTargetY = 0;
	private int menuY = 0;
	private int selectedIndex = 0;
	private int itemCount = 0;
	private int panelMaxHeight = 0;
	private int[] itemLabels = new int[5];
	private static boolean fastScroll = false;
	private static int stateTimer = 0;
	private static int animOffset = 0;
	private static int portraitOffset = 0;
	private boolean rightAligned;

	private static final int bubbleLayout[][] = {
			{ (GameUtils.areaWidth << 1) / 8, GameUtils.areaHeight / 16, ((GameUtils.areaWidth << 1) / 8), 3 },
			{ GameUtils.areaWidth * 6 / 8, GameUtils.areaHeight / 8, ((GameUtils.areaWidth << 2) / 8), 1 },
			{ GameUtils.areaWidth * 3 / 8, ((GameUtils.areaHeight << 1) / 8), (GameUtils.areaWidth << 1) / 8, 3 },
			{ GameUtils.areaWidth * 7 / 8, GameUtils.areaHeight * 3 / 8, (GameUtils.areaWidth * 3 / 8), 2 },
			{ GameUtils.areaWidth / 8, ((GameUtils.areaHeight << 2) / 8), (GameUtils.areaWidth * 3 / 8), 2 },
			{ ((GameUtils.areaWidth << 2) / 8), GameUtils.areaHeight * 5 / 8, (GameUtils.areaWidth * 3 / 8), 2 },
			{ GameUtils.areaWidth * 7 / 8, GameUtils.areaHeight * 6 / 8, GameUtils.areaWidth * 5 / 8, 1 },
			{ GameUtils.areaWidth / 8, GameUtils.areaHeight * 7 / 8, (GameUtils.areaWidth << 2) / 8, 1 },
			{ GameUtils.areaWidth * 5 / 8, GameUtils.areaHeight * 7 / 8, GameUtils.areaWidth * 3 / 8, 2 } };
	private boolean needsRedraw = false;
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleLength;
	private static int[] particleSpeed;
	private static int[] particleLife;
	private static int[] particleSplashTime;
	private static int nextFlashTime;
	private static int flashTimer;
	private static int flashPhase;
	private static int barWidth;
	private static int barHeight;

	public static int toastTimer = 0;
	public static int statusTimer = 0;
	private static int cursorTimer = 0;
	public static int cursorSprite;
	public static int cursorFrame;
	public static int targetUnit;
	public static int hintHeight;

	private static int loadStep = 0;
	private static int loadStepCount = 0;
	public static boolean overlayActive = false;
	private static int overlayTimer;
	public static int overlayType;
	private static int overlayFrame;
	public static int bannerFrame;
	public static int bannerTimer;
	private static int pickupFrame = 0;
	private static int pickupTimer;
	public static int displayX;
	private static int hpBarMax;
	private static int hpBarWidth;
	private static int mpBarMax;
	private static int mpBarWidth;
	private static Entity[] unitOrder;
	private int unitDrawCount;
	private static Image darkOverlay;
	private static int dialogTextWidth = GameUtils.areaWidth - 8;
	private static int dialogTop = GameUtils.areaHeight - 68;
	private static int dialogHeight = GameUtils.areaHeight - dialogTop;

	private static byte[][] mapTiles;
	private static int mapLevel;
	private static int worldIndex;
	private static String stageName;
	private static int mapWidth;
	private static int mapHeight;
	public static int mapPixelWidth;
	private static short[] eventTriggers;
	private static byte eventCount;
	private static int[][] eventScripts;
	private static Entity[] waveUnits;
	public static int waveRank;
	private static int eventIndex;
	private static int[] subEvents;
	private static int subEventIndex;
	private static boolean reservesReleased;

	public static int scrollMin = 0;
	public static int scrollMax;
	public static int bgColor = 0;
	private static int[] pagePortraits = new int[16];
	private static String[] dialogPages = new String[16];
	private static int pageCount = 0;
	private static int pageIndex = 0;
	public static int cameraX;
	private static int cameraTick;
	private static int cameraScale;
	private static int cameraTarget;
	private static boolean cameraFollow;
	private static Entity focusUnit;
	private static byte[][] loadedData;
	private static String[] resourceNames = new String[24];
	private static byte[] resourcePalettes = new byte[24];
	private static short resourceCount;
	private int tileOffsetX;
	private int tileIndex;
	private static int inputTick;
	private static boolean inputHeld;

	public static final GameScreen create(GameEngine engine) {
		instance = new GameScreen();
		gameEngine = engine;
		Entity.loadTables();
		return instance;
	}

	private static void unloadStage() {
		if (Entity.entities != null) {
			for (int i = 0; i < Entity.entities.length; i++) {
				if (Entity.entities[i] != null) {
					Entity.entities[i].dispose();
				}

				if (Entity.effects.length > i && Entity.effects[i] != null) {
					Entity.effects[i].dispose();
				}

				if (Entity.minions.length > i && Entity.minions[i] != null) {
					Entity.minions[i].dispose();
				}

				if (Entity.blockers.length > i && Entity.blockers[i] != null) {
					Entity.blockers[i].dispose();
				}

				if ((Entity.walls != null) && (Entity.walls.length > i) && (Entity.walls[i] != null)) {
					Entity.walls[i].dispose();
				}
			}
		}

		if (Entity.bossEntity != null) {
			Entity.bossEntity.dispose();
			Entity.bossEntity = null;
		}

		GameUtils.clearArray(Entity.entities);
		Entity.entities = null;
		GameUtils.clearArray(Entity.effects);
		Entity.effects = null;
		GameUtils.clearArray(Entity.minions);
		Entity.minions = null;
		GameUtils.clearArray(Entity.blockers);
		Entity.blockers = null;
		GameUtils.clearArray(Entity.walls);
		Entity.walls = null;

		GameUtils.clearArray(unitSheets);
		Entity.particleCount = 0;

		GameUtils.clearArray(waveUnits);
		waveUnits = null;
		GameUtils.clearArray(eventScripts);
		eventScripts = null;
		eventTriggers = null;
		GameUtils.clearArray(unitOrder);

		unitOrder = null;
		clearLoadedResources();
		GameUtils.clearArray(mapTiles);
		mapTiles = null;

		GameUtils.stopSound();

		overlayActive = false;
		instance.unitDrawCount = 0;

		toastTimer = -1;
		statusTimer = -1;
		groundSheet = null;
	}

	private static void resetGame() {
		GameUtils.scores[2] = Entity.lives;
		GameUtils.pendingScore = GameUtils.score; // the score that the high-score table takes
		unloadStage();
		Entity.healthTable = null;
		Entity.actionTable = null;

		if (Entity.player != null) {
			Entity.player.dispose();
			Entity.player = null;
		}

		GameUtils.clearArray(unitSheets);

		effectSheet = null;
		hudSheet = null;
		groundSheet = null;
		faceSheet = null;
		instance = null;
		darkOverlay = null;

		particleX = null;
		particleY = null;
		particleLength = null;
		particleSpeed = null;
		particleLife = null;
		particleSplashTime = null;

		GameUtils.clearArray(logoImages);
		logoImages = null;

		gameEngine.setScreen(32);

		GameUtils.playerEntry = new TextInput("");

		if (GameUtils.playerState == 0) {
			GameEngine.engine.setScreen(!GameUtils.playerName.equals("Player 1")
					&& !GameUtils.playerName.equals("Player 2")
					&& !GameUtils.playerName.equals("Player 3") ? 8 : 6);
		}
	}

	private GameScreen() {
		GameEngine.keyState = 0;

		cameraScale = 1;

		try {
			InputStream in;
			if ((in = (GameEngine.host.getClass().getResourceAsStream("/partic.dat"))) == null)
				System.out.println("EXCEPTION: The file \"/partic.dat\" was not founded. ");
			else {
				partyStats = GameUtils.readIntMatrix(in);
				partyLevels = GameUtils.readIntMatrix(in);
				partyItems = GameUtils.readIntMatrix(in);
				partyAttack = GameUtils.readIntArray(in);
				partyDefense = GameUtils.readIntArray(in);
				partyAgility = GameUtils.readIntArray(in);
				partyEquip = GameUtils.readIntMatrix(in);
				partyCounts = GameUtils.readIntArray(in);
				partyFlags = GameUtils.readIntArray(in);
				partyExp = GameUtils.readIntArray(in);
				in.close();
			}
		} catch (IOException e) {
			System.out.println("ERROR>> Error trying to close the file.");
			e.printStackTrace();
		}

		GameUtils.setFont(GameUtils.FONT_TINY);
		panelMaxHeight = GameUtils.lineHeight + GameEngine.collapsedY;
		GameUtils.setFont(GameUtils.FONT_SMALL);
		panelMaxHeight += GameUtils.lineHeight * 5 + (GameUtils.lineHeight >> 1);
		panelPrevY = panelTargetY = panelY = GameEngine.collapsedY;
		initUnitArray();
		GameEngine.screenFrame = 0;
		GameEngine.screenPhase = 0;
		if (GameUtils.scores[1] < 0) {
			subEvents = new int[1];
			subEvents[subEventIndex = 0] = 0;
			setState(300);
		} else {
			setState(256);
		}
	}

	public final void openMenu() {
		if (state == 0) {
			setState(34);
		}
	}

	public final void setState(int newState) {

		if (newState == 0) {
			if (state < 64 || state > 72) {
				GameUtils.stopSound();
				GameUtils.requestSound(stageMusic, true);
			}

			GameEngine.loadSprite = null;

			Entity.player.setAction(1);
			focusUnit = Entity.player;
			cameraFollow = false;
			updateCamera();
		} else if (newState > 32 && newState < 43) {
			panelVelocity = 0;
			switch (newState) {
				case 34:
					panelTargetY = panelMaxHeight;
					returnState = state;
					break;
				case 42:
					Entity.player.health = Entity.healthTable[0];
					break;
			}
			panelPrevY = panelY;
		} else if (newState > 64 && newState < 72) {
			switch (newState) {
				case 65:
					itemCount = 5;
					itemLabels[0] = 33;
					itemLabels[1] = 109;
					itemLabels[2] = 8;
					itemLabels[3] = 82;
					itemLabels[4] = 74;
					break;
				case 66:
					itemCount = 2;
					itemLabels[0] = GameUtils.sfxEnabled ? 125 : 124;
					itemLabels[1] = GameUtils.vibrationEnabled ? 141 : 140;
					break;
				case 67:
					itemCount = 5;
					itemLabels[0] = GameUtils.infiniteEnergy ? 14 : 13;
					itemLabels[1] = 16;
					itemLabels[2] = 18;
					itemLabels[3] = GameUtils.debugMode ? 24 : 23;
					itemLabels[4] = 20;
					break;
				case 68:
					itemLabels[0] = 83;
					itemLabels[1] = 84;
					itemCount = 2;
					break;
				case 69:
					itemCount = 2;
					itemLabels[0] = 102;
					itemLabels[1] = 149;
					break;
			}
			needsRedraw = true;
			selectedIndex = 0;
		} else if (newState == 5000) {
			needsRedraw = true;
		} else if (newState > 16 && newState < 22) {
			switch (newState) {
				case 17:
					returnState = state;
				default:
					animOffset = 0;
					break;
				case 19:
					GameUtils.pendingText = dialogPages[pageIndex];
					GameUtils.menuFrame = 3;
					break;
			}
			stateTimer = 0;
		} else if (newState == 256) {
			if (GameScreen.instance != null) {
				GameUtils.updatePlayer();
			}
			needsRedraw = true;
			stageName = GameUtils.getString(95);
		} else if (newState == 73) {
			switch (OmnitrixScreen.lastMatch) {
				case 0:
					OmnitrixScreen.pendingTitleId = 15;
					OmnitrixScreen.pendingText = GameUtils.getString(12);
					break;
				case 1:
					OmnitrixScreen.pendingTitleId = 16;
					OmnitrixScreen.pendingText = GameUtils.getString(17);
					break;
				case 2:
					OmnitrixScreen.pendingTitleId = 18;
					OmnitrixScreen.pendingText = GameUtils.getString(19);
					break;
				case 3:
					OmnitrixScreen.pendingTitleId = 25;
					OmnitrixScreen.pendingText = GameUtils.getString(22);
					break;
				case 4:
					OmnitrixScreen.pendingTitleId = 20;
					OmnitrixScreen.pendingText = GameUtils.getString(21);
					break;
			}
		} else if (newState == 74) {
			OmnitrixScreen.pendingTitleId = 26;
			OmnitrixScreen.pendingText += GameUtils.getString(30);
		} else if (newState == 350) {
			GameUtils.stopSound();
			GameEngine.loadSprite = new OmnitrixDial("LOAD");
		} else if (newState == 353) {
			GameUtils.requestSound(1, true);
		} else if (newState == 300) {
			if (subEvents[subEventIndex] == 4) {
				GameUtils.stopSound();
			}
			GameEngine.loadSprite = new OmnitrixDial("LOAD");
		} else if (newState == 305) {
			if (subEvents[subEventIndex] == 4) {
				GameUtils.requestSound(6, false);
			}
		} else if (newState == 1000) {
			GameUtils.stopSound();
		} else if (newState == 1003) {
			GameUtils.requestSound(7, false);
		}
		this.state = newState;
		GameEngine.keyState = 0;
	}

	public final void update(int elapsed) {

		elapsedTicks = elapsed;
		totalTicks += elapsed;
		updateBlock: {
			if (state == 0) {
				int cameraStart = cameraX;
				if (instance != null && OmnitrixScreen.lastMatch != -1) {
					setState(73);
				} else {
					if (instance != null && inputHeld && totalTicks - inputTick >= 800) {
						inputHeld = false;
						Entity.recordKey(6);
					}

					if (GameEngine.isKeyPressed(65536)) {
						if (Entity.mode == 0) {
							bannerTimer = 1;
							if (++Entity.selectedAlien >= GameUtils.scores[3]) {
								Entity.selectedAlien = 0;
							}
						}
					} else if (GameEngine.isKeyPressed(131072)) {
						inputTick = 0;
						setState(34);
					}
					if (bannerTimer > 0 && !isFrameDone(bannerTimer, hudSheet, 12 + Entity.selectedAlien - 1)) {
						bannerTimer += GameEngine.frameDelta;
						bannerFrame = hudSheet.getFrameIndex(12 + Entity.selectedAlien, bannerTimer);
					}

					if (overlayActive) {
						overlayTimer += GameEngine.frameDelta;
						overlayFrame = hudSheet.getFrameIndex(overlayType, overlayTimer);
						if (overlayType == 16) {
							if (isFrameDone(overlayTimer, hudSheet, 16)) {
								overlayType = 17;
								overlayTimer = 0;
							}
						} else if ((overlayType == 17) && (overlayTimer >= 4000)) {
							overlayActive = false;
						}
					}

					if (toastTimer > 0) {
						toastTimer -= elapsedTicks;
					}

					if (statusTimer > 0) {
						statusTimer -= elapsedTicks;
					}

					GameUtils.updateParticles(elapsedTicks, cameraStart - cameraX << 10, 0);

					GameScreen self2 = this;
					int handled;

					// Eventos del mapa según la columna del jugador
					if (eventIndex < eventCount && (Entity.player.xFixed >> 10) / 46 == eventTriggers[eventIndex]) {
						int currentEvent = eventIndex++;
						int eventType = eventScripts[currentEvent][0];
						if (eventType == 2) {
							self2.setState(400);
							handled = 1;
						} else {
							if (eventType == 1) {
								if (eventScripts[currentEvent].length > 4) {
									self2.setMessage(GameUtils.getString(158 + eventScripts[currentEvent][4]));
								}

								scrollMin = eventScripts[currentEvent][2];
								if ((scrollMax = eventScripts[currentEvent][3]) - scrollMin < GameUtils.areaWidth) {
									scrollMax = scrollMin + GameUtils.areaWidth;
								}

								clearUnits();

								for (int k = 0; k < Entity.entities.length; k++) {
									Entity entity;
									if ((entity = Entity.entities[k]) != null && entity.route != null
											&& entity.route[0] == eventScripts[currentEvent][1]
											&& entity.route[2] <= GameUtils.scores[0]) {
										if (!addUnit(entity)) {
											System.out.println("MAS DE 6 UNIDADES");
										}

										if (entity.route[1] >= 100)
											entity.route[1] = (byte) -(entity.route[1] - 100);

										if (entity.route[1] >= 0)
											entity.activate();
									}
								}

								waveRank = waveUnits[0].route[1];
							} else if (eventType == 3) {
								self2.setMessage(GameUtils.getString(158 + eventScripts[currentEvent][1]));
							} else if (eventType == 5) {
								updateHudPositions();
								if (eventScripts[currentEvent][1] < 0) {
									cursorSprite = 36 + GameUtils.scores[3] - 1
											+ ((-eventScripts[currentEvent][1]) - 1);
									cursorFrame = 28;
								} else {
									cursorSprite = 36 + eventScripts[currentEvent][1] / 4;
									cursorFrame = 24 + eventScripts[currentEvent][1] % 4;
									if ((cursorSprite == 36) && (cursorFrame == 27))
										cursorFrame = 29;
								}
								cursorTimer = 0;
								targetUnit = -3;
								toastTimer = -1;
								statusTimer = 5000;
							}
							handled = 0;
						}
					} else {
						handled = 0;
					}

					if (handled == 0) {
						Entity.updateEntities();
						self2.updateCamera();
						self2.unitDrawCount = 0;
						// Orden de dibujo por profundidad
						for (int i = 0; i < Entity.entities.length; i++) {
							if ((Entity.entities[i].visible) && (Entity.entities[i].active)) {
								Entity entity = Entity.entities[i];
								if ((self2.unitDrawCount > 0)
										&& (entity.yFixed < unitOrder[self2.unitDrawCount - 1].yFixed)) {
									int k = self2.unitDrawCount - 1;
									while ((k >= 0) && (entity.yFixed < unitOrder[k].yFixed)) {
										Entity entity2 = unitOrder[k];
										unitOrder[k] = entity;
										unitOrder[k + 1] = entity2;
										entity = unitOrder[k];
										k--;
									}
								} else {
									unitOrder[self2.unitDrawCount] = entity;
								}
								self2.unitDrawCount++;
							}
						}
					}

					int limitX = GameUtils.offsetX - hudSheet.partX[3][6][6] - (GameUtils.marginY >> 1) << 10;
					if (isFrameDone(overlayTimer, hudSheet, 3) && (displayX -= elapsedTicks << 9) <= limitX) {
						displayX = limitX;
					}

					hpBarWidth = hpBarMax / Entity.healthTable[0] * Entity.player.health >> 10;
					if (GameUtils.scores[1] == 0) {
						mpBarWidth = 0;
					} else {
						mpBarWidth = mpBarMax * Entity.transformEnergy / 60 >> 10;
					}
					pickupTimer += GameEngine.frameDelta;
					pickupFrame = hudSheet.getFrameIndex(7, pickupTimer);
				}
			} else if (state >= 16 && state <= 22) {
				// VENTANA DE DIÁLOGO
				GameScreen selfA = this;

				stateTimer += elapsedTicks;
				switch (selfA.state) {
					case 17:
						animOffset = dialogHeight * stateTimer / 1000;
						if (stateTimer > 1000) {
							animOffset = dialogHeight;
							selfA.setState(pagePortraits[pageIndex] >= 0 ? 18 : 19);
						}
						break;
					case 18:
					case 20:
						animOffset = portraitOffset * stateTimer / 500;
						if (stateTimer > 500) {
							animOffset = portraitOffset;
							if (selfA.state == 18) {
								selfA.setState(19);
								break;
							}
							if (selfA.state == 20) {
								if (++pageIndex < pageCount) {
									selfA.setMessage(dialogPages[pageIndex]);
									break;
								}
								selfA.setState(21);
							}
						}
						break;
					case 19:
						if ((!GameEngine.isKeyDown(65536)) && (!GameEngine.isKeyDown(32768))) {
							if (GameEngine.isKeyDown(131072)) {
								selfA.setState(21);
								GameEngine.keyState = 0;
								break;
							}

							if (GameEngine.isKeyDown(4096)) {
								GameUtils.scrollDelay = 20;
								break;
							}
							if (GameUtils.scrollDelay == 20) {
								GameUtils.scrollDelay = 60;
							}
							break;
						}

						if (GameUtils.advanceScroll()) {
							selfA.setState(pageCount > 0 ? 20 : 21);
						}
						GameEngine.keyState = 0;
						break;
					case 21:
						animOffset = dialogTop * stateTimer / 1000;
						pageCount = 0;
						if (stateTimer > 1000) {
							animOffset = dialogTop;
							if (selfA.returnState != 0) {
								selfA.setState(306);
								break;
							}
							if (GameUtils.scores[1] >= 13 && Entity.bossEntity == null) {
								instance.setState(400);
								break;
							}
							selfA.setState(0);
						}
						break;

					default:
						break;
				}
			} else if (state >= 32 && state <= 43) {
				GameScreen self = this;

				self.panelVelocity += elapsedTicks;
				if (self.state == 34) {
					if (self.panelY == self.panelTargetY) {
						if (self.state == 34) {
							self.panelY = self.panelMaxHeight;
						}
						GameUtils.setFont(GameUtils.FONT_TINY);
						self.menuY = GameUtils.offsetY - (self.panelY >> 1) + GameEngine.insetTop
								+ GameUtils.lineHeight;

						if (self.state == 34) {
							self.setState(65);
						}
					} else if (self.panelPrevY < self.panelTargetY) {
						self.panelY += self.panelVelocity >> 5;
						if (self.panelY > self.panelTargetY) {
							self.panelY = self.panelTargetY;
						}
					} else if (self.panelPrevY > self.panelTargetY) {
						self.panelY -= self.panelVelocity >> 5;
						if (self.panelY < self.panelTargetY) {
							self.panelY = self.panelTargetY;
						}
					}
				} else if ((self.state == 39) || (self.state == 40) || (self.state == 42)) {
					if (self.panelY == GameEngine.collapsedY) {
						if (self.returnState == 0) {
							self.setState(0);
						} else {
							self.setState(353);
						}
					} else {
						self.panelY -= self.panelVelocity >> 5;
						if (self.panelY < GameEngine.collapsedY) {
							self.panelY = GameEngine.collapsedY;
						}
					}
				}
			} else if (state >= 64 && state <= 72) {
				// Menú de pausa
				GameScreen self = this;

				if (self.state == 70 || self.state == 71) {
					GameUtils.updateInput(GameEngine.frameDelta);
				}

				if (GameEngine.keyState != 0) {
					int nextState = self.state;
					if (GameEngine.isKeyDown(2048)) {
						self.selectedIndex--;
						if (self.selectedIndex < 0) {
							self.selectedIndex = self.itemCount - 1;
						}
					} else if (GameEngine.isKeyDown(4096)) {
						self.selectedIndex++;
						if (self.selectedIndex >= self.itemCount) {
							self.selectedIndex = 0;
						}
					} else if ((GameEngine.isKeyDown(65536)) || (GameEngine.isKeyDown(32768))) {
						switch (self.state) {
							case 65:
								switch (self.selectedIndex) {
									case 0:
										nextState = 39;
										break;
									case 1:
										nextState = 66;
										GameUtils.setFont(GameUtils.FONT_TINY);
										self.panelY = GameUtils.lineHeight + GameEngine.collapsedY;
										GameUtils.setFont(GameUtils.FONT_SMALL);
										self.panelY += (GameUtils.lineHeight << 1) + (GameUtils.lineHeight >> 1);
										break;
									case 2:
										nextState = 67;
										GameUtils.setFont(GameUtils.FONT_TINY);
										self.panelY = GameUtils.lineHeight + GameEngine.collapsedY;
										GameUtils.setFont(GameUtils.FONT_SMALL);
										self.panelY += GameUtils.lineHeight * 5 + (GameUtils.lineHeight >> 1);
										break;
									case 3:
										nextState = 68;
										GameUtils.setFont(GameUtils.FONT_TINY);
										self.panelY = GameUtils.lineHeight + GameEngine.collapsedY;
										GameUtils.setFont(GameUtils.FONT_SMALL);
										self.panelY += (GameUtils.lineHeight << 1) + (GameUtils.lineHeight >> 1);
										break;
									case 4:
										nextState = 69;
										GameUtils.setFont(GameUtils.FONT_TINY);
										self.panelY = GameUtils.lineHeight + GameEngine.collapsedY;
										GameUtils.setFont(GameUtils.FONT_SMALL);
										self.panelY += (GameUtils.lineHeight << 1) + (GameUtils.lineHeight >> 1);
										break;
								}
								break;
							case 66:
								switch (self.selectedIndex) {
									case 0:
										GameUtils.sfxEnabled = !GameUtils.sfxEnabled;
										GameUtils.storeSaveData(true);
										self.itemLabels[0] = GameUtils.sfxEnabled ? 125 : 124;
										if (GameUtils.sfxEnabled) {
											GameUtils.requestSound(stageMusic, true);
										} else {
											GameUtils.stopSound();
										}
										break;
									case 1:
										if (GameUtils.vibrationEnabled) {
											GameUtils.vibrationEnabled = false;
											GameUtils.storeSaveData(true);
											self.itemLabels[1] = 140;
										} else {
											GameUtils.vibrationEnabled = true;
											GameUtils.storeSaveData(true);
											self.itemLabels[1] = 141;
											GameEngine.vibrate(1000);
										}
										break;
								}
								break;
							case 67:
								if (GameUtils.achievements[self.selectedIndex]) {
									switch (self.selectedIndex) {
										case 0:
											if (GameUtils.infiniteEnergy) {
												GameUtils.infiniteEnergy = false;
												self.itemLabels[0] = 13;
											} else {
												GameUtils.infiniteEnergy = true;
												self.itemLabels[0] = 14;
											}
											break;
										case 1:
											Entity.player.health = Entity.healthTable[0];
											break;
										case 2:
											Entity.transformEnergy = 60 << 10;
											break;
										case 3:
											if (GameUtils.debugMode) {
												GameUtils.debugMode = false;
												self.itemLabels[3] = 23;
											} else {
												GameUtils.debugMode = true;
												self.itemLabels[3] = 24;
											}
											break;
										case 4:
											if (self.returnState == 0) {
												self.setState(400);
											} else {
												self.setState(355);
											}
											break updateBlock;
									}
								}
								break;
							case 68:
								GameUtils.redrawText = false;
								switch (self.selectedIndex) {
									case 0:
										GameUtils.pendingText = GameUtils.getString(184);
										GameUtils.animTime = (-self.panelY + (GameUtils.lineHeight << 1)) << 10;
										GameUtils.menuFrame = 3;
										nextState = 70;
										GameUtils.setFont(GameUtils.FONT_TINY);
										self.panelY = GameUtils.lineHeight + GameEngine.collapsedY;
										GameUtils.setFont(GameUtils.FONT_SMALL);
										self.panelY += GameUtils.lineHeight * 5 + (GameUtils.lineHeight >> 1);
										break;
									case 1:
										GameUtils.pendingText = GameUtils.getString(185);
										GameUtils.animTime = (-self.panelY + (GameUtils.lineHeight << 1)) << 10;
										GameUtils.menuFrame = 3;
										nextState = 71;
										GameUtils.setFont(GameUtils.FONT_TINY);
										self.panelY = GameUtils.lineHeight + GameEngine.collapsedY;
										GameUtils.setFont(GameUtils.FONT_SMALL);
										self.panelY += GameUtils.lineHeight * 5 + (GameUtils.lineHeight >> 1);
										break;
								}
								break;
							case 69:
								if (self.selectedIndex == 0) {
									nextState = 65;
									GameUtils.setFont(GameUtils.FONT_TINY);
									self.panelY = GameUtils.lineHeight + GameEngine.collapsedY;
									GameUtils.setFont(GameUtils.FONT_SMALL);
									self.panelY += GameUtils.lineHeight * 5 + (GameUtils.lineHeight >> 1);
								} else if (self.selectedIndex == 1) {
									GameUtils.scores[2] = Entity.lives; // the slot keeps the lives left
									GameUtils.updatePlayer();
									GameEngine.keyState = 0;
									resetGame();
									OmnitrixScreen.awaitingConfirm = false;
								}
								break;
							case 70:
							case 71:
								fastScroll = true;
								break;

						}
					} else if (GameEngine.isKeyDown(131072)) {
						switch (self.state) {
							case 65:
								nextState = 39;
								break;
							case 66:
							case 67:
							case 68:
							case 69:
								nextState = 65;
								GameUtils.setFont(GameUtils.FONT_TINY);
								self.panelY = GameUtils.lineHeight + GameEngine.collapsedY;
								GameUtils.setFont(GameUtils.FONT_SMALL);
								self.panelY += GameUtils.lineHeight * 5 + (GameUtils.lineHeight >> 1);
								break;
							case 70:
							case 71:
								nextState = 68;
								break;
						}
					}
					if (self.state != nextState) {
						self.setState(nextState);
					}

					if (self.state != 70 && self.state != 71) {
						GameEngine.keyState = 0;
					}
					GameUtils.setFont(GameUtils.FONT_TINY);
					self.menuY = GameUtils.offsetY - (self.panelY >> 1) + GameEngine.insetTop
							+ GameUtils.lineHeight;
				}

				if (fastScroll) {
					GameUtils.updateInput(GameEngine.frameDelta);
				}
			} else if (state == 19000) {
				if (GameEngine.isKeyDown(32768) || GameEngine.isKeyDown(65536)) {
					resetGame();
				}
			} else if (state >= 1000 && state <= 2950) {
				GameScreen self = this;

				switch (state) {
					case 1000:
						self.setState(1003);
						System.gc();
						break;
					case 1001:
						for (int i = 0; i < Entity.effects.length; i++) {
							if (Entity.effects[i].sprite == Entity.player.sprite) {
								Entity.effects[i].sprite = null;
								Entity.effects[i].active = false;
							}
						}
						Entity.player.sprite = null;
						unitSheets[0] = null;
						Entity.entities[0].sprite = null;
						System.gc();
						self.setState(1002);
						break;
					case 1002:
						loadHeroSheet();
						if (Entity.mode != 0) {
							self.setState(2950);
						} else {
							self.setState(20003);
						}
						System.gc();
						break;
					case 2950:
						self.setState(0);
						System.gc();
						if (Entity.player.health <= 0) {
							Entity.player.setAction(56);
						}
						System.gc();
						break;
				}
			} else if (state >= 5000 && state <= 18000) {

				GameScreen self = this;
				Entity.player.frameTime += elapsedTicks;
				if (self.state != 15000 && self.state != 16000) {
					if (self.state >= 18000) {
						if (Entity.player.animFrame == '\t') {
							Entity.lives = 3;
							GameUtils.scores[4] = 0;
							GameUtils.score = 0;
							self.setState(256);
							unloadStage();
						} else {
							self.state = 19000;
						}
					}
				} else {
					if (GameEngine.isKeyPressed(2048) || GameEngine.isKeyPressed(4096)) {
						if (self.state == 16000) {
							self.state = 15000;
						} else {
							self.state = 16000;
						}
					}

					if (GameEngine.isKeyPressed(32768)) {
						Entity.player.setAnimation(self.state == 15000 ? 9 : 7);
						self.state = 17000;
					}

				}
			} else if (state >= 256 && state <= lastState) {
				// Carga del escenario por pasos
				int stageCap;

				GameScreen self = this;

				stageCap = (GameUtils.scores[1] <= 13 ? GameUtils.scores[1] : 13);

				if (self.state == 256) {
					loadStep = 0;
					loadStepCount = lastState - 256;
					for (int i = 0; i < resourceNames.length; i++) {
						resourceNames[i] = null;
					}
					resourceCount = 0;
				} else if (self.state == 257) {
					eventCount = 0;
					GameUtils.clearArray(eventScripts);
					eventScripts = null;

					if (waveUnits != null) {
						GameUtils.clearArray(waveUnits);
					} else {
						waveUnits = new Entity[6];
					}
					waveRank = 0;
					eventIndex = -1;
				} else if (self.state == 258) {
					Entity.loadBehaviors();

					self.loadMap(stageCap);
					scrollMin = 0;
					scrollMax = mapPixelWidth;
				} else if (self.state == 259) {
					Entity.resetPlayer();
				} else if (self.state == 260) {
					groundSheet = null;
					addResource("GND" + (worldIndex / 2 + 1), worldIndex & 1);

					if (hudSheet == null) {
						addResource("GUI0", 0);
					}

					if (effectSheet == null) {
						addResource("ESFX", 0);
					}
					if (faceSheet == null) {
						addResource("FACE", 0);
					}
					for (int i = 0; i < Entity.entities.length; i++) {
						byte unitType;
						if ((unitType = Entity.entities[i].type) != 33) {
							if ((unitType >= 18 && unitType <= 22) || unitType == 17 || unitType == 34) {
								addResource("TRAP", 0);
							} else {
								if (unitSheets[unitType] == null) {
									addResource(spriteNames[unitType], self.spritePalettes[unitType]);
									if (spriteNames[unitType] == "GHST") {
										addResource("GHST", 1);
									}
								}
								if (unitType > 0 && ((unitType & 3) == 0 || unitType == 16)) {
									unitType = Entity.spawnTypeFor(unitType);
									addResource(spriteNames[unitType], self.spritePalettes[unitType]);
								}
							}
						}
					}
					loadResources();
				} else if (self.state == 261) {
					if (hudSheet == null) {
						hudSheet = loadSheet("GUI0", 0);
					}

					mpBarMax = (hpBarMax = hudSheet.regionWidth[4] - hudSheet.regionWidth[5] + 1 << 10)
							- (hpBarMax << 3) / 23 >> 10;
				} else if (self.state == 262 && groundSheet == null) {
					groundSheet = loadSheet("GND" + (worldIndex / 2 + 1), worldIndex & 1);
				} else if (self.state != 263) {
					if (self.state == 264) {
						if (logoImages == null && GameUtils.scores[3] > 0) {
							logoImages = new Image[3];
						}
						for (int i = 0; i < GameUtils.scores[3]; i++) {
							if (logoImages[i] == null) {
								logoImages[i] = GameUtils.loadImage("LOG" + i, 0);
							}
						}
					} else if (self.state == 265) {
						if (faceSheet == null) {
							faceSheet = loadSheet("FACE", 0);
						}
					} else if (self.state == 266) {
						if (effectSheet == null) {
							effectSheet = loadSheet("ESFX", 0);
						}

						for (int i = 0; i < 32; i++) {
							GameUtils.releaseParticle(i);
						}

					} else if (self.state >= 267 && self.state < 267 + spriteNames.length) {
						int i;
						if ((i = self.state - 267) != 33 && i != 34 && unitSheets[i] == null) {
							unitSheets[i] = loadSheet(spriteNames[i], self.spritePalettes[i]);
							if (spriteNames[i] == "GHST") {
								unitSheets[19] = loadSheet("GHST", 1);
							}
						}
					} else if (self.state == loadEndState) {
						if (stageCap != 4 && stageCap != 5 && stageCap != 6) {
							particleX = null;
						} else {
							initParticles();
						}

						for (int i = Entity.entities.length; --i >= 0;) {
							if (Entity.entities[i].type == 33) {
								Entity.entities[i].sprite = hudSheet;
								continue;
							}
							Entity.entities[i].sprite = unitSheets[(((Entity.entities[i].type >= 18)
									&& (Entity.entities[i].type <= 22)) || (Entity.entities[i].type == 34))
											? 18
											: Entity.entities[i].type];
							Entity.entities[i].computeWidth();
						}
						GameUtils.setFont(GameUtils.FONT_TINY);
						GameUtils.setFont(GameUtils.FONT_SMALL);
					} else if (self.state == lastState) {
						initUnitArray();
						clearLoadedResources();
						if (stageCap == 0 && GameUtils.playerName == null) {
							GameUtils.updatePlayer();
						}
						self.setState(0);
						break updateBlock;
					}
				}
				self.state++;
				loadStep++;
			} else if (state == 400) {
				unloadStage();
				if (GameUtils.playerState != 0 && (GameUtils.scores[1] == 3 || GameUtils.scores[1] == 6
						|| GameUtils.scores[1] == 10 || GameUtils.scores[1] == 13)) {
					resetGame();
				} else {
					if (GameUtils.scores[1] + 1 == 14) {
						GameUtils.gameCompleted = true;
					}
					if (subEvents == null) {
						advanceStage();
					} else {
						setState(subEvents[subEventIndex] < 10 ? 300 : 350);
					}
					GameUtils.clearArray(eventScripts);
					eventScripts = null;
				}
			} else if (state >= 350 && state <= 356) {
				// Minijuego
				GameScreen self = this;
				if (state == 350) {
					self.needsRedraw = true;
					loadStep = 0;
					loadStepCount = 8;
					stageName = GameUtils.getString(98);
					self.setState(351);
				} else if (self.state == 351) {
					if (loadStep == 0) {
						miniMapSheet = new OmnitrixDial("MINI");
					} else if (loadStep == 1) {
						minigameSheets = new OmnitrixDial[3];
					} else if (loadStep >= 2 && loadStep <= 4) {
						minigameSheets[loadStep - 2] = new OmnitrixDial("MRN" + (subEvents[subEventIndex] % 10),
								loadStep - 2);
					} else if (loadStep != 5 && loadStep != 6) {
						if (loadStep == 7) {
							resetMinigame();
						} else if (loadStep == 8) {
							self.setState(353);
						}
					}
					loadStep++;
				} else if (self.state == 353) {
					if (GameEngine.isKeyPressed(131072)) {
						inputTick = 0;
						self.setState(34);
					}
					if (roundTimer <= 0) {
						roundTimer = 0;
						if (countdown <= 0) {
							self.setState(354);
						} else {
							countdown -= elapsedTicks;
						}

						minigameTick += GameUtils.areaHeight == 320 ? elapsedTicks
								: GameUtils.areaHeight > 160 ? ((elapsedTicks >> 3) * 7) : ((elapsedTicks >> 2) * 3);
						minigameResult = minigameSheets[minigameRound].getFrameIndex(minigameRound, minigameTick);
						if (minigameTick > 400 && GameEngine.isKeyPressed(32768)) {
							if (minigameResult == 0) {
								minigameResult = 0;
								minigameTick = 0;
								minigameRound++;
							} else {
								roundTimer = 2000;
							}
						}
					} else {
						roundTimer -= elapsedTicks;
					}
					if (minigameRound == 3) {
						minigameTick = 0;
						self.setState(355);
					}
				} else if (self.state == 354) {
					if (GameEngine.isKeyPressed(32768)) {
						resetMinigame();
						self.setState(353);
					}
				} else if (self.state == 355) {
					minigameTick += elapsedTicks;
					if (GameEngine.isKeyPressed(32768)) {
						if (GameUtils.scores[3] < 3) {
							GameUtils.scores[3]++;
						}

						self.setState(356);
					}
				} else if (self.state == 356) {
					miniMapSheet = null;
					GameUtils.clearArray(minigameSheets);
					minigameSheets = null;
					System.gc();
					self.advanceStage();
				}
			} else if (state >= 300 && state <= 306) {
				GameScreen self = this;
				if (state == 300) {
					self.needsRedraw = true;
					stageName = null;
					loadStep = 0;
					loadStepCount = 5;
					self.setState(301);
				} else if (self.state == 301) {
					if (loadingImage == null && loadStep == 0) {
						loadingImage = GameUtils.loadImage(subEvents[subEventIndex] == 0 ? "BRI0"
								: subEvents[subEventIndex] == 4 ? "BRI2" : "BRI1", 0);
					} else if (faceSheet == null && loadStep == 1) {
						faceSheet = new OmnitrixDial("FACE");
					} else if (self.blankImage == null && loadStep == 2) {
						self.createBlankImage();
					} else if (darkOverlay == null && loadStep == 3) {
						createOverlayImage();
						self.loadStartTime = System.currentTimeMillis();
					} else if (loadStep == 4) {
						self.setState(305);
					}
					loadStep++;
				} else if (self.state >= 306) {
					loadingImage = null;

					if (subEvents[subEventIndex] != 4) {
						self.setState(400);
					} else {
						GameUtils.scores[1]++;
						GameUtils.scores[4] = GameUtils.score;
						GameUtils.updatePlayer();
						resetGame();
					}

					if (++subEventIndex >= subEvents.length) {
						subEvents = null;
					}
				}
			} else if (state == 73) {
				GameScreen self = this;
				if (GameEngine.isKeyDown(131072)) {
					OmnitrixScreen.lastMatch = -1;
					self.setState(0);
				}
			} else if (state == 74 && GameEngine.isKeyDown(131072)) {
				if (GameUtils.scores[1] == 13) {
					instance.setState(0);
					instance.setMessage(GameUtils.getString(182));
				} else {
					instance.setState(400);
				}
			}
		}
		if (GameEngine.releaseFlag) {
			GameEngine.releaseFlag = false;
			GameEngine.onKeyRelease(GameEngine.releaseCode);
			GameEngine.releaseCode = 0;
		}

	}

	private static void resetMinigame() {
		countdown = 8000;
		minigameResult = 0;
		minigameTick = 0;
		minigameRound = 0;
		roundTimer = 0;
	}

	private void drawMinigame() {
		int unitSize;
		int[] ringSizes;
		int unitSizeY;

		Graphics graphics = GameEngine.graphics;
		GameUtils.fillScreen(0x2D2D2D);
		graphics.setClip(0, 0, GameUtils.areaWidth, GameUtils.areaHeight);

		unitSize = 19 * GameUtils.areaWidth / 240;
		unitSizeY = 19 * GameUtils.areaHeight / 320;

		int ringRadius = 102 * GameUtils.areaWidth / 240;

		drawButton(graphics, GameUtils.offsetX, GameUtils.offsetY - ringRadius, minigameResult == 0);
		drawButton(graphics, GameUtils.offsetX + ringRadius, GameUtils.offsetY, minigameResult == 1);
		drawButton(graphics, GameUtils.offsetX, GameUtils.offsetY + ringRadius, minigameResult == 2);
		drawButton(graphics, GameUtils.offsetX - ringRadius, GameUtils.offsetY, minigameResult == 3);
		int flashing = ((roundTimer & 511) > 255 ? 1 : 0);
		graphics.setColor(flashing != 0 ? 0xDB8F2A : 0x8FDB2A);
		graphics.fillArc(GameUtils.offsetX - unitSize, (GameUtils.areaHeight - unitSizeY), unitSize << 1,
				unitSizeY << 1, 0, 360);
		graphics.setColor(flashing != 0 ? 0xFFE5C3 : 0xE5FFC3);
		graphics.fillArc(GameUtils.offsetX - (unitSize >> 1), ((GameUtils.areaHeight - unitSizeY) + (unitSizeY >> 2)),
				unitSize, unitSizeY >> 1, 0, 360);
		miniMapSheet.paintAnimation(graphics, GameUtils.offsetX, GameUtils.offsetY, 0, 0);

		miniMapSheet.paintFrame(graphics, GameUtils.areaWidth, 0, 11);
		miniMapSheet.paintFrame(graphics, GameUtils.areaWidth, 0, 7);
		miniMapSheet.paintFrame(graphics, GameUtils.areaWidth, GameUtils.areaHeight, 12);
		miniMapSheet.paintFrame(graphics, GameUtils.areaWidth, GameUtils.areaHeight, 8);
		miniMapSheet.paintFrame(graphics, 0, GameUtils.areaHeight, 13);
		miniMapSheet.paintFrame(graphics, 0, GameUtils.areaHeight, 9);
		miniMapSheet.paintFrame(graphics, 0, 0, 14);
		miniMapSheet.paintFrame(graphics, 0, 0, 10);

		OmnitrixDial ringSprite = null;
		ringSizes = new int[] { 73 * GameUtils.areaWidth / 240, 49 * GameUtils.areaWidth / 240,
				25 * GameUtils.areaWidth / 240 };

		GameUtils.resetClip();
		for (int i = 0; i < 3; i++) {
			GameUtils.resetClip();
			graphics.setColor(0);
			graphics.fillArc(GameUtils.offsetX - ringSizes[i] - 5, GameUtils.offsetY - ringSizes[i] - 5,
					(ringSizes[i] << 1) + 10 - 1, (ringSizes[i] << 1) + 10 - 1, 0, 360);
			if (minigameRound == i) {
				ringSprite = flashing != 0 ? minigameSheets[2] : minigameSheets[1];
				graphics.setColor(flashing != 0 ? 0xE80D0D : 0xE8DD0D);
			} else {
				ringSprite = minigameSheets[0];
				graphics.setColor(0x86DD03);
			}
			graphics.fillArc(GameUtils.offsetX - ringSizes[i] - 1, GameUtils.offsetY - ringSizes[i] - 1,
					(ringSizes[i] << 1) + 1, (ringSizes[i] << 1) + 1, 0, 360);

			ringSprite.paintAnimation(graphics, GameUtils.offsetX, GameUtils.offsetY, i,
					minigameRound == i ? minigameResult : 0);
		}
		GameUtils.setFont(GameUtils.FONT_TINY);
		GameUtils.drawString(GameUtils.getString(99) + String.valueOf(countdown / 1000),
				GameUtils.offsetX, GameUtils.lineHeight >> 2, 1);
	}

	private static void drawButton(Graphics graphics, int x, int y, boolean selected) {
		graphics.setColor(selected ? 0x8FDB2A : 0xDF0606);
		graphics.fillRect(x - (19 * GameUtils.areaWidth / 240), y - (19 * GameUtils.areaHeight / 320),
				(19 * GameUtils.areaWidth / 240) << 1, (19 * GameUtils.areaHeight / 320) << 1);
	}

	private final void drawLoading() {
		if (this.state >= 300 && this.state < 305) {
			loadStartTime = 0;
			drawLoadScreen();
			return;
		}

		if (loadStartTime == 0) {
			loadStartTime = System.currentTimeMillis();
		} else if ((loadStartTime > 0) && (System.currentTimeMillis() > loadStartTime + 1000)) {
			this.setMessage(GameUtils.getString(153 + subEvents[subEventIndex]));
			loadStartTime = -1;
		}

		GameUtils.fillScreen(0);
		GameEngine.graphics.drawImage(loadingImage, GameUtils.offsetX - (loadingImage.getWidth() >> 1),
				GameUtils.offsetY - (loadingImage.getHeight() >> 1), 0);
	}

	public static final boolean addUnit(Entity unit) {
		if (waveRank < unit.route[1]) {
			waveRank = unit.route[1];
		}

		for (int i = 0; i < waveUnits.length; i++) {
			if (waveUnits[i] == null) {
				waveUnits[i] = unit;
				return true;
			} else if (waveUnits[i].route[1] <= unit.route[1]) {
				Entity displaced = waveUnits[i];
				waveUnits[i] = unit;
				for (int j = waveUnits.length - 1; j > (i + 1); --j) {
					if (waveUnits[j - 1] != null) {
						waveUnits[j] = waveUnits[j - 1];
					}
				}
				if (i + 1 < waveUnits.length) {
					waveUnits[i + 1] = displaced;
				}
				return true;
			}
		}

		return false;
	}

	private static final void clearUnits() {
		GameUtils.clearArray(waveUnits);
		waveRank = 0;
		reservesReleased = false;
	}

	public static final boolean allUnitsDone() {
		for (int i = 0; i < waveUnits.length; i++) {
			if (waveUnits[i] == null || !waveUnits[i].active) {
				waveUnits[i] = null;
				continue;
			}

			if (waveUnits[i].route[1] <= waveRank) {
				waveRank = waveUnits[i].route[1];
				return false;
			}
		}

		return true;
	}

	public static final void releaseWaitingUnits() {
		if (reservesReleased) {
			return;
		}

		int noneLeft = 1;
		for (int i = 0; i < waveUnits.length; i++) {
			if (waveUnits[i] != null && waveUnits[i].active && waveUnits[i].route[1] >= 0) {
				noneLeft = 0;
			}
		}

		if (noneLeft != 0) {
			for (int i = 0; i < waveUnits.length; i++) {
				if (waveUnits[i] != null && waveUnits[i].route[1] < 0) {
					waveUnits[i].activate();
				}
			}
			reservesReleased = true;
		}
	}

	public static final void startEvent() {
		scrollMax = mapPixelWidth;
		clearUnits();
		int eventType;
		if ((eventType = eventScripts[eventIndex][0]) != 2 && GameUtils.scores[1] != 13) {
			startOverlay(16);
		}

		if (eventIndex == eventCount - 1 && GameUtils.scores[1] == 2) {
			for (int i = 0; i < Entity.blockers.length; i++) {
				if (Entity.blockers[i].type == 34) {
					Entity.blockers[i].nextAction();
				}
			}
		}
	}

	private void advanceStage() {
		GameUtils.scores[1]++;
		if (Entity.player != null) {
			Entity.player.facing = '\0';
		}

		setState(256);
		GameUtils.scores[4] = GameUtils.score;
		GameUtils.updatePlayer();
	}

	public static void updateHudPositions() {
		barWidth = hudSheet.regionWidth[37] + unitSheets[18].regionWidth[31];
		barHeight = hudSheet.regionHeight[37] + (unitSheets[18].regionWidth[31] << 1);
	}

	private static void createOverlayImage() {
		int[] pixels = new int[GameUtils.areaWidth * 68];
		for (int y = 0; y < 68; y++) {
			for (int x = 0; x < GameUtils.areaWidth; x++) {
				int color;
				if (x > 0 && x < GameUtils.areaWidth - 1 && (y == 1 || y == 66)) {
					color = 0x1F87C240;
				} else if (x != 0 && x != GameUtils.areaWidth - 1 && y != 0 && y != 67 && x != 2
						&& x != GameUtils.areaWidth - 3 && y != 2 && y != 65) {
					color = 0x1F000000;
				} else {
					color = 0x1F000000;
				}
				pixels[x + y * GameUtils.areaWidth] = color;
			}
		}

		darkOverlay = Image.createRGBImage(pixels, GameUtils.areaWidth, 68, false);
	}

	private void createBlankImage() {
		int[] pixels = new int[bufferSize];
		for (int i = 0; i < bufferSize; i++) {
			pixels[i] = 0x3F000000;
		}

		blankImage = Image.createRGBImage(pixels, bufferWidth, bufferHeight, true);
	}

	public static void loadHeroSheet() {
		String heroName = null;
		switch (Entity.mode) {
			case 0:
				heroName = "HERO";
				break;
			case 1:
				heroName = "FOUR";
				break;
			case 2:
				heroName = "HEAT";
				break;
			case 3:
				heroName = "CANN";
				break;
		}

		unitSheets[0] = new OmnitrixDial(heroName);
		Entity.player.sprite = unitSheets[0];
	}

	public final void render(Graphics graphics) {
		if (state == 0) {
			drawGame();
			GameUtils.drawParticles(cameraX, 0);

			GameEngine.drawButtons(GameEngine.graphics, 6, 7);
		} else if (state >= 32 && state <= 43) {
			renderCurrent();
			if (state == 34) {
				clearScreen();
			}
			drawPanel();
		} else if (state >= 64 && state <= 72) {
			if (needsRedraw) {
				renderCurrent();
				clearScreen();
				if (state < 64 || state > 72)
					drawPanel();
				needsRedraw = false;
			}
			if (state < 64 || state > 72) {
				return;
			}
			drawPanel();

			if (state == 70 || state == 71) {
				if (GameUtils.redrawText) {
					renderCurrent();
					clearScreen();
					drawPanel();
				}
				int panelHeight = panelY - (2 * GameUtils.lineHeight);

				GameUtils.setFont(GameUtils.FONT_TINY);
				graphics.setClip(panelX + GameEngine.insetLeft, menuY, panelWidth - GameEngine.insetRight,
						panelHeight);

				GameUtils.setFont(GameUtils.FONT_SMALL);

				if (GameUtils.wrapAndDrawText(GameUtils.pendingText, panelX + GameEngine.insetLeft, menuY,
						panelWidth - GameEngine.insetRight, panelHeight, GameUtils.animTime >> 10, 5)) {
					setState(68);
				}
				GameEngine.drawButtons(GameEngine.graphics, GameUtils.menuFrame, 4);
				return;
			} else {
				GameScreen self = this;
				GameUtils.setFont(GameUtils.FONT_SMALL);

				int rowBaseY = self.menuY + (GameUtils.lineHeight >> 2);
				int rowIndex = self.itemCount;

				while (--rowIndex >= 0) {
					GameUtils.setImageIndex(self.selectedIndex == rowIndex ? 0 : 1);
					GameUtils.drawTextByCode(self.itemLabels[rowIndex], GameUtils.offsetX,
							rowBaseY + rowIndex * GameUtils.lineHeight, 1);
					if (self.state == 67 && !GameUtils.achievements[rowIndex]) {
						int labelWidth = GameUtils.measureText(GameUtils.getString(self.itemLabels[rowIndex]));
						GameUtils.resetClip();
						GameUtils.drawSlantedClip(GameUtils.offsetX - (labelWidth >> 1),
								rowBaseY + rowIndex * GameUtils.lineHeight, labelWidth, GameUtils.lineHeight);
					}
				}

				int cursorWidth = (GameUtils.measureText(GameUtils.getString(self.itemLabels[self.selectedIndex]))
						>> 1) + GameUtils.marginY << 1;

				GameUtils.resetClip();
				GameEngine.graphics.setColor(OmnitrixScreen.fadeColor(elapsedTicks));
				GameEngine.graphics.drawRect(GameUtils.offsetX - (cursorWidth >> 1),
						rowBaseY + self.selectedIndex * GameUtils.lineHeight, cursorWidth, GameUtils.lineHeight);

				if (GameUtils.imageIndex != 0) {
					GameUtils.setImageIndex(0);
				}
				GameEngine.drawButtons(GameEngine.graphics, 5, 4);
			}
		} else if (state >= 17 && state <= 21) {
			// VENTANA DE DIÁLOGO
			renderCurrent();
			GameUtils.resetClip();
			GameScreen self = this;
			switch (self.state) {
				case 17:
				case 21:
					int y1;
					if (self.state == 21) {
						y1 = dialogTop + animOffset;
					} else {
						y1 = GameUtils.areaHeight - animOffset;
					}
					GameUtils.resetClip();
					GameEngine.graphics.setColor(0x000000);
					GameEngine.graphics.fillRect(0, y1, GameUtils.areaWidth, dialogHeight);
					GameEngine.graphics.setColor(0x87C240);
					GameEngine.graphics.drawLine(0, y1 + 1, GameUtils.areaWidth, y1 + 1);
					GameEngine.graphics.drawLine(0, y1 > 2 ? GameUtils.areaHeight - 2 : GameUtils.areaHeight,
							GameUtils.areaWidth, y1 > 2 ? GameUtils.areaHeight - 2 : GameUtils.areaHeight);

					break;
				case 18:
				case 19:
				case 20:
					GameEngine.graphics.setColor(0x000000);
					GameEngine.graphics.fillRect(0, dialogTop, GameUtils.areaWidth, dialogHeight);

					if (self.state == 19) {
						GameEngine.drawButtons(GameEngine.graphics, 1, 2);
					}
					GameUtils.resetClip();
					GameEngine.graphics.setColor(0x87C240);
					GameEngine.graphics.drawLine(0, dialogTop + 1, GameUtils.areaWidth, dialogTop + 1);
					GameEngine.graphics.drawLine(0, GameUtils.areaHeight - 2, GameUtils.areaWidth,
							GameUtils.areaHeight - 2);

					int portraitX = self.state == 20 ? -animOffset : animOffset - portraitOffset;
					if (self.rightAligned) {
						portraitX = GameUtils.areaWidth - portraitX;
					}
					if (pagePortraits[pageIndex] >= 0) {
						int portraitFrame = pagePortraits[pageIndex] + (GameUtils.isScrollDone() ? 1 : 0);
						faceSheet.paintAnimation(GameEngine.graphics, portraitX, GameUtils.areaHeight - 13, portraitFrame,
								faceSheet.getFrameIndex(portraitFrame, totalTicks));
					}
					if (self.state == 19) {
						GameUtils.resetClip();
						GameUtils.setFont(GameUtils.FONT_SMALL);
						GameUtils.drawScrollingText(GameUtils.pendingText,
								4 + (!self.rightAligned && pagePortraits[pageIndex] >= 0 ? portraitOffset : 0),
								dialogTop + 4,
								dialogTextWidth - (pagePortraits[pageIndex] >= 0 ? portraitOffset : 0),
								47, 0, 0);
					}

					break;
			}
		} else if (state >= 1003 && state < 2950) {
			// Transformación
			GameScreen self = this;

			self.state += (elapsedTicks < 33 ? elapsedTicks : 30);

			int fadeColor = 0;
			if (Entity.mode != 0) {
				if (Entity.selectedAlien == 0) {
					fadeColor = 0xF61118;
				} else if (Entity.selectedAlien == 1) {
					fadeColor = 0xFB8910;
				} else if (Entity.selectedAlien == 2) {
					fadeColor = 0xFEC70A;
				}
			} else {
				fadeColor = 0x8FDA2A;
			}

			self.drawTransition(2950, 1300, 2000, 1003, 1700, fadeColor);

			if (self.state > 1700) {
				GameUtils.fillScreen(fadeColor);

				GameUtils.setFont(GameUtils.FONT_TINY);
				GameUtils.setImageIndex(0);
				GameUtils.drawString(GameUtils.getString(131 + Entity.mode), GameUtils.offsetX,
						GameUtils.insetY + logoImages[Entity.selectedAlien].getHeight() + GameUtils.lineHeight - 5, 1);
			}

			if (self.state > 1100) {
				GameUtils.resetClip();
				if ((Entity.mode == 0 || self.state < 2950) && (Entity.mode != 0 || self.state < 1500)) {
					int pulse = (self.state - 1100);
					if (pulse == 0)
						pulse = 1;
					if (Entity.mode != 0) {
						GameEngine.graphics.drawImage(logoImages[Entity.selectedAlien],
								GameUtils.offsetX - (logoImages[Entity.selectedAlien].getWidth() >> 1),
								GameUtils.offsetY - GameUtils.insetY - 5900 / pulse, 0);
					}
				} else {
					if (Entity.mode != 0) {
						GameEngine.graphics.drawImage(logoImages[Entity.selectedAlien],
								GameUtils.offsetX - (logoImages[Entity.selectedAlien].getWidth() >> 1),
								GameUtils.offsetY - GameUtils.insetY - 2, 0);
					}
					self.setState(1001);
				}
			}
		} else if ((state >= 5000) && state <= 18000) {
			GameScreen self = this;

			if (self.state >= 5800 && self.state < 17000) {
				if (self.state >= 5800 && self.state < 15000) {
					self.state = 15000;
				}
			} else {
				self.state += elapsedTicks;
			}

			self.drawTransition(18000, 5200, 5900, 5000, 5800, 0x000000);

			if (self.state > 5800) {
				GameUtils.fillScreen(0x000000);

				GameUtils.setFont(GameUtils.FONT_TINY);
				GameUtils.setImageIndex(0);
				int titleY = GameUtils.marginY + GameUtils.lineHeight;
				GameUtils.drawString(GameUtils.getString(33) + "?", GameUtils.offsetX, titleY, 1);

				if (self.state < 17000) {
					int optionOneY = titleY + (GameUtils.lineHeight + (GameUtils.lineHeight << 1));

					String optionText;
					if (self.state == 15000) {
						optionText = "- " + GameUtils.getString(149) + " -";
					} else {
						optionText = GameUtils.getString(149);
					}

					GameUtils.drawString(optionText, GameUtils.offsetX, optionOneY, 1);

					int optionTwoY = optionOneY + GameUtils.lineHeight;
					if (self.state == 16000) {
						optionText = "- " + GameUtils.getString(102) + " -";
					} else {
						optionText = GameUtils.getString(102);
					}

					GameUtils.drawString(optionText, GameUtils.offsetX, optionTwoY, 1);

					Entity.player.setAction(47);
				}
				Entity.player.paint(GameEngine.graphics, cameraX, -hudOffsetY);
			}
		} else if ((state >= 20003) && state < 20500) {
			Entity.player.setAction(1);
			drawGame();
			GameUtils.drawParticles(cameraX, 0);

			GameScreen self = this;

			self.state += (elapsedTicks < 33 ? elapsedTicks : 30);

			if (self.state >= 20500) {
				self.setState(2950);
				return;
			}

			self.drawTransition(20500, 20300, 20500, 20003, 20500, 0x8FDA2A);
		} else if ((state >= 256) && state <= lastState) {
			drawLoadScreen();
		} else if ((state >= 350 && state <= 356)) {
			GameScreen self = this;

			if (state == 351) {
				self.drawLoadScreen();
			}

			if (self.state == 353 || self.state == 354 || self.state == 355) {
				self.drawMinigame();
				if (self.state == 355) {
					GameUtils.drawFramedBox(GameUtils.marginX, GameUtils.offsetY - (GameUtils.lineHeight << 1),
							GameUtils.offsetX + GameUtils.insetX, GameUtils.lineHeight << 2, 0,
							GameEngine.gameFrame, 0, 0, -1);
					GameUtils.drawString(GameUtils.getString(32),
							GameUtils.offsetX, GameUtils.offsetY - (GameUtils.lineHeight >> 1), 9);

					if ((minigameTick & 1023) > 512) {
						GameUtils.drawText(GameUtils.getString(136), 0,
								GameUtils.offsetY - (GameUtils.lineHeight >> 1), GameUtils.areaWidth,
								GameUtils.lineHeight << 1, 1);
					}

					GameUtils.setFont(GameUtils.FONT_SMALL);
					GameUtils.drawString(GameUtils.getString(116), GameUtils.offsetX,
							GameUtils.areaHeight - (GameUtils.lineHeight << 1), 9);
				}

				if (self.state == 354) {
					GameUtils.drawFramedBox(GameUtils.marginX, GameUtils.offsetY - (GameUtils.lineHeight << 1),
							GameUtils.offsetX + GameUtils.insetX, GameUtils.lineHeight << 2, 0,
							GameEngine.gameFrame, 0, 0, -1);
					GameUtils.drawText(GameUtils.getString(152), 0, GameUtils.offsetY - GameUtils.lineHeight,
							GameUtils.areaWidth, GameUtils.lineHeight << 1, 17);

					GameUtils.setFont(GameUtils.FONT_SMALL);
					GameUtils.drawString(GameUtils.getString(116), GameUtils.offsetX,
							GameUtils.areaHeight - (GameUtils.lineHeight << 1), 9);
				}
				if (self.state == 353) {
					GameEngine.drawButtons(GameEngine.graphics, -1, 7);
				}
			}
		} else if ((state >= 300 && state <= 306)) {
			drawLoading();
		} else if (state == 73 || state == 74) {
			GameScreen self = this;
			drawGame();

			int panelAnchor = GameUtils.offsetY - (self.panelMaxHeight >> 1);
			GameUtils.drawFramedBox(panelX, panelAnchor, panelWidth, self.panelMaxHeight, elapsedTicks,
					GameEngine.gameFrame, 0, 0, -1);

			GameUtils.setFont(GameUtils.FONT_TINY);
			int textY = panelAnchor + GameUtils.lineHeight / 2;
			GameUtils.drawString(GameUtils.getString(OmnitrixScreen.pendingTitleId), GameUtils.offsetX, textY, 1);

			int textY2 = textY + (GameUtils.lineHeight + 10 * GameUtils.areaHeight / 320);
			GameUtils.setFont(GameUtils.FONT_SMALL);
			GameUtils.setImageIndex(1);
			GameUtils.drawText(OmnitrixScreen.pendingText, 3, textY2,
					GameUtils.areaWidth - (GameUtils.marginX >> 1), GameUtils.offsetY, 1);

			GameEngine.drawButtons(GameEngine.graphics, -1, 4);
		} else if (state == 19000) {
			GameEngine.graphics.setColor(0);
			GameEngine.graphics.fillRect(0, 0, GameUtils.areaWidth, GameUtils.areaHeight);

			GameUtils.setFont(GameUtils.FONT_TINY);
			GameUtils.setImageIndex(0);
			GameUtils.drawTextByCode(75, GameUtils.offsetX, GameUtils.offsetY - (GameUtils.lineHeight >> 1), 1);
		} else if (state == 400) {
			GameUtils.drawTextByCode(114, GameUtils.offsetX, GameUtils.offsetY, 9);
		}
	}

	private void renderCurrent() {
		if (returnState == 0) {
			drawGame();
		} else if (returnState >= 350 && returnState <= 356) {
			drawMinigame();
		} else {
			drawLoading();
		}
	}

	private final void drawTransition(int limit, int from, int to, int start, int max, int color) {
		if (this.state > limit) {
			this.state = limit;
		}

		GameUtils.resetClip();
		GameEngine.graphics.setColor(color);
		if ((this.state > from) && (this.state < to) && ((this.state & 256) < 128)) {
			GameEngine.graphics.setColor(color);
			GameEngine.pulse(50);
		}
		if (this.state <= max) {
			if ((this.state < 20003) || (this.state > 20500)) {
				drawBubbles(this.state - start, max - start);
				return;
			}
			drawBubbles(max - this.state, max - start);
		}
	}

	private static void drawBubbles(int frame, int total) {
		for (int i = 0; i < bubbleLayout.length; i++) {
			int radiusX = bubbleLayout[i][2] * frame * bubbleLayout[i][3] / total;
			int radiusY = bubbleLayout[i][2] * frame * bubbleLayout[i][3] / total;
			GameEngine.graphics.fillArc(
					bubbleLayout[i][0] - radiusX,
					bubbleLayout[i][1] - radiusY,
					radiusX << 1,
					radiusY << 1,
					0, 360);
		}
	}

	private static final void initParticles() {
		flashTimer = 0;
		int totalParticles = 50;
		particleX = new int[totalParticles];
		particleY = new int[totalParticles];
		particleLength = new int[totalParticles];
		particleSpeed = new int[totalParticles];
		particleLife = new int[totalParticles];
		particleSplashTime = new int[totalParticles];
		for (int i = 0; i < totalParticles; i++) {
			resetParticle(i);
		}

		nextFlashTime = 5000 + GameUtils.randomRange(0, 5000);
	}

	private static final void resetParticle(int index) {
		particleX[index] = cameraX + GameUtils.randomRange(-GameUtils.areaWidth, GameUtils.areaWidth) + 46;
		particleY[index] = -GameUtils.randomRange(0, 92);
		particleLength[index] = (3 + GameUtils.randomRange(0, 3)) * 46 / 64;
		particleSpeed[index] = (6 + GameUtils.randomRange(0, 10)) * 46 / 64;
		particleLife[index] = GameUtils.areaHeight;
		particleSplashTime[index] = -1;
	}

	private void drawGame() {
		for (int x = -(cameraX >> 1) % 46; x < GameUtils.areaWidth; x += 46) {
			groundSheet.paintFrame(GameEngine.graphics, x, hudOffsetY, 2);
		}

		if (worldIndex <= 1) {
			GameEngine.graphics.setColor((worldIndex & 1) == 0 ? 0x583633 : 0x343D5F);
			GameEngine.graphics.setClip(0, hudOffsetY - 10, GameUtils.areaWidth, 10);
			GameEngine.graphics.fillRect(0, hudOffsetY - 10, GameUtils.areaWidth, 10);
		}

		int tileIdx = this.tileIndex;
		for (int x = -tileOffsetX; x < GameUtils.areaWidth + 46
				&& tileIdx != mapTiles.length; x += 46, tileIdx++) {
			groundSheet.paintFrame(GameEngine.graphics, x, hudOffsetY, mapTiles[tileIdx][1]);
			groundSheet.paintFrame(GameEngine.graphics, x, 0, 3);
			groundSheet.paintFrame(GameEngine.graphics, x, hudOffsetY, mapTiles[tileIdx][0]);
		}
		// Lluvia
		if (particleX != null) {
			GameEngine.graphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
			GameEngine.graphics.setColor(0x85D1ED);
			for (int i = 0; i < 50; i++) {
				if (particleSplashTime[i] < 0) {
					particleX[i] -= particleLength[i] >> 1;
					particleY[i] += particleSpeed[i];
					particleLife[i] -= particleSpeed[i];
					GameEngine.graphics.drawLine(particleX[i] - particleLength[i] - cameraX, particleY[i],
							particleX[i] - cameraX,
							particleY[i] - particleSpeed[i]);
					if (particleLife[i] <= 0) {
						particleSplashTime[i] = 0;
					}
				} else {
					int frameIdx = i % 3;
					particleSplashTime[i] += GameEngine.frameDelta;
					groundSheet.paintAnimation(GameEngine.graphics, particleX[i] - cameraX, particleY[i], frameIdx,
							groundSheet.getFrameIndex(frameIdx, particleSplashTime[i]));
					if (isFrameDone(particleSplashTime[i], groundSheet, frameIdx)) {
						resetParticle(i);
					}
				}
			}
		}

		hudSheet.paintFrame(GameEngine.graphics, hudSheet.partX[0][0][0], hudSheet.partY[0][0][0], 4);

		GameUtils.resetClip();
		GameEngine.graphics.setColor(0xB96D00);
		GameEngine.graphics.fillRect(hudSheet.partX[0][0][0], hudSheet.partY[0][0][0] + 3, hpBarWidth + 1, 6);
		GameEngine.graphics.setColor(0xEE8C00);
		GameEngine.graphics.drawLine(hudSheet.partX[0][0][0], hudSheet.partY[0][0][0] + 3 + 1,
				hudSheet.partX[0][0][0] + hpBarWidth, hudSheet.partY[0][0][0] + 3 + 1);

		GameEngine.graphics.setColor(0x75A000);
		GameEngine.graphics.fillRect(hudSheet.partX[0][0][0], hudSheet.partY[0][0][0] + 15, mpBarWidth, 5);
		GameEngine.graphics.setColor(0xBDFF00);
		GameEngine.graphics.drawLine(hudSheet.partX[0][0][0], hudSheet.partY[0][0][0] + 15 + 1,
				hudSheet.partX[0][0][0] + mpBarWidth, hudSheet.partY[0][0][0] + 15 + 1);

		hudSheet.paintAnimation(GameEngine.graphics, 0, 0, 1, 0);
		GameUtils.setFont(GameUtils.FONT_MEDIUM);
		GameUtils.drawString(Integer.toString(GameUtils.score), hudSheet.partX[1][0][1],
				hudSheet.partY[1][0][1], 2);
		GameUtils.setFont(GameUtils.FONT_SMALL);
		GameUtils.drawString("x" + Integer.toString(Entity.lives), hudSheet.partX[1][0][0],
				hudSheet.partY[1][0][0], 1);

		if (overlayActive && toastTimer <= 0 && statusTimer <= 0) {
			GameUtils.setFont(GameUtils.FONT_LARGE);
			hudSheet.paintAnimation(GameEngine.graphics, GameUtils.areaWidth, 0, overlayType, overlayFrame);

			if (overlayType == 3 && isFrameDone(overlayTimer, hudSheet, 3)) {
				GameUtils.drawString(Integer.toString(Entity.killCount), displayX >> 10,
						hudSheet.partY[3][6][6] - (GameUtils.lineHeight >> 2) + 2, 0);
			}
		}
		if (GameUtils.scores[3] > 0 && Entity.mode == 0) {
			hudSheet.paintAnimation(GameEngine.graphics, 0, 0, 12 + Entity.selectedAlien + 1, bannerFrame);
		} else {
			hudSheet.paintAnimation(GameEngine.graphics, 0, 0, 12, bannerFrame);
		}

		Entity topUnit = null;
		for (int i = 0; i < unitDrawCount; i++) {
			if (unitOrder[i].type == 19)
				topUnit = unitOrder[i];
			unitOrder[i].paint(GameEngine.graphics, cameraX, -hudOffsetY);
		}

		if (topUnit != null && topUnit.sprite != null) {
			topUnit.sprite.mirrored[20] = topUnit.facing == '\u0001';
			topUnit.sprite.paintAnimation(GameEngine.graphics, topUnit.tileX - cameraX, topUnit.tileY + hudOffsetY, 20,
					topUnit.sprite.getFrameIndex(20, topUnit.frameTime));
			topUnit.sprite.mirrored[20] = topUnit.facing != '\u0001';
		}

		if (toastTimer > 0 || statusTimer > 0) {
			int iconX = 0;
			int iconY = GameUtils.insetY - (GameUtils.marginY >> 2) + (targetUnit <= -3 ? barHeight >> 1 : 0);

			if ((targetUnit <= -3) || (cursorSprite >= 0 && Entity.mode != cursorSprite - 36 + 1)) {
				if (targetUnit <= -3) {
					int centerX = GameUtils.offsetX;

					GameUtils.setFont(GameUtils.FONT_TINY);
					if (cursorFrame == 28) {
						GameUtils.drawString(GameUtils.getString(135), centerX, iconY - GameUtils.lineHeight, 1);
					} else {
						GameUtils.drawString(GameUtils.getString(126), centerX, iconY - GameUtils.lineHeight, 1);
					}
					iconX = centerX - barWidth / 2;
				} else {
					iconX = Entity.entities[targetUnit].tileX - cameraX + 11;
				}

				GameUtils.drawFramedBox(iconX - (barWidth >> 1), iconY, barWidth, barHeight,
						elapsedTicks, unitSheets[18], 31, 0x70BE0A, 0x9AED2E);

				hudSheet.paintFrame(GameEngine.graphics, iconX, iconY + (barHeight >> 1), cursorSprite);
			}

			if ((targetUnit <= -3) || (targetUnit > -3 && Entity.mode == cursorSprite - 36 + 1) || cursorSprite < 0) {
				cursorTimer += elapsedTicks;

				unitSheets[18].paintAnimation(GameEngine.graphics,
						targetUnit <= -3 ? iconX + barWidth : Entity.player.tileX - cameraX,
						targetUnit <= -3 ? iconY + (barHeight >> 1)
								: Entity.player.tileY - hintHeight + hudOffsetY,
						cursorFrame,
						unitSheets[18].getFrameIndex(cursorFrame, cursorTimer));
			}
		}
		if (Entity.bossEntity != null) {
			GameUtils.resetClip();
			hpBarWidth = 77 * Entity.bossEntity.health / Entity.healthTable[Entity.bossEntity.type];
			GameUtils.fillGradientRect(false, GameUtils.offsetX - 38, GameUtils.areaHeight - 16, hpBarWidth, 6, 0xFF4030,
					0xFFFF80);
			hudSheet.paintAnimation(GameEngine.graphics, GameUtils.offsetX, GameUtils.areaHeight, 11, 0);
		}
		drawPickups();
		// Relámpagos
		if (particleX != null) {
			if ((nextFlashTime -= GameEngine.frameDelta) < 0) {
				GameEngine.vibrate(500);
				flashTimer = 300;
				nextFlashTime = 7500 + GameUtils.randomRange(0, 7500);
				flashPhase = 1;
			}
			if (flashTimer > 0) {
				if ((flashTimer < 100) || (flashTimer > 200)) {
					if ((flashTimer > 200) && flashPhase == 1) {
						GameEngine.pulse(100);
						flashPhase = 2;
					}

					if ((flashTimer < 100) && flashPhase == 2) {
						GameEngine.pulse(100);
						flashPhase = 0;
					}
					GameEngine.graphics.setColor(0xFFFFFF);
					GameEngine.graphics.fillRect(0, 0, GameUtils.areaWidth, GameUtils.areaHeight);
				}
				flashTimer -= GameEngine.frameDelta;
			}
		}
	}

	private static void drawPickups() {
		for (int i = 0; i < Entity.particleCount; i++) {
			if (Entity.particles[i][7] != 6) {
				hudSheet.paintAnimation(GameEngine.graphics, (Entity.particles[i][1] >> 10) - cameraX,
						hudOffsetY + (Entity.particles[i][2] >> 10), 7 + Entity.particles[i][0], pickupFrame);
			} else {
				if (Entity.particles[i][0] != 1 && Entity.particles[i][0] != 0) {
					GameEngine.graphics.setColor(0xFFD06B);
				} else {
					GameEngine.graphics.setColor(0xC0F935);
				}

				Graphics graphics = GameEngine.graphics;
				int x = (Entity.particles[i][1] >> 10) - cameraX;
				int y = (Entity.particles[i][2] >> 10) + hudOffsetY;
				int radius = 40 - 40 * Entity.particles[i][8] / 300;
				int spread = 15 * Entity.particles[i][8] / 300;
				for (int step = -(spread >> 1); step < spread >> 1; step++) {
					graphics.drawArc(
							x - (radius + step >> 1),
							y - (radius + step >> 1),
							radius + step, radius + step, 0, 360);
				}
			}
		}
	}

	private static void clearScreen() {
		GameEngine.graphics.setClip(0, 0, GameUtils.areaWidth, GameUtils.areaHeight);
		GameEngine.graphics.setColor(0x000000);
		GameUtils.drawSlantedClip(0, 0, GameUtils.areaWidth, GameUtils.areaHeight);
	}

	private void drawLoadScreen() {
		if (GameEngine.loadSprite == null) {
			GameUtils.drawTextByCode(114, GameUtils.offsetX, GameUtils.offsetY, 9);
			GameEngine.loadSprite = new OmnitrixDial("LOAD");
			return;
		}
		if (needsRedraw) {
			GameUtils.resetClip();
			GameUtils.fillGradientCircle(GameEngine.graphics, -GameUtils.insetX, -GameUtils.insetY,
					GameUtils.areaWidth + GameUtils.offsetX, GameUtils.areaHeight + GameUtils.offsetY,
					0, 0x8FDA2A, 0x135722);
			if (stageName != null) {
				GameUtils.setFont(GameUtils.FONT_TINY);
				int bandHeight = GameUtils.lineHeight + (GameUtils.lineHeight >> 1);
				int bandY = GameUtils.insetY - (bandHeight >> 1) - 5;
				GameEngine.graphics.setColor(0);
				GameEngine.graphics.fillRect(0, bandY, GameUtils.areaWidth, bandHeight);
				GameEngine.graphics.setColor(0x87C240);
				GameEngine.graphics.drawRect(0, bandY + 2, GameUtils.areaWidth, 1);
				GameEngine.graphics.drawRect(0, bandY + bandHeight - 4, GameUtils.areaWidth, 1);
				GameUtils.drawString(stageName, GameUtils.offsetX, bandY + (bandHeight >> 1)
						- (GameUtils.lineHeight >> 1), 1);
			}
			GameUtils.setFont(GameUtils.FONT_SMALL);
			GameUtils.drawTextByCode(114, GameUtils.offsetX,
					GameUtils.offsetY + GameUtils.insetY - (GameUtils.areaHeight < 160 ? -5 : 5), 9);
			needsRedraw = false;
		}
		int barX = GameUtils.offsetX - (GameEngine.loadSprite.regionWidth[1] >> 1);
		int barY = GameUtils.offsetY - (GameEngine.loadSprite.regionHeight[1] >> 1)
				- (GameEngine.loadSprite.regionHeight[1] >> 2);
		int barW = GameEngine.loadSprite.regionWidth[1];
		int barH = GameEngine.loadSprite.regionHeight[1] + (GameEngine.loadSprite.regionHeight[1] >> 2);
		int fillH = barH * loadStep / loadStepCount;
		int percent = 100 * loadStep / loadStepCount;

		GameUtils.resetClip();
		GameEngine.graphics.setColor(0xDF0606);
		GameEngine.graphics.fillRect(barX, barY, barW, barH + 5);

		GameUtils.fillGradientRect(true, barX, barY + barH - fillH, barW, fillH, 0xBDFF00, 0x6BC045);

		GameEngine.loadSprite.paintAnimation(GameEngine.graphics, GameUtils.offsetX, GameUtils.offsetY, 0, 0);
		GameUtils.resetClip();
		GameUtils.setFont(GameUtils.FONT_LARGE);
		GameUtils.drawString(percent + "%", GameUtils.offsetX, GameUtils.offsetY - (GameUtils.lineHeight >> 1), 1);
	}

	private final void drawPanel() {

		int panelTop = GameUtils.offsetY - (panelY >> 1);
		GameUtils.drawFramedBox(panelX, panelTop, panelWidth, panelY, elapsedTicks, GameEngine.gameFrame, 0,
				0, -1);

		int textY = panelTop + GameEngine.insetTop;

		if (state < 64 || state > 72) {
			return;
		}
		int labelKey = 105;
		switch (state) {
			case 65:
				labelKey = 97;
				break;
			case 66:
				labelKey = 109;
				break;
			case 67:
				labelKey = 8;
				break;
			case 68:
				labelKey = 82;
				break;
			case 69:
				labelKey = 72;
				break;
			case 70:
				labelKey = 83;
				break;
			case 71:
				labelKey = 84;
				break;
		}

		if (labelKey != 105) {
			GameUtils.setFont(GameUtils.FONT_TINY);
			GameUtils.drawTextByCode(labelKey, GameUtils.offsetX, textY, 1);
		}
	}

	public static final void startOverlay(int type) {
		displayX = GameUtils.areaWidth << 10;
		overlayTimer = 0;
		overlayFrame = 0;
		overlayType = type;
		overlayActive = true;
	}

	/**
	 * Devuelve si en el momento 'elapsed' ya acabó la animación 'frame' de 'sprite'
	 */
	final static boolean isFrameDone(int elapsed, OmnitrixDial sprite, int frame) {

		if (elapsed >= sprite.duration[frame])
			return (true);

		return (false);
	}

	private static void initUnitArray() {
		unitOrder = new Entity[32];
	}

	private void loadMap(int stageIndex) {

		try {
			InputStream in = this.getClass().getResourceAsStream("/MAPZ");
			DataInputStream stream = new DataInputStream(in);
			mapLevel = stageIndex;
			// Salta la tabla de desplazamientos hasta el mapa pedido
			stream.skipBytes(stageIndex << 2);
			stream.skipBytes(stream.readInt());

			int tagCount;
			int[] tags = new int[tagCount = stream.readUnsignedByte()];
			for (int i = 0; i < tagCount; i++) {
				tags[i] = stream.readUnsignedByte();
			}

			if (tagCount < 3) {
				System.out.println("######## Warning: The map (" + stageIndex + ") have not all te necessary tags!! ("
						+ tagCount + ")");
				System.out.println(
						"######## Switching to default values: (stage name: EMPTY) (World: The Woods with palette 0)");
				stageName = GameUtils.getString(69);
				worldIndex = 0;
			} else {
				stageName = OmnitrixScreen.stageLabel(stageIndex + 1);
				worldIndex = tags[1];
				stageMusic = tags[2] + 2;
			}

			switch (worldIndex) {
				case 0:
					bgColor = 0x32201E;
					break;
				case 1:
					bgColor = 0x1F2640;
					break;
				case 2:
					bgColor = 0x38322E;
					break;
				case 3:
					bgColor = 0x42393A;
					break;
				case 4:
					bgColor = 0x24333A;
					break;
				case 5:
					bgColor = 0x1A293F;
					break;
				case 6:
					bgColor = 0x2D1919;
					break;
				case 7:
					bgColor = 0x371A20;
					break;
			}

			needsRedraw = true;

			mapWidth = stream.readUnsignedByte();
			mapHeight = stream.readUnsignedByte();
			mapPixelWidth = mapWidth * 46;
			mapTiles = new byte[mapWidth][mapHeight];
			for (byte y = 0; y < mapHeight; y++) {
				for (byte x = 0; x < mapWidth; x++) {
					mapTiles[x][y] = stream.readByte();
				}
			}

			// EVENTOS
			eventTriggers = new short[eventCount = (byte) stream.readUnsignedByte()];
			eventScripts = new int[eventCount][];
			for (int event = 0; event < eventCount; event++) {
				int paramCount = stream.readUnsignedByte();
				byte eventType = (byte) stream.readUnsignedByte();
				eventTriggers[event] = (short) stream.readUnsignedByte();
				eventScripts[event] = new int[paramCount + 1];
				eventScripts[event][0] = eventType;
				eventIndex = 0;
				for (int param = 1; param < paramCount + 1; param++) {
					eventScripts[event][param] = (byte) (stream.readUnsignedByte() - 1);
					if ((eventType == 1) && ((param == 2) || (param == 3))) {
						eventScripts[event][param] *= 46;
					}
				}
				subEventIndex = 0;
				if (eventScripts[event][0] == 2 && eventScripts[event].length > 1) {
					subEvents = new int[eventScripts[event].length - 1];
					subEventIndex = 0;
					while (subEventIndex < (eventScripts[event].length - 1)) {
						subEvents[subEventIndex] = eventScripts[event][subEventIndex + 1];
						subEventIndex++;
					}
					subEventIndex = 0;
				} else {
					subEvents = null;
				}
			}

			// UNIDADES
			stream.readUnsignedByte();
			int unitCount;
			Entity.entities = new Entity[(unitCount = stream.readUnsignedByte() + 1) + 16 + 4];
			if (Entity.player == null) {
				Entity.entities[0] = Entity.createPlayer();
			} else {
				Entity.entities[0] = Entity.player;
			}

			int blockerCount = 0;
			int wallCount = 0;
			for (int i = 1; i < unitCount; i++) {
				Entity.entities[i] = new Entity(stream, i);
				if (((Entity.entities[i].type >= 18) && (Entity.entities[i].type <= 22))
						|| (Entity.entities[i].type == 34)) {
					blockerCount++;
				}

				if (Entity.entities[i].type == 33) {
					wallCount++;
				}
			}
			stream.close();

			Entity.blockers = new Entity[blockerCount];
			int blockerIndex = 0;
			Entity.walls = new Entity[wallCount];
			int wallIndex = 0;

			for (int i = 1; i < unitCount; i++) {
				if (((Entity.entities[i].type >= 18) && (Entity.entities[i].type <= 22))
						|| Entity.entities[i].type == 34) {
					Entity.blockers[blockerIndex] = Entity.entities[i];
					blockerIndex++;
				}

				if (Entity.entities[i].type == 33) {
					Entity.walls[wallIndex] = Entity.entities[i];
					wallIndex++;
				}
			}

			Entity.effects = new Entity[16];

			for (int i = 0; i < 16; i++) {
				Entity.entities[unitCount + i] = new Entity();
				Entity.entities[unitCount + i].type = 17;
				Entity.entities[unitCount + i].script = Entity.spawnScripts[0];
				Entity.effects[i] = Entity.entities[unitCount + i];
				Entity.effects[i].visible = false;
				Entity.effects[i].active = false;
				Entity.effects[i].animFrame = '\0';
				Entity.effects[i].restartScript();
			}

			unitCount += 16;
			Entity.minions = new Entity[4];

			for (int i = 0; i < 4; i++) {
				Entity.entities[i + unitCount] = new Entity();
				Entity.minions[i] = Entity.entities[i + unitCount];
				Entity.minions[i].active = false;
				Entity.minions[i].visible = false;
				Entity.minions[i].type = 3;
			}

		} catch (Exception e) {
		}
	}

	public final void setMessage(String message) {
		if (pageCount == 0) {

			String text = message;
			for (int i = 0; i < 16; i++) {
				pagePortraits[i] = -1;
			}

			GameUtils.clearArray(dialogPages);
			pageCount = 0;
			pageIndex = 0;

			StringBuffer buffer = new StringBuffer(30);

			for (int i = 0; i < text.length(); i++) {
				char ch;
				if ((ch = text.charAt(i)) == '<') {
					if (buffer.length() != 0) {
						dialogPages[pageCount] = buffer.toString();
						pageCount++;
						buffer.delete(0, buffer.length());
					}
					i++;

					// 'Z' indica sin retrato
					if (text.charAt(i) != 'Z') {
						pagePortraits[pageCount] = (text.charAt(i) - 'A') << 1;
					} else {
						pagePortraits[pageCount] = -1;
					}
				} else if (ch == '\\') {
					char next;
					if ((next = text.charAt(i + 1)) == 'n') {
						i++;
						dialogPages[pageCount] = buffer.toString();
						pageCount++;
						buffer.delete(0, buffer.length());
						// Copio el retrato de la línea anterior
						pagePortraits[pageCount] = pagePortraits[pageCount - 1];
					}
				} else {
					buffer.append(ch);
				}
			}
			dialogPages[pageCount] = buffer.toString();
			pageCount++;

		}
		if (pagePortraits[pageIndex] >= 0) {
			portraitOffset = faceSheet.regionWidth[pagePortraits[pageIndex] / 2 + 1];
		}
		rightAligned = pagePortraits[pageIndex] > 1;

		if (Entity.player != null) {
			Entity.player.setAnimation(0);
		}

		setState(state == 20 ? 18 : 17);
	}

	private static void clearLoadedResources() {
		if (loadedData != null) {
			for (int i = 0; i < loadedData.length; i++) {
				GameUtils.clearArray(loadedData);
			}
		}
		loadedData = null;
		GameUtils.clearArray(resourceNames);
	}

	private static void addResource(String name, int palette) {
		for (int i = 0; i < resourceCount; i++) {
			if (resourceNames[i] == name && resourcePalettes[i] == palette)
				return;
		}

		resourceNames[resourceCount] = name;
		resourcePalettes[resourceCount] = (byte) palette;
		resourceCount++;
	}

	private static void loadResources() {
		loadedData = GameUtils.loadPackagedImages(resourceNames);
		for (int i = 0; i < resourceCount; i++) {
			for (int j = i; j <= resourceCount; j++) {
				if (resourceNames[i].equals(resourceNames[j])) {
					loadedData[j] = loadedData[i];
				}
			}
		}
	}

	private static OmnitrixDial loadSheet(String name, int palette) {
		for (int i = 0; i < resourceCount; i++) {
			if (resourceNames[i].equals(name) && resourcePalettes[i] == (byte) palette) {
				byte[] pngBytes;
				Image image = null;

				if (resourcePalettes[i] > 0) {
					image = Image.createImage(pngBytes = GameUtils.filterPng(loadedData[i], resourcePalettes[i] - 1), 0,
							pngBytes.length);
				}

				OmnitrixDial sprite = new OmnitrixDial(name, image);
				System.gc();

				return sprite;
			}
		}
		return null;
	}

	private void updateCamera() {

		if ((cameraTarget = focusUnit.tileX - GameUtils.offsetX) > cameraX) {
			cameraX += cameraTarget - cameraX >> 2;
		} else {
			cameraX = cameraTarget;
		}

		if (cameraX < scrollMin) {
			cameraX = scrollMin;
		} else if (cameraX + GameUtils.areaWidth > scrollMax) {
			cameraX = scrollMax - GameUtils.areaWidth;
		}

		cameraTick += elapsedTicks;
		tileIndex = cameraX / 46;
		tileOffsetX = cameraX % 46;
	}

	public static final void handleKey(int keyCode) {
		if ((instance != null) && (instance.state == 0)) {
			int action = 0;
			switch (keyCode) {
				case 2048:
				case 1048576:
					action = 4;
					break;
				case 4096:
				case 67108864:
					action = 3;
					break;
				case 8192:
				case 16777216:
					action = Entity.player.facing == '\0' ? 1 : 2;
					break;
				case 16384:
				case 4194304:
					action = Entity.player.facing == '\u0001' ? 1 : 2;
					break;
				case 32768:
				case 8388608:
					action = 5;
					if ((instance != null) && (instance.state == 0)) {
						inputHeld = true;
						inputTick = totalTicks;
					}
					break;
			}
			Entity.recordKey(action);
		}
	}

	public static final void handleKeyRelease(int keyCode) {
		if (keyCode == 32768) {
			inputHeld = false;
			fastScroll = false;
		}
	}
}
