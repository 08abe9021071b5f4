package com.evtator.support.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;

/**
 * This class faciliates execution of external processes and the communication with such processes.
 * It is based upon the <code>Runtime.exec()</code> method.
 * <p>
 * It sends the process output to an <code>OutputStream</code> of your choice and supports a timeout.
 * </p>
 *
 */
public class ExecHelper {

    private OutputStream processOutputStream = null;
    private OutputStream processErrorOutputStream = null;

    private Process process;
    
    private volatile boolean isRunning;
    
    private long pollPeriod = 50;
    private long timeout = 0;

    private Method destroyForcibly;

    /**
     * Constructs an ExecHelper object.
     */
    public ExecHelper() {
        try {
            // looked up reflectively, since it may not be available
            destroyForcibly = Process.class.getDeclaredMethod("destroyForcibly");
        } catch (NoSuchMethodException e) {
            destroyForcibly = null;
        }
    }

    /**
     * Sets internal polling time in milliseconds
     * 
     * @param pollPeriod the time in milliseconds
     */
    public void setPollPeriod(long pollPeriod) {
        this.pollPeriod = pollPeriod;
    }
    
    /**
     * Sets the timeout in milliseconds, which will be considered to destroy the process.
     * @param timeout timeout in milliseconds. Set to 0 for no timeout
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
    

    /**
     * Sets the streams for process normal and error output. If neither must be recorded, do not
     * call this method.
     * @param processOutputStream stream for normal output
     * @param processErrorOutputStream stream for error output
     */
    public void setOutputStreams(OutputStream processOutputStream, OutputStream processErrorOutputStream) {
        this.processOutputStream = processOutputStream;
        this.processErrorOutputStream = processErrorOutputStream;
    }

    /**
     * Runs the specified command.
     * 
     * @param vArgs command argument list including the command itself
     * @return return code of the process
     * @throws Exception any exception thrown by the process execution
     */
    public int execute(List<String> vArgs) throws Exception {
        String [] args = vArgs.toArray(new String [vArgs.size()]);        
        return execute(args);
    }

    /**
     * Runs the specified command.
     * 
     * @param args command argument array including the command itself
     * @return return code of the process
     * @throws Exception any exception thrown by the process execution
     */
    public int execute(String [] args) throws Exception {
        process = Runtime.getRuntime().exec(args);
        long timer = System.currentTimeMillis() + timeout;
        
        InputStream inputStream = null;
        InputStream errorStream = null;
        inputStream = process.getInputStream();
        errorStream = process.getErrorStream();
        
        isRunning = true;
        int exit = 0;
        while (isRunning) {
            try {
                exit = process.exitValue();
                isRunning = false;
            } catch (IllegalThreadStateException e) {
                /* still running */
            }

            if (inputStream != null) {
                int n = inputStream.available();
                if (n > 0) {
                    byte [] b = new byte[n];
                    inputStream.read(b);
                    if (processOutputStream != null)
                        processOutputStream.write(b);
                }
            }
            
            if (errorStream != null) {
                int n = errorStream.available();
                if (n > 0) {
                    byte [] b = new byte[n];
                    errorStream.read(b);
                    if (processErrorOutputStream != null)
                        processErrorOutputStream.write(b);
                }
            }
            
            if (timeout > 0 && System.currentTimeMillis() > timer) {
                //kill the process
                destroyProcess();
                process = null;
                if (processErrorOutputStream != null)
                    processErrorOutputStream.write("timeout reached, process destroyed".getBytes());
                isRunning = false;
                return 1;
            }

            if (isRunning) {
                try {
                    Thread.sleep(pollPeriod);
                }
                catch (InterruptedException e) {
                    /* Ignore Exception */;
                }
            }
        }

        if (processOutputStream != null)
            processOutputStream.flush();
        if (processErrorOutputStream != null)
            processErrorOutputStream.flush();

        destroyProcess();
        
        if (exit == 0) {
            try {
                exit = process.waitFor(); // Wait that the process has exited.
            } catch (Exception e) {
                /* Ignore Exception */;
            }
        }
        return exit;
    }

    private void destroyProcess() {
        if (process == null)
            return;

        if (destroyForcibly != null) {
            try {
                destroyForcibly.invoke(process);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            process.destroy();
            InputStream in;
            try {
                in = process.getInputStream();
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // failing to close is only reported, the process is already destroyed
                System.err.println("Can't close process input stream: " + e.getMessage());
            }
    
            try {
                in = process.getErrorStream();
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                System.err.println("Can't close process error stream: " + e.getMessage());
            }
    
            try {
                OutputStream out = process.getOutputStream();
                if (out != null) 
                    out.close();
            } catch (IOException e) {
                System.err.println("Can't close process output stream: " + e.getMessage());
            }
        }
    }

    /**
     * Forces the process to destruct. The process is only destroyed if <code>Process.destroyForcibly</code>
     * is available; in any case the polling loop of <code>execute</code> is stopped.
     * 
     */
    public void destroy() {
        if (destroyForcibly != null) {
            destroyProcess();
        }
        isRunning = false; // stops the polling loop in execute
    }
    
    /**
     * Returns if the process is still running or not
     * 
     * @return true if the process is currently running
     */
    public boolean isRunning() {
        return isRunning;
    }

}
