package com.renlerex.smp.integration;

public enum TrialStatus
{
    OK,

    USED, // not considered tampered, but unusable

    TAMPERED; // tampering was detected
}
