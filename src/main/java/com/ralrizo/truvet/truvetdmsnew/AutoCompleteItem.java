package com.ralrizo.truvet.truvetdmsnew;

/**
 * One suggestion of an AutoCompleteTextView: column 1 is the text shown and matched, columns 2
 * and 3 carry the values the screen needs when the suggestion is picked (for example an id).
 */
public class AutoCompleteItem {
    private String column1;
    private String column2;
    private String column3;

    public AutoCompleteItem(String column1, String column2, String column3) {
        this.column1 = column1;
        this.column2 = column2;
        this.column3 = column3;
    }

    public String getColumn1() {
        return column1;
    }

    public String getColumn2() {
        return column2;
    }

    public String getColumn3() {
        return column3;
    }

    // The adapter shows, filters and completes on this text.
    @Override
    public String toString() {
        return column1;
    }
}
