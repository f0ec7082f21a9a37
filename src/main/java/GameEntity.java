import javax.microedition.lcdui.Graphics;

/**
 * Bullets, shots, sparks and pick-ups. GameScreen keeps them in pools linked through owner.
 * Positions are 18.14 fixed point and mark the centre of the entity; velocities are in pixels
 * per second, so dt * velocity is the move in 18.14 for a step of dt.
 */
public final class GameEntity {
    /**
     * The frame of the entities' sheet that each kind draws, read by Sprite.loadData.
     */
    public static short[] frameTable;
    private static SpriteSheet sheet;
    private static final String SHEET_NAME = "/entities.bin";

    public GameEntity owner;
    /**
     * The sprite that fired a kind 57 shot; Sprite clears it when that sprite dies.
     */
    public Sprite source;
    public int velocityX;
    private int velocityY;
    private int x;
    private int y;
    private int kind;
    private int sub;
    private int timer;

    /**
     * Kinds 0..10 are pick-ups, 16 is the hit spark. These are the player's weapons; every other
     * kind is an enemy shot.
     */
    private static boolean isPlayerShot(int kind) {
        // Lightning (41) and the charged shots (48..55) count as the player's too; kind 14 and 56
        // and up are enemy shots.
        return kind >= 11 && kind <= 13 || kind >= 27 && kind <= 41 || kind >= 48 && kind <= 55;
    }

    /**
     * Sets the velocity to speed pixels per second in the direction of angle, which uses 256
     * steps for a circle with x = sin and y = cos, so 0 points down and 64 right.
     */
    private void aim(int angle, int speed) {
        // The >> 14 takes out the 1 << 14 scale of sin and cos, so speed comes out in pixels per
        // second.
        velocityX = GameCanvas.sin(angle) * speed >> 14;
        velocityY = GameCanvas.cos(angle) * speed >> 14;
    }

    /**
     * Aims at the centre of the player's ship.
     */
    private void aimAtPlayer(int speed) {
        GameScreen screen = GameScreen.instance;
        // playerX is the 18.14 left edge; sheetWidth << 13 is half the width in 18.14, so a width
        // of 26 adds 13 pixels before the shift.
        int px = screen.playerX + (screen.playerSprite.sheetWidth << 13) >> 14;
        int py = screen.playerY + (screen.playerSprite.sheetHeight << 13) >> 14;
        // Entity minus player gives the direction from the shot towards the ship; << 3 turns the
        // 32 steps into the 256-step circle.
        aim(octant((x >> 14) - px, (y >> 14) - py) << 3, speed);
    }

    public final void initialize(int x, int y, int kind, int sub) {
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.sub = sub;
        // A pooled entity keeps its old fields, so every one is reset here; timer 0 also marks the
        // first step for updateAndDraw.
        timer = 0;
        source = null;
        velocityX = 0;
        velocityY = 0;
        // clearCache drops the sheet, so the first entity after it loads the sheet again.
        if (sheet == null) {
            sheet = SpriteSheet.load(SHEET_NAME, 0, null);
        }
        switch (kind) {
            case 13:
                // Side guns: sub 0 is the lower gun and fires down, sub 1 the upper one.
                velocityX = 60;
                velocityY = sub == 0 ? 160 : -160;
                break;
            case 16:
                // The spark drifts right; a spark on the player is turned to the left.
                velocityX = 40;
                break;
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
                // Laser beams; sub fans the beams of the higher levels out.
                velocityX = 320;
                // Only vertical speed: sub 2 gives 8 pixels per second down.
                velocityY = sub << 2;
                break;
            case 11:
            case 12:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                // Spread shots fly at the angle given in sub.
                aim(sub, 220);
                break;
            case 14:
            case 56:
            case 59:
            case 61:
            case 62:
                aim(sub, 80);
                break;
            case 19:
            case 23:
            case 26:
                // These start at the firing sprite's centre and sub is half its size, so the
                // shot is moved out to its edge.
                aimAtPlayer(90);
                // velocityX / 90 is the direction's share of the speed, so the shot moves sub
                // pixels along its aim. Aimed left with sub 12: -90 * 12 / 90 = -12 pixels, -12 <<
                // 14 in 18.14.
                this.x += velocityX * sub / 90 << 14;
                this.y += velocityY * sub / 90 << 14;
                break;
            case 18:
            case 21:
            case 57:
            case 60:
            case 64:
                // Kind 21 flies slower, at 60.
                aimAtPlayer(kind == 21 ? 60 : 90);
                break;
            case 41:
                break;
            default:
                if (kind >= 48 && kind <= 55) {
                    // Charged shots.
                    velocityX = 260;
                } else if (kind <= 10) {
                    // Pick-ups drift left with the scenery; those lost by the dying player (sub
                    // 1) are first thrown forward, so that the ship can catch them again.
                    velocityX = -30;
                    if (sub == 1) {
                        // A positive x speed sends the dropped pick-up forward; the -60 centres
                        // the vertical throw on zero.
                        velocityX = 20 + GameMIDlet.randomInt(50);
                        velocityY = GameMIDlet.randomInt(120) - 60;
                    }
                } else {
                    // The remaining enemy shots fly straight left.
                    velocityX = -(kind == 20 || kind == 65 ? 140 : 100);
                }
                break;
        }
    }

    /**
     * Damage dealt by the kind: to enemies for the player's weapons, to the player otherwise.
     */
    private int damage() {
        // Charged levels: 20 + 8 * sub, so sub 3 deals 44. This comes before isPlayerShot, which
        // would give 10.
        if (kind >= 49 && kind <= 55) {
            return 20 + (sub << 3);
        }
        if (kind == 48) {
            return 15;
        }
        // Lightning: 20 + 4 * sub, so sub 3 deals 32.
        if (kind == 41) {
            return 20 + (sub << 2);
        }
        if (isPlayerShot(kind)) {
            return 10;
        }
        // The homing shot (57) deals twice a plain enemy shot.
        return kind == 57 ? 200 : 100;
    }

    /**
     * Draws a lightning bolt from the ship to the target sprite, or straight ahead when there is
     * none, and strikes what it reaches when strike is set.
     */
    private void bolt(Graphics g, Sprite target, boolean strike) {
        GameScreen screen = GameScreen.instance;
        int x0 = screen.playerCenterX;
        int y0 = screen.playerCenterY;
        int x1 = GameCanvas.screenWidth;
        int y1 = y0;
        // A target without a frame is treated as none: the bolt runs straight to the right edge.
        if (target != null && target.frame != null) {
            x1 = target.screenX + (target.frame.sheetWidth >> 1);
            y1 = target.screenY + (target.frame.sheetHeight >> 1);
            if (strike) {
                Sprite.checkHit(target.screenX, target.screenY, target.frame.sheetWidth, target.frame.sheetHeight, damage());
            }
        } else if (strike) {
            // A band 3 pixels high, from y0 - 1, along the line of the ship to the right edge.
            Sprite.checkHit(x0, y0 - 1, x1 - x0, 3, damage());
        }
        // The colour swaps every frame, which makes the bolt flicker.
        g.setColor((GameCanvas.frameCount & 1) == 0 ? 0xffffff : 0x7cfe7c);
        for (int part = 1; part <= 4; part++) {
            int nx = x0 + (x1 - x0) * part / 4;
            // The inner joints jitter up and down; the last one is exact, so the bolt ends on its
            // target.
            int ny = y0 + (y1 - y0) * part / 4 + (part < 4 ? GameMIDlet.randomInt(9) - 4 : 0);
            g.drawLine(x0, y0, nx, ny);
            x0 = nx;
            y0 = ny;
        }
    }

    /**
     * Moves, collides and draws the entity; false once it is done.
     */
    public final boolean updateAndDraw(Graphics g, int dt) {
        GameScreen screen = GameScreen.instance;
        // Taken before timer grows, so only the step that starts at timer 0 counts as first.
        boolean first = timer == 0;
        timer += dt;
        if (kind == 41) {
            // Lightning seeks the nearest enemy, and from level 3 the second nearest too. It
            // strikes once and flickers for a fifth of a second.
            if (timer > 3276) {
                return false;
            }
            // Only the first step strikes; the later steps only draw.
            bolt(g, screen.nearestSprite, first);
            if (sub >= 3) {
                bolt(g, screen.secondNearest, first);
            }
            return true;
        }
        if (kind == 57) {
            // Homes in on the player while the sprite that fired it lives, for four seconds.
            if (source == null || timer > 65536) {
                return false;
            }
            // Re-aimed every step, so the shot turns in steps of 8 of the 256.
            aimAtPlayer(70);
        }
        if (kind == 16 && timer > 3276) {
            return false;
        }
        // After one second a thrown pick-up goes back to the plain leftward drift.
        if (kind <= 10 && sub == 1 && timer > 16384) {
            velocityX = -30;
            velocityY = 0;
        }
        x += dt * velocityX;
        y += dt * velocityY;
        // frameTable needs an entry for every kind that is created.
        int frame = frameTable[kind];
        int w = sheet.frames[frame].getWidth();
        int h = sheet.frames[frame].getHeight();
        // x and y are the centre: a frame 8 wide at pixel 100 has left 96.
        int left = (x >> 14) - (w >> 1);
        int top = (y >> 14) - (h >> 1);
        if (kind <= 10) {
            // Pick-ups stay inside the play band.
            if (top < GameScreen.topLine && velocityY < 0 || top + h > GameScreen.bottomLine && velocityY > 0) {
                velocityY = -velocityY;
            }
        } else if (top + h < GameScreen.topLine || top > GameScreen.bottomLine) {
            return false;
        }
        // Every kind, pick-ups too, ends once wholly past the left or right edge.
        if (left + w < 0 || left > GameCanvas.screenWidth) {
            return false;
        }
        if (kind <= 10) {
            // Damage 0: touching a pick-up does not hurt the ship.
            if (screen.checkPlayerHit(left, top, w, h, 0)) {
                screen.collectPickup(kind);
                return false;
            }
        } else if (isPlayerShot(kind)) {
            // A player shot ends at the first thing it hits.
            if (Sprite.checkHit(left, top, w, h, damage())) {
                return false;
            }
        } else if (kind != 16 && screen.checkPlayerHit(left, top, w, h, damage())) {
            return false;
        }
        // Drawn only while it lives.
        sheet.drawFrame(g, frame, left, top);
        return true;
    }

    /**
     * The direction from (dx, dy) towards (0, 0) in 32 steps of the 256-step circle (x = sin, y =
     * cos, y growing downwards): 0 is down, 8 right, 16 up and 24 left.
     */
    public static final int octant(int dx, int dy) {
        // Tries all 32 directions and keeps the one closest to (-dx, -dy). As the test is strictly
        // greater, ties go to the lowest step, and (0, 0) gives 0.
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int i = 0; i < 32; i++) {
            // long, since the distance times the 1 << 14 sine scale can pass the int range.
            long dot = -(long) dx * GameCanvas.sin(i << 3) - (long) dy * GameCanvas.cos(i << 3);
            if (dot > bestDot) {
                bestDot = dot;
                best = i;
            }
        }
        return best;
    }

    /**
     * Drops the entities' sheet when a screen shuts down.
     */
    public static final void clearCache() {
        sheet = null;
    }

    /**
     * Appends the entities' sheet to the loading screen's paths.
     */
    public static final String[] padPaths(String[] paths) {
        // padPaths and padInts must each be called once per loading list, so paths and option keys
        // keep the same index.
        String[] grown = new String[paths.length + 1];
        System.arraycopy(paths, 0, grown, 0, paths.length);
        grown[paths.length] = SHEET_NAME;
        return grown;
    }

    /**
     * Appends the option key of the entities' sheet, in step with padPaths.
     */
    public static final int[] padInts(int[] values) {
        int[] grown = new int[values.length + 1];
        System.arraycopy(values, 0, grown, 0, values.length);
        // 0 is the option key that initialize passes to SpriteSheet.load for this sheet.
        grown[values.length] = 0;
        return grown;
    }
}
