import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;
import java.util.Random;

/**
 * One test of the title: the pages of its .tst file in the order they are shown, the timer, the
 * grading and the reporting of the results.
 */
public class WebTest {
	String strTestFileName;
	boolean bLoaded = false;

	// processTest's worker: state 2 grades, -1 is idle
	int workerState = -1;
	Thread workerThread;
	String strWorkerResult;

	int iTestTime;
	int iPassingScore;
	int iFlags;
	String strPassPage = "";
	String strFailPage = "";
	String strTestFrameset = "";
	String strResponseVar = "";
	String strResultsAddress = "";
	String strTestSubmitResponse = "";

	long lStartTime;
	long lElapsedTime;

	int iNumPages;
	WebTestPage arrTestPages[];
	Random randGen;
	int studentScore;

	/**
	 * Reads the header and the root record, then lays out the pages; random sections draw their
	 * pages here.
	 */
	public void loadTestFile(URL urlBase, String strTestFile, boolean bDebugMsg) {
		try {
			DataInputStream ds = new DataInputStream(new BufferedInputStream(new URL(urlBase, strTestFile).openStream()));
			try {
				iTestTime = ds.readInt();
				iPassingScore = ds.readInt();
				iFlags = ds.readInt();
				strPassPage = readString(ds, ds.readInt());
				strFailPage = readString(ds, ds.readInt());
				strTestFrameset = readString(ds, ds.readInt());
				strResponseVar = readString(ds, ds.readInt());
				strResultsAddress = readString(ds, ds.readInt());

				WebTestPage root = new WebTestPage();
				root.loadTestPage(ds, 0, "", false);

				randGen = new Random();
				iNumPages = root.getNumPages(false);
				arrTestPages = new WebTestPage[iNumPages];
				root.populatePages(arrTestPages, 0, iNumPages, false, randGen);
				bLoaded = true;
			} finally {
				ds.close();
			}
		} catch (IOException e) {
			if( bDebugMsg) {
				System.out.println(strTestFile + ": " + e);
			}
		} catch (SecurityException e) {
			if( bDebugMsg) {
				System.out.println(strTestFile + ": " + e);
			}
		}
	}

	// The last score and submit response stay for the result page.
	public void unloadTest() {
		arrTestPages = null;
		iNumPages = 0;
		lStartTime = 0;
		lElapsedTime = 0;
		bLoaded = false;
	}

	protected int findPage(String strPageName) {
		for( int i=0; i<iNumPages; i++) {
			if( arrTestPages[i].strPageName.equalsIgnoreCase(strPageName)) {
				return i;
			}
		}
		return -1;
	}

	// An empty or unknown page name gives the first page; past the last page gives null.
	public String getNextTestPage(String strCurrentPage) {
		int i = findPage(strCurrentPage) + 1;
		if( i < iNumPages) {
			return arrTestPages[i].strPageName;
		}
		return null;
	}

	// Before the first page gives null.
	public String getPrevTestPage(String strCurrentPage) {
		int i = findPage(strCurrentPage) - 1;
		if( i >= 0) {
			return arrTestPages[i].strPageName;
		}
		return null;
	}

	// A page of the section with the id strPageGroup, drawn at random; -1 when it has none.
	protected int getRandomPageIdx(String strPageGroup) {
		int arrIdx[] = new int[iNumPages];
		int iCount = 0;

		for( int i=0; i<iNumPages; i++) {
			if( String.valueOf(arrTestPages[i].iSectionId).equals(strPageGroup)) {
				arrIdx[iCount++] = i;
			}
		}
		if( iCount == 0) {
			return -1;
		}
		return arrIdx[randGen.nextInt(iCount)];
	}

	public String getRandomPage(String strPageGroup) {
		int i = getRandomPageIdx(strPageGroup);
		if( i < 0) {
			return null;
		}
		return arrTestPages[i].strPageName;
	}

	// The drawn page's number in the test, counted from 1.
	public String getRandomPageNumber(String strPageGroup) {
		int i = getRandomPageIdx(strPageGroup);
		if( i < 0) {
			return "";
		}
		return String.valueOf(i + 1);
	}

	// studentScore is the percentage of the points, 0 when nothing can be scored.
	public void GradeTest(Variable arrVars[], int iNumVars, boolean bDebugMsg) {
		int iScore = 0;
		int iMaxScore = 0;

		for( int i=0; i<iNumPages; i++) {
			arrTestPages[i].gradeQuestions(arrVars, iNumVars, false);
			iScore += arrTestPages[i].getScore();
			iMaxScore += arrTestPages[i].getMaxScore();
		}

		studentScore = (iMaxScore > 0) ? iScore * 100 / iMaxScore : 0;
		if( bDebugMsg) {
			System.out.println("Test " + strTestFileName + ": " + iScore + " of " + iMaxScore + " = " + studentScore);
		}
	}

	public int GetQuestionScore(String strQuestionName, String strAnswers) {
		int iScore = 0;

		for( int i=0; i<iNumPages; i++) {
			iScore += arrTestPages[i].isQuestionCorrect(strQuestionName, strAnswers);
		}
		return iScore;
	}

	/**
	 * Reports the graded test as iFlags asks: 0x01 shows the text results, 0x02 includes the
	 * correct answers, 0x04 posts them to the results address, 0x08 mails them there (as XML with
	 * 0x20). Returns the pass page when the test can't be scored or the score passes, else the
	 * fail page.
	 */
	public String ProcessTest(Frame frame, URL urlCodeBase, boolean bCourseMill, String strCourseMillBase,
			String strStudentName, String strStudentId, String strStudentEmail, String strCourseId,
			Variable arrVars[], int iNumVars, boolean bDebugMsg) {
		boolean bCorrectAnswers = (iFlags & 0x02) != 0;
		boolean bScoreable = true;
		StringBuffer strBuff;
		int i;
		int iLast;

		if( (iFlags & 0x01) != 0) {
			strBuff = new StringBuffer();
			iLast = 0;
			for( i=0; i<iNumPages; i++) {
				iLast = arrTestPages[i].createTextResults(iLast, bCorrectAnswers, strBuff, true);
			}
			new MultiLineMessageBox(frame, TitleMgrApplet.TitleMgrAppletBundle.getString("TMA"), strBuff.toString()).doModal();
		}

		if( (iFlags & 0x04) != 0) {
			Properties props = new Properties();
			iLast = 0;
			for( i=0; i<iNumPages; i++) {
				iLast = arrTestPages[i].createCGIResults(iLast, props, bCorrectAnswers);
			}
			props.put("TestName", strTestFileName);
			props.put("Score", String.valueOf(studentScore));
			props.put("StudentName", strStudentName);
			props.put("StudentID", strStudentId);
			props.put("StudentEmail", strStudentEmail);
			props.put("CourseID", strCourseId);

			// The reply's lines are kept with \r\n escapes, as the page's script takes them
			strTestSubmitResponse = "";
			try {
				URL url;
				if( bCourseMill) {
					url = new URL(new URL(strCourseMillBase + "/"), strResultsAddress);
				} else {
					url = new URL(urlCodeBase, strResultsAddress);
				}
				InputStream strm = new TrivantisHttp(url).sendPostMessage(props, bDebugMsg);
				BufferedReader newDataIn = new BufferedReader(new InputStreamReader(strm));
				StringBuffer strReply = new StringBuffer();
				String strLine = newDataIn.readLine();
				while( strLine != null) {
					strReply.append(strLine).append("\\r\\n");
					strLine = newDataIn.readLine();
				}
				newDataIn.close();
				strTestSubmitResponse = strReply.toString();
			} catch (IOException e) {
				if( bDebugMsg) {
					System.out.println(e);
				}
			} catch (SecurityException e) {
				if( bDebugMsg) {
					System.out.println(e);
				}
			}
		}

		if( (iFlags & 0x08) != 0) {
			boolean bXML = (iFlags & 0x20) != 0;
			strBuff = new StringBuffer();
			iLast = 0;
			appendString(strBuff, "<testresults>\r\n", bXML);
			for( i=0; i<iNumPages; i++) {
				if( bXML) {
					iLast = arrTestPages[i].createXMLResults(iLast, bCorrectAnswers, strBuff, true);
				} else {
					iLast = arrTestPages[i].createTextResults(iLast, bCorrectAnswers, strBuff, true);
				}
			}
			appendString(strBuff, "</testresults>\r\n", bXML);

			try {
				String strFrom = (strStudentEmail.length() > 0) ? strStudentEmail : strResultsAddress;
				new TextMessage(strFrom, strResultsAddress, strTestFileName, strBuff.toString()).send(urlCodeBase.getHost(), bDebugMsg);
			} catch (IOException e) {
				if( bDebugMsg) {
					System.out.println(e);
				}
			} catch (MailException e) {
				if( bDebugMsg) {
					System.out.println(e);
				}
			} catch (SecurityException e) {
				if( bDebugMsg) {
					System.out.println(e);
				}
			}
		}

		for( i=0; i<iNumPages; i++) {
			if( !arrTestPages[i].isScoreable()) {
				bScoreable = false;
			}
		}
		if( !bScoreable || studentScore >= iPassingScore) {
			return strPassPage;
		}
		return strFailPage;
	}

	/**
	 * Starts timing the page that holds the question variable strParam; returns that page's
	 * index, or -1 when it isn't timed.
	 */
	public int StartInteractions(String strParam) {
		for( int i=0; i<iNumPages; i++) {
			if( arrTestPages[i].isQuestionOnPage(strParam)) {
				if( arrTestPages[i].startInteractions()) {
					return i;
				}
				return -1;
			}
		}
		return -1;
	}

	public void SetInteraction(String strQuestionName, int idx) {
		if( idx >= 0 && idx < iNumPages) {
			arrTestPages[idx].setInteraction(strQuestionName);
		}
	}

	// The interactions of every page: SCORM script calls, or CSV rows for AICC.
	public String HandleInteractions(String strCourseId, String strStudentId, String strLessonId,
			Variable arrVars[], int iNumVars, boolean bSCORM, boolean bIncludeText, boolean bDebugMsg) {
		StringBuffer strBuff = new StringBuffer();

		for( int i=0; i<iNumPages; i++) {
			arrTestPages[i].handleInteractions(strBuff, strCourseId, strStudentId, strLessonId, 0, null, bSCORM, bIncludeText, false);
		}
		return strBuff.toString();
	}

	// A string of the .tst file: iLength bytes of UTF-8.
	public static String readString(DataInputStream ds, int iLength) throws IOException {
		byte arrBytes[] = new byte[iLength];
		ds.readFully(arrBytes);
		return new String(arrBytes, "UTF-8");
	}

	public static void appendString(StringBuffer strBuffer, String strText, boolean bInclude) {
		if( bInclude) {
			strBuffer.append(strText);
		}
	}

	// Escapes text for XML; null gives "".
	public static String formatXMLString(String strText) {
		StringBuffer strBuff = new StringBuffer();

		if( strText == null) {
			return "";
		}
		for( int i=0; i<strText.length(); i++) {
			char ch = strText.charAt(i);
			switch( ch) {
			case '&':
				strBuff.append("&amp;");
				break;
			case '<':
				strBuff.append("&lt;");
				break;
			case '>':
				strBuff.append("&gt;");
				break;
			case '"':
				strBuff.append("&quot;");
				break;
			case '\'':
				strBuff.append("&apos;");
				break;
			default:
				strBuff.append(ch);
				break;
			}
		}
		return strBuff.toString();
	}
}
