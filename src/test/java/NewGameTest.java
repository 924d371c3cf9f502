/*
 * Drives a fresh MIDlet through NEW GAME with Phone.newGame, then checks the state it leaves
 * through ManagerGame's static getters and the bit fields of each player's long. The first test
 * checks the hub, the squad and the next fixture. The others open the Pick team or Transfer list
 * row from the hub and toggle player 80's row, comparing its bit at 40 or 45 and the count kept
 * beside it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game, Pick team and Transfer list. Team 5's players are 80 to 95, in its rows 1 to 16. */
public class NewGameTest {

    @Test
    public void choosingATeamMakesItTheUsersInItsDivisionWithASquadAndANextMatch() throws Exception {
        ManagerGame game = Phone.newGame(37);
        assertEquals(Phone.HUB, ManagerGame.getMenuState(game));
        assertEquals(37, ManagerGame.getUserTeam(game));
        int squad = 0;
        // Counts the players whose field at 46 holds team 37; a new game must give that team
        // exactly 16.
        for (int p = 0; p < 1024; p++) {
            squad += game.getBits(Phone.player(p), 46, 63) == 37 ? 1 : 0;
        }
        assertEquals(16, squad);
        long next = ManagerGame.getNextMatch(game);
        assertEquals(2, game.getBits(next, 44, 7));
        // Team 37 may be either side of the fixture, in the field at 0 or the one at 6.
        assertTrue(game.getBits(next, 0, 63) == 37 || game.getBits(next, 6, 63) == 37);
        assertTrue(Phone.shown(0).startsWith("NEXT MATCH DIV 3"));
    }

    @Test
    public void pickingFlipsThePickedBitAndTheCount() throws Exception {
        ManagerGame game = Phone.newGame(5);
        Phone.open(Phone.PICK_ROW);
        assertEquals(11, ManagerGame.getPicked(game));
        boolean was = game.getField(Phone.player(80), 40);
        Phone.open(1);
        assertEquals(!was, game.getField(Phone.player(80), 40));
        // The count follows the flip by one: 11 becomes 10 if player 80 was picked, otherwise 12.
        assertEquals(was ? 10 : 12, ManagerGame.getPicked(game));
    }

    @Test
    public void anInjuredOrBannedPlayerIsNotPicked() throws Exception {
        ManagerGame game = Phone.newGame(5);
        Phone.open(Phone.PICK_ROW);
        long[] players = ManagerGame.getPlayers(game);
        // Player 80 gets the value 2 in its field at 41 and player 81 the value 1 at 43, each with
        // its picked bit cleared first, so opening their rows must leave both unpicked and the
        // count unchanged.
        players[80] = game.setBits(game.setFlag(players[80], 40, false), 41, 3, 2);
        players[81] = game.setBits(game.setFlag(players[81], 40, false), 43, 3, 1);
        int picked = ManagerGame.getPicked(game);
        Phone.open(1);
        Phone.open(2);
        assertFalse(game.getField(players[80], 40));
        assertFalse(game.getField(players[81], 40));
        assertEquals(picked, ManagerGame.getPicked(game));
    }

    @Test
    public void listingFlipsTheListedBitAndTheCount() throws Exception {
        ManagerGame game = Phone.newGame(5);
        Phone.open(Phone.TRANSFER_ROW);
        assertEquals(0, ManagerGame.getListed(game));
        Phone.open(1);
        assertTrue(game.getField(Phone.player(80), 45));
        assertEquals(1, ManagerGame.getListed(game));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.HUB, ManagerGame.getMenuState(game));
    }
}
