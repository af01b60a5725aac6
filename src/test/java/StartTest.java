/*
 * Opens the applet through Page with the given parameters and checks what init leaves in its
 * fields. It covers how each parameter is read, the heartbeat and interaction rules, and what
 * paint draws in the debug area. Each test builds its own applet, so no state passes between them.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class StartTest {
	@Test
	public void initReadsItsParameters() throws Exception {
		TitleMgrApplet a = Page.open("debug=yes", "content=main", "maxNumberVars=5", "maxNumberFormElements=3", "maxNumberTests=2",
			"coursemill=yes", "coursemillVersion=2", "scorm=no", "aicc=yes", "aiccDefLoc=start.html", "HeartbeatMins=2",
			"normalize=yes", "aiccCourseID=C1", "aiccAuID=A1", "interactions=yes", "interactionsText=1");

		assertTrue(a.bDebugMsg);
		assertEquals("main", a.strContentFrameset);
		assertEquals(5, a.arrVariables.length);
		assertEquals(3, a.arrFormElements.length);
		assertEquals(2, a.arrTests.length);
		assertTrue(a.bCourseMill);
		assertEquals(2, a.coursemillVersion);
		assertFalse(a.bSCORM);
		assertTrue(a.bAICC);
		assertEquals("start.html", a.strDefaultLocation);
		// HeartbeatMins is expected in milliseconds: 2 minutes × 60 × 1000 = 120000.
		assertEquals(2 * 60 * 1000, a.hbTime);
		assertTrue(a.bNormalize);
		// The AICC course and AU ids are expected back as the variables COURSE_ID and LESSON_ID.
		assertEquals("C1", a.getVariable("COURSE_ID", "", null));
		assertEquals("A1", a.getVariable("LESSON_ID", "", null));
		assertTrue(a.bInteractions);
		assertTrue(a.bInteractionsText);
	}

	@Test
	public void heartbeatAndInteractionRules() throws Exception {
		TitleMgrApplet a = Page.open("maxNumberVars=1", "maxNumberFormElements=0", "maxNumberTests=0", "aicc=yes", "HeartbeatMins=0");
		// A HeartbeatMins of 0 is expected to give a five-minute heartbeat, 300000 ms.
		assertEquals(5 * 60 * 1000, a.hbTime);
		assertNull(a.arrFormElements);

		a = Page.open("maxNumberVars=1", "maxNumberFormElements=1", "maxNumberTests=1", "aicc=1", "HeartbeatMins=1500");
		// A value of 1500 is expected to be kept as it stands, not multiplied into milliseconds.
		assertEquals(1500, a.hbTime);

		// interactions need SCORM or AICC
		a = Page.open("maxNumberVars=1", "maxNumberFormElements=1", "maxNumberTests=1", "interactions=yes");
		assertFalse(a.bInteractions);
		assertFalse(a.bDebugMsg);
	}

	@Test
	public void debugAreaDrawsAWhiteBoxInABlackFrame() throws Exception {
		TitleMgrApplet a = Page.open("width=40", "height=30", "maxNumberVars=1", "maxNumberFormElements=1", "maxNumberTests=1");
		// No debug parameter is given, yet debug is expected on for this 40 by 30 applet.
		assertTrue(a.bDebugMsg);
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		a.paint(g);
		assertEquals(Color.black.getRGB(), image.getRGB(0, 0));
		assertEquals(Color.black.getRGB(), image.getRGB(39, 15));
		assertEquals(Color.white.getRGB(), image.getRGB(20, 15));

		// a hidden applet draws nothing
		a = Page.open("maxNumberVars=1", "maxNumberFormElements=1", "maxNumberTests=1");
		image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		a.paint(image.getGraphics());
		// A new image starts black, so a centre pixel still at 0 shows nothing was drawn.
		assertEquals(0, image.getRGB(20, 15) & 0xffffff);
	}
}
