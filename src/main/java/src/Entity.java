package src;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Entity {

    public static short[] healthTable;
    public static short[] actionTable;
    public static Entity player;
    /** Boss entity currently on screen. */
    public static Entity bossEntity = null;
    public static int mode;
    public static int selectedAlien;

    public static Entity[] entities;
    public static Entity[] effects;
    public static Entity[] minions;
    public static Entity[] blockers;
    public static Entity[] walls;
    private static int activeUnitCount;

    /**
     * Burst particle information matrix.
     * Row layout: 0 kind, 1 x, 2 y, 3 speed x, 4 speed y, 5 angle, 6 spin, 7 phase, 8 timer.
     */
    public static int[][] particles = new int[16][9];
    /** Variable that stores the number of particles that are active. */
    public static int particleCount = 0;
    private static int spawnBurst = 6;
    private static int maxRadius = 11;

    public int frameTime;
    private int cooldown;
    private int pendingAction = -1;
    private int moveDuration;
    private int action;
    public char facing;
    /** The index of the animation currently being played */
    public char animFrame;
    public OmnitrixDial sprite;
    /** Squared distance from the player (for collision detection purposes). */
    private int distSq;
    /** Position on the x-axis - real number where the 10 less significant bits are decimals */
    public int xFixed;
    /** Position on the y-axis - real number where the 10 less significant bits are decimals */
    public int yFixed;
    public short tileX;
    public short tileY;
    private int stepX;
    private int stepY;
    private boolean facingRight = true;

    /** Initial point of deployment of the movement */
    private int startX;
    /** Initial point of deployment of the movement */
    private int startY;
    /** Distance of the movement, or speed for straight moves */
    private int targetX;
    /** Distance of the movement, or speed for straight moves */
    private int targetY;

    public byte type;
    public short health;
    public boolean active = true;
    public boolean visible;

    private boolean routed;
    public byte[] route;

    private int width; // Size of the sprite in the axis X

    public int[] script;

    static int[][] spawnScripts;

    private static int[] explodeScript;
    private static int[] ballistaScript;
    private static int[] cannonScript;
    private static int[] retreatScript;

    public static int transformEnergy;
    private static int invulnerableTimer;
    public static int lives;
    private static int blockTimer;
    private static int blockDelay = 500;
    private static int shotCount = 0;
    public static int killCount = 0;
    private static int killTimer = 0;
    private static int killTime = 2000;
    private static int reviveCuePlayed = 0;
    private static boolean lifeUsed = false;
    private static final int FRICTION_RISE = 44 + (240 - GameUtils.canvasHeight != 0 ? 10560 / (240 - GameUtils.canvasHeight) : 0);
    private static final int FRICTION_DRAG = 74 + (240 - GameUtils.canvasHeight != 0 ? 17760 / (240 - GameUtils.canvasHeight) : 0);
    private static final int FRICTION_BURST = 34 + (240 - GameUtils.canvasHeight != 0 ? 8160 / (240 - GameUtils.canvasHeight) : 0);
    private static int comboStep;
    private static int comboTimer;
    private static int[] keyHistory;
    private long hitTime = 0L;
    private int pendingPushback = 0;
    private static int[][] typeScripts;
    private static int[] defaultScript;
    private byte scriptIndex;

    public static final void loadTables() {
        if (Entity.healthTable == null && Entity.actionTable == null) {
            DataInputStream stream;

            InputStream is = GameScreen.instance.getClass().getResourceAsStream("/dam");
            stream = new DataInputStream(is);
            try {
                Entity.healthTable = new short[stream.readShort()];

                for (int i = 0; i < Entity.healthTable.length; i++) {
                    Entity.healthTable[i] = stream.readShort();
                }

                Entity.actionTable = new short[stream.readShort()];
                for (int i = 0; i < Entity.actionTable.length; i++) {
                    Entity.actionTable[i] = stream.readShort();
                }
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
                e.getMessage();
            }
        }
    }

    public static final void resetPlayer() {
        comboTimer = 0;
        comboStep = 0;
        keyHistory = new int[3];
        if (player != null) {
            player.setTilePosition(46, 46);
            player.setAction(7);
            mode = 0;
            player.health = healthTable[0];
            selectedAlien = 0;
            GameScreen.bannerFrame = 0;
            GameScreen.bannerTimer = 1;
        }
        transformEnergy = 61440;
    }

    public static final Entity createPlayer() {
        player = new Entity();
        player.type = 0;
        player.setTilePosition(14, 14);
        player.visible = true;
        if (GameUtils.scores != null) {
            lives = (byte) GameUtils.scores[2];
            GameUtils.score = GameUtils.scores[4];
        } else {
            lives = 3;
            GameUtils.score = 0;
        }
        transformEnergy = 61440;
        return player;
    }

    public static final void updateEntities() {
        comboTimer -= GameScreen.elapsedTicks;
        int unitCount = 0;
        for (int i = 0; i < entities.length; i++) {
            if (entities[i].active) {
                update: {
                    if (entities[i].type == 0) {
                        Entity ent = entities[i];
                        if (GameScreen.instance.state == 0) {
                            if (player.health <= 0 && mode == 0 && ent.action != 53) {
                                if (ent.isFrameDone()) {
                                    if (reviveCuePlayed == 0) {
                                        GameEngine.vibrate(500);
                                        reviveCuePlayed = 1;
                                    }
                                    if (ent.action == 56) {
                                        if (lives <= 0) {
                                            player.setTilePosition(GameScreen.cameraX + GameUtils.wideMargin,
                                                    GameUtils.fieldHeight - GameUtils.respawnOffsetY);
                                            GameScreen.instance.setState(5000);
                                        } else {
                                            invulnerableTimer = 4000;
                                            if (ent.frameTime >= player.sprite.duration[ent.animFrame] + 1500) {
                                                lifeUsed = true;
                                                lives--;
                                                player.setAction(66);
                                            }
                                        }
                                    } else if (ent.action == 66) {
                                        player.setAction(1);
                                        player.health = healthTable[0];
                                        transformEnergy = 61440;
                                        invulnerableTimer = 4000;
                                        reviveCuePlayed = 0;
                                    } else if (ent.action == 1 && invulnerableTimer > 0) {
                                        if (!lifeUsed) {
                                            lifeUsed = true;
                                            lives--;
                                        }
                                        player.action = 66;
                                    }
                                }
                            } else {
                                lifeUsed = false;
                                if (invulnerableTimer > 0) {
                                    invulnerableTimer -= GameEngine.frameDelta;
                                }
                                // Normal form recharges the energy, other forms drain it
                                if (mode == 0) {
                                    if (transformEnergy < 61440) {
                                        transformEnergy += GameEngine.frameDelta << 1;
                                    } else {
                                        transformEnergy = 61440;
                                    }
                                } else if (!GameUtils.infiniteEnergy) {
                                    if (transformEnergy > 0) {
                                        transformEnergy -= GameEngine.frameDelta;
                                    } else {
                                        transformEnergy = 0;
                                    }
                                }
                                if (GameScreen.overlayActive && GameScreen.overlayType == 3
                                        && (killTimer -= GameEngine.frameDelta) <= 0) {
                                    killCount = 0;
                                    GameScreen.overlayActive = false;
                                }
                                ent.updateParticles();
                                if (ent.action == 46) {
                                    if (ent.isFrameDone()) {
                                        int previousMode = mode;
                                        if (GameUtils.scores[3] > 0) {
                                            if (mode != 0) {
                                                mode = 0;
                                            } else if (GameUtils.scores[3] > 0) {
                                                mode = selectedAlien + 1;
                                            }
                                        }
                                        if (previousMode != mode) {
                                            GameScreen.instance.setState(1000);
                                        } else {
                                            player.setAction(1);
                                        }
                                    }
                                } else if (ent.action == 33) {
                                    if (GameScreen.totalTicks >= ent.hitTime + 500L) {
                                        ent.hitTime = 0L;
                                        ent.action = 1;
                                    }
                                } else if (transformEnergy <= 0 && mode != 0) {
                                    player.setAction(46);
                                } else if (ent.action == 68) {
                                    if (blockTimer > 0) {
                                        blockTimer -= GameEngine.frameDelta;
                                    }
                                    if (GameEngine.isKeyDown(24576)) {
                                        ent.facingRight = GameEngine.isKeyPressed(8192);
                                        if (blockTimer > 0) {
                                            ent.setAction(32);
                                        }
                                        blockTimer = blockDelay;
                                    } else {
                                        if (GameEngine.isKeyPressed(2048)) {
                                            ent.setAction(3);
                                            ent.targetY = ent.stepY = 57 * GameScreen.elapsedTicks >> 10;
                                        } else if (GameEngine.isKeyPressed(4096)) {
                                            ent.setAction(3);
                                            ent.targetY = ent.stepY = -57 * GameScreen.elapsedTicks >> 10;
                                        }
                                        ent.facing = ent.directionOf(ent.targetX);
                                    }
                                } else if (ent.action != 53 && ent.action != 57 && ent.action != 58) {
                                    if (ent.action >= 12 && ent.action <= 15) {
                                        if (ent.isFrameDone()) {
                                            if (keyHistory[0] == 5) {
                                                if (ent.action != 14 && (mode != 2 || ent.action != 13)) {
                                                    ent.setAction(ent.action == 12 ? 13 : 14);
                                                } else if (mode == 1) {
                                                    GameEngine.vibrate(900);
                                                    ent.setAction(15);
                                                }
                                            } else {
                                                ent.setAction(1);
                                            }
                                            resetComboKeys();
                                        }
                                        int[] offsets = player.sprite.getBounds(3, 3);
                                        if (mode == 2 && ent.action == 13 && ent.frameTime >= 250
                                                && ent.frameTime <= 250 + GameScreen.elapsedTicks) {
                                            GameUtils.spawnParticle(ent.tileX + (ent.facing == '\0' ? offsets[2] : offsets[0]),
                                                    ent.tileY - 46 + (GameUtils.areaHeight - 92),
                                                    ent.facing == '\0' ? GameScreen.slashRightFx : GameScreen.slashLeftFx,
                                                    GameScreen.effectSheet);
                                            ent.hitTime = GameScreen.totalTicks;
                                            ent.action = 33;
                                        }
                                    } else if (ent.action != 24 && ent.action != 49 && ent.action != 69 && ent.action != 59) {
                                        if (ent.action != 1 && ent.action != 0 && ent.action != 3) {
                                            if (ent.isFrameDone()) {
                                                ent.setAction(1);
                                            }
                                        } else {
                                            boolean comboDone = false;
                                            if (comboTimer >= 0) {
                                                if (comboStep <= 2) {
                                                    if (comboStep > 1) {
                                                        int level = GameUtils.scores[1];
                                                        int key;
                                                        if ((key = keyHistory[0]) == keyHistory[1]) {
                                                            comboDone = true;
                                                            switch (mode) {
                                                                case 1:
                                                                    if (key == 4 && level >= 2) {
                                                                        player.setAction(19);
                                                                        break;
                                                                    }
                                                                    if (key == 3 && level >= 3) {
                                                                        player.setAction(69);
                                                                        break;
                                                                    }
                                                                    if (key == 1 && level >= 2) {
                                                                        player.setAction(24);
                                                                        break;
                                                                    }
                                                                    if (key == 2 && level >= 7) {
                                                                        player.setAction(21);
                                                                        break;
                                                                    }
                                                                    comboDone = false;
                                                                    break;
                                                                case 2:
                                                                    if (key == 4 && level >= 8) {
                                                                        player.setAction(70);
                                                                        break;
                                                                    }
                                                                    if (key == 3 && level >= 5) {
                                                                        player.setAction(23);
                                                                        break;
                                                                    }
                                                                    if (key == 1 && level >= 4) {
                                                                        player.setAction(69);
                                                                        break;
                                                                    }
                                                                    comboDone = false;
                                                                    break;
                                                                case 3:
                                                                    if (key == 4 && level >= 9) {
                                                                        player.setAction(57);
                                                                        break;
                                                                    }
                                                                    if (key == 3 && level >= 10) {
                                                                        player.setAction(22);
                                                                        break;
                                                                    }
                                                                    if (key == 1 && level >= 6) {
                                                                        player.setAction(24);
                                                                        break;
                                                                    }
                                                                    comboDone = false;
                                                                    break;
                                                                default:
                                                                    if (key == 4) {
                                                                        player.setAction(59);
                                                                        player.targetX = player.facing == '\u0001' ? -114 : 114;
                                                                        player.stepY = 0;
                                                                        player.targetY = 0;
                                                                        break;
                                                                    }
                                                                    if (key == 1) {
                                                                        player.setAction(49);
                                                                        break;
                                                                    }
                                                                    comboDone = false;
                                                                    break;
                                                            }
                                                        }
                                                        if (mode != 0 && comboDone && !GameUtils.infiniteEnergy) {
                                                            transformEnergy -= 5120;
                                                        }
                                                    } else if (comboStep > 0 && keyHistory[0] == 6) {
                                                        comboDone = true;
                                                        player.setAction(46);
                                                        player.stepX = 0;
                                                        player.stepY = 0;
                                                    }
                                                }
                                            } else {
                                                resetComboKeys();
                                            }
                                            if (comboDone) {
                                                GameEngine.lastKeys = 0;
                                                comboStep = 0;
                                                comboTimer = 0;
                                            }
                                            if (!comboDone) {
                                                if (GameEngine.isKeyPressed(32768)) {
                                                    resetComboKeys();
                                                    ent.setAction(12);
                                                } else {
                                                    int dirX = 0;
                                                    int dirY = 0;
                                                    if (GameEngine.isKeyDown(2048)) {
                                                        dirY = -10;
                                                    } else if (GameEngine.isKeyDown(4096)) {
                                                        dirY = 10;
                                                    }
                                                    if (GameEngine.isKeyDown(8192)) {
                                                        dirX = 10;
                                                    } else if (GameEngine.isKeyDown(16384)) {
                                                        dirX = -10;
                                                    }
                                                    if (dirX == 0 && dirY == 0) {
                                                        if (player.health >= 0) {
                                                            ent.setAction(1);
                                                        }
                                                    } else {
                                                        ent.setAction(3);
                                                        int[] vector = GameUtils.normalizeVector(dirX, dirY, 57 * GameScreen.elapsedTicks);
                                                        ent.targetX = ent.stepX = vector[0] >> 10;
                                                        ent.targetY = ent.stepY = vector[1] >> 10;
                                                        ent.facing = ent.directionOf(ent.targetX);
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        if (ent.action == 49) {
                                            ent.setAction(49);
                                            if (ent.isFrameDone()) {
                                                ent.setAction(24);
                                            }
                                        } else if (ent.action == 69) {
                                            if (ent.isFrameDone()) {
                                                ent.targetX = ent.xFixed + (ent.facing == '\0' ? 47104 : -47104);
                                                ent.targetY = ent.yFixed - 46 + (GameUtils.areaHeight - 92);
                                                ent.launchEffect(ent.targetX, ent.targetY,
                                                        ent.xFixed + (ent.facing == '\0' ? GameUtils.areaWidth << 10 : -GameUtils.areaWidth << 10),
                                                        ent.targetY, 0, mode == 1 ? 24 : 25);
                                            }
                                        } else {
                                            ent.stepX = ent.targetX * GameScreen.elapsedTicks;
                                        }
                                        if (ent.isFrameDone()) {
                                            boolean repeat = false;
                                            if (ent.action == 24 && mode == 3) {
                                                for (int k = 0; k < blockers.length; k++) {
                                                    if (collisionCheck(player, blockers[k], true) == -1) {
                                                        repeat = true;
                                                    }
                                                }
                                            }
                                            if (repeat) {
                                                ent.setAction(24);
                                                ent.frameTime = 0;
                                            } else {
                                                ent.setAction(1);
                                            }
                                        }
                                    }
                                } else if (ent.action != 58) {
                                    if (ent.action == 53) {
                                        ent.stepX = ent.targetX * GameScreen.elapsedTicks;
                                    } else {
                                        int nextX = ent.targetX * ent.frameTime / ent.moveDuration + ent.startX;
                                        int nextY = ent.targetY * ent.frameTime / ent.moveDuration + ent.startY;
                                        ent.stepX = nextX - ent.xFixed;
                                        ent.stepY = nextY - ent.yFixed;
                                    }
                                    if (ent.action == 57 && ent.isFrameDone()) {
                                        ent.setAction(58);
                                    }
                                    if (ent.frameTime >= ent.moveDuration) {
                                        ent.setAction(mode == 0 ? 66 : 1);
                                    }
                                } else if (ent.action == 58) {
                                    if (ent.sprite.getFrameIndex(ent.animFrame, ent.frameTime) == 2) {
                                        GameEngine.vibrate(700);
                                        GameUtils.spawnParticle(ent.tileX, ent.tileY + (GameUtils.areaHeight - 92),
                                                GameScreen.groundHitFx, GameScreen.effectSheet);
                                    }
                                    if (ent.isFrameDone()) {
                                        ent.setTilePosition(ent.tileX, ent.tileY);
                                        ent.setAction(1);
                                    }
                                }
                            }
                        }
                    } else {
                        if (entities[i].type >= 1 && entities[i].type <= 16) {
                            unitCount++;
                            entities[i].cooldown += GameEngine.frameDelta;
                            Entity ent = entities[i];
                            // Two units of the same kind doing the same thing: make one of them wait
                            for (int other = 0; other < entities.length; other++) {
                                if (entities[other].active && entities[other] != ent && entities[other].type >= 1
                                        && entities[other].type <= 16 && ent.script == typeScripts[ent.type]
                                        && entities[other].script == ent.script && entities[other].action == ent.action
                                        && ent.cooldown >= 1000) {
                                    ent.cooldown = 0;
                                    ent.scriptIndex--;
                                    ent.frameTime = 0;
                                    ent.setAction(10);
                                }
                            }
                        }
                        Entity ent = entities[i];
                        int dx = player.tileX - ent.tileX;
                        int dy = player.tileY - ent.tileY;
                        int pushback = 0;
                        if (ent.type <= 16) {
                            int dxSq;
                            if (((dxSq = dx * dx) >> 10 > 46 || !ent.visible) && ent.action != 4 && ent.script == defaultScript) {
                                ent.setAction(4);
                            }
                            if (player.action == 24 && dxSq < 25 && ent.pendingAction <= -1 && ent.action != 11
                                    && ent.script == typeScripts[ent.type]) {
                                ent.pendingAction = 11;
                            }
                        }
                        if (ent.type >= 18 && ent.type <= 22 || ent.type == 34) {
                            pushback = (dy >> 2) + 3;
                            if (dx < 11) {
                                pushback = -pushback;
                            }
                            dx += pushback;
                            dy = 0;
                        } else if (!ent.routed && ent.route != null && ent.route.length > 1
                                && GameScreen.waveRank == ent.route[1] && ent.script == defaultScript) {
                            ent.enterRoute();
                        }
                        ent.distSq = dx * dx + (dy * dy << 2);
                        if (ent.distSq <= 2116 && ent.action == 47 && player.action != 68 && player.action != 32
                                && player.action != 30 && ent.type != 16 && player.stepX == 0 && player.stepY == 0
                                && (player.xFixed - ent.xFixed < 0 && player.facing == '\0'
                                        || player.xFixed - ent.xFixed > 0 && player.facing == '\u0001')) {
                            GameEngine.isKeyPressed(24576);
                            player.setAction(68);
                            player.facing = ent.directionOf(-dx);
                            player.stepX = 0;
                        }
                        if ((ent.action < 53 || ent.action > 67) && (ent.type != 15
                                || ent.sprite != GameScreen.unitSheets[19]
                                        && (ent.sprite == GameScreen.unitSheets[19] || player.facing == ent.facing))) {
                            int range;
                            boolean extended = (range = mode == 2 && player.action == 13 && ent.distSq > 2116 ? 6348 : 2645) == 6348;
                            if (ent.action != 33 && ent.checkPlayerHit(dx, pushback, range, extended)) {
                                break update;
                            }
                            if ((ent.type <= 16 || ent.type == 20 && mode == 2) && ent.action != 47 && ent.action != 53) {
                                Entity hazard = null;
                                for (int k = 0; k < effects.length; k++) {
                                    if (effects[k].active && (effects[k].type == 25
                                            || effects[k].type == 26 && effects[k].action == 56 || effects[k].type == 24)) {
                                        int ex = effects[k].tileX - ent.tileX;
                                        int ey = effects[k].tileY - ent.tileY;
                                        if (ex * ex + (ey * ey << 2) <= (effects[k].type == 25 ? 200 : 2116)) {
                                            hazard = effects[k];
                                            break;
                                        }
                                        if (ent.type == 20 && ex * ex <= 25) {
                                            hazard = effects[k];
                                            break;
                                        }
                                    }
                                }
                                if (hazard != null) {
                                    player.attackEntity(ent, -pushback, hazard);
                                    if (ent.type != 20) {
                                        ent.knockBack(player);
                                    }
                                    break update;
                                }
                            }
                        }
                        switch (ent.action) {
                            case 1:
                                if (ent.type >= 18 && ent.type <= 22) {
                                    ent.setAnimation(0 + ent.type - 18);
                                    if (ent.health <= 0) {
                                        ent.nextAction();
                                    }
                                }
                                break;
                            case 4: {
                                int[] vector = GameUtils.normalizeVector(dx + (ent.facing != '\0' ? 79 : -79), dy,
                                        38 * GameScreen.elapsedTicks);
                                ent.stepX = vector[0] >> 10;
                                ent.stepY = vector[1] >> 10;
                                int dxSq;
                                if ((dxSq = dx * dx) > 8464) {
                                    ent.facing = ent.directionOf(ent.stepX);
                                }
                                if (dxSq > 4761 && dxSq < 8464 && dy * dy < 25) {
                                    ent.facing = dx < 0 ? '\u0001' : '\0';
                                    ent.nextAction();
                                }
                                break;
                            }
                            case 7: {
                                int wanderX = GameUtils.randomRange(-22, 22);
                                int wanderY = GameUtils.randomRange(-11, 11);
                                if (ent.tileX + wanderX < GameScreen.cameraX && wanderX < 0
                                        || ent.tileX + wanderX > GameScreen.cameraX + GameUtils.areaWidth && wanderX > 0) {
                                    wanderX = -wanderX;
                                }
                                if (ent.tileY + wanderY < 1 && wanderY < 0 || ent.tileY + wanderY > 91 && wanderY > 0) {
                                    wanderY = -wanderY;
                                }
                                ent.targetX += wanderX;
                                ent.targetY += wanderY;
                                if (ent.targetX == 0) {
                                    ent.targetX++;
                                }
                                if (ent.targetY == 0) {
                                    ent.targetY++;
                                }
                                int[] vector = GameUtils.normalizeVector(ent.targetX, ent.targetY, 38 * GameScreen.elapsedTicks);
                                ent.stepX = vector[0] >> 10;
                                ent.stepY = vector[1] >> 10;
                                if (ent.frameTime >= 4000) {
                                    ent.nextAction();
                                }
                                break;
                            }
                            case 9: {
                                int[] vector = GameUtils.normalizeVector(-dx, 0, 76 * GameScreen.elapsedTicks);
                                ent.stepX = vector[0] >> 10;
                                ent.stepY = vector[1] >> 10;
                                ent.frameTime += GameScreen.elapsedTicks;
                                ent.facing = ent.directionOf(ent.stepX);
                                ent.setAnimation(1);
                                if (ent.distSq >= 4761) {
                                    ent.nextAction();
                                }
                                break;
                            }
                            case 10:
                            case 11:
                                ent.setAnimation(0);
                                ent.frameTime += GameScreen.elapsedTicks;
                                if (ent.frameTime > (ent.action == 11 ? 3000 : 1000)) {
                                    ent.frameTime = 0;
                                    ent.facing = ent.directionOf(player.xFixed - ent.xFixed);
                                    ent.nextAction();
                                }
                                break;
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 23:
                                if (dx * dx <= 2116 && dy * dy << 4 <= 2116
                                        && (ent.facing == '\u0001' && player.xFixed <= ent.xFixed
                                                || ent.facing == '\0' && player.xFixed >= ent.xFixed)
                                        && ent.frameTime >= ent.sprite.duration[ent.animFrame] - ent.sprite.duration[ent.animFrame] / 50
                                        && (mode != 0 || player.action != 24)) {
                                    ent.attackEntity(player, -pushback, null);
                                    if (ent.action == 15 || ent.action == 23) {
                                        player.knockBack(ent);
                                    }
                                }
                                if (ent.isFrameDone()) {
                                    ent.nextAction();
                                }
                                break;
                            case 18:
                            case 45:
                            case 57:
                            case 58:
                            case 59:
                            case 67:
                                ent.xFixed = ent.targetX * ent.frameTime / ent.moveDuration + ent.startX;
                                ent.yFixed = ent.targetY * ent.frameTime / ent.moveDuration + ent.startY;
                                if (ent.frameTime >= ent.moveDuration) {
                                    if ((ent.action == 18 && ent.distSq <= 2116 && ent.frameTime >= ent.sprite.duration[ent.animFrame]
                                            || ent.action == 58 && dx * dx < 25 && dy * dy << 2 < 200)
                                            && (mode != 0 || player.action != 24)) {
                                        ent.attackEntity(player, -pushback, null);
                                        player.knockBack(ent);
                                    }
                                    ent.nextAction();
                                }
                                break;
                            case 20:
                                if (ent.isFrameDone()) {
                                    ent.active = false;
                                    ent.visible = false;
                                    ent.dropParticles(true);
                                }
                                break;
                            case 21: {
                                int[] vector = GameUtils.normalizeVector(dx, dy, 38);
                                ent.targetX = vector[0] >> 10;
                                ent.targetY = vector[1] >> 10;
                                ent.stepX = ent.targetX * GameScreen.elapsedTicks;
                                ent.stepY = ent.targetY * GameScreen.elapsedTicks;
                                if (ent.distSq <= 1587) {
                                    if (mode != 0 || player.action != 24) {
                                        ent.attackEntity(player, 0, null);
                                        player.knockBack(ent);
                                    }
                                    ent.nextAction();
                                }
                                if (ent.frameTime >= 3000) {
                                    ent.nextAction();
                                }
                                break;
                            }
                            case 24:
                            case 25:
                                ent.stepX = ent.targetX * GameScreen.elapsedTicks;
                                ent.stepY = ent.targetY * GameScreen.elapsedTicks;
                                if (ent.distSq <= 242 && (mode != 0 || player.action != 24)) {
                                    ent.attackEntity(player, 0, null);
                                    player.knockBack(ent);
                                }
                                if (ent.frameTime >= 1000) {
                                    ent.nextAction();
                                }
                                break;
                            case 26: {
                                ent.stepX = ent.targetX * GameScreen.elapsedTicks;
                                ent.stepY = ent.targetY * GameScreen.elapsedTicks;
                                int dxSq = dx * dx;
                                int dySq = dy * dy << 2;
                                if (ent.type == 26) {
                                    if (ent.frameTime >= ent.moveDuration) {
                                        GameEngine.vibrate(300);
                                        ent.action = 56;
                                        ent.setAnimation(ent.animFrame + 1);
                                        ent.stepX = 0;
                                        ent.stepY = 0;
                                    }
                                    break;
                                }
                                if (dxSq < 25 && dySq < 200) {
                                    if (player.action != 24) {
                                        ent.attackEntity(player, -pushback, null);
                                        ent.active = false;
                                        ent.visible = false;
                                    }
                                    break;
                                }
                                if (ent.type != 27 && ent.type != 24) {
                                    break;
                                }
                                if (ent.frameTime > 540) {
                                    ent.stepX = 0;
                                    ent.stepY = 0;
                                }
                                if (ent.isFrameDone()) {
                                    ent.active = false;
                                    ent.visible = false;
                                }
                                break;
                            }
                            case 27:
                                if (dx * dx <= 2116 && dy * dy << 4 <= 2116
                                        && ent.frameTime <= ent.sprite.duration[ent.animFrame] << 3
                                        && (ent.facing == '\u0001' && player.xFixed <= ent.xFixed
                                                || ent.facing == '\0' && player.xFixed >= ent.xFixed)
                                        && player.health > 0 && (mode != 0 || player.action != 24)) {
                                    ent.attackEntity(player, -pushback, null);
                                    if (player.health > 0) {
                                        player.knockBack(ent);
                                    }
                                }
                                if (ent.frameTime >= ent.sprite.duration[ent.animFrame] << 3) {
                                    ent.nextAction();
                                }
                                break;
                            case 28:
                                if (ent.isFrameDone()) {
                                    ent.launchEffect(ent.xFixed + ((ent.facing == '\0' ? 28 : -28) << 10), ent.yFixed,
                                            ent.xFixed + ((ent.facing == '\0' ? 28 : -28) << 10), -188416, 1, -1);
                                    ent.nextAction();
                                }
                                break;
                            case 29: {
                                if (!ent.isFrameDone()
                                        && (ent.type != 14 || ent.frameTime <= 260 || ent.frameTime >= 250 + GameScreen.elapsedTicks)) {
                                    break;
                                }
                                int offset = (ent.facing == '\0' ? 28 : -28) << 10;
                                ent.launchEffect(ent.xFixed + offset, ent.yFixed, ent.xFixed + (offset << 3), ent.yFixed, 0, -1);
                                ent.nextAction();
                                break;
                            }
                            case 33:
                                // Delayed hit from the player
                                if (ent.hitTime > 0L && GameScreen.totalTicks >= ent.hitTime + 500L) {
                                    ent.hitTime = 0L;
                                    player.attackEntity(ent, -ent.pendingPushback, null);
                                    if (ent.type == 33) {
                                        ent.nextAction();
                                        break;
                                    }
                                    if (ent.action == 47 && player.action == 30) {
                                        ent.throwBack();
                                    }
                                }
                                break;
                            case 40: {
                                int[] vector = GameUtils.normalizeVector(0,
                                        dy + (ent.facingRight ? -GameUtils.fieldHeight : GameUtils.fieldHeight),
                                        38 * GameScreen.elapsedTicks);
                                ent.stepX = vector[0] >> 10;
                                ent.stepY = vector[1] >> 10;
                                ent.setAnimation(1);
                                ent.facing = ent.directionOf(ent.stepX);
                                if (ent.facingRight && ent.tileY <= 10 || !ent.facingRight && ent.tileY >= GameUtils.fieldHeight - 23) {
                                    ent.facingRight = !ent.facingRight;
                                    ent.nextAction();
                                }
                                break;
                            }
                            case 41: {
                                int side = dx > 0 ? -5 : 5;
                                if (!ent.facingRight) {
                                    side = -side;
                                }
                                if (dx != 0) {
                                    int[] vector = GameUtils.normalizeVector(-dy * side / dx, side, 38 * GameScreen.elapsedTicks);
                                    ent.stepX = vector[0] >> 10;
                                    ent.stepY = vector[1] >> 10;
                                }
                                ent.setAnimation(1);
                                if (ent.yFixed + ent.stepY <= 0) {
                                    ent.facingRight = !ent.facingRight;
                                    ent.stepY = -ent.stepY;
                                }
                                ent.facing = ent.directionOf(ent.stepX);
                                if (ent.frameTime > 7000) {
                                    ent.frameTime = 0;
                                    ent.nextAction();
                                }
                                break;
                            }
                            case 42: {
                                int[] vector = GameUtils.normalizeVector(
                                        dx + (ent.facingRight ? -GameUtils.areaWidth : GameUtils.areaWidth), 0,
                                        38 * GameScreen.elapsedTicks);
                                ent.stepX = vector[0] >> 10;
                                ent.stepY = vector[1] >> 10;
                                ent.setAnimation(1);
                                ent.facing = ent.directionOf(ent.stepX);
                                if (ent.facingRight && ent.tileX - GameScreen.cameraX <= 5
                                        || !ent.facingRight && ent.tileX - GameScreen.cameraX >= GameUtils.areaWidth) {
                                    ent.facingRight = !ent.facingRight;
                                    ent.nextAction();
                                }
                                break;
                            }
                            case 43:
                                if (activeUnitCount >= 6) {
                                    ent.setAnimation(0);
                                    ent.nextAction();
                                    break;
                                }
                                ent.facing = ent.directionOf(dx);
                                if (ent.isFrameDone()) {
                                    spawnUnit(ent, spawnTypeFor(ent.type));
                                    ent.nextAction();
                                }
                                break;
                            case 47:
                                if (ent.frameTime > 4000) {
                                    ent.nextAction();
                                }
                                break;
                            case 48:
                            case 49:
                                if (ent.isFrameDone()) {
                                    ent.nextAction();
                                }
                                break;
                            case 52:
                            case 66:
                                if (ent.isFrameDone()) {
                                    if (ent.health < 0) {
                                        ent.script = retreatScript;
                                        if (ent.type == 16) {
                                            ent.scriptIndex = -1;
                                            recallAll();
                                        } else {
                                            ent.scriptIndex = (byte) (ent.action == 66 ? 1 : 0);
                                        }
                                        ent.nextAction();
                                    } else if (ent.action == 66 && ent.script == retreatScript && ent.health > 0) {
                                        if (ent.type != 16) {
                                            ent.scriptIndex = -1;
                                            ent.restartScript();
                                        }
                                    } else if (ent.action == 66 && (ent.type == 13 || ent.type == 16)) {
                                        shotCount = 0;
                                        ent.rewindScript(1026);
                                    } else {
                                        ent.nextAction();
                                    }
                                }
                                break;
                            case 53:
                                ent.stepX = ent.targetX * GameScreen.elapsedTicks;
                                if (ent.frameTime >= ent.moveDuration) {
                                    if (ent.health > 0) {
                                        ent.setAction(66);
                                    } else {
                                        ent.script = retreatScript;
                                        if (ent.type == 16) {
                                            ent.scriptIndex = -1;
                                            recallAll();
                                        } else {
                                            ent.scriptIndex = 1;
                                        }
                                        ent.nextAction();
                                    }
                                }
                                break;
                            case 54:
                                if ((ent.frameTime & 0x7f) >= 80) {
                                    ent.sprite = GameScreen.unitSheets[15];
                                } else {
                                    ent.sprite = GameScreen.unitSheets[19];
                                }
                                if (ent.isFrameDone()) {
                                    if (ent.facingRight) {
                                        ent.sprite = GameScreen.unitSheets[19];
                                    } else {
                                        ent.sprite = GameScreen.unitSheets[15];
                                    }
                                    ent.facingRight = !ent.facingRight;
                                    ent.nextAction();
                                }
                                break;
                            case 55:
                                if (ent.isFrameDone() && ent.type <= 16) {
                                    ent.nextAction();
                                    ent.frameTime = ent.sprite.duration[ent.animFrame];
                                }
                                break;
                            case 56:
                                if (ent.isFrameDone()) {
                                    if (ent.type == 26) {
                                        ent.active = false;
                                        ent.visible = false;
                                    } else {
                                        ent.nextAction();
                                    }
                                }
                                break;
                            case 61:
                                if (ent.startY < maxRadius << 10) {
                                    ent.startY += GameEngine.frameDelta << 4;
                                }
                                if (ent.startX < ent.width << 10) {
                                    ent.startX += GameEngine.frameDelta << 6;
                                    break;
                                }
                                ent.nextAction();
                                break;
                            case 62:
                                if (ent.frameTime > 750) {
                                    ent.nextAction();
                                }
                                break;
                            case 63:
                                if (ent.frameTime > 750) {
                                    if (ent.type != 16) {
                                        ent.script = defaultScript;
                                    }
                                    ent.nextAction();
                                }
                                break;
                            case 64:
                                if (ent.startY > 0) {
                                    ent.startY -= GameEngine.frameDelta << 6;
                                }
                                if (ent.startX > 0) {
                                    ent.startX -= GameEngine.frameDelta << 8;
                                    break;
                                }
                                ent.active = false;
                                ent.visible = false;
                                if (GameScreen.allUnitsDone()) {
                                    GameScreen.startEvent();
                                }
                                bossEntity = null;
                                GameUtils.unlockedCodes |= 1 << GameUtils.scores[0] + 3 * (ent.type - 13);
                                OmnitrixScreen.pendingText = new StringBuffer().append(OmnitrixScreen.codeTable[GameUtils.scores[0]][ent.type - 13])
                                        .append("\n\n").toString();
                                GameScreen.instance.setState(74);
                                break;
                            case 65:
                                if (ent.frameTime - ent.sprite.duration[ent.animFrame] > 1100) {
                                    if (ent.type == 16) {
                                        ent.script = explodeScript;
                                        ent.scriptIndex = -1;
                                        ent.nextAction();
                                        break;
                                    }
                                    ent.active = false;
                                    ent.visible = false;
                                    GameScreen.releaseWaitingUnits();
                                    if (GameScreen.allUnitsDone()) {
                                        GameScreen.startEvent();
                                    }
                                    if (ent.type >= 13 && ent.type <= 16) {
                                        bossEntity = null;
                                        GameUtils.unlockedCodes |= 1 << GameUtils.scores[0] + 3 * (ent.type - 13);
                                        OmnitrixScreen.pendingText = new StringBuffer()
                                                .append(OmnitrixScreen.codeTable[GameUtils.scores[0]][ent.type - 13]).append("\n\n")
                                                .toString();
                                        GameScreen.instance.setState(74);
                                    }
                                    ent.dropParticles(false);
                                }
                                break;
                            case 72:
                                if (ent.isFrameDone()) {
                                    ent.active = false;
                                    ent.visible = false;
                                    ent.stepY = 0;
                                }
                                break;
                            default: {
                                int[] vector = GameUtils.normalizeVector(dx, dy, 38 * GameScreen.elapsedTicks);
                                ent.stepX = vector[0] >> 10;
                                ent.stepY = vector[1] >> 10;
                                ent.facing = ent.directionOf(ent.stepX);
                                ent.setAnimation(1);
                                if (ent.action == 3 && dx * dx <= 2116 && dy * dy << 4 <= 2116
                                        && (ent.facing == '\u0001' && player.xFixed <= ent.xFixed
                                                || ent.facing == '\0' && player.xFixed >= ent.xFixed)
                                        || ent.action == 5 && ent.distSq < 8464
                                        || ent.action == 6 && (ent.distSq < 12 || ent.frameTime >= 4000)) {
                                    ent.nextAction();
                                }
                                break;
                            }
                        }
                    }
                }
                if (entities[i].type >= 18 && entities[i].type <= 22 || entities[i].type == 34) {
                    // Show the hint of an obstacle that the player is reaching
                    if (entities[i].type != 34 && GameScreen.statusTimer <= 0 && entities[i].action == 1
                            && entities[i].tileX - player.tileX < 46 && entities[i].tileX - player.tileX > -11) {
                        if (entities[i].type == 21) {
                            GameScreen.cursorSprite = 38;
                            GameScreen.cursorFrame = 25;
                            GameScreen.hintHeight = 64;
                        } else if (entities[i].type == 20) {
                            GameScreen.cursorSprite = 37;
                            GameScreen.cursorFrame = 28;
                            GameScreen.hintHeight = 79;
                        } else if (entities[i].type == 18) {
                            GameScreen.cursorSprite = 36;
                            GameScreen.cursorFrame = 24;
                            GameScreen.hintHeight = 89;
                        } else if (entities[i].type == 19) {
                            GameScreen.cursorSprite = -1;
                            GameScreen.cursorFrame = 25;
                            GameScreen.hintHeight = 64;
                        } else {
                            GameScreen.cursorSprite = -2;
                            GameScreen.cursorFrame = 24;
                            GameScreen.hintHeight = 64;
                        }
                        GameScreen.updateHudPositions();
                        GameScreen.toastTimer = 200;
                        GameScreen.targetUnit = i;
                    }
                } else {
                    int collision = 0;
                    if (entities[i].type <= 16) {
                        collision = entities[i].checkBounds(entities[i].type == 0 ? GameScreen.scrollMin : -92,
                                entities[i].type == 0 ? GameScreen.scrollMax : GameScreen.mapPixelWidth + 92);
                        Entity blocker = null;
                        for (int k = 0; k < blockers.length; k++) {
                            if (blockers[k].active) {
                                collision |= collisionCheck(entities[i], blockers[k], false);
                            }
                            if ((collision & 4) == 4 && blocker == null) {
                                blocker = blockers[k];
                            }
                        }
                        if (entities[i].type == 0 && (collision & 4) == 4 && invulnerableTimer <= 0 && player.action != 53) {
                            if (player.facing == '\0') {
                                if (player.tileX > blocker.tileX + (player.tileY >> 1)) {
                                    player.facing = '\u0001';
                                } else {
                                    player.facing = '\0';
                                }
                            } else if (player.tileX > blocker.tileX + (player.tileY >> 2)) {
                                player.facing = '\u0001';
                            } else {
                                player.facing = '\0';
                            }
                            blocker.attackEntity(player, (player.tileY >> 2) + (blocker.type == 19 ? 5 : 0), null);
                            player.knockBack(blocker);
                        }
                    } else if (entities[i].type != 33 && entities[i].type != 34 && entities[i].type != 26) {
                        entities[i].active = entities[i].visible;
                    }
                    if (entities[i].type == 0 || entities[i].action != 45) {
                        if ((collision & 1) == 0) {
                            entities[i].xFixed += entities[i].stepX;
                        }
                        if ((collision & 2) == 0) {
                            entities[i].yFixed += entities[i].stepY;
                        }
                        if (entities[i].type != 0 && entities[i].script == defaultScript && (collision & 1) != 0) {
                            entities[i].facingRight = !entities[i].facingRight;
                            entities[i].nextAction();
                        }
                    }
                    entities[i].setFixedPosition(entities[i].xFixed, entities[i].yFixed);
                }
                entities[i].frameTime += GameScreen.elapsedTicks;
                if (entities[i].type != 21 && entities[i].type != 18) {
                    entities[i].visible = entities[i].tileX + GameUtils.viewMargin > GameScreen.cameraX
                            && entities[i].tileX - GameUtils.viewMargin < GameScreen.cameraX + GameUtils.areaWidth;
                } else {
                    entities[i].visible = entities[i].tileX + GameUtils.wideMargin > GameScreen.cameraX
                            && entities[i].tileX - GameUtils.wideMargin < GameScreen.cameraX + GameUtils.areaWidth;
                }
            } else {
                entities[i].visible = false;
            }
        }
        activeUnitCount = unitCount;
    }

    public Entity() {
    }

    /**
     * Constructor of the character that requires loading of the values of the bytes from the level data.
     */
    public Entity(DataInputStream dis, int entityIndex) throws IOException {
        this();

        this.facing = (char) GameUtils.randomRange(0, 2);

        this.type = dis.readByte();

        if (type == 23) {
            type = 33;
        } else if (type == 24) {
            type = 34;
        }

        // Acquisition of the route bytes.
        int len = dis.readUnsignedByte();
        routed = false;

        if (len > 0) {
            this.route = new byte[len];
            for (int i = 0; i < len; i++) {
                this.route[i] = (byte) (dis.readUnsignedByte() - 1);
            }
        }

        // Coords character (x,y):
        this.tileX = (short) (dis.readUnsignedShort() * 46 / 64);
        this.tileY = (short) (dis.readUnsignedByte() * 46 / 64 - 92);

        if (this.type >= 18 && this.type != 33) {
            this.tileX = (short) (this.tileX / 46 * 46);
            this.tileY = 0;
        }

        this.xFixed = this.tileX << 10;
        this.yFixed = this.tileY << 10;

        // Visibility control settings of the class Entity
        if ((this.type >= 18 && this.type <= 22) || this.type == 33 || this.type == 34) {
            this.routed = true;
            this.visible = true;
            this.active = true;
            this.facing = 0;
        } else {
            this.visible = false;
            this.active = false;
        }
        this.pendingAction = -1;

        // Setting specific type of health data
        if (this.type <= 22) {
            this.health = Entity.healthTable[this.type];
        } else if (this.type == 33 || this.type == 34) {
            this.health = 40;
        }

        // Define behavior based on entity type
        if ((this.type >= 18 && this.type <= 22) || (this.type >= 13 && this.type <= 16)) {
            this.script = typeScripts[this.type];
        } else if (this.type == 33) {
            this.script = ballistaScript;
        } else if (this.type == 34) {
            this.script = cannonScript;
        } else {
            this.script = defaultScript;
        }

        rewindScript(1024);

        if ((type >= 18 && type <= 22) || type == 33 || type == 34) {
            this.scriptIndex = 0;
            return;
        }
        if (type >= 13 && type <= 16) {
            this.routed = true;
        }
        this.scriptIndex = (byte) (entityIndex % defaultScript.length);
    }

    /**
     * Activates the entity; if it stands inside the camera it is moved just outside of it.
     */
    public final void activate() {
        active = true;
        visible = true;

        if (GameScreen.cameraX <= this.tileX && GameScreen.cameraX + GameUtils.areaWidth >= tileX) {
            this.setTilePosition(GameScreen.cameraX + (tileX <= player.tileX ? -46 : GameUtils.areaWidth + 46), this.tileY);
        }

        pushOutOfBlockers();

        if (route.length > 3 && route[3] == 1) {
            this.visible = false;
            this.script = explodeScript;
            rewindScript(1024);
        }
        if (type >= 13 && type <= 16) {
            Entity.bossEntity = this;
        }
    }

    public final void computeWidth() {
        if (sprite != null) {
            int[] offs = sprite.getBounds(0, 0);
            width = -offs[0] + offs[2];
        } else {
            width = 23;
        }
        if (type >= 23 && type <= 32) {
            width = 23;
            return;
        }
        if (type >= 1 && type <= 3) {
            width = (width >> 2) * 3;
        }
    }

    public final void paint(Graphics g, int camX, int camY) {
        int xPos = this.tileX - camX;
        int yPos = this.tileY - camY;

        if (this.sprite == null) return;

        // Blink while invulnerable or dying
        if ((frameTime & 0x7f) >= 64 && (type == 0 && invulnerableTimer > 0 || action == 65) && type != 16) return;
        if ((type != 16 || action < 55) && (type <= 16 || type == 28) && script != explodeScript) {
            g.setColor(GameScreen.bgColor);
            GameUtils.resetClip();
            if (type <= 16) {
                g.fillArc(xPos - (width >> 1), yPos - 5, width, 11, 0, 360);
            } else if (action == 58) {
                g.fillArc(xPos - (width >> 1), GameScreen.hudOffsetY + (targetY + startY >> 10), width, 11, 0, 360);
            }
        }
        try {
            if (script != explodeScript) {
                this.sprite.mirrored[this.animFrame] = this.facing == '\u0001';
                this.sprite.paintAnimation(g, xPos, yPos, this.animFrame, this.sprite.getFrameIndex(this.animFrame, frameTime));
                this.sprite.mirrored[this.animFrame] = this.facing != '\u0001';
            } else {
                GameUtils.resetClip();
                GameEngine.graphics.setColor(2886449);
                GameEngine.graphics.fillArc(xPos - (this.startX >> 11), yPos - (this.startY >> 11), this.startX >> 10,
                        this.startY >> 10, 0, 360);

                this.sprite.mirrored[this.animFrame] = this.facing == '\u0001';

                if (this.type == 16 && action == 61) {
                    this.sprite.paintAnimation(g, xPos + (this.facing == '\0' ? -(this.width >> 1) : this.width >> 1), yPos,
                            this.animFrame, 7);
                }

                if ((action == 63 || this.type == 16 && action == 62) && (frameTime & 0x7f) >= 64) {
                    if (this.type != 16) {
                        this.sprite.paintAnimation(g, xPos, yPos, this.animFrame, this.sprite.getFrameIndex(this.animFrame, frameTime));
                    } else {
                        this.sprite.paintAnimation(g, xPos + (this.facing == '\0' ? -(this.width >> 1) : this.width >> 1), yPos,
                                this.animFrame, 7);
                    }
                }

                this.sprite.mirrored[this.animFrame] = this.facing != '\u0001';
            }

            if (player.action == 68) {
                int shieldFrame = player.facing == '\0' ? 25 : 27;
                int ofsY;
                if (mode == 1) {
                    ofsY = 89;
                } else if (mode == 2) {
                    ofsY = 79;
                } else {
                    ofsY = 64;
                }
                GameScreen.unitSheets[18].paintAnimation(GameEngine.graphics,
                        player.tileX - GameScreen.cameraX,
                        player.tileY - ofsY + GameScreen.hudOffsetY,
                        shieldFrame,
                        GameScreen.unitSheets[18].getFrameIndex(shieldFrame, player.frameTime));
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("ERROR ON Entity.paint()\n").append(this.toString())
                    .append("\ndirection: ").append((int) this.facing).append("\nanimation: ")
                    .append((int) this.animFrame).toString());
            System.out.println(ex.getClass());
            ex.printStackTrace();
        }
    }

    final void setAnimation(int index) {
        if (type == 10)
            index += 20;
        else if (type == 12)
            index += 37;

        if (index != this.animFrame) {
            this.animFrame = (char) index;
            this.frameTime = 0;
        }
    }

    private boolean isFrameDone() {
        if (this.frameTime >= this.sprite.duration[this.animFrame]) return true;
        else return false;
    }

    private final void enterRoute() {
        this.routed = true;
        this.script = typeScripts[this.type];
        this.scriptIndex = -1;
        this.rewindScript(1024);
    }

    private final void attackEntity(Entity victim, int pushback, Entity hazard) {
        if (victim.action >= 53 && victim.action <= 67 && victim.action != 59) return;
        if (victim == player && (GameUtils.debugMode || invulnerableTimer > 0))
            return;

        // Attack power depending on the action being done by the entity "this"
        int attackPower = actionTable[0];
        switch (this.action) {
            case 12:
            case 13:
            case 14: {
                int attackType = this.action - 12;
                if (this.type == 0) {
                    if (mode == 0)
                        attackPower = actionTable[this.type * 3 + attackType];
                    else
                        attackPower = actionTable[51 + (mode - 1) * 3 + attackType];
                } else {
                    attackPower = actionTable[this.type * 3 + attackType];
                }
                break;
            }
            case 15:
                if (this.type == 13)
                    attackPower = actionTable[74];
                else
                    attackPower = actionTable[79];
                break;
            case 18:
                if (this.type != 0)
                    attackPower = actionTable[72];
                break;
            case 19: attackPower = actionTable[80]; break;
            case 20: attackPower = actionTable[81]; break;
            case 21: attackPower = actionTable[89]; break;
            case 22: attackPower = actionTable[87]; break;
            case 23: attackPower = actionTable[82]; break;
            case 24:
            case 25:
                if (this.type >= 1 && this.type <= 4) {
                    attackPower = actionTable[70];
                    break;
                }
                if (this.type >= 5 && this.type <= 8) {
                    attackPower = actionTable[71];
                    break;
                }
                if (this.type >= 9 && this.type <= 12) {
                    attackPower = actionTable[73];
                    break;
                }
                if (this.type == 16) {
                    attackPower = actionTable[78];
                    break;
                }
                if (this.type != 13 && (this.type != 0 || mode != 1)) {
                    if (this.type == 0 && mode == 3)
                        attackPower = actionTable[85];
                    break;
                }
                attackPower = actionTable[75];
                break;
            case 26:
                attackPower = actionTable[this.type - 23 + 60];
                break;
            case 27: attackPower = actionTable[77]; break;
            case 28: attackPower = actionTable[87]; break;
            case 29: attackPower = actionTable[87]; break;
            case 30: attackPower = actionTable[67]; break;
            case 33:
                if (victim.action == 33)
                    attackPower = actionTable[51 + (mode - 1) * 3 + this.action - 13] / 3;
                else
                    attackPower = actionTable[51 + (mode - 1) * 3 + this.action - 13];
                break;
            case 58: attackPower = actionTable[81]; break;
            default: break;
        }

        if (hazard != null) {
            switch (hazard.type) {
                case 24: attackPower = actionTable[82]; break;
                case 25: attackPower = actionTable[81]; break;
                case 26: attackPower = actionTable[83]; break;
                default: break;
            }
        }

        // The alien forms receive less damage
        if (victim.type == 0 && mode != 0) {
            if (mode == 1)
                attackPower = attackPower * 7 / 10;
            else if (mode == 2)
                attackPower = (attackPower << 3) / 10;
            else if (mode == 3)
                attackPower = attackPower * 6 / 10;
        }

        victim.health -= attackPower;

        int y = (this.type >= 18 && this.type <= 22 || this.type == 34 ? player.tileY : this.tileY) - 30
                + (GameUtils.areaHeight - 92);

        if (victim.type != 0) {
            GameUtils.score += 10;
            killCount++;
            GameScreen.displayX = GameUtils.areaWidth << 10;
            killTimer = killTime;

            if (mode == 1 && victim.type == 18)
                GameUtils.spawnParticle(victim.tileX + pushback, y, GameScreen.hitFx[1], GameScreen.effectSheet);

            if (victim.type >= 18 && victim.type <= 22 || this.type == 34)
                return;
            if (victim.type == 16 && victim.action == 47)
                return;
            if (!victim.routed && victim.type != 33)
                victim.enterRoute();

            if (victim.action == 47) {
                if (player.action == 30) {
                    GameUtils.spawnParticle(victim.tileX, y,
                            player.xFixed < victim.xFixed ? GameScreen.slashRightFx : GameScreen.slashLeftFx,
                            GameScreen.effectSheet);
                } else {
                    GameUtils.spawnParticle(victim.tileX, victim.tileY + (GameUtils.areaHeight - 92),
                            GameScreen.groundHitFx, GameScreen.effectSheet);
                    victim.setAnimation(6);
                }
            } else {
                if (victim.type >= 1 && victim.type <= 4)
                    GameUtils.spawnParticle(victim.tileX + pushback, y, GameScreen.hitFx[0], GameScreen.effectSheet);
                else
                    GameUtils.spawnParticle(victim.tileX + pushback, y, GameScreen.hitFx[1], GameScreen.effectSheet);

                if (victim.type == 33) return;

                victim.setAction(52);

                if (victim.type >= 13 && victim.type <= 16 && this.action == 12) {
                    if (shotCount <= 1)
                        shotCount++;
                    else {
                        shotCount = 0;
                        victim.rewindScript(1026);
                    }
                }
            }

            if (victim.health > 0 && victim.health < 10 && victim.script != retreatScript && victim.type != 16) {
                victim.script = retreatScript;
                victim.scriptIndex = -1;
                victim.nextAction();
                return;
            }
        } else {
            if (this.type != 19 && this.type != 22 && this.type != 34) {
                GameUtils.spawnParticle(victim.tileX, y, GameScreen.hitFx[2], GameScreen.effectSheet);
            } else {
                GameEngine.vibrate(500);
                GameUtils.spawnParticle(this.tileX + pushback, y, GameScreen.hitFx[4], GameScreen.effectSheet);
            }
            if (player.health <= 0) {
                if (mode != 0) {
                    player.setAction(46);
                    return;
                }
                player.setAction(56);
                return;
            }
            player.setAction(52);
        }
    }

    /**
     * Pushes this entity back, away from the given one.
     */
    private final void knockBack(Entity attacker) {
        if (this.type == 0 && player.health <= 0)
            return;

        if (this.type == 0 && (this.action >= 53 && this.action <= 67 || GameUtils.debugMode || invulnerableTimer > 0)
                && (attacker.type < 18 || attacker.type > 22) && attacker.type != 34)
            return;

        final int targetFacing = (attacker.type >= 18 && attacker.type <= 22) || attacker.type == 34 ? this.facing + 1 & 1 : attacker.facing;

        this.facing = (targetFacing == 0 ? '\u0001' : '\0');
        this.targetX = (targetFacing == 0 ? 57 : -57);
        this.stepY = 0;
        this.targetY = 0;
        this.frameTime = 0;
        if (mode != 0)
            this.moveDuration = 300;
        else
            this.moveDuration = 500;

        this.action = 53;

        if (this.type == 16)
            this.setAnimation(6);
        else
            this.setAnimation(this == player && mode != 0 ? 6 : 7);
    }

    /**
     * Launches a free effect from (fromX, fromY) towards (toX, toY).
     */
    private final void launchEffect(int fromX, int fromY, int toX, int toY, int path, int spawnType) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].active) continue;

            effects[i].sprite = this.sprite;

            switch (this.type) {
                case 0:
                    effects[i].sprite = GameScreen.unitSheets[0];
                    effects[i].animFrame = (char) (spawnType == 26 ? 14 : 12);
                    effects[i].type = (byte) spawnType;
                    break;
                case 2:
                case 3:
                case 4:
                    effects[i].type = 23;
                    effects[i].animFrame = this.type == 4 ? '\u000b' : '\n';
                    break;
                case 6:
                    effects[i].type = 27;
                    effects[i].animFrame = '\u0010';
                    break;
                case 7:
                    effects[i].type = 28;
                    effects[i].animFrame = '\u0011';
                    break;
                case 14:
                    effects[i].type = 29;
                    effects[i].animFrame = '\r';
                    break;
                case 16:
                    effects[i].type = 29;
                    effects[i].animFrame = '\r';
                    break;
                default:
                    break;
            }

            effects[i].script = spawnScripts[path];

            if (path == 1) {
                effects[i].setFixedPosition(fromX, fromY
                        + (this.sprite.getBounds(this.animFrame, this.sprite.getFrameIndex(this.animFrame, this.frameTime))[1] << 10));
            } else effects[i].setFixedPosition(fromX, fromY);
            effects[i].active = true;
            effects[i].visible = true;
            effects[i].frameTime = 0;
            effects[i].facing = fromX < toX ? '\0' : '\u0001';
            effects[i].scriptIndex = -1;
            effects[i].rewindScript(1024);

            if (path != 0) {
                startMove(toX, toY, 1000, effects[i]);
                return;
            }

            final int[] vector = GameUtils.normalizeVector(toX - fromX >> 10, toY - fromY >> 10, 114);
            effects[i].targetX = (vector[0] >> 10);
            effects[i].targetY = (vector[1] >> 10);

            if (spawnType == 26) {
                if (effects[i].facing == '\u0001')
                    effects[i].setTilePosition(GameUtils.randomRange(GameScreen.cameraX + GameUtils.areaWidth - 46,
                            GameScreen.cameraX + GameUtils.areaWidth), -138);
                else
                    effects[i].setTilePosition(GameUtils.randomRange(GameScreen.cameraX, GameScreen.cameraX + 46), -138);

                effects[i].moveDuration = 1800;
                return;
            }
            break;
        }
    }

    private static final void startMove(int x, int y, int duration, Entity e) {
        e.startX = e.xFixed;
        e.startY = e.yFixed;
        e.targetX = x - e.xFixed;
        e.targetY = y - e.yFixed;
        e.moveDuration = duration;
        e.frameTime = 0;
    }

    private void setTilePosition(int newX, int newY) {
        this.tileX = (short) newX;
        this.tileY = (short) newY;
        this.xFixed = newX << 10;
        this.yFixed = newY << 10;
    }

    private void setFixedPosition(int newX, int newY) {
        this.xFixed = newX;
        this.yFixed = newY;
        this.tileX = (short) (newX >> 10);
        this.tileY = (short) (newY >> 10);
    }

    private final void updateParticles() {
        int dt = GameScreen.elapsedTicks;
        for (int i = 0; i < particleCount; i++) {
            final int distX = this.xFixed - particles[i][1];
            final int distY = this.yFixed - 30000 - particles[i][2];

            switch (particles[i][7]) {
                case 0: // Launch upwards
                    particles[i][8] = GameUtils.randomRange(2500, 2800);
                    particles[i][4] = -GameUtils.randomRange(4000, 5000);
                    particles[i][3] = GameUtils.randomRange(0, 2000) - 1000;
                    particles[i][7]++;
                    break;

                case 1: // Slow down
                    particles[i][4] = particles[i][4] * (1024 - FRICTION_RISE) >> 10;
                    particles[i][3] = particles[i][3] * (1024 - FRICTION_DRAG) >> 10;

                    if (particles[i][8] > 0 && particles[i][4] <= -1024) {
                        break;
                    }
                    particles[i][8] = 1500;
                    particles[i][5] = 0;
                    particles[i][7]++;
                    break;

                case 2: // Bob until the player comes near
                    particles[i][5] += 7 - (dt * 7 >> 5);

                    try {
                        particles[i][4] = GameUtils.cos(particles[i][5]) >> 1;
                    } catch (Exception e) {
                    }
                    if (particles[i][8] <= 0 && distX * (distX >> 10) + distY * (distY >> 10) >> 10 <= 14400) {
                        particles[i][7]++;
                        particles[i][8] = GameUtils.randomRange(2500, 2800);
                        particles[i][4] = GameUtils.randomRange(0, 10000) - 5000;
                        particles[i][3] = GameUtils.randomRange(0, 10000) - 5000;
                    }
                    break;

                case 3: // Scatter and slow down
                    particles[i][4] = particles[i][4] * (1024 - FRICTION_BURST) >> 10;
                    particles[i][3] = particles[i][3] * (1024 - FRICTION_BURST) >> 10;

                    if (particles[i][8] > 0 && (Math.abs(particles[i][4]) >= 2048 || Math.abs(particles[i][3]) >= 2048)) {
                        break;
                    }
                    particles[i][8] = GameUtils.randomRange(2000, 3500);
                    particles[i][5] = 0;
                    particles[i][6] = GameUtils.randomRange(4, 8);
                    particles[i][7]++;
                    break;

                case 4: // Gravitate towards the player
                    if (i % 2 == 0)
                        particles[i][5] += particles[i][6] - (particles[i][6] * dt >> 5);
                    else
                        particles[i][5] -= particles[i][6] - (particles[i][6] * dt >> 5);

                    if (particles[i][5] < 0)
                        particles[i][5] += 360;
                    else if (particles[i][5] > 360)
                        particles[i][5] -= 360;

                    particles[i][4] += distY >> 6;
                    particles[i][3] += distX >> 6;

                    if (i % 2 == 0) {
                        particles[i][4] += GameUtils.sin(particles[i][5]) >> 1;
                        particles[i][3] += GameUtils.cos(particles[i][5]) >> 2;
                    } else {
                        particles[i][4] += GameUtils.sin(particles[i][5]) >> 2;
                        particles[i][3] += GameUtils.cos(particles[i][5]) >> 1;
                    }

                    particles[i][4] = particles[i][4] * (1024 - FRICTION_DRAG) >> 10;
                    particles[i][3] = particles[i][3] * (1024 - FRICTION_DRAG) >> 10;

                    if (particles[i][8] < 0)
                        particles[i][7]++;
                    break;

                case 5: // Get collected by the player
                    particles[i][1] += distX / 10;
                    particles[i][2] += distY / 10;

                    particles[i][4] = particles[i][4] * (1024 - FRICTION_DRAG) >> 10;
                    particles[i][3] = particles[i][3] * (1024 - FRICTION_DRAG) >> 10;

                    if (distX * (distX >> 10) + distY * (distY >> 10) >> 10 <= 288) {
                        switch (particles[i][0]) {
                            case 1:
                                transformEnergy += 960;
                                // falls through
                            case 0:
                                if ((transformEnergy += 960) > 61440)
                                    transformEnergy = 61440;
                                break;
                            case 3:
                                player.health += healthTable[0] >> 5;
                                // falls through
                            case 2:
                                player.health += healthTable[0] >> 5;
                                if (player.health > healthTable[0])
                                    player.health = healthTable[0];
                                break;
                            default:
                                break;
                        }

                        particles[i][7]++;
                        particles[i][8] = 300;
                    }
                    break;

                case 6: // Remove it from the list
                    if (particles[i][8] < 0) {
                        final int limit = i;

                        if (i >= 0 && limit < particleCount) {
                            particleCount--;
                            for (int k = limit; k < particleCount; k++) {
                                for (int j = 0; j < particles[k].length; j++) {
                                    particles[k][j] = particles[k + 1][j];
                                }
                            }
                        }
                    }
                    break;

                default: break;
            }

            particles[i][1] += particles[i][3] * dt >> 5;
            particles[i][2] += particles[i][4] * dt >> 5;
            particles[i][8] -= GameScreen.elapsedTicks;
        }
    }

    private final char directionOf(int direction) {
        if (direction > 0)
            return '\0';
        else if (direction < 0)
            return '\u0001';
        return this.facing;
    }

    /**
     * Returns 1 when the next x position leaves (limitX1, limitX2) and 2 when the next y position leaves the field.
     */
    private final int checkBounds(int limitX1, int limitX2) {
        int collision = 0;
        if (this.xFixed + this.stepX >> 10 <= limitX1 || this.xFixed + this.stepX >> 10 >= limitX2)
            collision = 1;

        if (this.yFixed + this.stepY >> 10 < 0 || this.yFixed + this.stepY >> 10 > GameUtils.fieldHeight)
            collision |= 2;
        return collision;
    }

    private static final int collisionCheck(final Entity e1, final Entity e2, final boolean allyObject) {
        final int xOfsA = e1.type != 0 ? 0 : (e1.yFixed >> 2);

        int xOfsL = 0, xOfsR = 0; // Left,Right margin

        if (e2.type != 22 && e2.type != 34) {
            if (e2.type != 18 && e2.type != 20) {
                if (e2.type == 21) {
                    xOfsL = 39936;
                    xOfsR = 39936;
                }
            } else {
                xOfsL = 11264;
                xOfsR = 23552;
            }
        } else {
            xOfsL = 23552;
        }

        if (e2.health > 0 && e1.xFixed + e1.stepX >= e2.xFixed + xOfsA - xOfsL
                && e1.xFixed + e1.stepX <= e2.xFixed + xOfsA + xOfsR + ((e1.type != 0 ? 46 : 23) << 10)) {
            switch (e2.type) {
                case 19:
                    if (e1 == player) {
                        if (player.action == 24 && (mode == 0 || mode == 3))
                            return 0;
                        return 4;
                    }
                    if (e1.type >= 5 && e1.type <= 8)
                        return 0;
                    return 1;
                case 20:
                    return 4;
                case 21:
                    if (e1 == player) {
                        if (allyObject) {
                            if ((player.checkBounds(GameScreen.scrollMin, GameScreen.scrollMax) & 1) != 0)
                                return 0;
                            return -1;
                        }
                        if (mode == 3 && player.action == 24)
                            return 0;
                        return 4;
                    }
                    return 0;
                case 22:
                    if (e1 == player) {
                        if (player.action == 59)
                            return 0;
                        return 4;
                    }
                    return 1;
                case 34:
                    if (e1 == player) {
                        if (e2.action == 1)
                            return 4;
                        return 0;
                    }
                    return 1;
                default:
                    if (e1.stepY < 0)
                        return 3;
                    return 1;
            }
        }
        return 0;
    }

    private static final void resetComboKeys() {
        for (comboStep = 3; --comboStep >= 0;)
            keyHistory[comboStep] = -1;
    }

    public static final void recordKey(int pressedKeys) {
        if (comboStep < keyHistory.length && pressedKeys > 0) {
            if (comboStep < 0)
                comboStep = 0;
            keyHistory[comboStep] = pressedKeys;
            comboTimer = 300;
            comboStep++;
        }
    }

    private static void spawnUnit(Entity spawner, byte type) {
        int activeMinions = 0;
        int spawners = 0;
        for (int n = 0; n < minions.length; n++) {
            if (minions[n].active)
                activeMinions++;
        }
        for (int n = 0; n < entities.length; n++) {
            if (entities[n].active && (entities[n].type == 4 || entities[n].type == 12))
                spawners++;
        }
        if (spawner.type >= 13 && spawner.type <= 16)
            spawners = 2;

        for (int n = 0; n < minions.length; n++) {
            // At most two minions per spawner
            if (activeMinions >= spawners << 1)
                return;
            if (!minions[n].active) {
                minions[n].active = true;
                minions[n].visible = true;
                minions[n].type = type;
                minions[n].setTilePosition(GameScreen.cameraX
                        + (GameUtils.randomRange(0, 1) == 0 ? GameUtils.areaWidth + 10 : -10), GameUtils.randomRange(0, GameUtils.fieldHeight));
                minions[n].pushOutOfBlockers();

                minions[n].sprite = GameScreen.unitSheets[type];
                minions[n].facing = (char) GameUtils.randomRange(0, 1);

                minions[n].routed = false;
                minions[n].route = new byte[spawner.route.length];

                for (int i = 0; i < minions[n].route.length; i++) {
                    minions[n].route[i] = spawner.route[i];
                }
                minions[n].route[1] = (byte) (minions[n].route[1] + activeMinions + 1);

                minions[n].health = healthTable[minions[n].type];

                minions[n].script = defaultScript;
                minions[n].scriptIndex = (byte) GameUtils.randomRange(0, defaultScript.length);
                minions[n].rewindScript(1024);

                if (!GameScreen.addUnit(minions[n]))
                    minions[n].active = false;

                return;
            }
        }
    }

    private void pushOutOfBlockers() {
        int collision;
        do {
            collision = 0;

            for (int i = 0; i < blockers.length; i++) {
                if (blockers[i].active) {
                    collision |= collisionCheck(this, blockers[i], false);
                }
            }

            if (collision != 0)
                this.setTilePosition(this.tileX + (player.xFixed - this.xFixed > 0 ? 11 : -11), this.tileY);

        } while (collision != 0);
    }

    private static void recallAll() {
        for (int i = 0; i < minions.length; i++) {
            if (minions[i].active) {
                minions[i].script = retreatScript;
                minions[i].scriptIndex = -1;
                minions[i].nextAction();
                if (GameScreen.allUnitsDone()) {
                    GameScreen.startEvent();
                }
            }
        }
    }

    public static final byte spawnTypeFor(byte spawnerType) {
        if (spawnerType <= 12) {
            return (byte) (spawnerType - 3);
        }
        return 2;
    }

    private final void throwBack() {
        if (player.action == 30) {
            setAnimation(7);
            action = 45;
            startMove(xFixed + (player.facing == '\0' ? 141312 : -141312), yFixed, 500, this);
        }
    }

    private void dropParticles(boolean dropAll) {
        if (type >= 13 && type <= 16) {
            return;
        }
        int first = GameUtils.randomRange(0, dropAll ? spawnBurst : spawnBurst << 1);
        int kindOffset = GameUtils.randomRange(0, 4) > 2 ? 2 : 0;
        for (int n = first; n < spawnBurst; n++) {
            int px = tileX + GameUtils.randomRange(-20, 20);
            int py = tileY + GameUtils.randomRange(-18, 18);
            int kind = (n & 1) + kindOffset;
            if (particleCount < 16) {
                particles[particleCount][7] = 0;
                particles[particleCount][0] = kind;
                particles[particleCount][1] = px << 10;
                particles[particleCount][2] = py << 10;
                particleCount++;
            }
        }
    }

    /**
     * Checks whether the current attack of the player hits this entity.
     */
    private final boolean checkPlayerHit(int dx, int pushback, int range, boolean delayed) {
        if ((distSq <= range && player.action >= 12 && player.action <= 33 || player.action == 58)
                && (type <= 16 || type == 20 && mode == 2 || type == 18 && mode == 1 || type == 33 && action == 1)) {
            if (player.action == 30 && type == 16) {
                return false;
            }
            if (player.facing == directionOf(-dx) || player.action >= 20 && player.action <= 25) {
                if (killCount == 2) {
                    GameScreen.startOverlay(3);
                }
                if (action == 47 && player.action == 32) {
                    GameEngine.vibrate(700);
                    player.setAction(30);
                }
                if (delayed && type != 20) {
                    this.pendingPushback = pushback;
                    hitTime = GameScreen.totalTicks;
                    action = 33;
                    return false;
                }
                if (mode == 0 && player.action == 24) {
                    return false;
                }
                if (mode == 2 && player.frameTime >= 300 && player.frameTime <= 400
                        || player.frameTime >= player.sprite.duration[player.animFrame]
                                && player.frameTime <= player.sprite.duration[player.animFrame] + 100
                        || player.action >= 20 && player.action <= 26) {
                    if (type == 13 && mode == 0 && (action == 24 || action == 21)) {
                        return false;
                    }
                    player.attackEntity(this, -pushback, null);
                    if ((type < 18 || type > 22) && type != 34) {
                        if (type == 33 && action == 1) {
                            nextAction();
                        } else if (action == 47 && player.action == 30) {
                            throwBack();
                        } else if (mode == 0 && (player.action == 14 || player.action == 24)
                                || mode == 1 && (player.action == 15 || player.action == 24 || player.action == 19 || player.action == 21)
                                || mode == 2 && (player.action == 13 || player.action == 20 || player.action == 23 || player.action == 33)
                                || mode == 3 && (player.action == 22 || player.action == 18 || player.action == 24 || player.action == 14)) {
                            knockBack(player);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final void setAction(int newState) {
        this.stepY = this.stepX = this.cooldown = 0;

        switch (newState) {
            case 1:
                if (this.type == 33) {
                    setAnimation(5);
                    break;
                }
                if (this.type == 34) {
                    setAnimation(21);
                    break;
                }
                setAnimation(0);
                break;
            case 4:
                this.facing = directionOf(player.tileX - this.tileX);
                // falls through
            case 40:
            case 42:
                this.frameTime = 0;
                // falls through
            case 3:
            case 9:
                setAnimation(1);
                break;
            case 7:
                this.stepX = 0;
                this.stepY = 0;
                setAnimation(1);
                this.facing = directionOf(player.xFixed - this.xFixed);
                break;
            case 11:
                this.frameTime = 0;
                setAnimation(0);
                break;
            case 12:
            case 13:
            case 14:
            case 15: {
                boolean blocked = false;
                if (this.type == 0) {
                    for (int i = 0; i < walls.length; i++) {
                        int wallDx = tileX - walls[i].tileX;
                        int wallDy = this.tileY - walls[i].tileY;
                        int reach = mode == 2 && newState == 13 && distSq > 2116 ? 6348 : 2116;
                        if (walls[i].active && wallDx * wallDx + (wallDy * wallDy << 2) <= reach
                                && (facing == '\0' && xFixed <= walls[i].xFixed || facing == '\u0001' && xFixed >= walls[i].xFixed)) {
                            blocked = true;
                            break;
                        }
                    }
                }
                if (!blocked) {
                    setAnimation(newState + 2 - 12);
                    break;
                }
                switch (mode) {
                    case 0:
                    case 3:
                        setAnimation(12);
                        break;
                    case 1:
                        setAnimation(7);
                        break;
                    case 2:
                        setAnimation(11);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 18:
                setAnimation(15);
                startMove(player.xFixed, player.yFixed, sprite.duration[15], this);
                break;
            case 19:
                setAnimation(8);
                break;
            case 20:
                if (this.type == 33) {
                    setAnimation(6);
                }
                break;
            case 21:
                setAnimation(10);
                if (this.type == 0) {
                    this.facing = (char) (this.facing + 1 & 1);
                }
                break;
            case 22:
                setAnimation(14);
                break;
            case 23:
                GameEngine.vibrate(500);
                this.facing = directionOf(player.tileX - this.tileX);
                setAnimation(11);
                break;
            case 24: {
                if (this.type != 0) {
                    this.facing = directionOf(player.tileX - this.tileX);
                    this.targetX = (this.facing == '\u0001' ? -114 : 114);
                } else {
                    final int scale;
                    if (mode == 0) {
                        scale = 2;
                    } else {
                        scale = 3;
                    }
                    this.targetX = (this.facing == '\u0001' ? scale * -57 : scale * 57);
                }
                this.targetY = 0;
                this.frameTime = 0;
                setAnimation(11);
                break;
            }
            case 25: {
                setAnimation(11);
                this.facing = directionOf(player.tileX - this.tileX);
                final int[] vector = GameUtils.normalizeVector(player.tileX - this.tileX, player.tileY - this.tileY, 228);
                this.targetX = vector[0] >> 10;
                this.targetY = vector[1] >> 10;
                break;
            }
            case 27:
                setAnimation(2);
                this.facing = directionOf(player.xFixed - this.xFixed);
                break;
            case 28:
                setAnimation(19);
                break;
            case 29:
                if (this.type != 0) {
                    this.facing = player.xFixed > this.xFixed ? '\0' : '\u0001';
                }
                setAnimation(9);
                break;
            case 30:
                switch (mode) {
                    case 0: setAnimation(2); break;
                    case 1: setAnimation(14); break;
                    case 2: setAnimation(2); break;
                    case 3: setAnimation(16); break;
                    default: break;
                }
                break;
            case 32:
                setAnimation(0);
                break;
            case 43:
                setAnimation(10);
                break;
            case 45:
                setAnimation(0);
                break;
            case 46:
                setAnimation(mode == 0 ? 9 : 7);
                break;
            case 47:
                setAnimation(8);
                break;
            case 48:
                setAnimation(12);
                break;
            case 49:
                setAnimation(this.type == 0 ? 12 : 11);
                break;
            case 52:
                if (this.type != 33) {
                    setAnimation(this.type == 0 && mode == 0 && this.animFrame == '\u0006' ? 14 : 6);
                    this.frameTime = 0;
                }
                break;
            case 54:
                if (this.sprite != GameScreen.unitSheets[19]) {
                    setAnimation(10);
                    break;
                }
                setAnimation(9);
                break;
            case 55:
                if (this.type == 34) {
                    setAnimation(23);
                    GameScreen.instance.setState(GameUtils.stateForCommand(181));
                }
                // falls through
            case 65:
                if (this.type != 34) {
                    setAnimation(this.type >= 18 && this.type <= 22 ? 10 + this.type - 18 : 7);
                }
                break;
            case 56:
                setAnimation(this.type >= 18 && this.type <= 22 ? 5 + this.type - 18 : 7);
                if (this.type == 34) {
                    setAnimation(22);
                }
                break;
            case 57:
                if (this.type == 0) {
                    setAnimation(15);
                    startMove(player.xFixed + (player.facing == '\0' ? 47104 : -47104), player.yFixed, 300, this);
                }
                break;
            case 58:
                if (this.type == 0) {
                    setAnimation(9);
                    break;
                }
                if (this.type == 28) {
                    this.xFixed = player.xFixed;
                    startMove(player.xFixed, player.yFixed, Math.abs(this.yFixed - player.yFixed) / 400, this);
                    setAnimation(18);
                }
                break;
            case 59:
                setAnimation(15);
                if (this.type != 0) {
                    short playerY = player.tileY;
                    int below = GameUtils.fieldHeight - player.tileY;
                    int left = player.tileX - GameScreen.cameraX;
                    int right = GameUtils.areaWidth - left;
                    startMove(player.xFixed + (GameUtils.randomRange(-left, right) << 10),
                            player.yFixed + (GameUtils.randomRange(-playerY, below) << 10), sprite.duration[15], this);
                    this.facing = player.xFixed > this.xFixed ? '\0' : '\u0001';
                }
                break;
            case 61:
                this.frameTime = 0;
                if (this.type == 16) {
                    this.width = this.sprite.getBounds(this.animFrame, 7)[2];
                    maxRadius = 23;
                    setTilePosition(this.tileX + (this.facing == '\u0001' ? -(this.width >> 1) : this.width >> 1), this.tileY);
                } else {
                    setTilePosition(GameScreen.cameraX + GameUtils.randomRange(11, GameUtils.areaWidth - 11),
                            GameUtils.randomRange(0, GameUtils.fieldHeight));
                    pushOutOfBlockers();
                }
                this.startX = 1000;
                this.startY = 1000;
                break;
            case 62: {
                this.frameTime = 0;
                int spread = this.width >> 3;
                for (int i = 0; i < (this.type == 16 ? 2 : 1); i++) {
                    int shift = this.type == 16 ? i == 0 ? this.width >> 2 : -this.width >> 2 : 0;
                    GameUtils.spawnParticle(tileX - spread + shift, this.tileY + GameScreen.hudOffsetY - spread, GameScreen.puffFx, GameEngine.sparkSheet);
                    GameUtils.spawnParticle(tileX - spread + shift, this.tileY + GameScreen.hudOffsetY, GameScreen.puffFx, GameEngine.sparkSheet);
                    GameUtils.spawnParticle(tileX + spread + shift, this.tileY + GameScreen.hudOffsetY - spread, GameScreen.puffFx, GameEngine.sparkSheet);
                    GameUtils.spawnParticle(tileX + spread + shift, this.tileY + GameScreen.hudOffsetY, GameScreen.puffFx, GameEngine.sparkSheet);
                    GameUtils.spawnParticle(tileX + shift, this.tileY + GameScreen.hudOffsetY - (this.width >> 4), GameScreen.puffFx, GameEngine.sparkSheet);
                }
                GameUtils.spawnParticle(tileX, this.tileY + GameScreen.hudOffsetY, GameScreen.smokeFx, GameEngine.sparkSheet);
                break;
            }
            case 63:
                this.frameTime = 0;
                GameUtils.spawnParticle(tileX, this.tileY + GameScreen.hudOffsetY, GameScreen.flashFx, GameEngine.sparkSheet);
                break;
            case 66:
                if (this.type >= 13 && this.type <= 16) {
                    setAnimation(0);
                    break;
                }
                setAnimation(13);
                break;
            case 67:
                setAnimation(15);
                startMove(player.xFixed + ((this.facing != '\0' ? 79 : -79) << 10), player.yFixed, sprite.duration[15], this);
                break;
            case 68:
                setAnimation(0);
                break;
            case 69:
                setAnimation(9);
                break;
            case 70:
                setAnimation(10);
                for (int i = 0; i < 8; i++) {
                    if (player.facing == '\0')
                        this.launchEffect(0, 0, GameUtils.randomRange(5, 23) << 10, 23552, 0, 26);
                    else
                        this.launchEffect(GameUtils.randomRange(5, 23) << 10, 0, 0, 23552, 0, 26);
                }
                break;
            case 72:
                setAnimation(20);
                // falls through
            default:
                if (this.type == 0 || this.type >= 16 || this.pendingAction > -1 && player.action == 24)
                    break;
                this.facing = directionOf(player.xFixed - this.xFixed);
                break;
        }

        this.action = newState;
    }

    public static void loadBehaviors() {
        try {
            InputStream is;
            if ((is = GameEngine.host.getClass().getResourceAsStream("/behav.dat")) == null) {
                System.out.println("EXCEPTION: The file \"/behav.dat\" was not founded. ");
                return;
            }

            defaultScript = GameUtils.readIntArray(is);
            spawnScripts = GameUtils.readIntMatrix(is);
            explodeScript = GameUtils.readIntArray(is);
            ballistaScript = GameUtils.readIntArray(is);
            cannonScript = GameUtils.readIntArray(is);
            retreatScript = GameUtils.readIntArray(is);
            typeScripts = GameUtils.readIntMatrix(is);
            is.close();
        } catch (IOException e) {
            System.out.println("ERROR>> Error trying to close the file.");
            e.printStackTrace();
        }
    }

    public final void nextAction() {
        if (this.pendingAction > -1) {
            if (this.action >= 12 && this.action <= 33) {
                this.scriptIndex--;
            }
            setAction(this.pendingAction);

            this.pendingAction = -1;
            return;
        }

        if (this.script == defaultScript) {
            this.scriptIndex = (byte) GameUtils.randomRange(0, defaultScript.length);
            setAction(this.script[this.scriptIndex]);
            return;
        }

        if ((++this.scriptIndex < this.script.length) && this.scriptIndex >= 0) {
            // Values 1024..2462 are script commands; run them until a plain action is found
            while ((this.action = this.script[this.scriptIndex]) >= 1024 && this.action <= 2462) {
                if (this.action >= 1228 && this.action <= 2252) {
                    GameScreen.instance.setState(GameUtils.stateForCommand(this.action - 1228));
                } else if (this.action >= 1127 && this.action <= 1227) {
                    this.scriptIndex = (byte) (this.action - 1127 - 1);
                } else if (this.action >= 2253 && this.action <= 2262) {
                    this.scriptIndex += GameUtils.randomRange(0, this.action - 2253);
                }

                this.scriptIndex = (byte) (++this.scriptIndex % this.script.length);
            }
            setAction(this.script[this.scriptIndex]);
            return;
        }
        this.rewindScript(1024);
    }

    /**
     * Rewinds the behavior.
     */
    public final void restartScript() {
        this.rewindScript(1024);
    }

    /**
     * Moves the script index back to the previous start mark, or to the jump target when cmd is 1026.
     */
    private final void rewindScript(final int cmd) {
        if (this.scriptIndex > 0) {
            do {
                if (--this.scriptIndex < 0) break;

                if (cmd == 1026 && this.script[this.scriptIndex] >= 1026 && this.script[this.scriptIndex] <= 1126) {
                    this.scriptIndex = (byte) (this.script[this.scriptIndex] - 1026 - 1);
                    break;
                }
            } while (this.script[this.scriptIndex] != 1024);
        } else this.scriptIndex = -1;

        nextAction();
    }

    public final String toString() {
        return "NO THING FOUND";
    }

    /**
     * Releases the resources used by this entity.
     */
    public final void dispose() {
        sprite = null;
        route = null;
        script = null;
    }
}
