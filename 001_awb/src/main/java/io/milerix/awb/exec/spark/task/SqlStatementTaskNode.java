package io.milerix.awb.exec.spark.task;

import io.milerix.awb.task.impl.AbstractTaskNode;

import java.util.List;

/**
 * A task that runs SQL statements in the engine's session, such as dropping a table.
 */
public class SqlStatementTaskNode extends AbstractTaskNode {

    private final List<String> statements;

    public SqlStatementTaskNode(List<String> statements) {
        // The list is stored as given, not copied, so later changes to it show in the task and in
        // toString.
        this.statements = statements;
    }

    public List<String> getStatements() {
        return statements;
    }

    @Override
    public String toString() {
        return "SqlStatementTaskNode{id='" + id + "', statements=" + statements + "}";
    }
}
