package com.evtator.support.model;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Builder to assembly QModel objects.
 *
 */
public class QBuilder implements Serializable {
	
	/** The schema which must be provided if sql names instead class names are used */
	public final SchemaDefinition schema;
	/**
	 * Tables and subselects in the order they were added to the query.
	 */
	public final ArrayList<QPart> tables = new ArrayList<QPart>();
	private String dialectName;

	public QBuilder() {
		this.schema = null;
	}
	
	public QBuilder(SchemaDefinition schema) {
		this.schema = schema;
	}
	
	/**
	 * Adds the given instance as is, without the duplicate check of addTable.
	 */
	public QTable table(QTable table) {
		tables.add(table);
		return table;
	}

	public String getDialectName() {
		return dialectName;
	}

	public void setDialectName(String dialectName) {
		this.dialectName = dialectName;
	}

	public <T extends QTable> T table(String nodeName) {
		if (schema == null) {
			// Lookup by node name needs a schema; the class-based variant can work without one.
			throw new NullPointerException("no schema initialized");
		}
		SchemaDefinition.TableDefinition tableDef = schema.getTableDefinition(nodeName);
		if (tableDef == null) {
			throw new IllegalArgumentException("unknown table: " + nodeName);
		}
		return addTable(tableDef.getDTOFactory().getQInstance());
	}
	
	public <T extends QTable> T table(Class<T> c) {
		T qTable = null;
		// Without a schema or a schema entry, the class's static getInstance is called by
		// reflection; any failure becomes IllegalArgumentException.
		if (schema != null) {
			SchemaDefinition.TableDefinition tableDef = schema.getTableDefinition(c);
			if (tableDef != null) {
				qTable = (T) tableDef.getDTOFactory().getQInstance();
			}
		}
		if (qTable == null) {
			try {
				Method m = c.getMethod("getInstance");
				qTable = (T) m.invoke(null);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}
		return addTable(qTable);
	}
	
	public <T extends QTable> T addTable(T qTable) {
		// table already in use - use new instance
		for (int i = 0; i < tables.size(); i++) {
			// Compared by identity: using the same table twice, e.g. in a self join, gets a fresh
			// instance so each use stays distinct.
			if (qTable == tables.get(i)) {
				qTable = qTable.newQInstance();
				break;
			}
		}
		tables.add(qTable);
		return qTable;
	}
	
	/**
	 * Created table with invalid schema definition!
	 * @param name
	 * @return the new table
	 */
	public QTable tableAdHoc(String name) {
		return tableAdHoc(name, name);
	}
	
	/**
	 * Created table with invalid schema definition!
	 * @param sqlName
	 * @param nodeName
	 * @return the new table
	 */
	public QTable tableAdHoc(String sqlName, String nodeName) {
		// The ad hoc definition uses the plain QTable class and the given names, with no columns
		// from the schema.
		QTable table = new QTable(new SchemaDefinitionImpl.TableDefinitionImpl(sqlName, nodeName, QTable.class));
		tables.add(table);
		return table;
	}

	
	public void table(QSelect select) {
		// Subselects are added to the same list as tables and count as a source of the query.
		tables.add(select);
	}
	
	public QSelect select() {
		return new QSelect(this);
	}
	
	public QSelect select(QTable table) {
		return new QSelect(this).table(table); 
	}

	public QInsert insert(QTable table) {
		return new QInsert(this, table);
	}
	
	public QInsert insert(QTable table, QSelect select) {
		return new QInsert(this, table, select);
	}
	
	public QUpdate update(QTable table) {
		return new QUpdate(this, table);
	}
	
	public QDelete delete(QTable table) {
		return new QDelete(this, table);
	}
	
	
	//
	// operator
	//
	
	public QOp and(QPart...args) {
		return part(QPart.OP.AND, args);
	}
	public QOp and_not_empty(QPart...args) {
		return part(QPart.OP.AND_NOT_EMPTY, args);
	}
	public QOp or(QPart...args) {
		return part(QPart.OP.OR, args);
	}
	public QOp not(QPart...args) {
		return part(QPart.OP.NOT, args);
	}
	public QOp minus(QPart...args) {
		return part(QPart.OP.MINUS, args);
	}
	public QOp exists(QSelect select) {
		return part(QPart.OP.EXISTS, select);
	}
	public QOp notExists(QSelect select) {
		return part(QPart.OP.NOT_EXISTS, select);
	}
	public QVar var(Object initialValue) {
		return new QVar(initialValue);
	}
	public QText txt(Object ...args) {
		return new QText(args);
	}
	public QOp part(QPart.OP op, QPart...args) {
		QOp qop = new QOp(op);
		// Arguments are added in the given order.
		for (QPart arg : args) {
			qop.add(arg);
		}
		return qop;
	}
	
	//
	// expressions
	//

	/**
	 * Creates emtpy expression usually filled later.
	 * 
	 * @return the new expression
	 */
	public QExpr expr() {
		return new QExpr();
	}
	
	public QExpr expr(Object lhs, Object rhs) {
		return new QExpr(lhs, rhs);
	}
	
	public QExpr expr(Object lhs, String op, Object rhs) {
		return new QExpr(lhs, op, rhs);
	}
	
	public QExprMulti exprs(Object lhs1, String op1, Object rhs1, Object lhs2, String op2, Object rhs2) {
		return new QExprMulti(lhs1, op1, rhs1, lhs2, op2, rhs2);
	}
	
	/**
	 * Like {@link #exprs(Object, String, Object, Object, String, Object)} but uses
	 * {@code lhs1} as {@code lhs2}, i.e. creates a combination of two expressions on the 
	 * same column, like {@code where taz between 100 and 200}, which is the same as
	 * {@code where taz >= 100 and taz <= 200}
	 * 
	 * @param lhs
	 * @param op1
	 * @param rhs1
	 * @param op2
	 * @param rhs2
	 */
	public QExprMulti exprs(Object lhs, String op1, Object rhs1, String op2, Object rhs2) {
		return new QExprMulti(lhs, op1, rhs1, lhs, op2, rhs2);
	}
	
	/**
	 * Like {@link #exprs(Object, String, Object, Object, String, Object)} but uses
	 * <code>=</code> for {@code op1} and {@code op2}.
	 * 
	 * @param lhs1
	 * @param rhs1
	 * @param lhs2
	 * @param rhs2
	 * @return the new expression
	 */
	public QExprMulti exprs(Object lhs1, Object rhs1, Object lhs2, Object rhs2) {
		return new QExprMulti(lhs1, rhs1, lhs2, rhs2);
	}

}
