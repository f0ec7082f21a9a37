/*
 * Runs every screen of the game as one state machine: splash, menus, loading, the scrolling
 * shooter stage, results, high scores and scrolling text. The constructor sets up shared state and
 * calls enterScreen, which loads what the current screenMode needs. Each frame, render calls
 * updateState, which draws and advances that mode and returns 0 to stay, -1 for the EXIT menu
 * item, or the number of the next screen mode; render then calls shutdown for a positive result.
 * During play, eight script channels in runScript spawn pooled Sprite enemies and pooled
 * GameEntity bullets, and the ship, options, particles, vector texts and HUD are updated and drawn
 * in a fixed order. Most positions, speeds and scales use 14 fraction bits, so 16384 is one pixel
 * or full size, and static fields carry score, lives, weapons, cheats and unlocked worlds from one
 * instance to the next.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScreen
{
	// number of script words taken by each opcode
	public static final byte[] stepTable = {1, 1, 1, 5, 5, 2, 4, 3, 6, 6};

	// menu FIELDS
	public static final String[] levelNames = {
		"LEVEL 1", "LEVEL 2", "LEVEL 3", "LEVEL 4", "LEVEL 5", "LEVEL 6"
	};

	/**
	 * The order is fixed by the menuIndex cases in updateState: renderMenu appends soundLabels to
	 * item 4, and modes 9 and 10 take their caption from mainMenu[menuIndex], which is still 2 or
	 * 3 when they open.
	 */
	public static final String[] mainMenu = {
		"START", "HISCORES", "INSTRUCTIONS", "ABOUT", "SOUND: ", "EXIT"
	};

	public static final String[] pauseOptions = { "CONTINUE", "EXIT" };
	/**
	 * Used instead of pauseOptions while cheat 2 is on, so pauseIndex 2 selects SKIP.
	 */
	public static final String[] pauseOptionsSkip = { "CONTINUE", "EXIT", "SKIP" };

	public static final String[] soundLabels = {
		"ON", "OFF"
	};

	// screen geometry
	public int scoreX;
	public int halfWidth;
	public int screenHeight;
	public int screenWidth = GameCanvas.screenWidth;

	// bitmap font
	public int fontSpacing;
	/**
	 * Maps a character code from 0 to 255 to its frame in font; loadFont fills it, and in debug
	 * builds unmapped codes hold -1 so drawText and menuWidth can report them.
	 */
	private byte[] fontCharMap;
	private SpriteSheet font;
	public int fontHeight;
	private int fontSpaceWidth;
	/**
	 * Advance per character for monospaced text, taken from the width of the 'W' frame less one
	 * pixel.
	 */
	public int monoWidth;

	// level 2 background colour cycling
	private int redValue, greenValue, blueValue;
	/**
	 * Background colour fading for world 2: value, target and speed per channel, with 14 fraction
	 * bits, so redValue >> 14 is the 0..255 component passed to setColor.
	 */
	private int redTarget, greenTarget, blueTarget;
	private int redSpeed, greenSpeed, blueSpeed;
	/**
	 * Four type-79 sprites created by loadLevel for world 2; they are updated and painted from
	 * this separate list, outside the enemy pool.
	 */
	private Sprite effectSprites;

	/**
	 * Point 13 pixels right and 9 pixels down from the ship's top-left corner, refreshed whenever
	 * playerScreenX and playerScreenY are.
	 */
	public int playerCenterX;
	public int playerCenterY;
	/**
	 * Progress through each cheat key sequence in handleKeys; index i matches cheatEnabled[i].
	 */
	public int[] cheatStep;
	/**
	 * Living sprites with the lowest and second lowest depthScore, found during each game frame's
	 * sprite pass; null when fewer sprites are alive.
	 */
	public Sprite nearestSprite;
	public Sprite secondNearest;
	public Sprite liveSprites;

	/**
	 * Number key whose letters are being cycled during name entry, or -1 when the next press
	 * starts a new letter.
	 */
	private int nameGroup;
	/**
	 * Both lists are singly linked through Sprite.target: spawnEnemy moves a sprite from
	 * spritePool to activeSprites, and the game frame moves it back when updateAndPaint returns
	 * false.
	 */
	private Sprite spritePool;
	private Sprite activeSprites;
	private Sprite reservedSprites;

	public SpriteSheet[] thrustSprites;
	public int engineFrame;
	private int deathTimer;
	private int flashTimer;
	private int spawnInTimer;
	private int hitTimer;

	/**
	 * Current scroll speed in pixels with 14 fraction bits; it eases towards layerSpeed, the
	 * target set by loadLevel or setScrollSpeed.
	 */
	public int scrollSpeed;
	public int layerSpeed;
	/**
	 * External push added to the ship during movement; the game frame clears it just before the
	 * sprite pass, so a push set by sprites in one frame moves the ship in the next.
	 */
	public int pushX;
	public int pushY;
	private int optionFireTimer;
	/**
	 * Script clock: grows by 50 * deltaTime per frame, and its whole part (scriptTime >> 14) is
	 * the time t that runScript compares with script delays.
	 */
	public int scriptTime;
	/**
	 * Autofire period: with charging on, fireCharge must reach this value before a shot is fired
	 * without a new press.
	 */
	public int fireInterval;
	public int fireCharge;
	/**
	 * Ship position with 14 fraction bits; playerScreenX and playerScreenY hold the pixel values
	 * derived from it.
	 */
	public int playerX;
	public int playerY;
	private SpriteSheet livesFont;
	private SpriteSheet scoreFont;
	/**
	 * Row of the score just inserted for name entry; menuLines and highScores.strings are written
	 * at this index.
	 */
	public int newScoreRow;
	/**
	 * Hit points from 0 to 1000; the HUD bar shows 88 * energy / 1000 pixels of it.
	 */
	private int energy;

	// HUD
	public SpriteSheet hudDown;
	/**
	 * Set when the lower HUD (background, weapon light, lives) must be repainted, such as after a
	 * weapon change or an energy refill, since only that repaint erases the red part of the energy
	 * bar.
	 */
	public boolean needsRedraw;
	public SpriteSheet[] hudSprites;
	public boolean needsHudRedraw;
	public SpriteSheet lightButtons;

	public StringTable highScores;
	public SpriteSheet explosionSprite;
	/**
	 * Stage flow: 1 wipe in, 2 playing, 3 game over, 4 waiting for the last enemies, 5 ship
	 * leaving, 6 wipe out, 7 results.
	 */
	public int stagePhase;
	private long deadlineTime;
	/**
	 * Shared by the stage phases: the wipe edge with 14 fraction bits in phases 1, 3 and 6, the
	 * banner line counter in phase 7, and -1 to mark that the loading screen was drawn and the
	 * screen changes on the next frame.
	 */
	private int transitionPos;

	// stage clear banner
	private int bannerBounce;
	/**
	 * Results banner motion with 14 fraction bits: bannerX moves at bannerSpeed and swings around
	 * bannerTargetX, and the swing width bannerBounce shrinks at each turn.
	 */
	private int bannerX;
	private int bannerY;
	private int bannerSpeed;
	private int bannerTargetX;
	private String bannerText;

	/**
	 * GameCanvas.elapsed at the last shot of weapon 2, which limits it to one shot per 500 ms.
	 */
	public long lastFireTime;

	// parallax layers of the current level
	private TileMap baseLayer;
	private TileMap secondLayer;
	private TileMap thirdLayer;
	private TileMap fourthLayer;
	private TileMap fifthLayer;
	private TileMap sixthLayer;
	private TileMap grateLayer;

	// level 5 electrode bars
	private int[] barPosB;
	/**
	 * X positions with 14 fraction bits of the moving electrodes in world 5: barPosA for the outer
	 * pairs, barPosB for the centre ones.
	 */
	private int[] barPosA;
	private SpriteSheet barSprite;

	/**
	 * Level script as words; loadScript replaces it and runScript reads it through scriptPos.
	 */
	public int[] script;
	/**
	 * Distance scrolled in this stage, passed with per-layer factors to TileMap.render; resetStage
	 * treats 0 as the start of the stage.
	 */
	public int scrollOffset;

	// menus
	private SpriteSheet arrowDown;
	private SpriteSheet footerSprite;
	private SpriteSheet logoSprite;
	/**
	 * Scroll value last painted; list and text screens only repaint when scrollY differs from it,
	 * so giving it any other value forces a repaint.
	 */
	private int drawnScrollY;
	public String[] menuOptions;
	private SpriteSheet splashSprite;
	/**
	 * Scroll position of list and text screens with 14 fraction bits; 0 is the top, and it becomes
	 * more negative as the content moves up.
	 */
	private int scrollY;
	private int menuIndex;
	public String leftSoftLabel;
	public String rightSoftLabel;
	public int rightSoftWidth;
	private SpriteSheet blackholeSprite;
	private String[] menuLines;
	private long introDeadline;
	private SpriteSheet titleSprite;
	private SpriteSheet arrowUp;
	public boolean redrawFlag;

	/**
	 * Toggled to blink the ship while gameState is 0 or 1; ship, options and thrust are drawn, and
	 * options fire, only while it is true.
	 */
	private boolean playerVisible;
	/**
	 * Set when a shot is fired and cleared after the next ship draw, which uses the odd firing
	 * frame once.
	 */
	private boolean fireFlag;
	/**
	 * Forces the score digits to be repainted, as after the pause screen covered the HUD.
	 */
	private boolean scoreDirty;

	// particles
	private int[] particleColor;
	/**
	 * Particle state in parallel arrays of 30: position and velocity with 14 fraction bits,
	 * colour, and remaining life, where life above 0 marks a slot in use.
	 */
	private int[] particleDx;
	private int[] particleDy;
	private int[] particleLife;
	/**
	 * Next slot spawnParticles writes to, wrapping from 29 back to 0.
	 */
	private int particleIndex;
	private int[] particleX;
	private int[] particleY;

	/**
	 * Selected pause item, or -1 once EXIT was chosen and the loading screen drawn.
	 */
	private int pauseIndex;
	private boolean paused;
	/**
	 * Autofire switch toggled by key 0; when off, weapons other than 3 fire only on a new press of
	 * fire.
	 */
	private boolean chargeEnabled;
	public SpriteSheet starsSprite;
	private boolean sparkToggle;
	/**
	 * Eight x,y pairs with 14 fraction bits where the charge sparks of weapon 3 start; they are
	 * picked anew in every frame in which fire is not held.
	 */
	private int[] sparkPos;
	/**
	 * 0 to 6, with 3 for level flight; the ship frame is tiltFrame * 2, plus 1 in a frame with a
	 * shot.
	 */
	private int tiltFrame;
	public SpriteSheet playerSprite;
	/**
	 * Countdowns of the two side guns; each fires when it reaches 0 and then adds 32768.
	 */
	private int sideGunTimerA;
	private int sideGunTimerB;
	/**
	 * Counter from 0 to 15 that advances with each option volley and sweeps the angle of weapon
	 * 1's option shots.
	 */
	private int spinStep;

	// options orbiting the player
	private int[] orbitX;
	/**
	 * Positions and targets of the up to two options, with 14 fraction bits.
	 */
	private int[] orbitY;
	private SpriteSheet optionSprite;
	/**
	 * Time the lightning beams of weapon 2's options stay on after a volley.
	 */
	private int lightningTimer;
	private int[] orbitTargetX;
	private int[] orbitTargetY;

	/**
	 * Shield time left; while above 0 the ship cannot be hit and the shield is drawn, blinking
	 * once it drops to 49152 or below.
	 */
	private int invulnerableTimer;
	private int shieldFrame;
	private SpriteSheet shieldSprite;
	/**
	 * Ship state: 1 flying in, 0 controllable but blinking, 2 normal, 3 exploding, 4 leaving the
	 * stage, 5 showing a hit, -1 gone after game over.
	 */
	public int gameState;
	/**
	 * Vertical steering tilt with 14 fraction bits, kept between -49152 and 49152.
	 */
	private int steerDrift;
	/**
	 * Pixel row where the lower HUD starts; topLine is where the upper HUD ends, and the play area
	 * lies between them.
	 */
	public static int bottomLine;
	public static int topLine;
	/**
	 * Lives and score as last painted; the HUD repaints a value only when the real one differs, so
	 * setting hudLivesShown to lives + 1 forces a repaint.
	 */
	private int hudLivesShown;
	private int hudScoreShown;

	// loading bar
	private static int barCount = 1;
	/**
	 * Loading bar geometry set by showLoading; barCount starts at 1 so the modulo in
	 * showLoadProgress cannot divide by zero before showLoading has run.
	 */
	private static int barX;
	private static int barY;

	// level script channels
	public byte[] channelTrigger;
	/**
	 * Offset in script of the next opcode for each of the 8 channels; channel 0 runs the level,
	 * channels 1 to 7 run CALLed blocks and park at offset 0 when idle. channelTrigger holds each
	 * channel's trigger slot, 0 when it has none.
	 */
	public int[] scriptPos;
	/**
	 * Y offset added to the enemies a channel spawns, taken from its CALL.
	 */
	public int[] channelOffset;
	/**
	 * Time each channel's delays count from; every timed opcode adds its delay to it.
	 */
	public int[] channelWait;
	/**
	 * Per trigger slot: -1 when unused or already dropped, otherwise the drop type plus bit 0x40
	 * until the calling channel reaches RET.
	 */
	public byte[] triggerFlags;
	/**
	 * Per trigger slot: number of spawned enemies still counted; tickTrigger lowers it.
	 */
	public byte[] triggerCounters;
	/**
	 * Script offsets of every LEVEL opcode in order, filled by buildLevelIndex; CALL's first
	 * argument indexes it.
	 */
	public int[] levelEventOffsets;
	/**
	 * Next trigger slot CALL hands out, cycling from 1 to 7.
	 */
	public int scriptSlot;

	/**
	 * While set, runScript treats every opcode as RET, which empties all channels and ends the
	 * level.
	 */
	public boolean skipFlag;

	// high score name entry
	private boolean nameHasText;
	/**
	 * Position within the current key's letter group during name entry.
	 */
	private int charIndex;
	/**
	 * Countdown after a key press in name entry; when it runs out, updateState moves the cursor to
	 * the next letter.
	 */
	private int letterTimer;
	private int nameCursor;
	private char[] nameChars;

	/**
	 * Sound objects by index in 13 slots, a slot left null when sounds.bin has fewer chunks;
	 * static, so later instances reuse them.
	 */
	public static Object[] sounds;

	/**
	 * Compared with spawnCount for the KILLS percentage on the results screen.
	 */
	public int killCount;
	/**
	 * Enemies the script asked for, counted even when the pool was empty.
	 */
	public int spawnCount;
	public long stageStartTime;
	public long stageTime;

	// bullets
	public GameEntity pendingBullets;
	public int screenMode;
	/**
	 * All three bullet lists are linked through GameEntity.owner; bullets fired during a frame
	 * wait in pendingBullets and join activeBullets only after the bullet pass, so that pass does
	 * not walk them.
	 */
	public GameEntity freeBullets;
	public GameEntity activeBullets;

	// vector text
	private byte[] fontData;
	/**
	 * Four animated text slots in parallel arrays, indexed like textActive. fontData is the vector
	 * font: 2-byte little-endian glyph offsets at the start, glyph records of width, stroke byte
	 * count and strokes, and the text height in its last byte.
	 */
	private char[][] textLines;
	private int[] textDelay;
	/**
	 * Unscaled glyph height of the vector font, used to centre texts vertically.
	 */
	private int textHeight;
	private boolean[] textActive;
	private int[] textMode;
	private int[] textOffsetX;
	private int[] textOffsetY;
	private int[] textX;
	private int[] textY;
	private int[] textScaleX;
	private int[] textScaleY;
	/**
	 * Advance of a space in vector text, read from the glyph that '0' maps to.
	 */
	private int spaceWidth;
	private int[] textVelocity;
	private int[] textAccel;
	private int[] textPhase;
	private int[] textTimer;
	private int[] textWidth;

	public int playerScreenX;
	public int playerScreenY;

	/**
	 * Cheat 0 keeps lives from dropping, cheat 1 unlocks all worlds when entered, and cheat 2
	 * enables the pound-key skip, 8x speed while the star key is held, and the SKIP pause item.
	 */
	public static boolean[] cheatEnabled = {false, false, false};
	/**
	 * Stage index from 0; two stages share each world, so currentLevel >> 1 selects assets, tile
	 * maps and unlocked worlds, while currentLevel + 1 names the script file and the STAGE text.
	 */
	public static int currentLevel = 0;
	public static GameScreen instance;
	/**
	 * Lives left, static so they carry over between stages; reset to 3 while the main menu is
	 * shown.
	 */
	private static int lives = 3;
	public int selectedScoreRow;
	private static int sideGuns;
	private static int optionCount;
	/**
	 * Power level 0 to 6 of the current weapon.
	 */
	private static int weaponLevel;
	/**
	 * Weapon 0 to 3; 3 is the charged laser, the others fire on a timer or a press.
	 */
	private static int weaponType = 0;
	public static int score = 0;
	/**
	 * Highest world, 0 to 5, that the level select offers; stored with the settings.
	 */
	public static int unlockedLevel = 0;

	// constructor
	public GameScreen(int mode)
	{
		// Geometry is taken from the canvas first, as scoreX and the HUD layout depend on it.
		screenHeight = GameCanvas.screenHeight;
		halfWidth = screenWidth >> 1;
		scoreX = halfWidth - 33;
		skipFlag = false;
		cheatStep = new int[]{0, 0, 0};
		scrollY = 0;
		drawnScrollY = -16384;
		leftSoftLabel = "";
		rightSoftLabel = "";
		rightSoftWidth = 0;
		selectedScoreRow = -1;
		needsHudRedraw = true;
		needsRedraw = true;
		scriptSlot = 1;
		chargeEnabled = true;
		sparkPos = new int[16];
		spinStep = 0;
		lightningTimer = 0;
		hitTimer = 0;
		fireInterval = 4915;
		activeSprites = null;
		spritePool = null;
		reservedSprites = null;
		scoreDirty = false;
		hudScoreShown = score;
		hudLivesShown = 10;
		paused = false;
		redrawFlag = true;

		// Published before enterScreen runs; checkPlayerHit and tickTrigger reach the screen
		// through instance.
		instance = this;

		// Mode 0 means first start: settings and sounds are loaded and the splash screen follows;
		// any other mode is the screen to open.
		if (mode == 0)
		{
			// load Settings
			loadSettings();

			// load sounds
			screenMode = 1;

			byte[][] tmp = GameCanvas.loadChunks("/sounds.bin");
			// Always 13 slots; missing chunks leave null entries, so sounds[i] lookups stay in
			// range.
			sounds = new Object[13];
			for (int i = 0; i < 13; i++)
			{
				if (i < tmp.length)
				{
					sounds[i] = GameCanvas.createSound(tmp[i]);
				}
			}
		}
		else
		{
			screenMode = mode;
		}

		// A later instance whose static array was never filled still gets 13 empty slots.
		if (sounds == null)
		{
			sounds = new Object[13];
		}

		// initialize
		enterScreen();
	}

	// methods
	/**
	* checks whether the given rectangle touches the player and applies the damage
	* @return whether the player got hit
	*/
	public final boolean checkPlayerHit(int x, int y, int w, int h, int damage)
	{
		// Only a ship in normal state (2) takes damage; with damage 0 the overlap test still runs
		// in every state except dying (3), so a zero-damage call can report contact.
		if (gameState != 2 && (damage != 0 || gameState == 3))
		{
			return false;
		}

		// Hit box is 20 by 8 pixels, 3 and 5 pixels into the ship, the same box the game frame
		// uses for sprite collisions.
		int hitX = playerScreenX + 3, hitY = playerScreenY + 5;
		if (x + w >= hitX && y + h >= hitY && hitX + 20 >= x && hitY + 8 >= y)
		{
			if (invulnerableTimer <= 0)
			{
				// A type 16 bullet is spawned at the rectangle's centre in 14-bit fixed point;
				// only when one was available are sparks shown and damage applied, so a full
				// bullet pool means no damage.
				GameEntity b = instance.fireBullet(x + (w >> 1) << 14, y + (h >> 1) << 14, 16, 0);
				if (b != null)
				{
					// damage >> 6 particles: damage 100 gives 1 and 200 gives 3; dir 1 sends them
					// left.
					spawnParticles(x + (w >> 1) << 14, y + (h >> 1) << 14, damage >> 6, 16757770, 1);
					b.velocityX = -b.velocityX;

					damagePlayer(damage);
				}
			}

			// Overlap is reported even while shielded, so the caller learns of the contact without
			// damage being done.
			return true;
		}

		return false;
	}

	/*
	 * shutdown all resources and clean up
	 */
	public static final void shutdown(boolean garbage)
	{
		// Releases the sprite and entity resources; instance stays null until a new GameScreen is
		// made.
		Sprite.releaseResources();
		GameEntity.clearCache();

		instance = null;
	}

	/*
	 * load the font according to the passed character map
	 */
	public final void loadFont(String file, String charMap, int space, int spacing)
	{
		// Loads the bitmap font and builds the character-to-frame map that drawText and menuWidth
		// use.
		font = SpriteSheet.load(file, 0, null);
		fontCharMap = new byte[256];

		if (GameCanvas.debug) // mark unused characters in order to be able to detect errors
		{
			for (int i = 0; i < 256; i++)
			{
				fontCharMap[i] = -1;
			}
		}

		// Each character of charMap gets its position as frame number, so charMap must list glyphs
		// in sheet order and hold only codes below 256.
		char[] cm = charMap.toCharArray();
		for (int i = 0; i < cm.length; i++)
		{
			fontCharMap[cm[i]] = (byte) i;
		}

		// support lowercase letters
		System.arraycopy(fontCharMap, 65, fontCharMap, 97, 26);

		// get space character width
		fontSpaceWidth = space;

		// get font spacing
		this.fontSpacing = spacing;

		// get font height
		fontHeight = font.sheetHeight;

		// Needs 'W' in charMap, since monoWidth is derived from that frame.
		monoWidth = font.frames[fontCharMap['W']].getWidth() - 1;
	}

	/*
	 * collect the positions of all LEVEL entries in the current script
	 */
	public final void buildLevelIndex()
	{
		// Starts empty and grows by one per LEVEL opcode, keeping the offsets in script order;
		// LEVEL at 0 and 37 gives {0, 37}.
		levelEventOffsets = new int[0];

		// Walks opcode to opcode with stepTable, so argument words are never read as opcodes as
		// long as each word count matches the table.
		for (int i = 0; i < script.length; i += stepTable[script[i]])
		{
			if (script[i] == 1)
			{
				int length = levelEventOffsets.length;
				int[] tmp = new int[length + 1];
				try
				{
					System.arraycopy(levelEventOffsets, 0, tmp, 0, length);
				}
				catch (Exception e)
				{
					if (GameCanvas.debug)
					{
						System.out.println("Error copying level script: " + e.getMessage());
						e.printStackTrace();
					}
				}
				tmp[length] = i;
				levelEventOffsets = tmp;
			}
		}
	}

	/*
	 * count down a trigger and drop its item once all its enemies are gone
	 */
	public final void tickTrigger(int t, int x, int y)
	{
		// When the counter reaches 0 and the channel's RET has already cleared bit 0x40, the drop
		// type is fired as a bullet at pixel position x, y.
		triggerCounters[t]--;
		if (triggerCounters[t] == 0)
		{
			int flags = triggerFlags[t] & 0xFF;
			if ((flags & 0x40) == 0 && flags != -1)
			{
				instance.fireBullet(x << 14, y << 14, triggerFlags[t], 0);
				// Set to -1 so the slot drops at most once, even if its counter is raised and
				// lowered again.
				triggerFlags[t] = -1;
			}
		}
	}

	/*
	 * Update the script for a specific channel to move ahead to the given time
	 */
	public final void runScript(int scriptId, int t)
	{
		// Runs channel scriptId up to time t in one call: it keeps stepping while opcodes are due
		// and returns at END, RET or the first timed opcode whose delay has not passed.
		while (scriptPos[scriptId] < script.length)
		{
			int pos = scriptPos[scriptId], opCode = script[pos];
			if (skipFlag) // skip: treat everything as RET
			{
				opCode = 2;
			}

			switch (opCode)
			{
				case 0: // END
					// Returns without advancing, so the channel stays on END; CALL treats a
					// channel sitting on an END word as free.
					return;

				case 1: // LEVEL
					// LEVEL only marks a block start for buildLevelIndex and is stepped over.
					break;

				case 2: // RET
				{
					// Clears bit 0x40 on the channel's trigger, so tickTrigger can drop the item
					// once the last counted enemy is gone.
					byte ti = channelTrigger[scriptId];
					if (triggerFlags[ti] != -1)
					{
						triggerFlags[ti] &= ~0x40;
					}
					// Sub-channels park at offset 0, which CALL can only reuse when script word 0
					// is END; the main channel instead ends the level by moving from phase 2 to
					// phase 4.
					if (scriptId > 0)
					{
						scriptPos[scriptId] = 0;
					}
					else if (stagePhase == 2)
					{
						stagePhase = 4;
					}
					// No step follows, so a parked main channel comes back to this RET on later
					// frames.
					return;
				}

				default:
					// Delays are relative to channelWait, so they add up: with channelWait 100 and
					// delay 20 the opcode runs once t reaches 120, and channelWait becomes 120 for
					// the next one.
					if (t < channelWait[scriptId] + script[pos + 1])
					{
						return;
					}

					switch (opCode)
					{
						case 3: // ENEMY
						case 8: // ENEMYXY
						{
							spawnCount++;
							byte ti = channelTrigger[scriptId];
							int offset = channelOffset[scriptId];
							// Type 70 is appended at the tail of the sprite list instead of near
							// the front.
							boolean last = false;
							int type = script[pos + 2];
							if (type == 70)
							{
								last = true;
							}

							// The channel's y offset from its CALL is added to the script's y.
							Sprite enemy = spawnEnemy(type, script[pos + 3], script[pos + 4] + offset, ti, last);
							if (enemy != null)
							{
								// index records the spawning channel on the sprite.
								enemy.index = scriptId;

								// ENEMYXY scales its x from a 176-pixel reference width, e.g. 88
								// on a 320-pixel screen gives 160.
								if (opCode == 8)
								{
									enemy.startX = script[pos + 5] * GameCanvas.screenWidth / 176;
								}
								// Only enemies actually spawned are counted on the trigger, so a
								// full pool cannot leave the counter waiting for an enemy that
								// never came.
								triggerCounters[ti]++;
							}
							break;
						}

						case 4: // CALL
							// CALL arguments: pos+2 is the LEVEL block number, pos+3 the drop type
							// plus one (0 for none), pos+4 the y offset; if all seven sub-channels
							// are busy the call is dropped.
							for (int i = 1; i < 8; i++) // first unused channel (0 is main)
							{
								if (script[scriptPos[i]] == 0)
								{
									// The new channel's delays count from the current time t.
									scriptPos[i] = levelEventOffsets[script[pos + 2]];
									channelWait[i] = t;
									channelOffset[i] = script[pos + 4];

									if (script[pos + 3] > 0)
									{
										// Trigger slots are handed out round robin from 1 to 7;
										// channels without a drop use slot 0.
										int index = scriptSlot++; // slots 1..7 are for active triggers
										if (scriptSlot >= 8)
										{
											scriptSlot = 1;
										}
										channelTrigger[i] = (byte) index;
										// Stores the drop type with bit 0x40 set: a script value
										// of 4 gives 3 + 64 = 67, and the channel's RET later
										// clears it to 3.
										triggerFlags[index] = (byte) (script[pos + 3] - 1 + 64);
										triggerCounters[index] = 0;
										break;
									}

									channelTrigger[i] = 0;
									break;
								}
							}
							break;

						case 5: // WAIT
							if (activeSprites != null)
							{
								return; // only delay while there are enemies left
							}
							// Pulls channelWait back by the delay so the common += below lands
							// exactly on t, making the next delay count from the moment the screen
							// was empty.
							channelWait[scriptId] = t - script[pos + 1];
							break;

						case 6: // BOSS
							// Fires a bullet entity of type script[pos+2] - 1 at the right edge,
							// its y scaled from a 176-pixel reference height like ENEMYXY's x.
							fireBullet(screenWidth << 14, script[pos + 3] * GameCanvas.screenHeight / 176 << 14, script[pos + 2] - 1, 0);
							break;

						// Other timed opcodes, such as 7 and 9, do nothing here but still advance
						// the channel clock below.
						default:
							break;
					}

					channelWait[scriptId] += script[pos + 1];
					break;
			}

			// Steps past the opcode and its arguments; for ENEMY that is 5 words.
			scriptPos[scriptId] += stepTable[opCode];
		}
	}

	/*
	 * init a new game/screen
	 */
	public final void enterScreen()
	{
		// Loads what screenMode needs and resets its state; updateState calls it again after
		// changing screenMode.
		switch (screenMode)
		{
			case 1: // splash
				loadCommonSprites();
				splashSprite = new SpriteSheet("/playlogic.bin", 4, null, null);

				// The splash stays for 3000 ms of GameCanvas.elapsed before updateState switches
				// to the main menu.
				introDeadline = GameCanvas.elapsed + 3000L;
				break;

			case 2: // load game assets
			{
				// Assets shared by all worlds; gameConfigs holds one value per path at the same
				// index.
				String[] gameAssets =
				{
					"/playership.bin", "/font_score.bin", "/killed.bin", "/font_lives.bin", "/hudup.bin", "/hudup.bin", "/huddown.bin", "/lightbuttons.bin", "/stars.bin", "/explosion.bin",
					"/enginethrust.bin", "/enginethrust.bin", "/option.bin", "/shield.bin"
				};

				int[] gameConfigs =
				{
					64, 4, 0, 4, 4, 5, 4, 4, 0, 0, 0, 1, 0, 32
				};

				String[][] levelAssets = {
					{"/level1a.bin", "/level1a.bin", "/level1b.bin"},
					{"/level2-assetsA.bin", "/level2-assetsA.bin"},
					{"/level3-assestsA.bin", "/level3-assestsA.bin", "/level3-assestsB.bin"},
					{"/level4-assetsA.bin", "/level4-assetsA.bin"},
					{"/level5-assetsA.bin", "/level5-assetsA.bin", "/level5-assetsB.bin"},
					{"/level6-assets.bin", "/level6-assets.bin"}
				};
				int[][] levelAssetConfigs = {
					{0, 2, 0},
					{0, 2},
					{0, 2, 0},
					{0, 2},
					{0, 2, 0},
					{0, 2}
				};

				// Each world has its own asset set, picked by currentLevel >> 1, so stages 0 and 1
				// share the first entry.
				String[] levelPngs = levelAssets[currentLevel >> 1];
				String[] pngs = new String[gameAssets.length + levelPngs.length];
				System.arraycopy(gameAssets, 0, pngs, 0, gameAssets.length);
				System.arraycopy(levelPngs, 0, pngs, gameAssets.length, levelPngs.length);

				int[] levelConfigs = levelAssetConfigs[currentLevel >> 1];
				int[] configs = new int[gameConfigs.length + levelConfigs.length];
				System.arraycopy(gameConfigs, 0, configs, 0, gameConfigs.length);
				System.arraycopy(levelConfigs, 0, configs, gameConfigs.length, levelConfigs.length);

				loadScript(currentLevel); // needed to find the used sprites

				// check for all used sprites in current level
				boolean[] loadedSheets = new boolean[80];

				// Each enemy type's sheets are appended once however often it spawns; types must
				// be below 80.
				for (int i = 0; i < script.length; i += stepTable[script[i]])
				{
					switch (script[i])
					{
						case 3: // ENEMY
						case 8: // ENEMYXY
						{
							int type = script[i + 2];

							if (!loadedSheets[type])
							{
								pngs = Sprite.appendFrameName(type, pngs);
								configs = Sprite.appendFrameValue(type, configs);

								loadedSheets[type] = true;
							}
							break;
						}
						default:
							break;
					}
				}

				// Both lists are padded the same way before the canvas loads them; updateState in
				// mode 2 waits for loadProgress to reach 100.
				pngs = GameEntity.padPaths(pngs);
				configs = GameEntity.padInts(configs);

				GameMIDlet.instance.canvas.startLoading(pngs, configs);
				break;
			}

			case 3: // init game
			{
				// Clears any hidden flag left from before, so the game does not pause on its first
				// frame.
				GameCanvas.hidden = false;

				// HUD elements
				hudSprites = new SpriteSheet[2];
				hudSprites[0] = SpriteSheet.load("/hudup.bin", 4, null);
				hudSprites[1] = SpriteSheet.load("/hudup.bin", 5, null);

				hudDown = SpriteSheet.load("/huddown.bin", 4, null);
				lightButtons = SpriteSheet.load("/lightbuttons.bin", 4, null);

				// The play area lies between the upper and lower HUD, which fixes topLine and
				// bottomLine for loadLevel and all clipping.
				topLine = hudSprites[0].sheetHeight;
				bottomLine = GameCanvas.screenHeight - hudDown.sheetHeight;

				// vector text data
				fontData = GameCanvas.readResource("/vectortext.bin");

				// The last byte of the vector font is its glyph height.
				textHeight = fontData[fontData.length - 1];
				textVelocity = new int[4];
				textAccel = new int[4];
				textScaleX = new int[4];
				textScaleY = new int[4];
				textWidth = new int[4];
				textX = new int[4];
				textY = new int[4];
				textOffsetX = new int[4];
				textOffsetY = new int[4];
				textMode = new int[4];
				textPhase = new int[4];
				textTimer = new int[4];
				textDelay = new int[4];
				textLines = new char[4][];
				textActive = new boolean[4];

				// Bytes 8 and 9 form the little-endian table entry drawTextVector uses for '0', so
				// a space in vector text is as wide as the '0' glyph.
				int stp = ((fontData[9] & 0xFF) << 8) + (fontData[8] & 0xFF);
				spaceWidth = fontData[stp] & 0xFF;

				// All four text slots start free for addText.
				for (int i = 3; i >= 0; i--)
				{
					textActive[i] = false;
				}

				explosionSprite = SpriteSheet.load("/killed.bin", 0, null);
				thrustSprites = new SpriteSheet[2];
				thrustSprites[0] = SpriteSheet.load("/enginethrust.bin", 0, null);
				thrustSprites[1] = SpriteSheet.load("/enginethrust.bin", 1, null);
				playerSprite = SpriteSheet.load("/playership.bin", 64, null);
				SpriteSheet.fillByte = 80;
				shieldSprite = SpriteSheet.load("/shield.bin", 32, null);
				scoreFont = SpriteSheet.load("/font_score.bin", 4, null);
				livesFont = SpriteSheet.load("/font_lives.bin", 4, null);

				// particles
				particleDx = new int[30];
				particleDy = new int[30];
				particleX = new int[30];
				particleY = new int[30];
				particleColor = new int[30];
				particleLife = new int[30];

				particleIndex = 0;

				starsSprite = SpriteSheet.load("/stars.bin", 0, null);
				SpriteSheet.load("/typo.bin", 0, null);
				optionSprite = SpriteSheet.load("/option.bin", 0, null);

				// Two option slots, matching the cap of 2 in collectPickup.
				orbitX = new int[2];
				orbitY = new int[2];

				orbitTargetX = new int[2];
				orbitTargetY = new int[2];

				// Order matters: loadLevel resets scriptTime and scrollOffset, loadScript resets
				// stagePhase, and buildLevelIndex needs the script.
				loadLevel(currentLevel);
				loadScript(currentLevel);
				buildLevelIndex();

				// Eight script channels, 0 for the level and 1 to 7 for CALL; triggerFlags start
				// at -1 so no slot drops anything until a CALL sets it.
				scriptPos = new int[8];
				channelWait = new int[8];
				channelOffset = new int[8];
				channelTrigger = new byte[8];
				triggerFlags = new byte[8];
				triggerCounters = new byte[8];

				for (int i = 0; i < 8; i++)
				{
					triggerFlags[i] = -1;
				}

				scriptPos[0] = levelEventOffsets[0]; // play first level
				channelWait[0] = 0;
				channelOffset[0] = 0;

				// Needs playerSprite and the text slots created above, as it places the ship and
				// queues the STAGE texts.
				resetStage();

				// fill the object pools
				for (int i = 0; i < 50; i++)
				{
					// Fifty bullets are chained through owner into freeBullets; fireBullet takes
					// from this list and returns null once it is empty.
					GameEntity b = new GameEntity();
					b.owner = freeBullets;
					freeBullets = b;
				}

				for (int i = 0; i < 30; i++)
				{
					// Thirty enemies are chained through target into spritePool for spawnEnemy.
					Sprite e = new Sprite();
					e.target = spritePool;
					spritePool = e;
				}

				break;
			}

			case 5: // MAIN MENU
				// Menu music starts only if nothing is playing, so returning from a sub-screen
				// does not restart it.
				if (!GameCanvas.soundPlaying)
				{
					GameCanvas.playSound(sounds[4], 0, 0);
				}
				// fall through

			case 6: // LEVEL SELECT
				loadCommonSprites();

				// menu items
				if (screenMode == 5)
				{
					menuOptions = mainMenu;
				}
				else
				{
					// Only worlds up to unlockedLevel are offered; unlockedLevel 2 gives LEVEL 1
					// to LEVEL 3.
					menuOptions = new String[unlockedLevel + 1];
					System.arraycopy(levelNames, 0, menuOptions, 0, unlockedLevel + 1);
				}

				break;

			case 7: // HISCORE LIST
			case 8: // HISCORE ENTRY

				loadCommonSprites();

				// load hi scores from RMS
				loadHighScores();

				if (screenMode == 8) // new highscore, need to enter your name
				{
					leftSoftLabel = "OK";
					rightSoftLabel = "DELETE";
					// The new score is inserted with an empty name; newScoreRow is its row, and
					// updateState writes the typed letters into it every frame.
					newScoreRow = highScores.insert("", score);

					GameCanvas.playSound(sounds[12], 1, 0);
				}
				else
				{
					leftSoftLabel = "BACK";
					rightSoftLabel = "";
				}

				// Each row is the rank padded to two columns, '.', the name padded to five, a
				// space and the score right-aligned in eight: rank 3, name AB and 4000 give " 3.AB
				// 4000", so the name always starts at column 3.
				menuLines = new String[highScores.strings.length];
				for (int i = 0; i < menuLines.length; i++)
				{
					short rank = highScores.ids[i];
					String scoreText = "" + highScores.priorities[i];
					while (scoreText.length() < 8)
					{
						scoreText = " " + scoreText;
					}
					String name = "" + highScores.strings[i];
					while (name.length() < 5)
					{
						name += " ";
					}

					menuLines[i] = (rank < 10 ? " " : "") + rank + "." + name + " " + scoreText;
				}

				letterTimer = 0;
				nameGroup = -1;
				nameCursor = 0;
				charIndex = 0;
				// Name entry starts with five blanks and the cursor on the first letter.
				nameChars = new char[5];
				for (int i = 0; i < 5; i++)
				{
					nameChars[i] = ' ';
				}
				nameHasText = false;
				break;

			case 10:
			case 9:
			case 11:
			case 12:
			{
				// Modes map to chunks of text.bin: 10 to chunk 1, 9 to 2, 11 to 0 and 12 to 3; 11
				// and 12 also show the black hole picture above the text.
				int fileIndex = -1;
				if (screenMode == 10)
				{
					fileIndex = 1;
					leftSoftLabel = "BACK";
				}
				if (screenMode == 9)
				{
					if (fileIndex < 0)
					{
						fileIndex = 2;
						leftSoftLabel = "BACK";
					}
				}
				if (screenMode == 11)
				{
					if (fileIndex < 0)
					{
						fileIndex = 0;
						leftSoftLabel = "";
						blackholeSprite = new SpriteSheet("/blackhole.bin", 0, null, null);
						redrawFlag = true;
					}
				}
				if (screenMode == 12)
				{
					if (fileIndex < 0)
					{
						fileIndex = 3;
						leftSoftLabel = "";

						blackholeSprite = new SpriteSheet("/blackhole.bin", 0, null, null);
						redrawFlag = true;
					}
				}

				loadCommonSprites();

				rightSoftLabel = "";

				// text
				byte[] data = GameCanvas.loadChunks("/text.bin")[fileIndex];
				// Lines are wrapped to 90% of the screen width with proportional spacing, the way
				// modes 9 to 12 draw them.
				menuLines = wrapText(new String(data), GameCanvas.screenWidth * 90 / 100, true);
				break;
			}

			default:
				break;
		}
	}

	/**
	* take an enemy from the pool, spawn it and link it into the active list
	*/
	public final Sprite spawnEnemy(int type, int x, int y, int eventId, boolean bottom)
	{
		// first unused enemy
		Sprite e = spritePool;
		// Returns null when all 30 pool sprites are active, and nothing spawns.
		if (e == null)
		{
			return null;
		}
		spritePool = e.target;
		e.spawn(type, x, y, eventId);

		// List order is update and paint order, so later entries are painted over earlier ones.
		Sprite cur = activeSprites;

		// With bottom set, the sprite is appended at the tail, found by walking the whole list,
		// and so is painted last.
		if (bottom)
		{
			if (cur != null)
			{
				while (cur.target != null)
				{
					cur = cur.target;
				}
				cur.target = e;
			}
			else
			{
				activeSprites = e;
			}
			e.target = null;
		}
		else
		{
			Sprite prev = null;
			if (cur == null)
			{
				activeSprites = e;
				e.target = null;
			}
			else
			{
				// insert behind the leading sprites of type 76 and 33
				while (cur != null && (cur.type == 76 || cur.type == 33))
				{
					prev = cur;
					cur = cur.target;
				}

				// Any other sprite goes right after the leading run of types 76 and 33, so those
				// keep the first places and are painted first.
				if (prev == null)
				{
					activeSprites = e;
				}
				else
				{
					prev.target = e;
				}
				e.target = cur;
			}
		}

		return e;
	}

	/**
	* put the player back to the start of the stage
	*/
	public final void resetStage()
	{
		// Starts the fly-in: in gameState 1 the ship moves right without input until it reaches
		// 1/16 of the screen width.
		gameState = 1;
		// Two ship widths left of the screen.
		playerScreenX = -playerSprite.sheetWidth * 2;
		playerScreenY = GameCanvas.screenHeight - playerSprite.sheetHeight;
		playerX = playerScreenX << 14;
		// Shifted by 13 rather than 14, so the fixed-point y is half of playerScreenY: the ship
		// starts at (screenHeight - sheetHeight) / 2.
		playerY = playerScreenY << 13;
		playerCenterX = playerScreenX + 13;
		playerCenterY = playerScreenY + 9;
		energy = 1000;

		needsRedraw = true;
		playerVisible = true;
		fireFlag = false;

		tiltFrame = 3;
		steerDrift = 0;

		deathTimer = 0;
		flashTimer = 0;
		spawnInTimer = 0;
		fireCharge = 0;
		sideGunTimerA = 0;
		// The second side gun starts 1638 later than the first, so the two do not fire together.
		sideGunTimerB = 1638;
		invulnerableTimer = 0;
		pushX = 0;
		pushY = 0;

		// Only at the start of a stage (scrollOffset still 0) is the stage number shown; after a
		// death only GO! appears, after a shorter delay.
		if (scrollOffset == 0)
		{
			addText("STAGE " + (currentLevel + 1), 0, 0);
			addText("GO!", 2, 32768);
		}
		else
		{
			addText("GO!", 2, 11468);
		}
	}

	/**
	* take a bullet from the pool and queue it for the next frame
	*/
	public final GameEntity fireBullet(int x, int y, int type, int subtype)
	{
		// Pops the free list; the bullet waits in pendingBullets and joins activeBullets after
		// this frame's bullet pass. Returns null when the pool is empty.
		GameEntity b = freeBullets;
		if (b != null)
		{
			freeBullets = b.owner;
			b.initialize(x, y, type, subtype);
			b.owner = pendingBullets;
			pendingBullets = b;
		}
		else
		{
			if (GameCanvas.debug)
			{
				System.out.println("No bullet slot for enemy available!");
			}
		}

		return b;
	}

	/**
	* fire from the center of the player ship with an offset in pixels
	*/
	public final GameEntity spawnAt(int type, short offsetX, short offsetY, int subtype)
	{
		// Adds half the ship size (<< 13) to the ship's fixed-point corner to get its centre, then
		// the pixel offsets converted with << 14.
		return fireBullet(playerX + (playerSprite.sheetWidth << 13) + (offsetX << 14), playerY + (playerSprite.sheetHeight << 13) + (offsetY << 14), type, subtype);
	}

	// few helpers to avoid passing zero offsets
	public final GameEntity spawnOffset(int type, int offsetX, int subType)
	{
		return spawnAt(type, (short) offsetX, (short) 0, subType);
	}

	public final GameEntity spawnCentered(int type, int subType)
	{
		return spawnAt(type, (short) 0, (short) 0, subType);
	}

	/**
	* handle newly pressed keys (cheat sequences and high score name entry)
	*/
	public final void handleKeys(int keysNew)
	{
		// Cheat input only counts on the main menu.
		if (screenMode == 5)
		{
			// Three key sequences as key masks; cheatStep[i] is how far sequence i has been typed.
			int[][] cheatKeys = {{262144, 8192, 131072, 32768, 262144, 8192, 131072, 32768},
							   {32768, 1048576, 262144, 16384, 262144},
							   {16384, 8192, 262144, 1048576}};

			for (int i = 0; i < cheatEnabled.length; i++)
			{
				if (!cheatEnabled[i])
				{
					// Any new key press without the expected key resets the sequence to its start,
					// so the keys must come in order with nothing between them.
					if ((cheatKeys[i][cheatStep[i]] & keysNew) > 0)
					{
						cheatStep[i]++;

						if (cheatStep[i] == cheatKeys[i].length) // sequence complete
						{
							cheatEnabled[i] = true;

							if (i == 1) // unlock all levels
							{
								unlockedLevel = 5;
								saveSettings();
							}
						}
					}
					else // wrong key: reset to 0
					{
						cheatStep[i] = 0;
					}
				}
			}
		}

		// With cheat 2, the pound key sets skipFlag, which makes runScript end the level.
		if (cheatEnabled[2] && (keysNew & GameCanvas.MASK_POUND) > 0)
		{
			skipFlag = true;
		}

		if (screenMode == 8) // enter the name
		{
			// Multi-tap letters for keys 0 to 9: repeated presses of one key cycle through its
			// group.
			char[][] keys = {{' ', '0', '/', '[', ']', '@', '+'}, {'!', '.', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'},
							 {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'},
							 {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}};

			// Number keys are bits MASK_NUM0 << 0..9; the loop below turns the bit into a key group
			// index.
			if (keysNew >= GameCanvas.MASK_NUM0 && keysNew <= GameCanvas.MASK_NUM9) // any number key
			{
				// find the key index
				int index = 0;
				// Counts the bit position of the pressed number key: MASK_NUM0 << 2 gives index 2.
				for (int i = 0; i < 10 && (keysNew & GameCanvas.MASK_NUM0 << i) == 0; i++)
				{
					index++;
				}

				// Pressing 2 twice gives 'A' then 'B'; pressing 3 next moves to the next letter
				// and gives 'D'.
				if (nameGroup == -1) // no previously selected key
				{
					charIndex = 0;
					nameGroup = index;
				}
				else if (index == nameGroup)
				{
					charIndex++;
					if (charIndex >= keys[nameGroup].length)
					{
						charIndex = 0;
					}
				}
				else if (nameCursor < 4) // another key moves to the next letter
				{
					nameCursor++;
					charIndex = 0;
					nameGroup = index;

					redrawFlag = true;
				}

				// The current choice is written into the name at once, so the row shows it before
				// the letter is accepted.
				nameChars[nameCursor] = keys[nameGroup][charIndex];
				// If no key is pressed before letterTimer runs out, updateState accepts the letter
				// and moves on.
				letterTimer = 13107;
			}
		}
	}

	public final void onRelease(int keysReleased)
	{
	}

	/**
	* loads the high scores from RMS, or creates a default table
	*/
	public final void loadHighScores()
	{
		// Built once per instance: ten default entries, replaced by the HISCORES record when one
		// exists.
		if (highScores == null)
		{
			String[] strs = {"AAAAA", "AAAAA", "AAAAA", "AAAAA", "AAAAA", "AAAAA", "AAAAA", "AAAAA", "AAAAA", "AAAAA"};
			int[] nums = {10000, 8000, 6000, 4000, 2000, 1000, 800, 600, 400, 100};

			highScores = new StringTable(strs, nums);

			byte[] scores = GameCanvas.loadRecord("HISCORES");
			if (scores != null)
			{
				highScores = new StringTable(scores);
			}
		}
	}

	/**
	* preload the assets used by the menu screens
	*/
	public final void loadCommonSprites()
	{
		// The bitmap font is loaded only once; the charMap order must match the frames in
		// typo.bin.
		if (font == null)
		{
			loadFont("/typo.bin", "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890.,!$/[]+@%:", 4, 1);
		}

		footerSprite = SpriteSheet.load("/footer.bin", 0, null);
		titleSprite = SpriteSheet.load("/title.bin", 4, null);
		logoSprite = SpriteSheet.load("/logo.bin", 0, null);

		arrowUp = SpriteSheet.load("/arrow.bin", 0, null);
		arrowDown = SpriteSheet.load("/arrow.bin", 2, null);

		// -1 differs from scrollY 0, so list and text screens repaint on their first frame.
		drawnScrollY = -1;
		scrollY = 0;

		redrawFlag = true;
	}

	/**
	* load the saved settings of the game from a record storage and apply them
	*/
	public final void loadSettings()
	{
		try
		{
			// Reads fields in the order saveSettings writes them; any exception, such as with no
			// SETTINGS record, is ignored and the current values stay, though a field read before
			// the failure keeps its new value.
			DataInputStream settings = new DataInputStream(new ByteArrayInputStream(GameCanvas.loadRecord("SETTINGS")));
			// play sound?
			GameCanvas.soundEnabled = settings.readBoolean();
			// unlocked level
			unlockedLevel = settings.readInt();

			settings.close();
		}
		catch (Exception ignore) {}
	}

	// load the script for the specified level
	public final void loadScript(int level)
	{
		try
		{
			// The file script<level+1>.bin holds a 4-byte word count, then one signed 16-bit value
			// per word.
			DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("/script" + (level + 1) + ".bin"));
			if (ds != null)
			{
				script = new int[ds.readInt()];
				for (int i = 0; i < script.length; i++)
				{
					script[i] = ds.readShort();
				}
			}
			ds.close();
		}
		catch (Exception e)
		{
			// On failure script keeps its previous content.
			if (GameCanvas.debug)
			{
				System.out.println("Unable to load script" + (level + 1) + ".bin");
			}
		}

		// Always runs, even when loading fails; a new script starts at stagePhase 1 (wipe in).
		stagePhase = 1;
		transitionPos = 0;
	}

	// load a level (only the tilemap layers, not the other sprites)
	public final void loadLevel(int level)
	{
		// Layers are anchored to topLine, the middle of the play area or bottomLine, so the HUD
		// lines must be known first.
		int areaHeight = bottomLine - topLine;
		int middleY = topLine + (areaHeight >> 1);

		byte[] level1Tiles = {0, 1, 2, 2, 2, 2, 0, 1, 1, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 0, 0, 1, 0, 2, 2, 2};
		byte[] singleTile = {0, 0, 0};
		byte[] level2Tiles = {0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0};
		byte[] level3BackTiles = {0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 2, 2, 2, 2, 2, 0};
		byte[] level3BarTiles = {0, 3, 1, 2, 2, 0, 2, 3, 2, 2, 2, 0};
		byte[] pillarTiles = {0, 1, 2, 3, 4, 4, 0, 1, 2, 3, 4};
		byte[] railTiles = {1, 1, 1, 0, 1, 0, 0, 1, 3, 3, 1, 3, 1, 2, 2, 1, 3, 2};

		// Each of the six worlds builds its own parallax layers and sets layerSpeed and
		// scrollSpeed with 14 fraction bits.
		switch (level >> 1)
		{
			case 0:
				baseLayer = new TileMap();
				secondLayer = new TileMap();
				thirdLayer = new TileMap();

				baseLayer.initialize(GameCanvas.readResource("/level1_top.bin"), level1Tiles, topLine, 1, false, 40, 7622268);
				secondLayer.initialize(GameCanvas.readResource("/level1_bottom.bin"), level1Tiles, bottomLine, 3, false, 40, 7622268);
				thirdLayer.initialize(GameCanvas.readResource("/level1_middle.bin"), singleTile, middleY, 2, true, areaHeight, 5130);

				// World 1 starts scrolling at 10 pixels (163840) and eases up to 30 (491520); the
				// other worlds start at their target.
				layerSpeed = 491520;
				scrollSpeed = 163840;
				break;

			case 1:
				baseLayer = new TileMap();
				baseLayer.initialize(GameCanvas.readResource("/level2.bin"), level2Tiles, middleY, 2, false, areaHeight, 0);

				// Starting colour (255, 100, 0) with 14 fraction bits.
				redValue = 4177920;
				greenValue = 1638400;
				blueValue = 0;

				// Four type-79 sprites are kept in effectSprites, separate from the enemy pool.
				for (int i = 0; i < 4; i++)
				{
					Sprite e = new Sprite();
					e.spawn(79, 0, 0, 0);
					e.target = effectSprites;
					effectSprites = e;
				}

				layerSpeed = 409600;
				scrollSpeed = layerSpeed;
				break;

			case 2:
				baseLayer = new TileMap();
				secondLayer = new TileMap();

				baseLayer.initialize(GameCanvas.readResource("/level3_back.bin"), level3BackTiles, middleY, 2, true, areaHeight, 4472420);
				secondLayer.initialize(GameCanvas.readResource("/level3_bars.bin"), level3BarTiles, middleY + (areaHeight >> 2), 2, false, areaHeight, 4472420);

				layerSpeed = 819200;
				scrollSpeed = layerSpeed;
				break;

			case 3:
			{
				baseLayer = new TileMap();
				secondLayer = new TileMap();
				thirdLayer = new TileMap();
				fourthLayer = new TileMap();

				byte[] level4BackTiles = {0, 0, 0, 0, 0, 0, 1, 2, 0, 1, 2, 0, 0};

				baseLayer.initialize(GameCanvas.readResource("/level4_back.bin"), level4BackTiles, middleY, 2, true, areaHeight, 3164258);
				secondLayer.initialize(GameCanvas.readResource("/level4_top.bin"), singleTile, topLine, 1, false, areaHeight, 4472420);

				byte[] level4BottomTiles = {0, 1, 2, 3, 0, 1, 2, 3};
				thirdLayer.initialize(GameCanvas.readResource("/level4_bottom.bin"), level4BottomTiles, bottomLine, 3, false, areaHeight, 4472420);
				fourthLayer.initialize(GameCanvas.readResource("/level4_rail.bin"), railTiles, bottomLine, 3, false, areaHeight, 4472420);

				layerSpeed = 573440;
				scrollSpeed = layerSpeed;
				break;
			}

			case 4:
			{
				baseLayer = new TileMap();
				baseLayer.initialize(GameCanvas.readResource("/level5_back.bin"), singleTile, middleY, 2, true, areaHeight, 7088664);

				barSprite = SpriteSheet.load("/level5-assetsB.bin", 0, null);

				// electrode bars
				int bars = GameCanvas.screenWidth * 2 / 60;
				// One bar per 30 pixels of screen width, plus one: a width of 176 gives 5, so 6
				// slots. Centre electrodes start 60 pixels apart and outer pairs 120, from
				// mid-screen.
				barPosA = new int[bars + 1];
				barPosB = new int[bars + 1];

				int xB = GameCanvas.screenWidth >> 1, xA = xB;
				for (int i = 0; i < barPosA.length; i++)
				{
					barPosB[i] = xB << 14;
					xB += 60;

					barPosA[i] = xA << 14;
					xA += 120;
				}

				layerSpeed = 819200;
				scrollSpeed = layerSpeed;
				break;
			}

			case 5:
				baseLayer = new TileMap();
				secondLayer = new TileMap();
				thirdLayer = new TileMap();
				fourthLayer = new TileMap();
				fifthLayer = new TileMap();
				sixthLayer = new TileMap();
				grateLayer = new TileMap();

				baseLayer.initialize(GameCanvas.readResource("/level6_back.bin"), singleTile, middleY, 2, true, areaHeight, 8444416);
				secondLayer.initialize(GameCanvas.readResource("/level6_pillars.bin"), pillarTiles, middleY, 2, false, areaHeight, 0);

				thirdLayer.initialize(GameCanvas.readResource("/level6_bottom1.bin"), singleTile, bottomLine, 3, false, areaHeight, 0);
				fourthLayer.initialize(GameCanvas.readResource("/level6_bottom2.bin"), singleTile, bottomLine, 3, false, areaHeight, 0);

				fifthLayer.initialize(GameCanvas.readResource("/level6_top1.bin"), singleTile, topLine, 1, false, areaHeight, 0);
				sixthLayer.initialize(GameCanvas.readResource("/level6_top2.bin"), singleTile, topLine, 1, false, areaHeight, 0);

				grateLayer.initialize(GameCanvas.readResource("/level6_grate.bin"), level2Tiles, middleY, 2, false, areaHeight, 0);

				layerSpeed = 819200;
				scrollSpeed = layerSpeed;
				break;

			default:
				break;
		}

		// start without colour change
		redTarget = redValue;
		greenTarget = greenValue;
		blueTarget = blueValue;

		// Stage clock and scroll restart at 0, which resetStage reads as the start of the stage.
		scriptTime = 0;
		scrollOffset = 0;
	}

	// responsible for running / animating the current screen
	private int updateState(Graphics gg, int deltaTime)
	{
		// Runs one frame of the current screen and returns 0 to stay, -1 for the EXIT item, or the
		// screen mode to switch to.
		switch (screenMode)
		{
			case 1: // INTRO
			{
				gg.setColor(0);
				gg.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

				splashSprite.drawFrame(gg, 0, GameCanvas.screenWidth - splashSprite.sheetWidth >> 1, GameCanvas.screenHeight - splashSprite.sheetHeight >> 1);

				// Places the caption two text lines above the splash picture, but never above the
				// top edge.
				int titleY = Math.max(0, (GameCanvas.screenHeight >> 1) - (splashSprite.sheetHeight >> 1) - fontHeight * 2);

				drawText(gg, "IN CONJUNCTION WITH", GameCanvas.screenWidth >> 1, titleY, true, true);

				footerSprite.drawFrame(gg, 0, GameCanvas.screenWidth - footerSprite.sheetWidth >> 1, GameCanvas.screenHeight - footerSprite.sheetHeight - GameCanvas.screenHeight * 4 / 100);

				if (GameCanvas.elapsed >= introDeadline)
				{
					splashSprite = null;
					screenMode = 5; // main menu screen
					enterScreen();
				}
				break;
			}

			case 2: // loading screen
				showLoadProgress(gg, GameCanvas.loadProgress);

				if (GameCanvas.loadProgress >= 100)
				{
					gg.setColor(0);
					gg.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

					screenMode = 3; // init game screen
					enterScreen();
				}
				break;

			case 3: // game
			{
				if (stagePhase == 7) // stage clear banners
				{
					// -1 was set a frame earlier, after the loading screen was drawn, so the next
					// stage is only prepared now.
					if (transitionPos == -1) // proceed to the next level
					{
						currentLevel++;
						// Clearing stage 3 makes currentLevel 4 and unlocks world 2 if it was
						// lower; the cap keeps it at 5.
						if (unlockedLevel < currentLevel >> 1)
						{
							unlockedLevel = Math.min(currentLevel >> 1, 5);
							saveSettings();
						}

						shutdown(true);

						// Twelve stages in six worlds: when currentLevel reaches 12, the credits
						// follow instead of another load.
						if (currentLevel >> 1 == 6) // last level done
						{
							return 12; // credits
						}
						return 2; // load next level
					}

					// Banner text needs the bitmap font, which entering the game screen does not
					// load.
					if (font == null)
					{
						loadFont("/typo.bin", "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890.,!$/[]+@%:", 4, 1);
					}

					// bounce the banner around its target
					bannerX += deltaTime * bannerSpeed;

					// Each time the banner reaches one end of its swing, the swing shrinks by 4
					// pixels (65536) and the speed halves and reverses; a 10-pixel (163840) swing
					// settles after three turns.
					if (bannerSpeed > 0 && bannerX >= bannerTargetX + bannerBounce)
					{
						bannerX = bannerTargetX + bannerBounce;
						bannerBounce -= 65536;

						bannerSpeed >>= 1;
						bannerSpeed = -bannerSpeed;
					}
					else if (bannerSpeed <= 0 && bannerX <= bannerTargetX - bannerBounce)
					{
						bannerX = bannerTargetX - bannerBounce;
						bannerBounce -= 65536;

						bannerSpeed >>= 1;
						bannerSpeed = -bannerSpeed;
					}

					// Once settled, the switch prepares the next line: 0 clears the screen and
					// draws the OK label, then score, time and kill rate follow.
					if (bannerBounce <= 0)
					{
						bannerX = bannerTargetX;

						switch (transitionPos)
						{
							case 0:
								gg.setColor(0);
								gg.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

								bannerY = (GameCanvas.screenHeight - 75 >> 1) - 15;
								gg.setColor(200, 255, 255);
								gg.drawLine(0, GameCanvas.screenHeight - 4 - fontHeight, GameCanvas.screenWidth, GameCanvas.screenHeight - 4 - fontHeight);

								drawText(gg, "OK", 1, GameCanvas.screenHeight - fontHeight - 1, false, true);

								bannerText = "STAGE " + (currentLevel + 1) + " CLEARED";
								break;

							case 1:
								bannerY += 15;
								bannerText = "SCORE: " + score;
								break;

							case 2:
							{
								// stageTime is in ms, so 125000 shows 2:05.
								int min = (int) (stageTime / 1000L) / 60;
								int sec = (int) (stageTime / 1000L) % 60;

								bannerText = "TIME: " + min + ":" + (sec < 10 ? "0" : "") + sec;
								break;
							}

							case 3:
								if (spawnCount == 0) // avoid division by 0
								{
									spawnCount++;
								}
								// 45 kills out of 60 spawned shows 75%.
								bannerText = "KILLS: " + (killCount * 100 / spawnCount) + "%";
								break;

							default:
								break;
						}

						// Each new line starts with its centre half its width left of the screen
						// and slides to the centre; after the fourth line transitionPos stays at
						// 4.
						if (transitionPos < 4)
						{
							// scroll in from the left to the center
							bannerX = -menuWidth(bannerText, true) << 13;
							bannerTargetX = GameCanvas.screenWidth << 13;
							bannerBounce = 163840;
							bannerSpeed = 210;
							bannerY += 15;

							transitionPos++;
						}
					}
					// The line's row is blacked out each frame before redrawing, so the moving
					// text leaves no trail.
					gg.setColor(0);
					gg.fillRect(0, bannerY, GameCanvas.screenWidth, fontHeight);
					drawText(gg, bannerText, bannerX >> 14, bannerY, true, true);

					// Keys count from the first line on; the loading screen is drawn now and the
					// stage advances on the next frame through transitionPos -1.
					if (transitionPos >= 1 && (GameCanvas.newKeys & (GameCanvas.MASK_SOFTKEY1 | GameCanvas.MASK_FIRE)) != 0)
					{
						showLoading(gg, "Loading...");
						transitionPos = -1;
						return 0;
					}

					break;
				}

				if (cheatEnabled[2] && (GameCanvas.prevKeys & GameCanvas.MASK_STAR) != 0)
				{
					deltaTime <<= 3; // 8x speed
				}

				if (paused)
				{
					// EXIT was confirmed last frame, after the loading screen was drawn.
					if (pauseIndex == -1)
					{
						shutdown(true);
						return 5; // MAIN MENU
					}

					// The pause box needs the bitmap font, which entering the game screen does not
					// load.
					if (font == null)
					{
						loadFont("/typo.bin", "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890.,!$/[]+@%:", 4, 1);
					}

					// Arrows are drawn only when redrawFlag is set, as on the frame after pausing
					// starts.
					if (redrawFlag)
					{
						// draw arrows
						SpriteSheet ss = new SpriteSheet("/arrow.bin", 0, null, null);
						int cy = (GameCanvas.screenHeight >> 1) - fontHeight - ss.sheetHeight;
						ss.drawFrame(gg, 0, GameCanvas.screenWidth - ss.sheetWidth >> 1, cy);

						SpriteSheet ss2 = new SpriteSheet("/arrow.bin", 2, null, null);
						int cy2 = (GameCanvas.screenHeight >> 1) + fontHeight;
						ss2.drawFrame(gg, 0, GameCanvas.screenWidth - ss2.sheetWidth >> 1, cy2);

						redrawFlag = false;
					}

					// draw pause box
					int cy = GameCanvas.screenHeight - fontHeight >> 1;

					String[] options = pauseOptions;
					if (cheatEnabled[2])
					{
						options = pauseOptionsSkip;
					}

					gg.setColor(128, 128, 128);
					gg.fillRect(GameCanvas.screenWidth * 20 / 100, cy, GameCanvas.screenWidth * 60 / 100, fontHeight);
					drawText(gg, options[pauseIndex], GameCanvas.screenWidth >> 1, cy, true, true);

					// Up and down wrap around the available options.
					if ((GameCanvas.newKeys & GameCanvas.MASK_UP) != 0)
					{
						pauseIndex--;
						if (pauseIndex < 0)
						{
							pauseIndex = options.length - 1;
						}
					}
					if ((GameCanvas.newKeys & GameCanvas.MASK_DOWN) != 0)
					{
						pauseIndex++;
						if (pauseIndex > options.length - 1)
						{
							pauseIndex = 0;
						}
					}

					if ((GameCanvas.newKeys & GameCanvas.MASK_FIRE) != 0)
					{
						switch (pauseIndex)
						{
							case 1: // EXIT
								showLoading(gg, "Loading...");
								pauseIndex = -1;
								return 0;

							case 2: // SKIP
								skipFlag = true;
								break;

							default: // resume
								break;
						}

						// After any choice the HUD is repainted, since the pause screen covered
						// it.
						paused = false;

						needsHudRedraw = true;
						needsRedraw = true;
						scoreDirty = true;
					}
					// While paused, nothing else in the frame runs.
					return 0;
				}

				// pause on key press or when the application got hidden
				if (stagePhase != 3 && ((GameCanvas.newKeys & (GameCanvas.MASK_SOFTKEY1 | GameCanvas.MASK_SOFTKEY2)) != 0 || GameCanvas.hidden))
				{
					// Game over (phase 3) cannot be paused. Pausing takes effect from the next
					// frame; this frame still runs and draws the striped overlay.
					GameCanvas.hidden = false;
					pauseIndex = 0;
					paused = true;
				}

				if (gameState != 3) // not dying
				{
					// Fly-in: the ship moves right on its own until it reaches 1/16 of the screen
					// width, then gameState 0 gives control.
					if (gameState == 1 && stagePhase != 3) // initial fly-in
					{
						playerX += deltaTime * 80;

						if (playerX >= GameCanvas.screenWidth >> 4 << 14)
						{
							gameState = 0;
						}
					}

					// Leaving the stage: the ship flies right without input.
					if (gameState == 4) // leaving the stage
					{
						playerX += deltaTime * 80;
					}
					else if (gameState >= 0 && gameState != 1)
					{
						// Speeds scale with deltaTime; 80 * deltaTime is the fixed-point step, so
						// deltaTime 16384 would move the ship 80 pixels.
						int playerSpeed = deltaTime * 80;
						int driftSpeed = deltaTime * 15;

						// Right also accepts keys 3 and 9, left keys 1 and 7; x is clamped so the
						// whole ship stays on screen.
						if ((GameCanvas.prevKeys & (GameCanvas.MASK_RIGHT | GameCanvas.MASK_NUM3 | GameCanvas.MASK_NUM9)) != 0)
						{
							playerX = Math.min(playerX + playerSpeed, GameCanvas.screenWidth - playerSprite.sheetWidth << 14);
						}
						else if ((GameCanvas.prevKeys & (GameCanvas.MASK_LEFT | GameCanvas.MASK_NUM1 | GameCanvas.MASK_NUM7)) != 0)
						{
							playerX = Math.max(playerX - playerSpeed, 0);
						}

						if ((GameCanvas.prevKeys & GameCanvas.MASK_DOWN) != 0)
						{
							// Down and up also tilt the ship, up to three tilt steps (49152)
							// either way.
							playerY = Math.min(playerY + playerSpeed, bottomLine - playerSprite.sheetHeight << 14);
							steerDrift = Math.min(steerDrift + driftSpeed, 49152);
						}
						else if ((GameCanvas.prevKeys & GameCanvas.MASK_UP) != 0)
						{
							playerY = Math.max(playerY - playerSpeed, topLine << 14);
							steerDrift = Math.max(steerDrift - driftSpeed, -49152);
						}
						else
						{
							// With no vertical key, the tilt returns towards 0.
							int oldDrift = steerDrift;
							if (steerDrift > 0)
							{
								steerDrift = Math.max(steerDrift - driftSpeed, -49152);
							}
							else if (steerDrift < 0)
							{
								steerDrift = Math.min(steerDrift + driftSpeed, 49152);
							}
							// stop once the tilt crosses zero
							if (((oldDrift ^ steerDrift) & 0x80000000) != 0)
							{
								// Drift 100 with a step of 300 becomes -200; the sign bits differ,
								// so it is set to 0 instead of overshooting.
								steerDrift = 0;
							}
						}
					}

					// apply external push without pushing the player off the left edge
					boolean wasOnScreen = playerX >= 0;
					playerX += pushX;
					playerY += pushY;
					// A ship still entering from the left may be pushed freely; one already on
					// screen is held at the left edge.
					if (wasOnScreen && playerX < 0)
					{
						playerX = 0;
					}

					playerScreenX = playerX >> 14;
					playerScreenY = playerY >> 14;

					playerCenterX = playerScreenX + 13;
					playerCenterY = playerScreenY + 9;

					// Key 0 toggles autofire charging.
					if ((GameCanvas.newKeys & GameCanvas.MASK_NUM0) != 0)
					{
						chargeEnabled = !chargeEnabled;
					}

					// Side guns fire type 13 shots 5 pixels below and, with two guns, 5 pixels
					// above the ship's centre, each every 32768 units of time.
					if (sideGuns > 0)
					{
						sideGunTimerA -= deltaTime;
						sideGunTimerB -= deltaTime;

						if (sideGunTimerA <= 0)
						{
							sideGunTimerA += 32768;
							spawnAt(13, (short) 0, (short) 5, 0);
						}

						if (sideGunTimerB <= 0 && sideGuns > 1)
						{
							sideGunTimerB += 32768;
							spawnAt(13, (short) 0, (short) -5, 1);
						}
					}

					if (weaponType == 3) // charged laser
					{
						// Releasing fire shoots the charge: below 13107 a weak shot of type 48,
						// otherwise type 49 + weaponLevel with the level, capped at 7, as subtype.
						if ((GameCanvas.prevKeys & GameCanvas.MASK_FIRE) == 0) // released: fire
						{
							if (fireCharge > 0)
							{
								spawnCentered(fireCharge < 13107 ? 48 : 49 + weaponLevel, fireCharge < 13107 ? -1 : Math.min(weaponLevel, 7));
								GameCanvas.playSound(sounds[3], 1, 0);
							}

							// new spark positions
							for (int i = 0; i < 16; i += 2)
							{
								sparkPos[i] = GameMIDlet.randomInt(GameCanvas.screenWidth) * 16384;
								sparkPos[i + 1] = GameMIDlet.randomInt(GameCanvas.screenHeight) * 16384;
							}

							fireCharge = 0;
						}
						else
						{
							// Holding fire builds the charge.
							fireCharge += deltaTime;
						}
					}
					else
					{
						// For the other weapons fireCharge is the autofire timer.
						if (chargeEnabled)
						{
							fireCharge += deltaTime;
						}
						else
						{
							fireCharge = 0;
						}

						// A shot is due when the timer reaches fireInterval or fire was just
						// pressed; none are fired during game over.
						if (stagePhase != 3 && (fireCharge >= fireInterval || (GameCanvas.newKeys & GameCanvas.MASK_FIRE) != 0))
						{
							fireFlag = true;
							// Keeps the remainder: with interval 4915 and charge 5000, 85 carries
							// into the next period.
							fireCharge %= fireInterval;

							weapons: switch (weaponType)
							{
								case 0:
									// The sound plays only on a new press, not on autofire shots.
									if ((GameCanvas.newKeys & GameCanvas.MASK_FIRE) != 0)
									{
										GameCanvas.playSound(sounds[0], 1, 0);
									}
									// Weapon 0 fires one shot at level 0 and one more per level,
									// up to seven at level 6.
									switch (weaponLevel)
									{
										case 0:
											spawnCentered(34, 0);
											break;
										case 1:
											spawnCentered(35, -2);
											spawnCentered(35, 2);
											break;
										case 2:
											spawnOffset(36, 1, 0);
											spawnCentered(36, -4);
											spawnCentered(36, 4);
											break;
										case 3:
											spawnCentered(37, -6);
											spawnOffset(37, 1, -2);
											spawnOffset(37, 1, 2);
											spawnCentered(37, 6);
											break;
										case 4:
											spawnOffset(38, 0, -12);
											spawnOffset(38, 1, -6);
											spawnOffset(38, 1, 0);
											spawnOffset(38, 1, 6);
											spawnOffset(38, 0, 12);
											break;
										case 5:
											spawnOffset(39, 0, -15);
											spawnOffset(39, 1, -9);
											spawnOffset(39, 1, -3);
											spawnOffset(39, 1, 3);
											spawnOffset(39, 1, 9);
											spawnOffset(39, 0, 15);
											break;
										case 6:
											spawnOffset(40, 0, -18);
											spawnOffset(40, 1, -12);
											spawnOffset(40, 1, -6);
											spawnOffset(40, 1, 0);
											spawnOffset(40, 1, 6);
											spawnOffset(40, 1, 12);
											spawnOffset(40, 0, 18);
											break;
										default:
											break;
									}
									break;

								case 1:
									if ((GameCanvas.newKeys & GameCanvas.MASK_FIRE) != 0)
									{
										GameCanvas.playSound(sounds[1], 1, 0);
									}
									// Weapon 1's subtypes are angles. Levels 0 to 2 fire three to
									// five shots and leave through break weapons; level 3 and up
									// fall out of the inner switch into the base spread below,
									// levels 4 to 6 adding more shots first.
									switch (weaponLevel)
									{
										case 0:
											spawnCentered(27, 96);
											spawnCentered(27, 64);
											spawnCentered(27, 32);
											break weapons;
										case 1:
											spawnCentered(28, 106);
											spawnCentered(28, 78);
											spawnCentered(28, 50);
											spawnCentered(28, 22);
											break weapons;
										case 2:
											spawnCentered(29, 106);
											spawnCentered(29, 85);
											spawnCentered(29, 64);
											spawnCentered(29, 43);
											spawnCentered(29, 22);
											break weapons;
										case 3:
											break;
										case 6:
											spawnCentered(33, 160);
											spawnCentered(33, 224);
											// fall through
										case 5:
											spawnCentered(32, 192);
											// fall through
										case 4:
											spawnCentered(31, 128);
											spawnCentered(31, 0);
											break;
										default:
											break weapons;
									}
									// base spread for levels 3 and above
									spawnCentered(12, 106);
									spawnCentered(30, 85);
									spawnCentered(11, 64);
									spawnCentered(30, 43);
									spawnCentered(12, 22);
									break;

								case 2:
									if ((GameCanvas.newKeys & GameCanvas.MASK_FIRE) != 0)
									{
										GameCanvas.playSound(sounds[2], 1, 0);
									}
									if (GameCanvas.elapsed - lastFireTime > 500L) // at most two shots per second
									{
										lastFireTime = GameCanvas.elapsed;
										spawnCentered(41, weaponLevel);
									}
									break;

								default:
									break;
							}
						}
					}
				}

				// Tilt of -3 to 3 from steerDrift becomes frames 0 to 6, 3 being level.
				tiltFrame = 3 + (steerDrift >> 14);

				// ease the scroll speed towards the target
				if (deltaTime > 0)
				{
					// The speed changes here by at most 2 * deltaTime per frame.
					if (scrollSpeed < layerSpeed)
					{
						scrollSpeed += Math.min(layerSpeed - scrollSpeed, 2 * deltaTime);
					}
					if (scrollSpeed > layerSpeed)
					{
						scrollSpeed -= Math.min(scrollSpeed - layerSpeed, 2 * deltaTime);
					}
				}
				// Done in long so deltaTime times the speed cannot overflow int before the sum is
				// taken.
				scrollOffset = (int) (scrollOffset + (long) deltaTime * (scrollSpeed >> 14));
				// scriptTime >> 14 is the clock runScript compares with delays.
				scriptTime = (int) (scriptTime + deltaTime * 50L);

				// Background layers are clipped to the play area between the HUDs.
				gg.setClip(0, topLine, GameCanvas.screenWidth, bottomLine - topLine);

				// fade background colour
				if (redValue < redTarget)
				{
					// Each channel steps towards its target by deltaTime * speed and stops on it;
					// outside world 2 the targets equal the values, so nothing changes.
					redValue += deltaTime * redSpeed;
					if (redValue > redTarget) redValue = redTarget;
				}
				else
				{
					redValue -= deltaTime * redSpeed;
					if (redValue < redTarget) redValue = redTarget;
				}

				if (greenValue < greenTarget)
				{
					greenValue += deltaTime * greenSpeed;
					if (greenValue > greenTarget) greenValue = greenTarget;
				}
				else
				{
					greenValue -= deltaTime * greenSpeed;
					if (greenValue < greenTarget) greenValue = greenTarget;
				}

				if (blueValue < blueTarget)
				{
					blueValue += deltaTime * blueSpeed;
					if (blueValue > blueTarget) blueValue = blueTarget;
				}
				else
				{
					blueValue -= deltaTime * blueSpeed;
					if (blueValue < blueTarget) blueValue = blueTarget;
				}

				// render the level background
				switch (currentLevel >> 1)
				{
					case 0:
						// World 1 draws the middle layer at half speed, the top at full and the
						// bottom at 1.5 times; without a middle layer the area is cleared with a
						// solid colour.
						if (thirdLayer != null)
						{
							thirdLayer.render(gg, scrollOffset >> 1);
						}
						else
						{
							gg.setColor(116, 78, 124);
							gg.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
						}

						baseLayer.render(gg, scrollOffset);
						secondLayer.render(gg, scrollOffset * 3 >> 1);
						break;

					case 1:
					{
						// World 2's colour comes from the fixed-point components.
						gg.setColor(redValue >> 14, greenValue >> 14, blueValue >> 14);
						gg.fillRect(0, topLine, GameCanvas.screenWidth, bottomLine - topLine);

						for (Sprite e = effectSprites; e != null; e = e.target)
						{
							e.updateAndPaint(gg, deltaTime);
						}

						baseLayer.render(gg, scrollOffset);

						// pick a new colour once the current one is reached
						if (redValue == redTarget && blueValue == blueTarget && greenValue == greenTarget)
						{
							// New targets: red 155 to 254, green 35 to 254, blue 0 to 14, each
							// with its own speed.
							redTarget = GameMIDlet.randomInt(100) + 155 << 14;
							greenTarget = GameMIDlet.randomInt(220) + 35 << 14;
							blueTarget = GameMIDlet.randomInt(15) << 14;
							redSpeed = GameMIDlet.randomInt(30) + 50;
							greenSpeed = GameMIDlet.randomInt(30) + 50;
							blueSpeed = GameMIDlet.randomInt(10) + 10;
						}
						break;
					}

					case 2:
						baseLayer.render(gg, scrollOffset);
						secondLayer.render(gg, scrollOffset * 2);
						break;

					case 3:
						baseLayer.render(gg, scrollOffset);
						secondLayer.render(gg, scrollOffset * 3 / 2);
						thirdLayer.render(gg, scrollOffset * 2);
						fourthLayer.render(gg, scrollOffset * 3);
						break;

					case 4:
						baseLayer.render(gg, scrollOffset);

						gg.setColor(50, 2, 100);

						// An electrode whose centre bar left the screen jumps right by a whole row
						// (120 or 60 pixels per slot), which keeps the spacing.
						for (int i = barPosA.length - 1; i >= 0; i--)
						{
							if (barPosB[i] < -barSprite.sheetWidth << 14)
							{
								// wrap around to the right
								barPosA[i] += 120 * barPosA.length << 14;
								barPosB[i] += 60 * barPosB.length << 14;
							}
							else
							{
								// Outer pairs move at 60 * deltaTime and the centre one at 30,
								// twice the speed for twice the spacing.
								barPosA[i] -= deltaTime * 60;
								int x11 = (barPosA[i] >> 14) - (barSprite.sheetWidth >> 1);
								int y11 = topLine + 10;
								int y12 = bottomLine - 10 - barSprite.sheetHeight;

								barPosB[i] -= deltaTime * 30;
								int x2 = (barPosB[i] >> 14) - (barSprite.sheetWidth >> 1);
								int y2 = topLine + (bottomLine - topLine >> 1);

								barSprite.drawFrame(gg, 0, x11, y11);
								barSprite.drawFrame(gg, 0, x11, y12);
								barSprite.drawFrame(gg, 1, x2, y2 - (barSprite.sheetHeight >> 1));

								int xB = x2 + (barSprite.sheetWidth >> 1);

								// lines from the outer electrodes to the center one
								gg.drawLine(x11 + 2, y11 + barSprite.sheetHeight, xB, y2);
								gg.drawLine(xB + 2, y2, x11, y12);

								gg.drawLine(x11 + barSprite.sheetWidth - 2, y11 + barSprite.sheetHeight, xB, y2);
								gg.drawLine(xB, y2, x11 + barSprite.sheetWidth - 2, y12);
							}
						}
						break;

					case 5:
						// World 6 uses six layers with different factors; the grate layer is drawn
						// later, over the sprites.
						baseLayer.render(gg, scrollOffset >> 1);
						secondLayer.render(gg, scrollOffset * 3 >> 2);
						thirdLayer.render(gg, scrollOffset);
						fourthLayer.render(gg, scrollOffset * 3 >> 1);
						fifthLayer.render(gg, scrollOffset);
						sixthLayer.render(gg, scrollOffset * 3 >> 1);
						break;

					default:
						break;
				}

				if (deltaTime > 0)
				{
					if (scrollSpeed < layerSpeed)
					{
						scrollSpeed += Math.min(layerSpeed - scrollSpeed, 1638400 / deltaTime);
					}
					if (scrollSpeed > layerSpeed)
					{
						scrollSpeed -= Math.min(scrollSpeed - layerSpeed, 1638400 / deltaTime);
					}
				}

				gg.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

				// The upper HUD is repainted only on request, or every frame during the wipe in,
				// which covers it.
				if (needsHudRedraw || stagePhase == 1)
				{
					needsHudRedraw = false;
					hudSprites[0].drawFrame(gg, 0, 0, 0);
					hudSprites[1].drawFrame(gg, 0, GameCanvas.screenWidth >> 1, 0);
				}

				// Setting hudLivesShown to lives + 1 makes the lives digit draw again on top of
				// the fresh HUD.
				if (needsRedraw || stagePhase == 1)
				{
					needsRedraw = false;

					int by = bottomLine;

					hudDown.drawFrame(gg, 0, 0, by);
					lightButtons.drawFrame(gg, weaponType, 38 + 13 * weaponType, by + 7);
					hudLivesShown = lives + 1;
				}

				int hh = hudDown.sheetHeight;

				// energy bar: the lost part is drawn in red
				int power = Math.max(88 * energy / 1000, 1);

				// Red fills from the end of the remaining energy: energy 500 gives power 44 and a
				// red strip 44 pixels wide from x 54; at least 1 pixel of energy always shows.
				gg.setColor(16515588);
				gg.fillRect(10 + power, GameCanvas.screenHeight - hh + 20, 88 - power, 6);

				// Score is repainted when it changed, on request, or during the wipe in.
				if (scoreDirty || score != hudScoreShown || stagePhase == 1)
				{
					int digitX = scoreX;
					byte[] data = ("" + score).getBytes();
					scoreDirty = false;

					// leading zeros
					for (int rpi = 0; rpi < 8 - data.length; rpi++)
					{
						// Zero frames pad the score to eight digits.
						scoreFont.drawFrame(gg, 0, digitX, 0);
						digitX += scoreFont.sheetWidth;
					}

					for (int rpi = 0; rpi < data.length; rpi++)
					{
						// The frame number is the digit's character code minus '0'.
						scoreFont.drawFrame(gg, data[rpi] - 48, digitX, 0);
						digitX += scoreFont.sheetWidth;
					}

					// extra life at 750, 1500 and every 1000 after that
					if (hudScoreShown < 750 && score >= 750
							|| hudScoreShown < 1500 && score >= 1500
							|| hudScoreShown > 1500 && (score - 1500) % 1000 < (hudScoreShown - 1500) % 1000)
					{
						// Compared with the score last shown, so each threshold counts once: going
						// from 2400 to 2600 gives 100 < 900 in the third test, one extra life for
						// passing 2500.
						lives++;

						GameCanvas.playSound(sounds[7], 1, 0);
						addText("EXTRA LIFE", 3, 0);
					}

					hudScoreShown = score;
				}

				if (lives != hudLivesShown || stagePhase == 1)
				{
					// The lives digit shows 0 to 9 whatever the real count.
					livesFont.drawFrame(gg, Math.max(Math.min(9, lives), 0), 145, bottomLine + 6);
					hudLivesShown = lives;
				}

				// run event script
				int te = scriptTime >> 14;
				// All eight channels run every frame; idle ones return at their END word.
				for (int i = 0; i < 8; i++)
				{
					runScript(i, te);
				}
				liveSprites = null;

				// update sprites
				gg.clipRect(0, topLine, screenWidth, bottomLine - topLine);

				// Engine flame frame from the clock, changing every 16 ms.
				engineFrame = (int) (GameCanvas.elapsed >> 4) & 3;
				Sprite cur = activeSprites, prev = null, nextSprite;
				int best = Integer.MAX_VALUE, secondBest = Integer.MAX_VALUE;

				pushX = 0;
				pushY = 0;
				nearestSprite = null;
				secondNearest = null;
				for (; cur != null; cur = nextSprite)
				{
					// The next link is read before the update, because removing the sprite
					// rewrites it.
					nextSprite = cur.target;
					// A false result unlinks the sprite and puts it back on spritePool.
					if (!cur.updateAndPaint(gg, deltaTime))
					{
						// unlink the sprite and return it to the pool
						if (prev == null)
						{
							activeSprites = cur.target;
						}
						else
						{
							prev.target = cur.target;
						}

						cur.target = spritePool;
						spritePool = cur;
					}
					else
					{
						prev = cur;
						// remember the two sprites with the lowest depth score
						if (cur.depthScore < best)
						{
							secondNearest = nearestSprite;
							secondBest = best;
							nearestSprite = cur;
							best = cur.depthScore;
						}
						else if (cur.depthScore < secondBest)
						{
							secondNearest = cur;
							secondBest = cur.depthScore;
						}
					}
				}

				GameEntity b = activeBullets;
				GameEntity prevBullet = null;

				// Same pattern for bullets, linked through owner; finished bullets go back to
				// freeBullets.
				while (b != null)
				{
					if (!b.updateAndDraw(gg, deltaTime)) // remove the bullet
					{
						if (prevBullet == null)
						{
							activeBullets = b.owner;
						}
						else
						{
							prevBullet.owner = b.owner;
						}
						GameEntity c = b.owner;

						b.owner = freeBullets;
						freeBullets = b;

						b = c;
						continue;
					}
					prevBullet = b;
					b = b.owner;
				}

				// add all bullets that got added while updating
				while (pendingBullets != null)
				{
					// Pending bullets are pushed on the front of the active list, which reverses
					// their order.
					GameEntity added = pendingBullets;
					pendingBullets = added.owner;
					added.owner = activeBullets;
					activeBullets = added;
				}

				if (gameState == 3) // DYING
				{
					// The explosion lasts 13107 units; then game over if lives fell below 0,
					// otherwise the ship starts again.
					deathTimer += deltaTime;
					if (deathTimer >= 13107)
					{
						if (lives < 0) // GAME OVER
						{
							// Game over starts phase 3 with a 5000 ms wait before the wipe, and
							// moves the ship off screen.
							if (stagePhase != 3)
							{
								deadlineTime = GameCanvas.elapsed + 5000L;
								transitionPos = 0;
								stagePhase = 3;

								gameState = -1;
								playerScreenX = -playerSprite.sheetWidth * 2;
								playerX = playerScreenX << 14;

								addText("GAME OVER", 3, 0);

								GameCanvas.playSound(sounds[8], 1, 0);
							}
						}
						else
						{
							resetStage();
						}
					}
					else
					{
						// Frames play over 13107 units while the explosion drifts 40 pixels left;
						// halfway it shows frame frameCount / 2, 20 pixels back.
						explosionSprite.drawFrame(gg, deathTimer * explosionSprite.frameCount / 13107, playerScreenX - deathTimer * 40 / 13107, playerScreenY - 6);
					}
				}
				else
				{
					// In states 0 and 1 the ship blinks every 3276 units and becomes vulnerable
					// (state 2) after 65536.
					if (gameState != 0 && gameState != 1)
					{
						playerVisible = true;
					}
					else
					{
						// blink while flying in
						flashTimer += deltaTime;
						spawnInTimer += deltaTime;

						if (flashTimer >= 3276)
						{
							playerVisible = !playerVisible;
							flashTimer %= 3276;
						}

						if (spawnInTimer >= 65536) // ready for combat
						{
							playerVisible = true;
							gameState = 2;
						}
					}

					if (paused)
					{
						playerVisible = true;
					}

					// Option targets sit 15 pixels behind the ship and 15 pixels above and below
					// its centre; (sheetHeight - optionHeight -/+ 30) << 13 is half that sum in
					// fixed point.
					orbitTargetX[0] = playerX - 245760;
					orbitTargetX[1] = playerX - 245760;
					orbitTargetY[0] = playerY + (playerSprite.sheetHeight - optionSprite.sheetHeight - 30 << 13);
					orbitTargetY[1] = playerY + (playerSprite.sheetHeight - optionSprite.sheetHeight + 30 << 13);

					if (playerVisible)
					{
						optionFireTimer += deltaTime;
						int orbitFrame = (int) (GameCanvas.elapsed >> 7 & 3L);

						// Options fire every 16384 units with weapon 2 and every 8192 otherwise.
						int interval = weaponType == 2 ? 16384 : 8192;
						boolean fire = optionFireTimer > interval;
						if (fire)
						{
							spinStep = spinStep + 1 & 0xf;
							optionFireTimer %= interval;
						}

						if (lightningTimer > 0)
						{
							lightningTimer -= deltaTime;
						}

						// move the options towards their targets and let them fire
						for (int i = optionCount - 1; i >= 0; i--)
						{
							// Each option closes twice its distance times deltaTime >> 14 per
							// frame and snaps on within 2 pixels; the product is taken in long to
							// avoid int overflow.
							int dx = orbitX[i] - orbitTargetX[i];
							if ((dx > 0 ? dx : -dx) < 32768)
							{
								orbitX[i] = orbitTargetX[i];
							}
							else
							{
								orbitX[i] = (int) (orbitX[i] - ((long) (dx << 1) * deltaTime >> 14));
							}

							int dy = orbitY[i] - orbitTargetY[i];
							if ((dy > 0 ? dy : -dy) < 32768)
							{
								orbitY[i] = orbitTargetY[i];
							}
							else
							{
								orbitY[i] = (int) (orbitY[i] - ((long) (dy << 1) * deltaTime >> 14));
							}

							if (fire)
							{
								switch (weaponType)
								{
									case 0:
										fireBullet(orbitX[i] + (optionSprite.sheetWidth << 14), orbitY[i] + (optionSprite.sheetHeight << 13), 34, 0);
										break;

									case 1:
									{
										// The angle sweeps with spinStep: 0 gives 192 and 8 gives
										// 64; the second option mirrors it as 128 - angle.
										int angle = 64 + (Math.abs(spinStep - 8) << 4);
										if (i == 1)
										{
											angle = 128 - angle;
										}
										fireBullet(orbitX[i] + (optionSprite.sheetWidth << 14), orbitY[i] + (optionSprite.sheetHeight << 13), 27, angle);
										break;
									}

									case 2:
										// Weapon 2's options fire lightning instead of bullets.
										lightningTimer = 3276;
										break;

									case 3:
									{
										int angle = 96;
										if (i == 1)
										{
											angle = 32;
										}
										fireBullet(orbitX[i] + (optionSprite.sheetWidth << 14), orbitY[i] + (optionSprite.sheetHeight << 13), 12, angle);
										break;
									}

									default:
										break;
								}
							}

							// lightning beam from the option to the screen edge
							if (lightningTimer > 0 && (GameCanvas.frameCount & 1) > 0)
							{
								int lx = (orbitX[i] >> 14) + (optionSprite.sheetWidth >> 1) - 1;
								int py = (orbitY[i] >> 14) + (optionSprite.sheetHeight >> 1);
								// Option 0's beam runs up to topLine and option 1's down to
								// bottomLine; it is drawn and tested for hits only on odd frames.
								int lineHeight = i == 0 ? py - topLine : bottomLine - py;
								int lineTop = i == 0 ? topLine : py;

								gg.setColor(4, 166, 4);
								gg.fillRect(lx + 0, lineTop, 1, lineHeight);
								gg.fillRect(lx + 2, lineTop, 1, lineHeight);
								gg.setColor((GameCanvas.frameCount & 3) > 1 ? 16777215 : 8191612);
								gg.fillRect(lx + 1, lineTop, 1, lineHeight);

								Sprite.checkHit(lx, lineTop, 3, lineHeight, 20);
							}

							// The two options animate in opposite frame order.
							optionSprite.drawFrame(gg, (i & 1) == 0 ? orbitFrame : 3 - orbitFrame, orbitX[i] >> 14, orbitY[i] >> 14);
						}

						if (gameState == 5 && invulnerableTimer <= 0) // show hit
						{
							hitTimer += deltaTime;

							// A hit shows the last ship frame for 1638 units, then normal play
							// resumes.
							if (hitTimer >= 1638)
							{
								playerVisible = true;
								gameState = 2;
							}

							playerSprite.drawFrame(gg, playerSprite.frameCount - 1, playerScreenX, playerScreenY);
						}
						else
						{
							// Frame is tilt * 2, plus 1 on a frame with a shot.
							playerSprite.drawFrame(gg, (tiltFrame << 1) + (fireFlag ? 1 : 0), playerScreenX, playerScreenY);

							fireFlag = false;

							if (weaponType == 3 && fireCharge > 0)
							{
								// sparks spiraling in while charging, drawn every other frame
								sparkToggle = !sparkToggle;

								if (sparkToggle)
								{
									int animationFrame = (int) (GameCanvas.elapsed >> 6 & 1L);
									int xC = playerX + 327680, yC = playerY + 81920;

									// Sparks close in on a point 20 pixels right and 5 below the
									// ship's corner as the charge builds: scale falls from 16384
									// to 0 as fireCharge reaches 13107, while the ring turns with
									// the clock.
									int scale = 16384 - ((fireCharge < 13107 ? fireCharge : 13107) << 14) / 13107;

									int angle = (int) (GameCanvas.elapsed >> 1);
									for (int i = 0; i < 16; i += 2)
									{
										int px = sparkPos[i] - xC, py = sparkPos[i + 1] - yC;

										// Shifting by 4 before multiplying and by 10 after scales
										// by scale / 16384 without overflowing int.
										px = (px >> 4) * scale >> 10;
										py = (py >> 4) * scale >> 10;

										int sx = px + xC + GameCanvas.sin(angle) * 6 >> 14;
										int sy = py + yC + GameCanvas.cos(angle) * 6 >> 14;

										starsSprite.drawFrame(gg, animationFrame, sx, sy);

										angle += 32;
									}
								}
							}
						}

						thrustSprites[1].drawFrame(gg, engineFrame, playerScreenX - 15, playerScreenY + 5);
					}

					if (invulnerableTimer > 0) // draw shield
					{
						shieldFrame += deltaTime;

						int px = playerX + (playerSprite.sheetWidth << 13) - (shieldSprite.sheetWidth << 13);
						int py = playerY + (playerSprite.sheetHeight << 13) - (shieldSprite.sheetHeight << 13);

						// Frames 0 to 4 last 2048 units each; after frame 4 a random negative time
						// holds frame 4 until it counts back up.
						int frameId = shieldFrame >> 11;
						if (frameId >= 5)
						{
							shieldFrame = -GameMIDlet.randomInt(49152); // random delay
							frameId = 4;
						}

						if (frameId < 0)
						{
							frameId = 4;
						}

						// Above 49152 the shield always shows; below, it shows only while bit 11
						// is set, blinking every 2048 units.
						if (invulnerableTimer > 49152 || (invulnerableTimer >> 11 & 1) != 0) // blink when running out
						{
							shieldSprite.drawFrame(gg, frameId, (px >> 14) - 2, (py >> 14) - 2);
						}
						invulnerableTimer -= deltaTime;
					}

					// Only a normal ship without shield collides with sprites, using the same box
					// as checkPlayerHit.
					if (gameState == 2 && invulnerableTimer <= 0 && Sprite.checkHit(playerScreenX + 3, playerScreenY + 5, 20, 8, 1))
					{
						// Type 41 is not lethal: it is switched to state 2 and costs 100 energy;
						// any other sprite kills the ship at once.
						if (Sprite.lastHit.type == 41)
						{
							Sprite.lastHit.state = 2;

							damagePlayer(100);
						}
						else
						{
							killPlayer();
						}
					}
				}

				gg.setClip(0, topLine, GameCanvas.screenWidth, bottomLine - topLine);

				// World 6's grate moves at twice the scroll and is drawn over sprites and bullets.
				if (currentLevel >> 1 == 5)
				{
					grateLayer.render(gg, scrollOffset << 1);
				}

				// update and draw particles
				int flicker = GameMIDlet.randomInt(Integer.MAX_VALUE);
				// One random bit per living particle decides whether it is drawn orange or in its
				// own colour, which makes it flicker.
				for (int i = 29; i >= 0; i--)
				{
					if (particleLife[i] > 0)
					{
						particleLife[i] -= deltaTime;

						particleX[i] += deltaTime * particleDx[i];
						particleY[i] += deltaTime * particleDy[i];
						// Particles fall: vertical speed grows by deltaTime >> 7 each frame.
						particleDy[i] += deltaTime >> 7;

						if ((flicker & 1) == 0)
						{
							gg.setColor(255, 100, 0);
						}
						else
						{
							gg.setColor(particleColor[i]);
						}
						flicker >>= 1;

						gg.drawRect(particleX[i] >> 14, particleY[i] >> 14, 1, 1);
					}
				}

				// vector text animations
				for (int i = 3; i >= 0; i--)
				{
					if (textActive[i])
					{
						// A text waits out its delay before it animates or draws.
						if (textDelay[i] > 0)
						{
							textDelay[i] -= deltaTime;
						}
						else
						{
							boolean render = true;

							int areaHeight = bottomLine - topLine;
							switch (textMode[i])
							{
								case 0: // scale up, then grow off screen
								{
									textOffsetY[i] += textAccel[i] * deltaTime;

									// The text is re-centred each frame for its current scale.
									int px = textWidth[i] * textScaleX[i] >> 14;
									textX[i] = GameCanvas.screenWidth - px << 13;

									int py = textHeight * textScaleY[i] >> 14;
									textY[i] = topLine + (areaHeight - py) >> 1 << 14;

									// Phase 0 grows from 0.1 (1638) to full size, then holds until
									// textTimer passes 24576.
									if (textPhase[i] == 0)
									{
										if (textScaleX[i] < 16384)
										{
											textScaleX[i] += deltaTime;
											textScaleY[i] += deltaTime;
										}
										if (textScaleX[i] > 16384)
										{
											textScaleX[i] = 16384;
											textScaleY[i] = 16384;
										}
										textTimer[i] += deltaTime;
										if (textTimer[i] > 24576)
										{
											textTimer[i] = 0;
											textPhase[i]++;
										}
										break;
									}

									// Phase 1 zooms ever faster: textTimer becomes the growth per
									// frame and rises by 819, until scaleY exceeds 45 times
									// (737280).
									textScaleX[i] += textTimer[i];
									textScaleY[i] += textTimer[i];
									textTimer[i] += 819;

									if (textScaleY[i] > 737280)
									{
										textActive[i] = false;
									}
									break;
								}

								case 1: // spin in, wait, then fly away
									// Spins in on a shrinking circle: textTimer is the angle and
									// textVelocity the radius, starting at 30 pixels (491520) and
									// falling by 20 * deltaTime; past 0 the text holds for 16384
									// units, then accelerates right until half a screen off
									// centre.
									if (textPhase[i] == 0)
									{
										if (textScaleX[i] < 16384)
										{
											textScaleX[i] += deltaTime >> 1;
											textScaleY[i] += deltaTime >> 1;
										}
										else
										{
											textScaleX[i] = 16384;
											textScaleY[i] = 16384;
										}
										textTimer[i] += deltaTime >> 5;

										textVelocity[i] -= deltaTime * 20;
										if (textVelocity[i] < 0)
										{
											textTimer[i] = 16384;
											textScaleX[i] = 16384;
											textScaleY[i] = 16384;
											textPhase[i]++;
										}

										textOffsetX[i] = GameCanvas.sin(textTimer[i]) * (textVelocity[i] >> 14);
										textOffsetY[i] = GameCanvas.cos(textTimer[i]) * (textVelocity[i] >> 14);
										break;
									}

									if (textPhase[i] == 1) // sit idle
									{
										textTimer[i] -= deltaTime;
										if (textTimer[i] <= 0)
										{
											textPhase[i]++;
											textVelocity[i] = 0;
										}
										break;
									}

									if (textPhase[i] == 2) // fly away
									{
										textVelocity[i] += deltaTime * 30;
										textOffsetX[i] += textVelocity[i];

										if (textOffsetX[i] >> 14 > GameCanvas.screenWidth >> 1)
										{
											textActive[i] = false;
										}
									}
									break;

								case 2: // grow vertically, blink, shrink
								{
									// Grows vertically at three times deltaTime, blinks while
									// textTimer runs down from 16384, then shrinks at five times
									// deltaTime and frees the slot below 1638.
									if (textPhase[i] == 0)
									{
										if (textScaleY[i] < 16384)
										{
											textScaleY[i] += 3 * deltaTime;
										}
										else
										{
											textScaleY[i] = 16384;
											textTimer[i] -= deltaTime;
											render = (GameCanvas.elapsed & 0x80L) == 0L;
											if (textTimer[i] <= 0)
											{
												textPhase[i]++;
											}
										}
									}
									else if (textScaleY[i] > 1638)
									{
										textScaleY[i] -= 5 * deltaTime;
									}
									else
									{
										textActive[i] = false;
									}

									int py = textHeight * textScaleY[i] >> 14;
									textY[i] = topLine + (areaHeight - py) >> 1 << 14;
									break;
								}

								case 3: // scroll across to the left
									// Starts at the right edge and frees its slot once its whole
									// width has left on the left.
									textX[i] -= 200 * deltaTime;
									if (textX[i] >> 14 < -textWidth[i])
									{
										textActive[i] = false;
									}
									break;

								default:
									break;
							}

							if (render)
							{
								drawTextVector(gg, i);
							}
						}
					}
				}

				// level states
				gg.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				switch (stagePhase)
				{
					case 1: // wipe in from black
						// The black area starts at transitionPos and moves right by screenWidth *
						// deltaTime, so the wipe takes 16384 units on any screen width; past the
						// edge, play begins and stageStartTime is set.
						if (transitionPos >> 14 > GameCanvas.screenWidth)
						{
							stageStartTime = GameCanvas.elapsed;
							stagePhase = 2;
						}
						else if (transitionPos == 0)
						{
							// The sound plays on the first frame of the wipe only.
							GameCanvas.playSound(sounds[5], 1, 0);
						}

						transitionPos += deltaTime * GameCanvas.screenWidth;

						gg.setColor(0);
						gg.fillRect(transitionPos >> 14, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
						break;

					case 3: // GAME OVER - wipe out
						// transitionPos -1 means the loading screen was drawn last frame; a score
						// above the lowest entry leads to name entry (8), otherwise to the list
						// (7).
						if (transitionPos == -1)
						{
							gg.setColor(0);
							gg.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

							loadHighScores();

							if (highScores.priorities[highScores.priorities.length - 1] < score) // new highscore
							{
								return 8;
							}
							return 7;
						}
						// After the 5000 ms wait, a black wipe covers the screen from the left.
						if (GameCanvas.elapsed >= deadlineTime)
						{
							gg.setColor(0);
							if (transitionPos >> 14 > GameCanvas.screenWidth + 1)
							{
								showLoading(gg, "Loading...");
								transitionPos = -1;
								break;
							}
							transitionPos += deltaTime * GameCanvas.screenWidth;
							gg.fillRect(0, 0, transitionPos >> 14, GameCanvas.screenHeight);
						}
						break;

					case 4: // wait until all enemies are gone
						// Triggered by the main script's RET (stagePhase 4) once no enemies
						// remain.
						if (activeSprites == null)
						{
							// Last enemy gone: the ship flies off (gameState 4) and STAGE
							// COMPLETE! scrolls across.
							GameCanvas.playSound(sounds[6], 1, 0);

							stagePhase = 5;
							gameState = 4;
							addText("STAGE COMPLETE!", 3, 0);
						}
						break;

					case 5: // player leaves the screen
						// Phase 6 starts once the ship is two screen widths to the right.
						if (playerScreenX > GameCanvas.screenWidth * 2)
						{
							transitionPos = 0;
							stagePhase = 6;
						}
						break;

					case 6: // wipe out to the results
						gg.setColor(0);
						// After the wipe, the stage time is stored for the results and phase 7
						// starts its banner count at 0.
						if (transitionPos >> 14 > GameCanvas.screenWidth + 1)
						{
							stageTime = GameCanvas.elapsed - stageStartTime;
							transitionPos = 0;
							stagePhase = 7;
							gg.fillRect(0, 0, GameCanvas.screenWidth + 1, GameCanvas.screenHeight);
							break;
						}
						transitionPos += deltaTime * GameCanvas.screenWidth;
						gg.fillRect(0, 0, transitionPos >> 14, GameCanvas.screenHeight);
						break;

					default:
						break;
				}

				// darken the screen with lines while paused
				if (paused)
				{
					// Drawn once, on the frame pausing starts, as grey lines on every even row;
					// redrawFlag makes the pause screen draw its arrows next frame.
					gg.setColor(100, 100, 100);
					for (int i = 0; i < GameCanvas.screenHeight; i++)
					{
						if ((i & 1) == 0)
						{
							gg.drawLine(0, i, GameCanvas.screenWidth, i);
						}
					}

					redrawFlag = true;
				}

				break;
			}

			case 5: // MAIN MENU
				renderMenu(gg);

				// Lives are reset here, so a new game always starts with 3.
				lives = 3;

				if ((GameCanvas.newKeys & GameCanvas.MASK_FIRE) != 0)
				{
					switch (menuIndex)
					{
						case 0: // START GAME
							score = 0;
							// With only world 1 unlocked there is no level select: the game starts
							// at stage 0 with the intro text (mode 11), which then loads the
							// level.
							if (unlockedLevel == 0)
							{
								showLoading(gg, "Loading...");

								currentLevel = 0;

								// newGame true starts the weapon at the world's level.
								resetWeapons(true);
								GameCanvas.stopSound();
								shutdown(true);
								return 11;
							}
							screenMode = 6;
							enterScreen();
							return 0;

						case 1: // HIGHSCORES
							screenMode = 7;
							enterScreen();
							return 0;

						case 2:
							screenMode = 9;
							enterScreen();
							return 0;

						case 3:
							screenMode = 10;
							enterScreen();
							return 0;

						case 4: // SOUND
							GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
							if (GameCanvas.soundEnabled)
							{
								GameCanvas.playSound(sounds[4], 0, 0);
							}
							else
							{
								GameCanvas.stopSound();
							}

							saveSettings();
							break;

						case 5: // EXIT GAME
							return -1;

						default:
							break;
					}
				}

				break;

			case 6: // LEVEL SELECT
				renderMenu(gg);

				if ((GameCanvas.newKeys & GameCanvas.MASK_FIRE) != 0)
				{
					// Each entry is a world whose first stage is menuIndex * 2; world 1 goes
					// through the intro text first.
					currentLevel = menuIndex << 1;
					resetWeapons(true);
					GameCanvas.stopSound();

					showLoading(gg, "Loading...");
					if (menuIndex == 0)
					{
						return 11;
					}

					return 2;
				}

				break;

			case 7: // HISCORE LIST
			case 8: // HISCORE ENTRY
			case 9:
			case 10:
			{
				if (redrawFlag)
				{
					redrawFlag = false;

					gg.setColor(0);
					gg.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

					// Modes 9 and 10 were opened from menu items 2 and 3, so menuIndex still names
					// them.
					String caption;
					if (screenMode == 8)
					{
						caption = "NEW HIGHSCORE!";
					}
					else if (screenMode == 7)
					{
						caption = mainMenu[1];
					}
					else
					{
						caption = mainMenu[menuIndex];
					}
					drawText(gg, caption, GameCanvas.screenWidth >> 1, 2, true, true);
					gg.setColor(200, 255, 255);
					gg.drawLine(0, 4 + fontHeight, GameCanvas.screenWidth, 4 + fontHeight);
					gg.drawLine(0, GameCanvas.screenHeight - 4 - fontHeight, GameCanvas.screenWidth, GameCanvas.screenHeight - 4 - fontHeight);

					// Soft key labels are measured each repaint; in name entry OK shows only once
					// the name has a letter, and DELETE only once the cursor has moved.
					rightSoftWidth = menuWidth(rightSoftLabel, true);
					if (screenMode != 8)
					{
						drawText(gg, leftSoftLabel, 1, GameCanvas.screenHeight - fontHeight - 1, false, true);
						drawText(gg, rightSoftLabel, GameCanvas.screenWidth - rightSoftWidth - 1, GameCanvas.screenHeight - fontHeight - 1, false, true);
					}
					else
					{
						if (nameHasText)
						{
							drawText(gg, leftSoftLabel, 1, GameCanvas.screenHeight - fontHeight - 1, false, true);
						}
						if (nameCursor > 0)
						{
							drawText(gg, rightSoftLabel, GameCanvas.screenWidth - rightSoftWidth - 1, GameCanvas.screenHeight - fontHeight - 1, false, true);
						}
					}
				}

				// list area
				int arrowY = 2 + fontHeight + 2 + 1 + 2 + arrowUp.sheetHeight + 2;
				// arrowY adds up the caption row, line and gaps above the list; fh is the list
				// height, with the same margin at the bottom.
				int innerHeight = fontHeight + 4;
				int fh = GameCanvas.screenHeight - 2 * arrowY;

				gg.setColor(0);

				// Name entry keeps the new row centred: with row 5, line height 12 and list height
				// 100, scrollY is -(60 - 44) = -16 pixels, putting the row 44 pixels below the
				// list top.
				if (screenMode == 8)
				{
					// keep the new entry centered
					scrollY = -(newScoreRow * innerHeight + (innerHeight - fh >> 1)) << 14;

					if (letterTimer > 0)
					{
						letterTimer -= deltaTime;

						// Accepting a letter moves the cursor on, up to the fifth letter (index
						// 4).
						if (letterTimer <= 0 && nameCursor < 4) // accept the letter after a while
						{
							nameCursor++;
							nameGroup = -1;
							charIndex = 0;
							redrawFlag = true;
						}
					}

					// OK is drawn only when the name has a non-blank letter; a change repaints the
					// labels.
					boolean old = nameHasText;
					nameHasText = false;

					for (int i = 0; i < 5; i++)
					{
						if (nameChars[i] != ' ')
						{
							nameHasText = true;
						}
					}
					if (old != nameHasText)
					{
						redrawFlag = true;
					}

					// Delete moves the cursor back and blanks that letter and every letter after
					// it.
					if ((GameCanvas.newKeys & GameCanvas.MASK_SOFTKEY2) != 0 && nameCursor > 0) // delete
					{
						nameCursor--;
						for (int i = nameCursor; i < 5; i++)
						{
							nameChars[i] = ' ';
						}
						nameGroup = -1;

						letterTimer = 0;
						redrawFlag = true;
					}

					// Confirm saves the whole table and shows the list with the new row
					// highlighted.
					if ((GameCanvas.newKeys & GameCanvas.MASK_SOFTKEY1) != 0 && nameHasText) // confirm
					{
						GameCanvas.saveRecord("HISCORES", highScores.toBytes());

						screenMode = 7;

						leftSoftLabel = "BACK";
						rightSoftLabel = "";
						selectedScoreRow = newScoreRow;
						rightSoftWidth = menuWidth(rightSoftLabel, true);
						enterScreen();
						return 0;
					}

					// The typed name is written into the table every frame, so the saved record
					// holds it.
					highScores.strings[newScoreRow] = new String(nameChars);

					// blinking cursor inside the name
					char[] row = menuLines[newScoreRow].toCharArray();
					for (int i = 0; i < 5; i++)
					{
						// The name starts at column 3 of the row; the letter under the cursor
						// blinks every 128 ms.
						row[i + 3] = i == nameCursor && (GameCanvas.elapsed & 0x80L) == 0L ? ' ' : nameChars[i];
					}
					menuLines[newScoreRow] = new String(row);

					// drawnScrollY differs from scrollY so the list is drawn every frame.
					drawnScrollY = scrollY + 1; // always redraw
				}
				else
				{
					// Other list screens scroll at 100 * deltaTime while up or down is held.
					if ((GameCanvas.prevKeys & GameCanvas.MASK_DOWN) != 0)
					{
						scrollY -= deltaTime * 100;
					}
					if ((GameCanvas.prevKeys & GameCanvas.MASK_UP) != 0)
					{
						scrollY += deltaTime * 100;
					}

					if ((GameCanvas.newKeys & (GameCanvas.MASK_SOFTKEY1 | GameCanvas.MASK_FIRE)) != 0)
					{
						selectedScoreRow = -1;
						screenMode = 5;
						enterScreen();
						return 0;
					}
				}

				if (scrollY != drawnScrollY)
				{
					// At the lowest value the last line sits at the bottom of the area and the
					// down arrow is erased; otherwise it is drawn if the list is taller than the
					// area. The up arrow works the same at the top.
					if (scrollY <= -(menuLines.length * innerHeight - fh) << 14)
					{
						scrollY = -(menuLines.length * innerHeight - fh) << 14;
						gg.fillRect(GameCanvas.screenWidth - arrowDown.sheetWidth >> 1, arrowY + fh, arrowDown.sheetWidth, arrowDown.sheetHeight);
					}
					else if (menuLines.length * innerHeight > fh)
					{
						arrowDown.drawFrame(gg, 0, GameCanvas.screenWidth - arrowDown.sheetWidth >> 1, arrowY + fh);
					}

					if (scrollY >= 0)
					{
						scrollY = 0;
						gg.fillRect(GameCanvas.screenWidth - arrowUp.sheetWidth >> 1, arrowY - arrowUp.sheetHeight, arrowUp.sheetWidth, arrowUp.sheetHeight);
					}
					else
					{
						arrowUp.drawFrame(gg, 0, GameCanvas.screenWidth - arrowUp.sheetWidth >> 1, arrowY - arrowUp.sheetHeight);
					}

					drawnScrollY = scrollY;

					// draw list
					gg.fillRect(0, arrowY, GameCanvas.screenWidth, fh);
					gg.setClip(0, arrowY, GameCanvas.screenWidth, fh);

					int y = (scrollY >> 14) + arrowY;

					// highlight the last entered score
					if (screenMode == 7 && selectedScoreRow != -1)
					{
						// The row last entered is highlighted after name entry.
						int sel = (scrollY >> 14) + arrowY + selectedScoreRow * innerHeight;
						gg.setColor(255, 200, 50);
						gg.fillRect(0, sel - 1, GameCanvas.screenWidth, fontHeight + 2);
						gg.setColor(0);
					}

					boolean proportional = true;
					// High score rows are monospaced so their columns line up.
					if (screenMode == 7 || screenMode == 8)
					{
						proportional = false;
					}

					for (int i = 0; i < menuLines.length; i++)
					{
						// only draw lines inside the list area
						if (y > arrowY - innerHeight)
						{
							if (y > arrowY + fh)
							{
								break;
							}
							drawText(gg, menuLines[i], GameCanvas.screenWidth >> 1, y, true, proportional);
						}

						y += innerHeight;
					}

					// underline the current letter
					if (screenMode == 8 && (GameCanvas.elapsed & 0x80L) == 0L)
					{
						// The underline sits under the cursor letter: the centred row start plus
						// (3 + nameCursor) monospaced columns.
						int uy = (scrollY >> 14) + arrowY + newScoreRow * innerHeight + fontHeight;
						int x0 = (GameCanvas.screenWidth - menuWidth(menuLines[newScoreRow], false) >> 1) + (3 + nameCursor) * monoWidth;

						gg.setColor(200, 200, 200);
						gg.drawLine(x0 + 1, uy, x0 + monoWidth - 2, uy);
					}
				}

				break;
			}

			case 11:
			case 12:
			{
				// The black hole picture and its frame lines are drawn once.
				if (redrawFlag)
				{
					if (blackholeSprite != null)
					{
						gg.setColor(0);
						gg.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

						int imageY = GameCanvas.screenHeight * 5 / 100;
						blackholeSprite.drawFrame(gg, 0, GameCanvas.screenWidth - blackholeSprite.sheetWidth >> 1, imageY);

						gg.setColor(200, 255, 255);
						gg.drawLine(0, imageY - 2, GameCanvas.screenWidth, imageY - 2);
						gg.drawLine(0, imageY + 2 + blackholeSprite.sheetHeight, GameCanvas.screenWidth, imageY + 2 + blackholeSprite.sheetHeight);
					}
					redrawFlag = false;
				}

				// scroll the text upwards
				scrollY -= deltaTime * 20;
				// The text area lies between 12% margins, below the picture when there is one;
				// lines start just below the area and rise at 20 * deltaTime.
				int textTop = GameCanvas.screenHeight * 12 / 100;
				if (blackholeSprite != null)
				{
					textTop += blackholeSprite.sheetHeight;
				}
				int areaHeight = GameCanvas.screenHeight - textTop - GameCanvas.screenHeight * 12 / 100;
				int lineHeight = fontHeight + 4;
				int y = (scrollY >> 14) + textTop + areaHeight;

				// Repaints only when the scroll moved by a whole pixel.
				if (drawnScrollY >> 14 != scrollY >> 14)
				{
					gg.setColor(0);
					gg.setClip(0, textTop, GameCanvas.screenWidth, areaHeight);
					gg.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

					for (int i = 0; i < menuLines.length; i++)
					{
						if (y > textTop - lineHeight)
						{
							if (y > textTop + areaHeight)
							{
								break;
							}
							drawText(gg, menuLines[i], GameCanvas.screenWidth >> 1, y, true, true);
						}
						y += lineHeight;
					}

					drawnScrollY = scrollY;
				}

				// wait until the text scrolled out or a key was pressed
				if (-scrollY >> 14 <= menuLines.length * lineHeight + areaHeight && (GameCanvas.newKeys & (GameCanvas.MASK_SOFTKEY1 | GameCanvas.MASK_FIRE)) == 0)
				{
					break;
				}

				// Reached when the last line has scrolled past the top, or on soft key 1 or fire.
				showLoading(gg, "Loading...");
				if (screenMode == 12) // after the last level
				{
					loadHighScores();

					// After the credits, the score can still enter the table.
					if (highScores.priorities[highScores.priorities.length - 1] < score) // new highscore
					{
						GameCanvas.playSound(sounds[12], 1, 0);

						return 8;
					}
					return 7;
				}

				// The intro text is done: resources are released and the level loads.
				shutdown(true);
				return 2;
			}

			default:
				break;
		}
		return 0;
	}

	/**
	 * Draws the title screen and one menu item between blinking arrows; up and down wrap the
	 * selection through menuOptions.
	 */
	private void renderMenu(Graphics gg)
	{
		gg.setColor(0);
		gg.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		titleSprite.drawFrame(gg, 0, GameCanvas.screenWidth - titleSprite.sheetWidth >> 1, GameCanvas.screenHeight - titleSprite.sheetHeight >> 1);
		logoSprite.drawFrame(gg, 0, GameCanvas.screenWidth - logoSprite.sheetWidth >> 1, 0);
		footerSprite.drawFrame(gg, 0, GameCanvas.screenWidth - footerSprite.sheetWidth >> 1, GameCanvas.screenHeight - footerSprite.sheetHeight - GameCanvas.screenHeight * 4 / 100);

		if ((GameCanvas.newKeys & GameCanvas.MASK_UP) != 0)
		{
			// Adding length - 1 before the modulo steps back without going negative: from 0 with 6
			// items it becomes 5.
			menuIndex += menuOptions.length - 1;
		}
		if ((GameCanvas.newKeys & GameCanvas.MASK_DOWN) != 0)
		{
			menuIndex++;
		}
		menuIndex %= menuOptions.length;

		int cy = (GameCanvas.screenHeight >> 1) - arrowUp.sheetHeight - fontHeight;
		// The arrows blink every 256 ms.
		boolean show = (GameCanvas.elapsed >> 8 & 1L) > 0L;

		if (show)
		{
			arrowUp.drawFrame(gg, 0, GameCanvas.screenWidth - arrowUp.sheetWidth >> 1, cy);
		}

		cy += arrowUp.sheetHeight + 2;
		// draw selected menu item
		String toDraw = menuOptions[menuIndex];
		// The SOUND item shows ON or OFF after its label.
		if (screenMode == 5 && menuIndex == 4)
		{
			toDraw += soundLabels[GameCanvas.soundEnabled ? 0 : 1];
		}

		drawText(gg, toDraw, GameCanvas.screenWidth >> 1, cy, true, true);

		cy += fontHeight + 2;
		if (show)
		{
			arrowDown.drawFrame(gg, 0, GameCanvas.screenWidth - arrowUp.sheetWidth >> 1, cy);
		}
	}

	/**
	 * Subtracts hit from energy; above 0 the ship only shows a hit (state 5), otherwise it dies.
	 * Hits of 0 or less change nothing.
	 */
	public final void damagePlayer(int hit)
	{
		if (hit > 0)
		{
			energy -= hit;
			needsRedraw = true;

			if (energy > 0)
			{
				gameState = 5;
				hitTimer = 0;
			}
			else
			{
				killPlayer();
			}
		}
	}

	/**
	 * Starts the explosion, takes a life unless cheat 0 is on, and scatters the ship's upgrades as
	 * pickups at its position before clearing them.
	 */
	public final void killPlayer()
	{
		GameCanvas.playSound(sounds[11], 1, 0);

		gameState = 3; // DYING

		if (!cheatEnabled[0])
		{
			lives--;
		}

		// pickups dropped for the current weapon type
		byte[] weaponDrops = {8, 10, 7, 9};

		// Options drop as one pickup of kind 0.
		if (optionCount > 0)
		{
			fireBullet(playerScreenX << 14, playerScreenY << 14, 0, 1);
			optionCount = 0;
		}

		// Kinds 8, 10, 7 and 9 are the pickups collectPickup turns back into weapons 0, 1, 2 and
		// 3. One drops for any weapon but the basic one, or the basic one above level 2; a second
		// drops above level 1.
		if (weaponType != 0 || weaponType == 0 && weaponLevel > 2)
		{
			fireBullet(playerScreenX << 14, playerScreenY << 14, weaponDrops[weaponType], 1);
		}

		if (weaponLevel > 1)
		{
			fireBullet(playerScreenX << 14, playerScreenY << 14, weaponDrops[weaponType], 1);
		}

		if (sideGuns > 0)
		{
			fireBullet(playerScreenX << 14, playerScreenY << 14, 5, 1);
		}

		// The ship falls back to the basic weapon at level 0.
		resetWeapons(false);

		GameCanvas.doNothing(50, 500);
	}

	/**
	 * Applies a collected pickup by kind; unlisted kinds raise the current weapon by a level.
	 */
	public final void collectPickup(int kind)
	{
		GameCanvas.playSound(sounds[9], 1, 0);

		switch (kind)
		{
			case 0: // option
				// At most two options; the new one enters from left of the screen at the ship's
				// height, and a third pickup only restarts the second.
				optionCount = Math.min(optionCount + 1, 2);
				orbitX[optionCount - 1] = -(optionSprite.sheetWidth << 14);
				orbitY[optionCount - 1] = playerY;
				break;

			case 1: // extra life
				// Capped at 9, the most the HUD digit shows.
				lives = Math.min(lives + 1, 9);
				GameCanvas.playSound(sounds[7], 1, 0);
				break;

			case 2: // shield
				// 163840 units of shield, blinking in its last 49152.
				invulnerableTimer = 163840;
				break;

			case 3: // full energy
				energy = 1000;
				// The repaint erases the red part of the energy bar.
				needsRedraw = true;
				break;

			case 5: // side guns
				if (sideGuns < 2)
				{
					sideGuns++;
				}
				break;

			// weapons
			case 7:
				selectWeapon(2);
				break;

			case 8:
				selectWeapon(0);
				break;

			case 9:
				selectWeapon(3);
				break;

			case 10:
				selectWeapon(1);
				break;

			default:
				selectWeapon(weaponType);
				break;
		}
	}

	private void resetWeapons(boolean newGame)
	{
		weaponType = 0;
		// A new game starts at the world's weapon level, so world 3 (currentLevel 4) gives level
		// 2; after a death it is 0.
		weaponLevel = newGame ? currentLevel >> 1 : 0;
		sideGuns = 0;
		optionCount = 0;

		needsRedraw = true;
	}

	public final void saveSettings()
	{
		try
		{
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(bs);
			// Same order loadSettings reads; failures are ignored.
			ds.writeBoolean(GameCanvas.soundEnabled);
			ds.writeInt(unlockedLevel);

			GameCanvas.saveRecord("SETTINGS", bs.toByteArray());
			ds.close();
		}
		catch (Exception ignore) {}
	}

	/**
	* set the target scrolling speed; a negative speed also changes the layer bounds
	*/
	public final void setScrollSpeed(int speed)
	{
		// The sign picks the layer bounds: a negative speed calls setBounds(0) on every layer that
		// exists, zero or positive calls setBounds(-1); the magnitude becomes the target
		// scrollSpeed eases to.
		layerSpeed = speed;
		if (layerSpeed < 0)
		{
			layerSpeed = -layerSpeed;
			if (baseLayer != null)
				baseLayer.setBounds(0);
			if (secondLayer != null)
				secondLayer.setBounds(0);
			if (thirdLayer != null)
				thirdLayer.setBounds(0);
			if (fourthLayer != null)
				fourthLayer.setBounds(0);
			if (fifthLayer != null)
				fifthLayer.setBounds(0);
			if (sixthLayer != null)
				sixthLayer.setBounds(0);
			if (grateLayer != null)
				grateLayer.setBounds(0);
		}
		else
		{
			if (baseLayer != null)
				baseLayer.setBounds(-1);
			if (secondLayer != null)
				secondLayer.setBounds(-1);
			if (thirdLayer != null)
				thirdLayer.setBounds(-1);
			if (fourthLayer != null)
				fourthLayer.setBounds(-1);
			if (fifthLayer != null)
				fifthLayer.setBounds(-1);
			if (sixthLayer != null)
				sixthLayer.setBounds(-1);
			if (grateLayer != null)
				grateLayer.setBounds(-1);
		}
	}

	public final void selectWeapon(int type)
	{
		// Same weapon: one level up, at most 6. Another weapon: switch, lose a level but not below
		// 0, and repaint the light buttons.
		if (type == weaponType)
		{
			weaponLevel = Math.min(weaponLevel + 1, 6);
		}
		else // switching weapons loses one level
		{
			weaponLevel = Math.max(weaponLevel - 1, 0);
			weaponType = type;
			needsRedraw = true;
		}
	}

	// splits the text into lines that fit into the given width, breaking at spaces, '@', '.', '<' and newlines
	public final String[] wrapText(String text, int maxWidth, boolean proportional)
	{
		// growBy, doubleBelow and maxItems control how the result array grows.
		int growBy = 10;
		int doubleBelow = 40;
		int maxItems = 10;
		int items = 0;

		String[] out = new String[maxItems];
		char[] data = text.toCharArray();

		int startPos = 0;
		int wordBreak = 0;
		int punctBreak = 0;
		int pos = 0;

		while (true)
		{
			// Scans to the next break character: space, '@', '.', newline or '<'.
			if (pos < data.length && (data[pos] != ' ' && data[pos] != '@' && data[pos] != '.' && data[pos] != '\n' && data[pos] != '<'))
			{
				pos++;
				continue;
			}

			// Measures from the line start up to the break; if that fits, the break is remembered
			// and the scan goes on.
			if (menuWidth(text.substring(startPos, pos), proportional) < maxWidth)
			{
				if (pos < data.length)
				{
					if (data[pos] == ' ')
					{
						// At a space the line may end, and the space is dropped.
						wordBreak = pos;
					}
					if (data[pos] == '@' || data[pos] == '.' || data[pos] == '<')
					{
						// Punctuation stays on the line: the break is just after it.
						punctBreak = pos + 1;
					}
					// A newline ends the line even when it fits.
					if (data[pos] != '\n')
					{
						pos++;
						continue;
					}
				}
				// End of text or newline: the line ends exactly here.
				wordBreak = pos;
			}

			// end the current line
			int oldPos = pos;
			// The line end prefers the last space, then the last punctuation, then the current
			// position; a first word wider than maxWidth has neither, so it gets its own line that
			// overflows.
			if (punctBreak != startPos)
			{
				oldPos = punctBreak;
			}
			if (wordBreak != startPos)
			{
				oldPos = wordBreak;
			}

			out[items] = text.substring(startPos, oldPos);

			// Near the end of the text, trailing empty lines are dropped and the array is cut to
			// the last used line.
			if (oldPos >= data.length - 1)
			{
				// trim trailing empty lines
				int ii = out.length - 1;
				while (ii >= 0)
				{
					if (out[ii] == null || out[ii].compareTo("") == 0)
					{
						ii--;
						continue;
					}

					String[] newout = new String[ii + 1];
					System.arraycopy(out, 0, newout, 0, ii + 1);

					out = newout;
					break;
				}

				return out;
			}
			// A space or newline at the break is skipped, so the next line starts after it.
			if (data[oldPos] == ' ' || data[oldPos] == '\n')
			{
				oldPos++;
			}
			startPos = oldPos;
			punctBreak = oldPos;
			wordBreak = oldPos;
			pos = oldPos;

			// The array grows from 10 to 30 slots, then to 70, and from there by 40 per step.
			if (++items >= maxItems)
			{
				if (maxItems < doubleBelow)
				{
					growBy <<= 1;
				}
				maxItems += growBy;

				String[] tempOut = new String[maxItems];
				System.arraycopy(out, 0, tempOut, 0, out.length);

				out = tempOut;
			}
		}
	}

	/**
	* draw the loading bar; a negative value shows a running light
	*/
	private void showLoadProgress(Graphics gg, int value)
	{
		int bx = barX;
		// Running light: the lit segment moves every 64 ms and wraps over barCount segments; its
		// two neighbours are drawn half raised.
		int cur = ((int) GameCanvas.elapsed >> 6) % barCount;
		int n1 = (cur - 1 + barCount) % barCount, n2 = (cur + 1) % barCount;

		if (value < 0)
		{
			gg.setColor(0);
			gg.fillRect(barX, barY, barCount * 6, 13);

			for (int i = 0; i < barCount; i++)
			{
				int bdy;
				if (i == cur)
				{
					bdy = barY;
					gg.setColor(204, 255, 255);
				}
				else if (i != n1 && i != n2)
				{
					bdy = barY + 4 + 2;
					gg.setColor(103, 129, 129);
				}
				else
				{
					bdy = barY + 4;
					gg.setColor(153, 191, 191);
				}
				gg.fillRect(bx, bdy, 5, 7);

				bx += 6;
			}

			return;
		}

		// Segments 0 to barCount * value / 100 are lit; with 23 segments at 50% that is 11, so
		// segments 0 to 11 light.
		int active = barCount * value / 100;

		for (int i = 0; i < barCount; i++)
		{
			if (i <= active)
			{
				gg.setColor(204, 255, 255);
			}
			else
			{
				gg.setColor(103, 129, 129);
			}
			gg.fillRect(bx, barY, 5, 7);

			bx += 6;
		}
	}

	/**
	* clear the screen, show the message and place the loading bar below it
	*/
	private final void showLoading(Graphics gg, String message)
	{
		gg.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		gg.setColor(0);
		gg.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		int my = GameCanvas.screenHeight * 30 / 100;
		if (font != null)
		{
			drawText(gg, message, GameCanvas.screenWidth >> 1, my, true, true);
		}

		// Bar geometry for showLoadProgress: 6-pixel steps across 80% of the width, so 176 pixels
		// give 23 segments starting at x 19.
		barCount = GameCanvas.screenWidth * 80 / 100 / 6;
		barX = GameCanvas.screenWidth - barCount * 6 >> 1;
		// Without a font the message is skipped and 10 pixels are assumed for its height.
		barY = my + (font == null ? 10 : fontHeight) + 2;
	}

	/**
	* draws a row of text with the bitmap font
	* @param gg		the Graphics object to draw on
	* @param line	the piece of text to draw
	* @param x		the x position to draw the text at
	* @param y		the y position to draw the text at
	* @param center true to center at x
	* @param proportional true for proportional, false for monospaced spacing
	*/
	public final void drawText(Graphics gg, String line, int x, int y, boolean center, boolean proportional)
	{
		if (line.length() == 0)
		{
			return;
		}

		if (center)
		{
			// Centring uses the same width rules as menuWidth.
			x -= menuWidth(line, proportional) >> 1;
		}

		char[] chars = line.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			// Only the low byte of each char is used, matching the 256-entry map.
			int code = chars[i] & 0xff;
			if (code != 32 && code != 13 && code != 10)
			{
				// In debug builds an unmapped character is reported and takes no space.
				if (GameCanvas.debug && fontCharMap[code] == -1)
				{
					System.out.println("Unresolved character used! " + chars[i] + " (" + chars[i] + ")");
				}
				else
				{
					font.drawFrame(gg, fontCharMap[code], x, y);

					if (proportional)
					{
						// Proportional advance is the glyph width, the font spacing and the
						// frame's x offset.
						x += font.frames[fontCharMap[code]].getWidth() + fontSpacing + font.frameX[fontCharMap[code]];
					}
					else
					{
						x += monoWidth;
					}
				}
			}
			else if (proportional)
			{
				x += fontSpaceWidth;
			}
			else
			{
				x += monoWidth;
			}
		}
	}

	/**
	 * Draws text slot index as lines: each glyph is found in fontData, its strokes scaled by
	 * textScaleX and textScaleY (16384 is full size) and placed at the slot's position plus its
	 * offset.
	 */
	private void drawTextVector(Graphics gg, int index)
	{
		int textPx = textX[index] + textOffsetX[index] >> 14;
		int textPy = textY[index] + textOffsetY[index] >> 14;
		int tw = textScaleX[index];
		int th = textScaleY[index];

		char[] chars = textLines[index];
		for (int ij = 0; ij < chars.length; ij++)
		{
			char ch = chars[ij];
			if (ch == ' ')
			{
				textPx += spaceWidth;
			}
			else
			{
				// glyph table index
				int glyphSlot = 0;
				if (ch >= 'A' && ch <= 'Z')
				{
					// Table slots: ! ? + : are 0 to 3, digits 4 to 13, letters 14 to 39; each slot
					// is two bytes, so 'A' reads bytes 28 and 29. Other characters use the '!'
					// slot.
					glyphSlot = ch - 65 + 14 << 1;
				}
				else if (ch >= '0' && ch <= '9')
				{
					glyphSlot = ch - 48 + 4 << 1;
				}
				else if (ch == '!')
				{
					glyphSlot = 0;
				}
				else if (ch == '?')
				{
					glyphSlot = 2;
				}
				else if (ch == '+')
				{
					glyphSlot = 4;
				}
				else if (ch == ':')
				{
					glyphSlot = 6;
				}

				int stp = ((fontData[glyphSlot + 1] & 0xFF) << 8) + (fontData[glyphSlot] & 0xFF);
				int cw = fontData[stp++] & 0xFF;
				// The glyph advance is its width plus 4.
				cw += 4;

				// only render when visible
				if (textPx < GameCanvas.screenWidth && textPx + (cw * tw >> 14) >= 0)
				{
					int strokeBytes = fontData[stp++] & 0xFF;

					int px0 = 0, py0 = 0;
					// strokeBytes counts the remaining stroke bytes; 255 starts a new polyline with a
					// 3-byte start point, otherwise 2 bytes give the next point.
					while (strokeBytes > 0)
					{
						int value = fontData[stp++] & 0xFF;

						if (value == 255) // new start point
						{
							// Points are scaled: x 10 at scale 8192 lands 5 pixels from the glyph
							// origin.
							px0 = ((fontData[stp++] & 0xFF) * tw >> 14) + textPx;
							py0 = ((fontData[stp++] & 0xFF) * th >> 14) + textPy;
							value = fontData[stp++] & 0xFF;

							strokeBytes -= 3;
						}

						int px = (value * tw >> 14) + textPx;
						int py = ((fontData[stp++] & 0xFF) * th >> 14) + textPy;

						strokeBytes -= 2;

						gg.setColor(255, 255, 220);
						gg.drawLine(px0, py0, px, py);

						px0 = px;
						py0 = py;
					}
				}

				textPx += cw * tw >> 14;
			}
		}
	}

	/**
	* allocates a slot for an animated vector text
	* @param text label to draw
	* @param type the animation style
	* @param delay delay before showing the text
	* @return the slot used, or -1 if all slots are busy
	*/
	private int addText(String text, int type, int delay)
	{
		// Slots are searched from 3 down; when all four are busy the text is dropped and -1
		// returned.
		for (int i = 3; i >= 0; i--)
		{
			if (!textActive[i])
			{
				textLines[i] = text.toCharArray();
				textWidth[i] = 0;

				// compute the text width
				char[] chars = textLines[i];
				for (int ij = 0; ij < chars.length; ij++)
				{
					char ch = chars[ij];
					if (ch == ' ')
					{
						textWidth[i] += spaceWidth;
					}
					else
					{
						int glyphSlot = 0;
						if (ch >= 'A' && ch <= 'Z')
						{
							glyphSlot = ch - 65 + 14 << 1;
						}
						else if (ch >= '0' && ch <= '9')
						{
							glyphSlot = ch - 48 + 4 << 1;
						}
						else if (ch == '!')
						{
							glyphSlot = 0;
						}
						else if (ch == '?')
						{
							glyphSlot = 2;
						}
						else if (ch == '+')
						{
							glyphSlot = 4;
						}
						else if (ch == ':')
						{
							glyphSlot = 6;
						}

						int stp = ((fontData[glyphSlot + 1] & 0xFF) << 8) + (fontData[glyphSlot] & 0xFF);
						// Width adds glyph widths plus 4 between glyphs, using the same slot
						// lookup as drawTextVector.
						textWidth[i] += fontData[stp] & 0xFF;

						if (ij != 0)
						{
							textWidth[i] += 4;
						}
					}
				}

				int areaHeight = bottomLine - topLine;
				textMode[i] = type;
				textDelay[i] = delay;
				textPhase[i] = 0;
				textTimer[i] = 0;
				// Default place: centred horizontally and vertically in the play area.
				textX[i] = GameCanvas.screenWidth - textWidth[i] << 13;
				textY[i] = topLine + (areaHeight - textHeight) >> 1 << 14;
				textOffsetX[i] = 0;
				textOffsetY[i] = 0;
				textVelocity[i] = 0;
				textAccel[i] = 0;
				textScaleX[i] = 16384;
				textScaleY[i] = 16384;

				textActive[i] = true;

				// Start values per animation mode, which updateState's text loop then drives.
				switch (type)
				{
					case 0:
						textScaleX[i] = 1638;
						textScaleY[i] = 1638;
						break;

					case 1:
						textScaleX[i] = 1638;
						textScaleY[i] = 1638;
						textVelocity[i] = 491520;
						break;

					case 2:
						textScaleY[i] = 1638;
						textTimer[i] = 16384;
						break;

					case 3: // start at the right edge
						textX[i] = GameCanvas.screenWidth * 16384;
						break;

					default:
						break;
				}

				return i;
			}
		}

		return -1;
	}

	/**
	* spawns particles at the given position with random velocities; dir 1 makes them move left
	*/
	public final void spawnParticles(int startX, int startY, int limit, int colour, int dir)
	{
		// Uses the ring buffer in order and stops at the first slot still alive, so a burst can be
		// cut short.
		for (int n = limit - 1; n >= 0; n--)
		{
			if (particleLife[particleIndex] > 0)
			{
				return; // no free particle
			}

			particleColor[particleIndex] = colour;
			// Each particle lives 16384 units.
			particleLife[particleIndex] = 16384;
			particleX[particleIndex] = startX;
			particleY[particleIndex] = startY;

			// Horizontal speed 10 to 73, vertical 2 to 65 up or down, both with 14 fraction bits.
			particleDx[particleIndex] = GameMIDlet.randomInt(64) + 10;
			if (dir == 1)
			{
				particleDx[particleIndex] = -particleDx[particleIndex];
			}

			particleDy[particleIndex] = GameMIDlet.randomInt(64) + 2;
			if (GameMIDlet.randomInt(2) == 0)
			{
				particleDy[particleIndex] = -particleDy[particleIndex];
			}

			particleIndex++;
			if (particleIndex >= 30)
			{
				particleIndex = 0;
			}
		}
	}

	/*
	* return the width of the string when rendered with the bitmap font
	*/
	public final int menuWidth(String str, boolean prop)
	{
		// Monospaced width is monoWidth per character, spaces included.
		if (!prop)
		{
			return monoWidth * str.length();
		}

		int w = 0;

		byte[] charBytes = str.getBytes();
		for (int i = 0; i < charBytes.length; i++)
		{
			int code = charBytes[i] & 0xff;
			if (code != 32 && code != 13 && code != 10)
			{
				if (GameCanvas.debug && fontCharMap[code] == -1)
				{
					System.out.println("Unresolved character used! " + (char) charBytes[i] + " (" + charBytes[i] + ")");
				}
				else
				{
					// Proportional width sums glyph width plus frame x offset, font spacing
					// between glyphs, and fontSpaceWidth for space, CR and LF; two glyphs of width
					// 5 with offset 0 and spacing 1 measure 11.
					w += font.frames[fontCharMap[code]].getWidth() + font.frameX[fontCharMap[code]];
					if (i != 0)
					{
						w += fontSpacing;
					}
				}
			}
			else
			{
				w += fontSpaceWidth;
			}
		}

		return w;
	}

	// update and draw the current screen; returns the next screen to switch to
	public final int render(Graphics gg, int deltaTime)
	{
		// A positive result first releases this screen's resources; 0 and -1 return without that.
		int nextScreen = updateState(gg, deltaTime);
		if (nextScreen > 0)
		{
			shutdown(true);
		}

		return nextScreen;
	}
}
