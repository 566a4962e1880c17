/*
 * A slot block with no values: initialization does nothing, and getData always returns an empty
 * array.
 */
package com.galmerio.embeaconlib.parameters;

public class EDTLMParameter extends IParameterValues {

    public EDTLMParameter(Parameter p) {
        super(p);
    }

    @Override
    public void initialize(Parameter parameter) {

    }

    @Override
    public void initializeValuesfields() {
    }

    @Override
    public byte[] getData() {
        return new byte[0];
    }
}
