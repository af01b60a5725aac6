import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;

/**
 * A MessageBox that shows each line of its message on its own line.
 */
public class MultiLineMessageBox extends MessageBox {
	public MultiLineMessageBox(Frame frame, String strTitle, String strMessage) {
		super(frame, strTitle, createLines(strMessage));
	}

	protected static Panel createLines(String strMessage) {
		String arrLines[] = strMessage.split("\r\n|\r|\n");
		Panel panelLines = new Panel(new GridLayout(arrLines.length, 1));

		for( int i=0; i<arrLines.length; i++) {
			panelLines.add(new Label(arrLines[i]));
		}
		return panelLines;
	}
}
