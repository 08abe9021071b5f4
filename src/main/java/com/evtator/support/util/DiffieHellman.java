package com.evtator.support.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * Diffie-Hellman key agreement between two parties (Alice and Bob), resulting in a shared Blowfish secret.
 */
public class DiffieHellman {

    private static final byte skip1024ModulusBytes[] = {
            (byte) 0xF4, (byte) 0x88, (byte) 0xFD, (byte) 0x58,
            (byte) 0x4E, (byte) 0x49, (byte) 0xDB, (byte) 0xCD,
            (byte) 0x20, (byte) 0xB4, (byte) 0x9D, (byte) 0xE4,
            (byte) 0x91, (byte) 0x07, (byte) 0x36, (byte) 0x6B,
            (byte) 0x33, (byte) 0x6C, (byte) 0x38, (byte) 0x0D,
            (byte) 0x45, (byte) 0x1D, (byte) 0x0F, (byte) 0x7C,
            (byte) 0x88, (byte) 0xB3, (byte) 0x1C, (byte) 0x7C,
            (byte) 0x5B, (byte) 0x2D, (byte) 0x8E, (byte) 0xF6,
            (byte) 0xF3, (byte) 0xC9, (byte) 0x23, (byte) 0xC0,
            (byte) 0x43, (byte) 0xF0, (byte) 0xA5, (byte) 0x5B,
            (byte) 0x18, (byte) 0x8D, (byte) 0x8E, (byte) 0xBB,
            (byte) 0x55, (byte) 0x8C, (byte) 0xB8, (byte) 0x5D,
            (byte) 0x38, (byte) 0xD3, (byte) 0x34, (byte) 0xFD,
            (byte) 0x7C, (byte) 0x17, (byte) 0x57, (byte) 0x43,
            (byte) 0xA3, (byte) 0x1D, (byte) 0x18, (byte) 0x6C,

            (byte) 0xDE, (byte) 0x33, (byte) 0x21, (byte) 0x2C,
            (byte) 0xB5, (byte) 0x2A, (byte) 0xFF, (byte) 0x3C,
            (byte) 0xE1, (byte) 0xB1, (byte) 0x29, (byte) 0x40,
            (byte) 0x18, (byte) 0x11, (byte) 0x8D, (byte) 0x7C,
            (byte) 0x84, (byte) 0xA7, (byte) 0x0A, (byte) 0x72,
            (byte) 0xD6, (byte) 0x86, (byte) 0xC4, (byte) 0x03,
            (byte) 0x19, (byte) 0xC8, (byte) 0x07, (byte) 0x29,
            (byte) 0x7A, (byte) 0xCA, (byte) 0x95, (byte) 0x0C,
            (byte) 0xD9, (byte) 0x96, (byte) 0x9F, (byte) 0xAB,
            (byte) 0xD0, (byte) 0x0A, (byte) 0x50, (byte) 0x9B,
            (byte) 0x02, (byte) 0x46, (byte) 0xD3, (byte) 0x08,
            (byte) 0x3D, (byte) 0x66, (byte) 0xA4, (byte) 0x5D,

            (byte) 0x41, (byte) 0x9F, (byte) 0x9C, (byte) 0x7C,
            (byte) 0xBD, (byte) 0x89, (byte) 0x4B, (byte) 0x22,
            (byte) 0x19, (byte) 0x26, (byte) 0xBA, (byte) 0xAB,
            (byte) 0xA2, (byte) 0x5E, (byte) 0xC3, (byte) 0x55,
            (byte) 0xE9, (byte) 0x2F, (byte) 0x78, (byte) 0xC7
    };

    // The 1024 bit Diffie-Hellman modulus values used by SKIP
    private static final BigInteger skip1024Modulus
    = new BigInteger(1, skip1024ModulusBytes);
    private static final BigInteger skip1024Base = BigInteger.valueOf(2);

    public static class Alice {

        public KeyAgreement aliceKeyAgree;
        public SecretKey aliceSharedSecret;

        /*
         * Use this switch to enable the use of the SKIP parameters;
         * otherwise, they'll be generated.
         */
        public boolean USE_SKIP = false;

        public byte[] init() throws Exception {
            /*
             * Alice creates her DH public/private key pair.
             * She needs to send her encoded public key (which carries the
             * DH parameters) to Bob.
             */
            DHParameterSpec dhSkipParamSpec;
            if (USE_SKIP) {
                dhSkipParamSpec = new DHParameterSpec(skip1024Modulus,
                                                      skip1024Base);
            } else {
                AlgorithmParameterGenerator paramGen
                = AlgorithmParameterGenerator.getInstance("DH");
                paramGen.init(2048);
                AlgorithmParameters params = paramGen.generateParameters();
                dhSkipParamSpec = params.getParameterSpec(DHParameterSpec.class);
            }
    
            // Alice creates her own DH key pair
            KeyPairGenerator aliceKpairGen = KeyPairGenerator.getInstance("DH");
            aliceKpairGen.initialize(dhSkipParamSpec);
            KeyPair aliceKpair = aliceKpairGen.generateKeyPair();
    
            // Alice creates and initializes her DH KeyAgreement object
            aliceKeyAgree = KeyAgreement.getInstance("DH");
            aliceKeyAgree.init(aliceKpair.getPrivate());
    
            // Alice encodes her public key, and sends it over to Bob.
            return aliceKpair.getPublic().getEncoded();
        }
    
        public void p1(byte[] bobPubKeyEnc) throws Exception {
            /*
             * Alice uses Bob's public key for the first (and only) phase
             * of her version of the DH
             * protocol.
             * Before she can do so, she has to instantiate a DH public key
             * from Bob's encoded key material.
             */
            KeyFactory aliceKeyFac = KeyFactory.getInstance("DH");
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(bobPubKeyEnc);
            PublicKey bobPubKey = aliceKeyFac.generatePublic(x509KeySpec);
            aliceKeyAgree.doPhase(bobPubKey, true);
            
            /* 
             * At this stage, both Alice and Bob have completed the DH key
             * agreement protocol.
             * Both generate the (same) shared secret.
             */
            aliceSharedSecret = new javax.crypto.spec.SecretKeySpec(aliceKeyAgree.generateSecret(), 0, 56, "Blowfish");
        }
    }

    public static class Bob {

        public KeyAgreement bobKeyAgree;
        public SecretKey bobSharedSecret;

        public byte[] p1(byte[] alicePubKeyEnc) throws Exception {
            /*
             * Let's turn over to Bob. He has received Alice's public key
             * in encoded format.
             * He instantiates a DH public key from the encoded key material.
             */
            KeyFactory bobKeyFac = KeyFactory.getInstance("DH");
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(alicePubKeyEnc);
            PublicKey alicePubKey = bobKeyFac.generatePublic(x509KeySpec);
            
            /*
             * Bob gets the DH parameters associated with Alice's public key. 
             * He must use the same parameters when he generates his own key
             * pair.
             */
            DHParameterSpec dhParamSpec = ((DHPublicKey)alicePubKey).getParams();
    
            // Bob creates his own DH key pair
            KeyPairGenerator bobKpairGen = KeyPairGenerator.getInstance("DH");
            bobKpairGen.initialize(dhParamSpec);
            KeyPair bobKpair = bobKpairGen.generateKeyPair();
            
            // Bob creates and initializes his DH KeyAgreement object
            bobKeyAgree = KeyAgreement.getInstance("DH");
            bobKeyAgree.init(bobKpair.getPrivate());
            
            // Bob uses Alice's public key for the first (and only) phase
            // of his version of the DH
            // protocol.
            bobKeyAgree.doPhase(alicePubKey, true);
    
            bobSharedSecret = new javax.crypto.spec.SecretKeySpec(bobKeyAgree.generateSecret(), 0, 56, "Blowfish");
    
            // Bob encodes his public key, and sends it over to Alice.
            return bobKpair.getPublic().getEncoded();
        }
    }

    /**
     * Helper class to encrypt an Object using the shared secret.
     * The shared secret does not need to be of a cipher-specific type.
     */
    public static class EncryptedObject implements Serializable {
        static final long serialVersionUID = 9143753878757278813L;

        // encrypted serialized form of the object
        protected byte[] b;

        public EncryptedObject(Object object, SecretKey secretKey) throws IOException {
            try {
                Cipher aliceCipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
                aliceCipher.init(Cipher.ENCRYPT_MODE, secretKey);
    
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                CipherOutputStream cipherOutputStream = new CipherOutputStream(byteArrayOutputStream, aliceCipher);
                ObjectOutput objectOutput = new ObjectOutputStream(cipherOutputStream);
                objectOutput.writeObject(object);
                objectOutput.close();
                b = byteArrayOutputStream.toByteArray();
            }
            catch (IOException ex) {
                throw ex;
            }
            catch (Exception ex) {
                IOException ioEx = new IOException(ex.getMessage());
                ioEx.initCause(ex);
                throw ioEx;
            }
        }

        public Object getObject(SecretKey secretKey) throws IOException {
            try {
                Cipher bobCipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
                bobCipher.init(Cipher.DECRYPT_MODE, secretKey);

                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(b);
                CipherInputStream cipherInputStream = new CipherInputStream(byteArrayInputStream, bobCipher);
                ObjectInput objectInput = new ObjectInputStream(cipherInputStream);
                Object object = objectInput.readObject();
                objectInput.close();

                return object;
            }
            catch (IOException ex) {
                throw ex;
            }
            catch (Exception ex) {
                IOException ioEx = new IOException(ex.getMessage());
                ioEx.initCause(ex);
                throw ioEx;
            }
        }
    }

    public static void main(String argv[]) throws Exception {

        long time = System.currentTimeMillis();

        /*
         * Alice initializes the exchange
         */
        Alice alice = new Alice();
        byte[] alicePubKeyEnc = alice.init();

        /*
         * Alice sends to Bob
         */
        Bob bob = new Bob();
        byte[] bobPubKeyEnc = bob.p1(alicePubKeyEnc);

        /*
         * Bob sends to Alice
         */
        alice.p1(bobPubKeyEnc);

        System.out.println("Alice secret: " + HexDump.toHex(alice.aliceSharedSecret.getEncoded()));
        System.out.println("Bob secret: " + HexDump.toHex(bob.bobSharedSecret.getEncoded()));

        if(!Arrays.equals(alice.aliceSharedSecret.getEncoded(), bob.bobSharedSecret.getEncoded()))
            throw new Exception("Shared secrets differ");
        System.out.println("Shared secrets are the same");
        
        time = (System.currentTimeMillis() - time);
        System.out.println("time: " + time + "ms");
        

        /* 
         * Now use the shared Blowfish secret for encryption.
         */
        // Alice encrypts:
        Cipher aliceCipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");

        // initialize the cipher with the Alice's DH key.
        aliceCipher.init(Cipher.ENCRYPT_MODE, alice.aliceSharedSecret);
        byte[] ciphertext = aliceCipher.doFinal("Hello World".getBytes());

        // Bob decrypts:
        Cipher bobCipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        // initialize the cipher with the Bob's DH key.
        bobCipher.init(Cipher.DECRYPT_MODE, bob.bobSharedSecret);
        byte[] result = bobCipher.doFinal(ciphertext);
        System.out.println(new String(result));

        EncryptedObject encryptedObject = new EncryptedObject("Hello World", alice.aliceSharedSecret);
        System.out.println(encryptedObject.getObject(bob.bobSharedSecret));
    }

}
