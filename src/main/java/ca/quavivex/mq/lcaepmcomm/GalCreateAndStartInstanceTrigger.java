/*
 * Relays a process-start request from one MQ queue manager to the workflow server and sends the
 * workflow's reply back to the requester. createAndStart drives the flow: it reads the request,
 * rewrites it through resolveInstantiateMessage, searchAndPopulateProcessName, searchAndPopulateIO
 * and updateDSwithIOValue, puts the result to the workflow queue, waits for the correlated reply
 * and forwards it. Queue names, queue managers and the database login come from
 * CreateAndStart.properties, loaded once in the constructor. The static objectUUID and objectType
 * carry values out of the request parsing into the data-structure rewrite. populatePreReqIO,
 * getProcessController and populateIOController keep the GWFPreReqIO and GWFIOController tables,
 * each over its own JDBC connection.
 */
package ca.quavivex.mq.lcaepmcomm;

import ca.quavivex.GalException;
import ca.quavivex.UUIDGenerator;
import ca.quavivex.epm.core.ang.AutoNameGenerator;
import ca.quavivex.lcalistener.GalQueueManager;
import ca.quavivex.reporting.IDBConstant;

import com.ibm.mq.MQMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class GalCreateAndStartInstanceTrigger {

	public String processName = null;

	/** EPM Instantiate Incoming Queue from LCA*/
	private String instantiateQ;

	/**Incoming Queue from EPM to MQWF for ExecuteXML REST*/
	private String exeXmlInputQ;

	/** Response QueueName from MQWF to LCA in EPM server*/
	private String instantiateReplyQ;

	/** EPM XMQ Q manager*/
	private String inputQM;

	/** EPM Instantiate response Q to LCA*/
	private String responseQ;

	/** Queue Manager from which EPM Requests will Queue to workflow*/
	private String wfQM;

	/** Queue Manager at which the workflow server queues response to EPM*/
	private String outputQM;

	private String loop_interval;

	private String wfuser;

	/**
	 * Static and shared by every instance; set only when the request contains the tag, so a
	 * request without it keeps the value from an earlier request.
	 */
	public static String objectUUID;
	public static String objectType;

	/**
	 * Message ID of the request read from the input queue, passed on when the reply is put so the
	 * requester can match it.
	 */
	public byte[] msgID;
	public String replyToQM;
	public String replyToQ;
	private String outputReceiverQ;

	private GalQueueManager qmgr = null;
	private String dbDriver = null;
	private String dbUrl = null;
	private String dbPass = null;
	private String dbUser = null;

	/**
	 * Constructor
	 */
	public GalCreateAndStartInstanceTrigger() {
		// All fields are filled from the properties resource here; a missing key leaves its field
		// null.
		Properties props = new Properties();

		try {
			props.load(this.getClass().getResourceAsStream("/CreateAndStart.properties"));
			instantiateQ = props.getProperty("REQ_INPUT_QUEUE");

			exeXmlInputQ = props.getProperty("REQ_WF_QUEUE");

			instantiateReplyQ = props.getProperty("REQ_REPLY_QUEUE");

			inputQM = props.getProperty("INPUT_QUEUE_MANAGER");

			responseQ = props.getProperty("REQ_OUTPUT_QUEUE");

			wfQM = props.getProperty("WF_QUEUE_MANAGER");

			outputQM = props.getProperty("OUTPUT_QUEUE_MANAGER");

			wfuser = props.getProperty("WFUSER");

			outputReceiverQ = props.getProperty("OUTPUT_RECEIVER_Q");

			this.dbDriver = props.getProperty("DB_DRIVER");
			this.dbUrl = props.getProperty("DB_URL");
			this.dbUser = props.getProperty("DB_USER");
			this.dbPass = props.getProperty("DB_PASSWORD");
			this.loop_interval = props.getProperty("LOOP_INTERVAL");
		} catch (IOException e) {
			// An IOException while loading ends the whole process with exit status -1 rather than
			// leaving an object with unset queue names.
			System.out.println("[GalCreateAndStartInstanceTrigger] ERROR GETTING THE PROPERTIES FILE.");
			e.printStackTrace();
			System.exit(-1);
		}

	}

	public void createAndStart() {
		int waitInterval = 0;
		String inputXMLMessage = null;
		try {

			// Three queue managers are used in turn: inputQM for the request, wfQM for the
			// workflow round trip, and inputQM again for the response. Each gets a fresh
			// connection that is committed and disconnected before the next step.
			qmgr = new GalQueueManager(inputQM);

			/** get the message from the EPM input queue**/
			MQMessage ret = qmgr.getMessage(instantiateQ, waitInterval);

			this.msgID = ret.messageId;

			int messageLength = ret.getMessageLength();
			this.replyToQM = ret.replyToQueueManagerName;
			this.replyToQ = ret.replyToQueueName;
			inputXMLMessage = ret.readString(messageLength);
			inputXMLMessage = resolveInstantiateMessage(inputXMLMessage);
			// This commit removes the request from instantiateQ before anything goes to the
			// workflow, so a later failure in this method does not bring the request back.
			qmgr.commit();
			qmgr.disconnect();
			System.out.println("disconnected from EPMQM");

			qmgr = new GalQueueManager(wfQM);
			// Reply-to fields are set before the put so that the workflow server answers on
			// instantiateReplyQ, where the reply is read below.
			qmgr.setReplyToQueueManager(wfQM);
			qmgr.setReplyToQueueName(instantiateReplyQ);

			/** put the Instantiate message to the WF Input Queue*/
			byte[] correlId = qmgr.putStringXML(exeXmlInputQ,
					inputXMLMessage, 0, null, wfuser);

			System.out.println("Instantiate Message delivered to MQWF "
					+ inputXMLMessage);

			System.out.println("CorrelID of Instantiate Message delivered to MQWF "
					+ new String(correlId));

			qmgr.commit();
			qmgr.disconnect();

			// The reply is picked out by the correlation ID returned from the put, so replies
			// meant for other requests on the same queue are not consumed.
			qmgr = new GalQueueManager(wfQM);

			System.out.println("instantiateReplyQ :" + instantiateReplyQ);
			/** get the response from the workflow server for process instance*/
			String instResponseMessage = qmgr.getString(instantiateReplyQ,
					correlId, 20000);
			System.out.println("Instantiate Response Message from MQWF "
					+ instResponseMessage);
			qmgr.commit();
			qmgr.disconnect();
			// Both evaluate calls only parse and print; their return values are not kept, and the
			// reply is forwarded unchanged.
			evaluateProcessUID(instResponseMessage);

			evaluateProcessTemplate(instResponseMessage);
			qmgr = new GalQueueManager(inputQM);

			// Reply-to on the forwarded response points at outputReceiverQ on outputQM.
			qmgr.setReplyToQueueManager(outputQM);
			qmgr.setReplyToQueueName(outputReceiverQ);
			/** put the process instance response to MQEPM to LCA response Q*/

			qmgr.putString(responseQ, instResponseMessage,
					(short) 2, msgID);
			qmgr.commit();
			qmgr.disconnect();

		} catch (Exception e) {
			// Any exception ends the cycle here; it is printed and not rethrown, so main exits
			// normally.
			System.out.println("Error at GalCreateAndStartInstanceTrigger::createAndStart() " + e.getMessage());

			e.printStackTrace();
		}

	}

	/**
	 *
	 * @param msg incoming request from LCA
	 * @return                          EPM Request Instantiate Process in XML
	 */
	public static String resolveInstantiateMessage(String msg) throws Exception {
		String retMsg = "";

		try {

			System.out.println("Incoming Instantiation Message from LCA "
					+ msg);
			System.out.println("Parsing the message to get the WFMessage \n");
            String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
			String openWFMsg = "<WfMessage>";
			String closeWFMsg = "</WfMessage>";
			// Takes the text between the first WfMessage tags. For example,
			// "<a><WfMessage>X</WfMessage>" gives a start of 3 + 11 = 14 and an end of 15, so the
			// result is "X". A missing closing tag makes indexOf return -1 and substring throws.
			retMsg = msg.substring(msg.indexOf(openWFMsg) + openWFMsg.length(),
					msg.indexOf(closeWFMsg));
			System.out.println("WfMessage is \n" + openWFMsg + retMsg
					+ closeWFMsg);

			// The WfMessage element is rebuilt with an XML declaration in front; everything
			// outside the element is dropped from the forwarded message.
			retMsg = xmlHeader + openWFMsg + retMsg + closeWFMsg;

			/** abstracting the FMC Input Object UUID**/
			String openInputObjectUUID = "<InputObjectUUID>";
			String closeInputObjectUUID = "</InputObjectUUID>";
			if (msg.indexOf(openInputObjectUUID) != -1
					&& msg.indexOf(closeInputObjectUUID) != -1) {
				objectUUID = msg.substring(msg.indexOf(openInputObjectUUID)
						+ openInputObjectUUID.length(), msg
						.indexOf(closeInputObjectUUID));
			}
			System.out.println("inputObjectUUID is : " + objectUUID);

			String openInputObjectType = "<InputObjectType>";
			String closeInputObjectType = "</InputObjectType>";
			if (msg.indexOf(openInputObjectType) != -1
					&& msg.indexOf(closeInputObjectType) != -1) {
				objectType = msg.substring(msg.indexOf(openInputObjectType)
						+ openInputObjectType.length(), msg
						.indexOf(closeInputObjectType));
			}
			System.out.println("inputObjectType is : " + objectType);

			System.out.println("inputObjectValue is : " + objectUUID);

			/** evaluating the process name*/
	        retMsg = searchAndPopulateProcessName(retMsg);

           retMsg  = searchAndPopulateIO(retMsg, objectType, objectUUID);

		} catch (Exception e) {
			// Passed on, so that no empty or partial message goes to the workflow.
			throw e;

		}
		return retMsg;
	}
	public static String searchAndPopulateIO(String WFMsg, String objType, String objUUID ) throws Exception{
		String finalString = "";
	  	String openTag = "<ProcInstInputData>";
		String closeTag = "</ProcInstInputData>";

      //process template name
        String openProcTempl = "<ProcTemplName>";
		String closeProcTempl = "</ProcTemplName>";
		String procTemplName = "";

		try{
	        // The template name picks the resource /datastructures/<name>.xml, which supplies the
	        // body placed inside ProcInstInputData.
	        procTemplName = WFMsg.substring(WFMsg.indexOf(openProcTempl) + openProcTempl.length(), WFMsg.indexOf(closeProcTempl));

			String resource = "/datastructures/"+procTemplName+".xml";
			System.out.println("resource is : "+ resource );
            String dsString = "";
			BufferedReader br = null;

			try {
				// If the resource does not exist, getResourceAsStream returns null and the reader
				// construction throws; the finally block then returns the message unchanged.
				br = new BufferedReader(new InputStreamReader(GalCreateAndStartInstanceTrigger.class.getResourceAsStream(resource))) ;
				String currentLine;
			    StringBuffer buff  = new StringBuffer();
				while ((currentLine = br.readLine()) != null){
					// Lines are joined without line separators, so the data structure ends up as
					// one line of text.
					buff.append(currentLine);
					System.out.println("element is : "+ currentLine );
				}

				br.close();

				dsString = buff.toString();
			} catch (IOException e) {
				throw e;
			}

             dsString = updateDSwithIOValue(dsString, objType, objUUID);

            // Everything between the first ProcInstInputData open tag and the first close tag is
            // replaced by the loaded data structure; both tags are kept.
            String preString = WFMsg.substring(0, WFMsg.indexOf(openTag) + openTag.length());
            String postString = WFMsg.substring(WFMsg.indexOf(closeTag ));
            WFMsg = preString + dsString + postString;
		} catch(Exception e){
			throw e;
		} finally{
			// any failure falls back to the unchanged message
			return WFMsg;
		}
	}

	public static String searchAndPopulateProcessName(String WFMsg)   throws Exception{

        String openTag = "<ProcInstName>";
		String closeTag = "</ProcInstName>";
		String preString = "";
		String postString = "";
		String procInstName = "";

		String openProcessTag = "<ProcTemplName>";
		String closeProcessTag = "</ProcTemplName>";
		String processName = "";

		try{

			// The generated instance name is derived from the template name, and it replaces the
			// contents of the first ProcInstName element.
			processName = WFMsg.substring(WFMsg.indexOf(openProcessTag) + openProcessTag.length(), WFMsg.indexOf(closeProcessTag));

			preString = WFMsg.substring(0, WFMsg.indexOf(openTag) + openTag.length());
			postString = WFMsg.substring(WFMsg.indexOf(closeTag ));

			boolean unique = false;

			// Generates names until one has no match in FMC.PROCESS_INST. Each attempt opens a new
			// connection using the IDBConstant settings, not the properties-file settings.
			while(!unique){
				System.out.println("Now generating unique Process Name");
				procInstName = AutoNameGenerator.getAutogeneratedName(processName, false);

				Connection con = null;
				PreparedStatement statement = null;
				ResultSet rs     = null;

				con = DriverManager.getConnection( IDBConstant.DB_URL, IDBConstant.DB_UID, IDBConstant.DB_PASSWORD );

				// The comparison is LIKE with no wildcard added, so it matches the name exactly
				// unless the generated name itself contains % or _.
				String query = "SELECT * from FMC.PROCESS_INST where NAME LIKE ?";
				statement = con.prepareStatement(query);
				statement.setString(1, procInstName);

				rs = statement.executeQuery();

				unique = !rs.next();

				rs.close();
				statement.close();
				con.close();
			}

			System.out.println("Generated Process Name is " + procInstName);

			WFMsg = preString + procInstName + postString;

		} catch (Exception e) {
			System.out.println("Exception in GalCreateAndStartInstanceTrigger : "+ e.getMessage());
			e.printStackTrace();
			throw e;
		}finally{
			// any failure falls back to the unchanged message
			return WFMsg;
		}
	}

   	public static String updateDSwithIOValue(String dsString, String objectType, String objectUUID){
		String openENO = "<ENOType>";
		String closeENO = "</ENOType>";
		String openObjUUID = "<ENOValue>";
		String closeObjUUID = "</ENOValue>";

		// Only the first ENOType/ENOValue pair is rewritten, and ENOValue must follow the ENOType
		// close tag. For "<ENOType>t</ENOType><ENOValue>v</ENOValue>" the pieces are "<ENOType>",
		// "</ENOType><ENOValue>" and "</ENOValue>", giving objectType and objectUUID in place of t
		// and v. A null argument is written as the text "null".
		if(dsString.indexOf(openENO) != -1){
			String preString = dsString.substring(0,dsString.indexOf(openENO) + openENO.length());
			String postString = dsString.substring(dsString.indexOf(closeENO), dsString.indexOf(openObjUUID) + openObjUUID.length());
			String carryOverString = dsString.substring(dsString.indexOf(closeObjUUID));
			dsString = preString + objectType + postString + objectUUID + carryOverString;
		}
		return dsString;
	}

	/**
	 *
	 * @param instanceOutMsg
	 * @return          Process Template Name
	 */
	public String evaluateProcessTemplate(String instanceOutMsg) {

		System.out.println("Parsing the message to get the WFMessage \n");
		String pName = "";
		String openProcTemplName = "<ProcTemplName>";
		String closeProcTemplName = "</ProcTemplName>";
		// Returns an empty string when either tag is absent, instead of throwing.
		if (instanceOutMsg.indexOf(openProcTemplName) != -1
				&& instanceOutMsg.indexOf(closeProcTemplName) != -1)
			pName = instanceOutMsg.substring(instanceOutMsg
					.indexOf(openProcTemplName)
					+ openProcTemplName.length(), instanceOutMsg
					.indexOf(closeProcTemplName));

		System.out.println("ProcessTemplateName is \n" + pName);

		return pName;
	}

	/**
	 *
	 * @param instanceOutMsg
	 * @return Process Instance UID
	 */
	public String evaluateProcessUID(String instanceOutMsg) {

		System.out.println("Parsing the message to get the WFMessage \n");
		String processUID = "";
		String openProcInstID = "<ProcInstID>";
		String closeProcInstID = "</ProcInstID>";
		// Same tag extraction as evaluateProcessTemplate, applied to ProcInstID.
		if (instanceOutMsg.indexOf(openProcInstID) != -1
				&& instanceOutMsg.indexOf(closeProcInstID) != -1)
			processUID = instanceOutMsg.substring(instanceOutMsg
					.indexOf(openProcInstID)
					+ openProcInstID.length(), instanceOutMsg
					.indexOf(closeProcInstID));

		System.out.println("ProcessUID is \n" + processUID);

		return processUID;
	}

	/**
	 * Method populatePreReqIO.

	 *
	 * @param taskUID
	 * @param processUID
	 * @param objectUUID
	 * @param objectType
	 * @param userName
	 * @return boolean
	 * @throws Exception
	 */
	public boolean populatePreReqIO(String processUID, String taskUID, String objectUUID, String objectType, String userName)
	throws Exception

{

		// Auto-commit is turned off so that the GWFPreReqIO insert becomes durable only at the
		// explicit commit below, or is undone by a rollback.
		Connection connection = getConnection();
		//set auto commit to false, autocommit is set to true by default
		connection.setAutoCommit(false);
		boolean controllerPopulated = false;

		//process UID check
		if (processUID == null || "".equals(processUID.trim()))
		{
			closeAllDBStuff(connection, null, null);
			throw new GalException("Invalid processUID ");
		}


		String myProcessUid = "";

		// Stays FALSE when objectUUID is null or blank; no controller lookup or controller insert
		// happens then.
		String isControlled = "FALSE";

		//check if it is a controller
		if (objectUUID != null && !"".equals(objectUUID.trim()))
		{
			// Returns null for a null UUID or when no row matches; an SQL error throws.
			String oldProcessUID = getProcessController(objectUUID);
			System.out.println("controller:"+oldProcessUID);

			if ((oldProcessUID != null) && !"".equals(oldProcessUID))
			{
				isControlled = "TRUE";
				controllerPopulated = true;
			}
			else
			{
				// No existing controller for the object, so this process becomes its controller.
				// controllerPopulated stays false, which triggers the GWFIOController insert after
				// the PreReqIO row is written.
				oldProcessUID = processUID;
				isControlled = "TRUE";
			}
			myProcessUid = oldProcessUID;
		}

		String id = UUIDGenerator.getUUID();

		PreparedStatement statement = null;
		ResultSet resultSet = null;

		String query =
			"INSERT INTO portal.GWFPreReqIO " +
			"(ID,activityUID,processUID,objectUUID,type,username,isEvaluated,description,datecreated,Isinput,Isoutput,isControlled)" +

				" VALUES (?,?,?,?,?,?,'FALSE','Inserted at the start of the process via messaging backbone',CURRENT TIMESTAMP,'TRUE','FALSE',?)";

		try
		{
		statement = connection.prepareStatement(query);
		statement.setString(1, id);
		// String.valueOf turns a null argument into the text "null", so null values are stored as
		// that string rather than as SQL NULL.
		statement.setString(2, String.valueOf(taskUID));
		statement.setString(3, String.valueOf(processUID));
		statement.setString(4, String.valueOf(objectUUID));
		statement.setString(5, String.valueOf(objectType));
		statement.setString(6, String.valueOf(userName));
		statement.setString(7, isControlled);
		statement.executeUpdate();
		if(null != objectUUID && null != myProcessUid && !"".equals(myProcessUid) && !"".equals(objectUUID) && isControlled.equals("TRUE") && controllerPopulated == false)
		{
			// populateIOController writes over its own connection, which is left in the JDBC
			// default auto-commit mode, so the rollbacks below do not undo this row.
			populateIOController(myProcessUid, objectUUID);
		}

		connection.commit();
		}catch (SQLException se){
			// Every failure rolls back the PreReqIO insert and is rethrown as a GalException; the
			// finally block then closes the connection.
			connection.rollback();
			throw new GalException("SQL Error GalCreateAndStartInstanceTrigger::populatePreReqIO ", se.getMessage());
		}
		catch (Exception e)
		{
			connection.rollback();
			throw new GalException(e.getMessage());

		}
		finally{
				closeAllDBStuff(connection, statement, resultSet);
		}
		return true;
	}

	/**
	 * Method getConnection.

	 *
	 * @return Connection
	 * @throws Exception
	 */
	private Connection getConnection() throws Exception{
		Connection connection = null;

		try
		{
			// Loads the driver class named in the properties before every connection; a bad class
			// name is printed and rethrown.
			java.lang.Class.forName(dbDriver).newInstance();
		}
		catch (Exception e)
		{
			System.out.println("[GalCreateAndStartInstanceTrigger] could not instanciate the JDBC driver (" + dbDriver + ")");
			throw e;
		}

		try
		{

			System.out.println("URL:"+this.dbUrl);
			System.out.println("UID:"+this.dbUser);

			// Uses the properties-file database settings, unlike the name-uniqueness check, which
			// uses IDBConstant.
			connection = DriverManager.getConnection(this.dbUrl, this.dbUser, this.dbPass);
		}
		catch (SQLException e)
		{
			System.out.println("Unable to connect to the DB, please check the driver, the url and the user password");
			System.out.println("ERROR MESSAGE: " + e.getMessage());
			throw e;
		}
		return connection;
	}



	/**
	 * Method getProcessController.

	 *
	 * @param objUUID
	 * @return String
	 * @throws GalException
	 */
	public String getProcessController(String objUUID) throws GalException {
        String processUID = null;
        ResultSet resultSet = null;
        PreparedStatement statement = null;
        Connection connection = null;

        String query = " SELECT processUID FROM portal.GWFIOController ";

        try
		{
            connection = getConnection();
        }
		catch (Exception e)
		{
			throw new GalException(e.getMessage());

		}
		try
        {

			// A null UUID returns null without a query; the connection opened above is still
			// closed by the finally block.
			if (objUUID != null)
			{
				statement = connection.prepareStatement(query + " WHERE objectUUID = ?");
				statement.setString(1, objUUID);
	            resultSet = statement.executeQuery();
				// Only the first matching row is read; no match leaves processUID null.
				if (resultSet.next())
				{
					processUID = resultSet.getString(1);
				}

			}
			else
			{
				return null;
			}


		}catch (SQLException sqle)
		{
			sqle.printStackTrace();
			throw new GalException(sqle.getMessage());
		}
		finally{
			closeAllDBStuff(connection, statement, resultSet);

		}
		return processUID;

	}


	/**
	 * Method populateIOController.

	 *
	 * @param processUID
	 * @param objectUUID
	 * @throws GalException
	 */
	public boolean populateIOController(String processUID, String objectUUID) throws GalException

	{

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		String query =
			"INSERT INTO portal.GWFIOController " +
			"(objectUUID,processUID)" +
				" VALUES (?,?)";
		try{
			connection = getConnection();
			statement = connection.prepareStatement(query);
			// Each call inserts a new row; this method makes no check for an existing mapping for
			// the same object.
			statement.setString(1, String.valueOf(objectUUID));
			statement.setString(2, String.valueOf(processUID));
			statement.executeUpdate();
		}catch (SQLException se){
			throw new GalException("Error at  GalCreateAndStartInstanceTrigger::populateIOController", se.getMessage());
		}
		catch (Exception e)
		{

			throw new GalException(e.getMessage());

		}
		finally{
				closeAllDBStuff(connection, statement, resultSet);
		}
		return true;
	}




	/**
	 *
	 * @param connection
	 * @param statement
	 * @param resultSet
	 */
	private void closeAllDBStuff(Connection connection, Statement statement, ResultSet resultSet) {
		// Closes in the order result set, statement, connection. Null arguments are skipped and
		// close errors are ignored, so a failure on one still lets the others close.
		if (resultSet != null)
		{
			try {resultSet.close();} catch (SQLException e) {}
		}
		if (statement != null)
		{
			try {statement.close();} catch (SQLException e) {}
		}
		if (connection != null)
		{
			try {connection.close();} catch (SQLException e) {}
		}

	}

	/**
	 * Method main.

	 *
	 * @param args
	 */
	public static void main(String[] args)
	{

		// Runs exactly one read–forward–reply cycle and then returns.
		new GalCreateAndStartInstanceTrigger().createAndStart();

	}

}
