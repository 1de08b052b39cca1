package ca.quavivex.lcalistener;

import ca.quavivex.GalException;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Handles one batch: reads the messages on the input queue, answers each one, sends replies and
 * errors, then commits once.
 */
public class GalQueueWorker
{
	//It contains the name of the input queue where to get the request message.
	
	String inputQ;
	
	//It contains the name of the output queue where to send the response message.
	
	String outputQ;
	
	//It contains the name of the error queue where to send the error message.
	
	String errorQueue;
	
	//It contains the name of the queue manager.
	
	String queueManager;
	
	public GalQueueWorker( String iq, String oq, String eq, String qm )
	{
		inputQ = iq;
		outputQ = oq;
		errorQueue = eq;
		queueManager = qm;
	}
	
	//Function to start the process. Run through every message in the input queue.
	
	public synchronized void run()
	{
		int k = 0;
		//Return Messages
		String[] replies;
		//Contains the messages to write in the error queue.
		String[] errors;
		//inputStrings contains the messages that we need to process. CorrelationId, messageId and the number of 
		//allocated messages contains the value returns by inputStringArray function
		String[] inputStrings;
		//Id of the operation.
		String[] cids;
		String[] mids;
		//unprocessedStrings contains the messages that have been allocated but we can't process such as messages that aren't a string.
		String[] unprocessedStrings;
		
		//Initiating all objects and queues objects
		GalQueueManager qmanager = new GalQueueManager( queueManager );
		
		try
		{
			//Calculate the queue depth number of messages on the queue wuith inputQ name 
			long queueDepth = qmanager.depth( inputQ );
		
			if ( queueDepth > 0 ) //there is at least one message to process
		        {
				int depth = (int)queueDepth;
				//Get the messages, cids and the mids
				byte[][] buffers = new byte[ depth ][];

				// All per-message arrays share one index. inputStrings[k], replies[k], errors[k], cids[k] and
				// mids[k] describe the same request.
				inputStrings = new String[ depth ];
				cids = new String[ depth ];
				mids = new String[ depth ];

				//Get the input messages and put 'em in the inputStrings. unprocessedStringArray get the messages that were allocated but we can't process
				//such as messages that aren't a string.
				unprocessedStrings = qmanager.getArrayString( inputQ, inputStrings, buffers, cids, mids );
				replies = new String[ inputStrings.length ];
				errors = new String[ inputStrings.length ];
			
				for ( k = 0; k < inputStrings.length; k++ )
				{
					// Comparing from the literal keeps a null entry from throwing here. Entries equal
					// to "" are skipped and leave null in replies[k] and errors[k].
					if ( !"".equals( inputStrings[ k ] ) )
					{
						// One-element array used as an out parameter, so processMessage can hand back
						// an error text as well as its reply.
						String error[] = new String[1];

						System.out.println( "Incoming Request Message : " + "\n" + "\n "
												+ inputStrings[ k ] );
						//Calling the function that process the incoming message. If no error message, the function returns the responded message
						//Else it returns null.
						replies[ k ] = processMessage( inputStrings[ k ], error );

						System.out.println( "Response Message to LCA : " + "\n" + "\n"
												+ replies[ k ] );

						errors[ k ] = error[0];

						System.out.println( "Error Message to LCA : " + "\n" + "\n"
												+ errors[ k ] );
					}
				}
			
				//Put the treated messages on the output queue.
				qmanager.replyStringArray( outputQ, replies, buffers, cids, mids );
	
				//Put the error messages on the error queue.
				qmanager.replyStringArray( errorQueue, errors, buffers, cids, mids );
			
				//Put the unprocessed messages on the error queue.
				qmanager.replyStringArray( errorQueue, unprocessedStrings, buffers, cids, mids );
			
				qmanager.commit(); //committing to the MQ queue
			
			}
		}
		finally
		{
			// After the commit nothing is left to back out. After an exception the batch goes back on
			// the input queue first, since disconnect commits.
			qmanager.backout();
			qmanager.disconnect();
		}
		
	}


	/**
	 * Business logic goes here.
	 * @param message
	 * @param _error 
	 * @return responded message
	 */
	private String processMessage( String message, String _error[] )
	{
		//creating request and error string messages
		String _reply = null;
		String _error1 = null;
		
		MQCommXML mqMessageXML = new MQCommXML();
		DBHelper4WhereUsedListener dbhl = new DBHelper4WhereUsedListener();
		
		try
		{
			mqMessageXML.parseXML( message );
			
			// Only the prerequisite table is queried here; attachment usage is not part of the
			// reply.
			String[] pcbtIds = dbhl.whereUsedOnPreReq( mqMessageXML.getId() );
			
			String rspReq = mqMessageXML.getRespReq();
			String prcContId = dbhl.getProcessController( mqMessageXML.getId() );
			String contFlag = "True";
			// A null controller id becomes "". buildXML treats "" as having no controller and
			// skips the audit-trail lookup.
			if ( ( prcContId == null ) || ( "".equals( prcContId ) ) )
			{
				prcContId = "";
			}
			//Construct the response xml message with the inormations found in the database.
			_reply = mqMessageXML.buildXML( pcbtIds, rspReq, prcContId, contFlag );
			
			// On success the error slot is "" and the reply is set. On a parse failure the reply
			// stays null and the slot holds error XML.
			_error[0] = "";
		}
		catch( ParserConfigurationException ex )
		{
			_error1 = mqMessageXML.buildXMLErrorMsg( ex.getMessage() );
			System.out.println( "ERROR parseXML PC:" + _error1 );
			_error[0] = _error1;
		}	
		catch( IOException ie )
		{
			_error1 = mqMessageXML.buildXMLErrorMsg( ie.getMessage() );
			System.out.println( "ERROR parseXML IO:" + _error1 );
			_error[0] = _error1;
		}
		catch( SAXException se )
		{
			System.out.println( "SAXException in parseXML :" + se.getLocalizedMessage() );
			_error1 = mqMessageXML.buildXMLErrorMsg( se.getMessage() );
			System.out.println( "ERROR SAX parseXML :" + _error1 );
			_error[0] = _error1;
		}
        catch ( GalException ge ) 
        {
        	System.out.println( "GalException in parseXML :" + ge.getLocalizedMessage() );
			_error1 = mqMessageXML.buildXMLErrorMsg( ge.getMessage() );
			System.out.println( "ERROR in the message format parseXML :" + _error1 );
			_error[0] = _error1;
        }
        catch ( NullPointerException ne )
        {
        	// parseXML reads the text of ResponseRequired, UUID and LCACommandName without checking
        	// that they are there.
			_error[0] = mqMessageXML.buildXMLErrorMsg( "ResponseRequired, UUID or LCACommandName is missing or empty" );
        }
		
		//return the message that contains the response
		return _reply;
	}
}
