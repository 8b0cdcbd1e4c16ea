package daltazo.triangulation;

/**
 * A point of any dimension. The hull builders lift points by one dimension with addDimension and
 * keep their own bookkeeping in the package fields.
 */
public class Vertex {
    public double[] coordinates;
    /** A caller's tag: an index into its own lists, or a grid cell. */
    public int data;
    /** Set while the point belongs to the outside set of a hull facet. */
    boolean isAssigned;

    public Vertex() {
        // Three dimensions by default.
        coordinates = new double[3];
    }

    public Vertex(double x, double y) {
        coordinates = new double[]{x, y};
    }

    public Vertex(double x, double y, double z) {
        coordinates = new double[]{x, y, z};
    }

    public Vertex(double x, double y, double z, double w) {
        coordinates = new double[]{x, y, z, w};
    }

    public void set(double x, double y, double z) {
        coordinates[0] = x;
        coordinates[1] = y;
        coordinates[2] = z;
    }

    /** Returns this minus v as a new vertex; this one is unchanged. */
    public Vertex subtract(Vertex v) {
        Vertex r = new Vertex();
        // The result has this vertex's dimension, so v needs at least as many coordinates.
        r.coordinates = new double[coordinates.length];
        for (int i = 0; i < coordinates.length; i++)
            r.coordinates[i] = coordinates[i] - v.coordinates[i];
        return r;
    }

    /** The cross product of the first three coordinates. */
    public Vertex cross(Vertex v) {
        double[] a = coordinates, b = v.coordinates;
        // Always three-dimensional; any further coordinates are ignored.
        return new Vertex(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]);
    }

    /** Returns a unit-length copy; a zero vector stays zero. */
    public Vertex normalize() {
        double length = Math.sqrt(dot(this));
        Vertex r = new Vertex();
        // Cloned, so this vertex keeps its own coordinates.
        r.coordinates = coordinates.clone();
        if (length > 0)
            for (int i = 0; i < coordinates.length; i++)
                r.coordinates[i] /= length;
        return r;
    }

    /** The dot product over this vertex's dimension. */
    public double dot(Vertex v) {
        double sum = 0;
        for (int i = 0; i < coordinates.length; i++)
            sum += coordinates[i] * v.coordinates[i];
        return sum;
    }

    /** Appends the sum of the squares of the coordinates, lifting the point onto a paraboloid. */
    public void addDimension() {
        double[] lifted = new double[coordinates.length + 1];
        System.arraycopy(coordinates, 0, lifted, 0, coordinates.length);
        // dot(this) is taken before the array is replaced. (1,2,3) becomes (1,2,3,14).
        lifted[coordinates.length] = dot(this);
        coordinates = lifted;
    }
}
