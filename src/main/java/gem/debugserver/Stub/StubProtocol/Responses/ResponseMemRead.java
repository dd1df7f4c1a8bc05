/*
 * Splits the reply on spaces; only "MR" followed by at least one number validates, else values
 * stay empty. For example "MR 100 42" gives {100, 42}. A non-numeric field makes the constructor
 * throw NumberFormatException.
 */
package gem.debugserver.Stub.StubProtocol.Responses;

/**
 * The reply to "MR address count": "MR address cell1 ... cellN", or "ER reason" when refused.
 * getValues() holds the echoed address, then the cells.
 */
public class ResponseMemRead {
	
	private boolean _validated = false;
	private int[] _values = new int[0];
	
	public ResponseMemRead(String reply) {
		String[] parts = reply.trim().split(" +");
		if(parts[0].equals("MR") && parts.length > 1) {
			_values = new int[parts.length - 1];
			for(int i = 1; i < parts.length; i++) {
				_values[i - 1] = Integer.parseInt(parts[i]);
			}
			_validated = true;
		}
	}
	
	public boolean validated() {return _validated;}
	public int[] getValues() {return _values;}
}
