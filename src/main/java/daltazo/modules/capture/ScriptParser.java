package daltazo.modules.capture;

import daltazo.managers.SystemManager;

import java.util.StringTokenizer;
import java.util.Vector;

/** creates interpolators for the movie saver
 **/
public abstract class ScriptParser {


	/** parses the given script. returns a vector of interpolators
	 parsing stops on first parse error
	 **/
	public static Vector parse(String script) {

		Vector result = new Vector();
		MovieInterpolator curr = new MovieInterpolator();

		//no result structure if null script
		if (script == null || script.equals("")) {
			return result;
		}

		//load the structure into a vector
		Vector tokens = scanner(script.toLowerCase(), "\n");

		String currTok = tokens.size() > 0 ? (String) tokens.remove(0) : null;
		while (currTok != null) {

			// Keywords match by prefix on lowercased lines. "next" closes the current interpolator
			// and "go" closes it and stops. Without "go", only interpolators closed by "next" are
			// returned.
			if (currTok.startsWith("move")) {

				StringTokenizer tok = new StringTokenizer(currTok, " ");
				try {
					// The first token is the keyword. Exactly three numbers must follow and extra
					// tokens are ignored. Fewer numbers throw and count as a parse error.
					tok.nextToken();
					float x = Float.parseFloat(tok.nextToken());
					float y = Float.parseFloat(tok.nextToken());
					float z = Float.parseFloat(tok.nextToken());
					curr.setXTrans(x);
					curr.setYTrans(y);
					curr.setZTrans(z);
				} catch (Exception e) {
					SystemManager.displayError("Error", "Parse error:\n" + currTok);
					break;
				}

			} else if (currTok.startsWith("rotate")) {

				StringTokenizer tok = new StringTokenizer(currTok, " ");

				try {
					tok.nextToken();
					float x = Float.parseFloat(tok.nextToken());
					float y = Float.parseFloat(tok.nextToken());
					float z = Float.parseFloat(tok.nextToken());
					curr.setXRot(x);
					curr.setYRot(y);
					curr.setZRot(z);
				} catch (Exception e) {
					SystemManager.displayError("Error", "Parse error:\n" + currTok);
					break;
				}

			} else if (currTok.startsWith("next")) {

				result.add(curr);
				curr = new MovieInterpolator();

			} else if (currTok.startsWith("frames")) {

				try {
					// Index 7 skips "frames" and one separator, so "frames 30" gives 30. A bare
					// "frames" throws here and counts as a parse error.
					curr.setFrames(Integer.parseInt(currTok.substring(7, currTok.length())));
				} catch (Exception e) {
					SystemManager.displayError("Error", "Parse error:\n" + currTok);
					break;
				}


			} else if (currTok.startsWith("go")) {

				result.add(curr);
				break;

			} else {

				// On any error the interpolators collected so far are returned, without the
				// current one.
				SystemManager.displayError("Error", "Parse error:\n" + currTok);
				break;

			}

			//iterate
			if (tokens.size() > 0) {
				currTok = (String) tokens.remove(0);
			} else {
				currTok = null;
			}

		}//end while

		return result;

	}


	/** parses the string, returns a vector of its tokens from beginning
	 to the end
	 **/
	public static Vector scanner(String input, String delimiter) {

		Vector result = new Vector();
		StringTokenizer tok = new StringTokenizer(input, delimiter, false);

		while (tok.hasMoreTokens()) {
			result.add(tok.nextToken());
		}

		return result;

	}


}
