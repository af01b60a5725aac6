import com.sun.net.httpserver.HttpServer;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Label;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Joins the applet to a page as the page host does, and watches what the page and the user see.
 */
class Page {
	static ByteArrayOutputStream out;

	static TitleMgrApplet open(String... params) throws Exception {
		return (TitleMgrApplet) new PageHost(params).start();
	}

	// What the applet and the page's scripts print from now on.
	static void capture() {
		out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
	}

	static String output() {
		return out.toString();
	}

	// Waits for the worker thread that processTest started.
	static void awaitGrading(TitleMgrApplet applet, int iTest) throws Exception {
		Thread worker = applet.arrTests[iTest].workerThread;
		if( worker != null) {
			worker.join(20000);
		}
	}

	static String bundle(String strKey) {
		return TitleMgrApplet.TitleMgrAppletBundle.getString(strKey);
	}

	// The next modal box that shows, or null after 20 seconds.
	static Dialog nextBox() throws InterruptedException {
		for( int i=0; i<400; i++) {
			for( Window w : Window.getWindows()) {
				if( w instanceof Dialog && w.isShowing()) {
					return (Dialog) w;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	// Closes the next modal box that shows, as the user would, and gives its lines.
	static FutureTask<String> closeNextBox() {
		FutureTask<String> task = new FutureTask<String>(() -> {
			Dialog box = nextBox();
			if( box == null) {
				return null;
			}
			StringBuffer strText = new StringBuffer();
			labels(box, strText);
			box.dispose();
			return strText.toString();
		});
		new Thread(task).start();
		return task;
	}

	static String boxText(FutureTask<String> box) throws Exception {
		return box.get(20, TimeUnit.SECONDS);
	}

	static void labels(Container c, StringBuffer strText) {
		for( Component child : c.getComponents()) {
			if( child instanceof Label) {
				strText.append(((Label) child).getText()).append('\n');
			} else if( child instanceof Container) {
				labels((Container) child, strText);
			}
		}
	}

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int iPort = s.getLocalPort();
		s.close();
		return iPort;
	}

	/**
	 * A server on 127.0.0.1 that answers every request with the reply set, and keeps each
	 * request as "METHOD uri decoded-body".
	 */
	static class Server {
		HttpServer http;
		volatile String strReply;
		List<String> requests = new Vector<String>();

		Server(String strReply) throws Exception {
			this.strReply = strReply;
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", ex -> {
				byte arrBody[] = LmsServer.readAll(ex.getRequestBody());
				requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + URLDecoder.decode(new String(arrBody, "UTF-8"), "UTF-8"));
				LmsServer.send(ex, this.strReply.getBytes("UTF-8"));
			});
			http.start();
		}

		String url(String strPath) {
			return "http://127.0.0.1:" + http.getAddress().getPort() + strPath;
		}

		String last() {
			return requests.get(requests.size() - 1);
		}
	}
}
