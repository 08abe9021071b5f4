package com.evtator.support.channel.impl;

import com.evtator.support.channel.Channel;

import java.util.LinkedList;

/**
 * Utility to use message channels for communication within a process
 * 
 */
public class PipeChannel implements Channel {
    
    /**
     * Creates a virtual pipe connection between two endpoints
     */
    public Pipe createPipe(EndPoint endPointA, EndPoint endPointB) {
        return new Pipe(endPointA, endPointB);
    }

    /**
     * A pipe connects two endpoints. Messages are moved between them by a worker
     * thread that is woken up by the ready to send and ready to receive callbacks
     * of the endpoints.
     * 
     */
    public static class Pipe implements Runnable {
        
        /**
         * Once the other end holds this many undelivered messages, no more are taken from this
         * endpoint.
         */
        private static final int QUEUE_LIMIT = 4;
        
        private PipeEnd a;
        private PipeEnd b;
        private Thread worker;
        private volatile boolean disconnect;
        
        /**
         * Each PipeEnd queues messages for its own endpoint. Messages taken from its endpoint go
         * into the remote end's queue.
         */
        private Pipe(EndPoint endPointA, EndPoint endPointB) {
            a = new PipeEnd(endPointA);
            b = new PipeEnd(endPointB);
            a.remoteEnd = b;
            b.remoteEnd = a;
            endPointA.setEndPointListener(a);
            endPointB.setEndPointListener(b);
        }
        
        /**
         * Callbacks from connected only raise counters under the pipe lock, and the worker checks
         * them before each wait, so no signal is lost.
         */
        public void connect() {
            worker = new Thread(this);
            worker.start();
            a.endPoint.connected();
            b.endPoint.connected();
        }
        
        /**
         * connect must have run first, or worker is null. Setting the flag and notifying ends any
         * wait early. If join is interrupted, it returns without waiting further.
         */
        public void disconnect() {
            b.endPoint.disconnected(null);
            a.endPoint.disconnected(null);
            disconnect = true;
            synchronized (this) {
                notify();
            }
            try {
                worker.join();
            } catch (InterruptedException e) {
            }
        }
        
        @Override
        public void run() {
            while (!disconnect) {
                try {
                boolean throttle;
                //Throttle execution speed only if both connections 
                //did not do any work in this round.
                //Not throttling will hog the processor.
                synchronized (this) {
                    // Because of short-circuiting, b works only when a did nothing, so at most one
                    // message moves per round. The wait ends early on any callback and otherwise
                    // after 10 seconds.
                    throttle = !(a.doWork() || b.doWork());
                    if (throttle && !disconnect) {
                        wait(10000);
                    }
                }
                }catch (InterruptedException e) {
                    //Do nothing, but not throttle execution speed
                }
                
            }   
        }
        
        private class PipeEnd implements EndPointListener {
            public EndPoint endPoint;
            public PipeEnd remoteEnd;
            /**
             * CTS counts readyToSend callbacks from this end's endpoint that are not yet used. RTR
             * does the same for its readyToReceive callbacks.
             */
            public int CTS;
            public int RTR;
            public LinkedList<Message> queue = new LinkedList<Message>();
            
            public PipeEnd(EndPoint endPoint) {
                this.endPoint = endPoint;
            }

            @Override
            public void readyToSend(EndPoint endPoint) {
                synchronized (Pipe.this) {
                    CTS++;
                    Pipe.this.notify();
                }
            }

            @Override
            public void readyToReceive(EndPoint endPoint) {
                synchronized (Pipe.this) {
                    RTR++;
                    Pipe.this.notify();
                }                
            }
            
            @Override
            public void disconnect(EndPoint endPoint) {
                synchronized (Pipe.this) {
                    disconnect = true;
                    Pipe.this.notify();
                }
            }

            /**
             * Pulling takes priority over delivering. A pull uses up one CTS even when getMessage
             * returns null. A rejected putMessage uses one RTR but keeps the message at the head
             * for a later retry. Returns true only if a message moved.
             */
            public boolean doWork() {
                synchronized (Pipe.this) {
                    if (remoteEnd.queue.size() < QUEUE_LIMIT && CTS > 0) {
                        //try to put a message into the remote end queue
                        Message msg = endPoint.getMessage();
                        CTS--;
                        if (msg != null) {
                            remoteEnd.queue.add(msg);
                            return true;
                        }
                    } else if (!queue.isEmpty() && RTR > 0) {
                        //try to send a message from outgoing message queue
                        Message msg = queue.getFirst();
                        RTR--;
                        if (endPoint.putMessage(msg)) {
                            //If sent successfully, remove from queue
                            queue.removeFirst();
                            return true;
                        }
                    }
                    return false;
                }
            }
        }
    }
}
