package com.evtator.support.util.test;

import com.evtator.support.util.DiffieHellman;
import com.evtator.support.util.Password;
import com.evtator.support.util.UUIDGenerator;

import java.util.UUID;

import org.junit.Assert;
import org.junit.Test;

public class SecurityUtilTest {

    static {
        // stands in for a network card, unless the generator was already loaded
        System.setProperty("com.evtator.support.util.UUIDGenerator.MAC", "0A1B2C3D4E5F");
    }

    @Test
    public void testKeyAgreementAndEncryptedObject() throws Exception {
        DiffieHellman.Alice alice = new DiffieHellman.Alice();
        DiffieHellman.Bob bob = new DiffieHellman.Bob();
        alice.p1(bob.p1(alice.init()));
        Assert.assertEquals("Blowfish", alice.aliceSharedSecret.getAlgorithm());
        Assert.assertArrayEquals(alice.aliceSharedSecret.getEncoded(), bob.bobSharedSecret.getEncoded());

        DiffieHellman.EncryptedObject secret = new DiffieHellman.EncryptedObject("Hello Bob", alice.aliceSharedSecret);
        Assert.assertEquals("Hello Bob", secret.getObject(bob.bobSharedSecret));
    }

    @Test
    public void testPassword() throws Exception {
        Password pwd = new Password();
        Assert.assertEquals(8, pwd.toString().length());
        pwd.randomize(100);
        Assert.assertEquals(Password.MAX_PWD_LEN, pwd.toString().length());
        Assert.assertEquals(new Password("secret").getDigest(), new Password("secret").getDigest());
        Assert.assertNotEquals(new Password("secret").getDigest(), new Password("Secret").getDigest());
    }

    @Test
    public void testType1Uuid() {
        Assert.assertTrue(UUIDGenerator.INSTANCE.isV1Avaiable());
        UUID first = UUIDGenerator.createType1UUID();
        UUID second = UUIDGenerator.createType1UUID();
        Assert.assertEquals(1, first.version());
        Assert.assertEquals(2, first.variant());
        Assert.assertEquals(first.node(), second.node());
        Assert.assertTrue(second.timestamp() > first.timestamp());
        // the timestamp counts 100 ns units since 1582-10-15
        long millis = (first.timestamp() - 0x01B21DD213814000L) / 10000;
        Assert.assertTrue(Math.abs(System.currentTimeMillis() - millis) < 60000);
    }
}
