/*
 * Login reply holding an email and a token; isValid is true only when a token exists and the token
 * itself reports that it is valid.
 */
package com.prirerix.mtl375.models.dto;

import ca.belnonia.aglib.models.Token;

public class LoginResponse
{
    public String email;
    public Token token;

    public boolean isValid()
    {
        return (this.token != null && this.token.isValid());
    }
}
