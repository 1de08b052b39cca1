/*
 * Exercises the where-used listener from start to end. Before each test, setUp empties the Derby
 * tables and queue folders. Each test then seeds rows into the portal and FMC tables, puts
 * requests on WHEREUSED.REQUEST, and drains that queue through the trigger's main or a single
 * GalQueueWorker. Assertions read WHEREUSED.RESPONSE and WHEREUSED.ERROR to check reply bodies,
 * ids and depths. The last two tests call MQCommXML and DBHelper4WhereUsedListener directly.
 */
package ca.quavivex.lcalistener;

import static ca.quavivex.TestEnvironment.depth;
import static ca.quavivex.TestEnvironment.get;
import static ca.quavivex.TestEnvironment.put;
import static ca.quavivex.TestEnvironment.sql;
import static ca.quavivex.TestEnvironment.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.quavivex.TestEnvironment;

import com.ibm.mq.MQMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GalWhereUsedTriggerTest
{
	private static final String QM = "EPMQM";
	private static final String IN = "WHEREUSED.REQUEST";
	private static final String OUT = "WHEREUSED.RESPONSE";
	private static final String ERR = "WHEREUSED.ERROR";

	@BeforeEach
	void setUp() throws Exception
	{
		TestEnvironment.reset();
		new GalWhereUsedTrigger();
	}

	/**
	 * Builds a where-used request for one object UUID that asks for a response.
	 */
	private static String request( String uuid )
	{
		return "<EPMMessage><EPMMessageHeader><ResponseRequired>Yes</ResponseRequired></EPMMessageHeader>"
				+ "<ObjectWhereUsed><UUID>" + uuid + "</UUID><LCACommandName>WhereUsed</LCACommandName></ObjectWhereUsed></EPMMessage>";
	}

	/**
	 * The row ID is the two keys joined, e.g. P1 and OBJ-A give P1OBJ-A, so each pair gets its own
	 * id.
	 */
	private static void preReq( String processUID, String objectUUID ) throws Exception
	{
		sql( "INSERT INTO portal.GWFPreReqIO (ID, processUID, objectUUID) VALUES (?, ?, ?)", processUID + objectUUID, processUID, objectUUID );
	}

	@Test
	void answersEachRequestOnTheOutputQueue() throws Exception
	{
		// OBJ-A is used by P1 and P2 and controlled by P1, which has audit event 21026; OBJ-B is
		// used by P3 and controlled by P4, which has no audit row.
		preReq( "P1", "OBJ-A" );
		preReq( "P2", "OBJ-A" );
		preReq( "P3", "OBJ-B" );
		sql( "INSERT INTO portal.GWFIOController (objectUUID, processUID) VALUES (?, ?)", "OBJ-A", "P1" );
		sql( "INSERT INTO portal.GWFIOController (objectUUID, processUID) VALUES (?, ?)", "OBJ-B", "P4" );
		sql( "INSERT INTO FMC.AUDIT_TRAIL (EVENT, PROCESS_ID) VALUES (?, ?)", 21026, "P1" );
		byte[] idA = put( QM, IN, request( "OBJ-A" ) );
		byte[] idB = put( QM, IN, request( "OBJ-B" ) );

		GalWhereUsedTrigger.main( new String[ 0 ] );

		// Replies are keyed by body because their order on the queue is not asserted; a get that
		// waits 0 ms returns null once the queue is empty.
		Map<String, MQMessage> replies = new HashMap<String, MQMessage>();
		for ( MQMessage reply; ( reply = get( QM, OUT, 0 ) ) != null; )
			replies.put( text( reply ), reply );
		assertEquals( 2, replies.size() );
		for ( Map.Entry<String, MQMessage> reply : replies.entrySet() )
		{
			String body = reply.getKey();
			// A reply that names P3 answers the OBJ-B request; any other reply answers OBJ-A.
			byte[] id = body.contains( "<ProcInstID>P3</ProcInstID>" ) ? idB : idA;
			// Each reply carries the request's message id as both its correlation id and its own
			// message id.
			assertArrayEquals( id, reply.getValue().correlationId );
			assertArrayEquals( id, reply.getValue().messageId );
			assertEquals( "LCA.REPLY", reply.getValue().replyToQueueName );
			// For OBJ-A, controller P1 with event 21026 gives StatusChangeFlag True; for OBJ-B,
			// controller P4 has no audit row and gives False.
			if ( id == idA )
				assertTrue( body.contains( "<ProcessInstance><ProcInstID>P1</ProcInstID><ProcInstID>P2</ProcInstID></ProcessInstance>"
						+ "<ProcessInstanceControlling>P1</ProcessInstanceControlling><StatusChangeFlag>True</StatusChangeFlag>" ), body );
			else
				assertTrue( body.contains( "<ProcessInstance><ProcInstID>P3</ProcInstID></ProcessInstance>"
						+ "<ProcessInstanceControlling>P4</ProcessInstanceControlling><StatusChangeFlag>False</StatusChangeFlag>" ), body );
		}
		assertEquals( 0, depth( QM, IN ) );
		assertEquals( 0, depth( QM, ERR ) );
	}

	@Test
	void malformedRequestGetsErrorXmlAndEmptyOneNoAnswer() throws Exception
	{
		// The four requests are text that is not XML, an empty body, XML without ObjectWhereUsed,
		// and one valid request.
		put( QM, IN, "this is not XML" );
		put( QM, IN, "" );
		put( QM, IN, "<EPMMessage><EPMMessageHeader><ResponseRequired>Yes</ResponseRequired></EPMMessageHeader></EPMMessage>" );
		put( QM, IN, request( "OBJ-A" ) );

		GalWhereUsedTrigger.main( new String[ 0 ] );

		// Exactly two error messages are expected: the empty message gets no answer, and the valid
		// request gets the single response.
		for ( int i = 0; i < 2; i++ )
		{
			String error = text( get( QM, ERR, 0 ) );
			assertTrue( error.contains( "<ObjectWhereUsed><Exception><MessageText>" ), error );
		}
		assertNull( get( QM, ERR, 0 ) );
		assertEquals( 1, depth( QM, OUT ) );
		assertEquals( 0, depth( QM, IN ) );
	}

	@Test
	void unreachableDatabaseGivesAnEmptyAnswer() throws Exception
	{
		preReq( "P1", "OBJ-A" );
		put( QM, IN, request( "OBJ-A" ) );
		// Points DB_URL at an in-memory Derby database that does not exist, so connecting fails
		// because create=true is not given.
		GalWhereUsedTrigger.p.setProperty( "DB_URL", "jdbc:derby:memory:missing" );

		// One worker run drains the input queue without going through main.
		new GalQueueWorker( IN, OUT, ERR, QM ).run();

		String reply = text( get( QM, OUT, 0 ) );
		// The reply still comes, with an empty ProcessInstance, an empty controller and flag True,
		// even though a P1 row was seeded above.
		assertTrue( reply.contains( "<ProcessInstance/><ProcessInstanceControlling></ProcessInstanceControlling><StatusChangeFlag>True</StatusChangeFlag>" ), reply );
		// With DB_URL still changed, isProcessFinished reports false.
		assertFalse( new DBHelper4WhereUsedListener().isProcessFinished( "P1" ) );
	}

	@Test
	void statusChangeFlagFollowsTheControllersAuditTrail() throws Exception
	{
		// RUNNING gets event 21000 and DONE gets 21004; no row exists for an empty controller.
		sql( "INSERT INTO FMC.AUDIT_TRAIL (EVENT, PROCESS_ID) VALUES (?, ?)", 21000, "RUNNING" );
		sql( "INSERT INTO FMC.AUDIT_TRAIL (EVENT, PROCESS_ID) VALUES (?, ?)", 21004, "DONE" );
		MQCommXML xml = new MQCommXML();
		String[] none = new String[ 0 ];

		// With True passed in, an empty controller keeps the flag True, RUNNING turns it False,
		// and DONE keeps it True.
		assertTrue( xml.buildXML( none, "Yes", "", "True" ).contains(
				"<ProcessInstanceControlling></ProcessInstanceControlling><StatusChangeFlag>True</StatusChangeFlag>" ) );
		assertTrue( xml.buildXML( none, "Yes", "RUNNING", "True" ).contains(
				"<ProcessInstanceControlling>RUNNING</ProcessInstanceControlling><StatusChangeFlag>False</StatusChangeFlag>" ) );
		assertTrue( xml.buildXML( none, "Yes", "DONE", "True" ).contains(
				"<ProcessInstanceControlling>DONE</ProcessInstanceControlling><StatusChangeFlag>True</StatusChangeFlag>" ) );
	}

	@Test
	void whereUsedGlobalPutsPrerequisitesFirstAndEachProcessOnce() throws Exception
	{
		preReq( "A", "OBJ" );
		preReq( "B", "OBJ" );
		sql( "INSERT INTO portal.GWFAttachment (processUID, objectUUID) VALUES (?, ?)", "B", "OBJ" );
		sql( "INSERT INTO portal.GWFAttachment (processUID, objectUUID) VALUES (?, ?)", "C", "OBJ" );

		// A and B come first from GWFPreReqIO, then C from GWFAttachment; B is in both tables yet
		// appears only once.
		assertArrayEquals( new String[] { "A", "B", "C" }, new DBHelper4WhereUsedListener().whereUsedGlobal( "OBJ" ) );
	}
}
