package com.evtator.support.model;

import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.io.Serializable;
import java.util.Locale;

/**
 * defines the names and properties of the tables and columns of the corpus database server.
 */
public interface SchemaDefinition extends Serializable
{


    /**
     * Separator placed between a name and a locale string in localized names.
     */
    String LOCALE_INFIX = "_";
    /**
     * Built from the infix, so it evaluates to "__ALL" and changes if LOCALE_INFIX changes.
     */
    String LOCALE_ALL_STR = LOCALE_INFIX + LOCALE_INFIX + "ALL";
    /**
     * Suffix for the overwrite variant of a name, used with overwritable columns.
     */
    String OVERWRITE_SUFFIX = "_overwrite";

    String getSchemaName();

    /**
     * Lookup by the table's node name; SchemaDefinitions.updateTable treats a null result as an
     * unknown table.
     */
    TableDefinition getTableDefinition( String name);

    <T extends QTable> TableDefinition getTableDefinition( Class<T> qTableClass );

    TableDefinition[] getTableDefinitions();

    String getDefaultLocaleString();

    Locale getDefaultLocale();

    String[] getLocaleStrings();

    Locale[] getLocales();





    /**
     * Metadata of one column, linking its SQL name and type to its XML attribute name and Java
     * type.
     */
    interface ColumnDefinition extends Serializable {

        void setTableDefinition( TableDefinition tableDefinition );

        TableDefinition getTableDefinition();

        /**
         * returns the name of the column within the corpus database
         */
        String getSQLName();

        /**
         * returns the corresponding
         *  {@link java.sql.Types JDBC type}.
         * @see java.sql.Types
         */
        int getSQLType();

        /**
         * Returns the local attribute name of the xml representation.
         * I.e. the name used in xml elements, excluding name-space prefixes.
         */
        String getAttrName();

        String getTraitName();

        String getFeatureKey();

        String getTraitPropertyName();

        /**
         * @return the type of a Java object contained in this column
         */
        TypeConversion.JavaType getJavaType();

        /**
         * Describes the format of the contents of the column.
         */
        String getFormat();

        /**
         * The default value for this column
         */
        String getDefaultValue();

        /**
         * Indicates if NULL is not allowed for this column.
         */
        boolean isNotNull();

        /**
         * Is this attribute localized?
         */
        boolean isLocalized();

        /**
         * Is this field persistently overwritable
         */
        boolean isOverwritable();

        /**
         * Is this an read-only field.
         */
        boolean isReadOnly();

        /**
         * Is user modification allowed for this column?
         * This allows fields to be exposed in the system, but not open to user modification.
         */
        boolean isUserModifiable();

        /**
         * Is this field only part of the legacy data model?
         */
        boolean isLegacyModelOnly();

        /**
         * Is this the TCN column?
         */
        boolean isTCN();

        /**
         * Display flag for SQL processor
         */
        boolean isDisplay();

        /**
         * Is the column attribute also xml attribute
         */
        boolean isXmlAttr();

        /**
         * Check if this column disallows duplications.
         */
        boolean isNoDuplication();

        /**
         * Is this a non-db attribute?
         * Used for attributes which don't have a db-column.
         */
        boolean isNonDB();

    }



    /**
     * A named key and its columns, in definition order.
     */
    interface KeyDefinition extends Serializable {

        String getName();

        /**
         * Columns in the order of their definition
         */
        ColumnDefinition[] getColumns();

    }


    interface ForeignKeyDefinition extends Serializable {

        String getName();

        String getReferencedNodeName();

        TableDefinition getReferencingTable();

        TableDefinition getReferencedTable();

        ColumnDefinition[] getReferencingColumns();

        ColumnDefinition[] getReferencedColumns();


        boolean isSqlOnly();

        boolean isPqOnly();
    }



    /**
     * Metadata of one table, with static columns compiled into the DTO and runtime columns added
     * from schema XML.
     */
    interface TableDefinition extends Serializable {

        void setSchemaDefinition( SchemaDefinition schemaDefinition );

        SchemaDefinition getSchemaDefinition();

        /**
         * Returns the name of the table within the corpus database.
         */
        String getSQLName();

        /**
         * Returns the local element name.
         * I.e. the name used in xml elements, excluding name-space prefixes.
         */
        String getNodeName();

        /**
         * Tables created from schema XML at runtime use the plain QTable class here.
         */
        Class<? extends QTable> getQTableClass();

        void setDTOFactory( DTOFactory createInstance );

        DTOFactory getDTOFactory();

        /**
         * Takes the XML attribute node name, not the SQL column name.
         */
        ColumnDefinition getColumn( String attrNodeName );

        /**
         * get column which is compiled into the DTO. <br>
         * Does not contain runtime columns
         */
        ColumnDefinition getStaticColumn( String name );

        /**
         * get column which was added at runtime
         */
        ColumnDefinition getRuntimeColumn( String name );


        /**
         * Columns in the order of their definition, contains static and runtime columns
         */
        ColumnDefinition[] getColumns();

        /**
         * Columns in the order of their definition, only static columns
         */
        ColumnDefinition[] getStaticColumns();

        /**
         * Runtime columns in the order of their definition
         */
        ColumnDefinition[] getRuntimeColumns();


        /**
         * Replaces only the runtime columns; static columns are kept. SchemaDefinitions passes an
         * empty array when the XML adds no columns.
         */
        TableDefinition setRuntimeColumns( ColumnDefinition[] runtimeColumns );

        KeyDefinition getPrimaryKey();

        KeyDefinition getKey( String keyNodeName );

        KeyDefinition[] getKeys();

        ForeignKeyDefinition getForeignKey( String fkNodeName );

        ForeignKeyDefinition[] getForeignKeys();

        ForeignKeyDefinition[] getSqlForeignKeys();


        ColumnDefinition getTCNColumn();

        ColumnDefinition getDisplayColumn();



        boolean isNoDuplication();

        String getSequence();

        boolean isCached();

        boolean isPqOnly();
    }



    /**
     * getQInstance hands out an existing Q instance that SchemaDefinitions reinitializes after a
     * schema update; newQInstance creates a fresh one.
     */
    interface DTOFactory
    {
        <T extends DataObject> Class<T> getDTOClass();

        <T extends QTable> T getQInstance();

        <T extends QTable> T newQInstance();


        <T extends DataObject> T newDTOInstance();

        <T extends DataObject> T newDTOInstance( AXml xml );

    }


}
