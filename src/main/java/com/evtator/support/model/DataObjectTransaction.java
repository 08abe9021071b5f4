package com.evtator.support.model;

import com.evtator.support.transaction.TransactionManager;
import com.evtator.support.transaction.TransactionResource;
import com.evtator.support.xml.AXml;

import java.util.List;
import java.util.Locale;

/**
 * Context for abstracted object persistence with TransactionResource and TransactionManager interfaces that makes
 * transaction management easier.
 */
public interface DataObjectTransaction extends TransactionResource
{
  /**
   * Returns persistence manager used by this transaction for database access.
   */
  public PersistenceManager getPersistenceManager();

  public void setPersistenceManager(PersistenceManager persistenceManager);

  public TransactionManager getTransactionManager();

  /**
   * Returns true if transaction is active or can be started.
   */
  public boolean isActive();

  /**
   * Returns locale of transaction for translation and locale dependent formatting.
   */
  public Locale getLocale();

  /**
   * If true, optimistic locking is used: tests if object versions are still equal while data is written to DB.
   */
  public boolean getOptimistic();
  public void setOptimistic(boolean optimistic);

  /**
   * If true, values in DataObjects that have been modified during the transaction (e.g. AXml) are retained for more
   * convenient handling after write (e.g. form handling).
   */
  public boolean getRetainValues();
  public void setRetainValues(boolean retainValues);

  /**
   * If true, old attribute values (from persistence, before write) of changed DataObjects are restored (except not
   * persistent object references if these are not restored yet).
   */
  public boolean getRestoreValues();
  public void setRestoreValues(boolean restoreValues);

  /**
   * If true, database constraint checks are performed (except missing required fields). If false, checks can be
   * ignored (dangerous...).
   */
  public boolean isDoDBConstraintChecks();
  public void setDoDBConstraintChecks(boolean doDBConstraintChecks);

  /**
   * Reports whether sequence numbers can be created within this transaction.
   */
  public boolean canCreateSequenceNumbers();


  /**
   * Returns the registered listener of the given type.
   */
  public Listener getListener(Listener.Type type);

  public void addListener(Listener listener);

  public void removeListener(Listener listener);

  @Deprecated
  public AXml getXmlQuery(String queryName);

  /**
   * Resource for process specific flags and collections of objects or keys.
   */
  interface Listener
  {
    /**
     * One constant for each kind of collection a listener keeps.
     */
    enum Type
    {
      ASSET_FLAGS,
      FILE_DELETIONS
    }

    Type getType();

    /**
     * Hands over the collected ids and empties the collection, so the next call sees only ids
     * added since.
     */
    public List<Long> getAndClearCheckIds();

    /**
     * Like getAndClearCheckIds, but for file deletions, each given as a String array.
     */
    public List<String[]> getAndClearFileDeletions();
  }
}
