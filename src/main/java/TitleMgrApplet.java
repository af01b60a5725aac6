/*
 * Applet that keeps a course title's variables, one-shot form fields and tests in fixed-capacity
 * arrays sized from applet parameters, and exposes public methods that page script calls to read
 * and change them. Variable changes can be mirrored to a course server over HTTP (bCourseMill
 * mode), to an AICC server through PutParam and sendRequest, or into the page through JSObject
 * script evaluation for SCORM. Tests are looked up by file name; processTest grades on the calling
 * thread and then starts a worker thread named after the test, whose run method finishes
 * processing, reports interactions and moves the page to the result by script. An AICC session
 * follows an order: setAICCParm supplies the server URL and session id, the first GetParam fetches
 * the learner data, PutParam calls report progress, and stop, ExitAU or destroy save persistent
 * variables before the end. The bExited and bSuspended flags gate every AICC request.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.sql.Time;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;

import netscape.javascript.JSObject;

/**
 * TitleMgrApplet
 *
 * Keeps the title's variables, form elements and tests, and talks to
 * CourseMill, SCORM and AICC learning management systems.
 */
public class TitleMgrApplet extends Applet implements Runnable  {
	/**
	 * numVariables counts the filled slots at the front of arrVariables, and maxNumVariables is
	 * its capacity from the maxNumberVars parameter. Entries are only appended here, never
	 * removed, so an index stays valid once found.
	 */
	int maxNumVariables;
	int numVariables;
	Variable arrVariables[];
	
	/**
	 * Form elements use the same scheme. Each also has a bIncludeInSubmit flag, which submitForm
	 * and emailForm clear after one send.
	 */
	int maxNumFormElements;
	int numFormElements;
	FormElement arrFormElements[];
	
	/**
	 * Tests are keyed by file name, matched without regard to case. getTestIdx appends new ones up
	 * to maxNumTests.
	 */
	int maxNumTests;
	int numTests;
	WebTest arrTests[];
	
	/**
	 * Loaded once when the class initializes. The messages shown to the user and the default
	 * dialog title come from this bundle by key.
	 */
	static ResourceBundle TitleMgrAppletBundle = ResourceBundle.getBundle("TitleMgrAppletBundle");

	boolean bDebugMsg = false;
	boolean bCourseMill = false;
	boolean bInteractions = false;
	boolean bInteractionsText = false;
	boolean bSCORM = false;
	boolean bAICC = false;
	/**
	 * Set when a persistent variable is added or changes value. It is cleared only after a
	 * successful server put or a saveAICCPersist, so it marks unsaved persistent state.
	 */
	boolean	bPersistUpdated = false;
	
	String strContentFrameset;
	int coursemillVersion;
	
	/**
	 * Indices into arrVariables for the course, lesson and student ids, looked up on first use in
	 * run and then cached. A value of -1 means not found yet, so the lookup is tried again on the
	 * next grade.
	 */
	int interactionsCourseID = -1;
	int interactionsLessonID = -1;
	int interactionsStudentID = -1;
	/**
	 * interactionsTestIdx is the test whose interactions are being recorded, and
	 * interactionsQuestionIdx is the value StartInteractions returned. loadTest sets both, and
	 * setVariable forwards every change while the test index is not -1.
	 */
	int interactionsTestIdx = -1;
	int interactionsQuestionIdx = -1;

	int w, h;			// initial width and height
	Frame frame;
	String strAICCurl = "";
	String strAICCsid = "";
	String strAICCversion = "3.0.1";
	String strAICCcmd = "";
	String strAICCstudentid = "";
	String strAICCemail = "";
	String strAICCstudentname = "";
	String strAICClessonlocation = "";
	String strAICClessonstatus = "";
	String strAICCcredit = "";
	String strAICCscore = "";
	String strAICCtime = "";
	String strAICCcourseid = "";
	String strDefaultLocation = "";
	String strCourseMillBase = "";
	String strFormSubmitResponse = "";
	String strAICCreporttime = "00:00:00";
	/**
	 * lPassedtime holds the TIME total the server reported at startup, and lAICCtime holds the
	 * running total. lAICCtime minus lPassedtime is the time spent in this session.
	 */
	long	lPassedtime;
	/**
	 * Epoch millis of 00:00:00 in the local time zone. Adding a duration in ms and formatting with
	 * Time gives that duration as hh:mm:ss; for example 90000 ms gives 00:01:30.
	 */
	long	lZerotime = Time.valueOf(strAICCreporttime).getTime();
	long	lAICCtime;
	
	String strAICCerror = "none";
	String strAICCerrortext = "none";
	String strCoreLesson = "";
	String strCoreVendor = "";
	String strEvaluation = "";
	String strObjectiveStatus = "";

	/**
	 * startTime marks the start of the current timing interval; it is set in setAICCParm and after
	 * each PutParam time update. lastSend is when the last AICC reply was read, used for the
	 * heartbeat.
	 */
	long startTime, lastSend;

	long hbTime = 5; // heartbeat in minutes, converted to ms in init

	/**
	 * With bFirstGet, only the first GetParam contacts the server. bExited and bSuspended make
	 * sendRequest drop requests after ExitAU or while the page is stopped.
	 */
	boolean bFirstGet = true;
	boolean bExited = false;
	boolean bSuspended = false;
	/**
	 * Set when PutParam receives a LESSON_LOCATION, and cleared once a PutParam is actually sent.
	 * It lets stop and ExitAU tell that a location is still pending.
	 */
	boolean bSendLessonLocation = false;
	boolean	bNormalize = false;

////////////////////////////////////////////////////////////////////////////
// APPLET METHODS
	// Initialize the applet from its parameters
	public void init() {
		String strDebug;
		String strNormalize;
		String strHeartbeat;
		String strCourseId;
		String strAuId;
		String strContent;
		String strMaxVars;
		String strMaxFormElements;
		String strMaxTests;
		String strAicc;
		String strCourseMill;
		String strCoursemillVersion;
		String strInteractions;
        String strInteractionsText;
		String strScorm;

		bDebugMsg = false;
		// w and h are read before the setSize call at the end, so paint uses the size the page
		// gave the applet, not 430x270.
		w = getSize().width;
		h = getSize().height;

		// find the enclosing frame - the applet can be embedded
		Component c = this;
		while (!((c = c.getParent()) instanceof Frame));
		// The loop above walks up the parents to the first Frame, which owns the dialogs from
		// showMB and showMLMB. Such an ancestor must exist.
		frame = (Frame) c;

		// An applet larger than 10x10 pixels turns on debug output even without the debug
		// parameter.
		if( w > 10 && h > 10) {
			bDebugMsg = true;
		}

		strDebug = getParameter("debug");
		if( strDebug!=null && (strDebug.equalsIgnoreCase("1") || strDebug.equalsIgnoreCase("yes"))) {
			bDebugMsg = true;
		}

		if( bDebugMsg) {
			System.out.println(TitleMgrAppletBundle.getString("TMA"));
		}

		strContent = getParameter("content");
		if(strContent!=null) {
			strContentFrameset = strContent;
			if(bDebugMsg) {
				System.out.println("Content Frameset = " + strContentFrameset);
			}
		}

		strMaxVars = getParameter("maxNumberVars");
		// maxNumberVars, maxNumberFormElements and maxNumberTests are required, because new
		// Integer throws NumberFormatException on a missing or non-numeric value. Zero or less
		// leaves the array unallocated, and every later add then fails with a dialog.
		maxNumVariables = new Integer(strMaxVars).intValue();
		if( maxNumVariables>0 ) {
			if( bDebugMsg) {
				System.out.println("MaxNumVariables = " + strMaxVars );
			}
			arrVariables = new Variable[ maxNumVariables ];
			for( int i=0; i<maxNumVariables; i++) {
				arrVariables[i] = null;
			}
		}

		strMaxFormElements = getParameter("maxNumberFormElements");
		maxNumFormElements = new Integer(strMaxFormElements).intValue();
		if( maxNumFormElements>0 ) {
			if( bDebugMsg) {
				System.out.println("MaxNumFormElements = " + strMaxFormElements);
			}
			arrFormElements = new FormElement[ maxNumFormElements ];
			for( int i=0; i<maxNumFormElements; i++) {
				arrFormElements[i] = null;
			}
		}

		strMaxTests = getParameter("maxNumberTests");
		maxNumTests = new Integer(strMaxTests).intValue();
		if( maxNumTests>0 ) {
			if( bDebugMsg) {
				System.out.println("MaxNumTests = " + strMaxTests);
			}
			arrTests = new WebTest[ maxNumTests ];
			for( int i=0; i<maxNumTests; i++) {
				arrTests[i] = null;
			}
		}

		strCourseMill = getParameter("coursemill");
		if(strCourseMill!=null && (strCourseMill.equalsIgnoreCase("1") || strCourseMill.equalsIgnoreCase("yes"))) {
			bCourseMill = true;

			strCoursemillVersion = getParameter("coursemillVersion");
			if( strCoursemillVersion != null) {
				coursemillVersion = new Integer(strCoursemillVersion).intValue();
			}

			if( bDebugMsg) {
				System.out.println("Coursemill Interface Enabled");
				System.out.println("Coursemill Version = " + coursemillVersion);
			}
		}

		strScorm = getParameter("scorm");
		if(strScorm!=null && (strScorm.equalsIgnoreCase("1") || strScorm.equalsIgnoreCase("yes"))) {
			bSCORM = true;
			if( bDebugMsg) {
				System.out.println("SCORM Interface Enabled");
			}
		}

		strAicc = getParameter("aicc");
		if(strAicc!=null && (strAicc.equalsIgnoreCase("1") || strAicc.equalsIgnoreCase("yes"))) {
			bAICC = true;
			if( bDebugMsg) {
				System.out.println("AICC Interface Enabled");
			}
			strDefaultLocation = getParameter("aiccDefLoc");
			if( bDebugMsg) {
				System.out.println("Default Location = " + strDefaultLocation);
			}
			strHeartbeat = getParameter("HeartbeatMins");
			if( strHeartbeat != null) {
				hbTime = new Integer(strHeartbeat).intValue();
				if (hbTime <= 0) hbTime = 5;
			}
			if( bDebugMsg) {
				System.out.println("Heartbeat Timeout = " + hbTime);
			}
			// Values under 1000 are taken as minutes and turned into ms; for example 5 becomes
			// 300000. Larger values are kept as ms. A zero or negative parameter falls back to 5
			// minutes before this step.
			if( hbTime < 1000) {
				hbTime = hbTime * 60 * 1000;
			}

			strNormalize = getParameter("normalize");
			if(strNormalize!=null && (strNormalize.equalsIgnoreCase("1") || strNormalize.equalsIgnoreCase("yes"))) {
				bNormalize = true;
				if( bDebugMsg) {
					System.out.println("Normalize Test Results Enabled");
				}
			}

			strCourseId = getParameter("aiccCourseID");
			if( strCourseId != null) {
				// Course and lesson ids from parameters are stored as non-persistent variables
				// before any server contact.
				setVariable("COURSE_ID", strCourseId, null);
			}

			strAuId = getParameter("aiccAuID");
			if( strAuId != null) {
				setVariable("LESSON_ID", strAuId, null);
			}
		}


		// Interactions apply only in SCORM or AICC mode, and interactionsText only when
		// interactions are on.
		if( bSCORM || bAICC) {
			strInteractions = getParameter("interactions");
			if(strInteractions!=null && (strInteractions.equalsIgnoreCase("1") || strInteractions.equalsIgnoreCase("yes"))) {
				bInteractions = true;
				if( bDebugMsg) {
					System.out.println("Interactions Enabled");
				}

				strInteractionsText = getParameter("interactionsText");
				if(strInteractionsText!=null && (strInteractionsText.equalsIgnoreCase("1") || strInteractionsText.equalsIgnoreCase("yes"))) {
					bInteractionsText = true;
					if( bDebugMsg) {
						System.out.println("InteractionsText Enabled");
					}
				}
			}
		}

		setLayout(null);
		setSize(430,270);
	}
	
	
	// Called when the applet is destroyed; sends ExitAU if still connected.
	public void destroy() {
		if( bDebugMsg) {
			System.out.println("Destroy");
		}

		if( bAICC) {
			// Send an ExitAU!
			if( !bExited) {
				// stop sets bSuspended before destroy runs, and sendRequest drops everything while
				// it is set, so it is cleared here to let ExitAU through. bExited then prevents a
				// second ExitAU.
				bSuspended = false;
				sendRequest("ExitAU", null);
				bExited = true;
			}
		}
	}
	
	
	// Called after init or stop.
	public void start() {
		if( bDebugMsg) {
			System.out.println("Start request");
		}

		if( bAICC) {
			// Resumes the AICC requests that stop suspended.
			bSuspended = false;
		}
	}
        
	
	// Called when leaving the current page; saves the AICC state.
	public void stop() {
		if( bDebugMsg) {
			System.out.println("Received stop request");
		}

		if( bAICC) {
			if( !bExited) {
				// saveAICCPersist sends a PutParam that also carries the lesson location. The bare
				// [CORE] put is therefore needed only when nothing persistent changed and a
				// location is still pending. This runs before bSuspended is set, because
				// sendRequest would drop it afterwards.
				if( !saveAICCPersist()) {
					if( bSendLessonLocation) {
						PutParam("[CORE]", "");
					}
				}
			}
			bSuspended = true;
		}
	}
	
	
	// Worker thread that grades a test; the thread name is the test file name.
	public void run() {
 		// processTest names the worker thread after the test file, so the thread name finds the
 		// test. The method returns at once if no such test exists.
 		int i = getTestIdx(Thread.currentThread().getName(), false);
		if (i < 0) {
			return;
		}

		// processTest sets workerState to 2 just before the thread starts. Any other state does no
		// work but still resets the worker fields at the end.
		switch( arrTests[i].workerState) {
		case 2:		// GRADE
			arrTests[i].strWorkerResult = arrTests[i].ProcessTest(frame, getCodeBase(), bCourseMill, strCourseMillBase, strAICCstudentname, strAICCstudentid, strAICCemail, strAICCcourseid, arrVariables, numVariables, bDebugMsg);

			// A result starting with '#' names a chained test, whose first page (getNextTestPage
			// with an empty current page) becomes the destination. For example, '#quiz2' leads to
			// quiz2's first page, or to null when quiz2 is not loaded.
			if( arrTests[i].strWorkerResult.indexOf('#') == 0) {
				// result names another test file
				String strPage = arrTests[i].strWorkerResult.substring(1);
				arrTests[i].strWorkerResult = getNextTestPage( strPage, "");
			}

			if( bInteractions) {
				String strInteractionScript;
				String strCourseId;
				String strStudentId;
				String strLessonId;

				// Id variables are looked up by SCORM data-model names or by AICC names, depending
				// on the mode. A missing one is sent as empty text.
				if( bSCORM) {
					if(interactionsCourseID == -1) {
						interactionsCourseID = findVariable("cmi.core.course_id");
					}
					if( interactionsLessonID == -1) {
						interactionsLessonID = findVariable("cmi.core.lesson_id");
					}
					if( interactionsStudentID == -1) {
						interactionsStudentID = findVariable("cmi.core.student_id");
					}
				} else {
					if(interactionsCourseID == -1) {
						interactionsCourseID = findVariable("COURSE_ID");
					}
					if( interactionsLessonID == -1) {
						interactionsLessonID = findVariable("LESSON_ID");
					}
					if( interactionsStudentID == -1) {
						interactionsStudentID = findVariable("STUDENT_ID");
					}
				}

				if( interactionsCourseID != -1) {
					strCourseId = arrVariables[interactionsCourseID].strVarValue;
				} else {
					strCourseId = "";
				}

				if( interactionsLessonID != -1) {
					strLessonId = arrVariables[interactionsLessonID].strVarValue;
				} else {
					strLessonId = "";
				}

				if( interactionsStudentID != -1) {
					strStudentId = arrVariables[interactionsStudentID].strVarValue;
				} else {
					strStudentId = "";
				}

				strInteractionScript = arrTests[i].HandleInteractions(strCourseId, strStudentId, strLessonId, arrVariables, numVariables, bSCORM, bInteractionsText, bDebugMsg); 

				// In SCORM mode HandleInteractions returns script that runs in the page; in AICC
				// mode its result is posted as PutInteractions. Errors from the script bridge are
				// ignored, including NoClassDefFoundError when the JSObject classes are absent.
				if( bSCORM) {
					try {
						JSObject win = JSObject.getWindow(this);
						if( bDebugMsg) {
							System.out.println(strInteractionScript);
						}
						win.eval( strInteractionScript );
					} catch (NoClassDefFoundError ex) {
					} catch (Exception ex) {
					}
				} else {
					PutInteractions( strInteractionScript);
				}
			}


			arrTests[i].unloadTest();
			try {
				JSObject win = JSObject.getWindow(this);
				String strScript = "";

				// With a content frameset, the response variable is set here through setVariable
				// with encodeChars applied, and the script navigates by frameset. Without one, the
				// script itself sets the variable and then exits the page.
				if(strContentFrameset != null ) {			
					// The response is stored only when bit 0x10 of iFlags is set and a response
					// variable is named.
					if((arrTests[i].iFlags & 0x10) != 0) {
						if(arrTests[i].strResponseVar != null && arrTests[i].strResponseVar.length() > 0) {
							setVariable(arrTests[i].strResponseVar, encodeChars(arrTests[i].strTestSubmitResponse), null);
						}
					}

					// The result page and the response text go through escapeScriptString because
					// they are placed inside single-quoted script literals.
					strScript += "ObjLayerActionGoTo( '" + escapeScriptString(arrTests[i].strWorkerResult) + "'," ;
					strScript += " '" + strContentFrameset + "', ";

					if( arrTests[i].strTestFrameset.length() > 0) {
						strScript += "'" + arrTests[i].strTestFrameset + "', false ); ";
					} else {
						strScript += "null, false ); ";
					}
				} else {
					if((arrTests[i].iFlags & 0x10) != 0) {
						if(arrTests[i].strResponseVar != null && arrTests[i].strResponseVar.length() > 0) {
							strScript += arrTests[i].strResponseVar + ".set( '" + escapeScriptString(arrTests[i].strTestSubmitResponse) + "'); ";
						}
					}

					strScript += "trivExitPage( '" + escapeScriptString(arrTests[i].strWorkerResult) + "', false ); ";
				}

				if( bDebugMsg) {
					System.out.println(strScript);
				}

				win.eval( strScript );
			} catch (NoClassDefFoundError ex) {
			} catch (Exception ex) {
			}
			break;
		default:
			break;
		}

		// Resetting these fields marks the test idle, even when the script could not be run.
		arrTests[i].workerState = -1;
		arrTests[i].workerThread = null;
	}


///////////////////////////////////////////////////////////////////////////
// SMALL HELPER METHODS
	// Escapes text for use inside a quoted JavaScript string literal;
	// the \r and \n escape sequences already in the text are kept.
	private static String escapeScriptString(String strText) {
		// String.valueOf turns null into the four letters null, so the loop always has text to
		// work on.
		String str = String.valueOf(strText);
		StringBuffer strBuff = new StringBuffer(str.length() + 16);
		for( int k=0; k<str.length(); k++) {
			char ch = str.charAt(k);
			switch( ch) {
			case '\\':
				// A backslash followed by r or n is copied unchanged, so text that already holds
				// those two-character escapes keeps them as line breaks for the script. Any other
				// backslash is doubled. Example: a\nb'c with a literal backslash-n becomes
				// a\nb\'c.
				if( k+1 < str.length() && (str.charAt(k+1) == 'r' || str.charAt(k+1) == 'n')) {
					strBuff.append(ch).append(str.charAt(k+1));
					k++;
				} else {
					strBuff.append("\\\\");
				}
				break;
			case '\'':
				strBuff.append("\\'");
				break;
			case '"':
				strBuff.append("\\\"");
				break;
			case '\r':
				strBuff.append("\\r");
				break;
			case '\n':
				strBuff.append("\\n");
				break;
			// JavaScript treats U+2028 and U+2029 as line terminators, so they are escaped like \r
			// and \n.
			case '\u2028':
				strBuff.append("\\u2028");
				break;
			case '\u2029':
				strBuff.append("\\u2029");
				break;
			default:
				strBuff.append(ch);
				break;
			}
		}
		return strBuff.toString();
	}

	/**
	 * Replaces each four-character sequence backslash r backslash n with %13%10, and each ';' with
	 * %59; for example a;b becomes a%59b. The replacement text contains neither pattern, so each
	 * loop ends. strEncode must not be null.
	 */
	protected String encodeChars(String strEncode) {
		int i;
		String strPrefix = "";
		String strPostfix = "";

		i = strEncode.indexOf("\\r\\n");
		while( i>=0) {
			strPrefix = strEncode.substring(0,i);
			strPostfix = strEncode.substring(i+4);
			strEncode = strPrefix + "%13%10" + strPostfix;
			i = strEncode.indexOf("\\r\\n");
		}

		i = strEncode.indexOf(';');
		while( i>=0) {
			strPrefix = strEncode.substring(0,i);
			strPostfix = strEncode.substring(i+1);
			strEncode = strPrefix + "%59" + strPostfix;
			i = strEncode.indexOf(';');
		}

		return strEncode;
	}


///////////////////////////////////////////////////////////////
// COURSEMILL METHODS
	public void setCoursemillParms( String strStudentId, String strStudentName, String strCourseId, String strBaseUrl) {
		// The student and course fields set here are the ones run later passes to ProcessTest.
		strCourseMillBase = strBaseUrl;

		strAICCstudentid = strStudentId;
		strAICCstudentname = strStudentName;
		strAICCcourseid = strCourseId;

		if( bDebugMsg) {
			System.out.println("CourseMill: " + strCourseMillBase);
			System.out.println("User ID   : " + strAICCstudentid);
			System.out.println("User Name : " + strAICCstudentname);
			System.out.println("Course ID : " + strAICCcourseid);
		}

		// For version 2 and up, this fetches the stored variables right away.
		if( bCourseMill && (coursemillVersion >= 2)) {
			persistCoursemillVariables( false, strStudentName);
		}
	}


	/**
	 * Sends (bPut) or fetches the persistent variables. A put runs only when a persistent value
	 * changed since the last successful put; a fetch always runs. Version 2 and up posts to
	 * persistvars.jsp. Older versions send a bookmark GET only when strVariableName equals
	 * AICC_Lesson_Location; otherwise they send nothing and report success. Returns false on a
	 * malformed URL, an I/O or security failure, or an empty or session-ended reply.
	 */
	protected boolean persistCoursemillVariables(boolean bPut, String strVariableName) {
		boolean 		bSuccess = true;
		int				i;
		int				idx = -1;
		URL             url = null;
		TrivantisHttp   trivHttp;
		Properties      props;
		InputStream     strm;
		String			strReply;

		// A put with nothing changed does nothing and reports success.
		if( bCourseMill && (bPersistUpdated || !bPut)) {
			try {
				// Puts, and every request for versions below 2, need the AICC_Lesson_Location
				// variable and fail without it. A version 2 fetch goes ahead without it.
				idx = findVariable("AICC_Lesson_Location");
				if( idx < 0) {
					if( bPut || (coursemillVersion < 2)) {
						return false;
					}
				}

				if( coursemillVersion >= 2) {
					url = new URL(strCourseMillBase + "/persistvars.jsp");
				} else {
					// The location value is appended to the query string as stored.
					if( strVariableName.equalsIgnoreCase("AICC_Lesson_Location")) {
						url = new URL(strCourseMillBase + "/bookmark.jsp?currpage=" + 
							arrVariables[idx].strVarValue);
					}
				}
			} catch (MalformedURLException  e) {
				bSuccess = false;
			}

			if(( url != null) && bSuccess) {
				trivHttp = new TrivantisHttp(url);
				props = new Properties();

				StringBuffer strBuff = new StringBuffer( 1024 );
				String strNewLine = "\r\n";

				if( bPut) {
					// For versions below 2, a put sends the bookmark GET with no form fields.
					if( coursemillVersion >=2) {
						props.put("put", "yes");

						// The vars body has one name=value line per persistent variable, each
						// ended by CRLF.
						for( i=0; i<numVariables; i++) {
							if( arrVariables[i].bPersist) {
								strBuff.append(arrVariables[i].strVarName);
								strBuff.append("=");
								strBuff.append(arrVariables[i].strVarValue);
								strBuff.append(strNewLine);
							}
						}

						if( idx>=0) {
							props.put("loc", arrVariables[idx].strVarValue );
						}

						props.put("vars", strBuff.toString());
					}
				} else {
					props.put("get", "yes");
				}

				try {
					if( coursemillVersion >= 2) {
						strm = trivHttp.sendPostMessage( props, bDebugMsg);
					} else {
						strm = trivHttp.sendGetMessage( bDebugMsg);
					}
					DataInputStream     newDataIn = new DataInputStream(new BufferedInputStream(strm));
					// skip leading empty lines
					strReply = newDataIn.readLine();
					// Leading empty lines are skipped, and the first non-empty line is the status.
					// A reply with no such line counts as failure.
					while (strReply != null && strReply.length() == 0) {
						strReply = newDataIn.readLine();
					}

					if( bDebugMsg) {
						System.out.println(strReply);
					}

					if( strReply == null) {
						bSuccess = false;
					} else if( strReply.startsWith("200")) {
						// On a 200 fetch, each following line is split at its first '=' and stored
						// as a persistent variable; for example x=a=b stores a=b in x. In this
						// mode setVariable issues a put of its own whenever that marks the state
						// changed.
						if( !bPut) {
							strReply = newDataIn.readLine();
							while (strReply != null) {
								i = strReply.indexOf('=');
								if( i>=0) {
									setVariable( strReply.substring(0, i), strReply.substring(i+1), "365");
								}

								strReply = newDataIn.readLine();
							}
						}
					} else if( strReply.startsWith("550") || (strReply.startsWith("500") && (coursemillVersion < 2))) {
						// Session no longer valid
						bSuccess = false;
						// 550, or 500 on versions below 2, means the session ended. The user is
						// alerted and the page is sent to a base address that the page script
						// reads from a cookie.
						try {
							JSObject win = JSObject.getWindow(this);
							String strScript = "alert('" + TitleMgrAppletBundle.getString("CMTO") + "'); parent.document.location.href=readCookie('TrivantisBase', '/');";

							if( bDebugMsg) {
								System.out.println(strScript);
							}
							win.eval( strScript );
						} catch (NoClassDefFoundError ex) {
						} catch (Exception ex) {
						}
					}
					newDataIn.close();
				} catch (IOException  e) {
					if( bDebugMsg) {
						System.out.println(e.getMessage());
					}
					bSuccess = false;
				} catch (SecurityException  e) {
					if( bDebugMsg) {
						System.out.println(e.getMessage());
					}
					bSuccess = false;
				}
			}

			// Only a successful put clears the flag, so a failed put is tried again on the next
			// call.
			if( bPut && bSuccess) {
				bPersistUpdated = false;
			}
		}

		return bSuccess;
	}


///////////////////////////////////////////////////////////////////////////
// VARIABLE METHODS
	public void setUserInfo(String strStudentName, String strStudentEmail) {
		strAICCstudentname = strStudentName;
		strAICCemail	   = strStudentEmail;

		if( bDebugMsg) {
			System.out.println("User Name : " + strAICCstudentname);
			System.out.println("User EMail: " + strAICCemail);
		}
	}


	/**
	 * Linear search that ignores case, and the first match wins. It returns -1 when the name is
	 * absent, including when no array was allocated.
	 */
	public int findVariable( String strVariableName ) {
		int i;
		for( i=0; i<numVariables; i++) {
			if( arrVariables[i].strVarName.equalsIgnoreCase( strVariableName )) {
				return i;
			}
		}

		return -1;
	}


	/**
	 * An unknown name is created with the default value and persistence, and that value is
	 * returned (empty for a null default). If the array is full, the default is still returned but
	 * not stored.
	 */
	public String getVariable( String strVariableName, String strDefaultValue, String strPersistence ) {
		String strResult;
		int i = findVariable( strVariableName );

		if(i >= 0) {
			strResult = arrVariables[i].strVarValue;

			if( bDebugMsg) {
				System.out.println("getVariable for " + strVariableName + " = " + strResult);
			}

			return strResult;
		}

		return addVariable( strVariableName, strDefaultValue, strPersistence);
	}


	/**
	 * An existing variable keeps its persistence; strPersistence matters only when this call
	 * creates the variable.
	 */
	public void setVariable( String strVariableName, String strVariableValue, String strPersistence ) {
		int i = findVariable( strVariableName );

		if( bDebugMsg) {
			System.out.println("setVariable for " + strVariableName + " to " + strVariableValue);
		}

		// While a loaded test records interactions, every variable change is reported to it first,
		// whether or not the value differs.
		if(interactionsTestIdx != -1) {
			arrTests[interactionsTestIdx].SetInteraction(strVariableName, interactionsQuestionIdx);
		}

		if( i >= 0) {
			if( arrVariables[i].bPersist) {
				if( !arrVariables[i].strVarValue.equals(strVariableValue)) {
					bPersistUpdated = true;
				}
			}

			arrVariables[i].strVarValue = strVariableValue;
			// Keeping the cached student name in step means the name run passes to ProcessTest
			// follows this variable.
			if( strVariableName.equalsIgnoreCase("cmi.core.student_name")) {
				strAICCstudentname = strVariableValue;
			}

			// Called on every set; persistCoursemillVariables skips the put unless bPersistUpdated
			// is set.
			if( bCourseMill) {
				// send vars to CourseMill
				persistCoursemillVariables( true, strVariableName);
			}
		} else {
			addVariable( strVariableName, strVariableValue, strPersistence);
		}
	}


	/**
	 * Synchronized, so two callers cannot fill the same slot; the grading worker thread reaches
	 * this method through setVariable too.
	 */
	protected synchronized String addVariable( String strVariableName, String strVariableValue, String strPersistence ) {
		if( strVariableValue == null) {
			strVariableValue = "";
		}

		if( numVariables < maxNumVariables) {
			arrVariables[numVariables] = new Variable();
			arrVariables[numVariables].strVarName = strVariableName;
			arrVariables[numVariables].strVarValue = strVariableValue;
			// Any non-null persistence value marks the variable persistent. The text itself, such
			// as 365, is not read.
			if( strPersistence!=null) {
				arrVariables[numVariables].bPersist = true;
				bPersistUpdated = true;
			}

			if( bDebugMsg) {
				System.out.println("Adding Variable #" + numVariables + " " + strVariableName + " to " + strVariableValue );
			}

			if( strVariableName.equalsIgnoreCase("cmi.core.student_name")) {
				strAICCstudentname = strVariableValue;
			}

			// The count is raised before the server put so that the new variable is included in
			// the body.
			numVariables++;

			if( bCourseMill) {
				// send new var to CourseMill
				persistCoursemillVariables( true, strVariableName);
			}

		} else {
			// When the array is full, the value is returned but not stored, and a dialog reports
			// it.
			String strMsg = TitleMgrAppletBundle.getString("EXMV");
			if( bDebugMsg) {
				System.out.println(strMsg );
			}
			showMB( strMsg, null);
		}

		return strVariableValue;
	}


	public void addFormElement( String strFormEleName, String strFormEleValue ) {

		if( bDebugMsg) {
			System.out.println("addFormElement for " + strFormEleName + " to " + strFormEleValue);
		}

		// A repeated name overwrites the value and re-arms the element for the next submit.
		for( int i=0; i<numFormElements; i++) {
			if( arrFormElements[i].strFormEleName.equalsIgnoreCase( strFormEleName )) {
				arrFormElements[i].strFormEleValue = strFormEleValue;
				arrFormElements[i].bIncludeInSubmit = true;
				return;
			}
		}

		if( numFormElements < maxNumFormElements) {
			arrFormElements[numFormElements] = new FormElement();
			arrFormElements[numFormElements].strFormEleName = strFormEleName;
			arrFormElements[numFormElements].strFormEleValue = strFormEleValue;
			arrFormElements[numFormElements].bIncludeInSubmit = true;

			numFormElements++;

		} else {
			String strMsg = TitleMgrAppletBundle.getString("EXMF");
			if( bDebugMsg) {
				System.out.println(strMsg );
			}
			showMB( strMsg, null);
		}
	}


	public void paint(Graphics g) {

		// only draw when the applet is larger than a line of text
		if ((g.getFontMetrics().getHeight() < w) && (g.getFontMetrics().getHeight() < h)) {

			//fill and draw the frame rectangle
			g.setColor(Color.white);
			g.fillRect(0, 0, w - 1, h - 1);
			g.setColor(Color.black);
			g.drawRect(0, 0, w - 1, h - 1);
		}
	}


	// Overridden so the background is not cleared before paint.
	public void update(Graphics g) {
		paint(g);
	}


	/**
	 * Drops a leading var (in any case) when more text follows: varScore is sent as Score, while
	 * var stays var.
	 */
	protected String getVariableSubmitName(int idx) {
		if( (arrVariables[idx].strVarName.length() > 3) &&
			(arrVariables[idx].strVarName.substring(0,3).equalsIgnoreCase("var")) ) {
			return arrVariables[idx].strVarName.substring(3);
		}
		return arrVariables[idx].strVarName;
	}

	/**
	 * Values longer than 7 characters that start with ~~f=1~~, ~~f=2~~ or ~~f=4~~ are sent as the
	 * text after the first '#', or whole if there is no '#'; for example ~~f=1~~x#abc gives abc.
	 * The value ~~~null~~~ is sent as empty text.
	 */
	protected String getVariableSubmitValue(int idx) {
		if( arrVariables[idx].strVarValue.length() > 7) {
			String strPrefix = arrVariables[idx].strVarValue.substring( 0,7 );
			if( strPrefix.equalsIgnoreCase("~~f=1~~") ||
				strPrefix.equalsIgnoreCase("~~f=2~~") ||
				strPrefix.equalsIgnoreCase("~~f=4~~") ) {

				int i = arrVariables[idx].strVarValue.indexOf('#');
				return arrVariables[idx].strVarValue.substring( i+1 );
			}
			if( arrVariables[idx].strVarValue.equalsIgnoreCase("~~~null~~~")) {
				return "";
			}
		}

		return arrVariables[idx].strVarValue;
	}

	/**
	 * Same value rules as getVariableSubmitValue, applied to a form element.
	 */
	protected String getFormElementSubmitValue( int idx) {
		if( arrFormElements[idx].strFormEleValue.length() > 7) {
			String strPrefix = arrFormElements[idx].strFormEleValue.substring( 0,7 );
			if( strPrefix.equalsIgnoreCase("~~f=1~~") ||
				strPrefix.equalsIgnoreCase("~~f=2~~") ||
				strPrefix.equalsIgnoreCase("~~f=4~~") ) {

				int i = arrFormElements[idx].strFormEleValue.indexOf('#');
				return arrFormElements[idx].strFormEleValue.substring( i+1 );
			}
			if( arrFormElements[idx].strFormEleValue.equalsIgnoreCase("~~~null~~~")) {
				return "";
			}
		}

		return arrFormElements[idx].strFormEleValue;
	}


	/**
	 * Posts every variable under its submit name and value, and only logs the reply. Returns null
	 * on success, and also when the reply cannot be read. Returns a bundle message on a bad URL, a
	 * send failure or a security error.
	 */
	public String submitVariables(String strUrlIn) {
		String				strUrl = strUrlIn;
		TrivantisHttp		trivHttp;
		Properties			props;
		InputStream			strm = null;
		BufferedReader		newDataIn = null;
		String				strMsg;
		String				strReply = null;
		String				strTemp = null;
		String				strNewLine = "\r\n";
		int					i;
		URL					url = null;

		if( bDebugMsg) {
			System.out.println( "submitVariables" );
		}

		// strUrlIn needs at least four characters, since the http test takes the first four.
		try {
			// Relative URLs are resolved against the code base. A leading '/' keeps only the
			// protocol, host and port; anything else is appended to the full code base. Example: a
			// code base ending in /c/ with "save.jsp" gives .../c/save.jsp.
			if( !strUrl.substring(0, 4).equalsIgnoreCase("http")) {
				URL	urlBase = getCodeBase();
				if( strUrl.charAt(0) == '/') {
					strUrl = urlBase.getProtocol() + "://" + urlBase.getAuthority() + strUrl;
				} else {
					strUrl = urlBase.toExternalForm() + strUrl;
				}
			}

			if( bDebugMsg) {
				System.out.println( "Submitting to " + strUrl );
			}
			url = new URL(strUrl);
		} catch (MalformedURLException  e) {
			strMsg = TitleMgrAppletBundle.getString("ERRMU") + strUrl ;
			return strMsg;
		}

		if( url != null) {
			trivHttp = new TrivantisHttp( url);

			props = new Properties();
			for( i =0; i<numVariables; i++) {
				props.put( getVariableSubmitName(i), getVariableSubmitValue(i) );
			}

			try {
				strm = trivHttp.sendPostMessage( props, bDebugMsg);
			} catch (IOException  e) {
				if( bDebugMsg) {
					System.out.println( e.getMessage() );
				}
				strMsg = TitleMgrAppletBundle.getString("ERIOV");
				return strMsg;
			} catch (SecurityException  e) {
				if( bDebugMsg) {
					System.out.println( e.getMessage() );
				}
				strMsg = TitleMgrAppletBundle.getString("ERRSEV");
				return strMsg;
			}

			try {
				newDataIn = new BufferedReader(new InputStreamReader(strm));
				strReply = "";

				strTemp = newDataIn.readLine();
				while (strTemp != null) {
					strReply += strTemp + strNewLine;
					strTemp = newDataIn.readLine();
				}
				newDataIn.close();

				if( bDebugMsg) {
					System.out.println( "Submit Response: " + strReply );
				}
			} catch (IOException  e) {
				return null;
			} catch (SecurityException  e) {
				strMsg = TitleMgrAppletBundle.getString("ERRSEV");
				if( bDebugMsg) {
					System.out.println( e.getMessage() );
				}
				return strMsg;
			}
		}

		return null;
	}


	/**
	 * Sends each armed form element once, then every variable if asked. Variables are put after
	 * form elements, so a variable whose submit name equals an element's name replaces that
	 * element's value. Uses GET or POST as requested, and returns null on success or a bundle
	 * message on failure.
	 */
	public String submitForm(String strUrlIn, boolean bIncludeVariables, boolean bUseHttpGetMethod) {
		String					strUrl = strUrlIn;
		TrivantisHttp		trivHttp;
		Properties			props;
		InputStream			strm = null;
		BufferedReader		newDataIn = null;
		String				strMsg;
		String				strTemp = null;
		String				strNewLine = "\r\n";
        int					i;
		URL					url = null;

		if( bDebugMsg) {
			System.out.println( "submitForm" );
		}

		try {
			if( !strUrl.substring( 0, 4).equalsIgnoreCase("http") ) {
				URL	urlBase = getCodeBase();

				if( strUrl.charAt(0) == '/') {
					strUrl = urlBase.getProtocol() + "://" + urlBase.getAuthority() + strUrl;
				} else {
					strUrl = urlBase.toExternalForm() + strUrl;
				}
			}

			if( bDebugMsg) {
				System.out.println( "Submitting to " + strUrl );
			}
			url = new URL(strUrl);
		} catch (MalformedURLException  e) {
			strMsg = TitleMgrAppletBundle.getString("ERRMU") + strUrl;
			return strMsg;
		}

		if( url != null) {
			trivHttp = new TrivantisHttp( url);

			props = new Properties();
			for( i =0; i<numFormElements; i++) {
				if( arrFormElements[i].bIncludeInSubmit) {
					props.put( arrFormElements[i].strFormEleName,
								    getFormElementSubmitValue(i) );
				}

				// make this a one-time send
				arrFormElements[i].bIncludeInSubmit = false;
			}

			if( bIncludeVariables) {
				for( i =0; i<numVariables; i++) {
					props.put( getVariableSubmitName(i), getVariableSubmitValue(i) );
				}
			}

			try {
				if( bUseHttpGetMethod) {
					strm = trivHttp.sendGetMessage( props, bDebugMsg );
				} else {
					strm = trivHttp.sendPostMessage( props, bDebugMsg );
				}
			} catch (IOException  e) {
				if( bDebugMsg) {
					System.out.println( e.getMessage() );
				}
				strMsg = TitleMgrAppletBundle.getString("ERRIOF");
				return strMsg;
			} catch (SecurityException  e) {
				if( bDebugMsg) {
					System.out.println( e.getMessage() );
				}
				strMsg = TitleMgrAppletBundle.getString("ERRSEF");
				return strMsg;
			}

			try {
				newDataIn = new BufferedReader(new InputStreamReader(strm));
				// The reply, with each line ended by CRLF, is kept for getSubmitFormResponse. It
				// is reset only once a reply stream exists, so after a send failure the previous
				// reply is still returned.
				strFormSubmitResponse = "";

				strTemp = newDataIn.readLine();
				while (strTemp != null) {
					if( bDebugMsg) {
						System.out.println(strTemp);
					}
					strFormSubmitResponse += strTemp + strNewLine;
					strTemp = newDataIn.readLine();
				}
				newDataIn.close();

				if( bDebugMsg) {
					System.out.println( "Submit Response: " + strFormSubmitResponse );
				}

				return null;
			} catch (IOException  e) {
				return null;
			} catch (SecurityException  e) {
				if( bDebugMsg) {
					System.out.println( e.getMessage() );
				}
				strMsg = TitleMgrAppletBundle.getString("ERRSEF");
				return strMsg;
			}
		}

		return null;
	}

	public String getSubmitFormResponse() {
		return strFormSubmitResponse;
	}


	/**
	 * Builds a body from armed form elements and, if asked, every variable, as name=value lines or
	 * an XML list in which only values pass through WebTest.formatXMLString. The body is sent
	 * through the code base's host. Form elements are disarmed as they are read, as in submitForm.
	 */
	public String emailForm(String strEmailTo, boolean bIncludeVariables, boolean bUseXmlFormat) {
		StringBuffer		strBuff = new StringBuffer();
		int					i;
		TextMessage			textMsg;
		String				strErrorMsg = null;
		String				strFrom;
		String				strVarName;
		String				strVarValue;
		String				strNewLine = "\r\n";
		boolean				bSuccess = true;

		if( bDebugMsg) {
			System.out.println( "Emailing to " + strEmailTo );
		}

		if( bUseXmlFormat) {
			strBuff.append("<lectoravariables>");
			strBuff.append(strNewLine);
		}

		for( i =0; i<numFormElements; i++) {
			if( arrFormElements[i].bIncludeInSubmit) {
				strVarName = arrFormElements[i].strFormEleName;
				strVarValue = getFormElementSubmitValue(i);

				if( bUseXmlFormat) {
					strBuff.append("\t<variable>");
					strBuff.append(strNewLine);

					strBuff.append("\t\t<variablename>");
					strBuff.append(strVarName);
					strBuff.append("</variablename>");
					strBuff.append(strNewLine);

					strBuff.append("\t\t<variablevalue>");
					strBuff.append(WebTest.formatXMLString(strVarValue));
					strBuff.append("</variablevalue>");
					strBuff.append(strNewLine);

					strBuff.append("\t</variable>");
					strBuff.append(strNewLine);
				} else {
					strBuff.append(strVarName);
					strBuff.append("=");
					strBuff.append(strVarValue);
					strBuff.append(strNewLine);
				}
			}

			// make this a one-time send
			arrFormElements[i].bIncludeInSubmit = false;
		}

		if( bIncludeVariables) {
			for( i =0; i<numVariables; i++) {
				strVarName = getVariableSubmitName(i);
				strVarValue = getVariableSubmitValue(i);

				if( bUseXmlFormat) {
					strBuff.append("\t<variable>");
					strBuff.append(strNewLine);

					strBuff.append("\t\t<variablename>");
					strBuff.append(strVarName);
					strBuff.append("</variablename>");
					strBuff.append(strNewLine);

					strBuff.append("\t\t<variablevalue>");
					strBuff.append(WebTest.formatXMLString(strVarValue));
					strBuff.append("</variablevalue>");
					strBuff.append(strNewLine);

					strBuff.append("\t</variable>");
					strBuff.append(strNewLine);
				} else {
					strBuff.append(strVarName);
					strBuff.append("=");
					strBuff.append(strVarValue);
					strBuff.append(strNewLine);
				}
			}
		}

		if( bUseXmlFormat) {
			strBuff.append("</lectoravariables>");
			strBuff.append(strNewLine);
		}

		try {
			// The learner's email is the sender when known; otherwise the recipient is used as
			// sender as well.
			if( strAICCemail.length() > 0) {
				strFrom = strAICCemail;
			} else {
				strFrom = strEmailTo;
			}
			textMsg = new TextMessage(strFrom,
									  strEmailTo,
									  TitleMgrAppletBundle.getString("FORM"),
									  strBuff.toString() );

			textMsg.send(getCodeBase().getHost(), bDebugMsg);
		} catch (UnknownHostException  e) {
			bSuccess = false;
			strErrorMsg = TitleMgrAppletBundle.getString("ERRUH") + e.getMessage();
		} catch (MailException  e) {
			bSuccess = false;
			strErrorMsg = TitleMgrAppletBundle.getString("ERRME") + e.getMessage();
		} catch (IOException  e) {
			bSuccess = false;
			strErrorMsg = TitleMgrAppletBundle.getString("ERRIO") + e.getMessage();
		} catch (SecurityException  e) {
			bSuccess = false;
			strErrorMsg = TitleMgrAppletBundle.getString("ERRSE") + e.getMessage();
		}

		if( bDebugMsg) {
			System.out.println( TitleMgrAppletBundle.getString("SENT") );
		}

		// null means sent; otherwise the result is the bundle message followed by the exception
		// text.
		if( bSuccess) {
			return null;
		}

		return strErrorMsg;
	}


////////////////////////////////////////////////////////////////////////////
// LOADTEST METHOD
	public boolean loadTest(String strTestFileName, String strInteractionsParam) {
		int i;
		String strTestFile;

		// Creates the test entry if needed and loads the file name plus .tst, relative to the
		// document base, only once. Interaction recording is reset on every call. It is turned on
		// only when the test is loaded, interactions are enabled and StartInteractions returns a
		// value other than -1. Returns false only when no slot is left; a failed load still
		// returns true.
		i = getTestIdx(strTestFileName, true);
		if( i < 0) {
			return false;
		}

		strTestFile = strTestFileName + ".tst";
		if( !arrTests[i].bLoaded) {
			arrTests[i].loadTestFile(getDocumentBase(), strTestFile, bDebugMsg);
		}

		interactionsTestIdx = -1;
		if( arrTests[i].bLoaded && bInteractions) {
			interactionsQuestionIdx = arrTests[i].StartInteractions( strInteractionsParam);
			if( interactionsQuestionIdx != -1) {
				interactionsTestIdx = i;
			}
		}

		return true;
	}

	/**
	 * Looks up a test by file name, ignoring case. With bCreate, an unknown name takes the next
	 * slot; a full table gives -1 and a dialog.
	 */
	protected int getTestIdx(String strTestFileName, boolean bCreate) {
		int i;
		for( i=0; i<numTests; i++) {
			if( arrTests[i].strTestFileName.equalsIgnoreCase( strTestFileName)) {
				return i;
			}
		}

		if( !bCreate) {
			return -1;
		}

		if( numTests < maxNumTests) {
			arrTests[numTests] = new WebTest();
			arrTests[numTests].strTestFileName = strTestFileName;
			numTests++;
			return(numTests-1);
		}

		String strMsg = TitleMgrAppletBundle.getString("EXMT");
		if( bDebugMsg) {
			System.out.println( strMsg );
		}
		showMB( strMsg, null);
		return -1;
	}


	public String getRemainingTime( String strTestFileName) { 
		int idx = getTestIdx(strTestFileName, false);
		String strReturn;
		String strLabel;
		String strTime;
		long	ltime;

		// Remaining ms is the limit of iTestTime minutes minus the running interval and the time
		// stopTestTimer has accumulated. For example, a 10-minute limit with 8.5 minutes used
		// leaves 90000.
		long lSessionTime = 0;
		if((idx >= 0) && arrTests[idx].bLoaded) {

			if( arrTests[idx].lStartTime > 0) {
				Date date = new Date();
				lSessionTime = date.getTime() - arrTests[idx].lStartTime;
			}

			ltime = arrTests[idx].iTestTime*60000L - lSessionTime - arrTests[idx].lElapsedTime;

			if( ltime > 0) {
				strLabel = TitleMgrAppletBundle.getString("TR");
				// Formatting through lZerotime gives hh:mm:ss. One leading zero of the hours is
				// dropped and the seconds follow a space, so 90000 ms gives the label plus 0:01
				// 30.
				strTime = new Time(ltime + lZerotime).toString();
				if( strTime.charAt(0) != '0') {
					strReturn = strLabel + strTime.substring(0, 5);
				} else {
					strReturn = strLabel + strTime.substring(1, 5);
				}
				strReturn += " ";
				strReturn += strTime.substring(6);

				return strReturn;
			}
			// Returns null when no time is left, as it does for an unknown or unloaded test.
			return null;
		}

		return null;
	}

	public void startTestTimer( String strTestFileName) {
		int idx = getTestIdx(strTestFileName, false);
		if((idx >= 0) && arrTests[idx].bLoaded) {

			// A running timer is left alone, so repeated starts do not reset it.
			if( arrTests[idx].lStartTime == 0) {
				// Start timer
				Date date = new Date();
				arrTests[idx].lStartTime = date.getTime();
			}
		}
	}

	public void stopTestTimer( String strTestFileName) {
		int idx = getTestIdx(strTestFileName, false);
		if((idx >= 0) && arrTests[idx].bLoaded) {

			if( arrTests[idx].lStartTime > 0) {
				// Stop timer and accumulate the elapsed time
				Date date = new Date();
				// The running interval is added to lElapsedTime, and a zero lStartTime marks the
				// timer stopped. For example, two 3-minute runs leave 360000 ms.
				arrTests[idx].lElapsedTime += date.getTime() - arrTests[idx].lStartTime;
				arrTests[idx].lStartTime = 0;
			}
		}
	}

	public String getRandomPageNumber(String strTestFileName, String strPageGroup) {
		int idx = getTestIdx(strTestFileName, false);
		if((idx >= 0) && arrTests[idx].bLoaded) {
			return arrTests[idx].getRandomPageNumber(strPageGroup);
		}

		return "";
	}

	public String getPrevTestPage(String strTestFileName, String strCurrentPage) {
		int idx;
		String strPage;
		int	i;
		int	iLastPage;

		idx = getTestIdx(strTestFileName, false);
		if((idx >= 0) && arrTests[idx].bLoaded) {
			strPage = arrTests[idx].getPrevTestPage(strCurrentPage);

			// A '#name' result means the previous page is the last page of test name. It is
			// resolved when that test is loaded; otherwise the '#name' text is returned. A null
			// previous page means the learner went back past the start: the test is then graded in
			// the background and null is returned.
			if( strPage != null) {
				if( strPage.indexOf('#') == 0) {
					i = getTestIdx( strPage.substring(1), false);

					if((i >= 0) && arrTests[i].bLoaded) {
						iLastPage = arrTests[i].iNumPages - 1;
						strPage = arrTests[i].arrTestPages[iLastPage].strPageName;
					}
				}

				return strPage;
			} else {
				// backed out of start page - grade test
				return processTest( strTestFileName);
			}
		}

		return null;
	}

	public String getNextTestPage(String strTestFileName, String strCurrentPage) {
		int idx;

		idx = getTestIdx(strTestFileName, false);
		if((idx >= 0) && arrTests[idx].bLoaded) {
			String strPage = arrTests[idx].getNextTestPage(strCurrentPage);
			if( strPage != null) {
				// A '#name' result continues into test name from its first page, recursing through
				// any further chained tests. The result is null if that test is not loaded.
				if(strPage.indexOf('#') == 0) {
					strPage = getNextTestPage(strPage.substring(1), "");

				}

				return strPage;
			}
		}

		return null;
	}


	public String getRandomPage(String strTestFileName, String strPageGroup) { 
		int idx = getTestIdx(strTestFileName, false);
		if((idx >= 0) && arrTests[idx].bLoaded) {
			return arrTests[idx].getRandomPage(strPageGroup);
		}

		return null;
	}


	public String cancelTest(String strTestFileName) { 
		int idx = getTestIdx(strTestFileName, false);

		if((idx >= 0) && arrTests[idx].bLoaded) {
			// The fail page is read before unloadTest. A '#name' fail page becomes the first page
			// of that test.
			String strPage = arrTests[idx].strFailPage;
			arrTests[idx].unloadTest();

			if(strPage.indexOf('#') == 0) {
				strPage =  getNextTestPage(strPage.substring(1), "");
			}

			return strPage;
		}

		return null;
	}

	public String processTest(String strTestFileName) { 
		int idx = getTestIdx(strTestFileName, false);


		if((idx >= 0) && arrTests[idx].bLoaded) {
			// The timer is stopped and the test graded on the caller's thread, then the worker
			// thread does the rest. It is named after the file so run can find the test. The
			// method always returns null, and the worker navigates the page itself.
			stopTestTimer(strTestFileName);
			arrTests[idx].GradeTest(arrVariables, numVariables, bDebugMsg);
			arrTests[idx].workerState = 2;
			arrTests[idx].workerThread = new Thread(this, strTestFileName);

			arrTests[idx].workerThread.start();
			return null;
		}

		return null;
	}


	public String getProcessTestResult(String strTestFileName) { 
		int idx = getTestIdx(strTestFileName, false);

		if((idx >= 0) && arrTests[idx].bLoaded) {
			return arrTests[idx].strTestSubmitResponse;
		}

		return null;
	}

	public String GetTestScore(String strTestFileName) { 
		int idx = getTestIdx(strTestFileName, false);

		if((idx >= 0) && arrTests[idx].bLoaded) {
			return String.valueOf(arrTests[idx].studentScore);
		}

		return "0";
	}

	public String GetQuestionScore( String strTestFileName, String strQuestionName) {
		String strAnswers;
		int idx = getTestIdx( strTestFileName, false);
		int i;

		if((idx >= 0) && arrTests[idx].bLoaded) {
			i = findVariable(strQuestionName);
			if( i>=0) {
				// The question's answer is the variable of the same name, read through the submit
				// value rules.
				strAnswers = getVariableSubmitValue(i);
				if( strAnswers.length() > 0) {
					return String.valueOf(arrTests[idx].GetQuestionScore(strQuestionName, strAnswers));
				}
				// empty variable or null
				return "-2";
			}
			// question not in test
			return "-3";
		}
		// test not loaded
		return "-1";
	}


	public void setAICCParm( String strParm) {
		int i;
		String strName;
		String strValue;
		int j;
		Date date = new Date();

		if( bDebugMsg) {
			System.out.println("Parsing Startup Parm [" + strParm + "]");
		}

		// The session clock starts here, and PutParam measures reported time from this moment.
		startTime = date.getTime();
		// Parses name=value pairs split by '&'. Only aicc_sid and aicc_url are kept, both
		// URL-decoded.
		i = strParm.indexOf('=');
		while( i>=0) {
			strName = strParm.substring(0, i);
			j = strParm.indexOf('&');
			if( j>i) {
				strValue = strParm.substring(i+1, j);
			} else {
				strValue = strParm.substring(i+1);
			}

			if( strName.equalsIgnoreCase("aicc_sid")) {
				strAICCsid = URLDecoder.decode(strValue);
			} else if( strName.equalsIgnoreCase("aicc_url")) {
				String strTmp;
				String strTmpUrl = URLDecoder.decode(strValue);
				strTmp  = strTmpUrl.substring(0,7);

				if( bDebugMsg) {
					System.out.println("Decoded Url String [" + strTmpUrl + "]");
				}

				if(  strTmp.equalsIgnoreCase("http://") || strTmp.equalsIgnoreCase("https:/") || strTmpUrl.equalsIgnoreCase("unknown")) {
					strAICCurl = "";
				} else {
					strAICCurl = "http://";
				}

				strAICCurl = strAICCurl + URLDecoder.decode(strValue);
				if( bDebugMsg) {
					System.out.println("AICC Url [" + strAICCurl + "]");
				}
			}

			// Without another '&', the last pair has been read and the loop ends.
			if( j>= 0) {
				strParm = strParm.substring(j+1);
				i = strParm.indexOf('=');
			} else {
				i = -1;
			}
		}
	}


	protected void sendRequest(String strCommand, String strAiccData) {
		InputStream		strm = null;
		URL             url = null;
		TrivantisHttp   trivHttp;
		Properties      props;
		String          strMsg;

		boolean			bCoreLesson = false;
		boolean			bCoreVendor = false;
		boolean			bEvaluation = false;
		boolean			bObjectiveStatus = false;

		if( bDebugMsg) {
			String strTmp;
			if(bExited) {
				strTmp = "Already exited - ignoring";
			} else if(bSuspended) {
				strTmp = "Suspended - ignoring";
			} else {
				strTmp = "Sending";
			}
			System.out.println(strTmp + " [" + strCommand + "] to [" + strAICCurl + "]");
			if( strAiccData != null && (strAiccData.length() > 0) ) {
				System.out.println(strAiccData);
			}
			System.out.println("***end of data***");
		}

		// Requests are dropped after ExitAU and while stopped; destroy clears bSuspended to get
		// its ExitAU through.
		if( bExited || bSuspended) {
			return;
		}

		// An aicc_url of unknown means there is no server, so a dialog reports it instead of
		// sending.
		if( strAICCurl.equalsIgnoreCase("unknown")) {
			strMsg = TitleMgrAppletBundle.getString("ERRAICC");
			System.out.println( strMsg );
			showMLMB(strMsg, null);
			return;
		}

		strAICCcmd = strCommand;
		try {
			url = new URL( strAICCurl);

		} catch (MalformedURLException  e) {
			strMsg = TitleMgrAppletBundle.getString("ERRMU") + strAICCurl;
			showMB( strMsg, null);
			return;
		}

		if( url != null) {
			trivHttp = new TrivantisHttp( url);

			props = new Properties();
			// command, version and session_id go with every command; aicc_data goes only when data
			// is given.
			props.put( "command", strCommand);
			props.put( "version", strAICCversion);
			props.put( "session_id", strAICCsid);
			if( strAiccData != null) {
				props.put( "aicc_data", strAiccData);
			}

			try {
				strm = trivHttp.sendPostMessage( props, bDebugMsg);

				BufferedReader      newDataIn = new BufferedReader(new InputStreamReader(strm));
				String             strReadLine = "";
				int					i;

				strReadLine = newDataIn.readLine();
				while (strReadLine != null) {
					if( bDebugMsg) {
						System.out.println("Read [" + strReadLine + "]");
					}
					// Section headers switch the parsing mode, and [CORE] returns to the top-level
					// keys. Each other header clears that section's saved text before its lines
					// are collected.
					if( strReadLine.equalsIgnoreCase("[CORE]")) {
						bCoreLesson = false;
						bCoreVendor = false;
						bEvaluation = false;
						bObjectiveStatus = false;
					} else if( strReadLine.equalsIgnoreCase("[CORE_LESSON]")) {
						bCoreLesson = true;
						bCoreVendor = false;
						bEvaluation = false;
						bObjectiveStatus = false;
						strCoreLesson = "";
					} else if( strReadLine.equalsIgnoreCase("[CORE_VENDOR]")) {
						bCoreLesson = false;
						bCoreVendor = true;
						bEvaluation = false;
						bObjectiveStatus = false;
						strCoreVendor = "";
					} else if( strReadLine.equalsIgnoreCase("[EVALUATION]")) {
						bCoreLesson = false;
						bCoreVendor = false;
						bEvaluation = true;
						bObjectiveStatus = false;
						strEvaluation = "";
					} else if( strReadLine.equalsIgnoreCase("[OBJECTIVE_STATUS]")) {
						bCoreLesson = false;
						bCoreVendor = false;
						bEvaluation = false;
						bObjectiveStatus = true;
						strObjectiveStatus = "";
					} else {
						// Core lesson lines are kept raw for GetParam. Each name=value among them
						// is restored as a persistent variable, except exitAUReturnURL, which
						// saveAICCPersist also leaves out. New variables made here mark the state
						// unsaved, so the next save writes them back.
						if( bCoreLesson) {
							if( strCoreLesson.length() > 0) {
								strCoreLesson += "\r\n";
							}
							strCoreLesson += strReadLine;
							i = strReadLine.indexOf('=');
							if( i >=0) {
								String strName = strReadLine.substring( 0, i).trim();
								if( bDebugMsg) {
									System.out.println("Token [" + strName + "] in CoreLesson" );
								}

								String strValue = "";
								if( i < (strReadLine.length() -1)) {
									strValue = strReadLine.substring( i + 1).trim();
								}
								if( bDebugMsg) {
									System.out.println("Value [" + strValue + "] in CoreLesson" );
								}

								if( !strName.equalsIgnoreCase("exitAUReturnURL")) {
									setVariable( strName, strValue, "365");
								}
							}
						} else if( bCoreVendor) {
							if( strCoreVendor.length() > 0) {
								strCoreVendor += "\r\n";
							}
							strCoreVendor += strReadLine;
						} else if( bEvaluation) {
							if( strEvaluation.length() > 0) {
								strEvaluation += "\r\n";
							}
							strEvaluation += strReadLine;

							i = strReadLine.indexOf('=');
							if( i >=0) {
								String strName = strReadLine.substring( 0, i).trim();
								if( bDebugMsg) {
									System.out.println("Token [" + strName + "] in Evaluation" );
								}

								String strValue = "";
								if( i < (strReadLine.length() -1)) {
									strValue = strReadLine.substring( i + 1).trim();
								}
								if( bDebugMsg) {
									System.out.println("Value [" + strValue + "] in Evaluation" );
								}

								// From the evaluation section only COURSE_ID and LESSON_ID are
								// used, stored as plain variables. COURSE_ID also becomes the
								// course id that run gives to ProcessTest.
								if( strName.equalsIgnoreCase("COURSE_ID")) {
									strAICCcourseid = strValue;
									setVariable( strName, strValue, null);
								} else if( strName.equalsIgnoreCase("LESSON_ID")) {
									setVariable( strName, strValue, null);
								}
							}

						} else if( bObjectiveStatus) {
							if( strObjectiveStatus.length() > 0) {
								strObjectiveStatus += "\r\n";
							}
							// Objective status lines are only collected as text for GetParam.
							strObjectiveStatus += strReadLine;						}
						else {
							// At top level, ERROR and ERROR_TEXT are only cached for GetParam. The
							// learner keys are cached and also copied into variables of the same
							// name. LESSON_LOCATION is accepted only when it ends in .html.
							i = strReadLine.indexOf('=');
							if( i >=0) {
								boolean bSetGlobal = false;
								String strName = strReadLine.substring( 0, i).trim();
								String strValue = "";
								if( i < (strReadLine.length() -1)) {
									strValue = strReadLine.substring( i + 1).trim();
								}

								if( strName.equalsIgnoreCase("ERROR")) {
									strAICCerror = strValue;
								} else if( strName.equalsIgnoreCase("ERROR_TEXT")) {
									strAICCerrortext = strValue;
								} else if( strName.equalsIgnoreCase("STUDENT_ID")) {
									strAICCstudentid = strValue;
									bSetGlobal = true;
								} else if( strName.equalsIgnoreCase("STUDENT_NAME")) {
									strAICCstudentname = strValue;
									bSetGlobal = true;
								} else if( strName.equalsIgnoreCase("LESSON_LOCATION")) {
									if ( strValue.endsWith(".html")) {
										strAICClessonlocation = strValue;
										bSetGlobal = true;
									}
								} else if( strName.equalsIgnoreCase("LESSON_STATUS")) {
									strAICClessonstatus = strValue;
									bSetGlobal = true;
								} else if( strName.equalsIgnoreCase("CREDIT")) {
									strAICCcredit = strValue;
									bSetGlobal = true;
								} else if( strName.equalsIgnoreCase("SCORE")) {
									strAICCscore = strValue;
									bSetGlobal = true;
								} else if( strName.equalsIgnoreCase("TIME")) {
									strAICCtime = strValue;
									// TIME must be hh:mm:ss, hundredths dropped, or Time.valueOf
									// throws IllegalArgumentException. The startup total is kept in
									// lPassedtime, so the reported time counts only this session.
									lAICCtime = Time.valueOf(strAICCtime.split("\\.")[0]).getTime();
									lPassedtime = lAICCtime;
									bSetGlobal = true;
								}

								if( bSetGlobal) {
									setVariable( strName, strValue, null);
								}
							}
						}
					}

					strReadLine = newDataIn.readLine();
				}
				newDataIn.close();

				Date date = new Date();
				// Recorded after a full reply, so PutParam can hold back location updates within
				// the heartbeat.
				lastSend = date.getTime();

				// With no stored location, the aiccDefLoc parameter becomes the location and a
				// variable.
				if(( strAICClessonlocation.length() == 0) && (strDefaultLocation.length() > 0)) {
					strAICClessonlocation = strDefaultLocation;
					setVariable( "LESSON_LOCATION", strDefaultLocation, null);
				}

			} catch (IOException  e) {
				// A failed send or read shows one message for puts and another for gets, chosen by
				// whether data was sent.
				if( strAiccData != null) {
					strMsg = TitleMgrAppletBundle.getString("ERRSRA");
				} else {
					strMsg = TitleMgrAppletBundle.getString("ERRGRA");
				}
				showMB(strMsg, null);
			} catch (SecurityException  e) {
				strMsg = TitleMgrAppletBundle.getString("ERRSEA");
				showMLMB(strMsg, null);
			}
    	}
	}

	public String GetParam(String strParam) {
		String strReturn = "error";

		// Only the first call contacts the server. Later calls read the cached fields, which later
		// replies and PutParam also refresh.
		if( bFirstGet ) {
			sendRequest( "GetParam", null);
			bFirstGet = false;
		}

		// Unknown or null names return the current ERROR value.
		strReturn = strAICCerror;
		if( strParam != null) {
			if( strParam.equalsIgnoreCase("ERROR")) {
				strReturn = strAICCerror;
		 	} else if( strParam.equalsIgnoreCase("ERROR_TEXT")) {
				strReturn = strAICCerrortext;
		 	} else if( strParam.equalsIgnoreCase("STUDENT_ID")) {
				strReturn = strAICCstudentid;
		 	} else if( strParam.equalsIgnoreCase("STUDENT_NAME")) {
				strReturn = strAICCstudentname;
		 	} else if( strParam.equalsIgnoreCase("LESSON_LOCATION")) {
				strReturn = strAICClessonlocation;
		 	} else if( strParam.equalsIgnoreCase("LESSON_STATUS")) {
				strReturn = strAICClessonstatus;
		 	} else if( strParam.equalsIgnoreCase("CREDIT")) {
				strReturn = strAICCcredit;
		 	} else if( strParam.equalsIgnoreCase("SCORE")) {
				strReturn = strAICCscore;
		 	} else if( strParam.equalsIgnoreCase("TIME")) {
				strReturn = strAICCtime;
		 	} else if( strParam.equalsIgnoreCase("COURSE_ID")) {
				strReturn = strAICCcourseid;
		 	} else if( strParam.equalsIgnoreCase("[CORE_LESSON]")) {
				strReturn = strCoreLesson;
		 	} else if( strParam.equalsIgnoreCase("[CORE_VENDOR]")) {
				strReturn = strCoreVendor;
		 	} else if( strParam.equalsIgnoreCase("[EVALUATION]")) {
				strReturn = strEvaluation;
			} else if( strParam.equalsIgnoreCase("[OBJECTIVE_STATUS]")) {
				strReturn = strObjectiveStatus;
		 	}
		}

		if( bDebugMsg) {
			System.out.println("returning [" + strReturn + "] for [" + strParam + "]");
		}

		return strReturn;
	}

	public void PutParam(String strSection, String strData) {
		String strParm;
		String strPrefix;

		boolean bCheckTime = false;
		boolean bCheckStatus = false;
		boolean bCheckScore = false;
		boolean bCheckLocation = false;
		int i;
		String strName;
		String strValue;
		int j;
		long	ltime;


		// Builds one [CORE] block with CRLF separators, and a [CORE] section's data goes inside
		// it. Any other section is cached if it is one of the four GetParam knows, and it is
		// appended after the block. Each send therefore carries the core fields plus at most one
		// other section.
		strPrefix = "[CORE]";
		strParm = strPrefix;
		String strTmp = "";

		if( strSection.equalsIgnoreCase("[CORE_LESSON]")) {
			strCoreLesson = strData;
			strTmp = strSection + "\r\n" + strData;
		} else if( strSection.equalsIgnoreCase("[CORE_VENDOR]")) {
			strCoreVendor = strData;
			strTmp = strSection + "\r\n" + strData;
		} else if( strSection.equalsIgnoreCase("[EVALUATION]")) {
			strEvaluation = strData;
			strTmp = strSection + "\r\n" + strData;
		} else if( strSection.equalsIgnoreCase("[OBJECTIVE_STATUS]")) {
			strObjectiveStatus = strData;
			strTmp = strSection + "\r\n" + strData;
		} else {
			if( strSection.equalsIgnoreCase("[CORE]")) {
				strParm = strPrefix + "\r\n" + strData;
			} else {
				strTmp = strSection + "\r\n" + strData;
			}

			// For [CORE] and unknown sections, the data is read as CRLF-separated name=value
			// lines. Known keys update the cached fields and set flags so the defaults below are
			// not added, and every pair is also stored as a variable.
			i = strData.indexOf('=');
			while( i>=0) {
				strName = strData.substring(0, i);
				j = strData.indexOf("\r\n");
				if( j>i) {
					strValue = strData.substring(i+1, j);
				} else {
					strValue = strData.substring(i+1);
				}

				if( strName.equalsIgnoreCase("STUDENT_ID")) {
					strAICCstudentid = strValue;

				} else if( strName.equalsIgnoreCase("STUDENT_NAME")) {
					strAICCstudentname = strValue;

				} else if( strName.equalsIgnoreCase("LESSON_LOCATION")) {
					if( strValue.endsWith(".html") || strValue.endsWith(".asp") || strValue.endsWith(".jsp") ) {
						// this also eliminates streaming urls starting with mms:/
						strAICClessonlocation = strValue;
					} else if( strValue.equalsIgnoreCase("~~~null~~~")) {
						// ~~~null~~~ clears both the location and the default. Any other value
						// leaves the cached location unchanged, but it still goes out in the raw
						// data.
						strAICClessonlocation = "";
						strDefaultLocation = "";
					}	
					bCheckLocation = true;
					bSendLessonLocation = true;

				} else if( strName.equalsIgnoreCase("LESSON_STATUS")) {
					strAICClessonstatus = strValue;
					bCheckStatus = true;

				} else if( strName.equalsIgnoreCase("CREDIT")) {
					strAICCcredit = strValue;

				} else if( strName.equalsIgnoreCase("SCORE")) {
					strAICCscore = strValue;
					bCheckScore = true;

				} else if( strName.equalsIgnoreCase("TIME")) {
					strAICCtime = strValue;
					lAICCtime = Time.valueOf(strAICCtime.split("\\.")[0]).getTime();
					// fake out the time
					strAICCreporttime = new Time(lAICCtime - lPassedtime + lZerotime).toString();
					bCheckTime = true;
				}

				// The next pair starts after the next CRLF; without one, the loop ends after this
				// pair.
				if( j>= 0) {
					strData = strData.substring(j+2);
					i = strData.indexOf('=');
				} else {
					i = -1;
				}

				setVariable( strName, strValue, null);
			}
		}

		// Without a supplied TIME, the interval since startTime is added to lAICCtime and
		// startTime moves to now. The reported time is lAICCtime minus lPassedtime, so it covers
		// this session only. Example: 90 s after setAICCParm, with no TIME from the server, sends
		// time=00:01:30.
		if( !bCheckTime) {
			Date date = new Date();
			ltime = date.getTime();
			ltime = ltime - startTime + lAICCtime;
			strAICCtime = new Time(ltime).toString();
			lAICCtime = ltime;
			startTime = date.getTime();

			strAICCreporttime = new Time(lAICCtime - lPassedtime + lZerotime).toString();
			strParm +=  "\r\n" + "time=" + strAICCreporttime;
		}


		if( !bCheckLocation) {
			strParm +=  "\r\n" + "lesson_location=" + strAICClessonlocation;
		}

		if( !bCheckScore) {
			strParm +=  "\r\n" + "score=" + strAICCscore;
		}

		// When no status is given, an empty status or one starting with n becomes browse if credit
		// is empty or starts with b, and incomplete otherwise. For example, status not attempted
		// with credit credit gives incomplete. Other statuses are sent unchanged.
		if( !bCheckStatus) {
			if(strAICClessonstatus.length() > 0) {
				strPrefix = strAICClessonstatus.substring( 0, 1);
			} else {
				strPrefix = "n";
			}

			if( strPrefix.equalsIgnoreCase("n")) {
				if(strAICCcredit.length() > 0) {
					strPrefix = strAICCcredit.substring( 0, 1);
				} else {
					strPrefix = "b";
				}

				if( strPrefix.equalsIgnoreCase("b")) {
					strAICClessonstatus = "browse";
				} else {
					strAICClessonstatus = "incomplete";
				}
			}

			strParm +=  "\r\n" + "lesson_status=" + strAICClessonstatus;
		}

		Date date = new Date();
		ltime = date.getTime();
		// Example: with a 5-minute heartbeat and the last reply 2 minutes ago, a location update
		// is held. bSendLessonLocation stays set, so stop or ExitAU sends it later. lastSend
		// starts at 0, so the first location is always sent.
		if( (bCheckLocation == true) && ((lastSend + hbTime) >= ltime) ) {
			// Special case - location updates are only sent
			// once per heartbeat interval.
		} else {
			strParm += "\r\n" + strTmp;
			sendRequest( "PutParam",  strParm);
			bSendLessonLocation = false;
		}
	}

	/**
	 * When something changed, sends every persistent variable except exitAUReturnURL as the
	 * [CORE_LESSON] section, one name=value CRLF line each. PutParam never holds this section
	 * back, and it goes out with the core fields including the lesson location. A true result
	 * therefore tells callers the pending location went with it.
	 */
	protected boolean saveAICCPersist() {
		int				i;
		StringBuffer	strParm;
		boolean			bRetVal = false;

		if( bPersistUpdated) {
			strParm = new StringBuffer(1024);
			for(i=0; i<numVariables; i++) {
				if( arrVariables[i].bPersist) {
					if( !arrVariables[i].strVarName.equalsIgnoreCase("exitAUReturnURL")) {
						strParm.append(arrVariables[i].strVarName + "=" + arrVariables[i].strVarValue + "\r\n");
					}
				}
			}

			PutParam("[CORE_LESSON]", strParm.toString());
			bPersistUpdated = false;
			bRetVal = true;
		}

		return bRetVal;
	}

	public void ExitAU() {
		// Saving comes before ExitAU because bExited makes sendRequest drop everything afterwards,
		// destroy's ExitAU included.
		if( !saveAICCPersist()) {
			if( bSendLessonLocation) {
				PutParam("[CORE]", "");
			}
		}

		sendRequest( "ExitAU",  null);
		bExited = true;
	}

	public void PutComments(String strData) {
		sendRequest( "PutComments",  strData);
	}

	public void PutPath(String strData) {
		sendRequest( "PutPath",  strData);
	}

	/**
	 * run uses this to post AICC interaction data.
	 */
	public void PutInteractions(String strData) {
		sendRequest( "PutInteractions",  strData);
	}

	public void PutObjectives(String strData) {
		sendRequest( "PutObjectives",  strData);
	}

	public void PutPerformance(String strData) {
		sendRequest( "PutPerformance",  strData);
	}

///////////////////////////////////////////////////////////
//VISUAL DEBUGGING

	public void showMB(String strMessage, String strTitleBarMsg) {
		if( strTitleBarMsg==null) {
			strTitleBarMsg = TitleMgrAppletBundle.getString("TMA");
		}

		// The dialog is owned by the Frame found in init. A null title uses the bundle's TMA text.
		MessageBox   msgbox = new MessageBox(frame, strTitleBarMsg, strMessage);
		msgbox.doModal();
	}

	public void showMLMB(String strMessage, String strTitleBarMsg) {
		if( strTitleBarMsg==null) {
			strTitleBarMsg = TitleMgrAppletBundle.getString("TMA");
		}

		MultiLineMessageBox   msgbox = new MultiLineMessageBox(frame, strTitleBarMsg, strMessage);
		msgbox.doModal();
	}
}
