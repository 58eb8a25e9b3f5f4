package com.cydavel.core.exception;

/**
 * The coin balance is below the chapter price: the reader offers a recharge.
 */
public class InsufficientCoinException extends Exception {

    public InsufficientCoinException() {
        super();
    }
}
