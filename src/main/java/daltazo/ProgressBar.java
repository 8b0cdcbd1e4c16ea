/*
 * Shows a fixed-size, screen-centred window with a bar filled in proportion to progress out of
 * steps, a description line and an hour glass icon. The constructor builds the panels and paints
 * them once. After that, inc, inc(String) and setDescription change the counter or the text, and
 * each goes through doUpdate, which swaps the hour glass image and repaints the whole panel at
 * once. The custom paint methods read progress, steps and description directly, so any change
 * shows on the next repaint.
 */
package daltazo;

import daltazo.managers.IconManager;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Creates a Progress bar window showing a filled bar, a description and an hour glass.
 */
public class ProgressBar extends JFrame {

    /***********
     * FIELDS: *
     ***********/

    int steps;
    /**
     * Count of completed steps; it starts at 0 and each inc call raises it by one, with no upper
     * bound.
     */
    int progress;

    JPanel progressArea;
    JPanel all;
    String description;
    private JPanel bigPanel;
    private JLabel hourGlass;
    /**
     * Selects the hour glass image; doUpdate raises it before use, so it starts at 0 and
     * afterwards only takes 1 or 2.
     */
    private int time;


    /****************
     * CONSTRUCTOR: *
     ****************/

    public ProgressBar(int steps, String title, String description)
    {
        setSize(510, 150);
        setTitle(title);
        setIconImage(ICC3D.image);
        this.steps = steps;
        this.description = description;

        // Centres the window; for example, on a 1920x1080 screen the 510x150 frame goes to (705,
        // 465).
        setLocation( Toolkit.getDefaultToolkit().getScreenSize().width / 2 - getWidth() / 2, Toolkit.getDefaultToolkit().getScreenSize().height /2 - getHeight() / 2);


        createGui();

        setResizable(false);
        setVisible(true);
        // Paints the whole frame right away, so the window is drawn before the first doUpdate.
        paintAll(getGraphics());
        doUpdate();
    }

    public void doUpdate()
    {
        Dimension d = bigPanel.getSize();
        time++;
        // Cycles 1, 2, 1, 2, so successive updates alternate between the time1 and time2 icons.
        if (time == 3) time = 1;
        hourGlass.setIcon(IconManager.getIcon("time"+time));
        // Repaints synchronously instead of queueing a repaint, so the new icon and bar show
        // without waiting for a later paint.
        bigPanel.paintImmediately(0,0,(int)d.getWidth(), (int)d.getHeight());
    }

    private void createGui()
    {
        JPanel progressPanel = new JPanel();
        progressPanel.setLayout(new BorderLayout());
        progressPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLoweredBevelBorder(), "Current progress"));

        progressArea = new JPanel()
        {
            public void paint(Graphics g)
            {
                // Nothing is drawn before the first step, when steps is 0, or once progress passes
                // steps, and this check also avoids dividing by zero. For example, width 400,
                // progress 3 and steps 10 give a bar 120 pixels wide and 10 pixels high.
                if (progress > 0 && progress <= steps)
                    g.fillRect(0,0,(int) ((float) (progressArea.getWidth()*progress) / steps),10);
            }
        };

        JPanel progressWrapper = new JPanel(new BorderLayout());
        progressWrapper.setBorder(BorderFactory.createRaisedBevelBorder());
        progressWrapper.add(progressArea);
        all = new JPanel()
        {
            public void paint(Graphics g)
            {
                g.drawString(description, 10, 40);
                g.drawString("| start [0]",0, 20);
                // The end label is placed 43 pixels in from the right edge of the panel.
                g.drawString("["+steps+"] end |", all.getWidth()-43,20);
            }
        };
        all.setBorder(BorderFactory.createRaisedBevelBorder());

        progressPanel.add(progressWrapper, BorderLayout.NORTH);
        progressPanel.add(all, BorderLayout.CENTER);
        hourGlass = new JLabel(IconManager.getIcon("time1"));

        JPanel m = new JPanel();
        m.setLayout(new BorderLayout());
        m.add(new JLabel(IconManager.getIcon("constraint_free_movement")), BorderLayout.WEST);

        bigPanel = new JPanel(new BorderLayout());
        bigPanel.add(progressPanel, BorderLayout.CENTER);
        bigPanel.add(hourGlass, BorderLayout.EAST);
        bigPanel.add(m, BorderLayout.SOUTH);

        Container c = getContentPane();


        c.setLayout(new BorderLayout());
        c.add(bigPanel, BorderLayout.CENTER);

    }


    /*****************
     * OTHER METHODS *
     *****************/

    public void inc()
    {
        // Once progress passes steps, the bar is no longer drawn, because paint only fills it for
        // progress from 1 to steps.
        progress++;
        doUpdate();
    } // just increases the progress

    // triggers the update to current description and triggers the update immediately
    public void inc(String description)
    {
        this.description = description;
        inc();
    }

    public void setDescription(String description)
    {
        this.description = description;
        doUpdate();
    }

}
