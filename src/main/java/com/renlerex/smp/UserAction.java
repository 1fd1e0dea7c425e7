/*
 * Choices the user makes during SMV registration, recorded through setUserAction.
 */
package com.renlerex.smp;

public enum UserAction
{

    CLOSE,
    GET_FREE_LICENSE_KEY,
    AUTHORIZE_SMV_FREE,
    ACTIVATE_SMV_PRO,
    ACTIVATE_SMV_PRO_WITH_KEY,
    RUN_SMV_FREE,
    RENEW_SMV_PRO_LICENSE

}
