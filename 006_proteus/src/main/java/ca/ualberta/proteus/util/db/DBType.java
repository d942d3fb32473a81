package ca.ualberta.proteus.util.db;

/**
 * The kinds of prediction database backends
 * @see PredictionDBFactory 
 */
public enum DBType 
{
	/**
	 * Each constant selects one backend in PredictionDBFactory.getDB.
	 */
	XML,
	DB4O,
	SQL;
}
