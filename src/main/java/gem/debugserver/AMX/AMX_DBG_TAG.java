/*
 * Pairs a tag id with its name, one row of the tag table.
 */
package gem.debugserver.AMX;

public class AMX_DBG_TAG {
	public short tag;
	public String name;
}
