/*
 * The server's JSON answer to a sent scan, read by Jackson with snake_case names, so the key
 * activation_key fills activationKey; unknown keys are skipped. isOk and isError compare status
 * exactly. A status that is missing, or written in other case such as "ok", makes both false.
 */
package com.brivimex.scanApp.domain.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

// the server's JSON answer to a sent scan
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ApiResponse {

    private String status;
    private String action;
    private String message;
    private String code;
    private String activationKey;

    public boolean isOk() {
        return "OK".equals(status);
    }

    public boolean isError() {
        return "ERROR".equals(status);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAction() {
        return action;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }

    public String getActivationKey() {
        return activationKey;
    }
}
