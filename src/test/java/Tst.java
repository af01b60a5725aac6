/*
 * Builds a test file in memory as big-endian ints and length-prefixed UTF-8 strings through
 * DataOutputStream, then writes it to disk with save. The constructor writes the header, and
 * section, page and question each append one record and return this, so calls chain in file order.
 * A parent's child count must match the records appended after it, since only the counts give the
 * tree its shape.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a .tst file: the header, then each record before its children.
 */
class Tst {
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	DataOutputStream out = new DataOutputStream(bytes);

	Tst(int iMinutes, int iPassingScore, int iFlags, String strPass, String strFail, String strFrameset, String strResponseVar, String strResultsAddress) throws IOException {
		out.writeInt(iMinutes);
		out.writeInt(iPassingScore);
		out.writeInt(iFlags);
		string(strPass);
		string(strFail);
		string(strFrameset);
		string(strResponseVar);
		string(strResultsAddress);
	}

	/**
	 * The prefix is the UTF-8 byte count, not the char count, so non-ASCII text still gets the
	 * right length.
	 */
	void string(String str) throws IOException {
		byte arrBytes[] = str.getBytes("UTF-8");
		out.writeInt(arrBytes.length);
		out.write(arrBytes);
	}

	Tst section(int iId, int iRandomPages, int iChildren) throws IOException {
		out.writeInt(WebTestPage.TESTSECTION_TYPE);
		// 16 is the size of the body that follows: four ints of 4 bytes each.
		out.writeInt(16);
		out.writeInt(iId);
		out.writeInt(iRandomPages);
		out.writeInt(0);
		out.writeInt(iChildren);
		return this;
	}

	Tst page(String strName, int iChildren) throws IOException {
		out.writeInt(WebTestPage.PAGE_TYPE);
		// The body is the name's 4-byte length and its bytes, then the 4-byte child count, so "p1"
		// gives 8 + 2 = 10.
		out.writeInt(8 + strName.getBytes("UTF-8").length);
		string(strName);
		out.writeInt(iChildren);
		return this;
	}

	// A page holding one question whose variable is strVar.
	Tst question(String strPage, int iId, int iType, int iFlags, String strVar, String strText, String strCorrect, String strChoices) throws IOException {
		page(strPage, 1);
		String arrFields[] = { "Question " + iId, strVar, strText, strCorrect, strChoices };
		// 12 covers the three ints, and each field adds its 4-byte prefix and its bytes; for
		// question 1 of quiz, 12 + 14 + 6 + 18 + 8 + 14 = 72.
		int iLength = 12;
		for( String str : arrFields) {
			iLength += 4 + str.getBytes("UTF-8").length;
		}
		out.writeInt(WebTestPage.QUESTION_TYPE);
		out.writeInt(iLength);
		out.writeInt(iId);
		out.writeInt(iType);
		out.writeInt(iFlags);
		for( String str : arrFields) {
			string(str);
		}
		return this;
	}

	/**
	 * An existing file of that name is overwritten.
	 */
	File save(File folder, String strName) throws IOException {
		File file = new File(folder, strName + ".tst");
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(bytes.toByteArray());
		fos.close();
		return file;
	}

	// Two sections: p1 to p3 always, then one of p4a and p4b drawn at random. Q1 True, Q2 Blue of
	// Red|Blue|Green, Q3 grey or gray, Q4 False.
	static Tst quiz(int iMinutes, int iPassingScore, int iFlags, String strFrameset, String strResultsAddress) throws IOException {
		return new Tst(iMinutes, iPassingScore, iFlags, "pass.html", "fail.html", strFrameset, "resp", strResultsAddress)
			.section(0, 0, 2)
			.section(1, 0, 3)
			.question("p1", 1, WebTestPage.TRUEFALSE, 0, "Q1", "Is the sky up?", "True", "True|False")
			.question("p2", 2, WebTestPage.MULTCHOICE, 0, "Q2", "Its color?", "Blue", "Red|Blue|Green")
			.question("p3", 3, WebTestPage.FILLBLANK, 0, "Q3", "Clouds are ___", "grey|gray", "")
			.section(2, 1, 2)
			.question("p4a", 4, WebTestPage.TRUEFALSE, 0, "Q4", "Is grass red?", "False", "True|False")
			.question("p4b", 5, WebTestPage.TRUEFALSE, 0, "Q4", "Is snow black?", "False", "True|False");
	}
}
