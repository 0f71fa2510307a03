package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import pl.ctsms.wojna.Resources;

/**
 * The dialog manager: the one message, question or list popup on screen, and the name entry
 */
public final class Dialogs implements CommandListener {

    // the dialog on screen, null if none
    public MessageBox popup;

    private TextBox nameBox;

    // EFFECTS: a message with no answers; any fire closes it
    public final void show(String text) {
        show(text, null);
    }

    // EFFECTS: a question answered with one of options, told apart by identity
    public final void show(String text, String[] options) {
        show(text, options, null, BitmapFont.defaultFont, BitmapFont.currentFont);
    }

    public final void show(String text, String[] options, Image title, BitmapFont textFont, BitmapFont optionFont) {
        // Only one popup at a time: the previous one is disposed or dropped first.
        closeDialog();
        popup = new MessageBox(260, 200, text, options, title, textFont, optionFont);
    }

    // EFFECTS: shows an existing popup; it stays its owner's to dispose
    public final void show(MessageBox box) {
        closeDialog();
        // Forces the reused box to redraw fully.
        box.markDirty();
        popup = box;
    }

    // EFFECTS: asks for a name; the answer goes where GameScreen.pendingAction says
    public final void askName(String title, String text) {
        // At most 16 characters of any kind.
        nameBox = new TextBox(title, text, 16, TextField.ANY);
        nameBox.addCommand(new Command("OK", Command.OK, 1));
        nameBox.setCommandListener(this);
        Display.getDisplay(Resources.app).setCurrent(nameBox);
    }

    public final void closeDialog() {
        // GameScreen.popup is kept across closings. Only other popups are disposed.
        if (popup != null && popup != GameScreen.popup) {
            popup.dispose();
        }
        popup = null;
    }

    // EFFECTS: called first by every key handler; the dialog stays open and is redrawn
    public final void redrawPopup() {
        if (popup != null) {
            popup.markDirty();
        }
    }

    final void paint(Graphics g) {
        MessageBox box = popup;
        if (box != null) {
            // Border first, then the content. The clip is reset after, because the box draws with
            // its own.
            MessageBox.drawBorder(g, box.offsetX, box.offsetY, box.width, box.height);
            box.drawWithOffset(g);
            g.setClip(0, 0, App.screenWidth, App.screenHeight);
        }
    }

    // EFFECTS: the typed name becomes the player's (21) or the tournament player's (22); an empty one is asked again
    public final void commandAction(Command c, Displayable d) {
        // Trimmed, so a name of only spaces counts as empty.
        String name = nameBox.getString().trim();
        synchronized (Resources.app.lock) {
            // For the tournament player an empty name leaves the text box up until something is
            // typed.
            if (name.length() == 0 && GameScreen.pendingAction == 22) {
                return;
            }
            Display.getDisplay(Resources.app).setCurrent(Resources.app.canvas);
            if (name.length() == 0) {
                // pendingAction is 23 while the empty-name notice is shown.
                GameScreen.pendingAction = 23;
                show("The nickname can not be empty.", App.optionsName);
            } else if (GameScreen.pendingAction == 22) {
                // The name goes to the tank at the cursor of GameScreen.popup.
                Battle.tanks[GameScreen.popup.getCursor()].name = name;
            } else {
                Resources.progress.name = name;
                PlayerProgress.nickname = name;
                // The new name is saved at once.
                Resources.app.saveRecord(0);
            }
        }
    }
}
