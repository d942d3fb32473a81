/*
 * Runs submitted ProteusImpl jobs one at a time on a single daemon worker thread. A
 * PersistenceQueue mirrors the in-memory queue. The singleton is built during class loading. Its
 * constructor first recovers persisted jobs, gives each a listener that stores the result and
 * mails the submitter once all of that address's recovered jobs finish, and then starts the
 * worker. The worker peeks at the head, starts it, waits up to an hour, and removes it from both
 * queues. addToQueue appends to both queues, and find, length and getEnuerator read the in-memory
 * one.
 */
package ca.ualberta.proteus.web;

import ca.ualberta.proteus.db.PersistenceQueue;
import ca.ualberta.proteus.db.model.ProteusSettingsIntf;
import ca.ualberta.proteus.logging.RuntimeCatalog;
import ca.ualberta.proteus.program.ProteusImpl;
import ca.ualberta.proteus.program.ProteusSettings;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.CompletionListener;
import ca.ualberta.proteus.util.EmailUtils;
import ca.ualberta.proteus.util.ProteusTools;
import ca.ualberta.proteus.web.db.SQLWebHitCounter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.biojava.bio.symbol.SymbolList;

public class SubmissionQueue extends Thread {
	private static Logger logger = Logger.getLogger(SubmissionQueue.class);
	static final int interval = 500; // time interval in which we check the
										// queue
	static final int PROCESS_TIMEOUT = 3600000; // 1hr
	/**
	 * The head is the running job until the worker finishes waiting for it, so find returns 0 for
	 * it and length counts it.
	 */
	private final Queue<ProteusImpl> queue = new LinkedBlockingQueue<ProteusImpl>();
	private static SubmissionQueue instance = new SubmissionQueue();

	/**
	 * The job most recently started. A head is started only when it is a different object, since a
	 * Thread can be started only once.
	 */
	private ProteusImpl currentThread = null;

	private SubmissionQueue() {
		recover();
		// setDaemon must come before start, which would otherwise throw
		// IllegalThreadStateException; as a daemon, the worker does not keep the JVM alive.
		setDaemon(true);
		start();
	}
	
	private void recover() {
		// Static fields initialize in textual order, and instance is created above the declaration
		// of persistenceQueue, so the field is still null when this runs during class loading. The
		// later declaration then assigns another PersistenceQueue.
		if(persistenceQueue == null)
		{
			persistenceQueue = new PersistenceQueue();
		}
		
		List<ProteusImpl> list = persistenceQueue.recover();
		if(list != null)
		{
			logger.info("Resuming " + list.size() + " recovered proteus sessions ");
			if(list.size() > 0) // generate results in memory
			{
				// For each address, holds the recovered jobs still pending; a job is removed when
				// it completes, and the mail goes out once the list is empty.
				final Map<String, List<ProteusImpl>> emailMap = new HashMap<String, List<ProteusImpl>>();
				// every recovered job of an address, which the mail lists once the last is done
				final Map<String, List<ProteusImpl>> jobsByEmail = new HashMap<String, List<ProteusImpl>>();
				// Per address, maps each finished job's ID to its final sequence, which is passed
				// to buildMessage.
				final Map<String, Map<String, StructureAnnotatedSequence>> idMap = new HashMap<String, Map<String, StructureAnnotatedSequence>>();
				// The cast throws ClassCastException if the counter instance is another type, and
				// each recovered ID must parse as an int.
				SQLWebHitCounter webHitCounter = (SQLWebHitCounter) WebHitCounter.getInstance();
				for(int listIndex = 0; listIndex < list.size(); listIndex++)
				{
					ProteusImpl proteus = list.get(listIndex);
					int percent;
					// Integer division gives the progress figure. With 25 jobs, indices 0, 5, 10,
					// 15 and 20 print 0%, 20%, 40%, 60% and 80%, while index 1 gives 4% and prints
					// nothing; 100% is never printed.
					if ((percent = listIndex * 100 / list.size()) % 10 == 0)
						System.out.println(percent + "%");
					WebHitCounter.WebHit hit = webHitCounter.getHit(Integer.parseInt(proteus.getID()));
					// A recovered job with no recorded hit gets no listener and is not put on the
					// queue.
					if(hit != null)
					{
						String email = hit.getEmail();
						if(email != null && hit.getEmail().length() > 0)
						{
							List<ProteusImpl> proteusList = emailMap.get(hit.getEmail());
							if(proteusList == null)
							{
								proteusList = new ArrayList<ProteusImpl>();
								emailMap.put(hit.getEmail(), proteusList);
							}
							proteusList.add(proteus);
							if (!jobsByEmail.containsKey(email))
								jobsByEmail.put(email, new ArrayList<ProteusImpl>());
							jobsByEmail.get(email).add(proteus);
						}
						
						final String emailCopy = email;
						proteus.addCompletionListener(new CompletionListener() {
							public void onComplete(boolean successful, String message) {
								RuntimeCatalog logger = proteus.getLogger();
								// "final_w_hom" is preferred, and "final" is used when it is
								// absent.
								StructureAnnotatedSequence finalSequence = (StructureAnnotatedSequence) logger.getLogObject("final_w_hom");
								if (finalSequence == null)
									finalSequence = (StructureAnnotatedSequence) logger.getLogObject("final");
								// "is_BBTM" is logged only when the secondary structure ran. For
								// barrel results, E in the structure string becomes B.
								Boolean isBBTM = (Boolean) logger.getLogObject("is_BBTM");
								// Boolean.TRUE.equals treats a missing flag (null) as false.
								if(Boolean.TRUE.equals(isBBTM)){
									SymbolList structure = finalSequence.getStructureAnnotation();
									String structStr = structure.seqString().replace("E", "B");
									finalSequence.setStructureAnnotation(ProteusTools.createStructure(structStr));
								}
								Map<String, StructureAnnotatedSequence> proteusIDs = idMap.get(emailCopy);
								if(proteusIDs == null)
								{
									proteusIDs = new HashMap<String, StructureAnnotatedSequence>();
									idMap.put(emailCopy, proteusIDs);
								}
								proteusIDs.put(proteus.getID(), finalSequence);

								try {
									// The settings are logged as a ProteusSettings before storing,
									// because ResultAction reads "settings" from the restored
									// catalog with that cast. mkdirs also creates missing parent
									// directories.
									File storageDirectory = new File(Config.getConfig().getStringValue("storageDir"));
									if (!storageDirectory.exists())
										storageDirectory.mkdirs();
									ProteusSettingsIntf settings = proteus.getSettings();
									proteus.getLogger().logObject("settings", new ProteusSettings(settings));
									PersistentProteusResultStorage.store(proteus.getID(), proteus.getLogger(), storageDirectory);
								} catch (IOException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								}
								
								// A job with no email, or an empty one, has no emailMap entry, so
								// no mail is sent. Otherwise one message covering all of the
								// address's recovered jobs is sent, from the configured "email"
								// sender, when the last one finishes.
								List<ProteusImpl> proteusList = emailMap.get(emailCopy);
								if (proteusList != null) {
									for (int i = 0; i < proteusList.size(); i++) {
										ProteusImpl p = proteusList.get(i);
										if (p.getID().equals(proteus.getID()))
											proteusList.remove(i);
									}
									if (proteusList.size() == 0) {
										String msg = MultipleSubmissionHandler.buildMessage(jobsByEmail.get(emailCopy), proteusIDs, 0, null, null);
										String returnEmail = Config.getConfig().getStringValue("email"); // the sender of the message
										EmailUtils.sendMessage(returnEmail, emailCopy, "Proteus 2.0 done", msg);
										System.out.println("Sending email to : " + emailCopy);
									}
								}
							};
						});
						// The job is added to the queue directly rather than through addToQueue,
						// so nothing is written to persistenceQueue here.
						queue.add(proteus);
					}
				}
			}
		}
	}

	@Override
	public void run() {
		// Any Throwable from the inner loop is printed, and polling starts again.
		while (true) // since this is a singleton, we have to loop forever
		{
			try {
				while (true) {
					// peek leaves the job at the head while it runs; it is removed only after the
					// wait below.
					ProteusImpl proteus = queue.peek();

					if (proteus != null && proteus != currentThread) {
						currentThread = proteus;
						proteus.start();

						System.out
								.println(String
										.format(
												"Proteus (ID=%2$s) started %1$tb %1$te, %1$tY at %1$tT, %3$d in queue",
												Calendar.getInstance(),
												proteus.getID(), queue.size()));

						// we register to be notified if this proteus thread
						// fails
						proteus
								.addCompletionListener(new CompletionListener() {
									public void onComplete(boolean successful,
											String message) {
										if (successful)
											System.out
													.println(String
															.format(
																	"Proteus (ID=%2$s) completed %1$tb %1$te, %1$tY at %1$tT",
																	Calendar
																			.getInstance(),
																	proteus
																			.getID()));
										else {
											System.out
													.println(String
															.format(
																	"Proteus (ID=%2$s) failed %1$tb %1$te, %1$tY at %1$tT",
																	Calendar
																			.getInstance(),
																	proteus
																			.getID()));
											System.out
													.println("Message = "
															+ message);
										}
									}
								});

						// We will wait for PROCESS_TIMEOUT for proteus to
						// complete, if we reach timeout then something is
						// wrong and we will remove the proteus thread from the
						// queue

						proteus.join(PROCESS_TIMEOUT);

						// we didn't wait for proteus to finish. If it is not
						// successful we will ignore it
						synchronized (queue) {
							ProteusImpl completedProteus = proteus;
							queue.remove(completedProteus);
							persistenceQueue.remove(completedProteus);
						}
					}

					// Sleeps interval ms after every pass, whether or not a job was handled.
					Thread.sleep(interval);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			catch(Throwable e) {
				System.err.println("Exception handled");
				e.printStackTrace();
			}
		}
	}

	static PersistenceQueue persistenceQueue = new PersistenceQueue();

	/**
	 * Adds to memory under the queue lock, then persists the job outside the lock.
	 */
	public static void addToQueue(ProteusImpl proteus) {
		synchronized (instance.queue) {
			boolean added = instance.queue.add(proteus);
			if(!added){
				System.err.println("Error adding to queue");
			}
			logger.info(String.format(
					"Proteus (ID=%2$s) submitted to queue %1$tb %1$te, %1$tY at %1$tT, %3$d in queue",
					Calendar.getInstance(), proteus.getID(), instance.queue.size()));
		}
		persistenceQueue.addToQueue(proteus);
	}

	/**
	 * The whole list is added under one lock, so no other addition can fall between these jobs;
	 * they are then persisted as a batch.
	 */
	public static void addToQueue(List<ProteusImpl> proteusList) {
		synchronized (instance.queue) {
			for (ProteusImpl proteus : proteusList) {
				boolean added = instance.queue.add(proteus);
				if(!added){
					System.err.println("Error adding to queue");
				}
				logger.info(String.format(
						"Proteus (ID=%2$s) submitted to queue %1$tb %1$te, %1$tY at %1$tT, %3$d in queue",
						Calendar.getInstance(), proteus.getID(), instance.queue.size()));
			}
		}
		persistenceQueue.addToQueue(proteusList);
	}

	/**
	 * Returns the job's position in a snapshot of the queue, where 0 is the running head, or -1 if
	 * the ID is absent.
	 */
	public static int find(String id) {
		Object[] objects = instance.queue.toArray();
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null && ((ProteusImpl) objects[i]).getID().equals(id))
				return i;
		}
		return -1;
	}

	public static int length() {
		return instance.queue.size();
	}

	/**
	 * Touching the class runs its static initializer, which already builds instance, so this call
	 * mainly forces the class to load and the worker to start.
	 */
	public static void load() {
		if (instance == null)
			instance = new SubmissionQueue();

	}
	
	/**
	 * Empties persistence first, then memory. A job already started keeps running, and the worker
	 * still waits for it before its own removal.
	 */
	public static void clear() {
		logger.info("Clearing queue");
		persistenceQueue.clear();
		instance.queue.clear();
	}

	/**
	 * A LinkedBlockingQueue iterator is weakly consistent: it does not throw while the worker adds
	 * or removes jobs.
	 */
	public static Iterator<ProteusImpl> getEnuerator() {
		return instance.queue.iterator();
	}
}
