package ca.quavivex.lcalistener;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQPoolToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Entry point. The constructor fills the static p, which DBHelper4WhereUsedListener reads for its
 * connection settings.
 */
public class GalWhereUsedTrigger
{
	//It contains the name of the input queue where to get the request message.
	
	private static String inputQ;

	//It contains the name of the output queue where to send the response message.

	private static String outputQ;
	
	//It contains the name of the error queue where to send the error message.
	
	private static String errorQ;
	
	//It contains the name of the queue manager.
	
	private static String queueManager;
	
	//It is the properties object where the connection parameters (to the queues) are set.
	
	public static Properties p;
	
	//Default constructor
	
	public GalWhereUsedTrigger()
	{
		// Loaded from the classpath root. An IOException exits with status -1, since the worker
		// cannot run without queue names.
		p = new Properties();
		try
		{
			////Getting connection parameters and setting up the attribute with it.
                        InputStream stream = getClass().getResourceAsStream( "/GalWhereUsedconnector.properties" );
                        p.load( stream );
                        stream.close();

			// Getting queues names.

			inputQ = p.getProperty( "REQ_INPUT_QUEUE" );
			outputQ = p.getProperty( "REQ_OUTPUT_QUEUE" );
			errorQ = p.getProperty( "ERROR_QUEUE" );
                        queueManager = p.getProperty( "QUEUE_MANAGER" );
            System.out.println("output queue is " + outputQ);
		}
		catch( IOException ex )
		{
			System.out.println( "[GalWhereUsedTrigger::GalWhereUsedTrigger()] ERROR GETTING THE PROPERTIES FILE." );
			ex.printStackTrace();
			System.exit(-1);
		}
	}
	
	public static void main( String[] args )
	{
		MQPoolToken t = null;
		
		new GalWhereUsedTrigger();
		
		try
		{
			//Registering a connection pool token with the MQEnvironment.
			t = MQEnvironment.addConnectionPoolToken();

			//Starting the MQconnector.
			System.out.println( "Starting the process..." );
			
			//Displaying all informations.

			System.out.println( "InputQ : " + inputQ );
			System.out.println( "OutputQ : " + outputQ );
			System.out.println( "ErrorQ : " + errorQ );
			System.out.println( "Queue Manager : " + queueManager );

			GalQueueWorker qWorker = new GalQueueWorker( inputQ,
								   outputQ, errorQ, queueManager );
			// One pass over the queue; main returns once this batch is handled.
			qWorker.run();
			
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			MQEnvironment.removeConnectionPoolToken( t );
		}
	}
	
}
