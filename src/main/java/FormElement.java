/**
 * One field of the form that submitForm and emailForm send.
 */
public class FormElement {
	String strFormEleName;
	String strFormEleValue;
	boolean bIncludeInSubmit;
}
