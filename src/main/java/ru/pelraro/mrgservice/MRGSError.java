/*
 * Immutable pair of an integer code and a text; toString prints them as MRGSError{code=3,
 * text='x'}.
 */
package ru.pelraro.mrgservice;

public class MRGSError {
    private final int code;
    private final String text;

    public MRGSError(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorText() {
        return text;
    }

    @Override
    public String toString() {
        return "MRGSError{code=" + code + ", text='" + text + "'}";
    }
}
