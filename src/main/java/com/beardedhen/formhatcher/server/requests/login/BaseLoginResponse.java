/*
 * Holder for the deserialised answer to LoginRequest, which names this class as its response
 * class.
 */
package com.beardedhen.formhatcher.server.requests.login;

/**
 * The login answer: {"authenticationToken":"..."}.
 */
public class BaseLoginResponse {

    private String authenticationToken;

    public String getAuthenticationToken() {
        return authenticationToken;
    }
}
