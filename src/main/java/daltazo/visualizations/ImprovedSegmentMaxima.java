/*
 * Wraps a set of colour points in a closed triangle hull and turns it into Java 3D geometry plus a
 * fan of tetrahedra that all share the colour-space centre. createSceneObject bins the scaled
 * points on a spherical grid around that centre and keeps the farthest point per cell. It then
 * fills and smooths the grid radii, builds two triangles per grid quad, ear-clips the top and
 * bottom rows into caps, links each facet to its edge neighbours, and hands the vertex and facet
 * lists to buildStructure. buildStructure relies on each vertex and facet carrying a 1-based data
 * value equal to its position in those lists. The combo boxes, volume label and appearance control
 * are created only by createParameterPanel, so getParameterPanel must run before a scene is built,
 * and getVoxel reads the tetra array left by the last build.
 */
package daltazo.visualizations;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.managers.SystemManager;
import daltazo.modules.ImageModule;
import daltazo.pickable.BasicObject3D;
import daltazo.pickable.MovingObject;
import daltazo.pickable.SegmentObject3D;
import daltazo.triangulation.Facet;
import daltazo.triangulation.OptimizedVector;
import daltazo.triangulation.Plane;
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
import java.util.IdentityHashMap;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.Shape3D;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.vecmath.Vector3f;

/**
 * Builds a closed hull around the segments. Around a fixed center point, space is
 * divided into a spherical grid and the segment farthest from the center in each
 * grid cell becomes a hull vertex. Empty cells are interpolated from their
 * neighbors, and the top and bottom rows are closed with triangulated endcaps.
 */
public class ImprovedSegmentMaxima extends Visualization3D {
	/**
	 * The detail box's selected index plus 5 is the grid size, from 5 to 50 cells per side; the
	 * smooth box's selected text is parsed as the number of smoothing passes.
	 */
	private JComboBox chooseDetail, chooseSmooth;
	/**
	 * Tetrahedra from the latest build, one per hull facet, kept so getVoxel can reuse them.
	 */
	private Tetrahedron[] tetra;
	/**
	 * Receives the summed tetrahedron volume from buildStructure.
	 */
	private JLabel convexVolume;
	/**
	 * Turns the hull triangles into the shapes placed in the second branch group.
	 */
	private TriangleAppearance triangleAppearance;
	/**
	 * Built on first request by getParameterPanel.
	 */
	private JPanel parameterPanel;
	
	/**
	 * Will create a set of 3D scene objects to represent a segmented 3D image,
	 * or returns null if the visualization fails in its creation
	 */
	public BranchGroup[] createSceneObject(int numColors, float[][] colors,
								int[] pixelCounts, byte[] srgbColors,
								int[][] colorToPixelIndex, ColorSpace3D[] colorSpaces,
								ImageModule imageModule, View3D view3D) {
		// At least five colours are needed
		if (numColors < 5) return null;
		
		// The grid size is based on what the user has selected
		final int size = 5 + chooseDetail.getSelectedIndex();
		
		// The center of the color space
		float[] centroid = new float[3];
		centroid[0] = 0.5f;
		centroid[1] = 0.5f;
		centroid[2] = 0.5f;
		
		// Scale for the 3D color space
		float[] scale = colorSpaces[1].getScale();
		// Multiplying by the colour space scale moves the unit-cube centre into scaled
		// coordinates; with a scale of 100 on an axis, the centre lands at 50 on that axis.
		centroid[0] *= scale[0];
		centroid[1] *= scale[1];
		centroid[2] *= scale[2];
		// Binning, radii and the minimum radius of 3 all work in these scaled coordinates;
		// everything is divided back by scale before display.
		float[] points = new float[3*numColors];
		for (int b = 0; b < numColors; b++) {
			points[3*b+0] = colors[1][3*b+0] * scale[0];
			points[3*b+1] = colors[1][3*b+1] * scale[1];
			points[3*b+2] = colors[1][3*b+2] * scale[2];
		}
		
		// Grid of the farthest points, rows by theta and columns by alpha
		Vertex[][] pts = new Vertex[size][size];
		float[][] ptRadius = new float[size][size];
		for (int a = 0; a < size; a++) {
			for (int b = 0; b < size; b++) {
				// A radius of -1 marks a cell that no colour has reached yet.
				ptRadius[a][b] = -1;
				pts[a][b] = new Vertex();
				// Each vertex's data is its 1-based row-major index, the same order vertexList is
				// filled in later, so buildStructure can subtract 1 to find it; with size 5, cell
				// (2,3) gets 14 and becomes vertex 13.
				pts[a][b].data = 1+a*size+b;
			}
		}
		
		for (int b = 0; b < numColors; b++) {
			// Find the direction from the center to the point
			float alpha = alpha(points, 3*b, centroid);
			float theta = theta(points, 3*b, centroid);
			float radius = radius(points, 3*b, centroid);
			
			// The azimuth in [0, 2π] picks the column and the polar angle in [0, π] picks the row;
			// with size 5, alpha = π gives 5·π/2π = 2.5, truncated to column 2. The clamps below
			// keep both indexes inside the grid.
			int alphaIndex = (int)(size*alpha/(2f*Math.PI));
			int thetaIndex = (int)(size*theta/Math.PI);
			if (alphaIndex >= size) {
				alphaIndex = size-1;
			}
			else if (alphaIndex < 0) {
				alphaIndex = 0;
			}
			if (thetaIndex >= size) {
				thetaIndex = size-1;
			}
			else if (thetaIndex < 0) {
				thetaIndex = 0;
			}
			// Only the farthest colour per cell survives; the strict comparison keeps the first of
			// equal radii, and any real radius beats the -1 marker.
			if (ptRadius[thetaIndex][alphaIndex] < radius) {
				ptRadius[thetaIndex][alphaIndex] = radius;
				pts[thetaIndex][alphaIndex].coordinates[0] = points[3*b+0];
				pts[thetaIndex][alphaIndex].coordinates[1] = points[3*b+1];
				pts[thetaIndex][alphaIndex].coordinates[2] = points[3*b+2];
			}
		}
		int smoothPass = 1;
		float[] tempPoint = new float[3];
		// Now fill in undefined grid boxes with interpolated values
		do {
			// Each pass treats a cell whose radius is below 3 as undefined, including cells that
			// did get a colour close to the centre, and passes repeat until no such cell is left.
			boolean allDefined = true;
			for (int a = 0; a < size; a++) {
				for (int b = 0; b < size; b++) {
					if (ptRadius[a][b] < 3) {
						allDefined = false;
						float radiiAverage = 0;
						// Rows are not wrapped, so the first and last rows have only one vertical
						// neighbour, while columns wrap around the azimuth.
						if (a < size-1) {
							if (ptRadius[a+1][b] > 0) radiiAverage += ptRadius[a+1][b];
						}
						if (a > 0) {
							if (ptRadius[a-1][b] > 0) radiiAverage += ptRadius[a-1][b];
						}
						if (ptRadius[a][(b+1)%size] > 0) radiiAverage += ptRadius[a][(b+1)%size];
						if (ptRadius[a][(b-1+size)%size] > 0) radiiAverage += ptRadius[a][(b-1+size)%size];
						// A cell with no positive neighbour yet stays undefined and is retried in
						// a later pass, after its neighbours have been filled.
						if (radiiAverage > 0) {
							// Build a point in the middle of this grid region
							float alpha = (float)(2f*Math.PI-2f*Math.PI*((float)b+0.5f)/(float)size);
							float theta = (float)(Math.PI*((float)a+0.5f)/(float)size);
							// The sum is always divided by 4, however many neighbours contributed:
							// two neighbours of 6 and 8 give 3.5, and a lone neighbour of 8 gives
							// 2, which is raised to 3 below.
							float radius = radiiAverage/4f;
							// The radius is never less than three
							if (radius < 3) radius = 3;
							float pr = radius * (float)Math.sin(theta);
							float px = (float)(Math.sin(alpha) * pr);
							// Invert y here
							float py = -(float)(Math.cos(theta) * radius);
							float pz = (float)(Math.cos(alpha) * pr);
							px += centroid[0];
							py += centroid[1];
							pz += centroid[2];
							// Written in place, so cells visited later in the same pass already
							// see this radius.
							ptRadius[a][b] = radius;
							tempPoint[0] = px;
							tempPoint[1] = py;
							tempPoint[2] = pz;
							pts[a][b].coordinates[0] = px;
							pts[a][b].coordinates[1] = py;
							pts[a][b].coordinates[2] = pz;
							float alpha2 = alpha(tempPoint, 0, centroid);
							float theta2 = theta(tempPoint, 0, centroid);
							float radius2 = radius(tempPoint, 0, centroid);
							int alphaIndex2 = (int)(size*alpha2/(2f*Math.PI));
							int thetaIndex2 = (int)(size*theta2/Math.PI);
						}
					}
				}
			}
			if (allDefined) break;
		}while(true);
		// Smooth the radii; a radius never shrinks
		int smoothSize = Integer.parseInt((String) chooseSmooth.getSelectedItem());
		// Second buffer: each pass reads only the previous radii and writes here, then the two
		// arrays are swapped.
		float[][] radiiTemp = new float[size][size];
		for (int iteration = 0; iteration < smoothSize; iteration++) {
			for (int a = 0; a < size; a++) {
				for (int b = 0; b < size; b++) {
					float radi = ptRadius[a][b];
					float radH, radV;
					radH = ptRadius[a][(b-1+size)%size] + ptRadius[a][(b+1)%size];
					radV = 0;
					if (a > 0) {
						radV += ptRadius[a-1][b];
					}
					else {
						// At the first and last rows the missing vertical neighbour is replaced by
						// the cell across the pole in the same row, half the columns away; with
						// size 6, column 1 uses column 4.
						radV += ptRadius[a][(b+size/2)%size];
					}
					if (a < size-1) {
						radV += ptRadius[a+1][b];
					}
					else {
						radV += ptRadius[a][(b+size/2)%size];
					}
					// The new radius is the mean of the four neighbours but never below the
					// current one: neighbours 4, 6, 5, 5 around a radius of 4 give 5, while around
					// a radius of 6 the cell stays at 6.
					float radi2 = (radH+radV)/4f;
					if (radi2 < radi) radi2 = radi;
					radiiTemp[a][b] = radi2;
					// Moves the point along its own ray from the centre by the ratio of new to old
					// radius; radi is at least 3 after filling, so the divisor is nonzero, and a
					// point off the cell-centre ray keeps its direction.
					pts[a][b].coordinates[0] = centroid[0] + radi2*(pts[a][b].coordinates[0]-centroid[0])/radi;
					pts[a][b].coordinates[1] = centroid[1] + radi2*(pts[a][b].coordinates[1]-centroid[1])/radi;
					pts[a][b].coordinates[2] = centroid[2] + radi2*(pts[a][b].coordinates[2]-centroid[2])/radi;
				}
			}
			float[][] temp = ptRadius;
			ptRadius = radiiTemp;
			radiiTemp = temp;
		}
		// Now rescale to natural size for display
		for (int a = 0; a < size; a++) {
			for (int b = 0; b < size; b++) {
				pts[a][b].coordinates[0] /= scale[0];
				pts[a][b].coordinates[1] /= scale[1];
				pts[a][b].coordinates[2] /= scale[2];
			}
		}
		centroid[0] /= scale[0];
		centroid[1] /= scale[1];
		centroid[2] /= scale[2];
		// Build the rectangle objects to represent each pair of triangles
		int counter = 0;
		// Shared centre vertex handed to every rectangle.
		Vertex center = new Vertex(centroid[0], centroid[1], centroid[2]);
		// Each of the size-1 bands of rectangles joins a pair of adjacent rows; columns wrap, so
		// rectangle b spans columns b and (b+1) % size.
		SMRect[][] rects = new SMRect[size-1][size];
		for (int a = 0; a < size-1; a++) {
			for (int b = 0; b < size; b++) {
				rects[a][b] = new SMRect();
			}
		}
		for (int a = 0; a < size-1; a++) {
			for (int b = 0; b < size; b++) {
				int attempts = 0;
				do {
					// Corners are passed as the upper row pair first, then the lower row pair.
					// While createFrom sets possibleProblem, the four corners are moved toward the
					// rays through their cell centres and the rectangle is rebuilt.
					rects[a][b].createFrom(center, pts[a+1][b], pts[a+1][(b+1)%size], pts[a][b], pts[a][(b+1)%size]);
					if (rects[a][b].possibleProblem) {
						// Here alphaIndex2 holds the row and thetaIndex2 the column of each of the
						// four corners.
						for (int k = 0; k < 2; k++) {
							for (int x = 0; x < 2; x++) {
								int alphaIndex2 = a+k;
								int thetaIndex2 = (b+x)%size;
								float alpha = (float)(2f*Math.PI-2f*Math.PI*((float)thetaIndex2+0.5f)/(float)size);
								float theta = (float)(Math.PI*((float)alphaIndex2+0.5f)/(float)size);
								float radius = ptRadius[alphaIndex2][thetaIndex2];
								float pr = radius * (float)Math.sin(theta);
								
								// Ideal position of this corner on its grid ray
								float px = centroid[0]*scale[0] + (float)(Math.sin(alpha) * pr);
								// centroid was divided by scale above, so multiplying restores the
								// scaled centre; the target uses the same angles as the fill pass
								// and the corner's current radius, then is divided by scale to
								// match the stored coordinates.
								float py = centroid[1]*scale[1] - (float)(Math.cos(theta) * radius);
								float pz = centroid[2]*scale[2] + (float)(Math.cos(alpha) * pr);
								float px2 = px/scale[0];
								float py2 = py/scale[1];
								float pz2 = pz/scale[2];
								px = px2 - (float)pts[alphaIndex2][thetaIndex2].coordinates[0];
								py = py2 - (float)pts[alphaIndex2][thetaIndex2].coordinates[1];
								pz = pz2 - (float)pts[alphaIndex2][thetaIndex2].coordinates[2];
								// Distance from the corner's current position to that target, in
								// display units.
								float dist = (float)Math.sqrt(px*px+py*py+pz*pz);
								
								if (dist == 0) {
									float[] oldPoint = new float[3];
									oldPoint[0] = (float)pts[alphaIndex2][thetaIndex2].coordinates[0];
									oldPoint[1] = (float)pts[alphaIndex2][thetaIndex2].coordinates[1];
									oldPoint[2] = (float)pts[alphaIndex2][thetaIndex2].coordinates[2];
								}
								// Nudge the corner toward its ideal position, a bit farther on each attempt
								if (dist != 0) {
									// The step grows with each attempt: 0.001 on the first, 0.004
									// on the fourth.
									float step = 0.001f*(float)(attempts+1);
									// Don't move past the ideal position; on the last attempt just put it there
									if (attempts == 10 || (step > dist)) {
										pts[alphaIndex2][thetaIndex2].coordinates[0] = px2;
										pts[alphaIndex2][thetaIndex2].coordinates[1] = py2;
										pts[alphaIndex2][thetaIndex2].coordinates[2] = pz2;
									}
									else {
										pts[alphaIndex2][thetaIndex2].coordinates[0] += step*px/dist;
										pts[alphaIndex2][thetaIndex2].coordinates[1] += step*py/dist;
										pts[alphaIndex2][thetaIndex2].coordinates[2] += step*pz/dist;
									}
								}
							}
						}
					}
				}while (rects[a][b].possibleProblem && (++attempts < 11));
				if (rects[a][b].possibleProblem) {
				}
				// Facet data counts 1, 2, 3 and so on along rows and columns, left before right,
				// matching the order in which facetList receives these triangles, since
				// buildStructure uses data - 1 as the tetrahedron index.
				rects[a][b].left.data = 1+counter++;
				rects[a][b].right.data = 1+counter++;
			}
		}
		// Links each rectangle's triangles to the adjoining rectangles: left and right across the
		// wrapping columns, and up and down across bands, where leftIsUpper tells which of the two
		// triangles borders the band above.
		for (int a = 0; a < size-1; a++) {
			for (int b = 0; b < size; b++) {
				// Left edges
				rects[a][(b+size-1)%size].setRightNeighbor(rects[a][b].left);
				// Right edges
				rects[a][(b+size+1)%size].setLeftNeighbor(rects[a][b].right);
				int edge = a-1;
				int edge2 = a+1;
				if (rects[a][b].leftIsUpper) {
					// The top band has no band above and the bottom band none below; those edges
					// are linked to the endcaps later.
					if (edge2 < size-1) {
						rects[edge2][b].setLowerNeighbor(rects[a][b].left);
					}
					if (edge >= 0) {
						rects[edge][b].setUpperNeighbor(rects[a][b].right);
					}
				}
				else {
					if (edge2 < size-1) {
						rects[edge2][b].setLowerNeighbor(rects[a][b].right);
					}
					if (edge >= 0) {
						rects[edge][b].setUpperNeighbor(rects[a][b].left);
					}
				}
			}	
		}
		// Build the top and bottom endcaps
		// Save the top row and move it temporarily for the triangulation
		float[] rowTop = new float[3*size];
		for (int b = 0; b < size; b++) {
			rowTop[b*3+0] = (float)pts[size-1][b].coordinates[0];
			rowTop[b*3+1] = (float)pts[size-1][b].coordinates[1];
			rowTop[b*3+2] = (float)pts[size-1][b].coordinates[2];
			pts[size-1][b].coordinates[0] = rowTop[b*3+0];
			pts[size-1][b].coordinates[1] = rowTop[b*3+1];
			pts[size-1][b].coordinates[2] = rowTop[b*3+2];
			float x = rowTop[b*3+0];
			float y = rowTop[b*3+1];
			float z = rowTop[b*3+2];
			// Pushes each top-row point along its ray from the centre until it sits 0.5 above the
			// centre in y, so the cap polygon is triangulated in one horizontal plane: a point 1
			// above the centre with an x offset of 0.4 moves to 0.5 above with an x offset of 0.2.
			// This needs every top-row point to lie above the centre in y.
			float x2 = centroid[0] + (x-centroid[0])*0.5f/(y-centroid[1]);
			float y2 = centroid[1] + (y-centroid[1])*0.5f/(y-centroid[1]);
			float z2 = centroid[2] + (z-centroid[2])*0.5f/(y-centroid[1]);
			x = x2;
			y = y2;
			z = z2;
			pts[size-1][b].coordinates[0] = x;
			pts[size-1][b].coordinates[1] = y;
			pts[size-1][b].coordinates[2] = z;
		}
		
		// Triangulate the top endcap
		Plane plane = new Plane();
		Vertex[] part = new Vertex[size];
		OptimizedVector topEndCap = new OptimizedVector();
		for (int b = 0; b < size; b++) {
			part[b] = pts[size-1][b];
		}
		// Ear clipping: each pass cuts one corner triangle and removes its tip, so a row of size
		// points gives size - 2 triangles.
		for (int base = size; base >= 3; base--) {
			int start2 = -1;
			// Find an edge that is convex from the inside and is not blocked
			// by any other vertices
			for (int b = 0; b < base; b++) {
				float tempx = (float)part[b].coordinates[0];
				// Lifting the current vertex by 0.5 in y gives a vertical plane through the edge
				// from the previous vertex to this one; the side of that plane on which the next
				// vertex lies tells whether the corner turns the wanted way.
				float tempy = (float)part[b].coordinates[1]+0.5f;
				float tempz = (float)part[b].coordinates[2];
				// The neighbor indices wrap with base, like the facet below, so they stay on the
				// vertices left after the cuts.
				plane.set((float)part[(b+base-1)%base].coordinates[0], 
						(float)part[(b+base-1)%base].coordinates[1], 
						(float)part[(b+base-1)%base].coordinates[2],
						tempx, 
						tempy,
						tempz,
						(float)part[b].coordinates[0], 
						(float)part[b].coordinates[1], 
						(float)part[b].coordinates[2]);
				if (plane.classifyPoint2((float)part[(b+1)%base].coordinates[0], 
						(float)part[(b+1)%base].coordinates[1], 
						(float)part[(b+1)%base].coordinates[2]) == -1) {
					// The candidate triangle is rejected if any other remaining vertex lies inside
					// it.
					Facet newFacet = new Facet(part[b], part[(b+base-1)%base], part[(b+1)%base]);
					boolean vertexTest = false;
					// Check all vertices against this facet to see if it is blocked
					for (int a = 0; a < base; a++) {
						if (a == b) continue;
						if (a == (b+1)%base) continue;
						if (a == (b+base-1)%base) continue;
						if (newFacet.vertexInTriangle(part[a])) {
							vertexTest = true;
							break;
						}
					}
					if (vertexTest) {
						// A vertex blocks this facet so don't consider any further
						continue;
					}
					start2 = b;
					break;
				}
			}
			// When no vertex qualifies, an error dialog is shown and the whole scene build returns
			// null.
			if (start2 == -1) {
				SystemManager.displayError("Error","Unable to triangulate top polygon");
				return null;
			}
			Facet newFacet = new Facet(part[start2], part[(start2+base-1)%base], part[(start2+1)%base]);
			// Cap facets continue the numbering after the side triangles, keeping data equal to 1
			// plus the list position.
			counter++;
			newFacet.data = counter;
			topEndCap.addElement(newFacet);
			// This base reduces by one
			for (int a = start2+1; a < base; a++) {
				part[a-1] = part[a];
			}
		}
		// Restore the top row
		for (int b = 0; b < size; b++) {
			pts[size-1][b].coordinates[0] = 	rowTop[b*3+0];
			pts[size-1][b].coordinates[1] = 	rowTop[b*3+1];
			pts[size-1][b].coordinates[2] = 	rowTop[b*3+2];
		}
		// Now connect the polygons that make up the top endcap
		for (int b = 0; b < topEndCap.size(); b++) {
			Facet facet1 = (Facet)topEndCap.elementAt(b);
			Vertex v1 = facet1.corner[0];
			Vertex v2 = facet1.corner[1];
			Vertex v3 = facet1.corner[2];
			
			// Find all other facets that share an edge with this facet
			for (int a = 0; a < topEndCap.size(); a++) {
				if (b == a) continue;
				Facet facet2 = (Facet)topEndCap.elementAt(a);
				for (int k = 0; k < 3; k++) {
					Vertex vertex1 = facet2.corner[k];
					Vertex vertex2 = facet2.corner[(k+1)%3];
					if ((vertex1 == v1) || (vertex1 == v2) || (vertex1 == v3)) {
						if ((vertex2 == v1) || (vertex2 == v2) || (vertex2 == v3)) {
							facet2.neighbor[k] = facet1;
						}
					}
				}
			}
		}
		
		// An edge still without a neighbour lies on the cap's rim and is linked to the side
		// rectangle in the top band.
		for (int h = 0; h < topEndCap.size(); h++) {
			Facet facet = (Facet)topEndCap.elementAt(h);
			for (int t = 0; t < 3; t++) {
				if (facet.neighbor[t] != null) continue;
				// These corners are on the side wall
				int edge1 = facet.corner[t].data;
				int edge2 = facet.corner[(t+1)%3].data;
				// data - 1 modulo size recovers the grid column. Adjacent columns select the
				// rectangle at the lower one; the wrap pair 0 and size-1 selects the rectangle at
				// size-1, which spans columns size-1 and 0. With size 5, columns 4 and 0 become 0
				// and 4, are not adjacent, and select rectangle 4.
				edge1 = (edge1-1)%size;
				edge2 = (edge2-1)%size;
				if (edge1 > edge2) {
					int temp = edge1;
					edge1 = edge2;
					edge2 = temp;
				}
				if (edge1 != edge2-1) {
					edge1 = edge2;
				}
				rects[size-2][edge1].setUpperNeighbor(facet);
				Facet left1 = rects[size-2][edge1].right;
				// The rectangle's triangle that borders the band above is the right one, unless
				// leftIsUpper says it is the left one.
				if (rects[size-2][edge1].leftIsUpper) left1 = rects[size-2][edge1].left;
				facet.neighbor[t] = left1;
			}
		}
		OptimizedVector topEndCap2 = topEndCap;

		// Save the bottom row and move it temporarily for the triangulation
		float[] rowBottom = new float[3*size];
		for (int b = 0; b < size; b++) {
			rowBottom[b*3+0] = (float)pts[0][b].coordinates[0];
			rowBottom[b*3+1] = (float)pts[0][b].coordinates[1];
			rowBottom[b*3+2] = (float)pts[0][b].coordinates[2];
			pts[0][b].coordinates[0] = rowBottom[b*3+0];
			pts[0][b].coordinates[1] = rowBottom[b*3+1];
			pts[0][b].coordinates[2] = rowBottom[b*3+2];
			float x = rowBottom[b*3+0];
			float y = rowBottom[b*3+1];
			float z = rowBottom[b*3+2];
			// The same projection mirrored: dividing by centroid - y lands each bottom-row point
			// 0.5 below the centre, which needs every bottom-row point to lie below the centre in
			// y.
			float x2 = centroid[0] + (x-centroid[0])*0.5f/(centroid[1]-y);
			float y2 = centroid[1] + (y-centroid[1])*0.5f/(centroid[1]-y);
			float z2 = centroid[2] + (z-centroid[2])*0.5f/(centroid[1]-y);
			x = x2;
			y = y2;
			z = z2;
			pts[0][b].coordinates[0] = x;
			pts[0][b].coordinates[1] = y;
			pts[0][b].coordinates[2] = z;
		}
		
		// Triangulate the bottom endcap
		part = new Vertex[size];
		OptimizedVector bottomEndCap = new OptimizedVector();
		for (int b = 0; b < size; b++) {
			part[b] = pts[0][b];
		}
		for (int base = size; base >= 3; base--) {
			int start2 = -1;
			// Find an edge that is convex from the inside and is not blocked
			// by any other vertices
			for (int b = 0; b < base; b++) {
				float tempx = (float)part[b].coordinates[0];
				float tempy = (float)part[b].coordinates[1]+0.5f;
				float tempz = (float)part[b].coordinates[2];
				plane.set((float)part[(b+base-1)%base].coordinates[0], 
						(float)part[(b+base-1)%base].coordinates[1], 
						(float)part[(b+base-1)%base].coordinates[2],
						tempx, 
						tempy,
						tempz,
						(float)part[b].coordinates[0], 
						(float)part[b].coordinates[1], 
						(float)part[b].coordinates[2]);
				if (plane.classifyPoint2((float)part[(b+1)%base].coordinates[0], 
						(float)part[(b+1)%base].coordinates[1], 
						(float)part[(b+1)%base].coordinates[2]) == -1) {
					// The bottom cap lists corners in the opposite order to the top cap, next
					// before previous, so the two caps are wound in opposite directions.
					Facet newFacet = new Facet(part[b], part[(b+1)%base], part[(b+base-1)%base]);
					boolean vertexTest = false;
					// Check all vertices against this facet to see if it is blocked
					for (int a = 0; a < base; a++) {
						if (a == b) continue;
						if (a == (b+1)%base) continue;
						if (a == (b+base-1)%base) continue;
						if (newFacet.vertexInTriangle(part[a])) {
							vertexTest = true;
							break;
						}
					}
					if (vertexTest) {
						// A vertex blocks this facet so don't consider any further
						continue;
					}
					start2 = b;
					break;
				}
			}
			if (start2 == -1) {
				SystemManager.displayError("Error","Unable to triangulate bottom polygon");
				return null;
			}
			Facet newFacet = new Facet(part[start2], part[(start2+1)%base], part[(start2+base-1)%base]);
			counter++;
			newFacet.data = counter;
			bottomEndCap.addElement(newFacet);
			// This base reduces by one
			for (int a = start2+1; a < base; a++) {
				part[a-1] = part[a];
			}
		}
		// Reset for the bottom row
		for (int b = 0; b < size; b++) {
			pts[0][b].coordinates[0] = 	rowBottom[b*3+0];
			pts[0][b].coordinates[1] = 	rowBottom[b*3+1];
			pts[0][b].coordinates[2] = 	rowBottom[b*3+2];
		}
		// Now connect the polygons that make up the bottom endcap
		for (int b = 0; b < bottomEndCap.size(); b++) {
			Facet facet1 = (Facet)bottomEndCap.elementAt(b);
			Vertex v1 = facet1.corner[0];
			Vertex v2 = facet1.corner[1];
			Vertex v3 = facet1.corner[2];
			
			// Find all other facets that share an edge with this facet
			for (int a = 0; a < bottomEndCap.size(); a++) {
				if (b == a) continue;
				Facet facet2 = (Facet)bottomEndCap.elementAt(a);
				for (int k = 0; k < 3; k++) {
					Vertex vertex1 = facet2.corner[k];
					Vertex vertex2 = facet2.corner[(k+1)%3];
					if ((vertex1 == v1) || (vertex1 == v2) || (vertex1 == v3)) {
						if ((vertex2 == v1) || (vertex2 == v2) || (vertex2 == v3)) {
							facet2.neighbor[k] = facet1;
						}
					}
				}
			}
		}
		
		for (int h = 0; h < bottomEndCap.size(); h++) {
			Facet facet = (Facet)bottomEndCap.elementAt(h);
			for (int t = 0; t < 3; t++) {
				if (facet.neighbor[t] != null) continue;
				// These corners are on the side wall
				int edge1 = facet.corner[t].data;
				int edge2 = facet.corner[(t+1)%3].data;
				edge1 = (edge1-1)%size;
				edge2 = (edge2-1)%size;
				if (edge1 > edge2) {
					int temp = edge1;
					edge1 = edge2;
					edge2 = temp;
				}
				if (edge1 != edge2-1) {
					edge1 = edge2;
				}
				rects[0][edge1].setLowerNeighbor(facet);
				// For the bottom band the lower triangle is the left one, unless leftIsUpper, in
				// which case it is the right one.
				Facet left1 = rects[0][edge1].left;
				if (rects[0][edge1].leftIsUpper) left1 = rects[0][edge1].right;
				facet.neighbor[t] = left1;
			}
		}
		
		// Gather now for the final build
		ArrayList vertexList = new ArrayList();
		ArrayList facetList = new ArrayList();

		// Side grid
		for (int a = 0; a < size; a++) {
			for (int b = 0; b < size; b++) {
				vertexList.add(pts[a][b]);
				if (a != size-1) {
					facetList.add(rects[a][b].left);
					facetList.add(rects[a][b].right);
				}
			}
		}
		// The facet counter
		int topCounter = 100000000;
		int topCounter2 = -1;
		// Top endcap
		for (int b = 0; b < topEndCap2.size(); b++) {
			Facet facet1 = (Facet)topEndCap2.elementAt(b);
			// Discarded cap facets are left out of the list.
			if (facet1.isDiscarded()) continue;
			if (topCounter > facet1.data) topCounter = facet1.data;
			if (topCounter2 < facet1.data) topCounter2 = facet1.data;
			facetList.add(facet1);
		}
		int bottomCounter = 100000000;
		int bottomCounter2 = -1;
		// Bottom endcap
		for (int b = 0; b < bottomEndCap.size(); b++) {
			Facet facet1 = (Facet)bottomEndCap.elementAt(b);
			if (facet1.isDiscarded()) continue;
			if (bottomCounter > facet1.data) bottomCounter = facet1.data;
			if (bottomCounter2 < facet1.data) bottomCounter2 = facet1.data;
			facetList.add(facet1);
		}
		
		// Report improper neighbor relationships
		for (int b = 0; b < facetList.size(); b++) {
			Facet facet1 = (Facet)facetList.get(b);
			for (int l = 0; l < 3; l++) {
				if (facet1.neighbor[l] == null || facet1.neighbor[l].isDiscarded()) {
					if (facet1.neighbor[l] == null) {
						System.err.println("Face "+facet1.data+" neighbor "+l+" is null");
					}
					else {
						System.err.println("Face "+facet1.data+" neighbor "+l+" is discarded");
					}
					System.err.println("Edge between vertex "+facet1.corner[l].data+" and "+facet1.corner[(l+1)%3].data);
					continue;
				}
				Facet facet2 = facet1.neighbor[l];
				int counterZ = 0;
				for (int t = 0; t < 3; t++) {
					if (facet2.neighbor[t] == facet1) {
						counterZ++;
					}
				}
				if (counterZ != 1) {
					System.err.println("Facet "+facet1.data+" has neighbor "+facet2.data+", but the neighbor has facet "+counterZ+" times in its list");
				}
			}
		}
		
		// Build the scene object
		tetra = new Tetrahedron[facetList.size()];
		return buildStructure(vertexList, facetList, centroid, 
				colorSpaces, tetra, scale, convexVolume, numColors, colors, 
				pixelCounts, imageModule, view3D, triangleAppearance);
	}
	
	/**
	 * Turns the hull into scene objects. Each vertex becomes a SegmentObject3D joined to a grey
	 * centre object, and each facet becomes a tetrahedron with the centre as its fourth corner.
	 * Neighbours are copied from the facets, the volume is summed into the label, and each colour
	 * is located in a tetrahedron. When pixelCounts is non-null, colours are also assigned to hull
	 * vertices and a MovingObject goes into branch group 0 and the image gamuts; otherwise the
	 * tetrahedra go to the device gamuts. Branch group 1 gets the triangle shapes.
	 */
	public static BranchGroup[] buildStructure(ArrayList vertexList, ArrayList facetList, float[] centroid, ColorSpace3D[] colorSpaces, 
			Tetrahedron[] tetra, float[] scale, JLabel convexVolume,
			int numColors, float[][] colors, int[] pixelCounts,
			ImageModule imageModule, View3D view3D, 
			TriangleAppearance appearanceControl) {
		BranchGroup[] group = new BranchGroup[2];
		group[0] = new BranchGroup();
		group[1] = new BranchGroup();
		
		// Add the hull triangles to the scene graph
		IndexedTriangleArray triangles = new IndexedTriangleArray(vertexList.size(),GeometryArray.COORDINATES | GeometryArray.COLOR_3,facetList.size()*3);
		PointArray points = new PointArray(vertexList.size(),GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		GeometryArray[] geometryArrays = new GeometryArray[2];
		geometryArrays[0] = triangles;
		geometryArrays[1] = points;
		SegmentObject3D[] newObject = new SegmentObject3D[vertexList.size()];
		
		// Fixed grey for the centre object.
		byte[] centroidColor = new byte[3];
		centroidColor[0] = 127;
		centroidColor[1] = 127;
		centroidColor[2] = 127;
		BasicObject3D centroidObject = new BasicObject3D(0, new float[]{centroid[0], centroid[1], centroid[2]}, centroidColor, 0, null);
		for (int a = 0; a < newObject.length; a++) {
			Vertex vertex = (Vertex)vertexList.get(a);
			// Each vertex object is built from the centre object's position, its own coordinates
			// and their sRGB colour from colorSpaces[1], and is given both geometry arrays with
			// positions {0,1} and index a in each.
			newObject[a] = new SegmentObject3D(centroidObject.getPositionReference(), 0, 
					new float[]{(float)vertex.coordinates[0],
								(float)vertex.coordinates[1],
								(float)vertex.coordinates[2]},
					colorSpaces[1].toSRGB(new float[]{(float)vertex.coordinates[0],
								(float)vertex.coordinates[1],
								(float)vertex.coordinates[2]}),
								new int[]{0,1},
								new int[]{a,a},
								geometryArrays);
			triangles.setCoordinate(a, newObject[a].getPositionReference());
			points.setCoordinate(a, newObject[a].getPositionReference());
			triangles.setColor(a, newObject[a].getColorReference());
		}
		
		// Vertex data values are 1-based indices into the geometry
		for (int i = 0; i < facetList.size(); i++) {
			Facet facet = (Facet)facetList.get(i);
			for (int a = 0; a < 3; a++) {
				// Vertex data is 1-based, so subtracting 1 gives the slot set in the loop above.
				triangles.setCoordinateIndex(3*i+a, (facet.corner[a].data-1));
				triangles.setColorIndex(3*i+a, (facet.corner[a].data-1));
			}
		}

		// Add a pointer to each tetrahedron to the segments
		for (int a = 0; a < tetra.length; a++) {
			int segment1 = ((Facet)facetList.get(a)).corner[0].data-1;
			int segment2 = ((Facet)facetList.get(a)).corner[1].data-1;
			int segment3 = ((Facet)facetList.get(a)).corner[2].data-1;
			// Corners go in as 0, 2, 1, reversing the facet's winding for the tetrahedron, and the
			// neighbour slots below are filled in reverse order as well.
			tetra[a] = new Tetrahedron(centroidObject,
					newObject[segment1],
					newObject[segment3],
					newObject[segment2]);
			newObject[segment1].addTetrahedron(tetra[a]);
			newObject[segment3].addTetrahedron(tetra[a]);
			newObject[segment2].addTetrahedron(tetra[a]);
		}
		// Called once every tetrahedron has been added to each vertex object.
		for (int b = 0; b < newObject.length; b++) {
			newObject[b].finalizeTetrahedrons();
		}

		// Set neighbors from the facet neighbors in reverse order
		for (int a = 0; a < tetra.length; a++) {
			// neighbor.data - 1 is used as the index into tetra, which holds only while each
			// facet's data is 1 plus its position in facetList.
			tetra[a].setNeighbor(0, tetra[((Facet)facetList.get(a)).neighbor[2].data-1]);
			tetra[a].setNeighbor(1, tetra[((Facet)facetList.get(a)).neighbor[1].data-1]);
			tetra[a].setNeighbor(2, tetra[((Facet)facetList.get(a)).neighbor[0].data-1]);
		}
		boolean tetrahedraPass = true;
		// Printed checks: no repeated neighbour, no missing one, and each neighbour pointing back
		// to this tetrahedron.
		for (int a = 0; a < tetra.length; a++) {
			if ((tetra[a].getNeighbor(0) == tetra[a].getNeighbor(1)) || (tetra[a].getNeighbor(0) == tetra[a].getNeighbor(2)) || (tetra[a].getNeighbor(1) == tetra[a].getNeighbor(2))) {
				System.out.println("Tetra "+a+" has the same neighbor more than"+" once in its neighbor list");
			}
			for (int b = 0; b < 3; b++) {
				if (tetra[a].getNeighbor(b) == null) {
					System.out.println("Tetra "+a+" is missing neighbor "+b);
				}
				else {
					Tetrahedron neighbor = tetra[a].getNeighbor(b);
					boolean found = false;
					for (int c = 0; c < 3; c++) {
						if (neighbor.getNeighbor(c) == tetra[a]) {
							found = true;
						}
					}
					if (!found) {
						System.out.println("Tetra "+a+"has neighbor "+b+", not good");
					}
				}
			}
		}
		// test(true) runs first; only if some tetrahedron fails is every one rerun with
		// test(false), and only a failure there shows the error dialog.
		for (int a = 0; a < tetra.length; a++) {
			if (tetra[a] != null) {
				if (!tetra[a].test(true)) {
					tetrahedraPass = false;
					System.err.println("Problem with tetra "+a);
				}
			}
		}
		if (tetrahedraPass == false) {
			tetrahedraPass = true;
			for (int a = 0; a < tetra.length; a++) {
				if (tetra[a] != null && !tetra[a].test(false)) {
					tetrahedraPass = false;
				}
			}
		}
		if (tetrahedraPass == false) {
			SystemManager.displayError("Error","Error building tetrahedron structure");
		}
		
		float volume = 0f;
		float[][] transformMatrix = new float[4][4];
		// Sums ConvexHullVisualization3D.volume over all tetrahedra, reusing one 4×4 matrix.
		for (int a = 0; a < tetra.length; a++) {
			volume += ConvexHullVisualization3D.volume(tetra[a], scale, transformMatrix);
		}
		convexVolume.setText(Float.toString(volume));
		Tetrahedron[] found = new Tetrahedron[numColors];
		// Each search starts from the tetrahedron that held the previous colour.
		Tetrahedron startTetra = tetra[0];

		for (int a = 0; a < numColors; a++) {
			try {
				// The search uses the raw colors[1] values, which are unscaled like the hull after
				// rescaling.
				Tetrahedron returnCode = startTetra.findSegmentTetrahedron(null, (float)colors[1][3*a+0], (float)colors[1][3*a+1], (float)colors[1][3*a+2]);
				found[a] = returnCode;
				startTetra = returnCode;
				startTetra.addColor();
			}
			catch (StackOverflowError e) {
				// Fall back to testing every tetrahedron
				e.printStackTrace();
				System.out.println("Alternative method");
				for (int d = 0; d < tetra.length; d++) {
					if (tetra[d].isInSegment((float)colors[1][3*a+0], (float)colors[1][3*a+1], (float)colors[1][3*a+2])) {
						found[a] = tetra[d];
						tetra[d].addColor();
						break;
					}
				}
				System.out.println("Unable to find a suitable tetrahedron");
			}
		}

		// The no-argument addColor calls above run once per located colour before
		// finalizeColorIndices; the indexed addColor below runs after it.
		for (int a = 0; a < tetra.length; a++) {
			tetra[a].finalizeColorIndices();
		}

		for (int a = 0; a < numColors; a++) {
			if (found[a] == null) {
				continue;
			}
			found[a].addColor(a, new float[]{(float)colors[1][3*a+0], (float)colors[1][3*a+1], (float)colors[1][3*a+2]});
		}
		
		// If color indices exist then those color values were for image pixels
		if (pixelCounts != null) {
			// Each colour also belongs to the segment of the hull point nearest to it among the
			// outer corners of its tetrahedron; the Segment interaction moves a segment's colours.
			IdentityHashMap<Tetrahedron, Integer> tetraIndex = new IdentityHashMap<Tetrahedron, Integer>();
			for (int a = 0; a < tetra.length; a++) {
				tetraIndex.put(tetra[a], a);
			}
			int[] segmentOf = new int[numColors];
			int[] segmentSize = new int[newObject.length];
			for (int a = 0; a < numColors; a++) {
				segmentOf[a] = -1;
				if (found[a] == null) continue;
				Vertex[] corners = ((Facet)facetList.get(tetraIndex.get(found[a]))).corner;
				float nearest = Float.MAX_VALUE;
				// The colour joins the closest of the facet's three hull corners by squared
				// distance; data - 1 turns that corner into a vertex index.
				for (int k = 0; k < 3; k++) {
					float dx = (float)corners[k].coordinates[0]-colors[1][3*a+0];
					float dy = (float)corners[k].coordinates[1]-colors[1][3*a+1];
					float dz = (float)corners[k].coordinates[2]-colors[1][3*a+2];
					if (dx*dx+dy*dy+dz*dz < nearest) {
						nearest = dx*dx+dy*dy+dz*dz;
						segmentOf[a] = corners[k].data-1;
					}
				}
				segmentSize[segmentOf[a]]++;
			}
			// Arrays are sized from the counts before the second pass fills them.
			for (int b = 0; b < newObject.length; b++) {
				newObject[b].setColorIndex(new int[segmentSize[b]]);
			}
			for (int a = 0; a < numColors; a++) {
				if (segmentOf[a] >= 0) newObject[segmentOf[a]].addColor(a);
			}
			// Bundles the colours, colour space, image, vertex objects, tetrahedra and geometry
			// into one scene node placed under branch group 0.
			MovingObject movingObject = new MovingObject();
			movingObject.setColors(colors[1]);
			movingObject.setColorSpace(colorSpaces[1]);
			movingObject.setImage2D(imageModule.getImage2D());
			movingObject.setObjects(newObject);
			movingObject.setTetrahedrons(tetra);
			movingObject.setStart(0);
			movingObject.setGeometryArrays(geometryArrays);
			StandardVisualization3D.setCapability(points);
			StandardVisualization3D.setCapability(triangles);
			movingObject.setGeometry(points);
			movingObject.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
			group[0].addChild(movingObject);
			view3D.getImageGamuts().add(movingObject);
		}
		else {
			// Without pixel counts, the tetrahedra are registered as a device gamut instead.
			view3D.getDeviceGamuts().add(tetra);
		}
		
		Shape3D[] shapes = appearanceControl.getShapes(triangles);
		for (int a = 0; a < shapes.length; a++) {
			group[1].addChild(shapes[a]);
		}
		
		return group;
	}
	
	/**
	 * Euclidean distance from the centre to the point at offset.
	 */
	public static final float radius(float[] model, int offset, float[] centroid) {
		float diffX = model[offset]-centroid[0];
		float diffY = model[offset+1]-centroid[1];
		float diffZ = model[offset+2]-centroid[2];
		return (float)Math.sqrt(diffX*diffX+diffY*diffY+diffZ*diffZ);
	}
	
	/**
	 * Azimuth about the y axis: atan of the x offset over the z offset, with quadrant corrections,
	 * gives an angle in [0, 2π), which is then mirrored as 2π minus it. A point straight along +z
	 * gives 0, mirrored to 2π and capped at 6.2831845, which still bins to the last column. A zero
	 * z offset is replaced by a tiny value so the division stays finite.
	 */
	public static final float alpha(float[] model, int offset, float[] centroid) {
		float x = model[offset+2]-centroid[2];
		float y = model[offset]-centroid[0];
		if (x == 0) x = 0.00000000000001f;
		float theta = (float)Math.atan(y/x);
		if ( (y<0) && (x>0)) {
			theta += 2f*(float)Math.PI;
		}
		else if (x < 0) {
			theta += (float)Math.PI;
		}
		float alpha = 2f*(float)Math.PI-theta;
		if (alpha < 0f) alpha = 0f;
		if (alpha >= 6.2831845f) {
			alpha = 6.2831845f;
		}
		return alpha;
	}
	
	/**
	 * The same quadrant-corrected angle in the plane of red and blue about 0.5, without the
	 * mirroring: red 1 and blue 0.5 give π/2.
	 */
	public static final float hue(float red, float blue) {
		float x = blue-0.5f;
		float y = red-0.5f;
		if (x == 0) x = 0.00000000000001f;
		float theta = (float)Math.atan(y/x);
		if ( (y<0) && (x>0)) {
			theta += 2f*(float)Math.PI;
		}
		else if (x < 0) {
			theta += (float)Math.PI;
		}
		if (theta >= 6.2831845f) {
			theta = 6.2831845f;
		}
		return theta;
	}
	
	/**
	 * Polar angle from the downward y axis: π/2 plus asin of the y offset over the distance. A
	 * point straight below the centre gives 0, one level with it gives π/2, and one straight above
	 * gives π. A point at the centre has y offset 0 and gives π/2.
	 */
	public static final float theta(float[] model, int offset, float[] centroid) {
		float[] point = new float[3];
		point[0] = model[offset+2]-centroid[2];
		point[1] = model[offset]-centroid[0];
		point[2] = model[offset+1]-centroid[1];
		Vector3f vector = new Vector3f(point);
		float magnitude = vector.length();
		if (magnitude == 0) magnitude = 0.00000000000001f;
		float theta = (float)(0.5f*Math.PI+Math.asin(point[2]/magnitude));
		if (theta >= 3.1415915f) theta = 3.1415918f;
		return theta;
	}

	/**
	 * Voxelises the tetrahedra from the most recent createSceneObject call.
	 */
	public BitSet getVoxel(int gridSize) {
		return ConvexHullVisualization3D.getVoxel(gridSize, tetra);
	}
	
	public String getName() {
		return "Segment Maxima";
	}
	
	public int getPriority() {
		return 3;
	}
	
	public void deInitialize() {
	}
	public void clearMemory() {
	}

	/**
	 * Returns the parameter panel for visualization-specific input
	 * parameters.
	 */
	public Component getParameterPanel() {
		// Built once and reused, so the controls that createSceneObject reads exist after the
		// first call.
		if (parameterPanel==null) {
			createParameterPanel();
		}
		return parameterPanel;
	}
	/**
	 * Creates the detail and smooth boxes, the volume label and the triangle appearance control
	 * that createSceneObject and buildStructure use.
	 */
	private void createParameterPanel() {
		parameterPanel = new JPanel(new BorderLayout());
		JPanel panel1 = new JPanel();
		panel1.setLayout(new BoxLayout(panel1, BoxLayout.Y_AXIS));
		parameterPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(),"Segment Maxima"));
		// 46 entries, 5 through 50, so the selected index plus 5 equals the shown number.
		String[] detailOptions = new String[46];
		for (int a = 0; a < detailOptions.length; a++) {
			detailOptions[a] = Integer.toString(5+a);
		}
		chooseDetail = new JComboBox(detailOptions);
		// The chosen entry is the number of smoothing passes.
		String[] smoothOptions = new String[]{"0","1","2","3","4","5","6","7","8","10"};
		chooseSmooth = new JComboBox(smoothOptions);
		JPanel options = new JPanel(new GridLayout(0, 1));
		JPanel sizePanel = new JPanel(new GridLayout(1, 2));
		sizePanel.add(new JLabel("Detail"));
		sizePanel.add(chooseDetail);
		options.add(sizePanel);
		JPanel smoothPanel = new JPanel(new GridLayout(1, 2));
		smoothPanel.add(new JLabel("Smooth"));
		smoothPanel.add(chooseSmooth);
		options.add(smoothPanel);
		// Shows 0 until a build writes the volume.
		convexVolume = new JLabel("0");
		convexVolume.setHorizontalAlignment(JLabel.RIGHT);
		JPanel volumePanel = new JPanel(new GridLayout(1, 2));
		volumePanel.add(new JLabel("Volume"));
		volumePanel.add(convexVolume);
		options.add(volumePanel);
		panel1.add(options);
		triangleAppearance = new TriangleAppearance();
		panel1.add(triangleAppearance);
		parameterPanel.add(panel1, BorderLayout.NORTH);
		parameterPanel.add(new JPanel(), BorderLayout.CENTER);
	}
	
	/**
	 * Always returns true.
	 */
	public boolean checkParams() {
		return true;
	}
}
