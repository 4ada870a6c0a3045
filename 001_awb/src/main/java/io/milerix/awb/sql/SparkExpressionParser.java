/*
 * Rewrites a Spark SQL expression so column and node references point at pipeline names, and
 * records the entities used per reference node. A translate call lexes and parses the text, then
 * walks the parse tree with this listener. Column references are resolved into deferred name
 * suppliers, and variable references are replaced with their values immediately. Results are held
 * in instance fields reset by each translation, so the getters report only the latest call, and
 * one instance must not translate concurrently.
 */
package io.milerix.awb.sql;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sql.parser.SparkSqlBaseListener;
import io.milerix.awb.sql.parser.SparkSqlLexer;
import io.milerix.awb.sql.parser.SparkSqlParser;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

/**
 * Class to parse Spark SQL expressions and collect the entities they reference. It also provides
 * methods to translate entity names in the expression to their actual names in the pipeline
 * and to substitute job variables with their values.
 */
public class SparkExpressionParser extends SparkSqlBaseListener implements ExpressionParser {
    private final PipelineNode currentNode;
    private final JobContext jobContext;
    /**
     * Keyed by node name; duplicate names among the reference nodes make toMap throw
     * IllegalStateException.
     */
    private Map<String, PipelineNode> nodeNameToNodeMap;
    private Map<String, PipelineNode> entityNameToParentMap;
    private Set<String> ambiguousEntities;
    private boolean usesAnalyticsFunction;
    private Map<PipelineNode, Set<Entity>> expressionEntities;

    private CommonTokenStream inputTokens;

    /**
     * Current walk's result; it must be created before walking because the callbacks write into
     * it.
     */
    private SubstitutedExpression outputExpression;

    public SparkExpressionParser(final PipelineNode currentNode,
                                final JobContext jobContext) {
        this(currentNode, Lists.newArrayList(currentNode), jobContext);
    }

    /**
     * Fails on an empty referenceNodes list, and on duplicate given names within the first node's
     * input entities or within its temp entities; temp entities override input entities with the
     * same given name.
     */
    public SparkExpressionParser(final PipelineNode currentNode,
                                final List<PipelineNode> referenceNodes,
                                final JobContext jobContext) {
        this.currentNode = currentNode;
        nodeNameToNodeMap = referenceNodes.stream().collect(Collectors.toMap(i -> i.getName(), i -> i));
        this.jobContext = jobContext;
        ambiguousEntities = Sets.newHashSet();

        // Only the first reference node is used as parent.
        PipelineNode parent = referenceNodes.get(0);
        entityNameToParentMap = parent.getInputEntities()
                .stream()
                .collect(Collectors.toMap((i) -> i.getGivenName(), i -> parent));

        entityNameToParentMap.putAll(parent.getTempEntities()
                .stream()
                .collect(Collectors.toMap((i) -> i.getGivenName(), i -> parent)));
    }

    /**
     * Only references that carry an identifier are resolved; the full reference text, qualifier
     * included, is passed on.
     */
    @Override
    public void exitColumnReference(SparkSqlParser.ColumnReferenceContext ctx) {
        // We want to process only if the expression is an identifier.
        if (ctx.identifier() != null) {
            updateNodeName(ctx,ctx.getText());
        }
    }

    /**
     * The value is inserted eagerly, so later changes to the variable do not affect this result.
     */
    @Override
    public void exitVariableReference(SparkSqlParser.VariableReferenceContext ctx) {
        String variableName = ctx.key.getText();
        outputExpression.replace(
                ctx.start,
                ctx.stop,
                jobContext.getVariable(variableName));
    }

    /**
     * The unescaped full reference text is first tried as a reference node name. On a match, the
     * reference's token range is rewritten to the node id and its identifier is resolved as a
     * column of that node. Otherwise the lowercased text is resolved as an entity of currentNode.
     */
    private void updateNodeName(SparkSqlParser.ColumnReferenceContext ctx, String identifier) {
        identifier = unescapeIdentifier(identifier);

        SparkSqlParser.IdentifierContext columnToken = ctx.identifier();

            PipelineNode parent = nodeNameToNodeMap.get(identifier);
            if (parent != null) {
                outputExpression.replace(
                        ctx.start,
                        ctx.stop,
                        parent.getId());

                String columnName = unescapeIdentifier(columnToken.getText());
                addExpressionColumn(parent, columnName, columnToken);
                return;
            }



        identifier = identifier.toLowerCase();
        addExpressionColumn(
                currentNode,
                identifier,
                columnToken);
    }

    /**
     * Strips the outer characters only when the text begins with a backtick and has more than two
     * characters, so "`x`" yields "x".
     */
    private String unescapeIdentifier(String identifier) {
        if (identifier.length() > 2 && identifier.charAt(0) == '`') {
            identifier = identifier.substring(1, identifier.length()-1);
        }
        return identifier;
    }

    /**
     * Missing entities throw NullPointerException naming the entity and node. The supplier
     * captures this translation's result in targetExpression, so a later translation cannot change
     * which naming mode it reads. At get() time the name comes from given names when forced, else
     * "fromNodeId.inputName" for input-name results, else the output name relative to currentNode.
     */
    private void addExpressionColumn(PipelineNode ownerNode, String entityName, ParserRuleContext columnToken) {
        Entity entity = ownerNode.getInputOrTempEntityByName(entityName.toLowerCase());
        Preconditions.checkNotNull(entity, "Entity '%s' not found in %s.", entityName, ownerNode.getName());
        expressionEntities.get(ownerNode).add(entity);
        final SubstitutedExpression targetExpression = outputExpression;
        targetExpression.replace(columnToken.start, columnToken.stop, () -> {
            if (jobContext.useGivenNamesInExpressions()) {
                return entity.getGivenName();
            } else if (targetExpression.shouldUseInputNames()) {
                return String.format("%s.%s", entity.getFromNodeId(), entity.getInputName());
            } else {
                return entity.getOutputName(currentNode);
            }
        });
    }

    /**
     * A window definition anywhere in the expression sets the analytics flag for this translation.
     */
    @Override
    public void exitWindowDef(SparkSqlParser.WindowDefContext ctx) {
        usesAnalyticsFunction = true;
    }

    /**
     * Per-call state is reset before parsing; the lexer, token stream, result and parser are built
     * in this order so the rewriter and the parser share one token stream. With error listeners
     * removed, syntax errors are not reported and recovery yields whatever tree the parser could
     * build.
     */
    @Override
    public SubstitutedExpression translateExpression(String expression) {
        usesAnalyticsFunction = false;
        expressionEntities = nodeNameToNodeMap.values().stream().collect(Collectors.toMap(i -> i, i -> Sets.newHashSet()));
        ANTLRInputStream input = new AntlrCaseInsensitiveInputStream(expression);
        SparkSqlLexer lexer = new SparkSqlLexer(input);
        inputTokens = new CommonTokenStream(lexer);
        outputExpression = new SubstitutedExpression(inputTokens, false);
        SparkSqlParser parser = new SparkSqlParser(inputTokens);
        lexer.removeErrorListeners();
        parser.removeErrorListeners();
        ParseTree tree = parser.expression();
        ParseTreeWalker walker = new ParseTreeWalker();
        walker.walk(this, tree);

        return outputExpression;
    }

    /**
     * Same pipeline as translateExpression, but the result asks deferred column names to use
     * "fromNodeId.inputName" unless the job context forces given names.
     */
    @Override
    public SubstitutedExpression translateExpressionWithInputNames(String expression) {
        usesAnalyticsFunction = false;
        expressionEntities = nodeNameToNodeMap.values().stream().collect(Collectors.toMap(i -> i, i -> Sets.newHashSet()));
        ANTLRInputStream input = new AntlrCaseInsensitiveInputStream(expression);
        SparkSqlLexer lexer = new SparkSqlLexer(input);
        inputTokens = new CommonTokenStream(lexer);
        outputExpression = new SubstitutedExpression(inputTokens, true);
        SparkSqlParser parser = new SparkSqlParser(inputTokens);
        lexer.removeErrorListeners();
        parser.removeErrorListeners();

        ParseTree tree = parser.expression();
        ParseTreeWalker walker = new ParseTreeWalker();
        walker.walk(this, tree);

        return outputExpression;
    }

    @Override
    public boolean usesAnalyticsFunction() {
        return usesAnalyticsFunction;
    }

    @Override
    public Map<PipelineNode, Set<Entity>> getExpressionEntities() {
        return expressionEntities;
    }
}
