package daltazo.modules;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Helpers for ICC profiles; Information is the window that shows a profile's contents.
 */
class Profile {

/**
 * The window shows itself on construction; callers need not call setVisible.
 */
static class Information extends JFrame {
	private JTextArea profileText;

	/**
	 * Constructs an object from this class with output of a string representing
	 * a profile.
	 * @param profileText A string representing the profile.
	 */
	public Information(String profileText) {
		super("ICC Profile Information");
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		this.profileText = new JTextArea(25, 80);
		// A fixed-width font keeps the columns of the profile text aligned.
		this.profileText.setFont(new Font("Monospaced", Font.PLAIN, 12));
		this.profileText.setText(profileText);
		// Caret at 0 so the window opens at the top of the text.
		this.profileText.setCaretPosition(0);
		c.add(new JScrollPane(this.profileText), BorderLayout.CENTER);
		pack();
		setVisible(true);
		// Closing disposes only this window, not the application.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}
}
}
