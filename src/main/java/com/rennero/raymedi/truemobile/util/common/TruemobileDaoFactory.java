package com.rennero.raymedi.truemobile.util.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Chooses the TrueMobile data access of the product: "de" (DE) or "rpos" (the RPOS products).
 */
public class TruemobileDaoFactory {

    private static final Logger LOGGER = Logger.getLogger("TruemobileDaoFactory.class");

    private static String daoType = null;

    public static void initDao(String type) throws Exception {
        // Only the exact lower-case names are accepted. Anything else, null included, throws and
        // leaves the earlier choice as it was.
        if (!"de".equals(type) && !"rpos".equals(type)) {
            throw new Exception("No TrueMobile data access for " + type);
        }
        daoType = type;
        LOGGER.log(Level.INFO, "TrueMobile data access: " + daoType);
    }
}
