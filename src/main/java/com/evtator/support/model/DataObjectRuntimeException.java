/*
 * Unchecked exception whose constructors taking a DataObject append ": " and the object's string
 * form to the message.
 */
package com.evtator.support.model;

/**
 * Runtime (unchecked) exception with object description for logging.
 */
public class DataObjectRuntimeException extends RuntimeException
{
  public DataObjectRuntimeException(String message)
  {
    super(message);
  }

  public DataObjectRuntimeException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public DataObjectRuntimeException(Throwable cause)
  {
    super(cause);
  }

  public DataObjectRuntimeException(DataObject<?> dto, String message)
  {
    super(message + ": " + dto);
  }

  public DataObjectRuntimeException(DataObject<?> dto, String message, Throwable cause)
  {
    super(message + ": " + dto, cause);
  }

  public DataObjectRuntimeException(DataObject<?> dto, Throwable cause)
  {
    // The cause's message is reused, so a cause without a message gives "null: " plus the object.
    super(cause.getMessage() + ": " + dto, cause);
  }
}
