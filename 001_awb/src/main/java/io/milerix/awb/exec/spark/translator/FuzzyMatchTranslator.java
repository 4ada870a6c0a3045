package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.FuzzyMatchingNode;
import io.milerix.awb.translator.TranslatorContext;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Joins each row of the input parent with the rows of the lookup parent that match it on every
 * match property, keeping the input rows that match none. An EXACT match wants equal columns; a
 * FUZZY one equal SOUNDEX codes, or a LEVENSHTEIN similarity (1 - distance / longer length,
 * averaged over the column pairs) of at least its threshold. The score column of a match property
 * holds that similarity, 1 for an EXACT or SOUNDEX match.
 */
public class FuzzyMatchTranslator extends SqlTranslator<FuzzyMatchingNode> {

    public FuzzyMatchTranslator(FuzzyMatchingNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    protected String getNodeQuery() {
        StringBuilder columns = new StringBuilder(getInputColumns().stream()
                .map(input -> String.format("%s AS %s", getQualifiedName(input), input.getOutputName()))
                .collect(Collectors.joining(", ")));
        StringBuilder conditions = new StringBuilder();
        for (FuzzyMatchingNode.MatchProperties match : node.getMatchColumns()) {
            // Only a FUZZY match whose custom algorithm is LEVENSHTEIN is scored by distance; any
            // other FUZZY match compares SOUNDEX codes.
            boolean levenshtein = FuzzyMatchingNode.MATCHING_ALGO_FUZZY_KEY.equals(match.getMatchType())
                    && FuzzyMatchingNode.MATCHING_ALGO_FUZZY_LEVENSHTEIN_KEY.equals(match.getCustom());
            // An equality cast to DOUBLE gives 1.0 whenever a lookup row joins, and null for an
            // input row that joined none.
            String score = levenshtein ? getSimilarity(match.getMatchColumnPairs()) : String.format("CAST((%s) AS DOUBLE)", getEquality(match));
            // Match properties are ANDed, so a lookup row must satisfy every one of them to join.
            conditions.append(conditions.length() == 0 ? "" : " AND ")
                    .append(levenshtein ? String.format("%s >= %s", score, state.addParameter(match.getThreshold())) : getEquality(match));
            Entity scoreColumn = node.getMappedColumnName(match.getId());
            // A match property gets a score column only when the node maps one to its id.
            if (scoreColumn != null) {
                columns.append(columns.length() == 0 ? "" : ", ").append(String.format("%s AS %s", score, scoreColumn.getOutputName()));
            }
        }
        String query = String.format("SELECT %s FROM %s\nLEFT JOIN %s ON %s", columns, viewName(node.getInputTable().getId()),
                viewName(node.getLookupTable().getId()), conditions);
        return String.format("SELECT %s FROM (%s) t", getOutputList(), withTemporaryColumns(query));
    }

    /**
     * Equal columns, or equal SOUNDEX codes for a FUZZY match.
     */
    private String getEquality(FuzzyMatchingNode.MatchProperties match) {
        String format = FuzzyMatchingNode.MATCHING_ALGO_EXACT_KEY.equals(match.getMatchType()) ? "%s = %s" : "soundex(%s) = soundex(%s)";
        return match.getMatchColumnPairs().stream()
                .map(pair -> String.format(format, getQualifiedName(pair.getLeft()), getQualifiedName(pair.getRight())))
                .collect(Collectors.joining(" AND "));
    }

    /**
     * One pair "kitten"/"sitting" has distance 3 and longer length 7, so it scores 1 - 3/7 ≈
     * 0.571. With two pairs, the two scores are summed and divided by 2.
     */
    private String getSimilarity(List<ImmutablePair<Entity, Entity>> pairs) {
        return pairs.stream()
                .map(pair -> String.format("(1 - levenshtein(%1$s, %2$s) / greatest(length(%1$s), length(%2$s)))",
                        getQualifiedName(pair.getLeft()), getQualifiedName(pair.getRight())))
                .collect(Collectors.joining(" + ", "((", String.format(") / %d)", pairs.size())));
    }

    /**
     * A score column is named in the join.
     */
    @Override
    protected String getOutputExpression(Entity output) {
        return output.getReferenceType() == Entity.Mapping.REFERENCE_TYPE.PROPERTY ? output.getOutputName() : super.getOutputExpression(output);
    }

}
