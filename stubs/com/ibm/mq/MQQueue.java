/*
 * STAND-IN, not the IBM MQ client (see README): a queue of the local queue manager, the folder
 * that holds its messages as *.msg files, read in name order. A get first renames the file to
 * <name>.taken-<pid>; a file whose process has ended goes back on the queue, so a process that
 * ends without commit or backout leaves the queue as it was.
 */
package com.ibm.mq;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

public class MQQueue
{
	private static final long PID = ProcessHandle.current().pid();
	private static final String TAKEN = ".taken-";
	private static final AtomicLong SEQUENCE = new AtomicLong();
	private static final SecureRandom RANDOM = new SecureRandom();

	private final MQQueueManager queueManager;
	private final Path folder;
	private final int openOptions;

	MQQueue( MQQueueManager queueManager, Path folder, int openOptions )
	{
		this.queueManager = queueManager;
		this.folder = folder;
		this.openOptions = openOptions;
	}

	public void put( MQMessage message ) throws MQException
	{
		put( message, new MQPutMessageOptions() );
	}

	/**
	 * A message id of all zeros is replaced by a fresh one, which the message then holds. Setting
	 * the identity context needs a queue opened for it.
	 */
	public void put( MQMessage message, MQPutMessageOptions pmo ) throws MQException
	{
		if ( ( pmo.options & MQC.MQPMO_SET_IDENTITY_CONTEXT ) != 0 && ( openOptions & MQC.MQOO_SET_IDENTITY_CONTEXT ) == 0 )
			throw new MQException( MQException.MQRC_OPTIONS_ERROR );
		if ( message.messageId == null || Arrays.equals( message.messageId, MQC.MQMI_NONE ) )
		{
			message.messageId = new byte[ MQC.MQMI_NONE.length ];
			RANDOM.nextBytes( message.messageId );
		}
		if ( ( pmo.options & MQC.MQPMO_SYNCPOINT ) != 0 )
			queueManager.addPendingPut( folder, message.toFile() );
		else
			write( folder, message.toFile() );
	}

	public void get( MQMessage message, MQGetMessageOptions gmo ) throws MQException
	{
		boolean matchCorrelId = ( gmo.matchOptions & MQC.MQMO_MATCH_CORREL_ID ) != 0
				&& message.correlationId != null && !Arrays.equals( message.correlationId, MQC.MQMI_NONE );
		boolean wait = ( gmo.options & MQC.MQGMO_WAIT ) != 0;
		long deadline = System.currentTimeMillis() + gmo.waitInterval;
		while ( true )
		{
			for ( Path file : messages() )
			{
				try
				{
					byte[] content = Files.readAllBytes( file );
					if ( matchCorrelId )
					{
						MQMessage found = new MQMessage();
						found.fromFile( content );
						if ( !Arrays.equals( found.correlationId, message.correlationId ) )
							continue;
					}
					Path taken = file.resolveSibling( file.getFileName() + TAKEN + PID );
					Files.move( file, taken, StandardCopyOption.ATOMIC_MOVE );
					message.fromFile( content );
					if ( ( gmo.options & MQC.MQGMO_SYNCPOINT ) != 0 )
						queueManager.addPendingGet( taken );
					else
						Files.delete( taken );
					return;
				}
				catch ( IOException e )
				{
					// another process took this message first
				}
			}
			if ( !wait || ( gmo.waitInterval != MQC.MQWI_UNLIMITED && System.currentTimeMillis() >= deadline ) )
				throw new MQException( MQException.MQRC_NO_MSG_AVAILABLE );
			try
			{
				Thread.sleep( 50 );
			}
			catch ( InterruptedException e )
			{
				Thread.currentThread().interrupt();
				throw new MQException( MQException.MQRC_NO_MSG_AVAILABLE );
			}
		}
	}

	public int getCurrentDepth() throws MQException
	{
		return messages().size();
	}

	public void close() throws MQException
	{
	}

	/** The messages on the queue in arrival order, after putting back those of ended processes. */
	private List<Path> messages() throws MQException
	{
		List<Path> messages = new ArrayList<Path>();
		try ( Stream<Path> files = Files.list( folder ) )
		{
			for ( Path file : (Iterable<Path>)files::iterator )
			{
				String name = file.getFileName().toString();
				int taken = name.lastIndexOf( TAKEN );
				if ( taken > 0 && !ProcessHandle.of( Long.parseLong( name.substring( taken + TAKEN.length() ) ) )
						.map( ProcessHandle::isAlive ).orElse( false ) )
					messages.add( putBack( file ) );
				else if ( name.endsWith( ".msg" ) )
					messages.add( file );
			}
		}
		catch ( IOException e )
		{
			throw new MQException( MQException.MQRC_RESOURCE_PROBLEM );
		}
		messages.sort( null );
		return messages;
	}

	/** Writes a new message file whole, under a temporary name first. */
	static void write( Path folder, byte[] file ) throws MQException
	{
		String name = String.format( "%013d-%09d-%d", System.currentTimeMillis(), SEQUENCE.incrementAndGet(), PID );
		try
		{
			Path temporary = Files.write( folder.resolve( name + ".tmp" ), file );
			Files.move( temporary, folder.resolve( name + ".msg" ), StandardCopyOption.ATOMIC_MOVE );
		}
		catch ( IOException e )
		{
			throw new MQException( MQException.MQRC_RESOURCE_PROBLEM );
		}
	}

	/** Puts a taken message back on its queue under its first name. */
	static Path putBack( Path taken ) throws MQException
	{
		String name = taken.getFileName().toString();
		Path file = taken.resolveSibling( name.substring( 0, name.lastIndexOf( TAKEN ) ) );
		try
		{
			return Files.move( taken, file, StandardCopyOption.ATOMIC_MOVE );
		}
		catch ( IOException e )
		{
			throw new MQException( MQException.MQRC_RESOURCE_PROBLEM );
		}
	}
}
