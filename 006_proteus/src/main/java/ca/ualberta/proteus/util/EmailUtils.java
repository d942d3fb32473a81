package ca.ualberta.proteus.util;

import ca.ualberta.proteus.logging.ProteusLogger;
import ca.ualberta.proteus.program.transsec.Config;

import java.util.Arrays;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * EmailUtils is a utility class for sending email messages.
 * 
 */
public class EmailUtils {
	
	static ProteusLogger logger = ProteusLogger.getLogger();
	
	/**
	 * Sends an email message asynchronously.
	 * 
	 * @param from The email address of the sender.
	 * @param to The email address of the recipient.
	 * @param subject The subject.
	 * @param content The message content.
	 */
	public static void sendMessage(final String from, final String to, 
			final String subject, final String content) {
		
		(new Thread() {

			// sendMessage returns at once, so the caller never sees a failure; a
			// MessagingException becomes a RuntimeException that ends only this thread.
			@Override
			public void run() {
				sendMessageInternal(from, to, subject, content);
			}
			
		}).start();		
	}
	
	/**
	 * Sends the email message without creating a new thread.
	 * 
	 * @param from The email address of the sender.
	 * @param to The email address of the recipient.
	 * @param subject The subject.
	 * @param content The message content.
	 */
	private static void sendMessageInternal(String from, String to, 
			String subject, String content) {
		
		// Set the host smtp address - taken from the config
		Properties props = new Properties();
		String emailServer = null;
		
		try {
			// If the lookup throws IllegalArgumentException it is logged and emailServer stays
			// null, so no send is attempted.
			emailServer = Config.getConfig().getStringValue("emailServer");
		}
		catch(IllegalArgumentException e) {
			logger.warn(e.getMessage());
		}
		
		if(emailServer != null) {
			
			props.put("mail.smtp.host", emailServer);
			    
			// get the default Session
			Session sess = Session.getDefaultInstance(props, null);
			    
			try {
				Message message = new MimeMessage(sess);
				message.setFrom(new InternetAddress(from));
				InternetAddress[] toAddr = new InternetAddress[1];
				toAddr[0] = new InternetAddress(to);
				message.setRecipients(Message.RecipientType.TO, toAddr);
				message.setSubject(subject);
				// The content is sent as an HTML body.
				message.setContent(content, "text/html");
				// Send message
				Transport.send(message);		    
			} 
			catch(SendFailedException e) {
				// Rejected addresses are only logged; any other messaging failure is rethrown
				// below.
				logger.warn("Could not send email." + e.getMessage() + "\nBad address(es): "
						+ Arrays.toString(e.getInvalidAddresses()));
			}
			catch(MessagingException e) {
				throw new RuntimeException("Could not send email!", e);
			}
		}
		else {
			logger.warn("Can't send email - Email server not found in config file");
		}
	}
}
