package com.ralrizo.truvet.truvetdmsnew;

/**
 * User details shown after a successful login.
 */
class LoggedInUserView {
    private String displayName;

    LoggedInUserView(String displayName) {
        this.displayName = displayName;
    }

    String getDisplayName() {
        return displayName;
    }
}
