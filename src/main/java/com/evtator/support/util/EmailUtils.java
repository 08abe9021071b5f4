package com.evtator.support.util;

public class EmailUtils {

    /**
     * Example:<br/>
     * Original= "name@example.com" Name= "Spring, JUnit & Java 8" => "\"Spring, JUnit & Java 8\"
     * <name@example.com>"<br/>
     */
    public static String getRfc822Address(String name, String email) {
        if (email == null || email.length() < 3) return null; // No usable address => null
        final boolean hasName = name != null && name.length() > 0;
        return hasName ? "\"" + name + "\" <" + email + ">" : email;
    }

}
