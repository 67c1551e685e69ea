/*
 * Checked exception carrying a message; execute reports it as failure status 2 with that text.
 */
package com.ec.sale.sa.screens.model.ejb;

public class SaleContractCalcException extends Exception {

    private static final long serialVersionUID = 1L;

    public  SaleContractCalcException() {
    }

    public SaleContractCalcException(String s) {
        super(s);
    }
}
