package ca.quavivex.lcalistener;

import ca.quavivex.UUIDGenerator;

import com.ibm.mq.MQC;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMD;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/**
 * This class is utility class wrapping MQSeries manager
 * functions.
 */
public class GalQueueManager {

  private String strQMgr = null;
  /**
   * The connection is static and shared by every instance, while strQMgr is per instance. Any
   * constructor, setQueueManager or disconnect call on one instance replaces or drops the
   * connection that all the others use.
   */
  private static MQQueueManager qMgr = null;
  private String replyToQueueName;
  private String replyToQueueManager;

  private static GalQueueManager instance;

  /**
   *  Create an instance of GalQueueManager
   */
  public GalQueueManager() {
    strQMgr = null;
    disconnect();
  }

  /**
   * A singleton factory call
   */
  public static GalQueueManager getInstance(String qmanager) {
    // A new instance is built when there is none or no connection is open. If connecting fails,
    // qMgr stays null and null is returned. While a connection is open, the existing instance is
    // returned and the qmanager argument is ignored.
    if (instance == null || qMgr == null)
      instance = new GalQueueManager (qmanager);
    if (qMgr == null)
      instance = null;
    return instance;
  }
  /**
   *  Create an instance of GalQueueManager
   Use named queue manager.
   */
  public GalQueueManager(String qmanager) {
    setQueueManager(qmanager);
  }
  /**
   *  Set queue manager name for default connection
   * and connect to it.
   * Use named queue manager.
   * If another connection was current, disconnect.
   */
  public void setQueueManager(String qmanager) {
    // MQEnvironment fields are static, so these settings apply to every later connection in the
    // JVM. A null hostname makes MQQueueManager connect in bindings mode rather than as a client.
    MQEnvironment.hostname = null;
    MQEnvironment.port = 1420;
    MQEnvironment.channel = null;
    try {
      // disconnect() clears strQMgr, so the new name must be assigned after it, not before.
      disconnect();
      strQMgr = qmanager;
      if (strQMgr != null)
        qMgr = new MQQueueManager(strQMgr);
    } catch (MQException ex) {
      System.out.println("An MQSeries error occured" + ex.toString());
    }
  }
  /**
   *  Set queue manager name and client connection
   * parameters, then connect.
   * Use named queue manager.
   * If another connection was current, disconnect.
   * @return true for successful operation
   */
  public boolean setQueueManager(String qmanager, String hostname, int port, String channel) {
    MQEnvironment.hostname = hostname;
    MQEnvironment.port = port;
    MQEnvironment.channel = channel;
    // This transport entry stays in the static properties table; the one-argument overload does
    // not remove it.
    MQEnvironment.properties.put(
        MQC.TRANSPORT_PROPERTY, MQC.TRANSPORT_MQSERIES);
    try {
      disconnect();
      strQMgr = qmanager;
      if (strQMgr != null)
        qMgr = new MQQueueManager(strQMgr);
      // This also returns true when qmanager is null, in which case no connection is left open.
      return true;
    } catch (MQException ex) {
      System.out.println("An MQSeries error occured" + ex.reasonCode);
      return false;
    }
  }
  /**
   *  @return name of reply-to queue manager used for
   *  outgoing messages.
   */
  public String getReplyToQueueManager() {
    return replyToQueueManager;
  }
  /**
   *  @return name of queue associated with last message read
   */
  public String getReplyToQueueName() {
    return replyToQueueName;
  }
  /**
   * Put message on indicated queue
   * @param qname Queue to update
   * @param message to put on queue.
   * @return true for successful operation
   */

  public boolean putMessage(String qname, MQMessage message) {
    try {
      MQQueue queue =
          getQueue(qname, MQC.MQOO_OUTPUT);
      queue.put(message);
      queue.close();
      return true;
    } catch (MQException ex) {
      System.out.println("An MQSeries error occured :"
          + ex.reasonCode);
      return false;
    }
  }
  /**
   * Put message on indicated queue
   * @param qname Queue to update
   * @param text text of message.
   * @param isReply message is reply
   * @return true for successful operation
   */

  public boolean putString(
          String qname,
          String text,
          boolean isReply) {
    MQMessage message;
    MQQueue queue =
        getQueue(qname, MQC.MQOO_OUTPUT);
    try {
      message = new MQMessage();
      MQPutMessageOptions pmo = new MQPutMessageOptions();
      // Under syncpoint the message becomes visible only after commit(); backout() discards it.
      pmo.options = MQC.MQPMO_SYNCPOINT;
      message.format = MQC.MQFMT_STRING;
      message.persistence = MQC.MQPER_PERSISTENT;
      message.characterSet = 1208;   // unicode
      message.messageType = MQC.MQMT_DATAGRAM;
      if (isReply) {
        message.messageType = MQC.MQMT_REPLY;
        pmo.resolvedQueueName =
            replyToQueueName != null ? replyToQueueName : "";
      }
      if (replyToQueueName == null)
        message.replyToQueueName = "";
      else
        message.replyToQueueName = replyToQueueName;
      // When no reply-to queue manager is set, the name of the connected queue manager is used.
      if (replyToQueueManager == null)
        message.replyToQueueManagerName = strQMgr;
      else
        message.replyToQueueManagerName = replyToQueueManager;
      // put UserId to the message
      message.userId = "ADMIN";
      message.writeString(text);
      queue.put(message, pmo);
      queue.close();
      System.err.println("UserID is :" + message.userId);
      return true;
    } catch (MQException ex) {
      System.out.println("An MQSeries error occured :"
          + ex.reasonCode);
      return false;
    } catch (IOException ex) {
      System.out.println("An error occured " + ex);
      return false;
    }
  }

  public boolean putXMLString(
              String qname,
              String text,
              boolean isReply,
            String userId) {
    MQMessage message;
    MQQueue queue =
        getXMLQueue(qname, MQC.MQOO_OUTPUT | MQC.MQOO_SET_IDENTITY_CONTEXT, userId);
    try {
      message = new MQMessage();
      MQPutMessageOptions pmo = new MQPutMessageOptions();
      // SET_IDENTITY_CONTEXT lets the userId set below be sent as the message identity rather than
      // the connection's; the queue is opened with the matching MQOO_SET_IDENTITY_CONTEXT.
      pmo.options = MQC.MQPMO_SYNCPOINT | MQC.MQPMO_SET_IDENTITY_CONTEXT;
      message.format = MQC.MQFMT_STRING;
      message.persistence = MQC.MQPER_PERSISTENT;
      message.characterSet = 1208;   // unicode
      message.messageType = MQC.MQMT_DATAGRAM;
      if (isReply) {
        message.messageType = MQC.MQMT_REPLY;
        pmo.resolvedQueueName =
            replyToQueueName != null ? replyToQueueName : "";
      }
      if (replyToQueueName == null)
        message.replyToQueueName = "";
      else
        message.replyToQueueName = replyToQueueName;
      if (replyToQueueManager == null)
        message.replyToQueueManagerName = strQMgr;
      else
        message.replyToQueueManagerName = replyToQueueManager;

      message.userId = userId;
      message.writeString(text);
      queue.put(message, pmo);
      queue.close();
      return true;
    } catch (MQException ex) {
      System.out.println("An MQSeries error occured :"
          + ex.reasonCode);
      return false;
    } catch (IOException ex) {
      System.out.println("An error occured " + ex);
      return false;
    }
  }


  /**
   * Get message from indicated queue
   * @param qname Queue to update
   * @return message from queue,  or null if nothing available
   */
  public MQMessage getMessage(String qname, int waitInterval) throws Exception {
    MQQueue queue = getQueue(qname, MQC.MQOO_INPUT_AS_Q_DEF);
    MQMessage message = new MQMessage();
    try {
      MQGetMessageOptions gmo = new MQGetMessageOptions();
      // The flags are distinct bits, so + gives the same value as |. Under syncpoint the message
      // is removed only on commit() and is restored by backout().
      gmo.options = MQC.MQGMO_SYNCPOINT + MQC.MQGMO_WAIT;
      gmo.waitInterval = waitInterval;
      queue.get(message, gmo);
      // This keeps the reply-to queue of the last message read. Later puts use it as their reply
      // target, so a get and the reply that follows must not be interleaved with other reads.
      setReplyToQueueName(message.replyToQueueName);
      return message;
    } catch (MQException ex) {
      // Null means either that no message arrived within waitInterval or that some other MQ error
      // occurred (the error is printed). A truncated message is instead raised as an Exception
      // that carries the text read.
      if (ex.reasonCode == MQException.MQRC_NO_MSG_AVAILABLE) {
        return null;
      } else if (ex.reasonCode == MQException.MQRC_TRUNCATED_MSG_ACCEPTED) {
        int messagelength = message.getTotalMessageLength();
        throw new Exception(message.readString(messagelength));
      } else {
        System.out.println("An MQSeries error occured "
            + ex.reasonCode);
      }
      return null;
    } finally {
      try {
        queue.close();
      } catch (MQException ex) {
      }
    }

  }
  /**
   * Get message from indicated queue
   * @param qname Queue to update
   * @return text (notnull) of string message
   *  from queue,  or null if nothing available
   */
  public String getString(String qname) {
    MQQueue queue = getQueue(qname, MQC.MQOO_INPUT_AS_Q_DEF);
    try {
      MQMessage message = new MQMessage();
      MQGetMessageOptions gmo = new MQGetMessageOptions();
      // Without MQGMO_WAIT the get returns at once. An empty queue is then reported as an MQ error
      // and null is returned.
      gmo.options = MQC.MQGMO_SYNCPOINT;
      queue.get(message, gmo);
      int length = message.getMessageLength();
      setReplyToQueueName(message.replyToQueueName);
      byte[] data = new byte[length];
      for (int i = 0; i < length; ++i) {
        data[i] = message.readByte();
      }
      // The bytes are decoded with the JVM default charset, not with the message's characterSet.
      return new String(data);
    } catch (MQException ex) {
      System.out.println("An MQSeries error occured "
          + ex.reasonCode);
      return null;
    } catch (IOException ex) {
      System.out.println("An error occured " + ex);
      return null;
    } finally {
      try {
        queue.close();
      } catch (MQException ex) {
      }
    }
  }
  /**
   * Get message from indicated queue
   * @param qname Queue to update
   * @param waitInterval number of milliseconds to
   * wait for next message before return;
   * 0 => return immediately,
   * MQC.MQWI_UNLIMITED wait forever
   * @return text of string message from queue,
   * or null if nothing available before the end of
   * the wait interval.
   */
  public String getString(String qname, int waitInterval) {
    MQQueue queue = getQueue(qname, MQC.MQOO_INPUT_AS_Q_DEF);
    try {
      MQMessage message = new MQMessage();
      MQGetMessageOptions gmo = new MQGetMessageOptions();
      gmo.options = MQC.MQGMO_SYNCPOINT + MQC.MQGMO_WAIT;
      gmo.waitInterval = waitInterval;
      queue.get(message, gmo);
      int length = message.getMessageLength();
      setReplyToQueueName(message.replyToQueueName);
      byte[] data = new byte[length];
      for (int i = 0; i < length; ++i) {
        data[i] = message.readByte();
      }
      return new String(data);
    } catch (MQException ex) {
      System.out.println("An MQSeries error occured "
          + ex.reasonCode);
      return null;
    } catch (IOException ex) {
      System.out.println("An error occured " + ex);
      return null;
    } finally {
      try {
        queue.close();
      } catch (MQException ex) {
      }
    }
  }
  /**
   * Get message from indicated queue
   * @param qname Queue to update
   * @param waitInterval number of milliseconds to
   * wait for next message before return;
   * 0 => return immediately,
   * MQC.MQWI_UNLIMITED wait forever
   * @return text of string message from queue,
   * or null if nothing available before the end of
   * the wait interval.
   */
  public String getStringCorrelIdMatch(
          String qname,
          int waitInterval) {
    MQQueue queue
        = getQueue(
                qname,
                MQC.MQOO_INPUT_AS_Q_DEF);
    try {
      MQMessage message = new MQMessage();
      MQGetMessageOptions gmo = new MQGetMessageOptions();
      gmo.options = MQC.MQGMO_SYNCPOINT + MQC.MQGMO_WAIT;
      gmo.waitInterval = waitInterval;
      gmo.matchOptions = MQC.MQMO_MATCH_CORREL_ID;
      queue.get(message, gmo);
      int length = message.getMessageLength();
      setReplyToQueueName(message.replyToQueueName);
      byte[] data = new byte[length];
      for (int i = 0; i < length; ++i) {
        data[i] = message.readByte();
      }
      return new String(data);
    } catch (MQException ex) {
      System.out.println("An MQSeries error occured "
          + ex.reasonCode);
      return null;
    } catch (IOException ex) {
      System.out.println("An error occured " + ex);
      return null;
    } finally {
      try {
        queue.close();
      } catch (MQException ex) {
      }
    }
  }
  /**
   * Empty queue, returning string array of messages and diagnostics.
   * Also returns arrays of message Id, reply queue and reply
   * queue manager
   * @param qname Queue to update
   * @param messages array of message text
   * @param replyToNames array of names of reply queues
   * @param replyToManager array of names of
   * queue managers for replies
   * @return array of error messages for client
   * @return messages.length = messageId.length = replyToNames.length
   * = replyToManager.length = the number of messages to be read
   * or at least the depth of the queue
   */

  public String[] getArrayString(
          String qname,
          String[] messages,
          byte[][] messageIds,
          String[] replyToNames,
          String[] replyToManagers) {
    MQMessage message;
    MQQueue queue =
        getQueue(qname, MQC.MQOO_INPUT_AS_Q_DEF);
    // The arrays are sized from the depth at the moment of the call, so messages that arrive
    // during the loop are left on the queue. No more are read than the caller's arrays hold, and
    // none when the depth can't be read (-1).
    long nunread = Math.max(0, Math.min(depth(qname), messages.length));
    String[] results = new String[(int) nunread];
    // Each result starts as "". It becomes null when its message is read, or holds the exception
    // text when the read fails.
    for (int i = 0; i < results.length; ++i) {
      results[i] = "";
    }
    // Every message is taken under syncpoint, so the caller must commit() to remove the whole
    // batch or backout() to restore it.
    if (nunread > 0) {
      for (int k = 0; k < nunread; ++k) {
        try {

          messages[k] = null;
          message = new MQMessage();
          MQGetMessageOptions gmo = new MQGetMessageOptions();
          gmo.options = MQC.MQGMO_SYNCPOINT;
          queue.get(message, gmo);
          // If the length cannot be read, it stays 0 and an empty text is stored for this message.
          int length = 0;
          try {
            length = message.getMessageLength();
          } catch (IOException ex) {
            ex.printStackTrace();
          }
          setReplyToQueueName(message.replyToQueueName);
          replyToNames[k] =
              message.replyToQueueName;
          replyToManagers[k] =
              message.replyToQueueManagerName;
          messageIds[k] = message.messageId;
          byte[] data = new byte[length];
          for (int i = 0; i < length; ++i) {
            data[i] = message.readByte();
          }
          messages[k] = new String(data);
          results[k] = null;
        } catch (MQException ex) {
          System.out.println("An MQSeries error occured "
              + ex.reasonCode);
          results[k] = ex.getMessage();
        } catch (EOFException ex) {
          results[k] = ex.getMessage();
        } catch (IOException ex) {
          ex.printStackTrace();
          results[k] = ex.getMessage();
        }
      }
      try {
        queue.close();
        return results;
      } catch (MQException ex) {
        ex.printStackTrace();
      } finally {
        try {
          queue.close();
        } catch (MQException ex) {
        }
      }
    } else {
      try {
        queue.close();
      } catch (MQException ex) {
      }
    }
    return results;
  }

  /**
   * @param qname Name of queue
   * @return count of messages in queue
   */
  public long depth(String qname) {
    // getQueue adds MQOO_INQUIRE, which getCurrentDepth needs. The result is -1 on an MQ error.
    MQQueue queue = getQueue(qname, MQC.MQOO_BROWSE);
    try {
      long depth = queue.getCurrentDepth();
      queue.close();
      return depth;
    } catch (MQException ex) {
      System.out.println("An MQSeries error occured "
          + ex.reasonCode);
      return -1;
    }
  }
  /**
   * Are there any messages  in the named queue?
   * @return true if queue exists and is empty.
   * @return false if 1 or more messages are enqueued.
   */
  public boolean isEmpty(String qname) {
    MQQueue queue = getQueue(qname, MQC.MQOO_BROWSE);
    try {
      long depth = queue.getCurrentDepth();
      queue.close();
      return depth == 0;
    } catch (MQException ex) {
      System.out.println("An MQSeries error occured "
          + ex.reasonCode);
      // An MQ error also yields false, so false does not prove that messages are queued.
      return false;
    }
  }
  /**
   *  Disconnect from queue manager.
   * End current connection.
   */
  public void disconnect() {
    try {
      // The name is cleared first. If qMgr.disconnect() throws, qMgr is kept, and only the name is
      // lost.
      strQMgr = null;
      if (qMgr != null) {
        qMgr.disconnect();
        qMgr = null;
      }
    } catch (MQException ex) {
      System.out.println("An error occured "
          + ex.reasonCode);
    }
  }

  /**
   * @param name of queue on current queue manager
   * @return queue for specified options.
   * @return null if queue manager not available
   * or queue doesn't exist.
   */
  public MQQueue getQueue(String qname, int options) {
    // INQUIRE is always added so that the depth can be read from any queue returned here.
    options |= MQC.MQOO_INQUIRE;
    try {
      return qMgr.accessQueue(qname,
          options,
          strQMgr, // queue manager name
          null,      // dynamic queue name
          null);                 // alternate userid
    } catch (MQException ex) {
      System.out.println("An MQSeries error occured "
          + ex.reasonCode);
      return null;
    }
  }

  public MQQueue getXMLQueue(String qname, int options, String altUserid) {
    // The queue is opened with the authority of altUserid rather than that of the connected user.
    options |= MQC.MQOO_INQUIRE | MQC.MQOO_ALTERNATE_USER_AUTHORITY;
    try {
      return qMgr.accessQueue(qname,
          options,
          strQMgr, // queue manager name
          null,      // dynamic queue name
          altUserid);
    } catch (MQException ex) {
      System.out.println("An MQSeries error occured "
          + ex.reasonCode);
      return null;
    }
  }

  /**
   * This backs out every syncpoint get and put made on the shared connection since the last commit
   * or backout.
   */
  public boolean backout() {
    try {
      qMgr.backout();
      return true;
    } catch (MQException e) {
      System.out.println("MQ error : " + e.reasonCode);
    }
    return false;
  }
  /**
   * This commits every syncpoint get and put made on the shared connection since the last commit
   * or backout.
   */
  public boolean commit() {
    try {
      qMgr.commit();
      return true;
    } catch (MQException e) {
      System.out.println("MQ error : " + e.reasonCode);
    }
    return false;
  }

  public void setReplyToQueueManager(String replyToQueueManager) {
    this.replyToQueueManager = replyToQueueManager;
  }

  public void setReplyToQueueName(String replyToQueueName) {
    this.replyToQueueName = replyToQueueName;
  }
  /**
   * Get workitem wait for reply with matching messageId
   * @param qname name of queue to update
   * @param messageId correlation identifier to match
   * @param waitInterval number of milliseconds to
   * wait for next message before return;
   * 0 => return immediately,
   * MQC.MQWI_UNLIMITED wait forever
   * @return text of string message from queue,
   * or null if nothing available before the end of
   * the wait interval.
   */
  public String getString(
          String qname,
          byte[] messageId,
          int waitInterval) {
    System.out.println("333333");
    MQQueue queue =
        getQueue(
                qname,
                MQC.MQOO_BROWSE + MQC.MQOO_INPUT_EXCLUSIVE);
    System.out.println("444444");
    try {
      MQMessage message = new MQMessage();
      MQGetMessageOptions gmo = new MQGetMessageOptions();
      //wait for specified correlID on specified queue
      gmo.options =
          MQC.MQGMO_WAIT;
      gmo.matchOptions = MQC.MQMO_MATCH_CORREL_ID;
      gmo.waitInterval = waitInterval;

      // The correlation id is set to the request's message id so that MQMO_MATCH_CORREL_ID returns
      // only the reply whose correlation id equals that id. putStringXML with type 0 returns such
      // an id, to be passed here.
      message.messageId = messageId;
      message.correlationId = messageId;
      System.out.println("CorrelID to match MQWF Response "
          + new String(messageId));
      queue.get(message, gmo);
      String strcorr =
          new String(message.correlationId);
      System.out.println("The CorrelID is from wf "
          + strcorr);
      int length = message.getMessageLength();

      byte[] data = new byte[length];
      for (int i = 0; i < length; ++i) {
        data[i] = message.readByte();
      }
      return new String(data);
    } catch (IOException ex) {
      System.out.println("An error occured " + ex);
      return null;
    } catch (MQException ex) {
      System.out.println("An MQSeries error occured "
          + ex.reasonCode);
      return null;
    } finally {
      try {
        queue.close();
      } catch (MQException ex) {
      }
    }
  }
  /**
   * This operation puts a text message on a queue as a
   * datagram (0), a request (1) or a reply (2) to the
   * current reply-to queue and queue manager.
   *
   * @param qname: Name of output queue
   * @param text: text of string message
   * @return messageId of the message, or null
   */
  public byte[] putString(
          String qname,
          String text,
          short messageType,
          byte[] correlID) {
    MQQueue queue = getQueue(qname, MQC.MQOO_OUTPUT);
    byte[] mID = null;
    try {
      MQMessage message = new MQMessage();
      MQPutMessageOptions pmo = new MQPutMessageOptions();
      pmo.options = MQC.MQPMO_SYNCPOINT;
      message.format = MQC.MQFMT_STRING;
      message.persistence = MQC.MQPER_PERSISTENT;
      message.characterSet = 1208;   // unicode
      // messageType selects the type: 0 datagram, 1 request, 2 reply. Any other value puts
      // nothing, and null is returned.
      switch (messageType) {
        case 0:
          message.messageType = MQC.MQMT_DATAGRAM;
          message.writeString(text);
          // No message id is given, so the queue manager assigns one on put; it is returned.
          message.messageId = MQC.MQMI_NONE;
          queue.put(message, pmo);
          mID = message.messageId;
          break;
        case 1:
          message.messageType = MQC.MQMT_REQUEST;
          pmo.resolvedQueueName =
              replyToQueueName != null
              ? replyToQueueName
              : "";
          if (replyToQueueName == null)
            message.replyToQueueName = "";
          else
            message.replyToQueueName
                = replyToQueueName;
          if (replyToQueueManager == null)
            message.replyToQueueManagerName =
                strQMgr;
          else
            message.replyToQueueManagerName =
                replyToQueueManager;
          message.writeString(text);
          queue.put(message, pmo);
          // After the put, messageId holds the id assigned by the queue manager. Callers use it to
          // match the reply.
          mID = message.messageId;
          break;
        case 2:
          message.messageType = MQC.MQMT_REPLY;
          pmo.resolvedQueueName =
              replyToQueueName != null
              ? replyToQueueName
              : "";
          if (replyToQueueName == null)
            message.replyToQueueName = "";
          else
            message.replyToQueueName = replyToQueueName;
          if (replyToQueueManager == null)
            message.replyToQueueManagerName =
                strQMgr;
          else
            message.replyToQueueManagerName =
                replyToQueueManager;
          // A reply carries the caller's correlID as both message id and correlation id, so the
          // requester can match it.
          message.messageId = correlID;
          message.correlationId = correlID;
          message.writeString(text);
          queue.put(message, pmo);
          System.out.println("\n\nCorrelId :"
              + toString(correlID));
          break;
      }
      queue.close();
    } catch (MQException ex) {
      System.out.println("An MQSeries error occured :"
          + ex.reasonCode);
    } catch (IOException ex) {
      System.out.println("An error occured " + ex);
    }
    // The result is null when an MQ or I/O error happens before the id is set.
    return mID;
  }

  public byte[] putStringXML(String qname, String text, int messageType, byte[] correlID, String user) {
    MQQueue queue = getXMLQueue(qname, MQC.MQOO_OUTPUT | MQC.MQOO_SET_IDENTITY_CONTEXT, user);
    byte[] mID = null;
    try {
      MQMessage message = new MQMessage();
      MQPutMessageOptions pmo = new MQPutMessageOptions();
      pmo.options = MQC.MQPMO_SYNCPOINT | MQC.MQPMO_SET_IDENTITY_CONTEXT;
      message.format = MQC.MQFMT_STRING;
      message.persistence = MQC.MQPER_PERSISTENT;
      message.characterSet = 1208;   // unicode
      message.userId = user;

      switch (messageType) {
        case 0:
          message.messageType = MQC.MQMT_DATAGRAM;
          pmo.resolvedQueueName = replyToQueueName != null ? replyToQueueName : "";

          if (replyToQueueName == null) {
            message.replyToQueueName = "";
          } else {
            message.replyToQueueName = replyToQueueName;
          }
          System.out.println("The replyToQueueName is  " + replyToQueueName);

          if (replyToQueueManager == null) {
            message.replyToQueueManagerName = strQMgr;
          } else {
            message.replyToQueueManagerName = replyToQueueManager;
          }
          System.out.println("The replyToQueueManager is  " + replyToQueueManager);

          message.writeString(text);
          // A fresh UUID becomes both the message id and the correlation id. It is returned so the
          // caller can wait for the reply with getString(qname, messageId, waitInterval).
          String strcorrelId = UUIDGenerator.getUUID();
          mID = strcorrelId.getBytes();
          message.messageId = mID;
          message.correlationId = strcorrelId.getBytes();
          queue.put(message, pmo);
          String strcorr = new String(mID);
          System.out.println("The CorrelID is ----------  " + strcorr);
          break;
        case 1:
          message.messageType = MQC.MQMT_REQUEST;
          pmo.resolvedQueueName =
              replyToQueueName != null
              ? replyToQueueName
              : "";
          if (replyToQueueName == null)
            message.replyToQueueName = "";
          else
            message.replyToQueueName
                = replyToQueueName;
          if (replyToQueueManager == null)
            message.replyToQueueManagerName =
                strQMgr;
          else
            message.replyToQueueManagerName =
                replyToQueueManager;
          message.writeString(text);
          queue.put(message, pmo);
          mID = message.messageId;
          break;
        case 2:
          message.messageType = MQC.MQMT_REPLY;
          pmo.resolvedQueueName =
              replyToQueueName != null
              ? replyToQueueName
              : "";
          if (replyToQueueName == null)
            message.replyToQueueName = "";
          else
            message.replyToQueueName = replyToQueueName;
          if (replyToQueueManager == null)
            message.replyToQueueManagerName =
                strQMgr;
          else
            message.replyToQueueManagerName =
                replyToQueueManager;
          message.messageId = correlID;
          message.correlationId = correlID;
          message.writeString(text);
          queue.put(message, pmo);
          System.out.println("\n\nCorrelId :"
              + toString(correlID));
          System.out.println("\n\nCorrelId apres:"
              + new String(correlID));
          break;
      }
      queue.close();
    } catch (MQException ex) {
      System.out.println("An MQSeries error occured :"
          + ex.reasonCode);
    } catch (IOException ex) {
      System.out.println("An error occured " + ex);
    }
    return mID;
  }


  /**
   * The decimal value of each byte is appended with no separator. For example, {1, -2, 30} gives
   * "1-230", which cannot be split back into bytes.
   */
  public String toString(byte[] bytes) {
    StringBuffer stringBuffer = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      stringBuffer.append(String.valueOf(bytes[i]));
    }
    return stringBuffer.toString();
  }
  /**
   *  Put each non-empty message as a reply on the
   * indicated queue, with its correlation id and
   * reply-to queue and queue manager.
   @param qname Queue to update
   @param allMessages texts of the replies
   @return true for successful operation
   */

  public boolean replyStringArray(
          String qname,
          String[] allMessages,
          byte[][] allCorrelIDs,
          String[] allReplyToQueues,
          String[] allReplyToManagers) {
    MQMessage message;
    MQQueue queue =
        getQueue(qname, MQC.MQOO_OUTPUT);
    try {
      message = new MQMessage();
      MQPutMessageOptions pmo = new MQPutMessageOptions();
      pmo.options = MQC.MQPMO_SYNCPOINT;
      message.format = MQC.MQFMT_STRING;
      message.persistence = MQC.MQPER_PERSISTENT;
      message.characterSet = 1208;   // unicode
      message.messageType = MQC.MQMT_REPLY;

      // The arrays are parallel, indexed alike. Entries with a null or empty text are skipped, and
      // their other entries are ignored. The outputs of getArrayString can be passed here in the
      // same order.
      for (int i = 0; i < allMessages.length; ++i) {
        if (allMessages[i] != null
            && !"".equals(allMessages[i])) {
          // One MQMessage is reused for every reply. clearMessage empties the body, and every
          // header field that differs per reply is set again below.
          message.clearMessage();
          pmo.resolvedQueueName =
              allReplyToQueues[i];
              message.replyToQueueName
              = allReplyToQueues[i];
          pmo.resolvedQueueManagerName =
              allReplyToManagers[i];
          message.replyToQueueManagerName =
              allReplyToManagers[i];
          message.messageId = allCorrelIDs[i];
          message.correlationId = allCorrelIDs[i];
          message.writeString(allMessages[i]);
          queue.put(message, pmo);
        }
      }
      // All replies are put under syncpoint and become visible only after commit().
      queue.close();
      return true;
    } catch (MQException ex) {
      System.out.println("An MQSeries error occured :"
          + ex.reasonCode);
      return false;
    } catch (IOException ex) {
      System.out.println("An error occured " + ex);
      return false;
    }
  }

  private String[] vect2StringArray(Vector<String> errVector) {
    String[] errMsgs = new String[errVector.size()];
    for (int i = 0; i < errVector.size(); i++) {
      errMsgs[i] = errVector.elementAt(i);
    }
    return errMsgs;
  }
}
