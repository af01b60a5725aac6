import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

/**
 * A plain text e-mail, sent by SMTP through port 25 of a mail host.
 */
public class TextMessage {
	String strFrom;
	String strTo;
	String strSubject;
	String strBody;

	public TextMessage(String strFrom, String strTo, String strSubject, String strBody) {
		this.strFrom = strFrom;
		this.strTo = strTo;
		this.strSubject = strSubject;
		this.strBody = strBody;
	}

	public void send(String strHost, boolean bDebugMsg) throws IOException, MailException {
		Socket socket = new Socket(strHost, 25);
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");

			command(in, out, null, "220", bDebugMsg);
			command(in, out, "HELO [" + socket.getLocalAddress().getHostAddress() + "]", "250", bDebugMsg);
			command(in, out, "MAIL FROM:<" + strFrom + ">", "250", bDebugMsg);
			command(in, out, "RCPT TO:<" + strTo + ">", "25", bDebugMsg);
			command(in, out, "DATA", "354", bDebugMsg);

			StringBuffer strData = new StringBuffer();
			strData.append("From: ").append(strFrom).append("\r\n");
			strData.append("To: ").append(strTo).append("\r\n");
			strData.append("Subject: ").append(strSubject).append("\r\n");
			strData.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
			// A line that starts with '.' gets a second one, so it can't end the data
			String arrLines[] = strBody.split("\r\n|\n");
			for( int i=0; i<arrLines.length; i++) {
				if( arrLines[i].startsWith(".")) {
					strData.append('.');
				}
				strData.append(arrLines[i]).append("\r\n");
			}
			strData.append(".");
			command(in, out, strData.toString(), "250", bDebugMsg);
			command(in, out, "QUIT", "221", bDebugMsg);
		} finally {
			socket.close();
		}
	}

	// Sends a line (none for the greeting) and reads the reply; one that doesn't start with
	// strExpected throws MailException with the server's line.
	protected void command(BufferedReader in, Writer out, String strLine, String strExpected, boolean bDebugMsg) throws IOException, MailException {
		String strReply;

		if( strLine != null) {
			if( bDebugMsg) {
				System.out.println("SMTP> " + strLine);
			}
			out.write(strLine + "\r\n");
			out.flush();
		}
		do {
			strReply = in.readLine();
			if( strReply == null) {
				throw new EOFException(String.valueOf(strLine));
			}
			if( bDebugMsg) {
				System.out.println("SMTP< " + strReply);
			}
		} while( strReply.length() > 3 && strReply.charAt(3) == '-');

		if( !strReply.startsWith(strExpected)) {
			throw new MailException(strReply);
		}
	}
}
