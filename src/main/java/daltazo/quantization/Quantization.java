/*
 * Reduces a set of 3D points, stored as consecutive x,y,z floats in a QuantizedObject, to fewer
 * representative points, using options chosen in a Swing panel. createParameterPanel runs lazily
 * from getParameterPanel or quantize and creates the combo boxes that the three quantize methods
 * read when called, so those boxes must exist before quantizeSimple, quantizeOctree or
 * quantizeBinarytree is called directly. quantize dispatches on the mode combo to a uniform grid,
 * an octree or binary splits ordered by a CustomHeap. Each result except the "INF" pass-through is
 * a new QuantizedObject holding merged positions, source-point counts, source index lists and
 * summed pixel counts.
 */
package daltazo.quantization;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Each instance owns one set of option widgets, and the quantize methods read their current
 * selections at call time, so changing a combo between two calls changes the next result.
 */
public class Quantization
{
    // quantization types
    public static final int IMAGE_QUANTIZATION = 11;
    public static final int SIMPLIFY_QUANTIZATION = 12;

    // quantization modes
    public static final int UNIFORM = 0;
    public static final int OCTREE = 1;
    public static final int BINARY_TREE = 2;

    // no. of subdivisions meaning "no quantization"
    public static int INFINITY = Integer.MAX_VALUE;

    // The main panel for options
    private JPanel parameterPanel;

    // quantization mode
    private JComboBox typeBox;

    // subdivisions
    private JComboBox detailCombo;

    // node/priority selection
    private JComboBox priorityBox;
    /**
     * Target number of quantized points for the tree modes. Its items are parsed with
     * Integer.parseInt in both tree methods, so every item must stay a plain integer string.
     */
    private JComboBox colorTarget;
    /**
     * Index chosen here decides where quantizeSimple puts each grid point: 0 keeps the box center,
     * 1 shifts it half a box outward, 2 shifts it in proportion to the cell's distance from the
     * grid middle.
     */
    private JComboBox pointPlacement;

    /**
     * Holder whose single CENTER child is swapped between uniformModePanel and treeModePanel by
     * the mode listener, so only the controls of the current mode are visible.
     */
    private JPanel modeChildPanel;
    private JPanel treeModePanel;
    private JPanel uniformModePanel;

    /**
     * Always one of the two type constants; read only while the panel is being built, to choose
     * default selections.
     */
    private int optionMode;

    /**
     * Any value other than the two type constants raises a RuntimeException, so optionMode can
     * only hold one of them.
     */
    public Quantization(int optionsMode)
    {
      if( optionsMode==IMAGE_QUANTIZATION || optionsMode==SIMPLIFY_QUANTIZATION )
          optionMode = optionsMode;
      else
          throw new RuntimeException("Unknown quantization type");
    }

  /**
   * This is the constructor for a simplification, single tree quantization
   */
  public Quantization()
  {
      // Differs from the image type only in the defaults createParameterPanel picks: Uniform mode
      // and the first priority.
      optionMode = SIMPLIFY_QUANTIZATION;
  }

  /**
   * The parameter panel to execute this program
   *
   * @return   The parameterPanel value
   */
  public Component getParameterPanel()
  {
    // The panel and its combos are built once, on first request; later calls return the same
    // component with whatever the user has selected since.
    if (parameterPanel == null )
      createParameterPanel();

    return parameterPanel;
  }

  private void createParameterPanel()
  {
      // detail levels 1..128 followed by the unlimited entry
      String[] temp = new String[129];
      // Items 0..127 hold "1".."128", so item index i means i+1 subdivisions per axis, and index
      // 128 is the "INF" entry that turns quantization off.
      for( int loop=0; loop < 128; loop++ )
          temp[loop] = Integer.toString(loop+1);
      temp[128] = new String("INF");

      detailCombo = new JComboBox(temp);
      // Index 19 is the item "20", so the default grid has 20 cells per axis.
      detailCombo.setSelectedIndex(19);

      pointPlacement = new JComboBox(new String[] { "Box center", "Box extreme", "Box adjusted" });

      typeBox = new JComboBox(new String[] { "Uniform", "Octree", "Binary tree" });
      // Swaps the mode-specific sub-panel whenever a new mode is selected; deselection events also
      // arrive here and are ignored by the state check.
      typeBox.addItemListener(new ItemListener()
      {
        public void itemStateChanged(ItemEvent e)
        {
          // The null check matters: in image mode setSelectedIndex(BINARY_TREE) further down fires
          // this listener before modeChildPanel and the sub-panels exist, and the initial
          // sub-panel is chosen separately once they are built.
          if ((e.getStateChange() == ItemEvent.SELECTED) && (modeChildPanel != null))
          {
            // Removing the current sub-panel first keeps exactly one child in the holder before
            // the chosen one is added.
            modeChildPanel.removeAll();

            if (typeBox.getSelectedIndex() == UNIFORM)
            {
              modeChildPanel.add(uniformModePanel, BorderLayout.CENTER);
              uniformModePanel.invalidate();
            }
            else
            {
              modeChildPanel.add(treeModePanel, BorderLayout.CENTER);
              treeModePanel.invalidate();
            }

            // Laying out, validating and repainting the outer panel makes the swapped sub-panel
            // appear at once, even though its rows differ from the previous one.
            parameterPanel.doLayout();
            parameterPanel.validate();
            parameterPanel.repaint();
          }
        }
      });

      // Image type starts in binary-tree mode; the simplify type keeps the combo's first item,
      // Uniform.
      if( this.optionMode == this.IMAGE_QUANTIZATION )
        typeBox.setSelectedIndex(BINARY_TREE);          // image quant. will be the default

      priorityBox = new JComboBox(new String[] { "Type 1", "Type 2", "Type 3", "Type 4", "Type 5" });

      // Index 4 is "Type 5", which both tree methods map to NodeComparator5.
      if( this.optionMode == this.IMAGE_QUANTIZATION )
        priorityBox.setSelectedIndex(4);

      // Index 1 is "256", the default target count for the tree modes.
      colorTarget = new JComboBox(new String[] { "16", "256", "512", "1024", "2048", "4096" });
      colorTarget.setSelectedIndex(1);

      // Mode selection panel
      // 2 columns: 1st is data label, 2nd is data
      JPanel pnlUniform = new JPanel(new GridLayout(0, 2));
   
      // Mode row lives in its own grid panel stacked above modeChildPanel, so it stays visible
      // whichever mode is active.
      pnlUniform.add(new JLabel("Mode"));
      pnlUniform.add(typeBox);

      // The parent panel for the mode
      modeChildPanel = new JPanel(new BorderLayout());
      
      // The parent panel for the Uniform mode
      uniformModePanel = new JPanel(new GridLayout(0, 2));
         // Uniform mode shows only the two controls quantizeSimple reads: subdivisions per axis
         // and point placement.
         uniformModePanel.add(new JLabel("Detail"));
         uniformModePanel.add(this.detailCombo);
         uniformModePanel.add(new JLabel("Point position"));
         uniformModePanel.add(pointPlacement);

      // The parent panel for the Tree mode
      treeModePanel = new JPanel(new GridLayout(0, 2));
         // Tree modes show only the two controls the tree methods read: target count and priority
         // comparator.
         treeModePanel.add(new JLabel("Quantized colors"));
         treeModePanel.add(colorTarget);
         treeModePanel.add(new JLabel("Color priority"));
         treeModePanel.add(priorityBox);

      // Chooses the initial sub-panel here because the listener skipped the image-mode selection
      // made before modeChildPanel existed.
      if (typeBox.getSelectedIndex() == UNIFORM)
      modeChildPanel.add(uniformModePanel, BorderLayout.CENTER);
      else
      modeChildPanel.add(treeModePanel, BorderLayout.CENTER);

      // The parent panel
      this.parameterPanel = new JPanel();
      // Vertical stack: mode row first, then the mode-specific holder, inside an etched titled
      // border.
      parameterPanel.setLayout(new BoxLayout(parameterPanel, BoxLayout.Y_AXIS));
      parameterPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),  "Quantization"));

      parameterPanel.add(pnlUniform);
      parameterPanel.add(modeChildPanel);

  }

  /**
   * Quantizes the points with the mode currently selected in the parameter panel.
   */
  public QuantizedObject quantize(QuantizedObject quantObj)
  {
    // Building on demand guarantees the combos exist before any quantizer reads them; if the panel
    // was never shown, the default selections are used.
    if (parameterPanel == null)
      createParameterPanel();

    // Any index other than OCTREE or BINARY_TREE, which here means UNIFORM, falls through to the
    // uniform grid.
    int selIndex = typeBox.getSelectedIndex();
    if (selIndex == OCTREE)
      return quantizeOctree(quantObj);
    else if (selIndex == BINARY_TREE)
      return quantizeBinarytree(quantObj);
    else
      return quantizeSimple(quantObj);
  }

  /**
   * Uniform grid quantization: the padded bounding box is cut into n cells per axis, every
   * occupied cell becomes one output point, and the three passes count points per cell, place the
   * output points in i,j,k order, then record which source points each one absorbed.
   */
  public QuantizedObject quantizeSimple(QuantizedObject quantObj)
  {
    float[] quantizedPoints;                // The list of quantized points
    int[] pointCount;                           // number of original points
    int[] pixelCount;                           // number of original pixels
    int[][] origPoints;                     // The element (i,j) is the index in the original array of original points
    int[][][] tempList;                     // This matrix is created to list all the original points

    int quantizedPointSize = 0;
    int no_of_subdivision_X, no_of_subdivision_Y, no_of_subdivision_Z;
    String selectedString = detailCombo.getSelectedItem().toString();

    // "INF" maps to the INFINITY sentinel, otherwise the item text is parsed; the same count is
    // used on all three axes.
    if (selectedString.equals("INF"))
      no_of_subdivision_X = no_of_subdivision_Y = no_of_subdivision_Z = INFINITY;
    else
      no_of_subdivision_X = no_of_subdivision_Y = no_of_subdivision_Z = Integer.parseInt(detailCombo.getSelectedItem().toString());

    if (no_of_subdivision_X == INFINITY)
    {
      // Same object is returned, not a copy, so with "INF" the caller gets back its own input.
      return quantObj;    // no real quantization should be done
    }

    float this_dx = 0, this_dy = 0, this_dz = 0;                  // the x, y and z dimensions defining each quantization box
    float xmin = 0, xmax = 0, ymin = 0, ymax = 0, zmin = 0, zmax = 0; // the x, y and z boundaries of the object

    // Bounds are seeded from the first point, so at least one point is required. A later value can
    // raise max or lower min but not both, because min and max start equal and min never exceeds
    // max.
    xmin = quantObj.points[0];
    ymin = quantObj.points[1];
    zmin = quantObj.points[2];
    xmax = quantObj.points[0];
    ymax = quantObj.points[1];
    zmax = quantObj.points[2];
    // psize counts every triple in the array, independent of numPoints.
    int psize = (quantObj.points.length) / 3;
    for (int i = 1; i < psize; i++)
      {
        int tempIndex = i * 3;
        if (quantObj.points[tempIndex + 0] > xmax)
            xmax = quantObj.points[tempIndex + 0];
        else if (quantObj.points[tempIndex + 0] < xmin)
            xmin = quantObj.points[tempIndex + 0];

        if (quantObj.points[tempIndex + 1] > ymax)
            ymax = quantObj.points[tempIndex + 1];
        else if (quantObj.points[tempIndex + 1] < ymin)
            ymin = quantObj.points[tempIndex + 1];

        if (quantObj.points[tempIndex + 2] > zmax)
            zmax = quantObj.points[tempIndex + 2];
        else if (quantObj.points[tempIndex + 2] < zmin)
            zmin = quantObj.points[tempIndex + 2];
      }

    // A 0.5% margin is added on each side so the largest coordinate maps strictly inside the last
    // cell. Example: x in 0..10 with 20 cells gives xmin=-0.05, xmax=10.05, dx=0.505, and x=10
    // maps to (10.05/0.505)=19.9, cell 19; without the margin it would map to cell 20, out of
    // range.
    float xrange = xmax - xmin;
    if (xrange <= 0)
    { // x range is too small
      // When all x values are equal, the axis gets a single cell 0.2 wide centred on that value,
      // e.g. x=3 gives xmin 2.9, xmax 3.1, and every point lands in cell 0.
      no_of_subdivision_X = 1;
      xmin -= 0.1f;
      xmax += 0.1f;
      this_dx = xmax - xmin;
    }
    else
    {
      xmin -= xrange * 0.005f;
      xmax += xrange * 0.005f;
      this_dx = xmax - xmin;
    }
    float yrange = ymax - ymin;
    if (yrange <= 0)
    { // y range is too small
      no_of_subdivision_Y = 1;
      ymin -= 0.1f;
      ymax += 0.1f;
      this_dy = ymax - ymin;
    }
    else
    {
      ymin -= yrange * 0.005f;
      ymax += yrange * 0.005f;
      this_dy = ymax - ymin;
    }
    float zrange = zmax - zmin;
    if (zrange <= 0)
    { // z range is too small
      no_of_subdivision_Z = 1;
      zmin -= 0.1f;
      zmax += 0.1f;
      this_dz = zmax - zmin;
    }
    else
    {
      zmin -= zrange * 0.005f;
      zmax += zrange * 0.005f;
      this_dz = zmax - zmin;
    }

    int drawPoint = pointPlacement.getSelectedIndex();
    // Cell size per axis; with a degenerate axis the count was forced to 1 above, so dx is the
    // whole 0.2 span.
    float dx = this_dx / no_of_subdivision_X;                     // the quantization step
    float dy = this_dy / no_of_subdivision_Y;                     // the quantization step
    float dz = this_dz / no_of_subdivision_Z;                     // the quantization step

    float half_box_x = dx / 2;
    float half_box_y = dy / 2;
    float half_box_z = dz / 2;

    float xcenter = (xmin + xmax) / 2;
    float ycenter = (ymin + ymax) / 2;
    float zcenter = (zmin + zmax) / 2;

    // All three arrays have n^3 cells, so 128 subdivisions need about two million ints each.
    // tempList2 counts points per cell, quantIndex maps a cell to its output index, and tempList
    // is later reused as a per-cell fill cursor.
    tempList = new int[no_of_subdivision_X][no_of_subdivision_Y][no_of_subdivision_Z];
    int tempList2[][][] = new int[no_of_subdivision_X][no_of_subdivision_Y][no_of_subdivision_Z];
    int quantIndex[][][] = new int[no_of_subdivision_X][no_of_subdivision_Y][no_of_subdivision_Z]; // each cell contains the
    // quantIndex where that quantized
    // point lies.

    int[] tempOrder = new int[psize * 3];
    // First pass: computes each point's cell once, caches it in tempOrder for the third pass, and
    // counts distinct occupied cells in quantizedPointSize.
    for (int i = 0; i < psize; i++)
    {
      int tempIndex = i * 3;
      // Casting truncates toward zero, and since every point is at least xmin plus the margin, the
      // result is in 0..n-1.
      int x = (int) ((quantObj.points[tempIndex + 0] - xmin) / dx);
      int y = (int) ((quantObj.points[tempIndex + 1] - ymin) / dy);
      int z = (int) ((quantObj.points[tempIndex + 2] - zmin) / dz);

      tempOrder[i * 3 + 0] = x;
      tempOrder[i * 3 + 1] = y;
      tempOrder[i * 3 + 2] = z;

      // A cell's first point is what makes it a new output point, so quantizedPointSize ends equal
      // to the number of non-empty cells.
      if (tempList2[x][y][z] == 0)
        quantizedPointSize++;
      tempList2[x][y][z]++;
    }
    // Output arrays are sized to the occupied cells only, so empty cells never produce points.
    quantizedPoints = new float[quantizedPointSize * 3];
    pointCount = new int[quantizedPointSize];
    pixelCount = new int[quantizedPointSize];
    origPoints = new int[quantizedPointSize][];

    float xpos2, ypos2, zpos2;
    // Half the subdivision count, the cell index at the grid middle, used by the adjusted
    // placement below.
    float xCenterDistFactor = (no_of_subdivision_X / 2.0f);
    float yCenterDistFactor = (no_of_subdivision_Y / 2.0f);
    float zCenterDistFactor = (no_of_subdivision_Z / 2.0f);
    float xCenterDist2, yCenterDist2, zCenterDist2;

    int index = 0;
    // Second pass: walks cells in i,j,k order, so output indices follow that order, not the order
    // of the source points.
    for (int i = 0; i < no_of_subdivision_X; i++)
    {
      for (int j = 0; j < no_of_subdivision_Y; j++)
      {
        for (int k = 0; k < no_of_subdivision_Z; k++)
        {
          if (tempList2[i][j][k] > 0)
          {
            float sum_x = 0, sum_y = 0, sum_z = 0;
            // Outward placement: cells below the middle move half a box toward the minimum, cells
            // above move toward the maximum. With n=20, i=0..9 get -dx/2 and i=10..19 get +dx/2;
            // with odd n=3 the middle cell i=1 satisfies 2i=n-1 and stays centred.
            if (drawPoint == 1)
            {                         // draw polygons extreme

              if (2 * i < no_of_subdivision_X - 1)
                  sum_x = -dx / 2;
              else if (2 * i > no_of_subdivision_X - 1)
                  sum_x = dx / 2;
              else
                  sum_x = 0;

              if (2 * j < no_of_subdivision_Y - 1)
                  sum_y = -dy / 2;
              else if (2 * j > no_of_subdivision_Y - 1)
                  sum_y = dy / 2;
              else
                  sum_y = 0;

              if (2 * k < no_of_subdivision_Z - 1)
                  sum_z = -dz / 2;
              else if (2 * k > no_of_subdivision_Z - 1)
                  sum_z = dz / 2;
              else
                  sum_z = 0;
            }
            else if (drawPoint == 2)
            {                    // adjust to centroid within box

              // Adjusted placement scales the shift by normalized distance from the middle. With
              // n=20, i=0 gives (0-10)/10=-1, a shift of -dx/2, and i=19 gives 0.9, a shift of
              // +0.45dx.
              xCenterDist2 = (i - xCenterDistFactor) / (xCenterDistFactor);
              yCenterDist2 = (j - yCenterDistFactor) / (yCenterDistFactor);
              zCenterDist2 = (k - zCenterDistFactor) / (zCenterDistFactor);

              sum_x = (dx * xCenterDist2) / 2;              // the normalized distance
              sum_y = (dy * yCenterDist2) / 2;
              sum_z = (dz * zCenterDist2) / 2;
            }

            // Base position is the cell center, xmin + dx*(i+0.5); the shift chosen above is added
            // to it.
            xpos2 = xmin + dx * (i + 0.5f) + sum_x;           // begin center of box
            ypos2 = ymin + dy * (j + 0.5f) + sum_y;
            zpos2 = zmin + dz * (k + 0.5f) + sum_z;

            quantizedPoints[index * 3 + 0] = xpos2;
            quantizedPoints[index * 3 + 1] = ypos2;
            quantizedPoints[index * 3 + 2] = zpos2;

            pointCount[index] = tempList2[i][j][k];
            // Each output point gets an index list sized exactly to its cell count, filled in the
            // third pass.
            origPoints[index] = new int[pointCount[index]];

            // Records this cell's output index and resets its cursor, so the third pass can append
            // source indices starting at slot 0.
            quantIndex[i][j][k] = index;
            tempList[i][j][k] = 0;

            index++;
          }
        }
      }
    }

    // Each quantized point will keep track of all its original points and the
    // number of original pixels.
    int loop = 0;
    // Third pass: revisits source points in their original order using the cached cells, so each
    // index list is in ascending source-index order.
    for (int i = 0; i < psize; i++)
    {
      int x = tempOrder[loop++];
      int y = tempOrder[loop++];
      int z = tempOrder[loop++];

      index = quantIndex[x][y][z];
      // Cursor tempList[x][y][z] counts up to the cell's size, matching the array allocated in the
      // second pass.
      origPoints[index][tempList[x][y][z]] = i;
      { // without pixel information every original point counts as one pixel
        // Pixel counts are summed when the input carries them; otherwise each source point counts
        // as one pixel.
        if (quantObj.pointToPixelCount != null)
            pixelCount[index] += quantObj.pointToPixelCount[i];
        else
            pixelCount[index]++;
      }

      tempList[x][y][z]++;
    }

    // numPoints equals the number of occupied cells, and pointToColorCount gives how many source
    // points each output point replaced.
    QuantizedObject q = new QuantizedObject();
    q.points = quantizedPoints;
    q.pointToColorCount = pointCount;
    q.pointToColorIndex = origPoints;
    q.pointToPixelCount = pixelCount;
    q.numPoints = quantizedPointSize;

    return q;
  }

  /**
   * Creates an octree which will be the basis for the quantization.
   * The points index 0..numPoints*3 will only contain x,y,z values.
   */
  public QuantizedObject quantizeOctree(QuantizedObject quantObj)
  {
    // Octree quantization: starting from one box holding all points, repeatedly pops a box from
    // the heap and splits it into up to eight octants until the heap holds the target number of
    // boxes or no further split is allowed; each remaining box then yields its pixel-weighted
    // centroid. Requires at least one point and a populated pointToPixelCount.
    float xmin, xmax, ymin, ymax, zmin, zmax; // the x, y and z boundaries of the object

    // Target number of output points, from the "Quantized colors" combo.
    int no_of_points = Integer.parseInt(colorTarget.getSelectedItem().toString());

    // Bounds come from every triple in points, while the root node below holds the first numPoints
    // indices.
    xmin = quantObj.points[0]; ymin = quantObj.points[1]; zmin = quantObj.points[2];
    xmax = quantObj.points[0]; ymax = quantObj.points[1]; zmax = quantObj.points[2];
    
    int psize = quantObj.points.length / 3;
    for (int i = 1; i < psize; i++)
    {
      int tempIndex = i * 3;
      if (quantObj.points[tempIndex + 0] > xmax)          xmax = quantObj.points[tempIndex + 0];
      else if (quantObj.points[tempIndex + 0] < xmin)     xmin = quantObj.points[tempIndex + 0];

      if (quantObj.points[tempIndex + 1] > ymax)          ymax = quantObj.points[tempIndex + 1];
      else if (quantObj.points[tempIndex + 1] < ymin)     ymin = quantObj.points[tempIndex + 1];

      if (quantObj.points[tempIndex + 2] > zmax)          zmax = quantObj.points[tempIndex + 2];
      else if (quantObj.points[tempIndex + 2] < zmin)     zmin = quantObj.points[tempIndex + 2];
    }

    float this_dx = 0, this_dy = 0, this_dz = 0;                  // the x, y and z dimensions defining each quantization box;

    // Same 0.5% or 0.1 margin as the uniform grid, so the root box strictly contains every point
    // and centre splits are well defined.
    float xrange = xmax - xmin;
    if (xrange <= 0)
    { // x range is too small
      xmin -= 0.1f;
      xmax += 0.1f;
      this_dx = xmax - xmin;
    }
    else
    {
      xmin -= xrange * 0.005f;
      xmax += xrange * 0.005f;
      this_dx = xmax - xmin;
    }
    float yrange = ymax - ymin;
    if (yrange <= 0)
    { // y range is too small
      ymin -= 0.1f;
      ymax += 0.1f;
      this_dy = ymax - ymin;
    }
    else
    {
      ymin -= yrange * 0.005f;
      ymax += yrange * 0.005f;
      this_dy = ymax - ymin;
    }
    float zrange = zmax - zmin;
    if (zrange <= 0)
    { // z range is too small
      zmin -= 0.1f;
      zmax += 0.1f;
      this_dz = zmax - zmin;
    }
    else
    {
      zmin -= zrange * 0.005f;
      zmax += zrange * 0.005f;
      this_dz = zmax - zmin;
    }

    QuantizedObject quantized = null;

    CustomHeap heap = null;
    // Comparator from the priority combo orders the heap; the node returned by pop is the one
    // split next, so this choice decides which regions receive more output points. Types 2 to 5
    // are given the pixel counts, and types 3 to 5 also the coordinates.
    if (priorityBox.getSelectedIndex() == 0)
        heap = new CustomHeap(new NodeComparator1());
    else if (priorityBox.getSelectedIndex() == 1)
        heap = new CustomHeap(new NodeComparator2(quantObj.pointToPixelCount));
    else if (priorityBox.getSelectedIndex() == 2)
        heap = new CustomHeap(new NodeComparator3(quantObj.pointToPixelCount, quantObj.points));
    else if (priorityBox.getSelectedIndex() == 3)
        heap = new CustomHeap(new NodeComparator4(quantObj.pointToPixelCount, quantObj.points));
    else
        heap = new CustomHeap(new NodeComparator5(quantObj.pointToPixelCount, quantObj.points));

    // initial colors list
    ColorNode n2 = new ColorNode();
       // Root box covers the padded bounds, with its centre as the split point on all three axes.
       n2.minX = xmin;
       n2.minY = ymin;
       n2.minZ = zmin;
       n2.maxX = xmax;
       n2.maxY = ymax;
       n2.maxZ = zmax;
       n2.centerX = (n2.maxX + n2.minX) / 2;
       n2.centerY = (n2.maxY + n2.minY) / 2;
       n2.centerZ = (n2.maxZ + n2.minZ) / 2;

      // add into the heap every point
      n2.colorIndex = new int[quantObj.numPoints];
      // Root holds every point index 0..numPoints-1, and colorsRegistered ends equal to numPoints.
      for (int i = 0; i < n2.colorIndex.length; i++)
      {
        n2.colorsRegistered++;
        n2.colorIndex[i] = i;
      }

    // Node is pushed as both arguments of push, and pop later casts the returned object back to
    // ColorNode.
    heap.push(n2, n2);
      
    float[] tempPoints = quantObj.points;
    // Reusable buckets, one per octant; each is sized for all points, since one octant may receive
    // every point of the box being split.
    int[][] pointIndexList = new int[8][quantObj.numPoints]; // point indices of each of the 8 sub-cubes

    // Loop ends when the heap reaches the target, or by one of the two breaks below.
    while (heap.size() < no_of_points)
    {
      ColorNode curr = (ColorNode) heap.pop(); // This is the cube that will be subdivided into 8 smaller cubes

      // Popped node with at most one point cannot be split usefully; it is pushed back and
      // subdivision stops entirely, even if other nodes in the heap hold more points.
      if (curr.colorsRegistered <= 1)
      {
        heap.push(curr, curr); // push it back into the heap.
        break;
      }

      // Bucket number encodes the octant: 4 for the max-x side, plus 2 for max-y, plus 1 for
      // max-z. A point exactly on a centre plane goes to the max side because the test is strict
      // less-than.
      int[] colorCount = new int[8];

      for (int i = 0; i < curr.colorsRegistered; i++)
      { // For every point, add it into its smaller cube bucket
        int index = curr.colorIndex[i];

        if (tempPoints[index * 3 + 0] < curr.centerX)
        { // min x side
          if (tempPoints[index * 3 + 1] < curr.centerY) // min y side
          { // min x and min y sides
            if (tempPoints[index * 3 + 2] < curr.centerZ) // min z side
                pointIndexList[0][colorCount[0]++] = index;
            else
                // max z side;
                pointIndexList[1][colorCount[1]++] = index;
          }
          else
          { // max y side
            if (tempPoints[index * 3 + 2] < curr.centerZ) // min z side
                pointIndexList[2][colorCount[2]++] = index;
            else
                // max z side;
                pointIndexList[3][colorCount[3]++] = index;
          }

        }
        else
        { // max x side
          if (tempPoints[index * 3 + 1] < curr.centerY) // min y side
          { // max x and min y sides
            if (tempPoints[index * 3 + 2] < curr.centerZ) // min z side
                pointIndexList[4][colorCount[4]++] = index;
            else
                // max z side;
                pointIndexList[5][colorCount[5]++] = index;
          }
          else
          { // max y side
            if (tempPoints[index * 3 + 2] < curr.centerZ) // min z side
                pointIndexList[6][colorCount[6]++] = index;
            else
                // max z side;
                pointIndexList[7][colorCount[7]++] = index;
          }
        }
      }

      // count all non-zero nodes
      int cubesCreated = 0;
      // Only non-empty octants become nodes, so one split adds between one and eight entries.
      for (int j = 0; j < 8; j++)
        if (colorCount[j] > 0)
            cubesCreated++;

      // Popped node is already out of the heap, so after the split the size would be
      // heap.size()+cubesCreated. Example: target 256, 250 left after the pop, 8 octants, 258 >
      // 256, so the node is restored and the loop ends; the output never exceeds the target.
      if (heap.size() + cubesCreated > no_of_points)
      {       // further subdivision not allowed
        heap.push(curr, curr);
        break;
      }

      // Each child copies its bucket's prefix of length colorCount, because the shared buckets
      // hold stale entries beyond that count from earlier splits.
      if (colorCount[0] > 0)
      { // min x, min y and min z sides
        ColorNode temp = new ColorNode();
          temp.colorsRegistered = colorCount[0];
          temp.colorIndex = new int[temp.colorsRegistered];
          System.arraycopy(pointIndexList[0], 0, temp.colorIndex, 0, temp.colorIndex.length);
          // Octant 0 spans from the parent's minimum to its centre on every axis; the other
          // octants swap in the parent's maximum or centre per the bucket encoding.
          temp.maxX = curr.centerX;
          temp.maxY = curr.centerY;
          temp.maxZ = curr.centerZ;
          temp.minX = curr.minX;
          temp.minY = curr.minY;
          temp.minZ = curr.minZ;
          temp.centerX = (temp.maxX + temp.minX) / 2;
          temp.centerY = (temp.maxY + temp.minY) / 2;
          temp.centerZ = (temp.maxZ + temp.minZ) / 2;

        heap.push(temp, temp);
      }
      if (colorCount[1] > 0)
      { // min x, min y and max z sides
        ColorNode temp = new ColorNode();
          temp.colorsRegistered = colorCount[1];
          temp.colorIndex = new int[temp.colorsRegistered];
          System.arraycopy(pointIndexList[1], 0, temp.colorIndex, 0, temp.colorIndex.length);
          temp.maxX = curr.centerX;
          temp.maxY = curr.centerY;
          temp.maxZ = curr.maxZ;
          temp.minX = curr.minX;
          temp.minY = curr.minY;
          temp.minZ = curr.centerZ;
          temp.centerX = (temp.maxX + temp.minX) / 2;
          temp.centerY = (temp.maxY + temp.minY) / 2;
          temp.centerZ = (temp.maxZ + temp.minZ) / 2;
        heap.push(temp, temp);
      }
      if (colorCount[2] > 0)
      { // min x, max y and min z sides
        ColorNode temp = new ColorNode();
          temp.colorsRegistered = colorCount[2];
          temp.colorIndex = new int[temp.colorsRegistered];
          System.arraycopy(pointIndexList[2], 0, temp.colorIndex, 0, temp.colorIndex.length);
          temp.maxX = curr.centerX;
          temp.maxY = curr.maxY;
          temp.maxZ = curr.centerZ;
          temp.minX = curr.minX;
          temp.minY = curr.centerY;
          temp.minZ = curr.minZ;
          temp.centerX = (temp.maxX + temp.minX) / 2;
          temp.centerY = (temp.maxY + temp.minY) / 2;
          temp.centerZ = (temp.maxZ + temp.minZ) / 2;
        heap.push(temp, temp);
      }
      if (colorCount[3] > 0)
      { // min x, max y and max z sides
        ColorNode temp = new ColorNode();
          temp.colorsRegistered = colorCount[3];
          temp.colorIndex = new int[temp.colorsRegistered];
          System.arraycopy(pointIndexList[3], 0, temp.colorIndex, 0, temp.colorIndex.length);
          temp.maxX = curr.centerX;
          temp.maxY = curr.maxY;
          temp.maxZ = curr.maxZ;
          temp.minX = curr.minX;
          temp.minY = curr.centerY;
          temp.minZ = curr.centerZ;
          temp.centerX = (temp.maxX + temp.minX) / 2;
          temp.centerY = (temp.maxY + temp.minY) / 2;
          temp.centerZ = (temp.maxZ + temp.minZ) / 2;
        heap.push(temp, temp);
      }
      if (colorCount[4] > 0)
      { // max x, min y and min z sides
        ColorNode temp = new ColorNode();
          temp.colorsRegistered = colorCount[4];
          temp.colorIndex = new int[temp.colorsRegistered];
          System.arraycopy(pointIndexList[4], 0, temp.colorIndex, 0, temp.colorIndex.length);
          temp.maxX = curr.maxX;
          temp.maxY = curr.centerY;
          temp.maxZ = curr.centerZ;
          temp.minX = curr.centerX;
          temp.minY = curr.minY;
          temp.minZ = curr.minZ;
          temp.centerX = (temp.maxX + temp.minX) / 2;
          temp.centerY = (temp.maxY + temp.minY) / 2;
          temp.centerZ = (temp.maxZ + temp.minZ) / 2;
        heap.push(temp, temp);
      }
      if (colorCount[5] > 0)
      { // max x, min y and max z sides
        ColorNode temp = new ColorNode();
          temp.colorsRegistered = colorCount[5];
          temp.colorIndex = new int[temp.colorsRegistered];
          System.arraycopy(pointIndexList[5], 0, temp.colorIndex, 0, temp.colorIndex.length);
          temp.maxX = curr.maxX;
          temp.maxY = curr.centerY;
          temp.maxZ = curr.maxZ;
          temp.minX = curr.centerX;
          temp.minY = curr.minY;
          temp.minZ = curr.centerZ;
          temp.centerX = (temp.maxX + temp.minX) / 2;
          temp.centerY = (temp.maxY + temp.minY) / 2;
          temp.centerZ = (temp.maxZ + temp.minZ) / 2;
        heap.push(temp, temp);
      }
      if (colorCount[6] > 0)
      { // max x, max y and min z sides
        ColorNode temp = new ColorNode();
          temp.colorsRegistered = colorCount[6];
          temp.colorIndex = new int[temp.colorsRegistered];
          System.arraycopy(pointIndexList[6], 0, temp.colorIndex, 0, temp.colorIndex.length);
          temp.maxX = curr.maxX;
          temp.maxY = curr.maxY;
          temp.maxZ = curr.centerZ;
          temp.minX = curr.centerX;
          temp.minY = curr.centerY;
          temp.minZ = curr.minZ;
          temp.centerX = (temp.maxX + temp.minX) / 2;
          temp.centerY = (temp.maxY + temp.minY) / 2;
          temp.centerZ = (temp.maxZ + temp.minZ) / 2;
        heap.push(temp, temp);
      }
      if (colorCount[7] > 0)
      { // max x, max y and max z sides
        ColorNode temp = new ColorNode();
          temp.colorsRegistered = colorCount[7];
          temp.colorIndex = new int[temp.colorsRegistered];
          System.arraycopy(pointIndexList[7], 0, temp.colorIndex, 0, temp.colorIndex.length);
          temp.maxX = curr.maxX;
          temp.maxY = curr.maxY;
          temp.maxZ = curr.maxZ;
          temp.minX = curr.centerX;
          temp.minY = curr.centerY;
          temp.minZ = curr.centerZ;
          temp.centerX = (temp.maxX + temp.minX) / 2;
          temp.centerY = (temp.maxY + temp.minY) / 2;
          temp.centerZ = (temp.maxZ + temp.minZ) / 2;
        heap.push(temp, temp);
      }
    }

    // recalculate the remaining quantized colors
    int qcSize = heap.size();
    // Output size is the number of boxes left in the heap, at most the target.
    quantized = new QuantizedObject();

    quantized.numPoints = qcSize;
    quantized.points = new float[quantized.numPoints * 3];
    quantized.pointToColorCount = new int[quantized.numPoints];
    quantized.pointToColorIndex = new int[quantized.numPoints][];
    quantized.pointToPixelCount = new int[quantized.numPoints];

    int k1 = 0;
    // Output order follows pop order, which is set by the chosen comparator.
    while (heap.size() > 0)
    {    // pop the heap, and determine the pixel-weighted average position for each
         // quantized point.
      ColorNode node = (ColorNode) heap.pop();
      float sumx = 0, sumy = 0, sumz = 0;

      for (int i = 0; i < node.colorsRegistered; i++)
      {
        // Each source point's pixel count is added and also used as its weight, so busy points
        // pull the result toward themselves.
        quantized.pointToPixelCount[k1] += quantObj.pointToPixelCount[node.colorIndex[i]];

        sumx += tempPoints[node.colorIndex[i] * 3 + 0] * quantObj.pointToPixelCount[node.colorIndex[i]];
        sumy += tempPoints[node.colorIndex[i] * 3 + 1] * quantObj.pointToPixelCount[node.colorIndex[i]];
        sumz += tempPoints[node.colorIndex[i] * 3 + 2] * quantObj.pointToPixelCount[node.colorIndex[i]];
      }

      // Weighted centroid: for two points at x=0 and x=4 with pixel counts 1 and 3, x becomes
      // (0+12)/4 = 3.
      quantized.points[k1 * 3 + 0] = sumx / quantized.pointToPixelCount[k1];
      quantized.points[k1 * 3 + 1] = sumy / quantized.pointToPixelCount[k1];
      quantized.points[k1 * 3 + 2] = sumz / quantized.pointToPixelCount[k1];

      quantized.pointToColorCount[k1] = node.colorsRegistered;
      // Output holds the node's own index array reference, not a copy.
      quantized.pointToColorIndex[k1] = node.colorIndex; // The original index values

      k1++;
    }

    return quantized;
  }

  /**
   * Creates a binary tree which will be the basis for the quantization.
   */
  public QuantizedObject quantizeBinarytree(QuantizedObject quantObj)
  {
    // Binary-tree quantization: like the octree, but each popped box is cut in two across its
    // centre on the axis where its points spread widest, so the count grows by at most one per
    // split and can stop closer to the target. Requires at least one point and a populated
    // pointToPixelCount.
    float xmin, xmax, ymin, ymax, zmin, zmax; // the x, y and z boundaries of the object

    // Target number of output points, parsed from the same combo the octree uses.
    int no_of_points = Integer.parseInt(colorTarget.getSelectedItem().toString());

    xmin = quantObj.points[0]; ymin = quantObj.points[1]; zmin = quantObj.points[2];
    xmax = quantObj.points[0]; ymax = quantObj.points[1]; zmax = quantObj.points[2];

    int psize = quantObj.points.length / 3;
    for (int i = 1; i < psize; i++)
    {
      int tempIndex = i * 3;
      if (quantObj.points[tempIndex + 0] > xmax)        xmax = quantObj.points[tempIndex + 0];
      else if (quantObj.points[tempIndex + 0] < xmin)   xmin = quantObj.points[tempIndex + 0];

      if (quantObj.points[tempIndex + 1] > ymax)        ymax = quantObj.points[tempIndex + 1];
      else if (quantObj.points[tempIndex + 1] < ymin)   ymin = quantObj.points[tempIndex + 1];

      if (quantObj.points[tempIndex + 2] > zmax)        zmax = quantObj.points[tempIndex + 2];
      else if (quantObj.points[tempIndex + 2] < zmin)   zmin = quantObj.points[tempIndex + 2];
    }

    float this_dx = 0, this_dy = 0, this_dz = 0;                  // the x, y and z dimensions defining each quantization box;

    float xrange = xmax - xmin;
    if (xrange <= 0)
    { // x range is too small
      xmin -= 0.1f;
      xmax += 0.1f;
      this_dx = xmax - xmin;
    }
    else
    {
      xmin -= xrange * 0.005f;
      xmax += xrange * 0.005f;
      this_dx = xmax - xmin;
    }
    float yrange = ymax - ymin;
    if (yrange <= 0)
    { // y range is too small
      ymin -= 0.1f;
      ymax += 0.1f;
      this_dy = ymax - ymin;
    }
    else
    {
      ymin -= yrange * 0.005f;
      ymax += yrange * 0.005f;
      this_dy = ymax - ymin;
    }
    float zrange = zmax - zmin;
    if (zrange <= 0)
    { // z range is too small
      zmin -= 0.1f;
      zmax += 0.1f;
      this_dz = zmax - zmin;
    }
    else
    {
      zmin -= zrange * 0.005f;
      zmax += zrange * 0.005f;
      this_dz = zmax - zmin;
    }

    QuantizedObject quantized = null;

    CustomHeap heap = null;
    if (priorityBox.getSelectedIndex() == 0)
        heap = new CustomHeap(new NodeComparator1());
    else if (priorityBox.getSelectedIndex() == 1)
        heap = new CustomHeap(new NodeComparator2(quantObj.pointToPixelCount));
    else if (priorityBox.getSelectedIndex() == 2)
        heap = new CustomHeap(new NodeComparator3(quantObj.pointToPixelCount, quantObj.points));
    else if (priorityBox.getSelectedIndex() == 3)
        heap = new CustomHeap(new NodeComparator4(quantObj.pointToPixelCount, quantObj.points));
    else
        heap = new CustomHeap(new NodeComparator5(quantObj.pointToPixelCount, quantObj.points));

    // initial colors list
    ColorNode n2 = new ColorNode();
      n2.minX = xmin;
      n2.minY = ymin;
      n2.minZ = zmin;
      n2.maxX = xmax;
      n2.maxY = ymax;
      n2.maxZ = zmax;
      n2.centerX = (n2.maxX + n2.minX) / 2;
      n2.centerY = (n2.maxY + n2.minY) / 2;
      n2.centerZ = (n2.maxZ + n2.minZ) / 2;

      // add into the heap every point
      n2.colorIndex = new int[quantObj.numPoints];
      for (int i = 0; i < n2.colorIndex.length; i++)
      {
        n2.colorsRegistered++;
        n2.colorIndex[i] = i;
      }

    heap.push(n2, n2);

    float[] tempPoints = quantObj.points;
    // Two reusable buckets for the lower and upper halves, each sized for all points.
    int[][] pointIndexList = new int[2][quantObj.numPoints]; // point indices of each of the 2 halves

    // Ends when the heap reaches the target or a popped node holds at most one point; because a
    // split adds at most one entry, no overshoot check is needed.
    while (heap.size() < no_of_points)
    {
      ColorNode curr = (ColorNode) heap.pop(); // This is the box that will be split into 2 halves

      // Single-point or empty node is restored and stops all further splitting, whatever the heap
      // still holds.
      if (curr.colorsRegistered <= 1)
      {
        heap.push(curr, curr); // push it back into the heap.
        break;
      }

      int[] colorCount = new int[2];

      // determine which side of the box is longest. This will define how the 3D box will be diced.
      int index = curr.colorIndex[0];
      // Spread is measured over this node's actual points, not its box, so the split axis follows
      // where the data varies most.
      float minx = tempPoints[index * 3 + 0];
      float miny = tempPoints[index * 3 + 1];
      float minz = tempPoints[index * 3 + 2];
      float maxx = tempPoints[index * 3 + 0];
      float maxy = tempPoints[index * 3 + 1];
      float maxz = tempPoints[index * 3 + 2];
      for (int i = 1; i < curr.colorsRegistered; i++)
      { // For every point, determine the min or max
        index = curr.colorIndex[i];
        if (tempPoints[index * 3 + 0] < minx)
            minx = tempPoints[index * 3 + 0];
        else if (tempPoints[index * 3 + 0] > maxx)
            maxx = tempPoints[index * 3 + 0];

        if (tempPoints[index * 3 + 1] < miny)
            miny = tempPoints[index * 3 + 1];
        else if (tempPoints[index * 3 + 1] > maxy)
            maxy = tempPoints[index * 3 + 1];

        if (tempPoints[index * 3 + 2] < minz)
            minz = tempPoints[index * 3 + 2];
        else if (tempPoints[index * 3 + 2] > maxz)
            maxz = tempPoints[index * 3 + 2];
      }

      // Point extents per axis; only their relative sizes decide the split axis.
      float dx = maxx - minx;
      float dy = maxy - miny;
      float dz = maxz - minz;

      // Ties go to later axes: dx=dy=5 with dz=1 picks y, and all three equal picks z.
      if (dx > dy && dx > dz)
      { // x is the longest
        for (int i = 0; i < curr.colorsRegistered; i++)
        { // For every point, add it into its smaller box bucket
          index = curr.colorIndex[i];

          // Cut is at the box centre, not at the middle of the point spread, so every point can
          // fall on one side; then only one child is pushed and the heap size stays the same for
          // that step.
          if (tempPoints[index * 3 + 0] < curr.centerX)
              pointIndexList[0][colorCount[0]++] = index; // min x
          else
              // max x side
              pointIndexList[1][colorCount[1]++] = index;
        }

        // Each child keeps the parent's box on the two uncut axes and takes the lower or upper
        // half of the cut axis.
        if (colorCount[0] > 0)
        { // min x side
          ColorNode temp = new ColorNode();
            temp.colorsRegistered = colorCount[0];
            temp.colorIndex = new int[temp.colorsRegistered];
            System.arraycopy(pointIndexList[0], 0, temp.colorIndex, 0, temp.colorIndex.length);
            // Lower-x child runs from the parent's minimum to its centre on x; y and z bounds are
            // copied unchanged.
            temp.maxX = curr.centerX;
            temp.maxY = curr.maxY;
            temp.maxZ = curr.maxZ;
            temp.minX = curr.minX;
            temp.minY = curr.minY;
            temp.minZ = curr.minZ;
            temp.centerX = (temp.maxX + temp.minX) / 2;
            temp.centerY = (temp.maxY + temp.minY) / 2;
            temp.centerZ = (temp.maxZ + temp.minZ) / 2;

          heap.push(temp, temp);
        }
        if (colorCount[1] > 0)
        { // max x side
          ColorNode temp = new ColorNode();
            temp.colorsRegistered = colorCount[1];
            temp.colorIndex = new int[temp.colorsRegistered];
            System.arraycopy(pointIndexList[1], 0, temp.colorIndex, 0, temp.colorIndex.length);
            temp.maxX = curr.maxX;
            temp.maxY = curr.maxY;
            temp.maxZ = curr.maxZ;
            temp.minX = curr.centerX;
            temp.minY = curr.minY;
            temp.minZ = curr.minZ;
            temp.centerX = (temp.maxX + temp.minX) / 2;
            temp.centerY = (temp.maxY + temp.minY) / 2;
            temp.centerZ = (temp.maxZ + temp.minZ) / 2;
          heap.push(temp, temp);
        }
      }
      else if (dy > dz)
      { // y is the longest
        // Y split: same bucketing as the x case, tested against centerY, with a point on the
        // centre plane going to the upper half.
        for (int i = 0; i < curr.colorsRegistered; i++)
        { // For every point, add it into its smaller box bucket
          index = curr.colorIndex[i];

          if (tempPoints[index * 3 + 1] < curr.centerY) // min y side
              pointIndexList[0][colorCount[0]++] = index;
          else
              // max y side;
              pointIndexList[1][colorCount[1]++] = index;
        }

        if (colorCount[0] > 0)
        { // min y side
          ColorNode temp = new ColorNode();
            temp.colorsRegistered = colorCount[0];
            temp.colorIndex = new int[temp.colorsRegistered];
            System.arraycopy(pointIndexList[0], 0, temp.colorIndex, 0, temp.colorIndex.length);
            temp.maxX = curr.maxX;
            temp.maxY = curr.centerY;
            temp.maxZ = curr.maxZ;
            temp.minX = curr.minX;
            temp.minY = curr.minY;
            temp.minZ = curr.minZ;
            temp.centerX = (temp.maxX + temp.minX) / 2;
            temp.centerY = (temp.maxY + temp.minY) / 2;
            temp.centerZ = (temp.maxZ + temp.minZ) / 2;

          heap.push(temp, temp);
        }
        if (colorCount[1] > 0)
        { // max y side
          ColorNode temp = new ColorNode();
            temp.colorsRegistered = colorCount[1];
            temp.colorIndex = new int[temp.colorsRegistered];
            System.arraycopy(pointIndexList[1], 0, temp.colorIndex, 0, temp.colorIndex.length);
            temp.maxX = curr.maxX;
            temp.maxY = curr.maxY;
            temp.maxZ = curr.maxZ;
            temp.minX = curr.minX;
            temp.minY = curr.centerY;
            temp.minZ = curr.minZ;
            temp.centerX = (temp.maxX + temp.minX) / 2;
            temp.centerY = (temp.maxY + temp.minY) / 2;
            temp.centerZ = (temp.maxZ + temp.minZ) / 2;
          heap.push(temp, temp);
        }
      }
      else
      { // z is the longest
        // Z split, also reached when the spreads tie so that neither x nor y wins.
        for (int i = 0; i < curr.colorsRegistered; i++)
        { // For every point, add it into its smaller box bucket
          index = curr.colorIndex[i];

          if (tempPoints[index * 3 + 2] < curr.centerZ) // min z side
              pointIndexList[0][colorCount[0]++] = index;
          else
              // max z side;
              pointIndexList[1][colorCount[1]++] = index;
        }

        if (colorCount[0] > 0)
        { // min z side
          ColorNode temp = new ColorNode();
            temp.colorsRegistered = colorCount[0];
            temp.colorIndex = new int[temp.colorsRegistered];
            System.arraycopy(pointIndexList[0], 0, temp.colorIndex, 0, temp.colorIndex.length);
            temp.maxX = curr.maxX;
            temp.maxY = curr.maxY;
            temp.maxZ = curr.centerZ;
            temp.minX = curr.minX;
            temp.minY = curr.minY;
            temp.minZ = curr.minZ;
            temp.centerX = (temp.maxX + temp.minX) / 2;
            temp.centerY = (temp.maxY + temp.minY) / 2;
            temp.centerZ = (temp.maxZ + temp.minZ) / 2;

          heap.push(temp, temp);
        }
        if (colorCount[1] > 0)
        { // max z side
          ColorNode temp = new ColorNode();
            temp.colorsRegistered = colorCount[1];
            temp.colorIndex = new int[temp.colorsRegistered];
            System.arraycopy(pointIndexList[1], 0, temp.colorIndex, 0, temp.colorIndex.length);
            temp.maxX = curr.maxX;
            temp.maxY = curr.maxY;
            temp.maxZ = curr.maxZ;
            temp.minX = curr.minX;
            temp.minY = curr.minY;
            temp.minZ = curr.centerZ;
            temp.centerX = (temp.maxX + temp.minX) / 2;
            temp.centerY = (temp.maxY + temp.minY) / 2;
            temp.centerZ = (temp.maxZ + temp.minZ) / 2;
          heap.push(temp, temp);
        }
      }
    }

    // recalculate the remaining quantized colors
    int qcSize = heap.size();
    // Result has one entry per remaining heap node, in pop order.
    quantized = new QuantizedObject();

    quantized.numPoints = qcSize;
    quantized.points = new float[quantized.numPoints * 3];
    quantized.pointToColorCount = new int[quantized.numPoints];
    quantized.pointToColorIndex = new int[quantized.numPoints][];
    quantized.pointToPixelCount = new int[quantized.numPoints];

    int k1 = 0;
    while (heap.size() > 0)
    {    // pop the heap, and determine the pixel-weighted average position for each
         // quantized point.
      ColorNode node = (ColorNode) heap.pop();
      float sumx = 0, sumy = 0, sumz = 0;

      for (int i = 0; i < node.colorsRegistered; i++)
      {
        // Pixel counts are summed per output point and double as centroid weights, exactly as in
        // the octree.
        quantized.pointToPixelCount[k1] += quantObj.pointToPixelCount[node.colorIndex[i]];

        sumx += tempPoints[node.colorIndex[i] * 3 + 0] * quantObj.pointToPixelCount[node.colorIndex[i]];
        sumy += tempPoints[node.colorIndex[i] * 3 + 1] * quantObj.pointToPixelCount[node.colorIndex[i]];
        sumz += tempPoints[node.colorIndex[i] * 3 + 2] * quantObj.pointToPixelCount[node.colorIndex[i]];
      }

      // Divides by the summed pixel count, giving the pixel-weighted mean position of the node's
      // points.
      quantized.points[k1 * 3 + 0] = sumx / quantized.pointToPixelCount[k1];
      quantized.points[k1 * 3 + 1] = sumy / quantized.pointToPixelCount[k1];
      quantized.points[k1 * 3 + 2] = sumz / quantized.pointToPixelCount[k1];

      quantized.pointToColorCount[k1] = node.colorsRegistered;
      // Stores the node's index array itself, so each output point keeps the source indices it
      // replaced.
      quantized.pointToColorIndex[k1] = node.colorIndex; // The original index values

      k1++;
    }

    return quantized;
  }
}
