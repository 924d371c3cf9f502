/*
 * Drives whole match days through Phone and ManagerGame and checks the packed long records those
 * days leave behind. The tests rebuild the league table from the day's fixtures and plant bookings
 * and injuries in player records before a pick. They follow one cup through its second legs and
 * the next draw, and the other cup through its replays. The last test compares the division tables
 * across the season's end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** A match day, its screens, the cups and the season's end. */
public class MatchDayTest {

    /**
     * Reads through Phone.game rather than a local game, so it needs the game that Phone holds.
     */
    private static int bits(long v, int shift, int mask) {
        return Phone.game.getBits(v, shift, mask);
    }

    @Test
    public void aMatchDayPlaysEveryFixtureOnceAndTheTablesAddUp() throws Exception {
        ManagerGame game = Phone.newGame(5);
        Phone.open(Phone.rows() - 2);
        assertEquals(Phone.USER_RESULT, ManagerGame.getMenuState(game));
        long mine = ManagerGame.getLastMatch(game);
        // The user's match must carry flag 43 and have team 5 on one side, the number passed to
        // Phone.newGame.
        assertTrue(game.getField(mine, 43) && (bits(mine, 0, 63) == 5 || bits(mine, 6, 63) == 5));
        // Indexed by team number, which the six-bit team fields keep below 64.
        int[] seen = new int[64];
        int[] goalsFor = new int[64];
        int[] goalsAgainst = new int[64];
        int[] points = new int[64];
        for (long f : ManagerGame.getLeagueFixtures(game)) {
            assertTrue(game.getField(f, 43));
            int[] teams = {bits(f, 0, 63), bits(f, 6, 63)};
            int[] goals = {bits(f, 12, 15), bits(f, 16, 15)};
            for (int side = 0; side < 2; side++) {
                int team = teams[side];
                seen[team]++;
                goalsFor[team] += goals[side];
                goalsAgainst[team] += goals[1 - side];
                // Three points for a win and one for a draw: a 2-1 home win gives the home side 3
                // and the away side 0.
                points[team] += goals[side] > goals[1 - side] ? 3 : goals[side] == goals[1 - side] ? 1 : 0;
            }
        }
        long[] table = ManagerGame.getTable(game);
        // All 64 rows must be teams that played exactly once that day, with totals at shifts 6, 14
        // and 22 equal to the day's sums.
        for (int i = 0; i < 64; i++) {
            int team = bits(table[i], 0, 63);
            assertEquals(1, seen[team]);
            assertEquals(goalsFor[team], bits(table[i], 6, 255));
            assertEquals(goalsAgainst[team], bits(table[i], 14, 255));
            assertEquals(points[team], bits(table[i], 22, 127));
            // Rows come in blocks of 16, one per division, so points only need to fall within a
            // block, and each block's first row is not compared with the row before it.
            assertTrue(i % 16 == 0 || bits(table[i - 1], 22, 127) >= points[team]);
        }
        // Three LEFT_SOFT presses must step through screens 12 and 13, then the hub.
        int[] screens = {12, 13, Phone.HUB};
        for (int screen : screens) {
            Phone.press(Phone.LEFT_SOFT);
            assertEquals(screen, ManagerGame.getMenuState(game));
        }
    }

    @Test
    public void injuriesAndBansCountDownAndASecondBookingBans() throws Exception {
        ManagerGame game = Phone.newGame(5);
        long[] players = ManagerGame.getPlayers(game);
        boolean banned = false;
        for (int day = 0; day < 12 && !banned; day++) {
            if (ManagerGame.getNextMatch(game) == -1) {
                Phone.playDay();
                continue;
            }
            // Each player has one booking, and one who is not picked is injured and banned.
            int out = 80;
            // Scans from player 80 to the first player whose flag 40 is clear.
            while (game.getField(players[out], 40)) {
                out++;
            }
            for (int p = 80; p < 96; p++) {
                // The three-bit field at 35 is set to 1 for players 80 to 95, so one more booking
                // in the match makes it 2.
                players[p] = game.setBits(players[p], 35, 7, 1);
            }
            // Fields 41 and 43 are planted as 2 and 1, and after the pick they must have counted
            // down to 1 and 0.
            players[out] = game.setBits(game.setBits(players[out], 41, 3, 2), 43, 3, 1);
            long[] before = players.clone();
            Phone.open(Phone.PICK_ROW);
            Phone.press(Phone.CENTRE);
            assertEquals(1, bits(players[out], 41, 3));
            assertEquals(0, bits(players[out], 43, 3));
            for (int p = 80; p < 96; p++) {
                // A second booking shows as a rise in the field at 29 with 35 reaching 2, and it
                // must match a 1 at 43 for every player except the planted one.
                boolean booked = bits(players[p], 29, 63) > bits(before[p], 29, 63) && bits(players[p], 35, 7) == 2;
                banned |= booked;
                assertEquals(booked, p != out && bits(players[p], 43, 3) == 1);
                // No player with flag 40 may still have a nonzero four-bit field at 41.
                assertFalse(game.getField(players[p], 40) && bits(players[p], 41, 15) != 0);
            }
            players[out] = game.setBits(players[out], 41, 15, 0);
            Phone.finishDay();
        }
        assertTrue(banned);
    }

    @Test
    public void aLeagueCupSecondLegCountsTheFirstLegAndDecidesOnAggregate() throws Exception {
        ManagerGame game = Phone.newGame(5);
        long[] firstLegs = null;
        // Plays on until turn 0 reaches a second leg, keeping the last turn-0 ties that carried
        // flag 43 as the first legs.
        while (!(ManagerGame.getTurn(game) == 0 && ManagerGame.isSecondLeg(game))) {
            Phone.playDay();
            if (ManagerGame.getTurn(game) == 0 && game.getField(ManagerGame.getCupTies(game)[0], 43)) {
                firstLegs = ManagerGame.getCupTies(game).clone();
            }
        }
        long[] ties = ManagerGame.getCupTies(game);
        // Each second leg swaps the sides, and 47 holds the new home side's first-leg goals: a 3-1
        // first leg shows 1 at 47 and 3 at 51.
        for (int k = 0; k < 32; k++) {
            assertEquals(bits(firstLegs[k], 6, 63), bits(ties[k], 0, 63));
            assertEquals(bits(firstLegs[k], 0, 63), bits(ties[k], 6, 63));
            assertEquals(bits(firstLegs[k], 16, 15), bits(ties[k], 47, 15));
            assertEquals(bits(firstLegs[k], 12, 15), bits(ties[k], 51, 15));
        }
        Phone.open(Phone.rows() - 2);
        // Presses LEFT_SOFT until screen 12, where the tie rows follow two leading items.
        while (ManagerGame.getMenuState(game) != 12) {
            Phone.press(Phone.LEFT_SOFT);
        }
        Set<Integer> winners = new HashSet<>();
        Set<Integer> losers = new HashSet<>();
        for (int k = 0; k < 32; k++) {
            // Each tie's row grows by a line for the aggregate, and by one more after extra time.
            RowItem row = (RowItem) ManagerGame.getMenuItems(game).elementAt(2 + k);
            assertEquals(game.getField(ties[k], 42) ? 34 : 26, RowItem.getHeight(row));
            int home = bits(ties[k], 12, 15) + bits(ties[k], 47, 15);
            int away = bits(ties[k], 16, 15) + bits(ties[k], 51, 15);
            // Level aggregates are left out of both sets; a 2-1 first leg and a 1-1 second leg
            // give 3 against 2.
            if (home != away) {
                winners.add(bits(ties[k], home > away ? 0 : 6, 63));
                losers.add(bits(ties[k], home > away ? 6 : 0, 63));
            }
        }
        Phone.finishDay();
        // Round 1 of the turn-0 cup must draw 16 ties of 32 distinct teams, holding every
        // aggregate winner and no loser.
        while (ManagerGame.getTurn(game) != 0 || ManagerGame.getCupRound(game) != 1) {
            Phone.playDay();
        }
        Set<Integer> drawn = new HashSet<>();
        for (int k = 0; k < 16; k++) {
            drawn.add(bits(ManagerGame.getCupTies(game)[k], 0, 63));
            drawn.add(bits(ManagerGame.getCupTies(game)[k], 6, 63));
        }
        assertEquals(32, drawn.size());
        assertTrue(drawn.containsAll(winners));
        drawn.retainAll(losers);
        assertTrue(drawn.isEmpty());
    }

    @Test
    public void aDrawnTieInTheOtherCupIsReplayed() throws Exception {
        ManagerGame game = Phone.newGame(5);
        long[] drawn = new long[32];
        int count = 0;
        while (count == 0) {
            Phone.playDay();
            long[] ties = ManagerGame.getCupTies(game);
            int round = ManagerGame.getCupRound(game);
            // Checks a finished first match of the turn-1 cup below round 4; round r has 32 >> r
            // ties, so round 2 checks 8.
            if (ManagerGame.getTurn(game) == 1 && !ManagerGame.isSecondLeg(game) && round < 4 && game.getField(ties[0], 43)) {
                for (int k = 0; k < 32 >> round; k++) {
                    if (bits(ties[k], 12, 15) == bits(ties[k], 16, 15)) {
                        drawn[count++] = ties[k];
                    }
                }
            }
        }
        // The replays come on the next turn-1 second-leg day, in the order the draws were found,
        // with sides swapped and flag 43 clear.
        while (!(ManagerGame.getTurn(game) == 1 && ManagerGame.isSecondLeg(game))) {
            Phone.playDay();
        }
        long[] replays = ManagerGame.getCupTies(game);
        for (int k = 0; k < count; k++) {
            assertEquals(bits(drawn[k], 6, 63), bits(replays[k], 0, 63));
            assertEquals(bits(drawn[k], 0, 63), bits(replays[k], 6, 63));
            assertFalse(game.getField(replays[k], 43));
        }
        Phone.open(Phone.rows() - 4);
        assertEquals(count + 3, Phone.rows());
        assertTrue(Phone.shown(1).endsWith("REPLAYS"));
    }

    @Test
    public void atTheSeasonsEndTheTopTwoGoUpAndTheBottomTwoGoDown() throws Exception {
        ManagerGame game = Phone.newGame(5);
        long[] last = null;
        // Plays whole days until screen 14, opening each match and stepping screens with
        // LEFT_SOFT, or RIGHT_SOFT on the offers screen, until the hub or screen 14.
        while (ManagerGame.getMenuState(game) != 14) {
            Phone.open(Phone.rows() - 2);
            while (ManagerGame.getMenuState(game) != 14 && ManagerGame.getMenuState(game) != Phone.HUB) {
                // Copies the table whenever screen 13 shows, so last holds the final table of the
                // old season.
                last = ManagerGame.getMenuState(game) == 13 ? ManagerGame.getTable(game).clone() : last;
                Phone.press(ManagerGame.getMenuState(game) == Phone.DAY_OFFERS ? Phone.RIGHT_SOFT : Phone.LEFT_SOFT);
            }
        }
        assertEquals("UP TO DIV 1", Phone.shown(0));
        long[] table = ManagerGame.getTable(game);
        for (int d = 0; d < 4; d++) {
            Set<Integer> expected = new HashSet<>();
            Set<Integer> now = new HashSet<>();
            for (int r = 0; r < 16; r++) {
                // The first two places go to the two relegated from above, the last two to the
                // two promoted from below.
                boolean fromAbove = d > 0 && r < 2;
                boolean fromBelow = d < 3 && r >= 14;
                // Rows 0-1 of a lower division expect rows 14-15 of the one above, and rows 14-15
                // expect rows 0-1 below: d=1, r=0 reads last[14]; sets compare teams, not order.
                expected.add(bits(last[16 * d + r + (fromAbove ? -2 : fromBelow ? 2 : 0)], 0, 63));
                now.add(bits(table[16 * d + r], 0, 63));
                // Every team starts the new season on zero points.
                assertEquals(0, bits(table[16 * d + r], 22, 127));
            }
            assertEquals(expected, now);
        }
    }
}
