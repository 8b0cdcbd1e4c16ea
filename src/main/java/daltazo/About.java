package daltazo;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** The About window, with the program's picture and version. */
public class About extends JDialog {

    public About(ICC3D icc3d) {
        // Modal and owned by the main window, so it blocks input to that window while it is open.
        super(icc3d, "About ICC3D", true);
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // The path is relative to the working directory; a missing picture leaves the label empty
        // rather than throwing.
        panel.add(new JLabel(new ImageIcon("icc3dimg/icc3d-main.gif")), BorderLayout.WEST);
        panel.add(new JLabel("<html><b>ICC3D</b><br>version " + ICC3D.getVersion()
                + "<br><br>Colour gamuts of images, ICC profiles<br>and measured data in 3D.</html>",
                SwingConstants.LEFT), BorderLayout.CENTER);
        JButton close = new JButton("Close");
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(close);
        panel.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(panel);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(icc3d);
        // On a modal dialog this call blocks until the dialog is closed, so the constructor
        // returns only after disposal.
        setVisible(true);
    }
}
