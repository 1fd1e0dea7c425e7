package com.renlerex.constraints.construction;

import java.util.ResourceBundle;

/**
 * Shared strings of the construction constraints.
 */
final class CCRes {

    static final ResourceBundle res = ResourceBundle.getBundle("com.renlerex.constraints.construction.res.CCRes");

    private CCRes() {
    }
}
