/*
 * Fits polynomial regressions between device RGB and CIE XYZ samples read from a user-chosen file,
 * and saves the coefficients as a color space file. The constructor loads the file, splits each
 * row into RGB and XYZ triples, and shows them in two tables. "Perform analysis" builds six
 * regressions from the current table data and stores them only if all six succeed. "Create color
 * space" then serializes those stored fits, and the getXYZ_ methods hand point data to callers.
 * Callers should check dataGood() first, since a failed load leaves the frame disposed with no
 * models.
 */
package daltazo.modules.regression;

import daltazo.ICC3D;
import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.managers.SystemManager;
import daltazo.modules.ColorSpaceManager;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**A JFrame used to perform polynomial regression*/
public class RegressionFrame extends JFrame {
    /**
     * Left tables hold XYZ and right tables hold device RGB; the analysis reads the models row by
     * row, so both models have the same row count.
     */
    private JTable xyzTable, deviceTable;
    private CustomTableModel xyzModel, deviceModel;
    private JComboBox order;
    private JCheckBox allowConstants;
    //reverse is RGB to XYZ, forward is XYZ to RGB
    private PolynomialRegression reversePR1, reversePR2, reversePR3, forwardPR1, forwardPR2, forwardPR3;
    /**
     * Set false when loading fails or is cancelled; the constructor then disposes the frame and
     * returns before any table or model is built.
     */
    private boolean ok;
    public boolean dataGood() {
        return ok;
    }
    public RegressionFrame() {
        super("Regression analysis");
        setIconImage(ICC3D.image);
        float [][] data;
        try {
            ok = true;
            //File choosing
            JFileChooser d = new JFileChooser(".");
            if(d.showOpenDialog(ICC3D.getDialogParent())==JFileChooser.APPROVE_OPTION&&d.getSelectedFile()!=null&&d.getSelectedFile().isFile()) {
                // Each row must carry at least six values: columns 0 to 2 become device RGB and
                // columns 3 to 5 become XYZ in the split below.
                data = ColorReader.read(new BufferedReader(new FileReader(d.getSelectedFile().getAbsolutePath())), new float[]{255, 255, 255, 100, 100, 100});
                // A null result from the reader is treated like a cancelled dialog, so the frame
                // is abandoned.
                if(data==null) {
                    data = new float[0][0];
                    ok = false;
                }
            }
            else {
                data = new float[0][0];
                ok = false;
            }
        }
        catch (Exception e) {
            data = new float[0][0];
            e.printStackTrace();
            ok = false;
        }
        // Returning here leaves xyzModel null, which getXYZ_DataFromFile relies on to report that
        // no data exists.
        if(!ok) {
            dispose();
            return;
        }
        // Splits each six-value row into two three-column arrays, so an input row with fewer than
        // six values fails here with an index exception.
        float [][] dData = new float[data.length][3], xyzData = new float[data.length][3];
        for(int i = 0; i < data.length; i++) {
            dData[i][0] = data[i][0];
            dData[i][1] = data[i][1];
            dData[i][2] = data[i][2];
            xyzData[i][0] = data[i][3];
            xyzData[i][1] = data[i][4];
            xyzData[i][2] = data[i][5];
        }
        xyzModel = new CustomTableModel(xyzData, new String[]{"X", "Y", "Z"});
        deviceModel = new CustomTableModel(dData, new String[]{"R", "G", "B"});
        xyzTable = new JTable(xyzModel);
        deviceTable = new JTable(deviceModel);
        JPanel mainPanel = new JPanel(new GridLayout(0, 2));
        JPanel xyzPane = new JPanel(new BorderLayout());
        xyzPane.setBorder(BorderFactory.createBevelBorder(0));
        JPanel dPane = new JPanel(new BorderLayout());
        dPane.setBorder(BorderFactory.createBevelBorder(0));
        dPane.add(deviceTable.getTableHeader(), "North");
        dPane.add(deviceTable, "Center");
        xyzPane.add(xyzTable.getTableHeader(), "North");
        xyzPane.add(xyzTable, "Center");
        mainPanel.add(xyzPane);
        mainPanel.add(dPane);
        Container c = getContentPane();
        c.setLayout(new BorderLayout());
        c.add(new JScrollPane(mainPanel), "Center");
        JPanel southPanel = new JPanel(new GridLayout(1, 0));
        allowConstants = new JCheckBox("Allow constants");
        // Constants are allowed by default; the choice is read each time analysis runs and is
        // later recovered from the fit itself when saving.
        allowConstants.setSelected(true);
        order = new JComboBox<String>(new String[]{"1st order polynomial", "2nd order polynomial", "3rd order polynomial", "4th order polynomial", "5th order polynomial", "6th order polynomial", "7th order polynomial", "8th order polynomial", "9th order polynomial"});
        JButton analysis = new JButton("Perform analysis");
        analysis.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Data is read from the models at click time, and the combo index is shifted by
                // one so "1st order" gives degree 1 and the ninth entry gives degree 9.
                int rows = xyzModel.getData().length;
                int degree = order.getSelectedIndex()+1;
                boolean allowConst = allowConstants.isSelected();
                int cols = 3;
                double xArr[] = new double[rows], yArr[] = new double[rows], zArr[] = new double[rows], rArr[] = new double[rows], gArr[] = new double[rows], bArr[] = new double[rows];
                // xValues holds the RGB inputs for the three reverse fits, and yValues holds the
                // XYZ inputs for the three forward fits.
                double xValues[][] = new double[rows][cols], yValues[][] = new double[rows][cols];
                for(int i = 0; i < rows; i++) {
                    xArr[i] = xyzModel.getData()[i][0];
                    yArr[i] = xyzModel.getData()[i][1];
                    zArr[i] = xyzModel.getData()[i][2];
                    rArr[i] = deviceModel.getData()[i][0];
                    gArr[i] = deviceModel.getData()[i][1];
                    bArr[i] = deviceModel.getData()[i][2];
                    xValues[i][0] = deviceModel.getData()[i][0];
                    xValues[i][1] = deviceModel.getData()[i][1];
                    xValues[i][2] = deviceModel.getData()[i][2];
                    yValues[i][0] = xyzModel.getData()[i][0];
                    yValues[i][1] = xyzModel.getData()[i][1];
                    yValues[i][2] = xyzModel.getData()[i][2];
                }
                // Each fit predicts one output channel from all three input channels: X, Y and Z
                // from RGB here, then R, G and B from XYZ below.
                PolynomialRegression tempReversePR1 = new PolynomialRegression(degree, cols, rows, allowConst);
                tempReversePR1.populateMY(xArr, xValues);
                PolynomialRegression tempReversePR2 = new PolynomialRegression(degree, cols, rows, allowConst);
                tempReversePR2.populateMY(yArr, xValues);
                PolynomialRegression tempReversePR3 = new PolynomialRegression(degree, cols, rows, allowConst);
                tempReversePR3.populateMY(zArr, xValues);
                PolynomialRegression tempForwardPR1 = new PolynomialRegression(degree, cols, rows, allowConst);
                tempForwardPR1.populateMY(rArr, yValues);
                PolynomialRegression tempForwardPR2 = new PolynomialRegression(degree, cols, rows, allowConst);
                tempForwardPR2.populateMY(gArr, yValues);
                PolynomialRegression tempForwardPR3 = new PolynomialRegression(degree, cols, rows, allowConst);
                tempForwardPR3.populateMY(bArr, yValues);
                boolean success = true;
                // These locals shadow the fields so that a failure partway through leaves the
                // previously stored regressions intact.
                PolynomialRegression reversePR1 = null, reversePR2 = null, reversePR3 = null, forwardPR1 = null, forwardPR2 = null, forwardPR3 = null;
                // Every getA call sits inside this try, so an exception from any of the six fits
                // marks the whole analysis failed.
                try {
                    reversePR1 = tempReversePR1;
                    reversePR1.getA();
                    reversePR2 = tempReversePR2;
                    reversePR2.getA();
                    reversePR3 = tempReversePR3;
                    reversePR3.getA();
                    forwardPR1 = tempForwardPR1;
                    forwardPR1.getA();
                    forwardPR2 = tempForwardPR2;
                    forwardPR2.getA();
                    forwardPR3 = tempForwardPR3;
                    forwardPR3.getA();
                }
                catch (Exception e) {
                    success = false;
                    e.printStackTrace();
                }
                if(success) {
                    SystemManager.displayError("Analysis completed", "Analysis of data completed successfully");
                    // All six fields are assigned together only on success, so a non-null
                    // reversePR1 implies the other five are non-null too.
                    RegressionFrame.this.reversePR1 = reversePR1;
                    RegressionFrame.this.reversePR2 = reversePR2;
                    RegressionFrame.this.reversePR3 = reversePR3;
                    RegressionFrame.this.forwardPR1 = forwardPR1;
                    RegressionFrame.this.forwardPR2 = forwardPR2;
                    RegressionFrame.this.forwardPR3 = forwardPR3;
                }
                else {
                    SystemManager.displayError("Error", "Analysis failed");
                }
            }
        });
        JButton createCS = new JButton("Create color space");
        createCS.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Checking reversePR1 alone is enough because the analysis stores all six fits at
                // once or none at all.
                if(reversePR1!=null) {
                    try {
                        File file = new File("prColorSpace");
                        // The name is resolved inside the prColorSpace directory relative to the
                        // working directory; a cancelled dialog returns null and nothing is
                        // written.
                        String name = JOptionPane.showInputDialog(ICC3D.getDialogParent(), "Please give the color space a name.\nThe file will be created in\n"+file.getAbsolutePath(), "colorspace.reg");
                        if(name==null)
                            return;
                        // FileWriter throws if the prColorSpace directory does not exist, and that
                        // exception lands in the catch below as "Unable to create color space".
                        BufferedWriter fw = new BufferedWriter(new FileWriter("prColorSpace"+File.separator+name));
                        // Degree and constant setting are taken from reversePR1; all six fits were
                        // built with the same degree and flag in one analysis, so one fit speaks
                        // for all.
                        boolean allowedConstants = reversePR1.getAllowConstants();
                        int myOrder = reversePR1.getDegree();
                        // File layout: the degree on the first line, then six coefficient blocks
                        // in the order reverse X, Y, Z, then forward R, G, B, one value per line.
                        fw.write(""+myOrder);
                        fw.newLine();
                        // When constants were not allowed, a literal 0 is written ahead of each
                        // block, apparently standing in for the constant term so every block has
                        // the same length either way.
                        if(!allowedConstants) {
                            fw.write("0");
                            fw.newLine();
                        }
                        double [] data = reversePR1.getOldA();
                        for(int i = 0; i < data.length; i++) {
                            fw.write(""+data[i]);
                            fw.newLine();
                        }
                        if(!allowedConstants) {
                            fw.write("0");
                            fw.newLine();
                        }
                        data = reversePR2.getOldA();
                        for(int i = 0; i < data.length; i++) {
                            fw.write(""+data[i]);
                            fw.newLine();
                        }
                        if(!allowedConstants) {
                            fw.write("0");
                            fw.newLine();
                        }
                        data = reversePR3.getOldA();
                        for(int i = 0; i < data.length; i++) {
                            fw.write(""+data[i]);
                            fw.newLine();
                        }
                        if(!allowedConstants) {
                            fw.write("0");
                            fw.newLine();
                        }
                        data = forwardPR1.getOldA();
                        for(int i = 0; i < data.length; i++) {
                            fw.write(""+data[i]);
                            fw.newLine();
                        }
                        if(!allowedConstants) {
                            fw.write("0");
                            fw.newLine();
                        }
                        data = forwardPR2.getOldA();
                        for(int i = 0; i < data.length; i++) {
                            fw.write(""+data[i]);
                            fw.newLine();
                        }
                        if(!allowedConstants) {
                            fw.write("0");
                            fw.newLine();
                        }
                        data = forwardPR3.getOldA();
                        for(int i = 0; i < data.length; i++) {
                            fw.write(""+data[i]);
                            fw.newLine();
                        }
                        // Flush and close are reached only when every write succeeds.
                        fw.flush();
                        fw.close();
                    }
                    catch (Exception e) {
                        SystemManager.displayError("Error", "Unable to create color space");
                    }
                }
                else {
                    SystemManager.displayError("Error", "Please perform analysis before creating a color space.");
                }
            }
        });
        southPanel.add(order);
        southPanel.add(allowConstants);
        southPanel.add(analysis);
        southPanel.add(createCS);
        c.add(southPanel, "South");
        setSize(600, 600);
        show();
    }
    //a 3D array is returned, with datum starting at 0,0,0 and ending at width-1, width-1, width-1.  Access data at array[(r*width*width+g*width+b)*3]
    //calculate the necessary values to put into the tables
    public float [] getXYZ_Data() {
        if(reversePR1!=null&&reversePR2!=null&&reversePR3!=null) {
            int width = 40;
            double [] currVector = new double[3];
            float [] toReturn = new float[width*width*width*3];
            for(int r = 0; r < width; r++) {
                for(int g = 0; g < width; g++) {
                    for(int b = 0; b < width; b++) {
                        // Example: r=1, g=2, b=3 gives index 1600+80+3=1683, so its X, Y and Z sit
                        // at 5049, 5050 and 5051.
                        int index = r*width*width+g*width+b;
                        // Dividing by width-1 makes both ends exact: step 0 maps to 0.0 and step
                        // 39 maps to 1.0.
                        currVector[0] = (double)r/(width-1);
                        currVector[1] = (double)g/(width-1);
                        currVector[2] = (double)b/(width-1);
                        toReturn[index*3] = (float)reversePR1.getValueAt(currVector);
                        toReturn[index*3+1] = (float)reversePR2.getValueAt(currVector);
                        toReturn[index*3+2] = (float)reversePR3.getValueAt(currVector);
                    }
                }
            }
            return toReturn;
        }
        return null;
    }
    public float [] getXYZ_Data2() {
        // Only the regression null check ties this to the analysis; the values come from the sRGB
        // color space, not from the fits.
        if(reversePR1!=null&&reversePR2!=null&&reversePR3!=null) {
            int width = 40;
            // Builds four 40-step ramps of red from 0 to 1, with green and blue each fixed at 0 or
            // 1, converted to XYZ, giving 4*40 triples (480 floats).
            ColorSpace3D srgb = ColorSpaceManager.getColorSpace("sRGB");
            float [] currVector = new float[3];
            float [] toReturn = new float[width*3*4];
            for(int b = 0; b < 2; b++) {
                for(int g = 0; g < 2; g++) {
                    for(int r = 0; r < width; r++) {
                        currVector[0] = (float)r/(width-1);
                        currVector[1] = (float)g;
                        currVector[2] = (float)b;
                        // currVector is replaced by the returned XYZ triple and reused as the next
                        // input array, so each loop pass resets all three slots before converting.
                        currVector = srgb.toCIEXYZ(currVector);
                        // Ramps are laid out by r+b*40+g*80: g=0,b=0 first, g=0,b=1 second,
                        // g=1,b=0 third, g=1,b=1 last. Example: r=39, b=1, g=1 gives 159, so
                        // floats 477 to 479.
                        toReturn[(r+b*width+g*2*width)*3] = currVector[0];
                        toReturn[(r+b*width+g*2*width)*3+1] = currVector[1];
                        toReturn[(r+b*width+g*2*width)*3+2] = currVector[2];
                    }
                }
            }
            return toReturn;
        }
        return null;
    }
    /**
     * Flattens the XYZ table into consecutive x, y, z floats; returns null when loading failed and
     * no model was built.
     */
    public float [] getXYZ_DataFromFile() {
        if(xyzModel==null)
            return null;
        float [][] toReturnTemp = xyzModel.getData();
        if(toReturnTemp==null)
            return null;
        float [] toReturn = new float[toReturnTemp.length*3];
        for(int i = 0; i < toReturnTemp.length; i++) {
            toReturn[i*3] = toReturnTemp[i][0];
            toReturn[i*3+1] = toReturnTemp[i][1];
            toReturn[i*3+2] = toReturnTemp[i][2];
        }
        return toReturn;
    }
}
