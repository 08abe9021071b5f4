/*
 * Holds only a nested interface for objects that expose a token string.
 */
package com.evtator.support.context.temp;

public class AuthService {

    public interface Token {
        String getToken();
    }

}
