package io.milerix.awb.sql.parser;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link HiveSqlParser}.
 */
public interface HiveSqlListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#function()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterFunction(HiveSqlParser.FunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#function()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitFunction(HiveSqlParser.FunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#functionName()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterFunctionName(HiveSqlParser.FunctionNameContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#functionName()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitFunctionName(HiveSqlParser.FunctionNameContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#windowSpecification()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterWindowSpecification(HiveSqlParser.WindowSpecificationContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#windowSpecification()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitWindowSpecification(HiveSqlParser.WindowSpecificationContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#partitioningSpec()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPartitioningSpec(HiveSqlParser.PartitioningSpecContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#partitioningSpec()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPartitioningSpec(HiveSqlParser.PartitioningSpecContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#partitionByClause()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPartitionByClause(HiveSqlParser.PartitionByClauseContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#partitionByClause()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPartitionByClause(HiveSqlParser.PartitionByClauseContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#expressionsInParentheses()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterExpressionsInParentheses(HiveSqlParser.ExpressionsInParenthesesContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#expressionsInParentheses()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitExpressionsInParentheses(HiveSqlParser.ExpressionsInParenthesesContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#expressionsNotInParentheses()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterExpressionsNotInParentheses(HiveSqlParser.ExpressionsNotInParenthesesContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#expressionsNotInParentheses()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitExpressionsNotInParentheses(HiveSqlParser.ExpressionsNotInParenthesesContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#windowFrame()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterWindowFrame(HiveSqlParser.WindowFrameContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#windowFrame()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitWindowFrame(HiveSqlParser.WindowFrameContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#windowRangeExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterWindowRangeExpression(HiveSqlParser.WindowRangeExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#windowRangeExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitWindowRangeExpression(HiveSqlParser.WindowRangeExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#windowValueExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterWindowValueExpression(HiveSqlParser.WindowValueExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#windowValueExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitWindowValueExpression(HiveSqlParser.WindowValueExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#windowFrameStartBoundary()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterWindowFrameStartBoundary(HiveSqlParser.WindowFrameStartBoundaryContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#windowFrameStartBoundary()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitWindowFrameStartBoundary(HiveSqlParser.WindowFrameStartBoundaryContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#windowFrameBoundary()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterWindowFrameBoundary(HiveSqlParser.WindowFrameBoundaryContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#windowFrameBoundary()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitWindowFrameBoundary(HiveSqlParser.WindowFrameBoundaryContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#orderByClause()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterOrderByClause(HiveSqlParser.OrderByClauseContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#orderByClause()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitOrderByClause(HiveSqlParser.OrderByClauseContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#columnRefOrder()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterColumnRefOrder(HiveSqlParser.ColumnRefOrderContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#columnRefOrder()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitColumnRefOrder(HiveSqlParser.ColumnRefOrderContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#castExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterCastExpression(HiveSqlParser.CastExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#castExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitCastExpression(HiveSqlParser.CastExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#caseExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterCaseExpression(HiveSqlParser.CaseExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#caseExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitCaseExpression(HiveSqlParser.CaseExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#whenExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterWhenExpression(HiveSqlParser.WhenExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#whenExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitWhenExpression(HiveSqlParser.WhenExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#primitiveType()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrimitiveType(HiveSqlParser.PrimitiveTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#primitiveType()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrimitiveType(HiveSqlParser.PrimitiveTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#constant()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterConstant(HiveSqlParser.ConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#constant()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitConstant(HiveSqlParser.ConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#stringLiteralSequence()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterStringLiteralSequence(HiveSqlParser.StringLiteralSequenceContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#stringLiteralSequence()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitStringLiteralSequence(HiveSqlParser.StringLiteralSequenceContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#charSetStringLiteral()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterCharSetStringLiteral(HiveSqlParser.CharSetStringLiteralContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#charSetStringLiteral()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitCharSetStringLiteral(HiveSqlParser.CharSetStringLiteralContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#dateLiteral()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterDateLiteral(HiveSqlParser.DateLiteralContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#dateLiteral()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitDateLiteral(HiveSqlParser.DateLiteralContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#timestampLiteral()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterTimestampLiteral(HiveSqlParser.TimestampLiteralContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#timestampLiteral()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitTimestampLiteral(HiveSqlParser.TimestampLiteralContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#intervalLiteral()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterIntervalLiteral(HiveSqlParser.IntervalLiteralContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#intervalLiteral()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitIntervalLiteral(HiveSqlParser.IntervalLiteralContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#intervalQualifiers()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterIntervalQualifiers(HiveSqlParser.IntervalQualifiersContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#intervalQualifiers()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitIntervalQualifiers(HiveSqlParser.IntervalQualifiersContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#expression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterExpression(HiveSqlParser.ExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#expression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitExpression(HiveSqlParser.ExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#atomExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterAtomExpression(HiveSqlParser.AtomExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#atomExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitAtomExpression(HiveSqlParser.AtomExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#variable()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterVariable(HiveSqlParser.VariableContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#variable()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitVariable(HiveSqlParser.VariableContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#variableExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterVariableExpression(HiveSqlParser.VariableExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#variableExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitVariableExpression(HiveSqlParser.VariableExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedenceFieldExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedenceFieldExpression(HiveSqlParser.PrecedenceFieldExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedenceFieldExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedenceFieldExpression(HiveSqlParser.PrecedenceFieldExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedenceUnaryOperator()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedenceUnaryOperator(HiveSqlParser.PrecedenceUnaryOperatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedenceUnaryOperator()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedenceUnaryOperator(HiveSqlParser.PrecedenceUnaryOperatorContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#nullCondition()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterNullCondition(HiveSqlParser.NullConditionContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#nullCondition()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitNullCondition(HiveSqlParser.NullConditionContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedenceUnaryPrefixExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedenceUnaryPrefixExpression(HiveSqlParser.PrecedenceUnaryPrefixExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedenceUnaryPrefixExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedenceUnaryPrefixExpression(HiveSqlParser.PrecedenceUnaryPrefixExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedenceUnarySuffixExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedenceUnarySuffixExpression(HiveSqlParser.PrecedenceUnarySuffixExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedenceUnarySuffixExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedenceUnarySuffixExpression(HiveSqlParser.PrecedenceUnarySuffixExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedenceBitwiseXorOperator()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedenceBitwiseXorOperator(HiveSqlParser.PrecedenceBitwiseXorOperatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedenceBitwiseXorOperator()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedenceBitwiseXorOperator(HiveSqlParser.PrecedenceBitwiseXorOperatorContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedenceBitwiseXorExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedenceBitwiseXorExpression(HiveSqlParser.PrecedenceBitwiseXorExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedenceBitwiseXorExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedenceBitwiseXorExpression(HiveSqlParser.PrecedenceBitwiseXorExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedenceStarOperator()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedenceStarOperator(HiveSqlParser.PrecedenceStarOperatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedenceStarOperator()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedenceStarOperator(HiveSqlParser.PrecedenceStarOperatorContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedenceStarExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedenceStarExpression(HiveSqlParser.PrecedenceStarExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedenceStarExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedenceStarExpression(HiveSqlParser.PrecedenceStarExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedencePlusOperator()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedencePlusOperator(HiveSqlParser.PrecedencePlusOperatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedencePlusOperator()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedencePlusOperator(HiveSqlParser.PrecedencePlusOperatorContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedencePlusExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedencePlusExpression(HiveSqlParser.PrecedencePlusExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedencePlusExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedencePlusExpression(HiveSqlParser.PrecedencePlusExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedenceAmpersandOperator()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedenceAmpersandOperator(HiveSqlParser.PrecedenceAmpersandOperatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedenceAmpersandOperator()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedenceAmpersandOperator(HiveSqlParser.PrecedenceAmpersandOperatorContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedenceAmpersandExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedenceAmpersandExpression(HiveSqlParser.PrecedenceAmpersandExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedenceAmpersandExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedenceAmpersandExpression(HiveSqlParser.PrecedenceAmpersandExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedenceBitwiseOrOperator()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedenceBitwiseOrOperator(HiveSqlParser.PrecedenceBitwiseOrOperatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedenceBitwiseOrOperator()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedenceBitwiseOrOperator(HiveSqlParser.PrecedenceBitwiseOrOperatorContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedenceBitwiseOrExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedenceBitwiseOrExpression(HiveSqlParser.PrecedenceBitwiseOrExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedenceBitwiseOrExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedenceBitwiseOrExpression(HiveSqlParser.PrecedenceBitwiseOrExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedenceEqualNegatableOperator()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedenceEqualNegatableOperator(HiveSqlParser.PrecedenceEqualNegatableOperatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedenceEqualNegatableOperator()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedenceEqualNegatableOperator(HiveSqlParser.PrecedenceEqualNegatableOperatorContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedenceEqualOperator()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedenceEqualOperator(HiveSqlParser.PrecedenceEqualOperatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedenceEqualOperator()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedenceEqualOperator(HiveSqlParser.PrecedenceEqualOperatorContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedenceEqualExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedenceEqualExpression(HiveSqlParser.PrecedenceEqualExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedenceEqualExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedenceEqualExpression(HiveSqlParser.PrecedenceEqualExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedenceEqualExpressionSingle()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedenceEqualExpressionSingle(HiveSqlParser.PrecedenceEqualExpressionSingleContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedenceEqualExpressionSingle()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedenceEqualExpressionSingle(HiveSqlParser.PrecedenceEqualExpressionSingleContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#expressions()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterExpressions(HiveSqlParser.ExpressionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#expressions()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitExpressions(HiveSqlParser.ExpressionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedenceEqualExpressionMutiple()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedenceEqualExpressionMutiple(HiveSqlParser.PrecedenceEqualExpressionMutipleContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedenceEqualExpressionMutiple()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedenceEqualExpressionMutiple(HiveSqlParser.PrecedenceEqualExpressionMutipleContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#expressionsToStruct()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterExpressionsToStruct(HiveSqlParser.ExpressionsToStructContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#expressionsToStruct()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitExpressionsToStruct(HiveSqlParser.ExpressionsToStructContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedenceNotOperator()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedenceNotOperator(HiveSqlParser.PrecedenceNotOperatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedenceNotOperator()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedenceNotOperator(HiveSqlParser.PrecedenceNotOperatorContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedenceNotExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedenceNotExpression(HiveSqlParser.PrecedenceNotExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedenceNotExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedenceNotExpression(HiveSqlParser.PrecedenceNotExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedenceAndOperator()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedenceAndOperator(HiveSqlParser.PrecedenceAndOperatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedenceAndOperator()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedenceAndOperator(HiveSqlParser.PrecedenceAndOperatorContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedenceAndExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedenceAndExpression(HiveSqlParser.PrecedenceAndExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedenceAndExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedenceAndExpression(HiveSqlParser.PrecedenceAndExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedenceOrOperator()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedenceOrOperator(HiveSqlParser.PrecedenceOrOperatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedenceOrOperator()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedenceOrOperator(HiveSqlParser.PrecedenceOrOperatorContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#precedenceOrExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterPrecedenceOrExpression(HiveSqlParser.PrecedenceOrExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#precedenceOrExpression()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitPrecedenceOrExpression(HiveSqlParser.PrecedenceOrExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#booleanValue()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterBooleanValue(HiveSqlParser.BooleanValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#booleanValue()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitBooleanValue(HiveSqlParser.BooleanValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#sysFuncNames()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterSysFuncNames(HiveSqlParser.SysFuncNamesContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#sysFuncNames()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitSysFuncNames(HiveSqlParser.SysFuncNamesContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#descFuncNames()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterDescFuncNames(HiveSqlParser.DescFuncNamesContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#descFuncNames()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitDescFuncNames(HiveSqlParser.DescFuncNamesContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#identifier()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterIdentifier(HiveSqlParser.IdentifierContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#identifier()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitIdentifier(HiveSqlParser.IdentifierContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#functionIdentifier()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterFunctionIdentifier(HiveSqlParser.FunctionIdentifierContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#functionIdentifier()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitFunctionIdentifier(HiveSqlParser.FunctionIdentifierContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#nonReserved()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterNonReserved(HiveSqlParser.NonReservedContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#nonReserved()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitNonReserved(HiveSqlParser.NonReservedContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#sql11ReservedKeywordsUsedAsCastFunctionName()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterSql11ReservedKeywordsUsedAsCastFunctionName(HiveSqlParser.Sql11ReservedKeywordsUsedAsCastFunctionNameContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#sql11ReservedKeywordsUsedAsCastFunctionName()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitSql11ReservedKeywordsUsedAsCastFunctionName(HiveSqlParser.Sql11ReservedKeywordsUsedAsCastFunctionNameContext ctx);
	/**
	 * Enter a parse tree produced by {@link HiveSqlParser#sql11ReservedKeywordsUsedAsIdentifier()}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterSql11ReservedKeywordsUsedAsIdentifier(HiveSqlParser.Sql11ReservedKeywordsUsedAsIdentifierContext ctx);
	/**
	 * Exit a parse tree produced by {@link HiveSqlParser#sql11ReservedKeywordsUsedAsIdentifier()}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitSql11ReservedKeywordsUsedAsIdentifier(HiveSqlParser.Sql11ReservedKeywordsUsedAsIdentifierContext ctx);
}
