package com.eldavan.virtualterminal.bridge;

/**
 * These are form names passed as plain strings.
 */
public class FormNameConst {
    // Welcome form - form displayed at the beginning of the sale
    public static final String FORM_WELCOME = "welcome";

    // Thanks form - form displayed at the end of the sale
    public static final String FORM_THANKS = "thanks";
}
