/*
 * Keeps one registry of schema definitions, keyed by schema name, and merges schema descriptions
 * read from XML into it. update checks the root element and the name, then fetches or creates the
 * named schema and replaces its locales and its runtime tables. updateTables passes each live
 * table to updateTable, which rebuilds that table's runtime columns, and afterwards reinitializes
 * the Q instance of every static table. Columns compiled into a table are never overwritten by the
 * XML; only runtime columns are rebuilt. The map and the default schema are shared through the
 * single instance returned by getInstance.
 */
package com.evtator.support.model;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.logging.ContextLogger;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class SchemaDefinitions
{
    public final static Logger logger = ContextLogger.getLogger(DataObject.class);

    /**
     * Holds the default schema and every schema created by update, each under its own schema name.
     */
    private ConcurrentHashMap<String, SchemaDefinitionImpl> schemas = new ConcurrentHashMap<String, SchemaDefinitionImpl>();
    private SchemaDefinitionImpl defaultSchema;

    private final static SchemaDefinitions instance = new SchemaDefinitions();

    public static SchemaDefinitions getInstance() {
        return instance;
    }

    /**
     * Also registers the schema under its own name, so getSchema(name) finds it and a later update
     * with that name merges into it instead of creating a new schema.
     */
    public void setDefaultSchema( SchemaDefinitionImpl defaultSchema ) {
        this.defaultSchema = defaultSchema;
        schemas.put( defaultSchema.getSchemaName(), defaultSchema );
    }

    /**
     * Returns null for a name that was never registered.
     */
    public SchemaDefinition getSchema( String name ) {
        return schemas.get( name );
    }

    public SchemaDefinition getDefaultSchema() {
        return defaultSchema;
    }

    /**
     * expectedName may be null to accept any schema name; a root element other than schema, or a
     * name mismatch, throws IllegalArgumentException before any schema is looked up or changed.
     */
    public void update( String expectedName, AXml schemaXml )
    {
        if( ! "schema".equals( schemaXml.getNodeName() ) ) {
            throw new IllegalArgumentException( "xml with schema root element expected" );
        }
        String name = schemaXml.getAttr( "name" );
        if( expectedName != null && ! expectedName.equals( name ) ) {
            throw new IllegalArgumentException( "expected schema name was: " + expectedName + ", name in xml: " + name );
        }

        // Loading the static corpus schema registers it, so its tables are updated, not replaced.
        QSchemaDef.SCHEMA_DEF.getSchemaName();
        SchemaDefinitionImpl schema = schemas.get( name );
        if( schema == null ) {
            schema = new SchemaDefinitionImpl( name );
            schemas.put( name, schema );
            logger.info( "new database schema: " + name );
        } else {
            logger.info( "updating database schema: " + name );
        }

        // Neither step appends: the locale list and the runtime table list are both rebuilt from
        // this XML alone.
        updateLocales( schema, schemaXml );

        updateTables( schema, schemaXml );

    }


    public void updateLocales( SchemaDefinitionImpl schema, AXml schemaXml )
    {
        schema.setDefaultLocale( schemaXml.getEx( "locales@default" ) );
        // Locale names are collected in document order, and the array replaces the schema's
        // previous list, so a locale left out of the XML is dropped.
        ArrayList<String> locales = new ArrayList<String>();
        for( AXml localeXml : schemaXml.findAll( "locales.locale" ) ) {
            locales.add(  localeXml.getEx( "@name" ) );
        }
        schema.setLocales( locales.toArray( new String[ locales.size() ] ) );
    }


    public void updateTables( SchemaDefinitionImpl schema, AXml schemaXml )
    {
        ArrayList< SchemaDefinition.TableDefinition > tableDefs = new ArrayList< SchemaDefinition.TableDefinition >();
        for( AXml tableXml : schemaXml.findAll( "tables.table" ) ) {

            // A table whose history entry has type del is skipped entirely, so it is absent from
            // the runtime table list set below.
            AXml history = tableXml.find( "history" );
            if( history != null && "del".equals( history.get( "@type" ) ) ) {
                // deleted in schema history
                continue;
            }

            updateTable( schema, tableDefs, tableXml );
        }

        // Only tables that reached updateTable are in tableDefs, in XML order.
        schema.setRuntimeTables( tableDefs.toArray( new SchemaDefinition.TableDefinition[ tableDefs.size() ] ) );


        // Runs only after every table has its new runtime columns, so each static table's Q
        // instance is reinitialized against the final column sets; tables created at runtime get
        // their QTable in updateTable instead.
        for( SchemaDefinition.TableDefinition tableDef : schema.staticTables.values() ) {
            tableDef.getDTOFactory().getQInstance().reinitialize();
        }
    }

    public void updateTable( SchemaDefinitionImpl schema, ArrayList< SchemaDefinition.TableDefinition > tableDefs, AXml tableXml )
    {
        // The name attribute is required and the SQL table name falls back to it, e.g. <table
        // name="event"/> gives SQL name event, while adding table="ev_t" gives ev_t.
        String nodeName = tableXml.getEx( "@name" );
        String sqlName = tableXml.get( "@table", nodeName );

        // An existing definition with this node name is reused, which keeps its static columns;
        // otherwise a new definition backed by QTable.class is made, with a QTable for it acting
        // as its DTO factory.
        SchemaDefinition.TableDefinition tableDef = schema.getTableDefinition( nodeName );
        if( tableDef == null ) {
            // create new table definition
            logger.info( "new table definition: " + nodeName );
            tableDef = new SchemaDefinitionImpl.TableDefinitionImpl( sqlName, nodeName, QTable.class );
            tableDef.setDTOFactory( new QTable( tableDef ) );
        }

        ArrayList< SchemaDefinition.ColumnDefinition > columnDefs = new ArrayList< SchemaDefinition.ColumnDefinition >();
        for( AXml columnXml : tableXml.findAll( "column" ) ) {

            AXml history = columnXml.find( "history" );
            if( history != null && "del".equals( history.get( "@type" ) ) ) {
                // deleted in schema history
                continue;
            }

            // A missing output attribute keeps the column; any value other than true or pq-only,
            // for example false, drops it.
            String output = columnXml.get( "@output" );
            if( output != null && ! ( output.equals( "true" ) || output.equals( "pq-only" ) ) ) {
                // column is not output
                continue;
            }

            String attrName = columnXml.getEx( "@name" );
            String traitName = columnXml.get( "@trait" );
            String traitPropertyName = columnXml.get( "@trait-property" );

            // When its attribute is missing, user-modifiable defaults to true and legacy-only to false.
            boolean userModifiable = columnXml.getBoolean( "@user-modifiable", true );
            boolean legacyOnly = columnXml.getBoolean( "@legacy-only", false );

            String featureKey = columnXml.get( "@feature" );

            // column-definition

            SchemaDefinition.ColumnDefinition columnDef = tableDef.getStaticColumn( attrName );
            // Static columns take precedence, so an XML column with the same attribute name is
            // skipped; a known runtime column is not edited but replaced by the new instance built
            // below, and the lookup only chooses the log message.
            if( columnDef != null ) {
                // existing part of static schema definition, ignore
                continue;
            } else {
                columnDef = tableDef.getRuntimeColumn( attrName );
                if( columnDef != null ) {
                    logger.info( "update column definition: " + nodeName + "." + attrName );
                } else {
                    logger.info( "new column definition: " + nodeName + "." + attrName );
                }
            }

            // The SQL column name defaults to the attribute name; javatype and sqltype are both
            // read with getEx and mapped through TypeConversion, the SQL type ending up as the int
            // from getType.
            String sqlColName = columnXml.get( "@column", attrName );
            TypeConversion.JavaType javaType = TypeConversion.JavaType.get( columnXml.getEx( "@javatype" ) );
            int sqlType = TypeConversion.SQLType.get( columnXml.getEx( "@sqltype" ) ).getType();

            SchemaDefinitionImpl.ColumnDefinitionImpl columnDefImpl =
                new SchemaDefinitionImpl.ColumnDefinitionImpl( sqlColName, sqlType, attrName, traitName,
                                traitPropertyName, userModifiable, legacyOnly, featureKey, javaType );

            columnDefImpl.setFormat( columnXml.get( "@format" ) );

            // These flags use the one-argument getBoolean, unlike the two flags above that name
            // their own default.
            columnDefImpl.setNotNull( columnXml.getBoolean( "@not-null" ) );
            columnDefImpl.setDefaultValue( columnXml.get( "@default" ) );
            columnDefImpl.setLocalized( columnXml.getBoolean( "@localize" ) );
            columnDefImpl.setReadOnly( columnXml.getBoolean( "@read-only" ) );
            columnDefImpl.setIsTCN( columnXml.getBoolean( "@is-tcn" ) );
            columnDefImpl.setIsXmlAttr( columnXml.getBoolean( "@is-xml-attr" ) );
            columnDefImpl.setNoDuplication( columnXml.getBoolean( "@no-duplication" ) );
            columnDefImpl.setNonDB( columnXml.getBoolean( "@non-db" ) );

            columnDefs.add( columnDefImpl );
        }

        // The list just built replaces all runtime columns, so a runtime column no longer in the
        // XML is removed; a table with no runtime columns is still added to tableDefs.
        tableDef.setRuntimeColumns( columnDefs.toArray( new SchemaDefinition.ColumnDefinition[ columnDefs.size() ] ) );
        tableDefs.add( tableDef );
    }
}
