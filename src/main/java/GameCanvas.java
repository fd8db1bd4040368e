import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Card stacks: 0-6 = tableau stacks, 7-10 = foundations, 11 = stock, 12 = waste
// There are 7 tableau stacks
// The same values are used to indicate the selected stack
// Not selected = -1
// A card value of 60 or more marks a face-down card

public class GameCanvas extends FullCanvas implements CommandListener {

    // Max 24 cards in stack 11 (stock pile)
    int[][] stacks = new int[13][7 + 4 + 1 + 1 + 12];
    /**
     * Number of cards in each stack; the top card of stack s is stacks[s][stackSizes[s] - 1]. Each
     * row holds 25 cards, enough for the 24-card stock or a tableau stack of 6 face-down cards
     * plus a run of 13.
     */
    int[] stackSizes = new int[13];
    // Deck with the current deal
    int[] deck = new int[52];
    // Selected stack (0 - 12, -1 for none)
    int selected = -1;
// Random deck
    private final static Random random = new Random();
    private Image suitsSmall = null, suits = null, suitsSelected = null;
    private Image[] valueImages = new Image[8];
    private Image layout = null, rotatedCard = null;
    Thread thread = null;

    /*
     * Return true if the card is already in the deck
     */

    boolean isDealt(int card, int size) {
        for (int t = 0; t < size; t++) {
            if (deck[t] == card) {
                return true;
            }
        }
        return false;
    }

    /*
     * Shuffle the deck
     */
    void shuffleDeck() {
        // Draws again until an unused card comes up, so deck ends as a permutation of 0-51; later
        // picks need more tries as fewer cards remain.
        for (int t = 0; t < 52; t++) {
            int card = Math.abs(random.nextInt()) % 52;
            while (isDealt(card, t)) {
                card = Math.abs(random.nextInt()) % 52;
            }
            deck[t] = card;
        }
    }

    /**
     * Deals 1 + 2 + ... + 7 = 28 cards to the tableau, only the last of each stack face-up, and
     * the other 24 face-down to the stock, using all 52.
     */
    void deal() {
        shuffleDeck();
        int t = 0;
        // Build first 7 stacks
        for (int stack = 0; stack < 7; stack++) {
            for (int i = 0; i <= stack; i++) {
                if (i == stack) {
                    // Top card
                    stacks[stack][i] = deck[t++];
                }
                else {
                    // Adding 60 turns a card face-down; 0-51 become 60-111, which still fit in a
                    // signed byte when saved.
                    stacks[stack][i] = 60 + deck[t++];
                }
            }
            stackSizes[stack] = stack + 1;
        }
        // Foundations are empty
        for (int stack = 7; stack < 7 + 4; stack++) {
            stackSizes[stack] = 0;
        }
        // Stock pile
        stackSizes[11] = 24;
        // Waste pile
        stackSizes[12] = 0;
        // Remaining cards
        for (int i = 0; i < stackSizes[11]; i++) {
            stacks[11][i] = 60 + deck[t++];
        }
    }
    private Solitaire midlet;

    GameCanvas(Solitaire midlet) {
        this.midlet = midlet;

        try {
            rotatedCard = Image.createImage("/rotated_card.png");
            suits = Image.createImage("/masts.png");
            suitsSelected = Image.createImage("/masts_selected.png");
            suitsSmall = Image.createImage("/masts_small.png");
            valueImages[0] = Image.createImage("/red_values.png");
            valueImages[1] = Image.createImage("/red_values_selected.png");
            valueImages[2] = Image.createImage("/red_values_small.png");
            valueImages[3] = Image.createImage("/red_values_selected_small.png");
            valueImages[4] = Image.createImage("/black_values.png");
            valueImages[5] = Image.createImage("/black_values_selected.png");
            valueImages[6] = Image.createImage("/black_values_small.png");
            valueImages[7] = Image.createImage("/black_values_selected_small.png");
            layout = Image.createImage("/layout.png");
        } catch (IOException ex) {
            System.err.println("" + ex);
            System.exit(1);
        }
        // Without a saved record the board is left undealt and won is set, so the menu offers no
        // Continue and any key on the canvas deals a new game.
        won = !loadSavedBoard();

        System.err.println("GameScreen()");
    }

    final void restart() {
        System.err.println("Restart game");
        deal();
        won = false;
        repaint();
    }

    /**
     * Draws the w by h region at (x, y) of a sprite sheet at (xpos, ypos), then resets the clip to
     * the 128 by 128 area.
     */
    private final void drawClipped(Image image, Graphics g, int xpos, int ypos, int w, int h, int x, int y) {
        g.setClip(xpos, ypos, w, h);
        g.drawImage(image, xpos - x, ypos - y, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * draw top number (A-K)
     * draw suit selected or smaller suit (icon)
     * @param g
     * @param card
     * @param xpos
     * @param ypos
     * @param selected
     * @param smallSuit
     */
    private void drawCard(Graphics g, int card, int xpos, int ypos, boolean selected, boolean smallSuit) {
        // Face-down cards show the card back whether selected or not.
        if (card >= 60) {
            g.drawImage(rotatedCard, xpos, ypos, Graphics.LEFT | Graphics.TOP);
        }
        else {
            // card number:0-51
            int suit = card / 13;  // suit: 0-3
            int value = card % 13; // value: 0-12
            // choose image for black card or for red card
            int offset = (suit % 2 == 0) ? 4 : 0;
            // draw value (ace..king), 16x12 pixels each
            // choose normal, selected, small or selected small image
            drawClipped(valueImages[offset + (selected ? 1 : 0) + (smallSuit ? 2 : 0)], g,
                        xpos, ypos, 16, 12, 16 * value, 0);
            if (smallSuit) {
                drawClipped(suitsSmall, g, xpos + 1, ypos + 1, 5, 12, suit * 5, 0);
            }
            else {
                if (selected) {
                    drawClipped(suitsSelected, g, xpos, ypos + 12, 16, 12, suit * 16, 0);
                }
                else {
                    drawClipped(suits, g, xpos, ypos + 12, 16, 12, suit * 16, 0);
                }
            }
        }
    }

    /**
     * display the stacks of the playingstate
     * @param g
     */
    public void paint(Graphics g) {
        // Draws into an off-screen image and copies it in one step, so a half-drawn board is never
        // shown.
        Image image = Image.createImage(getWidth(), getHeight());
        Graphics graphics = image.getGraphics();
        graphics.drawImage(layout, 0, 0, Graphics.LEFT | Graphics.TOP);
        // Draw the seven tableau stacks
        for (int stack = 0; stack < 7; stack++) {
            // Start Y position
            int ypos = 39;
            for (int i = 0; i < stackSizes[stack]; i++) {
                // Every card but the top one is overlapped by the next, so it gets the small suit
                // icon.
                drawCard(graphics, stacks[stack][i], 2 + 18 * stack, ypos, selected == stack,
                        i < stackSizes[stack] - 1);
                // One down
                if (stacks[stack][i] < 60) {
                    ypos += 6;
                }
                else {
                    //hidden card overlay
                    ypos += 2;
                }
            }
        }
        // Draw the four foundations
        for (int stack = 0; stack < 4; stack++) {
            // All cards of a foundation are drawn at the same spot, so only the top one stays
            // visible.
            for (int i = 0; i < stackSizes[7 + stack]; i++) {
                drawCard(graphics, stacks[7 + stack][i], 55 + 18 * stack, 7,
                        selected == (7 + stack), false);
            }
        }
        // Draw stock pile
        if (stackSizes[11] > 0) {
            //face down card (stock pile)
            drawCard(graphics, stacks[11][stackSizes[11] - 1], 2, 7, false, false);
        }
        // Draw waste pile
        if (stackSizes[12] > 0) {
            //face up card (waste pile)
            drawCard(graphics, stacks[12][stackSizes[12] - 1], 20, 7, selected == 12, false);
        }
        g.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /*
     * Return true if src and target differ in colour and src is one below target
     * target == -1 means an empty stack
     */
    boolean isValidPair(int src, int target) {
        boolean result;
        if (target == -1) {
            // Empty stack: only king (12)
            result = (src % 13) == 12;
        }
        else {
            // src/13 is the suit (0-3), even suits are black
            result = (((src / 13) % 2) != ((target / 13) % 2)) && ((src % 13) + 1 == (target % 13));
        }
        System.err.println("isValidPair(" + src + ", " + target + ") returns " + result);
        return result;
    }

    void revealTop(int stack) {
        // Only tableau stacks turn over a face-down top card; foundations, stock and waste are
        // left as they are.
        if (stack < 7) {
            if ((stackSizes[stack] > 0) && (stacks[stack][stackSizes[stack] - 1] >= 60)) {
                stacks[stack][stackSizes[stack] - 1] -= 60;
            }
        }
    }

    /* 
     * Try to move one or more cards from src to target
     * src: card stack (0 .. 12 -> 11 = stock, 12 = waste)
     * target: card stack (0-10)
     */
    boolean tryMove(int src, int target) {
        if (stackSizes[src] == 0) {
            return false;
        }
        int card = stacks[src][stackSizes[src] - 1];

        // Face-down cards cannot be moved, and nothing can be moved
        // onto the stock (11) or the waste (12)
        if ((card >= 60) || (target == 11) || (target == 12)) {
            return false;
        }

        // Try if the selected card can be moved to target
        // target is one of the foundations (7-10)
        if ((target >= 7) && (target < 11)) {
            boolean isOK = false;
            // Foundation is empty, allows only A (0)
            if (stackSizes[target] == 0) {
                isOK = (card % 13) == 0;
            }
            else {
                // Order: for example 5 can be placed on 4 of the same suit
                isOK = (card == stacks[target][stackSizes[target] - 1] + 1) && ((card % 13) != 0);
            }
            if (isOK) {
                // Only one card can be moved to foundations
                moveCards(src, target, 1);
            }
            return isOK;
        }
        // target is one of the tableau stacks (0-6)
        // targettop = top card on target stack, -1 if empty
        int targettop = stackSizes[target] != 0
                ? stacks[target][stackSizes[target] - 1]
                : -1;
        // src is a foundation or the waste
        if (((src >= 7) && (src < 11)) || src == 12) {
            // Move only one card from a foundation or the waste
            if (isValidPair(card, targettop)) {
                // Only one card
                moveCards(src, target, 1);
                return true;
            }
            return false;
        }
        // Find how many face-up cards of a tableau stack fit on the target
        int count = 1;
        boolean ok = false;
        while (card < 60) {
            if (isValidPair(card, targettop)) {
                ok = true;
                break;
            }
            if (++count > stackSizes[src]) {
                break;
            }
            card = stacks[src][stackSizes[src] - count];
        }
        if (ok) {
            moveCards(src, target, count);
        }
        return ok;
    }

    boolean foundationsFull() {
        for (int t = 0; t < 4; t++) {
            if (stackSizes[t + 7] < 13) {
                return false;
            }
        }
        return true;
    }

    /*
     * Move the top count cards from src to target, keeping their order
     */
    void moveCards(int src, int target, int count) {
        // Asking for more cards than src holds does nothing; the room left in target is not
        // checked.
        if (stackSizes[src] < count) {
            // Not enough cards
            return;
        }
        // copy from srcstack
        for (int t = 0; t < count; t++) {
            // dest: current size + t (> 0 if multiple cards)
            stacks[target][stackSizes[target] + t] = stacks[src][stackSizes[src]
                    - count + t];
        }
        stackSizes[src] -= count;
        stackSizes[target] += count;
    }

    /*
     * Move top card from stock (11) to waste
     * Cycle waste cards to stock (if stock is empty)
     * stack 11 -> 12
     * stack 12 -> 11
     */
    void cycleStock() {
        // With the stock empty, the waste goes back one card at a time, which reverses it: waste
        // a, b, c with c on top becomes stock c, b, a with a on top, so the next pass turns cards
        // in the same order. With both piles empty nothing changes.
        if (stackSizes[11] <= 0) {
            // Move all cards back to stock pile
            while (stackSizes[12] > 0) {
                moveCards(12, 11, 1);
            }
            // Turn all cards upside down
            for (int t = 0; t < stackSizes[11]; t++) {
                stacks[11][t] += 60;
            }
            return;
        }
        // Move one card to waste pile
        moveCards(11, 12, 1);
        // Make top card visible
        stacks[12][stackSizes[12] - 1] -= 60;
    } 
    private boolean won;

    protected void keyPressed(int keyCode) {
        int target = -1;

        // -7 is the right soft key
        if (won && keyCode != -7) {
            restart();
            return;
        }
        switch (keyCode) {
            case -7:
                midlet.showMenu();
                return;
            // Arrow keys
            case -4:
            case -3:
            case -2:
            case -1:
                cycleStock();
                saveBoard();
                repaint();
                return;
            // '#' picks the waste, '1'-'7' the tableau stacks 0-6, and '8', '9', '*', '0' the
            // foundations 7-10.
            case '#':
                // Waste pile
                target = 12;
                break;
            case '*':
                target = 9;
                break;
            case '0':
                target = 10;
                break;
            case '1':
                target = 0;
                break;
            case '2':
                target = 1;
                break;
            case '3':
                target = 2;
                break;
            case '4':
                target = 3;
                break;
            case '5':
                target = 4;
                break;
            case '6':
                target = 5;
                break;
            case '7':
                target = 6;
                break;
            case '8':
                target = 7;
                break;
            case '9':
                target = 8;
                break;
            default:
                return;
        }
        // The first press selects a non-empty stack, the second tries the move; the selection is
        // cleared whether the move succeeds or not.
        if (selected == -1) {
            // Don't allow to select an empty stack
            if (stackSizes[target] > 0) {
                selected = target;
            }
        }
        else if (target != -1) {
            if (tryMove(selected, target)) {
                // Reveal the card under the moved cards
                revealTop(selected);
            }
            selected = -1;
        }
        // Check if all foundations are full
        if (foundationsFull()) {
            // Game over
            won = true;
            // The win alert is shown and a new game dealt at once, so the board saved below is the
            // new deal.
            midlet.showGameOver();
            restart();
        }
        // Save board state after each move
        saveBoard();
        repaint();
    }

    final boolean isWon() {
        return won;
    }

    public void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Read the first record of a record store
     */
    final static byte[] readRecord(String storeName) {
        RecordStore rs = null;
        byte[] bytes = null;
        try {
            // do not create the store if it does not exist
            rs = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                bytes = rs.getRecord(re.nextRecordId());
            }
        } catch (RecordStoreException ex) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ex1) {
                }
            }
        }
        return bytes;
    }

    /**
     * Restore the board from a saved record
     * @param record
     */
    final void loadBoard(byte[] record) {
        // Record layout per stack 0-12: one size byte, then that many card bytes. Example: 1, 5,
        // 2, 63, 20 gives stack 0 = [5] and stack 1 = [63 face-down, 20]. Slots past each size
        // keep their old values.
        int t = 0;
        for (int i = 0; i < 13; i++) {
            // card count of the current stack
            stackSizes[i] = record[t++];
            // then the cards of the stack
            for (int j = 0; j < stackSizes[i]; j++) {
                stacks[i][j] = record[t++];
            }
        }
    }

    final boolean loadSavedBoard() {
        byte[] record = readRecord("Solitaire_Board");
        if (record != null) {
            loadBoard(record);
            return true;
        }
        System.err.println("loadBoardFromRecordStore failed; record == NULL? " + (record == null));
        return false;
    }

    final private byte[] serializeBoard() {
        int len = 0;
        for (int j = 0; j < 13; j++) {
            len += stackSizes[j];
        }
        // One size byte per stack plus one byte per card: a full board is 13 + 52 = 65 bytes.
        byte[] record = new byte[len + 13];
        int t = 0;

        for (int i = 0; i < 13; i++) {
            // length of the stack
            record[t++] = (byte) stackSizes[i];
            // then each card of the stack
            for (int j = 0; j < stackSizes[i]; j++) {
                record[t++] = (byte) stacks[i][j];
            }
        }
        return record;
    }

    final boolean saveBoard() {
        System.err.println("writeBoardToRecordStore()");
        return writeRecord("Solitaire_Board", serializeBoard());
    }

    /**
     * Creates the store if needed and overwrites its first record, so the store keeps one board.
     * Returns false on any record store error.
     */
    final static boolean writeRecord(String storeName, byte[] record) {
        System.err.println("writeBoardToRecordStore()");

        boolean ok = false;
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            if (rs != null) {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), record, 0, record.length);
                } else {
                    rs.addRecord(record, 0, record.length);
                }
                ok = true;
                rs.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            ok = false;
        }
        return ok;
    }
}
