/*
 * Tests GalQueueManager against the file-kept queue manager, which TestEnvironment empties before
 * each test. One test puts a message for a user id and, after commit, reads it back with that
 * userId and body. The other puts two messages and checks that getArrayString fills no more slots
 * than the caller's one-element arrays hold.
 */
package ca.quavivex.lcalistener;

import static ca.quavivex.TestEnvironment.depth;
import static ca.quavivex.TestEnvironment.get;
import static ca.quavivex.TestEnvironment.put;
import static ca.quavivex.TestEnvironment.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.quavivex.TestEnvironment;

import com.ibm.mq.MQMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GalQueueManagerTest
{
	private static final String QM = "EPMQM";
	private static final String Q = "WHEREUSED.REQUEST";

	@BeforeEach
	void setUp() throws Exception
	{
		TestEnvironment.reset();
	}

	@Test
	void putXMLStringSendsTheMessageAsTheGivenUser() throws Exception
	{
		GalQueueManager qmanager = new GalQueueManager( QM );

		assertTrue( qmanager.putXMLString( Q, "<a/>", false, "bob" ) );
		qmanager.commit();

		MQMessage message = get( QM, Q, 0 );
		assertEquals( "bob", message.userId );
		assertEquals( "<a/>", text( message ) );
	}

	@Test
	void getArrayStringReadsNoMoreThanTheCallersArraysHold() throws Exception
	{
		put( QM, Q, "first" );
		// arrived after the caller sized its arrays from the depth
		put( QM, Q, "second" );
		String[] messages = new String[ 1 ];
		GalQueueManager qmanager = new GalQueueManager( QM );

		String[] results = qmanager.getArrayString( Q, messages, new byte[ 1 ][], new String[ 1 ], new String[ 1 ] );
		qmanager.commit();

		// The one slot returned is null, while the message text lands in the caller's messages
		// array.
		assertArrayEquals( new String[] { null }, results );
		assertArrayEquals( new String[] { "first" }, messages );
		// Depth 1 shows that the second message stays on the queue.
		assertEquals( 1, depth( QM, Q ) );
	}
}
