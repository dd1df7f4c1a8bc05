/*
 * Two plain ints set before buildVariables; Example uses cip 64 and frm 1024.
 */
package gem.debugserver;

/**
 * Where the script stopped: the code address and the frame address.
 */
public class StoppedState {
	public int cip;
	public int frm;
}
