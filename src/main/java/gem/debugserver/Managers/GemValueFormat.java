/*
 * Extends lsp4j's ValueFormat with a plain binary flag, false by default, beside the inherited hex
 * flag.
 */
package gem.debugserver.Managers;

import org.eclipse.lsp4j.debug.ValueFormat;

/**
 * The DAP value format with a binary flag beside hex.
 */
public class GemValueFormat extends ValueFormat {
	
	private boolean _binary = false;
	
	public boolean getBinary() {return _binary;}
	public void setBinary(boolean binary) {_binary = binary;}
}
