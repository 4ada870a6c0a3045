package io.milerix.awb.pipeline.errors;

import io.milerix.awb.utils.config.AwbUtil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

/**
 * Builds the where route of each error from a stack of field names pushed while descending into
 * the JSON, joined with dots, e.g. pushes "nodes", 2, "name" give "nodes.2.name".
 */
public class Validator {

    public static final String INPUT_NOT_FOUND = "Input not found!";

    private Errors errors;
    private Deque<String> fields;

    public Validator(Errors errors) {
        this.errors = errors;
        this.fields = new ArrayDeque<>();
    }

    /**
     * Every push must be matched by fieldChecked, otherwise later errors carry a stale prefix in
     * their route.
     */
    public void checkingField(Object fieldName) {
        fields.addLast(fieldName.toString());
    }

    public void fieldChecked() {
        // Throws NoSuchElementException when called with no field pushed.
        fields.removeLast();
    }

    private void addError(Code code, Severity severity, String error) {
        // With no fields pushed the route is the empty string, not null.
        errors.addError(code, severity, error, String.join(".", fields));
    }

    /**
     * Checking that variable should have any state
     *
     * @param isValid   test expression value
     * @param fieldName field....
     * @param error     detailed error message
     * @param severity  see {@link Severity}
     * @return is check successful
     */
    public boolean checkState(boolean isValid, Object fieldName, String error, Severity severity) {
        // On success nothing is pushed, so the field stack is left untouched; on failure the name
        // is pushed only for the duration of one error.
        if (isValid) return true;
        checkingField(fieldName.toString());
        addError(Code.INCOMPLETE_INPUT, severity, error);
        fieldChecked();
        return false;
    }

    /**
     * Unlike the other overloads this takes the code explicitly and records the error at the
     * current route without adding a field name.
     */
    public boolean checkState(boolean isValid, String error, Severity severity, Code code) {
        if (isValid) return true;
        addError(code, severity, error);
        return false;
    }

    /**
     * Checking that variable should have any state
     *
     * @param isValid   test expression value
     * @param fieldName field.inner_field...
     * @param error     detailed error message
     * @return is check successful
     */
    public boolean checkState(boolean isValid, Object fieldName, String error) {
        return checkState(isValid, fieldName, error, Severity.HIGH);
    }

    public boolean checkState(boolean isValid, String error, Severity severity) {
        if (isValid) return true;
        addError(Code.INCOMPLETE_INPUT, severity, error);
        return false;
    }

    public boolean checkState(boolean isValid, String error) {
        return checkState(isValid, error, Severity.HIGH);
    }

    /**
     * Checking that variable exists (not checked that string empty or not)
     *
     * @param isValid   test expression value
     * @param fieldName field.inner_field...
     * @param severity  see {@link Severity}
     * @return is check successful
     */
    public boolean checkInput(boolean isValid, Object fieldName, Severity severity) {
        return checkState(isValid, fieldName, AwbUtil.prepareErrorMessageForEmptyOrNullValue(fieldName), severity);
    }

    /**
     * Checking that variable exists (not checked that string empty or not)
     *
     * @param isValid   test expression value
     * @param fieldName field.inner_field...
     * @return is check successful
     */
    public boolean checkInput(boolean isValid, Object fieldName) {
        return checkInput(isValid, fieldName, Severity.HIGH);
    }

    /**
     * Checking that variable exists (not checked that string empty or not)
     *
     * @param field     value to be checked
     * @param fieldName field.inner_field...
     * @param severity  see {@link Severity}
     * @return is check successful
     */
    public boolean checkNotNull(Object field, Object fieldName, Severity severity) {
        return checkInput(field != null, fieldName, severity);
    }

    /**
     * Checking that variable exists (not checked that string empty or not)
     *
     * @param field     value to be checked
     * @param fieldName field.inner_field...
     * @return is check successful
     */
    public boolean checkNotNull(Object field, Object fieldName) {
        return checkNotNull(field, fieldName, Severity.HIGH);
    }

    /**
     * Checking that variable exists and its string representation is not empty
     *
     * @param field     value to be checked
     * @param fieldName field.inner_field...
     * @param severity  see {@link Severity}
     * @return is check successful
     */
    public boolean checkNotNullAndNotEmpty(String field, Object fieldName, Severity severity) {
        // An empty string fails the same as null and gets the same message; whitespace-only
        // strings pass.
        return checkInput(field != null && !field.isEmpty(), fieldName, severity);
    }

    /**
     * Checking that variable exists and its string representation is not empty
     *
     * @param field     value to be checked
     * @param fieldName field.inner_field...
     * @return is check successful
     */
    public boolean checkNotNullAndNotEmpty(String field, Object fieldName) {
        return checkNotNullAndNotEmpty(field, fieldName, Severity.HIGH);
    }

    private <T> boolean checkList(List<T> field, Object fieldName, boolean isOptional, Runnable preCheckRun,
                                  Consumer<T> resolveReferences, Severity severity) {
        // Optional lists accept null or empty without any error and skip both the pre-check and
        // the element checks.
        if (isOptional) {
            if (field == null || field.isEmpty()) {
                return true;
            }
        } else if (!checkInput(field != null && field.size() > 0, fieldName, severity)) {
            return false;
        }
        // The pre-check runs before the list name is pushed, so its errors are reported at the
        // parent route.
        preCheckRun.run();
        checkingField(fieldName);
        // Each element is visited under its index, so errors raised by resolveReferences land at
        // paths like "inputs.0.x"; an exception thrown there leaves the pushed names on the stack.
        for (int i = 0; i < field.size(); ++i) {
            checkingField(i);
            resolveReferences.accept(field.get(i));
            fieldChecked();
        }
        fieldChecked();
        // Returns true even when element checks added errors; callers must inspect Errors for
        // those.
        return true;
    }

    public <T> boolean checkList(List<T> field, Object fieldName, Consumer<T> resolveReferences, Severity severity) {
        return checkList(field, fieldName, false, () -> {}, resolveReferences, severity);
    }

    public <T> boolean checkList(List<T> field, Object fieldName, Consumer<T> resolveReferences) {
        return checkList(field, fieldName, resolveReferences, Severity.HIGH);
    }

    public <T> boolean checkOptionalList(List<T> field, Object fieldName, Consumer<T> resolveReferences) {
        return checkList(field, fieldName, true, () -> {}, resolveReferences, Severity.HIGH);
    }

    public <T> boolean checkList(List<T> field, Object fieldName, Runnable preCheckRun,
                                 Consumer<T> resolveReferences) {
        return checkList(field, fieldName, false, preCheckRun, resolveReferences, Severity.HIGH);
    }

    public boolean addThrowable(Throwable t) {
        return addThrowable(t, Code.UNKNOWN_ERROR);
    }

    /**
     * Always records HIGH severity and returns false so callers can return its result directly as
     * a failed check.
     */
    public boolean addThrowable(Throwable t, Code errorCode) {
        addError(errorCode, Severity.HIGH, AwbUtil.getErrorMessage(t));
        return false;
    }

    public boolean addThrowable(Throwable t, Code errorCode, Object fieldName) {
        checkingField(fieldName);
        addThrowable(t, errorCode);
        fieldChecked();
        return false;
    }

}
