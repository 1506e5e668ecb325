/*
 * Lists build environments, each with an integer code that toString appends, so Qualif prints
 * "Qualif, 3".
 */
package com.orange.fr.cloudorange.common.model;

public enum BuildEnvironment {
    None(0),
    ProdDebug(1),
    PreProduction(2),
    Qualif(3),
    Debug(4);

    public int code;

    BuildEnvironment(int code){
        this.code = code;
    }

    @Override
    public String toString() {
        return super.toString() + ", " + code;
    }
    
}
