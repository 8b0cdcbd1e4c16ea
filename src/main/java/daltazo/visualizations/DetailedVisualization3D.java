/*
 * Quantizes the image's colors and draws one object per quantized color, either as a point cloud
 * or as one sphere per color sized by its pixel count. The quantized points come from the input or
 * the output color list, as chosen in the panel, and are placed in output-space coordinates with
 * sRGB colors from that space. When pixel counts are given, the geometry is wrapped in
 * MovingObject instances registered with the view's image gamuts and returned in a one-element
 * array. Otherwise a plain group is returned in slot 1 of a two-element array. getParameterPanel
 * must run before createSceneObject, because it creates the quantizer and the controls that call
 * reads.
 */
package daltazo.visualizations;

import com.sun.j3d.utils.geometry.Sphere;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.managers.SystemManager;
import daltazo.modules.ImageModule;
import daltazo.pickable.BasicObject3D;
import daltazo.pickable.MovingObject;
import daltazo.pickable.TransformObject;
import daltazo.quantization.Quantization;
import daltazo.quantization.QuantizedObject;
import daltazo.utils.ColorSpaceConverter;
import daltazo.view3d.View3D;
import daltazo.visualizations.appearance.StandardAppearance;
import daltazo.visualizations.generic.Visualization3D;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.BitSet;
import java.util.Enumeration;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.vecmath.Color3b;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class DetailedVisualization3D extends Visualization3D {

	/**
	 * No voxels are produced; the set is empty, sized for gridSize cubed.
	 */
	public BitSet getVoxel(int gridSize) {
		return new BitSet(gridSize * gridSize * gridSize);
	}

	public BranchGroup[] createSceneObject(int numColors, float[][] colors, int[] pixelCounts, byte[] srgbColors, int[][] colorToPixelIndex, ColorSpace3D[] colorSpaces, ImageModule imageModule, View3D view3D) {
		QuantizedObject quantized = new QuantizedObject();
		// The quantizer reads numColors colors, three floats each, from the chosen list along with
		// their pixel counts.
		quantized.numPoints = numColors;
		int index = detChoice.getSelectedIndex();
		// Index 0 ("Input") quantizes colors[0], which is converted to the output space
		// below. Index 1 quantizes colors[1] directly.
		quantized.points = colors[index];
		quantized.pointToPixelCount = pixelCounts;
		// The result can hold a different number of points; nObjects takes its count, and every
		// per-point array below is indexed by it.
		quantized = quantization.quantize(quantized);
		nObjects = quantized.numPoints;
		
		Shape3D pointsShape = null;
		BranchGroup pointsGroup = null;
		BranchGroup[] result;
		// Without pixel counts, slot 0 stays null and the group goes in slot 1. With them, a
		// MovingObject is used and the group is the only element.
		if (pixelCounts == null){
			pointsShape = new Shape3D();
			result = new BranchGroup[2];
			result[0] = null;
			pointsGroup = new BranchGroup();
			result[1] = pointsGroup;
		} else {
			pointsShape = new MovingObject();
			result = new BranchGroup[1];
			pointsGroup = new BranchGroup();
			result[0] = pointsGroup;
		}
		
		// Mode 0 (Points) builds one PointArray for all colors.
		if (cmbMode.getSelectedIndex() == 0){
			//single points
			BasicObject3D[] objects = new BasicObject3D[nObjects];
			PointArray pointArray = new PointArray(nObjects, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
			// The MovingObject receives the point array, the objects array (filled through the
			// same reference in the loop below), the output colors, the color space and the image,
			// and is registered with the image gamuts.
			if (pixelCounts != null){
				((MovingObject)pointsShape).setStart(0);
				((MovingObject)pointsShape).setGeometryArrays(new GeometryArray[]{pointArray});
				((MovingObject)pointsShape).setObjects(objects);
				((MovingObject)pointsShape).setColors(colors[1]);
				((MovingObject)pointsShape).setImage2D(imageModule.getImage2D());
				((MovingObject)pointsShape).setColorSpace(colorSpaces[1]);				
				view3D.getImageGamuts().add(pointsShape);
			}
			
			// Each quantized point is three consecutive floats. Input-space points are converted
			// to the output space so that every position and color belongs to one space.
			for(int i = 0; i < nObjects; i++){			
				float[] point = new float[]{quantized.points[3 * i], quantized.points[3 * i + 1], quantized.points[3 * i + 2]};
				if (index == 0) {
					point = ColorSpaceConverter.convert(point, colorSpaces[0], colorSpaces[1]);
				}
				byte[] sRGB = colorSpaces[1].toSRGB(point);
				// Each BasicObject3D gets its color count, position, sRGB color, index i and the
				// shared point array.
				objects[i] = new BasicObject3D(quantized.pointToColorCount[i], point, sRGB, i, pointArray);
				objects[i].setColorIndex(quantized.pointToColorIndex[i]);
			}
			
			StandardVisualization3D.setCapability(pointArray);
			
			//we will move point positions frequently
			pointsShape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
			
			//clean up temp data structures to conserve memory and for GC
			SystemManager.majorClean();
			
			// Positions and colors are copied out of the objects and written to the point array in
			// one call each.
			Point3f[] points = new Point3f[nObjects];
			Color3b[] pointColors = new Color3b[nObjects];
			for(int i = 0; i < nObjects; i++){
				points[i] = new Point3f(objects[i].getPosition());
				pointColors[i] = new Color3b(objects[i].getColor());
			}
			pointArray.setCoordinates(0, points);			
			pointArray.setColors(0, pointColors);			
			
			// The appearance is kept in app so that the point-size control can change it later.
			app = StandardAppearance.getChangeablePointAppearance(pointSize);
			pointsShape.setAppearance(app);
			pointsShape.setGeometry(pointArray);		
			
			// With pixel counts, result[0] is pointsGroup, so both branches add to the same group.
			if (pixelCounts == null)
				pointsGroup.addChild(pointsShape);
			else
				result[0].addChild(pointsShape);
		} else {
			// Mode 1 (Spheres) builds one transform group, sphere and appearance per quantized
			// color.
			Sphere[] spheres = new Sphere[nObjects];
			TransformGroup[] spheresGroups = new TransformGroup[nObjects];
			Transform3D[] transform = new Transform3D[nObjects];
			Appearance[] sphereAppearances = new Appearance[nObjects];
			TransformObject[] transformObjects = new TransformObject[nObjects];
			
			for(int i = 0; i < nObjects; i++) {
				float[] point = new float[]{quantized.points[3 * i], quantized.points[3 * i + 1], quantized.points[3 * i + 2]};
				if (index == 0) {
					point = ColorSpaceConverter.convert(point, colorSpaces[0], colorSpaces[1]);
				}
				byte[] sRGB = colorSpaces[1].toSRGB(point);
				// Bytes are signed, so & 0xFF restores 0..255 before scaling; for example, byte -1
				// becomes 255 and then 1.0.
				float[] color = new float[3];
				//calculate normalized to 0..1 color
				for(int j = 0; j < 3; j++)
					color[j] = (sRGB[j] & 0xFF) / 255f;
				sphereAppearances[i] = new Appearance();
				sphereAppearances[i].setColoringAttributes(
						new ColoringAttributes(color[0], color[1], color[2], ColoringAttributes.SHADE_GOURAUD));
				
				// The output space's transform is inverted, then its translation is replaced by
				// the point, which places the sphere at the color's position.
				transform[i] = colorSpaces[1].getTransform();
				transform[i].invert();
				transform[i].setTranslation(new Vector3f(point));
				spheresGroups[i] = new TransformGroup(transform[i]);
				spheres[i] = new Sphere(getRadius(quantized.pointToPixelCount[i]));			
				spheres[i].setAppearance(sphereAppearances[i]);

				// Without pixel counts the sphere is added directly; otherwise its geometry is
				// moved into a MovingObject.
				if (pixelCounts == null)
					spheresGroups[i].addChild(spheres[i]);
				else {
					MovingObject movingObject = new MovingObject();
					// Only the first MovingObject is registered with the image gamuts. Each one
					// receives its own index through setStart, and all share the transformObjects
					// array, whose entries are filled as the loop proceeds.
					if (i == 0)
						view3D.getImageGamuts().add(movingObject);
					movingObject.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
					// These capabilities allow the sphere's color to be read and rewritten after
					// the scene is live.
					sphereAppearances[i].setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
					sphereAppearances[i].getColoringAttributes().setCapability(
							ColoringAttributes.ALLOW_COLOR_WRITE);
					movingObject.setAppearance(sphereAppearances[i]);
					Enumeration geometries = spheres[i].getShape().getAllGeometries();
					while(geometries.hasMoreElements()){
						try {
							GeometryArray geometryArray = (GeometryArray)geometries.nextElement();
							// Java 3D rejects capability changes on live or compiled objects, so
							// those geometries are added unchanged. A failure on one geometry is
							// printed and the remaining ones are still added.
							if (!geometryArray.isLive() && !geometryArray.isCompiled())
								StandardVisualization3D.setCapability(geometryArray);
						
							movingObject.addGeometry(geometryArray);	
						} catch(Exception ex){
							ex.printStackTrace();
						}
					}
					movingObject.setStart(i);
					movingObject.setImage2D(imageModule.getImage2D());
					movingObject.setColorSpace(colorSpaces[1]);
					movingObject.setObjects(transformObjects);
					movingObject.setColors(colors[1]);

					// The transform must stay readable and writable after the scene is live so
					// that the sphere can be repositioned.
					spheresGroups[i].setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
					spheresGroups[i].setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
					
					// Ties the color count, position and sRGB color to this sphere's appearance
					// and transform group.
					transformObjects[i] = new TransformObject(
							quantized.pointToColorCount[i], point, sRGB, 
							sphereAppearances[i], spheresGroups[i]);
					transformObjects[i].setColorIndex(quantized.pointToColorIndex[i]);
					spheresGroups[i].addChild(movingObject);
				}
			}
			SystemManager.majorClean();
			// The groups are attached only after every sphere has been built.
			if (pixelCounts == null) {
				for (int i = 0; i < nObjects; i++)
					pointsGroup.addChild(spheresGroups[i]);
			} else {
				for (int i = 0; i < nObjects; i++)
					result[0].addChild(spheresGroups[i]);
			}
		}
		// Needs edtObjectCount, so the panel must already exist.
		updateParameterPanel();
		return result;
	}
		
	public String getName() {
		return "Quantized";
	}

	public int getPriority() {
		return 1;
	}	
	
	/**
	 * Creates the quantizer together with the controls; detChoice defaults to Output, and the
	 * point size defaults to 10, matching index 7 of the size list.
	 */
	private void createParameterPanel(){
		quantization = new Quantization();
				
		edtObjectCount = new JLabel();
		edtObjectCount.setHorizontalAlignment(SwingConstants.RIGHT);
		edtObjectCount.setBorder(BorderFactory.createEtchedBorder());
		edtObjectCount.setText(Integer.toString(nObjects));
		
		String[] chs = {"Input", "Output"};
		detChoice = new JComboBox(chs);
		detChoice.setSelectedIndex(1);
		
		String[] displayModes = {"Points", "Spheres"};
		cmbMode = new JComboBox(displayModes);
		
		pointSize = 10f;		
		cmbPointSize = new JComboBox(new String[]{"1","2","3","4","5","6","8","10","12","15","20"});
		cmbPointSize.setSelectedIndex(7);
		cmbPointSize.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent aEvent) {
				// Choosing "12", for example, sets size 12; an existing appearance is updated in
				// place with antialiasing on.
				pointSize = Integer.parseInt(cmbPointSize.getSelectedItem().toString());
				if (app != null)
					app.setPointAttributes(new PointAttributes(pointSize, true));
			}
		});

		JPanel panel = new JPanel(new GridLayout(0,2));
		panel.add(new JLabel("Object count: "));
		panel.add(edtObjectCount);
		panel.add(new JLabel("Mode:"));
		panel.add(cmbMode);		
		panel.add(new JLabel("Quantize: "));
		panel.add(detChoice);
		panel.add(new JLabel("Point size: "));
		panel.add(cmbPointSize);
		
		JPanel p = new JPanel(new BorderLayout());
		p.add(panel, BorderLayout.NORTH);

		// The quantizer's own settings sit below the controls.
		p.add(quantization.getParameterPanel(), BorderLayout.SOUTH);	
		
		parameterPanel = new JPanel(new BorderLayout());
		parameterPanel.setBorder(
				BorderFactory.createTitledBorder(
						BorderFactory.createRaisedBevelBorder(), "Quantized"));
		
		parameterPanel.add(p, BorderLayout.NORTH);
		parameterPanel.add(new JPanel(), BorderLayout.CENTER);
	}
	
	public void updateParameterPanel() {
		edtObjectCount.setText(Integer.toString(nObjects));
	}
	
	public Component getParameterPanel(){
		if (parameterPanel == null)
			createParameterPanel();		

		return parameterPanel;
	}
	
	public boolean checkParams(){
		return true;
	}
	
	/**
	 * The radius is the cube root of the count divided by 400, capped at 0.15. For example, 8000
	 * gives 20 / 400 = 0.05, and any count above 216000 (60 cubed) hits the cap.
	 */
	private float getRadius(int aColorCount){
		double result = Math.pow(aColorCount, 1.0/3) / 400;
		if (result > 0.15)
			result = 0.15;
		
		return (float)result;
	}

	public void clearMemory() {
		
	}

	/**
	 * Drops the controls, the appearance and the quantizer; nObjects and pointSize keep their
	 * values.
	 */
	public void deInitialize() {
	    app = null;
	    cmbMode = null;
	    cmbPointSize = null;
	    detChoice = null;
	    quantization = null;
	    edtObjectCount = null;
	    parameterPanel = null;
	}
	
	private float pointSize;
	
	private Quantization quantization;
	private int nObjects;	
	private JPanel parameterPanel;
	
	private JLabel edtObjectCount;
	private JComboBox detChoice;
	private JComboBox cmbMode;
	private Appearance app;
	private JComboBox cmbPointSize;
}
