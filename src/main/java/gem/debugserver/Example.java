/*
 * Builds debug data by hand, lets a VariableManager turn it into scopes for one stop, writes a
 * value into each variable through the stub, then reads every scope back and prints it, finishing
 * once more in hex. The device is touched only by setVariable and the read calls; building needs
 * no connection. withTags and symbol are public and static because VariableManagerTest imports
 * them to build its own table.
 */
package gem.debugserver;

import gem.debugserver.AMX.AMX_DATA;
import gem.debugserver.AMX.AMX_DBG_SYMBOL;
import gem.debugserver.AMX.AMX_DBG_SYMBOL.SYM_IDENT;
import gem.debugserver.AMX.AMX_DBG_SYMBOL.SYM_SCOPE;
import gem.debugserver.AMX.AMX_DBG_SYMDIM;
import gem.debugserver.AMX.AMX_DBG_TAG;
import gem.debugserver.Managers.ScopeManager;
import gem.debugserver.Managers.VariableManager;
import gem.debugserver.Stub.StubConnection;
import gem.debugserver.data.GemVariable;

import java.util.List;

import org.eclipse.lsp4j.debug.Variable;

/**
 * The caller's part and no more: a few debug symbols, a stop, values put on the device, then each scope
 * read back. Run against the device stand-in: Example host port
 */
public class Example {
	
	static public void main(String[] args) {
		// Host and port come from the first two arguments; a missing one throws before anything
		// runs, and no socket opens until the first write.
		StubConnection stub = new StubConnection(args[0], Integer.parseInt(args[1]));
		AMX_DATA amx = withTags();
		// Tag ids index the withTags table, so speed is Float, ready bool and name String; byte
		// addresses step by 4, one cell per scalar.
		amx.dbg_symbol_table.add(symbol("count", 0, SYM_IDENT.iVARIABLE, SYM_SCOPE.sGLOBAL, 100));
		amx.dbg_symbol_table.add(symbol("speed", 1, SYM_IDENT.iVARIABLE, SYM_SCOPE.sGLOBAL, 104));
		amx.dbg_symbol_table.add(symbol("ready", 2, SYM_IDENT.iVARIABLE, SYM_SCOPE.sGLOBAL, 108));
		amx.dbg_symbol_table.add(symbol("name", 3, SYM_IDENT.iARRAY, SYM_SCOPE.sGLOBAL, 112, 4));
		// A 2 by 3 array needs 2 indirection cells plus 6 element cells, the eight values written
		// below: row 0 starts at 200 + 8 = 208, row 1 at 204 + 16 = 220.
		amx.dbg_symbol_table.add(symbol("grid", 0, SYM_IDENT.iARRAY, SYM_SCOPE.sGLOBAL, 200, 2, 3));
		// A local's address is relative to frm; the test shows frm 1000 and -4 give cip 996, so
		// here i sits at 1024 - 4 = 1020.
		amx.dbg_symbol_table.add(symbol("i", 0, SYM_IDENT.iVARIABLE, SYM_SCOPE.sLOCAL, -4));
		amx.dbg_symbol_table.add(symbol("calls", 0, SYM_IDENT.iVARIABLE, SYM_SCOPE.sSTATIC, 300));
		StoppedState state = new StoppedState();
		// cip 64 falls inside every symbol's 0 to Integer.MAX_VALUE range, so all of them are in
		// scope.
		state.cip = 64;
		state.frm = 1024;
		
		VariableManager manager = new VariableManager();
		// buildVariables must run before getVariables or setVariable, which only look up what it
		// built.
		manager.buildVariables(state, amx);
		// The get(0) to get(4) indexes below rely on globals keeping symbol-table order, as the
		// test's local and static lists show.
		List<GemVariable> globals = manager.getVariables(ScopeManager.getGlobalRef());
		manager.setVariable(globals.get(0), new int[] {42}, stub);
		// A Float cell is written as its raw IEEE bits.
		manager.setVariable(globals.get(1), new int[] {Float.floatToIntBits(2.5f)}, stub);
		manager.setVariable(globals.get(2), new int[] {1}, stub);
		// "Pawn" packed into one cell, high byte first, then the terminator
		manager.setVariable(globals.get(3), new int[] {0x5061776E, 0}, stub);
		// grid: the indirection table (each row's offset from its own cell), then the two rows
		manager.setVariable(globals.get(4), new int[] {8, 16, 1, 2, 3, 4, 5, 6}, stub);
		manager.setVariable(manager.getVariables(ScopeManager.getLocalRef()).get(0), new int[] {7}, stub);
		manager.setVariable(manager.getVariables(ScopeManager.getStaticRef()).get(0), new int[] {3}, stub);
		
		// The two nulls leave paging off; the test shows start 1 and count 2 returning the second
		// and third entries.
		print("Locals", manager.readVariables(ScopeManager.getLocalRef(), stub, null, null));
		print("Globals", manager.readVariables(ScopeManager.getGlobalRef(), stub, null, null));
		print("Statics", manager.readVariables(ScopeManager.getStaticRef(), stub, null, null));
		GemVariable grid = globals.get(4);
		// grid has two children, one per row.
		for(int row = 0; row < grid.children.size(); row++) {
			// Each row is fetched, then read, before its own variablesReference can list its
			// elements, the same order the test uses.
			GemVariable child = manager.readArrayIndex(grid, row, stub);
			manager.readVariable(child, stub);
			print("grid" + child.getName(), manager.readVariables(child.getVariablesReference(), stub, null, null));
		}
		// The hex setting stays on the manager for every later read.
		manager.setHex(true);
		print("Globals in hex", manager.readVariables(ScopeManager.getGlobalRef(), stub, null, null));
		stub.close();
	}
	
	/**
	 * Debug data holding the tag table (ids 0 to 3: _, Float, bool, String) and no symbols yet.
	 */
	static public AMX_DATA withTags() {
		AMX_DATA amx = new AMX_DATA();
		String[] tags = {"_", "Float", "bool", "String"};
		// Ids are array positions, so reordering the names changes which tag each id means.
		for(short i = 0; i < tags.length; i++) {
			AMX_DBG_TAG tag = new AMX_DBG_TAG();
			tag.tag = i;
			tag.name = tags[i];
			amx.dbg_tag_table.add(tag);
		}
		return amx;
	}
	
	/**
	 * A symbol in scope over all code; dims gives the size of each dimension of an array.
	 */
	static public AMX_DBG_SYMBOL symbol(String name, int tag, SYM_IDENT ident, SYM_SCOPE scope, int address, int... dims) {
		AMX_DBG_SYMBOL symbol = new AMX_DBG_SYMBOL();
		symbol.name = name;
		symbol.tag = (short)tag;
		symbol.ident = ident;
		symbol.scope = scope;
		symbol.address = address;
		symbol.codestart = 0;
		// The widest range keeps the symbol live for any cip from 0 up; the test narrows codestart
		// or codeend afterwards.
		symbol.codeend = Integer.MAX_VALUE;
		// A scalar passes no dims and so gets dim 0.
		symbol.dim = (short)dims.length;
		for(int size : dims) {
			AMX_DBG_SYMDIM dim = new AMX_DBG_SYMDIM();
			dim.size = size;
			symbol.dims.add(dim);
		}
		return symbol;
	}
	
	/**
	 * The memory reference prints as a decimal address string, like "420" in the test.
	 */
	static private void print(String title, List<Variable> variables) {
		System.out.println(title + ":");
		for(Variable variable : variables) {
			System.out.println("  " + variable.getName() + " = " + variable.getValue() + " (" + variable.getType()
				+ ", at " + variable.getMemoryReference() + ")");
		}
	}
}
