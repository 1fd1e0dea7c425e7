/*
 * Holds a request name and its argument array in final fields; the array is kept exactly as it was
 * passed in.
 */
package com.renlerex.sae.cad;

class ArchiCadRequest {

    final String name;
    final Object[] args;

    ArchiCadRequest(String name, Object[] args) {
        this.name = name;
        this.args = args;
    }
};
