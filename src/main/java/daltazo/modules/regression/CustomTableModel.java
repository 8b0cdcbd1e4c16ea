/*
 * Shows a two-dimensional float array in a Swing table, with row and column counts fixed when the
 * model is built; cells are shown as strings, while getFloatAt and getData give back the raw
 * values.
 */
package daltazo.modules.regression;

import javax.swing.table.AbstractTableModel;

/**
 * This is a custom table model for use with float array.
 */
public class CustomTableModel extends AbstractTableModel {
	private String[] columnNames;
	private int rows;
	private int columns;
	private float[][] data;
	
	public CustomTableModel() {
		this.columnNames = new String[0];
		this.rows = 0;
		this.columns = 0;
		this.data = new float[0][0];
	}
	
    /**
     * Keeps the given array itself, not a copy; the column count comes from the first row, so
     * every row should be at least that long, and an empty array gives zero columns.
     */
    public CustomTableModel(float[][] data, String[] columnNames) {
    	this.data = data;
    	this.rows = data.length;
        this.columnNames = columnNames;
        if (rows > 0)  
            this.columns = data[0].length;
        else
        	this.columns = 0;
    }
    
    public int getRowCount() {
        return rows;
    }
    
    public int getColumnCount() {
        return columns;
    }
    
    public Object getValueAt(int row, int column) {
        return Float.toString(data[row][column]);
    }
    
    public float getFloatAt(int row, int column) {
    	return data[row][column];
    }
    
    public float[][] getData() {
        return data;
    }
    
    public String getColumnName(int column) {
        return columnNames[column];
    }    
}
