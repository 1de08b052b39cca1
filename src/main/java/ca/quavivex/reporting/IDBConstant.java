package ca.quavivex.reporting;

/**
 * Database settings for the code that has no properties object at hand. Each value is read from
 * the system property of the same name, and defaults to the local database of the programs'
 * properties files.
 */
public interface IDBConstant
{
	String DB_URL = System.getProperty( "DB_URL", "jdbc:derby:lcadb" );
	String DB_UID = System.getProperty( "DB_UID", "lca" );
	String DB_PASSWORD = System.getProperty( "DB_PASSWORD", "lca" );
}
