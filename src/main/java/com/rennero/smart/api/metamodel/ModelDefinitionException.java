package com.rennero.smart.api.metamodel;

/**
 * A request names what the resource model does not hold, or the model itself is wrong.
 */
public class ModelDefinitionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Callers put the missing name, and where it was looked for, into the message.
     */
    public ModelDefinitionException(String message) {
        super(message);
    }
}
