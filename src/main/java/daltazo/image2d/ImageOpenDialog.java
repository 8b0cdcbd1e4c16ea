package daltazo.image2d;

import daltazo.ICC3D;
import daltazo.ProgressBar;
import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.colorspaces.generic.ICC_ProfileColorSpace3D;
import daltazo.managers.SystemManager;
import daltazo.modules.ColorSpaceManager;
import daltazo.tiffreader.TIFF_Reader;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.color.ICC_Profile;
import java.awt.image.Raster;
import java.util.HashMap;

import javax.media.jai.PlanarImage;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks for an image file, its input colour space and whether to quantize it, and reads it into
 * the colour tables of an ImageOpenParameter.
 */
public abstract class ImageOpenDialog {

    /** Never null: a cancel or a failed read gives a failed parameter. */
    public static ImageOpenParameter open() {
        JFileChooser chooser = new JFileChooser(".");
        JComboBox space = new JComboBox(ColorSpaceManager.getNames());
        // Preselects sRGB; if no colour space has that name, the selection stays unchanged.
        space.setSelectedItem("sRGB");
        JCheckBox quantize = new JCheckBox("Quantize");
        JPanel options = new JPanel(new GridLayout(0, 1));
        options.add(new JLabel("Input color space"));
        options.add(space);
        options.add(quantize);
        JPanel accessory = new JPanel(new BorderLayout());
        accessory.add(options, BorderLayout.NORTH);
        chooser.setAccessory(accessory);
        ImageOpenParameter parameter = new ImageOpenParameter();
        // A cancelled or closed chooser gives a failed parameter.
        if (chooser.showOpenDialog(ICC3D.getDialogParent()) != JFileChooser.APPROVE_OPTION) {
            parameter.fail();
            return parameter;
        }
        String file = chooser.getSelectedFile().getAbsolutePath();
        try {
            // Only runtime exceptions are caught here; they are reported and give a failed
            // parameter.
            return read(file, ColorSpaceManager.getColorSpace((String) space.getSelectedItem()), quantize.isSelected());
        } catch (RuntimeException e) {
            SystemManager.displayError("Error", "Unable to read the image " + file + "\n" + e.getMessage());
            parameter.fail();
            return parameter;
        }
    }

    /**
     * Reads the file's pixels in the given input space, or in a TIFF's embedded profile; a file
     * that no reader knows is read as raw 8-bit L*a*b*, whose size the user types.
     */
    public static ImageOpenParameter read(String file, ColorSpace3D space, boolean quantize) {
        boolean lab = false;
        // Null means no reader knows the format; the file is then taken as raw L*a*b*.
        PlanarImage image = FileReader.readImage(file);
        if (image == null) {
            // The progress bar is disposed even when the raw read throws.
            ProgressBar progressBar = new ProgressBar(1, "Raw image", "Reading raw image data");
            try {
                image = RawLabReader.getPlanarImage(file, progressBar);
            } finally {
                progressBar.dispose();
            }
            // Raw data is always L*a*b*, whatever space the user picked.
            space = ColorSpaceManager.getColorSpace("Lab");
            lab = true;
        } else if (file.toLowerCase().endsWith(".tif") || file.toLowerCase().endsWith(".tiff")) {
            try {
                // Only the first embedded profile is used. A profile that cannot be read is
                // logged, and the chosen space is kept.
                ICC_Profile[] profiles = new TIFF_Reader(file).getICC_Profiles();
                if (profiles != null && profiles.length > 0 && profiles[0] != null) {
                    space = new ICC_ProfileColorSpace3D(profiles[0]);
                }
            } catch (RuntimeException e) {
                System.err.println("No embedded profile read from " + file + ": " + e.getMessage());
            }
        }

        int width = image.getWidth(), height = image.getHeight();
        Raster raster = image.getData();
        int bands = raster.getNumBands();
        // An alpha band is dropped; a grey image gives each colour its grey value three times.
        int[] band = bands >= 3 ? new int[]{0, 1, 2} : new int[]{0, 0, 0};
        float[] maximum = new float[3];
        for (int b = 0; b < 3; b++) {
            // The largest sample of each band follows from its bit depth: 8 bits gives 255, 16
            // bits gives 65535.
            maximum[b] = (1 << raster.getSampleModel().getSampleSize(band[b])) - 1;
        }

        HashMap<Long, Integer> colorIndex = new HashMap<Long, Integer>();
        int[] pixelToColorIndex = new int[width * height];
        int[] samples = new int[3];
        // Sized for the worst case, where every pixel has its own colour; it is trimmed to the
        // distinct colours below.
        float[] inputs = new float[3 * width * height];
        int colors = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int b = 0; b < 3; b++) {
                    samples[b] = raster.getSample(x + raster.getMinX(), y + raster.getMinY(), band[b]);
                }
                // Packs the three samples into 20 bits each, e.g. (1, 2, 3) gives 1<<40 | 2<<20 |
                // 3. Keys stay distinct while each sample is below 2^20, which covers 16-bit
                // bands.
                Long key = ((long) samples[0] << 40) | ((long) samples[1] << 20) | samples[2];
                Integer index = colorIndex.get(key);
                if (index == null) {
                    // Colour indices follow the order in which the colours are first met in scan
                    // order.
                    index = colors++;
                    colorIndex.put(key, index);
                    float[] color;
                    if (lab) {
                        // L is scaled from 0..255 to 0..100, and a and b are read as signed bytes,
                        // so a sample of 200 gives -56.
                        color = space.fromPresentation(new float[]{samples[0] * 100f / 255f, (byte) samples[1], (byte) samples[2]});
                    } else {
                        // Scales each band to 0..1, e.g. 128 of 255 gives about 0.502.
                        color = new float[]{samples[0] / maximum[0], samples[1] / maximum[1], samples[2] / maximum[2]};
                    }
                    System.arraycopy(color, 0, inputs, 3 * index, 3);
                }
                pixelToColorIndex[y * width + x] = index;
            }
        }

        float[] input = new float[3 * colors];
        System.arraycopy(inputs, 0, input, 0, input.length);
        // This is a counting sort: first the pixels of each colour are counted, then count is
        // reused as the fill position of each list.
        int[] count = new int[colors];
        for (int pixel : pixelToColorIndex) {
            count[pixel]++;
        }
        int[][] colorToPixelIndex = new int[colors][];
        for (int i = 0; i < colors; i++) {
            colorToPixelIndex[i] = new int[count[i]];
            // Reset so that it serves as the write position in the second pass.
            count[i] = 0;
        }
        for (int pixel = 0; pixel < pixelToColorIndex.length; pixel++) {
            int color = pixelToColorIndex[pixel];
            // Pixels are visited in order, so each colour's list is in ascending pixel order.
            colorToPixelIndex[color][count[color]++] = pixel;
        }

        ImageOpenParameter parameter = new ImageOpenParameter();
        // XYZ is computed once per distinct colour, not once per pixel.
        parameter.set(space, width, height, space.toCIEXYZ(input), input, pixelToColorIndex, colorToPixelIndex, quantize);
        return parameter;
    }
}
