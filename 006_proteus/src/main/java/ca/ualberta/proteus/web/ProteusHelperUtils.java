/*
 * Chooses which stored prediction to report for a finished job, using the method recorded in its
 * logged settings. Each method's result is read from the logger by key. The combined final
 * prediction covers any other method and any missing result.
 */
package ca.ualberta.proteus.web;

import ca.ualberta.proteus.logging.RuntimeCatalog;
import ca.ualberta.proteus.program.MethodSettings;
import ca.ualberta.proteus.program.ProteusSettings;
import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;

public class ProteusHelperUtils {

	
	/**
	 * The logger must hold a settings entry, such as the copy the submit handler logs on
	 * completion; with no such entry, settings.getMethod() throws.
	 */
	public static StructureAnnotatedSequence getStructureForStats(RuntimeCatalog logger) {
		ProteusSettings settings = (ProteusSettings) logger
				.getLogObject("settings");
		MethodSettings method = settings.getMethod();

		StructureAnnotatedSequence psipredSeq;
		StructureAnnotatedSequence jnetSeq;
		StructureAnnotatedSequence transsecSeq;
		StructureAnnotatedSequence finalSeq;
		StructureAnnotatedSequence finalSequence;

		finalSeq = (ScoreAnnotatedSequence) logger.getLogObject("final");
		psipredSeq = (ScoreAnnotatedSequence) logger.getLogObject("psipred");
		jnetSeq = (ScoreAnnotatedSequence) logger.getLogObject("jnet");
		transsecSeq = (ScoreAnnotatedSequence) logger.getLogObject("transsec");
		// For TRANSSEC, results stored under the key proteus are used when no transsec entry
		// exists.
		if (transsecSeq == null)
			transsecSeq = (ScoreAnnotatedSequence) logger
					.getLogObject("proteus");
		switch (method) {
		case ALL:
			finalSequence = finalSeq;
			break;
		case PSIPRED:
			finalSequence = psipredSeq;
			break;
		case JNET:
			finalSequence = jnetSeq;
			break;
		case TRANSSEC:
			finalSequence = transsecSeq;
			break;
		default:
			finalSequence = finalSeq;
			break;
		}

		// fall back to the combined prediction
		if (finalSequence == null)
			finalSequence = finalSeq;

		return finalSequence;
	}
}
