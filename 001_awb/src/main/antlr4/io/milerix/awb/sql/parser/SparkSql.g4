/*
 * Spark SQL expression grammar, used by SparkExpressionParser to find and rename the columns and
 * variables of one pipeline expression.
 *
 * The start rule is expression. Every bare column name is a columnReference of exactly one
 * identifier; field names after a dot, function names, types and variable names never are.
 * Keywords are written in upper case: the lexer reads through AntlrCaseInsensitiveInputStream,
 * which folds the input to upper case while token text keeps the original case. Whitespace and
 * comments go to the hidden channel, so the rewritten text keeps them.
 */
grammar SparkSql;

expression
    : booleanExpression
    ;
    finally {
        // The outermost call reads the rest of the input as well, so text after a syntax error
        // stays in the rewritten expression instead of being dropped.
        if (_localctx.getParent() == null) ((BufferedTokenStream) _input).fill();
    }

booleanExpression
    : valueExpression predicate?
    | (NOT | BANG) booleanExpression
    | booleanExpression AND booleanExpression
    | booleanExpression OR booleanExpression
    ;

predicate
    : NOT? BETWEEN valueExpression AND valueExpression
    | NOT? IN LPAREN expression (COMMA expression)* RPAREN
    | NOT? (LIKE | RLIKE | REGEXP) valueExpression
    | IS NOT? (NULL | TRUE | FALSE)
    ;

valueExpression
    : fieldExpression
    | (PLUS | MINUS | TILDE) valueExpression
    | valueExpression (STAR | DIVIDE | MOD | DIV) valueExpression
    | valueExpression (PLUS | MINUS | CONCATENATE) valueExpression
    | valueExpression AMPERSAND valueExpression
    | valueExpression BITWISEXOR valueExpression
    | valueExpression BITWISEOR valueExpression
    | valueExpression (EQUAL | EQUAL_NS | NOTEQUAL | LESSTHANOREQUALTO | LESSTHAN
                      | GREATERTHANOREQUALTO | GREATERTHAN) valueExpression
    ;

fieldExpression
    : atomExpression (LSQUARE expression RSQUARE | DOT identifier)*
    ;

// columnReference is the last choice but one, so literals, CASE, CAST and function calls are
// taken first. Parentheses with commas build a struct, as in (a, b) IN ((1, 2)).
atomExpression
    : constant
    | castExpression
    | caseExpression
    | function
    | variableReference
    | columnReference
    | LPAREN expression (COMMA expression)* RPAREN
    ;

columnReference
    : identifier
    ;

// $name, $a.b or ${a.b}; key is the name without the $ and braces.
variableReference
    : DOLLAR LCURLY key=variableName RCURLY
    | DOLLAR key=variableName
    ;

variableName
    : identifier (DOT identifier)*
    ;

function
    : functionName LPAREN (STAR | DISTINCT? expression (COMMA expression)*)? RPAREN
      (OVER windowDef)?
    ;

functionName
    : identifier (DOT identifier)?
    | CURRENT_DATE
    | CURRENT_TIMESTAMP
    ;

windowDef
    : LPAREN (PARTITION BY expression (COMMA expression)*)?
      (ORDER BY sortItem (COMMA sortItem)*)? windowFrame? RPAREN
    ;

sortItem
    : expression (ASC | DESC)? (NULLS (FIRST | LAST))?
    ;

windowFrame
    : (ROWS | RANGE) (frameBound | BETWEEN frameBound AND frameBound)
    ;

frameBound
    : UNBOUNDED (PRECEDING | FOLLOWING)
    | CURRENT ROW
    | valueExpression (PRECEDING | FOLLOWING)
    ;

castExpression
    : (CAST | TRY_CAST) LPAREN expression AS dataType RPAREN
    ;

dataType
    : identifier LESSTHAN dataType (COMMA dataType)* GREATERTHAN
    | identifier (LPAREN Number (COMMA Number)? RPAREN)?
    ;

caseExpression
    : CASE expression? (WHEN expression THEN expression)+ (ELSE expression)? END
    ;

constant
    : INTERVAL (StringLiteral | Number) intervalUnit (TO intervalUnit)?
    | DATE StringLiteral
    | TIMESTAMP StringLiteral
    | CURRENT_DATE
    | CURRENT_TIMESTAMP
    | Number
    | BigintLiteral
    | SmallintLiteral
    | TinyintLiteral
    | DoubleLiteral
    | FloatLiteral
    | DecimalLiteral
    | StringLiteral+
    | TRUE
    | FALSE
    | NULL
    ;

intervalUnit
    : YEAR
    | MONTH
    | DAY
    | HOUR
    | MINUTE
    | SECOND
    ;

identifier
    : Identifier
    | nonReserved
    ;

// Keywords that may still name a column or a function.
nonReserved
    : ASC | DESC | NULLS | FIRST | LAST | ROWS | RANGE | ROW | CURRENT | UNBOUNDED | PRECEDING
    | FOLLOWING | YEAR | MONTH | DAY | HOUR | MINUTE | SECOND | TO | DIV | DATE | TIMESTAMP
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
TRY_CAST : 'TRY_CAST' ;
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

StringLiteral
    : '\'' ( ~['\\] | '\\' . )* '\''
    | '"' ( ~["\\] | '\\' . )* '"'
    ;

BigintLiteral : DIGIT+ 'L' ;
SmallintLiteral : DIGIT+ 'S' ;
TinyintLiteral : DIGIT+ 'Y' ;
DoubleLiteral : Number 'D' ;
FloatLiteral : Number 'F' ;
DecimalLiteral : Number 'BD' ;

Number
    : DIGIT+ ('.' DIGIT*)? EXPONENT?
    | '.' DIGIT+ EXPONENT?
    ;

// A backticked name keeps its backticks; SparkExpressionParser strips them.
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
