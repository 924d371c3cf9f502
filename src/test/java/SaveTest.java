import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Save and continue, across a restart. */
public class SaveTest {

    @Test
    public void withNoSaveTheMainMenuOffersNoContinue() throws Exception {
        Phone.start();
        RecordStorage.resetSaveGame();
        Phone.start();
        assertEquals(4, Phone.rows());
        assertEquals("NEW GAME", Phone.shown(0));
        assertTrue(Phone.shown(1).startsWith("HIGHLIGHTS"));
    }

    @Test
    public void aGameSavedAfterAMatchDayContinuesAfterARestartAsItWas() throws Exception {
        ManagerGame game = Phone.newGame(5);
        Phone.sellAndPlayUntilOffers();
        long[] table = ManagerGame.getTable(game).clone();
        long[] players = ManagerGame.getFixtures(game).clone();
        long[] teams = ManagerGame.getTeamData(game).clone();
        long[] offers = Arrays.copyOf(ManagerGame.getResults(game), ManagerGame.getOfferCount(game));
        long next = ManagerGame.getUserResult(game);
        game = Phone.start();
        assertEquals("CONTINUE", Phone.shown(1));
        Phone.open(1);
        assertEquals(Phone.HUB, ManagerGame.getMenuState(game));
        assertEquals(5, ManagerGame.getUserTeam(game));
        assertArrayEquals(table, ManagerGame.getTable(game));
        assertArrayEquals(players, ManagerGame.getFixtures(game));
        assertArrayEquals(teams, ManagerGame.getTeamData(game));
        assertArrayEquals(offers, Arrays.copyOf(ManagerGame.getResults(game), ManagerGame.getOfferCount(game)));
        assertEquals(next, ManagerGame.getUserResult(game));
    }
}
