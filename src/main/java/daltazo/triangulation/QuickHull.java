/*
 * Builds a 3D hull of triangular facets in the quickhull manner. build3D reorders the input array
 * and seeds two back-to-back facets. It then works through its queue: each live facet with
 * associated vertices gives up its extreme vertex, visit floods the facets that vertex is outside
 * of and gathers the horizon, and a fan of new facets replaces them. Visits are stamped with the
 * static Facet.seq, and Vertex.isAssigned marks points already handed to a facet.
 */
package daltazo.triangulation;

public class QuickHull {
    /**
     * Swaps in place: a vertex with greater x than slot 0 moves there, and one with smaller x than
     * slot 1 moves there. The array therefore needs at least two entries.
     */
    private void locateMaxAndMin(Vertex[] vertices) {
        for (int i=0; i<vertices.length; i++) {
            if (vertices[i].coordinates[0] > vertices[0].coordinates[0]) {
                Vertex v = vertices[0];
                vertices[0] = vertices[i];
                vertices[i] = v;
            }
            if (vertices[i].coordinates[0] < vertices[1].coordinates[0]) {
                Vertex v = vertices[1];
                vertices[1] = vertices[i];
                vertices[i] = v;
            }
        }
    }

    /**
     * Depth-first walk from a discarded facet. A neighbor first reached this round and outside p
     * is discarded and expanded. Any other live neighbor yields a horizon edge from corner[i] to
     * corner[i+1], because neighbor[i] lies across that edge.
     */
    private void visit(Facet f, OptimizedVector facetSet, OptimizedVector edgeSet, Vertex p, int time) {
        
        facetSet.append(f.associatedVertices);
        for (int i=0; i<3; i++) {
            Facet n = f.neighbor[i];
            if (! n.discarded) {
                if (n.lastVisit < time) {
                    n.lastVisit = time;
                    if (n.outside(p)) {
                        n.discarded = true;
                        visit(n, facetSet, edgeSet, p, time);
                    } else
                        edgeSet.addElement(new Edge(f.corner[i],f.corner[(i+1)%3],n));
                } else
                    edgeSet.addElement(new Edge(f.corner[i],f.corner[(i+1)%3],n));
            }
        }
    }

    public OptimizedVector build3D(Vertex[] vertices) {
        OptimizedVector queue = new OptimizedVector(1000);

        locateMaxAndMin(vertices);
        HyperPlane plane = new HyperPlane(vertices[0],vertices[1]);
        // The third seed is the vertex farthest on the positive side of the vertical plane through
        // the first two.
        double d = plane.normal.dot(vertices[2]);
        {
            for (int i=3; i<vertices.length; i++) {
                double e;
                if ((e = plane.normal.dot(vertices[i])) > d) {
                    Vertex v = vertices[2];
                    vertices[2] = vertices[i];
                    vertices[i] = v;
                    d = e;
                }
            }
        }

        Facet f1;
        Facet f2;
        queue.addElement(f1 = new Facet(vertices[0], vertices[1], vertices[2]));
        queue.addElement(f2 = new Facet(vertices[0], vertices[2], vertices[1]));
        for (int i=0; i<3; i++) {
            f1.neighbor[i] = f2;
            f2.neighbor[i] = f1;
        }
        for (int i=3; i<vertices.length; i++) {
            if (! f1.add(vertices[i]))
                f2.add(vertices[i]);
        }

        
        OptimizedVector pointsBelow = new OptimizedVector(100);
        OptimizedVector horizon = new OptimizedVector(20);
        
        // queue.size() is read again on every pass, so facets appended below are processed too;
        // the returned queue still holds discarded facets.
        for (int i=0; i<queue.size(); i++) {
            int queueSize = queue.size();
            pointsBelow.clear();
            Facet f = (Facet) queue.elementAt(i);

            if ((! f.discarded) && (f.associatedVertices.size() != 0)) {
                Vertex p = f.extreme();
                horizon.clear();
	    
                f.discarded = true;
                f.lastVisit = ++Facet.seq;
                visit(f,pointsBelow,horizon,p,Facet.seq);
	    
                for (int j=0; j<horizon.size(); j++) {
                    Edge e = (Edge) horizon.elementAt(j);
                    Facet nf = new Facet(e.start, e.end, p);
                    // Edge 0 of the new facet runs from start to end; the outside facet's slot k
                    // with corner[k] == end is the same edge run backwards.
                    nf.neighbor[0] = e.outside;
                    e.inside = nf;
                    for (int k=0; k<3; k++)
                        if (e.outside.corner[k] == e.end) {
                            e.outside.neighbor[k] = nf;
                            break;
                        }
                    queue.addElement(nf);
                }
                // link each new facet to the new facet on the following horizon edge
                int e = 0; 
                while (e < horizon.size()) {
                    Edge ce = (Edge) horizon.elementAt(e);
                    Facet cf = ce.inside;
                    int k = 0; 
                    // Relies on the horizon forming a closed loop; slot 1 (end to p) of cf meets
                    // slot 2 (p to start) of the next edge's facet.
                    while (true) 
                    { 
                        Edge be = (Edge) horizon.elementAt(k); 
                        if (be.start == ce.end) 
                        { 
                            Facet bf = be.inside; 
                            cf.neighbor[1] = bf; 
                            bf.neighbor[2] = cf; 
                            e++; 
                            break; 
                        } 
                        k++; 
                    } 
                } 
	    
                for (int j=0; j<pointsBelow.size(); j++)
                    ((Vertex) pointsBelow.elementAt(j)).isAssigned = false;

                // Starts at the facet that was last before this step. p is skipped, and each point
                // goes to the first facet whose add accepts it.
                for (int j=queueSize-1; j<queue.size(); j++) {
                    Facet fj = (Facet) queue.elementAt(j);
                    if (! fj.discarded) {
                        for (int k=0; k<pointsBelow.size(); k++) {
                            Vertex p1 = (Vertex) pointsBelow.elementAt(k);
                            if ((! p1.isAssigned) && (p != p1))
                                p1.isAssigned = fj.add(p1);
                        }
                    }
                }
            }
        }
        return queue;
    }
}
