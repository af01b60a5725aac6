/*
 * Tests the applet's AICC mode against a local LMS server or a recording server. The helper adds
 * the AICC parameters and hands the applet an encoded aicc_url. The tests then check the values
 * GetParam returns, which PutParam and Put* calls reach the server, which are held or dropped, and
 * which message box each failure shows.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import org.junit.Test;

public class AiccTest {
	static TitleMgrApplet page(String strUrl, String... params) throws Exception {
		String arrAll[] = new String[params.length + 5];
		// These five come first; the extra params follow them, and the first test expects a later
		// aiccDefLoc to override the empty one.
		System.arraycopy(new String[] { "aicc=yes", "aiccDefLoc=", "maxNumberVars=10", "maxNumberFormElements=1", "maxNumberTests=1" }, 0, arrAll, 0, 5);
		System.arraycopy(params, 0, arrAll, 5, params.length);
		TitleMgrApplet a = Page.open(arrAll);
		a.setAICCParm("aicc_sid=S1&aicc_url=" + URLEncoder.encode(strUrl, "UTF-8") + "&other=x");
		return a;
	}

	@Test
	public void aSessionIsKeptWithTheLms() throws Exception {
		// Port 0 lets the system pick a free port, which is read back on the next line.
		HttpServer lms = LmsServer.start(0, Files.createTempDirectory("lms").toFile(), "A1", "Ann Lee", new String[] { "S1" });
		String strUrl = "127.0.0.1:" + lms.getAddress().getPort() + "/aicc";
		TitleMgrApplet a = page(strUrl, "aiccDefLoc=start.html");
		assertEquals("http://" + strUrl, a.strAICCurl);
		assertEquals("start.html", a.GetParam("LESSON_LOCATION"));
		assertEquals("Ann Lee", a.GetParam("STUDENT_NAME"));
		assertEquals("A1", a.GetParam("student_id"));
		assertEquals("0", a.GetParam("ERROR"));
		assertEquals("not attempted", a.GetParam("LESSON_STATUS"));

		a.PutParam("[CORE]", "score=80");
		// After a score is put, the LMS reports the lesson as incomplete instead of not attempted.
		assertEquals("incomplete", a.GetParam("LESSON_STATUS"));
		// held until the next heartbeat, then saved with the persistent variables on leaving
		a.PutParam("[CORE]", "lesson_location=p2.html\r\nscore=90");
		a.setVariable("Color", "blue", "365");
		a.stop();
		a.start();
		a.PutComments("Good course");
		a.ExitAU();

		// a later launch of the same session gets what was put
		TitleMgrApplet b = page(strUrl);
		assertEquals("p2.html", b.GetParam("LESSON_LOCATION"));
		assertEquals("90", b.GetParam("SCORE"));
		assertEquals("incomplete", b.GetParam("LESSON_STATUS"));
		assertEquals("Color=blue", b.GetParam("[CORE_LESSON]"));
		assertEquals("blue", b.getVariable("Color", "", null));

		TitleMgrApplet c = page(strUrl);
		// The LMS does not know this session id, and the test expects it to answer with error 3.
		c.strAICCsid = "S9";
		assertEquals("3", c.GetParam("ERROR"));
		lms.stop(0);
	}

	@Test
	public void putParamFillsTimeStatusAndHoldsLocations() throws Exception {
		// The empty Credit is what makes the applet put lesson_status=browse further down.
		Page.Server server = new Page.Server("error=0\r\n[Core]\r\nLesson_Status=not attempted\r\nCredit=\r\nTime=00:05:00\r\n");
		TitleMgrApplet a = page(server.url("/aicc"), "HeartbeatMins=1500");
		assertEquals("00:05:00", a.GetParam("TIME"));
		server.strReply = "error=0\r\n";

		// the session's own time; browse without credit
		a.PutParam("[CORE]", "score=80");
		assertTrue(server.last(), server.last().contains("aicc_data=[CORE]\r\nscore=80\r\ntime=00:00:00\r\nlesson_location=\r\nlesson_status=browse\r\n"));
		assertEquals("00:05:00", a.GetParam("TIME"));

		a.PutParam("[CORE]", "lesson_location=p3.html");
		// A put that carries only a location is held, so the count stays at two until stop sends
		// it as the third request.
		assertEquals(2, server.requests.size());
		a.stop();
		assertEquals(3, server.requests.size());
		assertTrue(server.last(), server.last().contains("lesson_location=p3.html"));
		a.start();

		// After this pause, which the test chooses to outlast the heartbeat setting above, a put
		// with a location goes out at once.
		Thread.sleep(1600);
		a.PutParam("[CORE]", "lesson_location=p4.html\r\nlesson_status=passed");
		assertEquals(4, server.requests.size());
		assertTrue(server.last(), server.last().contains("[CORE]\r\nlesson_location=p4.html\r\nlesson_status=passed\r\ntime="));
		// An explicit lesson_status is sent as given, and browse is not substituted for it.
		assertFalse(server.last(), server.last().contains("browse"));

		// an LMS time with hundredths
		server.strReply = "error=0\r\n[Core]\r\nTime=0000:05:00.50\r\n";
		// The test expects a four-digit hour and hundredths to be returned exactly as the LMS sent
		// them.
		assertEquals("0000:05:00.50", page(server.url("/aicc")).GetParam("TIME"));
	}

	@Test
	public void nothingGoesOutWhileStoppedOrAfterExit() throws Exception {
		Page.Server server = new Page.Server("error=0\r\n");
		TitleMgrApplet a = page(server.url("/aicc"));
		// While the applet is stopped, PutComments is dropped rather than queued.
		a.stop();
		a.PutComments("away");
		assertEquals(0, server.requests.size());
		a.start();
		a.PutComments("back");
		assertTrue(server.last(), server.last().contains("command=PutComments"));
		a.PutPath("p1");
		a.PutObjectives("o1");
		a.PutPerformance("f1");
		assertTrue(server.last(), server.last().contains("command=PutPerformance"));
		a.ExitAU();
		assertTrue(server.last(), server.last().contains("command=ExitAU"));
		a.PutInteractions("i1");
		a.stop();
		a.destroy();
		// The five requests are the second comments, the path, the objectives, the performance and
		// ExitAU. The interactions sent after ExitAU go nowhere, and destroy does not send a
		// second ExitAU.
		assertEquals(5, server.requests.size());

		// leaving the page without ExitAU sends it
		a = page(server.url("/aicc"));
		a.stop();
		a.destroy();
		assertTrue(server.last(), server.last().contains("command=ExitAU"));
		assertEquals(6, server.requests.size());
	}

	@Test
	public void anUnknownOrUnreachableLmsShowsItsBox() throws Exception {
		TitleMgrApplet a = page("unknown");
		// The box watcher must start before the call, because the modal box blocks the calling
		// thread until it is closed; each label adds a trailing newline to the box text.
		FutureTask<String> box = Page.closeNextBox();
		a.GetParam("ERROR");
		assertEquals(Page.bundle("ERRAICC") + "\n", Page.boxText(box));

		// Nothing listens on a port from freePort, so a fetch shows ERRGRA and a put shows ERRSRA.
		a = page("http://127.0.0.1:" + Page.freePort() + "/aicc");
		box = Page.closeNextBox();
		a.GetParam("ERROR");
		assertEquals(Page.bundle("ERRGRA") + "\n", Page.boxText(box));
		box = Page.closeNextBox();
		a.PutComments("x");
		assertEquals(Page.bundle("ERRSRA") + "\n", Page.boxText(box));
	}
}
