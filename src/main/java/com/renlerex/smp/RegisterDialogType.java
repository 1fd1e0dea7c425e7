/*
 * The two login dialog kinds that RegisterDialogParameters can request.
 */
package com.renlerex.smp;

public enum RegisterDialogType
{
    UsernameAndPassword, OAuth2
}
