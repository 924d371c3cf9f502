/*
 * Plays transfers for team 5 from a new game: bids from the For sale screen, which settle on the
 * next match day, and offers received for listed players. The helpers read the same bit fields the
 * screens show: a player's team at 46, and an offer's bidder at 0, player at 6 and units at 17.
 * gate() gives the money a team took on the day just played, so the money checks add each team's
 * gate to the transfer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

/** Buying, bids, offers received and money. The first week of a game is a league match day. */
public class TransferTest {

    private static int money(ManagerGame game, int team) {
        return game.getMoney(ManagerGame.getTeamData(game)[team]);
    }

    /** The gate money a team took on the league match day just played. */
    private static int gate(ManagerGame game, int team) {
        for (long f : ManagerGame.getLeagueFixtures(game)) {
            if (game.getBits(f, 0, 63) == team) {
                // Only a fixture whose field at 0 is the team counts, and its field at 26 is
                // scaled by 10, so 1234 gives 12340; a team found only in the field at 6 gets 0.
                return 10 * game.getBits(f, 26, 65535);
            }
        }
        return 0;
    }

    /** The rows of For sale, the cheapest player's first. */
    private static List<Integer> rowsByValue(ManagerGame game) {
        List<Integer> players = new ArrayList<>();
        for (int p = 0; p < 1024; p++) {
            // Collects other teams' players with the bit at 45 set, in index order, which the
            // helper takes to be the order of For sale rows 1 onward.
            if (game.getBits(Phone.player(p), 46, 63) != 5 && game.getField(Phone.player(p), 45)) {
                players.add(p);
            }
        }
        List<Integer> rows = new ArrayList<>();
        for (int row = 1; row <= players.size(); row++) {
            rows.add(row);
        }
        // The sort is stable, so rows with an equal offerAmount keep their order.
        rows.sort(Comparator.comparingInt(row -> game.offerAmount(Phone.player(players.get(row - 1)))));
        return rows;
    }

    /** Opens the bid entry for a For sale row, and gives the player bid for. */
    private static int bid(ManagerGame game, int row) {
        Phone.open(row);
        assertEquals(Phone.BID, ManagerGame.getMenuState(game));
        // Opening a row adds an offer at the end of the list, so the last offer's player field
        // names the player bid for.
        return game.getBits(ManagerGame.getOffers(game)[ManagerGame.getOfferCount(game) - 1], 6, 2047);
    }

    private static int units(ManagerGame game, int player) {
        return game.getBits(ManagerGame.getOffers(game)[ManagerGame.findOfferStatic(game, 5, player)], 17, 0xFFFFFFF);
    }

    @Test
    public void aBidAtTheValueIsAcceptedAtTheNextMatchDayAndThePlayerAndMoneyMove() throws Exception {
        ManagerGame game = Phone.newGame(5);
        Phone.open(Phone.FOR_SALE_ROW);
        int row = rowsByValue(game).get(0);
        int player = bid(game, row);
        int units = units(game, player);
        // A bid starts at the player's offerAmount.
        assertEquals(game.offerAmount(Phone.player(player)), units);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(Phone.FOR_SALE, ManagerGame.getMenuState(game));
        assertEquals(row, ManagerGame.getSelected(game));
        int seller = game.getBits(Phone.player(player), 46, 63);
        int userMoney = money(game, 5);
        int sellerMoney = money(game, seller);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.playDay();
        assertEquals(5, game.getBits(Phone.player(player), 46, 63));
        assertFalse(game.getField(Phone.player(player), 59));
        // Units are tens of thousands: 12 units move 120000 from buyer to seller, on top of each
        // team's gate.
        assertEquals(userMoney - units * 10000 + gate(game, 5), money(game, 5));
        assertEquals(sellerMoney + units * 10000 + gate(game, seller), money(game, seller));
    }

    @Test
    public void aLowerBidIsDropped() throws Exception {
        ManagerGame game = Phone.newGame(5);
        Phone.open(Phone.FOR_SALE_ROW);
        int player = bid(game, rowsByValue(game).get(0));
        Phone.press(Phone.LEFT);
        // LEFT lowers the bid by 10 units, below the value, so on the match day no transfer takes
        // place and the offer is removed.
        assertEquals(game.offerAmount(Phone.player(player)) - 10, units(game, player));
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.playDay();
        assertNotEquals(5, game.getBits(Phone.player(player), 46, 63));
        assertFalse(game.getField(Phone.player(player), 59));
        assertEquals(-1, ManagerGame.findOfferStatic(game, 5, player));
    }

    @Test
    public void aBidCannotPassTheBankLessTheOtherBidsAndCancelWithdrawsIt() throws Exception {
        ManagerGame game = Phone.newGame(5);
        Phone.open(Phone.FOR_SALE_ROW);
        List<Integer> rows = rowsByValue(game);
        int first = bid(game, rows.get(0));
        Phone.press(Phone.LEFT_SOFT);
        int second = bid(game, rows.get(1));
        for (int i = 0; i < 200; i++) {
            Phone.press(Phone.RIGHT);
        }
        // After 200 RIGHT presses the second bid stops at the money in units less the first bid:
        // with 500 units of money and a first bid of 120, it stops at 380.
        assertEquals(money(game, 5) / 10000 - units(game, first), units(game, second));
        // The right soft key cancels here, withdrawing the second bid and leaving totalBid equal
        // to the first bid alone.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.FOR_SALE, ManagerGame.getMenuState(game));
        assertEquals(-1, ManagerGame.findOfferStatic(game, 5, second));
        assertFalse(game.getField(Phone.player(second), 59));
        assertEquals(units(game, first), ManagerGame.totalBid(game));
    }

    @Test
    public void acceptingAnOfferSellsThePlayerAndRejectsTheOthersForHim() throws Exception {
        ManagerGame game = Phone.newGame(5);
        Phone.sellAndPlayUntilOffers();
        long[] offers = ManagerGame.getOffers(game);
        for (int day = 0; day < 10; day++) {
            for (int i = 0; i < ManagerGame.getOfferCount(game); i++) {
                for (int j = i + 1; j < ManagerGame.getOfferCount(game); j++) {
                    // Looks for two offers for the same player.
                    int player = game.getBits(offers[i], 6, 2047);
                    if (game.getBits(offers[j], 6, 2047) == player) {
                        int buyer = game.getBits(offers[i], 0, 63);
                        int other = game.getBits(offers[j], 0, 63);
                        int units = game.getBits(offers[i], 17, 0xFFFFFFF);
                        int userMoney = money(game, 5);
                        int buyerMoney = money(game, buyer);
                        int otherMoney = money(game, other);
                        // Opening row i accepts offer i: its field at 45 becomes 1, and the other
                        // offer's field becomes 2.
                        Phone.open(i);
                        assertEquals(1, game.getBits(offers[i], 45, 3));
                        assertEquals(2, game.getBits(offers[j], 45, 3));
                        Phone.press(Phone.RIGHT_SOFT);
                        assertEquals(Phone.HUB, ManagerGame.getMenuState(game));
                        assertEquals(buyer, game.getBits(Phone.player(player), 46, 63));
                        assertFalse(game.getField(Phone.player(player), 45));
                        assertEquals(userMoney + units * 10000, money(game, 5));
                        assertEquals(buyerMoney - units * 10000, money(game, buyer));
                        // The rejected bidder's money stays as it was, and all offers are cleared
                        // on the way back to the hub.
                        assertEquals(otherMoney, money(game, other));
                        assertEquals(0, ManagerGame.getOfferCount(game));
                        return;
                    }
                }
            }
            // With no pair yet, more match days are played until new offers arrive, at most ten
            // times.
            Phone.playUntilOffers();
        }
        fail("no player had two offers");
    }
}
