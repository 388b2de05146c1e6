/*
 * Integer ids for data-binding variables, matched by name in the mapper.
 */
package com.renrovel.anytimetelemedicine;

public class BR {
    public static final int _all = 0;

    public static final int currentCard = 1;
}
