/*
 * Keeps the session's images and 3D views in two lists and gives each new one the next number from
 * its own counter. Creating an image runs the open dialog. When quantization is requested, it asks
 * for quantizer settings and mapping options, quantizes the distinct input colors, and maps every
 * pixel to a quantized point. Closest-match or random two-nearest choice, Floyd-Steinberg error
 * diffusion and an optional neighbourhood diffusion run in turn, each later stage reassigning
 * pixels an earlier one set. The final assignment becomes per-point pixel lists for a new
 * parameter object behind the Image2D. Views can start empty or with an image module fed by an
 * image.
 */
package daltazo.managers;

import daltazo.ICC3D;
import daltazo.image2d.ErrorDiffusion;
import daltazo.image2d.Image2D;
import daltazo.image2d.ImageOpenDialog;
import daltazo.image2d.ImageOpenParameter;
import daltazo.modules.ImageModule;
import daltazo.quantization.Quantization;
import daltazo.quantization.QuantizedObject;
import daltazo.view3d.View3D;

import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * This class manages the images and 3D views of a session.
 */
public class SessionManager
{
    /**
     * Raw list of Image2D objects in creation order; getImages and getImage cast each element back
     * to Image2D, so only Image2D instances may be added.
     */
    private Vector images;
    /**
     * Raw list of View3D objects in creation order; getView3Ds casts each element back to View3D.
     */
    private Vector view3Ds;

    /**
     * Counter behind image numbers. It starts at 0 and is raised before each image is built, so
     * the first image gets 1. It is never lowered on removal, so numbers are not reused.
     */
    private int lastImage;
    /**
     * Counter behind view numbers. It is pre-incremented in new3D_View, so the first view gets 1,
     * and removal does not lower it.
     */
    private int last3D_View;

    /**
     * Application object handed to every Image2D and View3D this manager creates.
     */
    private ICC3D icc3d;


    /**
     * Both lists start empty and both counters start at 0 by field default.
     */
    public SessionManager(ICC3D icc3d)
    {
        this.icc3d = icc3d;
        images = new Vector();
        view3Ds = new Vector();
    }

    /**
     * Always returns true, without touching the stored images or views.
     */
    public boolean quit()
    {
        return true;
    }


    /**
     * Every image is created through the quantizing path. That path only quantizes when the open
     * parameters ask for it, so a plain open still produces an unquantized image.
     */
    public Image2D newImage2D()
    {
        return newImage2DQuantized();
    }

    public Image2D newImage2DQuantized()
    {
        // The returned parameter object is dereferenced at once, so open() must not return null; a
        // failed read is reported through imageReadSuccessfully instead.
        ImageOpenParameter imageOpenParameter = ImageOpenDialog.open();

        if(imageOpenParameter.imageReadSuccessfully())
        {
            // Raised only after a successful read, so cancelled or failed opens do not consume an
            // image number.
            lastImage++;

            if(imageOpenParameter.getQuantize())
            {
                // The quantizer's own parameter panel is shown in the dialog below, so settings
                // chosen by the user are in place before quantize runs.
                Quantization quant = new Quantization(11);

                // Closest match and diffusion method 1 start selected and method 2 starts cleared.
                // With the defaults, each input color first goes to its nearest point or, at
                // random, its second nearest.
                JCheckBox closestMatchBox = new JCheckBox("Find closest match");
                closestMatchBox.setSelected(true);

                JCheckBox diffusion1Box = new JCheckBox("Apply error diffusion method 1");
                diffusion1Box.setSelected(true);

                JCheckBox diffusion2Box = new JCheckBox("Apply error diffusion method 2");

                JPanel jPanel = new JPanel();
                jPanel.setLayout(new BoxLayout(jPanel, BoxLayout.Y_AXIS));
                jPanel.add(quant.getParameterPanel());
                jPanel.add(closestMatchBox);
                jPanel.add(diffusion1Box);
                jPanel.add(diffusion2Box);

                // showMessageDialog is modal and returns only when the dialog is closed, so the
                // checkbox states read later reflect the user's final choices.
                JOptionPane.showMessageDialog(ICC3D.getDialogParent(), jPanel);

                QuantizedObject input = new QuantizedObject();
                // The input holds packed RGB triples, one per distinct input color, so a length of
                // 300 floats gives 100 colors.
                int numPoints = imageOpenParameter.getInput().length / 3;
                input.numPoints = numPoints;
                input.points = imageOpenParameter.getInput();


                // For each distinct input color, the quantizer gets how many pixels carry it, read
                // from the length of that color's pixel index list.
                input.pointToPixelCount = new int[imageOpenParameter.getColorToPixelIndex().length];

                for(int i = 0; i < input.pointToPixelCount.length; i++)
                    input.pointToPixelCount[i] = imageOpenParameter.getColorToPixelIndex()[i].length;

                QuantizedObject result = quant.quantize(input);

                // A null pointToColorCount is taken as no usable quantization result, and the else
                // branch then builds the image from the original, unquantized parameters.
                if(result.pointToColorCount != null)
                {
                    ImageOpenParameter newImageOpenParameter = new ImageOpenParameter();

                    // One entry per pixel in row-major order; index row * width + column holds the
                    // quantized point that pixel is drawn with.
                    int[] pixelToPoint = new int[imageOpenParameter.getWidth() * imageOpenParameter.getHeight()];
                    int[][] colorToPixelIndex = new int[result.numPoints][];

                    // collect the pixels of all input colors that were merged into each quantized point
                    for(int i = 0; i < result.numPoints; i++)
                    {
                        int startIdx = 0;
                        // Sized from the quantizer's per-point pixel total. The inner loops fill
                        // it exactly only when that total equals the summed pixel counts of the
                        // input colors merged into point i.
                        colorToPixelIndex[i] = new int[result.pointToPixelCount[i]];

                        for(int j = 0; j < result.pointToColorCount[i]; j++)
                        {
                            int c = result.pointToColorIndex[i][j];
                            int[] pixels = imageOpenParameter.getColorToPixelIndex()[c];

                            for(int k = 0; k < pixels.length; k++)
                            {
                                colorToPixelIndex[i][startIdx++] = pixels[k];
                                // First assignment: every pixel takes the point its input color
                                // was merged into. The stages below may replace it.
                                pixelToPoint[pixels[k]] = i;
                            }
                        }
                    }


                    // Number of quantized points; rgb2 holds 3 * startN floats. The nearest-two
                    // searches below seed from points 0 and 1 by reading rgb2[0..5], so they need
                    // at least two points.
                    int startN = result.numPoints;
                    int[] pixelToColorIndex = imageOpenParameter.getPixelToColorIndex();

                    float[] rgb2 = result.points;
                    float[] rgb = imageOpenParameter.getInput();
                    int[] pointToPixelCount = result.pointToPixelCount;
                    int[][] inputColorToPixelIndex = imageOpenParameter.getColorToPixelIndex();

                    boolean closestMatch = closestMatchBox.isSelected();
                    boolean diffusion1 = diffusion1Box.isSelected();

                    // With neither option set, pixels keep the merge-based assignment until the
                    // diffusion stages below.
                    if(closestMatch || diffusion1)
                        for(int k = 0; k < numPoints; k++)
                        {
                            // Input color k starts at float k * 3 in rgb, matching the packing
                            // sent to the quantizer.
                            int idx = k * 3;

                            // Squared distances from input color k to points 0 and 1 seed the
                            // closest and second-closest candidates; on a tie, point 1 becomes
                            // closest.
                            float td = (rgb2[0] - rgb[idx]) * (rgb2[0] - rgb[idx]) +
                                (rgb2[1] - rgb[idx + 1]) * (rgb2[1] - rgb[idx + 1]) +
                                (rgb2[2] - rgb[idx + 2]) * (rgb2[2] - rgb[idx + 2]);
                            float t = (rgb2[3] - rgb[idx]) * (rgb2[3] - rgb[idx]) +
                                (rgb2[4] - rgb[idx + 1]) * (rgb2[4] - rgb[idx + 1]) +
                                (rgb2[5] - rgb[idx + 2]) * (rgb2[5] - rgb[idx + 2]);

                            float closestDist;
                            float secondClosestDist;
                            int closestColor;
                            int secondClosestColor;

                            if(td < t)
                            {
                                closestDist = td;
                                secondClosestDist = t;
                                closestColor = 0;
                                secondClosestColor = 1;
                            }
                            else
                            {
                                closestDist = t;
                                secondClosestDist = td;
                                closestColor = 1;
                                secondClosestColor = 0;
                            }


                            // Keeps the two smallest squared distances. A new best pushes the old
                            // best to second place, so the pair stays ordered with closestDist <=
                            // secondClosestDist.
                            for(int i = 2; i < startN; i++)
                            {
                                int pointIdx = i * 3;

                                t = (rgb2[pointIdx] - rgb[idx]) * (rgb2[pointIdx] - rgb[idx]) +
                                    (rgb2[pointIdx + 1] - rgb[idx + 1]) * (rgb2[pointIdx + 1] - rgb[idx + 1]) +
                                    (rgb2[pointIdx + 2] - rgb[idx + 2]) * (rgb2[pointIdx + 2] - rgb[idx + 2]);

                                if(t < closestDist)
                                {
                                    secondClosestDist = closestDist;
                                    secondClosestColor = closestColor;
                                    closestColor = i;
                                    closestDist = t;
                                }
                                else if(t < secondClosestDist)
                                {
                                    secondClosestDist = t;
                                    secondClosestColor = i;
                                }

                            }

                            // Square roots turn squared distances into distances before the ratio
                            // below, which weights the choice by true distance.
                            closestDist = (float) Math.sqrt(closestDist);
                            secondClosestDist = (float) Math.sqrt(secondClosestDist);

                            // probability of choosing the closest color
                            float closestSum = secondClosestDist / (secondClosestDist + closestDist);
                            // With distances 1 and 3, closestSum is 3 / (3 + 1) = 0.75, so each
                            // pixel of this color has a 75% chance of the closest point. An exact
                            // match gives distance 0 and a chance of 1.
                            int[] colors = inputColorToPixelIndex[k];


                            for(int l = 0; l < colors.length; l++)
                            {
                                // A fresh random number per pixel lets pixels sharing one input
                                // color split between the two nearest points instead of all taking
                                // the same one.
                                float ran = (float) Math.random();

                                // Only with diffusion1 does the unlucky draw pick the
                                // second-closest point; with closest match alone, every pixel of
                                // the color gets the closest point.
                                if(!(ran < closestSum))
                                {
                                    if(diffusion1)
                                        pixelToPoint[colors[l]] = secondClosestColor;
                                    else
                                        pixelToPoint[colors[l]] = closestColor;
                                }
                                else
                                    pixelToPoint[colors[l]] = closestColor;
                            }
                        }

                    // Floyd-Steinberg error diffusion, always applied
                    boolean floydSteinberg = true;

                    // Each pixel's value is its input color plus accumulated error. It is matched
                    // to the nearest point, and the leftover difference is spread to neighbours
                    // through the offset and weight tables.
                    if(floydSteinberg)
                    {
                        // Each pixel has one error value per channel, indexed like pixelToPoint,
                        // summed from its neighbours. The arrays are cleared at each pass, so an
                        // error is not carried twice.
                        float[] errR = new float[pixelToPoint.length];
                        float[] errG = new float[pixelToPoint.length];
                        float[] errB = new float[pixelToPoint.length];
                        // weights[j] pairs with offsets[j]; each offset entry is read as a column
                        // step in [0] and a row step in [1].
                        float[] weights = ErrorDiffusion.FLOYD_STEINBERG_WEIGHTS;
                        int[][] offsets = ErrorDiffusion.FLOYD_STEINBERG_INDICES;
                        int width = imageOpenParameter.getWidth();
                        int height = imageOpenParameter.getHeight();

                        // Each pass starts from the input colors and zeroed error arrays and walks
                        // the image row by row, left to right, reassigning every pixel.
                        for(int pass = 0; pass < 2; pass++)
                        {
                            java.util.Arrays.fill(errR, 0);
                            java.util.Arrays.fill(errG, 0);
                            java.util.Arrays.fill(errB, 0);
                            for(int ix = 0; ix < height; ix++)
                            {
                                for(int l = 0; l < width; l++)
                                {
                                    // pixelToColorIndex gives the pixel's distinct input color;
                                    // times 3 indexes its red value in rgb, and the matching err
                                    // entry adds what earlier pixels pushed here.
                                    float r = errR[ix * width + l] + rgb[pixelToColorIndex[ix * width + l] * 3];
                                    float g = errG[ix * width + l] + rgb[pixelToColorIndex[ix * width + l] * 3 + 1];
                                    float b = errB[ix * width + l] + rgb[pixelToColorIndex[ix * width + l] * 3 + 2];

                                    int match = 0;
                                    // The search starts with point 0 as match and replaces it only
                                    // on a strictly smaller squared distance, so ties go to the
                                    // lower point index.
                                    float dist = (rgb2[0] - r) * (rgb2[0] - r) + (rgb2[1] - g) * (rgb2[1] - g) + (rgb2[2] - b) * (rgb2[2] - b);

                                    for(int j = 1; j < startN; j++)
                                    {
                                        int pointIdx = j * 3;
                                        float t = (rgb2[pointIdx] - r) * (rgb2[pointIdx] - r) +
                                            (rgb2[pointIdx + 1] - g) * (rgb2[pointIdx + 1] - g) +
                                            (rgb2[pointIdx + 2] - b) * (rgb2[pointIdx + 2] - b);

                                        if(t < dist)
                                        {
                                            match = j;
                                            dist = t;
                                        }
                                    }

                                    // This stage writes every pixel, replacing whatever the
                                    // earlier closest-match or random step chose.
                                    pixelToPoint[ix * width + l] = match;

                                    // The error is measured against the chosen point's color, so a
                                    // pixel with red 0.6 matched to a point with red 0.5 passes on
                                    // 0.1 of red, split by the weights.
                                    float er = r - rgb2[match * 3];
                                    float eg = g - rgb2[match * 3 + 1];
                                    float eb = b - rgb2[match * 3 + 2];

                                    for(int j = 0; j < offsets.length; j++)
                                    {
                                        int nx = l + offsets[j][0];
                                        int ny = ix + offsets[j][1];

                                        // Error aimed outside the image is dropped, so border
                                        // pixels spread less than the full error.
                                        if(nx >= 0 && nx < width && ny >= 0 && ny < height)
                                        {
                                            errR[ny * width + nx] += er * weights[j];
                                            errG[ny * width + nx] += eg * weights[j];
                                            errB[ny * width + nx] += eb * weights[j];
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if(diffusion2Box.isSelected())
                    {
                        // n is the last column index and lastRow the last row index. The loops
                        // below stop before them and start at 1, so border pixels keep their
                        // Floyd-Steinberg assignment and every 3x3 read stays inside the image.
                        int n = imageOpenParameter.getWidth() - 1;
                        int y = imageOpenParameter.getWidth();
                        int lastRow = imageOpenParameter.getHeight() - 1;

                        // Weights for a 3x3 window: each of the four diagonal neighbours gets 1/18
                        // and each of the four edge neighbours gets 1/12.
                        float y1 = 1 / 18f;
                        float y2 = 1 / 12f;
                        // The centre takes what is left: 1 - 4/18 - 4/12 = 4/9, about 0.444, so
                        // the nine weights sum to 1.
                        float y3 = 1 - y1 * 4 - y2 * 4;

                        // Raster order means the neighbours above and to the left already hold
                        // values reassigned in this sweep, while those below and to the right
                        // still hold the Floyd-Steinberg result.
                        for(int ix = 1; ix < lastRow; ix++)
                        {
                            for(int l = 1; l < n; l++)
                            {
                                float r = 0;
                                float g = 0;
                                float b = 0;


                                // r, g and b build the weighted average of the input colors over
                                // the whole 3x3 window, centre included.
                                r += y1 * rgb[pixelToColorIndex[(ix - 1) * y + l - 1] * 3];
                                g += y1 * rgb[pixelToColorIndex[(ix - 1) * y + l - 1] * 3 + 1];
                                b += y1 * rgb[pixelToColorIndex[(ix - 1) * y + l - 1] * 3 + 2];

                                r += y1 * rgb[pixelToColorIndex[(ix - 1) * y + l + 1] * 3];
                                g += y1 * rgb[pixelToColorIndex[(ix - 1) * y + l + 1] * 3 + 1];
                                b += y1 * rgb[pixelToColorIndex[(ix - 1) * y + l + 1] * 3 + 2];

                                r += y1 * rgb[pixelToColorIndex[(ix + 1) * y + l + 1] * 3];
                                g += y1 * rgb[pixelToColorIndex[(ix + 1) * y + l + 1] * 3 + 1];
                                b += y1 * rgb[pixelToColorIndex[(ix + 1) * y + l + 1] * 3 + 2];

                                r += y1 * rgb[pixelToColorIndex[(ix + 1) * y + l - 1] * 3];
                                g += y1 * rgb[pixelToColorIndex[(ix + 1) * y + l - 1] * 3 + 1];
                                b += y1 * rgb[pixelToColorIndex[(ix + 1) * y + l - 1] * 3 + 2];

                                r += y2 * rgb[pixelToColorIndex[(ix - 1) * y + l] * 3];
                                g += y2 * rgb[pixelToColorIndex[(ix - 1) * y + l] * 3 + 1];
                                b += y2 * rgb[pixelToColorIndex[(ix - 1) * y + l] * 3 + 2];

                                r += y2 * rgb[pixelToColorIndex[ix * y + l - 1] * 3];
                                g += y2 * rgb[pixelToColorIndex[ix * y + l - 1] * 3 + 1];
                                b += y2 * rgb[pixelToColorIndex[ix * y + l - 1] * 3 + 2];

                                r += y2 * rgb[pixelToColorIndex[ix * y + l + 1] * 3];
                                g += y2 * rgb[pixelToColorIndex[ix * y + l + 1] * 3 + 1];
                                b += y2 * rgb[pixelToColorIndex[ix * y + l + 1] * 3 + 2];

                                r += y2 * rgb[pixelToColorIndex[(ix + 1) * y + l] * 3];
                                g += y2 * rgb[pixelToColorIndex[(ix + 1) * y + l] * 3 + 1];
                                b += y2 * rgb[pixelToColorIndex[(ix + 1) * y + l] * 3 + 2];

                                r += y3 * rgb[pixelToColorIndex[ix * y + l] * 3];
                                g += y3 * rgb[pixelToColorIndex[ix * y + l] * 3 + 1];
                                b += y3 * rgb[pixelToColorIndex[ix * y + l] * 3 + 2];



                                // r2, g2 and b2 build the same weighted sum over the current
                                // quantized colors of the eight neighbours only, leaving the
                                // centre out.
                                float r2 = 0;
                                float g2 = 0;
                                float b2 = 0;

                                r2 += y1 * rgb2[pixelToPoint[(ix - 1) * y + l - 1] * 3];
                                g2 += y1 * rgb2[pixelToPoint[(ix - 1) * y + l - 1] * 3 + 1];
                                b2 += y1 * rgb2[pixelToPoint[(ix - 1) * y + l - 1] * 3 + 2];

                                r2 += y1 * rgb2[pixelToPoint[(ix - 1) * y + l + 1] * 3];
                                g2 += y1 * rgb2[pixelToPoint[(ix - 1) * y + l + 1] * 3 + 1];
                                b2 += y1 * rgb2[pixelToPoint[(ix - 1) * y + l + 1] * 3 + 2];

                                r2 += y1 * rgb2[pixelToPoint[(ix + 1) * y + l + 1] * 3];
                                g2 += y1 * rgb2[pixelToPoint[(ix + 1) * y + l + 1] * 3 + 1];
                                b2 += y1 * rgb2[pixelToPoint[(ix + 1) * y + l + 1] * 3 + 2];

                                r2 += y1 * rgb2[pixelToPoint[(ix + 1) * y + l - 1] * 3];
                                g2 += y1 * rgb2[pixelToPoint[(ix + 1) * y + l - 1] * 3 + 1];
                                b2 += y1 * rgb2[pixelToPoint[(ix + 1) * y + l - 1] * 3 + 2];

                                r2 += y2 * rgb2[pixelToPoint[(ix - 1) * y + l] * 3];
                                g2 += y2 * rgb2[pixelToPoint[(ix - 1) * y + l] * 3 + 1];
                                b2 += y2 * rgb2[pixelToPoint[(ix - 1) * y + l] * 3 + 2];

                                r2 += y2 * rgb2[pixelToPoint[ix * y + l - 1] * 3];
                                g2 += y2 * rgb2[pixelToPoint[ix * y + l - 1] * 3 + 1];
                                b2 += y2 * rgb2[pixelToPoint[ix * y + l - 1] * 3 + 2];

                                r2 += y2 * rgb2[pixelToPoint[ix * y + l + 1] * 3];
                                g2 += y2 * rgb2[pixelToPoint[ix * y + l + 1] * 3 + 1];
                                b2 += y2 * rgb2[pixelToPoint[ix * y + l + 1] * 3 + 2];

                                r2 += y2 * rgb2[pixelToPoint[(ix + 1) * y + l] * 3];
                                g2 += y2 * rgb2[pixelToPoint[(ix + 1) * y + l] * 3 + 1];
                                b2 += y2 * rgb2[pixelToPoint[(ix + 1) * y + l] * 3 + 2];

                                // color the center pixel needs so that the neighbourhood matches the input
                                float tr = (r - r2) / y3;
                                float tg = (g - g2) / y3;
                                float tb = (b - b2) / y3;

                                // Same seeded two-nearest search as above, run on the target
                                // colour instead of an input color; it needs at least two points.
                                float td = (rgb2[0] - tr) * (rgb2[0] - tr) + (rgb2[1] - tg) * (rgb2[1] - tg) + (rgb2[2] - tb) * (rgb2[2] - tb);
                                float t = (rgb2[3] - tr) * (rgb2[3] - tr) + (rgb2[4] - tg) * (rgb2[4] - tg) + (rgb2[5] - tb) * (rgb2[5] - tb);

                                float closestDist;
                                float secondClosestDist;
                                int closestColor;
                                int secondClosestColor;

                                if(td < t)
                                {
                                    closestDist = td;
                                    secondClosestDist = t;
                                    closestColor = 0;
                                    secondClosestColor = 1;
                                }
                                else
                                {
                                    closestDist = t;
                                    secondClosestDist = td;
                                    closestColor = 1;
                                    secondClosestColor = 0;
                                }

                                for(int j = 2; j < startN; j++)
                                {
                                    int pointIdx = j * 3;

                                    t = (rgb2[pointIdx] - tr) * (rgb2[pointIdx] - tr) +
                                        (rgb2[pointIdx + 1] - tg) * (rgb2[pointIdx + 1] - tg) +
                                        (rgb2[pointIdx + 2] - tb) * (rgb2[pointIdx + 2] - tb);

                                    if(t < closestDist)
                                    {
                                        secondClosestDist = closestDist;
                                        secondClosestColor = closestColor;
                                        closestColor = j;
                                        closestDist = t;
                                    }
                                    else if(t < secondClosestDist)
                                    {
                                        secondClosestDist = t;
                                        secondClosestColor = j;
                                    }
                                }

                                // With distances 2 and 6, the draw below picks the closest point
                                // with probability 6 / 8 = 0.75 and otherwise the second closest.
                                closestDist = (float) Math.sqrt(closestDist);
                                secondClosestDist = (float) Math.sqrt(secondClosestDist);

                                if(Math.random() < secondClosestDist / (secondClosestDist + closestDist))
                                    pixelToPoint[ix * y + l] = closestColor;
                                else
                                    pixelToPoint[ix * y + l] = secondClosestColor;
                            }
                        }
                    }

                    // alternative error diffusion, currently disabled
                    boolean useOther = false;

                    if(useOther)
                    {
                        int n = imageOpenParameter.getWidth() - 1;
                        int y = imageOpenParameter.getWidth();
                        int lastRow = imageOpenParameter.getHeight() - 1;

                        float s = 0.4f;
                        float d = 0.4f;

                        for(int ix = 1; ix < lastRow; ix++)
                        {
                            for(int l = 1; l < n; l++)
                            {
                                float errr = s * (rgb[pixelToColorIndex[(ix - 1) * y + l - 1] * 3] - rgb2[pixelToPoint[(ix - 1) * y + l - 1] * 3]
                                    + rgb[pixelToColorIndex[(ix - 1) * y + l + 1] * 3] - rgb2[pixelToPoint[(ix - 1) * y + l + 1] * 3]
                                    + rgb[pixelToColorIndex[(ix + 1) * y + l - 1] * 3] - rgb2[pixelToPoint[(ix + 1) * y + l - 1] * 3]
                                    + rgb[pixelToColorIndex[(ix + 1) * y + l + 1] * 3] - rgb2[pixelToPoint[(ix + 1) * y + l + 1] * 3])
                                    + d * (rgb[pixelToColorIndex[(ix - 1) * y + l] * 3] - rgb2[pixelToPoint[(ix - 1) * y + l] * 3]
                                    + rgb[pixelToColorIndex[ix * y + l - 1] * 3] - rgb2[pixelToPoint[ix * y + l - 1] * 3]
                                    + rgb[pixelToColorIndex[ix * y + l + 1] * 3] - rgb2[pixelToPoint[ix * y + l + 1] * 3]
                                    + rgb[pixelToColorIndex[(ix + 1) * y + l] * 3] - rgb2[pixelToPoint[(ix + 1) * y + l] * 3]);

                                float errg = s * (rgb[pixelToColorIndex[(ix - 1) * y + l - 1] * 3 + 1] - rgb2[pixelToPoint[(ix - 1) * y + l - 1] * 3 + 1]
                                    + rgb[pixelToColorIndex[(ix - 1) * y + l + 1] * 3 + 1] - rgb2[pixelToPoint[(ix - 1) * y + l + 1] * 3 + 1]
                                    + rgb[pixelToColorIndex[(ix + 1) * y + l - 1] * 3 + 1] - rgb2[pixelToPoint[(ix + 1) * y + l - 1] * 3 + 1]
                                    + rgb[pixelToColorIndex[(ix + 1) * y + l + 1] * 3 + 1] - rgb2[pixelToPoint[(ix + 1) * y + l + 1] * 3 + 1])
                                    + d * (rgb[pixelToColorIndex[(ix - 1) * y + l] * 3 + 1] - rgb2[pixelToPoint[(ix - 1) * y + l] * 3 + 1]
                                    + rgb[pixelToColorIndex[ix * y + l - 1] * 3 + 1] - rgb2[pixelToPoint[ix * y + l - 1] * 3 + 1]
                                    + rgb[pixelToColorIndex[ix * y + l + 1] * 3 + 1] - rgb2[pixelToPoint[ix * y + l + 1] * 3 + 1]
                                    + rgb[pixelToColorIndex[(ix + 1) * y + l] * 3 + 1] - rgb2[pixelToPoint[(ix + 1) * y + l] * 3 + 1]);

                                float errb = s * (rgb[pixelToColorIndex[(ix - 1) * y + l - 1] * 3 + 2] - rgb2[pixelToPoint[(ix - 1) * y + l - 1] * 3 + 2]
                                    + rgb[pixelToColorIndex[(ix - 1) * y + l + 1] * 3 + 2] - rgb2[pixelToPoint[(ix - 1) * y + l + 1] * 3 + 2]
                                    + rgb[pixelToColorIndex[(ix + 1) * y + l - 1] * 3 + 2] - rgb2[pixelToPoint[(ix + 1) * y + l - 1] * 3 + 2]
                                    + rgb[pixelToColorIndex[(ix + 1) * y + l + 1] * 3 + 2] - rgb2[pixelToPoint[(ix + 1) * y + l + 1] * 3 + 2])
                                    + d * (rgb[pixelToColorIndex[(ix - 1) * y + l] * 3 + 2] - rgb2[pixelToPoint[(ix - 1) * y + l] * 3 + 2]
                                    + rgb[pixelToColorIndex[ix * y + l - 1] * 3 + 2] - rgb2[pixelToPoint[ix * y + l - 1] * 3 + 2]
                                    + rgb[pixelToColorIndex[ix * y + l + 1] * 3 + 2] - rgb2[pixelToPoint[ix * y + l + 1] * 3 + 2]
                                    + rgb[pixelToColorIndex[(ix + 1) * y + l] * 3 + 2] - rgb2[pixelToPoint[(ix + 1) * y + l] * 3 + 2]);

                                float r2 = rgb[pixelToColorIndex[ix * y + l] * 3] + errr;
                                float g2 = rgb[pixelToColorIndex[ix * y + l] * 3 + 1] + errg;
                                float b2 = rgb[pixelToColorIndex[ix * y + l] * 3 + 2] + errb;

                                float td = (rgb2[0] - r2) * (rgb2[0] - r2) + (rgb2[1] - g2) * (rgb2[1] - g2) + (rgb2[2] - b2) * (rgb2[2] - b2);
                                float t = (rgb2[3] - r2) * (rgb2[3] - r2) + (rgb2[4] - g2) * (rgb2[4] - g2) + (rgb2[5] - b2) * (rgb2[5] - b2);

                                float closestDist;
                                float secondClosestDist;
                                int closestColor;
                                int secondClosestColor;

                                if(td < t)
                                {
                                    closestDist = td;
                                    secondClosestDist = t;
                                    closestColor = 0;
                                    secondClosestColor = 1;
                                }
                                else
                                {
                                    closestDist = t;
                                    secondClosestDist = td;
                                    closestColor = 1;
                                    secondClosestColor = 0;
                                }

                                for(int j = 2; j < startN; j++)
                                {
                                    int pointIdx = j * 3;

                                    t = (rgb2[pointIdx] - r2) * (rgb2[pointIdx] - r2) +
                                        (rgb2[pointIdx + 1] - g2) * (rgb2[pointIdx + 1] - g2) +
                                        (rgb2[pointIdx + 2] - b2) * (rgb2[pointIdx + 2] - b2);

                                    if(t < closestDist)
                                    {
                                        secondClosestDist = closestDist;
                                        secondClosestColor = closestColor;
                                        closestColor = j;
                                        closestDist = t;
                                    }
                                    else if(t < secondClosestDist)
                                    {
                                        secondClosestDist = t;
                                        secondClosestColor = j;
                                    }
                                }

                                closestDist = (float) Math.sqrt(closestDist);
                                secondClosestDist = (float) Math.sqrt(secondClosestDist);

                                if(Math.random() < secondClosestDist / (secondClosestDist + closestDist))
                                    pixelToPoint[ix * y + l] = closestColor;
                                else
                                    pixelToPoint[ix * y + l] = secondClosestColor;
                            }
                        }
                    }

                    // rebuild the pixel lists of each point from the final pixel assignment
                    if(diffusion1Box.isSelected() || diffusion2Box.isSelected() || floydSteinberg || useOther || closestMatch)
                    {
                        // counts holds how many pixels each point now has. fill holds the next
                        // free slot in each point's new list; both are sized by the number of
                        // points.
                        int[] fill = new int[pointToPixelCount.length];
                        int[] counts = new int[pointToPixelCount.length];

                        // Counting pass over the final assignment, so each list is sized exactly
                        // and replaces the merge-based list built earlier.
                        for(int j = 0; j < pixelToPoint.length; j++)
                            counts[pixelToPoint[j]]++;

                        for(int j = 0; j < pointToPixelCount.length; j++)
                            colorToPixelIndex[j] = new int[counts[j]];

                        // Pixels are written in ascending index order, so each point's list is
                        // sorted. For pixelToPoint [1, 0, 1], point 0 gets [1] and point 1 gets
                        // [0, 2].
                        for(int j = 0; j < pixelToPoint.length; j++)
                            colorToPixelIndex[pixelToPoint[j]][fill[pixelToPoint[j]]++] = j;
                    }


                    // The new parameters keep the input color space and size. They carry the
                    // quantized point colors both converted through the color space's toCIEXYZ and
                    // as they are, with the final pixel-to-point array and per-point pixel lists.
                    newImageOpenParameter.set(imageOpenParameter.getInputColorSpace3D(), imageOpenParameter.getWidth(), imageOpenParameter.getHeight(), imageOpenParameter.getInputColorSpace3D().toCIEXYZ(result.points), result.points, pixelToPoint, colorToPixelIndex, true);


                    // The image is numbered with the counter raised above and registered in the
                    // session before it is returned.
                    Image2D image2D = new Image2D(icc3d, lastImage, newImageOpenParameter);

                    images.add(image2D);

                    return image2D;
                }
                else
                {
                    // Quantization gave no point-to-color data, so the image shows the originally
                    // read colors.
                    Image2D image2D = new Image2D(icc3d, lastImage, imageOpenParameter);

                    images.add(image2D);

                    return image2D;
                }
            }
            else
            {
                // Quantization was not requested; the read result is used as it is.
                Image2D image2D = new Image2D(icc3d, lastImage, imageOpenParameter);

                images.add(image2D);

                return image2D;
            }
        }

        // Reached when the read did not succeed; callers get null and no image number is used.
        return null;
    }


    public void removeImage2D(Image2D image2D)
    {
        // Vector.remove drops the first element equal to the argument and leaves the list
        // unchanged if none is; the image counter is not changed.
        images.remove(image2D);

    }


    public View3D new3D_View()
    {
        // The counter is raised before the view is built, so the first view is numbered 1; the
        // view is registered before it is returned.
        View3D view3D = new View3D(icc3d, ++last3D_View);

        view3Ds.add(view3D);

        return view3D;
    }

    public View3D new3D_View(Image2D image2D)
    {
        // Goes through new3D_View(), so this view is numbered and registered in view3Ds before the
        // module is attached.
        View3D view3D = new3D_View();

        // A fresh image module is added to the view, then pointed at the given image, then the
        // view is updated so it shows the image's data.
        ImageModule imageModule = new ImageModule();
        view3D.addModule(imageModule);

        imageModule.setSource(image2D);

        view3D.update();

        return view3D;
    }

    public void remove3D_View(View3D view3D)
    {
        // Removes the first list entry equal to the view; the view counter is not lowered.
        view3Ds.remove(view3D);
    }

    public Image2D[] getImages()
    {
        // Returns a new array in creation order, so callers can change it without altering the
        // session's list.
        Image2D[] result = new Image2D[images.size()];

        for(int i=0;i<images.size();i++)
            result[i] = (Image2D)images.elementAt(i);

        return result;
    }

    public View3D[] getView3Ds()
    {
        // New array of the registered views in creation order, filled by casting each list
        // element.
        View3D[] result = new View3D[view3Ds.size()];

        for(int i=0;i<view3Ds.size();i++)
            result[i] = (View3D)view3Ds.elementAt(i);

        return result;
    }

    public Image2D getImage(String title)
    {
        // Linear search in creation order; with duplicate titles the first image wins. A null
        // title throws NullPointerException, since equals is called on it.
        for(int i=0;i<images.size();i++)
            if(title.equals(((Image2D)images.elementAt(i)).getTitle()))
                return (Image2D)images.elementAt(i);

        // No image carries that title.
        return null;
    }
}
