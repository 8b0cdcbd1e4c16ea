package daltazo.image2d;

/**
 * Error diffusion kernels: a weight per neighbour and its {dx, dy} offset, towards pixels later
 * in scan order.
 */
public class ErrorDiffusion {
    /**
     * The weights add up to 16/16, so all of the error is passed on.
     */
    public static final float[] FLOYD_STEINBERG_WEIGHTS = {7f / 16f, 3f / 16f, 5f / 16f, 1f / 16f};
    /**
     * Entry i goes with weight i: right, below-left, below and below-right.
     */
    public static final int[][] FLOYD_STEINBERG_INDICES = {{1, 0}, {-1, 1}, {0, 1}, {1, 1}};
}
