/*
 * Shows one image session in a window: a scrollable canvas holding the image, a thumbnail, buttons
 * for saving, reverting and opening a 3D view, and a list of viewing colour spaces. The canvas
 * owns the image, and the window routes user actions to it. Saves go to FileWriter or TIFF_Writer,
 * while 3D views and closing go through the root application's session manager. Closing from the
 * title bar and pressing "Close image" both deregister the window from that manager. Image modules
 * can be added and removed but are only stored here.
 */
package daltazo.image2d;

import daltazo.ICC3D;
import daltazo.managers.IconManager;
import daltazo.managers.SystemManager;
import daltazo.modules.ColorSpaceManager;
import daltazo.modules.ImageModule;
import daltazo.tiffreader.TIFF_Writer;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;

public class Image2D extends JFrame implements ActionListener {

    /**
     * Application root, used to reach the session manager when opening a 3D view or closing the
     * window.
     */
    ICC3D root;
    private int sessionId;
    private JFileChooser save;
    private JComboBox viewSpace;
    private JButton saveAs;
    private JButton saveTIFF;
    private JButton undo;
    private JButton addConst;
    private JButton show3D;
    private JButton closeSession;
    private JButton imageInfo;
    private ImageCanvas2D imageCanvas2D;
    private ImageCanvas2D_Thumbnail thumbnail;
    /**
     * Raw list holding the ImageModule objects passed to addImageModule and removeImageModule.
     */
    private java.util.Vector imageModules;

    public Image2D(ICC3D root, int sessionId, ImageOpenParameter fileName) {
        this.root = root;
        this.sessionId = sessionId;
        imageModules = new Vector();

        setTitle("Image " + this.sessionId);
        setIconImage(ICC3D.image);

        imageCanvas2D = new ImageCanvas2D(fileName);
        // The thumbnail is derived from the canvas, so the canvas must be built first.
        thumbnail = imageCanvas2D.createThumbnail(180, 180);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout(2, 2));

        JPanel imagePanel = new JPanel();
        imagePanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLoweredBevelBorder(), "Image"));
        imagePanel.setLayout(new BorderLayout());
        JScrollPane scrollPane = new JScrollPane(imageCanvas2D);
        imagePanel.add(scrollPane, BorderLayout.CENTER);
        mainPanel.add(imagePanel, BorderLayout.CENTER);

        //Panel on the left with the thumbnail...
        JPanel sidePanel = new JPanel();
        sidePanel.setLayout(new BorderLayout());

        JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout(new GridLayout(0, 1));
        optionsPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createRaisedBevelBorder(), "Image options"));

        imageInfo = new JButton("Image info", IconManager.getIcon("binary_question"));
        imageInfo.setEnabled(false);
        imageInfo.setHorizontalAlignment(JButton.LEFT);
        imageInfo.addActionListener(this);
        optionsPanel.add(imageInfo);

        saveAs = new JButton("Save as", IconManager.getIcon("save"));
        saveAs.setHorizontalAlignment(JButton.LEFT);
        saveAs.addActionListener(this);
        optionsPanel.add(saveAs);

        saveTIFF = new JButton("Save TIFF", IconManager.getIcon("save"));
        saveTIFF.setHorizontalAlignment(JButton.LEFT);
        saveTIFF.addActionListener(this);
        optionsPanel.add(saveTIFF);

        undo = new JButton("Revert to original", IconManager.getIcon("undo"));
        undo.setHorizontalAlignment(JButton.LEFT);
        undo.addActionListener(this);
        optionsPanel.add(undo);

        addConst = new JButton("Add constant", IconManager.getIcon("addconst"));
        addConst.setEnabled(false);
        addConst.setHorizontalAlignment(JButton.LEFT);
        addConst.addActionListener(this);
        optionsPanel.add(addConst);

        show3D = new JButton("View 3D", IconManager.getIcon("show3d"));
        show3D.setHorizontalAlignment(JButton.LEFT);
        show3D.addActionListener(this);
        optionsPanel.add(show3D);

        closeSession = new JButton("Close image", IconManager.getIcon("exit"));
        closeSession.setHorizontalAlignment(JButton.LEFT);
        closeSession.addActionListener(this);

        viewSpace = new JComboBox(ColorSpaceManager.getNames());
        //Set sRGB as the default color space
        for (int i = 0; i < viewSpace.getItemCount(); i++) {
            if (viewSpace.getItemAt(i).equals("sRGB")) {
                viewSpace.setSelectedIndex(i);
            }
        }
        viewSpace.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                // A combo box fires DESELECTED for the old item and SELECTED for the new one;
                // acting only on the latter handles each change once.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    imageCanvas2D.setViewColorSpace(ColorSpaceManager.getColorSpace(viewSpace.getSelectedItem().toString()));
                    // Every colour is marked dirty so the canvas recomputes all of them for the
                    // new colour space before imageUpdate redraws.
                    Arrays.fill(imageCanvas2D.getDirtyColors(), true);
                    imageCanvas2D.imageUpdate();
                }
            }
        });

        JPanel bottomRight = new JPanel(new BorderLayout());
        bottomRight.add(optionsPanel, BorderLayout.CENTER);
        bottomRight.add(viewSpace, BorderLayout.SOUTH);

        JPanel sessionAndThumb = new JPanel();
        sessionAndThumb.add(closeSession);

        sidePanel.add(sessionAndThumb, BorderLayout.SOUTH);
        sidePanel.add(thumbnail, BorderLayout.CENTER);
        sidePanel.add(bottomRight, BorderLayout.NORTH);

        mainPanel.add(sidePanel, BorderLayout.WEST);

        this.getContentPane().add(mainPanel);

        // The chooser is built once and reused, so the directory and filter chosen last time
        // remain for the next save.
        createSaveDialog();

        this.addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                // Deregisters the window from the session manager when the user closes it from its
                // title bar.
                root.getSessionManager().removeImage2D(Image2D.this);
            }
        });
        setLocation(300, 0);
        setSize(700, 500);
        setVisible(true);
    }

    private void createSaveDialog() {
        save = new JFileChooser(new File("."));
        save.setFileSelectionMode(JFileChooser.FILES_ONLY);
        save.setFileFilter(new CustomFileFilter("Bitmap Image", true, new String[]{"bmp"}));
        save.addChoosableFileFilter(new CustomFileFilter("Joint Photographic Experts Group", true, new String[]{"jpg"}));
        save.addChoosableFileFilter(new CustomFileFilter("Portable Network Graphics", true, new String[]{"png"}));
        save.addChoosableFileFilter(new CustomFileFilter("PNM file", true, new String[]{"pnm"}));
        save.addChoosableFileFilter(new CustomFileFilter("Tagged Image Format", true, new String[]{"tif"}));
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == saveTIFF) {
            TIFF_Writer.saveImage(imageCanvas2D);
        } else if (e.getSource() == saveAs) {

            if (save.showSaveDialog(ICC3D.getDialogParent()) != JFileChooser.CANCEL_OPTION) {
                String path = new String(save.getSelectedFile().getAbsolutePath());
                FileFilter filter = save.getFileFilter();
                if (filter instanceof CustomFileFilter) {
                    String extension = ((CustomFileFilter) filter).getExtension();
                    filter = null;
                    // With the JPEG filter selected, typing "scan.png" gives extension "png",
                    // which differs from "jpg", so the file is saved as "scan.png.jpg". Typing
                    // just "scan" yields text that cannot equal "jpg", so ".jpg" is appended and
                    // the file becomes "scan.jpg".
                    String pathExtension = path.substring(path.lastIndexOf(".") + 1, path.length());

                    if (pathExtension == null || !pathExtension.equalsIgnoreCase(extension)) {
                        path = path + "." + extension;
                    }
                    FileWriter.writeImage(imageCanvas2D.getPlanarImage(), path);
                } else {
                    FileWriter.writeImage(imageCanvas2D.getPlanarImage(), path);
                }
            }
        } else if (e.getSource() == undo) {
            int confirm = SystemManager.confirmYesNo("Warning", "All changes will be lost.\nProceed anyway?");
            // Only an answer of 0 reverts; any other answer leaves the edited image in place.
            if (confirm == 0) {
                imageCanvas2D.revertToOriginal();
            }
        } else if (e.getSource() == addConst) {
        } else if (e.getSource() == show3D) {
            // The session manager creates the 3D view from this window, which gives it access to
            // the canvas and session id.
            root.getSessionManager().new3D_View(this);
        } else if (e.getSource() == imageInfo) {
        } else if (e.getSource() == closeSession) {
            // Deregisters before disposing so the session manager no longer lists a window that
            // has been closed.
            root.getSessionManager().removeImage2D(this);
            this.dispose();
        }
    }

    public ImageCanvas2D getImageCanvas2D() {
        return imageCanvas2D;
    }

    public int getSessionId() {
        return sessionId;
    }


    public String toString() {
        // Returns only the session number, so any list or combo box displaying this window shows,
        // for example, "3".
        return Integer.toString(this.sessionId);
    }

    public void update() {
        imageCanvas2D.imageUpdate();
    }

    @Override
    public void paint(Graphics g) {
        // Catches any Throwable raised while painting so it does not escape the Swing paint call;
        // only OutOfMemoryError is reported, and every other error is dropped.
        try {
            super.paint(g);
        } catch (Throwable t) {
            if (t instanceof OutOfMemoryError) {
                SystemManager.displayError("Error", "Out of memory. Please restart the application.\nAdjust configuration parameters if necessary");
            }
        }
    }

    public void addImageModule(ImageModule im) {
        imageModules.add(im);
    }

    public void removeImageModule(ImageModule im) {
        imageModules.remove(im);
    }

    public ImageIcon getIcon() {
        // The icon is the current canvas image scaled to 35 by 30 pixels, without keeping its
        // aspect ratio.
        return new ImageIcon(imageCanvas2D.getImage().getScaledInstance(35, 30, Image.SCALE_SMOOTH));
    }
}
