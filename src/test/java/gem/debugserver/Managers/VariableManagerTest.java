/*
 * Launches DeviceStub as its own Java process over a temp file of preset cells, points one
 * StubConnection at the port it prints, and fills one shared symbol table. Each test builds a
 * fresh VariableManager from that table and checks building, reading, paging, array indexing,
 * writing and formatting against known cell values. All tests share the device memory, but writes
 * land only on cells no other test asserts on, so test order does not matter.
 */
package gem.debugserver.Managers;

import static gem.debugserver.AMX.AMX_DBG_SYMBOL.SYM_IDENT.*;
import static gem.debugserver.AMX.AMX_DBG_SYMBOL.SYM_SCOPE.*;
import static gem.debugserver.Example.symbol;
import static gem.debugserver.Example.withTags;
import static org.junit.Assert.*;

import gem.debugserver.AMX.AMX_DATA;
import gem.debugserver.AMX.AMX_DBG_SYMBOL;
import gem.debugserver.StoppedState;
import gem.debugserver.Stub.StubConnection;
import gem.debugserver.data.GemVariable;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.lsp4j.debug.Variable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * VariableManager against the device stand-in (stubs/DeviceStub.java), started once as a process.
 */
public class VariableManagerTest {
	
	private static Process _device;
	private static StubConnection _stub;
	private static AMX_DATA _amx = withTags();
	private static StoppedState _state = new StoppedState();
	
	/**
	 * Besides the cells listed in the method's comment, anything unlisted reads 0, so score at 140
	 * and pscore's target at 148 start at zero.
	 */
	@BeforeClass
	static public void startDevice() throws Exception {
		// count, speed 1.5, flag, "Hello" then junk after the terminator, an empty string with stale bytes
		// after it, arr, grid's indirection table and rows, the local i at frm-4, ref -> count, pscore -> 148 and
		// parr -> arr, the static edge
		int[] memory = {100, 42, 104, Float.floatToIntBits(1.5f), 108, 1, 120, 0x48656C6C, 124, 0x6F000000,
			128, 0x41424344, 136, 0x58595A00, 288, 10, 292, 20, 296, 30, 400, 8, 404, 16, 408, 1, 412, 2, 416, 3, 420, 4, 424, 5,
			428, 6, 996, 7, 1012, 100, 1016, 148, 1024, 288, 600, 3};
		File file = File.createTempFile("memory", ".txt");
		// deleteOnExit removes the file when the JVM exits, not when the device process stops.
		file.deleteOnExit();
		StringBuilder lines = new StringBuilder();
		// Each pair becomes one "address value" line, the form DeviceStub loads.
		for(int i = 0; i < memory.length; i += 2) lines.append(memory[i]).append(" ").append(memory[i + 1]).append("\n");
		Files.writeString(file.toPath(), lines);
		String java = System.getProperty("java.home") + "/bin/java";
		// The path is relative, so the tests must run from the project root; port 0 makes the
		// device pick a free port.
		_device = new ProcessBuilder(java, "stubs/DeviceStub.java", "0", file.getPath()).redirectErrorStream(true).start();
		// The first output line ends with the port number, and the last word of that line is taken
		// as the port.
		String[] banner = new BufferedReader(new InputStreamReader(_device.getInputStream())).readLine().split(" ");
		// No socket opens here; the first read in a test connects.
		_stub = new StubConnection("localhost", Integer.parseInt(banner[banner.length - 1]));

		List<AMX_DBG_SYMBOL> symbols = _amx.dbg_symbol_table;
		symbols.add(symbol("count", 0, iVARIABLE, sGLOBAL, 100));
		symbols.add(symbol("speed", 1, iVARIABLE, sGLOBAL, 104));
		symbols.add(symbol("flag", 2, iVARIABLE, sGLOBAL, 108));
		symbols.add(symbol("name", 3, iARRAY, sGLOBAL, 120, 3));
		symbols.add(symbol("empty", 3, iARRAY, sGLOBAL, 132, 2));
		symbols.add(symbol("arr", 0, iARRAY, sGLOBAL, 288, 3));
		symbols.add(symbol("grid", 0, iARRAY, sGLOBAL, 400, 2, 3));
		symbols.add(symbol("cube", 0, iARRAY, sGLOBAL, 500, 2, 2, 2));
		// 65536 is one byte past DeviceStub's 16384 cells of 4 bytes, so any access there is
		// refused.
		symbols.add(symbol("bad", 0, iVARIABLE, sGLOBAL, 65536));
		symbols.add(symbol("badgrid", 0, iARRAY, sGLOBAL, 65536, 2, 2));
		symbols.add(symbol("score", 0, iVARIABLE, sGLOBAL, 140));
		// Tag 9 is outside the table's ids 0 to 3.
		symbols.add(symbol("unknown", 9, iVARIABLE, sGLOBAL, 144));
		symbols.add(symbol("main", 0, iFUNCTION, sGLOBAL, 0));
		symbols.add(symbol("i", 0, iVARIABLE, sLOCAL, -4));
		symbols.add(symbol("ref", 0, iREFERENCE, sLOCAL, 12));
		symbols.add(symbol("pscore", 0, iREFERENCE, sLOCAL, 16));
		symbols.add(symbol("parr", 0, iARRAY_REFERENCE, sLOCAL, 24, 3));
		symbols.add(symbol("later", 0, iVARIABLE, sLOCAL, 20));
		// codestart 201 lies past cip 200, so later is left out of the locals.
		symbols.get(symbols.size() - 1).codestart = 201;
		symbols.add(symbol("edge", 0, iVARIABLE, sSTATIC, 600));
		// codeend 200 equals cip, and the static scope assertion shows edge still counts as live.
		symbols.get(symbols.size() - 1).codeend = 200;
		_state.cip = 200;
		_state.frm = 1000;
	}
	
	@AfterClass
	static public void stopDevice() {
		// Only the process is destroyed; the connection is dropped with it.
		_device.destroy();
	}
	
	/**
	 * A fresh manager each time keeps hex or binary settings from one test out of the others.
	 */
	private static VariableManager build() {
		VariableManager manager = new VariableManager();
		manager.buildVariables(_state, _amx);
		return manager;
	}
	
	private static GemVariable find(List<GemVariable> list, String name) {
		for(GemVariable variable : list) {
			if(variable.getName().equals(name)) return variable;
		}
		return null;
	}
	
	/**
	 * A null value prints as "null", which is how a refused read shows up, for example "bad=null".
	 */
	private static List<String> values(List<? extends Variable> list) {
		List<String> out = new ArrayList<String>();
		for(Variable variable : list) out.add(variable.getName() + "=" + variable.getValue());
		return out;
	}
	
	@Test
	public void buildsScopesTypesAndArrays() {
		VariableManager manager = build();
		List<GemVariable> globals = manager.getVariables(ScopeManager.getGlobalRef());
		// Before any read, each value is an empty string; later is absent because its range starts
		// after cip.
		assertEquals(List.of("i=", "ref=", "pscore=", "parr="), values(manager.getVariables(ScopeManager.getLocalRef())));
		assertEquals(List.of("edge="), values(manager.getVariables(ScopeManager.getStaticRef())));
		// Function symbols are left out of the globals.
		assertNull(find(globals, "main"));
		// 1000 + (-4) = 996, matching the cell preset with 7.
		assertEquals(996, manager.getVariables(ScopeManager.getLocalRef()).get(0).getCip());
		assertEquals("NULL", find(globals, "unknown").getType());
		assertEquals("Float", find(globals, "speed").getType());
		GemVariable arr = find(globals, "arr");
		assertEquals(3, manager.getVariables(arr.getVariablesReference()).size());
		// A one-dimensional array reports its size as indexed variables and one child per element.
		assertEquals(Integer.valueOf(3), arr.getIndexedVariables());
		GemVariable grid = find(globals, "grid");
		// A 2 by 3 array reports 2 indexed rows, each with 3 elements.
		assertEquals(Integer.valueOf(2), grid.getIndexedVariables());
		assertEquals(3, manager.getVariables(grid.children.get(1).getVariablesReference()).size());
		GemVariable cube = find(globals, "cube");
		assertEquals(2, cube.children.get(1).children.get(1).children.size());
	}
	
	@Test
	public void readsEachTypeFollowsReferencesAndRefusedGivesNull() {
		VariableManager manager = build();
		List<String> globals = values(manager.readVariables(ScopeManager.getGlobalRef(), _stub, null, null));
		// flag's bool tag turns 1 into true; empty reads as "" although 136 holds stale bytes, and
		// bad's refused read leaves null.
		assertTrue(globals.containsAll(List.of("count=42", "speed=1.5", "flag=true", "name=Hello", "empty=", "bad=null")));
		List<String> locals = values(manager.readVariables(ScopeManager.getLocalRef(), _stub, null, null));
		// ref's frame cell at 1000 + 12 = 1012 holds 100, count's address, so it shows 42.
		assertTrue(locals.containsAll(List.of("i=7", "ref=42")));
	}
	
	@Test
	public void readsRowsThroughTheIndirectionTable() {
		VariableManager manager = build();
		GemVariable grid = find(manager.getVariables(ScopeManager.getGlobalRef()), "grid");
		// After grid is read, row 1 sits at 404 + 16 = 420 and its element 2 at 420 + 2 * 4 = 428.
		manager.readVariable(grid, _stub);
		List<Variable> rows = manager.readVariables(grid.getVariablesReference(), _stub, null, null);
		assertEquals("420", rows.get(1).getMemoryReference());
		List<Variable> row = manager.readVariables(rows.get(1).getVariablesReference(), _stub, null, null);
		assertEquals(List.of("[0]=4", "[1]=5", "[2]=6"), values(row));
		assertEquals("428", row.get(2).getMemoryReference());
	}
	
	@Test
	public void pagesAndThrowsPastTheEnd() {
		VariableManager manager = build();
		// Globals number 12 once main is dropped; start 1 and count 2 give the second and third.
		assertEquals(List.of("speed=1.5", "flag=true"), values(manager.readVariables(ScopeManager.getGlobalRef(), _stub, 1, 2)));
		// Start 11 with count 2 would end at 13, past the 12 entries.
		assertThrows(IndexOutOfBoundsException.class, () -> manager.readVariables(ScopeManager.getGlobalRef(), _stub, 11, 2));
	}
	
	@Test
	public void readsOneArrayElementOrRow() {
		VariableManager manager = build();
		List<GemVariable> globals = manager.getVariables(ScopeManager.getGlobalRef());
		// Element 1 sits at 288 + 4 = 292 and holds 20.
		GemVariable element = manager.readArrayIndex(find(globals, "arr"), 1, _stub);
		manager.readVariable(element, _stub);
		assertEquals("20", element.getValue());
		assertEquals("292", element.getMemoryReference());
		// parr's frame cell 1024 holds 288, arr's address, so element 2 is arr's 30.
		element = manager.readArrayIndex(find(manager.getVariables(ScopeManager.getLocalRef()), "parr"), 2, _stub);
		manager.readVariable(element, _stub);
		assertEquals("30", element.getValue());
		GemVariable row = manager.readArrayIndex(find(globals, "grid"), 1, _stub);
		manager.readVariable(row, _stub);
		manager.readVariable(row.children.get(2), _stub);
		assertEquals("6", row.children.get(2).getValue());
		// A grid whose indirection table cannot be read gives null, as does a null variable.
		assertNull(manager.readArrayIndex(find(globals, "badgrid"), 0, _stub));
		assertNull(manager.readArrayIndex(null, 0, _stub));
	}
	
	@Test
	public void setsWritesAndReadsBack() {
		VariableManager manager = build();
		List<GemVariable> globals = manager.getVariables(ScopeManager.getGlobalRef());
		GemVariable score = find(globals, "score");
		// setVariable returns the same variable with its value updated from the written cells.
		assertEquals("99", manager.setVariable(score, new int[] {99}, _stub).getValue());
		// Clearing the value first makes the read-back prove that the device now holds 99.
		score.setValue("");
		manager.readVariable(score, _stub);
		assertEquals("99", score.getValue());
		GemVariable pscore = find(manager.getVariables(ScopeManager.getLocalRef()), "pscore");
		// The write goes through pscore's pointer at 1016 to cell 148.
		assertEquals("55", manager.setVariable(pscore, new int[] {55}, _stub).getValue());
		manager.readVariable(pscore, _stub);
		assertEquals("55", pscore.getValue());
		// Writing only a terminator makes the string read as empty.
		assertEquals("", manager.setVariable(find(globals, "empty"), new int[] {0}, _stub).getValue());
		// Null cells, or a write the device refuses, give null instead of a variable.
		assertNull(manager.setVariable(score, null, _stub));
		assertNull(manager.setVariable(find(globals, "bad"), new int[] {1}, _stub));
	}
	
	@Test
	public void formatsHexBinaryAndDecimal() {
		VariableManager manager = build();
		GemVariable count = find(manager.getVariables(ScopeManager.getGlobalRef()), "count");
		manager.setHex(true);
		manager.readVariable(count, _stub);
		// 42 shows as 0x2a in hex and b101010 in binary; each setter takes effect on the next
		// read.
		assertEquals("0x2a", count.getValue());
		manager.setBinary(true);
		manager.readVariable(count, _stub);
		assertEquals("b101010", count.getValue());
		manager.setDecimal(true);
		manager.readVariable(count, _stub);
		assertEquals("42", count.getValue());
	}
}
