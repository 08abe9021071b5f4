package com.evtator.server.rmi;

import com.evtator.support.xml.AXml;

public class RMICommandHelper
{
    /**
     * Gets the target of the given command XML (as server command XML slot like &lt;commands&gt;...).
     * @param commandXML
     * @return command as AXML object (like &lt;commands&gt;)
     */
    public static AXml getTarget(AXml commandXML)
    {
        if (commandXML == null)
        {
            return null;
        }

        AXml cmdStart = commandXML.find("commands");
        if (cmdStart == null)
        {
            return null;
        }
        // An empty or missing currentstep selects the commands element itself. A value starting
        // with a digit is a step number, and anything else is a path for find.
        String currentStep = cmdStart.getAttr("currentstep");
        if (currentStep == null || currentStep.length() == 0)
        {
            return cmdStart;
        }
        if (Character.isDigit (currentStep.charAt (0)))
        {
            // Only the first character is checked, so a value like "1a" makes parseInt throw a
            // NumberFormatException.
            if (Integer.parseInt (currentStep) == 0)
            {
                return cmdStart.getFirstChildElement();
            }
            return cmdStart.find ("command<" + currentStep + ">");
        }
        return cmdStart.find (currentStep);
    }
    
    /**
     * Same as {@link #getTarget(AXml)} but throws exception when no target is found.
     * @param commandXML
     * @return command as AXML object (like &lt;commands&gt;)
     */
    public static AXml getTargetEx(AXml commandXML)
    {
        // A null input and a missing step both end in the exception below.
        AXml result = getTarget(commandXML);
        if (result == null)
        {
            throw new IllegalStateException("No current command step found");
        }
        return result;
    }
}
