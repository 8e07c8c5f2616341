import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the ad service's ad screen: no ad is fetched or shown. It shows a screen that says
 * it stands in for an ad, with one command. At "showAt" "mid" the command hands back to the
 * MIDlet's resumeMainApp(); at "end" it closes the game.
 */
public final class AdScreen extends Form implements CommandListener {

    private MIDlet midlet;
    private String showAt;

    public AdScreen(MIDlet midlet, Hashtable params) {
        super("Ad");
        this.midlet = midlet;
        this.showAt = (String) params.get("showAt");
        append("Stand-in for an ad (zone " + params.get("zoneId") + ", " + showAt + ").");
        addCommand(new Command("Continue", Command.OK, 1));
        setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if ("mid".equals(showAt)) {
            ((AppCallbacks) midlet).resumeMainApp();
        } else {
            midlet.notifyDestroyed();
        }
    }
}
