/*
 * Draws a one-variable regression within data bounds lowX, highX, lowY and highY. The constructor
 * derives the starting bounds from the samples, PlotControl changes them through the setters, and
 * paint maps each point to pixels with toLocalX and toLocalY using the current bounds.
 */
package daltazo.modules.regression;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * A panel that draws the regression function and its control points.
 */
class PlotPanel extends JPanel {
	private double lowX;
	private double lowY;
	private double highX;
	private double highY;	

	private PlotFrame plotFrame;
	
	public PlotPanel(PlotFrame polynomialFrame) {
		this.plotFrame = polynomialFrame;
		
		// Only the first variable of each sample is used, and at least one sample is needed
		// because the bounds start from sample 0.
		double[][] x = plotFrame.getPR().getX(); 
		double[]   f = plotFrame.getPR().getF();
		int SAMPLES = plotFrame.getPR().getSAMPLES();
		
		lowX = x[0][0];
		highX = x[0][0];
		lowY = f[0];
		highY = f[0];
		for (int i = 1; i < SAMPLES; i++) {
			if (f[i] > highY)
				highY = f[i];
			if (f[i] < lowY)
				lowY = f[i];
			if (x[i][0] > highX)
				highX = x[i][0];
			if (x[i][0] < lowX)
				lowX = x[i][0];
		}
		
		// Pads the range beyond the samples: with x from 0 to 10 the lower bound becomes -2.
		lowX = lowX - (highX - lowX) / 5.0;
		lowY = lowY - (highY - lowY) / 5.0;
		highX = highX + (highX - lowX) / 5.0;
		highY = highY + (highY - lowY) / 5.0;
		
		// Make sure both axes are visible.
		if (lowX > 0)
			lowX = -highX / 10.0;
		// A range lying wholly on one side of zero is stretched to include zero, so the axes drawn
		// at 0 appear: lowY 2 with highY 12 makes lowY -1.2.
		if (lowY > 0)
			lowY = -highY / 10.0;
		if (highX < 0)
			highX = -lowX / 10.0;
		if (highY < 0)
			highY =  -lowY / 10.0;	
	}
	
	public void paint(Graphics g) {
		g.setColor(Color.white);
		g.fillRect(0, 0, (int)getSize().getWidth(), (int)getSize().getHeight());

		g.setColor(Color.black);
		plotLine(lowX, 0, highX, 0, g);
		plotLine(0, lowY, 0, highY, g);

		// The curve is 1000 straight segments across the current x range, with the regression
		// evaluated at both ends of each.
		int iterations = 1000;
		g.setColor(Color.green);
		for (int i = 0; i < iterations; i++) {
			double x1 = (double)lowX + (double)i / (double)iterations * (highX - lowX);
			double x2 = (double)lowX + (double)(i + 1) / (double)iterations * (highX - lowX);
			plotLine(x1, plotFrame.getPR().getValueAt(new double[] {x1}), x2, plotFrame.getPR().getValueAt(new double[] {x2}), g);
		}
		
		int SAMPLES = plotFrame.getPR().getSAMPLES();  			
		double[][] x = plotFrame.getPR().getX(); 
		double[] f = plotFrame.getPR().getF();
		
		for (int step = 0; step < SAMPLES; step++)	{
			g.setColor(Color.blue);
			// Each dot's top-left corner is at the sample; its label starts 5 pixels right of and
			// 5 above it.
			plotPoint(x[step][0], f[step], g);
			g.setColor(Color.red);
			plotText("(" + x[step][0] + " , " + f[step] + ")", x[step][0], f[step], g);
		}
	}
	
	public double getLowX() {
		return lowX;
	}
	
	public double getLowY() {
		return lowY;
	}
	
	public double getHighX() {
		return highX;
	}
	
	public double getHighY() {
		return highY;
	}
	
	public void setLowX(double x) {
		lowX = x;
	}
	
	public void setLowY(double y) {
		lowY = y;
	}
	
	public void setHighX(double x) {
		highX = x;
	}
	
	public void setHighY(double y) {
		highY = y;
	}	
	
	private void plotPoint(double x, double y, Graphics g) {
		g.fillOval(toLocalX(x), toLocalY(y), 5, 5);
	}
	
	private void plotText(String text, double x, double y, Graphics g) {
		g.drawString(text, 5 + toLocalX(x), toLocalY(y) - 5);
	}
	
	private void plotLine(double x1, double y1, double x2, double y2, Graphics g) {
		g.drawLine(toLocalX(x1), toLocalY(y1), toLocalX(x2), toLocalY(y2));
	}
	
	private int toLocalX(double x) {
		return (int)(getSize().getWidth() * (x - lowX) / (highX - lowX));
	}
	
	/**
	 * Maps y linearly with the axis flipped so larger values sit higher: height 300, lowY -1 and
	 * highY 4 put y = 0 at pixel 240.
	 */
	private int toLocalY(double y) {
		Dimension d = getSize();
		return (int)(d.getHeight()) - (int)(d.getHeight() * (y - lowY) / (highY - lowY));
	}
	
	public Dimension getPreferredSize() {
		return new Dimension(500, 300);
	}
	
}
