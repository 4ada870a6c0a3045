/*
 * Carries two string-to-string maps of column derivations for a node, on top of the inherited
 * NodeContext state.
 */
package io.milerix.awb.sdk.migrator.impl;

import java.util.Map;

public class DeriveContext extends NodeContext {

    /**
     * Package-private with no initializer, so null until set; the setter keeps the caller's map
     * reference itself.
     */
    Map<String, String> tempDerivation;
    // column derivation from the temporary columns
    Map<String, String> outputDerivation;

    public Map<String, String> getTempDerivation() {
        return tempDerivation;
    }

    public void setTempDerivation(Map<String, String> tempDerivation) {
        this.tempDerivation = tempDerivation;
    }

    public Map<String, String> getOutputDerivation() {
        return outputDerivation;
    }

    public void setOutputDerivation(Map<String, String> outputDerivation) {
        this.outputDerivation = outputDerivation;
    }

}
