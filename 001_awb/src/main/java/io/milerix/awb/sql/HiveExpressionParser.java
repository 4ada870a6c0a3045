/*
 * Rewrites a Hive SQL expression so column and node references point at pipeline names, and
 * collects the entities each node contributes. A translate call lexes and parses the text, then
 * walks the tree with this object as listener. The exit callbacks resolve identifiers and record
 * replacements into the current SubstitutedExpression and the entity map. Variables are
 * substituted eagerly, while column names are deferred suppliers chosen when the result's get()
 * runs. The per-translation state lives in instance fields overwritten on every call, so
 * usesAnalyticsFunction and getExpressionEntities describe only the latest call, and calls on one
 * instance must not overlap.
 */
package io.milerix.awb.sql;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sql.parser.HiveSqlBaseListener;
import io.milerix.awb.sql.parser.HiveSqlLexer;
import io.milerix.awb.sql.parser.HiveSqlParser;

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
 * Class to parse Hive expressions and collect the entities they reference. It also provides
 * methods to translate entity names in the expression to their actual names in the pipeline
 * and to substitute job variables with their values.
 */
public class HiveExpressionParser extends HiveSqlBaseListener implements ExpressionParser {
    private final PipelineNode currentNode;
    private final JobContext jobContext;
    /**
     * Keyed by node name; Collectors.toMap throws IllegalStateException if two reference nodes
     * share a name.
     */
    private Map<String, PipelineNode> nodeNameToNodeMap;
    private Map<String, PipelineNode> entityNameToParentMap;
    private Set<String> ambiguousEntities;
    private boolean usesAnalyticsFunction;
    /**
     * Rebuilt by each translate call with an empty set per reference node, then filled by
     * addExpressionColumn.
     */
    private Map<PipelineNode, Set<Entity>> expressionEntities;

    private CommonTokenStream inputTokens;

    /**
     * The expression under construction for the current walk; listener callbacks write into it, so
     * it must exist before walking.
     */
    private SubstitutedExpression outputExpression;

    public HiveExpressionParser(final PipelineNode currentNode,
                                final JobContext jobContext) {
        this(currentNode, Lists.newArrayList(currentNode), jobContext);
    }

    /**
     * Throws if referenceNodes is empty (get(0)), and toMap throws on duplicate given names among
     * the first node's input entities or among its temp entities. A temp entity whose given name
     * matches an input entity replaces it in the map.
     */
    public HiveExpressionParser(final PipelineNode currentNode,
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
     * Contexts that contain nested expressions are skipped; only a bare atom, possibly followed by
     * identifiers, is resolved.
     */
    @Override
    public void exitPrecedenceFieldExpression(HiveSqlParser.PrecedenceFieldExpressionContext ctx) {
        if (ctx.expression().size() > 0) {
            return;
        }

        // We want to process only if the expression is an identifier.
        if (ctx.atomExpression().identifier() != null) {
            updateNodeName(ctx, ctx.atomExpression().getText());
        }
    }

    /**
     * The variable's value is substituted eagerly, so it is fixed at translation time; an unknown
     * variable throws NullPointerException naming the parameter.
     */
    @Override
    public void exitVariable(HiveSqlParser.VariableContext ctx) {
        String variableName = ctx.key.getText();
        Preconditions.checkNotNull(jobContext.getVariable(variableName), "No value found for parameter: " + variableName);
        outputExpression.replace(
                ctx.start,
                ctx.stop,
                jobContext.getVariable(variableName));
    }

    /**
     * If identifiers follow the atom and the atom names a reference node, the atom becomes that
     * node's id and the first identifier is resolved as a column of that node. For example, in
     * "orders.amount" with a node named orders, "orders" becomes its id and "amount" becomes a
     * deferred entity name. Otherwise the atom alone, lowercased, is resolved against currentNode,
     * and any following identifiers are left untouched.
     */
    private void updateNodeName(HiveSqlParser.PrecedenceFieldExpressionContext ctx, String identifier) {
        identifier = unescapeIdentifer(identifier);

        HiveSqlParser.AtomExpressionContext atomExpression = ctx.atomExpression();
        List<HiveSqlParser.IdentifierContext> identifiers = ctx.identifier();

        if (identifiers.size() > 0) {
            PipelineNode parent = nodeNameToNodeMap.get(identifier);
            if (parent != null) {
                outputExpression.replace(
                        atomExpression.start,
                        atomExpression.stop,
                        parent.getId());

                HiveSqlParser.IdentifierContext columnToken = identifiers.get(0);
                String columnName = unescapeIdentifer(columnToken.getText());
                addExpressionColumn(parent, columnName, columnToken);
                return;
            }
        }


        identifier = identifier.toLowerCase();
        addExpressionColumn(
                currentNode,
                identifier,
                atomExpression);
    }

    /**
     * Drops the first and last characters when the text starts with a backtick and is longer than
     * two characters: "`a`" becomes "a", while "``" is returned unchanged.
     */
    private String unescapeIdentifer(String identifier) {
        if (identifier.length() > 2 && identifier.charAt(0) == '`') {
            identifier = identifier.substring(1, identifier.length()-1);
        }
        return identifier;
    }

    /**
     * Lookup is by lowercased name; a missing entity throws NullPointerException with the name and
     * the node. The local targetExpression pins the supplier to this translation's result, because
     * a later translate call reassigns the outputExpression field. At get() time, given names take
     * priority, then "fromNodeId.inputName" for input-name translations, then the entity's output
     * name as seen from currentNode.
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
     * Any window specification in the tree marks the expression as analytic; the flag is never
     * cleared during a walk.
     */
    @Override
    public void exitWindowSpecification(HiveSqlParser.WindowSpecificationContext ctx) {
        usesAnalyticsFunction = true;
    }

    /**
     * Resets per-call state, then builds lexer, token stream, result and parser in that order,
     * because the result's rewriter and the parser share the token stream. Removing the error
     * listeners stops ANTLR from printing syntax errors; the parser's default recovery still runs,
     * so malformed input produces a partial tree rather than an exception.
     */
    @Override
    public SubstitutedExpression translateExpression(String expression) {
        usesAnalyticsFunction = false;
        expressionEntities = nodeNameToNodeMap.values().stream().collect(Collectors.toMap(i -> i, i -> Sets.newHashSet()));
        ANTLRInputStream input = new AntlrCaseInsensitiveInputStream(expression);
        HiveSqlLexer lexer = new HiveSqlLexer(input);
        inputTokens = new CommonTokenStream(lexer);
        outputExpression = new SubstitutedExpression(inputTokens, false);
        HiveSqlParser parser = new HiveSqlParser(inputTokens);
        lexer.removeErrorListeners();
        parser.removeErrorListeners();

        ParseTree tree = parser.expression();
        ParseTreeWalker walker = new ParseTreeWalker();
        walker.walk(this, tree);

        return outputExpression;
    }

    /**
     * Identical to translateExpression except the result is flagged to use input names, which
     * steers every deferred column supplier toward "fromNodeId.inputName" unless given names are
     * forced by the job context.
     */
    @Override
    public SubstitutedExpression translateExpressionWithInputNames(String expression) {
        usesAnalyticsFunction = false;
        expressionEntities = nodeNameToNodeMap.values().stream().collect(Collectors.toMap(i -> i, i -> Sets.newHashSet()));
        ANTLRInputStream input = new AntlrCaseInsensitiveInputStream(expression);
        HiveSqlLexer lexer = new HiveSqlLexer(input);
        inputTokens = new CommonTokenStream(lexer);
        outputExpression = new SubstitutedExpression(inputTokens, true);
        HiveSqlParser parser = new HiveSqlParser(inputTokens);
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
