/*
 * Validates on the "MW " prefix alone; the echoed address and count are never checked.
 */
package gem.debugserver.Stub.StubProtocol.Responses;

/**
 * The reply to "MW address cell1 ... cellN": "MW address N", or "ER reason" when refused.
 */
public class ResponseMemWrite {
	
	private boolean _validated = false;
	
	public ResponseMemWrite(String reply) {
		_validated = reply.startsWith("MW ");
	}
	
	public boolean validated() {return _validated;}
}
