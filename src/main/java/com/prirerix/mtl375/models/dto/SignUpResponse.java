/*
 * Sign-up reply holding an email and a token.
 */
package com.prirerix.mtl375.models.dto;

import ca.belnonia.aglib.models.Token;

public class SignUpResponse
{
    public String email;
    public Token token;
}
