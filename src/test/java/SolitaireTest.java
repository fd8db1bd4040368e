/*
 * Runs the whole MIDlet inside a headless MicroEmulator, one emulator start per test through menu,
 * and works its screens by calling commandAction and keyPressed directly. The helpers shown and
 * softKey poll, because the emulator changes screens on its own thread. The helpers set and stack
 * write and read the board arrays of GameCanvas and are shared with GameCanvasTest. The tests
 * cover the menu contents, the deal, a move by keys, leaving and continuing a game, saving and
 * reloading through the record store, winning, the help screen and exit.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.SoftButton;

// The jobs of shared/JOBS.md, each through the MIDlet as MicroEmulator starts it

public class SolitaireTest {

    /**
     * Holds the MIDlet of the last emulator that menu started. Every helper that needs a Display
     * or commandAction reads it, so menu must run first.
     */
    static Solitaire midlet;

    // Waits for the emulator's thread to show a screen of the given type
    static Displayable shown(Class type) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, which gives a screen about five seconds to appear
        // before the test fails.
        for (int t = 0; t < 100; t++) {
            Displayable current = Display.getDisplay(midlet).getCurrent();
            if (type.isInstance(current)) {
                return current;
            }
            Thread.sleep(50);
        }
        fail(type.getName() + " not shown");
        return null;
    }

    // Starts the MIDlet in a new headless emulator, with an empty record store, and passes the splash
    static List menu() throws InterruptedException {
        // The in-memory record store keeps each test from finding a board saved by an earlier run.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "Solitaire"});
        midlet = (Solitaire) MIDletBridge.getCurrentMIDlet();
        ((SplashScreen) shown(SplashScreen.class)).keyPressed('5');
        return (List) shown(List.class);
    }

    static String items(List list) {
        String result = list.getTitle() + ":";
        for (int i = 0; i < list.size(); i++) {
            result += " " + list.getString(i) + ";";
        }
        return result;
    }

    static void choose(List list, String item) {
        // Fires the select command once for each item whose text matches exactly. With no match
        // nothing happens, and the next shown call is what fails.
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
                midlet.commandAction(List.SELECT_COMMAND, list);
            }
        }
    }

    static GameCanvas newGame() throws InterruptedException {
        choose(menu(), "New game");
        return (GameCanvas) shown(GameCanvas.class);
    }

    // The command that a soft key of the phone offers
    static Command softKey(String label) throws InterruptedException {
        for (int t = 0; t < 100; t++) {
            // Retries on the same 100 by 50 ms scheme as shown, because the soft buttons get their
            // commands only once the screen is up.
            for (Object button : ((DeviceImpl) DeviceFactory.getDevice()).getSoftButtons()) {
                Command command = ((SoftButton) button).getCommand();
                if (command != null && command.getLabel().equals(label)) {
                    return command;
                }
            }
            Thread.sleep(50);
        }
        fail("no soft key offers " + label);
        return null;
    }

    // Sets a stack of the board by hand
    static void set(GameCanvas game, int stack, int... cards) {
        // Only the first cards.length slots change. Later slots keep their old values but lie past
        // the new size, so stack ignores them, and passing no cards empties the stack.
        System.arraycopy(cards, 0, game.stacks[stack], 0, cards.length);
        game.stackSizes[stack] = cards.length;
    }

    static String stack(GameCanvas game, int stack) {
        String result = "";
        for (int i = 0; i < game.stackSizes[stack]; i++) {
            // Cards come out bottom to top with single spaces between them and the trailing space
            // trimmed, so an empty stack gives "".
            result += game.stacks[stack][i] + " ";
        }
        return result.trim();
    }

    @Test
    public void startShowsTheSplashThenTheMenu() throws Exception {
        assertEquals("Patience: New game; Instructions;", items(menu()));
    }

    @Test
    public void newGameDealsTheTableauAndTheStock() throws Exception {
        GameCanvas game = newGame();
        String sizes = "";
        boolean[] dealt = new boolean[52];
        for (int stack = 0; stack < 13; stack++) {
            sizes += game.stackSizes[stack] + " ";
            for (int i = 0; i < game.stackSizes[stack]; i++) {
                // A card is face up, below 60, exactly when it is the top card of a tableau stack,
                // where index i equals the stack number.
                assertEquals("face up", stack < 7 && i == stack, game.stacks[stack][i] < 60);
                dealt[game.stacks[stack][i] % 60] = true;
            }
        }
        // Seven tableau stacks of 1 to 7 cards hold 28 cards, and the stock holds the other 24 of
        // the 52.
        assertEquals("1 2 3 4 5 6 7 0 0 0 0 24 0 ", sizes);
        // With 52 slots filled and every one of the 52 cards marked, no card can appear twice.
        for (int card = 0; card < 52; card++) {
            assertTrue("card " + card, dealt[card]);
        }
    }

    @Test
    public void keysMoveACardAndTurnTheOneBeneath() throws Exception {
        GameCanvas game = newGame();
        set(game, 0, 60 + 30, 17);  // face-down black 5 of suit 2, red 5
        set(game, 1, 5);  // black 6
        // Key '1' selects stack 0 and key '2' moves its red 5 onto the black 6. The face-down 90
        // beneath it then turns up as 30.
        game.keyPressed('1');
        game.keyPressed('2');
        assertEquals("30", stack(game, 0));
        assertEquals("5 17", stack(game, 1));
        assertEquals(-1, game.selected);
    }

    @Test
    public void theRightSoftKeyShowsTheMenuAndContinueTheSameBoard() throws Exception {
        GameCanvas game = newGame();
        // Key code -7 stands for the right soft key. The menu that follows now lists Continue
        // first.
        game.keyPressed(-7);
        List list = (List) shown(List.class);
        assertEquals("Patience: Continue; New game; Instructions;", items(list));
        choose(list, "Continue");
        assertSame(game, shown(GameCanvas.class));
    }

    @Test
    public void eachKeySavesTheBoardAndTheNextStartLoadsIt() throws Exception {
        GameCanvas game = newGame();
        // Key -1 turns a stock card, so the board now differs from the fresh deal.
        game.keyPressed(-1);
        // The next start: the MIDlet makes its board anew, from the record store
        Field field = Solitaire.class.getDeclaredField("game");
        // The field is private, so it must be made accessible before it is set. With it null,
        // Continue can only build a new GameCanvas, and that canvas must match the old board stack
        // by stack.
        field.setAccessible(true);
        field.set(midlet, null);
        midlet.showMenu();
        choose((List) shown(List.class), "Continue");
        GameCanvas restored = (GameCanvas) shown(GameCanvas.class);
        assertNotSame(game, restored);
        for (int stack = 0; stack < 13; stack++) {
            assertEquals(stack(game, stack), stack(restored, stack));
        }
    }

    @Test
    public void withNothingSavedAnyKeyDeals() throws Exception {
        menu();
        // The canvas is built right after menu, without choosing New game, so the record store is
        // empty. Its first key press deals, which leaves 24 cards on the stock.
        GameCanvas game = new GameCanvas(midlet);
        game.keyPressed('1');
        assertEquals(24, game.stackSizes[11]);
    }

    @Test
    public void theLastCardOnTheFoundationsWinsAndDealsAnew() throws Exception {
        GameCanvas game = newGame();
        for (int suit = 0; suit < 4; suit++) {
            game.stackSizes[7 + suit] = 13;
            for (int value = 0; value < 13; value++) {
                game.stacks[7 + suit][value] = suit * 13 + value;
            }
        }
        // Foundation 10 loses its king 51, which set puts on the waste, so one move completes all
        // four suits.
        game.stackSizes[10] = 12;
        set(game, 12, 51);  // the last king, on the waste
        // The two presses must carry the king from the waste onto the foundations. The win then
        // shows an alert and deals again, leaving a full stock and foundation 10 empty.
        game.keyPressed('#');
        game.keyPressed('0');
        Alert alert = (Alert) shown(Alert.class);
        assertEquals("Game over", alert.getTitle());
        assertEquals("You won!", alert.getString());
        assertEquals(24, game.stackSizes[11]);
        assertEquals(0, game.stackSizes[10]);
    }

    @Test
    public void instructionsShowTheHelpAndBackTheMenu() throws Exception {
        choose(menu(), "Instructions");
        Form help = (Form) shown(Form.class);
        assertTrue(((StringItem) help.get(0)).getText().startsWith("The idea of the game"));
        // The Back command is taken from the soft key that offers it, so the test fails if the
        // help screen has no such key.
        midlet.commandAction(softKey("Back"), help);
        shown(List.class);
    }

    @Test
    public void exitOnTheMenuEndsTheMidlet() throws Exception {
        List list = menu();
        midlet.commandAction(softKey("Exit"), list);
        // Exit must destroy the MIDlet, after which the bridge holds no context for it.
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
