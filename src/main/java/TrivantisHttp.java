/*
 * Sends a Properties set to one fixed URL as name=value pairs, each side URL-encoded as UTF-8 and
 * joined with '&'. A POST writes that string as the request body, and a GET appends it to the
 * URL's query. Each call opens its own connection with caching off and returns the reply stream,
 * which the caller must read and close.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Sends HTML form data to a URL by POST or GET and hands back the reply.
 */
public class TrivantisHttp {
	URL url;

	public TrivantisHttp(URL url) {
		this.url = url;
	}

	// Posts the properties as application/x-www-form-urlencoded.
	public InputStream sendPostMessage(Properties props, boolean bDebugMsg) throws IOException {
		// The body is encoded before the connection opens, and URLEncoder output is plain ASCII,
		// so its UTF-8 bytes match its characters one for one.
		byte arrBody[] = toEncodedString(props).getBytes("UTF-8");

		if( bDebugMsg) {
			System.out.println("POST " + url);
		}
		URLConnection conn = url.openConnection();
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The body is written and closed before getInputStream, which is where the request goes
		// out and the reply is awaited.
		OutputStream out = conn.getOutputStream();
		out.write(arrBody);
		out.close();
		return conn.getInputStream();
	}

	public InputStream sendGetMessage(boolean bDebugMsg) throws IOException {
		return sendGet(url, bDebugMsg);
	}

	// Sends the properties as the query of the URL.
	public InputStream sendGetMessage(Properties props, boolean bDebugMsg) throws IOException {
		String strUrl = url.toExternalForm();
		String strSeparator = (strUrl.indexOf('?') >= 0) ? "&" : "?";
		return sendGet(new URL(strUrl + strSeparator + toEncodedString(props)), bDebugMsg);
	}

	protected InputStream sendGet(URL urlGet, boolean bDebugMsg) throws IOException {
		if( bDebugMsg) {
			System.out.println("GET " + urlGet);
		}
		URLConnection conn = urlGet.openConnection();
		conn.setUseCaches(false);
		return conn.getInputStream();
	}

	protected String toEncodedString(Properties props) throws IOException {
		StringBuffer strBuff = new StringBuffer();
		// The pairs come in the Properties table's own order, not insertion order, and default
		// values are included.
		Enumeration names = props.propertyNames();

		while( names.hasMoreElements()) {
			String strName = (String) names.nextElement();
			if( strBuff.length() > 0) {
				strBuff.append('&');
			}
			strBuff.append(URLEncoder.encode(strName, "UTF-8"));
			strBuff.append('=');
			// A space becomes '+', so "Ann Lee" goes out as "Ann+Lee".
			strBuff.append(URLEncoder.encode(props.getProperty(strName), "UTF-8"));
		}
		return strBuff.toString();
	}
}
