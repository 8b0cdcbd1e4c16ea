package daltazo.modules.generic;

/**
 * This interface has to be implemented for each gamut data structure even if the 
 * extraction algorithm follows later in the pipeline, because the data has to be
 * transported around.
 */
public interface GamutData {
	/**
	 * The file name travels with the data so consumers can label its origin.
	 */
	public String getFileName();
	 
	public float[] getData();	
}
