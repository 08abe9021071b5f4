package com.evtator.support.model;

import com.evtator.model.corpus.impl.DomainAccess;

/**
 * Simple interface collection for DataObject marker interfaces and their corresponding interfaces.
 */
public interface DTOMetaInfo {

    /**
     * Marker only: implementing it is the whole signal, as it has no methods.
     */
    public interface Cached {/* nothing*/}

    public interface Disengageable {
        /** Method to find out, if DataObject conform to the predefined rules of validity.
         *  Be aware of this method has not to return the same result if entity is in process of validating.
         */
        boolean isEnabled();
    }

    public interface Hierarchical {

        boolean isHierarchical();

        String getHierarchicalKey();
    }


    public interface DomainDependent {
        String getDomain();

        String getDomain2();

        DomainAccess getDomainAccess();
    }

}
