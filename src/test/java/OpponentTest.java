/*
 * Takes picked players out of team 5's selection and checks the Opponent screen's rating arrays
 * and texts against that. unpickTheBestAttacker does the unpicking from the hub and returns there.
 * level reproduces the banding that the screen's texts are expected to follow for rating
 * differences.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The Opponent screen for the next match. */
public class OpponentTest {

    /** Unpicks the user's picked player of team 5 with the most attack. */
    private static void unpickTheBestAttacker(ManagerGame game) {
        Phone.open(Phone.PICK_ROW);
        int best = -1;
        for (int p = 80; p < 96; p++) {
            // Keeps the picked player with the largest field at 13, which the helper treats as
            // attack; on a tie the lower index stays, since the comparison is strict. At least one
            // player must be picked.
            if (game.getField(Phone.player(p), 40) && (best < 0 || game.getBits(Phone.player(p), 13, 31) > game.getBits(Phone.player(best), 13, 31))) {
                best = p;
            }
        }
        // A player's row is its index minus 79, so player 83 sits on row 4.
        Phone.open(best - 79);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void unpickingAStrongPlayerLowersAAndLeavesB() throws Exception {
        ManagerGame game = Phone.newGame(5);
        Phone.open(Phone.OPPONENT_ROW);
        int[] a = ManagerGame.getPickRatings(game);
        int[] b = ManagerGame.getBestRatings(game);
        Phone.press(Phone.RIGHT_SOFT);
        unpickTheBestAttacker(game);
        Phone.open(Phone.OPPONENT_ROW);
        assertTrue(ManagerGame.getPickRatings(game)[0] < a[0]);
        assertArrayEquals(b, ManagerGame.getBestRatings(game));
        for (int i = 0; i < 7; i++) {
            assertTrue(ManagerGame.getBestRatings(game)[i] >= ManagerGame.getPickRatings(game)[i]);
        }
    }

    private static int level(int value, int upper, int lower) {
        // Bands a difference into 0 to 5. With upper 4 and lower -4, a value of 9 gives 0, 5 gives
        // 1, 2 gives 2, -2 gives 3, -6 gives 4 and -8 gives 5.
        return value >= 8 ? 0 : value >= upper ? 1 : value >= 0 ? 2 : value > lower ? 3 : value > -8 ? 4 : 5;
    }

    @Test
    public void eachCategoryShowsItsNameAndTheTextsOfCMinusAAndCMinusB() throws Exception {
        ManagerGame game = Phone.newGame(5);
        for (int i = 0; i < 4; i++) {
            unpickTheBestAttacker(game);
        }
        Phone.open(Phone.OPPONENT_ROW);
        assertEquals("CATEGORY TO", Phone.shown(11));
        int side = ManagerGame.getMatchSide(game);
        for (int slot = 0; slot < 7; slot++) {
            Phone.select(2 + slot);
            int c = ManagerGame.getOpponentRatings(game)[slot];
            int now = level(c - ManagerGame.getPickRatings(game)[slot], side == 1 ? 4 : 3, side == 0 ? -4 : -3);
            int best = level(c - ManagerGame.getBestRatings(game)[slot], side == 1 ? 4 : 3, side == 0 ? -4 : -3);
            // Indexes the outcome names by 6 * now + best, so now 2 and best 1 read entry 13; each
            // name holds two lines joined by '#'.
            String[] texts = ManagerGame.getOutcomeNames()[6 * now + best].split("#");
            assertEquals(ManagerGame.getCategoryNames()[slot], Phone.shown(10));
            assertEquals(texts[0], Phone.shown(11));
            assertEquals(texts[1], Phone.shown(12));
        }
    }
}
