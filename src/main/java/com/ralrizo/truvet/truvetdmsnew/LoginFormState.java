/*
 * Holds one check of the login form: either field errors, as string resource ids that may be null,
 * or a validity flag with no errors. The error constructor always marks the form invalid, so any
 * error disables login.
 */
package com.ralrizo.truvet.truvetdmsnew;

/**
 * Data validation state of the login form.
 */
class LoginFormState {
    private Integer usernameError;
    private Integer passwordError;
    private boolean isDataValid;

    LoginFormState(Integer usernameError, Integer passwordError) {
        this.usernameError = usernameError;
        this.passwordError = passwordError;
        this.isDataValid = false;
    }

    LoginFormState(boolean isDataValid) {
        this.usernameError = null;
        this.passwordError = null;
        this.isDataValid = isDataValid;
    }

    Integer getUsernameError() {
        return usernameError;
    }

    Integer getPasswordError() {
        return passwordError;
    }

    boolean isDataValid() {
        return isDataValid;
    }
}
