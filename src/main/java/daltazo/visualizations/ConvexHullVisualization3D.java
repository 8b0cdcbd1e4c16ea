package daltazo.visualizations;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.modules.ImageModule;
import daltazo.triangulation.Facet;
import daltazo.triangulation.OptimizedVector;
import daltazo.triangulation.QuickHull;
import daltazo.triangulation.Tetrahedron;
import daltazo.triangulation.Vertex;
import daltazo.view3d.View3D;
import daltazo.visualizations.appearance.TriangleAppearance;
import daltazo.visualizations.generic.Visualization3D;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.BitSet;

import javax.media.j3d.BranchGroup;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Draws the convex hull of the colours. The hull's triangles, each with the centre of the hull as
 * apex, make the Tetrahedron gamut that Segment Maxima builds as well, and it is drawn and
 * registered the same way, by ImprovedSegmentMaxima.buildStructure.
 */
public class ConvexHullVisualization3D extends Visualization3D {
	/** Set when a wrapping visualization draws its own objects from the hull, which it keeps. */
	private final boolean hullOnly;
	private Tetrahedron[] tetras;
	private JPanel parameterPanel;
	private JLabel convexVolume;
	private TriangleAppearance triangleAppearance;

	public ConvexHullVisualization3D() {
		this(false);
	}

	public ConvexHullVisualization3D(boolean hullOnly) {
		this.hullOnly = hullOnly;
	}

	public BranchGroup[] createSceneObject(int numColors, float[][] colors, int[] pixelCounts, byte[] srgbColors,
			int[][] colorToPixelIndex, ColorSpace3D[] colorSpaces, ImageModule imageModule, View3D view3D) {
		// Three or fewer colours give no scene, which update skips.
		if (numColors < 4) return null;
		// Creates convexVolume and triangleAppearance, which buildStructure is handed, before the
		// first build.
		getParameterPanel();
		float[] scale = colorSpaces[1].getScale();
		// The hull is built in scaled units, each point shaken a little so that no four lie in
		// one plane.
		Vertex[] points = new Vertex[numColors];
		for (int i = 0; i < numColors; i++) {
			// The jitter stays in the corners after they are divided back by the scale, up to
			// 1e-4/scale[c] per axis.
			points[i] = new Vertex(colors[1][3 * i] * scale[0] + Math.random() / 10000.0,
					colors[1][3 * i + 1] * scale[1] + Math.random() / 10000.0,
					colors[1][3 * i + 2] * scale[2] + Math.random() / 10000.0);
		}
		OptimizedVector hull = new QuickHull().build3D(points);

		// The hull's own corners, back in colour space units, numbered from 1 in list order as
		// buildStructure reads them; the facets likewise.
		ArrayList vertexList = new ArrayList();
		ArrayList facetList = new ArrayList();
		float[] centroid = new float[3];
		for (int i = 0; i < hull.size(); i++) {
			Facet facet = (Facet) hull.elementAt(i);
			// Discarded facets get neither a number nor a tetrahedron.
			if (facet.isDiscarded()) continue;
			facetList.add(facet);
			facet.data = facetList.size();
			for (int k = 0; k < 3; k++) {
				Vertex corner = facet.corner[k];
				// A corner with data above 0 is already listed. This guard also keeps its
				// coordinates from being divided by the scale twice.
				if (corner.data > 0) continue;
				vertexList.add(corner);
				corner.data = vertexList.size();
				for (int c = 0; c < 3; c++) {
					corner.coordinates[c] /= scale[c];
					centroid[c] += corner.coordinates[c];
				}
			}
		}
		// The centre is the mean of the hull's corners, not of all colours. For corners (0,0,0),
		// (1,0,0), (0,1,0) and (0,0,1) it is (0.25, 0.25, 0.25).
		for (int c = 0; c < 3; c++) {
			centroid[c] /= vertexList.size();
		}
		// One tetrahedron per kept facet; buildStructure fills them.
		tetras = new Tetrahedron[facetList.size()];
		BranchGroup[] groups = ImprovedSegmentMaxima.buildStructure(vertexList, facetList, centroid, colorSpaces, tetras, scale,
				convexVolume, numColors, colors, pixelCounts, imageModule, view3D, triangleAppearance);
		if (hullOnly) {
			// The wrapping visualization shows the hull its own way, so the gamut is not offered.
			ArrayList gamuts = pixelCounts != null ? view3D.getImageGamuts() : view3D.getDeviceGamuts();
			// Removes the last entry of the list, which must be the one this build added. Image
			// gamuts are those with pixel counts.
			gamuts.remove(gamuts.size() - 1);
		}
		return groups;
	}

	/** The gamut of the last build, or null. */
	public Tetrahedron[] getTetras() {
		return tetras;
	}

	public BitSet getVoxel(int q) {
		return getVoxel(q, tetras);
	}

	/**
	 * The cells of a q by q by q grid over the unit cube whose centre lies inside the gamut; cell
	 * (x, y, z) is bit x*q*q + y*q + z.
	 */
	public static BitSet getVoxel(int q, Tetrahedron[] tetras) {
		// An empty set is returned when there is no gamut or q is 0.
		BitSet voxel = new BitSet(q * q * q);
		if (tetras == null || tetras.length == 0) return voxel;
		// Each search starts from the cone found for the previous cell, which lies next to the
		// current one, instead of from tetras[0] every time.
		Tetrahedron cone = tetras[0];
		for (int x = 0; x < q; x++) {
			for (int y = 0; y < q; y++) {
				for (int z = 0; z < q; z++) {
					// Cell centres: with q = 4, x = 0 gives 0.125 and x = 3 gives 0.875. Cell (1,
					// 2, 3) is bit 1*16 + 2*4 + 3 = 27.
					float px = (x + 0.5f) / q, py = (y + 0.5f) / q, pz = (z + 0.5f) / q;
					cone = cone.findSegmentTetrahedron(null, px, py, pz);
					if (cone.plane[3].classifyPoint2(px, py, pz) != 1) {
						voxel.set(x * q * q + y * q + z);
					}
				}
			}
		}
		return voxel;
	}

	/** The volume of the cone in scaled units; scratch holds at least 3 by 3 floats. */
	public static float volume(Tetrahedron tetra, float[] scale, float[][] scratch) {
		// The three edges from corner 0, in scaled units, fill scratch, which is overwritten.
		float[][] corners = tetra.getCorners();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				scratch[i][j] = (corners[i + 1][j] - corners[0][j]) * scale[j];
			}
		}
		float determinant = scratch[0][0] * (scratch[1][1] * scratch[2][2] - scratch[1][2] * scratch[2][1])
				- scratch[0][1] * (scratch[1][0] * scratch[2][2] - scratch[1][2] * scratch[2][0])
				+ scratch[0][2] * (scratch[1][0] * scratch[2][1] - scratch[1][1] * scratch[2][0]);
		// A tetrahedron's volume is a sixth of the edges' determinant. Edges (1,0,0), (0,1,0),
		// (0,0,1) with unit scale give 1/6.
		return Math.abs(determinant) / 6f;
	}

	public String getName() {
		return "Convex hull";
	}

	public int getPriority() {
		return 4;
	}

	public Component getParameterPanel() {
		if (parameterPanel == null) {
			createParameterPanel();
		}
		return parameterPanel;
	}

	private void createParameterPanel() {
		parameterPanel = new JPanel(new BorderLayout());
		parameterPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), "Convex hull"));
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		convexVolume = new JLabel("0");
		convexVolume.setHorizontalAlignment(JLabel.RIGHT);
		JPanel volumePanel = new JPanel(new GridLayout(1, 2));
		volumePanel.add(new JLabel("Volume"));
		volumePanel.add(convexVolume);
		panel.add(volumePanel);
		triangleAppearance = new TriangleAppearance();
		// The appearance is always created, since buildStructure uses it, but it is only shown
		// when this visualization draws its own triangles.
		if (!hullOnly) {
			panel.add(triangleAppearance);
		}
		parameterPanel.add(panel, BorderLayout.NORTH);
		parameterPanel.add(new JPanel(), BorderLayout.CENTER);
	}

	public boolean checkParams() {
		return true;
	}

	/**
	 * The panel is kept; after deInitialize the next getParameterPanel builds a new one.
	 */
	public void clearMemory() {
		tetras = null;
	}

	public void deInitialize() {
		tetras = null;
		parameterPanel = null;
		convexVolume = null;
		triangleAppearance = null;
	}
}
