/*
 * Static wrapper over one java.util.logging logger: trace logs at FINEST, error at SEVERE, so
 * default settings hide trace.
 */
package gem.debugserver;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LOGGER {
	
	private static final Logger _logger = Logger.getLogger("gem.debugserver");
	
	static public void trace(String message) {_logger.log(Level.FINEST, message);}
	static public void error(String message) {_logger.log(Level.SEVERE, message);}
}
