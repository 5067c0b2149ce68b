/*
 * Operator record whose description joins the three fields with dots: id 5, name A and qualifica B
 * give "5.A.B".
 */
package com.selvito.quantotab;

public class Operatori {
    public int n_ID_NOMI;
    public String nomeOperatore;
    public String c_DES_QUALIFICA;
    public String getDescrizioneOperatore() {
        return n_ID_NOMI + "." + nomeOperatore + "." + c_DES_QUALIFICA;
    }
}
