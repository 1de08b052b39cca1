/*
 * STAND-IN for the workflow server, which can't be had here (see README). It does not run
 * processes: it answers each request on its input queue with a WfMessage that holds a new
 * ProcInstID and the request's ProcTemplName and ProcInstName, put on the request's reply-to
 * queue at its reply-to queue manager, with the request's message id as correlation id.
 *
 * Start: java -cp "target/classes:target/dependency/*" workflow.WorkflowServer QUEUE_MANAGER INPUT_QUEUE
 * It runs until it is stopped.
 */
package workflow;

import com.ibm.mq.MQC;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.util.UUID;

public class WorkflowServer
{
	public static void main( String[] args ) throws Exception
	{
		MQQueue input = new MQQueueManager( args[ 0 ] ).accessQueue( args[ 1 ], MQC.MQOO_INPUT_AS_Q_DEF, null, null, null );
		System.out.println( "Workflow stand-in waiting on " + args[ 1 ] + " at " + args[ 0 ] );
		while ( true )
		{
			MQMessage request = new MQMessage();
			MQGetMessageOptions gmo = new MQGetMessageOptions();
			gmo.options = MQC.MQGMO_WAIT;
			gmo.waitInterval = MQC.MQWI_UNLIMITED;
			input.get( request, gmo );
			String text = request.readString( request.getMessageLength() );

			MQMessage reply = new MQMessage();
			reply.messageType = MQC.MQMT_REPLY;
			reply.format = MQC.MQFMT_STRING;
			reply.correlationId = request.messageId;
			reply.writeString( "<?xml version=\"1.0\" encoding=\"UTF-8\"?><WfMessage><ProcInstID>" + UUID.randomUUID()
					+ "</ProcInstID>" + element( text, "ProcTemplName" ) + element( text, "ProcInstName" ) + "</WfMessage>" );
			MQQueueManager replyManager = new MQQueueManager( request.replyToQueueManagerName );
			replyManager.accessQueue( request.replyToQueueName, MQC.MQOO_OUTPUT, null, null, null ).put( reply );
			replyManager.disconnect();
			System.out.println( "Answered " + element( text, "ProcInstName" ) );
		}
	}

	/** The first element of that name in the text, tags included, or "" when it has none. */
	private static String element( String text, String name )
	{
		int start = text.indexOf( "<" + name + ">" );
		int end = text.indexOf( "</" + name + ">" );
		return start < 0 || end < start ? "" : text.substring( start, end + name.length() + 3 );
	}
}
