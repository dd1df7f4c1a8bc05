/*
 * Two public lists start empty; nothing here checks or orders entries, so readers see exactly what
 * was added.
 */
package gem.debugserver.AMX;

import java.util.ArrayList;
import java.util.List;

/**
 * The script's debug symbols and tags, filled by the caller.
 */
public class AMX_DATA {
	public List<AMX_DBG_SYMBOL> dbg_symbol_table = new ArrayList<AMX_DBG_SYMBOL>();
	public List<AMX_DBG_TAG> dbg_tag_table = new ArrayList<AMX_DBG_TAG>();
}
