/*
 * Checks the move rules of GameCanvas on boards written straight into its arrays. Each test starts
 * from a fresh game that SolitaireTest deals through the menu. It overwrites only the stacks it
 * needs, calls tryMove or keyPressed, and reads stacks back as strings of card numbers. The
 * asserts treat stacks 0 to 6 as the tableau, 7 to 10 as the foundations, 11 as the stock and 12
 * as the waste.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// The rules that the moves rest on, on boards set by hand

public class GameCanvasTest {

    // card = suit * 13 + value (ace 0 .. king 12); even suits are black; 60 more is face down
    static final int BLACK_ACE = 0, BLACK_2 = 1, BLACK_5 = 4, BLACK_6 = 5, BLACK_7 = 6, BLACK_9 = 8,
            BLACK_JACK = 10, BLACK_KING = 12, RED_ACE = 13, RED_2 = 14, RED_4 = 16, RED_5 = 17, RED_6 = 18,
            RED_QUEEN = 24, DOWN = 60;

    GameCanvas game;

    @Before
    public void newGame() throws Exception {
        // A new emulator and a newly dealt board for every test, so no board carries over from the
        // test before.
        game = SolitaireTest.newGame();
    }

    void set(int stack, int... cards) {
        SolitaireTest.set(game, stack, cards);
    }

    String stack(int stack) {
        return SolitaireTest.stack(game, stack);
    }

    @Test
    public void tableauTakesOtherColourOneLowerAndOnlyAKingWhenEmpty() {
        set(0, BLACK_5);
        set(1, RED_4);
        set(2, BLACK_6);
        set(3);
        set(4, RED_QUEEN);
        set(5, BLACK_KING);
        // Black 5 (4) onto black 6 (5) is one lower, so this fails on colour alone.
        assertFalse("same colour", game.tryMove(0, 2));
        assertFalse("not one lower", game.tryMove(1, 2));
        assertFalse("queen onto empty", game.tryMove(4, 3));
        assertFalse("onto the waste", game.tryMove(2, 12));
        assertFalse("onto the stock", game.tryMove(2, 11));
        // Red 4 (16) goes onto black 5 (4), which leaves stack 0 reading "4 16".
        assertTrue(game.tryMove(1, 0));
        assertTrue(game.tryMove(5, 3));
        assertEquals("4 16", stack(0));
        assertEquals("12", stack(3));
    }

    @Test
    public void tableauMovesTheRunOfFaceUpCardsThatFits() {
        set(0, DOWN + RED_ACE, RED_6, BLACK_5);
        set(1, BLACK_7);
        set(2, DOWN + BLACK_JACK, BLACK_5);
        set(3, BLACK_7);
        set(11, DOWN + BLACK_KING);
        set(4);
        // The face-up run of red 6 and black 5 moves as one onto black 7 and keeps its order as "6
        // 18 4". Stack 0 keeps its red ace face down as 73, so tryMove by itself turns nothing
        // over.
        assertTrue(game.tryMove(0, 1));
        assertEquals("73", stack(0));
        assertEquals("6 18 4", stack(1));
        assertFalse("face-down card under the run", game.tryMove(2, 3));
        assertFalse("face-down top card", game.tryMove(11, 4));
    }

    @Test
    public void foundationsTakeTheAceThenTheSameSuitOneHigher() {
        set(7);
        set(8, BLACK_ACE);
        set(9, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, BLACK_KING);
        set(0, BLACK_2, RED_2);
        set(1, RED_ACE);
        assertFalse("not an ace onto empty", game.tryMove(0, 7));
        assertFalse("other suit", game.tryMove(0, 8));
        // Stack 9 holds a whole black suit, 0 to 12, so the red ace 13 is one above the king by
        // number and must still be refused.
        assertFalse("the next suit's ace onto a king", game.tryMove(1, 9));
        assertTrue(game.tryMove(1, 7));
        assertTrue(game.tryMove(0, 7));
        assertTrue(game.tryMove(0, 8));
        assertEquals("13 14", stack(7));
        assertEquals("0 1", stack(8));
    }

    @Test
    public void wasteAndFoundationsGiveOneCard() {
        set(12, RED_5, BLACK_9);
        set(7, RED_ACE, RED_2);
        set(0, BLACK_6);
        assertFalse("the card under the top of the waste", game.tryMove(12, 0));
        // Shrinking the waste to one card makes red 5 its top, so the same move now succeeds.
        game.stackSizes[12] = 1;
        assertTrue(game.tryMove(12, 0));
        set(8, RED_5);
        set(0, BLACK_6);
        assertTrue(game.tryMove(8, 0));
        assertEquals("5 17", stack(0));
        assertEquals(0, game.stackSizes[12]);
    }

    @Test
    public void keysSelectOnlyCardsAndARefusedMoveDropsTheSelection() {
        set(0);
        set(1, BLACK_5);
        set(2, BLACK_6);
        // Key '1' points at stack 0, which is empty, so nothing is selected, and key '2' then
        // selects stack 1.
        game.keyPressed('1');
        assertEquals("empty stack", -1, game.selected);
        game.keyPressed('2');
        assertEquals(1, game.selected);
        // With stack 1 selected, key '3' tries black 5 onto black 6. The move is refused and the
        // selection is cleared without moving any card.
        game.keyPressed('3');
        assertEquals(-1, game.selected);
        assertEquals("4", stack(1));
    }

    @Test
    public void arrowsTurnTheStockAndThenTheWasteBack() {
        set(11, DOWN + RED_5, DOWN + BLACK_9);
        set(12);
        // After the two presses the stock is empty and the waste reads "8 17". Both cards are now
        // face up, 68 as 8 and 77 as 17, in reverse order.
        game.keyPressed(-1);
        game.keyPressed(-2);
        assertEquals("", stack(11));
        assertEquals("8 17", stack(12));
        // Key -3 puts the whole waste back onto the stock face down, in its first order "77 68".
        game.keyPressed(-3);
        assertEquals("77 68", stack(11));
        assertEquals("", stack(12));
    }
}
