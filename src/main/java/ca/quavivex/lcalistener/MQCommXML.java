package ca.quavivex.lcalistener;

import ca.quavivex.GalException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses the three request fields and builds the reply and error XML. Fields start as "", so the
 * getters do not return null before a parse.
 */
public class MQCommXML
{
    //Contains the Id of the operation (objectUUID) to process.
	
	private String id;
	
	//Contains the ResponseRequired value in the request message.

	private String respReq;
	
	//It contains the name of the command that user want to execute.
	
	private String lcaCom;
	
	public MQCommXML()
	{
		id = "";
		respReq = "";
		lcaCom = "";
	}
	
	/**
	 * Process the incoming xml message.
	 * 
	 * @param xmlDoc (request message)
	 * 
         * @return boolean operation done correctly or not
	 * 
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws SAXException
	 */
	public boolean parseXML( String xmlDoc ) throws ParserConfigurationException, IOException, SAXException, GalException
        {
		// Null or empty input is rejected with GalException before any parser is created.
		if ( ( xmlDoc == null ) || ( "".equals( xmlDoc ) ) ) 
			throw new GalException( "Invalid objectUUID \n reason :UUID is null or empty" );
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs from incoming messages
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			// This feature name belongs to the Apache Xerces parser. A factory that does not
			// support it throws ParserConfigurationException, which is rethrown below.
			factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			StringReader _reader = new StringReader( xmlDoc );
			InputSource si;
			NodeList nodes;

			//Setting up the Inputsource object 
                	si = new InputSource();
                	si.setCharacterStream( _reader );
                
			Document document = factory.newDocumentBuilder().parse( si );

			// Getting the value of the ResponseRequired node - Post retrieving root element

			nodes = document.getElementsByTagName( "ResponseRequired" );
			// Each of the three tags must exist and have a text child. The first match anywhere in
			// the document is used.
			respReq = nodes.item( 0 ).getFirstChild().getNodeValue();
				
			// Getting the UUID
			nodes = document.getElementsByTagName( "UUID" );
			id = nodes.item( 0 ).getFirstChild().getNodeValue();
			
			// Command to execute
			nodes = document.getElementsByTagName( "LCACommandName" );
			lcaCom = nodes.item( 0 ).getFirstChild().getNodeValue();
		}
		catch( ParserConfigurationException ex )
		{
			// The catches only log and rethrow, so the caller builds the error reply.
			System.out.println( "ParserConfigurationException in parseXML :" + ex.getLocalizedMessage() );
                        throw( ex );
		}
		
		catch( IOException ie )
		{
			System.out.println( "IOException in parseXML ici:" + ie.getLocalizedMessage() + " Message :" + ie.getMessage() );
			throw( ie );
		}
		catch( SAXException se )
		{
			System.out.println( "SAXException in parseXML :" + se.getLocalizedMessage() );
                        throw( se );
		}
                
		
		// Only ever returns true; failures come out as exceptions.
		return true;
	}

	/**
	 * It build the xml response
	 * 
	 * @param _pcbtIds
	 * @param _rspReq
	 * @param _prcContId
	 * @param _contFlag
	 * @return _reply
	 */
	public String buildXML( String[] _pcbtIds, String _rspReq, String _prcContId, String _contFlag )
        {
		DocumentBuilderFactory _factory;
		DocumentBuilder _builder;
		Document _document;
		Node _rootNode;
		Node _headerResponseRequired;
		Node _objectWhereUsedResponseNode;
		Node _objectWhereUsedResponseProcId; 
		Node _objectWhereInstanceControllingNode;
		Node _procInstConStatusChangeFlag;
		
		String _reply = "";
		
		_factory = DocumentBuilderFactory.newInstance();

		try
		{
			_builder = _factory.newDocumentBuilder();	
			_document = _builder.newDocument();
			
			//Creating the tree with the EPMMessage tag - Root	
		
			_rootNode = _document.createElement( "EPMMessage" );
		
			//Creating the EPMMessageHeader tag.
		
			Node _headerNode = _document.createElement( "EPMMessageHeader" );

			//Creating the ResponseRequired (Always No) tag and putting it inside the EPMMessageHeader tag.
		
			_headerResponseRequired = _document.createElement( "ResponseRequired" );
			_headerResponseRequired.appendChild( _document.createTextNode( "No" ) );
			_headerNode.appendChild( _headerResponseRequired );
			_rootNode.appendChild( _headerNode );
		
			//Creating the ObjectWhereUsedResponse tag.

			_objectWhereUsedResponseNode = _document.createElement( "ObjectWhereUsedResponse" );
		
			//Creating the PrcoInstance tag

			_objectWhereUsedResponseProcId = _document.createElement( "ProcessInstance" );
		
			//Adding the different ProcInstID to the ProcessInstance tag.
		
			Node _procInstanceIdNode;
		
			// _pcbtIds must be non-null. An empty array gives an empty ProcessInstance element.
			// Ids keep their input order.
			for ( int l = 0; l < _pcbtIds.length; l++ )
			{
				_procInstanceIdNode = _document.createElement( "ProcInstID" );
				_procInstanceIdNode.appendChild( _document.createTextNode( _pcbtIds[ l ] ) );
				_objectWhereUsedResponseProcId.appendChild( _procInstanceIdNode );
			}
		
			//Adding the ProcessInstance tag to ObjectWhereUsedResponse.
		
			_objectWhereUsedResponseNode.appendChild( _objectWhereUsedResponseProcId );
		
			//Creating the ProcessInstanceControlling tag.
		
			_objectWhereInstanceControllingNode = _document.createElement( "ProcessInstanceControlling" );
		
			// To set up the process controller to True if the process is done and False otherwise.
			// In order to do so, it connects to the Database to check
                
			String _procContId;
			String _contFlg = "False";
				
			// The flag is "True" when there is no controller. Otherwise it is "True" only if the
			// audit trail has a matching event. Example: controller "P1" with no audit row gives
			// ProcessInstanceControlling "P1" and StatusChangeFlag "False".
			if ( (_prcContId == null) || ("".equals( _prcContId ) ) )
			{	
				_procContId = "";
				_contFlg = "True";
			}
			else
			{	
                            
				DBHelper4WhereUsedListener dbhl = new DBHelper4WhereUsedListener();
				boolean finished = dbhl.isProcessFinished( _prcContId );
                
				if ( finished ) _contFlg = "True";
        
				_procContId = _prcContId;
                
			}
			//Adding the process controller id to the ProcessInstanceControlling tag.
		
			_objectWhereInstanceControllingNode.appendChild( _document.createTextNode( _procContId ) );
		
			//Adding the ProcessInstanceControlling tag to the ObjectWhereUsedResponse.
		
			_objectWhereUsedResponseNode.appendChild( _objectWhereInstanceControllingNode );		

			//Adding the StatusChangeFlag tag to the ObjectWhereUsedResponse.
                
                	_procInstConStatusChangeFlag = _document.createElement( "StatusChangeFlag" );

			_procInstConStatusChangeFlag.appendChild( _document.createTextNode( _contFlg ) );

			_objectWhereUsedResponseNode.appendChild( _procInstConStatusChangeFlag );
			
			//Adding the ObjectWhereUsedResponse to the root tag.
			
			_rootNode.appendChild( _objectWhereUsedResponseNode );
			// The root is attached last. documentToString serializes getDocumentElement, which is
			// null until this line runs.
			_document.appendChild( _rootNode );
                
			_reply = documentToString( _document );
		}
		catch( ParserConfigurationException e )
		{
			e.printStackTrace();
			// Null here means the reply could not be built at all.
			return null;
		}	
		return _reply;
	}
	
	/**
	 * 
	 * @param msg
	 * @return _reply
	 */
	public String buildXMLErrorMsg( String msg )
        {
		DocumentBuilderFactory _factory;
		DocumentBuilder _builder;
		Document _document;
		String _reply = "";
		Node _rootNode;
		Node _headerResponseRequired;
		Node _objectWhereUsedResponseNode;
		Node _usrCon;
		
		_factory = DocumentBuilderFactory.newInstance();

		try
		{
			_builder = _factory.newDocumentBuilder();	
			_document = _builder.newDocument();
			Node _exception;
			Node _exceptionMessage;
			
			//Creating the tree with the EPMMessage tag - Root
		
			_rootNode = _document.createElement( "EPMMessage" );
		
			//Creating the EPMMessageHeader tag.
		
			Node _headerNode = _document.createElement( "EPMMessageHeader" );
		
			//Creating the ResponseRequired (Always No) tag and putting it inside the EPMMessageHeader tag.
		
			_headerResponseRequired = _document.createElement( "ResponseRequired" );
			_headerResponseRequired.appendChild( _document.createTextNode( "No" ) );
			_headerNode.appendChild( _headerResponseRequired );
			_rootNode.appendChild( _headerNode );

			//Creating the UserContext tag.

			_usrCon = _document.createElement( "UserContext" );
			_usrCon.appendChild( _document.createTextNode( "This data is sent back in the response :" ) );
			
			_headerNode.appendChild( _usrCon );
			
			//Creating the ObjectWhereUsed tag.

			_objectWhereUsedResponseNode = _document.createElement( "ObjectWhereUsed" );
			_exception = _document.createElement( "Exception" );
			_exceptionMessage = _document.createElement( "MessageText" );

			_exceptionMessage.appendChild( _document.createTextNode( msg ) );
			
			_exception.appendChild( _exceptionMessage );	
			
			//Adding the ObjectWhereUsed to the root tag.

			_objectWhereUsedResponseNode.appendChild( _exception );
			
			_rootNode.appendChild( _objectWhereUsedResponseNode );
			_document.appendChild( _rootNode );
                
			_reply = documentToString( _document );
			
			System.out.println( "response :" + _reply );
			
		}
		catch( ParserConfigurationException e )
		{
			e.printStackTrace();
			return null;
		}
		
		return _reply;
	}
	
	/**
	 * 
	 * @param _document
	 * @return String
	 */
	public static String documentToString( Document _document )
	{
		StringWriter _strWriter;
		String _result = null;

		if ( _document != null )
		{
			try
			{
				OutputFormat _outputFormat = new OutputFormat( _document );
				_strWriter = new StringWriter();
				XMLSerializer _xmlSerial = new XMLSerializer( _strWriter, _outputFormat );
				_xmlSerial.serialize( _document.getDocumentElement() );
				_result = _strWriter.toString();
			}
			catch( IOException e )
			{
				System.out.println( "Error in DocumentToString(): " + e.getMessage() );
			}
		}

		return _result;
	}
	
	public String toString()
	{
		return "respReq : " + respReq + " id " + id + " lcaComm :" + lcaCom;
	}
	
	public static void main( String[] args )
	{
		
	}
	
	public String getId()
	{
		return id;
	}

	public String getLcaCom()
	{
		return lcaCom;
	}

	public String getRespReq()
	{
		return respReq;
	}

	public void setId( String id )
	{
		this.id = id;
	}

	public void setLcaCom( String lcaCom )
	{
		this.lcaCom = lcaCom;
	}

	public void setRespReq( String respReq )
	{
		this.respReq = respReq;
	}

}
