/*
 * Stand-in for the in-app billing helper's Purchase (see IabHelper): one bought product, as held in
 * an Inventory. The stand-in store never makes one.
 */
package inappbilling.util;

public class Purchase {

    Purchase() {
    }
}
