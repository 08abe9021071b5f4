package com.evtator.support.util.tdd;

import java.io.Serializable;

/**
 * Typed lookup handle for Repository.get; T ties a key to the entity type it resolves to.
 */
public interface Key<T> extends Serializable {
   // maybe Key<T>.getType() would be a reasonable method...
}
