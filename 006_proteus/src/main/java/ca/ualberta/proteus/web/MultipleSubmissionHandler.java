/*
 * Runs Proteus on each sequence of a multi-sequence submission and mails a summary once all have
 * finished. handleSubmission sets request attributes for the confirmation page and starts a
 * background thread, so the request returns at once. That thread builds base settings from the
 * form, creates and queues one ProteusImpl per sequence, logs each submission, waits for every run
 * to end, then builds and sends the message. Each run's completion listener records its final
 * annotated sequence in a shared map and saves the run's catalog to the storage directory.
 */
package ca.ualberta.proteus.web;

import ca.ualberta.proteus.db.model.ProteusSettingsIntf;
import ca.ualberta.proteus.logging.RuntimeCatalog;
import ca.ualberta.proteus.program.MethodSettings;
import ca.ualberta.proteus.program.ProteusImpl;
import ca.ualberta.proteus.program.ProteusSettings;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.CompletionListener;
import ca.ualberta.proteus.util.EmailUtils;
import ca.ualberta.proteus.util.ProteusTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.SymbolList;

/**
 * This class takes two parameters, @see SubmitForm and and a @see List<Sequence>
 * and spawns one thread per Sequence that runs the Proteus algorithm. Once all Sequences
 * are finished processing, the email is sent.
 *
 */
public class MultipleSubmissionHandler extends ProteusSubmitHandler {

	private static boolean testing = Config.getConfig().getBooleanValue("testing");	

	private static int submissionCount = 0;

    public static void handleSubmission(final HttpServletRequest request, final SubmitForm submitForm, final List<Sequence> sequences, final File PDBFile){
		int count;
		// The counter is shared by all requests, so it is raised under the class lock.
		synchronized (MultipleSubmissionHandler.class) { count = ++submissionCount; }
		System.out.printf("Submissions: %d, Queue Length: %d\n", count, SubmissionQueue.length());
		RuntimeCatalog logger = new RuntimeCatalog();
		logger.logObject("sequence_name", "<Multiple>");
		logger.logObject("submit_time", new Date());
		request.setAttribute("logger", logger);
		request.setAttribute("multiple", true);
		request.setAttribute("numSequences", sequences.size());

		HttpSession session = request.getSession();
		String toEmail = submitForm != null ? submitForm.getEmailInput() : null;
		session.setAttribute("email", toEmail);
 		request.setAttribute("email", toEmail);
 		
 		handleStats(request);

		Thread submissionThread = new Thread(){
			@Override
			public void run(){
				handleSubmissionInternal(request, submitForm, PDBFile, sequences);
			}
		};
		submissionThread.start();
    }

	private static void handleSubmissionInternal(HttpServletRequest request, SubmitForm submitForm,
			File PDBFile, List<Sequence> sequences) 
	{
		// An address counts only if it is non-null and non-empty; with no form, no email is sent.
		String toEmail = submitForm != null ? submitForm.getEmailInput() : null;

		// if the user provided an email
		boolean sendEmail = toEmail != null && !toEmail.equals("");
		
		Date startTime = new Date();

		try {
			ProteusSettings baseSettings = new ProteusSettings();
			if(submitForm != null) {
				String method = submitForm.getMethod();
				// Any method name other than psipred, jnet or transsec selects all methods; a null
				// form also selects all methods and turns energy minimization on.
				if(method.equals("psipred")) {
					baseSettings.setMethod(MethodSettings.PSIPRED);
				} else if(method.equals("jnet")) {
					baseSettings.setMethod(MethodSettings.JNET);
				} else if(method.equals("transsec")) {
					baseSettings.setMethod(MethodSettings.TRANSSEC);
				} else {
					baseSettings.setMethod(MethodSettings.ALL);
				}
				baseSettings.setRunHomodeller(submitForm.getRunHomodeller());
				baseSettings.setTemplateID(submitForm.getTemplateID());
				baseSettings.setRunSecondaryStructure(submitForm.getRunSecondaryStructure());
			} else {
				baseSettings.setMethod(MethodSettings.ALL);
			}
			baseSettings.setTesting(testing);
			baseSettings.setStructure(PDBFile);
			baseSettings.setRunEnergyMinimization(submitForm == null || submitForm.isRunEnergyMinimization());
			
			if(submitForm != null) {
				baseSettings.setOrganism(getOrganism(submitForm.getOrganism()));
			}
			final Map<String, StructureAnnotatedSequence> proteusIDs = new HashMap<String, StructureAnnotatedSequence>();

			final List<ProteusImpl> threads = new ArrayList<ProteusImpl>(sequences.size());
			int i = 0;

			for( final Sequence sequence : sequences ) {

				// Sequences longer than 2000 residues get no run. proteusIDs can then hold fewer
				// entries than there are sequences, so buildMessage gets the original count to
				// report both.
				if(sequence.length() > 2000) {
					continue;
				}

				ProteusSettings settings = new ProteusSettings(baseSettings);
				settings.setSequence(sequence);
				settings.setID(getUniqueSeqID());
				final ProteusImpl proteus = new ProteusImpl(settings);

				threads.add( proteus );

				proteus.addCompletionListener(new CompletionListener() {
					public void onComplete(boolean successful, String message) {
						RuntimeCatalog logger = proteus.getLogger();
						// The result with homology modelling, "final_w_hom", is preferred, with
						// "final" as the fallback.
						StructureAnnotatedSequence finalSequence = (StructureAnnotatedSequence) logger.getLogObject("final_w_hom");
						if(finalSequence == null)
							finalSequence = (StructureAnnotatedSequence) logger.getLogObject("final");        			
						
						// "is_BBTM" is logged only when the secondary structure ran.
						Boolean isBBTM = (Boolean) logger.getLogObject("is_BBTM");	  
						if(Boolean.TRUE.equals(isBBTM)) {
							  SymbolList structure = finalSequence.getStructureAnnotation();
							  String structStr = structure.seqString();
							  // When "is_BBTM" is true, every E in the structure string becomes B,
							  // so "CCEEEC" becomes "CCBBBC".
							  structStr = structStr.replace("E", "B");
							  finalSequence.setStructureAnnotation(ProteusTools.createStructure(structStr));
						}
						
						proteusIDs.put(proteus.getID(), finalSequence);

						try {
							File storageDirectory = new File(Config.getConfig().getStringValue("storageDir"));
							if (!storageDirectory.exists()) {
								storageDirectory.mkdirs();
							}
							ProteusSettingsIntf settings = proteus.getSettings();
							// The settings are written into the catalog so that a catalog restored
							// later still carries them.
							proteus.getLogger().logObject("settings", new ProteusSettings(settings));
							PersistentProteusResultStorage.store(
									proteus.getID(), 
									proteus.getLogger(), 
									storageDirectory);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}

					}
				});
			}
			
			SubmissionQueue.addToQueue(threads);
			WebHitCounter counter = WebHitCounter.getInstance();
			
			// Log each queued submission
			for(ProteusImpl proteus : threads) {
				Sequence sequence = proteus.getSettings().getSequence();
				counter.logSubmission(request, sequence, toEmail, proteus.getID(), false);
				// logSubmission keys entries by the current millisecond. Spacing the calls 50 ms
				// apart keeps the keys distinct, and a single flush then writes the whole batch.
				Thread.sleep(50);
			}
			counter.flush();
			
			/*** 
			 * Block until they are all done.
			 **/
			
			for(ProteusImpl t : threads){
				// Each ProteusImpl is a thread. It is polled every second until TERMINATED, then
				// joined, so the message is built only after every run has ended.
				while(t.getState() != Thread.State.TERMINATED){ Thread.sleep(1000); }
				t.join();
			}

			Date endTime = new Date();
			
			if(sendEmail) {
				String returnEmail = Config.getConfig().getStringValue("email");
				String message = buildMessage(threads, proteusIDs, sequences.size(), startTime, endTime);
				EmailUtils.sendMessage(returnEmail, toEmail, "Proteus 2.0 done", message);

				System.out.println("Sending email to : " + toEmail);
			} else {
				System.out.println("Not sending email... why not");
			}
		
		} catch (Throwable t) {
			// Any failure, including one while sending the email, is printed here and ends this
			// background thread without reaching the original request.
			t.printStackTrace();
		}
	}

	public static String buildMessage(List<ProteusImpl> threads, Map<String, StructureAnnotatedSequence> proteusIDs, int initialSize, Date startTime, Date endTime){
		StringBuilder sb = new StringBuilder();
		sb.append("<pre>");
		// A positive count gives a header with the submitted and completed counts; zero gives a
		// fixed single-sequence sentence.
		if(initialSize > 0) {
			sb.append(buildMessageHeader(startTime, endTime, initialSize, proteusIDs.size()));
		} else {
			sb.append("Proteus 2.0 has completed its prediction on your sequence. <br><br>\n");
		}
		sb.append(buildPDBMessage(threads));
		for( ProteusImpl proteus : threads ) {
			String id = proteus.getID();
			RuntimeCatalog catalog = proteus.getLogger();
			
			try {
				StructureAnnotatedSequence finalSequence = proteusIDs.get(id);
				// Runs with no recorded result are left out. An error while building one section
				// is printed, and the remaining sections are still added.
				if(finalSequence != null) {
					sb.append(buildMessageSequence(finalSequence, id, catalog));
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		sb.append("</pre>");
		return sb.toString();
	}
}
