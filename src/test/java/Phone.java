import java.io.*;
import java.lang.reflect.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.*;
import java.util.jar.Manifest;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the MIDlet in MicroEmulator in this JVM without a window (set up as its Headless does) and
 * drives it with MIDP key codes. One emulator per JVM; each Phone has its own in-memory record
 * stores, kept by restart(). Each MIDlet run has a ThreadGroup: stop() ends its threads, and only
 * their "text: " lines count. JAD attributes: system properties MIDlet-*, MicroEdition-* (pom).
 */
public class Phone {
    /**
     * These are MIDP game and soft keys in the emulator's negative codes; STAR and POUND are the
     * ASCII codes of * and #.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, CLEAR = -8, STAR = 42, POUND = 35;
    public int keyDelayMs = 80; // pause after each key press and each release
    public long recentMs = 2000; // window of recentTexts()
    public String midletClass = "WheelOfFortuneMIDlet";

    private static Common common;
    private static PrintStream realOut;
    /**
     * Read by LineSink on the MIDlet's threads, hence volatile.
     */
    private static volatile Phone active;

    private final MemoryRecordStoreManager recordStores = new MemoryRecordStoreManager();
    /**
     * Removing and then putting keeps the map ordered by last draw.
     */
    private final Map<String, long[]> texts = new LinkedHashMap<>(); // text -> {seq, time}, latest last
    /**
     * seq counts draws; waitFor counts only texts with a seq above markSeq.
     */
    private long seq, markSeq;
    private volatile ThreadGroup group;
    private MIDletAccess access;

    /** Starts the MIDlet; returns once its Displayable is current. */
    public Phone start() {
        // Set before any AWT class loads, so no window is needed.
        System.setProperty("java.awt.headless", "true");
        synchronized (Phone.class) {
            // One emulator per JVM: it is set up once under the class lock and System.out is
            // replaced once, with realOut keeping the console.
            if (common == null) {
                realOut = System.out;
                try { System.setOut(new PrintStream(new LineSink(), true, "UTF-8")); } catch (IOException e) { throw new Error(e); }
                org.microemu.log.Logger.setLocationEnabled(false);
                // Headless builds its Common in the constructor; that private field is read here.
                common = (Common) field(new Headless(), "emulator");
                common.initParams(new ArrayList<String>(), new DeviceEntry("Default device", null,
                        "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
                Manifest jad = (Manifest) field(common, "jad");
                // JAD attributes come from system properties, so getAppProperty sees them.
                for (String k : System.getProperties().stringPropertyNames())
                    if (k.startsWith("MIDlet-") || k.startsWith("MicroEdition-"))
                        jad.getMainAttributes().putValue(k, System.getProperty(k));
            }
        }
        if (group != null) throw new IllegalStateException("already started");
        // The emulator and System.out are shared, so another running Phone is stopped first.
        if (active != null && active != this) active.stop();
        common.setRecordStoreManager(recordStores);
        // Drops the texts of a previous run; markSeq = seq makes only new draws count.
        synchronized (this) { texts.clear(); markSeq = seq; }
        active = this;
        // Threads created by the starter join its group, so stop() can find every MIDlet thread
        // and LineSink can tell their lines apart.
        group = new ThreadGroup("midlet");
        Object[] result = new Object[1];
        Thread starter = new Thread(group, () -> {
            try {
                Method m = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
                m.setAccessible(true);
                // startMidlet is private. A fresh loader gives the MIDlet new static state on each
                // start.
                result[0] = m.invoke(common, new FreshLoader().loadClass(midletClass), null);
            } catch (Throwable e) { result[0] = e; }
        });
        starter.start();
        join(starter, 20000);
        // null means the call did not return within 20 s; a Throwable means it failed.
        if (!(result[0] instanceof MIDletContext))
            throw new AssertionError("MIDlet " + midletClass + " did not start (see log): " + result[0]);
        access = ((MIDletContext) result[0]).getMIDletAccess();
        for (long end = now() + 20000; canvas() == null; sleep(20))
            if (now() > end) throw new AssertionError("MIDlet set no Displayable");
        return this;
    }

    /** Ends the MIDlet (destroyApp(true), as a phone does) and the threads it started. */
    public void stop() {
        ThreadGroup g = group;
        // A second stop() does nothing.
        if (g == null) return;
        try {
            access.destroyApp(true); // skipped by MicroEmulator once the MIDlet called notifyDestroyed
            MIDletAccess launcher = MIDletBridge.getMIDletAccess(); // shown after notifyDestroyed
            if (launcher != null && launcher != access) launcher.destroyApp(true);
        } catch (Exception e) {
            throw new AssertionError("destroyApp failed", e);
        } finally {
            // Nulled first so LineSink drops the lines of the threads being ended.
            group = null;
            // 16 spare slots cover threads started meanwhile; enumerate drops any beyond the
            // array.
            Thread[] threads = new Thread[g.activeCount() + 16];
            int n = g.enumerate(threads);
            for (int i = 0; i < n; i++) threads[i].interrupt();
            long end = now() + 1000;
            // One 1 s deadline covers all threads. The wait is at least 1 ms, because join(0)
            // waits forever.
            for (int i = 0; i < n; i++) join(threads[i], Math.max(1, end - now()));
            for (int i = 0; i < n; i++) if (threads[i].isAlive()) kill(threads[i]);
        }
    }

    /** stop(), then start() a new MIDlet instance with the same record stores. */
    public Phone restart() { stop(); return start(); }

    /** Whether the MIDlet has called notifyDestroyed(). */
    public boolean isDestroyed() { return access != null && Boolean.TRUE.equals(field(access.midlet, "destroyed")); }

    public MIDlet midlet() { return access == null ? null : access.midlet; }

    /** The current Displayable of the MIDlet's Display (null once it is destroyed). */
    public Displayable canvas() {
        DisplayAccess d = access == null ? null : access.getDisplayAccess();
        return d == null ? null : d.getCurrent();
    }

    /** For each key: mark(), then keyPressed and keyReleased via the Display, as the emulator's keypad. */
    public void press(int... keyCodes) {
        for (int k : keyCodes) {
            DisplayAccess d = access == null ? null : access.getDisplayAccess();
            if (d == null || isDestroyed()) throw new AssertionError("MIDlet is not running; key " + k);
            // Marks first so only what the key causes is waited for.
            mark();
            d.keyPressed(k);
            sleep(keyDelayMs);
            d.keyReleased(k);
            sleep(keyDelayMs);
        }
    }

    /** From now on waitFor only counts texts drawn after this call. */
    public synchronized void mark() { markSeq = seq; }

    public String waitFor(String substring) { return waitFor(substring, 5000); }

    /** Waits for a text containing substring drawn after the last mark(); returns the whole text. */
    public synchronized String waitFor(String substring, long timeoutMs) {
        // wait releases the lock so drawn() can add texts and notify; the 100 ms slices recheck
        // the deadline.
        for (long end = now() + timeoutMs;;) {
            for (Map.Entry<String, long[]> e : texts.entrySet())
                if (e.getValue()[0] > markSeq && e.getKey().contains(substring)) return e.getKey();
            long left = end - now();
            if (left <= 0) throw new AssertionError("No drawn text containing \"" + substring + "\" in " + timeoutMs
                    + " ms" + (isDestroyed() ? " (MIDlet destroyed)" : "") + "; recent texts: " + recentTexts());
            try { wait(Math.min(left, 100)); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Distinct texts drawn in the last recentMs ms, in the order they were last drawn. */
    public synchronized List<String> recentTexts() {
        List<String> out = new ArrayList<>();
        long since = now() - recentMs;
        texts.forEach((t, v) -> { if (v[1] >= since) out.add(t); });
        return out;
    }

    private synchronized void drawn(String text) {
        texts.remove(text);
        texts.put(text, new long[] {++seq, now()});
        // Above 20000 entries, only entries older than 60 s and at or before the mark are dropped,
        // never one waitFor could still match.
        if (texts.size() > 20000) texts.values().removeIf(v -> v[1] < now() - 60000 && v[0] <= markSeq);
        notifyAll();
    }

    /** start() on new record stores, then the first-start questions: English, sound off; returns at the main menu. */
    public Phone startToMainMenu() {
        start();
        waitFor("English", 30000);
        press(FIRE);
        waitFor("Enable sound?");
        // SOFT_RIGHT answers No, leaving sound off.
        press(SOFT_RIGHT);
        waitFor("Statistics");
        return this;
    }

    /** A field of the running game canvas (static or not). */
    public Object get(String name) { return field(canvas(), name); }

    public void set(String name, Object value) {
        // For a static field the target is ignored.
        try { member(canvas().getClass(), name).set(canvas(), value); } catch (IllegalAccessException e) { throw new AssertionError(e); }
    }

    /** Calls a method of the game canvas by name and argument count. */
    public Object call(String name, Object... args) {
        // Calls the first declared method with that name and argument count; invoke unboxes the
        // arguments.
        for (Class<?> c = canvas().getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                    try { m.setAccessible(true); return m.invoke(canvas(), args); }
                    catch (InvocationTargetException e) { throw new AssertionError(name + " threw", e.getCause()); }
                    catch (IllegalAccessException e) { throw new AssertionError(e); }
        throw new AssertionError("no method " + name);
    }

    private static Field member(Class<?> c, String name) {
        // Searches the nearest class first, so a subclass field hides a superclass field of the
        // same name.
        for (; c != null; c = c.getSuperclass())
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; } catch (NoSuchFieldException e) { /* superclass */ }
        throw new AssertionError("no field " + name);
    }

    /** Reads a field of any visibility, declared in the object's class or a superclass. */
    public static Object field(Object target, String name) {
        try { return member(target.getClass(), name).get(target); } catch (IllegalAccessException e) { throw new AssertionError(e); }
    }

    private static long now() { return System.currentTimeMillis(); }

    /**
     * join(null) sleeps.
     */
    private static void sleep(long ms) { join(null, ms); }

    private static void join(Thread t, long ms) {
        try { if (t == null) Thread.sleep(ms); else t.join(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    @SuppressWarnings("deprecation")
    private static void kill(Thread t) {
        try { t.stop(); } catch (Throwable e) { /* not on JDK 20+: its lines are ignored anyway */ }
    }

    /** Loads the game's default-package classes anew for each start, as a phone runs a MIDlet in a new VM. */
    private static final class FreshLoader extends URLClassLoader {
        /**
         * The URL is the directory holding WheelGame.class, with Phone's loader as parent.
         */
        FreshLoader() throws IOException { super(new URL[] {new URL(ClassLoader.getSystemResource("WheelGame.class"), ".")}, Phone.class.getClassLoader()); }

        @Override protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Dotted names and classes not in that directory go to the parent, so MIDP and
            // emulator classes are shared and only the game's classes are new.
            if (name.indexOf('.') >= 0 || findResource(name + ".class") == null) return super.loadClass(name, resolve);
            // A class already defined here is returned as is, since defining it again would throw
            // LinkageError.
            Class<?> c = findLoadedClass(name);
            return c != null ? c : findClass(name);
        }
    }

    /** System.out: keeps "text: " lines of the running MIDlet's threads, passes the rest on. */
    private static final class LineSink extends OutputStream {
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        @Override public synchronized void write(int b) {
            // Bytes are kept until '\n' and decoded as UTF-8, the PrintStream's encoding, so
            // "Español" stays whole.
            if (b != '\n') { line.write(b); return; }
            // Strips the '\r' of CRLF line ends.
            String s = new String(line.toByteArray(), java.nio.charset.StandardCharsets.UTF_8).replace("\r", "");
            line.reset();
            Phone p = active;
            ThreadGroup g = p == null ? null : p.group;
            // parentOf is true for the group itself, so only threads of the active run count; text
            // lines from other threads are dropped, and other lines go to the console.
            if (!s.startsWith("text: ")) realOut.println(s);
            else if (g != null && g.parentOf(Thread.currentThread().getThreadGroup())) p.drawn(s.substring(6));
        }
    }
}
