package com.evtator.support.api;

import java.util.logging.Level;

/**
 * Interface for custom classes to control how they appear in the parameter log.
 */
public interface LoggableParameter {

    /**
     * The class decides for each log level how to behave while the parameter log.<br/>
     * FINE/FINER: The class itself decides how string or object has to be converted for example to List.<br/>
     * INFO/WARNING: Regardless what is used like string or object, a concrete string has to be returned.<br/>
     * E.g.: getAssetList returns 'getAssetList(collectionId:xy) -&gt; asset-count: 5747'
     *
     * @param level
     *            Java.util.log log level
     * @return A informative string to illustrate the range of the loggable parameter for INFO/WARNING level
     */
    public String log(Level level);

}
