/*
 * Carries a status code and a throwable from a failed request; AbstractBaseActivity reads both to
 * build the error text it shows.
 */
package com.zalbevo.smartstream.model.event;

public class AbstractFailEvent {

    private final int statusCode;
    private final Throwable throwable;

    public AbstractFailEvent(final int statusCode, final Throwable throwable) {
        this.statusCode = statusCode;
        this.throwable = throwable;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
