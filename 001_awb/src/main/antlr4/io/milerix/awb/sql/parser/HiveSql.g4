/*
 * Hive SQL expression grammar, used by HiveExpressionParser to find and rename the columns and
 * variables of one pipeline expression.
 *
 * The parser rules are exactly those of the checked-in HiveSqlListener, in its order, with no
 * labelled alternatives. The start rule is expression. Keywords are written in upper case: the
 * lexer reads through AntlrCaseInsensitiveInputStream, which folds the input to upper case while
 * token text keeps the original case. Whitespace and comments go to the hidden channel, so the
 * rewritten text keeps them.
 */
grammar HiveSql;

// ---------------------------------------------------------------------------------------------
// Functions and windows

function
    : functionName LPAREN (STAR | DISTINCT? expression (COMMA expression)*)? RPAREN
      (OVER windowSpecification)?
    ;

functionName
    : functionIdentifier
    | sql11ReservedKeywordsUsedAsCastFunctionName
    ;

windowSpecification
    : LPAREN partitioningSpec? windowFrame? RPAREN
    ;

partitioningSpec
    : partitionByClause orderByClause?
    | orderByClause
    ;

partitionByClause
    : PARTITION BY (expressionsInParentheses | expressionsNotInParentheses)
    ;

expressionsInParentheses
    : LPAREN expressionsNotInParentheses RPAREN
    ;

expressionsNotInParentheses
    : expression (COMMA expression)*
    ;

windowFrame
    : windowRangeExpression
    | windowValueExpression
    ;

windowRangeExpression
    : ROWS (windowFrameStartBoundary | BETWEEN windowFrameBoundary AND windowFrameBoundary)
    ;

windowValueExpression
    : RANGE (windowFrameStartBoundary | BETWEEN windowFrameBoundary AND windowFrameBoundary)
    ;

windowFrameStartBoundary
    : UNBOUNDED PRECEDING
    | CURRENT ROW
    | Number PRECEDING
    ;

windowFrameBoundary
    : UNBOUNDED (PRECEDING | FOLLOWING)
    | CURRENT ROW
    | Number (PRECEDING | FOLLOWING)
    ;

orderByClause
    : ORDER BY columnRefOrder (COMMA columnRefOrder)*
    ;

columnRefOrder
    : expression (ASC | DESC)? (NULLS (FIRST | LAST))?
    ;

// ---------------------------------------------------------------------------------------------
// CAST, CASE and literals

castExpression
    : CAST LPAREN expression AS primitiveType RPAREN
    ;

caseExpression
    : CASE expression (WHEN expression THEN expression)+ (ELSE expression)? END
    ;

whenExpression
    : CASE (WHEN expression THEN expression)+ (ELSE expression)? END
    ;

primitiveType
    : identifier (LPAREN Number (COMMA Number)? RPAREN)?
    ;

constant
    : intervalLiteral
    | dateLiteral
    | timestampLiteral
    | Number
    | BigintLiteral
    | SmallintLiteral
    | TinyintLiteral
    | DecimalLiteral
    | stringLiteralSequence
    | StringLiteral
    | booleanValue
    | NULL
    ;

stringLiteralSequence
    : StringLiteral StringLiteral+
    ;

// Kept for the listener; no expression reaches it.
charSetStringLiteral
    : Identifier StringLiteral
    ;

dateLiteral
    : DATE StringLiteral
    | CURRENT_DATE
    ;

timestampLiteral
    : TIMESTAMP StringLiteral
    | CURRENT_TIMESTAMP
    ;

intervalLiteral
    : INTERVAL (StringLiteral | Number) intervalQualifiers
    ;

intervalQualifiers
    : YEAR TO MONTH
    | DAY TO SECOND
    | YEAR
    | MONTH
    | DAY
    | HOUR
    | MINUTE
    | SECOND
    ;

// ---------------------------------------------------------------------------------------------
// Expressions, from the loosest operator level (start rule) down to the atoms

expression
    : precedenceOrExpression
    ;
    finally {
        // The outermost call reads the rest of the input as well, so text after a syntax error
        // stays in the rewritten expression instead of being dropped.
        if (_localctx.getParent() == null) ((BufferedTokenStream) _input).fill();
    }

// identifier is the last choice but one, and the only direct identifier child: it is set only
// for a bare column name.
atomExpression
    : constant
    | castExpression
    | whenExpression
    | caseExpression
    | function
    | variable
    | identifier
    | LPAREN expression RPAREN
    ;

// $name, $a.b or ${a.b}; key is the name without the $ and braces.
variable
    : DOLLAR LCURLY key=variableExpression RCURLY
    | DOLLAR key=variableExpression
    ;

variableExpression
    : identifier (DOT identifier)*
    ;

precedenceFieldExpression
    : atomExpression (LSQUARE expression RSQUARE | DOT identifier)*
    ;

precedenceUnaryOperator
    : PLUS
    | MINUS
    | TILDE
    ;

nullCondition
    : NULL
    | NOT NULL
    ;

precedenceUnaryPrefixExpression
    : precedenceUnaryOperator* precedenceFieldExpression
    ;

precedenceUnarySuffixExpression
    : precedenceUnaryPrefixExpression (IS nullCondition)?
    ;

precedenceBitwiseXorOperator
    : BITWISEXOR
    ;

precedenceBitwiseXorExpression
    : precedenceUnarySuffixExpression (precedenceBitwiseXorOperator precedenceUnarySuffixExpression)*
    ;

precedenceStarOperator
    : STAR
    | DIVIDE
    | MOD
    | DIV
    ;

precedenceStarExpression
    : precedenceBitwiseXorExpression (precedenceStarOperator precedenceBitwiseXorExpression)*
    ;

precedencePlusOperator
    : PLUS
    | MINUS
    | CONCATENATE
    ;

precedencePlusExpression
    : precedenceStarExpression (precedencePlusOperator precedenceStarExpression)*
    ;

precedenceAmpersandOperator
    : AMPERSAND
    ;

precedenceAmpersandExpression
    : precedencePlusExpression (precedenceAmpersandOperator precedencePlusExpression)*
    ;

precedenceBitwiseOrOperator
    : BITWISEOR
    ;

precedenceBitwiseOrExpression
    : precedenceAmpersandExpression (precedenceBitwiseOrOperator precedenceAmpersandExpression)*
    ;

precedenceEqualNegatableOperator
    : LIKE
    | RLIKE
    | REGEXP
    ;

precedenceEqualOperator
    : EQUAL
    | EQUAL_NS
    | NOTEQUAL
    | LESSTHANOREQUALTO
    | LESSTHAN
    | GREATERTHANOREQUALTO
    | GREATERTHAN
    ;

precedenceEqualExpression
    : precedenceEqualExpressionMutiple
    | precedenceEqualExpressionSingle
    ;

precedenceEqualExpressionSingle
    : precedenceBitwiseOrExpression
      ( NOT? precedenceEqualNegatableOperator precedenceBitwiseOrExpression
      | precedenceEqualOperator precedenceBitwiseOrExpression
      | NOT? IN expressions
      | NOT? BETWEEN precedenceBitwiseOrExpression AND precedenceBitwiseOrExpression
      )*
    ;

expressions
    : LPAREN expression (COMMA expression)* RPAREN
    ;

// (a, b) IN ((1, 2), (3, 4))
precedenceEqualExpressionMutiple
    : LPAREN precedenceBitwiseOrExpression (COMMA precedenceBitwiseOrExpression)+ RPAREN
      NOT? IN LPAREN expressionsToStruct (COMMA expressionsToStruct)* RPAREN
    ;

expressionsToStruct
    : LPAREN expression (COMMA expression)* RPAREN
    ;

precedenceNotOperator
    : NOT
    | BANG
    ;

precedenceNotExpression
    : precedenceNotOperator* precedenceEqualExpression
    ;

precedenceAndOperator
    : AND
    ;

precedenceAndExpression
    : precedenceNotExpression (precedenceAndOperator precedenceNotExpression)*
    ;

precedenceOrOperator
    : OR
    ;

precedenceOrExpression
    : precedenceAndExpression (precedenceOrOperator precedenceAndExpression)*
    ;

booleanValue
    : TRUE
    | FALSE
    ;

// Kept for the listener; no expression reaches it.
sysFuncNames
    : AND | OR | NOT | LIKE | RLIKE | REGEXP | IN | BETWEEN | CASE | WHEN | IS | DIV
    | EQUAL | EQUAL_NS | NOTEQUAL | LESSTHAN | LESSTHANOREQUALTO | GREATERTHAN
    | GREATERTHANOREQUALTO | PLUS | MINUS | STAR | DIVIDE | MOD | AMPERSAND | TILDE
    | BITWISEOR | BITWISEXOR | CONCATENATE
    ;

// Kept for the listener; no expression reaches it.
descFuncNames
    : sysFuncNames
    | StringLiteral
    | functionIdentifier
    ;

identifier
    : Identifier
    | nonReserved
    | sql11ReservedKeywordsUsedAsIdentifier
    ;

functionIdentifier
    : identifier DOT identifier
    | identifier
    ;

// Keywords that may still name a column or a function.
nonReserved
    : ASC | DESC | NULLS | FIRST | LAST | ROWS | RANGE | ROW | CURRENT | UNBOUNDED | PRECEDING
    | FOLLOWING | YEAR | MONTH | DAY | HOUR | MINUTE | SECOND | TO | DIV
    ;

// current_date() and current_timestamp(); the bare words are literals.
sql11ReservedKeywordsUsedAsCastFunctionName
    : CURRENT_DATE
    | CURRENT_TIMESTAMP
    ;

sql11ReservedKeywordsUsedAsIdentifier
    : DATE
    | TIMESTAMP
    ;

// ---------------------------------------------------------------------------------------------
// Lexer: keywords first, then literals, then Identifier.

AND : 'AND' ;
OR : 'OR' ;
NOT : 'NOT' ;
IS : 'IS' ;
NULL : 'NULL' ;
TRUE : 'TRUE' ;
FALSE : 'FALSE' ;
IN : 'IN' ;
BETWEEN : 'BETWEEN' ;
LIKE : 'LIKE' ;
RLIKE : 'RLIKE' ;
REGEXP : 'REGEXP' ;
DIV : 'DIV' ;
CASE : 'CASE' ;
WHEN : 'WHEN' ;
THEN : 'THEN' ;
ELSE : 'ELSE' ;
END : 'END' ;
CAST : 'CAST' ;
AS : 'AS' ;
DISTINCT : 'DISTINCT' ;
OVER : 'OVER' ;
PARTITION : 'PARTITION' ;
BY : 'BY' ;
ORDER : 'ORDER' ;
ASC : 'ASC' ;
DESC : 'DESC' ;
NULLS : 'NULLS' ;
FIRST : 'FIRST' ;
LAST : 'LAST' ;
ROWS : 'ROWS' ;
RANGE : 'RANGE' ;
UNBOUNDED : 'UNBOUNDED' ;
PRECEDING : 'PRECEDING' ;
FOLLOWING : 'FOLLOWING' ;
CURRENT : 'CURRENT' ;
ROW : 'ROW' ;
DATE : 'DATE' ;
TIMESTAMP : 'TIMESTAMP' ;
CURRENT_DATE : 'CURRENT_DATE' ;
CURRENT_TIMESTAMP : 'CURRENT_TIMESTAMP' ;
INTERVAL : 'INTERVAL' ;
YEAR : 'YEAR' | 'YEARS' ;
MONTH : 'MONTH' | 'MONTHS' ;
DAY : 'DAY' | 'DAYS' ;
HOUR : 'HOUR' | 'HOURS' ;
MINUTE : 'MINUTE' | 'MINUTES' ;
SECOND : 'SECOND' | 'SECONDS' ;
TO : 'TO' ;

DOT : '.' ;
COMMA : ',' ;
LPAREN : '(' ;
RPAREN : ')' ;
LSQUARE : '[' ;
RSQUARE : ']' ;
LCURLY : '{' ;
RCURLY : '}' ;
DOLLAR : '$' ;
EQUAL : '=' | '==' ;
EQUAL_NS : '<=>' ;
NOTEQUAL : '<>' | '!=' ;
LESSTHANOREQUALTO : '<=' ;
LESSTHAN : '<' ;
GREATERTHANOREQUALTO : '>=' ;
GREATERTHAN : '>' ;
DIVIDE : '/' ;
PLUS : '+' ;
MINUS : '-' ;
STAR : '*' ;
MOD : '%' ;
AMPERSAND : '&' ;
TILDE : '~' ;
CONCATENATE : '||' ;
BITWISEOR : '|' ;
BITWISEXOR : '^' ;
BANG : '!' ;

// Adjacent quoted parts with nothing between them, as in 'it''s', form one literal.
StringLiteral
    : ( '\'' ( ~['\\] | '\\' . )* '\''
      | '"' ( ~["\\] | '\\' . )* '"'
      )+
    ;

BigintLiteral : DIGIT+ 'L' ;
SmallintLiteral : DIGIT+ 'S' ;
TinyintLiteral : DIGIT+ 'Y' ;
DecimalLiteral : Number 'BD' ;

Number
    : DIGIT+ ('.' DIGIT*)? EXPONENT?
    | '.' DIGIT+ EXPONENT?
    ;

// A backticked name keeps its backticks; HiveExpressionParser strips them.
Identifier
    : (LETTER | DIGIT | '_')+
    | '`' ( ~'`' | '``' )* '`'
    ;

WS : [ \t\r\n\f]+ -> channel(HIDDEN) ;
LINE_COMMENT : '--' ~[\r\n]* -> channel(HIDDEN) ;
BLOCK_COMMENT : '/*' .*? '*/' -> channel(HIDDEN) ;

// Any other character still becomes a token, so it stays in the rewritten text.
UNRECOGNIZED : . ;

fragment LETTER : [A-Z] ;
fragment DIGIT : [0-9] ;
fragment EXPONENT : 'E' [+-]? DIGIT+ ;
