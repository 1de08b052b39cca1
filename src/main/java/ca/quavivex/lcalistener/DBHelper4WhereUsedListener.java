package ca.quavivex.lcalistener;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Reads where-used and controller data through JDBC. Each query opens its own connection and
 * closes it before returning.
 */
public class DBHelper4WhereUsedListener 
{

	Connection con = null;
	
	/**
	 * Reads the DB_* properties from GalWhereUsedTrigger.p, so a GalWhereUsedTrigger must already
	 * have been constructed. Returns null if loading the driver or connecting fails. The field
	 * keeps the last connection that succeeded.
	 */
	public Connection getConnection()
	{
		String url = GalWhereUsedTrigger.p.getProperty( "DB_URL" );
		String username = GalWhereUsedTrigger.p.getProperty( "DB_USER" );
		String password = GalWhereUsedTrigger.p.getProperty( "DB_PASSWORD" );
		String driver = GalWhereUsedTrigger.p.getProperty( "DB_DRIVER" );
		try 
		{
			Class.forName( driver );
			con = DriverManager.getConnection( url, username, password );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			System.err.println( "Exception ex1 :" + e.getMessage() );
			return null;
		}	
		return con;
	}
	
	// get the where used on the object and on its preRequisites

	public String[] whereUsedGlobal( String UUID )
	{
		Vector whereUsedOnAttach;
		Vector whereUsedOnPreReq;
		
		// Prerequisite rows come first and keep their order. Attachment rows are appended only if
		// not already present. Example: preReq [A, B] and attach [B, C] give [A, B, C].
		whereUsedOnPreReq = getWhereUsedByTable( UUID, "GWFPreReqIO" );
		whereUsedOnAttach = getWhereUsedByTable( UUID, "GWFAttachment" );
		
		return mergeWithDistinctValues( whereUsedOnPreReq, whereUsedOnAttach );		
	}	
		
	// get only the distinct pcb using in the preReqs of the objectId

	public String[] whereUsedOnPreReq( String objectUUID )
	{
		Vector pcbts = getWhereUsedByTable( objectUUID, "GWFPreReqIO" );
		
		return vect2StringArray( pcbts );		
	}
	
	// add the distinct elements of the vector whereUsedOnAttach to the one of whereUsedOnPreReq

	private String[] mergeWithDistinctValues( Vector whereUsedOnPreReq, Vector whereUsedOnAttach )
	{
		int i = 0;
		
		// Adds to whereUsedOnPreReq in place. Duplicates already in that vector stay; only
		// attachment values are checked against it.
		for ( i = 0; i < whereUsedOnAttach.size(); i++ )
        {
			if ( elementDoesntExist( whereUsedOnPreReq, (String)whereUsedOnAttach.elementAt( i ) ) ) 
			{
            	whereUsedOnPreReq.add( whereUsedOnAttach.elementAt( i ) );
            }
        }

		return vect2StringArray( whereUsedOnPreReq );
	}
	
	// returns false if element is found in vect
	
	private boolean elementDoesntExist( Vector vect, String element )
	{
		int i = 0;

		// Linear scan, so a merge costs size(preReq) times size(attach) comparisons. The element
		// must be non-null, since equals is called on it.
		for ( i = 0; i < vect.size(); i++ )
		{
        	if ( element.equals( vect.elementAt( i ) ) ) return false;
        }

        return true;
	}
	
	// get the list of process such as the objectUUID given is in
	
	private Vector getWhereUsedByTable( String objectUUID, String tableName )
	{
		Vector vect = new Vector();
		PreparedStatement dbStatement = null;
		Connection dbConnection = null;
		ResultSet dbResultSet = null;
		// The table name is concatenated because JDBC placeholders can bind only values. Callers
		// in this class pass only fixed table names.
		String selectSQLStatement = " SELECT DISTINCT(processUID), objectUUID FROM portal.";
		
		try 
		{
			dbConnection = this.getConnection();
			// No connection gives the same empty result as an SQL error.
			if ( dbConnection == null )
				return vect;
			
			if ( objectUUID != null )
				selectSQLStatement += tableName + " WHERE objectUUID = ?"; 
			dbStatement = dbConnection.prepareStatement( selectSQLStatement );
			if ( objectUUID != null )
				dbStatement.setString( 1, objectUUID );
            	
			dbResultSet = dbStatement.executeQuery();

			// With the WHERE filter, objectUUID is the same on every row, so DISTINCT over the
			// pair yields each processUID once. Only column 1 is kept.
			while ( dbResultSet.next() ) 
			{
				vect.add( dbResultSet.getString( 1 ) );
            }

		}
        catch ( SQLException e ) 
        {
        	// SQL errors are printed, and the rows read so far are returned. A caller cannot tell
        	// a failure from no match.
        	e.printStackTrace();
        }
        finally
        {
        	closeAllDBStuff( dbConnection, dbStatement, dbResultSet );
        }
    
        return vect;
	}
	
	// returns the string array  of the vector given as parameter
	
	private String[] vect2StringArray( Vector vect )
	{
		int i = 0;
		String[] strArray = new String[ vect.size() ];
		
		for ( i = 0; i < vect.size(); i++ )
			strArray[ i ] = (String)vect.elementAt( i );
		
		return strArray;
	}
	
	// Get the process controller of the object
	
	public String getProcessController( String objectUUID )
	{
		// If several rows match, the last one read wins. Returns null when objectUUID is null,
		// when nothing matches, or when the database can't be reached or fails.
		String processCont = null;
		PreparedStatement dbStatement = null;
		Connection dbConnection = null;
		ResultSet dbResultSet = null;
		String selectSQLStatement = " SELECT processUID FROM portal.GWFIOController ";
		
		try 
		{
			dbConnection = this.getConnection();
			
			if ( objectUUID != null && dbConnection != null )
			{
				selectSQLStatement += " WHERE objectUUID = ?";
				dbStatement = dbConnection.prepareStatement( selectSQLStatement );
				dbStatement.setString( 1, objectUUID );
				dbResultSet = dbStatement.executeQuery();

				while ( dbResultSet.next() ) 
				{
					processCont = dbResultSet.getString( 1 );
				}
			}
			else
				return null;
		}
        catch ( SQLException e ) 
        {
        	e.printStackTrace();
        }
        finally
        {
        	closeAllDBStuff( dbConnection, dbStatement, dbResultSet );
        }
		
		return processCont;
	}
	
	/**
	 * Closes in reverse order of opening: result set, statement, connection. Each close has its
	 * own try, so one failure still lets the others close.
	 */
	private void closeAllDBStuff( Connection c, Statement s, ResultSet rs )
	{		
		try
		{
			if ( rs != null )
				rs.close();
		}
		catch ( SQLException e )
		{}
		try
		{
			if ( s != null )
				s.close();
		}
		catch ( SQLException e )
		{}
		try
		{
			if ( c != null )
				c.close();
		}
		catch ( SQLException e )
		{}
	}
	
	// returns true if the process is completed
	
	public boolean isProcessFinished( String processId )
	{
		// Stays -1 when no row matches. The filter admits only the three listed event codes, all
		// positive, so any row read makes finished > 0. Returns false for a null id, no rows, no
		// connection or an SQL error.
		int finished = -1;
		PreparedStatement dbStatement = null;
		Connection dbConnection = null;
		ResultSet dbResultSet = null;
		String selectSQLStatement = " SELECT EVENT  FROM FMC.AUDIT_TRAIL ";
		
		try 
		{
			dbConnection = this.getConnection();
			
			if ( processId != null && dbConnection != null )
			{
				selectSQLStatement += " WHERE (EVENT = 21004 OR EVENT = 21025 OR "  
										+ " EVENT = 21026) " + " AND PROCESS_ID = ?";
				dbStatement = dbConnection.prepareStatement( selectSQLStatement );
				dbStatement.setString( 1, processId );
				dbResultSet = dbStatement.executeQuery();

				while ( dbResultSet.next() ) 
				{
					finished = dbResultSet.getInt( 1 );
				}
			}
			else
				return false;
		}
        catch ( SQLException e ) 
        {
        	e.printStackTrace();
        }
        finally
        {
        	closeAllDBStuff( dbConnection, dbStatement, dbResultSet );
        }
		
		return finished > 0;
	}
	
	public static void main( String[] args )
	{
	}

}
