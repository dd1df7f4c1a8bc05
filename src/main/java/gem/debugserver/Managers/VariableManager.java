/*
 * Turns the AMX debug symbols in scope at a stop into GemVariable trees, and reads or writes their
 * values through the stub's memory requests. buildVariables sorts each symbol by scope under the
 * ScopeManager references. Arrays instead get a fresh reference from a static counter, and their
 * element lists are stored in the same map, so a later request can expand them by reference.
 * Element addresses start as a base plus a cell offset and are resolved at read time: references
 * are dereferenced first, and multidimensional arrays read their index cells to locate each row.
 * Values are formatted by tag name and by the hex, binary or decimal flags.
 */
package gem.debugserver.Managers;

import gem.debugserver.AMX.AMX_DATA;
import gem.debugserver.AMX.AMX_DBG_SYMBOL;
import gem.debugserver.AMX.AMX_DBG_SYMDIM;
import gem.debugserver.AMX.AMX_DBG_TAG;
import gem.debugserver.LOGGER;
import gem.debugserver.StoppedState;
import gem.debugserver.Stub.StubConnection;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseMemRead;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseMemWrite;
import gem.debugserver.data.GemVariable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.lsp4j.debug.ValueFormat;
import org.eclipse.lsp4j.debug.Variable;

public class VariableManager {
	
	/**
	 * Keyed by variablesReference. It holds the three scope lists and every array's element list,
	 * so scope and array references must not collide.
	 */
	private Map<Integer, List<GemVariable>> variables;
	
	/**
	 * Static, so it is shared by all instances and keeps counting across stops. It starts at 1 and
	 * is post-incremented for each new array node.
	 */
	private static int _variablesReference = 1;
	
	private GemValueFormat _valueFormat = null;
	private ValueFormat _writeFormat = null;
	
	/**
	 * Returns the next reference that has not yet been handed out.
	 */
	static public int getVarRef() {return _variablesReference;}
	/**
	 * Returns the current value and then advances, so the caller owns the returned number.
	 */
	static public int incVarRef(){return _variablesReference++;}
	
	public VariableManager() {
		variables = new HashMap<Integer, List<GemVariable>>();
	}
	
	/**
	 * Each call replaces the three scope lists. Array entries added by earlier calls stay in the
	 * map under their own references.
	 */
	public void buildVariables(StoppedState state, AMX_DATA amx) {
		int cip = state.cip;
		List<AMX_DBG_SYMBOL> amx_symbols = getVarSymbols(amx, cip);
		
		// Sort the amx symbol list into scoped lists
		List<GemVariable> local_variables = new ArrayList<GemVariable>();
		List<GemVariable> global_variables = new ArrayList<GemVariable>();
		List<GemVariable> static_variables = new ArrayList<GemVariable>();
		
		for (AMX_DBG_SYMBOL symbol : amx_symbols) {
			// Local addresses are frame-relative, so the stop's frame pointer is passed in to make
			// them absolute.
			GemVariable converted_var = symbol2Variable(symbol, amx, state.frm);
			// Symbols whose scope is none of the three are converted but dropped.
			if(symbol.scope == AMX_DBG_SYMBOL.SYM_SCOPE.sGLOBAL) {
				global_variables.add(converted_var);
			}
			else if(symbol.scope == AMX_DBG_SYMBOL.SYM_SCOPE.sLOCAL) {
				local_variables.add(converted_var);
			}
			else if(symbol.scope == AMX_DBG_SYMBOL.SYM_SCOPE.sSTATIC) {
				static_variables.add(converted_var);
			}
		}
		variables.put(ScopeManager.getLocalRef(), local_variables);
		variables.put(ScopeManager.getGlobalRef(), global_variables);
		variables.put(ScopeManager.getStaticRef(), static_variables);
	}
	
	/**
	 * Resolves the real addresses of every child of the array and returns the one at index. An
	 * index outside the children list makes the List lookup throw.
	 */
	public GemVariable readArrayIndex(GemVariable variable, Integer index, StubConnection stub) {
		if(variable == null) return null;

		int address = variable.getCip();
		int offset = variable.getOffset();
		
		// Check that we are not reading a pointer instead of the address
		if(variable.isReference()) {
			// For a reference the cell at address+offset holds the target address. Offset becomes
			// 0 because the dereferenced address already points at the data.
			Integer iAddress = readMemValueInt(stub, variable, address + offset, 1);
			if(iAddress == null) return null;
			address = iAddress;
			offset = 0;
		}
		
		// Fetched before the addresses are updated. It is the same object, so the updates below
		// still reach it.
		GemVariable child = variable.children.get(index);
		
		if (!variable.isMultiDimensional()) {
			// One-dimensional children keep their own i*4 offsets from createBottomDimension, so
			// only the shared base is set.
			child.setCip(address + offset);
		}
		else {
			int count = variable.children.size();
			// 2D Arrays need to calculate the sub dimension
			int[] values = read_dimensions(stub, address+offset, count);
			if(values != null) {
				for(int i = 0; i < variable.children.size(); i++) {
					GemVariable c = variable.children.get(i);
					// Slot i of the index table, at 4 bytes per cell. For example, base 0x100
					// gives slot 1 at 0x104.
					int parent_address = address+offset + (i*4);
					// values[0] is not data, so slot i is at i+1. The cell stored there is used as
					// an offset relative to the slot itself. For example, slot 0x104 holding 0x10
					// makes the child's data start at 0x114.
					int relative_offset = values[i + 1];
					c.setCip(parent_address);
					c.setOffset(relative_offset);
				}
			}
			else {return null;}
		}
		return child;
	}

	
	/**
	 * Sets the value and memory reference of a scalar or string. For arrays it only places the
	 * children, leaving the value empty, so the client expands them by reference.
	 */
	public void readVariable(GemVariable variable, StubConnection stub) {
		String value = "";
		int cip = variable.getCip();
		int offset = variable.getOffset();
		int count = variable.getCellCount();

		int address = cip + offset;
		

		// Check that we are not reading a pointer instead of the address
		if(variable.isReference()) {
			LOGGER.trace("Reading pointer* addr: 0x" + Integer.toHexString(cip) + " + 0x" + Integer.toHexString(offset));
			// Reads the one pointer cell at cip+offset and replaces the address with the target. A
			// failed read leaves the variable unchanged.
			Integer iAddress = readMemValueInt(stub, variable, address, 1);
			if(iAddress != null) {
				address = iAddress;
			}
			else {
				LOGGER.error("Failed to read pointer address at: " + String.format("0x%02x", address));
				return;
			}
		}
		
		LOGGER.trace("Reading addr: 0x" + Integer.toHexString(address) + " count: 0x" + Integer.toHexString(count));
		if (!variable.hasDimensions()) {
			// single variable
			value = readMemValue(stub, variable, address, count);
			LOGGER.trace("Value: " + value);
		}
		else {
			// For arrays, one cell per child is read from the index table.
			count = variable.children.size();
			if (variable.isMultiDimensional()) {
				// 2D Arrays need to calculate the sub dimension
				int[] values = read_dimensions(stub, address, count);
				if(values != null) {
					for(int i = 0; i < variable.children.size(); i++) {
						GemVariable child = variable.children.get(i);
						int parent_address = address + (i*4);
						int relative_offset = values[i + 1];
						child.setCip(parent_address);
						child.setOffset(relative_offset);
					}
				}
			}
			else {
				for (GemVariable child : variable.children) {
					// Children share the array base and keep their own i*4 offsets.
					child.setCip(address);
				}
			}
		}

		LOGGER.trace("");
		
		// A failed memory read shows as the text "null".
		if(value == null) {
			value = "null";
		}
		
		/*
		 * Strings come back as the length of the buffer. Need to pick out the correct string
		 * from the value.
		 */
		if(Objects.equals(variable.getType(), "String")) {
			// formatVariable keeps the first zero byte of each cell, so the first "\0" marks where
			// the text ends.
			int end = value.indexOf("\0");
			if(end >= 0) {
				value = value.substring(0, end);
			}
		}
		
		variable.setValue(value);
		// Stored as a decimal string of the final, dereferenced address.
		variable.setMemoryReference(Integer.toString(address));
	}

	/**
	 * Pages through one reference's list and reads each entry fresh from the stub. A null start
	 * means 0 and a null count means the whole list; start+count must stay within the list. An
	 * unknown reference yields an empty list.
	 */
	public List<Variable> readVariables(int variablesReference, StubConnection stub, Integer start, Integer count) {
		List<GemVariable> in_list = variables.get(variablesReference);
		List<Variable> out_list = new ArrayList<Variable>();
		if(in_list != null) {
			if(start == null) start = 0;
			if(count == null) count = in_list.size();
			int end = start + count;
			
			for(int i = start; i < end; i++) {
				GemVariable variable = in_list.get(i);
				LOGGER.trace("Variable ref: " + Integer.toString(variablesReference) + " Name: " + variable.getName());
				readVariable(variable, stub);
				out_list.add(variable);
			}
		}
		return out_list;
	}

	public List<GemVariable> getVariables(int variablesReference) {
		return variables.get(variablesReference);
	}
	
	/**
	 * Writes the given cells at the variable's resolved address, then reads the same number of
	 * cells back to refresh the value. It returns null when data is null, the pointer cannot be
	 * read or the write fails. After a successful write it returns the variable even if the
	 * read-back fails, keeping its old value.
	 */
	public GemVariable setVariable(GemVariable setVar, int[] data, StubConnection stub) {
		if(data != null) {
			int address = setVar.getCip() + setVar.getOffset();
			
			// Check that we are not reading a pointer instead of the address
			if(setVar.isReference()) {
				LOGGER.trace("Reading pointer* addr: 0x" + Integer.toHexString(address));
				Integer iAddress = readMemValueInt(stub, setVar, address, 1);
				if(iAddress != null) {
					address = iAddress;
				}
				else {
					LOGGER.error("Failed to read pointer address at: " + String.format("0x%02x", address));
					return null;
				}
			}
			
			if(writeVariable(stub, address, data)) {
				String data_in = readMemValue(stub, setVar, address, data.length);
				if(data_in != null) {
					/*
					 * Strings come back as the length of the buffer. Need to pick out the correct string
					 * from the value.
					 */
					if(Objects.equals(setVar.getType(), "String")) {
						int end = data_in.indexOf("\0");
						if(end >= 0) {
							data_in = data_in.substring(0, end);
						}
					}
					setVar.setValue(data_in);
				}
				return setVar;
			}
		}
		return null;
	}

	/**
	 * Keeps every non-function symbol whose code range includes the stop's cip, both ends
	 * inclusive. A null AMX gives an empty list.
	 */
	private List<AMX_DBG_SYMBOL> getVarSymbols(AMX_DATA amx, Integer frame_cip){
		List<AMX_DBG_SYMBOL> symbols = new ArrayList<AMX_DBG_SYMBOL>();

		if(amx == null) {
			return symbols;
		}
		
		for(AMX_DBG_SYMBOL symbol : amx.dbg_symbol_table) {
			if(symbol.ident != AMX_DBG_SYMBOL.SYM_IDENT.iFUNCTION) {
				if(    (frame_cip >= symbol.codestart)
					&& (frame_cip <= symbol.codeend) ) {
					symbols.add(symbol);
				}
			}
		}
		return symbols;
	}
	
	private GemVariable symbol2Variable(AMX_DBG_SYMBOL symbol, AMX_DATA amx, int frm) {
		GemVariable var = new GemVariable();
		var.setName(symbol.name);
		var.setValue("");
		var.setType(tagToType(symbol.tag, amx));
		
		switch (symbol.ident) {
			// These ident kinds hold an address that points to the data, so reading them takes two
			// memory requests.
			case iREFERENCE:
			case iARRAY_REFERENCE:
			case iFUNC_REFERENCE:
				// cell references have to be read twice. first the address, then the value
				var.setReference(true);
				break;

			case iARRAY:
			case iFUNCTION:
			case iVARIABLE:
				var.setReference(false);
				break;
				
			default:
				var.setReference(false);
				break;
		}
		
		int address = symbol.address;
		if(symbol.scope == AMX_DBG_SYMBOL.SYM_SCOPE.sLOCAL) {
			// For example, a local at -8 in a frame at 0x2000 ends up at 0x1FF8.
			address += frm;
		}
		var.setCip(address);

		int dimensions = symbol.dim;
		if(dimensions > 0) 
		{
			// A one-dimensional String becomes a single value spanning its buffer, with cellCount
			// equal to the dimension size, and has no children.
			if(var.getType().equals("String") && dimensions == 1) {
				var.setCellCount(symbol.dims.get(0).size);
				return var;
			}
			else {
				var.setVariablesReference(_variablesReference++);
				var.setIndexedVariables(symbol.dims.get(0).size);
				var.addChildren(createDimensions(var, symbol.dims));
				// Registers the elements under the new reference so a later variables request can
				// fetch them.
				variables.put(var.getVariablesReference(), var.children);
			}
		}
		
		return var;
	}

	/**
	 * If several tags match, the last one wins. An unknown tag gives "NULL", embedded nul
	 * characters are stripped, and the "_" tag becomes "cell".
	 */
	private String tagToType(short tag, AMX_DATA amx) {
		String tag_name = null;
		
		for(AMX_DBG_TAG dbg_tag : amx.dbg_tag_table) {
			if(tag == dbg_tag.tag) {
				tag_name = dbg_tag.name;
			}
		}
		
		if(tag_name == null) return "NULL";
		
		tag_name = tag_name.replace("\0", "");
		if(tag_name.equals("_"))
			return "cell";
		else
			return tag_name;
	}
	
	/**
	 * Builds up to three levels of children. With more than three dimensions the dimension count
	 * is still set, but no children are made.
	 */
	private Collection<? extends GemVariable> createDimensions(GemVariable base_var, List<AMX_DBG_SYMDIM> dims) {
		List<GemVariable> out_list = new ArrayList<GemVariable>();
		AMX_DBG_SYMDIM dim_1 = dims.get(0);
		int base_address = base_var.getCip();
		int dims_count = dims.size();
		base_var.setDimensions(dims_count);

		String type = base_var.getType();
		
		if(dims_count == 1) {
			createBottomDimension(out_list, dim_1.size, base_address, type);
		}
		else if(dims_count == 2) {
			// Marked so reads resolve each row through the index cells rather than a flat offset.
			base_var.setMultiDimensional(true);
			AMX_DBG_SYMDIM dim_2 = dims.get(1);
			createMiddleDimension(out_list, dim_1.size, dim_2.size, base_address, type);
		}
		else if(dims_count == 3){
			base_var.setMultiDimensional(true);
			AMX_DBG_SYMDIM dim_2 = dims.get(1);
			AMX_DBG_SYMDIM dim_3 = dims.get(2);
			createTopDimension(out_list, dim_1.size, dim_2.size, dim_3.size, base_address, type);
		}
		
		return out_list;
	}
	
	private void createBottomDimension(List<GemVariable> out_list, int size, int base_address, String type) {
		for(int i = 0; i < size; i++) {
			GemVariable element = new GemVariable();
			// Elements share the base address and differ only by offset, at 4 bytes per cell. For
			// example, [2] has offset 8.
			element.setCip(base_address);
			element.setOffset(i * 4);
			element.setType(type);
			element.setValue("");
			element.setName("[" + Integer.toString(i) + "]");
			out_list.add(element);
		}
	}
	
	private void createMiddleDimension(List<GemVariable> out_list, int middle_size, int bottom_size, int base_address, String type) {
		for(int i = 0; i < middle_size; i++) {
			GemVariable middle = new GemVariable();
			middle.setName("[" + Integer.toString(i) + "]");
			// Every row starts at the array base. Its real address is filled in from the index
			// table when the parent is read.
			middle.setCip(base_address);
			// String rows become single string values of bottom_size cells instead of expandable
			// element lists.
			if(type.equals("String")) {
				middle.setType(type);
				middle.setCellCount(bottom_size);
			}
			else {
				middle.setVariablesReference(_variablesReference++);
				middle.setIndexedVariables(bottom_size);
				middle.setDimensions(1);
				List<GemVariable> bottom = new ArrayList<GemVariable>();
				createBottomDimension(bottom, bottom_size, base_address, type);
				middle.addChildren(bottom);
				variables.put(middle.getVariablesReference(), middle.children);
			}
			out_list.add(middle);
		}
	}

	private void createTopDimension(List<GemVariable> out_list, int top_size, int middle_size, int bottom_size, int base_address, String type) {
		for(int i = 0; i < top_size; i++) {
			GemVariable top = new GemVariable();
			top.setName("[" + Integer.toString(i) + "]");
			top.setCip(base_address);
			top.setVariablesReference(_variablesReference++);
			top.setIndexedVariables(middle_size);
			top.setDimensions(2);
			// Each top entry is itself a two-level array, so reading it also goes through its own
			// index cells.
			top.setMultiDimensional(true);
			List<GemVariable> middle = new ArrayList<GemVariable>();
			createMiddleDimension(middle, middle_size, bottom_size, base_address, type);
			top.addChildren(middle);
			variables.put(top.getVariablesReference(), top.children);
			out_list.add(top);
		}
	}
	
	private String readMemValue(StubConnection stub, GemVariable variable, int address, int count) {
		ResponseMemRead read = stub.request_MemRead(address, count);
		if(read != null && read.validated()) {
			int[] values = read.getValues();
			// values[0] is not data; formatting starts at index 1.
			return formatVariable(values, variable);
		}
		return null;
	}

	private Integer readMemValueInt(StubConnection stub, GemVariable variable, int address, int count) {
		ResponseMemRead read = stub.request_MemRead(address, count);
		if(read != null && read.validated()) {
			int[] values = read.getValues();
			// Returns the first data cell, skipping values[0].
			return values[1];
		}
		return null;
	}

	private int[] read_dimensions(StubConnection stub, int address, int count) {
		ResponseMemRead read = stub.request_MemRead(address, count);
		if(read != null && read.validated()) {
			int[] values = read.getValues();
			// Requires exactly one leading entry plus count cells. Any other length is treated as
			// a failed read.
			if(values.length == (count+1)) {
				return values;
			}
		}
		return null;
	}
	
	private String formatVariable(int[] values, GemVariable variable) {
		// With no data cell after values[0] the result is "NULL".
		if( (values != null) && (values.length > 1)) {
			String value = "NULL";
			
			switch (variable.getType()) {
				case "cell":
					value = formatIntValue(values[1]);
					break;
				case "Float":
					// Reinterprets the cell's bits as an IEEE float rather than converting the
					// integer.
					float fvalue = Float.intBitsToFloat(values[1]);
					value = Float.toString(fvalue);
					break;
				case "bool":
					// Only positive cells are true; zero and negative cells are false.
					value = (values[1] > 0) ? "true" : "false";
					break;
				case "String":
					value = "";
					for(int i = 1; i < values.length; i++) {
						

						int int32 = values[i];
						
						// Bytes are taken most significant first, so cell 0x48690000 yields 'H',
						// 'i', then a zero.
						byte[] bytes = new byte[]{
	                            (byte)( int32 >>> 24 ), 
	                            (byte)( int32 >>> 16),
	                            (byte)( int32 >>>  8), 
	                            (byte)( int32 & 0xFF) };
						
						for(int j = 0; j < 4; j++) {
							// The zero byte is appended before the break, which marks the end for
							// the later indexOf("\0").
							value += (char)(bytes[j] & 0xFF);
							if(bytes[j] == 0) break;
						}
						
					}
					break;
				default:
					// Any other tag is shown as an integer.
					value = formatIntValue(values[1]);
					break;
			}
			return value;
		}
		else {
			return "NULL";
		}
	}

	private String formatIntValue(int value) {
		String format = "%d";
		if(_valueFormat != null) {
			if(_valueFormat.getHex()) {
				// Gives at least two hex digits, so 10 becomes "0x0a". A negative cell prints as
				// its 32-bit two's-complement form.
				format = "0x%02x";
			}
			else if(_valueFormat.getBinary()) {
				format = "b%s";
				// For example, 10 becomes "b1010".
				return String.format(format, Integer.toBinaryString(value));
			}
		}
		return String.format(format, value);
	}
	
	private boolean writeVariable(StubConnection stub, int address, int[] data_out) {
		ResponseMemWrite memWrite = stub.request_MemWrite(address, data_out);
		
		if(memWrite != null && memWrite.validated()) {
			return true;
		}
		return false;
	}
	
	/**
	 * The hex and binary flags are always set to opposite values, so only one of the two formats
	 * is active at a time.
	 */
	public void setHex(boolean b) {
		if(_valueFormat == null) {
			_valueFormat = new GemValueFormat();
		}
		_valueFormat.setHex(b);
		_valueFormat.setBinary(!b);
	}
	
	public void setBinary(boolean b) {
		if(_valueFormat == null) {
			_valueFormat = new GemValueFormat();
		}
		_valueFormat.setHex(!b);
		_valueFormat.setBinary(b);
	}

	/**
	 * setDecimal(true) clears both flags, so formatIntValue falls back to "%d".
	 */
	public void setDecimal(boolean b) {
		if(_valueFormat == null) {
			_valueFormat = new GemValueFormat();
		}
		_valueFormat.setHex(!b);
		// setDecimal(false) sets both flags, and hex then takes priority in formatIntValue.
		_valueFormat.setBinary(!b);
	}
}
