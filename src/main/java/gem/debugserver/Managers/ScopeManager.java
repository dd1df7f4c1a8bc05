/*
 * The three fields are assigned once when the class loads, in the order local, global, static,
 * each by one incVarRef call; they never change afterwards, so every VariableManager in the JVM
 * shares the same scope references.
 */
package gem.debugserver.Managers;

/**
 * The variablesReference of each scope, taken from the same counter as the array references so that
 * they never clash.
 */
public class ScopeManager {
	
	private static final int _localRef = VariableManager.incVarRef();
	private static final int _globalRef = VariableManager.incVarRef();
	private static final int _staticRef = VariableManager.incVarRef();
	
	static public int getLocalRef() {return _localRef;}
	static public int getGlobalRef() {return _globalRef;}
	static public int getStaticRef() {return _staticRef;}
}
