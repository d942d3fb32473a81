package ca.ualberta.proteus.util.db;

/**
 * This is a DB factory from which all access to different prediction databases 
 * will be retrieved, along with the default DB. 
 */
public class PredictionDBFactory
{
	/**
	 * getDB() without an argument uses this.
	 */
	static final DBType defaultType = DBType.SQL;
	
	/**
	 * Returns a new prediction data base of type dbType
	 * @param dbType : the type of database to return
	 * @return the prediction database
	 */
	public static PredictionDB getDB(DBType dbType)
	{
		// A null dbType throws NullPointerException at the switch. The throw below is reached only
		// for a DBType constant with no case here.
		switch(dbType){
			case XML:	return XMLPredictionDB.getInstance();
			case DB4O:	return PredictionDB4O.getInstance();
			case SQL:	return SQLPredictionDB.getInstance();
		}
		throw new IllegalStateException("Invalid DB type");
	}

	
	/**
	 * Returns the default prediction data base
	 * @return the prediction database of the default type
	 */
	public static PredictionDB getDB()
	{
		return getDB(defaultType);
	}

	
	/**
	 * Returns an appropriate DB type based on the installation state of
	 * the program.
	 * @param isEval : true if this is for evaluation (implies external database) 
	 * @return a DB to be used at runtime
	 */
	public static PredictionDB getRunTimeDB(boolean isEval)
	{
		// Chooses SQL for evaluation and XML otherwise, independent of defaultType.
		return isEval ? getDB(DBType.SQL) : getDB(DBType.XML);
	}
}
