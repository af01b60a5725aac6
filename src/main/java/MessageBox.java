/*
 * Shows a modal AWT dialog over a frame, with a message component in the centre and one OK button
 * below it; the OK button and the window's close box both end it with dispose.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal dialog on the applet's frame that shows a message and an OK button.
 */
public class MessageBox extends Dialog implements ActionListener {
	public MessageBox(Frame frame, String strTitle, String strMessage) {
		this(frame, strTitle, new Label(strMessage));
	}

	protected MessageBox(Frame frame, String strTitle, Component message) {
		// Passing true makes the dialog modal, so setVisible in doModal holds the calling thread
		// until dispose runs.
		super(frame, strTitle, true);
		Panel panelButtons = new Panel();
		Button buttonOK = new Button("OK");

		buttonOK.addActionListener(this);
		panelButtons.add(buttonOK);
		add(message, BorderLayout.CENTER);
		add(panelButtons, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
	}

	// Blocks until the box is closed.
	public void doModal() {
		pack();
		// The box is centred over the owning frame; with no owner AWT centres it on the screen.
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	/**
	 * Only the OK button is registered, so any action event here closes the box.
	 */
	public void actionPerformed(ActionEvent e) {
		dispose();
	}
}
