package daltazo.modules.regression;

import java.io.BufferedReader;
import java.util.ArrayList;

/**
 * A helper class that reads groups of six numbers from a text stream and
 * scales each component by its maximum.
 */
public abstract class ColorReader {

	/**
	 * Returns null when the stream is empty or holds fewer than six numbers; trailing numbers that
	 * do not fill a group of six are dropped.
	 */
	public static float[][] read(BufferedReader in, float[] max) {
		boolean abort = false;		
		String line = "";
		int lastNonNumber = -1;
		
		ArrayList colorV = new ArrayList();
		int counter = 0;		

		// Read all data.
		StringBuffer sb = new StringBuffer();
		StringBuffer curr = new StringBuffer(50);
		
		// Lines are joined with a space so a number at the end of one line never runs into the
		// first number of the next.
		try {
			while ((line = in.readLine()) != null) {
				sb.append(" ");
				sb.append(line);
			}
		}
		catch (Exception e) {
			// A read that fails partway gives no colour set, not a partial one.
			return null;
		}
		
		
		if (sb.length() <= 0) 
			return null;
		
		// The loop ends only through an exception: running past the end of the buffer, or a
		// malformed token such as "1.2.3", stops reading.
		while (abort == false) {
			// Read components.
			try {
				int start = -1;
				int stop = -1;
				
				// Look for number pattern.
				for (int i = lastNonNumber + 1; start == -1; i++) {
					char currentCharacter = sb.charAt(i);
					if (currentCharacter >= '0' && currentCharacter <= '9') {
						start = i;
						break;
					}
				}
				
				// Look for end of number pattern.
				for (int i = start; stop == -1; i++) {
					char currentCharacter;
					try {
						currentCharacter = sb.charAt(i);
					}
					catch (Exception e) {
						// Past the end of the buffer a space is assumed, so a number at the very
						// end still gets a stop index.
						currentCharacter = ' ';
					}
					
					if ((currentCharacter < '0' || currentCharacter > '9') 
						&& currentCharacter != '.') {
						stop = i;
						lastNonNumber = stop;
						break;
					}
				}
				
				
				float comp = Float.parseFloat(sb.substring(start, stop));
				colorV.add(new Float(comp));
				counter++;
			}
			catch (Exception e) {
				abort = true;
			}
		}

		
		if (counter < 6)
			return null;
		
		// Each component j is divided by max[j], so max needs at least six entries and zeros there
		// give infinity or NaN.
		float[][] col = new float[counter / 6][6]; 
		for (int i = 0; i < counter / 6; i++)
			for (int j = 0; j < 6; j++) 
				col[i][j] = ((Float)colorV.get(i * 6 + j)).floatValue() / max[j];
		
		return col;
	}
}
