package com.evtator.server.rmi;

/**
 * Legal states of the command. Use {@link RMICommand#getState()} to access.
 * <lu>
 * <li>States {@link #CMD_INACTIVE}, {@link #CMD_ACTIVE},
 *     {@link #CMD_COMPLETED_MANUAL_NEXT} and {@link #CMD_ERROR} are "pure server states".
 *     A command must be in one of these states on the callback but on the client these
 *     states are unreachable. It only occurs during synchronous command processing.</li>
 * <li>State {@link #CMD_COMPLETED_WILL_RESTART} will restart (on callback) and change
 *     into one of the other states.</li>
 * </ul>
 */
public interface CommandStates {
    //COMMAND STATES ------------------------------------------------------------
    public static final String XML_COMMAND_SLOT = "";

    /**
     * RMICommand extends this interface, so these constants are inherited there unqualified. The
     * state codes run from 0 to 10 without gaps so that they index stateName, e.g.
     * stateName[CMD_WAIT_CALLBACK] is "wait callback". A new state needs its name appended there
     * at the same position.
     */
    public static final String XML_CODE_SLOT = "";

    /**
     * command is "sleeping" but may be activated
     */
    public static final int CMD_INACTIVE = 0;

    /**
     * command is active or will be restarted
     * local cmd:  active, command is to be executed again
     * remote cmd: restarted, command commands are to be executed again
     */
    public static final int CMD_ACTIVE = 1;

    /**
     * command completed but may be activated later
     */
    public static final int CMD_COMPLETED = 2;

    /**
     * command must be removed from list
     */
    public static final int CMD_COMPLETED_ALL = 3;

    /**
     * command was canceled and may be activated
     * or is transient and will be removed from list
     */
    public static final int CMD_CANCELED = 4;

    /**
     * an error occurred during command processing and an error code was sent
     */
    public static final int CMD_ERROR = 5;

    /**
     * command execution of next command step (command tag) in list is completed.<br>
     * Status is valid for {@link #execute()} and {@link #executeNext(int)}, status is returned after <strong>one</string> command step,
     * in {@link #executeSync(long)} executing steps does <strong>not</strong> stop but step will be marked as completed.<br>
     * This status is also returned in case of a callback to the client or reaching the last command.
     */
    public static final int CMD_COMPLETED_MANUAL_NEXT = 6;

    /**
     * command is waiting for an event
     */
    public static final int CMD_WAIT_EVENT = 7;

    /**
     * same as CMD_COMPLETED, but notification is underway; wait for final status of command
     */
    public static final int CMD_COMPLETING = 8;

    /**
     * waiting for callback
     */
    public static final int CMD_WAIT_CALLBACK = 9;

    /**
     * command completed, but will be restarted almost immediately ({@link RemoteCommand#completeWillRestart()})
     */
    public static final int CMD_COMPLETED_WILL_RESTART = 10;

    /**
     * Command states as strings, same sequence as command states
     * xmlName: States
     */
    public static String[] stateName =
    {
        "inactive", "active", "completed", "completed all", "canceled",
        "error", "completed manual next", "wait event", "completing",
        "wait callback", "completed, remote process will restart"
    };

}
