import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import javax.mail.internet.MimeMessage;
import org.junit.Test;

public class MailTest {
	// The applet mails through port 25 of its code base's host.
	static GreenMail mailServer() {
		// Binding port 25 needs the port to be free and, on most Unix systems, privileges for
		// ports below 1024.
		GreenMail mail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		return mail;
	}

	static TitleMgrApplet page() throws Exception {
		// The code base host decides where the mail goes, so it must be the loopback address the
		// test servers bind.
		return Page.open("codebase=http://127.0.0.1/title/", "maxNumberVars=2", "maxNumberFormElements=2", "maxNumberTests=1");
	}

	@Test
	public void formsAreMailedAsTextOrXml() throws Exception {
		GreenMail mail = mailServer();
		try {
			TitleMgrApplet a = page();
			// The e-mail given here becomes the sender; the subject comes from the bundle's FORM
			// text.
			a.setUserInfo("Ann Lee", "ann@example.org");
			a.setVariable("varScore", "80", null);
			a.addFormElement("Color", "blue");
			// The first flag adds the variables and the second chooses XML, so the first message
			// carries Score and the second does not.
			assertNull(a.emailForm("teacher@example.org", true, false));

			// Elements already mailed are not sent again, so the second message holds only
			// Color=red.
			a.addFormElement("Color", "red");
			assertNull(a.emailForm("teacher@example.org", false, true));

			MimeMessage arrMessages[] = mail.getReceivedMessages();
			assertEquals(2, arrMessages.length);
			assertEquals("ann@example.org", arrMessages[0].getFrom()[0].toString());
			assertEquals("teacher@example.org", arrMessages[0].getAllRecipients()[0].toString());
			assertEquals(Page.bundle("FORM"), arrMessages[0].getSubject());
			assertEquals("Color=blue\r\nScore=80", GreenMailUtil.getBody(arrMessages[0]));
			String strXml = GreenMailUtil.getBody(arrMessages[1]);
			assertTrue(strXml, strXml.startsWith("<lectoravariables>\r\n\t<variable>\r\n\t\t<variablename>Color</variablename>\r\n\t\t<variablevalue>red</variablevalue>"));
			assertFalse(strXml, strXml.contains("Score"));
		} finally {
			mail.stop();
		}
	}

	@Test
	public void noMailServerOrARefusalGivesItsMessage() throws Exception {
		TitleMgrApplet a = page();
		// With nothing listening, the returned text starts with ERRIO, followed by the error's own
		// text.
		assertTrue(a.emailForm("teacher@example.org", true, false).startsWith(Page.bundle("ERRIO")));

		// a server that refuses the sender
		ServerSocket server = new ServerSocket(25, 1, InetAddress.getByName("127.0.0.1"));
		// The fake server greets, accepts HELO, then refuses MAIL FROM with 550; TextMessage turns
		// that reply line into a MailException, and emailForm returns ERRME followed by the line.
		Thread smtp = new Thread(() -> {
			try {
				Socket s = server.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				Writer out = new OutputStreamWriter(s.getOutputStream());
				out.write("220 ready\r\n");
				out.flush();
				in.readLine();
				out.write("250 hello\r\n");
				out.flush();
				in.readLine();
				out.write("550 sender refused\r\n");
				out.flush();
				// This read returns once the client closes its socket after the refusal.
				in.readLine();
				s.close();
			} catch (Exception e) {
			}
		});
		smtp.start();
		try {
			assertEquals(Page.bundle("ERRME") + "550 sender refused", a.emailForm("teacher@example.org", true, false));
		} finally {
			// The join is bounded, so a stuck accept cannot hang the test, and closing the socket
			// frees port 25 for other tests.
			smtp.join(5000);
			server.close();
		}
	}
}
