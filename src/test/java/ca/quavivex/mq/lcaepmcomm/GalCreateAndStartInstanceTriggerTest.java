/*
 * Tests the create-and-start-instance trigger. The trigger takes a request from EPMQM
 * INSTANTIATE.REQUEST, turns it into a workflow message on WFQM EXECUTEXML.INPUT, and forwards the
 * workflow's reply to EPMQM INSTANTIATE.RESPONSE. The main flow runs the trigger on its own
 * thread, intercepts the outgoing message, then lets WorkflowServer answer it. The other tests
 * call updateDSwithIOValue, resolveInstantiateMessage, populatePreReqIO and getProcessController
 * directly, and check table contents through rows.
 */
package ca.quavivex.mq.lcaepmcomm;

import static ca.quavivex.TestEnvironment.depth;
import static ca.quavivex.TestEnvironment.get;
import static ca.quavivex.TestEnvironment.put;
import static ca.quavivex.TestEnvironment.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.quavivex.GalException;
import ca.quavivex.TestEnvironment;

import com.ibm.mq.MQC;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueueManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import workflow.WorkflowServer;

class GalCreateAndStartInstanceTriggerTest
{
	@BeforeEach
	void setUp() throws Exception
	{
		TestEnvironment.reset();
	}

	/**
	 * Builds an instantiate request for object OBJ-9 of type Part, with the given template and an
	 * empty ProcInstInputData.
	 */
	private static String request( String template )
	{
		return "<LCARequest><InputObjectUUID>OBJ-9</InputObjectUUID><InputObjectType>Part</InputObjectType>"
				+ "<WfMessage><CreateAndStartInstance><ProcTemplName>" + template + "</ProcTemplName>"
				+ "<ProcInstName>given</ProcInstName><ProcInstInputData></ProcInstInputData></CreateAndStartInstance></WfMessage></LCARequest>";
	}

	@Test
	void startsAnInstanceThroughTheWorkflowAndForwardsItsReply() throws Exception
	{
		byte[] requestId = put( "EPMQM", "INSTANTIATE.REQUEST", request( "ChangeOrder" ) );
		// Runs main on its own thread, since it only finishes after the workflow reply that the
		// test produces below.
		Thread trigger = new Thread( () -> GalCreateAndStartInstanceTrigger.main( new String[ 0 ] ) );
		trigger.start();

		// Look at the request on its way to the workflow, then hand it on to the stand-in.
		MQMessage toWorkflow = get( "WFQM", "EXECUTEXML.INPUT", 10000 );
		String sent = text( toWorkflow );
		// The instance name becomes the template plus an underscore and digits, and the input data
		// is filled with the request's object type and UUID.
		assertTrue( sent.matches( ".*<ProcInstName>ChangeOrder_\\d+</ProcInstName>.*" ), sent );
		assertTrue( sent.contains( "<ProcInstInputData><ENOType>Part</ENOType><ENOValue>OBJ-9</ENOValue></ProcInstInputData>" ), sent );
		// Workflow replies are requested on INSTANTIATE.REPLY.
		assertEquals( "INSTANTIATE.REPLY", toWorkflow.replyToQueueName );
		// Puts the intercepted message back unchanged, keeping its ids and reply-to fields, for
		// WorkflowServer to consume.
		new MQQueueManager( "WFQM" ).accessQueue( "EXECUTEXML.INPUT", MQC.MQOO_OUTPUT, null, null, null ).put( toWorkflow );
		Thread workflow = new Thread( () -> {
			try
			{
				WorkflowServer.main( new String[] { "WFQM", "EXECUTEXML.INPUT" } );
			}
			catch ( Exception e )
			{
				throw new RuntimeException( e );
			}
		} );
		// A daemon thread, so the server, which is never joined, cannot keep the JVM running after
		// the tests.
		workflow.setDaemon( true );
		workflow.start();
		// Waits up to 30 s for the trigger to forward the reply.
		trigger.join( 30000 );

		MQMessage response = get( "EPMQM", "INSTANTIATE.RESPONSE", 0 );
		String body = text( response );
		// Extracts the generated ProcInstName element from the sent request, so the response can
		// be checked for the same name.
		String name = sent.replaceAll( ".*(<ProcInstName>.*</ProcInstName>).*", "$1" );
		assertTrue( body.matches( ".*<ProcInstID>.+</ProcInstID>.*" ) && body.contains( name ), body );
		// The forwarded response uses the original request's message id as both correlation id and
		// message id, is typed as a reply, and directs answers to INSTANTIATE.RECEIVER on LCAQM.
		assertArrayEquals( requestId, response.correlationId );
		assertArrayEquals( requestId, response.messageId );
		assertEquals( MQC.MQMT_REPLY, response.messageType );
		assertEquals( "INSTANTIATE.RECEIVER", response.replyToQueueName );
		assertEquals( "LCAQM", response.replyToQueueManagerName );
		// The request is no longer on the input queue.
		assertEquals( 0, depth( "EPMQM", "INSTANTIATE.REQUEST" ) );
	}

	@Test
	void requestWithoutClosingWfMessageGoesNowhere() throws Exception
	{
		// Without its closing WfMessage tag, the request sends nothing to the workflow and gets no
		// response.
		put( "EPMQM", "INSTANTIATE.REQUEST", request( "ChangeOrder" ).replace( "</WfMessage>", "" ) );

		GalCreateAndStartInstanceTrigger.main( new String[ 0 ] );

		assertEquals( 0, depth( "WFQM", "EXECUTEXML.INPUT" ) );
		assertEquals( 0, depth( "EPMQM", "INSTANTIATE.RESPONSE" ) );
	}

	@Test
	void updateDSwithIOValueSetsTypeAndValue()
	{
		// Only the text inside ENOType and ENOValue is replaced and elements between them stay; a
		// structure with neither tag comes back as it was.
		assertEquals( "<D><ENOType>Part</ENOType><X/><ENOValue>U-1</ENOValue></D>",
				GalCreateAndStartInstanceTrigger.updateDSwithIOValue( "<D><ENOType>a</ENOType><X/><ENOValue>b</ENOValue></D>", "Part", "U-1" ) );
		assertEquals( "<D/>", GalCreateAndStartInstanceTrigger.updateDSwithIOValue( "<D/>", "Part", "U-1" ) );
	}

	@Test
	void templateWithoutDataStructureGoesOnUnfilled() throws Exception
	{
		// NoSuchTemplate has no data structure, so ProcInstInputData stays empty, while the
		// message still gets an XML declaration and a numbered instance name.
		String message = GalCreateAndStartInstanceTrigger.resolveInstantiateMessage( request( "NoSuchTemplate" ) );

		assertTrue( message.matches( "<\\?xml .*\\?><WfMessage>.*<ProcInstName>NoSuchTemplate_\\d+</ProcInstName>"
				+ "<ProcInstInputData></ProcInstInputData>.*</WfMessage>" ), message );
	}

	/**
	 * Reads each row of the query as its columns joined by slashes, e.g. OBJ and P1 give OBJ/P1.
	 */
	private static List<String> rows( String query ) throws Exception
	{
		List<String> rows = new ArrayList<String>();
		try ( Connection con = DriverManager.getConnection( "jdbc:derby:lcadb" );
				ResultSet rs = con.createStatement().executeQuery( query ) )
		{
			while ( rs.next() )
			{
				String row = rs.getString( 1 );
				// Appends columns 2 onward, so a query with one column gives bare values.
				for ( int i = 2; i <= rs.getMetaData().getColumnCount(); i++ )
					row += "/" + rs.getString( i );
				rows.add( row );
			}
		}
		return rows;
	}

	@Test
	void populatePreReqIOMakesTheFirstProcessTheController() throws Exception
	{
		GalCreateAndStartInstanceTrigger trigger = new GalCreateAndStartInstanceTrigger();

		// For two processes on the same object, only the first becomes the controller, yet both
		// prerequisite rows are marked controlled (TRUE).
		assertTrue( trigger.populatePreReqIO( "P1", "T1", "OBJ", "Part", "bob" ) );
		assertTrue( trigger.populatePreReqIO( "P2", "T2", "OBJ", "Part", "bob" ) );

		assertEquals( "P1", trigger.getProcessController( "OBJ" ) );
		assertEquals( List.of( "OBJ/P1" ), rows( "SELECT objectUUID, processUID FROM portal.GWFIOController" ) );
		assertEquals( List.of( "P1/T1/TRUE", "P2/T2/TRUE" ),
				rows( "SELECT processUID, activityUID, isControlled FROM portal.GWFPreReqIO ORDER BY processUID" ) );
		// A blank process UID is refused with GalException.
		assertThrows( GalException.class, () -> trigger.populatePreReqIO( " ", "T3", "OBJ", "Part", "bob" ) );
	}
}
