// Stand-in for the learning management system and the title's web server (an AICC LMS and
// CourseMill can't be had here), on 127.0.0.1. It serves the files of the title's folder; answers
// AICC HACP commands at /aicc for the session ids of its command line; answers persistvars.jsp
// and bookmark.jsp as CourseMill's persistence pages; and answers any other request as a form
// handler, with the fields it received, one name=value line each. It prints what it is sent.
// Usage: LmsServer <port> <folder> <student id> <student name> [session id ...]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.Executors;

public class LmsServer implements HttpHandler {
	File folder;
	String strStudentId;
	String strStudentName;
	Hashtable sessions = new Hashtable();
	Properties persistVars = new Properties();
	String strPersistLoc = "";
	String strBookmark = "";

	// What an AU last put in its session
	static class Session {
		String strLocation = "";
		String strStatus = "not attempted";
		String strScore = "";
		String strTime = "00:00:00";
		String strCoreLesson = "";
	}

	public static void main(String[] args) throws IOException {
		String arrSessions[] = new String[args.length - 4];
		System.arraycopy(args, 4, arrSessions, 0, arrSessions.length);
		start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3], arrSessions);
		System.out.println("LMS and web server on http://127.0.0.1:" + args[0] + "/ (AICC at /aicc)");
	}

	public static HttpServer start(int iPort, File folder, String strStudentId, String strStudentName, String arrSessions[]) throws IOException {
		LmsServer lms = new LmsServer();
		lms.folder = folder;
		lms.strStudentId = strStudentId;
		lms.strStudentName = strStudentName;
		for( int i=0; i<arrSessions.length; i++) {
			lms.sessions.put(arrSessions[i], new Session());
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", iPort), 0);
		server.createContext("/", lms);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String strPath = exchange.getRequestURI().getPath();
		String strQuery = exchange.getRequestURI().getRawQuery();
		Properties fields = new Properties();
		parseFields(strQuery, fields);
		parseFields(new String(readAll(exchange.getRequestBody()), "UTF-8"), fields);
		File file = new File(folder, strPath);
		String strReply;

		synchronized( this) {
			if( strPath.equals("/aicc")) {
				strReply = hacp(fields);
			} else if( strPath.endsWith("/persistvars.jsp")) {
				strReply = persistVars(fields);
			} else if( strPath.endsWith("/bookmark.jsp")) {
				strBookmark = fields.getProperty("currpage", "");
				System.out.println("bookmark.jsp currpage=" + strBookmark);
				strReply = "200\r\n";
			} else if( exchange.getRequestMethod().equals("GET") && strQuery == null && file.isFile()) {
				System.out.println("GET " + strPath);
				String strType = URLConnection.guessContentTypeFromName(file.getName());
				exchange.getResponseHeaders().set("Content-Type", strType != null ? strType : "application/octet-stream");
				send(exchange, readAll(new FileInputStream(file)));
				return;
			} else {
				StringBuffer strBuff = new StringBuffer();
				for( Enumeration e = fields.propertyNames(); e.hasMoreElements(); ) {
					String strName = (String) e.nextElement();
					strBuff.append(strName).append('=').append(fields.getProperty(strName)).append("\r\n");
				}
				strReply = strBuff.toString();
				System.out.println("form " + exchange.getRequestMethod() + " " + strPath + "\n" + strReply);
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		send(exchange, strReply.getBytes("UTF-8"));
	}

	// CourseMill's persistent variables: get=yes answers them, put=yes stores vars (over the
	// stored ones) and loc.
	String persistVars(Properties fields) {
		StringBuffer strBuff = new StringBuffer("200\r\n");
		if( "yes".equals(fields.getProperty("put"))) {
			String arrLines[] = fields.getProperty("vars", "").split("\r\n");
			for( int i=0; i<arrLines.length; i++) {
				int j = arrLines[i].indexOf('=');
				if( j > 0) {
					persistVars.put(arrLines[i].substring(0, j), arrLines[i].substring(j + 1));
				}
			}
			strPersistLoc = fields.getProperty("loc", "");
			System.out.println("persistvars.jsp put loc=" + strPersistLoc + " vars=" + persistVars);
		} else {
			for( Enumeration e = persistVars.propertyNames(); e.hasMoreElements(); ) {
				String strName = (String) e.nextElement();
				strBuff.append(strName).append('=').append(persistVars.getProperty(strName)).append("\r\n");
			}
			System.out.println("persistvars.jsp get: " + persistVars);
		}
		return strBuff.toString();
	}

	// One HACP command of an AU's session.
	String hacp(Properties fields) {
		String strCommand = fields.getProperty("command", "");
		String strSid = fields.getProperty("session_id", "");
		String strData = fields.getProperty("aicc_data", "");
		Session session = (Session) sessions.get(strSid);

		System.out.println("AICC " + strCommand + " session_id=" + strSid + " version=" + fields.getProperty("version", "") + (strData.length() > 0 ? "\n" + strData : ""));
		// Only session ids given at start are known, and none are added later, while an AICC LMS
		// issues the session id itself when it launches the AU.
		if( session == null) {
			return "error=3\r\nerror_text=Invalid Session ID\r\n";
		}
		String strOk = "error=0\r\nerror_text=Successful\r\n";
		if( strCommand.equalsIgnoreCase("GetParam")) {
			// Credit is always credit here, where an AICC LMS can answer no-credit; Time is the
			// last value put, where an AICC LMS returns the time of all sessions added up.
			return strOk + "aicc_data=\r\n[Core]\r\nStudent_ID=" + strStudentId + "\r\nStudent_Name=" + strStudentName
				+ "\r\nLesson_Location=" + session.strLocation + "\r\nCredit=credit\r\nLesson_Status=" + session.strStatus
				+ "\r\nScore=" + session.strScore + "\r\nTime=" + session.strTime + "\r\n[Core_Lesson]\r\n" + session.strCoreLesson + "\r\n";
		}
		if( strCommand.equalsIgnoreCase("PutParam")) {
			String strSection = "";
			StringBuffer strCoreLesson = null;
			String arrLines[] = strData.split("\r\n|\n");
			for( int i=0; i<arrLines.length; i++) {
				String strLine = arrLines[i].trim();
				int j = strLine.indexOf('=');
				if( strLine.startsWith("[")) {
					strSection = strLine.toLowerCase();
					if( strSection.equals("[core_lesson]")) {
						strCoreLesson = new StringBuffer();
					}
				} else if( strSection.equals("[core_lesson]") && strLine.length() > 0) {
					strCoreLesson.append(strCoreLesson.length() > 0 ? "\r\n" : "").append(strLine);
				} else if( strSection.equals("[core]") && j > 0) {
					String strName = strLine.substring(0, j).trim().toLowerCase();
					String strValue = strLine.substring(j + 1).trim();
					if( strName.equals("lesson_location")) {
						session.strLocation = strValue;
					} else if( strName.equals("lesson_status")) {
						session.strStatus = strValue;
					} else if( strName.equals("score")) {
						session.strScore = strValue;
					} else if( strName.equals("time")) {
						// Each PutParam Time replaces the stored one instead of being added to a
						// total, as an AICC LMS does with session time.
						session.strTime = strValue;
					}
				}
			}
			if( strCoreLesson != null) {
				session.strCoreLesson = strCoreLesson.toString();
			}
			return strOk;
		}
		// These commands get a success reply, but their aicc_data is only printed, neither checked
		// nor stored, unlike an AICC LMS, which records it.
		if( strCommand.equalsIgnoreCase("ExitAU") || strCommand.equalsIgnoreCase("PutComments")
				|| strCommand.equalsIgnoreCase("PutInteractions") || strCommand.equalsIgnoreCase("PutPath")
				|| strCommand.equalsIgnoreCase("PutObjectives") || strCommand.equalsIgnoreCase("PutPerformance")) {
			return strOk;
		}
		return "error=1\r\nerror_text=Invalid Command\r\n";
	}

	static void parseFields(String strForm, Properties fields) throws IOException {
		if( strForm == null || strForm.length() == 0) {
			return;
		}
		String arrPairs[] = strForm.split("&");
		for( int i=0; i<arrPairs.length; i++) {
			int j = arrPairs[i].indexOf('=');
			if( j > 0) {
				fields.put(URLDecoder.decode(arrPairs[i].substring(0, j), "UTF-8"), URLDecoder.decode(arrPairs[i].substring(j + 1), "UTF-8"));
			}
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte arrBuff[] = new byte[4096];
		int n;
		while( (n = in.read(arrBuff)) > 0) {
			out.write(arrBuff, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	static void send(HttpExchange exchange, byte arrBody[]) throws IOException {
		exchange.sendResponseHeaders(200, arrBody.length);
		OutputStream out = exchange.getResponseBody();
		out.write(arrBody);
		out.close();
	}
}
