/*
 * Saves a rendered image to a file whose format comes from the file-name extension, talking to the
 * user through dialogs. writeImage refuses four-band images and asks before overwriting an
 * existing file. It then asks createImageEncodeParam for format-specific encoder settings, which
 * may show a JPEG quality dialog or an error message. Only when those settings exist is the file
 * opened and encoded, and every failure is reported as a false return rather than an exception.
 * getFileType maps the extension to the codec name that both helpers compare against.
 */
package daltazo.image2d;

import com.sun.media.jai.codec.BMPEncodeParam;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.PNGEncodeParam;
import com.sun.media.jai.codec.PNMEncodeParam;
import com.sun.media.jai.codec.TIFFEncodeParam;

import daltazo.ICC3D;
import daltazo.managers.IconManager;
import daltazo.managers.SystemManager;

import java.awt.FlowLayout;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.media.jai.PlanarImage;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class FileWriter {

    /**
     * Writes an image into a file
     *
     * @param image the image to be written out
     *
     * @return a boolean saying if the save was successful or not
     */
    public static boolean writeImage(RenderedImage image, String file) {
        // Stays true unless the user declines the overwrite or a later step fails; each failure
        // path clears it so the method returns false.
        boolean result = true;
        PlanarImage planar = PlanarImage.wrapRenderedImage(image);
        if (planar.getNumBands() == 4) {
            SystemManager.displayError("Error", "Image contains 4 bands which is not supported for output. File save operation was aborted.");
            return false;
        }
        int confirm;
        if ((new File(file)).exists() == true) {
            confirm = SystemManager.confirmYesNo("Warning", "File already exists:\n" + file + "\n\nOverwrite?");
            // Any answer other than 0 cancels the save without opening or touching the existing
            // file.
            if (confirm != 0) {
                result = false;
            }
        }

        if (result) {
            FileOutputStream os = null;
            try {
                // For JPEG this opens a modal quality dialog. Null means the dialog was cancelled
                // or the format can't be encoded, and then no file is opened or written, and the
                // save fails.
                ImageEncodeParam param = createImageEncodeParam(file);
                if (param != null) {
                    String type = getFileType(file);
                    // The chosen type among the encoders that can write the image; with none, the
                    // codec's default parameters are used
                    int encoderType = java.util.Arrays.asList(ImageCodec.getEncoderNames(image, param)).indexOf(type);
                    os = new FileOutputStream(new File(file));
                    if (encoderType == -1) {
                        param = null;
                    }
                    ImageCodec.createImageEncoder(type, os, param).encode(image);
                    os.close();
                    System.out.println("File written successfully. (" + file + ")");
                } else {
                    result = false;
                }
            } catch (Exception e) {
                result = false;
            } finally {
                // Runs after both success and failure; FileOutputStream allows a second close, and
                // errors from it are ignored so they cannot change the result already decided.
                try { if (os != null) os.close(); } catch (IOException e) { }
            }
        }
        return result;
    }

    /* Create and return the ImageEncoderParam according to the file type */
    private static ImageEncodeParam createImageEncodeParam(String file) {
        // Null unless a supported type sets it; gif, fpx, unknown types and a null type all return
        // null, so writeImage aborts the save.
        ImageEncodeParam result = null;

        String type = getFileType(file);
        if (type != null) {
            if (type.equals("tiff")) {
                result = new TIFFEncodeParam();
            } else if (type.equals("jpeg")) {
                final JPEGEncodeParam param = new JPEGEncodeParam();

                final JPanel panel = new JPanel();
                panel.setLayout(new FlowLayout());

                // The slider runs from 0 to 100 and starts at 50. The field shows that value
                // divided by 100, so 50 appears as "0.5", and that text later becomes the quality.
                final JSlider slider = new JSlider(JSlider.HORIZONTAL, 0, 100, 50);
                panel.add(slider);

                final JTextField field = new JTextField(5);
                field.setText(Float.toString(slider.getValue() / 100f));
                field.setEditable(false);
                panel.add(field);

                slider.addChangeListener(new ChangeListener() {

                    public void stateChanged(ChangeEvent e) {
                        field.setText(Float.toString(slider.getValue() / 100f));
                    }
                });

                if (JOptionPane.showConfirmDialog(ICC3D.getDialogParent(), panel,
                        "JPEG compression quality",
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.INFORMATION_MESSAGE,
                        IconManager.getIcon("question")) == JOptionPane.OK_OPTION) {
                    try {
                        // Quality is read back from the field text rather than from the slider;
                        // text that fails to parse falls back to 0.75.
                        param.setQuality(Float.parseFloat(field.getText()));
                    } catch (NumberFormatException ex) {
                        param.setQuality(0.75f);
                    }
                    result = param;
                } else {
                    // Cancelling or closing the dialog yields null, which writeImage treats as a
                    // failed save.
                    result = null;
                }
            } else if (type.equals("bmp")) {
                result = new BMPEncodeParam();
            } else if (type.equals("gif")) {
                System.out.println("gif not supported for encoding");
            } else if (type.equals("png")) {
                // PNG output is always encoded with RGB parameters here.
                result = new PNGEncodeParam.RGB();
            } else if (type.equals("pnm")) {
                result = new PNMEncodeParam();
            } else if (type.equals("fpx")) {
                System.out.println("fpx not supported for encoding");
                // Besides the console message, the user sees an error dialog, and the null result
                // aborts the save.
                SystemManager.displayError("Error", "FlashPiX is not supported for output.\nPlease choose another format.");
            } else {
                System.out.println("Can't determine fileformat: " + type + " - File NOT saved...");
                SystemManager.displayError("Error", "Output format not supported(\"" + type + "\").\nChoose another format.\nFile NOT saved.");
            }
        }
        return result;
    }

    /* determines the file type depending on the extension */
    private static String getFileType(String file) {
        String result;
        try {
            // Takes the text after the last dot and lowercases it: "Shot.TIF" gives "tif", which
            // becomes "tiff". A name with no dot has index -1, so the whole lowercased name is
            // returned.
            result = file.substring(file.lastIndexOf('.') + 1, file.length()).toLowerCase();
            if (result.equals("tif")) {
                result = "tiff";
            } else if (result.equals("jpg")) {
                result = "jpeg";
            }
        } catch (IndexOutOfBoundsException e) {
            result = null;
        }
        return result;
    }
}
