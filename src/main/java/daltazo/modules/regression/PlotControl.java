/*
 * Builds a strip of eight buttons that widen or narrow the x and y range shown by a PlotPanel,
 * beside two check boxes. Each button reads the panel's current bounds, moves one bound by a tenth
 * of that axis's span, stores it through the panel's setter and asks for a repaint, so the new
 * range is used on the next paint.
 */
package daltazo.modules.regression;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Controls for adjusting the visible range of the regression plot.
 */
class PlotControl extends JPanel {
	private PlotFrame plotFrame;
	private PlotPanel plotPanel;
	private JCheckBox showControlPoints;
	private JCheckBox showTextControlPoints;
	
	private JButton increaseLowX;
	private JButton increaseLowY;
	private JButton increaseHighX;
	private JButton increaseHighY;
	private JButton decreaseLowX;
	private JButton decreaseLowY;
	private JButton decreaseHighX;
	private JButton decreaseHighY;
	
	/**
	 * The outer single-row grid holds just one cell, the combined panel added at the end.
	 */
	public PlotControl(PlotFrame plotFrame, PlotPanel plotPanel) {
		super(new GridLayout(1,0));
		this.plotFrame = plotFrame;
		this.plotPanel = plotPanel;
		
		showControlPoints = new JCheckBox("Show control points");		
		showTextControlPoints = new JCheckBox("Show point labels");
		
		increaseLowX = new JButton("low x +");
		increaseLowX.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Moving the lower bound up by a tenth of the span narrows the view: x from 0 to
				// 10 becomes 1 to 10. Because the step is a fraction of the current span, low +
				// and high - never cross the other bound while the span is positive.
				PlotControl.this.plotPanel.setLowX(
					PlotControl.this.plotPanel.getLowX() 
					+ (PlotControl.this.plotPanel.getHighX() 
					- PlotControl.this.plotPanel.getLowX()) * 0.1);
				PlotControl.this.plotPanel.repaint();
			}
		});
		
		increaseHighX = new JButton("high x +");
		increaseHighX.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Raising the upper bound widens the view to the right, with x from 0 to 10
				// becoming 0 to 11, and repeated presses take ever larger steps.
				PlotControl.this.plotPanel.setHighX(
					PlotControl.this.plotPanel.getHighX() 
					+ (PlotControl.this.plotPanel.getHighX() 
					- PlotControl.this.plotPanel.getLowX()) * 0.1);
				PlotControl.this.plotPanel.repaint();
			}
		});
		
		increaseLowY = new JButton("low y +");
		increaseLowY.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				PlotControl.this.plotPanel.setLowY(
					PlotControl.this.plotPanel.getLowY() 
					+ (PlotControl.this.plotPanel.getHighY() 
					- PlotControl.this.plotPanel.getLowY()) * 0.1);
				PlotControl.this.plotPanel.repaint();
			}
		});
		
		increaseHighY = new JButton("high y +");
		increaseHighY.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				PlotControl.this.plotPanel.setHighY(
					PlotControl.this.plotPanel.getHighY() 
					+ (PlotControl.this.plotPanel.getHighY() 
					- PlotControl.this.plotPanel.getLowY()) * 0.1);
				PlotControl.this.plotPanel.repaint();
			}
		});
		
		// The decrease buttons mirror the increase ones, so a press is undone only approximately:
		// 0 to 10, then high x +, then high x -, gives 0 to 9.9.
		decreaseHighY = new JButton("high y -");
		decreaseHighY.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				PlotControl.this.plotPanel.setHighY(
					PlotControl.this.plotPanel.getHighY() 
					- (PlotControl.this.plotPanel.getHighY() 
					- PlotControl.this.plotPanel.getLowY()) * 0.1);
				PlotControl.this.plotPanel.repaint();
			}
		});
		
		decreaseHighX = new JButton("high x -");
		decreaseHighX.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				PlotControl.this.plotPanel.setHighX(
					PlotControl.this.plotPanel.getHighX() 
					- (PlotControl.this.plotPanel.getHighX() 
					- PlotControl.this.plotPanel.getLowX()) * 0.1);
				PlotControl.this.plotPanel.repaint();
			}
		});
		
		decreaseLowY = new JButton("low y -");
		decreaseLowY.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				PlotControl.this.plotPanel.setLowY(
					PlotControl.this.plotPanel.getLowY() 
					- (PlotControl.this.plotPanel.getHighY() 
					- PlotControl.this.plotPanel.getLowY()) * 0.1);
				PlotControl.this.plotPanel.repaint();
			}
		});
		
		decreaseLowX = new JButton("low x -");
		decreaseLowX.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				PlotControl.this.plotPanel.setLowX(
					PlotControl.this.plotPanel.getLowX() 
					- (PlotControl.this.plotPanel.getHighX() 
					- PlotControl.this.plotPanel.getLowX()) * 0.1);
				PlotControl.this.plotPanel.repaint();
			}
		});
		
		
		// With two fixed rows the grid makes four columns and fills row by row, so the increase
		// buttons form the top row and the decreases the bottom row.
		JPanel left = new JPanel(new GridLayout(2,0));
		left.add(increaseLowX); 
		left.add(increaseHighX);
		left.add(increaseLowY); 
		left.add(increaseHighY);
		left.add(decreaseLowX); 
		left.add(decreaseHighX);
		left.add(decreaseLowY); 
		left.add(decreaseHighY); 

		JPanel right = new JPanel(new GridLayout(1,0));
		right.add(showControlPoints);
		right.add(showTextControlPoints);
		
		// Buttons sit on the east side and check boxes on the west.
		JPanel mid = new JPanel(new BorderLayout());
		mid.add(left, BorderLayout.EAST);
		mid.add(right, BorderLayout.WEST);
		add(mid);
	}
	
	/**
	 * When the frame is packed, this 100-pixel height sits below the plot panel's 300.
	 */
	public Dimension getPreferredSize() {
		return new Dimension(500, 100);
	}
}
