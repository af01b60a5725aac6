// Stand-in for the browser's netscape.javascript.JSObject (a browser with a Java plug-in can't
// be had here): the page's window, whose eval prints the script that the page would run.
package netscape.javascript;

import java.applet.Applet;

public class JSObject {
	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object eval(String strScript) {
		System.out.println("page script: " + strScript);
		return null;
	}
}
