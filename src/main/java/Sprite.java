/*
 * Drives enemies, hazards and boss parts through one class whose behaviour is picked by the
 * numeric type. The first constructor call loads the shared tables (screen-scaled spline paths,
 * shared fire counters, speed divisors, health and score per kind) from two resource streams.
 * spawn then resets a pooled instance for a kind and often spawns linked children that point back
 * through owner. Each frame updateAndPaint advances the kind's state machine, draws it, refreshes
 * its hit box and pushes it onto GameScreen.instance.liveSprites, and checkHit walks that list so
 * onHit can deflect a shot, damage the sprite or start its death. Path enemies follow
 * Hermite-weighted splines from setPathPosition, and emitPattern fires their bullets at pattern
 * steps using counters shared by every sprite on the same path.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy and boss sprite. Positions mostly use 14-bit fixed point, so value << 14 is one pixel.
 * Live sprites are chained through nextSprite starting at GameScreen.instance.liveSprites. The
 * static tables are shared by every instance and are loaded by the first constructor call.
 */
public final class Sprite {
    /**
     * Half the screen width in 14-bit fixed point, set in the static block; kind 67 slides to this
     * x in sub-state 5 and starts back from it in sub-state 6.
     */
    public static final int halfWidthFixed;
    /**
     * Fifty pixels past the right screen edge in 14-bit fixed point; kind 67 starts its x counter
     * here so it slides in from off screen.
     */
    public static final int rightEdgeFixed = (GameCanvas.screenWidth + 50) * 16384;
    /**
     * Forty-five pixels left of the right edge in 14-bit fixed point, where kind 67 stops its
     * entry slide and where it returns before shrinking its ring.
     */
    public static final int farEdgeFixed = (GameCanvas.screenWidth - 45) * 16384;
    /**
     * Looping frame sequences; callers index them by elapsed time times the array length over a
     * fixed period, so a longer array steps through more entries in the same period.
     */
    public static final byte[] animPingPong;
    public static final byte[] animCycle;
    public static final byte[] animTwoFrames;
    /**
     * Frames shown by the armed kind 34 while its fuse runs; its 29 entries are indexed by counter
     * * 29 / 16384, so counter 8192 reads entry 14.
     */
    public static final byte[] blinkPattern;
    public static final byte[] animStill;
    /**
     * Animation sequence per base type, sixteen entries for types 0 to 15; spawn picks one after
     * path kinds from 17 are folded down by 17.
     */
    public static final byte[][] typePatterns;
    /**
     * Pairs of (dx, dy) per base type, giving where the thrustSprites[0] overlay is drawn relative to
     * the sprite.
     */
    public static final short[] overlayOffsets;
    /**
     * Bullet kind offset per base type: emitPattern fires kind typeIndexMap[type] + 17, so an
     * entry of 2 gives kind 19.
     */
    public static final short[] typeIndexMap;
    /**
     * Frame sequence for the looping animation; path kinds take it from typePatterns and kind 75
     * sets its own four-entry array.
     */
    public byte[] animSeq;
    /**
     * hitX, hitY, hitW and hitH form the pixel rectangle onHit tests; spawn zeroes them, the
     * alignMode switch at the end of updateAndPaint refills them, and some kinds set them directly
     * instead.
     */
    private int hitH;
    /**
     * Next sprite in GameScreen.instance.liveSprites; updateAndPaint overwrites it each time it
     * pushes this sprite at the head.
     */
    public Sprite nextSprite;
    private int hitW;
    private int hitX;
    private int hitY;
    /**
     * Product of the horizontal and vertical pixel distances to the player, or a flat 1024 while
     * exploding; recomputed whenever updateAndPaint keeps the sprite.
     */
    public int depthScore;
    /**
     * Multi-use per kind: speed divisor for path kinds, a copy of startY for kinds 16 and 38, an
     * elapsed-time frame tick for kinds 66 and 70, and a flicker bit for flames 73 and 74.
     */
    public short flags;
    /**
     * General timer in dt units with a per-kind meaning; in state 2 it runs the explosion from 0
     * to 8192.
     */
    public int timer;
    /**
     * Time spent blinking after a non-fatal hit; once it reaches 1638 the state drops from 1 back
     * to 0.
     */
    public int blinkTimer;
    /**
     * Path position, in the same 1 << 20 units as angle, at which emitPattern next fires; path
     * sprites are removed before angle reaches 1048576, so that value turns firing off.
     */
    public int nextSpawnStep;
    /**
     * Per-kind counter: a fuse for kind 34, a beam timer for 62 to 64, a y speed for 41, an x
     * position in 14-bit fixed point for kind 67's slides, a defeat count for kind 65.
     */
    public int counter;
    /**
     * Per-kind timer or value: orbit radius for 16 and 38, x speed for 41, fire interval for many
     * shooters, target y for kind 69.
     */
    public int phase;
    /**
     * Position in 14-bit fixed point for most kinds; setPathPosition instead writes these in
     * 16-bit fixed point (pixel value << 16).
     */
    public int xFixed;
    public int yFixed;
    /**
     * Progress along the spline for path kinds, 0 up to 1 << 20; other kinds use it as a sine
     * argument or rotation, and kind 67 as its satellites' turn speed, where 16384 means one.
     */
    public int angle;
    /**
     * Path length of one spline segment, 1 << 20 divided by the segment count (points minus
     * three); kind 67 stores its per-frame satellite turn here instead.
     */
    public int step;
    /**
     * Offset of the current (start, random extra, reset) triple in patternData; it moves in steps
     * of three.
     */
    public int patternIndex;
    /**
     * The path's pathTable row, shared by every sprite on the same path: triples first, then eight
     * shared fire counters per triple.
     */
    public int[] patternData;
    /**
     * For kind 69, ten control values (five x, y points) in 14-bit fixed point, taken from
     * splineTable and copied into shape as pixels every frame.
     */
    public int[] pathPoints;
    /**
     * Hit points, started from healthValues for the kind; onHit subtracts damage and treats zero
     * or less as destroyed.
     */
    public int health;
    /**
     * Sheet drawn for this sprite, shared through sheetCache with every sprite of the same kind;
     * kind 80 does not load one.
     */
    public SpriteSheet frame;
    /**
     * Kind as passed to spawn; type can differ from it because path kinds from 17 are folded down
     * by 17.
     */
    public int typeId;
    public Sprite target;
    /**
     * Parent or partner sprite. Kinds 58, 60, 61, 68, 71 to 74, 77 and 80 read it on every update,
     * so their spawner must set it straight after spawnEnemy.
     */
    public Sprite owner;
    /**
     * Spline points as pixel (x, y) pairs read by setPathPosition; path kinds share a splineData
     * row, kinds 65 and 79 build their own, and kind 69 takes one of the eight shapeSets rows.
     */
    public short[] shape;
    /**
     * Set from spawn's offset argument and handed to GameScreen.tickTrigger when the explosion
     * ends; kind 65 reuses it as a horizontal slide in 14-bit fixed point and kind 68 moves it
     * into timer.
     */
    public int offsetY;
    /**
     * Column, 0 to 7, of the shared fire counters that emitPattern uses for this sprite; each
     * pattern step owns eight counter cells.
     */
    public int index;
    /**
     * Spawn argument with a per-kind meaning: path set index for path kinds, radius or amplitude
     * in pixels for several kinds, 14-bit zoom for kind 65, remaining parts for kind 70, slot
     * number for kind 68.
     */
    public int scale;
    /**
     * Vertical offset in pixels, converted in spawn from a 176-unit height to the screen height;
     * setPathPosition adds it and startX to every spline point.
     */
    public int startY;
    public int startX;
    /**
     * Kind that selects the behaviour in spawn, onHit and updateAndPaint; for path kinds from 17
     * it holds the folded base type.
     */
    public int type;
    /**
     * 0 normal, 1 hit blink, 2 exploding; 3 to 6 are per-kind (kind 34's blast, kind 37's dying
     * flash, kind 42's knockback or kind 59's exit, a destroyed part of kind 70). onHit accepts
     * hits in states 0 and 4 only.
     */
    public int state;
    /**
     * Step of the kind's own state machine; for kinds 56 and 57 it is instead the countdown to the
     * next dropped kind 58.
     */
    public int subState;
    /**
     * Bullet whose source points back at this sprite; onHit and the end of a path clear that back
     * link.
     */
    public GameEntity linkedBullet = null;
    /**
     * Per-kind toggle: beam flicker for 62 to 64, sweep direction in kind 59's sub-state 19, and a
     * 32-step turn of kind 77's final burst.
     */
    public boolean flagged;
    /**
     * Pixel draw position; most kinds treat it as the top-left, while kinds using alignMode 2 or 3
     * treat it as the centre.
     */
    public int screenX;
    public int screenY;
    /**
     * Points per kind from parameters.bin, padded with 10 up to 80 entries.
     */
    public static short[] scoreValues;
    /**
     * Divisor per path set applied to dt before it advances angle; a larger value makes the path
     * slower.
     */
    public static short[] speedDivisors;
    /**
     * Six past (x, y) draw positions of kind 75, newest first, used for its ghost images.
     */
    public static int[] trail;
    /**
     * Shared explosion sheet, loaded by the first spawn outside stage phase 3; state 2 and
     * setPathPosition use its size to centre the blast.
     */
    public static SpriteSheet explosionSheet;
    /**
     * moveTimer, globalTimer and fallY are static, so every kind-75 sprite shares them; spawning
     * kind 75 resets them.
     */
    public static int moveTimer;
    public static int globalTimer;
    public static int fallY;
    /**
     * Per path set: cellCount triples (first spawn step, random extra, counter reset) followed by
     * cellCount rows of eight shared counters, so each row holds cellCount * 11 ints.
     */
    public static int[][] pathTable;
    /**
     * Eight rows of ten ints used as kind 69's pathPoints, handed out round-robin together with
     * shapeSets.
     */
    public static int[][] splineTable;
    /**
     * Starting health per kind from parameters.bin, padded with 10 up to 80 entries.
     */
    public static short[] healthValues;
    /**
     * One loaded sheet per kind below 80, filled lazily by getSheet.
     */
    public static SpriteSheet[] sheetCache;
    /**
     * Sprite that last returned true from onHit in hitAll's walk, whether it was damaged or
     * deflected the shot.
     */
    public static Sprite lastHit;
    /**
     * Health, before damage, of the sprite onHit damaged most recently; deflected shots leave it
     * unchanged.
     */
    public static int lastHealth;
    /**
     * Eight shape arrays of ten shorts for kind 69 tentacles, indexed round-robin by
     * shapeSetIndex.
     */
    public static short[][] shapeSets;
    public static int shapeSetIndex;
    /**
     * Spline point sets from splines.bin scaled to the screen; null means not loaded, which makes
     * the next constructor call run loadData.
     */
    public static short[][] splineData;

    /**
     * The first instance loads the shared data; if loading fails splineData stays null and the
     * next instance tries again.
     */
    public Sprite() {
        if (splineData == null) {
            loadData();
            sheetCache = new SpriteSheet[80];
        }
        // Allocated once and kept by releaseResources, so tentacle sets survive a reload.
        if (shapeSets == null) {
            shapeSets = new short[8][10];
            splineTable = new int[8][10];
            shapeSetIndex = 0;
        }
    }

    /**
     * Every 1638 of accumulated dt it spawns one explosion puff near the sprite and restarts the
     * count; kinds 59 and 65 call it while dying.
     */
    public final void tickEffect(int dt, int rangeX, int rangeY) {
        timer += dt;
        if (timer > 1638) {
            // Kind 78 starts in state 2, so the spawned sprite only plays the explosion animation
            // and is removed.
            Sprite spawned = GameScreen.instance.spawnEnemy(78, 0, 0, 0, true);
            if (spawned != null) {
                // randomInt(range) - range places the puff up to range pixels left of and above
                // the sprite's pixel position.
                spawned.screenX = (xFixed >> 14) + GameMIDlet.randomInt(rangeX) - rangeX;
                spawned.screenY = (yFixed >> 14) + GameMIDlet.randomInt(rangeY) - rangeY;
            }
            timer = 0;
        }
    }

    /**
     * Tests one shot rectangle against this sprite and applies its effect; returns true when the
     * shot is spent, whether deflected, damaging or fatal.
     */
    private boolean onHit(int x, int y, int w, int h, int damage) {
        // Only states 0 and 4 can be hit; touching edges count as overlap, so a box ending at x 10
        // hits one starting at 10.
        if (state != 0 && state != 4 || x + w < hitX || y + h < hitY || hitX + hitW < x || hitY + hitH < y) {
            return false;
        }
        // Armoured kinds or phases spend the shot and spawn a kind-16 bullet at its centre, but
        // leave health untouched.
        switch (type) {
            case 49:
            case 50:
            case 51:
            case 60:
            case 61:
            case 80:
                {
                    GameScreen.instance.fireBullet(x + (w >> 1) << 14, y + (h >> 1) << 14, 16, 0);
                    return true;
                }
            case 55:
                // Same elapsed-time parity as kind 55's frame choice in updateAndPaint, offset per
                // sprite by scale, so it deflects while showing frame 1 and then sprays a kind-14
                // bullet in a random direction from its centre.
                if (((int) (GameCanvas.elapsed + (scale << 7) >> 11) & 1) > 0) {
                    int bx = screenX + (frame.sheetWidth >> 1) << 14;
                    int by = screenY + (frame.sheetHeight >> 1) << 14;
                    GameScreen.instance.fireBullet(bx, by, 14, GameMIDlet.randomInt(256));
                    return true;
                }
                break;
            case 65:
                // Kind 65 takes damage in sub-states 3 and 9 only.
                if (subState != 3 && subState != 9) {
                    GameScreen.instance.fireBullet(x + (w >> 1) << 14, y + (h >> 1) << 14, 16, 0);
                    return true;
                }
                break;
            case 67:
                // Kind 67 takes damage in sub-states 5, 6, 19 and 20 only.
                if (subState != 5 && subState != 6 && subState != 19 && subState != 20) {
                    GameScreen.instance.fireBullet(x + (w >> 1) << 14, y + (h >> 1) << 14, 16, 0);
                    return true;
                }
                break;
            case 75:
                {
                    // Kind 75 takes damage in sub-state 7 only.
                    if (subState == 7) {
                        break;
                    }
                    GameScreen.instance.fireBullet(x + (w >> 1) << 14, y + (h >> 1) << 14, 16, 0);
                    return true;
                }
            default:
                break;
        }
        // lastHealth keeps the value from before the damage.
        lastHealth = health;
        health -= damage;
        // A surviving sprite blinks from the start of its blink time and throws sparks at the
        // shot's centre.
        if (health > 0) {
            state = 1;
            blinkTimer = 0;
            GameScreen.instance.fireBullet(x + (w >> 1) << 14, y + (h >> 1) << 14, 16, 0);
            // One spark per 4 points of damage, capped at 12: damage 20 gives 5, damage 100 gives
            // 12.
            int sparks = damage >> 2;
            GameScreen.instance.spawnParticles(x + (w >> 1) << 14, y + (h >> 1) << 14, sparks > 12 ? 12 : sparks,
                    GameMIDlet.randomInt(200) + 50 << 16 | GameMIDlet.randomInt(200) + 50 << 8 | GameMIDlet.randomInt(10) + 50, 0);
            return true;
        }
        // Fatal hit: counted and sounded for every kind, then each kind decides what dying means.
        GameScreen.instance.killCount++;
        GameCanvas.playSound(GameScreen.sounds[10], 1, 0);
        switch (type) {
            // Kind 37 switches to state 4 and scores nothing here; updateAndPaint keeps it
            // drifting and flashing until it leaves the screen.
            case 37:
                state = 4;
                return true;
            case 59:
                {
                    state = 5;
                    subState = 7;
                    GameScreen.score += scoreValues[type];
                    GameCanvas.playSound(GameScreen.sounds[11], 1, 0);
                    return true;
                }
            case 65:
                // Boss 65 is not destroyed by damage: health refills and the defeat only moves its
                // cycle on. A defeat in sub-state 3 alternates on the low bit of step between
                // shrinking away (sub-state 0, counted) and shrinking to the centre (sub-state 5).
                state = 1;
                blinkTimer = 0;
                health = healthValues[type];
                if (subState == 3) {
                    if ((step & 1) == 0) {
                        subState = 0;
                        counter++;
                        // The third counted defeat awards the score; sub-state 0 then sees counter
                        // 3 and leads into the exit slide of sub-state 7.
                        if (counter == 3) {
                            GameScreen.score += scoreValues[type];
                            GameCanvas.playSound(GameScreen.sounds[11], 1, 0);
                        }
                    } else {
                        subState = 5;
                    }
                    step++;
                    timer = 0;
                }
                // A defeat while orbiting in sub-state 9 collapses the orbit via sub-state 15.
                if (subState == 9) {
                    subState = 15;
                }
                return true;
            case 71:
            case 72:
                // State 6 marks a destroyed part of boss 70; owner.scale counts the parts left,
                // and since onHit ignores state 6, each part lowers it once.
                state = 6;
                owner.scale--;
                return true;
            default:
                // Ordinary death: state 2 plays the explosion, which updateAndPaint ends by
                // calling tickTrigger and dropping the sprite.
                state = 2;
                GameScreen.score += scoreValues[type];
                if (type == 66 || type == 67 || type == 70 || type == 75) {
                    GameCanvas.playSound(GameScreen.sounds[11], 1, 0);
                }
                // Re-centres vertically for the explosion sheet: a 30-pixel sprite with a 20-pixel
                // explosion moves screenY down by 5.
                screenY = screenY + (frame.sheetHeight >> 1) - (explosionSheet.sheetHeight >> 1);
                timer = 0;
                // Kinds 39 and 40 form a pair; clearing the survivor's owner stops kind 39 drawing
                // its arc and hit column.
                if ((type == 39 || type == 40) && owner != null) {
                    owner.owner = null;
                }
                // The bullet linked to this sprite loses its source when the sprite dies.
                if (linkedBullet != null) {
                    linkedBullet.source = null;
                }
                return true;
        }
    }

    public static final boolean checkHit(int x, int y, int w, int h, int damage) {
        // Shots whose left edge is at or past the last screen column hit nothing.
        if (x >= GameCanvas.screenWidth - 1) {
            return false;
        }
        return hitAll(0, 0, x, y, w, h, damage);
    }

    /**
     * Tests every live sprite, so one shot can hit several overlapping sprites; the returned flag
     * is true if any of them took it.
     */
    private static boolean hitAll(int unusedA, int unusedB, int x, int y, int w, int h, int damage) {
        boolean hit = false;
        for (Sprite cur = GameScreen.instance.liveSprites; cur != null; cur = cur.nextSprite) {
            if (cur.onHit(x, y, w, h, damage)) {
                hit = true;
                lastHit = cur;
            }
        }
        return hit;
    }

    /**
     * Places the sprite on a circle around the screen centre with radius scale >> 14 pixels and
     * angle angleOffset + (angle >> 14), so scale 1310720 gives an 80-pixel radius. Frame 0 is
     * swapped for the last frame while blinking.
     */
    public final void drawOrbit(Graphics graphics, int angleOffset, int frameNo) {
        screenX = (GameCanvas.screenWidth - frame.sheetWidth >> 1) + (GameCanvas.sin(angleOffset + (angle >> 14)) * (scale >> 14) >> 14);
        screenY = (GameCanvas.screenHeight - frame.sheetHeight >> 1) + (GameCanvas.cos(angleOffset + (angle >> 14)) * (scale >> 14) >> 14);
        if (frameNo == 0 && state == 1) {
            frameNo = frame.frameCount - 1;
        }
        frame.drawFrame(graphics, frameNo, screenX, screenY);
    }

    /**
     * Drops loaded tables, caches and the explosion sheet; since splineData becomes null, the next
     * Sprite constructor reloads everything. shapeSets, splineTable and the static frame tables
     * stay.
     */
    public static final void releaseResources() {
        splineData = null;
        speedDivisors = null;
        pathTable = null;
        explosionSheet = null;
        sheetCache = null;
        healthValues = null;
        scoreValues = null;
        lastHit = null;
    }

    /**
     * Counter cells follow the cellCount triples, and cells.length / 11 recovers cellCount.
     * Example: cellCount 2 gives length 22 and base 6, so slot 1, column 3 is cell 6 + 8 + 3 = 17.
     */
    private void decrementCell(int column, int pathId, int slot) {
        int[] cells = pathTable[pathId];
        cells[cells.length / 11 * 3 + slot * 8 + column]--;
    }

    /**
     * Returns values grown by one element holding the sheet load parameter for index; an index of
     * 80 or more returns the array unchanged.
     */
    public static final int[] appendFrameValue(int index, int[] values) {
        int[] defaults = {64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64,
                64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 66, 0, 64, 64, 64, 64, 64, 64, 64, 128, 128,
                128, 64, 64, 64, 64, 64, 64, 64, 0, 2, 0, 66, 64, 64, 64, 64, 64, 64, 64, 64, 66, 64, 66, 64, 64, 66,
                64, 0, 0};
        if (index < 80) {
            int length = values.length;
            int[] grown = new int[length + 1];
            System.arraycopy(values, 0, grown, 0, length);
            grown[length] = defaults[index];
            values = grown;
            // The recursion adds a second element for kind 40; getSheet reads only element 0 of a
            // fresh array, so it gets the value for the kind it asked for.
            if (index == 39) {
                values = appendFrameValue(40, values);
            }
        }
        return values;
    }

    /**
     * Appends the resource name for sheet index. Indices 17..32 reuse the files of 0..15, so the
     * folded types share artwork. Index 39 also appends index 40, as
     * in appendFrameValue.
     */
    public static final String[] appendFrameName(int index, String[] names) {
        // One file name per kind below 80; getSheet loads a kind's sheet from its entry.
        String[] fileNames = {"/enemy1.bin", "/enemy2.bin", "/enemy3.bin", "/enemy4.bin", "/enemy5.bin", "/enemy6.bin",
                "/enemy7.bin", "/enemy8.bin", "/enemy9.bin", "/enemy10.bin", "/enemy11.bin", "/enemy12.bin",
                "/enemy13.bin", "/enemy14.bin", "/enemy15.bin", "/enemy16.bin", "/twirl.bin", "/enemy1.bin",
                "/enemy2.bin", "/enemy3.bin", "/enemy4.bin", "/enemy5.bin", "/enemy6.bin", "/enemy7.bin", "/enemy8.bin",
                "/enemy9.bin", "/enemy10.bin", "/enemy11.bin", "/enemy12.bin", "/enemy13.bin", "/enemy14.bin",
                "/enemy15.bin", "/enemy16.bin", "/cannon1.bin", "/mine.bin", "/twirl.bin", "/magnet.bin", "/freeze.bin",
                "/twirl.bin", "/roadblock.bin", "/roadblock.bin", "/blob.bin", "/wiper.bin", "/enemy4.bin", "/enemy11.bin",
                "/enemy15.bin", "/asteroid1.bin", "/asteroid2.bin", "/asteroid3.bin", "/asteroid1.bin",
                "/asteroid2.bin", "/asteroid3.bin", "/asteroid1.bin", "/asteroid2.bin", "/asteroid3.bin", "/absorb.bin",
                "/snakedropper.bin", "/snakedropper.bin", "/shieldball.bin", "/boss1eye.bin", "/boss1.bin",
                "/boss1.bin", "/interval.bin", "/interval.bin", "/chargegun.bin", "/boss2.bin", "/boss3.bin",
                "/boss4.bin", "/boss4defense.bin", "/organicspike.bin", "/boss5.bin", "/boss5generator.bin",
                "/boss5generator.bin", "/boss5beam.bin", "/boss5beam.bin", "/boss6.bin", "/cannon1.bin",
                "/boss1mine.bin", "/lavablobs.bin", "/explosion.bin"};
        if (index < 80) {
            int length = names.length;
            String[] grownNames = new String[length + 1];
            System.arraycopy(names, 0, grownNames, 0, length);
            grownNames[length] = fileNames[index];
            names = grownNames;
            if (index == 39) {
                names = appendFrameName(40, names);
            }
        }
        return names;
    }

    /**
     * Reads the shared counter at the same position decrementCell and writeCell use.
     */
    private int readCell(int column, int pathId, int slot) {
        int[] cells = pathTable[pathId];
        return cells[cells.length / 11 * 3 + slot * 8 + column];
    }

    /**
     * Re-initialises a pooled sprite for kind: clears the common fields, loads the kind's sheet
     * and health, then sets kind-specific start values and spawns any child sprites. scale, y and
     * offset mean different things per kind.
     */
    public final void spawn(int kind, int scale, int y, int offset) {
        typeId = kind;
        // The explosion sheet is loaded lazily the first time any sprite spawns, except in screen
        // phase 3 (game over).
        if (explosionSheet == null && GameScreen.instance.stagePhase != 3) {
            explosionSheet = SpriteSheet.load("/explosion.bin", 0, null);
        }
        this.scale = scale;
        // y is in 176-unit design space: y 88 on a 208-pixel screen gives 104.
        startY = y * GameCanvas.screenHeight / 176;
        startX = 0;
        type = kind;
        angle = 0;
        flagged = false;
        xFixed = 0;
        yFixed = 0;
        screenX = 0;
        screenY = 0;
        timer = 0;
        blinkTimer = 0;
        phase = 0;
        counter = 0;
        owner = null;
        flags = 0;
        hitX = 0;
        hitY = 0;
        hitW = 0;
        hitH = 0;
        state = 0;
        subState = 0;
        offsetY = offset;
        // Kind 80 is an invisible hit box; it returns before any sheet is loaded, so its code
        // works without frame.
        if (type == 80) {
            return;
        }
        frame = getSheet(kind);
        // healthValues must already be loaded by the first constructor call.
        health = healthValues[kind];
        switch (kind) {
            // Orbiting kinds: shifting by 13 instead of 14 halves the value, so xFixed, yFixed
            // centre the sheet on screen; phase is the starting orbit radius in fixed point and
            // flags keeps startY for kind 16's burst check.
            case 16:
            case 38:
                xFixed = GameCanvas.screenWidth - frame.sheetWidth << 13;
                yFixed = GameCanvas.screenHeight - frame.sheetHeight << 13;
                this.scale = scale;
                flags = (short) startY;
                phase = (GameCanvas.screenHeight >> 1) + frame.sheetHeight << 14;
                counter = 0;
                timer = 0;
                angle = 0;
                break;
            // Cannons enter at the right edge; phase starts at 24576, so against the 26214 firing
            // threshold the first shot comes after 1638 more time once the centre is on screen.
            case 33:
            case 76:
                xFixed = GameCanvas.screenWidth << 14;
                screenY = GameScreen.bottomLine - frame.sheetHeight;
                phase = 24576;
                break;
            case 34:
            case 35:
            case 36:
            case 37:
            case 42:
            case 43:
            case 44:
            case 45:
            case 55:
            case 62:
            case 63:
            case 64:
                // Kinds in this group that use moveStep draw at startY and only keep yFixed for
                // their own checks, such as kind 35's spark origin.
                xFixed = GameCanvas.screenWidth << 14;
                yFixed = y << 14;
                // Kind 36 starts 50 pixels further right (819200 = 50 << 14), matching the extra
                // 50-pixel margin moveAlong gives it before removal.
                if (type == 36) {
                    xFixed += 819200;
                }
                phase = 0;
                counter = 0;
                this.scale = scale;
                break;
            case 39:
                {
                    int span = GameScreen.bottomLine - GameScreen.topLine;
                    int midY = GameScreen.topLine + span * scale / 100;
                    xFixed = GameCanvas.screenWidth << 14;
                    yFixed = midY + (y >> 1) << 14;
                    // The partners point at each other through owner; whichever dies or leaves the
                    // screen first clears the other's link.
                    owner = GameScreen.instance.spawnEnemy(40, midY - (y >> 1), 0, 0, false);
                    if (owner != null) {
                        owner.owner = this;
                    }
                    break;
                }
            case 40:
                xFixed = GameCanvas.screenWidth << 14;
                // For kind 40 scale is the y of its bottom edge, so the sheet hangs above that
                // line.
                yFixed = scale - frame.sheetHeight << 14;
                break;
            case 41:
                // phase and counter are the x and y speeds per unit of dt used while drifting;
                // timer starts at -3276, so the first split waits 9829 instead of 6553.
                xFixed = GameCanvas.screenWidth << 14;
                yFixed = GameCanvas.screenHeight - frame.sheetHeight << 13;
                phase = -(20 + GameMIDlet.randomInt(50));
                counter = -20 + GameMIDlet.randomInt(40);
                timer = -3276;
                subState = 0;
                break;
            case 56:
            case 57:
                {
                    // scale and y are percentages of the screen width and of the play area height;
                    // timer bit 0 sets the vertical direction, starting upward (0) when the sprite
                    // is in the lower half of the screen and downward otherwise.
                    int top = GameScreen.topLine;
                    int span = GameScreen.bottomLine - top;
                    xFixed = scale * GameCanvas.screenWidth / 100 - (frame.sheetWidth >> 1) << 14;
                    yFixed = y * span / 100 - (frame.sheetHeight >> 1) + top << 14;
                    if (yFixed > GameCanvas.screenHeight << 13) {
                        timer = 0;
                    } else {
                        timer = 1;
                    }
                    // subState is the countdown, in dt, to the first kind-58 drop.
                    subState = 8192;
                    break;
                }
            case 58:
                // scale and y are taken as the centre point, so the sheet is centred on it;
                // droppers pass their own centre.
                xFixed = scale - (frame.sheetWidth >> 1) << 14;
                yFixed = y - (frame.sheetHeight >> 1) << 14;
                break;
            case 59:
                // Boss 59 starts 100 pixels right of the screen in sub-state 10; startY here
                // counts attack picks for sub-state 2.
                xFixed = GameCanvas.screenWidth + 100 << 14;
                subState = 10;
                startY = 0;
                // spawnEnemy returns null when the pool is empty; the boss then goes without the
                // part.
                for (int part = 61; part >= 60; part--) {
                    Sprite spawned = GameScreen.instance.spawnEnemy(part, 0, 0, 0, false);
                    if (spawned != null) {
                        spawned.owner = this;
                    }
                }
                break;
            case 60:
            case 61:
                {
                    // Each shield part gets an invisible kind-80 hit box that deflects shots:
                    // scale 54 and y 4 become its offset from the part, and its size is set here
                    // to 26 by 22.
                    Sprite spawned = GameScreen.instance.spawnEnemy(80, 54, 4, 0, false);
                    if (spawned != null) {
                        spawned.owner = this;
                        spawned.hitW = 26;
                        spawned.hitH = 22;
                    }
                    break;
                }
            case 65:
                {
                    // Nineteen points (38 shorts), used unscaled unlike splineData, so there are
                    // 16 segments and step becomes 65536.
                    short[] pts = {165, 161, 166, 130, 88, 70, 10, 130, 10, 162, 42, 162, 112, 96, 42, 28, 10, 28, 10,
                            60, 88, 121, 165, 60, 165, 28, 132, 28, 69, 95, 133, 162, 165, 162, 165, 130, 92, 71};
                    startY = 0;
                    shape = pts;
                    step = 1048576 / ((shape.length >> 1) - 3);
                    this.scale = 0;
                    // offsetY starts one sheet width (in 14-bit fixed point) to the right;
                    // sub-state 10 slides it back to 0 before the zoom in.
                    offsetY = frame.sheetWidth << 14;
                    counter = 0;
                    subState = 10;
                    break;
                }
            case 66:
                // Kind 66 starts at (scale, startY) in pixels.
                subState = 10;
                xFixed = this.scale << 14;
                yFixed = startY << 14;
                break;
            case 67:
                // scale 40 is the satellite ring radius in pixels, counter the x in 14-bit fixed
                // point starting off screen, and angle 16384 a satellite turn speed of one.
                subState = 10;
                this.scale = 40;
                startY = 0;
                phase = 0;
                counter = rightEdgeFixed;
                timer = 0;
                angle = 16384;
                // Eight satellites, each with offset slot * 16384, which kind 68 moves into timer
                // so that timer >> 9 spaces them 32 apart; scale records the slot.
                for (int slot = 0; slot < 8; slot++) {
                    Sprite spawned = GameScreen.instance.spawnEnemy(68, 0, 0, slot * 16384, false);
                    if (spawned != null) {
                        spawned.owner = this;
                        spawned.scale = slot;
                    }
                }
                break;
            case 68:
                // The slot offset becomes the satellite's angle timer and offsetY is cleared for
                // tickTrigger.
                timer = offsetY;
                offsetY = 0;
                break;
            case 69:
                // phase records the edge the tentacle grows from (0 means top); shape and
                // pathPoints rows are handed out round-robin from eight sets.
                phase = scale;
                startY = 0;
                subState = -1;
                this.scale = 0;
                shape = shapeSets[shapeSetIndex];
                pathPoints = splineTable[shapeSetIndex];
                shapeSetIndex++;
                if (shapeSetIndex >= shapeSets.length) {
                    shapeSetIndex = 0;
                }
                // Ten values are five points, so two segments and step 524288.
                step = 1048576 / ((shape.length >> 1) - 3);
                // Points 0, 1 and 3 start at the screen's right edge plus one sheet width; point 1
                // sits on the top or bottom line and control point 0 a further 100 pixels (1638400
                // = 100 << 14) beyond it.
                pathPoints[2] = GameCanvas.screenWidth + frame.sheetWidth << 14;
                pathPoints[0] = pathPoints[2];
                pathPoints[6] = pathPoints[2];
                if (scale == 0) {
                    pathPoints[3] = GameScreen.topLine << 14;
                    pathPoints[1] = pathPoints[3] - 1638400;
                } else {
                    pathPoints[3] = GameScreen.bottomLine << 14;
                    pathPoints[1] = pathPoints[3] + 1638400;
                }
                pathPoints[7] = pathPoints[3];
                // timer sets the phase of the sway driven by sin(timer >> 6) in updateAndPaint.
                timer = GameMIDlet.randomInt(1048575);
                break;
            case 70:
                {
                    // Boss 70 starts one sheet width past the right edge; scale 2 counts its top
                    // and bottom parts, lowered by onHit as each is destroyed.
                    screenX = GameCanvas.screenWidth + frame.sheetWidth;
                    xFixed = screenX << 14;
                    this.scale = 2;
                    flags = 0;
                    Sprite top = GameScreen.instance.spawnEnemy(71, 0, 0, 0, false);
                    Sprite bottom = GameScreen.instance.spawnEnemy(72, 0, 0, 0, false);
                    // A part that finds the pool empty is left out, and its flame with it.
                    if (top != null) {
                        top.owner = this;
                        // Each flame is owned by its part, and reaches the boss through
                        // owner.owner for its frame tick.
                        Sprite flame = GameScreen.instance.spawnEnemy(73, 0, 0, 0, true);
                        if (flame != null) {
                            flame.owner = top;
                        }
                    }
                    if (bottom != null) {
                        bottom.owner = this;
                        Sprite flame = GameScreen.instance.spawnEnemy(74, 0, 0, 0, true);
                        if (flame != null) {
                            flame.owner = bottom;
                        }
                    }
                    // Sets the scroll speed and raises layerSpeed to at least 737280, the
                    // threshold updateAndPaint checks before kind 70 moves in.
                    GameScreen.instance.setScrollSpeed(65536);
                    if (GameScreen.instance.layerSpeed < 737280) {
                        GameScreen.instance.layerSpeed = 737280;
                    }
                    break;
                }
            case 71:
                // Parts are pinned to the play area's top line and bottom line; updateAndPaint
                // only moves them horizontally.
                screenY = GameScreen.topLine;
                break;
            case 72:
                screenY = GameScreen.bottomLine - frame.sheetHeight;
                break;
            case 73:
            case 74:
                break;
            case 75:
                // Kind 75 loops its own frames; scale, half the screen width, is the full
                // horizontal swing. Its shared timers are reset, so sub-state 0 finds moveTimer 0
                // and moves straight on to sub-state 7.
                animSeq = new byte[]{2, 3, 4, 3};
                this.scale = GameCanvas.screenWidth >> 1;
                subState = 1;
                subState = 0;
                globalTimer = 0;
                moveTimer = 0;
                // fallY starts at the full screen height in 14-bit fixed point and updateAndPaint
                // shrinks it to a quarter, narrowing the vertical swing.
                fallY = GameCanvas.screenHeight << 14;
                break;
            case 77:
                // phase is the random fuse for free flight and its low bit, kept in flagged, turns
                // the final burst by 32.
                phase = GameMIDlet.randomInt(32768);
                flagged = (phase & 1) == 1;
                break;
            case 78:
                // Kind 78 is a bare explosion: it starts in state 2.
                state = 2;
                break;
            case 79:
                // Empty five-point path that updateAndPaint fills when the wait in timer runs out.
                shape = new short[10];
                step = 1048576 / ((shape.length >> 1) - 3);
                timer = 32768 + GameMIDlet.randomInt(65536);
                break;
            default:
                // scale selects the path set: shared points, counter row and speed divisor.
                // nextSpawnStep is the first triple's start plus a random extra, or 1048576 when
                // the path has no pattern.
                shape = splineData[scale];
                patternData = pathTable[scale];
                patternIndex = 0;
                if (patternData.length == 0) {
                    nextSpawnStep = 1048576;
                } else {
                    nextSpawnStep = patternData[patternIndex] + GameMIDlet.randomInt(patternData[patternIndex + 1]);
                }
                this.scale = scale;
                flags = speedDivisors[scale];
                // Kinds from 17 run as base type kind - 17 but never fire, since nextSpawnStep is
                // pushed to 1048576.
                if (type >= 17) {
                    type -= 17;
                    nextSpawnStep = 1048576;
                }
                animSeq = typePatterns[type];
                // Segment length in path units, e.g. ten points give 7 segments and step 149796.
                step = 1048576 / ((shape.length >> 1) - 3);
                break;
        }
    }

    // Evaluates the Catmull-Rom spline in shape at position t (one unit is 1 << 20).
    public final void setPathPosition(int t) {
        // t must stay below 1 << 20. seg is the segment and frac the position inside it in 14-bit
        // fixed point: step 524288 and t 786432 give seg 1 and frac (262144 << 8) / 524288 << 6 =
        // 8192, half way.
        int seg = t / step;
        int frac = (t - seg * step << 8) / step << 6;
        // Segment seg runs from point seg+1 to point seg+2 and pos indexes the x of point seg+1;
        // at t = 1 << 20 seg would equal the segment count and the reads would run past the last
        // point.
        int pos = seg + 1 << 1;
        // sq and cube are frac squared and cubed in 16-bit fixed point; frac 16384 gives 65536 for
        // both.
        int sq = frac * frac >> 12;
        int cube = frac * (sq >> 2) >> 12;
        int b1 = (sq << 1) + sq;
        int twiceCube = cube << 1;
        // Hermite basis in 16-bit fixed point: w0 = 2f³ - 3f² + 1, w1 = 3f² - 2f³, w2 = f³ - 2f² +
        // f (frac << 2 is f in 16 bits), w3 = f³ - f².
        int w0 = twiceCube - b1 + 65536;
        int w1 = b1 - twiceCube;
        int w2 = cube - (sq << 1) + (frac << 2);
        int w3 = cube - sq;
        int x0 = shape[pos++] + startX;
        int y0 = shape[pos++] + startY;
        int x1 = shape[pos++] + startX;
        int y1 = shape[pos++] + startY;
        // Tangents are half the chord between neighbours: tx0, ty0 use points seg+3 and seg+1, so
        // they belong to the end point x1; after pos steps back 8 to point seg, tx1, ty1 belong to
        // the start point x0, which is why w2 takes tx1 and w3 takes tx0.
        int tx0 = shape[pos++] + startX - x0 >> 1;
        int ty0 = shape[pos++] + startY - y0 >> 1;
        pos -= 8;
        int tx1 = x1 - (shape[pos++] + startX) >> 1;
        int ty1 = y1 - (shape[pos] + startY) >> 1;
        // The weights carry 16 fraction bits, so the result is pixel << 16 rather than the 14-bit
        // form used elsewhere; hence the >> 16 below.
        xFixed = w0 * x0 + w1 * x1 + w2 * tx1 + w3 * tx0;
        yFixed = w0 * y0 + w1 * y1 + w2 * ty1 + w3 * ty0;
        // While exploding, the explosion sheet rather than the sprite sheet is centred on the path
        // point.
        if (state == 2) {
            screenX = (xFixed >> 16) - (explosionSheet.sheetWidth >> 1);
            screenY = (yFixed >> 16) - (explosionSheet.sheetHeight >> 1);
        } else {
            screenX = (xFixed >> 16) - (frame.sheetWidth >> 1);
            screenY = (yFixed >> 16) - (frame.sheetHeight >> 1);
        }
    }

    /**
     * Draws one copy of kind 65 at path position angle + t, applying the zoom in scale (16384 is
     * full size); the copy drawn last leaves its position in screenX and screenY.
     */
    public final void drawScaled(Graphics graphics, int t, int frameNo) {
        int spanX = GameCanvas.screenWidth - frame.sheetWidth;
        setPathPosition((angle + t) % 1048576);
        if (subState != 5 && subState != 6) {
            // Only x is scaled here: at scale 16384 the copy sits on the path shifted right by
            // offsetY >> 14, and at scale 0 it collapses to spanX + (offsetY >> 14). Sub-states 5
            // and 6 instead scale both axes toward the screen centre.
            screenX = (screenX * scale + offsetY >> 14) + (spanX - (spanX * scale >> 14));
        } else {
            int halfX = GameCanvas.screenWidth - frame.sheetWidth >> 1;
            int halfY = GameCanvas.screenHeight - frame.sheetHeight >> 1;
            screenY = (screenY * scale >> 14) + (halfY - (halfY * scale >> 14));
            screenX = (screenX * scale >> 14) + (halfX - (halfX * scale >> 14));
        }
        if (frameNo == 0 && state == 1) {
            frameNo = frame.frameCount - 1;
        }
        frame.drawFrame(graphics, frameNo, screenX, screenY);
    }

    /**
     * Reads a length-prefixed array of shorts and pads it with fill up to count entries.
     */
    public final short[] readShortArray(DataInputStream stream, int count, short fill) {
        try {
            int idx = 0;
            short storedLen = 0;
            try {
                // A failed length read leaves storedLen 0, so the array comes back all fill.
                storedLen = stream.readShort();
            } catch (Exception ex) {}
            // storedLen 60 and count 80 read 60 values and add 20 fill values; a negative
            // storedLen reads nothing and returns count fill values.
            short[] result = new short[Math.max(storedLen, count)];
            while (idx < storedLen) {
                result[idx++] = stream.readShort();
            }
            while (idx < count) {
                result[idx++] = fill;
            }
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads splines.bin and parameters.bin into the static tables and then seeds the shared fire
     * counters; on any read failure splineData is set to null so the next constructor call tries
     * again.
     */
    public final void loadData() {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/splines.bin"));
            DataInputStream paramStream = new DataInputStream(getClass().getResourceAsStream("/parameters.bin"));
            short count = stream.readShort();
            splineData = new short[count][0];
            speedDivisors = new short[count];
            pathTable = new int[count][0];
            for (int set = 0; set < count; set++) {
                // Per set: number of shorts, speed divisor, then x, y pairs in a 176 by 208 design
                // space scaled to the screen, so x 88 on a 240-pixel-wide screen becomes 120.
                splineData[set] = new short[stream.readShort()];
                speedDivisors[set] = stream.readShort();
                for (int pt = 0; pt < splineData[set].length; pt += 2) {
                    short pointX = stream.readShort();
                    short pointY = stream.readShort();
                    short scaledX = (short) (pointX * GameCanvas.screenWidth / 176);
                    short scaledY = (short) (pointY * GameCanvas.screenHeight / 208);
                    splineData[set][pt + 0] = scaledX;
                    splineData[set][pt + 1] = scaledY;
                }
                // pointCount counts the values of the pattern triples (int start, int random
                // extra, short reset); the row is sized 11 per triple to leave room for eight
                // counters after them.
                short pointCount = stream.readShort();
                pathTable[set] = new int[pointCount / 3 * 11];
                for (int cell = 0; cell < pointCount; cell += 3) {
                    pathTable[set][cell + 0] = stream.readInt();
                    pathTable[set][cell + 1] = stream.readInt();
                    pathTable[set][cell + 2] = stream.readShort();
                }
            }
            // Read back to back from the same stream, so their order must match parameters.bin.
            healthValues = readShortArray(paramStream, 80, (short) 10);
            scoreValues = readShortArray(paramStream, 80, (short) 10);
            GameEntity.frameTable = readShortArray(paramStream, 67, (short) 10);
            stream.close();
            paramStream.close();
        } catch (Exception ex) {
            splineData = null;
        }
        // Seeds each row of eight counters with row % reset + 1, staggering rows; row 2 with reset
        // 3 starts at 3.
        for (int set = 0; pathTable != null && set < pathTable.length; set++) {
            int cellCount = pathTable[set].length / 11;
            int base = cellCount * 3;
            for (int row = 0; row < cellCount; row++) {
                int rowBase = base + row * 8;
                int value = row % pathTable[set][row * 3 + 2] + 1;
                for (int col = 0; col < 8; col++) {
                    pathTable[set][rowBase + col] = value;
                }
            }
        }
    }

    /**
     * Squared pixel distance from the sprite centre to the player position in playerCenterX and
     * playerCenterY. Compare it with squared radii, for example 10000 for 100 pixels.
     */
    private int distanceToPlayerSq() {
        // Uses the sheet centre, so screenX, screenY must be the top-left.
        int dx = screenX + (frame.sheetWidth >> 1) - GameScreen.instance.playerCenterX;
        int dy = screenY + (frame.sheetHeight >> 1) - GameScreen.instance.playerCenterY;
        return dx * dx + dy * dy;
    }

    /**
     * Shared vertical bob for boss 59's attack sub-states; counter times the attack against limit.
     */
    public final void updateBob(int dt, int limit) {
        angle += dt;
        phase += dt;
        counter += dt;
        int span = GameScreen.bottomLine - GameScreen.topLine;
        // Centres y in the play area and adds a sine swing of up to a quarter of its height; angle
        // >> 8 slows the sine relative to dt.
        yFixed = GameScreen.topLine + (span >> 1) << 14;
        yFixed += GameCanvas.sin(angle >> 8) * (span >> 2);
        // Once counter reaches limit the attack ends: back to sub-state 2, or from sub-state 8 to
        // 5, which first returns the boss left.
        if (counter >= limit) {
            if (subState == 8) {
                subState = 5;
            } else {
                subState = 2;
            }
        }
    }

    /**
     * Moves left by speed per dt and bobs around startY by sin(phase >> 6) >> 12 pixels; returns
     * true once the sprite is fully off the left edge, with kind 36 given 50 extra pixels.
     */
    private boolean moveAlong(int dt, int speed) {
        xFixed -= dt * speed;
        phase += dt;
        screenX = xFixed >> 14;
        screenY = startY + (GameCanvas.sin(phase >> 6) >> 12);
        if (type == 36) {
            return screenX + frame.sheetWidth + 50 < 0;
        }
        return screenX + frame.sheetWidth < 0;
    }

    /**
     * Fixed leftward speed of 20 for the group that uses it.
     */
    private boolean moveStep(int dt) {
        return moveAlong(dt, 20);
    }

    /**
     * Advances and draws one frame. Returns false when the sprite should be removed. When it
     * returns true the sprite has been pushed onto the head of GameScreen.instance.liveSprites and
     * its hit box updated for the next collision pass.
     */
    public final boolean updateAndPaint(Graphics graphics, int dt) {
        // alignMode picks how the hit box is taken from screenX, screenY after the switch: 1
        // top-left with sheet size, 2 centred, 3 centred with a 2-pixel inset; 0 leaves the box as
        // the kind set it.
        int alignMode = 0;
        // State 2 plays the explosion for 8192, drifting 60 pixels right; at the end tickTrigger
        // gets offsetY and the last position and the sprite is dropped.
        if (state == 2) {
            timer += dt;
            if (timer >= 8192) {
                GameScreen.instance.tickTrigger(offsetY, screenX, screenY);
                return false;
            }
            // The frame index scales timer to frameCount, so timer 4096 with 8 frames shows frame
            // 4.
            explosionSheet.drawFrame(graphics, timer * explosionSheet.frameCount / 8192, screenX + timer * 60 / 8192, screenY);
            // Kind 1 adds two offset explosions that play more slowly (timer / 16384 and timer /
            // 13107 of the frame count).
            if (type == 1) {
                explosionSheet.drawFrame(graphics, timer * explosionSheet.frameCount / 16384, screenX + timer * 60 / 8192 - 10, screenY + 5);
                explosionSheet.drawFrame(graphics, timer * explosionSheet.frameCount / 13107, screenX + timer * 60 / 8192 + 12, screenY + 7);
            }
        } else {
            switch (type) {
                case 16:
                case 38:
                    {
                        int radius = 0;
                        int sparkFlag = 0;
                        int burstFlag = 0;
                        // angle spins the sprite around (xFixed, yFixed) at a radius in pixels
                        // chosen by sub-state.
                        angle += dt;
                        switch (subState) {
                            case 0:
                                // Sub-state 0 shrinks the radius by 10 per dt from its spawn value
                                // until it reaches scale pixels, then drifting starts.
                                if (phase > scale << 14) {
                                    phase = Math.max(phase - dt * 10, 0);
                                } else {
                                    subState = 1;
                                    step = 0;
                                }
                                radius = phase >> 14;
                                break;
                            case 1:
                                // Sub-state 1 drifts left; removal waits until x + scale is a full
                                // sheet width off screen.
                                xFixed -= dt * 10;
                                if ((xFixed >> 14) + scale < -frame.sheetWidth) {
                                    return false;
                                }
                                // Kind 16 fires a kind-23 burst every 24576 if flags, its startY,
                                // is positive; kind 38 sprays sparks via tickSpark instead.
                                if (type == 16) {
                                    phase += dt;
                                    if (flags > 0 && phase > 24576) {
                                        phase = 0;
                                        burstFlag = 1;
                                    }
                                } else {
                                    sparkFlag = 1;
                                }
                                radius = scale;
                                break;
                            case 7:
                                // Sub-state 7 grows the radius up to startY pixels, then hands
                                // back to sub-state 0.
                                if (phase < startY << 14) {
                                    phase += dt * 10;
                                } else {
                                    subState = 0;
                                }
                                radius = phase >> 14;
                                break;
                            default:
                                break;
                        }
                        // The sine results times a radius in pixels give an offset already in
                        // 14-bit fixed point.
                        int worldX = xFixed + GameCanvas.sin(angle >> 8) * radius;
                        int worldY = yFixed + GameCanvas.cos(angle >> 8) * radius;
                        screenX = worldX >> 14;
                        screenY = worldY >> 14;
                        if (sparkFlag != 0) {
                            timer += dt;
                            tickSpark(screenX << 14, screenY << 14, false);
                        }
                        if (burstFlag != 0) {
                            GameScreen.instance.fireBullet(worldX + (frame.sheetWidth << 13), worldY + (frame.sheetHeight << 13), 23, Math.max(frame.sheetWidth, frame.sheetHeight) >> 1);
                        }
                        alignMode = 1;
                        // Kinds 16 and 38 show frame 0, or the last frame while blinking.
                        frame.drawFrame(graphics, state == 1 ? frame.frameCount - 1 : 0, screenX, screenY);
                        break;
                    }
                case 76:
                    // Kind 76 pins itself to the top line and falls through to the kind-33 code;
                    // kind 33 keeps the bottom-line y from spawn.
                    screenY = GameScreen.topLine;
                case 33:
                    {
                        xFixed -= dt * 60;
                        screenX = xFixed >> 14;
                        if (screenX < -frame.sheetWidth) {
                            return false;
                        }
                        // The octant value toward the player (with |dy|) is split by thresholds
                        // 22, 18, 14 and 10 into five turret frames; kind 76 sits on the top line,
                        // so its middle aims differ from kind 33's.
                        int dir = GameEntity.octant(screenX + (frame.sheetWidth >> 1) - GameScreen.instance.playerCenterX, Math.abs(screenY + (frame.sheetHeight >> 1) - GameScreen.instance.playerCenterY));
                        int frameIdx;
                        int aim;
                        if (dir >= 22) {
                            frameIdx = 0;
                            aim = 192;
                        } else if (dir >= 18) {
                            frameIdx = 1;
                            aim = type == 76 ? 224 : 160;
                        } else if (dir >= 14) {
                            frameIdx = 2;
                            aim = type == 76 ? 0 : 128;
                        } else if (dir >= 10) {
                            frameIdx = 3;
                            aim = type == 76 ? 32 : 96;
                        } else {
                            frameIdx = 4;
                            aim = 64;
                        }
                        // Fire time only builds once the cannon's centre is on screen; a shot
                        // leaves every 26214.
                        if (screenX + (frame.sheetWidth >> 1) < GameCanvas.screenWidth) {
                            phase += dt;
                        }
                        if (phase > 26214) {
                            phase = 0;
                            GameScreen.instance.fireBullet(screenX + (frame.sheetWidth >> 1) << 14, screenY + (frame.sheetHeight >> 1) << 14, 56, aim);
                        }
                        alignMode = 1;
                        // Cannons show hit frame 5 while blinking.
                        if (state == 1) {
                            blinkTimer += dt;
                            if (blinkTimer >= 1638) {
                                state = 0;
                            }
                            frameIdx = 5;
                        }
                        frame.drawFrame(graphics, frameIdx, screenX, screenY);
                        break;
                    }
                case 34:
                case 35:
                case 36:
                case 55:
                case 62:
                case 63:
                case 64:
                    {
                        int frameNo = 0;
                        // State 3 is kind 34's blast: five concentric rings, each 90% of the last,
                        // grow to 100 pixels over 8192 around (screenX + scale, screenY), then the
                        // sprite is removed. phase 4096 gives radii 50, 45, 40, 36, 32 and palette
                        // entry 7.
                        if (state == 3) {
                            phase += dt;
                            if (phase >= 8192) {
                                return false;
                            }
                            int pct = phase * 100 / 8192;
                            int[] palette = {16777215, 15658717, 14540219, 13421721, 12303223, 11184725, 10066227, 8947729,
                                    7829248, 6710784, 5592320, 4473856, 3355392, 2236928, 1118464};
                            graphics.setColor(palette[phase * palette.length / 8192]);
                            graphics.drawArc(screenX + scale - pct, screenY - pct, pct << 1, pct << 1, 0, 360);
                            int ring2 = pct * 90 / 100;
                            graphics.drawArc(screenX + scale - ring2, screenY - ring2, ring2 << 1, ring2 << 1, 0, 360);
                            int ring3 = ring2 * 90 / 100;
                            graphics.drawArc(screenX + scale - ring3, screenY - ring3, ring3 << 1, ring3 << 1, 0, 360);
                            int ring4 = ring3 * 90 / 100;
                            graphics.drawArc(screenX + scale - ring4, screenY - ring4, ring4 << 1, ring4 << 1, 0, 360);
                            int ring5 = ring4 * 90 / 100;
                            graphics.drawArc(screenX + scale - ring5, screenY - ring5, ring5 << 1, ring5 << 1, 0, 360);
                            break;
                        }
                        if (moveStep(dt)) {
                            return false;
                        }
                        // Kinds 62 to 64 are beam emitters. counter counts down, and once it is at
                        // or below 0 the beam is live for 8192 before counter jumps by 32768, so
                        // it is off for 24576 of every 32768; it starts live because counter
                        // starts at 0.
                        if (type == 62 || type == 63 || type == 64) {
                            counter -= dt;
                            flagged = !flagged;
                            if (counter <= 0) {
                                int x1;
                                int x2;
                                int y1;
                                int y2;
                                // Kind 64 beams left from x 0 to its left edge, kind 62 down from
                                // its bottom to the screen bottom, kind 63 up from the top of the
                                // screen to its top; flagged shows the beam on alternate frames.
                                if (type == 64) {
                                    x1 = 0;
                                    x2 = screenX;
                                    y1 = screenY + (frame.sheetHeight >> 1) - 1;
                                    y2 = y1;
                                    if (flagged) {
                                        graphics.setColor(0, 255, 0);
                                        graphics.drawLine(x1, y1, x2, y2);
                                        graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
                                        graphics.setColor(0, 127, 0);
                                        graphics.drawLine(x1, y1 - 2, x2, y2 - 2);
                                        graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
                                    }
                                } else {
                                    if (type == 62) {
                                        x1 = screenX + (frame.sheetWidth >> 1);
                                        x2 = x1;
                                        y1 = screenY + frame.sheetHeight;
                                        y2 = GameCanvas.screenHeight;
                                    } else {
                                        x2 = screenX + (frame.sheetWidth >> 1);
                                        x1 = x2;
                                        y2 = screenY;
                                        y1 = 0;
                                    }
                                    if (flagged) {
                                        graphics.setColor(0, 255, 0);
                                        graphics.drawLine(x1, y1, x2, y2);
                                        graphics.setColor(0, 127, 0);
                                        graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
                                        graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
                                    }
                                }
                                // The beam hurts the player on every live frame, shown or not;
                                // vertical beams pass width 0 and horizontal ones height 0.
                                GameScreen.instance.checkPlayerHit(x1, y1, x2 - x1, y2 - y1, 100);
                                if (counter < -8192) {
                                    counter += 32768;
                                }
                            }
                            if (screenX + frame.sheetWidth < 0) {
                                return false;
                            }
                        }
                        // Squared distance to the player, used by kinds 36 and 34 below.
                        int distSq = distanceToPlayerSq();
                        // Kind 35 holds its line and sprays a rotating stream via tickSpark,
                        // mirrored when scale is positive.
                        if (type == 35) {
                            frameNo = 0;
                            screenY = startY;
                            yFixed = screenY << 14;
                            timer += dt;
                            tickSpark(xFixed, yFixed, scale > 0);
                        }
                        if (type == 55) {
                            // Same parity as onHit uses, so kind 55 deflects exactly while frame 1
                            // shows.
                            frameNo = (int) (GameCanvas.elapsed + (scale << 7) >> 11) & 1;
                        }
                        if (type == 36) {
                            // Five rings 8 pixels apart shrink from radius 20 to 13 and repeat,
                            // alternating two colours.
                            int ringRadius = 20 - (int) (GameCanvas.elapsed >> 6) % 8;
                            int colorBit = (int) (GameCanvas.elapsed >> 9) & 1;
                            int cx = screenX + (frame.sheetWidth >> 1);
                            int cy = screenY + (frame.sheetHeight >> 1);
                            for (int ring = 0; ring < 5; ring++) {
                                if (colorBit == 0) {
                                    graphics.setColor(13005864);
                                } else {
                                    graphics.setColor(16762928);
                                }
                                graphics.drawArc(cx - ringRadius, cy - ringRadius, ringRadius << 1, ringRadius << 1, 0, 360);
                                ringRadius += 8;
                                colorBit ^= 1;
                            }
                            GameScreen screen = GameScreen.instance;
                            // While gameState is 2 and the player is within 100 pixels, the push
                            // grows as the distance falls: gap is 10000 - distSq, so 6400 at 60
                            // pixels.
                            if (screen.gameState == 2 && distSq < 10000) {
                                int gap = 10000 - distSq;
                                int angleIdx = GameEntity.octant(screen.playerCenterX - cx << 14 >> 14, screen.playerCenterY - cy << 14 >> 14) << 3;
                                screen.pushX += GameCanvas.sin(angleIdx) * gap >> 14;
                                screen.pushY += GameCanvas.cos(angleIdx) * gap >> 14;
                            }
                        }
                        // Kind 34 arms when the player comes within 50 pixels (distSq below 2500);
                        // counter then runs to 16384 with frames from blinkPattern, and the blast
                        // hurts the player for 300 only if still within 100 pixels.
                        if (type == 34) {
                            if (counter > 0) {
                                counter += dt;
                                if (counter >= 16384) {
                                    state = 3;
                                    phase = 0;
                                    frameNo = 1;
                                    if (distSq < 10000) {
                                        GameScreen.instance.damagePlayer(300);
                                    }
                                } else {
                                    frameNo = blinkPattern[counter * blinkPattern.length / 16384];
                                }
                            } else if (distSq < 2500) {
                                counter = dt;
                            }
                        }
                        alignMode = 1;
                        frame.drawFrame(graphics, state == 1 ? frame.frameCount - 1 : frameNo, screenX, screenY);
                        break;
                    }
                // Kind 37 draws three trailing copies at sine offsets -10, -20 and -30 behind the
                // main one; after its kill (state 4) a single copy flashes on elapsed bit 7
                // instead.
                case 37:
                    xFixed -= dt * 20;
                    screenX = xFixed >> 14;
                    if (state != 4) {
                        phase += dt;
                        int phaseOff = -10;
                        for (int part = 0; part < 3; part++) {
                            // scale is the wave amplitude in pixels: yFixed plus sin * scale,
                            // shifted down 14 bits.
                            screenY = yFixed + GameCanvas.sin((phase >> 7) + phaseOff) * scale >> 14;
                            frame.drawFrame(graphics, 1, screenX, screenY);
                            phaseOff -= 10;
                        }
                    } else if ((GameCanvas.elapsed & 0x80L) == 0L) {
                        screenY = yFixed + GameCanvas.sin(phase >> 7) * scale >> 14;
                        frame.drawFrame(graphics, 1, screenX, screenY);
                    }
                    if (screenX + frame.sheetWidth < 0) {
                        return false;
                    }
                    screenY = yFixed + GameCanvas.sin(phase >> 7) * scale >> 14;
                    alignMode = 1;
                    frame.drawFrame(graphics, state == 1 ? 1 : 0, screenX, screenY);
                    break;
                // Lower half of the gate: while its partner lives it draws a jagged random arc
                // twice from the partner's bottom to its own top and hurts the player for 400 in a
                // 6-pixel column between them.
                case 39:
                    xFixed -= dt * 20;
                    screenX = xFixed >> 14;
                    screenY = yFixed >> 14;
                    alignMode = 1;
                    frame.drawFrame(graphics, state == 1 ? 1 : 0, screenX, screenY);
                    if (owner != null) {
                        int arcY = owner.screenY + frame.sheetHeight;
                        int arcX = screenX + (frame.sheetWidth >> 1);
                        GameScreen.instance.checkPlayerHit(arcX - 3, arcY, 6, screenY - arcY, 400);
                        for (int pass = 0; pass < 2; pass++) {
                            timer = GameMIDlet.randomInt(65535);
                            int prevX = arcX;
                            int curY = arcY;
                            graphics.setColor(0, 128 + (timer & 0x7f), 128 + (timer >> 7 & 0x7f));
                            // Each step goes 2 to 5 pixels down with -4 to 3 pixels of jitter
                            // around the centre line, stops 8 pixels short and then joins to the
                            // top.
                            while (curY < screenY - 8) {
                                timer = GameMIDlet.randomInt(65535);
                                int nextX = screenX + (frame.sheetWidth >> 1) + (timer & 7) - 4;
                                curY = arcY + (timer >> 7 & 3) + 2;
                                graphics.drawLine(arcX, arcY, nextX, curY);
                                arcX = nextX;
                                arcY = curY;
                            }
                            graphics.drawLine(arcX, arcY, screenX + (frame.sheetWidth >> 1), screenY);
                        }
                    }
                    // Kept while any part is on screen; once it leaves, the partner's link to it
                    // is cut.
                    if (screenX + frame.sheetWidth >= 0 && screenY + frame.sheetHeight >= 0 && screenY <= GameCanvas.screenHeight) {
                        break;
                    }
                    if (owner != null) {
                        owner.owner = null;
                    }
                    return false;
                case 40:
                    xFixed -= dt * 20;
                    screenX = xFixed >> 14;
                    screenY = yFixed >> 14;
                    alignMode = 1;
                    frame.drawFrame(graphics, state == 1 ? 1 : 0, screenX, screenY);
                    if (screenX + frame.sheetWidth >= 0 && screenY + frame.sheetHeight >= 0 && screenY <= GameCanvas.screenHeight) {
                        break;
                    }
                    if (owner != null) {
                        owner.owner = null;
                    }
                    return false;
                case 41:
                    {
                        // Kind 41 splits: sub-state 0 waits and drifts, sub-state 1 holds still
                        // until it spawns a copy at its position and takes new random speeds, and
                        // sub-state 2 drifts until off screen.
                        timer += dt;
                        switch (subState) {
                            case 0:
                                // No break: sub-state 0 also moves with the sub-state 2 code.
                                if (timer > 6553) {
                                    timer = 0;
                                    subState = 1;
                                }
                            case 2:
                                xFixed += dt * phase;
                                yFixed += dt * counter;
                                break;
                            case 1:
                                if (timer > 3276) {
                                    // With an empty pool it stays in sub-state 1 and retries every
                                    // frame once the wait has passed.
                                    Sprite spawned = GameScreen.instance.spawnEnemy(41, 0, 0, 0, false);
                                    if (spawned != null) {
                                        spawned.xFixed = xFixed;
                                        spawned.yFixed = yFixed;
                                        phase = 20 + GameMIDlet.randomInt(50);
                                        if ((GameMIDlet.randomInt(65535) & 1) == 0) {
                                            phase = -phase;
                                        }
                                        counter = 20 + GameMIDlet.randomInt(50);
                                        if ((GameMIDlet.randomInt(65535) & 1) == 0) {
                                            counter = -counter;
                                        }
                                        subState = 2;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        screenX = xFixed >> 14;
                        screenY = yFixed >> 14;
                        alignMode = 1;
                        // Frames cycle 0, 1, 2, 0 with time, the value 3 shown as 0, because frame
                        // 3 is the hit frame.
                        int frameIdx = timer >> 11 & 3;
                        if (frameIdx == 3) {
                            frameIdx = 0;
                        }
                        frame.drawFrame(graphics, state == 1 ? 3 : frameIdx, screenX, screenY);
                        if (screenX + frame.sheetWidth >= 0 && screenY + frame.sheetHeight >= 0 && screenY <= GameCanvas.screenHeight) {
                            break;
                        }
                        return false;
                    }
                case 42:
                    // Kind 42 is knocked back when hit: state 1 becomes state 5 with timer 9830,
                    // and x eases out by 66 * (5897 - (timer² >> 14)) in fixed point, from about 0
                    // at the start to 389202 (about 24 pixels) at the end, where that offset is
                    // added to xFixed. State 5 cannot be hit.
                    if (state == 5) {
                        timer -= dt;
                        if (timer > 0) {
                            int wobble = 5897 - (timer * timer >> 14);
                            screenX = xFixed + 66 * wobble >> 14;
                        } else {
                            xFixed += 389202;
                            screenX = xFixed >> 14;
                            state = 0;
                        }
                    } else {
                        // Moves left at 120 per dt, but not while knocked back.
                        xFixed -= dt * 120;
                        screenX = xFixed >> 14;
                        screenY = startY;
                        if (screenX + frame.sheetWidth < 0) {
                            return false;
                        }
                    }
                    if (state == 1) {
                        state = 5;
                        timer = 9830;
                    }
                    alignMode = 1;
                    frame.drawFrame(graphics, state == 0 ? 0 : frame.frameCount - 1, screenX, screenY);
                    break;
                case 43:
                case 44:
                case 45:
                    // Kinds 43 to 45 slide in until 5 pixels from the right edge, bob, and fire
                    // kind 20 every 16384 during the first 131072.
                    if (xFixed >> 14 > GameCanvas.screenWidth - frame.sheetWidth - 5) {
                        xFixed -= dt * 20;
                    }
                    counter += dt;
                    screenX = xFixed >> 14;
                    screenY = startY + (GameCanvas.sin(counter >> 8) >> 10);
                    timer += dt;
                    if (timer < 131072) {
                        phase += dt;
                    } else {
                        // Afterwards they stop firing and slide off left by an offset rising with
                        // the square of the extra time: 4096 extra gives (4096² >> 16) * 327 >> 12
                        // = 20 pixels, recomputed from timer each frame.
                        int drift = timer - 131072;
                        screenX -= (drift * drift >> 16) * 327 >> 12;
                    }
                    if (screenX + frame.sheetWidth < 0) {
                        return false;
                    }
                    if (phase >= 16384) {
                        phase = 0;
                        // Shots leave from the sprite's left edge at its top.
                        GameScreen.instance.fireBullet(xFixed, screenY << 14, 20, 0);
                    }
                    alignMode = 1;
                    frame.drawFrame(graphics, state == 0 ? 0 : frame.frameCount - 1, screenX, screenY);
                    break;
                case 56:
                case 57:
                    // phase counts down to the next change, 16384 to 32767 apart; each change
                    // flips timer bit 1 (horizontal or vertical) and may flip bit 2 (horizontal
                    // direction).
                    phase -= dt;
                    if (phase <= 0) {
                        phase += 16384 + GameMIDlet.randomInt(16384);
                        timer ^= 2;
                        timer ^= GameMIDlet.randomInt(10) & 4;
                    }
                    if ((timer & 2) == 0) {
                        int saved = xFixed;
                        if ((timer & 4) == 0) {
                            xFixed += dt * 30;
                        } else {
                            xFixed -= dt * 30;
                        }
                        // Kind 57 reverses at the screen sides and at the top and bottom lines;
                        // kind 56 is removed once it moves fully above or below the screen.
                        if (type == 57 && (xFixed >> 14 >= GameCanvas.screenWidth - frame.sheetWidth || xFixed < 0)) {
                            xFixed = saved;
                            timer ^= 4;
                        }
                    } else if ((timer & 1) == 0) {
                        int saved = yFixed;
                        yFixed -= dt * 30;
                        if (type == 57) {
                            if (yFixed <= GameScreen.topLine << 14) {
                                yFixed = saved;
                                timer |= 1;
                            }
                        } else if (yFixed < -(frame.sheetHeight << 14)) {
                            return false;
                        }
                    } else {
                        int saved = yFixed;
                        yFixed += dt * 30;
                        if (type == 57) {
                            if (yFixed >= GameScreen.bottomLine - frame.sheetHeight << 14) {
                                yFixed = saved;
                                timer &= ~1;
                            }
                        } else if (yFixed > GameCanvas.screenHeight << 14) {
                            return false;
                        }
                    }
                    screenX = xFixed >> 14;
                    screenY = yFixed >> 14;
                    // Every 16384 it drops a kind 58 at its centre, owned by this sprite so the
                    // drop explodes with it.
                    subState -= dt;
                    if (subState <= 0) {
                        subState += 16384;
                        Sprite spawned = GameScreen.instance.spawnEnemy(58, screenX + (frame.sheetWidth >> 1), screenY + (frame.sheetHeight >> 1), 0, false);
                        if (spawned != null) {
                            spawned.owner = this;
                        }
                    }
                    alignMode = 1;
                    frame.drawFrame(graphics, state == 1 ? 1 : 0, screenX, screenY);
                    break;
                case 58:
                    // Drifts with the scenery at layerSpeed speed.
                    xFixed -= dt * (GameScreen.instance.layerSpeed >> 14);
                    screenX = xFixed >> 14;
                    screenY = yFixed >> 14;
                    if (screenX < -frame.sheetWidth) {
                        return false;
                    }
                    alignMode = 1;
                    frame.drawFrame(graphics, state == 1 ? 1 : 0, screenX, screenY);
                    // When the dropper explodes, this drop explodes and scores as well.
                    if (owner.state == 2) {
                        GameScreen.score += scoreValues[type];
                        state = 2;
                    }
                    break;
                case 59:
                    {
                        // Boss 59's body hit box is zeroed every frame and only placed in
                        // sub-state 19; alignMode stays 0, so the end switch keeps that.
                        hitX = 0;
                        hitY = 0;
                        hitW = 0;
                        hitH = 0;
                        switch (subState) {
                            case 0:
                                // Sub-state 0 returns right to 80% of the width after the charge,
                                // then 22 recentres it vertically.
                                xFixed += dt * 50;
                                if (xFixed >= GameCanvas.screenWidth * 80 / 100 << 14) {
                                    xFixed = GameCanvas.screenWidth * 80 / 100 << 14;
                                    subState = 22;
                                }
                                break;
                            case 1:
                                // Sub-state 1 charges left at 400 per dt down to x 48 pixels
                                // (786432 = 48 << 14).
                                xFixed -= dt * 400;
                                if (xFixed < 786432) {
                                    subState = 0;
                                    xFixed = 786432;
                                    phase = 0;
                                }
                                break;
                            case 2:
                                updateBob(dt, 163840);
                                if (phase >= 32768) {
                                    phase = 0;
                                    counter = 0;
                                    timer = 0;
                                    // Every fifth pick is forced to 6, sub-state 19: startY counts
                                    // 1 to 4 with random picks and resets at 5. choices grows from
                                    // 4 to 5 below half health and 6 below a quarter, and picks 3
                                    // to 5 all lead to sub-state 12, so lower health makes the
                                    // sweep and charge likelier.
                                    int pick = 6;
                                    int choices = 4;
                                    if (health < healthValues[type] >> 1) {
                                        choices++;
                                    }
                                    if (health < healthValues[type] >> 2) {
                                        choices++;
                                    }
                                    if (++startY < 5) {
                                        pick = GameMIDlet.randomInt(choices);
                                    } else {
                                        startY = 0;
                                    }
                                    switch (pick) {
                                        case 0:
                                            subState = 6;
                                            break;
                                        case 1:
                                            subState = 4;
                                            break;
                                        case 2:
                                            subState = 21;
                                            break;
                                        case 3:
                                        case 4:
                                        case 5:
                                            subState = 12;
                                            break;
                                        case 6:
                                            subState = 19;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 4:
                                // Sub-state 4 fires shots at angles 180 and 204 every 3276 until
                                // updateBob's limit of 49152 returns it to 2.
                                updateBob(dt, 49152);
                                if (phase >= 3276) {
                                    phase = 0;
                                    GameScreen.instance.fireBullet(xFixed, yFixed, 14, 180);
                                    GameScreen.instance.fireBullet(xFixed, yFixed, 14, 204);
                                }
                                break;
                            case 5:
                                updateBob(dt, 163840);
                                // Sub-state 5 moves back left to 80% of the width while bobbing,
                                // then returns to 2.
                                xFixed -= dt * 30;
                                if (xFixed <= GameCanvas.screenWidth * 80 / 100 << 14) {
                                    subState = 2;
                                }
                                break;
                            case 6:
                                updateBob(dt, 163840);
                                // Sub-state 6 moves right to 90% of the width, then lays mines in
                                // sub-state 8.
                                xFixed += dt * 30;
                                if (xFixed >= GameCanvas.screenWidth * 90 / 100 << 14) {
                                    subState = 8;
                                    counter = 0;
                                }
                                break;
                            case 7:
                                // Sub-state 7 is the death run: it drifts right throwing puffs
                                // until 58 pixels past the edge.
                                xFixed += dt * 30;
                                if (xFixed > GameCanvas.screenWidth + 58 << 14) {
                                    subState = 11;
                                }
                                tickEffect(dt, 60, 40);
                                break;
                            case 8:
                                // Sub-state 8 lays a kind-77 mine every 16384; updateBob's limit
                                // then sends it to 5.
                                updateBob(dt, 81920);
                                if (phase >= 16384) {
                                    phase = 0;
                                    Sprite spawned = GameScreen.instance.spawnEnemy(77, 0, 0, 0, true);
                                    if (spawned != null) {
                                        spawned.owner = this;
                                    }
                                }
                                break;
                            case 9:
                                // Sub-state 9 backs off to 90% of the width before the charge of
                                // sub-state 1.
                                xFixed += dt * 30;
                                if (xFixed >= GameCanvas.screenWidth * 90 / 100 << 14) {
                                    subState = 1;
                                }
                                break;
                            case 10:
                                {
                                    // Sub-state 10 is the entry slide at the vertical middle of
                                    // the play area.
                                    xFixed -= dt * 30;
                                    yFixed = GameScreen.topLine + (GameScreen.bottomLine - GameScreen.topLine >> 1) << 14;
                                    if (xFixed <= GameCanvas.screenWidth * 80 / 100 << 14) {
                                        subState = 2;
                                        xFixed = GameCanvas.screenWidth * 80 / 100 << 14;
                                    }
                                    break;
                                }
                            case 11:
                                // Sub-state 11 removes the boss; parts 60 and 61 and their kind-80
                                // boxes see it and remove themselves.
                                return false;
                            case 12:
                                {
                                    // Sub-state 12 sweeps vertically between the lines at 100 per
                                    // dt, bouncing at each, and moves to sub-state 9 on the frame
                                    // its y crosses the player's playerY.
                                    int prevDelta = yFixed - GameScreen.instance.playerY;
                                    angle += dt;
                                    if (timer < 0) {
                                        yFixed -= dt * 100;
                                        if (yFixed < GameScreen.topLine << 14) {
                                            yFixed = GameScreen.topLine << 14;
                                            timer = 1;
                                        }
                                    } else {
                                        yFixed += dt * 100;
                                        if (yFixed > GameScreen.bottomLine << 14) {
                                            yFixed = GameScreen.bottomLine << 14;
                                            timer = -1;
                                        }
                                    }
                                    int delta = yFixed - GameScreen.instance.playerY;
                                    if (prevDelta <= 0 && delta > 0 || prevDelta >= 0 && delta < 0) {
                                        subState = 9;
                                    }
                                    break;
                                }
                            case 19:
                                {
                                    counter += dt;
                                    phase += dt;
                                    // timer swings up and down between 0 and 16384, which sweeps
                                    // the angle of the fired bullets.
                                    timer += flagged ? -dt : dt;
                                    if (counter >= 65536) {
                                        flagged = false;
                                        subState = 2;
                                    }
                                    if (phase >= 1638) {
                                        phase = 0;
                                        // aim runs from 128 to 256 as timer sweeps 0 to 16384;
                                        // shots leave 4 pixels right of and 4 above the centre
                                        // (65536 = 4 << 14). The sweep turns only on a shot, so
                                        // timer can pass slightly beyond its range.
                                        int aim = 128 + (timer >> 7);
                                        int spX = xFixed + 65536;
                                        int spY = yFixed - 65536;
                                        GameScreen.instance.fireBullet(spX, spY, 62, aim);
                                        if (timer < 0 || timer > 16384) {
                                            flagged = !flagged;
                                        }
                                    }
                                    // The box sits on the leftmost spot still drawn by part 61;
                                    // spots 33, 43 and 53 pixels left need health above 40%, 60%
                                    // and 80%. At 50% health hitX is screenX - 33; at 40% or less
                                    // it stays at screenX.
                                    short fullHealth = healthValues[type];
                                    int mult = 4;
                                    hitX = screenX;
                                    for (int idx = 0; idx < 3; idx++) {
                                        if (health > fullHealth * mult / 10) {
                                            hitX = screenX - 33 - idx * 10;
                                        }
                                        mult += 2;
                                    }
                                    hitY = screenY - 5;
                                    hitW = 10;
                                    hitH = 10;
                                    break;
                                }
                            case 21:
                                // Sub-state 21 fires a fan of eight shots at angles 128 to 240, 16
                                // apart, every 8192.
                                updateBob(dt, 49152);
                                if (phase >= 8192) {
                                    phase = 0;
                                    for (int offset = 0; offset < 128; offset += 16) {
                                        GameScreen.instance.fireBullet(xFixed, yFixed, 14, offset + 128);
                                    }
                                }
                                break;
                            case 22:
                                {
                                    // Sub-state 22 moves to the vertical middle from either side,
                                    // then sets angle for updateBob: 32768 when it came up from
                                    // below, 0 when it came down from above.
                                    int half = GameScreen.bottomLine - GameScreen.topLine >> 1;
                                    int targetY = half + GameScreen.topLine << 14;
                                    if (yFixed > targetY) {
                                        yFixed -= dt * 50;
                                        if (yFixed <= targetY) {
                                            yFixed = targetY;
                                            angle = 32768;
                                            subState = 2;
                                        }
                                        break;
                                    }
                                    yFixed += dt * 50;
                                    if (yFixed >= targetY) {
                                        yFixed = targetY;
                                        angle = 0;
                                        subState = 2;
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        screenX = xFixed >> 14;
                        screenY = yFixed >> 14;
                        // While blinking the body shakes vertically by sin(elapsed) >> 12; it is
                        // drawn centred on screenY.
                        int bob = GameCanvas.sin((int) GameCanvas.elapsed) >> 12;
                        frame.drawFrame(graphics, state == 1 ? 5 : 4, screenX, screenY - (frame.sheetHeight >> 1) + (state == 1 ? bob : 0));
                        break;
                    }
                case 60:
                case 61:
                    {
                        // Shield parts follow the boss 58 pixels to its left, 60 above and 61
                        // below its line, each moving 6 pixels further out during sub-state 19.
                        int yAdj = 0;
                        if (owner.subState == 19) {
                            yAdj = 6;
                        }
                        screenX = owner.screenX - 58;
                        screenY = owner.screenY - (type == 61 ? 1 - yAdj : frame.sheetHeight + yAdj);
                        // They leave once the boss reaches sub-state 11.
                        if (owner.subState == 11) {
                            subState = 11;
                        }
                        if (subState == 11) {
                            return false;
                        }
                        frame.drawFrame(graphics, 0, screenX, screenY);
                        if (type == 61) {
                            // Part 61 draws the boss's glowing spots in sub-state 19 with the same
                            // health rule the boss uses to place its hit box.
                            if (owner.subState == 19) {
                                short fullHealth = healthValues[owner.type];
                                int mult = 4;
                                for (int idx = 0; idx < 3; idx++) {
                                    if (owner.health > fullHealth * mult / 10) {
                                        owner.frame.drawFrame(graphics, (int) ((GameCanvas.elapsed >> 5) + idx) & 3, owner.screenX - 33 - idx * 10,
                                                owner.screenY - (frame.sheetHeight >> 1) + 4);
                                    }
                                    mult += 2;
                                }
                            }
                            // A 10-pixel strip of each part is both its hit box and a 100-damage
                            // contact area for the player.
                            hitY = screenY + 2;
                        } else {
                            hitY = screenY + 18;
                        }
                        hitX = screenX;
                        hitW = frame.sheetWidth;
                        hitH = 10;
                        GameScreen.instance.checkPlayerHit(hitX, hitY, hitW, hitH, 100);
                        break;
                    }
                case 65:
                    {
                        // pathFlag draws five copies along the path, orbitFlag five on a circle.
                        // Cycle: 10 slide in, 1 zoom in, 3 open to hits; a defeat leads to 0
                        // (shrink, then 2 fires, then 1) or to 5 (shrink to the centre, 14 widen
                        // an orbit, 9 orbit and take hits, then 15 and 6 back to 3).
                        int pathFlag = 1;
                        int orbitFlag = 0;
                        switch (subState) {
                            case 0:
                                // dt >> 2 per update, so shrinking from 16384 takes 65536 of time.
                                scale -= dt >> 2;
                                // After the third counted defeat the shrink also throws
                                // explosions, and reaching 0 starts the exit in sub-state 7.
                                if (counter == 3) {
                                    tickEffect(dt, frame.sheetWidth, frame.sheetHeight);
                                }
                                if (scale <= 0) {
                                    scale = 0;
                                    phase = 0;
                                    timer = 0;
                                    if (counter == 3) {
                                        subState = 7;
                                        break;
                                    }
                                    subState = 2;
                                }
                                break;
                            case 1:
                                scale += dt >> 2;
                                if (scale >= 16384) {
                                    scale = 16384;
                                    subState = 3;
                                }
                                break;
                            case 2:
                                timer += dt;
                                phase += dt;
                                if (phase >= 4915) {
                                    phase = 0;
                                    // Sub-state 2 fires kind 25 every 4915 from the copy's left
                                    // edge for 163840, then zooms back in.
                                    GameScreen.instance.fireBullet(screenX << 14, screenY + (frame.sheetHeight >> 1) << 14, 25, 0);
                                }
                                if (timer >= 163840) {
                                    subState = 1;
                                }
                                break;
                            case 4:
                                phase += dt;
                                if (phase > 3276) {
                                    phase = 0;
                                    // Sub-state 4 fires three shots 85 apart, turning with angle
                                    // >> 15, until angle reaches 16384000.
                                    GameScreen.instance.fireBullet(screenX + (frame.sheetWidth >> 1) << 14, screenY + (frame.sheetHeight >> 1) << 14, 14, (angle >> 15) + 0);
                                    GameScreen.instance.fireBullet(screenX + (frame.sheetWidth >> 1) << 14, screenY + (frame.sheetHeight >> 1) << 14, 14, (angle >> 15) + 85);
                                    GameScreen.instance.fireBullet(screenX + (frame.sheetWidth >> 1) << 14, screenY + (frame.sheetHeight >> 1) << 14, 14, (angle >> 15) + 170);
                                }
                                if (angle >= 16384000) {
                                    scale = 0;
                                    subState = 6;
                                }
                                pathFlag = 0;
                                orbitFlag = 1;
                                break;
                            case 5:
                                scale -= dt >> 2;
                                if (scale <= 0) {
                                    scale = 0;
                                    angle = 0;
                                }
                                break;
                            case 6:
                                scale += dt >> 2;
                                if (scale >= 16384) {
                                    scale = 16384;
                                    subState = 3;
                                }
                                break;
                            case 7:
                                // Sub-state 7 slides the path right by 10 per dt with explosions
                                // and removes the boss after one sheet width.
                                offsetY += dt * 10;
                                tickEffect(dt, frame.sheetWidth, frame.sheetHeight);
                                if (offsetY > frame.sheetWidth << 14) {
                                    return false;
                                }
                                break;
                            case 9:
                                phase += dt;
                                if (phase > 11468) {
                                    phase = 0;
                                    GameScreen.instance.fireBullet(screenX + (frame.sheetWidth >> 1) << 14, screenY + (frame.sheetHeight >> 1) << 14, 64, 0);
                                }
                                pathFlag = 0;
                                orbitFlag = 1;
                                break;
                            case 10:
                                // Sub-state 10 slides offsetY back to 0, then zooms in.
                                offsetY -= dt * 10;
                                if (offsetY < 0) {
                                    offsetY = 0;
                                    subState = 1;
                                }
                                break;
                            case 14:
                                scale += dt << 5;
                                if (scale > 1310720) {
                                    subState = 9;
                                }
                                pathFlag = 0;
                                orbitFlag = 1;
                                break;
                            case 15:
                                scale -= dt << 5;
                                if (scale < 0) {
                                    scale = 0;
                                    subState = 6;
                                }
                                pathFlag = 0;
                                orbitFlag = 1;
                                break;
                            default:
                                break;
                        }
                        if (orbitFlag != 0) {
                            // Orbit copies trail each other by 8, 8, 8 and 10 steps of angle
                            // offset and use frames 2, 2, 1, 1, 0; the last drawn sets screenX,
                            // screenY.
                            angle += dt * 60;
                            drawOrbit(graphics, 0, 2);
                            drawOrbit(graphics, 8, 2);
                            drawOrbit(graphics, 16, 1);
                            drawOrbit(graphics, 24, 1);
                            drawOrbit(graphics, 34, 0);
                        }
                        if (pathFlag != 0) {
                            // Path copies sit 10486 apart, about 1% of the path, behind the head
                            // at angle itself; integer dt / 10 means a dt below 10 does not move
                            // them.
                            angle += dt / 10 << 6;
                            angle %= 1048576;
                            drawScaled(graphics, 1006632, 2);
                            drawScaled(graphics, 1017118, 2);
                            drawScaled(graphics, 1027604, 1);
                            drawScaled(graphics, 1038090, 1);
                            drawScaled(graphics, 1048576, 0);
                        }
                        if (subState == 5 && scale == 0) {
                            subState = 14;
                        }
                        // The centre of the last copy drawn becomes xFixed, yFixed for tickEffect
                        // and bullet origins, while screenX, screenY feed the hit box.
                        xFixed = screenX + (frame.sheetWidth >> 1) << 14;
                        yFixed = screenY + (frame.sheetHeight >> 1) << 14;
                        alignMode = 1;
                        break;
                    }
                case 66:
                    timer += dt;
                    counter += dt;
                    if (counter < 65536) {
                        // For the first 65536 of each 131072 it homes on the player's centre,
                        // moving right at 10 per dt but left at 5; for the rest of the cycle it
                        // stops and fires kind 19 every 13107.
                        int moveDelta = dt * 10;
                        if (xFixed < GameScreen.instance.playerCenterX << 14) {
                            xFixed += moveDelta;
                        } else {
                            xFixed -= moveDelta >> 1;
                        }
                        if (yFixed < GameScreen.instance.playerCenterY << 14) {
                            yFixed += moveDelta;
                        } else {
                            yFixed -= moveDelta;
                        }
                    } else {
                        if (counter > 131072) {
                            counter = 0;
                        }
                        phase += dt;
                        if (phase >= 13107) {
                            phase = 0;
                            GameScreen.instance.fireBullet(screenX << 14, screenY << 14, 19, Math.max(frame.sheetWidth, frame.sheetHeight) >> 1);
                        }
                    }
                    // Drawn centred, circling 10 pixels around xFixed, yFixed; the hit box is
                    // inset 14 pixels on the left and top and 15 on the right and bottom.
                    screenX = xFixed + GameCanvas.sin(timer >> 7) * 10 >> 14;
                    screenY = yFixed + GameCanvas.cos(timer >> 7) * 10 >> 14;
                    flags = (short) (GameCanvas.elapsed >> 6);
                    frame.drawFrame(graphics, state == 1 ? frame.frameCount - 1 : flags & 1, screenX - (frame.sheetWidth >> 1), screenY - (frame.sheetHeight >> 1));
                    hitX = screenX + 14 - (frame.sheetWidth >> 1);
                    hitY = screenY + 14 - (frame.sheetHeight >> 1);
                    hitW = frame.sheetWidth - 29;
                    hitH = frame.sheetHeight - 29;
                    break;
                case 67:
                    {
                        // flip alternates the four overlay pairs every 1 << 6 of elapsed.
                        int flip = (int) (GameCanvas.elapsed >> 6) & 1;
                        int flashFlag = 0;
                        // screenY bobs around 80 pixels; step is dt scaled by angle (16384 means
                        // one) and is the turn every satellite adds to its timer.
                        screenY = 80 + (GameCanvas.sin((int) (GameCanvas.elapsed >> 3)) >> 12);
                        step = dt * angle >> 14;
                        switch (subState) {
                            // Sub-state 0 shrinks the ring radius (scale = timer >> 14) from 90 to
                            // 40 pixels while firing eight kind-61 shots at 0 to 224 every 6553,
                            // then waits in sub-state 12.
                            case 0:
                                timer -= dt << 4;
                                scale = timer >> 14;
                                flashFlag = 1;
                                if (timer < 655360) {
                                    subState = 12;
                                    phase = 0;
                                }
                                phase += dt;
                                if (phase >= 6553) {
                                    phase = 0;
                                    for (int sp = 0; sp < 256; sp += 32) {
                                        GameScreen.instance.fireBullet(screenX + (frame.sheetWidth >> 1) << 14, screenY - 6 + (frame.sheetHeight >> 1) << 14, 61, sp);
                                    }
                                }
                                break;
                            case 1:
                                // Sub-state 1 grows the radius from 40 to 90 pixels with the same
                                // volleys, then slows the satellites in 15.
                                timer += dt << 4;
                                scale = timer >> 14;
                                flashFlag = 1;
                                if (timer >= 1474560) {
                                    scale = 90;
                                    subState = 15;
                                }
                                phase += dt;
                                if (phase >= 6553) {
                                    phase = 0;
                                    for (int sp = 0; sp < 256; sp += 32) {
                                        GameScreen.instance.fireBullet(screenX + (frame.sheetWidth >> 1) << 14, screenY - 6 + (frame.sheetHeight >> 1) << 14, 61, sp);
                                    }
                                }
                                break;
                            case 2:
                            case 21:
                                // Sub-states 2 and 21 wait 8192, then pass through 4 and 9 for
                                // 1638; satellites fire while the boss's sub-state reads 4 or 21,
                                // each lasting one update. After 163840 in all, the spin reverses
                                // in 16.
                                phase += dt;
                                counter += dt;
                                if (phase >= 8192) {
                                    subState = 4;
                                    phase = 0;
                                } else {
                                    subState = 2;
                                }
                                if (counter >= 163840) {
                                    subState = 16;
                                    timer = 655360;
                                }
                                break;
                            case 4:
                            case 9:
                                phase += dt;
                                counter += dt;
                                if (phase >= 1638) {
                                    subState = 21;
                                    phase = 0;
                                    break;
                                }
                                subState = 9;
                                break;
                            case 5:
                                // Sub-state 5 slides to the screen centre, then fires satellites
                                // in turn in 19.
                                counter -= dt << 4;
                                if (counter <= halfWidthFixed) {
                                    subState = 19;
                                    counter = 0;
                                    timer = 0;
                                    break;
                                }
                                screenX = counter >> 14;
                                break;
                            case 6:
                                // Sub-state 6 slides back to farEdgeFixed, then shrinks the ring
                                // in sub-state 0 from 90 pixels.
                                counter += dt << 4;
                                if (counter >= farEdgeFixed) {
                                    subState = 0;
                                    phase = 1638400;
                                    timer = 1474560;
                                }
                                screenX = counter >> 14;
                                break;
                            case 7:
                                counter -= dt << 4;
                                if (counter <= 0) {
                                    subState = 2;
                                    counter = 0;
                                }
                                screenX = 130 + (counter >> 14);
                                break;
                            case 8:
                                // Sub-state 8 fires kind 60 every 1638, pausing 8192 in sub-state
                                // 18 after every five, and after 81920 spins the satellites back
                                // up in 17.
                                counter += dt;
                                timer += dt;
                                flashFlag = 1;
                                if (counter > 1638) {
                                    counter = 0;
                                    GameScreen.instance.fireBullet(screenX + (frame.sheetWidth >> 1) << 14, screenY - 6 + (frame.sheetHeight >> 1) << 14, 60, 0);
                                    phase++;
                                    if (phase > 4) {
                                        phase = 0;
                                        subState = 18;
                                    }
                                }
                                if (timer > 81920) {
                                    subState = 17;
                                }
                                break;
                            case 10:
                                // Sub-state 10 is the entry slide from off screen to farEdgeFixed.
                                counter -= dt << 4;
                                if (counter <= farEdgeFixed) {
                                    subState = 2;
                                }
                                screenX = counter >> 14;
                                break;
                            case 12:
                                phase += dt;
                                if (phase >= 32768) {
                                    subState = 2;
                                    scale = 40;
                                    counter = 0;
                                }
                                break;
                            case 14:
                                // Sub-state 14 speeds the satellites up past six times (98304 = 6
                                // × 16384), then grows the ring in 1.
                                angle += dt * 3;
                                if (angle > 98304) {
                                    subState = 1;
                                    timer = 655360;
                                    phase = 1638400;
                                }
                                break;
                            case 15:
                                angle -= dt * 3;
                                if (angle < 16384) {
                                    angle = 16384;
                                    subState = 5;
                                    counter = farEdgeFixed;
                                }
                                break;
                            case 16:
                                // Sub-state 16 turns the satellites through to six times
                                // backwards, then starts the shots of sub-state 8.
                                angle -= dt * 3;
                                if (angle < -98304) {
                                    subState = 8;
                                    phase = 0;
                                    counter = 0;
                                    timer = 0;
                                }
                                break;
                            case 17:
                                angle += dt * 3;
                                if (angle > 16384) {
                                    angle = 16384;
                                    subState = 14;
                                }
                                break;
                            case 18:
                                phase += dt;
                                if (phase > 8192) {
                                    phase = 0;
                                    subState = 8;
                                }
                                break;
                            case 19:
                            case 20:
                                // Sub-states 19 and 20 alternate like 2 and 21: every 6553 one
                                // update in 20 lets the satellite whose slot equals startY fire
                                // kind 19, with startY counting down 7 to 0 and wrapping. After
                                // 131072 the boss slides back right in 6.
                                phase += dt;
                                counter += dt;
                                if (phase >= 6553) {
                                    subState = 20;
                                    phase = 0;
                                    startY--;
                                    if (startY < 0) {
                                        startY = 7;
                                    }
                                } else {
                                    subState = 19;
                                }
                                if (counter >= 131072) {
                                    subState = 6;
                                    counter = halfWidthFixed;
                                }
                                break;
                            default:
                                break;
                        }
                        // Centre in fixed point; satellites orbit xFixed, yFixed at radius scale.
                        xFixed = screenX + (frame.sheetWidth >> 1) << 14;
                        yFixed = screenY + (frame.sheetHeight >> 1) << 14;
                        frame.drawFrame(graphics, 0, screenX, screenY);
                        frame.drawFrame(graphics, 5 + flip, screenX, screenY);
                        frame.drawFrame(graphics, 7 + flip, screenX, screenY);
                        frame.drawFrame(graphics, 9 + flip, screenX, screenY);
                        frame.drawFrame(graphics, 11 + flip, screenX, screenY);
                        if (flashFlag != 0) {
                            frame.drawFrame(graphics, 1 + (int) (GameCanvas.elapsed >> 6) % 3, screenX, screenY);
                        }
                        if (state == 1) {
                            frame.drawFrame(graphics, 1, screenX, screenY);
                            frame.drawFrame(graphics, 4, screenX, screenY);
                        }
                        alignMode = 1;
                        break;
                    }
                case 68:
                    // timer >> 9 is the satellite's angle; it advances by the boss's step, so the
                    // ring turns faster, slower or backwards with the boss's angle.
                    xFixed = owner.xFixed + GameCanvas.sin(timer >> 9) * owner.scale;
                    yFixed = owner.yFixed + GameCanvas.cos(timer >> 9) * owner.scale;
                    // On the boss's firing updates it shoots outward along its own angle, and
                    // phase shows muzzle frames 2 to 4 for 3276 afterwards.
                    if (owner.subState == 4 || owner.subState == 21) {
                        GameScreen.instance.fireBullet(xFixed, yFixed, 14, timer >> 9);
                        phase = 3276;
                    }
                    if (owner.subState == 20 && scale == owner.startY) {
                        GameScreen.instance.fireBullet(xFixed, yFixed, 19, Math.max(frame.sheetWidth, frame.sheetHeight) >> 1);
                        phase = 3276;
                    }
                    timer += owner.step;
                    screenX = xFixed >> 14;
                    screenY = yFixed >> 14;
                    frame.drawFrame(graphics, state == 1 ? frame.frameCount - 1 : 0, screenX - (frame.sheetWidth >> 1), screenY - (frame.sheetHeight >> 1));
                    // Frame 1 overlays while bit 14 of timer is set, a blink tied to the rotation.
                    if (state != 1 && (timer >> 14 & 1) == 1) {
                        frame.drawFrame(graphics, 1, screenX - (frame.sheetWidth >> 1), screenY - (frame.sheetHeight >> 1));
                    }
                    if (phase > 0) {
                        phase -= dt;
                        frame.drawFrame(graphics, 2 + (int) (GameCanvas.elapsed >> 6) % 3, screenX - (frame.sheetWidth >> 1), screenY - (frame.sheetHeight >> 1));
                    }
                    alignMode = 3;
                    // Explodes and scores together with the boss.
                    if (owner.state == 2) {
                        state = 2;
                        GameScreen.score += scoreValues[type];
                        timer = 0;
                    }
                    break;
                case 69:
                    {
                        // scale times each sub-state; on expiry subState steps 0, 1, 2, 3 and
                        // wraps. 0 waits 8192 to 16383, 1 aims for 5461 at the player's centre y
                        // kept in the tentacle's own half, 2 holds for 8192, 3 adds 16384 and
                        // retracts.
                        timer += dt;
                        scale -= dt;
                        if (scale <= 0) {
                            subState = subState + 1 & 3;
                            switch (subState) {
                                case 0:
                                    scale = GameMIDlet.randomInt(8192) + 8192;
                                    break;
                                case 1:
                                    {
                                        phase = GameScreen.instance.playerY + (GameScreen.instance.playerSprite.sheetHeight << 13);
                                        int span = GameScreen.bottomLine - GameScreen.topLine;
                                        int mid = GameScreen.topLine + (span >> 1);
                                        // pathPoints[1] below 0 is taken as a tentacle from the
                                        // top, whose target must stay above the middle minus half
                                        // a sheet; otherwise it must stay below the middle plus
                                        // half a sheet.
                                        if (pathPoints[1] < 0) {
                                            if (phase >> 14 > mid - (frame.sheetHeight >> 1)) {
                                                phase = mid - (frame.sheetHeight >> 1) << 14;
                                            }
                                        } else if (phase >> 14 < mid + (frame.sheetHeight >> 1)) {
                                            phase = mid + (frame.sheetHeight >> 1) << 14;
                                        }
                                        scale = 5461;
                                        break;
                                    }
                                case 2:
                                    scale = 8192;
                                    break;
                                case 3:
                                    scale += 16384;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The base points scroll with the layer; control point 0 then follows the
                        // player's x at 210 per dt, kept between x -100 and 100 pixels.
                        pathPoints[0] -= (GameScreen.instance.layerSpeed >> 14) * dt;
                        pathPoints[2] -= (GameScreen.instance.layerSpeed >> 14) * dt;
                        int dx = GameScreen.instance.playerX - pathPoints[0];
                        if (dx < -32768) {
                            pathPoints[0] -= dt * 210;
                        } else if (dx > 32768) {
                            pathPoints[0] += dt * 210;
                        }
                        if (pathPoints[0] < -1638400) {
                            pathPoints[0] = -1638400;
                        } else if (pathPoints[0] > 1638400) {
                            pathPoints[0] = 1638400;
                        }
                        int leftDelta;
                        // The tip, point 3, follows the base x when idle, the player's centre x
                        // while aiming, and holds still in sub-state 2; it is kept within half the
                        // screen width of the base.
                        if (subState != 1 && subState != 2) {
                            leftDelta = pathPoints[6] - pathPoints[2];
                        } else {
                            leftDelta = pathPoints[6] - GameScreen.instance.playerX - (GameScreen.instance.playerSprite.sheetWidth << 13);
                            if (subState == 2) {
                                leftDelta = 0;
                            }
                        }
                        // A 4-pixel dead zone (65536 = 4 << 14) stops the tip jittering around its
                        // target.
                        if (leftDelta > 65536) {
                            pathPoints[6] -= dt * 150;
                        } else if (leftDelta < -65536) {
                            pathPoints[6] += dt * 150;
                        }
                        int cap = GameCanvas.screenWidth << 13;
                        int gap = pathPoints[2] - pathPoints[6];
                        if (Math.abs(gap) > cap) {
                            if (gap < 0) {
                                pathPoints[6] = pathPoints[2] + cap;
                            } else {
                                pathPoints[6] = pathPoints[2] - cap;
                            }
                        }
                        // Vertically the tip heads for the base y at 80 per dt when idle, and for
                        // the target in phase at 250 while aiming.
                        int vertGap;
                        int speed;
                        if (subState != 1 && subState != 2) {
                            vertGap = pathPoints[7] - pathPoints[3];
                            speed = 80;
                        } else {
                            vertGap = pathPoints[7] - phase;
                            speed = 250;
                        }
                        if (vertGap > 65536) {
                            pathPoints[7] -= dt * speed;
                        } else if (vertGap < -65536) {
                            pathPoints[7] += dt * speed;
                        }
                        // End control point 4 circles the tip with a 100-pixel wobble and middle
                        // point 2 sits half way between base and tip with a 10-pixel sway; every
                        // value becomes pixels through >> 14 into shape.
                        pathPoints[8] = pathPoints[6] + GameCanvas.sin(timer >> 6) * 100;
                        pathPoints[9] = pathPoints[7] + GameCanvas.cos(timer >> 6) * 100;
                        pathPoints[4] = pathPoints[2] + (pathPoints[6] - pathPoints[2] >> 1) + GameCanvas.sin(timer >> 6) * 10;
                        pathPoints[5] = pathPoints[3] + (pathPoints[7] - pathPoints[3] >> 1);
                        for (int pt = 0; pt < shape.length; pt++) {
                            shape[pt] = (short) (pathPoints[pt] >> 14);
                        }
                        // Eight body segments at t = 0, 1/8, ..., 7/8 of the path each hurt the
                        // player for 100 in a 6 by 6 box, and the head at 1048575, the last valid
                        // t, hurts for 200 in an 8 by 8 box.
                        for (int pt = 0; pt < 8; pt++) {
                            setPathPosition(pt << 20 >> 3);
                            frame.drawFrame(graphics, 1, screenX, screenY);
                            GameScreen.instance.checkPlayerHit(screenX - 3, screenY - 3, 6, 6, 100);
                        }
                        setPathPosition(1048575);
                        frame.drawFrame(graphics, 0, screenX, screenY);
                        GameScreen.instance.checkPlayerHit(screenX - 4, screenY - 4, 8, 8, 200);
                        alignMode = 1;
                        // Removed once the head is more than 176 pixels left of the screen.
                        if (screenX < -176) {
                            return false;
                        }
                        break;
                    }
                case 70:
                    // Kind 70 waits off screen while it still has parts and the scroll is faster
                    // than 737280; this early return skips the hit box update and the relinking
                    // below.
                    if (scale > 0 && GameScreen.instance.layerSpeed > 737280) {
                        return true;
                    }
                    xFixed -= dt * (GameScreen.instance.layerSpeed >> 14);
                    screenY = GameScreen.topLine + (GameScreen.bottomLine - GameScreen.topLine >> 1);
                    phase += dt;
                    // With both parts gone (scale 0) it speeds the scroll, bobs by a quarter of
                    // the screen height, and fires kind 65 in three windows of every 16384 (0 to
                    // 819, 2457 to 3276, 4915 to 5734), with phase jumping 819 after each shot.
                    if (scale == 0) {
                        counter += dt;
                        GameScreen.instance.setScrollSpeed(1310720);
                        alignMode = 2;
                        screenY += GameCanvas.sin(counter >> 8) * (GameCanvas.screenHeight >> 2) >> 14;
                        int fire = 0;
                        if (phase >= 0 && phase <= 819 || phase >= 2457 && phase <= 3276 || phase >= 4915 && phase <= 5734) {
                            fire = 1;
                            phase += 819;
                        }
                        if (phase >= 16384) {
                            phase = 0;
                        }
                        if (fire != 0) {
                            GameScreen.instance.fireBullet(screenX << 14, screenY << 14, 65, 0);
                        }
                    } else {
                        // With parts left it moves in with the layer and stops all scrolling once
                        // its centre is half a sheet inside the right edge; every 16384 it fires a
                        // fan of kind 14 toward 128 to 256 in steps of 16, shifted by 8 on
                        // alternate fans.
                        screenX = xFixed >> 14;
                        if (screenX <= GameCanvas.screenWidth - (frame.sheetWidth >> 1)) {
                            GameScreen.instance.setScrollSpeed(0);
                            GameScreen.instance.layerSpeed = 0;
                        }
                        if (phase >= 16384) {
                            phase = 0;
                            counter ^= 1;
                            for (int offset = counter == 0 ? 8 : 0; offset <= 128; offset += 16) {
                                GameScreen.instance.fireBullet(screenX - (frame.sheetWidth >> 1) << 14, screenY << 14, 14, offset + 128);
                            }
                        }
                    }
                    // The frame tick that flames 73 and 74 read through owner.owner to stay in
                    // step.
                    flags = (short) (GameCanvas.elapsed >> 6);
                    frame.drawFrame(graphics, state == 1 ? frame.frameCount - 1 : flags % 3, screenX - (frame.sheetWidth >> 1), screenY - (frame.sheetHeight >> 1));
                    break;
                case 71:
                case 72:
                    // Parts copy the boss's centre x into scale, where their flames read their x.
                    scale = owner.screenX;
                    screenX = (owner.xFixed >> 14) - (frame.sheetWidth >> 1);
                    alignMode = 1;
                    // Frame 2 while blinking, 1 once destroyed, 0 otherwise.
                    frame.drawFrame(graphics, state == 1 ? 2 : state == 6 ? 1 : 0, screenX, screenY);
                    if (owner.state == 2) {
                        GameScreen.score += scoreValues[type];
                        state = 2;
                    }
                    break;
                case 73:
                    // A flame disappears once its part is destroyed (state 6) and shows on every
                    // other update; 73 sits under the top part and 74 above the bottom one.
                    if (owner.state == 6) {
                        return false;
                    }
                    flags ^= 1;
                    if ((flags & 1) == 1) {
                        frame.drawFrame(graphics, owner.owner.flags % 3, owner.scale - (frame.sheetWidth >> 1), owner.screenY + owner.frame.sheetHeight);
                    }
                    break;
                case 74:
                    if (owner.state == 6) {
                        return false;
                    }
                    flags ^= 1;
                    if ((flags & 1) == 1) {
                        frame.drawFrame(graphics, owner.owner.flags % 3, owner.scale - (frame.sheetWidth >> 1), owner.screenY - frame.sheetHeight);
                    }
                    break;
                case 75:
                    {
                        // globalTimer drives a Lissajous-like path: x swings with sin(globalTimer
                        // >> 7) by radiusX and y with cos(globalTimer >> 9) by fallY >> 14.
                        globalTimer += dt;
                        timer += dt;
                        // radiusX is the horizontal swing amplitude, ramped up and down by
                        // moveTimer through sub-states 0 and 1.
                        int radiusX = scale;
                        if (timer >= 8192) {
                            timer %= 8192;
                        }
                        byte animByte = animSeq[timer * animSeq.length / 8192];
                        int showGhosts = 0;
                        // Cycle: 0 shrinks the swing to nothing, 7 holds still for 49152 (the only
                        // hittable phase) and then fires a kind-57 bullet linked back to it, 4
                        // waits 65536 and picks 1 or 10, 10 fires three-way spirals for 65536, 1
                        // grows the swing over 65536, and 2 swings fully for 49152 before 0.
                        switch (subState) {
                            case 0:
                                showGhosts = 1;
                                moveTimer -= dt;
                                if (moveTimer < 0) {
                                    moveTimer = 0;
                                    subState = 7;
                                }
                                radiusX = scale * moveTimer / 65536;
                                break;
                            case 1:
                                showGhosts = 1;
                                moveTimer += dt;
                                if (moveTimer > 65536) {
                                    moveTimer = 0;
                                    subState = 2;
                                    break;
                                }
                                radiusX = scale * moveTimer / 65536;
                                break;
                            case 2:
                                showGhosts = 1;
                                moveTimer += dt;
                                if (moveTimer > 49152) {
                                    moveTimer = 65536;
                                    subState = 0;
                                }
                                break;
                            case 4:
                                moveTimer += dt;
                                radiusX = 0;
                                animByte = 5;
                                if (moveTimer > 65536) {
                                    moveTimer = 0;
                                    if (GameMIDlet.randomInt(2) == 0) {
                                        subState = 1;
                                        break;
                                    }
                                    phase = 16384;
                                    subState = 10;
                                }
                                break;
                            case 7:
                                moveTimer += dt;
                                radiusX = 0;
                                animByte = 0;
                                if (moveTimer > 49152) {
                                    moveTimer = 0;
                                    subState = 4;
                                    (linkedBullet = GameScreen.instance.fireBullet(screenX << 14, screenY << 14, 57, 0)).source = this;
                                }
                                break;
                            case 10:
                                moveTimer += dt;
                                phase += dt;
                                radiusX = 0;
                                animByte = 5;
                                if (phase > 3276) {
                                    phase = 0;
                                    counter += 8;
                                    int burstX = screenX - 10 << 14;
                                    int burstY = screenY - 35 << 14;
                                    GameScreen.instance.fireBullet(burstX, burstY, 59, counter);
                                    GameScreen.instance.fireBullet(burstX, burstY, 59, counter + 85);
                                    GameScreen.instance.fireBullet(burstX, burstY, 59, counter + 190);
                                }
                                if (moveTimer > 65536) {
                                    moveTimer = 0;
                                    subState = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        if (showGhosts != 0) {
                            // Ghosts use trail entries 2 and 5, the positions two and five updates
                            // back, drawn with frames 6 and 7.
                            frame.drawFrame(graphics, 7, trail[10], trail[11]);
                            frame.drawFrame(graphics, 6, trail[4], trail[5]);
                        }
                        // The vertical swing narrows by 40 per dt until a quarter of the screen
                        // height remains.
                        fallY -= dt * 40;
                        if (fallY < GameCanvas.screenHeight << 12) {
                            fallY = GameCanvas.screenHeight << 12;
                        }
                        int radiusY = fallY >> 14;
                        screenX = (GameCanvas.screenWidth >> 1) + (GameCanvas.sin(globalTimer >> 7) * radiusX >> 14);
                        screenY = (GameCanvas.screenHeight >> 1) + (GameCanvas.cos(globalTimer >> 9) * radiusY >> 14);
                        // Shift the trail of past positions back by one point.
                        System.arraycopy(trail, 0, trail, 2, trail.length - 2);
                        trail[0] = screenX - (frame.sheetWidth >> 1);
                        trail[1] = screenY - (frame.sheetHeight >> 1);
                        frame.drawFrame(graphics, state == 1 ? 1 : animByte, screenX - (frame.sheetWidth >> 1), screenY - (frame.sheetHeight >> 1));
                        alignMode = 2;
                        break;
                    }
                case 77:
                    {
                        timer += dt;
                        // Kind 77 slides left of the boss by 50 pixels plus timer >> 9; it keeps
                        // the boss's y - 4 until its right edge is 58 pixels left of the boss,
                        // eases toward that y over the next 10 pixels, and then flies free until
                        // the phase fuse runs out.
                        screenX = owner.screenX - 50 - (timer >> 9);
                        int rightEdge = screenX + frame.sheetWidth;
                        if (rightEdge > owner.screenX - 58) {
                            screenY = owner.screenY - 4;
                        } else if (rightEdge > owner.screenX - 68) {
                            int dyTop = screenY - (owner.screenY - 4);
                            // With the right edge 63 pixels left of the boss the factor is 5 / 10,
                            // halving the gap.
                            screenY -= dyTop * (10 - (owner.screenX - 58) + rightEdge) / 10;
                        } else {
                            phase -= dt;
                            if (phase < 0) {
                                // The mine bursts into four kind-14 shots at 0, 64, 128 and 192,
                                // turned by 32 when flagged; the break skips the draw and the
                                // player check.
                                state = 2;
                                GameScreen.score += scoreValues[type];
                                timer = 0;
                                for (int sparkOff = 0; sparkOff < 256; sparkOff += 64) {
                                    GameScreen.instance.fireBullet(screenX << 14, screenY << 14, 14, sparkOff + (flagged ? 32 : 0));
                                }
                                screenX += 3 - (explosionSheet.sheetWidth >> 1);
                                screenY += 3 - (explosionSheet.sheetHeight >> 1);
                                break;
                            }
                        }
                        frame.drawFrame(graphics, 0, screenX, screenY);
                        alignMode = 1;
                        GameScreen.instance.checkPlayerHit(screenX + (frame.sheetWidth >> 2), screenY, frame.sheetHeight * 3 >> 2, frame.sheetHeight, 100);
                        break;
                    }
                case 79:
                    {
                        // timer counts the wait before a new arc; when it ends a path is built
                        // from a random start below the bottom line, through an apex at a random
                        // height in the upper half, to a landing point, with both later points
                        // stepped toward the middle of the screen by a random offset.
                        if (timer > 0) {
                            timer -= dt;
                            if (timer <= 0) {
                                shape[0] = (short) GameMIDlet.randomInt(GameCanvas.screenWidth);
                                shape[1] = (short) (GameScreen.bottomLine + frame.sheetHeight);
                                shape[2] = shape[0];
                                shape[3] = shape[1];
                                short offsetX = (short) GameMIDlet.randomInt(GameCanvas.screenWidth >> 3);
                                if (shape[0] < GameCanvas.screenWidth >> 1) {
                                    shape[4] = (short) (shape[0] + offsetX);
                                    shape[6] = (short) (shape[4] + offsetX);
                                } else {
                                    shape[4] = (short) (shape[0] - offsetX);
                                    shape[6] = (short) (shape[4] - offsetX);
                                }
                                shape[5] = (short) GameMIDlet.randomInt(GameCanvas.screenHeight >> 1);
                                shape[7] = shape[1];
                                shape[8] = shape[6];
                                shape[9] = shape[7];
                                angle = 0;
                            }
                            break;
                        }
                        // The head moves dt >> 2 << 6 per update and four trailing blobs follow
                        // 32768 apart, clamped to the last valid t; the arc ends and a new wait
                        // starts when angle reaches 1212416.
                        angle += dt >> 2 << 6;
                        if (angle >= 1212416) {
                            timer = 32768 + GameMIDlet.randomInt(65536);
                            break;
                        }
                        int segAngle = angle;
                        for (int seg = 0; seg < 5; seg++) {
                            setPathPosition(segAngle < 1048576 ? segAngle : 1048575);
                            // Frames 0, 1, 2, 2, 2 from head to tail.
                            frame.drawFrame(graphics, seg < 2 ? seg : 2, screenX, screenY);
                            segAngle -= 32768;
                            if (segAngle < 0) {
                                break;
                            }
                        }
                        break;
                    }
                case 80:
                    // Kind 80 is removed with its part when the boss reaches sub-state 11.
                    if (owner.subState == 11) {
                        return false;
                    }
                    // The box sits scale pixels right of and startY below its owner part's
                    // top-left; the size comes from spawn, and alignMode stays 0 so the end switch
                    // leaves it.
                    hitX = owner.screenX + scale;
                    hitY = owner.screenY + startY;
                    break;
                default:
                    {
                        // flags is the path speed divisor from speedDivisors and must not be zero.
                        // The sprite is removed once it finishes its path.
                        angle += dt / flags << 6;
                        if (angle >= 1048576) {
                            if (linkedBullet != null) {
                                linkedBullet.source = null;
                            }
                            return false;
                        }
                        setPathPosition(angle);
                        // The frame loop lasts 24576, so a four-frame animSeq changes frame every
                        // 6144.
                        timer += dt;
                        if (timer >= 24576) {
                            timer %= 24576;
                        }
                        byte animByte = animSeq[timer * animSeq.length / 24576];
                        frame.drawFrame(graphics, state == 1 ? frame.frameCount - 1 : animByte, screenX, screenY);
                        // The thrust overlay is drawn at the sprite's right edge plus the base
                        // type's overlayOffsets pair; type 1 gets a second flame 6 pixels lower.
                        int ox = screenX + frame.sheetWidth + overlayOffsets[type << 1];
                        int oy = screenY + (frame.sheetHeight >> 1) + overlayOffsets[(type << 1) + 1];
                        GameScreen.instance.thrustSprites[0].drawFrame(graphics, GameScreen.instance.engineFrame, ox, oy);
                        if (type == 1) {
                            GameScreen.instance.thrustSprites[0].drawFrame(graphics, GameScreen.instance.engineFrame, ox, oy + 6);
                        }
                        // Fires only while the sprite's centre is inside the screen.
                        if (screenX > -frame.sheetWidth >> 1 && screenX < GameCanvas.screenWidth - (frame.sheetWidth >> 1) && screenY > -frame.sheetHeight >> 1
                                && screenY < GameCanvas.screenHeight - (frame.sheetHeight >> 1)) {
                            emitPattern(dt, screenX << 14, (screenY << 14) + (frame.sheetHeight >> 1));
                        }
                        alignMode = 1;
                        break;
                    }
            }
            // Shared blink: after 1638 of blinking the sprite returns to state 0.
            if (state == 1) {
                blinkTimer += dt;
                if (blinkTimer >= 1638) {
                    state = 0;
                }
            }
        }
        switch (alignMode) {
            case 1:
                hitX = screenX;
                hitY = screenY;
                hitW = frame.sheetWidth;
                hitH = frame.sheetHeight;
                break;
            case 2:
                // For kinds that draw centred on screenX, screenY.
                hitW = frame.sheetWidth;
                hitH = frame.sheetHeight;
                hitX = screenX - (hitW >> 1);
                hitY = screenY - (hitH >> 1);
                break;
            case 3:
                // Kind 68's box is centred and inset 2 pixels on every side.
                hitW = frame.sheetWidth - 4;
                hitH = frame.sheetHeight - 4;
                hitX = screenX - (frame.sheetWidth >> 1) + 2;
                hitY = screenY - (frame.sheetHeight >> 1) + 2;
                break;
            default:
                break;
        }
        // Link this sprite into the screen's sprite list.
        nextSprite = GameScreen.instance.liveSprites;
        GameScreen.instance.liveSprites = this;
        // 30 pixels across and 20 down from the player give 600; explosions get a flat 1024.
        if (state == 2) {
            depthScore = 1024;
        } else {
            depthScore = Math.abs(screenX - (GameScreen.instance.playerX >> 14)) * Math.abs(screenY - (GameScreen.instance.playerY >> 14));
        }
        return true;
    }

    /**
     * Caches by kind, so kinds that share a file, such as 0 and 17, still load separate sheets;
     * kinds 80 and above get null.
     */
    public static final SpriteSheet getSheet(int kind) {
        if (kind < 80) {
            if (sheetCache == null) {
                sheetCache = new SpriteSheet[80];
            }
            if (sheetCache[kind] == null) {
                sheetCache[kind] = SpriteSheet.load(appendFrameName(kind, new String[0])[0], appendFrameValue(kind, new int[0])[0], null);
            }
            return sheetCache[kind];
        }
        return null;
    }

    /**
     * Writes the shared counter addressed as in decrementCell.
     */
    private void writeCell(int column, int pathId, int slot, int value) {
        int[] cells = pathTable[pathId];
        cells[cells.length / 11 * 3 + slot * 8 + column] = value;
    }

    /**
     * When angle passes nextSpawnStep the sprite may fire. With a pattern, the shared counter for
     * this step and column is decremented, and only the sprite that brings it to 0 fires and
     * resets it to the step's reset value, cast to a byte (-128 to 127); with reset 3, one of
     * every three sprites reaching that step fires.
     */
    private void emitPattern(int dt, int x, int y) {
        if (angle >= nextSpawnStep) {
            int emit = 1;
            if (patternData.length > 0) {
                decrementCell(this.index, scale, patternIndex / 3);
                if (readCell(this.index, scale, patternIndex / 3) == 0) {
                    writeCell(this.index, scale, patternIndex / 3, (byte) patternData[patternIndex + 2]);
                } else {
                    emit = 0;
                }
            }
            // Moves on to the next triple; patternData.length * 3 / 11 is the number of triple
            // values, so 22 cells give 6.
            patternIndex += 3;
            if (patternIndex < patternData.length * 3 / 11) {
                nextSpawnStep = patternData[patternIndex] + GameMIDlet.randomInt(patternData[patternIndex + 1]);
            } else {
                nextSpawnStep = 1048576;
            }
            if (emit != 0) {
                // Kinds 19, 23 and 26 fire from the sprite's horizontal centre with a spread of
                // half the larger sheet side; other kinds fire from x with 0.
                int bulletKind = typeIndexMap[type] + 17;
                int burst = 0;
                // The bullet y adds half the sheet height in 14-bit fixed point.
                int by = y + (frame.sheetHeight << 13);
                switch (bulletKind) {
                    case 19:
                    case 23:
                    case 26:
                        x += frame.sheetWidth << 13;
                        burst = Math.max(frame.sheetWidth, frame.sheetHeight) >> 1;
                        break;
                    default:
                        break;
                }
                GameScreen.instance.fireBullet(x, by, bulletKind, burst);
            }
        }
    }

    /**
     * Fires one kind-14 spark each time the caller's timer passes 3276, turning aim by 16 per shot
     * and wrapping at 256, mirrored as 256 - counter when flip; sparks start 12 pixels out along
     * aim from a point 6 right and 5 down (98304 and 81920 are 6 and 5 << 14).
     */
    private void tickSpark(int x, int y, boolean flip) {
        if (timer > 3276) {
            timer %= 3276;
            counter += 16;
            if (counter >= 256) {
                counter = 0;
            }
            int aim = flip ? 256 - counter : counter;
            int sx = x + 98304 + GameCanvas.sin(aim) * 12;
            int sy = y + 81920 + GameCanvas.cos(aim) * 12;
            GameScreen.instance.fireBullet(sx, sy, 14, aim);
        }
    }

    static {
        // Computed here because it depends on GameCanvas.screenWidth.
        halfWidthFixed = GameCanvas.screenWidth >> 1 << 14;
        animCycle = new byte[]{0, 1, 2};
        animPingPong = new byte[]{0, 1, 2, 1};
        animStill = new byte[]{0};
        animTwoFrames = new byte[]{0, 1};
        blinkPattern = new byte[]{1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 0, 1, 0, 1, 0, 1, 1, 1};
        typePatterns =
                new byte[][]{animPingPong, animStill, animPingPong, animPingPong, animTwoFrames, animPingPong, animPingPong, animPingPong, animPingPong, animCycle,
                        animStill, animPingPong, animPingPong, animPingPong, animPingPong, animPingPong};
        // Thirty-two values, one (dx, dy) pair for each base type 0 to 15.
        overlayOffsets = new short[]{-2, -5, -2, -8, -2, -4, -2, -4, -2, -4, -2, -6, -2, -4, -2, -4, -2, -5, -2, -4, -2, -3, -2, -5, -2, -5,
                -2, -6, -2, -5, -2, -5};
        typeIndexMap = new short[]{7, 3, 4, 0, 5, 9, 2, 0, 6, 3, 7, 0, 6, 2, 8, 6, 2, 2, 2};
        // Twelve ints hold kind 75's last six positions.
        trail = new int[12];
        globalTimer = 0;
        fallY = 0;
        moveTimer = 0;
        lastHealth = 0;
    }
}
