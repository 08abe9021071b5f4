/*
 * Builds, sends and reads XML command messages exchanged with the Oxygen editor over a
 * shared-memory IPC endpoint. A sender uses the first constructor, appends commands that each get
 * a per-instance id counting up from 1, then calls execute. Only a synchronous execute stores the
 * parsed reply, from which getCmdResult looks up each command's result by its id. A receiver uses
 * the byte-array constructor, iterates getCmdNodes and attaches success or error result elements
 * to each command.
 */
package com.evtator.support.oxygeneditor;

import com.evtator.support.ipc.SharedMemIPC;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Communication between evtator and Oxygen Editor is encoded in XML.
 * The structure is defined via the NODE and ATTR constants.
 * 
 * NODE {@link #NODE_ROOT}
 *   - commands
 *     - command
 *       - result 
 *     - command
 *       - result 
 *     - ...
 *   
 */
public class OxygenEvtatorMessage {
  
  public static final String NODE_ROOT = "oxygen-evtator-message";
  public static final String NODE_COMMANDS = "commands";
  public static final String NODE_COMMAND = "command";
  public static final String NODE_RESULT = "result";
  
  public static final String ATTR_METHOD = "method";
  public static final String ATTR_STATE = "state";
  public static final String ATTR_ID = "id";
  public static final String ATTR_KEY = "key";
  public static final String ATTR_PORT = "http-port";
  public static final String ATTR_LOCAL_FOLDER_URL = "local-folder-url";
  public static final String ATTR_FILEPATH = "file-path";
  public static final String ATTR_ASSET_ID = "asset-id";

  public static final String METHOD_REGISTER = "register";
  public static final String METHOD_OPEN = "open";
  public static final String METHOD_SAVE = "save";
  public static final String METHOD_CLOSE = "close";
  public static final String METHOD_CHECKOUT_ABORT = "checkout-abort";
  public static final String METHOD_CHECKIN = "checkin";
  
  public static final String STATE_SUCCESS = "success";
  public static final String STATE_ERROR = "error";

  private final Logger logger;
  private final SharedMemIPC.BidirectionalEndPoint ipc;
  private AXml inputXml;
  private AXml outputXml;
  /**
   * Passed only to the asynchronous send. With the first constructor it stays 0.
   */
  long messageId;
  /**
   * Incremented before use, so the first command gets id 1. Ids are unique only within one
   * message.
   */
  private int cmdIdCounter;

  public OxygenEvtatorMessage(SharedMemIPC.BidirectionalEndPoint ipc, Logger logger) {
    this.ipc = ipc;
    this.logger = logger;
    this.inputXml = AXml.createElement(NODE_ROOT);
  }
  
  public OxygenEvtatorMessage(SharedMemIPC.BidirectionalEndPoint ipc, long messageId, byte[] inputByteArray, Logger logger) {
    this.ipc = ipc;
    this.messageId = messageId;
    this.logger = logger;
    // If the parse fails, the message falls back to an empty root. getCmdNodes then yields nothing
    // instead of failing.
    try {
      String inputString = new String(inputByteArray, StandardCharsets.UTF_8);
      this.inputXml = CXmlUtil.parse(inputString);
    } catch (Exception e) {
      this.logger.log(Level.SEVERE, "Message byte array could not be transformed to AXml.", e);
      // add some root node to avoid null pointer exceptions
      this.inputXml = AXml.createElement(NODE_ROOT);
    }
  }

  /**
   * Processes the command chain with a timeout of 5 seconds.
   * @param waitForResult waits for result or ignores the outcome.
   */
  public void execute(boolean waitForResult) {
    execute(waitForResult, 5);
  }
  
  /**
   * Processes the command chain.
   * @param waitForResult waits for result or ignores the outcome.
   * @param timeOutInSeconds
   */
  public void execute(boolean waitForResult, long timeOutInSeconds) {
    // debug
    final String messageString = inputXml.toString();
    logger.fine("Executing message: sending " + messageString);
    
    // Failures are logged and not rethrown. After a failed synchronous call outputXml stays unset,
    // so getCmdResult and getCmdResultState return null.
    try {
      byte[] message = messageString.getBytes(StandardCharsets.UTF_8);
      
      if (waitForResult) {
        // execute synchronous and get and process result
        byte[] response = ipc.sendSynchronousMessage(message, timeOutInSeconds, TimeUnit.SECONDS);
        String responseString = new String(response, StandardCharsets.UTF_8);
        outputXml = CXmlUtil.parse(responseString);
        
      } else {
        // execute asynchronous
        ipc.sendMessage(messageId, message, 0, message.length, timeOutInSeconds, TimeUnit.SECONDS);
      }
      
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Oxygen evtator message could not be executed " + inputXml.toString() + ".", e);
    }
  }
  
  // 
  // Append commands that need to be executed
  // 

  public int appendCmdRegister(String registerKey, int httpPort, String localFolderUrl) {
    AXml cmdXml = appendCmdXml(METHOD_REGISTER);
    cmdXml.setAttr(ATTR_KEY, registerKey);
    cmdXml.setAttr(ATTR_PORT, httpPort);
    cmdXml.setAttr(ATTR_LOCAL_FOLDER_URL, localFolderUrl);
    // The id is read back from the attribute just set, with -1 only if it is absent. Keep it to
    // look up this command's result after execute(true).
    return cmdXml.getAttrInt(ATTR_ID, -1);
  }

  public int appendCmdOpen(String filePath, long assetId) {
    AXml cmdXml = appendCmdXml(METHOD_OPEN);
    cmdXml.setAttr(ATTR_FILEPATH, filePath);
    cmdXml.setAttr(ATTR_ASSET_ID, assetId);
    return cmdXml.getAttrInt(ATTR_ID, -1);
  }
  
  public int appendCmdSave(String filePath) {
    AXml cmdXml = appendCmdXml(METHOD_SAVE);
    cmdXml.setAttr(ATTR_FILEPATH, filePath);
    return cmdXml.getAttrInt(ATTR_ID, -1);
  }

  public int appendCmdClose(String filePath) {
    AXml cmdXml = appendCmdXml(METHOD_CLOSE);
    cmdXml.setAttr(ATTR_FILEPATH, filePath);
    return cmdXml.getAttrInt(ATTR_ID, -1);
  }

  public int appendCmdCheckoutAbort(long assetId) {
    AXml cmdXml = appendCmdXml(METHOD_CHECKOUT_ABORT);
    cmdXml.setAttr(ATTR_ASSET_ID, assetId);
    return cmdXml.getAttrInt(ATTR_ID, -1);
  }

  public int appendCmdCheckin(long assetId) {
    AXml cmdXml = appendCmdXml(METHOD_CHECKIN);
    cmdXml.setAttr(ATTR_ASSET_ID, assetId);
    return cmdXml.getAttrInt(ATTR_ID, -1);
  }
  
  private AXml appendCmdXml(String cmdName) {
    AXml commandsNd = inputXml.create(NODE_COMMANDS);
    AXml commandNd = AXml.createElement(NODE_COMMAND);
    commandsNd.appendChild(commandNd);
    commandNd.setAttr(ATTR_METHOD, cmdName);
    commandNd.setAttr(ATTR_ID, createAndGetNextCmdId());
    return commandNd;
  }

  private int createAndGetNextCmdId() {
    cmdIdCounter++;
    return cmdIdCounter;
  }
  
  // 
  // Read commands and results
  // 

  /**
   * @return command XML elements for further reading of the parameter attributes.
   */
  public Iterable<AXml> getCmdNodes() {
    if (inputXml == null) {
      return new ArrayList<AXml>();
    }
    return inputXml.findAll(NODE_COMMANDS + "." + NODE_COMMAND);
  }
  
  public AXml appendCmdResultSuccess(AXml cmdNode) {
    return appendCmdResult(cmdNode, STATE_SUCCESS);
  }
  
  public AXml appendCmdResultError(AXml cmdNode) {
    return appendCmdResult(cmdNode, STATE_ERROR);
  }
  
  private AXml appendCmdResult(AXml cmdNode, String state) {
    AXml resultNode = AXml.createElement(NODE_RESULT);
    cmdNode.appendChild(resultNode);
    resultNode.setAttr(ATTR_STATE, state);
    return resultNode;
  }
  
  public AXml appendCmdRegisterResultSuccess(AXml cmdNode, String registerKey) {
    AXml resultNode = appendCmdResultSuccess(cmdNode);
    resultNode.setAttr(ATTR_KEY, registerKey);
    return resultNode;
  }
  
  /**
   * Finds the command in the reply whose id attribute equals cmdId and returns its result child.
   * It returns null when execute(true) was not called or failed, when no command matches, or when
   * the command has no result.
   */
  public AXml getCmdResult(int cmdId) {
    AXml result = null;
    
    if (outputXml != null) {
      String cmdIdKey = NODE_COMMANDS + "." + NODE_COMMAND + "@" + ATTR_ID;
      AXml cmdXml = outputXml.find(cmdIdKey, Integer.toString(cmdId));
      if (cmdXml != null) {
        result = cmdXml.find(NODE_RESULT);
      }
    }
    
    return result;
  }
  
  /**
   * Returns null when there is no result. Otherwise it returns the state attribute, which the
   * responder sets to success or error.
   */
  public String getCmdResultState(int cmdId) {
    AXml cmdResult = getCmdResult(cmdId);
    if (cmdResult == null) {
      return null;
    }
    return cmdResult.getAttr(ATTR_STATE);
  }

  public String getInputString() {
    if (inputXml == null) {
      return null;
    }
    return inputXml.toString();
  }
  
  @Override
  public String toString() {
    return "OxygenEvtatorMessage [messageId=" + messageId + ", inputXml=" + inputXml + ", outputXml=" + outputXml + "]";
  }
}
