/**
 * A mail server refused a command; the message is the server's reply line.
 */
public class MailException extends Exception {
	public MailException(String strReply) {
		super(strReply);
	}
}
