package com.norlano.totalcarcare.utils;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Checks on the sign-up form fields.
 */
public class DataValidator {

    // Characters and sequences used to inject SQL or HTML: < > " ; = ` \ -- /*
    // The apostrophe is allowed: French names carry it (d'Artagnan).
    private static final Pattern INJECTION = Pattern.compile("[<>\";=`\\\\]|--|/\\*");

    /**
     * True when the text holds an injection character, so it must be refused.
     */
    public static boolean preventInjection(String text) {
        return text != null && INJECTION.matcher(text).find();
    }

    /**
     * True for a well-formed e-mail address (name@domain.tld).
     */
    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
