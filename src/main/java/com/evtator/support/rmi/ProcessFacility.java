package com.evtator.support.rmi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Process facility data.
 *
 */
public class ProcessFacility implements Serializable
{
    /**
     * Name of the facilities of the process.
     */
    public List<String> facilities = new ArrayList<String>();
    /**
     * Both fields are public and written as part of the serialized form.
     */
    public int priority;
}
