/*
 * Runs a football management game over packed long records: teams, players, table rows, fixtures
 * and offers each keep their fields in bit ranges, read and written through getBits, setBits,
 * getField and setFlag. Canvas events arrive through paint, keyPressed and commandAction. From
 * there, input either skips a highlight scene, moves the selection, changes a bid, or hands over
 * to handleOk, leftKey and rightKey, which switch menuState and rebuild the RowItem rows with
 * buildMenu. Playing a match day runs tickMatches, then either the timed highlight scenes or
 * goStep directly, and goStep walks STEPS, calling advance and save once per day as it passes
 * SAVE_STEP. RowItem reaches the same state through the static accessors, and save and load share
 * saveOrLoad, which writes or reads depending on whether out or in is set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game: 64 teams in four divisions, their players, the league and the two cups, the menus
 * that RowItem draws, and the highlights of the user's match that Pitch plays.
 */
public class ManagerGame implements GameHost {

    // Menu states; RowItem fixes 1, 2 and 22, and opens the others by their number.
    private static final int MAIN_MENU = 0, PICK_TEAM = 1, TRANSFER_LIST = 2, HUB = 3,
            FOR_SALE = 4, OFFERS = 5, OPPONENT = 6, LEAGUE_RESULTS = 7, CUP_TIES = 8, TABLES = 9,
            CHOOSE_TEAM = 10, USER_RESULT = 11, DAY_RESULTS = 12, DAY_TABLES = 13,
            SEASON_END = 14, DAY_OFFERS = 15, BID = 22;
    // The screens after a match day, in order; a screen that does not apply is passed over.
    // Before the offers received the game moves on to the next week and is saved.
    private static final int[] STEPS = {USER_RESULT, DAY_RESULTS, DAY_TABLES, SEASON_END,
            DAY_OFFERS, HUB};
    /**
     * Index of DAY_OFFERS in STEPS; goStep advances the week and saves when a walk that began at
     * or before this index reaches or passes it, so this happens once per match day.
     */
    private static final int SAVE_STEP = 4;
    /**
     * Read buffer for a restore; a full save is 1457 longs (7 single values plus 1450 array
     * entries), 11656 bytes, which fits.
     */
    private static final int SAVE_SIZE = 16384;
    /**
     * 31-bit mask for the money in bits 0 to 30 of a team record; team records keep bits 32 and 33
     * for the division.
     */
    private static final int MONEY = 0x7FFFFFFF;
    /**
     * 28-bit mask for a bid in units, held from bit 17 of an offer, below the flag at bit 45.
     */
    static final int UNITS = 0xFFFFFFF;

    /**
     * Text colours picked by the colour index: setTeamColor uses 1 for the user's team and 0 for
     * others, and paintSide uses 2 for scores.
     */
    private static final int[] PALETTE = {0xFFFFFF, 0xFFFF00, 0x00FF00, 0xFF8000};
    /**
     * teamName pairs these as TOWN_START[t % 8] and TOWN_END[(t / 8 + t) % 8]; for a fixed start
     * the eight values of t / 8 give eight different ends, so all 64 names differ.
     */
    private static final String[] TOWN_START = {"ASH", "BRAM", "CLAY", "DUN", "ELM", "FAIR",
            "GLEN", "HOL"};
    private static final String[] TOWN_END = {"FORD", "TON", "WICK", "BURY", "FIELD", "MOUTH",
            "LEY", "HAM"};
    /**
     * playerName indexes these with bits 4 to 7 and bits 0 to 3 of a player record, both filled
     * from the random low byte set in newWorld.
     */
    private static final String[] NAME_START = {"AB", "BR", "CAR", "DAL", "ED", "FAR", "GR",
            "HAR", "JON", "KEL", "LAM", "MOR", "NOR", "PAR", "ROB", "TOW"};
    private static final String[] NAME_END = {"TON", "LEY", "SON", "BY", "ER", "ING", "MAN",
            "ELL", "RIS", "ROW", "DEN", "WICK", "ES", "OTT", "ARD", "IE"};
    private static final String[] CATEGORY_NAMES = {"ATTACK", "DEFENCE", "MIDFIELD", "FITNESS",
            "EXPERIENCE", "STAR PLAYER", "DISCIPLINE"};
    private static final String[] CATEGORY_LABELS = {"ATT", "DEF", "MID", "FIT", "EXP", "STAR",
            "DISC"};
    private static final String[] CUP_ROUND_NAMES = {"ROUND 1", "ROUND 2", "ROUND 3", "ROUND 4",
            "SEMI-FINALS", "FINAL"};
    /**
     * Only entries whose best level is not below the now level are filled, 21 of the 36; the other
     * 15 stay null.
     */
    private static final String[] OUTCOME_NAMES = new String[36];

    static {
        // Indexed 6 * level(C - A) + level(C - B); as B is never below A, the second level is
        // never the lower one.
        String[] words = {"FAR WORSE", "WORSE", "A BIT WORSE", "A BIT BETTER", "BETTER",
                "FAR BETTER"};
        // For now = 2 and best = 4 the entry at index 16 reads NOW A BIT WORSE#BEST BETTER; when
        // best equals now the second part is NO BETTER PICK.
        for (int now = 0; now < 6; now++) {
            for (int best = now; best < 6; best++) {
                OUTCOME_NAMES[6 * now + best] = "NOW " + words[now] + "#"
                        + (best == now ? "NO BETTER PICK" : "BEST " + words[best]);
            }
        }
    }

    // What Pitch draws with.
    public int screenWidth;
    public int screenHeight;
    /**
     * Offscreen images for Pitch, a 128 by 96 back buffer and a 72 by 12 patch, made once in the
     * constructor; Pitch is handed this object and reaches them through it.
     */
    public Image backBuffer;
    public Graphics backGraphics;
    public Image patchBuffer;
    public Graphics patchGraphics;
    public Image spriteSheet;
    /**
     * Kit indices 0 to 3 set by startScenes from the team numbers, never equal to each other.
     */
    public int homeKit;
    public int awayKit;

    private final MSS2004 midlet;
    private final Canvas canvas;
    private final Random random = new Random();
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Glyph strip for drawGlyphStatic, 8 pixels wide per character.
     */
    private Image glyphs;
    /**
     * The whole menu is drawn here and copied to the screen with one drawImage, so rows that were
     * not redrawn keep their last pixels.
     */
    private final Image menuBuffer;
    private final Graphics menuGraphics;
    /**
     * Index into PALETTE used by drawTextStatic; setSpeed changes it and paintSide sets it back to
     * 0.
     */
    private int colour = 0;

    // The menu: rows 0 to head - 1 stay at the top, the last foot rows at the bottom, and the
    // rows between them scroll from top.
    private int menuState = MAIN_MENU;
    /**
     * Null makes paint or input call buildMenu before the rows are used.
     */
    private Vector menuItems = null;
    private int head;
    private int foot;
    /**
     * First scrolling row shown; select keeps the selected row between top and the foot rows.
     */
    private int top;
    private int selected;
    /**
     * One bit per row index: drawItem repaints a row whose bit is set even when menuDirty is
     * false, drawMenu clears all bits after each draw, and only rows 0 to 63 can be marked.
     */
    private long itemFlags;
    /**
     * When true, the next drawMenu clears the buffer and repaints every visible row.
     */
    private boolean menuDirty;
    /**
     * Counts of the user's players with the picked flag (bit 40) and the listed flag (bit 45),
     * recounted by buildMenu and adjusted through addPicked and addListed.
     */
    private int picked;
    private int listed;
    /**
     * Player the bid screen is about, -1 for none; in FOR_SALE his row is selected first.
     */
    private int bidPlayer = -1;
    /**
     * Set through setRestoreRequested; the next buildMenu loads the saved game first and clears
     * it.
     */
    private boolean restoreRequested = false;
    /**
     * Read by runState: 7 starts a new game, 8 finishes a match day that tickMatches has just
     * played.
     */
    private int state;
    /**
     * Rows built by endSeason and shown again each time SEASON_END is opened.
     */
    private Vector seasonRows = new Vector();

    // The highlights: a scene is bit 0 a goal, bit 1 the home side's chance.
    Pitch pitch = null;
    /**
     * Goals of scenes already finished; paint adds the current scene's goal once Pitch reports it.
     */
    int homeScore;
    int awayScore;
    /**
     * One entry per highlight, built and shuffled by startScenes; scene is the index being shown,
     * -1 before the first.
     */
    private int[] scenes;
    private int scene;
    /**
     * sceneTicks counts the ticks of a scene before matchOver, overTicks the ticks after it.
     */
    private int sceneTicks;
    private int overTicks;
    /**
     * Posts a tick every 100 ms during the highlights; nextScene cancels it after the last scene.
     */
    private Timer timer;

    // The world.
    private int userTeam;
    /**
     * Index 0 to 63 of the team the user manages.
     */
    private final long[] teams = new long[64];
    /**
     * Player records, 16 per team at first: bits 0 to 7 name, 13 to 17 attack, 18 to 22 defence,
     * 23 to 28 a value from 17 to 33 that lowers the price, 29 to 34 matches played this season,
     * 35 to 37 bookings, 38 and 39 fitness, 40 picked, 41 and 42 injury, 43 and 44 ban, 45 listed,
     * 46 to 51 team, 59 the user has bid.
     */
    private final long[] players = new long[1024];
    /**
     * League table rows, 16 per division and sorted after each league day: bits 0 to 5 team, 6 to
     * 13 goals for, 14 to 21 goals against, 22 to 28 points.
     */
    private final long[] table = new long[64];
    /**
     * Teams by division at the start of the season; fixtures maps the round-robin slot s of
     * division d to order[16 * d + s].
     */
    private final int[] order = new int[64];
    /**
     * Fixture records: bits 0 to 5 home, 6 to 11 away, 12 to 15 and 16 to 19 goals, 26 to 41 gate,
     * 42 extra time, 43 played, 44 to 46 competition (division 0 to 3, or 4 for a cup), 47 to 50
     * and 51 to 54 first-leg goals carried into a second leg.
     */
    private final long[] leagueFixtures = new long[32];
    /**
     * Offer records: bits 0 to 5 bidding team, 6 to 16 player, 17 to 44 units, 45 accepted; the
     * first offerCount entries are in use, kept packed at the front.
     */
    private final long[] offers = new long[128];
    private int offerCount;
    /**
     * League days played, 0 to 30; the season has two halves of 15 days.
     */
    private int leagueDay;
    /**
     * Whether the week just played is a cup week, until advance sets it for the coming week.
     */
    private boolean cupWeek;
    /**
     * Which cup, 0 or 1, the cup week belongs to; getCupTies and the cup screens follow it.
     */
    private int turn;
    /**
     * Per cup, the current ties; tieCount holds how many are in use.
     */
    private final long[][] cupTies = new long[2][32];
    private final int[] tieCount = new int[2];
    /**
     * Per cup, the round 0 to 5, where 5 is the final; cupLeg says whether the ties are a second
     * leg or replay.
     */
    private final int[] cupRound = new int[2];
    private final int[] cupLeg = new int[2];
    /**
     * Per cup, bit t is set while team t is still in; newSeason sets all 64.
     */
    private final long[] cupTeams = new long[2];
    private final int[] cupWinner = new int[2];
    /**
     * The user's latest played fixture with its goals, copied by noteUser.
     */
    private long lastMatch;
    /**
     * Whether the user had a match on the day just played; it decides USER_RESULT and the
     * highlights.
     */
    private boolean userPlayed;
    /**
     * Set until a save is written; HUB shows NOT SAVED while it holds.
     */
    private boolean saveFailed;
    /**
     * The user's fixture for the coming week, -1 when he has none; it is not saved but recomputed
     * by findNextMatch.
     */
    private long nextMatch = -1;
    /**
     * Category ratings for the OPPONENT screen, filled by buildMenu.
     */
    private int[] pickRatings = new int[7];
    private int[] bestRatings = new int[7];
    private int[] opponentRatings = new int[7];

    /**
     * Only one is set while saveOrLoad runs; io reads when in is set and writes otherwise.
     */
    private DataInputStream in = null;
    private DataOutputStream out = null;

    /**
     * Sizes the menu buffer to the canvas, loads both images and builds the main menu; no world is
     * generated here, as newWorld runs from runState.
     */
    public ManagerGame(MSS2004 midlet, Canvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        backBuffer = Image.createImage(128, 96);
        backGraphics = backBuffer.getGraphics();
        patchBuffer = Image.createImage(72, 12);
        patchGraphics = patchBuffer.getGraphics();
        menuBuffer = Image.createImage(screenWidth, screenHeight);
        menuGraphics = menuBuffer.getGraphics();
        try {
            spriteSheet = Image.createImage("/sprites.png");
            glyphs = Image.createImage("/glyphs.png");
        } catch (IOException ex) {
            // A missing image stops construction with an unchecked exception carrying the
            // IOException's text.
            throw new RuntimeException(ex.toString());
        }
        buildMenu();
    }

    // Bits of the records.

    public int getBits(long v, int shift, int mask) {
        // Shifts right, then masks, so the mask gives the field width: 63 is six bits, 2047
        // eleven.
        return (int) ((v >> shift) & mask);
    }

    public boolean getField(long v, int bit) {
        return ((v >> bit) & 1) != 0;
    }

    public long setFlag(long v, int bit, boolean on) {
        // Returns a changed copy of v; the caller must store it back.
        return on ? v | (1L << bit) : v & ~(1L << bit);
    }

    public long setBits(long v, int shift, int mask, int value) {
        // Clears the field, then ORs in the value cut to the mask: a value of 70 with mask 63
        // stores 6.
        return (v & ~((long) mask << shift)) | ((long) (value & mask) << shift);
    }

    // Drawing.

    public static void setSpeed(ManagerGame game, int colour) {
        // Only changes the colour index that drawTextStatic uses.
        game.colour = colour;
    }

    public static void drawTextStatic(ManagerGame game, Graphics g, String text, int x, int y) {
        // Draws in fixed 7-pixel cells whatever the font's own widths, with the baseline 7 pixels
        // below y.
        g.setColor(PALETTE[game.colour]);
        g.setFont(game.font);
        for (int i = 0; i < text.length(); i++) {
            g.drawChar(text.charAt(i), x + 7 * i, y + 7, Graphics.BASELINE | Graphics.LEFT);
        }
    }

    public static void drawNumberStatic(ManagerGame game, Graphics g, int value, int digits, int x, int y) {
        String text = String.valueOf(value);
        // Right-aligns in digits cells: 7 with digits 2 starts one cell in.
        drawTextStatic(game, g, text, x + 7 * (digits - text.length()), y);
    }

    public static void drawGlyphStatic(ManagerGame game, Graphics g, char ch, int x, int y) {
        // The glyph for character code c starts at column 8 * (c - 3) of the strip.
        g.drawRegion(game.glyphs, (ch - 3) * 8, 0, 8, 8, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void setTeamColor(ManagerGame game, int team) {
        // Index 1 for the user's team, 0 for any other.
        setSpeed(game, team == game.userTeam ? 1 : 0);
    }

    // Text of values; a unit is 10,000 of money.

    public String formatUnits(int units) {
        // Two decimal places of millions, as 100 units make a million: 1234 units is 12.34M, 105
        // is 1.05M.
        int cents = units % 100;
        return units / 100 + (cents < 10 ? ".0" : ".") + cents + "M";
    }

    public String formatMoney(long player) {
        // Takes a player record and prints its value, not the amount of an offer.
        return formatUnits(offerAmount(player));
    }

    public int getMoney(long team) {
        return getBits(team, 0, MONEY);
    }

    /** A player's value in units, which is also the opening bid for him. */
    public int offerAmount(long player) {
        // Squares attack plus defence, then scales by 40 minus the field at bit 23: attack 20,
        // defence 20 and a field of 25 give 1600 / 4 = 400, then 400 * 15 / 20 = 300, plus 10
        // makes 310 units, 3.10M.
        int skill = getBits(player, 13, 31) + getBits(player, 18, 31);
        return skill * skill / 4 * (40 - getBits(player, 23, 63)) / 20 + 10;
    }

    public String teamName(int team) {
        // Team 10 gives CLAY and BURY, since 10 % 8 = 2 and (1 + 10) % 8 = 3.
        return TOWN_START[team % 8] + TOWN_END[(team / 8 + team) % 8];
    }

    public String playerName(long player) {
        return NAME_START[getBits(player, 4, 15)] + NAME_END[getBits(player, 0, 15)];
    }

    // The menu, as RowItem sees it.

    public static int getMenuState(ManagerGame game) {
        // These static accessors let RowItem read and change the menu and the world; the arrays
        // they return are the fields themselves, so writes to them change the game.
        return game.menuState;
    }

    public static void setMenuState(ManagerGame game, int menuState) {
        game.menuState = menuState;
    }

    public static Vector getMenuItems(ManagerGame game) {
        return game.menuItems;
    }

    public static void setMenuItems(ManagerGame game, Vector items) {
        game.menuItems = items;
    }

    public static int getSelected(ManagerGame game) {
        return game.selected;
    }

    public static long getItemFlags(ManagerGame game) {
        return game.itemFlags;
    }

    public static void setItemFlags(ManagerGame game, long flags) {
        game.itemFlags = flags;
    }

    public static void setMenuDirty(ManagerGame game, boolean dirty) {
        game.menuDirty = dirty;
    }

    public static int getPicked(ManagerGame game) {
        return game.picked;
    }

    public static void addPicked(ManagerGame game, int n) {
        game.picked += n;
    }

    public static int getListed(ManagerGame game) {
        return game.listed;
    }

    public static void addListed(ManagerGame game, int n) {
        game.listed += n;
    }

    public static void setBidPlayer(ManagerGame game, int player) {
        game.bidPlayer = player;
    }

    /** The menu state that CONTINUE opens. */
    public static int getContinueState(ManagerGame game) {
        // Always HUB.
        return HUB;
    }

    public static void setRestoreRequested(ManagerGame game, boolean requested) {
        game.restoreRequested = requested;
    }

    // The game, as RowItem sees it.

    public static int getUserTeam(ManagerGame game) {
        return game.userTeam;
    }

    public static void setUserTeam(ManagerGame game, int team) {
        game.userTeam = team;
    }

    public static long[] getTeamData(ManagerGame game) {
        return game.teams;
    }

    public static long[] getPlayers(ManagerGame game) {
        return game.players;
    }

    public static long[] getOffers(ManagerGame game) {
        return game.offers;
    }

    public static int getOfferCount(ManagerGame game) {
        return game.offerCount;
    }

    public static int findOfferStatic(ManagerGame game, int team, int player) {
        // Linear search of the live offers by bidding team and player; it returns the first match,
        // or -1 when there is none.
        for (int i = 0; i < game.offerCount; i++) {
            long offer = game.offers[i];
            if (game.getBits(offer, 0, 63) == team && game.getBits(offer, 6, 2047) == player) {
                return i;
            }
        }
        return -1;
    }

    public static void addOfferStatic(ManagerGame game, int team, int player, int units) {
        if (game.offerCount < game.offers.length) {
            // Packs team, player and units into one record; when all 128 slots are used the offer
            // is dropped.
            game.offers[game.offerCount++] = team | (long) player << 6 | (long) units << 17;
            if (team == game.userTeam) {
                // Marks the player so the user's bids show in his record; removeOffer clears the
                // mark.
                game.players[player] = game.setFlag(game.players[player], 59, true);
            }
        }
    }

    public static void removeOfferStatic(ManagerGame game, int team, int player) {
        // Does nothing when there is no such offer.
        int i = findOfferStatic(game, team, player);
        if (i >= 0) {
            game.removeOffer(i);
        }
    }

    /** The sum of the user's open bids, in units. */
    public static int totalBid(ManagerGame game) {
        // Sums the units of offers made by the user's team; changeBid uses it to cap what one bid
        // may take.
        int units = 0;
        for (int i = 0; i < game.offerCount; i++) {
            if (game.getBits(game.offers[i], 0, 63) == game.userTeam) {
                units += game.getBits(game.offers[i], 17, UNITS);
            }
        }
        return units;
    }

    public static long[] getTable(ManagerGame game) {
        return game.table;
    }

    public static long[] getLeagueFixtures(ManagerGame game) {
        return game.leagueFixtures;
    }

    public static long[] getCupTies(ManagerGame game) {
        // The tie list of the cup whose week it is.
        return game.cupTies[game.turn];
    }

    public static long getLastMatch(ManagerGame game) {
        return game.lastMatch;
    }

    public static long getNextMatch(ManagerGame game) {
        return game.nextMatch;
    }

    public static int getOpponent(ManagerGame game) {
        // The team in nextMatch that is not the user; buildMenu offers OPPONENT only when
        // nextMatch is not -1.
        int home = game.getBits(game.nextMatch, 0, 63);
        return home == game.userTeam ? game.getBits(game.nextMatch, 6, 63) : home;
    }

    public static int getMatchSide(ManagerGame game) {
        // 2 for the cup final, which play treats as neutral, 0 when the user is at home and 1 when
        // away.
        if (game.getBits(game.nextMatch, 44, 7) == 4 && game.cupRound[game.turn] == 5) {
            return 2;
        }
        return game.getBits(game.nextMatch, 0, 63) == game.userTeam ? 0 : 1;
    }

    public static int getTurn(ManagerGame game) {
        return game.turn;
    }

    public static int getCupRound(ManagerGame game) {
        return game.cupRound[game.turn];
    }

    public static boolean isSecondLeg(ManagerGame game) {
        return game.cupLeg[game.turn] != 0;
    }

    public static int[] getPickRatings(ManagerGame game) {
        return game.pickRatings;
    }

    public static int[] getBestRatings(ManagerGame game) {
        return game.bestRatings;
    }

    public static int[] getOpponentRatings(ManagerGame game) {
        return game.opponentRatings;
    }

    public static void setState(ManagerGame game, int state) {
        game.state = state;
    }

    public static void callRunState(ManagerGame game) {
        game.runState();
    }

    public static void callTickMatches(ManagerGame game) {
        game.tickMatches();
    }

    public static void callHandleOk(ManagerGame game) {
        game.handleOk();
    }

    public static String[] getCategoryNames() {
        return CATEGORY_NAMES;
    }

    public static String[] getCategoryLabels() {
        return CATEGORY_LABELS;
    }

    public static String[] getOutcomeNames() {
        return OUTCOME_NAMES;
    }

    public static String[] getCupRoundNames() {
        return CUP_ROUND_NAMES;
    }

    // Events from the canvas.

    public void paint(Graphics g) {
        // During highlights the whole screen is cleared and drawn by paintSide and Pitch;
        // otherwise the menu buffer is updated and copied.
        if (pitch != null) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            boolean goal = pitch.goalScored;
            // A goal Pitch has just shown is added for the side that scored, so the strip changes
            // before nextScene counts it.
            paintSide(g, getBits(lastMatch, 0, 63), homeScore + (goal && pitch.leftSide ? 1 : 0), 4);
            paintSide(g, getBits(lastMatch, 6, 63), awayScore + (goal && !pitch.leftSide ? 1 : 0), 18);
            pitch.paint(g);
            return;
        }
        if (menuItems == null) {
            buildMenu();
        }
        drawMenu();
        g.drawImage(menuBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** A team's name and score in the strip above the pitch. */
    private void paintSide(Graphics g, int team, int score, int y) {
        // The name in the team's colour index at the left, then the two-digit score in index 2
        // near the right edge, then the colour goes back to 0.
        setTeamColor(this, team);
        drawTextStatic(this, g, teamName(team), 2, y);
        setSpeed(this, 2);
        drawNumberStatic(this, g, score, 2, screenWidth - 16, y);
        setSpeed(this, 0);
    }

    public void keyPressed(int keyCode) {
        input(keyCode);
    }

    public void keyReleased(int keyCode) {
    }

    public void hideNotify() {
        // Forces a full redraw of the menu on the next paint.
        menuDirty = true;
    }

    public void commandAction() {
        input(0);
    }

    /** A key; 0 is the centre key. */
    private void input(int keyCode) {
        // During highlights any key skips to the next scene.
        if (pitch != null) {
            nextScene();
        } else if (keyCode == -1000) {
            leftKey();
        } else if (keyCode == -1001) {
            rightKey();
        } else {
            // Key code 0 from commandAction counts as FIRE; any other code is turned into a game
            // action by the canvas.
            int action = keyCode == 0 ? Canvas.FIRE : canvas.getGameAction(keyCode);
            if (action == Canvas.UP || action == Canvas.DOWN) {
                int i = selected + (action == Canvas.UP ? -1 : 1);
                // The selection never leaves the scrolling rows between head and the foot rows.
                if (i >= head && i < menuItems.size() - foot) {
                    select(i);
                }
            } else if ((action == Canvas.LEFT || action == Canvas.RIGHT) && menuState == BID) {
                // Left and right change a bid by 10 units, 0.10M, only on the bid screen.
                changeBid(action == Canvas.LEFT ? -10 : 10);
            } else if (action == Canvas.FIRE) {
                handleOk();
            }
        }
        // setMenuItems can leave menuItems null, so it is rebuilt here before the repaint.
        if (menuItems == null) {
            buildMenu();
        }
        canvas.repaint();
    }

    private boolean afterMatchDay() {
        // Covers USER_RESULT to SEASON_END; DAY_OFFERS is outside the range, so its keys follow
        // the offers rules.
        return menuState >= USER_RESULT && menuState <= SEASON_END;
    }

    private void leftKey() {
        // On the match-day screens this steps on; on the bid screen it returns to FOR_SALE and
        // keeps the bid; elsewhere it acts on the selected row.
        if (afterMatchDay()) {
            nextStep();
        } else if (menuState == BID) {
            open(FOR_SALE);
        } else {
            item(selected).onAction();
        }
    }

    private void rightKey() {
        // Exits from the main menu, goes back to the main menu from HUB and CHOOSE_TEAM, and to
        // HUB from most other screens; on the after-match screens it does nothing.
        if (menuState == MAIN_MENU) {
            midlet.exit();
        } else if (menuState == HUB || menuState == CHOOSE_TEAM) {
            open(MAIN_MENU);
        } else if (menuState == OFFERS || menuState == DAY_OFFERS) {
            // Carries out the accepted offers and drops the rest, so only the user's own bids
            // remain afterward.
            settleOffers();
            if (menuState == OFFERS) {
                open(HUB);
            } else {
                nextStep();
            }
        } else if (menuState == BID) {
            removeOfferStatic(this, userTeam, bidPlayer);
            open(FOR_SALE);
        } else if (!afterMatchDay()) {
            open(HUB);
        }
    }

    private void handleOk() {
        int size = menuItems.size();
        // The main menu ends with EXIT and the key row, so EXIT is size - 2 and the highlights
        // switch is size - 3, whether or not CONTINUE is shown.
        if (menuState == MAIN_MENU && selected == size - 2) {
            midlet.exit();
        } else if (menuState == MAIN_MENU && selected == size - 3) {
            RecordStorage.setSetting(!RecordStorage.getSetting());
            buildMenu();
            // The rebuilt menu has the same size, so this keeps the switch selected.
            select(size - 3);
        } else if (menuState == PICK_TEAM) {
            // OK on the pick screen plays the match day, but only when the user has a fixture this
            // week.
            if (nextMatch != -1) {
                tickMatches();
                state = 8;
                runState();
            }
        } else if (menuState == BID || afterMatchDay()) {
            leftKey();
        } else {
            item(selected).onAction();
        }
    }

    private void changeBid(int delta) {
        int i = findOfferStatic(this, userTeam, bidPlayer);
        if (i >= 0) {
            int units = getBits(offers[i], 17, UNITS);
            // The cap is the user's money in units less his other bids: 500 units of money with
            // 300 bid in all, 120 of it here, allows up to 320.
            int most = getMoney(teams[userTeam]) / 10000 - (totalBid(this) - units);
            // The lower bound of 1 is applied after the cap, so a cap below 1 still leaves 1.
            units = Math.max(1, Math.min(most, units + delta));
            offers[i] = setBits(offers[i], 17, UNITS, units);
            // Marks the second-to-last row for redraw instead of rebuilding the menu.
            itemFlags = setFlag(itemFlags, menuItems.size() - 2, true);
        }
    }

    // The menu engine.

    private RowItem item(int i) {
        return (RowItem) menuItems.elementAt(i);
    }

    /**
     * Sums the row heights from from up to, but not including, to.
     */
    private int heightOf(int from, int to) {
        int height = 0;
        for (int i = from; i < to; i++) {
            height += RowItem.getHeight(item(i));
        }
        return height;
    }

    private void select(int i) {
        item(selected).setHighlighted(false);
        selected = i;
        item(i).setHighlighted(true);
        int n = menuItems.size();
        // room is what is left for scrolling rows after the fixed head and foot rows.
        int room = screenHeight - heightOf(0, head) - heightOf(n - foot, n);
        if (i < top) {
            top = i;
        }
        // Moves top down until rows top to i fit: with room 80, rows 10 high, top 0 and i 8, rows
        // 0 to 8 need 90, so top becomes 1.
        while (top < i && heightOf(top, i + 1) > room) {
            top++;
        }
        menuDirty = true;
    }

    private void open(int menuState) {
        this.menuState = menuState;
        buildMenu();
    }

    private void drawMenu() {
        Graphics g = menuGraphics;
        int n = menuItems.size();
        // Without menuDirty nothing is cleared, and only rows whose itemFlags bit is set are
        // repainted.
        if (menuDirty) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        int y = 0;
        for (int i = 0; i < head; i++) {
            y = drawItem(g, i, y);
        }
        int bottom = screenHeight - heightOf(n - foot, n);
        // Scrolling rows are drawn from top while the next one fits above the foot rows.
        for (int i = top; i < n - foot && y + heightOf(i, i + 1) <= bottom; i++) {
            y = drawItem(g, i, y);
        }
        for (int i = n - foot; i < n; i++) {
            // Foot rows are laid from above the bottom edge downward, so the last one ends at the
            // screen height.
            bottom = drawItem(g, i, bottom);
        }
        menuDirty = false;
        itemFlags = 0;
    }

    private int drawItem(Graphics g, int i, int y) {
        int height = RowItem.getHeight(item(i));
        // Each row is cleared before it is painted, so a single row can be redrawn over old
        // pixels.
        if (menuDirty || getField(itemFlags, i)) {
            g.setColor(0);
            g.fillRect(0, y, screenWidth, height);
            item(i).paint(g, y);
        }
        return y + height;
    }

    private void addText(Vector v, String text, int action) {
        v.addElement(new RowItem(this, text, 0, action));
    }

    private void buildMenu() {
        // Loading first means the rows are made from the restored world.
        if (restoreRequested) {
            restoreRequested = false;
            load();
        }
        Vector v = new Vector();
        menuItems = v;
        head = 0;
        // Every menu ends with one key row, added last, so foot is at least 1.
        foot = 1;
        int first = 0;
        int keys = 5;
        if (menuState == MAIN_MENU) {
            addText(v, "NEW GAME", CHOOSE_TEAM);
            // CONTINUE is offered only when a save exists.
            if (RecordStorage.hasSaveGame()) {
                addText(v, "CONTINUE", 104);
            }
            addText(v, RecordStorage.getSetting() ? "HIGHLIGHTS ON" : "HIGHLIGHTS OFF", 107);
            addText(v, "EXIT", 107);
            keys = 0;
        } else if (menuState == CHOOSE_TEAM) {
            v.addElement(new RowItem(this, "CHOOSE TEAM", 3, -1));
            for (int t = 0; t < 64; t++) {
                v.addElement(new RowItem(this, 20, t, 106));
            }
            head = 1;
            keys = 0;
        } else if (menuState == HUB) {
            v.addElement(new RowItem(this, 15, 0, -1));
            head = 1;
            if (saveFailed) {
                addText(v, "NOT SAVED", -1);
            }
            addText(v, "PICK TEAM", PICK_TEAM);
            addText(v, "TRANSFER LIST", TRANSFER_LIST);
            addText(v, "FOR SALE", FOR_SALE);
            addText(v, "OFFERS RECEIVED", OFFERS);
            if (nextMatch != -1) {
                addText(v, "OPPONENT", OPPONENT);
            }
            addText(v, "LEAGUE RESULTS", LEAGUE_RESULTS);
            addText(v, "CUP TIES", CUP_TIES);
            addText(v, "TABLES", TABLES);
            addText(v, "PLAY MATCH DAY", 102);
            keys = 6;
        } else if (menuState == PICK_TEAM || menuState == TRANSFER_LIST) {
            boolean pick = menuState == PICK_TEAM;
            v.addElement(new RowItem(this, pick ? 2 : 4, 0, -1));
            picked = 0;
            listed = 0;
            for (int p = 0; p < players.length; p++) {
                if (teamOf(p) == userTeam) {
                    v.addElement(new RowItem(this, pick ? 1 : 3, p, pick ? 100 : 101));
                    picked += getField(players[p], 40) ? 1 : 0;
                    listed += getField(players[p], 45) ? 1 : 0;
                }
            }
            v.addElement(new RowItem(this, 10, 0, -1));
            head = 1;
            foot = 2;
            keys = pick ? 1 : 2;
        } else if (menuState == FOR_SALE) {
            v.addElement(new RowItem(this, 17, 0, -1));
            head = 1;
            for (int p = 0; p < players.length; p++) {
                if (teamOf(p) != userTeam && getField(players[p], 45)) {
                    // Remembers the row of the player last bid for, so the selection starts there
                    // on return from BID.
                    first = p == bidPlayer ? v.size() : first;
                    v.addElement(new RowItem(this, 16, p, 103));
                }
            }
            // TOTAL BID is item size() - 5, which RowItem redraws when a bid is withdrawn.
            v.addElement(new RowItem(this, 22, 0, -1));
            v.addElement(new RowItem(this, 21, 0, -1));
            v.addElement(new RowItem(this, 18, 0, -1));
            v.addElement(new RowItem(this, 10, 0, -1));
            foot = 5;
            keys = 3;
        } else if (menuState == BID) {
            v.addElement(new RowItem(this, 16, bidPlayer, -1));
            v.addElement(new RowItem(this, 10, 0, -1));
            foot = 2;
            keys = 8;
        } else if (menuState == OFFERS || menuState == DAY_OFFERS) {
            for (int i = 0; i < offerCount; i++) {
                if (getBits(offers[i], 0, 63) != userTeam) {
                    v.addElement(new RowItem(this, 19, i, 105));
                }
            }
            keys = 9;
        } else if (menuState == OPPONENT) {
            // bestRatings takes the higher of the best eleven and the pick in each category, so it
            // is never below pickRatings, which the layout of OUTCOME_NAMES relies on.
            int[] best = ratings(eleven(userTeam, false));
            pickRatings = ratings(eleven(userTeam, true));
            opponentRatings = ratings(eleven(getOpponent(this), false));
            for (int i = 0; i < 7; i++) {
                best[i] = Math.max(best[i], pickRatings[i]);
            }
            bestRatings = best;
            v.addElement(new RowItem(this, 15, 0, -1));
            for (int i = 0; i < 12; i++) {
                v.addElement(new RowItem(this, 11, i, -1));
            }
        } else if (menuState == CUP_TIES || menuState == DAY_RESULTS && cupWeek) {
            v.addElement(new RowItem(this, 9, 4, -1));
            v.addElement(new RowItem(this, 14, 0, -1));
            for (int k = 0; k < tieCount[turn]; k++) {
                v.addElement(new RowItem(this, 8, k, -1));
            }
        } else if (menuState == LEAGUE_RESULTS || menuState == DAY_RESULTS) {
            for (int d = 0; d < 4; d++) {
                v.addElement(new RowItem(this, 9, d, -1));
                for (int k = 0; k < 8; k++) {
                    v.addElement(new RowItem(this, 7, 8 * d + k, -1));
                }
            }
        } else if (menuState == TABLES || menuState == DAY_TABLES) {
            for (int d = 0; d < 4; d++) {
                v.addElement(new RowItem(this, 6, d, -1));
                for (int r = 0; r < 16; r++) {
                    v.addElement(new RowItem(this, 5, 16 * d + r, -1));
                }
            }
        } else if (menuState == USER_RESULT) {
            v.addElement(new RowItem(this, 8, -1, -1));
        } else if (menuState == SEASON_END) {
            for (int i = 0; i < seasonRows.size(); i++) {
                v.addElement(seasonRows.elementAt(i));
            }
        }
        // The key row gets 10 on the after-match screens and the value of keys on all others.
        v.addElement(new RowItem(this, 12, afterMatchDay() ? 10 : keys, -1));
        top = head;
        itemFlags = 0;
        menuDirty = true;
        selected = 0;
        // A menu with no scrolling rows keeps selected at 0 and highlights nothing.
        if (head < v.size() - foot) {
            select(Math.max(first, head));
        }
    }

    // Running the game.

    private void runState() {
        // State 7 builds a new world for the chosen userTeam, picks his best eleven, opens the
        // transfer market and clears any old save before opening HUB.
        if (state == 7) {
            newWorld();
            // The user starts with his best eleven picked.
            int[] side = eleven(userTeam, false);
            for (int i = 0; i < side.length; i++) {
                players[side[i]] = setFlag(players[side[i]], 40, true);
            }
            aiTransfers();
            RecordStorage.resetSaveGame();
            open(HUB);
        } else if (state == 8) {
            // Highlights run only when the user played and the setting is on; otherwise the
            // after-match screens start at once.
            if (userPlayed && RecordStorage.getSetting()) {
                startScenes();
            } else {
                goStep(0);
            }
        }
    }

    private void nextStep() {
        int i = 0;
        // menuState must be one of STEPS; the search finds its index and the walk resumes after
        // it.
        while (STEPS[i] != menuState) {
            i++;
        }
        goStep(i + 1);
    }

    private void goStep(int first) {
        int i = first;
        // HUB always applies, so the walk stops at the last entry at the latest.
        while (!stepApplies(STEPS[i])) {
            i++;
        }
        // endSeason runs before advance, so the coming week is worked out from the fresh season.
        if (STEPS[i] == SEASON_END) {
            endSeason();
        }
        // Passing index 4 runs advance and save once: from DAY_TABLES the walk starts at 3 and
        // passes 4, while leaving DAY_OFFERS starts at 5 and does not repeat it.
        if (first <= SAVE_STEP && i >= SAVE_STEP) {
            advance();
            save();
        }
        open(STEPS[i]);
    }

    private boolean stepApplies(int step) {
        // DAY_TABLES is skipped in cup weeks, and DAY_OFFERS needs an offer from another team.
        if (step == USER_RESULT) {
            return userPlayed;
        } else if (step == DAY_TABLES) {
            return !cupWeek;
        } else if (step == DAY_OFFERS) {
            for (int i = 0; i < offerCount; i++) {
                if (getBits(offers[i], 0, 63) != userTeam) {
                    return true;
                }
            }
            return false;
        } else if (step == SEASON_END) {
            // The season ends only after league day 30 with both cups decided.
            return leagueDay == 30 && cupOver(0) && cupOver(1);
        }
        return true;
    }

    private void startScenes() {
        int home = getBits(lastMatch, 12, 15);
        int away = getBits(lastMatch, 16, 15);
        // One scene per goal plus one to three others: a 2-1 result gives two scenes of 3 (home
        // goals), one of 1 (away goal) and one to three of 0 or 2, chances that do not score, so 4
        // to 6 scenes.
        scenes = new int[home + away + 1 + random.nextInt(3)];
        for (int i = 0; i < scenes.length; i++) {
            scenes[i] = i < home ? 3 : i < home + away ? 1 : 2 * random.nextInt(2);
        }
        shuffle(scenes, scenes.length);
        // Kits are the team numbers modulo 4, and the away kit moves on by one on a clash.
        homeKit = getBits(lastMatch, 0, 63) % 4;
        awayKit = getBits(lastMatch, 6, 63) % 4;
        if (awayKit == homeKit) {
            awayKit = (awayKit + 1) % 4;
        }
        homeScore = 0;
        awayScore = 0;
        scene = -1;
        // The ticks run where the keys and paints do, one at a time.
        final Display display = Display.getDisplay(midlet);
        final Runnable step = new Runnable() {
            public void run() {
                tick();
            }
        };
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                display.callSerially(step);
            }
        }, 100, 100);
        // With pitch null, this first call counts no goal and starts scene 0.
        nextScene();
    }

    /** One step of the scene; it ends a few ticks after matchOver, or when it never comes. */
    void tick() {
        if (pitch != null) {
            pitch.update();
            // After matchOver a scene lasts 20 more ticks, two seconds, if a goal was scored and 3
            // otherwise; without matchOver it is cut off at 399 ticks.
            if (pitch.matchOver ? ++overTicks > (pitch.goalScored ? 20 : 3) : ++sceneTicks >= 399) {
                nextScene();
            }
            canvas.repaint();
        }
    }

    private void nextScene() {
        // The goal of the scene being left is counted from its scene bits, whether the scene ran
        // to the end or was skipped.
        if (pitch != null && (scenes[scene] & 1) != 0) {
            if ((scenes[scene] & 2) != 0) {
                homeScore++;
            } else {
                awayScore++;
            }
        }
        if (++scene < scenes.length) {
            pitch = new Pitch(this, random.nextLong(), (scenes[scene] & 2) != 0, (scenes[scene] & 1) != 0);
            pitch.start();
            sceneTicks = 0;
            overTicks = 0;
        } else {
            // After the last scene the timer stops and the after-match screens begin.
            pitch = null;
            timer.cancel();
            goStep(0);
        }
    }

    /** Puts the first n values in a random order. */
    private void shuffle(int[] values, int n) {
        // Fisher–Yates over the first n entries; entries from n on stay where they are.
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = values[i];
            values[i] = values[j];
            values[j] = swap;
        }
    }

    private int teamOf(int player) {
        return getBits(players[player], 46, 63);
    }

    private int divisionOf(int team) {
        return getBits(teams[team], 32, 3);
    }

    private void addMoney(int team, int money) {
        // Money is held in whole currency, so callers multiply units by 10000.
        teams[team] = setBits(teams[team], 0, MONEY, getMoney(teams[team]) + money);
    }

    private long fixture(int home, int away, int competition) {
        // Goals, gate and flags start at zero; the competition goes to bits 44 to 46.
        return home | (long) away << 6 | (long) competition << 44;
    }

    private boolean involves(long fixture, int team) {
        return getBits(fixture, 0, 63) == team || getBits(fixture, 6, 63) == team;
    }

    private long noteUser(long fixture) {
        if (involves(fixture, userTeam)) {
            // Keeps the last user fixture passed in, as he has at most one per day.
            lastMatch = fixture;
            userPlayed = true;
        }
        return fixture;
    }

    private void newWorld() {
        offerCount = 0;
        for (int t = 0; t < 64; t++) {
            int division = t / 16;
            // Division 0 starts with 6,000,000 to 6,990,000 and division 3 with 1,500,000 to
            // 2,490,000.
            teams[t] = setBits(setBits(0, 32, 3, division), 0, MONEY, ((4 - division) * 150 + random.nextInt(100)) * 10000);
            for (int j = 0; j < 16; j++) {
                // Half of each squad lean to attack, half to defence.
                int quality = 22 - 4 * division;
                // Quality runs from 22 in division 0 down to 10 in division 3; each rating varies
                // by up to 4 each way, the favoured one gets 4 more, and both are clamped to 1 to
                // 31.
                int attack = quality + random.nextInt(9) - 4 + 4 * (j % 2);
                int defence = quality + random.nextInt(9) - 4 + 4 * (1 - j % 2);
                // The random low byte gives the two name indices.
                long v = random.nextInt(256);
                v = setBits(v, 13, 31, Math.max(1, Math.min(31, attack)));
                v = setBits(v, 18, 31, Math.max(1, Math.min(31, defence)));
                // A value from 17 to 33.
                v = setBits(v, 23, 63, 17 + random.nextInt(17));
                // Full fitness, 3.
                v = setBits(v, 38, 3, 3);
                // Players 16t to 16t + 15 start at team t.
                players[16 * t + j] = setBits(v, 46, 63, t);
            }
        }
        newSeason();
    }

    private void newSeason() {
        // order and table list the teams division by division; table rows hold only the team
        // number, so goals and points restart at zero.
        int row = 0;
        for (int d = 0; d < 4; d++) {
            for (int t = 0; t < 64; t++) {
                if (divisionOf(t) == d) {
                    order[row] = t;
                    table[row++] = t;
                }
            }
        }
        for (int p = 0; p < players.length; p++) {
            // Clears the matches played and the bookings for the new season.
            players[p] = setBits(setBits(players[p], 29, 63, 0), 35, 7, 0);
        }
        leagueDay = 0;
        cupWeek = false;
        // With turn 1, the first advance into a cup week picks cup 0.
        turn = 1;
        for (int c = 0; c < 2; c++) {
            // All 64 teams enter both cups, so the rounds have 32, 16, 8, 4, 2 and 1 ties.
            cupTeams[c] = -1L;
            cupRound[c] = 0;
            cupLeg[c] = 0;
            drawCup(c);
        }
        fixtures(0, leagueFixtures);
        findNextMatch();
    }

    /** The league fixtures of a match day: each division plays a double round robin. */
    private void fixtures(int day, long[] out) {
        // Circle method: slot 15 stays fixed while slots 0 to 14 rotate with round = day % 15,
        // giving eight pairs that cover all 16 slots.
        int round = day % 15;
        for (int d = 0; d < 4; d++) {
            for (int k = 0; k < 8; k++) {
                // For k above 0 the pair is round - k and round + k modulo 15; k = 0 pairs slot 15
                // with slot round.
                int a = k == 0 ? 15 : (round + 15 - k) % 15;
                int b = (round + k) % 15;
                // Home and away alternate with the parity of round + k and flip for days 15 to 29:
                // on day 0 slot 0 is at home to slot 15, on day 15 slot 15 is at home to slot 0.
                if (((round + k) % 2 == 0) != (day >= 15)) {
                    int swap = a;
                    a = b;
                    b = swap;
                }
                out[8 * d + k] = fixture(order[16 * d + a], order[16 * d + b], d);
            }
        }
    }

    private void findNextMatch() {
        // A cup week searches the current ties and a league week the fixtures for leagueDay; after
        // day 30 outside a cup week nothing is searched and nextMatch stays -1.
        nextMatch = -1;
        long[] week = leagueFixtures;
        int count = 0;
        if (cupWeek) {
            week = cupTies[turn];
            count = tieCount[turn];
        } else if (leagueDay < 30) {
            week = new long[32];
            fixtures(leagueDay, week);
            count = 32;
        }
        for (int k = 0; k < count; k++) {
            if (involves(week[k], userTeam)) {
                nextMatch = week[k];
            }
        }
    }

    /** After a match day: the next week is a cup week or a league match day. */
    private void advance() {
        // A cup week follows when a cup is still open and either the league is over or a league
        // day was just played with leagueDay not a multiple of 3: days 1 and 2 of each three are
        // followed by a cup week, day 3 by another league day.
        cupWeek = !(cupOver(0) && cupOver(1)) && (leagueDay == 30 || !cupWeek && leagueDay % 3 != 0);
        if (cupWeek) {
            // The cups take turns, but an open cup keeps the turn when the other is over.
            turn = cupOver(turn ^ 1) ? turn : turn ^ 1;
            // Bit 43 on the first tie means this cup's last week was played, so its next week is
            // prepared; a fresh draw has it clear.
            if (getField(cupTies[turn][0], 43)) {
                prepareCup(turn);
            }
        }
        findNextMatch();
    }

    private boolean cupOver(int cup) {
        // A cup is over once its single final tie is played.
        return cupRound[cup] == 5 && getField(cupTies[cup][0], 43);
    }

    private void drawCup(int cup) {
        // The teams still in are shuffled and paired in the order drawn.
        int[] still = new int[64];
        int n = 0;
        for (int t = 0; t < 64; t++) {
            if (getField(cupTeams[cup], t)) {
                still[n++] = t;
            }
        }
        shuffle(still, n);
        for (int k = 0; k < n / 2; k++) {
            cupTies[cup][k] = fixture(still[2 * k], still[2 * k + 1], 4);
        }
        tieCount[cup] = n / 2;
    }

    /** The cup's next week: League Cup second legs, the other cup's replays, or a new round. */
    private void prepareCup(int cup) {
        long[] ties = cupTies[cup];
        int n = 0;
        // Only rounds before the semi-finals have a second match, and only after a first one.
        if (cupRound[cup] < 4 && cupLeg[cup] == 0) {
            for (int k = 0; k < tieCount[cup]; k++) {
                long f = ties[k];
                int homeGoals = getBits(f, 12, 15);
                int awayGoals = getBits(f, 16, 15);
                // Cup 0 gives every tie a second leg at the other ground; cup 1 replays only drawn
                // ties.
                if (cup == 0 || homeGoals == awayGoals) {
                    long again = fixture(getBits(f, 6, 63), getBits(f, 0, 63), 4);
                    // Home and away swap, so the carried goals swap too: after A 2-1 B the second
                    // leg B v A carries 1 in bits 47 to 50 for B and 2 in bits 51 to 54 for A; n
                    // never passes k, so no unread tie is overwritten.
                    ties[n++] = cup == 0 ? setBits(setBits(again, 47, 15, awayGoals), 51, 15, homeGoals) : again;
                }
            }
        }
        // With no second matches, or after a second leg, the round moves on and the teams still in
        // are drawn again.
        if (n > 0) {
            tieCount[cup] = n;
            cupLeg[cup] = 1;
        } else {
            cupRound[cup]++;
            cupLeg[cup] = 0;
            drawCup(cup);
        }
    }

    private void tickMatches() {
        // The user's bids are settled before the day's matches, and other teams' listings and bids
        // are renewed after them.
        answerBids();
        userPlayed = false;
        if (cupWeek) {
            playCupWeek();
        } else {
            playLeagueDay();
        }
        aiTransfers();
    }

    private void playLeagueDay() {
        // The fixtures are recomputed for the day, so the stored list matches the results screen.
        fixtures(leagueDay, leagueFixtures);
        for (int k = 0; k < 32; k++) {
            long f = noteUser(play(leagueFixtures[k], false));
            leagueFixtures[k] = f;
            int home = getBits(f, 12, 15);
            int away = getBits(f, 16, 15);
            addToTable(getBits(f, 0, 63), home, away);
            addToTable(getBits(f, 6, 63), away, home);
        }
        leagueDay++;
        for (int d = 0; d < 4; d++) {
            // Best first: points, then goal difference, then goals for.
            for (int i = 16 * d + 1; i < 16 * d + 16; i++) {
                long row = table[i];
                int j = i;
                // Insertion sort within each division by rank; rows of equal rank keep their
                // order.
                while (j > 16 * d && rank(table[j - 1]) < rank(row)) {
                    table[j] = table[j - 1];
                    j--;
                }
                table[j] = row;
            }
        }
    }

    private int rank(long row) {
        int goalsFor = getBits(row, 6, 255);
        // Points weigh most, then goal difference offset by 256 to stay positive, then goals for:
        // 10 points, 12 for and 8 against give (10 << 20) + (260 << 9) + 12.
        return (getBits(row, 22, 127) << 20) + ((goalsFor - getBits(row, 14, 255) + 256) << 9) + goalsFor;
    }

    private void addToTable(int team, int goalsFor, int goalsAgainst) {
        // Scans all rows because the table is kept sorted, not by team; goal totals stop at 255.
        for (int i = 0; i < 64; i++) {
            long row = table[i];
            if (getBits(row, 0, 63) == team) {
                row = setBits(row, 6, 255, Math.min(255, getBits(row, 6, 255) + goalsFor));
                row = setBits(row, 14, 255, Math.min(255, getBits(row, 14, 255) + goalsAgainst));
                int points = goalsFor > goalsAgainst ? 3 : goalsFor == goalsAgainst ? 1 : 0;
                table[i] = setBits(row, 22, 127, getBits(row, 22, 127) + points);
            }
        }
    }

    private void playCupWeek() {
        int round = cupRound[turn];
        for (int k = 0; k < tieCount[turn]; k++) {
            // The final, round 5, is played as neutral, with no home bonus.
            long f = play(cupTies[turn][k], round == 5);
            int homeGoals = getBits(f, 12, 15);
            int awayGoals = getBits(f, 16, 15);
            // Ties that need a winner now: semi-finals and final, any second leg or replay, and
            // cup 1 first matches that were not drawn; cup 0 first legs wait for their return.
            if (round >= 4 || cupLeg[turn] != 0 || turn == 1 && homeGoals != awayGoals) {
                // A winner is needed: on aggregate after a second leg, after extra time, or by a
                // decider.
                int home = homeGoals + getBits(f, 47, 15);
                int away = awayGoals + getBits(f, 51, 15);
                if (home == away) {
                    // Extra time is three chances each with no edge, added to this match's score
                    // and flagged in bit 42.
                    int extraHome = goals(0, 3);
                    int extraAway = goals(0, 3);
                    f = setBits(setBits(f, 12, 15, homeGoals + extraHome), 16, 15, awayGoals + extraAway);
                    f = setFlag(f, 42, true);
                    home += extraHome;
                    away += extraAway;
                }
                // Still level after extra time, the winner is decided by a coin toss.
                boolean homeWins = home == away ? random.nextInt(2) == 0 : home > away;
                // The loser's bit is cleared from the cup's team set, so the next drawCup leaves
                // him out.
                cupTeams[turn] = setFlag(cupTeams[turn], getBits(f, homeWins ? 6 : 0, 63), false);
                if (round == 5) {
                    cupWinner[turn] = getBits(f, homeWins ? 0 : 6, 63);
                }
            }
            cupTies[turn][k] = noteUser(f);
        }
    }

    /** Plays a fixture: the goals, the gate and what the match does to both squads. */
    private long play(long f, boolean neutral) {
        int home = getBits(f, 0, 63);
        int away = getBits(f, 6, 63);
        int[] homeSide = eleven(home, home == userTeam);
        int[] awaySide = eleven(away, away == userTeam);
        int[] homeRatings = ratings(homeSide);
        int[] awayRatings = ratings(awaySide);
        // The home side gets 30 more edge unless the match is neutral; each side has 12 chances.
        f = setBits(f, 12, 15, goals(edge(homeRatings, awayRatings) + (neutral ? 0 : 30), 12));
        f = setBits(f, 16, 15, goals(edge(awayRatings, homeRatings), 12));
        int place = 0;
        for (int i = 0; i < 64; i++) {
            // place is the home team's position 0 to 15 in its division, as each division has 16
            // rows.
            place = getBits(table[i], 0, 63) == home ? i % 16 : place;
        }
        // A division 0 leader draws 24000 + 6400 plus up to 2999, at most 33399, which fits the
        // 16-bit gate field; the home team earns ten times the gate.
        int gate = (4 - divisionOf(home)) * 6000 + (16 - place) * 400 + random.nextInt(3000);
        addMoney(home, gate * 10);
        afterMatch(home, homeSide);
        afterMatch(away, awaySide);
        // Bit 43 marks the fixture as played.
        return setFlag(setBits(f, 26, 65535, gate), 43, true);
    }

    private int edge(int[] us, int[] them) {
        // Attack is set against the other side's defence and the other categories against the same
        // ones, weighted 8, 4, 4 and 2.
        return 8 * (us[0] - them[1]) + 4 * (us[2] - them[2]) + 4 * (us[3] - them[3])
                + 2 * (us[4] - them[4] + us[5] - them[5] + us[6] - them[6]);
    }

    /** Goals from a number of chances; with no edge a side scores 1.3 in twelve. */
    private int goals(int edge, int chances) {
        // Each chance scores with likelihood in 1200, kept to 15 to 450: no edge gives 130, so 12
        // chances average 1.3 goals, and an edge of 30 gives 160 and 1.6.
        int likelihood = Math.max(15, Math.min(450, 130 + edge));
        int goals = 0;
        for (int i = 0; i < chances; i++) {
            goals += random.nextInt(1200) < likelihood ? 1 : 0;
        }
        return goals;
    }

    /**
     * The user's side is his pick (the first eleven picked); another team's is its best eleven
     * of those who are neither injured nor banned.
     */
    private int[] eleven(int team, boolean userPick) {
        int[] squad = new int[players.length];
        int n = 0;
        for (int p = 0; p < players.length; p++) {
            // Bits 41 to 44 cover both injury and ban, so a player with either is left out; the
            // user's side also needs the picked flag.
            if (teamOf(p) == team && getBits(players[p], 41, 15) == 0 && (!userPick || getField(players[p], 40))) {
                squad[n++] = p;
            }
        }
        int size = Math.min(11, n);
        // A partial selection sort moves the 11 strongest to the front; the user's pick keeps
        // player-number order and is cut to 11.
        for (int i = 0; i < size && !userPick; i++) {
            for (int j = i + 1; j < n; j++) {
                if (strength(squad[j]) > strength(squad[i])) {
                    int swap = squad[i];
                    squad[i] = squad[j];
                    squad[j] = swap;
                }
            }
        }
        int[] side = new int[size];
        System.arraycopy(squad, 0, side, 0, size);
        return side;
    }

    private int strength(int player) {
        long v = players[player];
        // Attack plus defence plus 4 per fitness point.
        return getBits(v, 13, 31) + getBits(v, 18, 31) + 4 * getBits(v, 38, 3);
    }

    /** The seven category ratings of a side, each as if it had eleven players. */
    private int[] ratings(int[] side) {
        int[] r = new int[7];
        for (int i = 0; i < side.length; i++) {
            long v = players[side[i]];
            int attack = getBits(v, 13, 31);
            int defence = getBits(v, 18, 31);
            r[0] += attack;
            r[1] += defence;
            r[2] += (attack + defence) / 2;
            // Fitness rates 10 per point, so 0 to 30 for a full side.
            r[3] += 10 * getBits(v, 38, 3);
            r[4] += Math.min(31, getBits(v, 23, 63) - 16);
            // Star is the best single attack or defence in the side, multiplied by 11 so that the
            // division below leaves it whole.
            r[5] = Math.max(r[5], 11 * Math.max(attack, defence));
            r[6] += 31 - 4 * getBits(v, 35, 7);
        }
        for (int i = 0; i < 7; i++) {
            // Divides by 11 whatever the side's size, so a side short of players rates lower.
            r[i] /= 11;
        }
        return r;
    }

    private void afterMatch(int team, int[] side) {
        for (int p = 0; p < players.length; p++) {
            if (teamOf(p) != team) {
                continue;
            }
            long v = players[p];
            // Injuries and bans count down each match day the team plays.
            v = setBits(v, 41, 3, Math.max(0, getBits(v, 41, 3) - 1));
            v = setBits(v, 43, 3, Math.max(0, getBits(v, 43, 3) - 1));
            // Whether p was in the side that played.
            boolean played = false;
            for (int i = 0; i < side.length; i++) {
                played |= side[i] == p;
            }
            if (played) {
                v = setBits(v, 38, 3, Math.max(0, getBits(v, 38, 3) - 1));
                v = setBits(v, 29, 63, Math.min(63, getBits(v, 29, 63) + 1));
                if (random.nextInt(10) == 0) {
                    // A tenth of the matches bring a booking; the count wraps at 8, and each even
                    // count gives a one-match ban.
                    int bookings = (getBits(v, 35, 7) + 1) & 7;
                    v = setBits(v, 35, 7, bookings);
                    if (bookings % 2 == 0) {
                        v = setBits(v, 43, 3, 1);
                    }
                }
                if (random.nextInt(40) == 0) {
                    v = setBits(v, 41, 3, 1 + random.nextInt(3));
                }
                // An injured or banned player loses his place in the pick.
                v = setFlag(v, 40, getField(v, 40) && getBits(v, 41, 15) == 0);
            } else {
                // Resting restores one fitness point, up to 3.
                v = setBits(v, 38, 3, Math.min(3, getBits(v, 38, 3) + 1));
            }
            players[p] = v;
        }
    }

    private void endSeason() {
        Vector rows = new Vector();
        // The top two of divisions 1 to 3 go up and the bottom two of the division above go down,
        // read from the sorted table before newSeason clears it.
        for (int d = 1; d < 4; d++) {
            rows.addElement(new RowItem(this, "UP TO DIV " + d, 3, -1, 4));
            for (int i = 0; i < 2; i++) {
                rows.addElement(moveTeam(16 * d + i, d - 1));
            }
            rows.addElement(new RowItem(this, "DOWN TO DIV " + (d + 1), 3, -1, 4));
            for (int i = 14; i < 16; i++) {
                rows.addElement(moveTeam(16 * (d - 1) + i, d));
            }
        }
        rows.addElement(new RowItem(this, "CUP WINNERS", 3, -1, 4));
        for (int c = 0; c < 2; c++) {
            rows.addElement(new RowItem(this, teamName(cupWinner[c]), cupWinner[c] == userTeam ? 1 : 0, -1));
        }
        seasonRows = rows;
        // newSeason rebuilds order and table from the new divisions and draws the cups again.
        newSeason();
    }

    /** Moves the team of a table row to a division, and names it in a row. */
    private RowItem moveTeam(int row, int division) {
        // Only the division bits change; the team's table row is left for newSeason.
        int team = getBits(table[row], 0, 63);
        teams[team] = setBits(teams[team], 32, 3, division);
        return new RowItem(this, teamName(team), team == userTeam ? 1 : 0, -1);
    }

    // Transfers.

    private void removeOffer(int i) {
        // Removing a user bid also clears the player's bit 59.
        if (getBits(offers[i], 0, 63) == userTeam) {
            int player = getBits(offers[i], 6, 2047);
            players[player] = setFlag(players[player], 59, false);
        }
        // Shifts the later offers down one place, so loops that remove offers run from the end.
        System.arraycopy(offers, i + 1, offers, i, offerCount - i - 1);
        offerCount--;
    }

    private void transfer(int player, int buyer, int units) {
        // Money moves at 10000 per unit; the player joins the buyer unpicked and unlisted.
        addMoney(teamOf(player), units * 10000);
        addMoney(buyer, -units * 10000);
        long v = setFlag(setFlag(players[player], 40, false), 45, false);
        players[player] = setBits(v, 46, 63, buyer);
    }

    /** The user's bids: one at the player's value or more buys him, a lower one is dropped. */
    private void answerBids() {
        // Runs from the end because removeOffer shifts later entries; every user bid is removed,
        // and only one of at least offerAmount buys the player.
        for (int i = offerCount - 1; i >= 0; i--) {
            long offer = offers[i];
            if (getBits(offer, 0, 63) == userTeam) {
                int player = getBits(offer, 6, 2047);
                int units = getBits(offer, 17, UNITS);
                removeOffer(i);
                if (units >= offerAmount(players[player])) {
                    transfer(player, userTeam, units);
                }
            }
        }
    }

    /** Leaving Offers received: the accepted bids are carried out, the others dropped. */
    private void settleOffers() {
        // Only other teams' bids are handled; if two accepted bids are for one player, the first
        // carried out moves him and the second finds him gone.
        for (int i = offerCount - 1; i >= 0; i--) {
            long offer = offers[i];
            int player = getBits(offer, 6, 2047);
            if (getBits(offer, 0, 63) != userTeam) {
                removeOffer(i);
                if (getField(offer, 45) && teamOf(player) == userTeam) {
                    transfer(player, getBits(offer, 0, 63), getBits(offer, 17, UNITS));
                }
            }
        }
    }

    /** Other teams list a few players afresh, and bid for the user's listed players. */
    private void aiTransfers() {
        // Every other team's player is unlisted, then 12 random draws list some again; draws that
        // hit the user's players or repeat leave fewer listed.
        for (int p = 0; p < players.length; p++) {
            if (teamOf(p) != userTeam) {
                players[p] = setFlag(players[p], 45, false);
            }
        }
        for (int i = 0; i < 12; i++) {
            int p = random.nextInt(players.length);
            if (teamOf(p) != userTeam) {
                players[p] = setFlag(players[p], 45, true);
            }
        }
        for (int p = 0; p < players.length; p++) {
            if (teamOf(p) == userTeam && getField(players[p], 45)) {
                for (int k = 0; k < 3; k++) {
                    int bidder = random.nextInt(64);
                    // Bids run from 80 to 120 percent of value: a 310-unit player draws 248 to
                    // 372.
                    int units = offerAmount(players[p]) * (80 + random.nextInt(41)) / 100;
                    // Each of the three tries bids only for another team, half the time, when that
                    // team has the money, and at most once per team and player.
                    if (bidder != userTeam && random.nextInt(2) == 0 && getMoney(teams[bidder]) >= units * 10000
                            && findOfferStatic(this, bidder, p) == -1) {
                        addOfferStatic(this, bidder, p, units);
                    }
                }
            }
        }
    }

    // Save and continue: the same steps write the game and read it back.

    private void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        // Marked as failed until writeSaveGame reports success; an IOException leaves it failed.
        saveFailed = true;
        try {
            saveOrLoad();
            saveFailed = !RecordStorage.writeSaveGame(bytes.toByteArray(), bytes.size());
        } catch (IOException ex) {
            // Nothing is written.
        }
        out = null;
    }

    private void load() {
        byte[] data = new byte[SAVE_SIZE];
        // Reads at most SAVE_SIZE bytes, and size is how many were read.
        int size = RecordStorage.readSaveGame(data);
        in = new DataInputStream(new ByteArrayInputStream(data, 0, size));
        try {
            saveOrLoad();
        } catch (IOException ex) {
            // A short save leaves the rest as it was.
        }
        in = null;
        // nextMatch is not saved, so it is worked out again from the loaded state.
        findNextMatch();
    }

    private long io(long value) throws IOException {
        // One call both reads and writes: reading ignores value and returns the stored one,
        // writing stores value and returns it, so saveOrLoad assigns the result either way.
        if (in != null) {
            return in.readLong();
        }
        out.writeLong(value);
        return value;
    }

    private void io(long[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = io(values[i]);
        }
    }

    private void io(int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = (int) io(values[i]);
        }
    }

    private void saveOrLoad() throws IOException {
        // A fresh seed, written and then used, lets the Random go on alike after a restore.
        random.setSeed(io(random.nextLong()));
        // The order of these calls is the save format, so reading back in any other order would
        // mix up the fields; userPlayed, saveFailed, nextMatch and seasonRows are not part of it.
        userTeam = (int) io(userTeam);
        leagueDay = (int) io(leagueDay);
        cupWeek = io(cupWeek ? 1 : 0) != 0;
        turn = (int) io(turn);
        offerCount = (int) io(offerCount);
        lastMatch = io(lastMatch);
        io(teams);
        io(players);
        io(table);
        io(order);
        io(leagueFixtures);
        io(offers);
        io(cupTies[0]);
        io(cupTies[1]);
        io(tieCount);
        io(cupRound);
        io(cupLeg);
        io(cupTeams);
        io(cupWinner);
    }
}
