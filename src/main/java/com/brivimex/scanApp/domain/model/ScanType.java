/*
 * Jackson builds it through the no-argument constructor and uses plain camelCase keys such as
 * regexReplace and multiScan, not the snake_case of scanned QR codes; unknown keys are ignored.
 * The spinner shows each type by toString, which is its display name.
 */
package com.brivimex.scanApp.domain.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

// a way of handling scans, chosen in the spinner; saved types are kept as JSON by ScanTypeManager
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScanType {

    private String name;
    private String displayName;
    private String action;
    private String regex;
    private String regexReplace;
    /**
     * Stays false when the saved JSON has no multiScan key.
     */
    private boolean multiScan;

    public ScanType() {
    }

    public ScanType(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    /**
     * Each constructor leaves the fields it doesn't take as null. This one leaves displayName
     * null, so toString returns null until setDisplayName is called.
     */
    public ScanType(String name, String action, String regex, String regexReplace) {
        this.name = name;
        this.action = action;
        this.regex = regex;
        this.regexReplace = regexReplace;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAction() {
        return action;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public String getRegexReplace() {
        return regexReplace;
    }

    public void setRegexReplace(String regexReplace) {
        this.regexReplace = regexReplace;
    }

    public boolean isMultiScan() {
        return multiScan;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
