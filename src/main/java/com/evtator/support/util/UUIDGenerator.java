/*
 * Builds version-1 UUIDs from a 100-nanosecond timestamp, a random clock sequence and a 6-byte MAC
 * address, and falls back to random UUIDs when no address is known. The single INSTANCE resolves
 * the address once in its constructor, either from a system property or from the first network
 * interface reporting 6 hardware bytes, and records any exception instead of throwing. getTime
 * hands out increasing ticks through one shared AtomicLong, and createType1ByteArray packs tick,
 * sequence and address into the 16-byte layout returned as bytes or as a UUID.
 */
package com.evtator.support.util;

import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * UUID generator.
 */
public class UUIDGenerator {

  /**
   * Added to the millisecond clock after scaling it to 100-nanosecond units.
   */
  private static long TIME_OFFSET = 0x01B21DD213814000l;
  private final byte[] macAddress;
  private final int sequence;
  private final Exception initializationError;

  private static final AtomicLong time = new AtomicLong();

  public static final UUIDGenerator INSTANCE = new UUIDGenerator();

  /**
   * Calling this empty method forces class initialisation, so INSTANCE and its address lookup are
   * built at a moment the caller chooses.
   */
  public static void init() {
  }

  public boolean isV1Avaiable() {
    return macAddress != null;
  }

  public Optional<Exception> getInitializationError() {
    return Optional.ofNullable(initializationError);
  }

  private UUIDGenerator() {
    byte[] macAddress = null;
    Exception ex = null;
    try {
      // The override is a hex string such as "001122334455": the bits above the low 16 go into the
      // int at offset 0 and the low 16 bits into the short at offset 4.
      String s = System.getProperty("com.evtator.support.util.UUIDGenerator.MAC");
      if (s == null) {
        for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements();) {
          NetworkInterface ni = nis.nextElement();
          if (ni == null) continue;
          byte[] mac = ni.getHardwareAddress();
          if (mac != null && mac.length == 6) {
            macAddress = mac.clone();
            break;
          }
        }
      } else {
        long l = Long.parseLong(s, 16);
        ByteArray sb = new ByteArray(6);
        sb.setIntAt(0, (int)(l >> 16));
        sb.setShortAt(4, (short)l);
        macAddress = sb.getBytes();
      }
    } catch (Exception e) {
      ex = e;
    }
    this.initializationError = ex;
    this.macAddress = macAddress;

    SecureRandom random = new SecureRandom();
    sequence = random.nextInt();
  }

  public static long getTime() {
    long currMillis = System.currentTimeMillis();
    long newTime = currMillis * 10000 + TIME_OFFSET;

    long oldTime = time.get();
    // Two calls in the same millisecond give T and then T+1; a lost compare-and-set race also
    // falls through to the increment, so each call gets a value no other call got.
    if (oldTime < newTime) {
      if (time.compareAndSet(oldTime, newTime)) {
        return newTime;
      }
    }
    return time.incrementAndGet();
  }

  private ByteArray createType1ByteArray() {
    if (macAddress == null) {
      throw new UnsupportedOperationException("UUIDv1 is not available", initializationError);
    }

    ByteArray sb = new ByteArray(16);

    long t = getTime();
    int time_low = (int)t;
    short time_mid = (short)(t >>> 32);
    short time_hi_and_version = (short)(t >>> 48);

    // Version: 0b0001*
    time_hi_and_version = (short)((time_hi_and_version & (short)0x0fff) | (short)0x1000);

    // Variant; 0b10* == 8..b
    byte clock_seq_hi_and_reserved = (byte)(sequence >> 8);
    // Keeps the low 6 bits of the sequence's second byte and sets the top two bits to 10; only the
    // low 16 bits of sequence reach the UUID.
    clock_seq_hi_and_reserved = (byte)((clock_seq_hi_and_reserved & (byte)0x3f) | (byte)0x80);

    byte clock_seq_low = (byte)sequence;

    sb.setIntAt(0, time_low);
    sb.setShortAt(4, time_mid);
    sb.setShortAt(6, time_hi_and_version);
    sb.setByteAt(8, clock_seq_hi_and_reserved);
    sb.setByteAt(9, clock_seq_low);
    sb.setBytesAt(10, macAddress);

    return sb;
  }

  public static byte[] createType1() {
    return INSTANCE.createType1ByteArray().getBytes();
  }

  public UUID newType1() throws UnsupportedOperationException {
    ByteArray sb = INSTANCE.createType1ByteArray();
    return new UUID(sb.getLongAt(0), sb.getLongAt(8));
  }

  public static UUID createType1UUID() {
    if (INSTANCE.isV1Avaiable()) {
      return INSTANCE.newType1();
    }
    return UUID.randomUUID();
  }

  public static void main(String[] args) throws Exception {
    for (int i = 0; i < 100; i++) {
      System.out.println(createType1UUID());
    }
  }
}
