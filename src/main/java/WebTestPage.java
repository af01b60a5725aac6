/*
 * Holds one node of a test tree read from a binary stream (a page, a question or a test section),
 * with any child nodes in arrChildren. loadTestPage reads a record and then recurses through
 * loadChildren, and populatePages flattens the tree into an array of shallow page copies, picking
 * a random subset under sections that carry a random-page count. gradeQuestions fills each
 * question leaf's answer and score from a variable list; the score, count and report methods then
 * read that stored state in tree order and number questions as they go. startInteractions and
 * setInteraction time the answers on a single-question page, and handleInteractions turns each
 * leaf into SCORM call text or a CSV row. Answer strings have fixed shapes: fill-in alternatives
 * are split by '|', choice lists by '|', and matching answers are comma-separated "n-m" pairs.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Vector;

public class WebTestPage implements Cloneable
{
	/**
	 * Codes kept in iQuestType. UNKNOWN stays on page and section nodes, and almost every tree
	 * walk uses it to tell a question leaf from a plain node.
	 */
	public static final int UNKNOWN	= 0;
	public static final int TRUEFALSE	= 1;
	public static final int MULTCHOICE	= 2;
	public static final int SHORTANSWER	= 3;
	public static final int ESSAY	= 4;
	public static final int FILLBLANK	= 5;
	public static final int MATCHING	= 6;
	public static final int DRAGDROP	= 7;

	/**
	 * Record tags that loadTestPage reads as the first int of each record; any other tag makes
	 * loading throw IOException.
	 */
	public static final int PAGE_TYPE	= 0x50414745;	//PAGE
	public static final int QUESTION_TYPE	= 0x4F515354;
	public static final int TESTSECTION_TYPE	= 0x54534543;

	/**
	 * Bits tested against iQuestFlags. GRADE_INDIVIDUALLY makes matching and drag-drop questions
	 * count and report each pair on its own, and ALLOW_MULTIPLE wraps choice responses in braces
	 * in non-SCORM interaction output.
	 */
	public static final int QUESTION_ALLOW_MULTIPLE	= 0x0001;
	public static final int QUESTION_SHOW_FEEDBACK	= 0x0002;
	public static final int QUESTION_GRADE_INDIVIDUALLY	= 0x0004;
	public static final int QUESTION_PERSIST_ANSWER	= 0x0008;

	/**
	 * One of the three record tags, set by loadTestPage.
	 */
	int iPageType;
	/**
	 * Child count as read from the stream; every loop over arrChildren uses this count, so the two
	 * must stay in step.
	 */
	int iNumChildren;
	/**
	 * Stays -1 on nodes that are not question records.
	 */
	int iQuestId					= -1;
	int iQuestType					= UNKNOWN;
	int iQuestFlags;
	/**
	 * Set from the caller's section id while loading and replaced when the record itself is a
	 * section; reports write it only when it is positive.
	 */
	int iSectionId					= 0;
	int iSectionFlags;
	/**
	 * When positive, populatePages and getNumPages treat this node as yielding exactly this many
	 * pages, unless they are flattening.
	 */
	int iNumberRandomPages;
	String strPageName;
	String strVarName;
	String strQuestionText;
	/**
	 * For FILLBLANK, alternatives split by '|', with the first one reported as the correct answer;
	 * for matching types, comma-separated pairs whose count is the number of commas plus one.
	 */
	String strCorrectAnswer;
	/**
	 * Choice texts split by '|'; handleInteractions maps them to letters by position.
	 */
	String strChoices;

	WebTestPage arrChildren[];

	/**
	 * Per-taker state: gradeQuestions sets both, and isQuestionCorrect sets only the answer.
	 */
	int iOurScore;
	String strOurAnswer;
	Date dateInteraction;
	/**
	 * A start time of 0 means timing is off; the elapsed total collects milliseconds between
	 * interactions until handleInteractions hands it to the children.
	 */
	long lStartTime;
	long lElapsedTime;
	/**
	 * Created only when a question record is read, so handleInteractions depends on leaves having
	 * been loaded from a question record.
	 */
	SimpleDateFormat dateFormatter;
	SimpleDateFormat timeFormatter;
	/**
	 * Millisecond value of midnight as java.sql.Time builds it; adding an elapsed duration and
	 * formatting with HH:mm:ss gives that duration as a clock time, e.g. 90000 ms prints as
	 * 00:01:30.
	 */
	long lZeroTime;

	/**
	 * Object.clone makes a shallow copy, so a copy shares arrChildren and every string with the
	 * node it came from.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	/**
	 * Reads one record: a tag, the record's length, then fixed fields where each string comes as
	 * an int length followed by WebTest.readString. iBytesRead is compared with the length after
	 * each field, and once it reaches the length the later fields are left unread. Page and
	 * section records then read a child count and load the children straight after. The method
	 * returns true whenever it does not throw.
	 */
	public boolean loadTestPage(DataInputStream ds, int iSectId, String strSpaces, boolean bFlatten) throws IOException
	{
		int length, iFieldLength, iBytesRead = 0;
		boolean bOkay = true;
		// Each level of children gets four more spaces than its parent.
		String strCurrentSpaces = strSpaces + "    ";

		// Set before the switch so page and question records keep the id of the enclosing section.
		iSectionId = iSectId;

		// Each record starts with its type and the length of its fields; child pages follow the fields
		iPageType = ds.readInt();
		length = ds.readInt();

		switch(iPageType)
		{
		case PAGE_TYPE:
			iFieldLength = ds.readInt();
			iBytesRead += 4;
			// The check runs after the string's length int is read but before the string itself.
			// With a record length of 4, iBytesRead reaches 4, so neither the name nor the child
			// count is read.
			if (iBytesRead >= length)
				bOkay = false;
			else {
				strPageName = WebTest.readString(ds,iFieldLength);
				iBytesRead += iFieldLength;
				if (iBytesRead >= length)
					bOkay = false;
			}
			if (bOkay) {
				// The child count is read without a length check, since the child records follow
				// this record's fields in the stream.
				iNumChildren = ds.readInt();
				iBytesRead += 4;

				if (iNumChildren > 0) {
					// Children are read at once, so the stream must hold the child records
					// straight after the count.
					arrChildren = loadChildren(ds, iNumChildren, strCurrentSpaces, bFlatten);
				}
			}
			break;

		case QUESTION_TYPE:
			// Note that we skip 'num children' because we assume questions cannot have children
			iQuestId = ds.readInt();
			iBytesRead += 4;
			if (iBytesRead >= length)
				bOkay = false;
			if (bOkay) {
				iQuestType = ds.readInt();
				iBytesRead += 4;
				if (iBytesRead >= length)
					bOkay = false;
				// The formatters and the zero time are set only when the type field was reached,
				// so a question record cut off after its id has none of them.
				dateFormatter = new SimpleDateFormat("yyyy/MM/dd");
				timeFormatter = new SimpleDateFormat("HH:mm:ss");
				lZeroTime = Time.valueOf("00:00:00").getTime();
			}
			if (bOkay) {
				iQuestFlags = ds.readInt();
				iBytesRead += 4;
				if (iBytesRead >= length)
					bOkay = false;
			}
			if (bOkay) {
				iFieldLength = ds.readInt();
				iBytesRead += 4;
				if (iBytesRead >= length)
					bOkay = false;
				else {
					strPageName = WebTest.readString(ds,iFieldLength);
					iBytesRead += iFieldLength;
					if (iBytesRead >= length)
						bOkay = false;
				}
			}
			if (bOkay) {
				iFieldLength = ds.readInt();
				iBytesRead += 4;
				if (iBytesRead >= length)
					bOkay = false;
				else {
					strVarName = WebTest.readString(ds,iFieldLength);
					iBytesRead += iFieldLength;
					if (iBytesRead >= length)
						bOkay = false;
				}
			}
			if (bOkay) {
				iFieldLength = ds.readInt();
				iBytesRead += 4;
				if (iBytesRead >= length)
					bOkay = false;
				else {
					strQuestionText = WebTest.readString(ds,iFieldLength);
					iBytesRead += iFieldLength;
					if (iBytesRead >= length)
						bOkay = false;
				}
			}
			if (bOkay) {
				iFieldLength = ds.readInt();
				iBytesRead += 4;
				if (iBytesRead >= length)
					bOkay = false;
				else {
					strCorrectAnswer = WebTest.readString(ds,iFieldLength);
					iBytesRead += iFieldLength;
					if (iBytesRead >= length)
						bOkay = false;
				}
			}
			if (bOkay) {
				iFieldLength = ds.readInt();
				iBytesRead += 4;
				if (iBytesRead >= length)
					bOkay = false;
				else {
					strChoices = WebTest.readString(ds,iFieldLength);
					iBytesRead += iFieldLength;
					if (iBytesRead >= length)
						bOkay = false;
				}
			}
			break;

		case TESTSECTION_TYPE:
			// The section id stored in the record replaces the one passed in
			iSectionId = ds.readInt();
			iBytesRead += 4;
			if (iBytesRead >= length)
				bOkay = false;
			if (bOkay) {
				// When positive, this count makes populatePages pick that many pages from
				// everything under the section.
				iNumberRandomPages = ds.readInt();
				iBytesRead += 4;
				if (iBytesRead >= length)
					bOkay = false;
			}
			if (bOkay) {
				iSectionFlags = ds.readInt();
				iBytesRead += 4;
				if (iBytesRead >= length)
					bOkay = false;
			}
			if (bOkay) {
				iNumChildren = ds.readInt();
				iBytesRead += 4;

				// loadChildren passes this node's iSectionId, which was just read from the record,
				// so every descendant carries the section's own id.
				if (iNumChildren > 0) {
					arrChildren = loadChildren(ds, iNumChildren, strCurrentSpaces, bFlatten);
				}
			}
			break;

		default:
			// The tag and length have already been consumed, so the stream is left part-way
			// through a record.
			throw new IOException();
		}

		return(true);
	}

	// Reads the child pages one at a time, so storage grows only with the records actually present
	private WebTestPage[] loadChildren(DataInputStream ds, int iCount, String strSpaces, boolean bFlatten) throws IOException
	{
		Vector vecChildren = new Vector();
		for(int i = 0; i < iCount; i++) {
			// Each child starts with this node's section id and may replace it if it is a section
			// record itself.
			WebTestPage child = new WebTestPage();
			child.loadTestPage(ds, iSectionId, strSpaces, bFlatten);
			vecChildren.addElement(child);
		}
		// Every iteration adds one child or throws, so the array length equals iCount.
		WebTestPage arrLoaded[] = new WebTestPage[vecChildren.size()];
		vecChildren.copyInto(arrLoaded);
		return(arrLoaded);
	}

	/**
	 * Writes page copies into arrPages from iIndex and returns the next free index. Children are
	 * handled first and a PAGE node adds itself last, so a page follows its descendants. A section
	 * with a random count and bFlatten false builds its own flat list of candidates and copies a
	 * random subset of it; otherwise children write straight into arrPages under the same
	 * iNumPages limit.
	 */
	public int populatePages(WebTestPage arrPages[], int iIndex, int iNumPages, boolean bFlatten, Random randGen)
	{
		int i;

		if (iNumChildren > 0) {
			if (iNumberRandomPages > 0 && !bFlatten) {
				WebTestPage arrRandPages[] = null;
				boolean abResult[] = null;
				int iSlots = 0;
				int iRandIndex = 0;
				int iRandom;

				// Counted with flattening on, so nested random sections offer all their pages as
				// candidates here.
				for(i = 0; i < iNumChildren; i++) {
					iSlots += arrChildren[i].getNumPages(true);
				}

				// Need to select iNumberRandomPages out of iSlots pages
				// Create two arrays to figure out which is which
				arrRandPages = new WebTestPage[iSlots];
				abResult = new boolean[iSlots];
				for(i = 0; i < iNumChildren; i++) {
					// Fills the candidate array in tree order with bFlatten true; iSlots is used
					// as the limit so every candidate fits.
					iRandIndex = arrChildren[i].populatePages(arrRandPages, iRandIndex, iSlots, true, randGen);
				}
				// Marks every candidate as not yet picked.
				for(i = 0; i < iSlots; i++)
					abResult[i] = false;

				for(i = 0; i < iNumberRandomPages; i++) {
					// Reduces a random int to a candidate index from 0 to iSlots - 1.
					iRandom = Math.abs(randGen.nextInt()) % iSlots;

					// If this page is already picked, step down to a free one, then up if none was free below
					while (iRandom > 0 && abResult[iRandom])
						iRandom--;
					// Example with 4 candidates where 0, 1 and 2 are taken and 2 comes up again:
					// the downward scan stops at 0 since it is also taken, and the upward scan
					// then moves to 3.
					if (abResult[iRandom]) {
						while (iRandom < iSlots - 1 && abResult[iRandom])
							iRandom++;
					}
					abResult[iRandom] = true;

					try {
						// A copy of a copy, so the pages placed in arrPages still share children
						// and strings with the loaded tree.
						arrPages[iIndex] = (WebTestPage)arrRandPages[iRandom].clone();
						iIndex++;
					} catch (CloneNotSupportedException exc) { }
				}
			}
			else {
				// Each child returns the index after its last write, which becomes the next
				// child's start.
				for(i = 0; i < iNumChildren; i++) {
					iIndex = arrChildren[i].populatePages(arrPages, iIndex, iNumPages, bFlatten, randGen);
				}
			}
		}

		// The iIndex < iNumPages check stops a page from writing past the count the caller allowed
		// for.
		if (iPageType == PAGE_TYPE && iIndex < iNumPages) {
			try {
				arrPages[iIndex] = (WebTestPage)this.clone();
				iIndex++;
			} catch (CloneNotSupportedException exc) { }
		}

		return(iIndex);
	}

	/**
	 * Returns the number of entries populatePages writes for the same bFlatten, so callers can
	 * size the array first. Example: a page with two child pages gives 3; a section with
	 * iNumberRandomPages 2 gives 2 when not flattening, whatever it holds.
	 */
	public int getNumPages(boolean bFlatten)
	{
		int iPages = 0;

		if (iNumberRandomPages > 0 && !bFlatten)
			return(iNumberRandomPages);

		if (iNumChildren > 0)
			for(int i = 0; i < iNumChildren; i++) {
				// Recursion passes bFlatten on, so in flat mode every nested random section counts
				// all its pages.
				iPages += arrChildren[i].getNumPages(bFlatten);
			}

		if (iPageType == PAGE_TYPE)
			iPages++;
	
		return(iPages);
	}

	/**
	 * Leaves score 1 if they are questions; under GRADE_INDIVIDUALLY they score one per pair, so
	 * "1-2,2-3,3-1" with two commas gives 3. Inner nodes sum their children. Only the leaves read
	 * strCorrectAnswer.
	 */
	public int getMaxScore()
	{
		int iScore = 0;

		if (iNumChildren > 0) {
			for(int i = 0; i < iNumChildren; i++) {
				iScore += arrChildren[i].getMaxScore();
			}
		}
		else {
			if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0) {
				iScore = 1;
				// Starts from index 0 and then searches after each comma found, so each comma adds
				// one to the score.
				for(int iComma = strCorrectAnswer.indexOf(','); iComma != -1;
					iComma = strCorrectAnswer.indexOf(',', iComma + 1)) {
					iScore++;
				}
			}
			else if (iQuestType != UNKNOWN)
				iScore = 1;
		}

		return(iScore);
	}

	/**
	 * Sums the iOurScore values that gradeQuestions stored, so it returns 0 everywhere until
	 * grading has run.
	 */
	public int getScore()
	{
		int iScore = 0;

		if (iNumChildren > 0) {
			for(int i = 0; i < iNumChildren; i++) {
				iScore += arrChildren[i].getScore();
			}
		} else {
			if (iQuestType != UNKNOWN)
				iScore = iOurScore;
		}

		return(iScore);
	}

	/**
	 * False if any question below is SHORTANSWER or ESSAY, the two types that isCorrect always
	 * scores 0; the loop stops at the first such child.
	 */
	public boolean isScoreable()
	{
		boolean bScoreable = true;

		if (iNumChildren > 0) {
			for(int i = 0; i < iNumChildren; i++) {
				if (!arrChildren[i].isScoreable()) {
					bScoreable = false;
					break;
				}
			}
		} else {
			if (iQuestType == SHORTANSWER || iQuestType == ESSAY)
				bScoreable = false;
		}

		return(bScoreable);
	}


	/**
	 * Returns 1 or 0 by comparing strOurAnswer with strCorrectAnswer without regard to case.
	 * Choice, true-false and matching types need the whole string to match, and FILLBLANK accepts
	 * any one '|' alternative. A null answer is never correct, and free-text types always return
	 * 0.
	 */
	public int isCorrect()
	{
		boolean bCorrect = false;

		switch(iQuestType)
		{
		case TRUEFALSE:
		case MULTCHOICE:
			if (strOurAnswer != null && strOurAnswer.equalsIgnoreCase(strCorrectAnswer))
				bCorrect = true;
			break;
		case SHORTANSWER:
		case ESSAY:
			return(0);

		case FILLBLANK:
			{
				// iNextBar starts at -1 so the first piece begins at index 0. With "cat|feline",
				// the first pass tests "cat", the second tests "feline", and the loop ends when no
				// further bar is found.
				int iOldBar, iNextBar = -1;
				do {
					if (strOurAnswer == null)
						break;
					String strTemp;

					iOldBar = iNextBar;
					iNextBar = strCorrectAnswer.indexOf('|',iNextBar+1);
					if (iNextBar != -1)
						strTemp = strCorrectAnswer.substring(iOldBar + 1, iNextBar);
					else
						strTemp = strCorrectAnswer.substring(iOldBar + 1);
					if (strOurAnswer.equalsIgnoreCase(strTemp)) {
						bCorrect = true;
						break;
					}
				} while(iNextBar != -1);
			}
			break;
		case MATCHING:
		case DRAGDROP:
			if (strOurAnswer != null && strOurAnswer.equalsIgnoreCase(strCorrectAnswer))
				bCorrect = true;
			break;
		}

		return(bCorrect ? 1 : 0);
	}

	/**
	 * Compares one pair string such as "2-1" with the pair of the same number in strCorrectAnswer.
	 * An empty or null answer always scores 0, even if the correct pair is also missing.
	 */
	public int isCorrect(int iPair, String strAnswer)
	{
		boolean bCorrect = false;
		String strCurrentAnswer = GetMatchingPairString(iPair, strCorrectAnswer);

		if (strAnswer != null && strAnswer.length() > 0 && strAnswer.equalsIgnoreCase(strCurrentAnswer))
			bCorrect = true;

		return(bCorrect ? 1 : 0);
	}

	/**
	 * Counts true-false leaves; the next method counts how many of them isCorrect accepts.
	 */
	public int getNumTFQuestions()
	{
		int iTotal = 0;

		if (iNumChildren > 0) {
			for(int i = 0; i < iNumChildren; i++) {
				iTotal += arrChildren[i].getNumTFQuestions();
			}
		}
		else {
			if (iQuestType == TRUEFALSE)
				iTotal = 1;
		}

		return(iTotal);
	}

	public int getNumCorrectTFQuestions()
	{
		int iTotal = 0;

		if (iNumChildren > 0) {
			for(int i = 0; i < iNumChildren; i++) {
				iTotal += arrChildren[i].getNumCorrectTFQuestions();
			}
		}
		else {
			if (iQuestType == TRUEFALSE)
				iTotal = isCorrect();
		}

		return(iTotal);
	}

	/**
	 * Counts multiple-choice, fill-in and matching leaves. A matching or drag-drop question graded
	 * one pair at a time counts once per pair, so its count matches getNumCorrectMCQuestions.
	 */
	public int getNumMCQuestions()
	{
		int iTotal = 0;

		if (iNumChildren > 0) {
			for(int i = 0; i < iNumChildren; i++) {
				iTotal += arrChildren[i].getNumMCQuestions();
			}
		}
		else {
			switch (iQuestType)
			{
			case MULTCHOICE:
			case FILLBLANK:
				iTotal = 1;
				break;
			case MATCHING:
			case DRAGDROP:
				iTotal = 1;
				if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0) {
					for(int iComma = strCorrectAnswer.indexOf(','); iComma != -1;
							iComma = strCorrectAnswer.indexOf(',', iComma + 1)) {
						iTotal++;
					}
				}
				break;
			}
		}

		return(iTotal);
	}

	/**
	 * Mirrors getNumMCQuestions: for pair-graded matching it adds isCorrect for each pair in turn,
	 * so "1-2,2-1" scores from 0 to 2.
	 */
	public int getNumCorrectMCQuestions()
	{
		int iTotal = 0;
		int iPair;

		if (iNumChildren > 0) {
			for(int i = 0; i < iNumChildren; i++) {
				iTotal += arrChildren[i].getNumCorrectMCQuestions();
			}
		}
		else {
			switch (iQuestType)
			{
			case MULTCHOICE:
			case FILLBLANK:
				iTotal = isCorrect();
				break;
			case MATCHING:
			case DRAGDROP:
				if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0) {
					iPair = 1;
					for(int iComma = strCorrectAnswer.indexOf(','); iComma != -1;
							iComma = strCorrectAnswer.indexOf(',', iComma + 1)) {
						iPair++;
					}
					for(int i = 0; i < iPair; i++) {
						iTotal += isCorrect(i, GetMatchingPairString(i, strOurAnswer));
					}
				}
				else
					iTotal = isCorrect();
				break;
			}
		}

		return(iTotal);
	}

	/**
	 * True if any question leaf below has strVarName equal to strName, ignoring case. A null
	 * strName throws at the first question leaf reached.
	 */
	public boolean isQuestionOnPage(String strName)
	{
		boolean bOnPage = false;

		if (iNumChildren > 0) {
			for(int i = 0; i < iNumChildren; i++) {
				if (arrChildren[i].isQuestionOnPage(strName)) {
					bOnPage = true;
					break;
				}
			}
		}
		else if (iQuestType != UNKNOWN)
		{
			if (strName.equalsIgnoreCase(strVarName))
				bOnPage = true;
		}

		return(bOnPage);
	}

	/**
	 * Stores strAnswer on each leaf whose variable name matches and returns the summed score.
	 * Unlike gradeQuestions it leaves iOurScore alone and does not clear the other leaves'
	 * answers.
	 */
	public int isQuestionCorrect(String strName, String strAnswer)
	{
		int iScore = 0;

		if (iNumChildren > 0) {
			for(int i = 0; i < iNumChildren; i++) {
				iScore += arrChildren[i].isQuestionCorrect(strName, strAnswer);
			}
		}
		else if (iQuestType != UNKNOWN)
		{
			if (strName.equalsIgnoreCase(strVarName)) {
				strOurAnswer = strAnswer;
				if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0) {
					int iCurrent = 1;
					for(int iComma = strCorrectAnswer.indexOf(','); iComma != -1;
							iComma = strCorrectAnswer.indexOf(',', iComma + 1)) {
						iCurrent++;
					}

					// Now, handle each pair 
					for(int i = 0; i < iCurrent; i++) {
						iScore += isCorrect(i, GetMatchingPairString(i, strOurAnswer));
					}
				}
				else
					iScore = isCorrect();
			}
		}

		return(iScore);
	}

	/**
	 * Clears the answer and score on every node first, so a question with no matching variable
	 * keeps a null answer and scores 0. A null answer under pair grading becomes ",null," in
	 * GetMatchingPairString, finds no pair, and scores 0 for each pair.
	 */
	public void gradeQuestions(Variable arrVars[], int iNumVars, boolean bFlatten)
	{
		int i;

		strOurAnswer = null;
		iOurScore = 0;

		if (iNumChildren > 0) {
			for(i = 0; i < iNumChildren; i++) {
				arrChildren[i].gradeQuestions(arrVars, iNumVars, bFlatten);
			}
		} else {	// Handle case where we have a question
			if (iQuestType != UNKNOWN) {
				for(i = 0; i < iNumVars; i++) {
					// Variable names match without regard to case, and the first match wins.
					if (arrVars[i].strVarName.equalsIgnoreCase(strVarName)) {
						strOurAnswer = arrVars[i].strVarValue;
						break;
					}
				}
				if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0) {
					int iCurrent = 1;
					// compute # of pairs
					for(int iComma = strCorrectAnswer.indexOf(','); iComma != -1;
							iComma = strCorrectAnswer.indexOf(',', iComma + 1)) {
						iCurrent++;
					}

					// Now, handle each pair 
					String strAnswer;
					for(i = 0; i < iCurrent; i++) {
						strAnswer = GetMatchingPairString(i, strOurAnswer);
						iOurScore += isCorrect(i, strAnswer);
					}
				}
				else {
					iOurScore = isCorrect();
				}
			}
		}
	}

	/**
	 * Appends a plain-text report of every question below, in tree order, numbering from
	 * iLastQuestion + 1, and returns the last number used. A pair-graded matching question uses
	 * one number per pair and repeats the question text for each. Labels come from
	 * webTestPageBundle, and the YANA text is appended with no line break of its own.
	 */
	public int createTextResults(int iLastQuestion, boolean bDisplayCorrectAnswers, StringBuffer strBuffer, boolean bIncludeText)
	{
		int i;

		if (iNumChildren > 0) {
			for(i = 0; i < iNumChildren; i++) {
				iLastQuestion = arrChildren[i].createTextResults(iLastQuestion, bDisplayCorrectAnswers, strBuffer, bIncludeText);
			}
		}
		else {
			if (iQuestType != UNKNOWN) {
				iLastQuestion++;
				WebTest.appendString(strBuffer,webTestPageBundle.getString("Q") + iLastQuestion + "\r\n", bIncludeText);
				WebTest.appendString(strBuffer,strQuestionText + "\r\n", bIncludeText);
				switch(iQuestType)
				{
				case TRUEFALSE:
				case MULTCHOICE:
					if (bDisplayCorrectAnswers) {
						// Whatever the outcome, the taker's answer is shown; the correct answer is
						// added only when the answer was wrong.
						if (isCorrect() > 0)
							WebTest.appendString(strBuffer,webTestPageBundle.getString("YAC") + strOurAnswer + "\r\n", bIncludeText);
						else {
							if (strOurAnswer == null || strOurAnswer.length() == 0) {
								WebTest.appendString(strBuffer,webTestPageBundle.getString("YANA"), bIncludeText);
							}
							else
								WebTest.appendString(strBuffer,webTestPageBundle.getString("YA") + strOurAnswer + "\r\n", bIncludeText);
							WebTest.appendString(strBuffer,webTestPageBundle.getString("CA") + strCorrectAnswer + "\r\n", bIncludeText);
						}
					}
					else {
						if (strOurAnswer == null || strOurAnswer.length() == 0) {
							WebTest.appendString(strBuffer,webTestPageBundle.getString("YANA"), bIncludeText);
						}
						else
							WebTest.appendString(strBuffer,webTestPageBundle.getString("YA") + strOurAnswer + "\r\n", bIncludeText);
					}
					break;
				case SHORTANSWER:
				case ESSAY:
					if (strOurAnswer == null || strOurAnswer.length() == 0) {
						WebTest.appendString(strBuffer,webTestPageBundle.getString("YANA"), bIncludeText);
					}
					else
						WebTest.appendString(strBuffer,webTestPageBundle.getString("YA") + strOurAnswer + "\r\n", bIncludeText);
					break;

				case FILLBLANK:
					if (bDisplayCorrectAnswers) {
						String strCorrectAns;
						// Only the first '|' alternative is shown as the correct answer, although
						// isCorrect accepts any of them.
						int iBar = strCorrectAnswer.indexOf('|');
						if (iBar >= 0)
							strCorrectAns = strCorrectAnswer.substring(0,iBar);
						else
							strCorrectAns = strCorrectAnswer;
						if (isCorrect() > 0)
							WebTest.appendString(strBuffer,webTestPageBundle.getString("YAC") + strOurAnswer + "\r\n", bIncludeText);
						else {
							if (strOurAnswer == null || strOurAnswer.length() == 0) {
								WebTest.appendString(strBuffer,webTestPageBundle.getString("YANA"), bIncludeText);
							}
							else
								WebTest.appendString(strBuffer,webTestPageBundle.getString("YA") + strOurAnswer + "\r\n", bIncludeText);
							WebTest.appendString(strBuffer,webTestPageBundle.getString("CA") + strCorrectAns + "\r\n", bIncludeText);
						}
					}
					else {
						if (strOurAnswer == null || strOurAnswer.length() == 0) {
							WebTest.appendString(strBuffer,webTestPageBundle.getString("YANA"), bIncludeText);
						}
						else
							WebTest.appendString(strBuffer,webTestPageBundle.getString("YA") + strOurAnswer + "\r\n", bIncludeText);
					}
					break;

				case MATCHING:
				case DRAGDROP:
					String strAnswer, strCorrectAns;
					int iPair = 1;
					// The pair count is the number of commas plus one; "1-2,2-1" gives 2.
					int iComma = strCorrectAnswer.indexOf(',');
					while(true) {
						if (iComma == -1)
							break;
						iPair++;
						iComma = strCorrectAnswer.indexOf(',', iComma + 1);
					}
					if (bDisplayCorrectAnswers) {
						if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0)
						{
							// Now, handle each pair 
							for(i = 0; i < iPair; i++) {
								strAnswer = GetMatchingPairString(i, strOurAnswer);
								if (isCorrect(i, strAnswer) > 0) {
									WebTest.appendString(strBuffer,webTestPageBundle.getString("YAC") + strAnswer + "\r\n", bIncludeText);
								}
								else {
									if (strAnswer == null || strAnswer.length() == 0) {
										WebTest.appendString(strBuffer,webTestPageBundle.getString("YANA"), bIncludeText);
									}
									else
										WebTest.appendString(strBuffer,webTestPageBundle.getString("YA") + strAnswer + "\r\n", bIncludeText);
									strCorrectAns = GetMatchingPairString(i, strCorrectAnswer);
									WebTest.appendString(strBuffer,webTestPageBundle.getString("CA") + strCorrectAns + "\r\n", bIncludeText);
								}
								// A new numbered block is opened before every pair except the
								// last, so three pairs starting after question 4 use numbers 5, 6
								// and 7.
								if (i < iPair - 1) {
									iLastQuestion++;
									WebTest.appendString(strBuffer,"\r\n", bIncludeText);
									WebTest.appendString(strBuffer,webTestPageBundle.getString("Q") + iLastQuestion + "\r\n", bIncludeText);
									WebTest.appendString(strBuffer,strQuestionText + "\r\n", bIncludeText);
								}
							}
						}
						else {
							if (isCorrect() > 0)
								WebTest.appendString(strBuffer,webTestPageBundle.getString("YAC") + strOurAnswer + "\r\n", bIncludeText);
							else {
								if (strOurAnswer == null || strOurAnswer.length() == 0) {
									WebTest.appendString(strBuffer,webTestPageBundle.getString("YANA"), bIncludeText);
								}
								else {
									// Rebuilds the answer pair by pair so a missing pair shows the
									// NA label in its place instead of being dropped.
									WebTest.appendString(strBuffer,webTestPageBundle.getString("YA"), bIncludeText);
									for(i = 0; i < iPair; i++) {
										strAnswer = GetMatchingPairString(i, strOurAnswer);
										if (strAnswer != null && strAnswer.length() != 0)
											WebTest.appendString(strBuffer,strAnswer, bIncludeText);
										else
											WebTest.appendString(strBuffer,webTestPageBundle.getString("NA"), bIncludeText);
										if (i < iPair - 1)
											WebTest.appendString(strBuffer,",", bIncludeText);
									}
									WebTest.appendString(strBuffer,"\r\n", bIncludeText);
								}
								WebTest.appendString(strBuffer,webTestPageBundle.getString("CA") + strCorrectAnswer + "\r\n", bIncludeText);
							}
						}
					}
					else {
						if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0)
						{
							// Now, handle each pair 
							for(i = 0; i < iPair; i++) {
								strAnswer = GetMatchingPairString(i, strOurAnswer);
								if (strAnswer == null || strAnswer.length() == 0) {
									WebTest.appendString(strBuffer,webTestPageBundle.getString("YANA"), bIncludeText);
								}
								else
									WebTest.appendString(strBuffer,webTestPageBundle.getString("YA") + strAnswer + "\r\n", bIncludeText);
								if (i < iPair - 1) {
									iLastQuestion++;
									WebTest.appendString(strBuffer,"\r\n", bIncludeText);
									WebTest.appendString(strBuffer,webTestPageBundle.getString("Q") + iLastQuestion + "\r\n", bIncludeText);
									WebTest.appendString(strBuffer,strQuestionText + "\r\n", bIncludeText);
								}
							}
						}
						else {
							if (strOurAnswer == null || strOurAnswer.length() == 0) {
								WebTest.appendString(strBuffer,webTestPageBundle.getString("YANA"), bIncludeText);
							}
							else {
								WebTest.appendString(strBuffer,webTestPageBundle.getString("YA"), bIncludeText);
								for(i = 0; i < iPair; i++) {
									strAnswer = GetMatchingPairString(i, strOurAnswer);
									if (strAnswer != null && strAnswer.length() != 0)
										WebTest.appendString(strBuffer,strAnswer, bIncludeText);
									else
										WebTest.appendString(strBuffer,webTestPageBundle.getString("NA"), bIncludeText);
									if (i < iPair - 1)
										WebTest.appendString(strBuffer,",", bIncludeText);
								}
								WebTest.appendString(strBuffer,"\r\n", bIncludeText);
							}
							WebTest.appendString(strBuffer,webTestPageBundle.getString("CA") + strCorrectAnswer + "\r\n", bIncludeText);
						}
					}
					break;
				}
				// A blank line separates one question's block from the next.
				WebTest.appendString(strBuffer,"\r\n", bIncludeText);
			}
		}

		return(iLastQuestion);
	}

	/**
	 * Same numbering rules as createTextResults, written as question elements. Question text,
	 * answers and correct answers pass through formatXMLString.
	 */
	public int createXMLResults(int iLastQuestion, boolean bDisplayCorrectAnswers, StringBuffer strBuffer, boolean bIncludeText)
	{
		int i;

		if (iNumChildren > 0) {
			for(i = 0; i < iNumChildren; i++) {
				iLastQuestion = arrChildren[i].createXMLResults(iLastQuestion, bDisplayCorrectAnswers, strBuffer, bIncludeText);
			}
		}
		else {
			if (iQuestType != UNKNOWN) {
				// The number is taken before any output, so the first question element in a report
				// gets iLastQuestion + 1.
				iLastQuestion++;
				WebTest.appendString(strBuffer,"\t<question>\r\n", bIncludeText);
				WebTest.appendString(strBuffer,"\t\t<questionnumber>" + iLastQuestion + "</questionnumber>\r\n", bIncludeText);
				// Kept in a variable because pair-graded matching repeats the same formatted text
				// in each extra question element.
				String strTempText = WebTest.formatXMLString(strQuestionText);
				WebTest.appendString(strBuffer,"\t\t<questiontext>" + strTempText + "</questiontext>\r\n", bIncludeText);
				WebTest.appendString(strBuffer,"\t\t<id>" + iQuestId + "</id>\r\n", bIncludeText);
				// Section references appear only for ids above zero, the default when no section
				// record was met.
				if (iSectionId > 0)
					WebTest.appendString(strBuffer,"\t\t<sectionref>" + iSectionId + "</sectionref>\r\n", bIncludeText);
				switch(iQuestType)
				{
				case TRUEFALSE:
				case MULTCHOICE:
					if (iQuestType == TRUEFALSE)
						WebTest.appendString(strBuffer,"\t\t<questiontype>TRUEFALSE</questiontype>\r\n", bIncludeText);
					else
						WebTest.appendString(strBuffer,"\t\t<questiontype>MULTIPLECHOICE</questiontype>\r\n", bIncludeText);
					if (bDisplayCorrectAnswers) {
						String strFormatted = WebTest.formatXMLString(strCorrectAnswer);
						WebTest.appendString(strBuffer,"\t\t<correctanswer>" + strFormatted + "</correctanswer>\r\n", bIncludeText);
					}
					WebTest.appendString(strBuffer,"\t\t<answer>", bIncludeText);
					if (strOurAnswer == null || strOurAnswer.length() == 0) {
						WebTest.appendString(strBuffer,webTestPageBundle.getString("NA"), bIncludeText);
					}
					else {
						WebTest.appendString(strBuffer,WebTest.formatXMLString(strOurAnswer), bIncludeText);
					}
					WebTest.appendString(strBuffer,"</answer>\r\n", bIncludeText);
					break;
				case SHORTANSWER:
				case ESSAY:
					if (iQuestType == SHORTANSWER)
						WebTest.appendString(strBuffer,"\t\t<questiontype>SHORTANSWER</questiontype>\r\n", bIncludeText);
					else
						WebTest.appendString(strBuffer,"\t\t<questiontype>ESSAY</questiontype>\r\n", bIncludeText);
					WebTest.appendString(strBuffer,"\t\t<answer>", bIncludeText);
					if (strOurAnswer == null || strOurAnswer.length() == 0) {
						WebTest.appendString(strBuffer,webTestPageBundle.getString("NA"), bIncludeText);
					}
					else {
						WebTest.appendString(strBuffer,WebTest.formatXMLString(strOurAnswer), bIncludeText);
					}
					WebTest.appendString(strBuffer,"</answer>\r\n", bIncludeText);
					break;
				case FILLBLANK:
					WebTest.appendString(strBuffer,"\t\t<questiontype>FILLBLANK</questiontype>\r\n", bIncludeText);
					if (bDisplayCorrectAnswers) {
						String strCorrectAns;
						// As in the text report, only the first alternative is written as correct.
						int iBar = strCorrectAnswer.indexOf('|');
						if (iBar >= 0)
							strCorrectAns = strCorrectAnswer.substring(0,iBar);
						else
							strCorrectAns = strCorrectAnswer;
						WebTest.appendString(strBuffer,"\t\t<correctanswer>", bIncludeText);
						WebTest.appendString(strBuffer,WebTest.formatXMLString(strCorrectAns), bIncludeText);
						WebTest.appendString(strBuffer,"</correctanswer>\r\n", bIncludeText);
					}
					WebTest.appendString(strBuffer,"\t\t<answer>", bIncludeText);
					if (strOurAnswer == null || strOurAnswer.length() == 0)
                        WebTest.appendString(strBuffer,webTestPageBundle.getString("NA"), bIncludeText);
					else
						WebTest.appendString(strBuffer,WebTest.formatXMLString(strOurAnswer), bIncludeText);
					WebTest.appendString(strBuffer,"</answer>\r\n", bIncludeText);
					break;
				case MATCHING:
				case DRAGDROP:
					int iPair;
					String strAnswer;
					iPair = 1;
					int iComma = strCorrectAnswer.indexOf(',');
					while(true) {
						if (iComma == -1)
							break;
						iPair++;
						iComma = strCorrectAnswer.indexOf(',', iComma + 1);
					}
					// Each pair becomes its own question element with its own number, type,
					// correct pair and answer pair.
					if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0)
					{
						// Now, handle each pair 
						for(i = 0; i < iPair; i++) {
							String strCorrectAns = GetMatchingPairString(i, strCorrectAnswer);
							if (iQuestType == MATCHING)
								WebTest.appendString(strBuffer,"\t\t<questiontype>MATCHING</questiontype>\r\n", bIncludeText);
							else
								WebTest.appendString(strBuffer,"\t\t<questiontype>DRAGDROP</questiontype>\r\n", bIncludeText);
							if (bDisplayCorrectAnswers)
								WebTest.appendString(strBuffer,"\t\t<correctanswer>" + WebTest.formatXMLString(strCorrectAns) + "</correctanswer>\r\n", bIncludeText);
								
							WebTest.appendString(strBuffer,"\t\t<answer>", bIncludeText);
							strAnswer = GetMatchingPairString(i, strOurAnswer);
							if (strAnswer == null || strAnswer.length() == 0) {
								WebTest.appendString(strBuffer,webTestPageBundle.getString("NA"), bIncludeText);
							}
							else
								WebTest.appendString(strBuffer,WebTest.formatXMLString(strAnswer), bIncludeText);
							WebTest.appendString(strBuffer,"</answer>\r\n", bIncludeText);
							// Between pairs this closes the current element and opens the next one
							// with the same id and text; the last element is closed after the
							// switch.
							if (i < iPair - 1) {
								iLastQuestion++;
								WebTest.appendString(strBuffer,"\t</question>\r\n", bIncludeText);
								WebTest.appendString(strBuffer,"\t<question>\r\n", bIncludeText);
								WebTest.appendString(strBuffer,"\t\t<questionnumber>" + iLastQuestion + "</questionnumber>\r\n", bIncludeText);
								WebTest.appendString(strBuffer,"\t\t<questiontext>" + strTempText + "</questiontext>\r\n", bIncludeText);
								WebTest.appendString(strBuffer,"\t\t<id>" + iQuestId + "</id>\r\n", bIncludeText);
								if (iSectionId > 0)
									WebTest.appendString(strBuffer,"\t\t<sectionref>" + iSectionId + "</sectionref>\r\n", bIncludeText);
							}
						}
					}
					else {
						if (iQuestType == MATCHING)
							WebTest.appendString(strBuffer,"\t\t<questiontype>MATCHING</questiontype>\r\n", bIncludeText);
						else
							WebTest.appendString(strBuffer,"\t\t<questiontype>DRAGDROP</questiontype>\r\n", bIncludeText);
						if (bDisplayCorrectAnswers) {
							String strFormatted = WebTest.formatXMLString(strCorrectAnswer);
							WebTest.appendString(strBuffer,"\t\t<correctanswer>" + strFormatted + "</correctanswer>\r\n", bIncludeText);
						}
						WebTest.appendString(strBuffer,"\t\t<answer>", bIncludeText);
						// Missing pairs are written as the NA label, so the list keeps one item
						// per pair.
						for(i = 0; i < iPair; i++) {
							strAnswer = GetMatchingPairString(i, strOurAnswer);
							if (strAnswer == null || strAnswer.length() == 0) {
								WebTest.appendString(strBuffer,webTestPageBundle.getString("NA"), bIncludeText);
							}
							else
								WebTest.appendString(strBuffer,WebTest.formatXMLString(strAnswer), bIncludeText);
							if (i < iPair - 1)
								WebTest.appendString(strBuffer,",", bIncludeText);
						}
						WebTest.appendString(strBuffer,"</answer>\r\n", bIncludeText);
					}
					break;
				}
				WebTest.appendString(strBuffer,"\t</question>\r\n", bIncludeText);
				WebTest.appendString(strBuffer,"\r\n", bIncludeText);
			}
		}

		return(iLastQuestion);
	}

	/**
	 * Stores each question below under keys ending in its number, e.g. question 3 fills Question3,
	 * Answer3, QuestionType3 and QuestionID3, plus CorrectAnswer3 and Section3 where they apply.
	 * The type is the numeric code and not a name. Returns the last number used, following the
	 * same numbering as the other reports.
	 */
	public int createCGIResults(int iLastQuestion, Properties properties, boolean bDisplayCorrectAnswers)
	{
		int i;

		if (iNumChildren > 0) {
			for(i = 0; i < iNumChildren; i++) {
				iLastQuestion = arrChildren[i].createCGIResults(iLastQuestion, properties, bDisplayCorrectAnswers);
			}
		}
		else {
			if (iQuestType != UNKNOWN) {
				String strIterator, strQuestionTag, strAnswerTag, strCorrectAnswerTag, strTypeTag, strIdTag, strSectionTag;
				iLastQuestion++;
				strIterator = String.valueOf(iLastQuestion);
				strQuestionTag = "Question" + strIterator;
				strAnswerTag = "Answer" + strIterator;
				strCorrectAnswerTag = "CorrectAnswer" + strIterator;
				strTypeTag = "QuestionType" + strIterator;
				strIdTag = "QuestionID" + strIterator;
				strSectionTag = "Section" + strIterator;
				properties.put(strQuestionTag, strQuestionText);
				properties.put(strTypeTag, String.valueOf(iQuestType));
				properties.put(strIdTag, String.valueOf(iQuestId));
				if (iSectionId > 0)
					properties.put(strSectionTag, String.valueOf(iSectionId));
				switch(iQuestType)
				{
				case TRUEFALSE:
				case MULTCHOICE:
					if (strOurAnswer == null || strOurAnswer.length() == 0) {
						properties.put(strAnswerTag, webTestPageBundle.getString("NA"));
					}
					else
						properties.put(strAnswerTag, strOurAnswer);
					properties.put(strCorrectAnswerTag, strCorrectAnswer);
					break;
				case SHORTANSWER:
				case ESSAY:
					if (strOurAnswer == null || strOurAnswer.length() == 0) {
						properties.put(strAnswerTag, webTestPageBundle.getString("NA"));
					}
					else
						properties.put(strAnswerTag, strOurAnswer);
					break;
				case FILLBLANK:
					if (strOurAnswer == null || strOurAnswer.length() == 0) {
						properties.put(strAnswerTag, webTestPageBundle.getString("NA"));
					}
					else
						properties.put(strAnswerTag, strOurAnswer);
					// Again only the first alternative is stored as the correct answer.
					int iBar = strCorrectAnswer.indexOf('|');
					String strCorrectAns;
					if (iBar >= 0)
						strCorrectAns = strCorrectAnswer.substring(0,iBar);
					else
						strCorrectAns = strCorrectAnswer;
					properties.put(strCorrectAnswerTag, strCorrectAns);
					break;
				case MATCHING:
				case DRAGDROP:
					String strAnswer;
					int iPair = 1;
					int iComma = strCorrectAnswer.indexOf(',');
					while(true) {
						if (iComma == -1)
							break;
						iPair++;
						iComma = strCorrectAnswer.indexOf(',', iComma + 1);
					}
					if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0)
					{
						// Now, handle each pair 
						for(i = 0; i < iPair; i++) {
							strAnswer = GetMatchingPairString(i, strOurAnswer);
							if (strAnswer == null || strAnswer.length() == 0) {
								strAnswer = webTestPageBundle.getString("NA");
							}
							// The pair goes under the current keys, and the tag names move on to
							// the next number before the next pair is stored.
							properties.put(strAnswerTag, strAnswer);
							properties.put(strCorrectAnswerTag, GetMatchingPairString(i,strCorrectAnswer));
							if (i < iPair - 1) {
								iLastQuestion++;
								strIterator = String.valueOf(iLastQuestion);
								strQuestionTag = "Question" + strIterator;
								strAnswerTag = "Answer" + strIterator;
								strCorrectAnswerTag = "CorrectAnswer" + strIterator;
								strTypeTag = "QuestionType" + strIterator;
								strIdTag = "QuestionID" + strIterator;
								strSectionTag = "Section" + strIterator;
								properties.put(strQuestionTag, strQuestionText);
								properties.put(strTypeTag, String.valueOf(iQuestType));
								properties.put(strIdTag, String.valueOf(iQuestId));
								if (iSectionId > 0)
									properties.put(strSectionTag, String.valueOf(iSectionId));
							}
						}
					}
					else {
						if (strOurAnswer == null || strOurAnswer.length() == 0) {
							properties.put(strAnswerTag, webTestPageBundle.getString("NA"));
						}
						else {
							// Builds a comma list with the NA label for each missing pair, e.g.
							// "1-2,NA" when the taker left pair 2 blank.
							String strAnswerText = "";
							for(i = 0; i < iPair; i++) {
								strAnswer = GetMatchingPairString(i, strOurAnswer);
								if (strAnswer != null && strAnswer.length() != 0)
									strAnswerText += strAnswer;
								else
									strAnswerText += webTestPageBundle.getString("NA");
								if (i < iPair - 1)
									strAnswerText += ",";
							}
							properties.put(strAnswerTag, strAnswerText);
						}
						properties.put(strCorrectAnswerTag, strCorrectAnswer);
					}
					break;
				}
			}
		}

		return(iLastQuestion);
	}

	/**
	 * Timing starts only when the page holds exactly one child and that child is a question
	 * record; otherwise the start time is set to 0 so setInteraction does nothing.
	 */
	public boolean startInteractions()
	{
		boolean bStarted = false;

		if (iNumChildren == 1 && arrChildren[0].iPageType == QUESTION_TYPE) {
			lStartTime = (new Date()).getTime();
			bStarted = true;
		}
		else	// Either no interactions or we've got one interaction per page limit
			lStartTime = 0;

		return(bStarted);
	}

	/**
	 * For the page's single question, adds the time since the last start or interaction to
	 * lElapsedTime and restarts the clock; a start at 1000 ms and an answer at 4000 ms add 3000
	 * ms.
	 */
	public void setInteraction(String strQuestionName)
	{
		if (lStartTime > 0 && iNumChildren == 1 && arrChildren[0].iPageType == QUESTION_TYPE && arrChildren[0].strVarName.equalsIgnoreCase(strQuestionName)) {
			dateInteraction = new Date();
			long lEndTime = dateInteraction.getTime();
			lElapsedTime += (lEndTime - lStartTime);
			lStartTime = lEndTime;
		}
	}

	/**
	 * Appends one interaction entry per question leaf below: a putSCORMInteractions call when
	 * bSCORM is set, otherwise a CSV row. Pair-graded matching writes one entry per pair. A parent
	 * hands its elapsed time and last interaction date to its children, and each leaf formats them
	 * as latency, date and time; bHighRes is passed along but not read.
	 */
	public void handleInteractions(StringBuffer strBuffer, 
		String strCourseCode,
		String strStudentCode,
		String strLesson,
		long lLastElapsed,
		Date dateLastInteraction,
		boolean bSCORM,
		boolean bIncludeText,
		boolean bHighRes)
	{
		if (iNumChildren > 0) {
			for(int i = 0; i < iNumChildren; i++) {
				arrChildren[i].handleInteractions (strBuffer,strCourseCode,strStudentCode,strLesson,lElapsedTime,dateInteraction,bSCORM,bIncludeText,bHighRes);
				// Cleared after the first child, so only that child gets the page's elapsed time;
				// later children get 0 but the same interaction date.
				lElapsedTime = 0;
			}
		}
		else {
			if (iQuestType != UNKNOWN) {
				String strType;
				String strCorrectAns;
				String strAnswer;
				String strPrevAnswer;
				String strPair;
				String strTempText;
				String strInteractionId;
				int iChoiceBar;
				int iBar;
				boolean bMultipleChoice = false;
				boolean bGenerateResult;
				int iNumPairs = 1;
				int iNumAnswers;
				String strResult;
				Date curDate = new Date();

				// Only pair-graded matching and drag-drop questions loop more than once below.
				if ((iQuestType == MATCHING || iQuestType == DRAGDROP) && (iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0) {
					bMultipleChoice = true;
					// Need to figure out how many responses to write out
					iNumPairs = 1;
					int iComma = strCorrectAnswer.indexOf(',');
					while(true) {
						if (iComma == -1)
							break;
						iNumPairs++;
						iComma = strCorrectAnswer.indexOf(',', iComma + 1);
					}
				}
				// The elapsed time is shared evenly among the pairs: 9000 ms across 3 pairs gives
				// 3000 ms each.
				lLastElapsed /= iNumPairs;

				// The page name will be appended to, to generate a unique ID, so remove spaces and quotes
				String strQuestionID = (strPageName + "_").replace(' ','_').replace('\'','_').replace('"','_');

				// if (bMultipleChoice), then we need to iterate across each pair, generating one interaction for each response
				for (int iPair = 0; iPair < iNumPairs; iPair++) {
					// Need to reinitialize the question id
					strInteractionId = strQuestionID;
					bGenerateResult = true;
				switch(iQuestType)
				{
				case TRUEFALSE:
					strType = "true-false";
					strCorrectAns = strCorrectAnswer;
					strAnswer = strOurAnswer;
					strInteractionId += iQuestId;
					break;
				case MULTCHOICE:
					strType = "choice";
					// Outside SCORM, questions that allow more than one choice get responses in
					// braces, such as "{A,C}".
					if ((iQuestFlags & QUESTION_ALLOW_MULTIPLE) != 0 && !bSCORM) {
						strCorrectAns = "{";
						strAnswer = "{";
					}
					else
						strCorrectAns = strAnswer = "";
					iNumAnswers = 1;
					iChoiceBar = strChoices.indexOf('|');
					while(true) {
						if (iChoiceBar == -1)
							break;
						iNumAnswers++;
						iChoiceBar = strChoices.indexOf('|', iChoiceBar + 1);
					}
					// Wrapping in commas lets a choice match only as a whole comma-separated item,
					// so "red" does not match inside "dark red".
					String strOurAnswers = "," + strOurAnswer + ",";
					String strTheirAnswers = "," + strCorrectAnswer + ",";
					int iPrevChoiceBar = 0;
					for(int i = 0; i < iNumAnswers; i++) {
						iChoiceBar = strChoices.indexOf('|', iPrevChoiceBar);
						if (iChoiceBar >= 0)
							strTempText = strChoices.substring(iPrevChoiceBar, iChoiceBar);
						else
							strTempText = strChoices.substring(iPrevChoiceBar);
						// See if this is a chosen answer. If so, mark it in both strTheirAnswers and strOurAnswers
						if (strTheirAnswers.indexOf("," + strTempText + ",") >= 0) {
							// A comma is added before every letter except the first, whether the
							// string starts empty or with "{".
							if (strCorrectAns.length() > 0 && !strCorrectAns.equals("{"))
								strCorrectAns += ",";
							// Adding the choice's position to 65 gives its letter: with choices
							// "red|green|blue" and correct answer "green", the correct response is
							// "B".
							strCorrectAns += (char)(65 + i);
						}
						if (strOurAnswers.indexOf("," + strTempText + ",") >= 0) {
							if (strAnswer.length() > 0 && !strAnswer.equals("{"))
								strAnswer += ",";
							strAnswer += (char)(65 + i);
						}
						// Moves the search past the bar; after the last choice, with no bar, the
						// loop is already at its final pass.
						iPrevChoiceBar = iChoiceBar + 1;
					}
					if ((iQuestFlags & QUESTION_ALLOW_MULTIPLE) != 0 && !bSCORM) {
						strCorrectAns += "}";
						strAnswer += "}";
					}
					strInteractionId += iQuestId;
					break;
				case SHORTANSWER:
				case ESSAY:
					strType = "fill-in";
					strCorrectAns = "n/a";
					strAnswer = strOurAnswer;
					strInteractionId += iQuestId;
					bGenerateResult = false;
					break;
				case FILLBLANK:
					strType = "fill-in";
					iBar = strCorrectAnswer.indexOf('|');
					if (iBar >= 0)
						strCorrectAns = strCorrectAnswer.substring(0,iBar);
					else
						strCorrectAns = strCorrectAnswer;
					strAnswer = strOurAnswer;
					strInteractionId += iQuestId;
					break;
				case MATCHING:
				case DRAGDROP:
					strType = "matching";
					strAnswer = "";
					String strMatchPairs = "," + strOurAnswer;
					if (bMultipleChoice) {
						// Pair n is expected to match letter n, so pair index 0 gives "1.A". A
						// taker's "1-3" becomes "1.C", since 64 plus the number after the dash
						// gives the letter, and that text must parse as an integer.
						strCorrectAns = Integer.toString(iPair + 1) + "." + (char)(65 + iPair);
						strPair = "," + Integer.toString(iPair + 1) + "-";
						iBar = strMatchPairs.indexOf(strPair);
						if (iBar >= 0) {
							strAnswer = strMatchPairs.substring(iBar + strPair.length());
							iBar = strAnswer.indexOf(",");
							if (iBar >= 0)
								strAnswer = strAnswer.substring(0,iBar);
							char cAnswer = (char)(64 + (new Integer(strAnswer)).intValue());
							strAnswer = (iPair + 1) + "." + cAnswer;
						}
						// Adding "-n" gives each pair its own interaction id, e.g. id 7 pair 2
						// gives the page prefix plus "7-2".
						strInteractionId += iQuestId + "-" + (iPair + 1);
					}
					else {
						if (bSCORM)
							strCorrectAns = "";
						else
							strCorrectAns = "{";
						iNumAnswers = 1;
						iChoiceBar = strChoices.indexOf('|');
						while(true) {
							if (iChoiceBar == -1)
								break;
							iNumAnswers++;
							iChoiceBar = strChoices.indexOf('|', iChoiceBar + 1);
						}
						String strCorrectItem, strAnswerItem, strMatch;
						int iNumRealAnswers = 0;
						// One item per choice: correct items run "1.A,2.B,…", and each answer item
						// comes from the taker's "n-m" pair, or is empty when that pair is
						// missing.
						for(int i = 0; i < iNumAnswers; i++) {
							if (i > 0)
								strCorrectAns += ",";
							strCorrectItem = Integer.toString(i + 1) + "." + (char)(65 + i);
							strCorrectAns += strCorrectItem;
							strPair = "," + Integer.toString(i + 1) + "-";
							iBar = strMatchPairs.indexOf(strPair);
							if (iBar >= 0) {
								strMatch = strMatchPairs.substring(iBar + strPair.length());
								iBar = strMatch.indexOf(",");
								if (iBar >= 0)
									strMatch = strMatch.substring(0,iBar);
								char cAnswer = (char)(64 + (new Integer(strMatch)).intValue());
								strAnswerItem = (i + 1) + "." + cAnswer;
							}
							else
								strAnswerItem = "";
							// The first item opens the list with "{" (or nothing under SCORM), and
							// later items add a comma before themselves.
							if (iNumRealAnswers == 0) {
								if (!bSCORM)
									strPrevAnswer = "{";
								else
									strPrevAnswer = "";
							}
							else
								strPrevAnswer = strAnswer + ",";
							iNumRealAnswers++;
							strAnswer = strPrevAnswer + strAnswerItem;
						}
						if (!bSCORM) {
							strCorrectAns += "}";
							if (iNumRealAnswers > 0)
								strAnswer += "}";
						}
						strInteractionId += iQuestId;
					}
					break;
				default:
					strType = "";
					strCorrectAns = "";
					strAnswer = "";
					break;
				}
					// Free-text types are marked neutral; the others are marked correct or wrong
					// from isCorrect, per pair when pairs are graded one at a time.
					if (bGenerateResult) {
						int iCorrect;
						if (bMultipleChoice)
							iCorrect = isCorrect(iPair, GetMatchingPairString(iPair, strOurAnswer));
						else
							iCorrect = isCorrect();
						strResult = (iCorrect != 0) ? "correct" : "wrong";
					}
					else
						strResult = "neutral";
					String strDate;
					String strTime;
					// The page's last interaction time is used when one was recorded; otherwise
					// the time of this call is used.
					if (dateLastInteraction != null) {
						strTime = timeFormatter.format(dateLastInteraction);
						strDate = dateFormatter.format(dateLastInteraction);
					}
					else {
						strDate = dateFormatter.format(curDate);
						strTime = timeFormatter.format(curDate);
					}
					String strElapsed;
					// Latency is left blank when no interaction was recorded, even if elapsed time
					// was passed in.
					if (dateLastInteraction == null)
						strElapsed = "";
					else
						strElapsed = timeFormatter.format(new Time(lZeroTime + lLastElapsed));

					if (strCorrectAns != null && strCorrectAns.length() > 0)
					{
						// URLEncoder.encode with one argument uses the platform's default
						// encoding; the result is cut to 255 characters after encoding, so the cut
						// can fall inside a %XX escape.
						strCorrectAns = URLEncoder.encode(strCorrectAns);
						int iResultsSize = strCorrectAns.length();
						if (iResultsSize > 255) {
							strCorrectAns = strCorrectAns.substring(0,255);
						}
					}
					if (strAnswer != null && strAnswer.length() > 0)
					{
						strAnswer = URLEncoder.encode(strAnswer);
						int iResultsSize = strAnswer.length();
						if (iResultsSize > 255) {
							strAnswer = strAnswer.substring(0,255);
						}
					}
					strTempText = strQuestionText;
					if (strTempText != null && strTempText.length() > 0)
					{
						// The question text is encoded but not shortened.
						strTempText = URLEncoder.encode(strTempText);
					}

					// Arguments in order are interaction id, null, time, type, correct response,
					// null, the taker's response or null, result, latency or null, and encoded
					// question text or null.
					if (bSCORM) {
						strBuffer.append("putSCORMInteractions( ");
						strBuffer.append("'" + strInteractionId);
						strBuffer.append("',null");
						strBuffer.append(",'" + strTime);
						strBuffer.append("','" + strType);
						strBuffer.append("','" + strCorrectAns);
						strBuffer.append("',null");
						if (strAnswer != null && strAnswer.length() > 0) {
							strBuffer.append(",'" + strAnswer);
							strBuffer.append("'");
						}
						else
							strBuffer.append(",null");
						strBuffer.append(",'" + strResult);
						if (strElapsed.length() > 0) {
							strBuffer.append("','" + strElapsed);
							strBuffer.append("'");
						}
						else
							strBuffer.append("',null");

						if (bIncludeText) {
							strBuffer.append(",'" + strTempText + "'); ");
						} else
							strBuffer.append(",null); ");
					} else {
						// The header is written only while the buffer is empty, so a caller gets
						// one header by passing the same buffer for every row.
						if (strBuffer.length() == 0) { // Need to put the header into the buffer
							strBuffer.append("course_id,student_id,lesson_id,date,time,interaction_id,objective_id,type_interaction,correct_response,student_response,result,weighting,latency");
							if (bIncludeText)
								strBuffer.append(",text");
							strBuffer.append("\n");
						}

						strBuffer.append(strCourseCode + ",");
						strBuffer.append(strStudentCode + ",");
						strBuffer.append(strLesson + ",");
						strBuffer.append(strDate + ",");
						strBuffer.append(strTime + ",");
						strBuffer.append(strInteractionId + ",");
						// Leaves the objective_id column empty; the weighting column further on is
						// left empty the same way.
						strBuffer.append(",");
						strBuffer.append(strType + ",");
						strBuffer.append(strCorrectAns + ",");
						strBuffer.append(strAnswer + ",");
						strBuffer.append(strResult + ",");
						strBuffer.append(",");
						strBuffer.append(strElapsed);

						if (bIncludeText) {
							strBuffer.append("," + strTempText);
						}
						strBuffer.append("\n");
					}
				}
			}
		}
	}

	// Utility method
	protected String GetMatchingPairString(int iPair, String strData)
	{
		String strSearchString = "," + Integer.toString(iPair + 1);
		String strWorking = "," + strData + ",";
		int iIndex = strWorking.indexOf(strSearchString + "-");
		if (iIndex < 0)
			return("");
		return(strWorking.substring(iIndex + 1,strWorking.indexOf(",",iIndex + 1)));
	}

	/**
	 * Holds the report labels looked up by key (Q, YAC, YA, YANA, CA, NA), loaded once when the
	 * class is initialised; ResourceBundle.getBundle throws MissingResourceException if no bundle
	 * by that name is found.
	 */
	static ResourceBundle webTestPageBundle =
      ResourceBundle.getBundle("WebTestPageBundle");
}
