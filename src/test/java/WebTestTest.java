/*
 * Runs the applet's test engine end to end. Each test writes .tst files with Tst into a temporary
 * title folder, serves that folder through LmsServer on a free port, and opens the applet with its
 * code base there. It then loads tests, sets the answer variables and reads pages, scores and
 * grading output. processTest can return while its results box is still open, so tests call
 * Page.capture before it and Page.awaitGrading after it before reading Page.output. A fresh folder
 * and server are made for every test.
 */
import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.sun.net.httpserver.HttpServer;
import java.awt.Dialog;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.FutureTask;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WebTestTest {
	File folder;
	HttpServer lms;
	String strBase;

	@Before
	public void serveTitle() throws Exception {
		File root = Files.createTempDirectory("lms").toFile();
		folder = new File(root, "title");
		folder.mkdir();
		// Port 0 lets the system choose a free port, and strBase reads back the one bound; no AICC
		// sessions are registered.
		lms = LmsServer.start(0, root, "A1", "Ann Lee", new String[0]);
		strBase = "http://127.0.0.1:" + lms.getAddress().getPort() + "/title/";
	}

	@After
	public void stop() {
		lms.stop(0);
	}

	/**
	 * The five defaults go ahead of the caller's params; the test at 452 repeats codebase and
	 * maxNumberTests and needs a third test slot, so it counts on the later value taking effect.
	 */
	TitleMgrApplet page(String... params) throws Exception {
		String arrAll[] = new String[params.length + 5];
		System.arraycopy(new String[] { "codebase=" + strBase, "documentbase=" + strBase + "page.html", "maxNumberVars=8", "maxNumberFormElements=1", "maxNumberTests=2" }, 0, arrAll, 0, 5);
		System.arraycopy(params, 0, arrAll, 5, params.length);
		return Page.open(arrAll);
	}

	void answer(TitleMgrApplet a, String strQ1, String strQ2, String strQ3, String strQ4) {
		a.setVariable("Q1", strQ1, null);
		a.setVariable("Q2", strQ2, null);
		a.setVariable("Q3", strQ3, null);
		a.setVariable("Q4", strQ4, null);
	}

	@Test
	public void testsLoadAndAreWalked() throws Exception {
		File file = Tst.quiz(0, 80, 0, "", "").save(folder, "quiz");
		TitleMgrApplet a = page();
		assertTrue(a.loadTest("quiz", ""));
		// The file is gone before the second load under another case, yet the pages are still
		// walked below, so the loaded test is kept rather than reread.
		file.delete();
		assertTrue(a.loadTest("QUIZ", ""));

		// Pages are laid out after the draw as p1, p2, p3, then the one page drawn from section 2,
		// so index 3 is the drawn page.
		String strLast = a.arrTests[0].arrTestPages[3].strPageName;
		assertTrue(strLast, strLast.equals("p4a") || strLast.equals("p4b"));
		assertEquals("p1", a.getNextTestPage("quiz", ""));
		assertEquals("p2", a.getNextTestPage("quiz", "p1"));
		assertEquals("p3", a.getNextTestPage("quiz", "P2"));
		assertEquals(strLast, a.getNextTestPage("quiz", "p3"));
		assertNull(a.getNextTestPage("quiz", strLast));
		assertEquals("p3", a.getPrevTestPage("quiz", strLast));
		assertEquals("p1", a.getPrevTestPage("quiz", "p2"));

		// The second argument is a section id: section 2's drawn page is fourth, giving "4", and
		// section 7 does not exist, giving null and an empty string.
		assertEquals(strLast, a.getRandomPage("quiz", "2"));
		assertEquals("4", a.getRandomPageNumber("quiz", "2"));
		assertNull(a.getRandomPage("quiz", "7"));
		assertEquals("", a.getRandomPageNumber("quiz", "7"));

		// Cancelling answers the fail page and unloads the test, so no next page is found
		// afterwards.
		assertEquals("fail.html", a.cancelTest("quiz"));
		assertNull(a.getNextTestPage("quiz", ""));

		// backing out of the first page grades the test
		Tst.quiz(0, 80, 0, "", "").save(folder, "quiz");
		a.loadTest("quiz", "");
		Page.capture();
		assertNull(a.getPrevTestPage("quiz", "p1"));
		Page.awaitGrading(a, 0);
		// With nothing answered the score is 0, below 80, so grading exits to fail.html.
		assertTrue(Page.output(), Page.output().contains("page script: trivExitPage( 'fail.html', false ); "));
	}

	@Test
	public void aHashPageLeadsIntoAnotherTest() throws Exception {
		// The fail page "#other" and the page "#other" both point into the test named other, whose
		// first page o1 is what next and cancel give.
		new Tst(0, 50, 0, "pass.html", "#other", "", "", "").section(0, 0, 2)
			.question("s1", 1, WebTestPage.TRUEFALSE, 0, "S1", "?", "True", "True|False").page("#other", 0).save(folder, "first");
		new Tst(0, 50, 0, "pass.html", "fail.html", "", "", "").section(0, 0, 1)
			.question("o1", 1, WebTestPage.TRUEFALSE, 0, "O1", "?", "True", "True|False").save(folder, "other");
		TitleMgrApplet a = page();
		a.loadTest("first", "");
		a.loadTest("other", "");
		assertEquals("o1", a.getNextTestPage("first", "s1"));
		assertEquals("o1", a.cancelTest("first"));
	}

	@Test
	public void theTimerCountsDownTheLimit() throws Exception {
		Tst.quiz(30, 80, 0, "", "").save(folder, "quiz");
		Tst.quiz(0, 80, 0, "", "").save(folder, "free");
		TitleMgrApplet a = page();
		a.loadTest("quiz", "");
		a.loadTest("free", "");
		// A 30-minute limit prints as "0:30 00" after the TR text, and a limit of 0 leaves the
		// test untimed, so its time is null.
		assertEquals(Page.bundle("TR") + "0:30 00", a.getRemainingTime("quiz"));
		assertNull(a.getRemainingTime("free"));

		a.startTestTimer("quiz");
		Thread.sleep(1100);
		a.stopTestTimer("quiz");
		String strLeft = a.getRemainingTime("quiz");
		// After about 1.1 s of running, the count is at 0:29 5x; the last digit depends on timing,
		// so only the prefix is checked.
		assertTrue(strLeft, strLeft.startsWith(Page.bundle("TR") + "0:29 5"));
		Thread.sleep(1100);
		// Once stopped, the time stays put while the wall clock runs on.
		assertEquals(strLeft, a.getRemainingTime("quiz"));
	}

	@Test
	public void testsAreGradedReportedAndLeftForTheResultPage() throws Exception {
		Tst.quiz(0, 80, 0x04 | 0x10, "", "results.jsp").save(folder, "quiz");
		TitleMgrApplet a = page();
		a.loadTest("quiz", "");
		answer(a, "True", "Blue", "Gray", "True");
		a.setVariable("Q5", "", null);
		// Q1's True matches and Q4's True misses False; Q5 is in no question of the test, Q9 is no
		// variable, and "none" is no loaded test, each with its own negative code.
		assertEquals("1", a.GetQuestionScore("quiz", "Q1"));
		assertEquals("0", a.GetQuestionScore("quiz", "Q4"));
		assertEquals("-2", a.GetQuestionScore("quiz", "Q5"));
		assertEquals("-3", a.GetQuestionScore("quiz", "Q9"));
		assertEquals("-1", a.GetQuestionScore("none", "Q1"));

		Page.capture();
		assertNull(a.processTest("quiz"));
		Page.awaitGrading(a, 0);
		String strOut = Page.output();
		assertTrue(strOut, strOut.contains("page script: resp.set( '"));
		// Three of four correct gives 3 / 4 = 75, below 80; line ends appear escaped as \r\n
		// inside the script string.
		assertTrue(strOut, strOut.contains("Score=75\\r\\n"));
		assertTrue(strOut, strOut.endsWith("'); trivExitPage( 'fail.html', false ); \n"));

		// the result page loads the test again
		a.loadTest("quiz", "");
		// Loading the test again, as the result page does, gives back the last score and the
		// posted result text.
		assertEquals("75", a.GetTestScore("quiz"));
		String strResult = a.getProcessTestResult("quiz");
		assertTrue(strResult, strResult.contains("TestName=quiz\\r\\n"));
		assertTrue(strResult, strResult.contains("Answer4=True\\r\\n"));
		assertTrue(strResult, strResult.contains("CorrectAnswer3=grey\\r\\n"));

		// with a content frameset and a passing score of 70
		Tst.quiz(0, 70, 0x04 | 0x10, "", "results.jsp").save(folder, "quiz70");
		a = page("content=main");
		a.loadTest("quiz70", "");
		answer(a, "True", "Blue", "Gray", "True");
		Page.capture();
		a.processTest("quiz70");
		Page.awaitGrading(a, 0);
		// 75 now reaches 70, so the pass page opens in the content frame main instead of through
		// trivExitPage.
		assertTrue(Page.output(), Page.output().contains("page script: ObjLayerActionGoTo( 'pass.html', 'main', null, false ); "));
		// The header's response variable, resp, holds the result with its line ends stored as
		// %13%10.
		assertTrue(a.getVariable("resp", "", null).contains("Score=75%13%10"));
	}

	@Test
	public void askingOneQuestionsScoreLeavesTheOtherAnswers() throws Exception {
		Tst.quiz(0, 80, 0x01 | 0x04 | 0x10, "", "results.jsp").save(folder, "quiz");
		TitleMgrApplet a = page();
		a.loadTest("quiz", "");
		answer(a, "True", "Blue", "Gray", "True");
		Page.capture();
		a.processTest("quiz");
		// the page asks while the results box is open, before they are posted
		Dialog box = Page.nextBox();
		assertEquals("1", a.GetQuestionScore("quiz", "Q1"));
		box.dispose();
		Page.awaitGrading(a, 0);
		// After the box closes, the posted results still hold Answer2, so the score query did not
		// clear the other answers.
		assertTrue(Page.output(), Page.output().contains("\\r\\nAnswer2=Blue\\r\\n"));
	}

	@Test
	public void interactionsGoToScormOrAicc() throws Exception {
		Tst.quiz(0, 80, 0, "", "").save(folder, "quiz");
		TitleMgrApplet a = page("scorm=yes", "interactions=yes");
		// The second argument names the question being shown: the 1.1 s wait before Q1 is answered
		// appears as latency 00:00:01, while Q2, answered at once, shows 00:00:00.
		a.loadTest("quiz", "Q1");
		Thread.sleep(1100);
		a.setVariable("Q1", "True", null);
		a.loadTest("quiz", "Q2");
		a.setVariable("Q2", "Red", null);
		Page.capture();
		a.processTest("quiz");
		Page.awaitGrading(a, 0);
		String strOut = Page.output();
		assertTrue(strOut, strOut.contains("page script: putSCORMInteractions( 'Question_1_1',null,'"));
		assertTrue(strOut, strOut.contains("','true-false','True',null,'True','correct','00:00:01',null); "));
		// Choices are lettered in order, Red A, Blue B, Green C, so the correct Blue goes as 'B'
		// and the given Red as 'A'.
		assertTrue(strOut, strOut.contains("','choice','B',null,'A','wrong','00:00:00',null); "));

		Page.Server server = new Page.Server("error=0\r\n");
		a = page("aicc=yes", "interactions=yes", "interactionsText=yes", "aiccCourseID=C1", "aiccAuID=L1");
		// aicc_url sends the applet's HACP posts to that server, whose last request is read back
		// below.
		a.setAICCParm("aicc_sid=S1&aicc_url=" + server.url("/aicc"));
		a.setVariable("STUDENT_ID", "A1", null);
		a.loadTest("quiz", "Q3");
		a.setVariable("Q3", "gray", null);
		a.processTest("quiz");
		Page.awaitGrading(a, 0);
		String strCsv = server.last();
		assertTrue(strCsv, strCsv.contains("command=PutInteractions"));
		assertTrue(strCsv, strCsv.contains("course_id,student_id,lesson_id,date,time,interaction_id,objective_id,type_interaction,correct_response,student_response,result,weighting,latency,text\n"));
		assertTrue(strCsv, strCsv.contains("C1,A1,L1,"));
		// gray is graded correct against grey|gray, grey is reported as the correct response, and
		// with interactionsText on the question text is added with its spaces as +.
		assertTrue(strCsv, strCsv.contains(",Question_3_3,,fill-in,grey,gray,correct,,00:00:00,Clouds+are+___\n"));
		server.http.stop(0);
	}

	@Test
	public void randomSectionsDrawDistinctPages() throws Exception {
		// Section 3 draws 2 of its 3 pages, so each load must give two different pages from r1 to
		// r3 and then end.
		new Tst(0, 50, 0, "pass.html", "fail.html", "", "", "").section(3, 2, 3)
			.page("r1", 0).page("r2", 0).page("r3", 0).save(folder, "draw");
		TitleMgrApplet a = page();
		Set<String> draws = new HashSet<String>();
		for( int i=0; i<30; i++) {
			a.loadTest("draw", "");
			String strFirst = a.getNextTestPage("draw", "");
			String strSecond = a.getNextTestPage("draw", strFirst);
			assertNotEquals(strFirst, strSecond);
			assertTrue(strFirst + strSecond, (strFirst + strSecond).matches("r[123]r[123]"));
			assertNull(a.getNextTestPage("draw", strSecond));
			draws.add(strFirst + strSecond);
			// Cancelling unloads the test, so the next load draws afresh instead of keeping the
			// loaded one.
			a.cancelTest("draw");
		}
		// Thirty identical draws would be very unlikely if the draw is random, so more than one
		// distinct pair is expected.
		assertTrue(draws.toString(), draws.size() > 1);
	}

	@Test
	public void questionRulesFillInMatchingAndEssays() throws Exception {
		Tst.quiz(0, 80, 0, "", "").save(folder, "quiz");
		// Graded individually, each pair of the matching answer counts: 1-B,2-C,3-C has 1-B and
		// 3-C right, so it scores 2.
		new Tst(0, 100, 0, "pass.html", "fail.html", "", "", "").section(0, 0, 3)
			.question("m", 1, WebTestPage.MATCHING, WebTestPage.QUESTION_GRADE_INDIVIDUALLY, "M", "Match", "1-B,2-A,3-C", "a|b|c")
			.question("t", 2, WebTestPage.TRUEFALSE, 0, "T", "?", "True", "True|False")
			.question("e", 3, WebTestPage.ESSAY, 0, "E", "Write", "", "").save(folder, "mixed");
		TitleMgrApplet a = page();
		a.loadTest("quiz", "");
		a.loadTest("mixed", "");
		a.setVariable("Q3", "GRAY", null);
		assertEquals("1", a.GetQuestionScore("quiz", "Q3"));
		a.setVariable("Q3", "green", null);
		assertEquals("0", a.GetQuestionScore("quiz", "Q3"));

		a.setVariable("M", "1-B,2-C,3-C", null);
		a.setVariable("T", "False", null);
		assertEquals("2", a.GetQuestionScore("mixed", "M"));

		// 2 of 5 points, below 100, yet an essay can't be scored, so the test passes
		Page.capture();
		a.processTest("mixed");
		Page.awaitGrading(a, 1);
		assertTrue(Page.output(), Page.output().contains("trivExitPage( 'pass.html', false ); "));
		a.loadTest("mixed", "");
		// The stored score on reload is 2 / 5 = 40 percent.
		assertEquals("40", a.GetTestScore("mixed"));
	}

	@Test
	public void resultsAreShownOrMailedAsTheFlagsSay() throws Exception {
		Tst.quiz(0, 80, 0x01 | 0x02, "", "").save(folder, "shown");
		Tst.quiz(0, 80, 0x01, "", "").save(folder, "plain");
		TitleMgrApplet a = page("codebase=http://127.0.0.1/title/", "maxNumberTests=3");
		a.loadTest("shown", "");
		a.loadTest("plain", "");
		answer(a, "False", "Blue", "gray", "False");

		FutureTask<String> box = Page.closeNextBox();
		a.processTest("shown");
		String strText = Page.boxText(box);
		// Each question is listed with the answer given; a wrong one adds the correct answer, and
		// a right one is marked (correct).
		assertTrue(strText, strText.startsWith("Question 1\nIs the sky up?\nYour answer: False\nCorrect answer: True\n"));
		assertTrue(strText, strText.contains("Your answer (correct): Blue\n"));

		box = Page.closeNextBox();
		a.processTest("plain");
		strText = Page.boxText(box);
		assertTrue(strText, strText.contains("Your answer: False\n"));
		// With only 0x01 set, the correct answers are left out of the box.
		assertFalse(strText, strText.contains("Correct answer"));

		new Tst(0, 80, 0x08 | 0x20, "pass.html", "fail.html", "", "", "teacher@example.org").section(0, 0, 2)
			.question("p1", 1, WebTestPage.TRUEFALSE, 0, "Q1", "A < B?", "True", "True|False")
			.question("p2", 2, WebTestPage.DRAGDROP, 0, "M", "Drag", "1-A,2-B", "a|b").save(folder, "mailed");
		a.setVariable("M", "1-R&D,2-<B>", null);
		com.icegreen.greenmail.util.GreenMail mail = MailTest.mailServer();
		try {
			a.loadTest("mailed", "");
			a.processTest("mailed");
			Page.awaitGrading(a, 2);
			// The results go by mail to the address in the header, and exactly one message is
			// expected.
			assertEquals(1, mail.getReceivedMessages().length);
			String strXml = GreenMailUtil.getBody(mail.getReceivedMessages()[0]);
			assertTrue(strXml, strXml.startsWith("<testresults>\r\n\t<question>\r\n\t\t<questionnumber>1</questionnumber>\r\n\t\t<questiontext>A &lt; B?</questiontext>"));
			assertTrue(strXml, strXml.contains("<questiontype>TRUEFALSE</questiontype>\r\n\t\t<answer>False</answer>"));
			// Markup characters in question text and answers are written as entities.
			assertTrue(strXml, strXml.contains("<answer>1-R&amp;D,2-&lt;B&gt;</answer>"));
		} finally {
			mail.stop();
		}
	}

	@Test
	public void aFileThatCantBeReadLeavesTheTestUnloaded() throws Exception {
		FileOutputStream out = new FileOutputStream(new File(folder, "broken.tst"));
		// These bytes can't be read as a test.
		out.write(new byte[] { 0, 0, 0, 0, 0, 0, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4 });
		out.close();
		TitleMgrApplet a = page();
		// loadTest answers true for a missing file and an unreadable one alike; only bLoaded shows
		// that neither test was loaded.
		assertTrue(a.loadTest("missing", ""));
		assertTrue(a.loadTest("broken", ""));
		assertFalse(a.arrTests[0].bLoaded);
		assertFalse(a.arrTests[1].bLoaded);
		assertNull(a.getNextTestPage("broken", ""));
		// A test that failed to load scores like an unknown test, -1.
		assertEquals("-1", a.GetQuestionScore("missing", "Q1"));
	}
}
