/*
 * Simulates and draws one short attacking move at one end of a slanted pitch, ending when a goal
 * is scored or the ball leaves play. The constructor runs the move off-screen with seed, seed+1
 * and so on until its outcome matches goalSide; start() then rebuilds Random from that seed and
 * resets, and since drawing takes no random numbers, update() repeats the chosen run step for
 * step. All player and ball state sits in the shared playerData array, the ball being its eighth
 * record. start() must come before update(), which erases old sprites, simulates, projects, saves
 * backgrounds and redraws; paint() copies the back buffer out.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Pitch {

    private static Font font =
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private int frameCount = 0;
    private ManagerGame world;
    /**
     * Picks the end shown: it mirrors markings, projection and keeper, and gives the ball first to
     * player 1 (true) or player 4 (false).
     */
    public boolean leftSide;
    public boolean goalScored;
    public boolean matchOver;
    private Random random;
    private long seed;

    // Per-player state: [0]=x [1]=y [2]=team [3]=direction [4]=moveCounter
    //   [5]=screenX [6]=screenY [7]=animFrame (x 8)
    // [56]=ballX [57]=ballY [58]=ballPossessor [60]=kickTimer
    // [61]=ballScreenX [62]=ballScreenY [63]=ballFrame [64]=ballVX [65]=ballVY
    // [66]=ballVZ [67]=ballHeight [68]=shadowScreenY
    private short[] playerData;

    private byte[] savedPositions;         // saved sprite positions
    /**
     * Index is 5*(y/16)+x/24: a 5x5 grid of 24x16 cells over pitch x 0..119 and y 0..79, so values
     * 0..24.
     */
    private byte[] occupied;             // grid cells claimed by players
    private short[] sortKeys;              // Y-positions for painter's algorithm
    private int dx;                     // x step of current direction
    private int dy;                     // y step of current direction
    /**
     * Simulate step count: zeroed by reset(), kept below 400 in each trial, and used by paint() to
     * flash the goal text.
     */
    private int tick;

    public Pitch(ManagerGame world, long seed, boolean leftSide, boolean goalSide) {
        this.world = world;
        this.leftSide = leftSide;
        // 69 shorts: records 0..6 at n*8 are the keeper (0) and six outfield players, record 7 at
        // 56..63 is the ball, and 64..68 hold ball velocity, height and shadow row.
        playerData = new short[69];
        occupied = new byte[25];

        int attempts = 0;
        while (true) {
            // Try random pitches until we find one that
            // matches goalSide:
            random = new Random(seed);
            reset();

            while (!matchOver) {
                if (++tick < 400) {
                    simulate();
                } else {
                    break;
                }
            }

            if (goalScored == goalSide) {
                // This is our pitch.
                break;
            } else {
                seed++;
            }
        }
        this.seed = seed;
    }

    public void start() {

        // Start playing pitch:
        random = new Random(seed);
        reset();
        savedPositions = new byte[18];
        sortKeys = new short[8];

        // Order matters: the pitch is drawn first so saveBackgrounds() copies clean grass under
        // each sprite, which the first update() then restores.
        drawPitch();
        updatePositions();
        saveBackgrounds();
        world.backGraphics.setClip(0, 0, world.screenWidth,
                world.screenHeight);
    }

    // Random number below max:
    private int randomBelow(int max) {
        // Low 8 bits (0..255) times max, shifted right by 8, give 0..max-1 for positive max: byte
        // 255 with max 72 gives 18360>>8 = 71.
        return ((random.nextInt()&0xFF)*max)>>8;
    }

    private void reset() {
        tick = 0;
        goalScored = false;
        matchOver = false;
        int j = 0;
        while (j < 25) {
            occupied[j++] = 0;
        }

        // Initialise positions for players and for keeper:
        for (int n = 0; n < 7; n++) {
            int i8 = n*8;
            int x, y;
            // The keeper is never marked in occupied; y 40 sits in grid row 2, the row its scoring
            // favours.
            if (n == 0) {
                // Keeper position:
                y = 8*5;
                x = leftSide ? 12: 108;
            } else {
                while (true) {
                    // Pick random pitch position:
                    x = randomBelow(72);
                    // Players 1..3 land at x 48..119 and players 4..6 at x 0..71, each with y in
                    // 0..79.
                    if (n < 4) {
                        x += 8*6; // Home side.
                    }
                    y = randomBelow(80);

                    // Calculate current grid position:
                    int i = 5*(y/16)+x/24;
                    // Positions are drawn again until the cell is free, so the six outfield
                    // players start in six different cells.
                    if (occupied[i] == 0) {
                        occupied[i] = 1;
                        break;
                    }
                }
            }

            playerData[i8 + 0] = (short) x;
            playerData[i8 + 1] = (short) y;
            if (n == 0) {
                playerData[i8 + 2] = (short)(leftSide ? 1 : 0);
                playerData[i8 + 3] = (short) -1;
                playerData[i8 + 7] = (short)(leftSide ? 2 : 0);
            } else if (n < 4) {
                playerData[i8 + 2] = (short) world.homeKit;
                playerData[i8 + 3] = (short) -1;
                playerData[i8 + 7] = 2;
            } else {
                playerData[i8 + 2] = (short) world.awayKit;
                playerData[i8 + 3] = (short) -1;
                playerData[i8 + 7] = 6;
            }
            // Staggers first decisions: the keeper chooses on the first simulate() call and player
            // n on call 3n, e.g. player 2 on call 6.
            playerData[i8 + 4] = (short)(n*3);
        }

        // Initialise ball:
        playerData[56] = (short)(leftSide
                    ? playerData[1*8 + 0] - 8
                    : playerData[4*8 + 0] + 8);
        playerData[57] = (short)(leftSide
                    ? playerData[1*8 + 1]
                    : playerData[4*8 + 1]);
        playerData[58] = (short)(leftSide ? 1 : 4);
        // Kick timer: the carrier holds the ball until the 21st simulate() call, when the
        // countdown passes zero.
        playerData[60] = 20;
        playerData[63] = 4;
        playerData[67] = 0;
    }

    // Project pitch positions of players and ball to screen positions:
    private void updatePositions() {
        for (int n = 0; n < 8; n++) {
            int i8 = n<<3, x = playerData[i8 + 0], y = playerData[i8 + 1];
            if (leftSide) {
                // Horizontal shear: the shift 25*y*(120-x)/11400 is 0 at y 0 and grows toward x 0,
                // e.g. x 0, y 76 shifts by 20.
                playerData[i8+5] = (short)(x+25*y*(8*15-x)/11400);
            } else {
                // Mirror of the left projection, 3 px further left, so the shift grows toward x
                // 120: x 114, y 76 gives -3 + 114 - 19 = 92.
                playerData[i8+5] = (short)(-3 + x-25*y*x/11400);
            }
            playerData[i8+6] = (short)(83 - y);
        }
        // Lifts the ball by its height plus a 4 px offset; [68] adds the height back, so the
        // shadow stays at row 93 - y: y 40 and height 5 give ball row 42 and shadow row 53.
        playerData[62] += 4 - playerData[67];
        playerData[68] = (short)(playerData[62] + 6 + playerData[67]);
    }

    // Save background under players and ball shadow:
    private void saveBackgrounds() {
        int index = 0;
        // Copies the 8x12 background under each sprite into column i*8 of the patch buffer. This
        // must happen before sprites are drawn.
        for (int i = 0; i < 9; i++) {
            int x = i*8;

            int x2, y2;
            if (i < 8) {
                x2 = playerData[(i*8) + 5];
                y2 = playerData[(i*8) + 6];
            } else {
                x2 = playerData[61];
                y2 = playerData[68];
            }

            // Off-screen rectangles are skipped, but their positions are still stored so
            // restoreBackgrounds() applies the same test.
            if ((x2 < 128) && (y2 < 96) && (x2 > -8) && (y2 > -12)) {
                world.patchGraphics.setClip(x, 0, 8, 12);
                // Drawing the back buffer at (x - x2, -y2) puts its pixel (x2, y2) at the patch
                // corner (x, 0), inside the clip just set.
                world.patchGraphics.drawImage(world.backBuffer, (x-x2),
                                        (-y2), Graphics.TOP|Graphics.LEFT );
            }
            savedPositions[index++] = (byte) x2;
            savedPositions[index++] = (byte) y2;
        }
    }

    // Restore background from saved rectangle buffer
    private void restoreBackgrounds() {
        // Puts back the patches saved by saveBackgrounds(), erasing last frame's sprites. It must run
        // before the next draw.
        int index = 0;
        for (int i = 0; i < 9; i++) {
            byte x1 = savedPositions[index++];
            byte y1 = savedPositions[index++];

            if ((x1 < 128) && (y1 < 96) && (x1 > -8) && (y1 > -12)) {
                int x = i*8;
                // The clip keeps the rest of the patch strip off the back buffer, so only the 8x12
                // cell saved for this rectangle is written.
                world.backGraphics.setClip(x1, y1, 8, 12);
                // Shifts the patch buffer so that column i*8 lands at the saved spot (x1, y1).
                world.backGraphics.drawImage(world.patchBuffer, (x1-x),
                                    y1, Graphics.TOP|Graphics.LEFT );
            }
        }
    }

    private void drawPitch() {
        Graphics g = world.backGraphics;

        // Fill background:
        g.setColor(0x00CC00); // Green
        g.fillRect(0, 0, 8*16, 8*12);

        // Prepare for drawing pitch markings:
        g.setColor( 0xFFFFFF ); // White

        // Each right-side x is 127 minus the matching left-side x, e.g. goal line ends 3 and 28
        // become 124 and 99.
        if (leftSide) { // The LHS of pitch:

            g.drawLine( 3, 95, 28, 0 ); // Goal line
            g.drawLine( 6, 85, 79, 85 ); // Penalty area
            g.drawLine( 25, 10, 87, 10 );
            g.drawLine( 79, 85, 87, 10 );
            g.drawLine( 9, 71, 33, 71 ); // Goal area
            g.drawLine( 22, 24, 43, 24 );
            g.drawLine( 33, 71, 43, 24 );

            // Penalty spot:
            g.drawLine( 59, 48, 60, 48 );
            g.drawLine( 59, 47, 60, 47 );

            // Penalty arc:
            g.drawLine( 81, 71-1, 89, 61-1 );
            g.drawLine( 89, 61-1, 93, 49-1 );
            g.drawLine( 93, 49-1, 91, 36-1 );
            g.drawLine( 91, 36-1, 86, 26-1 );
        } else {
            // The RHS of pitch, mirrored:

            g.drawLine( 8*16-4, 95, 8*12+3, 0 ); // Goal line
            g.drawLine( 8*15+1, 85, 8*6, 85 ); // Penalty area
            g.drawLine( 8*12+6, 10, 8*5, 10 );
            g.drawLine( 8*6, 85, 8*5, 10 );
            g.drawLine( 8*14+6, 71, 8*11+6, 71 ); // Goal area
            g.drawLine( 8*13+1, 24, 8*10+4, 24 );
            g.drawLine( 8*11+6, 71, 8*10+4, 24 );

            // Penalty spot:
            g.drawLine( 8*8+4, 48, 8*8+3, 48 );
            g.drawLine( 8*8+4, 47, 8*8+3, 47 );

            // Penalty arc:
            g.drawLine( 8*5+6, 71-1, 8*4+6, 61-1 );
            g.drawLine( 8*4+6, 61-1, 8*4+2, 49-1 );
            g.drawLine( 8*4+2, 49-1, 8*4+4, 36-1 );
            g.drawLine( 8*4+4, 36-1, 8*5+1, 26-1 );
        }
    }

    public void paint(Graphics g) {
        // clipRect intersects the existing clip, limiting drawing to the 128x96 band at screen row
        // 32 where the back buffer goes.
        g.clipRect(0, 32, 128, 96);
        g.drawImage(world.backBuffer, 0, 32, Graphics.TOP|Graphics.LEFT);

        if (goalScored) {
            // (tick % 10) equals (tick % 20) only while tick % 20 is below 10, so the text shows
            // for 10 ticks and hides for 10: tick 5 shows it, tick 13 hides it.
            if ((tick%10) == (tick%20)) {
                g.setFont(font);
                g.setColor(0xFF0000);
                g.drawString("GOAL!!!", 64, 64,
                        Graphics.TOP|Graphics.HCENTER);
            }
        }
    }

    /**
     * Returns, in setDirection() numbering, the direction the ball would travel to reach (x, y):
     * ball (60, 40) and target (20, 30) give distances 40 and 10, so x dominates and the result is
     * 2, stepping x by -2.
     */
    private int directionTo(int x, int y) {
        // [56]=ballX [57]=ballY
        short ballX = playerData[8*7+0];
        short ballY = playerData[8*7+1];
        int xDistance = (x > ballX)
            ? x - ballX
            : ballX - x;
        int yDistance = (y > ballY)
            ? y - ballY
            : ballY - y;

        int result;
        if(xDistance >= 2*yDistance) {
            if (x < ballX) {
                result = 2;
            } else {
                result = 6;
            }
        } else if(yDistance >= 2*xDistance) {
            if (y < ballY) {
                result = 0;
            } else {
                result = 4;
            }
        } else if(x < ballX) {
            if (y < ballY) {
                result = 1;
            } else {
                result = 3;
            }
        } else {
            if (y < ballY) {
                result = 7;
            } else {
                result = 5;
            }
        }
        return result;
    }

    /**
     * Sets the shared dx, dy to -2, 0 or +2: 0 is -y, 4 is +y, 2 is -x, 6 is +x and odd values are
     * the diagonals between them; any other value, such as -1, leaves both 0.
     */
    private void setDirection(int direction) {
        dx = 0;
        dy = 0;
        if (direction == 0
                || direction == 1
                || direction == 7) {
            dy = -2;
        } else if (direction == 3
                || direction == 4
                || direction == 5) {
            dy = +2;
        }
        if (direction == 1
                || direction == 2
                || direction == 3) {
            dx = -2;
        } else if (direction == 5
                || direction == 6
                || direction == 7) {
            dx = +2;
        }
    }

    /**
     * Players re-plan when their counters run out and walk 2 px, the carrier drags the ball, then
     * the ball either flies or counts down to a kick. possessor is read once, so a pickup or kick
     * made here moves players only from the next call.
     */
    private void simulate() {

        // Move the players:
        int oldTile;
        int stride = -1;
        int newTile = -1;
        int bestTile = -1;
        int bestStride = -1;
        short possessor = playerData[58];
        for (int n = 0; n < 7; n++) {
            int playerBase = n*8;

            if (--playerData[playerBase + 4] <= 0) {

                // Consider options:
                int bestDirection = -1;
                // bestScore starts at -1, so a direction left near -100 (keeper sideways or in an
                // outer row, off the pitch, blocked cell) can never win even with bonus and noise.
                int bestScore = -1;
                for (int direction = 0; direction < 8; direction++) {
                    int score;

                    // Keeper only moves up or down:
                    if ((n == 0) && direction != 0 && direction != 4) {
                        score = -100;
                    } else {
                        score = -100;
                        int x = playerData[playerBase + 0];
                        int y = playerData[playerBase + 1];
                        oldTile = 5*(y/16)+x/24;
                        // Stride times the 2 px step reaches exactly one cell ahead: 12*2 = 24 px
                        // across, 8*2 = 16 px up or down.
                        if ((direction != 2) && (direction != 6)) {
                            stride = 8; // speed
                        } else {
                            stride = 12; // speed
                        }

                        setDirection(direction);
                        x += dx*stride;
                        y += dy*stride;
                        newTile = 5*(y/16)+x/24;
                        // The target must be on the 120x80 pitch and either the current cell or a
                        // free one; the bounds test comes first, so occupied is only read for an
                        // in-range cell.
                        if (((x >= 0) && (x < 8*15)) && ((y >= 0)
                                    && (y < 8*10))
                            && ((newTile == oldTile)
                                || (occupied[newTile] == 0))) {
                                score = -100;
                                if (n == 0) {
                                    // Keeper:
                                    int z = y/16;
                                    if (z == 2) {
                                        score = 20; // best
                                    } else if ((z == 1) || (z == 3)) {
                                        score = 10; // ok
                                    }
                                } else { // Normal player:
                                    // On the left, columns 1 and 2 score 20, column 3 scores 10,
                                    // column 4 scores 5, and column 0 scores 5 for players 1..3
                                    // but 10 for players 4..6; the right side mirrors the columns
                                    // and swaps the teams.
                                    int z = x/24;
                                    if (leftSide) {
                                        if ((z == 1) || (z == 2)) {
                                            score = 20; // best
                                        } else if (z == 0) {
                                            score = (n < 4) ? 5 : 10;
                                        } else { // (z==3) or (z==4))
                                            score = (z == 3) ? 10 : 5;
                                        }
                                    } else {
                                        if ((z == 3) || (z == 2)) {
                                            score = 20; // best
                                        } else if (z == 4) {
                                            score = (n >= 4) ? 5 : 10;
                                        } else { // (z==1) or (z==0)
                                            score = (z == 1) ? 10 : 5;
                                        }
                                    }
                                }

                                // Discourage about turns:
                                if (playerData[playerBase + 3] != -1) {
                                    // d is the plain difference of direction numbers, with 7
                                    // covering the 0/7 wrap: keeping on or turning one step adds
                                    // 8, turning two steps adds 4.
                                    int d = playerData[playerBase + 3]
                                        - direction;
                                    if (d < 0) {
                                        d = -d;
                                    }
                                    if ((d <= 1) || (d == 7)) {
                                        score += 8;
                                    } else if ((d == 2)
                                            || (d == 6)) {
                                        score += 4;
                                    }
                                }

                                // Add a little random quantity:
                                score += (random.nextInt()&0x0F);
                        }
                    }

                    // Only a strictly higher score replaces the best, so ties keep the lower
                    // direction; the 0..15 noise added above can outweigh both turning bonuses.
                    if (score > bestScore) {
                        bestScore = score;
                        bestDirection = direction;
                        bestTile = newTile;
                        bestStride = stride;
                    }
                }
                if (bestDirection >= 0) {
                    // The counter becomes the stride, so the player takes stride steps of 2 px,
                    // one full cell, before choosing again.
                    playerData[playerBase + 4] = (short)(bestStride);
                    // Claiming the target cell now makes later players in this same loop avoid it;
                    // the old cell is freed when the walk crosses out of it.
                    occupied[bestTile] = 1;
                    playerData[playerBase + 3] =
                        (short)(bestDirection);
                    if (n != 0) {
                        // Outfield frames are 2*direction and each step toggles bit 0, alternating
                        // 2d and 2d+1; the keeper keeps its starting frame and that frame's
                        // partner.
                        playerData[playerBase + 7] =
                            (short)(2*playerData[playerBase + 3]);
                    }
                } else {
                    playerData[playerBase + 3] = (short) -1;
                    playerData[playerBase + 4] = (short) (5);
                }
            }

            int x2, y2;
            // After a goal, only players 1..3 on the left side or 4..6 on the right keep walking;
            // the rest stand still.
            if (!goalScored || (leftSide && (n >= 1) && (n < 4))
                || (!leftSide && (n >= 4))) {
                int d3 = playerData[playerBase + 3];
                if (d3 >= 0) {
                    setDirection(d3);
                    x2 = playerData[playerBase + 0];
                    y2 = playerData[playerBase + 1];
                    oldTile = 5*(y2/16)+x2/24;
                    x2 += dx;
                    y2 += dy;
                    newTile = 5*(y2/16)+x2/24;
                    if (newTile != oldTile) {
                        occupied[oldTile] = 0;
                    }
                    if ((x2 >= 0) && (x2 < 8*15)) {
                        if ((y2 >= 0) && (y2 < 8*10)) {
                            playerData[playerBase + 0] =
                                (short)(x2);
                            playerData[playerBase + 1] =
                                (short)(y2);
                            playerData[playerBase + 7] ^=
                                1;
                            // The carrier moves the ball with it: the keeper holds it 8 px toward
                            // the field, others 8 px ahead in x and 4 px in y (4*dx and 2*dy), and
                            // the ball frame toggles each step.
                            if (n == possessor) {
                                if (n == 0) {
                                    x2 += leftSide ? 8 : -8;
                                    playerData[56] = (short)(
                                            x2);
                                    playerData[57] = (short)(
                                            y2);
                                } else {
                                    x2 += 4*dx;
                                    y2 += 2*dy;
                                    playerData[56] = (short)(
                                            x2);
                                    playerData[57] = (short)(
                                            y2);
                                }
                                playerData[63] ^= 1;
                            }
                        }
                    }
                }
            }
        }

        // Move the ball:
        if (possessor == -1) {
            if (!matchOver) { // Match is on!
                // Check for goal:
                int goalY = 0;
                // Detects a crossing of the goal line this step and interpolates y on it: x 4, y
                // 40, vx -8, vy 2 give 40 - (4*2)/-8 = 41. A crossing needs a nonzero vx, so the
                // division is defined; with no crossing goalY stays 0, outside the zone.
                if (leftSide) {
                    if (playerData[56] >= 0) {
                        if (playerData[56] + playerData[64] < 0) {
                            goalY = playerData[57]
                                - (playerData[56]
                                    *playerData[65])/playerData[64];
                        }
                    }
                } else {
                    if (playerData[56] < 8*15) {
                        if (playerData[56] + playerData[64] >= 8*15) {
                            goalY = playerData[57]
                                + (8*15 - playerData[56])
                                *playerData[65]/playerData[64];
                        }
                    }
                }

                // Inside the 31..62 zone a ball at height 10 or less and strictly between 33 and
                // 60 scores; any other ball there bounces back with vx reversed.
                if ((goalY >= 31) && (goalY <= 62)) {
                    // Goal-zone
                    if ((playerData[67] <= 10)
                            && ((goalY > 33)
                                && (goalY < 60))) {
                        // Goal: ball trajectory through the goal
                        matchOver = true;
                        goalScored = true;
                    } else { // Otherwise rebound:
                        playerData[64] = (short)(-playerData[64]);
                    }
                }
            }

            // Move ball:
            playerData[56] += playerData[64];
            playerData[57] += playerData[65];
            playerData[67] += playerData[66];
            playerData[63] ^= 1;
            if (!matchOver) {
                // Check for out-of-bounds
                if ((playerData[56] < -15) || (playerData[56] >= 135)
                        || (playerData[57] < -15)
                        || (playerData[57] >= 95)) {
                    matchOver = true;
                }
            }

            // Ball height:
            if (playerData[67] == 0) {
                if (playerData[66] < 0) {
                    playerData[66] = (short)(-1 - playerData[66]);
                }
            } else {
                playerData[66]--; // Up/down.
            }
            if (playerData[56] < -50) {
                playerData[56] = (short)(-50);
            } else if (playerData[56] > 200) {
                playerData[56] = (short)(200);
            }
            if (playerData[57] < -50) {
                playerData[57] = (short)(-50);
            } else if (playerData[57] > 200) {
                playerData[57] = (short)(200);
            }
            if (goalScored) {
                // Keep ball in the goal:
                if (playerData[57] < 34) {
                    playerData[57] = 34;
                } else if (playerData[57] > 59) {
                    playerData[57] = 59;
                }
                if (leftSide) {
                    if (playerData[56] < -10) {
                        playerData[56] = -10;
                        playerData[63] ^= 1;
                    }
                } else if (playerData[56] > 129) {
                    playerData[56] = 129;
                    playerData[63] ^= 1;
                }
            } else {
                // Check if anyone can take possession:
                for (int n = 0; (playerData[58] == -1)
                        && (n < 7); n++) {
                    int j8 = n*8;
                    int x2, y2;
                    x2 = playerData[j8 + 0] - playerData[56];
                    if (x2 < 0) {
                        x2 = -x2;
                    }
                    y2 = playerData[j8 + 1] - playerData[57];
                    if (y2 < 0) {
                        y2 = -y2;
                    }
                    if ((x2 + y2) < 8) {
                        playerData[58] = (short)(n);
                        playerData[60] = 20;
                        playerData[67] = 0;
                    }
                }
            }
        } else if (--playerData[60] < 0) {
            // Kick timer
            playerData[60] = 3;
            int bestX = -1;
            int bestY = -1;
            // Only teammates qualify, (p >= 4) ^ leftSide equalling homeFlag: on the left, carrier
            // 2 gives true and admits 1..3; the keeper gives false, grouping it with 4..6 on the
            // left and 1..3 on the right.
            boolean homeFlag = ((possessor != 0)
                    && (((possessor >= 4)^leftSide)));
            boolean wflag;
            // wflag is true when the kicker aims at x 0: players 1..3 always, players 4..6 never,
            // the keeper only on the right side.
            if (possessor == 0) {
                wflag = !leftSide;
            } else {
                wflag = possessor < 4;
            }
            // Candidates run from 6 down to 0 and each accepted one overwrites bestX, bestY, so
            // the lowest accepted index wins; index 0 is a shot at the goal line, preferred
            // whenever it passes, and a keeper carrier never shoots because its own index is
            // skipped.
            int p = 7;
            while ((--p) >= 0) {
                if ((p != possessor) && ((p == 0)
                            || ((p >= 4)^leftSide) == homeFlag)
                   ) {
                    int x2, y2;
                    if (p == 0) {
                        // Shot towards the goal line:
                        x2 = wflag ? 0 : 119;
                        y2 = randomBelow(48) + 16;
                    } else {
                        int j8 = p*8;
                        x2 = playerData[j8 + 0];
                        y2 = playerData[j8 + 1];
                        int d3 = playerData[j8 + 3];
                        if (d3 >= 0) {
                            setDirection(d3);
                            x2 += 8*dx;
                            y2 += 8*dy;
                        }
                    }
                    int tempDir = directionTo(x2, y2);
                    // Targets needing an x step away from the aimed end are dropped: directions
                    // 5..7 when aiming at x 0, 1..3 otherwise.
                    if ((wflag
                                && ((tempDir != 5) && (tempDir != 6)
                                    && (tempDir != 7))) || ((!wflag)
                            && (tempDir != 1) && (tempDir != 2)
                            && (tempDir != 3))) {
                        // Skip targets that need a sharp turn
                        // from the kicker's direction:
                        int turn = possessor == 0
                            ? tempDir - (leftSide
                                    ? 6 : 2)
                            : tempDir - playerData[8*possessor
                            + 3];
                        // turn compares the target direction with the kicker's facing (6 for the
                        // keeper on the left, 2 on the right) by plain difference, so only 3..5 is
                        // rejected.
                        if (turn < 0) {
                            turn = -turn;
                        }
                        if (!((turn > 2) && (turn < 6))) {
                            bestX = x2;
                            bestY = y2;
                        }
                    }
                }
            }

            // The kick sets velocity to a truncated eighth of the distance, reaching about the
            // target in 8 steps: ball x 60 to target 0 gives vx -7. Height restarts at 0 with
            // upward speed 0..5.
            if (bestX != -1) {
                playerData[58] = (short) -1;
                playerData[64] = (short)(
                        (bestX - playerData[56])/8);
                playerData[65] = (short)(
                        (bestY - playerData[57])/8);
                playerData[66] = (short)(randomBelow(6));
                playerData[67] = 0;
            }
        }
    }

    /**
     * Copies a 20x45 region of spriteSheet at the edge of the view. drawPlayers() draws it before or
     * after the ball.
     */
    private void drawGoal() {
        // Image offset is clip corner minus source corner: the left goal comes from sheet position
        // (64, 0), the right from (64, 45).
        if (leftSide) {
            world.backGraphics.setClip(0, 19, 20, 45);
            world.backGraphics.drawImage(world.spriteSheet, -4*16, 19,
                    Graphics.TOP|Graphics.LEFT);
        } else {
            world.backGraphics.setClip(60+48, 19, 20, 45);
            world.backGraphics.drawImage(world.spriteSheet,
                    44, 19-45, Graphics.TOP|Graphics.LEFT );
        }
    }

    private void drawPlayers() {
        for (int i = 0; i < 8; i++) {
            sortKeys[i] = playerData[(i*8) + 1];
        }
        // True puts the goal under the ball, false over it: ball y 20 shows the ball over the
        // goal, y 40 in play hides it behind the goal, and y 40 after the match ends without a
        // goal shows it in front again.
        boolean goalBeforeBall = !((playerData[57] >= 31)
                && ((!matchOver) || goalScored
                || (playerData[57] >= 31+15)));
        int x, y, highestY, farthest;

        for (int i = 0; i < 8; i++) {
            highestY = -100;
            farthest = -100;
            for (int n = 0; n < 8; n++) {
                if (sortKeys[n] > highestY) {
                    highestY = sortKeys[n];
                    farthest = n;
                }
            }

            // Draw goal before or after the ball depending on its position:
            if ((farthest == 7) && goalBeforeBall) {
                drawGoal();
            }
            int j8 = farthest*8;
            x = playerData[j8 + 5];
            y = playerData[j8 + 6];

            // Draw shadow:
            if ((farthest == 7) && (playerData[67] > 0)) {
                if ((x < 128) && (playerData[68] < 96)) {
                    if ((x > -8) && (playerData[68] > -3)) {
                        int shadowx = x;
                        int shadowy = playerData[68];
                        world.backGraphics.setClip(shadowx, shadowy, 8, 3);
                        world.backGraphics.drawImage(world.spriteSheet, (shadowx - 3*16),
                                shadowy - (4*24), Graphics.TOP|Graphics.LEFT);
                    }
                }
            }

            int team = (farthest==0 || farthest==7) ? 4 : playerData[j8 + 2];
            if ((x < 128) && (y < 96)) {
                if ((x > -8) && (y > -12)) {
                    world.backGraphics.setClip(x, y, 8, 12);
                    // Source is frame*8 across and team*24 down; frames 8 and up come from 12 px
                    // lower and 64 px further left, e.g. frame 10 of team 1 reads (16, 36).
                    int image_x = (x-playerData[j8+7]*8);
                    int image_y = (y-team*24);
                    if (playerData[j8+7] >= 8) {
                        image_x += 8*8;
                        image_y -= 12;
                    }
                    world.backGraphics.drawImage(world.spriteSheet, image_x, image_y,
                                Graphics.TOP|Graphics.LEFT);
                }
            }
            sortKeys[farthest] = -100;
            if ((farthest == 7) && !goalBeforeBall) {
                drawGoal();
            }
        }
    }

    /**
     * Order matters: restoring uses last frame's saved positions, so it comes before simulation;
     * saving must follow projection and come before drawing so the patches hold clean background.
     */
    public void update() {
        tick++;
        restoreBackgrounds();
        simulate();
        updatePositions();
        saveBackgrounds();
        drawPlayers();
        world.backGraphics.setClip(0, 0, world.screenWidth, world.screenHeight);
    }
}
