package daltazo.managers;

import daltazo.ICC3D;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Messages to the user and the memory figures. The dialogs are modal, owned by
 * ICC3D.getDialogParent(), and may be asked for from any thread.
 */
public class SystemManager {

    public static void displayError(final String title, final String message) {
        // The message is also written to the error stream.
        System.err.println(title + ": " + message);
        onEventThread(new Callable<Integer>() {
            public Integer call() {
                JOptionPane.showMessageDialog(ICC3D.getDialogParent(), message, title, JOptionPane.ERROR_MESSAGE);
                return 0;
            }
        });
    }

    /**
     * Asks a yes, no or cancel question; the message may be a text or components, as
     * JOptionPane takes it. Returns 0 for yes, 1 for no and 2 for cancel or a closed dialog.
     */
    public static int confirmYesNo(final String title, final Object message) {
        int answer = onEventThread(new Callable<Integer>() {
            public Integer call() {
                return JOptionPane.showConfirmDialog(ICC3D.getDialogParent(), message, title,
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, IconManager.getIcon("question"));
            }
        });
        // A closed dialog is mapped to cancel, so callers only ever see 0, 1 or 2.
        return answer == JOptionPane.CLOSED_OPTION ? JOptionPane.CANCEL_OPTION : answer;
    }

    /**
     * Shows the dialog on the event thread and waits for its answer. On the event thread it runs
     * the dialog directly, because invokeAndWait throws when called from there.
     */
    private static int onEventThread(Callable<Integer> dialog) {
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return dialog.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        final AtomicReference<Integer> answer = new AtomicReference<Integer>();
        final Callable<Integer> shown = dialog;
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // This runs on the event thread, so the call takes the direct branch.
                    answer.set(onEventThread(shown));
                }
            });
        } catch (InterruptedException e) {
            // Restores the interrupt flag; an interrupted wait counts as cancel.
            Thread.currentThread().interrupt();
            return JOptionPane.CANCEL_OPTION;
        } catch (InvocationTargetException e) {
            // Rethrows what the dialog threw; a checked exception reaches here already wrapped by
            // the direct branch.
            throw new RuntimeException(e.getCause());
        }
        return answer.get();
    }

    /** Frees what memory the garbage collector can. */
    public static void majorClean() {
        System.runFinalization();
        // This is only a request to the collector; memory may not be freed.
        System.gc();
    }

    public static long getUsedMemoryInBytes() {
        Runtime runtime = Runtime.getRuntime();
        // The heap in use now. getTotalMemory reports the maximum heap, not totalMemory.
        return runtime.totalMemory() - runtime.freeMemory();
    }

    public static long getTotalMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    /** The memory in use, in megabytes. */
    public static String getUsedMemory() {
        // Integer division truncates, so 1.9 MB shows as 1 MB.
        return (getUsedMemoryInBytes() / (1024 * 1024)) + " MB";
    }
}
