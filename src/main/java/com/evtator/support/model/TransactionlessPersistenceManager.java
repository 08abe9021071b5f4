package com.evtator.support.model;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.xml.AXml;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Persistence manager without transactions; sequence numbers come from an in-memory
 * id generator and queries are not supported.
 */
public class TransactionlessPersistenceManager extends PersistenceManager
{

    /**
     * Shared counter. A null generator leaves sequence numbers switched off.
     */
    private final AtomicLong idGenerator;

    /**
     * Stand-alone constructor
     *
     * @param idGenerator  simple in-memory id-generator
     */
    public TransactionlessPersistenceManager( AtomicLong idGenerator )
    {
        super( QSchemaDef.SCHEMA_DEF );
        this.idGenerator = idGenerator;
        if( idGenerator != null ) {
            setUseSequenceNumbers( true );
        }
    }


    public TransactionlessPersistenceManager() {
        // The default counter starts at 1000, so the first ids are 1000, 1001, 1002.
        this( new AtomicLong( 1000 ) ); // default id sequence number generator
    }


    @Override
    public long createSequenceNumber( DataObject dataObject )
    {
        // Atomic, so concurrent callers never get the same id. The current value is returned
        // before the counter advances.
        return idGenerator.getAndIncrement();
    }


    //
    //   query(...) methods not possible in stand-alone mode
    //


    @Override
    public <T extends DataObject<T>> T query( DataObjectKey<T> dataObjectKey )
    {
        // No backing store exists, so every query variant throws.
        throw new UnsupportedOperationException( "no queries possible" );
    }

    @Override
    public DataObject[] query( AXml xml )
    {
        throw new UnsupportedOperationException( "no queries possible" );
    }

    @Override
    public <T extends DataObject> List<T> query( DataObjectQuery dataObjectQuery )
    {
        throw new UnsupportedOperationException( "no queries possible" );
    }

}
