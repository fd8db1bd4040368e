import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.SoftButton;

// The jobs of shared/JOBS.md, each through the MIDlet as MicroEmulator starts it

public class SolitaireTest {

    // Starts the MIDlet in a new headless emulator with an empty record store
    static Solitaire start() {
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "Solitaire"});
        return (Solitaire) MIDletBridge.getCurrentMIDlet();
    }

    // Waits for the emulator's thread to show a screen of the given type
    static Displayable shown(Solitaire midlet, Class type) throws InterruptedException {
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

    // Starts the MIDlet and passes the splash screen
    static List menu() throws InterruptedException {
        Solitaire midlet = start();
        ((SplashScreen) shown(midlet, SplashScreen.class)).keyPressed('5');
        return (List) shown(midlet, List.class);
    }

    static String items(List list) {
        String result = list.getTitle() + ":";
        for (int i = 0; i < list.size(); i++) {
            result += " " + list.getString(i) + ";";
        }
        return result;
    }

    @Test
    public void startShowsTheSplashThenTheMenu() throws Exception {
        assertEquals("Patience: New game; Instructions;", items(menu()));
    }

    @Test
    public void exitOnTheMenuEndsTheMidlet() throws Exception {
        List list = menu();
        Solitaire midlet = (Solitaire) MIDletBridge.getCurrentMIDlet();
        Command exit = null;
        for (int t = 0; t < 100 && exit == null; t++) {
            Thread.sleep(50);
            for (Object button : ((DeviceImpl) DeviceFactory.getDevice()).getSoftButtons()) {
                Command command = ((SoftButton) button).getCommand();
                if (command != null && command.getLabel().equals("Exit")) {
                    exit = command;
                }
            }
        }
        assertNotNull("no soft key offers Exit", exit);
        midlet.commandAction(exit, list);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
