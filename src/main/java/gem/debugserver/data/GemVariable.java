/*
 * Extends lsp4j's Variable with device placement held in private fields; nothing here reads memory
 * or checks that fields agree, so callers set cip, offset and cell count together. Defaults
 * describe a one-cell scalar at address 0 with no dimensions.
 */
package gem.debugserver.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.lsp4j.debug.Variable;

/**
 * A DAP variable with where it lives on the device: cip + offset is its address, cellCount the cells
 * it spans; array levels hold their elements or rows as children.
 */
public class GemVariable extends Variable {
	
	/**
	 * Public and mutable; addChildren only appends, with no duplicate check.
	 */
	public List<GemVariable> children = new ArrayList<GemVariable>();
	
	private int _cip = 0;
	private int _offset = 0;
	private int _cellCount = 1;
	private int _dimensions = 0;
	private boolean _reference = false;
	private boolean _multiDimensional = false;
	
	public int getCip() {return _cip;}
	public void setCip(int cip) {_cip = cip;}
	public int getOffset() {return _offset;}
	public void setOffset(int offset) {_offset = offset;}
	public int getCellCount() {return _cellCount;}
	public void setCellCount(int cellCount) {_cellCount = cellCount;}
	public void setDimensions(int dimensions) {_dimensions = dimensions;}
	/**
	 * Only whether the count is positive is exposed; there is no getter for the count itself.
	 */
	public boolean hasDimensions() {return _dimensions > 0;}
	public boolean isReference() {return _reference;}
	public void setReference(boolean reference) {_reference = reference;}
	public boolean isMultiDimensional() {return _multiDimensional;}
	public void setMultiDimensional(boolean multiDimensional) {_multiDimensional = multiDimensional;}
	
	public void addChildren(Collection<? extends GemVariable> children) {this.children.addAll(children);}
}
