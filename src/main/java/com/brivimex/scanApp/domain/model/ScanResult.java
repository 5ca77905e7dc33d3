/*
 * Jackson fills these fields from a QR code's JSON by snake_case names, so on_scan goes into
 * onScan and regex_replace into regexReplace; unknown keys are skipped. qr_type decides how the
 * scan is treated. isActivationCode is true only for exactly "activation_key".
 */
package com.brivimex.scanApp.domain.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

// a scanned QR code that holds JSON
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ScanResult {

    private String qrType;
    private String key;
    private String url;
    private String name;
    private String onScan;
    private String regex;
    private String regexReplace;
    private String description;

    public String getQrType() {
        return qrType;
    }

    public void setQrType(String qrType) {
        this.qrType = qrType;
    }

    public boolean isActivationCode() {
        return "activation_key".equals(qrType);
    }

    public String getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getOnScan() {
        return onScan;
    }

    public String getRegex() {
        return regex;
    }

    public String getRegexReplace() {
        return regexReplace;
    }

    /**
     * An empty description counts the same as a missing one.
     */
    public boolean hasDescription() {
        return description != null && !description.isEmpty();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // The description is returned as it is, so toString gives null when the JSON had none.
        return description;
    }
}
