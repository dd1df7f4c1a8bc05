/*
 * Holds one debug symbol's kind, scope, address, tag, live code range and dimension sizes; nothing
 * keeps dim equal to dims.size(), though Example.symbol sets both together.
 */
package gem.debugserver.AMX;

import java.util.ArrayList;
import java.util.List;

public class AMX_DBG_SYMBOL {
	
	public enum SYM_IDENT {iVARIABLE, iREFERENCE, iARRAY, iARRAY_REFERENCE, iFUNCTION, iFUNC_REFERENCE}
	public enum SYM_SCOPE {sGLOBAL, sLOCAL, sSTATIC}
	
	public int address;
	public short tag;
	public int codestart;
	public int codeend;
	public SYM_IDENT ident;
	public SYM_SCOPE scope;
	public short dim;
	public List<AMX_DBG_SYMDIM> dims = new ArrayList<AMX_DBG_SYMDIM>();
	public String name;
}
