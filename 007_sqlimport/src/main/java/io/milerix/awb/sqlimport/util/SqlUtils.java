/*
 * Helper methods for turning Calcite SQL parse trees into target SQL text. They classify nodes
 * (EXISTS, IN with a sub-select, AS projections, nested selects, filter kinds) and write
 * replacement text for certain function calls. They also map column references to the names given
 * in a list of Entity columns. The rewrite methods leave the tree unchanged: each one puts the
 * call's printed text as key and the replacement as value into the VisitorContext's
 * unsupported-expression map. Name matching first strips backticks, lower-cases and trims through
 * formatString.
 */
package io.milerix.awb.sqlimport.util;

import com.google.common.collect.Maps;

import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.sdk.migrator.api.SqlConverterUtils;
import io.milerix.awb.sqlimport.converter.VisitorContext;
import io.milerix.awb.sqlimport.visitor.SqlAggregateVisitor;

import java.util.List;
import java.util.Map;

import org.apache.calcite.sql.SqlAsOperator;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlBinaryOperator;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.fun.SqlAbstractTimeFunction;
import org.apache.calcite.sql.fun.SqlBetweenOperator;
import org.apache.calcite.sql.fun.SqlInOperator;
import org.apache.calcite.sql.fun.SqlSubstringFunction;
import org.apache.calcite.sql.fun.SqlTrimFunction;

public class SqlUtils implements SqlConverterUtils {

	private static final String EXISTS = "EXISTS";
	private static final String NOT_EXIST = "NOT EXISTS";
	private static final String CURRENT_TIMESTAMP_CALL = "current_timestamp()";
	private static final String CURRENT_TIMESTAMP = "CURRENT_TIMESTAMP";

	/**
	 * True for EXISTS and for NOT whose first operand is an EXISTS call. NOT applied to anything
	 * else, such as NOT (a = 1), gives false.
	 */
	public boolean isExistOperator(SqlCall call) {

		if ((call.getOperator().getName().equals(SqlKind.EXISTS.name()))) {
			return true;
		} else if (call.getOperator().getName().equals(SqlKind.NOT.name())) {
			SqlNode sqlNode = call.getOperandList().get(0);
			if ((sqlNode instanceof SqlBasicCall
					&& ((SqlBasicCall) sqlNode).getOperator().getName().equals(SqlKind.EXISTS.name()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only an IN or NOT IN whose right side is a SqlSelect counts. A value list such as x IN (1,
	 * 2) is not a SqlSelect, so it gives false.
	 */
	public boolean isInOperator(SqlCall call) {

		if (call.getOperator() instanceof SqlInOperator) {
			return isSqlSelect(call.getOperandList().get(1));
		}
		return false;
	}

	/**
	 * Any operator name other than EXISTS yields NOT EXISTS. Call it only after isExistOperator
	 * returned true.
	 */
	public String getExistOperatorType(SqlCall call) {

		String type = "";
		type = ((call.getOperator().getName().equals(SqlKind.EXISTS.name()))) ? EXISTS : NOT_EXIST;
		return type;
	}

	public boolean isSqlSelect(SqlNode sqlNode) {

		return (sqlNode instanceof SqlSelect);
	}

	public boolean isSqlLiternal(SqlNode sqlNode) {

		return (sqlNode instanceof SqlLiteral);
	}

	/**
	 * Picks a rewrite by operator class; every other operator leaves the map untouched. The
	 * CURRENT_TIMESTAMP check ignores case because the name is upper-cased first.
	 */
	public void updateUnsupportedFun(SqlCall call, VisitorContext context) {
		SqlOperator operator = call.getOperator();

		if (operator instanceof SqlTrimFunction) {
			updateTrimFun(call, context);
		} else if (operator instanceof SqlBinaryOperator && (operator.getName().equals("||"))) {
			updateConcatFun(call, context);
		} else if ((operator instanceof SqlAbstractTimeFunction
				&& ((operator.getName().toUpperCase().equals(CURRENT_TIMESTAMP))))) {
			updateTimeStampFun(call, context);
		} else if (operator instanceof SqlSubstringFunction) {
			updateSubStringFun(call, context);
		} else if (operator instanceof SqlBetweenOperator) {
			updateBetweenFun(call, context);
		}

	}

	/**
	 * Three operands come from SUBSTRING(s FROM 2 FOR 3) and give substring(s,2,3). Two operands
	 * come from SUBSTRING(s FROM 2) and give substring(s,2).
	 */
	private void updateSubStringFun(SqlCall call, VisitorContext context) {
		String updatedFun = "";
		if (call.getOperandList().size() == 3) {
			updatedFun = String.format("substring(%s,%s,%s)", call.getOperandList().get(0).toString(),
					call.getOperandList().get(1).toString(), call.getOperandList().get(2).toString());
		} else {
			updatedFun = String.format("substring(%s,%s)", call.getOperandList().get(0).toString(),
					call.getOperandList().get(1).toString());
		}
		// The key is the call's full printed text, which is how the replacement is later located.
		context.getUnsupportedExpMap().put(call.toString(), updatedFun);
	}

	/**
	 * The operands are value, lower bound and upper bound. For example, a negated call on x with 1
	 * and 5 becomes x not between 1 and 5.
	 */
	private void updateBetweenFun(SqlCall call, VisitorContext context) {
		String betweenKeyword = ((SqlBetweenOperator) call.getOperator()).isNegated() ? "not between" : "between";
		String updatedFun = String.format("%s %s %s and %s", call.getOperandList().get(0).toString(), betweenKeyword,
				call.getOperandList().get(1).toString(), call.getOperandList().get(2).toString());
		context.getUnsupportedExpMap().put(call.toString(), updatedFun);
	}

	/**
	 * Any precision operand is dropped, because the replacement is the fixed text
	 * current_timestamp().
	 */
	private void updateTimeStampFun(SqlCall call, VisitorContext context) {
		String updatedFun = CURRENT_TIMESTAMP_CALL;
		context.getUnsupportedExpMap().put(call.toString(), updatedFun);
	}

	/**
	 * Only the first two operands of the || call are used. For example, a || b becomes
	 * concat(a,'',b).
	 */
	private void updateConcatFun(SqlCall call, VisitorContext context) {
		String updatedFun = String.format("concat(%s,'',%s)", call.getOperandList().get(0),
				call.getOperandList().get(1));
		context.getUnsupportedExpMap().put(call.toString(), updatedFun);
	}

	/**
	 * Calcite orders TRIM operands as flag, characters to strip, then the string. So TRIM(LEADING
	 * 'x' FROM c) becomes ltrim(c,'x').
	 */
	public void updateTrimFun(SqlCall call, VisitorContext context) {
		String newTrimOperation = "";
		Map<String, String> trimMap = Maps.newHashMap();
		trimMap.put("BOTH", "trim");
		trimMap.put("LEADING", "ltrim");
		trimMap.put("TRAILING", "rtrim");

		String trimType = ((SqlLiteral) call.getOperandList().get(0)).toString();
		SqlNode operand = call.getOperandList().get(2);
		SqlNode trimParameter = call.getOperandList().get(1);

		// Only BOTH with a single space drops the character argument, giving trim(c). A space with
		// LEADING still gives ltrim(c,' ').
		if (trimParameter.toString().equalsIgnoreCase("' '") && trimType.equalsIgnoreCase("BOTH")) {
			newTrimOperation = String.format("%s(%s)", trimMap.get(trimType.toUpperCase()), operand.toString());
			context.getUnsupportedExpMap().put(call.toString(), newTrimOperation);
		} else {
			newTrimOperation = String.format("%s(%s,%s)", trimMap.get(trimType.toUpperCase()), operand.toString(),
					trimParameter.toString());
			context.getUnsupportedExpMap().put(call.toString(), newTrimOperation);
		}

	}

	public boolean isSqlAsOperator(SqlNode call) {

		if (call instanceof SqlBasicCall && ((SqlBasicCall) call).getOperator() instanceof SqlAsOperator) {
			return true;
		}
		return false;
	}

	/**
	 * IN is checked first, so an IN with a sub-select is never reported as EXISTS; a node that is
	 * no call, such as a bare column or literal, is a plain filter.
	 */
	public String getFilterSubType(SqlNode filterQuery) {

		if (filterQuery instanceof SqlBasicCall && isInOperator((SqlBasicCall) filterQuery)) {
			return "IN_NOTIN";
		} else if (filterQuery instanceof SqlCall && isExistOperator((SqlCall) filterQuery)) {
			return "EXISTS_NOTEXISTS";
		}
		return "FILTER";
	}

	public boolean isFilterType(String sqlType) {
		if (sqlType.equals("FILTER") || sqlType.equals("IN_NOTIN") || sqlType.equals("EXISTS_NOTEXISTS")
				|| sqlType.equals("DUMMY_FILTER")) {
			return true;
		}
		return false;
	}

	/**
	 * True only for a plain rename such as col AS alias. An expression such as a + b AS c has a
	 * call on the left, so it gives false.
	 */
	public boolean isProjection(SqlNode sqlNode) {

		if (isSqlAsOperator(sqlNode)) {
			SqlNode leftOperand = ((SqlBasicCall) sqlNode).getOperandList().get(0);
			SqlNode rightOperand = ((SqlBasicCall) sqlNode).getOperandList().get(1);

			if (leftOperand instanceof SqlIdentifier && rightOperand instanceof SqlIdentifier) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each select item gets a new SqlAggregateVisitor, and the scan stops at the first item it
	 * reports true for.
	 */
	public boolean containsAggregateCall(SqlNodeList selectList) {
		for (SqlNode sqlNode : selectList) {
			if (sqlNode.accept(new SqlAggregateVisitor())) {
				return true;
			}
		}

		return false;
	}

	public String updateRenames(String operand, List<Entity> inputColumns) {
		return updateRenames(operand, inputColumns, true);
	}

	/**
	 * A dotted operand such as t.col goes to the alias lookup. Otherwise the flag picks which
	 * Entity columns are searched: non-excluded ones when true, excluded ones when false.
	 */
	public String updateRenames(String operand, List<Entity> inputColumns, boolean updateSimpleColumn) {

		String updatedName = "";
		if (operand.contains(".")) {
			updatedName = getAliasRenames(operand, inputColumns);
		} else {
			updatedName = updateSimpleColumn ? getModifiedColumn(inputColumns, operand)
					: getModifiedColumn(inputColumns, operand, false);
		}
		return updatedName;
	}

	/**
	 * Compares the formatted name with getInputName exactly, so input names must already be
	 * lower-case to match. For example, `Amount` becomes amount; an entity with input amount and
	 * given name amt returns amt. With no match the formatted name comes back.
	 */
	public String getModifiedColumn(List<Entity> inputColumns, String name) {
		name = formatString(name);
		String updatedName = name;
		for (Entity e : inputColumns) {
			if (!e.shouldExclude() && e.getInputName().equals(name) && !e.getGivenName().equals(name)) {
				return e.getGivenName();
			}
		}
		return updatedName;
	}

	/**
	 * The same search, but only over entities whose shouldExclude is true.
	 */
	public String getModifiedColumn(List<Entity> inputColumns, String name, boolean updateSimpleColumn) {
		name = formatString(name);
		String updatedName = name;
		for (Entity e : inputColumns) {
			if (e.shouldExclude() && e.getInputName().equals(name) && !e.getGivenName().equals(name)) {
				return e.getGivenName();
			}
		}
		return updatedName;
	}

	/**
	 * Only the first two dot-separated parts are read. For example, `T1`.`Col` gives alias t1 and
	 * column col.
	 */
	public String getAliasRenames(String operand, List<Entity> inputColumns) {
		String updatedName = "";

		String[] parts = operand.split("\\.");
		String alias = formatString(parts[0]);
		String columnName = formatString(parts[1]);
		updatedName = columnName;

		// Renamed columns are looked for as column__alias, here col__t1. The entity's given name
		// is returned in its own case; otherwise the bare column name is.
		String renamedColumn = String.format("%s__%s", columnName, alias);
		for (Entity e : inputColumns) {
			if (e.getGivenName().equalsIgnoreCase(renamedColumn)) {
				updatedName = e.getGivenName();
				return updatedName;
			}
		}
		return updatedName;
	}

	/**
	 * An aliased item is judged by its left operand. So (SELECT ...) AS x and a UNION in the
	 * select list both count as nested.
	 */
	public boolean isNestedSqlColumnExists(SqlSelect select) {
		for (SqlNode sqlNode : select.getSelectList()) {

			SqlNode sqlOperation = sqlNode;

			if (isSqlAsOperator(sqlNode)) {
				sqlOperation = ((SqlBasicCall) sqlNode).getOperandList().get(0);
			}
			if (sqlOperation.getKind() == SqlKind.SELECT || sqlOperation.getKind() == SqlKind.UNION) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null passes through. Otherwise `My Col ` becomes my col.
	 */
	public String formatString(String s) {
		if (s == null) {
			return null;
		}
		return s.replaceAll("`", "").toLowerCase().trim();
	}

	/**
	 * Removes backticks only, keeping case and surrounding spaces.
	 */
	public String formatString(String s, boolean trim) {
		if (s == null) {
			return null;
		}
		return s.replaceAll("`", "");
	}

	public SqlNode getFilterQuery(SqlNode sqlNode) { // for filter we need complete sub query or table identifier.

		SqlNode filterQuery;

		// For a SELECT without a WHERE clause, getWhere returns null.
		if (sqlNode instanceof SqlSelect) {
			filterQuery = ((SqlSelect) sqlNode).getWhere();
		} else {
			filterQuery = sqlNode;
		}
		return filterQuery;

	}

	/**
	 * Flattens AND/OR trees into their leaf predicates, left to right, appending them to the
	 * caller's list and returning that same list. For example, a=1 AND (b=2 OR c=3) adds a=1, b=2
	 * and c=3, and which connective joined them is lost. Every node met must be a SqlBasicCall, or
	 * the cast throws ClassCastException.
	 */
	public List<SqlNode> getOperandsRecursively(List<SqlNode> filterList, List<SqlNode> filterQueryOpList) {

		for (SqlNode node : filterList) {
			if (!(((SqlBasicCall) node).getOperator().getName().equals(SqlKind.AND.name()))
					&& !(((SqlBasicCall) node).getOperator().getName().equals(SqlKind.OR.name()))) {
				filterQueryOpList.add(node);
			} else {
				getOperandsRecursively(((SqlBasicCall) node).getOperandList(), filterQueryOpList);
			}
		}
		return filterQueryOpList;
	}

}
