/*
 * Abstract pairing of a string check with the error message to show when it fails.
 */
package com.talrovel.abstracts;

public abstract class InputTextValidator {

    public abstract boolean validate(String value);

    public abstract String getErrorMessage();
}
