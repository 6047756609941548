package com.talvario.drivewell.model.types;

/**
 * Body of login_step1: asks the server to send a PIN to the account found by email or ID number.
 */
public class RequestPinRequest {
    public String email;
    public String zaId;

    public static RequestPinRequest withEmail(String email) {
        RequestPinRequest request = new RequestPinRequest();
        request.email = email;
        return request;
    }

    public static RequestPinRequest withZaId(String zaId) {
        RequestPinRequest request = new RequestPinRequest();
        request.zaId = zaId;
        return request;
    }
}
