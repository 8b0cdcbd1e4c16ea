package daltazo.triangulation;

/**
 * A horizon edge of the 3D hull: from start to end on a facet that stays, and the new facet built
 * on it.
 */
class Edge {
    Vertex start, end;
    Facet outside;
    /**
     * Left null by the constructor; the facet built on this edge goes here.
     */
    Facet inside;

    Edge(Vertex start, Vertex end, Facet outside) {
        this.start = start;
        this.end = end;
        this.outside = outside;
    }
}
