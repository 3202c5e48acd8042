/*
 * Builds item keys from domain, project, environment, dimension and item key, nesting the
 * environment with the dimension only for a regular, non-empty environment.
 */
package cse.config.server.items;

import cse.common.datastore.Environment;
import cse.common.util.ParameterUtil;

public final class ItemUtil {

    private ItemUtil() {
    }

    public static String joinEnvDimension(String rdSeparator, Environment environment, String dimension){
        // An irregular or empty environment adds nothing, so the dimension is returned alone and
        // the key then carries no environment part.
        if(!environment.isRegular() || Environment.Empty.equals(environment)){
            return dimension;
        }

        return ParameterUtil.combine(rdSeparator, environment, dimension);
    }

    public static String joinKey(String domain, String project, Environment environment, String dimension, String itemKey){
        final String dlSeparator = "/";
        return ParameterUtil.combine(dlSeparator, itemKey, domain, project, joinEnvDimension(dlSeparator, environment, dimension));
    }

}
