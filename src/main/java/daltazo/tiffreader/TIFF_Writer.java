/*
 * Writes the image of an ImageCanvas2D as a single-strip, uncompressed, big-endian TIFF with three
 * samples per pixel, either sRGB or CIE Lab, at 8 or 16 bits per sample. saveImage shows a modal
 * dialog that collects a file name, color space and depth, deletes any existing file and calls the
 * constructor. The constructor gets its tag list from createTags and sorts it, then lays out the
 * header, one IFD and the tags' out-of-entry data. It points the strip offset past that data,
 * converts the canvas's XYZ palette colors, and writes one sample triple per pixel.
 */
package daltazo.tiffreader;

import daltazo.ICC3D;
import daltazo.image2d.ImageCanvas2D;
import daltazo.managers.SystemManager;
import daltazo.modules.ColorSpaceManager;
import daltazo.tiffreader.tags.BitsPerSampleTag;
import daltazo.tiffreader.tags.CompressionTag;
import daltazo.tiffreader.tags.ImageLengthTag;
import daltazo.tiffreader.tags.ImageWidthTag;
import daltazo.tiffreader.tags.PhotometricInterpretationTag;
import daltazo.tiffreader.tags.ResolutionUnitTag;
import daltazo.tiffreader.tags.RowsPerStripTag;
import daltazo.tiffreader.tags.SamplesPerPixelTag;
import daltazo.tiffreader.tags.SoftwareTag;
import daltazo.tiffreader.tags.StripByteCountsTag;
import daltazo.tiffreader.tags.StripOffsetsTag;
import daltazo.tiffreader.tags.XResolutionTag;
import daltazo.tiffreader.tags.YResolutionTag;
import daltazo.utils.ColorSpaceConverter;
import daltazo.utils.RandomAccessFileWrapper;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class TIFF_Writer{
    public static final int MODE_RGB = 1;    
    public static final int MODE_LAB = 2;
    public static final int MODE_CMYK = 3;
    
    public static final int BPP_8 = 8;
    public static final int BPP_16 = 16;
        
    public static void saveImage(final ImageCanvas2D imageCanvas2D) {
       final JComboBox color = new JComboBox(new String[]{"Lab", "sRGB"});

       // The selected index of this combo, not its text, is passed on as the depth selector: index
       // 0 ("24") gives 8 bits per sample and index 1 ("48") gives 16, as the constructor maps it.
       final JComboBox bpp = new JComboBox(new String[]{"24", "48"});

       // The button's own text holds the chosen path, and the OK handler treats this initial
       // caption as meaning no file was chosen.
       final JButton file = new JButton("Click here to select a file");
       file.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
             JFileChooser chooser = new JFileChooser(".");
             if (chooser.showSaveDialog(ICC3D.getDialogParent()) == JFileChooser.APPROVE_OPTION &&
                 chooser.getSelectedFile() != null)
                file.setText(chooser.getSelectedFile().getAbsolutePath());
          }
       });

       JPanel fieldsPanel = new JPanel(new GridLayout(0,2));
       fieldsPanel.add(new JLabel("File"));
       fieldsPanel.add(file);
       fieldsPanel.add(new JLabel("Color space"));
       fieldsPanel.add(color);
       fieldsPanel.add(new JLabel("Bits per pixel"));
       fieldsPanel.add(bpp);
       
       final JDialog dialog = new JDialog((JFrame)null, "Save TIFF", true);
       JButton ok = new JButton("OK");
       JButton cancel = new JButton("Cancel");
       cancel.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
             dialog.dispose();
          }
       });
       ok.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
             if (file.getText().equals("Click here to select a file")) {
                SystemManager.displayError("Error", "Please specify a file name");
                return;
             }
             try {
                // Any existing file is deleted first because RandomAccessFile in "rw" mode does
                // not truncate, so a longer old file would leave trailing bytes after the new
                // image.
                new File(file.getText()).delete();
                new TIFF_Writer(imageCanvas2D, file.getText(), bpp.getSelectedIndex(), (String)color.getSelectedItem());
                dialog.dispose();
             }
             catch(Exception e) {
                // Any exception from writing closes the dialog and shows one generic error, and
                // the cause is not reported.
                dialog.dispose();
                SystemManager.displayError("Error", "Failed to write to file");
             }
          }
       });
       JPanel buttons = new JPanel();
       JPanel buttonRow = new JPanel(new GridLayout(1, 0));
       buttonRow.add(ok);
       // The preferred width of 100 also sets the width of every cell in the row, since GridLayout
       // sizes all cells alike, which spaces the OK and Cancel buttons apart.
       buttonRow.add(new JPanel() {
          public Dimension getPreferredSize() {
             return new Dimension(100, 0);
          }
       });
       buttonRow.add(cancel);
       buttons.add(buttonRow);

       Container contentPane = dialog.getContentPane();
       contentPane.setLayout(new BorderLayout());
       contentPane.add(fieldsPanel, BorderLayout.CENTER);
       contentPane.add(buttons, BorderLayout.SOUTH);
       dialog.setResizable(false);
       // Closing through the window frame does nothing, so the dialog ends only through OK (on
       // success or error) or through Cancel.
       dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
       dialog.pack();
       dialog.setLocation(Toolkit.getDefaultToolkit().getScreenSize().width/2-dialog.getWidth()/2,
                          Toolkit.getDefaultToolkit().getScreenSize().height/2-dialog.getHeight()/2);
       // show() on a modal dialog blocks until one of the handlers calls dispose.
       dialog.show();
    }
    
    public TIFF_Writer(ImageCanvas2D imageCanvas2D, String fileName, int bitsPerSample, String colorSpace) {

        // Index 1 selects 16 bits, and every other value, including 0, gives 8.
        int num_bits_per_sample = BPP_8;
        if (bitsPerSample == 1) num_bits_per_sample = BPP_16;

        int photo_metric = InterpretationInfo.RGB;
        // Any name other than "Lab" is written as RGB.
        if (colorSpace.equals("Lab")) photo_metric = InterpretationInfo.CIELab;

        // Create any tags needed and sort them
        int H = imageCanvas2D.getImageHeight(), W = imageCanvas2D.getImageWidth();
        // Tags are sorted before writing because TIFF requires IFD entries in ascending tag order,
        // and the sort relies on GenericTag's own ordering.
        GenericTag[] t = createTags(imageCanvas2D, num_bits_per_sample, photo_metric, W, H);
        Arrays.sort(t);

        // Determine the total amount of data needed for IFD setup
        long total_data_bytes = 0;
        // The sum of each tag's data that does not fit in its 12-byte entry sizes the region
        // between the IFD and the pixel data.
        for(int i=0; i<t.length; i++) {
            total_data_bytes += t[i].bytesOfDataOutsideEntry;
            t[i].printInfo();
        }

		// Get file ready and write TIFF file header
        boolean littleEndian = false;    
        RandomAccessFile tiffFile = null;
        try {
            tiffFile = new RandomAccessFile(fileName, "rw");
        } catch(Exception fnfe) {
             throw new RuntimeException("Unable to open file for output");
     	}
     	try {
        RandomAccessFileWrapper outfile = new RandomAccessFileWrapper(tiffFile, littleEndian);
		if (littleEndian) {
		    outfile.put((char)0x4949); // II
		} else {
		    outfile.put((char)0x4D4D); // MM
		}
		// Writes identifier 42, then the first IFD's offset, taken just past this 4-byte offset
		// field and rounded by GenericTag.ensureWordBoundary.
		outfile.put((char) 0x002A);
		outfile.put((int) GenericTag.ensureWordBoundary(outfile.getOffset()+4));
	
        // write list of IFD entries
        outfile.put((char) t.length);
        // The data area starts after the IFD's entries, 12 bytes each, and its 4-byte next-IFD
        // offset; with the 13 tags from createTags that is 160 bytes past the current position.
        long curDataOffset = outfile.getOffset() + 12*t.length + 4;
        long curTagOffset = outfile.getOffset();
        // pixelDataOffset lies after all out-of-entry tag data, and the StripOffsets tag (273) is
        // set to it before any tag is written, so its entry carries this value.
        long pixelDataOffset = curDataOffset + total_data_bytes;
        
        // Set strip offset
        GenericTag stripOffsets = GenericTag.getTag(t, 273);
        ((long[])stripOffsets.data)[0] = pixelDataOffset;
               
        // Each writeTag call writes its entry into its own 12-byte slot and any outside data at
        // curDataOffset, returning the offset where the next tag's data begins.
        for(int i=0;i<t.length;++i) {
            curDataOffset = t[i].writeTag(outfile, curTagOffset+12*i, curDataOffset);
        }

        // write next IFD offset
        outfile.setOffset(curTagOffset + 12*t.length);
        // A zero next-IFD offset marks this as the only directory.
        outfile.put(0);
        
        // Write pixel data
        outfile.setOffset(pixelDataOffset);
               
        char[] pixeldata_short = null;
        byte[] pixeldata_byte = null;
        
        // Pixels hold indices into the canvas's color list, so XYZ colors are converted once per
        // color and then expanded to one triple per pixel.
        int[] pixelToColorIndex = imageCanvas2D.getPixelToColorIndex();
        
        // 2 is the TIFF PhotometricInterpretation code for RGB, and every other value, here
        // CIELab, takes the Lab branch.
        if (photo_metric == 2) {
            float[] xyz_colors = imageCanvas2D.getXYZ_Colors();
            float[] srgb_colors = ColorSpaceConverter.convert(xyz_colors, ColorSpaceManager.getColorSpace("XYZ"), ColorSpaceManager.getColorSpace("sRGB"));
            
            float[] colors_rgb = new float[W*H*3];
            for (int i=0;i<W*H;++i) {
                colors_rgb[i*3+0] = srgb_colors[3*pixelToColorIndex[i]+0];
                colors_rgb[i*3+1] = srgb_colors[3*pixelToColorIndex[i]+1];
                colors_rgb[i*3+2] = srgb_colors[3*pixelToColorIndex[i]+2];
            }          
            
            if (num_bits_per_sample == 8) {
                pixeldata_byte = new byte[colors_rgb.length];
                for(int i=0;i< colors_rgb.length;++i)
                {
                    // Values are scaled by just under 256 so that 1.0 maps to 255 rather than 256,
                    // and 0.5 gives 127; out-of-range results are clamped.
                    int w = (int)(colors_rgb[i]*255.99);
                    if (w < 0) w = 0; else if (w > 255) w = 255;
                    pixeldata_byte[i] = (byte)w; 
                }
            } else {
                pixeldata_short = new char[colors_rgb.length];
                for(int i=0;i< colors_rgb.length;++i)
                {
                    // The same scaling for 16 bits: 1.0 gives 65535, and the int is narrowed to an
                    // unsigned 16-bit char.
                    int w = (int)(colors_rgb[i]*65535.99);
                    if (w < 0) w = 0; else if (w > 65535) w = 65535;
                    pixeldata_short[i] = (char)((int)w); 
                }
            }
        } else {
            float[] xyz_colors = imageCanvas2D.getXYZ_Colors();
            float[] lab_colors = ColorSpaceConverter.convert(xyz_colors, ColorSpaceManager.getColorSpace("XYZ"), ColorSpaceManager.getColorSpace("Lab"));
            
            float[] colors_lab = new float[W*H*3];
            for (int i=0;i<W*H;++i) {
                colors_lab[i*3+0] = lab_colors[3*pixelToColorIndex[i]+0];
                colors_lab[i*3+1] = lab_colors[3*pixelToColorIndex[i]+1];
                colors_lab[i*3+2] = lab_colors[3*pixelToColorIndex[i]+2];
            }          
 
            if (num_bits_per_sample == 8) {
                pixeldata_byte = new byte[colors_lab.length];
                // The converter's three Lab channels are reordered: channel 1 is written first as
                // an unsigned value, then channel 2 second and channel 0 third as signed values
                // centered on 0.5.
                for(int i=0;i<W*H;++i) {
                    int w = (int)(colors_lab[i*3+1]*255.99);
                    if (w < 0) w = 0; else if (w > 255) w = 255;
                    pixeldata_byte[i*3+0] = (byte)w; 
                    // Centering maps 0.5 to 0, 0.75 to 64 and 0.0 to -128, while 1.0 would give
                    // 128 and is clamped to 127; the byte cast keeps the two's complement form.
                    w = (int)((colors_lab[i*3+0]-0.5f)*256.0f);
                    if (w < -128) w = -128; else if (w > 127) w = 127;
                    pixeldata_byte[i*3+2] = (byte)w; 
                    w = (int)((colors_lab[i*3+2]-0.5f)*256.0f);
                    if (w < -128) w = -128; else if (w > 127) w = 127;
                    pixeldata_byte[i*3+1] = (byte)w; 
                }
            } else {
                pixeldata_short = new char[colors_lab.length];
                for(int i=0;i<W*H;++i) {
                    int w = (int)(colors_lab[i*3+1]*65535.99f);
                    if (w < 0) w = 0; else if (w > 65535) w = 65535;
                    pixeldata_short[i*3+0] = (char)w; 
                    // As in the 8-bit case but with a factor of 65536; narrowing a negative int to
                    // char keeps its low 16 bits, so -32768 is stored as 0x8000.
                    w = (int)((colors_lab[i*3+0]-0.5f)*65536.0f);
                    if (w < -32768) w = -32768; else if (w > 32767) w = 32767;
                    pixeldata_short[i*3+2] = (char)w; 
                    w = (int)((colors_lab[i*3+2]-0.5f)*65536.0f);
                    if (w < -32768) w = -32768; else if (w > 32767) w = 32767;
                    pixeldata_short[i*3+1] = (char)w; 
                }
            }
        }

        // write pixel data for strip
        for(int y=0; y<H;y++) {
            for(int x=0; x<W; x++) {
                if (num_bits_per_sample == 8) {
                    outfile.put(pixeldata_byte[3*(W*y+x)+0]);
                    outfile.put(pixeldata_byte[3*(W*y+x)+1]);
                    outfile.put(pixeldata_byte[3*(W*y+x)+2]);
                } else {
                    outfile.put(pixeldata_short[3*(W*y+x)+0]);
                    outfile.put(pixeldata_short[3*(W*y+x)+1]);
                    outfile.put(pixeldata_short[3*(W*y+x)+2]);
                }
            }
        }
        
        } finally {
        // The file is closed whether or not writing succeeded, and a close failure is only printed
        // so that it does not replace an exception already in flight.
        try {
            tiffFile.close();	    
        } catch (Exception e) {
            e.printStackTrace();
        }
        }
	}

	/**
	 * Builds the thirteen tags that describe one uncompressed strip of W by H pixels with three
	 * samples each at 72 pixels per inch; their order here does not matter because the constructor
	 * sorts them.
	 */
	private GenericTag[] createTags(ImageCanvas2D imageCanvas2D, int bitsPerSample, int photo_metric, int W, int H) {
        // bytes per sample follow the chosen bit depth
        long numStripBytes = H*W*3*(bitsPerSample/8);
        long stripoffset = 500;
        
        // Create tags
        Vector tmp_t = new Vector();
        GenericTag software = GenericTag.createTextTag("ICC3D", SoftwareTag.TAG_ID);
        // BitsPerSample repeats the depth once per sample, matching a SamplesPerPixel of 3.
        GenericTag bits_per_sample = GenericTag.createShortTag(new int[]{ bitsPerSample, bitsPerSample, bitsPerSample}, BitsPerSampleTag.TAG_ID);
        GenericTag compression = GenericTag.createShortTag(new int[] { CompressionTag.NO_COMPRESSION }, CompressionTag.TAG_ID);
        GenericTag image_length = GenericTag.createShortTag(new int[] { H }, ImageLengthTag.TAG_ID);
        GenericTag image_width = GenericTag.createShortTag(new int[] { W }, ImageWidthTag.TAG_ID);
        GenericTag photo_metric_tag = GenericTag.createShortTag(new int[] { photo_metric }, PhotometricInterpretationTag.TAG_ID);
        GenericTag rows_per_strip = GenericTag.createShortTag(new int[] { H }, RowsPerStripTag.TAG_ID);
        GenericTag strip_offsets = GenericTag.createLongTag(new long[] { stripoffset }, StripOffsetsTag.TAG_ID);
        // The single byte count covers the whole pixel block, computed in int before widening; for
        // example, 100 by 50 pixels at 16 bits gives 100*50*3*2 = 30000 bytes.
        GenericTag strip_byte_counts = GenericTag.createLongTag(new long[] { numStripBytes }, StripByteCountsTag.TAG_ID);
        GenericTag samples_per_pixel = GenericTag.createShortTag(new int[] { 3 }, SamplesPerPixelTag.TAG_ID);
        GenericTag res_unit = GenericTag.createShortTag(new int[] { ResolutionUnitTag.INCH }, ResolutionUnitTag.TAG_ID);
        // The X and Y resolutions are stored as rationals of 72 and are read with the inch unit
        // set above.
        GenericTag x_resolution = GenericTag.createRationalTag(new float[] { 72 }, XResolutionTag.TAG_ID);
        GenericTag y_resolution = GenericTag.createRationalTag(new float[] { 72 }, YResolutionTag.TAG_ID);

        tmp_t.add(software);
        tmp_t.add(bits_per_sample);
        tmp_t.add(compression);
        tmp_t.add(image_length);
        tmp_t.add(image_width);
        tmp_t.add(photo_metric_tag);
        tmp_t.add(rows_per_strip);
        tmp_t.add(strip_offsets);
        tmp_t.add(strip_byte_counts);
        tmp_t.add(samples_per_pixel);
        tmp_t.add(res_unit);
        tmp_t.add(x_resolution);
        tmp_t.add(y_resolution);
        
        // Copy vector to standard arrray
        GenericTag[] t = new GenericTag[tmp_t.size()];
        for(int i=0;i<tmp_t.size();++i) {
            t[i] = (GenericTag)tmp_t.elementAt(i);
        }
        
        return t;
	}
}
