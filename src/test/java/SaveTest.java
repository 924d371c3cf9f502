/*
 * Checks RecordStorage's save record directly and through the main menu, restarting the MIDlet
 * with Phone.start between steps. The record stores persist across restarts, so a save written
 * before a restart is what CONTINUE loads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Save and continue, across a restart. */
public class SaveTest {

    @Test
    public void withNoSaveTheMainMenuOffersNoContinue() throws Exception {
        // The first start brings the MIDlet up so that RecordStorage can be used. After the reset,
        // a second start must rebuild the main menu with four rows and no CONTINUE.
        Phone.start();
        RecordStorage.resetSaveGame();
        Phone.start();
        assertEquals(4, Phone.rows());
        assertEquals("NEW GAME", Phone.shown(0));
        assertTrue(Phone.shown(1).startsWith("HIGHLIGHTS"));
    }

    @Test
    public void aSaveThatCannotBeWrittenKeepsTheLastOne() throws Exception {
        Phone.start();
        byte[] last = {1, 2, 3};
        assertTrue(RecordStorage.writeSaveGame(last, last.length));
        // More than MicroEmulator's record store has room for.
        byte[] tooBig = new byte[(1 << 20) + 1];
        // This write must report failure, and the three bytes written before it must still read
        // back.
        assertFalse(RecordStorage.writeSaveGame(tooBig, tooBig.length));
        byte[] read = new byte[8];
        assertEquals(3, RecordStorage.readSaveGame(read));
        assertArrayEquals(last, Arrays.copyOf(read, 3));
    }

    @Test
    public void aGameSavedAfterAMatchDayContinuesAfterARestartAsItWas() throws Exception {
        ManagerGame game = Phone.newGame(5);
        Phone.sellAndPlayUntilOffers();
        long[] table = ManagerGame.getTable(game).clone();
        long[] players = ManagerGame.getPlayers(game).clone();
        long[] teams = ManagerGame.getTeamData(game).clone();
        // Only the first getOfferCount entries are compared, since slots past the count are not
        // part of the saved offers.
        long[] offers = Arrays.copyOf(ManagerGame.getOffers(game), ManagerGame.getOfferCount(game));
        long next = ManagerGame.getNextMatch(game);
        game = Phone.start();
        assertEquals("CONTINUE", Phone.shown(1));
        Phone.open(1);
        assertEquals(Phone.HUB, ManagerGame.getMenuState(game));
        assertEquals(5, ManagerGame.getUserTeam(game));
        assertArrayEquals(table, ManagerGame.getTable(game));
        assertArrayEquals(players, ManagerGame.getPlayers(game));
        assertArrayEquals(teams, ManagerGame.getTeamData(game));
        assertArrayEquals(offers, Arrays.copyOf(ManagerGame.getOffers(game), ManagerGame.getOfferCount(game)));
        assertEquals(next, ManagerGame.getNextMatch(game));
    }
}
