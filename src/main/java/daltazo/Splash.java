package daltazo;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * The window shown while the plug-ins load. The managers write their progress into statusText;
 * once ICC3D.getICC3D() is set, loading is over, and the splash closes and shows the main window.
 */
public class Splash implements Runnable {
    /**
     * Package-private so the managers can write their progress into it.
     */
    JTextArea statusText;
    private final ICC3D icc3d;
    private final JWindow window;

    public Splash(ICC3D icc3d) {
        this.icc3d = icc3d;
        statusText = new JTextArea(8, 40);
        statusText.setEditable(false);
        statusText.setText("ICC3D version " + ICC3D.getVersion());
        window = new JWindow();
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createRaisedBevelBorder());
        panel.add(new JLabel(new ImageIcon("icc3dimg/icc3d-main.gif")), BorderLayout.WEST);
        JScrollPane scroll = new JScrollPane(statusText);
        scroll.setPreferredSize(new Dimension(420, 160));
        panel.add(scroll, BorderLayout.CENTER);
        window.getContentPane().add(panel);
        window.pack();
        window.setLocationRelativeTo(null);
        window.setVisible(true);
    }

    /**
     * Polls every 100 ms until the main window is published. An interrupt returns at once, leaving
     * the splash up and the main window hidden.
     */
    public void run() {
        while (ICC3D.getICC3D() == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
        // The windows are disposed and shown on the event thread, not on this polling thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                window.dispose();
                // Centred on the screen, as the splash was.
                icc3d.setLocationRelativeTo(null);
                icc3d.setVisible(true);
            }
        });
    }
}
