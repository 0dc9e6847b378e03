package com.rennero.smart.api.core;

import com.rennero.smart.api.metamodel.RequestData;

import java.util.ArrayList;

/**
 * The records of a save request: one for a JSON object, one per element for a JSON array (a bulk save).
 */
public class APIRequestData extends ArrayList<RequestData> {

    /**
     * Kept fixed so the serialized form of this Serializable list stays stable.
     */
    private static final long serialVersionUID = 1L;
}
