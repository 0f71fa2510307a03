package pl.ctsms.wojna;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.App;
import unnamed.Battle;
import unnamed.CampaignScreen;
import unnamed.Dialogs;
import unnamed.GameScreen;
import unnamed.PlayerProgress;

/**
 * Shared helpers and the game's singletons (M is the same class under its other name)
 */
public class Resources {

    //*** Singletons

    // the MIDlet: screens, saving, keys, SMS
    public static App app;
    // the one dialog or popup on screen
    public static Dialogs dialogs;
    // the player's profile
    public static PlayerProgress progress;
    public static Battle battle;
    public static CampaignScreen campaign;
    public static GameScreen gameScreen;
    public static App sounds;

    //*** Data

    // option arrow of the dialogs and set-up lists, and its breathing offsets
    public static Image arrowImage;
    public static int arrowWidth;
    public static int arrowHeight;
    public static int[] arrowOffsets = {0, 1, 2, 3, 4};

    // premium numbers (K - priceOffset) / priceScale: 7222, 7422 and 7922
    public static int priceOffset = 11055730;
    public static int priceScale = 2286;
    // appended to every SMS text
    public static String buildTag = "";
    // -1: no "Services" option in the Info dialog
    public static int serviceCode = -1;
    public static String helpPrefix = "Wojna 1.0\n";
    public static String[] otherGamesTexts = {"No other games are offered."};
    public static String[] otherGamesOptions = {"OK"};
    public static int otherGameIndex;
    // id of the screen on show, where a saved session resumes
    public static int saveSlot;

    private static Random random = new Random();

    //*** Images

    // EFFECTS: the PNG of that name from the jar, null when it can't be read
    public static Image loadImage(String name) {
        try {
            // The leading slash reads from the jar root. Any failure, whatever it is, gives null,
            // so callers must test the image before using it.
            return Image.createImage("/" + name + ".png");
        } catch (Throwable t) {
            return null;
        }
    }

    //*** Numbers and time

    // EFFECTS: uniform in [0, n), 0 when n <= 0
    public static int random(int n) {
        // Random.nextInt throws for a bound of zero or less. This guard lets callers pass a span
        // that has shrunk to nothing.
        return n <= 0 ? 0 : random.nextInt(n);
    }

    // EFFECTS: easing curve of that kind over t clamped to [0,1]: 6 cubic in-out, 7 quart in, 8 quart out, else sine in-out
    public static float ease(int kind, float t) {
        // The ends are clamped so that every curve returns exactly 0 and 1 there.
        if (t <= 0.0f) {
            return 0.0f;
        }
        if (t >= 1.0f) {
            return 1.0f;
        }
        float u = 1.0f - t;
        switch (kind) {
        case 6:
            // The two halves meet at 0.5. For example, t = 0.25 gives 0.0625 and t = 0.75 gives
            // 0.9375.
            return t < 0.5f ? 4 * t * t * t : 1 - 4 * u * u * u;
        case 7:
            return t * t * t * t;
        case 8:
            return 1 - u * u * u * u;
        default:
            // For example, t = 0.5 gives (1 - cos(pi/2)) / 2 = 0.5.
            return (1 - (float) Math.cos(Math.PI * t)) / 2;
        }
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    //*** Saving

    // EFFECTS: an nBytes big-endian integer, sign-extended
    public static long readNumber(ByteArrayInputStream s, int nBytes) {
        long v = 0;
        for (int i = 0; i < nBytes; i++) {
            int b = s.read();
            if (b < 0) {
                throw new RuntimeException("End of data");
            }
            // read() gives 0..255, so OR-ing in a byte never sets the higher bits.
            v = (v << 8) | b;
        }
        // Shifting left and then arithmetically right copies the top stored bit up. With 2 bytes,
        // FF FE gives -2.
        return (v << (64 - 8 * nBytes)) >> (64 - 8 * nBytes);
    }

    public static void writeNumber(ByteArrayOutputStream s, long v, int nBytes) {
        for (int i = nBytes - 1; i >= 0; i--) {
            // Writes the most significant byte first. write keeps only the low 8 bits, so bits
            // above nBytes are lost.
            s.write((int) (v >> (8 * i)));
        }
    }

    public static float readFloat(ByteArrayInputStream s) {
        return Float.intBitsToFloat((int) readNumber(s, 4));
    }

    public static void writeFloat(ByteArrayOutputStream s, float f) {
        writeNumber(s, Float.floatToIntBits(f), 4);
    }

    // EFFECTS: a length then each character in 2 bytes
    public static String readString(ByteArrayInputStream s) {
        // Matches writeString: a 4-byte length, then one 2-byte unit per character. Running short
        // of data throws from readNumber.
        int length = (int) readNumber(s, 4);
        StringBuffer text = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            text.append((char) readNumber(s, 2));
        }
        return text.toString();
    }

    // EFFECTS: null is written as ""
    public static void writeString(ByteArrayOutputStream s, String text) {
        if (text == null) {
            // Null therefore reads back as "", never as null.
            text = "";
        }
        writeNumber(s, text.length(), 4);
        for (int i = 0; i < text.length(); i++) {
            writeNumber(s, text.charAt(i), 2);
        }
    }

    // EFFECTS: the bytes of record id (0 profile, 1-3 the sessions of game modes 1-3, 4 campaign, 5 hints), null if none
    public static byte[] readRecord(int id) {
        try {
            // Each id has its own store. With false, a store that does not exist throws, and the
            // method returns null.
            RecordStore store = RecordStore.openRecordStore("wojna" + id, false);
            // Only record 1 is ever used. The first addRecord in a fresh store gets that id.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("wojna" + id, true);
            // The first save adds the record and later saves overwrite it. Errors are swallowed,
            // so a failed save never stops the game.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // EFFECTS: reads record id (4: the campaign) into the campaign
    public static void loadCampaign(int id) {
        byte[] data = readRecord(id);
        // Without a record, the campaign stays as its constructor left it.
        if (data != null) {
            campaign.load(new ByteArrayInputStream(data));
        }
    }

    //*** Text and drawing

    // EFFECTS: a player's name cut to fit the ranking columns
    public static String formatName(String name) {
        if (name == null) {
            return "";
        }
        // Names over 10 characters become 9 characters plus ".", for example "Commander01" becomes
        // "Commander.".
        return name.length() > 10 ? name.substring(0, 9) + "." : name;
    }

    // EFFECTS: index of the space nearest the middle, -1 if none
    private static int splitIndex(String text) {
        int best = -1;
        for (int i = text.indexOf(' '); i >= 0; i = text.indexOf(' ', i + 1)) {
            // Distances are compared doubled so they stay integers, and ties keep the earlier
            // space. In "a bc de" (length 7) the spaces at 1 and 4 score 5 and 1, so 4 is chosen.
            if (best < 0 || Math.abs(2 * i - text.length()) < Math.abs(2 * best - text.length())) {
                best = i;
            }
        }
        return best;
    }

    public static boolean isTwoLine(String text) {
        return splitIndex(text) >= 0;
    }

    public static String firstLine(String text) {
        // Call only when isTwoLine is true. With no space the index is -1 and substring throws.
        return text.substring(0, splitIndex(text));
    }

    public static String secondLine(String text) {
        return text.substring(splitIndex(text) + 1);
    }

    // EFFECTS: a 3-px bar of height h at (x,y) with its thumb at scroll of maxScroll
    public static void drawScrollBar(Graphics g, int x, int y, int h, int maxScroll, int scroll) {
        // When there is nothing to scroll, no bar is drawn.
        if (maxScroll <= 0) {
            return;
        }
        // The thumb is the visible share of the bar, at least 6 px. For example, h = 100 and
        // maxScroll = 300 give 10000 / 400 = 25.
        int thumb = Math.max(6, h * h / (h + maxScroll));
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        g.setColor(0x3C2C22);
        g.fillRect(x, y, 3, h);
        g.setColor(0xD9C7A0);
        // The thumb top runs from y to y + h - thumb. With the numbers above, scroll 150 puts it
        // 75 * 150 / 300 = 37 px down.
        g.fillRect(x, y + (h - thumb) * scroll / maxScroll, 3, thumb);
    }
}
