// Stand-in for the browser and the title's page (a browser with a Java plug-in can't be had
// here). It embeds the applet in a Frame with the parameters, code base and document base of its
// command line (name=value each; codebase, documentbase, width and height among them), calls
// init() and start(), then runs the page's script calls from standard input, one a line, e.g.
// setVariable('Score', '80', null), and prints what each returns. At the end of its input it
// calls stop() and destroy(), as a browser leaving the page does.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

public class PageHost implements AppletStub {
	Properties params = new Properties();
	URL urlCodeBase;
	URL urlDocumentBase;
	Frame frame;
	Applet applet;

	public static void main(String[] args) throws Exception {
		PageHost host = new PageHost(args);
		host.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String strLine;
		while( (strLine = in.readLine()) != null) {
			strLine = strLine.trim();
			if( strLine.length() == 0) {
				continue;
			}
			try {
				host.call(strLine);
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		// Let the applet's own threads (a test being graded) finish before leaving the page
		Thread arrThreads[] = new Thread[Thread.activeCount() + 8];
		int n = Thread.enumerate(arrThreads);
		for( int i=0; i<n; i++) {
			if( !arrThreads[i].isDaemon() && !arrThreads[i].getName().startsWith("AWT-") && arrThreads[i] != Thread.currentThread()) {
				arrThreads[i].join();
			}
		}
		host.applet.stop();
		host.applet.destroy();
		System.exit(0);
	}

	public PageHost(String[] args) throws Exception {
		for( int i=0; i<args.length; i++) {
			int j = args[i].indexOf('=');
			params.put(args[i].substring(0, j).toLowerCase(), args[i].substring(j + 1));
		}
		urlCodeBase = new URL(params.getProperty("codebase", new File(".").toURI().toString()));
		urlDocumentBase = new URL(params.getProperty("documentbase", urlCodeBase.toString()));
	}

	// Embeds the applet at the size the page gives it, then starts it.
	public Applet start() throws Exception {
		int w = Integer.parseInt(params.getProperty("width", "1"));
		int h = Integer.parseInt(params.getProperty("height", "1"));

		applet = (Applet) Class.forName(params.getProperty("code", "TitleMgrApplet")).newInstance();
		applet.setStub(this);
		frame = new Frame(urlDocumentBase.toString());
		frame.setLayout(null);
		frame.addNotify();
		Insets insets = frame.getInsets();
		frame.setSize(w + insets.left + insets.right, h + insets.top + insets.bottom);
		frame.add(applet);
		applet.setBounds(insets.left, insets.top, w, h);
		frame.setVisible(true);
		applet.init();
		applet.start();
		return applet;
	}

	// Runs one script line, e.g. getVariable('Name', 'Ann', '365'), and prints what it returns.
	public Object call(String strLine) throws Exception {
		if( strLine.endsWith(";")) {
			strLine = strLine.substring(0, strLine.length() - 1).trim();
		}
		int iOpen = strLine.indexOf('(');
		String strName = strLine.substring(0, iOpen).trim();
		Vector args = parseArgs(strLine.substring(iOpen + 1, strLine.lastIndexOf(')')));

		Method method = null;
		Method arrMethods[] = applet.getClass().getMethods();
		for( int i=0; i<arrMethods.length; i++) {
			if( arrMethods[i].getName().equals(strName) && arrMethods[i].getParameterTypes().length == args.size()
					&& (method == null || arrMethods[i].getDeclaringClass() == applet.getClass())) {
				method = arrMethods[i];
			}
		}
		if( method == null) {
			throw new NoSuchMethodException(strName + " with " + args.size() + " arguments");
		}

		Class arrTypes[] = method.getParameterTypes();
		Object arrArgs[] = new Object[arrTypes.length];
		for( int i=0; i<arrTypes.length; i++) {
			String strArg = (String) args.elementAt(i);
			if( strArg == null) {
				arrArgs[i] = null;
			} else if( arrTypes[i] == int.class) {
				arrArgs[i] = Integer.valueOf(strArg);
			} else if( arrTypes[i] == boolean.class) {
				arrArgs[i] = Boolean.valueOf(strArg);
			} else {
				arrArgs[i] = strArg;
			}
		}

		Object result;
		try {
			result = method.invoke(applet, arrArgs);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
		if( method.getReturnType() != void.class) {
			System.out.println("= " + result);
		}
		return result;
	}

	// The arguments as text: quoted strings unescaped, null as null, numbers and true/false as
	// they stand.
	static Vector parseArgs(String strArgs) {
		Vector args = new Vector();
		int i = 0;
		int n = strArgs.length();

		while( i < n) {
			char ch = strArgs.charAt(i);
			if( ch == ' ' || ch == ',') {
				i++;
			} else if( ch == '\'' || ch == '"') {
				StringBuffer strBuff = new StringBuffer();
				for( i++; i < n && strArgs.charAt(i) != ch; i++) {
					char c = strArgs.charAt(i);
					if( c == '\\' && i + 1 < n) {
						c = strArgs.charAt(++i);
						if( c == 'r') {
							c = '\r';
						} else if( c == 'n') {
							c = '\n';
						} else if( c == 't') {
							c = '\t';
						}
					}
					strBuff.append(c);
				}
				i++;
				args.addElement(strBuff.toString());
			} else {
				int j = i;
				while( j < n && strArgs.charAt(j) != ',') {
					j++;
				}
				String strToken = strArgs.substring(i, j).trim();
				args.addElement(strToken.equals("null") ? null : strToken);
				i = j;
			}
		}
		return args;
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return urlDocumentBase;
	}

	public URL getCodeBase() {
		return urlCodeBase;
	}

	public String getParameter(String strName) {
		return params.getProperty(strName.toLowerCase());
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
