/*
 * STAND-IN, not the IBM MQ client (see README): a local queue manager kept in files. The queue
 * manager is the folder <root>/<name>, where <root> is the system property mq.root (default "mq"
 * in the working directory), and each queue is a folder inside it, made with mkdir. Puts and gets
 * under syncpoint take effect at commit() and are undone by backout(); disconnect() commits.
 */
package com.ibm.mq;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MQQueueManager
{
	private final Path folder;

	// Syncpoint work not yet committed: messages to put, as queue folder and message file, and
	// the files of messages taken off their queues.
	private final List<Map.Entry<Path, byte[]>> pendingPuts = new ArrayList<Map.Entry<Path, byte[]>>();
	private final List<Path> pendingGets = new ArrayList<Path>();

	public MQQueueManager( String queueManagerName ) throws MQException
	{
		folder = Paths.get( System.getProperty( "mq.root", "mq" ), queueManagerName );
		if ( !Files.isDirectory( folder ) )
			throw new MQException( MQException.MQRC_Q_MGR_NOT_AVAILABLE );
	}

	public MQQueue accessQueue( String queueName, int openOptions, String queueManagerName,
			String dynamicQueueName, String alternateUserId ) throws MQException
	{
		Path queue = folder.resolve( queueName );
		if ( !Files.isDirectory( queue ) )
			throw new MQException( MQException.MQRC_UNKNOWN_OBJECT_NAME );
		return new MQQueue( this, queue, openOptions );
	}

	synchronized void addPendingPut( Path queue, byte[] file )
	{
		pendingPuts.add( Map.entry( queue, file ) );
	}

	synchronized void addPendingGet( Path taken )
	{
		pendingGets.add( taken );
	}

	public synchronized void commit() throws MQException
	{
		for ( Map.Entry<Path, byte[]> put : pendingPuts )
			MQQueue.write( put.getKey(), put.getValue() );
		pendingPuts.clear();
		try
		{
			for ( Path taken : pendingGets )
				Files.deleteIfExists( taken );
		}
		catch ( IOException e )
		{
			throw new MQException( MQException.MQRC_RESOURCE_PROBLEM );
		}
		pendingGets.clear();
	}

	public synchronized void backout() throws MQException
	{
		pendingPuts.clear();
		for ( Path taken : pendingGets )
			MQQueue.putBack( taken );
		pendingGets.clear();
	}

	public void disconnect() throws MQException
	{
		commit();
	}
}
