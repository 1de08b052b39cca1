package ca.quavivex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueueManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.apache.derby.tools.ij;

/**
 * Test helper: the database made from the shipped schema.sql and the queue folders, both under one
 * temporary root that the programs' properties files reach through derby.system.home and mq.root.
 */
public class TestEnvironment
{
	private static Path root;

	private static final String[] QUEUES = { "EPMQM/WHEREUSED.REQUEST", "EPMQM/WHEREUSED.RESPONSE",
			"EPMQM/WHEREUSED.ERROR", "EPMQM/INSTANTIATE.REQUEST", "EPMQM/INSTANTIATE.RESPONSE",
			"WFQM/EXECUTEXML.INPUT", "WFQM/INSTANTIATE.REPLY" };

	/** Makes the database and queues on the first call; empties the tables and queues on each. */
	public static synchronized void reset() throws Exception
	{
		if ( root == null )
		{
			root = Files.createTempDirectory( "lca-test" );
			System.setProperty( "derby.system.home", root.toString() );
			System.setProperty( "mq.root", root.resolve( "mq" ).toString() );
			try ( Connection con = DriverManager.getConnection( "jdbc:derby:lcadb;create=true" );
					InputStream schema = TestEnvironment.class.getResourceAsStream( "/schema.sql" ) )
			{
				assertEquals( 0, ij.runScript( con, schema, "UTF-8", System.out, "UTF-8" ) );
			}
		}
		for ( String table : new String[] { "portal.GWFPreReqIO", "portal.GWFAttachment",
				"portal.GWFIOController", "FMC.AUDIT_TRAIL", "FMC.PROCESS_INST" } )
			sql( "DELETE FROM " + table );
		for ( String queue : QUEUES )
		{
			File folder = Files.createDirectories( root.resolve( "mq" ).resolve( queue ) ).toFile();
			for ( File message : folder.listFiles() )
				message.delete();
		}
	}

	public static void sql( String statement, Object... values ) throws Exception
	{
		try ( Connection con = DriverManager.getConnection( "jdbc:derby:lcadb" );
				PreparedStatement ps = con.prepareStatement( statement ) )
		{
			for ( int i = 0; i < values.length; i++ )
				ps.setObject( i + 1, values[ i ] );
			ps.executeUpdate();
		}
	}

	/** Puts a text message at once and returns the message id it was given. */
	public static byte[] put( String queueManager, String queue, String text ) throws Exception
	{
		MQMessage message = new MQMessage();
		message.replyToQueueName = "LCA.REPLY";
		message.writeString( text );
		new MQQueueManager( queueManager ).accessQueue( queue, MQC.MQOO_OUTPUT, null, null, null ).put( message );
		return message.messageId;
	}

	/** Takes the next message, waiting up to waitInterval ms; null when none comes. */
	public static MQMessage get( String queueManager, String queue, int waitInterval ) throws Exception
	{
		MQMessage message = new MQMessage();
		MQGetMessageOptions gmo = new MQGetMessageOptions();
		gmo.options = MQC.MQGMO_WAIT;
		gmo.waitInterval = waitInterval;
		try
		{
			new MQQueueManager( queueManager ).accessQueue( queue, MQC.MQOO_INPUT_AS_Q_DEF, null, null, null ).get( message, gmo );
			return message;
		}
		catch ( MQException e )
		{
			assertEquals( MQException.MQRC_NO_MSG_AVAILABLE, e.reasonCode );
			return null;
		}
	}

	public static String text( MQMessage message ) throws Exception
	{
		return message.readString( message.getMessageLength() );
	}

	public static int depth( String queueManager, String queue ) throws Exception
	{
		return new MQQueueManager( queueManager ).accessQueue( queue, MQC.MQOO_INQUIRE, null, null, null ).getCurrentDepth();
	}
}
