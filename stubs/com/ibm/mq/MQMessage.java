/*
 * STAND-IN, not the IBM MQ client (see README): a message of the local queue manager. Its file
 * holds the header fields, one "name=value" to a line (ids in hex), an empty line, then the body.
 */
package com.ibm.mq;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class MQMessage extends MQMD
{
	private byte[] body = new byte[ 0 ];
	private int position = 0;

	/** Appends the text to the body in UTF-8 (character set 1208). */
	public void writeString( String text ) throws IOException
	{
		// Always encodes in UTF-8 and ignores the characterSet field, unlike the IBM MQ client,
		// whose writeString converts to the code set that characterSet names.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write( body );
		out.write( text.getBytes( StandardCharsets.UTF_8 ) );
		body = out.toByteArray();
	}

	/** Reads the next length characters of the body. */
	public String readString( int length ) throws IOException
	{
		// Always decodes as UTF-8 whatever characterSet holds, unlike the IBM MQ client, which
		// converts from the code set that characterSet names.
		String rest = new String( body, position, body.length - position, StandardCharsets.UTF_8 );
		if ( rest.length() < length )
			throw new EOFException( "message has fewer than " + length + " characters left" );
		String text = rest.substring( 0, length );
		position += text.getBytes( StandardCharsets.UTF_8 ).length;
		return text;
	}

	public byte readByte() throws IOException
	{
		if ( position >= body.length )
			throw new EOFException( "end of message" );
		return body[ position++ ];
	}

	public int getMessageLength() throws IOException
	{
		return body.length;
	}

	public int getTotalMessageLength()
	{
		return body.length;
	}

	public void clearMessage() throws IOException
	{
		body = new byte[ 0 ];
		position = 0;
	}

	byte[] toFile()
	{
		HexFormat hex = HexFormat.of();
		String header = "messageId=" + hex.formatHex( messageId )
				+ "\ncorrelationId=" + hex.formatHex( correlationId )
				+ "\nreplyToQueueName=" + text( replyToQueueName )
				+ "\nreplyToQueueManagerName=" + text( replyToQueueManagerName )
				+ "\nuserId=" + text( userId )
				+ "\nmessageType=" + messageType
				+ "\nformat=" + text( format )
				+ "\ncharacterSet=" + characterSet
				+ "\npersistence=" + persistence
				+ "\n\n";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes( header.getBytes( StandardCharsets.UTF_8 ) );
		out.writeBytes( body );
		return out.toByteArray();
	}

	/** Sets the header fields and the body from a message file; absent fields take their defaults. */
	void fromFile( byte[] file )
	{
		Map<String, String> header = new HashMap<String, String>();
		int start = 0;
		while ( start < file.length && file[ start ] != '\n' )
		{
			int end = start;
			while ( end < file.length && file[ end ] != '\n' )
				end++;
			String line = new String( file, start, end - start, StandardCharsets.UTF_8 );
			int eq = line.indexOf( '=' );
			if ( eq > 0 )
				header.put( line.substring( 0, eq ).trim(), line.substring( eq + 1 ).trim() );
			start = end + 1;
		}
		start = Math.min( start + 1, file.length );
		MQMD defaults = new MQMD();
		HexFormat hex = HexFormat.of();
		messageId = header.containsKey( "messageId" ) ? hex.parseHex( header.get( "messageId" ) ) : defaults.messageId;
		correlationId = header.containsKey( "correlationId" ) ? hex.parseHex( header.get( "correlationId" ) ) : defaults.correlationId;
		replyToQueueName = header.getOrDefault( "replyToQueueName", defaults.replyToQueueName );
		replyToQueueManagerName = header.getOrDefault( "replyToQueueManagerName", defaults.replyToQueueManagerName );
		userId = header.getOrDefault( "userId", defaults.userId );
		messageType = Integer.parseInt( header.getOrDefault( "messageType", "" + defaults.messageType ) );
		format = header.getOrDefault( "format", defaults.format );
		characterSet = Integer.parseInt( header.getOrDefault( "characterSet", "" + defaults.characterSet ) );
		persistence = Integer.parseInt( header.getOrDefault( "persistence", "" + defaults.persistence ) );
		body = Arrays.copyOfRange( file, start, file.length );
		position = 0;
	}

	private static String text( String value )
	{
		return value == null ? "" : value;
	}
}
