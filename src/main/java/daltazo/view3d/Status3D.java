package daltazo.view3d;

import daltazo.ICC3D;
import daltazo.managers.SystemManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

/** This class is the status bar associated to the 3D view. */
public class Status3D extends JPanel implements MouseListener {

    /**
     * Laid out west, center and east within an inner panel.
     */
    private JLabel left, middle, right;

    public Status3D() {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));


        left=new JLabel("ICC3D " + ICC3D.getVersion() +" ready", SwingConstants.LEFT);
        middle=new JLabel("", SwingConstants.CENTER);
        right=new JLabel("", SwingConstants.RIGHT);

        JPanel jp=new JPanel(new BorderLayout());

        jp.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));

        jp.add(left, BorderLayout.WEST);
        jp.add(middle, BorderLayout.CENTER);
        jp.add(right, BorderLayout.EAST);
        add(jp, BorderLayout.CENTER);

        // The bar listens to its own clicks to report memory usage.
        addMouseListener(this);
    }

    /** Displays text in the leftmost panel */
    public void setLeft(String t) {
        left.setText(t);
    }

    /** Displays text in the middle panel */
    public void setMiddle(String t) {
        middle.setText(t);
    }

    /** Displays text in the rightmost panel */
    public void setRight(String t) {
        right.setText(t);
    }

    /**
     * Only the left label receives the colour; it is made opaque so the colour is painted.
     */
    public void setColor(Color c) {
        left.setOpaque(true);
        left.setBackground(c);
    }

    public void mouseClicked(MouseEvent me) {

        // Cleans up first, so the figures shown are measured after cleanup. A used-to-total ratio
        // of 0.25 is shown as 25% in the default locale.
        SystemManager.majorClean();
        setRight("Memory usage: " + SystemManager.getUsedMemory() + " " + DecimalFormat.getPercentInstance().format((double) SystemManager.getUsedMemoryInBytes()/SystemManager.getTotalMemory()));

    }
    /**
     * These remaining MouseListener methods are required by the interface and do nothing.
     */
    public void mouseEntered(MouseEvent me) {

    }
    public void mouseExited(MouseEvent me) {

    }
    public void mousePressed(MouseEvent me) {

    }
    public void mouseReleased(MouseEvent me) {

    }
}
