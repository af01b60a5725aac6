/**
 * One of the title's variables.
 */
public class Variable {
	String strVarName;
	String strVarValue;
	boolean bPersist;
}
