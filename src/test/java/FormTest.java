/*
 * Tests submitForm, submitVariables and addFormElement against a local LMS server whose replies
 * list the fields it received, and against a recording server. The tests check which fields and
 * variables go out, by POST or by GET. They also check how relative and root paths resolve, and
 * which bundle message a bad address or a full form gives.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FormTest {
	HttpServer lms;
	TitleMgrApplet a;

	@Before
	public void openPage() throws Exception {
		File folder = Files.createTempDirectory("title").toFile();
		lms = LmsServer.start(0, folder, "A1", "Ann Lee", new String[0]);
		// The code base points at the /title/ folder on the LMS port, and two form elements is the
		// limit that aFullFormShowsTheBox fills.
		a = Page.open("codebase=http://127.0.0.1:" + lms.getAddress().getPort() + "/title/", "maxNumberVars=3", "maxNumberFormElements=2", "maxNumberTests=1");
	}

	@After
	public void stop() {
		lms.stop(0);
	}

	@Test
	public void formsGoOutOnceWithOrWithoutVariables() throws Exception {
		// The test expects the "var" prefix to be dropped from the sent name and only the part
		// after '#' of Pick's value to be sent.
		a.setVariable("varScore", "80", null);
		a.setVariable("Pick", "~~f=1~~choice#Blue", null);
		a.addFormElement("First", "Ann");
		// This marker value is expected to go out as an empty value.
		a.addFormElement("Mail", "~~~null~~~");

		// The first flag adds the variables and the second chooses GET; a null return means the
		// submit succeeded.
		assertNull(a.submitForm("form.jsp", true, false));
		String strReply = a.getSubmitFormResponse();
		assertTrue(strReply, strReply.contains("First=Ann\r\n"));
		assertTrue(strReply, strReply.contains("Mail=\r\n"));
		assertTrue(strReply, strReply.contains("Score=80\r\n"));
		assertTrue(strReply, strReply.contains("Pick=Blue\r\n"));

		// the elements were sent; a GET without variables sends only what was added since
		a.addFormElement("first", "Bob");
		assertNull(a.submitForm("form.jsp", false, true));
		assertEquals("First=Bob\r\n", a.getSubmitFormResponse());

		// a path from the root keeps the code base's port
		a.addFormElement("Mail", "ann@example.org");
		// A path that starts with '/' resolves against the code base host and port, not against
		// its folder.
		assertNull(a.submitForm("/title/form.jsp", false, false));
		assertEquals("Mail=ann@example.org\r\n", a.getSubmitFormResponse());
	}

	@Test
	public void submitVariablesPostsEveryVariable() throws Exception {
		Page.Server server = new Page.Server("ok");
		a.setVariable("varScore", "80", null);
		a.setVariable("Name", "Ann", null);
		assertNull(a.submitVariables(server.url("/save.jsp")));
		assertTrue(server.last(), server.last().startsWith("POST /save.jsp "));
		assertTrue(server.last(), server.last().contains("Score=80"));
		assertTrue(server.last(), server.last().contains("Name=Ann"));
		server.http.stop(0);
		// With the recording server stopped, this root path still reaches the LMS server through
		// the code base, so it succeeds.
		assertNull(a.submitVariables("/title/save.jsp"));
	}

	@Test
	public void badAddressesGiveTheirMessages() throws Exception {
		// An unknown scheme gives ERRMU followed by the address as it was given.
		assertEquals(Page.bundle("ERRMU") + "httpx://x/form.jsp", a.submitForm("httpx://x/form.jsp", false, false));
		assertEquals(Page.bundle("ERRMU") + "httpx://x/save.jsp", a.submitVariables("httpx://x/save.jsp"));

		String strClosed = "http://127.0.0.1:" + Page.freePort() + "/form.jsp";
		// A closed port gives ERRIOF for a form and ERIOV for variables.
		assertEquals(Page.bundle("ERRIOF"), a.submitForm(strClosed, true, false));
		assertEquals(Page.bundle("ERIOV"), a.submitVariables(strClosed));
	}

	@Test
	public void aFullFormShowsTheBox() throws Exception {
		a.addFormElement("A", "1");
		a.addFormElement("B", "2");
		java.util.concurrent.FutureTask<String> box = Page.closeNextBox();
		// A third element goes over the limit of two, so the EXMF box shows and the element is not
		// added.
		a.addFormElement("C", "3");
		assertEquals(Page.bundle("EXMF") + "\n", Page.boxText(box));
		assertEquals(2, a.numFormElements);
	}
}
