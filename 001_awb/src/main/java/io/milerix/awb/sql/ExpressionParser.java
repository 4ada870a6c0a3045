/*
 * Holds the parser contract and the result type that rewrites an expression's tokens. A
 * translation returns a SubstitutedExpression, which wraps an ANTLR TokenStreamRewriter over the
 * lexed input. Replacements arrive in two ways: fixed text is written into the rewriter at once,
 * while Supplier-backed replacements are stored and only evaluated when get() builds the text. The
 * parser's other getters report facts gathered during its most recent translation.
 */
package io.milerix.awb.sql;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.PipelineNode;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStreamRewriter;

/**
 * Interface for extracting information and transforming SQL expression.
 *
 */
public interface ExpressionParser {

    /**
     * Get {@code SubstitutedExpression} object for given expression.
     * Replaces entity name with their output name.
     *
     * @param expression raw input expression
     * @return {@code SubstitutedExpression}
     */
    SubstitutedExpression translateExpression(final String expression);

    /**
     * Get {@code SubstitutedExpression} object for given expression.
     * Replaces entity name with their input name.
     *
     * @param expression raw input expression
     * @return {@code SubstitutedExpression}
     */
    SubstitutedExpression translateExpressionWithInputNames(String expression);

    /**
     * Reports whether the most recently translated expression contained a window definition; both
     * parsers reset it to false at the start of each translation.
     */
    boolean usesAnalyticsFunction();

    /**
     * Maps each reference node to the entities the last translated expression resolved in it;
     * every reference node is a key, with an empty set when nothing in it was referenced.
     */
    Map<PipelineNode, Set<Entity>> getExpressionEntities();

    /**
     * Result of one translation; callers read the rewritten text through get(), which may be
     * called repeatedly.
     */
    class SubstitutedExpression {

        /**
         * A deferred replacement recorded by token index, so the covered range is start..end
         * inclusive in the shared token stream.
         */
        private static class Substitute {
            protected int start;
            protected int end;
            protected Supplier<String> substitute;

            Substitute(Token start, Token end, Supplier<String> substitute) {
                this.start = start.getTokenIndex();
                this.end = end.getTokenIndex();
                this.substitute = substitute;
            }
        }

        /**
         * Rewriter over the same token stream the parser consumed, so the token indices from parse
         * contexts address it directly.
         */
        protected TokenStreamRewriter outputTokens;
        protected List<Substitute> substitutes;
        /**
         * Set only by get() when no deferred substitutes exist; once set, both replace overloads
         * fail their state check.
         */
        String cachedExpression;
        protected boolean useInputNames;

        protected SubstitutedExpression(CommonTokenStream inputTokens, boolean useInputNames) {
            this.outputTokens = new TokenStreamRewriter(inputTokens);
            this.substitutes = Lists.newArrayList();
            this.useInputNames = useInputNames;
        }

        /**
         * With no deferred substitutes the text is computed once and cached. Otherwise each call
         * re-evaluates every supplier and writes it over its token range, so the result reflects
         * values current at call time rather than at parse time.
         */
        public String get() {
            if (substitutes.size() == 0) {
                if (cachedExpression == null) {
                    cachedExpression = outputTokens.getText();
                }
                return cachedExpression;
            }
            substitutes.forEach(i -> outputTokens.replace(i.start, i.end, i.substitute.get()));
            return outputTokens.getText();
        }

        /**
         * Eager replacement: the text is fixed now and written straight into the rewriter.
         */
        protected void replace(Token start, Token end, String text) {
            Preconditions.checkState(cachedExpression == null);
            outputTokens.replace(start, end, text);
        }

        /**
         * Deferred replacement: the supplier runs on every get(), not here.
         */
        protected void replace(Token start, Token end, Supplier<String> text) {
            Preconditions.checkState(cachedExpression == null);
            substitutes.add(new Substitute(start, end, text));
        }

        public boolean shouldUseInputNames() {
            return useInputNames;
        }
    }
}
