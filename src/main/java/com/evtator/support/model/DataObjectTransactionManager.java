/*
 * Extends TransactionManager with two ways to get a DataObjectTransaction: without arguments or
 * for a given Locale.
 */
package com.evtator.support.model;

import com.evtator.support.transaction.TransactionManager;

import java.util.Locale;

/**
 * Transaction resource manager abstracted from implementation.
 */
public interface DataObjectTransactionManager extends TransactionManager
{
  public DataObjectTransaction getDataObjectTransaction();

  public DataObjectTransaction getDataObjectTransaction(Locale locale);

}
