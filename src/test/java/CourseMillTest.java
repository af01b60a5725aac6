/*
 * Tests the applet's CourseMill mode against a recording server. With version 2,
 * setCoursemillParms fetches persistent variables, and each change to one posts the whole
 * persistent set. With version 1, only the lesson location goes out, as a bookmark GET. The last
 * test covers replies that are empty or that say the session has ended.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CourseMillTest {
	static TitleMgrApplet page(String strVersion) throws Exception {
		return Page.open("coursemill=yes", "coursemillVersion=" + strVersion, "maxNumberVars=4", "maxNumberFormElements=1", "maxNumberTests=1");
	}

	@Test
	public void version2FetchesAndPutsChangedPersistentVariables() throws Exception {
		// The test expects the blank first line to be skipped, "200" to be read as the status,
		// Color=blue to become a persistent variable, and the line with no '=' to be ignored.
		Page.Server server = new Page.Server("\r\n200\r\nColor=blue\r\nno pair\r\n");
		TitleMgrApplet a = page("2");
		a.setCoursemillParms("A1", "Ann Lee", "C1", server.url("/cm"));
		assertEquals(1, server.requests.size());
		assertEquals("POST /cm/persistvars.jsp get=yes", server.last());
		assertEquals("blue", a.getVariable("Color", "", null));
		assertTrue(a.arrVariables[0].bPersist);

		server.strReply = "200\r\n";
		// The "365" argument marks the variable as persistent, and its value also goes out as loc.
		a.setVariable("AICC_Lesson_Location", "p1.html", "365");
		assertEquals(2, server.requests.size());
		String strPut = server.last();
		assertTrue(strPut, strPut.contains("put=yes"));
		assertTrue(strPut, strPut.contains("loc=p1.html"));
		assertTrue(strPut, strPut.contains("Color=blue\r\nAICC_Lesson_Location=p1.html\r\n"));

		// unchanged and not persistent values are not put
		a.setVariable("color", "blue", null);
		a.setVariable("Score", "80", null);
		assertEquals(2, server.requests.size());

		a.setVariable("Color", "red", null);
		assertEquals(3, server.requests.size());
		assertTrue(server.last(), server.last().contains("Color=red\r\n"));
		server.http.stop(0);
	}

	@Test
	public void version1SendsTheBookmark() throws Exception {
		Page.Server server = new Page.Server("200\r\n");
		TitleMgrApplet a = page("1");
		a.setCoursemillParms("A1", "Ann Lee", "C1", server.url("/cm"));
		assertEquals(0, server.requests.size());

		a.setVariable("AICC_Lesson_Location", "p2.html", "365");
		assertEquals(1, server.requests.size());
		// Version 1 does not fetch anything at setup and sends only the location, as a query with
		// an empty body.
		assertEquals("GET /cm/bookmark.jsp?currpage=p2.html ", server.last());
		server.http.stop(0);
	}

	@Test
	public void anEmptyReplyIsTriedAgainAndAnEndedSessionAlertsThePage() throws Exception {
		Page.Server server = new Page.Server("");
		TitleMgrApplet a = page("2");
		a.setCoursemillParms("A1", "Ann Lee", "C1", server.url("/cm"));
		a.setVariable("AICC_Lesson_Location", "p1.html", "365");
		a.setVariable("Score", "80", null);
		// Every reply here is empty; the test expects three requests from one fetch and one
		// persistent put, so one request was sent again.
		assertEquals(3, server.requests.size());

		server.strReply = "550\r\n";
		// Capturing starts before the call, so the page script that the applet prints is
		// collected.
		Page.capture();
		a.setCoursemillParms("A1", "Ann Lee", "C1", server.url("/cm"));
		// A "550" reply is expected to make the page alert the CMTO text and go back to the base
		// address read from the cookie.
		assertTrue(Page.output(), Page.output().contains("page script: alert('" + Page.bundle("CMTO") + "'); parent.document.location.href=readCookie('TrivantisBase', '/');"));
		server.http.stop(0);
	}
}
