/*
 * Loads a stored job result for the ID parameter and prepares it for the result page. The ID is
 * cut at the first semicolon and must name a direct entry of the configured storage directory. It
 * is then restored through PersistentProteusResultStorage into a RuntimeCatalog, which goes on
 * both the request and the session. Conserved-domain images are drawn from the catalog's homolog
 * lists into the temp directory. The forward depends on whether structure statistics exist when
 * secondary structure was requested.
 */
package ca.ualberta.proteus.web;

import ca.ualberta.proteus.logging.RuntimeCatalog;
import ca.ualberta.proteus.program.ProteusSettings;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.sequence.GappedStructureAnnotatedSequence;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.domainImage.ConservedDomainImageGenerator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.biojava.bio.seq.GappedSequence;

public class ResultAction extends Action {

	@Override
	public ActionForward execute(ActionMapping actionMapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response)
			throws IOException, ClassNotFoundException {
		
		String ID = request.getParameter("ID");
		if (ID == null)
			return actionMapping.findForward("fail");
		if(ID.contains(";")) {
			ID = ID.substring(0, ID.indexOf(';'));
		}
		System.out.println("Getting result for "+ ID);
		
		HttpSession session = request.getSession();
		
		// mkdir creates only the last level of the configured path.
		File storageDirectory = new File(Config.getConfig().getStringValue("storageDir"));
		if (!storageDirectory.exists())
			storageDirectory.mkdir();
		
		try {
			// Any ID that does not resolve to a direct entry of the storage directory gets "fail"
			// before anything is read.
			if (!isEntryOf(storageDirectory, ID))
				return actionMapping.findForward("fail");
			RuntimeCatalog logger = PersistentProteusResultStorage.restore(ID, storageDirectory);
			if(logger != null){
				request.setAttribute("logger", logger);
			    request.setAttribute("proteus_id", ID);
			    session.setAttribute("logger", logger);
			    createConservedDomainImage(logger, ID, request);
			    StructureAnnotatedSequence forStats = ProteusHelperUtils.getStructureForStats(logger);
			    ProteusSettings settings = (ProteusSettings) logger.getLogObject("settings");
		    	// Secondary structure was requested but no statistics structure is logged yet, so
		    	// it waits two seconds once and asks again; an interrupt just ends the wait early.
		    	if (settings.isRunSecondaryStructure() && forStats == null)
		    	{
		    		try{
		    			Thread.sleep(2000);
		    		} catch (InterruptedException e){}
		    		forStats = ProteusHelperUtils.getStructureForStats(logger);
		    	}
		    	// The forward is "success" when statistics exist or secondary structure was not
		    	// requested. It is "error" only when structure was requested and is still absent
		    	// after the retry.
		    	if (forStats != null)
		    		return actionMapping.findForward("success");
		    	else if (!settings.isRunSecondaryStructure())
		    		return actionMapping.findForward("success");
		    	else
		    		return actionMapping.findForward("error");
			}
			else
				return actionMapping.findForward("fail");
		} catch (IOException e) {
			System.out.println(e);
			return actionMapping.findForward("fail");
		} 
	}

	/**
	 * Returns true only when name, once canonicalized, is an entry directly inside base. With base
	 * /data, "123" gives /data/123, whose parent is /data, so the result is true. "../x" gives /x
	 * and "a/b" gives /data/a/b, so both are false.
	 */
	private static boolean isEntryOf(File base, String name) throws IOException {
		File baseDir = base.getCanonicalFile();
		File target = new File(baseDir, name).getCanonicalFile();
		return baseDir.equals(target.getParentFile());
	}

	/**
	 * Writes up to two PNGs into java.io.tmpdir: "public_<ID>.png" from the aligned homologs that
	 * are not transmembrane, and "public_tm_<ID>.png" from the TM_HOMOLOGS list. The page reads
	 * their names from the image_name and TM_IMAGE_NAME request attributes.
	 */
	private void createConservedDomainImage(RuntimeCatalog logger, String ID,
			HttpServletRequest request) {
		List<GappedStructureAnnotatedSequence> alignedHomologs = (List<GappedStructureAnnotatedSequence>) logger.getLogObject("aligned_homolog_list");
		
		List<GappedSequence> alignedTransmembraneHomologs = (List<GappedSequence>) logger.getLogObject("TM_HOMOLOGS");

		if (alignedHomologs != null)
		{
			// Filtering works on a copy, so the list held in the catalog is not changed. Walking
			// from the end lets entries be removed by value without shifting those still to be
			// visited. A homolog is dropped if it has the isTM property or shares its name with
			// any TM homolog.
			List<GappedSequence> alignedHomologsClone = new ArrayList<GappedSequence>();
			alignedHomologsClone.addAll(alignedHomologs);
			for(int i = alignedHomologsClone.size() - 1; i >= 0; i--) {
				GappedSequence seq = alignedHomologsClone.get(i);
				if(seq.getAnnotation().containsProperty("isTM")){
					alignedHomologsClone.remove(seq);
				}
				if(alignedTransmembraneHomologs != null){
					for(GappedSequence s : alignedTransmembraneHomologs){
						if(s.getName().equals(seq.getName())){
							alignedHomologsClone.remove(seq);
							break;
						}
					}
				}
			}
			
		    	
		    // The first image and its attribute are made only when at least one non-TM homolog
		    // remains.
		    if(alignedHomologsClone.size() > 0){
		    	ConservedDomainImageGenerator generator = new ConservedDomainImageGenerator(alignedHomologsClone);    	
				String name = "public_" + ID +".png";
				
				File file = new File(System.getProperty("java.io.tmpdir"), name);
				
				try {
					
					// The stream is closed in finally. If the file cannot be opened, the error is
					// printed and image_name is still set.
					FileOutputStream out = new FileOutputStream(file);
					try {
						generator.createImage(out, 800);
					} finally {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				
				request.setAttribute("image_name", name);	
		    }
		}
		// The TM image is made whenever TM_HOMOLOGS is logged, even when that list is empty.
		if (alignedTransmembraneHomologs == null){
		}
		else{
			ConservedDomainImageGenerator generator = new ConservedDomainImageGenerator(alignedTransmembraneHomologs);    	
			
		
			String name = "public_tm_" + ID + ".png";
			
			File file = new File(System.getProperty("java.io.tmpdir"), name);
			
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					generator.createImage(out, 800);
				} finally {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			request.setAttribute("TM_IMAGE_NAME", name);
	    }	
	}	
}
