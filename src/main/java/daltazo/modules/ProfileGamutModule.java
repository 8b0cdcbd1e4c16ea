/*
 * Builds a 3D gamut from an ICC profile that the user picks, and hands it to a selectable
 * visualization for the scene. initialize must run first. It fetches the Lab colour space and
 * fills two parallel vectors of visualization names and objects, which the lazily built parameter
 * panel and its combo box depend on. loadProfile fills gamutData in one of two ways: it samples
 * colorant combinations through Java's ICC colour conversion, or it probes the profile's gamut tag
 * on a grid. getSceneBranch turns gamutData into scene branches, and the relative colorimetry
 * checkbox recomputes gamutData between relative and absolute white.
 */
package daltazo.modules;

import daltazo.ICC3D;
import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.iccreader.IccReader;
import daltazo.managers.IconManager;
import daltazo.managers.SystemManager;
import daltazo.managers.VisualizationManager;
import daltazo.modules.generic.GamutData;
import daltazo.modules.generic.Module;
import daltazo.utils.ColorSpaceConverter;
import daltazo.utils.Colorimetry;
import daltazo.view3d.View3D;
import daltazo.visualizations.generic.Visualization3D;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.media.j3d.BranchGroup;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class ProfileGamutModule extends Module implements GamutData {
    /**
     * whitePoint is the profile white read by IccReader; only the colorant load sets it, and a
     * gamut tag load leaves it null. gamutData holds flat triples, so point n sits at indices 3n
     * to 3n+2.
     */
    private float[] whitePoint, gamutData;
    private String completeName, fileName;
    /**
     * Static, so the last chosen file path is shared by every instance and seeds the next file
     * chooser; deInitialize sets it to null.
     */
    private static String profilePath = ".";
    private JButton loadGamut, saveMaxima;
    JLabel name;
    private JPanel parameterPanel = null;
    private JSplitPane jsp;
    /**
     * Grid steps per axis for the gamut tag probe. A value of 50 gives 50 × 50 × 50 = 125,000
     * lookups per pass, with each coordinate running from 0 to 1 in steps of 1/49.
     */
    private int detail = 50;
    /**
     * Set only after a load completes; getSceneBranch builds nothing while it is false.
     */
    private boolean gamutLoaded = false;
    private JCheckBox useRelative;
    private JComboBox gamutVisualization;
    /**
     * Parallel to visualizations: the name at index n belongs to the object at index n, and the
     * combo listener relies on this to find the selection.
     */
    private Vector visualizationNames;
    private Vector visualizations;
    private Visualization3D visualization3D = null;
    private ColorSpace3D labColorSpace3D;
    private View3D view3D;
    IccReader iccReader;

    public ProfileGamutModule() {
    }

    /**
     * Needs initialize to have run, because the combo box is built from visualizationNames and the
     * bottom pane from visualization3D's panel.
     */
    private void createParameterPanel() {
        parameterPanel = new JPanel(new BorderLayout());

        jsp = new JSplitPane(JSplitPane.
                             VERTICAL_SPLIT);
        jsp.setBorder(BorderFactory.createEmptyBorder());
        jsp.setEnabled(false);

        useRelative = new JCheckBox("Relative colorimetry");
        // Starts checked; loadProfile reads it to decide whether freshly sampled colorant data is
        // converted to absolute colorimetry.
        useRelative.setSelected(true);
        useRelative.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Nothing is converted before any load, or after a gamut tag load, since that path
                // leaves whitePoint null.
                if (whitePoint == null || gamutData == null) {
                    return;
                }

                ColorSpaceManager.getColorSpace("XYZ");
                // The current Lab triples go back to XYZ, are adapted with CAT02 against the
                // profile white, and return to Lab as the new gamutData. Each toggle therefore
                // works on the result of the one before.
                float[] xyzData = labColorSpace3D.toCIEXYZ(gamutData);

                if (useRelative.isSelected()) {
                    Colorimetry.toRelativeXYZ_CAT02(xyzData, whitePoint[0],
                            whitePoint[1], whitePoint[2]);
                }
                else {
                    Colorimetry.toAbsoluteXYZ_CAT02(xyzData, whitePoint[0],
                            whitePoint[1], whitePoint[2]);
                }
                gamutData = labColorSpace3D.fromCIEXYZ(xyzData);

                int maxIndex = 0;

                // the point with the highest second component is taken as the media white
                for (int i = 0; i < gamutData.length / 3; i++) {
                    if (gamutData[i * 3 + 1] > gamutData[maxIndex * 3 + 1]) {
                        maxIndex = i;
                    }
                }
                float[] mediaWhitePoint = new float[] {
                        gamutData[maxIndex * 3], gamutData[maxIndex * 3 + 1],
                        gamutData[maxIndex * 3 + 2]};

                // The chosen triple is converted to presentation units before it is printed to
                // standard output.
                mediaWhitePoint = labColorSpace3D.toPresentation(
                        mediaWhitePoint);
                System.out.println("White " + mediaWhitePoint[0] + ", " +
                                   mediaWhitePoint[1] + ", " +
                                   mediaWhitePoint[2]);
            }
        });

        gamutVisualization = new JComboBox(visualizationNames);
        gamutVisualization.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // The selected name's index in visualizationNames is also the index of its object
                // in visualizations.
                String name = (String) gamutVisualization.getSelectedItem();
                visualization3D = (Visualization3D) visualizations.
                                  elementAt(visualizationNames.indexOf(name));
                // Swapping the bottom component shows the chosen visualization's own parameters.
                jsp.setBottomComponent(visualization3D.getParameterPanel());
            }
        });

        name = new JLabel("No gamut loaded");
        name.setHorizontalAlignment(JLabel.CENTER);
        name.setBorder(BorderFactory.createEtchedBorder());
        name.setPreferredSize(new Dimension(150, 25));
        name.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // The label text doubles as the loaded flag here, because a failed load resets it
                // to this exact string.
                if (name.getText().equals("No gamut loaded")) {
                    return;
                }
                // Both load paths set iccReader, so after a successful load the reader's info is
                // shown. The other branch opens the file at completeName with the Java colour API
                // and reports only its component count.
                if (iccReader != null) {
                    try {
                        new Profile.Information(iccReader.getInfo());
                    }
                    catch (Exception ex) {
                        SystemManager.displayError("Error", ex.getMessage());
                    }
                }
                else {
                    try {
                        ICC_Profile iccProfile = ICC_Profile.getInstance(
                                completeName);
                        ICC_ColorSpace iccColorSpace = new ICC_ColorSpace(
                                iccProfile);

                        StringBuffer buffer = new StringBuffer();
                        buffer.append("Nuber of color components: ");
                        buffer.append(iccProfile.getNumComponents());
                        buffer.append("\n");
                        new Profile.Information(buffer.toString());
                    }
                    catch (Exception ex) {
                        SystemManager.displayError("Error", ex.getMessage());
                    }

                }

            }
        });

        JLabel label = new JLabel("Gamut visualization");
        label.setHorizontalAlignment(JLabel.CENTER);
        label.setBorder(BorderFactory.createEtchedBorder());
        label.setPreferredSize(new Dimension(150, 25));

        // gTag reads the profile's gamut tag, while Load samples colorant combinations; both go
        // through loadProfile.
        loadGamut = new JButton("gTag");
        loadGamut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                loadProfile(false);
            }
        });

        JButton loadColorants = new JButton("Load");
        loadColorants.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                loadProfile(true);
            }
        });

        JPanel panel = new JPanel(new GridLayout(0, 2));
        panel.add(loadColorants);
        panel.add(loadGamut);

        saveMaxima = new JButton("Save SM");
        // Only getSceneBranch enables it, when the Segment Maxima visualization is active, and
        // every new load disables it again; its handler only shows an error dialog.
        saveMaxima.setEnabled(false);
        saveMaxima.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SystemManager.displayError("Error", "Not supported by the current version");
            }
        });

        // Each panel holds one control at NORTH and the next panel at SOUTH, stacking from top to
        // bottom: buttons, file label, checkbox, save button, heading, combo box.
        JPanel panel1 = new JPanel(new BorderLayout());
        panel1.add(panel, BorderLayout.NORTH);

        JPanel panel2 = new JPanel(new BorderLayout());
        panel2.add(name, BorderLayout.NORTH);
        panel1.add(panel2, BorderLayout.SOUTH);

        JPanel panel3 = new JPanel(new BorderLayout());
        panel3.add(useRelative, BorderLayout.NORTH);
        panel2.add(panel3, BorderLayout.SOUTH);

        JPanel panel5 = new JPanel(new BorderLayout());
        panel5.add(saveMaxima, BorderLayout.NORTH);
        panel3.add(panel5, BorderLayout.SOUTH);

        JPanel panel6 = new JPanel(new BorderLayout());
        panel6.add(label, BorderLayout.NORTH);
        panel5.add(panel6, BorderLayout.SOUTH);

        JPanel panel7 = new JPanel(new BorderLayout());
        panel7.add(gamutVisualization, BorderLayout.NORTH);
        panel6.add(panel7, BorderLayout.SOUTH);

        // FlowLayout keeps the stack at its preferred size instead of stretching it across the
        // pane.
        JPanel panel8 = new JPanel(new FlowLayout());
        panel8.add(panel1);
        jsp.setTopComponent(panel8);
        jsp.setBottomComponent(visualization3D.getParameterPanel());

        parameterPanel.add(jsp, BorderLayout.CENTER);
    }

    public BranchGroup[] getSceneBranch() {
        // Returns null until a load succeeds and a visualization is set.
        if (gamutLoaded && visualization3D != null) {
            // csXYZ is the view's current colour space. gamutPoints[0] stays in Lab and
            // gamutPoints[1] holds the same points in the view's space, in the same order as
            // sourceColorSpace3D.
            ColorSpace3D csXYZ = view3D.getColorSpaceManager().getColorSpace3D();
            float[][] gamutPoints = new float[2][];
            gamutPoints[0] = gamutData;
            gamutPoints[1] = ColorSpaceConverter.convert(gamutData,
                    labColorSpace3D, csXYZ);
            ColorSpace3D[] sourceColorSpace3D = new ColorSpace3D[] {
                    labColorSpace3D, csXYZ};
            // The point count is gamutData.length / 3, and the vertex colours are the view-space
            // points converted to sRGB bytes.
            BranchGroup[] result = visualization3D.createGamutObject(gamutData.
                    length / 3, gamutPoints, csXYZ.toSRGB(gamutPoints[1]),
                    sourceColorSpace3D, view3D);
            // Matching is by the visualization's exact name.
            if (visualization3D.getName().equals("Segment Maxima")) {
                saveMaxima.setEnabled(true);
            }
            return result;
        }
        else {
            return null;
        }
    }

    public Component getParameterPanel() {
        // The panel is built on first request and reused afterwards.
        if (parameterPanel == null) {
            createParameterPanel();
        }
        return parameterPanel;
    }

    /**
     * Lets the user choose an ICC profile and builds the gamut data from it,
     * either by sampling the profile's colour space or from its gamut tag.
     * @param useColorantTag true to sample the colour space, false to read the gamut tag
     */
    private void loadProfile(boolean useColorantTag) {
        JFileChooser chooser = new JFileChooser(profilePath);
        if (JFileChooser.APPROVE_OPTION ==
            chooser.showOpenDialog(ICC3D.getDialogParent()) &&
            chooser.getSelectedFile().exists()) {
            completeName = chooser.getSelectedFile().getAbsolutePath();
            // The full file path is kept; when the next chooser is given a file rather than a
            // folder, it opens in that file's parent.
            profilePath = chooser.getSelectedFile().getPath();
            if (profilePath.equals("")) {
                profilePath = ".";
            }

            // Maxima from the previous gamut no longer apply, so saving stays off until the scene
            // is rebuilt with Segment Maxima.
            saveMaxima.setEnabled(false);

            if (!useColorantTag) {
                try {
                    iccReader = new IccReader(chooser.getSelectedFile().
                                              getAbsolutePath());
                    // Gamut tag data takes no white point, so the relative box leaves it alone.
                    whitePoint = null;
                    // A profile without a gamut tag is rejected by throwing into the catch below,
                    // which resets the module to the unloaded state.
                    if (iccReader.getGamutReader() == null) {
                        iccReader = null;
                        throw new RuntimeException("No gamut tag found");
                    }

                    name.setText("File: " + chooser.getSelectedFile().getName());
                    fileName = chooser.getSelectedFile().getName();

                    // first pass counts the grid points inside the gamut, second pass stores them
                    int count = 0;
                    for (int i = 0; i < detail; i++) {
                        for (int j = 0; j < detail; j++) {
                            for (int k = 0; k < detail; k++) {
                                // A grid point counts when the first output channel of the gamut
                                // tag lookup is exactly zero. The second pass repeats the same
                                // test, so both passes agree on the count.
                                if (iccReader.getOutput(new float[] {
                                                        (float) i / (detail - 1),
                                                        (float) j / (detail - 1),
                                                        (float) k / (detail - 1)}
                                    )[0] == 0) {
                                    count++;
                                }
                            }

                        }

                    }
                    // Sized from the first pass, so the second pass fills exactly count triples.
                    gamutData = new float[count * 3];
                    count = 0;
                    for (int i = 0; i < detail; i++) {
                        for (int j = 0; j < detail; j++) {
                            for (int k = 0; k < detail; k++) {
                                if (iccReader.getOutput(new float[] {
                                                        (float) i / (detail - 1),
                                                        (float) j / (detail - 1),
                                                        (float) k / (detail - 1)}
                                    )[0] == 0) {
                                    // Grid axes are stored rotated: i goes to the second
                                    // component, j to the third and k to the first. For example,
                                    // with detail 50, i = 49, j = 0 and k = 24 give the triple
                                    // (24/49, 1, 0).
                                    gamutData[count * 3 + 1] = (float) i /
                                            (detail - 1);
                                    gamutData[count * 3 + 2] = (float) j /
                                            (detail - 1);
                                    gamutData[count * 3] = (float) k /
                                            (detail - 1);
                                    count++;
                                }
                            }

                        }

                    }
                    gamutLoaded = true;

                }
                catch (Exception h) {
                    // On any failure the label, flag, data and reader return to the unloaded
                    // state, so neither the scene nor the label click uses partial data.
                    SystemManager.displayError("Error", h.getMessage());
                    h.printStackTrace();
                    name.
                            setText("No gamut loaded");
                    gamutLoaded = false;
                    gamutData = null;
                    iccReader = null;
                }
            }
            else {
                try {
                    iccReader = new IccReader(chooser.getSelectedFile().
                                              getAbsolutePath());
                    // Kept for the absolute conversion below and for later checkbox toggles.
                    whitePoint = iccReader.getWhitePoint();

                    ICC_Profile currentProfile = ICC_Profile.getInstance(
                            chooser.getSelectedFile().getAbsolutePath());
                    ICC_ColorSpace colorSpace = new ICC_ColorSpace(
                            currentProfile);

                    name.setText("File: " +
                                 chooser.getSelectedFile().getName());
                    fileName = chooser.getSelectedFile().getName();

                    // Eleven levels per colorant, from 0 to 1 in steps of 0.1. A three-channel
                    // profile gives 11³ = 1331 points (3993 floats), and a four-channel one gives
                    // 14,641 points.
                    int numColorants = 10;
                    gamutData = new float[ (int) (Math.pow(numColorants + 1,
                            currentProfile.getNumComponents()) * 3)];

                    float[] colorantValues = new
                                             float[currentProfile.
                            getNumComponents()];
                    // i is the carry position; the loop ends once a carry runs past the first
                    // counter and leaves i at −1.
                    int i = currentProfile.getNumComponents() - 1;
                    int[] colorantCounters = new int[currentProfile.getNumComponents()];
                    // steps through every combination of colorant levels like an odometer
                    while (i >= 0) {
                        int colorantIndex = 0;
                        // The counters read as a base-11 number with the first counter most
                        // significant. Counters (0, 1, 3) map to slot 0·121 + 1·11 + 3 = 14, which
                        // is floats 42 to 44.
                        for (int k = 0; k < colorantCounters.length; k++) {
                            colorantIndex = colorantIndex * (numColorants + 1) +
                                          colorantCounters[k];
                        }
                        for (int k = 0; k < colorantValues.length; k++) {
                            colorantValues[k] = colorantCounters[k];
                            colorantValues[k] /= numColorants;
                        }
                        // The counters are advanced after the slot and its colour are taken from
                        // them.
                        i = currentProfile.getNumComponents() - 1;
                        // Carry example: counters (0, 0, 10) become (0, 0, 11) and then reset to
                        // (0, 1, 0). From (10, 10, 10) the carry clears every counter and leaves i
                        // at −1, yet the last combination is still stored below before the loop
                        // exits.
                        colorantCounters[i] = colorantCounters[i] + 1;
                        while (i >= 0 && colorantCounters[i] >= numColorants + 1) {
                            colorantCounters[i] = 0;
                            i--;
                            if (i >= 0) {
                                colorantCounters[i] = colorantCounters[i] + 1;
                            }
                        }
                        // Java's ICC_ColorSpace.toCIEXYZ gives XYZ relative to a D50 white.
                        float[] pixel = colorSpace.toCIEXYZ(colorantValues);
                        gamutData[colorantIndex * 3] = pixel[0];
                        gamutData[colorantIndex * 3 + 1] = pixel[1];
                        gamutData[colorantIndex * 3 + 2] = pixel[2];

                    }

                    // All XYZ triples are converted to Lab in one call over the whole array.
                    gamutData = labColorSpace3D.fromCIEXYZ(gamutData);

                    // Sampled data starts relative. With the box cleared, it is adapted to
                    // absolute using the profile white, the same step the checkbox listener
                    // applies.
                    if (!useRelative.isSelected()) {
                        float[] xyzData = labColorSpace3D.toCIEXYZ(gamutData);
                        Colorimetry.toAbsoluteXYZ_CAT02(xyzData, whitePoint[0],
                                whitePoint[1],
                                whitePoint[2]);
                        gamutData = labColorSpace3D.fromCIEXYZ(xyzData);
                    }
                    gamutLoaded = true;

                }
                catch (Exception h) {
                    SystemManager.displayError("Error", h.getMessage());
                    h.printStackTrace();
                    name.
                            setText("No gamut loaded");
                    gamutLoaded = false;
                    gamutData = null;
                    iccReader = null;
                }

            }
        }
    }

    /**
     * Returns the module's own array rather than a copy; it is null before a load and after a
     * failed one.
     */
    public float[] getData() {
        return gamutData;
    }

    public int getPriority() {
        return 100;
    }

    public String getName() {
        return "ICC profile gamut";
    }

    public boolean existsAsDefault() {
        return false;
    }

    public boolean userAdd() {
        return true;
    }

    public boolean userRemove() {
        return true;
    }

    public Icon getIcon() {
        return IconManager.getIcon("icc");
    }

    /**
     * visualizations is passed to Visualization3D.deInitialize before the field is cleared.
     * Clearing the static profilePath affects every instance, and the next chooser then receives
     * null, which opens the user's default folder.
     */
    public void deInitialize() {
        completeName = null;
        gamutData = null;
        gamutVisualization = null;
        iccReader = null;
        jsp = null;
        labColorSpace3D = null;
        loadGamut = null;
        name = null;
        parameterPanel = null;
        profilePath = null;
        saveMaxima = null;
        view3D = null;
        visualization3D = null;
        visualizationNames = null;
        Visualization3D.deInitialize(visualizations);
        visualizations = null;
    }

    /**
     * Always returns true. elementAt(0) throws if VisualizationManager returns no names, so at
     * least one visualization must exist.
     */
    public boolean initialize(View3D view3D) {
        labColorSpace3D = ColorSpaceManager.getColorSpace("Lab");

        visualizationNames = new Vector();
        visualizations = new Vector();
        String[] renderersNamesArrays = VisualizationManager.getNames();
        String name;
        for (int i = 0; i < renderersNamesArrays.length; i++) {
            name = renderersNamesArrays[i];
            visualizationNames.
                    add(name);
            visualizations.
                    add(VisualizationManager.getVisualization(name));
        }
        visualization3D = (Visualization3D) visualizations.
                          elementAt(0);
        this.view3D = view3D;
        return true;
    }

    /**
     * Without a visualization the module is always ready; otherwise the visualization's
     * checkParams decides.
     */
    public boolean readyForUpdate() {
        if (visualization3D == null) {
            return true;
        }
        return visualization3D.checkParams();
    }

    /**
     * The bare file name of the last profile loaded without error up to the point where it is set.
     */
    public String getFileName() {
        return fileName;
    }
}
