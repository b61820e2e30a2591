/*
 * Declares Mode, a choice between the two values Single and Multiple.
 */
package com.norlano.totalcarcare.entities;

public class Attributes {
    public enum Mode {Single, Multiple};

}
