package com.ralrizo.truvet.truvetdmsnew;

/**
 * Authentication result: success (user details), an error string resource, or an error message.
 */
class LoginResult {
    private LoggedInUserView success;
    private Integer error;
    private String errorMessage;

    LoginResult(Integer error) {
        this.error = error;
    }

    LoginResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    LoginResult(LoggedInUserView success) {
        this.success = success;
    }

    LoggedInUserView getSuccess() {
        return success;
    }

    Integer getError() {
        return error;
    }

    String getErrorMessage() {
        return errorMessage;
    }
}
