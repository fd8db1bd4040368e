/*
 * Runs the app's screens: a splash screen, a menu, an instructions form and a single GameCanvas.
 * The constructor sets up AppState and the menu list. The first startApp shows the splash screen,
 * and showMenu is also used if building the splash screen throws. showMenu creates the canvas
 * once, and the canvas loads any saved board, before the menu entries are rebuilt. commandAction
 * routes menu picks by item text to resume, a new deal or help, and Back on the help form returns
 * to the menu.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Solitaire extends MIDlet implements CommandListener {

    private List menuList = null;
    private Form helpForm = null;
    private Command startCommand = null;
    private Command selectCommand = null;
    private Command exitCommand = null;
    private Command backCommand = null;
    /**
     * Created only in showMenu; hasSavedGame, resumeGame and newGame use it directly, so they must
     * not run before showMenu has run once.
     */
    private GameCanvas game = null;

    public Solitaire() {
        AppState.instance = new AppState(this);

        createMenuItems();
        System.err.println("end");
    }

    private final void showSplashScreen() {
        try {
            System.err.println("showSplashScreen() start");
            SplashScreen splash = new SplashScreen(this);
            Display.getDisplay(this).setCurrent(splash);
        } catch (IOException ex) {
            showMenu();
        }
    }

    private final void createMenuItems() {
        menuList = new List("Patience", List.IMPLICIT);

        selectCommand = new Command("Select", Command.ITEM, 1);
        exitCommand = new Command("Exit", Command.EXIT, 2);
        menuList.addCommand(exitCommand);
    }

    private final void refreshMenu() {
        // Empties the list first so repeated visits to the menu do not append duplicate entries.
        while (menuList.size() > 0) {
            menuList.delete(0);
        }

        // Because Continue is optional, item positions shift, which is why commandAction matches
        // entries by their text rather than their index.
        if (hasSavedGame()) {
            menuList.append("Continue", null);
        }
        menuList.append("New game", null);
        menuList.append("Instructions", null);
        menuList.setCommandListener(this);
    }

    protected void startApp() throws MIDletStateChangeException {
        // Only the first start has no current screen; when the app resumes after a pause, the
        // screen it showed before is kept.
        if (Display.getDisplay(this).getCurrent() == null) {
            showSplashScreen();
        }
    }

    public void showGameOver() {
        Alert alert = new Alert("Game over", "You won!", null, AlertType.INFO);
        Display.getDisplay(this).setCurrent(alert);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
    }

    public void commandAction(Command command, Displayable displayable) {
        try {
            if (displayable == menuList) {
                if (List.SELECT_COMMAND == command) {
                    // These strings must match those appended in refreshMenu exactly, or the pick
                    // does nothing.
                    String str = menuList.getString(menuList.getSelectedIndex());
                    System.out.println("selected=" + str);
                    if (str.equals("Continue")) {
                        resumeGame();
                    } else if (str.equals("New game")) {
                        newGame();
                    } else if (str.equals("Top score")) {
                        // Not offered in the menu; no action
                    } else if (str.equals("Instructions")) {
                        showInstructions();
                    }
                } else if (command == exitCommand) {
                    // destroyApp only calls notifyDestroyed, so picking Exit ends the MIDlet.
                    destroyApp(true);
                }
            } else if (displayable == helpForm) {
                if (command == backCommand) {
                    showMenu();
                }
            }

        } catch (Exception e) {
            System.err.println("err");
            e.printStackTrace();
        }
    }

    final void showMenu() {
        if (menuList == null) {
            createMenuItems();
        }
        if (game == null) {
            game = new GameCanvas(this);
        }

        refreshMenu();
        Display.getDisplay(this).setCurrent(menuList);
    }

    private final boolean hasSavedGame() {
        // The canvas's won flag is false after a saved board loads or after restart, so Continue
        // is offered in those cases.
        return !game.isWon();
    }

    final void resumeGame() {
        Display.getDisplay(this).setCurrent(game);
    }

    final void newGame() {
        // restart deals a fresh shuffle and clears the won flag before the canvas is shown.
        game.restart();
        Display.getDisplay(this).setCurrent(game);
    }

    final void showInstructions() {
        // A new form and Back command are built on each visit, and commandAction compares against
        // these latest instances.
        helpForm = new Form("Patience");
        helpForm.append("The idea of the game is to move all the cards of every suit to the four cells in the top. Each stack is built in ascending order from ace to king. Use keys 1 through 7 to select cards in the stacks and # to select card in the top stack. Move selected cards to one of the stacks using 1 - 7 and to the top stacks using 8,9,* and 0. Scroll the free cards with arrow keys. The cards in the game field can only be stacked light suits over dark and vice versa.");
        helpForm.setCommandListener(this);
        backCommand = new Command("Back", Command.BACK, 1);
        helpForm.addCommand(backCommand);
        Display.getDisplay(this).setCurrent(helpForm);
    }
}
