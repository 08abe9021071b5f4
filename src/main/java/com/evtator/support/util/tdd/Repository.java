package com.evtator.support.util.tdd;

import com.evtator.support.model.QSelect;
import com.evtator.support.util.tdd.trait.Trait;

/**
 * Interface for repositories providing a data store for entity instances of type {@link T}.
 */
public interface Repository<T> {

  /**
   * Returns an entity instance of type {@link T} with the given {@link Key} or null if
   * this key can not to be resolved.
   * <p>RATIONAL:</br>
   * The repository not only provides a data store, but provides semantic of the returned
   * object as well. Using this method should always return the same end object, within a context,
   * that is derived of the specified Key.
   *
   * @param key the key that is indirectly used for looking up the referenced entity
   * @return  the referenced entity instance or null if the key can not be resolved
   */
  public T get(Key<T> key);

  /**
   * Returns a {@link QueryResult} instance for the given query expression.
   * <p>RATIONAL:</br>
   * The repository by default only provides {@link Key} based access to entities. Queries are
   * optional, since not all {@link Repository}s have efficient query means. Also the query language
   * for running queries should be defined for Repositories, since each Repository provides its
   * own query language.
   *
   * @param query the query used for querying the repository
   * @return an instance of {@link QueryResult}, referencing all data
   *  matching the query
   */
  public QueryResult<T, ?> query(QSelect query);
  /**
   * Same as query(QSelect), with options for continuous tracking and the traits to expose.
   */
  public QueryResult<T, ?> query(QSelect query, QueryParameters parameters);

  /**
   * Plain holder with public fields; the constructor keeps the traits array as passed, without
   * copying it.
   */
  public class QueryParameters {

    /**
     * Whether updates should be track after the initial query resulted from this query.
     */
    public boolean continuous;

    /**
     * The traits the query results should provide direct access to.
     */
    public Class<Trait<?>>[] traits;

    public QueryParameters(boolean continuous, Class<Trait<?>>[] traits) {
      this.continuous = continuous;
      this.traits = traits;
    }
  }

  /**
   * R is the event type that listeners of this result receive.
   */
  interface QueryResult<T, R extends Repository.QueryResultEvent> {
    long getId();
    Iterable<T> getResult();
    void addResultListener(QueryResultListener<R> resultListener);
    void removeResultListener(QueryResultListener<R> resultListener);
    /**
     * Releases the query result.
     */
    void close();
  }

  interface QueryResultListener<R extends QueryResultEvent> {
    /**
     * Receives only the changes as an array of events, not the whole result.
     */
    void resultChanged(R[] delta);
  }


  interface QueryResultEvent {
    /**
     * Id of the query this event belongs to.
     */
    long getQueryId();
  }
}
