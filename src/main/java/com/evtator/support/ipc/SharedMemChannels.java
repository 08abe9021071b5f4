/*
 * Passes messages between two processes through a 409,600-byte memory-mapped file that is used as
 * a ring of 100 fixed 4096-byte packages. SendChannel keeps its buffer position on the slot
 * holding a tail-marker package. Each send waits until the slot after it is empty or acknowledged,
 * overwrites the marker with a data package and writes a fresh marker into the next slot.
 * ReceiveChannel starts at the oldest unacknowledged package before the marker and walks forward,
 * checking each package's tag, end mark and checksum, then writes an acknowledgement byte back
 * into the slot. Both sides coordinate through FileLocks, on the whole file during setup and on
 * single slots afterwards.
 */
package com.evtator.support.ipc;

import com.evtator.support.util.ByteArray;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Communication channels for two processes working on the same (memory mapped) file.
 * File size is 400 KB.
 * Package size ist fixed 4KB (thus totally 100 packages), one message may consist of many packages.
 */
public class SharedMemChannels {

    // TODO Configurable?
    private final static int PACKAGE_SIZE = 4096;
    /**
     * Slot count of the ring; one slot always holds the tail marker, so at most 99 unacknowledged
     * packages can be pending at once.
     */
    private final static int PACKAGES_PER_BUFFER = 100;
    /**
     * Length of the header block that is read, checked and written back for acknowledgement; the
     * last 64 bytes of a slot are read the same way as a tail block.
     */
    private final static int MIN_BLOCK_LENGTH = 64;
    /**
     * 409,600 bytes; this is both the mapped region and the wrap point used by checkBufferWrap.
     */
    private final static int BUFFER_SIZE = PACKAGE_SIZE * PACKAGES_PER_BUFFER;

    /**
     * 32 bytes, matching MSG_OFF_PAYLOAD; with TAIL_SIZE this leaves 4096 - 32 - 4 = 4060 payload
     * bytes.
     */
    private final static int HEADER_SIZE = MIN_BLOCK_LENGTH / 2;
    private final static int TAIL_SIZE = 4;
    // remaining space in payload of a package after the overhead:
    static final int MAX_PAYLOAD_SIZE = PACKAGE_SIZE - HEADER_SIZE - TAIL_SIZE;

    /**
     * Shared by all SendChannels in the JVM; ids begin at 100, above the id 1 that every tail
     * marker carries.
     */
    private final static AtomicInteger nextPackageId = new AtomicInteger(PACKAGES_PER_BUFFER);

    // format of package (messages):
    // Header (32 bytes)

    private final static byte[] HEADER_TAG = new byte[]{ 'c','e','n','s','h','a','r','e' };
    /**
     * Only the first four tag bytes are compared when reading; version and reserved bytes are
     * written but never checked.
     */
    private final static byte HEADER_VERSION = 0x1b;
    private final static byte[] HEADER_RESERVED1 = new byte[]{ 0x0b };
    private final static byte[] HEADER_RESERVED2 = new byte[]{ 0x0b };
    /**
     * Written at offset 4092 of every package, tail markers included; hasEOM requires it before a
     * slot is read as complete.
     */
    private final static byte[] TAIL_EOM_MARK = new byte[]{ (byte) 0xff, 0x01, 0x01, (byte) 0xff };

    /**
     * The header offsets below add up to 32 bytes; the checksum covers bytes 0 to 27 and 32 to
     * 4095, so it leaves out only its own four bytes.
     */
    private final static int MSG_OFF_TAG = 0; // size 8
    private final static int MSG_OFF_VERSION = 8; // size 1
    private final static int MSG_OFF_RES1 = 9; // size 1
    private final static int MSG_OFF_TYPE = 10; // size 1
    private final static int MSG_OFF_PACKAGE_ID = 11; // size 4
    private final static int MSG_OFF_MESSAGE_ID = 15; // size 8
    private final static int MSG_OFF_PAYLOAD_LENGTH = 23; // size 2
    private final static int MSG_OFF_FLAGS = 25; // size 1
    private final static int MSG_OFF_ACK = 26; // size 1
    private final static int MSG_OFF_RES2 = 27; // size 1
    private final static int MSG_OFF_CHECKSUM = 28; // size 4
    private final static int MSG_OFF_PAYLOAD = 32; // size max 4060

    // Tail (4 bytes)
    private final static int MSG_OFF_EOM = PACKAGE_SIZE - TAIL_SIZE; // size 4

    // Types of package:
    private final static byte TYPE_MSG = 1; // regular message
    /**
     * Tail markers carry package and message id 1, an ack of 0 and no computed checksum; receivers
     * skip them, and senders write data only into a slot that holds one.
     */
    private final static byte TYPE_TAIL_PKG = 2; // tail marker, no payload

    /**
     * Set on the first package of a message; FLAG_OVERFLOW marks a full 4060-byte package that is
     * followed by more of the same message.
     */
    private final static int FLAG_FIRST_PACKAGE = 0x80;
    private final static int FLAG_OVERFLOW = 0x40;


    /**
     * Any non-zero ack counts as acknowledged, so both RECEIVED and CANCELED free a slot for the
     * sender.
     */
    private final static byte ACK_SENT = 0; // message sent, but not acknowledged by receiving part
    private final static byte ACK_RECEIVED = 1; // message sent and received by receiving part without errors
    private final static byte ACK_CANCELED = 2; // the complete message (and all its packages) has been canceled - if already sent, ignore that.


    /**
     * Typed view over one slot image; the array must be PACKAGE_SIZE long, because the checksum
     * range and the end-mark offset assume it.
     */
    static final class Package {
        private final ByteArray bytearr;

        Package(byte[] bytes) {
            this.bytearr = new ByteArray(bytes);
        }

        public int getPackageId() {
            return bytearr.getIntAt(MSG_OFF_PACKAGE_ID);
        }

        public long getMessageId() {
            return bytearr.getLongAt(MSG_OFF_MESSAGE_ID);
        }

        public byte[] getBytes() {
            return bytearr.getBytes();
        }

        public boolean isFirstPackageOfMessage() {
            int flags = bytearr.getByteAt(MSG_OFF_FLAGS) & 0xff;
            return (flags & FLAG_FIRST_PACKAGE) > 0;
        }

        public boolean hasMoreData() {
            int flags = bytearr.getByteAt(MSG_OFF_FLAGS) & 0xff;
            return (flags & FLAG_OVERFLOW) > 0;
        }

        /**
         * Combines the hash of header bytes 0 to 27 with the hash of bytes 32 to 4095. Flags,
         * length, ack byte, payload, unused payload space and end mark all count. Because the ack
         * byte is covered, the stored checksum stops matching once a slot is acknowledged, but
         * receivers only verify unacknowledged slots.
         */
        private int calcChecksum() {
            int checksum = hashcode(bytearr.getBytes(), 0, MSG_OFF_CHECKSUM);
            checksum = checksum * 31 + hashcode(bytearr.getBytes(), MSG_OFF_PAYLOAD, PACKAGE_SIZE);
            return checksum;
        }

        /**
         * Same recurrence as Arrays.hashCode over the half-open range [off1, off2), using signed
         * byte values; int arithmetic wraps silently on overflow.
         */
        private int hashcode(byte[] buf, int off1, int off2) {
            int result = 1;
            for (int i = off1; i < off2; i++) {
                result = 31 * result + buf[i];
            }
            return result;
        }

        public int getChecksum() {
            return bytearr.getIntAt(MSG_OFF_CHECKSUM);
        }

        /**
         * Leaves flags, payload length and checksum untouched, so on a reused buffer they keep
         * their old values until setPayload runs.
         */
        public void setHeaderAndTail(int packageId, long messageId, byte messageType) {
            bytearr.setBytesAt(MSG_OFF_TAG, HEADER_TAG);
            bytearr.setByteAt(MSG_OFF_VERSION, HEADER_VERSION);
            bytearr.setBytesAt(MSG_OFF_RES1, HEADER_RESERVED1);
            bytearr.setByteAt(MSG_OFF_TYPE, messageType);
            bytearr.setIntAt(MSG_OFF_PACKAGE_ID, packageId);
            bytearr.setLongAt(MSG_OFF_MESSAGE_ID, messageId);
            bytearr.setByteAt(MSG_OFF_ACK, ACK_SENT);
            bytearr.setBytesAt(MSG_OFF_RES2, HEADER_RESERVED2);
            //Tail:
            bytearr.setBytesAt(MSG_OFF_EOM, TAIL_EOM_MARK);
        }

        /**
         * Must follow setHeaderAndTail. The checksum is computed last because it covers the length
         * and flags written just before it. Only a final package may be short: a 10,000-byte
         * message becomes 4060 and 4060 (both with hasMoreData) plus a final 1880.
         */
        public void setPayload(byte[] payload, int offset, int length, boolean isFirstPackage, boolean hasMoreData) {
            if (length > MAX_PAYLOAD_SIZE) {
                throw new IllegalArgumentException("Payload length too large: " + length);
            }
            if (hasMoreData && length != MAX_PAYLOAD_SIZE) {
                throw new IllegalArgumentException("Payload length of overflow package must be " + MAX_PAYLOAD_SIZE + ", but is " + length);
            }
            if (offset + length > payload.length) {
                throw new IndexOutOfBoundsException("offset=" + offset + ", length=" + length + ", payload buffer length=" + payload.length);
            }
            // 4060 fits in a signed short, so the cast keeps the value and getPayloadLength reads
            // it back unchanged.
            bytearr.setShortAt(MSG_OFF_PAYLOAD_LENGTH, (short) length);
            bytearr.setBytesAt(MSG_OFF_PAYLOAD, offset, length, payload);
            int flags = 0;
            if (isFirstPackage) {
                flags |= FLAG_FIRST_PACKAGE;
            }
            if (hasMoreData) {
                flags |= FLAG_OVERFLOW;
            }
            bytearr.setByteAt(MSG_OFF_FLAGS, (byte) flags);

            int checksum = calcChecksum();
            bytearr.setIntAt(MSG_OFF_CHECKSUM, checksum);
        }

        public int getPayloadLength() {
            return bytearr.getShortAt(MSG_OFF_PAYLOAD_LENGTH);
        }

        public byte[] getPayload() {
            int length = bytearr.getShortAt(MSG_OFF_PAYLOAD_LENGTH);
            return bytearr.getBytesAt(MSG_OFF_PAYLOAD, length);
        }

        /**
         * Copies the payload into buffer starting at offset and returns its length; buffer must
         * have room for that many bytes from offset.
         */
        public int getPayload(byte[] buffer, int offset) {
            int length = bytearr.getShortAt(MSG_OFF_PAYLOAD_LENGTH);
            bytearr.getBytesAt(MSG_OFF_PAYLOAD, length, buffer, offset);
            return length;
        }

        @Override
        public String toString() {
            return "PKG[id="+getPackageId()+", messageId="+getMessageId()+", payloadLen="+getPayloadLength()+", moreData="+hasMoreData()+"]";
        }
    }

    /**
     * Thrown by receivePackage only after the slot has been marked canceled and the cursor moved
     * past it, so a later call continues with the next slot.
     */
    public static class ChecksumException extends IOException {
        private final int packageId;
        private final long messageId;

        public ChecksumException(String message, int packageId, long messageId) {
            super(message);
            this.packageId = packageId;
            this.messageId = messageId;
        }

        public int getPackageId() {
            return packageId;
        }

        public long getMessageId() {
            return messageId;
        }
    }


    /**
     * Holds the file handles, mapping and scratch buffers used by both channel kinds. sharedMem
     * stays null until a subclass constructor maps the file, and its position is the channel's
     * cursor into the ring.
     */
    private static class AbstractSHMChannel {

        protected final Package TAIL_MARKER_PKG;

        protected final byte[] headerBuf = new byte[MIN_BLOCK_LENGTH];
        protected final byte[] tailBuf = new byte[MIN_BLOCK_LENGTH];

        protected final Logger logger;
        protected final File file;
        protected final RandomAccessFile raFile;
        protected final FileChannel channel;
        protected MappedByteBuffer sharedMem;

        AbstractSHMChannel(File file, Logger logger) throws IOException {
            // Built once per channel and copied into a slot whenever a new tail marker is needed.
            this.TAIL_MARKER_PKG = new Package(new byte[PACKAGE_SIZE]);
            this.TAIL_MARKER_PKG.setHeaderAndTail(1, 1, TYPE_TAIL_PKG);
            // Creates the file if it is absent; the READ_WRITE mapping done by the subclasses
            // extends it to 409,600 bytes when it is shorter.
            file.createNewFile();
            this.logger = logger;
            this.file = file;
            this.raFile = new RandomAccessFile(file, "rw");
            this.channel = this.raFile.getChannel();
        }

        /**
         * Closes the channel before the file and ignores a failure of either, so both closes are
         * attempted.
         */
        protected void close() {
            try {
                this.channel.close();
            } catch (IOException e) {
                // ignore
            }
            try {
                this.raFile.close();
            } catch (IOException e) {
                // ignore
            }
        }

        protected File getFile() {
            return this.file;
        }

        /**
         * Checks only the first four tag bytes; a zeroed slot fails this test and therefore counts
         * as empty.
         */
        protected static boolean isPackage(byte[] header) {
            return header[0] == HEADER_TAG[0] && header[1] == HEADER_TAG[1] && header[2] == HEADER_TAG[2] && header[3] == HEADER_TAG[3];
        }

        /**
         * Tests the last four bytes of the given array, so passing the final 64 bytes of a slot
         * checks the end mark at offset 4092.
         */
        protected static boolean hasEOM(byte[] tail) {
            int n = tail.length;
            return tail[n - 4] == TAIL_EOM_MARK[0] && tail[n - 3] == TAIL_EOM_MARK[1] && tail[n - 2] == TAIL_EOM_MARK[2] && tail[n - 1] == TAIL_EOM_MARK[3];
        }

        protected static boolean isTailMarkerPackage(byte[] header) {
            return isPackage(header) && header[MSG_OFF_TYPE] == TYPE_TAIL_PKG;
        }

        protected static boolean isAcknowledged(byte[] header) {
            int ack = header[MSG_OFF_ACK] & 0xff;
            return ack > 0;
        }

        /**
         * Accepts only slot-aligned offsets up to BUFFER_SIZE and maps BUFFER_SIZE to 0. From the
         * last slot at 405,504, adding 4096 gives 409,600, which returns 0; 409,601 or 5000
         * throws.
         */
        protected static int checkBufferWrap(int pos) {
            if (pos > BUFFER_SIZE || pos % PACKAGE_SIZE != 0) {
                throw new IllegalStateException("Wrong buffer position: " + pos);
            }
            if (pos == BUFFER_SIZE) {
                pos = 0;
            }
            return pos;
        }

        /**
         * Writes the first 64 bytes of packageBytes, with the new ack byte, at the current buffer
         * position, so the caller must first place the buffer at the start of that package's slot.
         * The other written bytes are the ones just read from that slot.
         */
        protected void acknowledge(byte[] packageBytes, byte ack) {
            if (packageBytes.length < MIN_BLOCK_LENGTH) {
                throw new IllegalArgumentException("Not enough space in packageBytes");
            }
            packageBytes[MSG_OFF_ACK] = ack;
            this.sharedMem.put(packageBytes, 0, MIN_BLOCK_LENGTH);
        }
    }


    /**
     * Channel for sending messages.
     */
    final static class SendChannel extends AbstractSHMChannel {

        /**
         * Every Package from createNewPackage wraps this same buffer, so a package is only usable
         * until the next one is created.
         */
        private final byte[] messageSendBuf = new byte[PACKAGE_SIZE]; // re-used package write buffer

        // For sending: search the tail marker, clear all other packages
        public SendChannel(File file, Logger logger) throws IOException {
            // Under an exclusive whole-file lock, keeps the first tail marker found and zeroes
            // every other slot, discarding any packages still pending. If there was no marker, it
            // puts one at slot 0. The position is left on the marker slot, which every later send
            // relies on.
            super(file,logger);
            try {
            FileLock lock = this.channel.lock(); // exclusive
            try {
                this.sharedMem = this.channel.map(FileChannel.MapMode.READ_WRITE, 0, BUFFER_SIZE);
                int tailMarkerPos = -1;
                byte[] emptyMessage = new byte[PACKAGE_SIZE]; // zero-bytes
                for (int i=0; i < PACKAGES_PER_BUFFER; i++) {
                    int pos = i * PACKAGE_SIZE;
                    // The header is read at the current position before repositioning. After a
                    // zero-fill the position is already at pos. Right after the marker is found it
                    // still points at the marker, so the following slot is zeroed whatever it
                    // held, like every slot except the first marker.
                    this.sharedMem.get(this.headerBuf, 0, MIN_BLOCK_LENGTH);
                    this.sharedMem.position(pos);
                    if (isTailMarkerPackage(this.headerBuf) && tailMarkerPos == -1) {
                        tailMarkerPos = pos;
                    } else {
                        this.sharedMem.put(emptyMessage);
                    }
                }
                if (tailMarkerPos == -1) {
                    this.sharedMem.position(0);
                    this.sharedMem.put(TAIL_MARKER_PKG.getBytes());
                    tailMarkerPos = 0;
                }
                this.sharedMem.position(tailMarkerPos);
            } finally {
                lock.release();
            }
            } catch (IOException | RuntimeException e) {
                super.close();
                throw e;
            }
        }

        @Override
        protected void close() {
            // Flushes the mapped writes to the file before the handles are closed.
            this.sharedMem.force();
            super.close();
        }

        protected Package createNewPackage(long messageId) {
            int packageId = nextPackageId.getAndIncrement();
            Package message = new Package(this.messageSendBuf);
            message.setHeaderAndTail(packageId, messageId, TYPE_MSG);
            return message;
        }

        /**
         * Requires a non-empty payload slice, so an empty message cannot be sent. The package is
         * fully built before any waiting, then written into the tail-marker slot, after which the
         * marker moves one slot forward.
         */
        public void sendPackage(long messageId, byte[] payload, int offset, int length, boolean isFirstPackage, boolean hasMoreData, long timeoutMs) throws IOException, InterruptedException, TimeoutException {
            if (offset < 0 || offset >= payload.length) {
                throw new IllegalArgumentException("Illegal payload offset: " + offset + " (payload size=" + payload.length + ", length=" + length + ")");
            }
            if (length <= 0 || offset + length > payload.length) {
                throw new IllegalArgumentException("Illegal payload length: " + length + " (payload size=" + payload.length + ", offset=" + offset + ")");
            }
            Package pkg = createNewPackage(messageId);
            pkg.setPayload(payload, offset, length, isFirstPackage, hasMoreData);
            int tailPos = this.sharedMem.position();

            // With the marker at slot 99 (offset 405,504), this gives slot 0, the slot the new
            // marker will occupy.
            int nextPos = checkBufferWrap(tailPos + PACKAGE_SIZE);
            // Waits while that next slot still holds an unacknowledged package, because the new
            // marker would overwrite it; a timeout of zero or less throws at once if the slot is
            // pending.
            checkBufferFull(nextPos, timeoutMs);

            FileLock lock = this.channel.lock(tailPos, PACKAGE_SIZE, false); // exclusive
            try {
                // safety check:
                this.sharedMem.get(this.headerBuf, 0, MIN_BLOCK_LENGTH);
                this.sharedMem.position(tailPos);
                if (!isTailMarkerPackage(this.headerBuf)) {
                    throw new IllegalStateException("Write attempt at wrong buffer position (not on tail marker package)");
                }
                this.sharedMem.put(pkg.getBytes());
            } finally {
                lock.release();
            }
            // The package is written before the new marker exists, so a receiver scanning in
            // between finds no marker and retries.
            tailPos = checkBufferWrap(tailPos + PACKAGE_SIZE);
            // After the last slot, the put leaves the position at 409,600, so it is moved back to
            // 0 before the marker is written.
            if (tailPos == 0) {
                this.sharedMem.position(tailPos);
            }
            lock = this.channel.lock(tailPos, PACKAGE_SIZE, false); // exclusive
            try {
                // The put advances the position by one slot; resetting it keeps the cursor on the
                // new marker for the next send.
                this.sharedMem.put(TAIL_MARKER_PKG.getBytes());
                this.sharedMem.position(tailPos);
            } finally {
                lock.release();
            }
        }

        /**
         * Polls the header at nextPos until it is empty or acknowledged, and restores the caller's
         * position in every outcome. Sleeps grow by 1 ms up to 100 ms, then by 10 ms up to 1000
         * ms, each cut to the remaining time. With no timeout, timeoutT is 0, the remaining time
         * is negative, and a pending slot throws TimeoutException on the first check.
         */
        private void checkBufferFull(int nextPos, long timeout) throws InterruptedException, TimeoutException {
            int sleepTime = 0;
            int orgPos = this.sharedMem.position();
            long timeoutT = 0;
            if (timeout > 0) {
                timeoutT = System.currentTimeMillis() + timeout;
            }
            try {
                this.sharedMem.position(nextPos);
                while (true) {
                    this.sharedMem.get(this.headerBuf, 0, MIN_BLOCK_LENGTH);
                    this.sharedMem.position(nextPos);
                    if (!isPackage(this.headerBuf) || isAcknowledged(this.headerBuf)) {
                        break;
                    }
                    int incr = (sleepTime < 100) ? 1 : 10;
                    sleepTime = Math.min(sleepTime + incr, 1000);
                    sleepTime = (int) Math.min(sleepTime, timeoutT - System.currentTimeMillis());
                    if (sleepTime <= 0) {
                        throw new TimeoutException();
                    }
                    Thread.sleep(sleepTime);
                }
            } finally {
                this.sharedMem.position(orgPos);
            }
        }
    }


    /**
     * Channel for receiving messages.
     */
    final static class ReceiveChannel extends AbstractSHMChannel {

        // For receiving: search the tail marker, then go back to the oldest unacknowledged package before it
        public ReceiveChannel(File file, Logger logger) throws IOException, InterruptedException {
            // Makes up to five scans, 100 ms apart, each under an exclusive whole-file lock,
            // looking for the first tail-marker slot. From there it steps backwards over
            // unacknowledged packages and starts at the oldest one of that unbroken run. Example:
            // with the marker at slot 5, slots 3 and 4 pending and slot 2 acknowledged, reading
            // starts at slot 3, offset 12,288.
            super(file, logger);
            try {
            int tailMarkerPos = -1;
            for (int retry=0; retry < 5; retry++) {
                FileLock lock = this.channel.lock(); // exclusive
                try {
                    // Maps the file again on each attempt, replacing the previous mapping.
                    this.sharedMem = this.channel.map(FileChannel.MapMode.READ_WRITE, 0, BUFFER_SIZE);
                    int pos = 0;
                    for (int i=0; i < PACKAGES_PER_BUFFER; i++) {
                        this.sharedMem.position(pos);
                        this.sharedMem.get(this.headerBuf, 0, MIN_BLOCK_LENGTH);
                        if (isTailMarkerPackage(this.headerBuf)) {
                            tailMarkerPos = pos;
                            this.sharedMem.position(pos);
                            while (true) {
                                // Steps backwards with wrap-around: before slot 0 comes slot 99 at
                                // offset 405,504. Stopping before the walk returns to the marker
                                // limits it to 99 slots.
                                int prevPos = (pos == 0) ? PACKAGE_SIZE * (PACKAGES_PER_BUFFER - 1) : pos - PACKAGE_SIZE;
                                if (prevPos == tailMarkerPos) {
                                    break;
                                }
                                this.sharedMem.position(prevPos);
                                this.sharedMem.get(this.headerBuf, 0, MIN_BLOCK_LENGTH);
                                if (isPackage(this.headerBuf) && !isAcknowledged(this.headerBuf)) {
                                    pos = prevPos;
                                } else {
                                    break;
                                }
                            }
                            this.sharedMem.position(pos);
                            break;
                        }
                        pos += PACKAGE_SIZE;
                    }
                } finally {
                    lock.release();
                }
                if (tailMarkerPos != -1) {
                    break;
                }
                Thread.sleep(100); // retry
            }
            if (tailMarkerPos == -1) {
                // bad situation - maybe the file was corrupted. Start at buffer beginning (probably we will get some broken messages).
                this.sharedMem.position(0);
            }
            } catch (IOException | InterruptedException | RuntimeException e) {
                // This close() is the inherited one, which closes the handles without forcing the
                // mapping.
                close();
                throw e;
            }
        }

        /**
         * Receive a single package.
         *
         * @param timeout timeout in the given unit (0 means no waiting at all, try to read next possible package).
         * @param unit timeout unit (ms, us etc.)
         * @return a package or null, if no package could be read within the timeout.
         */
        public Package receivePackage(long timeout, TimeUnit unit) throws IOException, InterruptedException, ChecksumException {
            // Reads at the cursor set by the constructor or by the previous call. A package is
            // returned only after its acknowledgement is written into the slot and the cursor has
            // moved one slot forward with wrap-around. A slot that is empty, incomplete, already
            // acknowledged or still the tail marker is polled again until the deadline.
            int pos = this.sharedMem.position();
            int sleepTime = 0;
            FileLock lock = null;
            long timeoutT = 0;
            if (timeout > 0) {
                // A timeout of zero or less leaves timeoutT at 0, which makes any miss return null
                // after a single look.
                timeoutT = System.currentTimeMillis() + unit.toMillis(timeout);
            }
            try {
                int retry = 0;
                for (int i=0; ; i++) {
                    IOException ex = null;
                    byte ack = -1;
                    // Locks just this slot, so this read and the sender's lock on the same region
                    // exclude each other. The lock stays held through acknowledge and is released
                    // in finally on return or throw.
                    lock = this.channel.lock(pos, PACKAGE_SIZE, false); // exclusive
                    this.sharedMem.get(this.headerBuf, 0, MIN_BLOCK_LENGTH);
                    // Reads the last 64 bytes of the slot, where hasEOM checks the mark at offset
                    // 4092, so a slot without its end mark is not treated as complete.
                    this.sharedMem.position(pos + PACKAGE_SIZE - MIN_BLOCK_LENGTH);
                    this.sharedMem.get(this.tailBuf, 0, MIN_BLOCK_LENGTH);
                    this.sharedMem.position(pos);

                    // All four tests must pass; a tail marker also carries the tag and the end
                    // mark, so the type test keeps it from being returned.
                    if (isPackage(this.headerBuf) && hasEOM(this.tailBuf) && !isTailMarkerPackage(this.headerBuf) && !isAcknowledged(this.headerBuf)) {
                        byte[] packageBytes = new byte[PACKAGE_SIZE];
                        this.sharedMem.get(packageBytes, 0, PACKAGE_SIZE);
                        this.sharedMem.position(pos);

                        Package pkg = new Package(packageBytes);
                        if (pkg.calcChecksum() != pkg.getChecksum()) {
                            if (this.logger.isLoggable(Level.INFO)) {
                                this.logger.info(getClass().getSimpleName() + ": Checksum error in package " + pkg);
                            }
                            // The third mismatch on the same slot within one call, or the first
                            // one with no timeout, cancels the package and throws.
                            if (retry++ == 2 || timeoutT <= 0) {
                                ex = new ChecksumException("Checksum error in package id=" + pkg.getPackageId() + ", messageId=" + pkg.getMessageId(), pkg.getPackageId(), pkg.getMessageId());
                                ack = ACK_CANCELED;
                            }
                        } else {
                            ack = ACK_RECEIVED;
                        }
                        // ack stays -1 only for a checksum mismatch with retries left; that case
                        // falls through, releases the lock and reads the same slot again on a
                        // later pass.
                        if (ack >= 0) {
                            // The buffer position is back at pos here, so acknowledge writes the
                            // header into this slot.
                            acknowledge(pkg.getBytes(), ack);
                            pos = checkBufferWrap(pos + PACKAGE_SIZE);
                            this.sharedMem.position(pos);
                            if (ex != null) {
                                throw ex;
                            }
                            return pkg;
                        }
                    }
                    // Released before waiting, so the sender can lock this slot and write into it.
                    lock.release();
                    lock = null;
                    if (timeoutT <= 0) {
                        return null;
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    // Passes 0 to 999 spin without checking the time, and passes 1000 to 10000
                    // check the deadline only on every 1000th pass. Later passes sleep 10, 20 and
                    // so on up to 1000 ms, each cut to the remaining time.
                    if (i > 10000) {
                        sleepTime = Math.min(sleepTime + 10, 1000);
                        sleepTime = (int) Math.min(sleepTime, timeoutT - System.currentTimeMillis());
                        if (sleepTime <= 0) {
                            return null;
                        }
                        Thread.sleep(sleepTime);
                    } else if (i < 1000) {
                        // no sleep
                    } else if (i % 1000 != 0) {
                        // no check
                    } else {
                        if (timeoutT - System.currentTimeMillis() <= 0) {
                            return null;
                        }
                    }
                }
            } finally {
                if (lock != null) {
                    lock.release();
                }
            }
        }
    }


}
