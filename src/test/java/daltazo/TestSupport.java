package daltazo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the program once as ICC3D.main does, from target/classes, and answers its message
 * dialogs: each one's message is kept, and it is answered with the chosen option; file choosers
 * choose the chosen file, and input dialogs take their proposed value.
 */
public class TestSupport {
    /**
     * A single program is shared by all tests in the JVM.
     */
    private static ICC3D program;
    private static final List<String> messages = new ArrayList<String>();
    /**
     * The volatile fields are written by the test thread and read on the event thread.
     */
    private static volatile int answer = JOptionPane.NO_OPTION;
    private static volatile File file;
    private static volatile boolean tickBox;
    /**
     * Touched only on the event thread, inside answerDialogs.
     */
    private static final java.util.Set<Window> showing = new java.util.HashSet<Window>();

    public static synchronized ICC3D program() {
        if (program == null) {
            // The answers run on the event thread about every 50 ms. Any exception, an interrupt
            // included, stops the answering for good.
            Thread answering = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(50);
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    answerDialogs();
                                }
                            });
                        } catch (Exception e) {
                            return;
                        }
                    }
                }
            });
            // A daemon thread, so it does not keep the JVM alive after the tests.
            answering.setDaemon(true);
            answering.start();
            // Answering starts before the program, so that dialogs shown while it starts are
            // answered too.
            program = new ICC3D();
            ICC3D.icc3d = program;
        }
        return program;
    }

    private static void answerDialogs() {
        // A window that stops showing leaves the set, so if it shows again it waits one more poll.
        for (Window window : Window.getWindows()) {
            // A dialog is answered from the poll after the one that first saw it showing, when its
            // own show events, which reset an option pane's value, are done.
            if (!window.isShowing())
                showing.remove(window);
            else if (window instanceof JDialog && !showing.add(window)) {
                JFileChooser chooser = find(((JDialog) window).getContentPane(), JFileChooser.class);
                if (chooser != null) {
                    // Only the first check box in the accessory is set.
                    JCheckBox box = chooser.getAccessory() == null ? null : find((Container) chooser.getAccessory(), JCheckBox.class);
                    if (box != null)
                        box.setSelected(tickBox);
                    chooser.setSelectedFile(file);
                    chooser.approveSelection();
                    continue;
                }
                JOptionPane pane = find(((JDialog) window).getContentPane(), JOptionPane.class);
                if (pane != null) {
                    // Guarded because takeMessages reads the list from the test thread.
                    synchronized (messages) {
                        messages.add(text(pane.getMessage()));
                    }
                    if (pane.getWantsInput())
                        pane.setInputValue(pane.getInitialSelectionValue());
                    // Plain messages (DEFAULT_OPTION) are acknowledged with OK; other questions
                    // get the chosen answer.
                    pane.setValue(pane.getOptionType() == JOptionPane.DEFAULT_OPTION ? JOptionPane.OK_OPTION : answer);
                }
            }
        }
    }

    private static String text(Object message) {
        if (message instanceof Object[]) {
            StringBuilder s = new StringBuilder();
            for (Object part : (Object[]) message)
                s.append(text(part));
            return s.toString();
        }
        // Parts of an array message are joined, components count as nothing, and null becomes
        // "null".
        return message instanceof Component ? "" : String.valueOf(message);
    }

    /** The first component of that type inside the container. */
    public static <T> T find(Container container, Class<T> type) {
        // Depth first; the container itself is not tested.
        for (Component c : container.getComponents()) {
            if (type.isInstance(c))
                return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Every component of that type inside the container, in order. */
    public static <T> List<T> findAll(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // A match is not searched inside.
        for (Component c : container.getComponents()) {
            if (type.isInstance(c))
                found.add(type.cast(c));
            else if (c instanceof Container)
                found.addAll(findAll((Container) c, type));
        }
        return found;
    }

    /** File choosers choose this file from now on, with their check box (if any) set so. */
    public static void choose(File chosen, boolean tick) {
        file = chosen;
        tickBox = tick;
    }

    /** Yes, no or cancel questions are answered so from now on. */
    public static void answer(int option) {
        answer = option;
    }

    /** The messages shown since the last call. */
    public static List<String> takeMessages() {
        synchronized (messages) {
            // Copy and clear happen under one lock, so no message is lost between them.
            List<String> taken = new ArrayList<String>(messages);
            messages.clear();
            return taken;
        }
    }

    /** Clicks the first button of that text inside the container. */
    public static void click(final Container container, final String text) {
        onEventThread(new Runnable() {
            public void run() {
                button(container, text).doClick();
            }
        });
    }

    private static javax.swing.AbstractButton button(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof javax.swing.AbstractButton && text.equals(((javax.swing.AbstractButton) c).getText()))
                return (javax.swing.AbstractButton) c;
            if (c instanceof Container) {
                javax.swing.AbstractButton found = button((Container) c, text);
                if (found != null)
                    return found;
            }
        }
        // A missing button makes click fail with a NullPointerException, wrapped by onEventThread.
        return null;
    }

    /** Runs on the event thread and waits for it, as a click does. */
    public static void onEventThread(Runnable r) {
        // Must not be called from the event thread, where invokeAndWait refuses to run. Exceptions
        // arrive wrapped, with the real one as the cause.
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
