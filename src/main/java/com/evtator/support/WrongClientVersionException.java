package com.evtator.support;

import java.io.IOException;

public class WrongClientVersionException extends IOException {
    public WrongClientVersionException() { }

    public WrongClientVersionException(String message) {
        super(message);
    }

    public WrongClientVersionException(Throwable cause) {
        super(cause);
    }

    public WrongClientVersionException(String message, Throwable cause) {
        super(message, cause);
    }
}
