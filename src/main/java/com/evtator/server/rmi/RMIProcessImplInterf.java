package com.evtator.server.rmi;

/**
 * Implementation behind an RMIProcessImpl.
 *
 */
public interface RMIProcessImplInterf {

    /**
     * Called when no client references the remote process anymore.
     */
    public void unreferenced();

    /**
     * Execute the command
     * @param  cmd  Command to execute
     * @return id   Id for the process
     */
    public int execute(RMICommand cmd)
        throws RMIServerException;

    /**
     * Execute the command
     * @param  cmd  Command to execute
     * @return id   Id for the process
     */
    public int sync(RMICommand cmd)
                       throws RMIServerException;

    /**
     * Cancel the command
     * @param cmd  RMICommand to be canceled
     */
    public void cancel(RMICommand cmd)
            throws RMIServerException;

    /**
     * Get the informations associated to this RMIProcess
     * @return String with info
     */
    public String getInfo();


    /**
     * Undocumented state code. RMIProcessImpl.getState hands it unchanged to remote callers of
     * RMIProcess.getState.
     */
    public int getState();


}
