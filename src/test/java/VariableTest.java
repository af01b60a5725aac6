/*
 * Checks the applet's variable table: lookups ignore case, a missing name is added on its first
 * read, and a full table refuses new names.
 */
import static org.junit.Assert.*;

import java.util.concurrent.FutureTask;
import org.junit.Test;

public class VariableTest {
	@Test
	public void variablesAreKeptByNameIgnoringCase() throws Exception {
		TitleMgrApplet a = Page.open("maxNumberVars=2", "maxNumberFormElements=2", "maxNumberTests=1");
		a.setVariable("Score", "80", null);
		assertEquals("80", a.getVariable("score", "", null));
		// Slots follow insertion order, so Score is slot 0 and Name later takes slot 1.
		assertEquals(0, a.findVariable("SCORE"));
		assertEquals(-1, a.findVariable("Name"));

		// a missing one is made with the default and the persistence asked for
		assertEquals("Ann", a.getVariable("Name", "Ann", "365"));
		assertEquals(1, a.findVariable("name"));
		assertTrue(a.arrVariables[1].bPersist);
		assertFalse(a.arrVariables[0].bPersist);

		a.setVariable("SCORE", "90", null);
		assertEquals("90", a.getVariable("Score", "0", null));
		// Setting an existing name in other case overwrites it rather than adding a third.
		assertEquals(2, a.numVariables);
	}

	@Test
	public void aFullTableShowsTheBoxAndStoresNothing() throws Exception {
		TitleMgrApplet a = Page.open("maxNumberVars=1", "maxNumberFormElements=1", "maxNumberTests=1");
		a.setVariable("Score", "80", null);

		// The watcher is armed before the call so the box that call raises is caught.
		FutureTask<String> box = Page.closeNextBox();
		a.setVariable("Name", "Ann", null);
		assertEquals(Page.bundle("EXMV") + "\n", Page.boxText(box));
		assertEquals(-1, a.findVariable("Name"));
		assertEquals(1, a.numVariables);
	}
}
