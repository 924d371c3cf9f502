/*
 * Plays the user's matches with highlights switched on and checks each scene against the stored
 * result and the running score. The first test counts goals per side by watching the pitch object
 * change, until a match with goals is found. The second test skips scenes with the DOWN key, then
 * turns the setting off and expects the result screen with no pitch at all.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The user's match as highlights. */
public class HighlightsTest {

    @Test
    public void everyGoalIsASceneForItsSideAndTheStripEndsAtTheResult() throws Exception {
        ManagerGame game = Phone.newGame(5);
        RecordStorage.setSetting(true);
        long result = 0;
        // Shift 12 with mask 255 reads both four-bit goal fields at once, so the loop ends after
        // the first played match with any goal, or after 20 days.
        for (int day = 0; day < 20 && game.getBits(result, 12, 255) == 0; day++) {
            // A -1 from getNextMatch means no fixture for the user that day, so the day is played
            // without opening a match.
            if (ManagerGame.getNextMatch(game) == -1) {
                Phone.playDay();
                continue;
            }
            Phone.open(Phone.rows() - 2);
            result = ManagerGame.getLastMatch(game);
            int[] goals = new int[2];
            Pitch[] scene = {game.pitch};
            assertNotNull(scene[0]);
            while (scene[0] != null) {
                // Each tick runs through Phone.onPhone; a new pitch object closes the previous
                // scene, which adds one to its own side only if goalScored was set.
                Phone.onPhone(() -> {
                    game.tick();
                    if (game.pitch != scene[0]) {
                        goals[scene[0].leftSide ? 0 : 1] += scene[0].goalScored ? 1 : 0;
                        scene[0] = game.pitch;
                    }
                });
            }
            assertEquals(game.getBits(result, 12, 15), goals[0]);
            assertEquals(game.getBits(result, 16, 15), goals[1]);
            assertEquals(goals[0], game.homeScore);
            assertEquals(goals[1], game.awayScore);
            assertEquals(Phone.USER_RESULT, ManagerGame.getMenuState(game));
            Phone.finishDay();
        }
        assertTrue(game.getBits(result, 12, 255) > 0);
    }

    @Test
    public void aKeySkipsASceneAndWithHighlightsOffNoneIsMade() throws Exception {
        ManagerGame game = Phone.newGame(5);
        RecordStorage.setSetting(true);
        Phone.open(Phone.rows() - 2);
        Pitch first = game.pitch;
        // One DOWN press must replace the current scene, and further presses run the match out
        // until no pitch is left.
        Phone.press(Phone.DOWN);
        assertTrue(game.pitch != first);
        while (game.pitch != null) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(game.getBits(ManagerGame.getLastMatch(game), 12, 15), game.homeScore);
        Phone.finishDay();
        RecordStorage.setSetting(false);
        while (ManagerGame.getNextMatch(game) == -1) {
            Phone.playDay();
        }
        Phone.open(Phone.rows() - 2);
        assertNull(game.pitch);
        assertEquals(Phone.USER_RESULT, ManagerGame.getMenuState(game));
    }
}
