/*
 * Window that shows a PlotPanel drawing the given regression above a PlotControl that changes the
 * panel's visible range; both reach the regression through getPR.
 */
package daltazo.modules.regression;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JFrame;

/**
 * A class used to graph the regression
 */
class PlotFrame extends JFrame {
	private PlotPanel  plotPanel;  
	private PlotControl plotControl; 
	private PolynomialRegression pr;
	
	public PlotFrame(PolynomialRegression pr) {
		super("Plot of polynomial regression function");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// The regression must be stored before the panel is created, because the panel's
		// constructor reads its samples through getPR.
		this.pr = pr;
		plotPanel = new PlotPanel(this);
		plotControl = new PlotControl(this, plotPanel);
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(plotPanel, BorderLayout.CENTER);
		contentPane.add(plotControl, BorderLayout.SOUTH);
		pack();
	}

	/**
	 * @return The polynomial regression being plotted.
	 */	
	public PolynomialRegression getPR() {
		return pr;
	}
}
