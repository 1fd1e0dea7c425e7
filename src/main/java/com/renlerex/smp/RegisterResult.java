package com.renlerex.smp;

/**
 * Outcome of a registration to the licensing backend.
 */
public class RegisterResult
{
    private final boolean registrationSuccessful;


    public RegisterResult(boolean registrationSuccessful)
    {
        this.registrationSuccessful = registrationSuccessful;
    }


    public boolean isRegistrationSuccessful()
    {
        return registrationSuccessful;
    }
}
