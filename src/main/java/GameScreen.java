import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    static Random random = new Random();

    static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    static int frameCounter = 0;
    static int loadStep = 0;
    static int state = 8;
    static int helpReturnState = 0;
    static int helpPage;
    static boolean paused = false;
    static boolean dialogActive = false;
    static int menuState = 0;
    static int mapCellCount;
    static int cameraX;
    static int cameraZ;
    static int cameraOffsetZ;

    static SpriteSheet[] spriteSheets = new SpriteSheet[5];

    static Image menuImage;
    static Image loadingImage;
    static Image stealthImage;
    static Image iconTop;
    static Image iconBottom;

    static Actor rootActor;
    static Actor player;

    static int mission = 1;
    static int missionSelect;
    static int[] missionLimits = {1, 1, 1};

    static int[] stats;
    static int difficulty = 0;
    static int maxDifficulty = 0;
    static boolean gameComplete = false;
    static boolean difficultyUnlocked = false;
    static boolean missionFailed = false;
    static int missionFailedTime = 0;
    static int menuCursor;

    static int spawnX = -1;
    static int spawnZ = -1;
    static boolean spawnFacingLeft = false;
    static short[] savedLifts;
    static short[] savedDoors;
    static short[] savedTerminals;

    static boolean redrawNeeded = true;
    static boolean hudDrawn = true;
    static boolean ready = false;

    static int currentSong = -1;
    private static Player[] players = new Player[4];
    static InputStream[] midiStreams = new InputStream[4];
    static VolumeControl[] volumes = new VolumeControl[4];
    static boolean started = true;

    static String[] menuItems = {"New Game", "Continue", "Options", "About", "Exit", "Sound is On", "Sound is Off",
            "Hints are On", "Hints are Off", "Help", "Recruit", "Veteran", "Resume", "Main Menu", "Controls"};
    static int[] mainMenu = {0, 1, 2, 14, 3};
    static int[] difficultyMenu = {5, 7};
    static int[] confirmMenu = {10, 11};
    static int[] gameMenu = {12, 5, 7, 14, 13};
    static String version;

    static String[][] creditsLines = {
            {"(c) 2003 Maplestone Games", "All Rights Reserved", "Maplestone and Maplestone logo",
                    "are registered trademarks", "of Maplestone Games", "under license by", "Northwind Publishing"},
            {"", "", "", "Splinter Cell is a trademark", "of Northwind Publishing", "in the US and/or", "other countries."},
            {"", "", "", "also available on", "PC CD ROM and on your", "Next-Gen Console", "www.northwind.example"}
    };

    static String[][] controlHelpPages = {
            {"ACROBATICS (1)", "To walk right, press",
                    "   joystick right or 6.", "", "To walk left, press", "   joystick left or 4.", "",
                    "To run, press", "   direction twice quickly."},
            {"ACROBATICS (2)", "To jump, press",
                    "   joystick up or 2.", "", "To crouch, press", "   joystick down or 8.", "",
                    "To suspend, press", "   joystick down or 8 twice."},
            {"ACTIONS", "To shoot, stun a guard", "   or activate a computer,",
                    "   press joystick", "   button or 5.", "", "To change your weapon,",
                    "   press 7 or 9."},
            {"STEALTH", "To hide in a dark niche,", "   press joystick up or 2.", "",
                    "To activate the thermoptic", "   goggles, press 0."},
            {"IN GAME", "To open the in-game menu,", "   press the right soft key."}
    };

    static String[] creditsText = {
            "\u0001Splinter Cell", "Extended Ops", "\u0001v", "*", "\u0002(c) MAPLESTONE 2003", "*",
            "\u0001Info and support:", "-", "\u0002WWW.MAPLESTONE.EXAMPLE", "\u0002SUPPORT@MAPLESTONE.EXAMPLE", "*",
            "\u0002Producer:", "-", "\u0001Tobin Avery", "*",
            "\u0002Game Design:", "-", "\u0001Lena Brask", "*",
            "\u0002Programming:", "-", "\u0001Omar Castwell", "\u0001Nina Dorvell", "*",
            "\u0002Graphics:", "-", "\u0001Hugo Ellery", "\u0001Greta Fennick", "*",
            "\u0002Sound:", "-", "\u0001Ivo Garrow", "*",
            "\u0002Quality Assurance:", "-", "\u0001Rhea Halloway", "Cass Ingram",
            "Milo Jarrett", "Vera Kestle",
            "Ned Lorimer", "Tessa Marlow",
            "Otto Nyland", "Pia Orwell", "Reid Paxley", "Sela Quill", "Theo Ransford", "Una Selby", "Wade Tolliver", "Zora Vance", "*",
            "\u0002SplinterCell TM", "\u0001is licensed to", "\u0002Northwind Publishing", "\u0001All Rights Reserved", "*", " ..... "};

    static String[] warningMessages = {
            "PRESS FIRE", "RETINAL SCANNER", "ACTIVATED!", "ALARM! SCANNER LOCKED!",
            "FULL HEALTH", "FULL PISTOL AMMO", "FULL GRENADES", "FULL SNIPER RIFLE AMMO",
            "NO AMMO", "OFFICER NEEDED!"};

    static int pendingText = 0;
    static int pendingTextTime = 0;
    static int grenadeFuse = 0;
    static boolean grenadeThrown = false;
    static int flashTimer = 0;

    static Image[] cachedImages;
    static int memoryTier = 0;
    static boolean imageCacheNeedsInit = true;
    static int cachedImageCount = 0;
    static boolean cacheSprites = true;
    static boolean updateStealth = false;
    static boolean hudClean = false;
    static boolean hudUpdated = false;
    static boolean cullOffscreen = false;
    static boolean lowMemory = false;

    static String gfxFile;
    static int gfxCount;
    static int[] gfxOffsets;
    static byte[][] gfxData;
    static int[] IMAGE_OFFSETS = {0, 240, 603, 1923, 2987, 3098};
    static int[] IMAGE_SIZES = {240, 363, 1320, 1064, 111, 111};
    static byte[] SHEET_PALETTE_TRANSFORMS = {1, 1, 2, 4, 1, 1, 1, 2, 2, 2, 2, 3, 1, 2, 2,
            3, 3, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    static boolean spareSwitch = false;
    static int hudFlags = -1;
    static int lastHealth = -1;
    static int lastAlarm = -1;
    static int lastStance = -1;
    static int lastAmmo = -1;
    static int stealthLevel = 3;
    static long spareTime = 0L;

    static boolean rifleAiming = false;
    static int aimOriginX;
    static int aimLimitX;
    static int aimTargetX;
    static int aimX;
    static int aimZ;
    static boolean targetLocked;

    static int menuTimer = 0;
    static Image dialogImage = null;
    static int briefingPage = 0;
    static int dialogStart = 0;
    static byte[] dialogIds = null;
    static boolean hintsOn = true;
    static int dialogId = -1;
    static int dialogPhase;
    static int dialogShownHeight;
    static int dialogHeight;
    static long dialogTimer = 0L;
    static Actor[] actors;
    static int actorCount;
    static Actor[] deferredActors;
    static int deferredMax;
    static byte[] tileTable = null;
    static Image mapImage = null;
    static Graphics mapGfx = null;
    static boolean mapValid = false;
    static int lastCamX = -352;
    static int lastCamZ = -408;

    static int mapWidth = 0;
    static int mapHeight = 0;
    static int floorRow = 0;
    static boolean flipMode = false;
    static int phase = 0;
    static boolean triggerFlag = false;
    static int eventCode = 0;
    static short[] tileGfx = null;
    static byte[] mapIndices = null;
    static String[] dialogStrings = null;

    static boolean playerPlaced = false;
    static boolean lastFreeCam = false;
    static boolean freeCam = false;
    static int lastFreeCamKey = 0;
    static int freeCamX = 0;
    static int freeCamZ = 0;
    static long spareTimestamp = 0L;
    static boolean overlayDrawn = false;
    static int[] actorQueue = new int[50];
    static int queueSize = 0;
    static int[] cameraMinX = {1024 * -126, 1024 * -166, 1024 * -118, 1024 * -98, 1024 * -70, 1024 * -98};
    static int[] cameraMinZ = {1024 * -2, 1024 * -2, 1024 * -28, 1024 * -58, 1024 * -58, 1024 * -58};
    static boolean imageCacheActive = true;

    static int keysDown = 0;
    static int newKeys = 0;
    static int keysReleased = 0;
    static int keysPressed = 0;
    static int pendingReleases = 0;

    static int lastPressDir = 0;
    static long lastPressTime = 0L;
    static boolean needsRedraw = false;

    static int tickCount;
    static long frameStart;
    static long winStart;
    static boolean timerRunning;

    static byte[] fontData = new byte[256 * 3];
    static byte[] fontWidth = new byte[96];
    static byte[] fontHeight = new byte[96];
    static int[] glyphBuffer = new int[8 * 8];
    static int cachedFontColor = -1;
    static int fontColor = -1;

    static boolean soundOn = true;
    static long lastVibrate = 0L;
    static long soundStart = 0L;
    static long soundDuration = 0L;

    static int cacheIndexX;
    static int cacheIndexZ;
    static int indexX;
    static int indexZ;
    static int cameraX2;
    static int cameraZ2;
    static boolean spareOption = true;

    GameScreen() {
        super(false);
        Display display = Display.getDisplay(cMIDlet.instance);
        display.setCurrent(this);
        new Thread(this).start();
        setFullScreenMode(true);
    }

    private static boolean loadPackedResource(String filename, boolean fillBuffer) {
        unloadGfx();
        gfxFile = filename;
        try {
            System.gc();
            DataInputStream stream = new DataInputStream(random.getClass().getResourceAsStream(filename));
            System.gc();
            gfxCount = stream.read() & 0xFF;
            gfxCount += (stream.read() & 0xFF) << 8;
            gfxOffsets = new int[gfxCount];
            for (int i = 0; i < gfxCount; i++) {
                gfxOffsets[i] = stream.read() & 0xFF;
                gfxOffsets[i] += (stream.read() & 0xFF) << 8;
                gfxOffsets[i] += (stream.read() & 0xFF) << 16;
                gfxOffsets[i] += (stream.read() & 0xFF) << 24;
            }
            if (fillBuffer) {
                gfxData = new byte[gfxCount][];
                for (int i = 0; i < gfxCount - 1; i++) {
                    int size = gfxOffsets[i + 1] - gfxOffsets[i];
                    if (size > 0) {
                        gfxData[i] = new byte[size];
                        stream.readFully(gfxData[i]);
                    }
                }
            }
            stream.close();
            stream = null;
            System.gc();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private static void unloadGfx() {
        gfxFile = null;
        gfxOffsets = null;
        for (int i = 0; i < gfxCount; i++) {
            gfxData[i] = null;
        }
        gfxData = null;
        gfxCount = 0;
        System.gc();
    }

    private static byte[] loadGfx(int index, boolean fillBuffer) {
        if (index < 0 || index >= gfxCount - 1) {
            return null;
        }
        int size = gfxOffsets[index + 1] - gfxOffsets[index];
        if (size == 0) {
            return null;
        }
        if (gfxData != null) {
            if (fillBuffer) {
                return new byte[size];
            }
            return gfxData[index];
        }
        byte[] data = null;
        try {
            DataInputStream stream = new DataInputStream(random.getClass().getResourceAsStream(gfxFile));
            stream.skip(2 + 4 * gfxCount + gfxOffsets[index]);
            data = new byte[size];
            stream.readFully(data);
            stream.close();
            stream = null;
        } catch (Exception e) {
        }
        System.gc();
        return data;
    }

    private static final Image loadImage(int index) {
        DataInputStream stream = null;
        byte[] data = null;
        try {
            stream = new DataInputStream(random.getClass().getResourceAsStream("/i"));
            stream.skip(IMAGE_OFFSETS[index]);
            data = new byte[IMAGE_SIZES[index]];
            stream.readFully(data);
            stream.close();
            stream = null;
        } catch (Exception e) {
        }
        Image image = null;
        try {
            image = Image.createImage(data, 0, IMAGE_SIZES[index]);
        } catch (Exception e) {
        }
        data = null;
        System.gc();
        return image;
    }

    private static final int[] transformPalette(int transform, int[] palette) {
        if (transform < 0) {
            return palette;
        }
        if (transform == 0) {
            return null;
        }
        int[] newPalette = new int[palette.length];
        switch (transform) {
            case 1:
                for (int i = 0; i < palette.length; i++) {
                    newPalette[i] = (palette[i] | 0xFF3000) & 0xFFFFFF00;
                }
                break;
            case 2:
                for (int i = 0; i < palette.length; i++) {
                    newPalette[i] = (palette[i] | 0x0030FF) & 0xFF00FFFF;
                }
                break;
            case 3:
                for (int i = 0; i < palette.length; i++) {
                    newPalette[i] = (palette[i] | 0x000000) & 0xFF00FF00;
                }
                break;
            case 4:
                // grayscale
                for (int i = 0; i < palette.length; i++) {
                    int alpha = palette[i] & 0xFF000000;
                    int r = (palette[i] & 0x00FF0000) >> 16;
                    int g = (palette[i] & 0x0000FF00) >> 8;
                    int b = (palette[i] & 0x000000FF);
                    int v = ((r + b + g) / 3) & 0xFF;
                    newPalette[i] = alpha | (v << 16) | (v << 8) | (v);
                }
                break;
        }
        return newPalette;
    }

    private void initGame() {
        cacheSprites = true;
        persistProgress(false);
        version = cMIDlet.instance.getAppProperty("MIDlet-Version");
        Actor.alarm = 0;
        SpriteSheet.pixelBuffer[0] = 0;
        System.gc();
        SpriteSheet.sprites = new SpriteSheet[28];
        for (int i = 0; i < SpriteSheet.sprites.length; i++) {
            SpriteSheet.sprites[i] = new SpriteSheet();
        }
        System.gc();
        loadStep = 10;
        repaint();
        serviceRepaints();
        try {
            loadPackedResource("/s0", true);
            for (int i = 0; i < spriteSheets.length; i++) {
                byte[] data = loadGfx(i, false);
                spriteSheets[i] = new SpriteSheet();
                spriteSheets[i].load(data, 0);
                data = null;
                System.gc();
            }

            SpriteSheet sheet = spriteSheets[0];
            sheet.palettes[sheet.paletteCount] = transformPalette(3, sheet.palettes[0]);
            sheet.paletteCount++;

            sheet = spriteSheets[1];
            sheet.palettes[sheet.paletteCount] = transformPalette(4, sheet.palettes[0]);
            sheet.paletteCount++;
        } catch (Exception e) {
        }
        loadStep = 15;
        repaint();
        serviceRepaints();
        try {
            loadPackedResource("/s1", true);
            for (int i = 0; i < 1; i++) {
                byte[] data = loadGfx(i, false);
                SpriteSheet.sprites[i].load(data, 0);
                data = null;
                System.gc();
            }
        } catch (Exception e) {
        }
        loadStep = 20;
        repaint();
        serviceRepaints();
        try {
            loadPackedResource("/s2", true);
            for (int i = 0; i < 27; i++) {
                byte[] data = loadGfx(i, false);
                cacheSprites = true;
                if ((1 + i == 9) || (1 + i == 8) || (1 + i == 10) || (1 + i == 19) || (1 + i == 4) || (1 + i == 6) || (1 + i == 7)) {
                    cacheSprites = false;
                }
                SpriteSheet.sprites[1 + i].load(data, 0);
                data = null;
                System.gc();
            }
        } catch (Exception e) {
        }
        cacheSprites = false;
        loadStep = 40;
        repaint();
        serviceRepaints();
        for (int i = 0; i < SpriteSheet.sprites.length; i++) {
            SpriteSheet sheet = SpriteSheet.sprites[i];
            sheet.palettes[sheet.paletteCount] = transformPalette(SHEET_PALETTE_TRANSFORMS[i], sheet.palettes[0]);
            sheet.paletteCount++;
        }
        System.gc();
        loadStep = 50;
        repaint();
        serviceRepaints();
        loadPackedResource("/d", true);
        loadStep = 60;
        repaint();
        serviceRepaints();
        loadTileset();
        loadStep = 75;
        repaint();
        serviceRepaints();
        playSound(0);
        loadStep = 80;
        repaint();
        serviceRepaints();
        loadPackedResource("/l", true);
        loadStep = 85;
        repaint();
        serviceRepaints();
        mapImage = Image.createImage(192, 208);
        mapGfx = mapImage.getGraphics();
        System.gc();
        loadStep = 90;
        repaint();
        serviceRepaints();

        savedLifts = new short[16];
        savedDoors = new short[16];
        savedTerminals = new short[16];

        actors = new Actor[6 * 16];
        deferredActors = new Actor[(1 + 2) * 16];

        rootActor = new Actor();
        player = new Actor(1, 0, rootActor, 0, 0, null);
        stats = new int[6];
        clearCheckpoint();
        stealthImage = loadImage(3);
        iconTop = loadImage(4);
        iconBottom = loadImage(5);
        loadStep = 100;
        repaint();
        serviceRepaints();
        frameStart = System.currentTimeMillis();
        System.gc();
        menuCursor = maxDifficulty == 0 && missionLimits[0] <= 1 ? 0 : 1;
        newKeys = 0;
        frameCounter = 0;
        state = 4;
        System.gc();
        ready = true;
    }

    private static void fillBar(Graphics g, int x, int y, int endX, int endY, int color) {
        int w = endX - x;
        int h = endY - y;
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    private static void renderGame(Graphics g) {
        if ((newKeys & 0x40) != 0) {
            menuCursor = 0;
            frameCounter = 0;
            state = 5;
            return;
        }
        updateActors();
        int[] playerBox = player.computeBounds();
        int halfScreenMax = (player.flags & 0x1000000) == 0 ? 8 * 1024 : 14 * 1024;
        cameraX = -player.worldX + halfScreenMax;
        cameraZ = -(playerBox[1] + playerBox[3]) / 2 + 11 * 1024 - cameraOffsetZ;
        if ((grenadeFuse > 0 || grenadeThrown) && flashTimer <= 0) {
            if ((player.flags & 0x1000000) == 0) {
                cameraX -= 4 * 1024;
            } else {
                cameraX += 4 * 1024;
            }
        }
        updateView(g);
        paintHud(g);
        for (int i = 0; i < actorCount; i++) {
            if (((actors[i].flags & 0x20000000) != 0) || actors[i].hasFlag(1)) {
                actors[i].advanceFrame();
            }
        }
        if (flashTimer > 0) {
            flashTimer--;
        }
        if (grenadeFuse > 0) {
            grenadeFuse--;
            int fuseWidth = grenadeFuse * 60 / 30 - 2;
            g.setClip(58, 32, 60, 4);
            g.setColor(0xff000000);
            g.fillRect(58, 32, 60, 4);
            g.setColor(0xffffffff);
            g.fillRect(59, 33, fuseWidth, 3);
            g.setColor(0xff007700);
            g.drawRect(58, 32, 60, 4);
            if (!grenadeThrown && (player.animId == 41 || player.animId == 42)) {
                if ((keysDown & 0x2001) == 0 && player.frameIndex <= 1) {
                    player.frameIndex = 2;
                    player.frameTick = 0;
                }
                if (player.currentFrameCode() != 0xff) {
                    grenadeThrown = true;
                }
                if (grenadeFuse == 0) {
                    grenadeThrown = true;
                    player.setAnim(0);
                }
                if (grenadeThrown) {
                    boolean facing = (player.flags & 0x1000000) != 0;
                    int x, z, vx, vz;
                    if ((player.moveFlags & 1) != 0) {
                        x = player.worldX >> 8;
                        z = (player.worldY >> 8) - 2;
                        vx = facing ? -1 * 1024 : 1 * 1024;
                        vz = 0;
                    } else {
                        x = player.worldX >> 8;
                        z = (player.worldY >> 8) - 16;
                        vx = facing ? -768 : 768;
                        vz = -1536;
                    }
                    int[] params = {facing ? 1 : 0, vx, vz};
                    new Actor(17, 6, rootActor, x, z, params);
                    stats[0]++;
                }
            }
        }
        if (Actor.alarm > 0) {
            Actor.alarm--;
            if (difficulty > 0) {
                g.setClip(0, 185, 176, 19);
                g.setColor(0xff000000);
                g.fillRect(0, 185, 176, 19);
                g.setColor(0xffff0000);
                g.drawString("DETECTED!", 88, 186, 17);
                redrawNeeded = true;
                if (Actor.alarm > 105) {
                    g.setClip(0, 185, 176, 19);
                    g.setColor(0xff000000);
                    g.fillRect(0, 185, 176, 19);
                    g.setColor(0xffff0000);
                    g.drawString("DETECTED!", 88, 186, 17);
                    redrawNeeded = true;
                } else {
                    stats[4]++;
                    loadLevel();
                }
            }
        }
        if (player.state == 17 && !missionFailed) {
            missionFailed = true;
            missionFailedTime = 100;
        }
        if (missionFailed) {
            g.setColor(0xff000000);
            g.setClip(0, 185, 176, 19);
            g.fillRect(0, 185, 176, 19);
            g.setColor(0xffff0000);
            g.drawString("MISSION FAILED", 88, 186, 17);
            redrawNeeded = true;
            System.gc();
            missionFailedTime--;
            if (missionFailedTime <= 0) {
                stats[4]++;
                loadLevel();
            }
        }
    }

    private static void paintHud(Graphics g) {
        int newHealth = player.timer;
        if (lastHealth != newHealth) {
            lastHealth = newHealth;
            hudFlags = hudFlags | (1 << 1);
        }
        if (lastAlarm != Actor.alarm) {
            lastAlarm = Actor.alarm;
            hudFlags = hudFlags | (1 << 4);
        }
        if (lastStance != player.params[4]) {
            lastStance = player.params[4];
            hudFlags = hudFlags | (1 << 3);
            hudFlags = hudFlags | (1 << 2);
        }
        int ammoIcon = -1;
        int ammoAmount = -1;
        int maxAmmo = 0;
        int[] icons = {106, 113, 95};
        switch (lastStance) {
            case 1:
                ammoIcon = 0;
                ammoAmount = player.params[6];
                maxAmmo = 12;
                break;
            case 2:
                ammoIcon = 1;
                ammoAmount = player.params[7];
                maxAmmo = 4;
                break;
            case 4:
                ammoIcon = 2;
                ammoAmount = player.params[8];
                maxAmmo = 6;
                break;
        }
        if (lastAmmo != ammoAmount) {
            lastAmmo = ammoAmount;
            hudFlags = hudFlags | (1 << 3);
        }
        int newLevel = stealthLevel;
        if (player.state == 13) {
            if (tickCount % 2 == 0 && newLevel > 0) {
                newLevel--;
            }
        } else {
            if (tickCount % 2 == 0 && newLevel < 3) {
                newLevel++;
            }
        }
        if (stealthLevel != newLevel) {
            stealthLevel = newLevel;
            hudFlags = hudFlags | (1 << 5);
        }
        hudFlags = hudFlags | (1 << 16);
        if ((hudFlags & (1 << 0)) != 0) {
            g.setClip(0, 0, 176, 20);
            g.setColor(0x426442);
            g.fillRect(1, 1, 176 - 2, 20 - 2);
            g.setColor(0x133013);
            g.drawLine(0, 0, 176, 0);
            g.drawLine(0, 20 - 1, 176, 20 - 1);
            g.drawLine(44 - 1, 1, 44 - 1, 20 - 2);
            g.drawLine(88 - 1, 1, 88 - 1, 20 - 2);
            g.drawLine(152 - 1, 1, 152 - 1, 20 - 2);
            g.setColor(0x2e532e);
            g.drawRect(0, 1, 44 - 2, 20 - 3);
            g.drawRect(44, 1, 44 - 2, 20 - 3);
            g.drawRect(88, 1, 88 - 26, 20 - 3);
            g.drawRect(152, 1, 176 - 152 - 1, 20 - 3);
            hudDrawn = true;
            hudClean = false;
            hudUpdated = true;
        }
        if ((hudFlags & (1 << 0)) != 0) {
            g.setClip(0, 0, 176, 20);
            cachedFontColor = 0xfffffbeb;
            paintString(g, "HEALTH", 7, 4, 20);
            g.setColor(0x2e532e);
            g.drawRect(3, 13, 36, 3);
            g.drawLine(15, 14, 15, 15);
            g.drawLine(27, 14, 27, 15);
            hudDrawn = true;
            hudClean = false;
            hudUpdated = true;
        }
        if ((hudFlags & (1 << 1)) != 0) {
            g.setClip(0, 0, 176, 20);
            if (player.timer == 1) {
                g.setColor(0x00FF0000);
            } else if (player.timer == 2) {
                g.setColor(0x00FFFF00);
            } else if (player.timer == 3) {
                g.setColor(0x0000FF00);
            }
            for (int i = 0; i < player.timer; i++) {
                g.fillRect(4 + i * 12, 14, 11, 2);
            }
            g.setColor(0x426442);
            if ((hudFlags & (1 << 0)) == 0) {
                for (int i = player.timer; i < 3; i++) {
                    g.fillRect(4 + i * 12, 14, 11, 2);
                }
            }
            hudDrawn = true;
            hudClean = false;
            hudUpdated = true;
        }
        if ((hudFlags & (1 << 0)) != 0) {
            g.setClip(0, 0, 176, 20);
            cachedFontColor = 0xfffff242;
            paintString(g, "ALARM", 53, 4, 20);
            g.setColor(0x2e532e);
            g.drawRect(47, 13, 36, 3);
            hudDrawn = true;
            hudClean = false;
            hudUpdated = true;
        }
        if ((hudFlags & (1 << 4)) != 0) {
            g.setClip(48, 14, 35, 2);
            if ((hudFlags & (1 << 0)) == 0) {
                g.setColor(0x426442);
                g.fillRect(48, 14, 35, 2);
            }
            if (Actor.alarm > 0) {
                g.setColor(0x00FF0000 | ((255 - Actor.alarm * 255 / 120) << 8));
                g.fillRect(48, 14, Actor.alarm * 34 / 120 + 1, 2);
            }
            hudDrawn = true;
            hudClean = false;
            hudUpdated = true;
        }
        if ((hudFlags & (1 << 2)) != 0) {
            g.setClip(0, 0, 176, 20);
            if ((hudFlags & (1 << 0)) == 0) {
                g.setColor(0x426442);
                g.fillRect(89, 2, 61, 11);
            }
            if (ammoIcon >= 0) {
                spriteSheets[4].draw(g, ammoIcon, icons[ammoIcon], 2, 0);
            }
            hudDrawn = true;
            hudClean = false;
            hudUpdated = true;
        }
        if ((hudFlags & (1 << 3)) != 0) {
            g.setClip(0, 0, 176, 20);
            if ((hudFlags & (1 << 0)) == 0) {
                g.setColor(0x426442);
                g.fillRect(89, 13, 61, 4);
            }
            if (maxAmmo > 0) {
                g.setColor(0x2e532e);
                g.fillRect(119 - (maxAmmo * 3 / 2), 14, 3 * maxAmmo + 1, 2);
                g.setColor(0x00FFBA00);
                for (int i = 0; i < ammoAmount; i++) {
                    g.fillRect(119 - (maxAmmo * 3 / 2) + 1 + i * 3, 13, 2, 4);
                }
                g.setColor(0x2e532e);
                for (int i = ammoAmount; i < maxAmmo; i++) {
                    g.fillRect(119 - (maxAmmo * 3 / 2) + 1 + i * 3, 13, 2, 4);
                }
            }
            hudDrawn = true;
            hudClean = false;
            hudUpdated = true;
        }
        if (player.params[4] == 4) {
            rootActor.worldX = -aimX + 11 * 1024;
            paintAimOverlay(g);
            hudDrawn = true;
            hudClean = false;
            hudUpdated = true;
        }
        if ((hudFlags & (1 << 5)) != 0) {
            g.setClip(0, 0, 176, 20);
            g.setClip(156, 1, 20, 18);
            g.drawImage(stealthImage, 156, 1 - newLevel * 18, 0);
            hudDrawn = true;
            hudClean = false;
            hudUpdated = true;
        }
        if ((hudFlags & (1 << 16)) != 0) {
            if (pendingText != 0) {
                int textColor = 0xFF00FF00;
                switch (pendingText) {
                    case 1:
                    case 2:
                    case 4:
                        textColor = (tickCount % 8 < 4) ? 0xFF00FF00 : 0xFFFFFF00;
                        break;
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        textColor = 0xffffffff;
                        break;
                    case 9:
                    case 10:
                        textColor = 0xffff0000;
                        break;
                }
                g.setClip(0, 185, 176, 19);
                g.setColor(0xff000000);
                g.fillRect(0, 185, 176, 19);
                g.setFont(defaultFont);
                g.setColor(textColor);
                g.drawString(warningMessages[pendingText - 1], 88, 186, 17);
                redrawNeeded = true;
                hudClean = false;
                hudUpdated = true;
                if (pendingTextTime > 0) {
                    pendingTextTime--;
                } else {
                    pendingText = 0;
                }
            } else if (redrawNeeded) {
                redrawNeeded = false;
                hudClean = false;
                hudUpdated = true;
                g.setClip(0, 196, 176, 8);
                g.setColor(0x426442);
                g.fillRect(0, 196, 176, 8);
                cachedFontColor = 0xfffff242;
                paintString(g, "Mission " + mission + " / " + menuItems[10 + difficulty], 10, 198, 20);
                paintString(g, "MENU", 166, 198, 24);
            }
        }
        hudFlags = 0;
    }

    static final void updateRifleAim() {
        if (player.params[4] == 4) {
            if (!rifleAiming) {
                rifleAiming = true;
                player.setAnim(43);
                player.moveFlags = player.moveFlags & (~1);
                if ((player.flags & 0x1000000) != 0) {
                    aimOriginX = (player.worldX - 3072) & 0xffffff00;
                    aimLimitX = aimOriginX - 51200;
                    if (aimLimitX < 0) {
                        aimLimitX = 0;
                    }
                } else {
                    aimOriginX = (player.worldX + 3072) & 0xffffff00;
                    aimLimitX = aimOriginX + 51200;
                    if (aimLimitX > (mapWidth << 11) - 256) {
                        aimLimitX = (mapWidth << 11) - 256;
                    }
                }
                aimX = aimOriginX;
                aimTargetX = aimOriginX;
                if ((player.moveFlags & 1) != 0) {
                    aimZ = (player.worldY - 2816) & 0xffffff00;
                } else {
                    aimZ = (player.worldY - 4352) & 0xffffff00;
                }
            }
            if (player.animId != 43 && player.animId != 44 && player.isAnimDone()) {
                player.setAnim(43);
            }
            int lastAimX = aimX;
            if ((keysDown & 0x4010) != 0) {
                aimTargetX += 1536;
            } else if ((keysDown & 0x1008) != 0) {
                aimTargetX -= 1536;
            } else {
                aimTargetX = (aimX + aimTargetX * 2) / 3;
            }
            if (aimX != aimTargetX) {
                aimX = (aimX * 2 + aimTargetX) / 3;
                aimX &= 0xffffff00;
            }
            int tile = getTileAt(aimX >> 11, aimZ >> 11);
            if (tile == 8 || tile == 10 || tile == 12) {
                aimX = lastAimX;
                aimTargetX = lastAimX;
            }
            if ((player.flags & 0x1000000) != 0) {
                if (aimX > aimOriginX) {
                    aimX = aimOriginX;
                }
                if (aimX < aimLimitX) {
                    aimX = aimLimitX;
                }
            } else {
                if (aimX < aimOriginX) {
                    aimX = aimOriginX;
                }
                if (aimX > aimLimitX) {
                    aimX = aimLimitX;
                }
            }
            Actor lastHit = null;
            targetLocked = false;
            for (int i = 0; i < actorCount; i++) {
                Actor enemy = actors[i];
                if (((enemy.type & 0x10000) != 0) && enemy.hasFlag(4)) {
                    int[] bounds = enemy.computeBounds();
                    if (aimZ >= bounds[1] && aimZ <= bounds[3]
                            && aimX >= bounds[0] && aimX <= bounds[2]) {
                        lastHit = enemy;
                        targetLocked = true;
                        break;
                    }
                }
            }
            int dist = Math.abs((aimX >> 8) - (aimOriginX >> 8));
            if ((newKeys & 0x2001) != 0) {
                newKeys &= ~0x2001;
                if (player.params[8] > 0) {
                    if (dist <= 190) {
                        player.params[8]--;
                        player.animId = 44;
                        player.frameIndex = 0;
                        player.frameTick = 0;
                        if (lastHit != null) {
                            lastHit.applyDamage(100);
                        }
                        int[] params = new int[4];
                        params[0] = 0;
                        params[1] = (player.flags & 0x1000000) | 0x20000000;
                        params[2] = 0;
                        params[3] = 0;
                        new Actor(12, 5, rootActor, aimX >> 8, aimZ >> 8, params);
                    }
                } else {
                    pendingText = 9;
                    pendingTextTime = 10;
                }
            }
        } else {
            if (rifleAiming) {
                rifleAiming = false;
            }
        }
    }

    private static void paintAimOverlay(Graphics g) {
        if (!rifleAiming) {
            return;
        }
        g.setClip(0, 20, 176, 176);
        int aimViewX = (aimX >> 8) + (rootActor.worldX >> 8);
        int aimViewZ = (aimZ >> 8) + (rootActor.worldY >> 8);
        int aimScreenX = 0 + (aimViewX << 1);
        int aimScreenZ = 20 + (aimViewZ << 1);
        int dist = Math.abs((aimX >> 8) - (aimOriginX >> 8));

        g.setColor(0x000000);
        if (aimScreenZ - 48 > 20) {
            g.fillRect(0, 20, 176, aimScreenZ - 48 - 20);
        }
        if (aimScreenZ + 48 < 20 + 176) {
            g.fillRect(0, aimScreenZ + 48, 176, 20 + 176 - (aimScreenZ + 48));
        }
        if (aimScreenX - 48 > 0) {
            g.fillRect(0, aimScreenZ - 48, aimScreenX - 48 - 0, 96);
        }
        if (aimScreenX + 48 < 176) {
            g.fillRect(aimScreenX + 48, aimScreenZ - 48, 176 - (aimScreenX + 48), 96);
        }
        spriteSheets[3].draw(g, 0, aimScreenX - 48, aimScreenZ - 48, 0);
        spriteSheets[3].draw(g, 1, aimScreenX, aimScreenZ - 48, 0);
        spriteSheets[3].draw(g, 2, aimScreenX - 48, aimScreenZ, 0);
        spriteSheets[3].draw(g, 3, aimScreenX, aimScreenZ, 0);
        if (targetLocked) {
            spriteSheets[3].draw(g, (tickCount % 4 < 2) ? 4 : 5, aimScreenX, aimScreenZ, 0);
        }
        g.setColor(0x22aa00);
        if (aimScreenZ - 40 > 20 + 2) {
            g.drawLine(aimScreenX, 20 + 2, aimScreenX, aimScreenZ - 40);
        }
        if (aimScreenZ + 40 < 20 + 176 - 2) {
            g.drawLine(aimScreenX, aimScreenZ + 40 - 1, aimScreenX, 20 + 176 - 2);
        }
        if (aimScreenX - 48 > 0) {
            g.drawLine(0, aimScreenZ, aimScreenX - 48, aimScreenZ);
        }
        if (aimScreenX + 48 < 176) {
            g.drawLine(aimScreenX + 48 - 1, aimScreenZ, 176, aimScreenZ);
        }
        g.drawImage(iconTop, 8, 25, 0);
        g.drawImage(iconBottom, 8, 185, 0);
        if (dist > 190) {
            g.setColor(0x000000);
            g.fillRect(aimScreenX - 46, aimScreenZ + 27, 91, 7);
            cachedFontColor = 0xffffff11;
            g.setFont(smallFont);
            paintString(g, "TARGET OUT OF RANGE", aimScreenX, aimScreenZ + 28, 1);
        }
    }

    private static void paintBorderedFont(Graphics g, String text, int x, int y, int alignment) {
        g.drawString(text, x + 1, y, alignment);
        g.drawString(text, x - 1, y, alignment);
        g.drawString(text, x, y + 1, alignment);
        g.drawString(text, x, y - 1, alignment);
    }

    private static void drawOutlineText(Graphics g, String text, int x, int y, int alignment) {
        paintString(g, text, x + 1, y, alignment);
        paintString(g, text, x - 1, y, alignment);
        paintString(g, text, x, y + 1, alignment);
        paintString(g, text, x, y - 1, alignment);
    }

    private static void paintSoftKeys(Graphics g, String leftText, String rightText, boolean showRect) {
        g.setFont(smallFont);
        if (!showRect) {
            g.setColor(0xff303030);
            if (leftText != null) {
                paintBorderedFont(g, leftText, 5, 199, 36);
            }
            if (rightText != null) {
                paintBorderedFont(g, rightText, 171, 199, 40);
            }
            g.setColor(0xffffffff);
            if (leftText != null) {
                g.drawString(leftText, 5, 199, 36);
            }
            if (rightText != null) {
                g.drawString(rightText, 171, 199, 40);
            }
        } else {
            cachedFontColor = 0x3030;
            if (leftText != null) {
                drawOutlineText(g, "\004" + leftText, 5, 199, 36);
            }
            if (rightText != null) {
                drawOutlineText(g, "\004" + rightText, 171, 199, 40);
            }
            cachedFontColor = -1;
            if (leftText != null) {
                paintString(g, leftText, 5, 199, 36);
            }
            if (rightText != null) {
                paintString(g, rightText, 171, 199, 40);
            }
        }
    }

    private static void paintGradientBar(Graphics g, int y) {
        g.setColor(0x7700);
        g.drawLine(0, y + 3, 176 - 1, y + 3);
        g.drawLine(0, y + 5, 176 - 1, y + 5);
        g.drawLine(0, y + 7, 176 - 1, y + 7);
        g.drawLine(0, y + 9, 176 - 1, y + 9);
        redrawNeeded = true;
    }

    private static void paintMenuList(Graphics g, int[] items, int startY) {
        redrawNeeded = true;
        g.setFont(defaultFont);
        int totalHeight = 17 * items.length;
        startY = startY - totalHeight / 2;
        paintGradientBar(g, startY + menuCursor * 17 + 5);
        for (int i = 0; i < items.length; i++) {
            int itemIdx = items[i];
            if (itemIdx == 5 && !soundOn) {
                itemIdx = itemIdx + 1;
            }
            if (itemIdx == 7 && !hintsOn) {
                itemIdx = itemIdx + 1;
            }
            int textColor = 0xffffff;
            if (i == menuCursor) {
                int pulse = menuTimer % 14 - 6;
                pulse = pulse >> 1;
                if (pulse < 0) {
                    pulse = -pulse;
                }
                textColor = (pulse << 12) | 0xcf00;
            }
            g.setColor(0x303030);
            paintBorderedFont(g, menuItems[itemIdx], 88, startY + i * 17, 17);
            g.setColor(textColor);
            g.drawString(menuItems[itemIdx], 88, startY + i * 17, 17);
        }
        menuTimer++;
        if ((newKeys & 0x2) != 0
                || (newKeys & 0x400) != 0) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = items.length - 1;
            }
            menuTimer = 0;
            return;
        }
        if ((newKeys & 0x4) != 0
                || (newKeys & 0x10000) != 0) {
            menuCursor++;
            if (menuCursor >= items.length) {
                menuCursor = 0;
            }
            menuTimer = 0;
            return;
        }
        if ((newKeys & 0xc1) != 0
                || (newKeys & 0x2000) != 0) {
            switch (items[menuCursor]) {
                case 5:
                case 6:
                    soundOn = !soundOn;
                    try {
                        if (soundOn) {
                            players[currentSong].start();
                        } else {
                            players[currentSong].stop();
                        }
                    } catch (Exception e) {
                    }
                    persistProgress(true);
                    break;
                case 7:
                case 8:
                    hintsOn = !hintsOn;
                    persistProgress(true);
                    break;
            }
        }
    }

    private static void processMenu(Graphics g) {
        frameCounter++;
        boolean firstFrame = true;
        if (frameCounter == 1) {
            System.gc();
            mapGfx.setClip(0, 0, 176, 204);
            mapGfx.setColor(0xff000000);
            mapGfx.fillRect(0, 0, 176, 204);
            try {
                if (spriteSheets[1] != null) {
                    spriteSheets[1].paletteIndex = 1;
                    for (int i = 0; i < 8; i++) {
                        spriteSheets[1].draw(mapGfx, i, 0, i * 26, 20);
                    }
                    cullOffscreen = true;
                    firstFrame = true;
                } else {
                    firstFrame = false;
                }
            } catch (Exception e) {
                firstFrame = false;
                g.setClip(0, 0, 176, 204);
                g.fillRect(0, 0, 176, 204);
                menuImage = loadImage(2);
                g.drawImage(menuImage, 88, 30, 17);
            }
        }
        if (firstFrame) {
            g.drawImage(mapImage, 0, 0, 20);
        } else {
            menuImage = loadImage(2);
            g.drawImage(menuImage, 88, 30, 17);
        }
        g.setColor(0xff00ff00);
        g.setFont(defaultFont);
        switch (menuState) {
            case 0:
                paintMenuList(g, mainMenu, 130);
                paintSoftKeys(g, "EXIT", "SELECT", true);
                if ((newKeys & 0x20) != 0) {
                    state = -1;
                    break;
                }
                if ((newKeys & 0xc1) != 0
                        || (newKeys & 0x2000) != 0) {
                    switch (mainMenu[menuCursor]) {
                        case 0:
                            clearCheckpoint();
                            menuState = 2;
                            menuImage = null;
                            break;
                        case 1:
                            state = 3;
                            menuImage = null;
                            break;
                        case 2:
                            menuState = 1;
                            break;
                        case 3:
                            state = 6;
                            break;
                        case 14:
                            helpPage = 0;
                            frameCounter = 0;
                            helpReturnState = 4;
                            state = 13;
                            break;
                    }
                    menuCursor = 0;
                    frameCounter = 0;
                    break;
                }
                break;
            case 1:
                paintMenuList(g, difficultyMenu, 130);
                paintSoftKeys(g, "BACK", "SELECT", true);
                if ((newKeys & 0x20) != 0) {
                    if (maxDifficulty == 0 && missionLimits[0] <= 1) {
                        menuCursor = 0;
                    } else {
                        menuCursor = 1;
                    }
                    menuState = 0;
                    break;
                }
                if ((newKeys & 0xc1) != 0
                        || (newKeys & 0x2000) != 0) {
                    switch (menuCursor) {
                        case 2:
                            helpPage = 0;
                            frameCounter = 0;
                            helpReturnState = 4;
                            state = 13;
                            break;
                    }
                    if (menuState != 1) {
                        if (menuState == 0 && maxDifficulty == 0 && missionLimits[0] <= 1) {
                            menuCursor = 0;
                        } else {
                            menuCursor = 1;
                        }
                        frameCounter = 0;
                        helpPage = 0;
                    }
                }
                break;
            case 2:
                if (maxDifficulty != 0) {
                    g.setColor(0x000000);
                    paintBorderedFont(g, "Choose", 88, 76, 17);
                    paintBorderedFont(g, "the difficulty", 88, 93, 17);
                    paintBorderedFont(g, "level:", 88, 110, 17);
                    g.setColor(0xffffff);
                    g.drawString("Choose", 88, 76, 17);
                    g.drawString("the difficulty", 88, 93, 17);
                    g.drawString("level:", 88, 110, 17);
                    paintMenuList(g, confirmMenu, 150);
                    paintSoftKeys(g, "BACK", "SELECT", true);
                    if ((newKeys & 0x20) != 0) {
                        menuState = 0;
                        menuCursor = 0;
                        break;
                    } else {
                        if ((newKeys & 0xc1) != 0
                                || (newKeys & 0x2000) != 0) {
                            menuState = 4;
                            difficulty = menuCursor;
                            menuCursor = 0;
                            missionSelect = missionLimits[difficulty];
                            mission = missionSelect;
                            if (difficulty == 1) {
                                hintsOn = false;
                            } else {
                                hintsOn = true;
                            }
                            break;
                        } else {
                            break;
                        }
                    }
                }
                menuState = 4;
                menuCursor = 0;
                missionSelect = missionLimits[difficulty];
                // falls through
            case 4:
                if (missionLimits[difficulty] <= 1) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 176, 204);
                    frameCounter = 0;
                    state = 3;
                    break;
                }
                int startY = 123;
                paintGradientBar(g, startY + 4);
                String str = "Mission " + missionSelect;
                g.setColor(0x303030);
                paintBorderedFont(g, str, 88, startY, 17);
                int c = tickCount % 16 - 8;
                if (c < 0) {
                    c = -c;
                }
                c = 7 + c;
                g.setColor(((c >> 1) + 8) << 12);
                g.drawString(str, 88, startY, 17);
                int[] x = {78, 98, 88};
                int[] y = {startY - 15, startY - 15, startY - 15 - 10};
                g.setColor(0xff00ff00);
                g.fillTriangle(x[0], y[0] + 8, x[1], y[1] + 8, x[2], y[2] + 8);

                int[] y2 = {startY + 28, startY + 28, startY + 28 + 10};
                g.setColor(0xff00ff00);
                g.fillTriangle(x[0], y2[0], x[1], y2[1], x[2], y2[2]);

                paintSoftKeys(g, "BACK", "SELECT", true);
                if ((newKeys & 0x2) != 0
                        || (newKeys & 0x400) != 0) {
                    missionSelect++;
                    if (missionSelect > missionLimits[difficulty]) {
                        missionSelect = 1;
                        break;
                    }
                } else if ((newKeys & 0x4) != 0
                        || (newKeys & 0x10000) != 0) {
                    missionSelect--;
                    if (missionSelect < 1) {
                        missionSelect = missionLimits[difficulty];
                        break;
                    }
                } else if ((newKeys & 0x20) != 0) {
                    menuCursor = 0;
                    frameCounter = 0;
                    if (maxDifficulty == 0) {
                        menuState = 0;
                        break;
                    } else {
                        menuState = 2;
                        break;
                    }
                } else if ((newKeys & 0xc1) != 0
                        || (newKeys & 0x2000) != 0) {
                    mission = missionSelect;
                    frameCounter = 0;
                    state = 3;
                    break;
                }
                break;
        }
    }

    private static void processBriefing(Graphics g) {
        if ((newKeys & 0xc1) != 0
                || (newKeys & 0x2000) != 0) {
            briefingPage++;
        }
        if (briefingPage >= dialogIds.length) {
            for (int i = 0; i < dialogIds.length; i++) {
                dialogStrings[dialogStart + i] = null;
            }
            dialogImage = null;
            System.gc();
            state = 0;
            return;
        }
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 204);
        g.setFont(smallFont);
        g.setColor(0xff00ff00);
        g.drawString("Mission " + mission, 88, 88, 17);
        g.setColor(0x77ff77);
        g.drawString(dialogStrings[dialogStart + briefingPage], 88, 106, 17);
        if (briefingPage == dialogIds.length - 1) {
            paintSoftKeys(g, null, "START", true);
        } else {
            paintSoftKeys(g, null, "NEXT", true);
        }
    }

    static final void startText(int id) {
        if (!hintsOn) {
            return;
        }
        dialogTimer = 0;
        state = 18;
        dialogActive = true;
        dialogId = id;
        dialogPhase = 1;
        dialogShownHeight = 0;
        int lines = 1;
        for (int i = 0; i < dialogStrings[dialogId].length(); i++) {
            if (dialogStrings[dialogId].charAt(i) == '\n') {
                lines++;
            }
        }
        dialogHeight = lines * 7 - 2 + 10;
    }

    private static void renderDialog(Graphics g) {
        boolean showText = true;
        if (newKeys != 0) {
            if (dialogShownHeight > 3 * dialogHeight / 4) {
                dialogPhase = 0;
            }
            showText = false;
            dialogTimer = -2;
        }
        if (dialogPhase == 0) {
            if (dialogShownHeight >= 20) {
                dialogShownHeight -= 20;
            } else {
                dialogActive = false;
                state = 0;
            }
        } else if (dialogPhase == 1) {
            dialogShownHeight += 20;
            if (dialogShownHeight > dialogHeight) {
                dialogPhase = 2;
                dialogShownHeight = dialogHeight;
            }
        }
        updateView(g);
        g.setColor(0xff446644);
        g.fillRect(0, 102 - dialogShownHeight / 2, 176, dialogShownHeight);
        g.setColor(0xff113311);
        g.drawLine(0, 102 - dialogShownHeight / 2 - 1, 176, 102 - dialogShownHeight / 2 - 1);
        g.drawLine(0, 102 - dialogShownHeight / 2 + dialogShownHeight, 176, 102 - dialogShownHeight / 2 + dialogShownHeight);
        cachedFontColor = 0xfffffbeb;
        if (dialogTimer < 10) {
            dialogTimer++;
        }
        if (dialogShownHeight > 3 * dialogHeight / 8 && dialogTimer > 2 && showText) {
            paintString(g, dialogStrings[dialogId], 88, 103, 3);
            dialogTimer = 10;
        }
    }

    private static void paintLoading(Graphics g) {
        frameCounter++;
        if (frameCounter == 1) {
            System.gc();
            if (loadingImage == null) {
                loadingImage = loadImage(0);
            }
        } else if (frameCounter == 2) {
            loadingImage = null;
            cMIDlet.controller.initGame();
        }
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 204);
        g.setFont(defaultFont);
        g.setColor(0xff00ff00);
        g.drawString("Loading...", 88, 92, 17);
        if (spriteSheets != null && spriteSheets[1] != null) {
            spriteSheets[1].paletteIndex = 0;
            for (int i = 0; i < 8; i++) {
                spriteSheets[1].draw(g, i, 0, i * 26, 20);
            }
        }
        if (loadingImage != null) {
            g.drawImage(loadingImage, 1, 192, 20);
        }
        g.setColor(0x000000);
        g.fillRect(142, 194, 33, 9);
        int barWidth = 2 + loadStep * 30 / 100;
        cachedFontColor = 0xfffff370;
        paintString(g, "LOADING", 143, 195, 20);
        g.setColor(0xff337700);
        g.drawLine(143, 201, 143 + 30, 201);
        g.setClip(142, 194, barWidth, 10);
        cachedFontColor = 0xfffff7f0;
        paintString(g, "LOADING", 143, 195, 20);
        g.setColor(0xff77ff00);
        g.drawLine(143, 201, 143 + 30, 201);
        System.gc();
    }

    private static void paintWinScreen(Graphics g) {
        frameCounter++;
        if (frameCounter == 1) {
            for (int i = 0; i < SpriteSheet.sprites.length; i++) {
                if (SpriteSheet.sprites[i] != null) {
                    SpriteSheet.sprites[i].clearCache();
                }
            }
            System.gc();
            redrawNeeded = true;
            playSound(2);
            resetLevel();
            clearCheckpoint();
            System.gc();
            g.setColor(0x000000);
            g.fillRect(0, 0, 176, 204);
            SpriteSheet sheet = spriteSheets[2];
            if (sheet != null) {
                sheet.paletteIndex = 0;
                for (int i = 0; i < 8; i++) {
                    sheet.draw(g, i, 0, i * 26, 20);
                }
            }
            g.setFont(defaultFont);
            String str = "MISSION COMPLETE";
            if (mission == 6) {
                str = "CONGRATULATIONS";
            }
            g.setColor(0xff303030);
            paintBorderedFont(g, str, 88, 178, 17);
            g.setColor(0xffffffff);
            g.drawString(str, 88, 178, 17);
            updateStealth = false;
            mission++;
            gameComplete = false;
            difficultyUnlocked = false;
            if (mission > 6) {
                mission = 1;
                if (difficulty == 1) {
                    gameComplete = true;
                } else {
                    if (difficulty == maxDifficulty) {
                        maxDifficulty++;
                        difficultyUnlocked = true;
                    }
                    difficulty++;
                    hintsOn = false;
                }
            }
            if (missionLimits[difficulty] < mission) {
                if (missionLimits[difficulty] < 6) {
                    missionLimits[difficulty]++;
                }
            }
            persistProgress(true);
            winStart = System.currentTimeMillis();
            return;
        }
        if (System.currentTimeMillis() - winStart < 2000) {
            return;
        }
        frameCounter = 0;
        state = 10;
    }

    private static void paintMissionIntro(Graphics g) {
        frameCounter++;
        if (frameCounter != 1) {
            frameStart = System.currentTimeMillis();
            for (int i = 0; i < 6; i++) {
                stats[i] = 0;
            }
            loadMap();
            loadDialog();
            loadLevel();
            playSound(1);
            waitFrame(2000);
            briefingPage = 0;
            state = 9;
            return;
        }
        g.setColor(0xff000000);
        g.fillRect(0, 0, 176, 204);
        paintString(g, "loading...", 5, 5, 20);
        g.setFont(smallFont);
        g.setColor(0xff00ff00);
        String text = "Mission " + mission;
        g.drawString(text, 88, 102, 33);
        g.setColor(0x00aa00);
        int textY = 112;
        if (difficulty > 0) {
            g.drawString("DO NOT TRIGGER ANY ALARMS!", 88, textY, 17);
            textY += 25;
        }
        if (mission == 4) {
            g.drawString("NO WEAPONS AVAILABLE!", 88, textY, 17);
            textY += 15;
        }
        loadingImage = null;
        System.gc();
    }

    private static void drawBar(Graphics g, int y) {
        g.setColor(0xff404040);
        g.drawLine(0, y, 176, y);
        int offset = (frameCounter % 32) * 8;
        offset = offset - 10 * 8;
        for (int i = 0; i < 10; i++) {
            int c = 0x40 + ((i) << 4);
            g.setColor(c, c, c);
            g.drawLine(offset + i * 4, y, offset + (10 * 8) - i * 4, y);
        }
    }

    private static void paintDifficultyReward(Graphics g) {
        frameCounter++;
        g.setColor(0xff000000);
        g.fillRect(0, 0, 176, 204);
        g.setFont(smallFont);
        g.setColor(0xffffffff);
        g.drawString("Reward", 10, 10, 20);
        drawBar(g, 30);
        drawBar(g, 174);
        g.setFont(defaultFont);
        g.setColor(0xff00ff00);
        g.drawString("New difficulty", 88, 77, 17);
        g.drawString("level", 88, 97, 17);
        g.drawString("available!", 88, 117, 17);
        paintSoftKeys(g, null, "CONTINUE", false);
        if ((newKeys & 0xc1) != 0
                || (newKeys & 0x2000) != 0) {
            frameCounter = 0;
            state = 3;
        }
    }

    private static void paintDebriefing(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 204);
        frameCounter++;
        if (frameCounter == 1) {
            mapGfx.setClip(0, 0, 176, 204);
            mapGfx.setColor(0xff000000);
            mapGfx.fillRect(0, 0, 176, 204);
        }
        g.drawImage(mapImage, 0, 0, 20);
        drawBar(g, 30);
        drawBar(g, 174);
        g.setFont(defaultFont);
        g.setColor(0xffffffff);
        g.drawString("Debriefing", 10, 10, 20);
        g.setColor(0xff00ff00);
        g.drawString("GUARDS STUNNED:", 10, 50, 20);
        g.drawString("BULLETS FIRED:", 10, 70, 20);
        g.drawString("GUARDS KILLED:", 10, 90, 20);
        g.drawString("ALARMS:", 10, 110, 20);
        g.drawString("AGENTS LOST:", 10, 130, 20);
        g.drawString("TIME:", 10, 150, 20);
        g.setColor(0x77ff77);
        g.drawString("" + stats[2], 166, 50, 24);
        g.drawString("" + stats[0], 166, 70, 24);
        g.drawString("" + stats[1], 166, 90, 24);
        g.drawString("" + stats[3], 166, 110, 24);
        g.drawString("" + stats[4], 166, 130, 24);
        int totalSecs = stats[5] / 1000;
        int mins = totalSecs / 60;
        int secs = totalSecs % 60;
        String str = " " + (mins / 10 % 10) + (mins % 10) + ":" + (secs / 10 % 10) + (secs % 10);
        g.drawString(str, 166, 150, 24);
        paintSoftKeys(g, null, "NEXT", true);
        if ((newKeys & 0xc1) != 0
                || (newKeys & 0x2000) != 0) {
            frameCounter = 0;
            if (gameComplete) {
                gameComplete = false;
                state = 4;
                menuState = 0;
            } else if (difficultyUnlocked) {
                difficultyUnlocked = false;
                state = 17;
            } else {
                state = 3;
            }
        }
    }

    private static void paintGameMenu(Graphics g) {
        frameCounter++;
        if ((newKeys & 0x2041) != 0) {
            switch (gameMenu[menuCursor]) {
                case 4:
                    state = -1;
                    frameCounter = 0;
                    return;
                case 12:
                    keysPressed = 0;
                    keysDown = 0;
                    newKeys = 0;
                    state = 0;
                    menuCursor = 0;
                    frameCounter = 0;
                    hudFlags = 0xffffffff;
                    return;
                case 13:
                    for (int i = 0; i < SpriteSheet.sprites.length; i++) {
                        if (SpriteSheet.sprites[i] != null) {
                            SpriteSheet.sprites[i].clearCache();
                        }
                    }
                    System.gc();
                    state = 4;
                    menuState = 0;
                    if (maxDifficulty == 0 && missionLimits[0] <= 1) {
                        menuCursor = 0;
                    } else {
                        menuCursor = 1;
                    }
                    frameCounter = 0;
                    hudFlags = 0xffffffff;
                    return;
                case 14:
                    state = 13;
                    helpReturnState = 5;
                    frameCounter = 0;
                    hudFlags = 0xffffffff;
                    return;
                default:
                    break;
            }
        }
        if (frameCounter == 1) {
            mapValid = false;
        }
        paused = true;

        if (frameCounter % 40 == 0 || frameCounter < 2 || needsRedraw) {
            needsRedraw = false;
            updateView(g);
            paintHud(g);
        }
        paused = false;

        g.setClip(0, 0, 176, 204);
        g.setColor(0x426442);
        g.fillRect(0, 196, 176, 8);
        int menuHeight = 112;
        fillBar(g, 14, 105 - menuHeight / 2, 162, 105 + menuHeight / 2 + 3, 0xc0007000);
        g.setColor(0xc07fff7f);
        g.drawRect(13, 105 - menuHeight / 2, 149, menuHeight + 3);
        g.setClip(14, 105 - menuHeight / 2, 148, menuHeight);
        paintMenuList(g, gameMenu, 106);
        g.setClip(0, 0, 176, 204);
        paintString(g, "Mission " + mission + " / " + menuItems[10 + difficulty], 10, 198, 20);
        cachedFontColor = 0xfffff242;
        paintString(g, "SELECT", 166, 198, 24);
    }

    private static void paintCredits(Graphics g) {
        frameCounter++;
        if ((newKeys & 0xe1) != 0) {
            frameCounter = 0;
            state = 4;
            menuState = 0;
        }
        int offset = (frameCounter) % 1000;

        if (offset > 1000) {
            offset = 1000;
        }
        if (frameCounter == 1) {
            g.setClip(0, 0, 176, 204);
            g.setColor(0xff000000);
            g.fillRect(0, 0, 176, 204);
        } else {
            g.setColor(0xff000000);
            g.setColor(0, 0, 100);
            g.drawLine(0, 189, 176, 189);
        }

        int y = 204 - offset;

        g.setClip(0, 0, 176, 204);
        g.setColor(0xff000000);
        g.fillRect(0, 0, 176, 204);
        for (int i = 0; i < creditsText.length; i++) {
            if (creditsText[i].charAt(0) == '*') {
                y += 14;
                continue;
            }
            if (creditsText[i].charAt(0) == '-') {
                y += 4;
                continue;
            }
            y += 18;

            String str;
            int offX = 0;
            mapGfx.setColor(255, 255, 255);
            if (creditsText[i].charAt(0) == ' ') {
                offX += 3;
                str = creditsText[i];
            } else if (creditsText[i].charAt(0) < ' ') {
                // leading control character selects the text color
                switch (creditsText[i].charAt(0)) {
                    case 1:
                        g.setColor(0xffffffff);
                        break;
                    case 2:
                        g.setColor(0xffffff70);
                        break;
                    case 3:
                        g.setColor(0xfffff7f0);
                        break;
                }
                str = creditsText[i].substring(1, creditsText[i].length());
            } else {
                str = creditsText[i].substring(0, creditsText[i].length());
            }
            if (i == 2) {
                str = str + version;
            }
            g.drawString(str, 88, y - 20, 17);
        }
        g.setClip(0, 0, 176, 204);
        g.setColor(0x000000);
        g.fillRect(0, 190, 176, 204);
        cachedFontColor = 0xfffff7f0;
        paintString(g, "back", 166, 195, 17);
        g.setClip(0, 0, 176, 204);
    }

    private static void paintControlHelp(Graphics g) {
        frameCounter++;
        if ((newKeys & 0xc1) != 0
                || (newKeys & 0x2000) != 0) {
            frameCounter = 0;
            state = helpReturnState;
            helpPage = 0;
            return;
        }
        if ((newKeys & 0x8) != 0) {
            helpPage--;
            if (helpPage < 0) {
                helpPage = 0;
            }
            frameCounter = 1;
        } else if ((newKeys & 0x10) != 0) {
            helpPage++;
            if (helpPage >= controlHelpPages.length) {
                helpPage = controlHelpPages.length - 1;
            }
            frameCounter = 1;
        }
        if (frameCounter == 1) {
            mapGfx.setClip(0, 0, 176, 204);
            mapGfx.setColor(0xff000000);
            mapGfx.fillRect(0, 0, 176, 204);
            cachedFontColor = -1;
            paintString(mapGfx, (helpPage + 1) + "/" + controlHelpPages.length, 88, 197, 33);
            return;
        }
        g.drawImage(mapImage, 0, 0, 20);
        g.setFont(smallFont);
        g.setColor(0xffffff);
        g.drawString(controlHelpPages[helpPage][0], 10, 7, 20);
        g.setColor(0x00ff00);
        for (int i = 1; i < controlHelpPages[helpPage].length; i++) {
            g.drawString(controlHelpPages[helpPage][i], 10, 14 + 17 * i, 20);
        }
        drawBar(g, 25);
        drawBar(g, 179);
        int colorLeft = 0xff00ff00;
        if (helpPage <= 0) {
            colorLeft = 0xff007f00;
        }
        int[] x0 = {20 + 56, 20 + 56, 20 + 51};
        int[] y0 = {197, 187, 197 - 5};
        g.setColor(colorLeft);
        g.fillTriangle(x0[0], y0[0], x0[1], y0[1], x0[2], y0[2]);
        int colorRight = 0xff00ff00;
        if (helpPage >= controlHelpPages.length - 1) {
            colorRight = 0xff007f00;
        }
        int[] x1 = {20 + 78, 20 + 78, 20 + 78 + 5};
        int[] y1 = {197, 187, 197 - 5};
        g.setColor(colorRight);
        g.fillTriangle(x1[0], y1[0], x1[1], y1[1], x1[2], y1[2]);

        paintSoftKeys(g, null, "BACK", true);
    }

    private static void paintIntro(Graphics g) {
        switch (frameCounter) {
            case 0:
                g.setColor(0xffffffff);
                g.fillRect(0, 0, 176, 204);
                System.gc();
                break;
            case 1:
                menuImage = null;
                System.gc();
                menuImage = loadImage(1);
                g.setColor(0xffffffff);
                g.fillRect(0, 0, 176, 204);
                g.drawImage(menuImage, 88, 102, 3);
                break;
            case 16:
                menuImage = null;
                System.gc();
                loadFont();
                menuImage = loadImage(2);
                // falls through
            case 31:
            case 46:
                g.setColor(0xff000000);
                g.fillRect(0, 0, 176, 204);
                int which = frameCounter <= 30 ? 0 : frameCounter <= 45 ? 1 : 2;
                if (which > 0) {
                    g.drawImage(menuImage, 88, 40, 17);
                }
                int lineCount = creditsLines[which].length;
                g.setFont(smallFont);
                for (int i = 0; i < lineCount; i++) {
                    g.setColor(0xff00ff00);
                    if ((which == 0 && i == 0) || (which == 2 && i == 6)) {
                        g.setColor(0xfff18415);
                    }
                    g.drawString(creditsLines[which][i], 88, 103 - (lineCount - 1) * 15 / 2 + i * 17, 17);
                }
                break;
            default:
                break;
        }
        frameCounter++;
        if (frameCounter == 60) {
            menuImage = null;
            System.gc();
            state = 1;
            frameCounter = 0;
        }
    }

    private static void persistProgress(boolean save) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("SplinterCell2", true);
            RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
            if (save) {
                byte[] data = new byte[10];
                data[0] = (byte) mission;
                data[1] = (byte) difficulty;
                data[2] = (byte) maxDifficulty;
                data[3] = (byte) missionLimits[0];
                data[4] = (byte) missionLimits[1];
                data[5] = (byte) missionLimits[2];
                data[6] = (byte) (soundOn ? 1 : 0);
                data[7] = (byte) (hintsOn ? 1 : 0);
                if (re.hasNextElement()) {
                    recordStore.setRecord(re.nextRecordId(), data, 0, data.length);
                } else {
                    recordStore.addRecord(data, 0, data.length);
                }
            } else if (re.hasNextElement()) {
                byte[] record = recordStore.getRecord(re.nextRecordId());
                mission = record[0] & 0xff;
                difficulty = record[1] & 0xff;
                maxDifficulty = record[2] & 0xff;
                missionLimits[0] = record[3] & 0xff;
                missionLimits[1] = record[4] & 0xff;
                missionLimits[2] = record[5] & 0xff;
                soundOn = record[6] != 0;
                hintsOn = record[7] != 0;
                if (mission >= 6) {
                    mission = 6;
                }
                if (difficulty >= 2) {
                    difficulty = 2;
                }
                if (maxDifficulty >= 2) {
                    maxDifficulty = 2;
                }
                if (missionLimits[0] >= 6) {
                    missionLimits[0] = 6;
                }
                if (missionLimits[1] >= 6) {
                    missionLimits[1] = 6;
                }
                if (missionLimits[2] >= 6) {
                    missionLimits[2] = 6;
                }
            }
            re.destroy();
        } catch (Exception e) {
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception e) {
        }
    }

    static final void addActor(Actor actor) {
        if (actor.drawLayer == -1) {
            addDeferred(actor);
            return;
        }
        if (actorCount == 96) {
            return;
        }
        actors[actorCount++] = actor;
    }

    static final void removeActor(Actor actor) {
        if (actor.drawLayer == -1) {
            removeDeferred(actor);
            return;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == actor) {
                actors[i] = null;
                for (int j = i + 1; j < actorCount; j++) {
                    actors[j - 1] = actors[j];
                }
                actorCount--;
                actors[actorCount] = null;
                i--;
            } else if (actors[i].parent == actor) {
                removeActor(actors[i]);
                i--;
            }
        }
    }

    private static void addDeferred(Actor actor) {
        if (deferredMax == 48) {
            return;
        }
        deferredActors[deferredMax++] = actor;
    }

    private static final void removeDeferred(Actor actor) {
        for (int i = 0; i < deferredMax; i++) {
            if (deferredActors[i] == actor) {
                deferredActors[i] = null;
                for (int j = i + 1; j < deferredMax; j++) {
                    deferredActors[j - 1] = deferredActors[j];
                }
                deferredActors[--deferredMax] = null;
                i--;
            }
        }
    }

    private static void resetLevel() {
        missionFailed = false;
        missionFailedTime = 0;
        hudFlags = 0xffffffff;
        grenadeFuse = 0;
        grenadeThrown = false;
        for (int i = 0; i < 96; i++) {
            actors[i] = null;
        }
        actorCount = 0;
        for (int i = 0; i < 48; i++) {
            deferredActors[i] = null;
        }
        deferredMax = 0;
        mapValid = false;
        timerRunning = false;
        freeCam = false;
        lastFreeCamKey = 0;
        freeCamX = 0;
        freeCamZ = 0;
        System.gc();
    }

    private static void clearCheckpoint() {
        spawnX = -1;
        spawnZ = -1;
        spawnFacingLeft = false;
        int i;
        for (i = 0; i < 16; i++) {
            savedLifts[i] = -1;
        }
        for (i = 0; i < 16; i++) {
            savedDoors[i] = -1;
        }
        for (i = 0; i < 16; i++) {
            savedTerminals[i] = -1;
        }
    }

    private static void loadTileset() {
        try {
            System.gc();
            tileTable = loadGfx(1, false);
            System.gc();
        } catch (Exception e) {
        }
    }

    private static void loadMap() {
        System.gc();
        int p = 0;
        byte[] data = loadGfx(mission - 1, false);
        mapWidth = data[p++] & 0xff;
        mapHeight = data[p++] & 0xff;
        floorRow = mapHeight >> 1;
        int mapSize = mapWidth * mapHeight;
        int cnt = data[p++] & 0xff;
        tileGfx = new short[cnt];
        for (int i = 0; i < tileGfx.length; i++) {
            tileGfx[i] = (short) ((data[p++] & 0xff) + ((data[p++] & 0xff) << 8));
        }
        mapIndices = new byte[mapSize];
        mapCellCount = mapSize;
        System.arraycopy(data, p, mapIndices, 0, mapCellCount);
        data = null;
        System.gc();
    }

    static final int getTileAt(int x, int z) {
        if (x < 0 || x >= mapWidth) {
            return -1;
        }
        if (z < 0 || z >= mapHeight) {
            return -1;
        }
        short idx = 0;
        try {
            idx = tileGfx[mapIndices[x + z * mapWidth]];
        } catch (Exception e) {
            idx = 0;
        }
        if (idx < 0) {
            return 0;
        }
        return tileTable[idx];
    }

    static final int getTileAtPixel(int x, int z) {
        return getTileAt(x >> 3, z >> 3);
    }

    private static void loadDialog() {
        try {
            byte[] data = loadGfx(12 + mission - 1, false);

            String text = "";
            String[] newTempList = new String[32];
            int listPos = 0;
            for (int i = 0; i < newTempList.length; i++) {
                newTempList[i] = "";
            }
            for (int i = 0; i < data.length; i++) {
                char c = (char) data[i];
                if (c == '\n') {
                } else if (c == '\r') {
                    // an empty line starts the next dialog entry
                    if (text.length() == 0) {
                        listPos++;
                    } else {
                        if (newTempList[listPos].length() != 0) {
                            newTempList[listPos] += "\n";
                        }
                    }
                    newTempList[listPos] += text;
                    text = "";
                } else {
                    text += c;
                }
            }
            dialogStrings = new String[listPos];
            for (int i = 0; i < dialogStrings.length; i++) {
                dialogStrings[i] = newTempList[i];
            }
            data = null;
            for (int i = 0; i < newTempList.length; i++) {
                newTempList[i] = null;
            }
            newTempList = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    static final void loadLevel() {
        resetLevel();
        int pos = 0;
        int[] objectParams = new int[16];
        int[] params = new int[8 + 1 + 4];
        byte[] data = loadGfx(6 + mission - 1, false);
        playerPlaced = false;
        while (true) {
            if (pos >= data.length) {
                data = null;
                System.gc();
                playSound(1);
                return;
            }
            for (int i = 0; i < objectParams.length; i++) {
                objectParams[i] = 0;
            }
            int cnt = data[pos++] & 0xff;
            for (int i = 0; i < cnt; i++) {
                objectParams[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
            int typeId = objectParams[0];
            int gridX = objectParams[1] / 2;
            int gridZ = objectParams[2] / 2;
            for (int i = 0; i < params.length; i++) {
                params[i] = objectParams[i + 3];
            }
            switch (typeId) {
                case 0:
                    playerPlaced = true;
                    if (spawnX == -1 && spawnZ == -1) {
                        spawnX = gridX << 8;
                        spawnZ = gridZ << 8;
                        spawnFacingLeft = params[0] != 0;
                    } else {
                        stats[2] = 0;
                        stats[1] = 0;
                    }
                    addActor(player);
                    player.spawnAt(spawnX, spawnZ, spawnFacingLeft);
                    break;
                case 1:
                    new Actor(458754, 1, rootActor, gridX, gridZ, params);
                    break;
                case 2:
                    new Actor(458755, 1, rootActor, gridX, gridZ, params);
                    break;
                case 3:
                    new Actor(458756, 1, rootActor, gridX, gridZ, params);
                    break;
                case 4:
                    new Actor(10, -1, rootActor, gridX, gridZ, params);
                    break;
                case 6:
                    new Actor(7, 12, rootActor, gridX, gridZ, params);
                    break;
                case 7:
                    new Actor(11, 11, rootActor, gridX, gridZ, params);
                    break;
                case 8:
                    new Actor(196613, 2, rootActor, gridX, gridZ, params);
                    break;
                case 10:
                    new Actor(15, -1, rootActor, gridX, gridZ, params);
                    break;
                case 13:
                    new Actor(15, -2, rootActor, gridX, gridZ, params);
                    break;
                case 20:
                    new Actor(131078, 15, rootActor, gridX, gridZ, params);
                    break;
                case 21:
                    new Actor(9, 14, rootActor, gridX, gridZ, params);
                    break;
                case 50:
                    new Actor(8, 13, rootActor, gridX, gridZ, params);
                    break;
                case 60:
                    new Actor(14, 16, rootActor, gridX, gridZ, params);
                    break;
                case 70:
                    new Actor(18, -1, rootActor, gridX, gridZ, params);
                    break;
                case 100:
                    // briefing: first dialog index followed by a zero-terminated list
                    dialogStart = params[0] - 1;
                    int tmpCnt = 0;
                    while (true) {
                        if (params[1 + tmpCnt] == 0) {
                            dialogIds = new byte[tmpCnt];
                            for (int i = 0; i < dialogIds.length; i++) {
                                dialogIds[i] = (byte) params[1 + i];
                            }
                            break;
                        }
                        tmpCnt++;
                    }
                    break;
                case 1000:
                    new Actor(13, -1, rootActor, gridX, gridZ, params);
                    break;
            }
        }
    }

    static final void saveCheckpoint(int x, int z, boolean facingLeft) {
        spawnX = x << 8;
        spawnZ = z << 8;
        spawnFacingLeft = facingLeft;
        int cntA = 0;
        int cntB = 0;
        int cntC = 0;
        for (int i = 0; i < actorCount; i++) {
            Actor node = actors[i];
            if (node.type == 11) {
                savedLifts[cntA * 2 + 0] = (short) node.tag;
                savedLifts[cntA * 2 + 1] = (short) (node.worldY >> 8);
                cntA++;
            } else if (node.type == 131078) {
                savedDoors[cntB * 2 + 0] = (short) node.tag;
                savedDoors[cntB * 2 + 1] = (short) node.frameIndex;
                cntB++;
            } else if (node.type == 10) {
                savedTerminals[cntC * 2 + 0] = (short) node.tag;
                savedTerminals[cntC * 2 + 1] = (short) node.params[4];
                cntC++;
            }
        }
    }

    static final void notifyEvent(int event) {
        if (event < 400) {
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].tag == event) {
                    actors[i].toggleDirection();
                }
            }
            return;
        }
        if (event == 400) {
            Actor.raiseAlarm();
            return;
        }
        if (event == 500) {
            state = 16;
            frameCounter = 0;
        }
    }

    private static void updateActors() {
        for (int i = 0; i < actorCount; i++) {
            if (((actors[i].flags & 0x20000000) != 0) || actors[i].hasFlag(1)) {
                actors[i].updateByType();
            }
        }
    }

    private static void drawTile(int index, int x, int z) {
        if (index < 0 || index >= mapCellCount) {
            return;
        }
        byte srcIdx = mapIndices[index];
        int idx = 0;
        try {
            idx = tileGfx[srcIdx];
        } catch (Exception e) {
            idx = 209;
        }
        spriteSheets[0].draw(mapGfx, idx, x, z, 0);
    }

    static final void updateCamera() {
        if ((keysDown & 0x40000) != 0 && tickCount - lastFreeCamKey > 6) {
            if (player.params[4] != 4) {
                freeCam = !freeCam;
            }
            if (freeCam) {
                freeCamX = rootActor.worldX;
                freeCamZ = rootActor.worldY;
                if ((!player.isAnimDone() && player.animId != 0)) {
                    freeCam = false;
                    return;
                }
            }
            lastFreeCamKey = tickCount;
        }

        if (!freeCam) {
            return;
        }

        if ((newKeys & 0x1008) != 0) {
            freeCamX += 1024;
        }
        if ((newKeys & 0x4010) != 0) {
            freeCamX -= 1024;
        }
        if ((newKeys & 0x402) != 0) {
            freeCamZ += 1024;
        }
        if ((newKeys & 0x10004) != 0) {
            freeCamZ -= 1024;
        }

        int[] playerBox = player.computeBounds();
        int minCamZ = 6 * 1024 - playerBox[3];
        int maxCamZ = 16 * 1024 - playerBox[1];
        int minCamX;
        int maxCamX;
        if ((player.flags & 0x1000000) == 0) {
            minCamX = -2 * 1024 - playerBox[2];
            maxCamX = 12 * 1024 - playerBox[0];
        } else {
            minCamX = 10 * 1024 - playerBox[2];
            maxCamX = 24 * 1024 - playerBox[0];
        }
        if (freeCamX < minCamX) {
            freeCamX = minCamX;
        }
        if (freeCamX > maxCamX) {
            freeCamX = maxCamX;
        }
        if (freeCamZ < minCamZ) {
            freeCamZ = minCamZ;
        }
        if (freeCamZ > maxCamZ) {
            freeCamZ = maxCamZ;
        }
        keysDown = 0;
        newKeys = 0;
    }

    private static void updateView(Graphics g) {
        int camMinX = cameraMinX[mission - 1];
        int camMinZ = cameraMinZ[mission - 1];
        int lastWorldX = rootActor.worldX;
        int lastWorldZ = rootActor.worldY;
        if (rifleAiming) {
            rootActor.worldY = -aimZ + 11 * 1024;
        } else if (freeCam) {
            if (freeCamX > 0) {
                freeCamX = 0;
            }
            if (freeCamX < camMinX) {
                freeCamX = camMinX;
            }
            if (freeCamZ > 0) {
                freeCamZ = 0;
            }
            if (freeCamZ < camMinZ) {
                freeCamZ = camMinZ;
            }
            rootActor.worldX = (rootActor.worldX * 3 + freeCamX * 2) / 5;
            rootActor.worldY = (rootActor.worldY * 3 + freeCamZ * 2) / 5;
        } else {
            if (cameraX > 0) {
                cameraX = 0;
            }
            if (cameraX < camMinX) {
                cameraX = camMinX;
            }
            if (cameraZ > 0) {
                cameraZ = 0;
            }
            if (cameraZ < camMinZ) {
                cameraZ = camMinZ;
            }
            rootActor.worldX = (rootActor.worldX * 2 + cameraX) / 3;
            rootActor.worldY = (rootActor.worldY * 2 + cameraZ) / 3;
        }
        rootActor.worldX &= 0xFFFFFF00;
        rootActor.worldY &= 0xFFFFFF00;
        int diffX = (lastWorldX >> 7) - (rootActor.worldX >> 7);
        int diffZ = (lastWorldZ >> 7) - (rootActor.worldY >> 7);

        if (diffX >= 16 && diffX < 96) {
            rootActor.worldX = lastWorldX - 7 * 256;
        }
        if (diffX <= -16 && diffX > -96) {
            rootActor.worldX = lastWorldX + 7 * 256;
        }
        if (diffZ >= 16 && diffZ < 96) {
            rootActor.worldY = lastWorldZ - 7 * 256;
        }
        if (diffZ <= -16 && diffZ > -96) {
            rootActor.worldY = lastWorldZ + 7 * 256;
        }

        if (rootActor.worldX > 0) {
            rootActor.worldX = 0;
        }
        if (rootActor.worldX < camMinX) {
            rootActor.worldX = camMinX;
        }
        if (rootActor.worldY > 0) {
            rootActor.worldY = 0;
        }
        if (rootActor.worldY < camMinZ) {
            rootActor.worldY = camMinZ;
        }
        for (int i = 0; i < actorCount; i++) {
            actors[i].updateScreenFlags();
        }
        drawMap(g);

        g.setClip(0, 20, 176, 176);
        overlayDrawn = false;
        for (int i = 0; i <= 3; i++) {
            for (int j = 0; j < actorCount; j++) {
                if (actors[j].drawLayer == i && actors[j].hasFlag(4)) {
                    imageCacheActive = true;
                    if (actors[j].type == 458755 || actors[j].type == 458756) {
                        imageCacheActive = false;
                    }
                    actors[j].paint(g);
                    if (actors[j].type == 9) {
                        actorQueue[queueSize++] = j;
                    }
                }
            }
        }

        if (queueSize > 0) {
            g.setClip(1, 20, 176 - 2, 176 - 0);
        }
        for (int i = 0; i < queueSize; i++) {
            actors[actorQueue[i]].paintBeam(g);
        }
        queueSize = 0;

        if (freeCam) {
            g.setColor(0xffff0000);
            g.drawLine(2, 22, 2 + 9, 22);
            g.drawLine(2, 22, 2, 22 + 9);
            g.drawLine(173, 22, 173 - 9, 22);
            g.drawLine(173, 22, 173, 22 + 9);
            g.drawLine(2, 193, 2 + 9, 193);
            g.drawLine(2, 193, 2, 193 - 9);
            g.drawLine(173, 193, 173 - 9, 193);
            g.drawLine(173, 193, 173, 193 - 9);
        }
    }

    protected final void keyPressed(int keyCode) {
        keysPressed = mapKey(keyCode);
        if (!freeCam) {
            // a second press in the same direction within 500 ms means running
            if ((keysPressed & 0x1008) != 0) {
                long now = System.currentTimeMillis();
                if (lastPressDir == -1 && now - lastPressTime < 500) {
                    lastPressDir = -2;
                    lastPressTime = 0;
                } else {
                    lastPressDir = -1;
                    lastPressTime = now;
                }
            }
            if ((keysPressed & 0x4010) != 0) {
                long now = System.currentTimeMillis();
                if (lastPressDir == 1 && now - lastPressTime < 500) {
                    lastPressDir = 2;
                    lastPressTime = 0;
                } else {
                    lastPressDir = 1;
                    lastPressTime = now;
                }
            }
        }
    }

    protected final void keyRepeated(int keyCode) {
        keysPressed = mapKey(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        if ((keysDown & mapKey(keyCode)) != 0) {
            keysPressed = keysPressed & (~mapKey(keyCode));
        } else {
            pendingReleases |= mapKey(keyCode);
        }
    }

    private static int mapKey(int keyCode) {
        switch (keyCode) {
            case 1:
                return 0x2;

            case 2:
                return 0x8;

            case 5:
                return 0x10;

            case 6:
                return 0x4;

            case 20:
                return 0x1;

            case 21:
                return 0x20;

            case 22:
                return 0x40;

            case 35:
                return 0x100000;

            case 42:
                return 0x80000;

            case 48:
                return 0x40000;

            case 49:
                return 0x200;

            case 50:
                return 0x400;

            case 51:
                return 0x800;

            case 52:
                return 0x1000;

            case 53:
                return 0x2000;

            case 54:
                return 0x4000;

            case 55:
                return 0x8000;

            case 56:
                return 0x10000;

            case 57:
                return 0x20000;
        }

        return 0;
    }

    public final void resumeDisplay() {
        if (paused) {
            paused = false;
            Display display = Display.getDisplay(cMIDlet.instance);
            display.setCurrent(this);
        }
        repaint();
    }

    public final void pauseDisplay() {
        paused = true;
    }

    protected final void hideNotify() {
        needsRedraw = true;
        hudFlags = 0xffffffff;
        if (state == 0) {
            menuCursor = 0;
            frameCounter = 0;
            state = 5;
        }
        if (state == 13) {
            frameCounter = 0;
        }
    }

    protected final void showNotify() {
    }

    private static void waitFrame(long time) {
        while (System.currentTimeMillis() - frameStart < time) {
            Thread.yield();
        }
    }

    public final void run() {
        state = 8;
        tickCount = 0;
        while (state != -1) {
            Thread.yield();
            long now = System.currentTimeMillis();
            if (timerRunning) {
                int delta = (int) (now - frameStart);
                stats[5] += delta;
                timerRunning = false;
            }
            frameStart = now;
            if (!paused) {
                repaint();
                serviceRepaints();
            }
            if (state == 8) {
                waitFrame(150);
            } else {
                waitFrame(50);
            }
            tickCount++;
        }
        persistProgress(true);
        cMIDlet.instance.destroyApp(true);
    }

    public final void paint(Graphics g) {
        newKeys = (~keysDown) & keysPressed;
        keysReleased = keysDown & (~keysPressed);
        keysDown = keysPressed;
        if (paused) {
            return;
        }
        switch (state) {
            case 0:
                renderGame(g);
                break;
            case 1:
                paintLoading(g);
                break;
            case 3:
                paintMissionIntro(g);
                break;
            case 4:
                processMenu(g);
                break;
            case 5:
                paintGameMenu(g);
                break;
            case 6:
                paintCredits(g);
                break;
            case 8:
                setFullScreenMode(true);
                paintIntro(g);
                break;
            case 9:
                processBriefing(g);
                break;
            case 10:
                paintDebriefing(g);
                break;
            case 13:
                paintControlHelp(g);
                break;
            case 16:
                paintWinScreen(g);
                break;
            case 17:
                paintDifficultyReward(g);
                break;
            case 18:
                renderDialog(g);
                break;
        }
        if (pendingReleases != 0) {
            keysPressed = 0;
        }
        pendingReleases = 0;
    }

    private static void loadFont() {
        try {
            loadPackedResource("/d", true);
            byte[] data = loadGfx(0, false);
            System.arraycopy(data, 0, fontData, 0, fontData.length);
            System.arraycopy(data, fontData.length, fontWidth, 0, fontWidth.length);
            System.arraycopy(data, fontData.length + fontWidth.length, fontHeight, 0, fontHeight.length);
            data = null;
            System.gc();
            unloadGfx();
        } catch (Exception e) {
        }
    }

    private static void paintString(Graphics g, String text, int x, int y, int alignment) {
        y--;
        int w = 0;
        int h = 7;
        if ((alignment & 0x2b) != 0) {
            int tempW = 0;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == ' ') {
                    tempW += 3;
                    continue;
                }
                if (c == '\n') {
                    if (tempW > w) {
                        w = tempW;
                    }
                    tempW = 0;
                    h += 7;
                } else if (c >= ' ') {
                    tempW += fontWidth[c - ' '] + 1;
                }
            }
            if (tempW > w) {
                w = tempW;
            }
        }
        if ((alignment & 8) != 0) {
            x -= w - 1;
        } else if ((alignment & 1) != 0) {
            x -= w / 2;
        }
        if ((alignment & 32) != 0) {
            y -= h;
        } else if ((alignment & 2) != 0) {
            y -= h / 2;
        }
        int tempX = x;
        int tempY = y;
        int savedColor = cachedFontColor;
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i);
            if (c == ' ') {
                tempX += 3;
                continue;
            }
            if (c == '\n') {
                tempX = x;
                tempY += 7;
            } else if (c < ' ') {
                // control characters change the text color
                switch (c) {
                    case 1:
                        cachedFontColor = 0xFFFFFFFF;
                        break;
                    case 2:
                        cachedFontColor = 0xFFFF7700;
                        break;
                    case 3:
                        cachedFontColor = 0xFF77FF00;
                        break;
                    case 4:
                        cachedFontColor = 0xFF000000;
                        break;
                }
            } else {
                c = c - 32;
                int fw = fontWidth[c];
                if (fw != 0) {
                    int fh = fontHeight[c];
                    if (fh != 0) {
                        int offset = c * 8;
                        int index = 0;
                        for (int j = 0; j < fh; j++) {
                            int fd = fontData[offset + j];
                            int fdi = 1;
                            for (int k = 0; k < fw; k++) {
                                glyphBuffer[index++] = (fd & fdi) != 0 ? cachedFontColor : 0x00000000;
                                fdi <<= 1;
                            }
                        }
                        g.drawRGB(glyphBuffer, 0, fw, tempX, tempY, fw, fh, true);
                        tempX += fw + 1;
                    }
                }
            }
        }
        cachedFontColor = savedColor;
    }

    static final void playSound(int no) {
        if (soundOn && (no == 5 || no == 8 || no == 3) && System.currentTimeMillis() - lastVibrate > 500) {
            Display.getDisplay(cMIDlet.instance).vibrate(500);
            lastVibrate = System.currentTimeMillis();
        }
        if (soundOn && no >= 0) {
            if (no < 3) {
                try {
                    removeSong(currentSong);
                    String path = "/" + no + ".mid";
                    midiStreams[no] = "a".getClass().getResourceAsStream(path);
                    players[no] = Manager.createPlayer(midiStreams[no], "audio/midi");
                    players[no].realize();
                    players[no].prefetch();
                    volumes[no] = (VolumeControl) players[no].getControl("VolumeControl");
                    volumes[no].setLevel(60);
                    players[no].start();
                    currentSong = no;
                    soundDuration = players[no].getDuration();
                    soundStart = System.currentTimeMillis();
                } catch (IOException e) {
                    removeSong(no);
                } catch (MediaException e) {
                    removeSong(no);
                }
            }
            return;
        }
    }

    public static final void removeSong(int no) {
        if (no > 3) {
            return;
        }
        try {
            players[no].stop();
            players[no].deallocate();
            currentSong = -1;
            players[no].close();
            players[no] = null;
            midiStreams[no].close();
            midiStreams[no] = null;
        } catch (Exception e) {
        }
    }

    private static final void rebuildMap(Graphics g) {
        cacheIndexX = cameraX2 - cameraX2 % 16;
        cacheIndexZ = cameraZ2 - cameraZ2 % 16;
        mapGfx.setClip(0, 0, 192, 192);
        int x, bufferedX, mapIndex;
        if (mission < 10) {
            for (int z = cameraZ2 / 16, bufferedZ = 0; z < cameraZ2 / 16 + 12; z++, bufferedZ += 16) {
                int offset = z * mapWidth;
                for (x = cameraX2 / 16, bufferedX = 0; x < cameraX2 / 16 + 12; x++, bufferedX += 16) {
                    mapIndex = x + offset;
                    drawTile(mapIndex, bufferedX, bufferedZ);
                }
            }
        } else {
            for (int z = cameraZ2 / 16, bufferedZ = 0; z < cameraZ2 / 16 + 12 - 1; z++, bufferedZ += 16) {
                int offset = z * mapWidth;
                for (x = cameraX2 / 16, bufferedX = 0; x < cameraX2 / 16 + 12; x++, bufferedX += 16) {
                    mapIndex = x + offset;
                    drawTile(mapIndex, bufferedX, bufferedZ);
                }
            }
        }
        indexZ = 0;
        indexX = 0;
        mapValid = true;

        g.setClip(0, 20, 176, 176);
        g.drawImage(mapImage, cacheIndexX - cameraX2, cacheIndexZ - cameraZ2 + 20, 20);

        lastCamX = cameraX2;
        lastCamZ = cameraZ2;
    }

    // the map image is a 12x12 tile ring buffer; only the newly exposed row or column is redrawn
    private static final void scrollMap(Graphics g) {
        while (cameraX2 - cacheIndexX >= 16) {
            cacheIndexX += 16;
            int idx = cacheIndexX / 16 + 11 + cacheIndexZ / 16 * mapWidth;
            indexX = (indexX + 1) % 12;
            int x = ((indexX + 11) % 12) * 16;
            int z = indexZ * 16;
            for (int i = 0; i < 12; i++) {
                drawTile(idx, x, z);
                z = (z + 16) % 192;
                idx += mapWidth;
            }
        }
        while (cameraX2 - cacheIndexX < 0) {
            cacheIndexX -= 16;
            int idx = cacheIndexX / 16 + cacheIndexZ / 16 * mapWidth;
            indexX = (indexX < 1) ? 11 : (indexX - 1);
            int x = indexX * 16;
            int z = indexZ * 16;
            for (int i = 0; i < 12; i++) {
                drawTile(idx, x, z);
                z = (z + 16) % 192;
                idx += mapWidth;
            }
        }
        while (cameraZ2 - cacheIndexZ >= 16) {
            cacheIndexZ += 16;
            int idx = cacheIndexX / 16 + (cacheIndexZ / 16 + 11) * mapWidth;
            indexZ = (indexZ + 1) % 12;
            int x = indexX * 16;
            int z = ((indexZ + 11) % 12) * 16;
            for (int i = 0; i < 12; i++) {
                drawTile(idx, x, z);
                x = (x + 16) % 192;
                idx++;
            }
        }
        while (cameraZ2 - cacheIndexZ < 0) {
            cacheIndexZ -= 16;
            int idx = cacheIndexX / 16 + cacheIndexZ / 16 * mapWidth;
            indexZ = (indexZ < 1) ? 11 : (indexZ - 1);
            int x = indexX * 16;
            int z = indexZ * 16;
            for (int i = 0; i < 12; i++) {
                drawTile(idx, x, z);
                x = (x + 16) % 192;
                idx++;
            }
        }
    }

    private static final void drawMap(Graphics g) {
        if (lastFreeCam != freeCam) {
            lastFreeCam = freeCam;
            mapValid = false;
        }
        if (!mapValid) {
            cameraX2 = -(rootActor.worldX >> 7);
            cameraZ2 = -(rootActor.worldY >> 7);
            rebuildMap(g);
            return;
        }
        cameraX2 = -(rootActor.worldX >> 7);
        cameraZ2 = -(rootActor.worldY >> 7);
        scrollMap(g);
        int x = indexX * 16 + cameraX2 - cacheIndexX;
        int z = indexZ * 16 + cameraZ2 - cacheIndexZ;
        int x0 = 192 - x;
        int z0 = 192 - z;
        if (x0 > 176) {
            x0 = 176;
        }
        if (z0 > 176) {
            z0 = 176;
        }
        g.clipRect(0, 20, x0, z0);
        g.drawImage(mapImage, -x, 20 - z, 20);
        if (176 - x0 > 0) {
            g.setClip(x0, 20, 176 - x0, z0);
            g.drawImage(mapImage, x0, 20 - z, 20);
        }
        if (176 - z0 > 0) {
            g.setClip(0, z0 + 20, x0, 176 - z0);
            g.drawImage(mapImage, -x, 20 + z0, 20);
        }
        if (176 - x0 > 0 && 176 - z0 > 0) {
            g.setClip(x0, z0 + 20, 176 - x0, 176 - z0);
            g.drawImage(mapImage, x0, z0 + 20, 20);
        }
        lastCamX = cameraX2;
        lastCamZ = cameraZ2;
    }
}
