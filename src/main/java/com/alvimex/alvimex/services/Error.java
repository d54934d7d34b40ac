/*
 * Describes a failed API call as a numeric code, a user-facing message and a domain. APIService
 * uses System for device-side conditions such as being offline or timing out, and Custom for codes
 * reported by the server. Positive constants match HTTP status codes, while negative ones are
 * codes the app assigns itself. isHandled records that the user has already been shown a message.
 */
package com.alvimex.alvimex.services;

/**
 * Inside this package, an unqualified Error means this class, not java.lang.Error.
 */
public class Error {

    public static enum ErrorDomain {System, Custom};

    /**
     * The negative values cannot clash with HTTP statuses, so one switch on getCode can tell them
     * apart.
     */
    public static final int NoInternet = -1000003;
    public static final int OtherException = -100100;
    public static final int JsonParsingFailed = -100001;
    public static final int InvalidData = -100002;

    //API Errors
    public static final int UnauthorisedAccess = 401;
    public static final int InvalidRequest = -102;
    public static final int FailedAPI500 = 500;
    public static final int FailedAPI501 = 501;
    public static final int FailedAPI502 = 502;
    public static final int FailedAPI503 = 503;
    public static final int FailedAPI504 = 504;
    public static final int AccessDenied = 403;
    public static final int ObjectNotFound = 404;
    public static final int TimeOut = 408;
    public static final int DuplicateSession = 456;

    public static final int AuthCancelled = -1012; //User cancelled login
    public static final int AuthRequired = -1013;
    public static final int InvalidObject = -112;

    public static final int CancelAPIRequest = -100000;

    public static final int EventGuestLimitReached = -109; //Maximum guests reached
    public static final int CannotLeaveGroup = -110; //Cannot leave a group with zero members

    /**
     * False until APIService.handleError shows a toast for this error.
     */
    boolean isHandled;


    int code;
    String message;
    ErrorDomain errorDomain;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public ErrorDomain getErrorDomain() {
        return errorDomain;
    }

    public boolean isHandled() {
        return isHandled;
    }

    public void setIsHandled(boolean isHandled) {
        this.isHandled = isHandled;
    }

    /**
     * Leaves message and domain null; handleError then takes the System branch, because a null
     * domain is not Custom.
     */
    Error(int code) {
        this.code = code;
    }

    public Error(int code, String message, ErrorDomain errorDomain) {
        this.code = code;
        this.message = message;
        this.errorDomain = errorDomain;
    }
}
