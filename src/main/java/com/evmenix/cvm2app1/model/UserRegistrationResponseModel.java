package com.evmenix.cvm2app1.model;

public class UserRegistrationResponseModel {

    private String status;
    /**
     * Base64 captcha image, sent when the verification mode asks for one.
     */
    private String captcha;

    public String getStatus() {
        return status;
    }

    public String getCaptcha() {
        return captcha;
    }

}
