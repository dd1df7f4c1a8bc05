/*
 * Holds one array dimension's size; Example.symbol adds one per dims argument.
 */
package gem.debugserver.AMX;

public class AMX_DBG_SYMDIM {
	public int size;
}
