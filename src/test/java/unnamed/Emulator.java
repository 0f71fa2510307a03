package unnamed;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

import pl.ctsms.wojna.Resources;

/**
 * The test harness: MicroEmulator's J2SE device, headless and 320x240, running the real MIDlet unnamed.App
 * with the system class loader (the test sees the game's own classes and statics). Every start is a fresh
 * launch: the game's static fields get their initial values back, as in a new VM on the phone.
 */
public final class Emulator {

    /**
     * Raw key codes as MicroEmulator passes them to keyPressed and keyReleased.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_BOTTOM = -6, SOFT_TOP = -7;
    /**
     * Milliseconds. This bounds every wait, thread join and event-queue sync.
     */
    public static final long TIMEOUT = 10000;

    private static App app;
    private static Thread appThread;
    private static RecordStoreManager store;
    private static List<Runnable> resets;
    private static ClassLoader fresh;

    private Emulator() {
    }

    /** Starts App on a new, empty record store; returns it once its frames run (splash or later). */
    public static App start() {
        // Each start gets an empty store. restart() keeps the store the last start made.
        store = new MemoryRecordStoreManager();
        return launch();
    }

    /** start(), then on to the base menu (screen 2), giving the name "Tester" if the name entry is shown. */
    public static App startInMenu() {
        start();
        toMenu();
        return app;
    }

    /** Waits for the base menu; answers the name entry (shown while the profile has no name) with "Tester". */
    public static void toMenu() {
        // The name entry is a TextBox shown while the screen may already be 2, so either an
        // entered name or the TextBox ends the wait.
        waitFor("the base menu", () -> app.screen == 2
                && (!Resources.progress.name.equals("") || current() instanceof javax.microedition.lcdui.TextBox));
        if (current() instanceof javax.microedition.lcdui.TextBox) {
            enterText("Tester");
        }
        waitForScreen(2);
    }

    /** Ends the running App as the phone does (destroyApp) and starts it again on the same record store. */
    public static App restart() {
        stop();
        return launch();
    }

    /** Ends the running App as the phone does when the user closes it: destroyApp(true), then its frames stop. */
    public static void stop() {
        // destroyApp is called only on an App that has not ended itself. kill() then clears the
        // emulator's state in both cases.
        if (app != null && !destroyed()) {
            try {
                MIDletBridge.getMIDletAccess(app).destroyApp(true);
                appThread.join(TIMEOUT);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            Assert.assertFalse("the frames stop after destroyApp", appThread.isAlive());
        }
        kill();
    }

    /** Ends the running App without destroyApp (power lost): the record store stays as the game last wrote it. */
    public static void kill() {
        if (app == null) {
            return;
        }
        // Both screen fields are changed under the frames' lock, so no frame sees one of the two
        // changed without the other.
        synchronized (app.lock) {
            try {
                Field next = App.class.getDeclaredField("nextScreen");
                next.setAccessible(true);
                next.setInt(app, Integer.MAX_VALUE);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            app.screen = Integer.MAX_VALUE;
        }
        if (appThread != null) {
            // The interrupt wakes the frame thread if it sleeps. A join that times out does not
            // fail here.
            appThread.interrupt();
            try {
                appThread.join(TIMEOUT);
            } catch (InterruptedException x) {
            }
        }
        // The context and the current MIDlet are cleared so the next launch finds neither.
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(app));
        MIDletBridge.setCurrentMIDlet(null);
        app = null;
        appThread = null;
    }

    /** The running App. */
    public static App app() {
        return app;
    }

    /** True once the MIDlet has called notifyDestroyed (MicroEmulator went back to its launcher). */
    public static boolean destroyed() {
        // True when there is no context, or when the context holds another MIDlet.
        return MIDletBridge.getMIDletContext() == null || MIDletBridge.getMIDletContext().getMIDlet() != app;
    }

    /** Presses a key (raw code, e.g. FIRE, or '0' = 48) as MicroEmulator delivers it; returns when it was handled. */
    public static void press(int key) {
        display().keyPressed(key);
        // sync() returns only after the key event was handled.
        sync();
    }

    public static void release(int key) {
        display().keyReleased(key);
        sync();
    }

    /** press then release. */
    public static void key(int key) {
        press(key);
        release(key);
    }

    /** Each key in turn, pressed and released. */
    public static void keys(int... keys) {
        for (int k : keys) {
            key(k);
        }
    }

    /** Lets n frames of the App run. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Counts repaints. A frame that is never painted fails the test after TIMEOUT.
            final int before = paints;
            waitFor("a frame", () -> paints > before);
        }
    }

    /** Waits (at most TIMEOUT) until cond, checked under app.lock, holds; fails the test with what otherwise. */
    public static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + TIMEOUT;
        // Polls every 5 ms. The condition is checked under the lock so it never sees a half-done
        // frame.
        while (!read(cond::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Waits until App.screen == id (and its first frame is painted). */
    public static void waitForScreen(int id) {
        waitFor("screen " + id, () -> app.screen == id);
        // One painted frame, so the new screen has drawn at least once.
        frames(1);
    }

    /** Evaluates f under app.lock (the lock the frames and key handlers hold). */
    public static <T> T read(Supplier<T> f) {
        // Before the first launch there is no app, so Emulator.class serves as the lock.
        Object lock = app != null ? app.lock : Emulator.class;
        synchronized (lock) {
            return f.get();
        }
    }

    /** Runs r under app.lock. */
    public static void run(Runnable r) {
        read(() -> {
            r.run();
            return null;
        });
    }

    /** The Displayable the device shows (the game canvas, the progress screen, a TextBox ...). */
    public static Displayable current() {
        return display().getCurrent();
    }

    /** The text of the current dialog (its wrapped lines joined by spaces), null if none. */
    public static String dialogText() {
        return read(() -> {
            // Resources.dialogs is null until the game creates it.
            MessageBox box = Resources.dialogs == null ? null : Resources.dialogs.popup;
            if (box == null) {
                return null;
            }
            Object block = field(MessageBox.class, "text", box);
            // A dialog without a text block counts as shown, with "" as its text.
            String[] lines = block == null ? new String[0] : (String[]) field(TextBlock.class, "lines", block);
            return String.join(" ", lines);
        });
    }

    /** Waits for a dialog whose text contains part; fails otherwise. */
    public static void waitForDialog(String part) {
        waitFor("a dialog with \"" + part + "\"", () -> {
            String t = dialogText();
            return t != null && t.contains(part);
        });
    }

    /** Types text into the current TextBox (the name entry) and chooses its first command, as the device does. */
    public static void enterText(String text) {
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) current();
        box.setString(text);
        try {
            // getCommands is declared on Displayable and reached by reflection. The first command
            // is chosen, as on the device.
            java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            display().commandAction((javax.microedition.lcdui.Command) ((java.util.Vector<?>) m.invoke(box)).get(0), box);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        sync();
    }

    //*** set-up

    private static volatile int paints;
    /**
     * The repaint listener adds entries from the emulator's thread while the test reads the list.
     */
    private static final List<String> shown = new java.util.concurrent.CopyOnWriteArrayList<String>();

    /** What the device painted since the start, each change once: "ProgressScreen", "GameCanvas:1" (App.screen 1) ... */
    public static List<String> shown() {
        return shown;
    }

    private static final Context CONTEXT = new Context();

    /** The last URL the game handed to the phone (MIDlet.platformRequest). */
    public static volatile String requested;

    private static App launch() {
        kill();
        shown.clear();
        requested = null;
        Common emulator = new Common(CONTEXT);
        // --usesystemclassloader loads the MIDlet from the test's class path, so the test and the
        // game share classes and statics.
        List<String> params = new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--resizableDevice",
                "320", "240", App.class.getName()));
        emulator.setRecordStoreManager(store);
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        // Statics are reset before initMIDlet, so App's start sees first values.
        resetStatics(emulator);
        // The threads that exist before the start are noted so the new thread running App.run can
        // be told apart. If no such thread is found, appThread stays null.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        emulator.initMIDlet(true);
        app = (App) MIDletBridge.getCurrentMIDlet();
        Assert.assertNotNull("App started", app);
        waitFor("the App's first frame", () -> app.screen != 0);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : before.contains(t) ? new StackTraceElement[0] : t.getStackTrace()) {
                if (e.getClassName().equals(App.class.getName()) && e.getMethodName().equals("run")) {
                    appThread = t;
                }
            }
        }
        frames(1);
        return app;
    }

    private static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess(app);
        return access.getDisplayAccess();
    }

    // EFFECTS: returns once the events queued before (keys, paints) were handled
    private static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after every event queued before it, so the latch counts down once
        // those are handled.
        Display.getDisplay(app).callSerially(done::countDown);
        try {
            Assert.assertTrue("event queue stuck", done.await(TIMEOUT, TimeUnit.MILLISECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Class<?> c, String name, Object o) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static final class Context implements org.microemu.EmulatorContext {
        private final NoUiDisplayComponent component = new NoUiDisplayComponent();
        private final org.microemu.device.InputMethod input = new org.microemu.device.j2se.J2SEInputMethod();
        private final org.microemu.device.DeviceDisplay display = new org.microemu.device.j2se.J2SEDeviceDisplay(this);
        private final org.microemu.device.FontManager fonts = new org.microemu.device.j2se.J2SEFontManager();

        Context() {
            // Every repaint counts as a frame. Only a change of what is shown is recorded.
            // Example: "GameCanvas:2" painted twice is one entry; then "GameCanvas:5" adds a
            // second.
            component.addDisplayRepaintListener(image -> {
                paints++;
                Displayable d = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
                if (!(MIDletBridge.getCurrentMIDlet() instanceof App) || d == null) {
                    return;
                }
                App a = (App) MIDletBridge.getCurrentMIDlet();
                String s = d.getClass().getSimpleName() + (d == a.canvas ? ":" + a.screen : "");
                if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(s)) {
                    shown.add(s);
                }
            });
        }

        public org.microemu.DisplayComponent getDisplayComponent() {
            return component;
        }

        public org.microemu.device.InputMethod getDeviceInputMethod() {
            return input;
        }

        public org.microemu.device.DeviceDisplay getDeviceDisplay() {
            return display;
        }

        public org.microemu.device.FontManager getDeviceFontManager() {
            return fonts;
        }

        public java.io.InputStream getResourceAsStream(String name) {
            return Emulator.class.getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            requested = url;
            // The URL is recorded. false tells the MIDlet it need not exit for the request.
            return false;
        }
    }

    //*** a fresh VM's statics

    // EFFECTS: sets every static field of the game's classes (target/classes) to the value a fresh load of the
    // class gives it; the first values are read once from the classes loaded anew by a throwaway class loader.
    // Class initializers load images through the current MIDlet: the launcher stands in for it meanwhile.
    private static void resetStatics(Common emulator) {
        // Class initializers load images through the current MIDlet, so the launcher stands in
        // until finally clears it.
        MIDletBridge.setCurrentMIDlet(emulator.getLauncher());
        try {
            // Class loading and reading first values happen once per test VM. Later starts only
            // replay resets.
            if (resets == null) {
                resets = new ArrayList<Runnable>();
                File root = new File(App.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                fresh = new FreshLoader(root);
                List<String> names = new ArrayList<String>();
                listClasses(root, "", names);
                List<Field[]> fields = new ArrayList<Field[]>();
                for (String name : names) {
                    // The real class is only loaded, not initialized. The fresh copy is
                    // initialized to produce its first values. A class whose initializer throws
                    // keeps its statics as they are.
                    Class<?> real = Class.forName(name, false, Emulator.class.getClassLoader());
                    Class<?> first;
                    try {
                        first = Class.forName(name, true, fresh);
                    } catch (Throwable t) {
                        System.err.println("Emulator: statics of " + name + " are not reset: " + t);
                        continue;
                    }
                    for (Field f : real.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                            Field g = first.getDeclaredField(f.getName());
                            f.setAccessible(true);
                            g.setAccessible(true);
                            fields.add(new Field[] {f, g});
                            // Fresh objects held by static finals are mapped to the real fields,
                            // so a first value that refers to one gets the real object instead.
                            if (Modifier.isFinal(f.getModifiers()) && g.get(null) != null) {
                                finals.put(g.get(null), f);
                            }
                        }
                    }
                }
                // This runs only after every class is scanned, so finals is complete before any
                // value is judged.
                for (Field[] fg : fields) {
                    Field f = fg[0];
                    Object initial = fg[1].get(null);
                    if (!portable(initial)) {
                        System.err.println("Emulator: " + f + " is not reset (its first value is a game object)");
                    } else if (!Modifier.isFinal(f.getModifiers())) {
                        // A new copy is made on every reset, so what the game did to the last copy
                        // never reaches the next launch.
                        resets.add(() -> set(f, copy(initial)));
                    } else if (initial != null && initial.getClass().isArray()) {
                        resets.add(() -> fill(get(f), initial));
                    }
                }
            }
            for (Runnable r : resets) {
                r.run();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            MIDletBridge.setCurrentMIDlet(null);
        }
    }

    // a fresh class's object that is the value of a static final field -> that field of the real class
    private static final java.util.Map<Object, Field> finals = new java.util.IdentityHashMap<Object, Field>();

    // a value made of nulls, primitives, strings, system objects, empty Vectors/Hashtables, the game's static
    // final objects and arrays of them
    private static boolean portable(Object v) {
        // A fresh static final object maps to the real one. Arrays are judged by their elements,
        // even when they are finals.
        if (v == null || finals.containsKey(v) && !v.getClass().isArray()) {
            return true;
        }
        // Only empty collections count, since they can be remade without copying contents.
        if (v instanceof java.util.Vector || v instanceof java.util.Hashtable) {
            return ((v instanceof java.util.Vector) ? ((java.util.Vector<?>) v).isEmpty() : ((java.util.Hashtable<?, ?>) v).isEmpty());
        }
        if (!v.getClass().isArray()) {
            // A plain object counts unless the fresh loader defined it. That covers strings, boxed
            // primitives and system objects.
            return v.getClass().getClassLoader() != fresh;
        }
        if (!v.getClass().getComponentType().isPrimitive()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                if (!portable(Array.get(v, i))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Object copy(Object v) {
        if (finals.containsKey(v) && !v.getClass().isArray()) {
            return get(finals.get(v));
        }
        if (v instanceof java.util.Vector || v instanceof java.util.Hashtable) {
            return v instanceof java.util.Vector ? new java.util.Vector<Object>() : new java.util.Hashtable<Object, Object>();
        }
        if (v == null || !v.getClass().isArray()) {
            return v;
        }
        int n = Array.getLength(v);
        Class<?> type = v.getClass().getComponentType();
        try {
            // The component type comes from the test's loader. Example: a fresh Tank[] is rebuilt
            // as the real Tank[], so it fits the real field.
            type = type.isPrimitive() ? type : Class.forName(type.getName(), false, Emulator.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Object c = Array.newInstance(type, n);
        for (int i = 0; i < n; i++) {
            Array.set(c, i, copy(Array.get(v, i)));
        }
        return c;
    }

    // a final array keeps its identity: its elements get their first values back
    private static void fill(Object target, Object initial) {
        // The loop runs over the first value's length.
        for (int i = 0; i < Array.getLength(initial); i++) {
            Array.set(target, i, copy(Array.get(initial, i)));
        }
    }

    private static Object get(Field f) {
        try {
            return f.get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Field f, Object v) {
        try {
            f.set(null, v);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static void listClasses(File dir, String prefix, List<String> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                listClasses(f, prefix + f.getName() + ".", out);
            } else if (f.getName().endsWith(".class")) {
                // Cuts ".class" (6 characters). Example: "unnamed/App.class" under root gives
                // "unnamed.App". Nested classes such as "App$1" are listed too.
                out.add(prefix + f.getName().substring(0, f.getName().length() - 6));
            }
        }
    }

    // loads the classes of target/classes anew, everything else from the test's loader
    private static final class FreshLoader extends URLClassLoader {
        private final File root;

        FreshLoader(File root) throws Exception {
            super(new URL[] {root.toURI().toURL()}, Emulator.class.getClassLoader());
            this.root = root;
        }

        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // A class file under root is defined anew by this loader; anything else comes from the
            // parent, so JDK and MicroEmulator classes are shared.
            if (!new File(root, name.replace('.', '/') + ".class").exists()) {
                return super.loadClass(name, resolve);
            }
            // A class already defined here is returned rather than defined again.
            Class<?> c = findLoadedClass(name);
            return c != null ? c : findClass(name);
        }
    }
}
