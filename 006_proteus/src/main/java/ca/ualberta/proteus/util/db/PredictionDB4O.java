/*
 * Keeps per-sequence prediction records in a db4o file in the working directory, keyed by the
 * residue string of the query sequence. The lookup and update methods each take a lock on the
 * class, open the one static container, do their work and close it again in a finally block, so
 * the container stays open only during a call. getInstance must run first, because it sets the
 * global db4o configuration that openDB uses. main and fillDBfromOld copy records in from the XML
 * database, and exportToExternalDB copies them out to the SQL database.
 */
package ca.ualberta.proteus.util.db;

import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;

import com.db4o.Db4o;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.query.Predicate;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;

/**
 * Prediction sequence database using <a href="http://www.db4o.com/">db4o database</a>.
 */
class PredictionDB4O implements PredictionDB
{
	/**
	 * The shared container, or null while it is closed; openDB and closeDB keep to that rule.
	 */
	static ObjectContainer db;
	/**
	 * Raised only by add(Sequence, PredictionDB4ORecord), and counts calls in this JVM rather than
	 * stored records.
	 */
	static int predictionCount = 0;
	/**
	 * A relative path, so it resolves against the process working directory.
	 */
	private static final String DB_NAME = "DB4O.dat";
	private static final boolean enableLogging = false;

	public static PredictionDB4O getInstance()
	{
		Db4o.configure().optimizeNativeQueries(true);
		Db4o.configure().lockDatabaseFile(false);
		// Schema change detection is switched off only when a database file is already present.
		if(new File(DB_NAME).exists())
			Db4o.configure().detectSchemaChanges(false);
		// Cascading on update lets db.set on an existing record also store its changed map and its
		// nested SequenceRecord objects.
		Db4o.configure().objectClass(PredictionDB4ORecord.class).cascadeOnUpdate(true);
		Db4o.configure().objectClass(SequenceRecord.class).cascadeOnUpdate(true);
		
		return new PredictionDB4O();
	}

	private static void openDB()
	{
		// Reuses a container that is already open and opens the file only when db is null.
		if(db==null)
		db = Db4o.openFile(DB_NAME);
	}
	
	public boolean contains(Sequence s)
	{
		return get(s)!=null;
	}

	public boolean contains(Sequence s,String methodName) {
		PredictionDB4ORecord record = (PredictionDB4ORecord) get(s);
		if(record!=null)
			return record.get(methodName)!=null;
		return false;
	}

	public PredictionDB4ORecord get(Sequence s)
	{
		// The lock is on the class, not the instance, because every instance shares the static
		// container.
		synchronized (PredictionDB4O.class) {
		openDB();
		try{
		// Records match on residues alone, so two sequences with equal residues but different
		// names share one record.
		final String name = s.seqString();
		// The test runs before the increment, so the body runs ten times (tryNum 0 to 9). Each
		// failed query waits 50 ms, which is about 0.5 s in all, before the method gives up with
		// null.
		for(int tryNum = 0;tryNum++<10;){
			try{
				List<PredictionDB4ORecord> list = db.query(new Predicate<PredictionDB4ORecord>(){
					public boolean match(PredictionDB4ORecord entry)
					{
						return name.equals(entry.getSequenceRecord().getSequence());
					}
				});
				if(list.size()==0)
					return null;
				// Only the first match is returned; any further records for the same residues are
				// ignored.
				return list.get(0);
			}catch(Exception e){
				// retry below after a short pause
			}
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			openDB();
		}
		return null;
		}finally{
			// The finally runs after a return too, so the caller receives the record after the
			// container is closed.
			closeDB();
		}
		}
	}

	public ScoreAnnotatedSequence get(Sequence seq, String methodName){
		PredictionDB4ORecord record = get(seq);
		if(record!=null)
			return record.get(methodName);

		return null;
	}
	
	/**
	 * querySequence is not read here; the record already holds its own sequence.
	 */
	public synchronized void add (Sequence querySequence, PredictionDB4ORecord record){
		synchronized (PredictionDB4O.class) {
		openDB();
		try{
			db.set(record);
			predictionCount++;
		}finally{
			closeDB();
		}
		}
	}

	private static void closeDB()
	{
		if(db !=null)
			db.close();
		// Clearing db makes the next openDB open the file again.
		db=null;
	}

	/**
	 * The record is found, edited and stored again through one open container.
	 */
	public void remove(Sequence querySequence, String methodName){
		synchronized (PredictionDB4O.class) {
		final String name = querySequence.seqString();
		openDB();
		try{
			List<PredictionDB4ORecord> list = db.query(new Predicate<PredictionDB4ORecord>(){
				public boolean match(PredictionDB4ORecord entry)
				{
					return name.equals(entry.getSequenceRecord().getSequence());
				}
			});
			if(list.size()!=0){
				PredictionDB4ORecord record = list.get(0);
				// If no record matches, nothing is changed or stored.
				record.remove(methodName);
				db.set(record);
			}
		}finally{
			closeDB();
		}
		}
	}

	public synchronized void add(Sequence querySequence, String methodName, ScoreAnnotatedSequence prediction){
		synchronized (PredictionDB4O.class) {
		final String name = querySequence.seqString();
		openDB();
		try{
			List<PredictionDB4ORecord> list = db.query(new Predicate<PredictionDB4ORecord>(){
				public boolean match(PredictionDB4ORecord entry) 
				{
					return name.equals(entry.getSequenceRecord().getSequence());
				}
			});

			PredictionDB4ORecord record;
			if(list.size()==0){
				// A new record is made on the first prediction for these residues; a later add
				// with the same method name replaces the earlier prediction.
				record = new PredictionDB4ORecord(querySequence);
			}else{
				record = list.get(0);
			}
			record.add(methodName, prediction);
			db.set(record);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			closeDB();
		}
		}
	}

	public void remove(StructureAnnotatedSequence sequence,String methodName){
		throw new IllegalArgumentException("Not implemented");
	}

	/**
	 * Prints the database size, fills it from the XML database and lists its contents
	 * @param args 
	 */
	public static void main(String[] args)
	{
		openDB();
		try{
			PredictionDB4ORecord proto = new PredictionDB4ORecord(null);
			// db.get with a prototype object is a db4o query-by-example and returns the stored
			// records that match the template.
			ObjectSet result = db.get(proto);
			System.out.println("DB4O size: "+result.size());
		}finally{
			closeDB();
		}
		
		try{
			// In the second phase the XML predictions are merged in and every record is listed
			// with its name, its sequence and its method names.
			fillDBfromOld();
			openDB();
			PredictionDB4ORecord proto = new PredictionDB4ORecord(null);
			ObjectSet result = db.get(proto);
			while(result.hasNext()){
				PredictionDB4ORecord x =(PredictionDB4ORecord) result.next();
				SequenceRecord sequence = x.getSequenceRecord();
				System.out.println(sequence.getName());
				System.out.println(sequence);
				Iterator i = x.iterator();
				while(i.hasNext()){
					String method = (String) i.next();
					System.out.println(method);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			closeDB();
		}
	}


	public void exportToExternalDB(){
		try{
			openDB();
			PredictionDB4ORecord proto = new PredictionDB4ORecord(null);
			ObjectSet result = db.get(proto);
			while(result.hasNext()){
				PredictionDB4ORecord x =(PredictionDB4ORecord) result.next();
				SequenceRecord sequenceRec = x.getSequenceRecord();
				// Each record's stored residues and name are rebuilt as a protein sequence, and
				// each of its predictions is added to the SQL database under the same method name.
				Sequence sequence = ProteinTools.createProteinSequence(sequenceRec.getSequence(),sequenceRec.getName());
				
				Iterator i = x.iterator();
				while(i.hasNext()){
					String method = (String) i.next();
					ScoreAnnotatedSequence prediction = x.get(method);
					SQLPredictionDB.getInstance().add(sequence,method,prediction);
				}				
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			closeDB();
		}
	}

	/**
	 * Merges XML predictions into existing db4o records, matched by residue string, and creates
	 * new records where none match.
	 */
	private static void fillDBfromOld(){
		XMLPredictionDB db = XMLPredictionDB.getInstance();
		openDB();
		try{
			System.out.println("DB size = " + db.size());
			
			int i = 0;
			for(Iterator<Sequence> it = db.iterator(); it.hasNext();){
				Sequence seq = it.next();
				PredictionRecord predictionRecord = db.get(seq);

				PredictionDB4ORecord record; // get the record evetually
				final String s = seq.seqString();

				List<PredictionDB4ORecord> list = PredictionDB4O.db.query(new Predicate<PredictionDB4ORecord>()
				{
					public boolean match(PredictionDB4ORecord entry) 
					{
						return s.equals(entry.getSequenceRecord().getSequence());
					}
				});
					
				if(list.size()==0){
					record = new PredictionDB4ORecord(seq);
				}else{
					record = list.get(0);
				}


				for(Iterator j =  predictionRecord.iterator();j.hasNext();){
					String method = (String) j.next();
					ScoreAnnotatedSequence scoreAnnotatedSequence = predictionRecord.get(method);
					record.add(method, scoreAnnotatedSequence);
					// The record is written again after each method is added, so a record with
					// three methods is stored three times.
					PredictionDB4O.db.set(record);
				}
				
				// Progress shows records 0 to 9 and then every twentieth, so 10 to 19 are skipped
				// and 20 is printed.
				if(i < 10 || i % 20 == 0)
					System.out.println("Record " + i);
				
				i++;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			closeDB();
		}
		
	}

	@Override
	protected void finalize() throws Throwable
	{
		synchronized (PredictionDB4O.class) {
			// The container is static, so finalizing any one instance closes the container for all
			// instances.
			closeDB();
		}
		super.finalize();
	}

	public void defragment()
	{
	  Db4o.configure().messageLevel(-1);
	}
}
