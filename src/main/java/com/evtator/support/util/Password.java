/*
 * Holds one password string, either supplied by the caller or built at random from a fixed
 * character set, and turns it into a text digest through RMIUtil.
 */
package com.evtator.support.util;

import com.evtator.support.rmi.RMIUtil;

import java.security.SecureRandom;

/**
 * Helper class for dealing with passwords
 */
public class Password {
    private static final String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789$%&/()=?*";
    private static final int DEFAULT_PWD_LEN = 8;
    public static final int MIN_PWD_LEN = 4;
    public static final int MAX_PWD_LEN = 16;
    private String password;

    /**
     * constructor
     */
    public Password() {
        this.password = generateRandomPassword(DEFAULT_PWD_LEN);
    }

    /**
     * constructor
     * @param pwd
     */
    public Password(String pwd) {
        this.password = pwd;
    }

    /**
     * create random password
     * @param pwdLen
     */
    public void randomize(int pwdLen) {
        this.password = generateRandomPassword(pwdLen);
    }

    /**
     * convenience method
     * @return digest for password.
     * @throws Exception
     */
    public String getDigest() throws Exception {
        return RMIUtil.digestToString(RMIUtil.getDigest(password));
    }

    private String generateRandomPassword(int pwdLen) {
        String pwd = "";
        SecureRandom generator = new SecureRandom();
        // Clamps the requested length to the range MIN_PWD_LEN to MAX_PWD_LEN, so randomize(2)
        // gives 4 characters and randomize(40) gives 16.
        pwdLen = Math.min(Math.max(pwdLen, MIN_PWD_LEN), MAX_PWD_LEN);
        for (int i = 0; i < pwdLen; i++) {
            // Each character is picked independently by index from the alphabet, so characters can
            // repeat.
            pwd += alphabet.charAt(generator.nextInt(alphabet.length()));
        }
        return pwd;
    }

    @Override
    public String toString() {
        // Returns the password text itself, not its digest.
        return this.password;
    }
}
