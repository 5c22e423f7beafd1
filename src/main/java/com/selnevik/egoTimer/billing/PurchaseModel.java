/*
 * Holds billing constants: publicKey, assembled at class initialization from two literals around
 * keyFragment()'s result; the two SKU ids BillingSetup treats as the full upgrade; and the
 * PurchaseState names PurchaseManager saves via toString().
 */
package com.selnevik.egoTimer.billing;

public class PurchaseModel {

    public static final String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqxhXaHzM9jNmEDVHn/gDAijNMtCyQMF+2n2xI1ELK"
            + keyFragment()
            + "xp0BKwQVrVQVk2wwsPTnEJnR6PZ48UuHiHwPh6aUlPxxdoqkI2whYBoFaqrAJK53fWjncmPq83ONwMvVmoNlBKZIs/kFI0Ori1L5Ht0Ja78J+lZwHSlnL7TYmOVeS/FWcCzedKoI/Ws8JWqitCLuluEMQNBkq88p7fLJjrDEaBIDxW+I1FuJLErRAw5cMr0F5oHlO9pcnOP6D3bNps0qda68hLpRb6v8yTse+a+JfTLoBDO4km57Ix+Go5SeHUbqtmnrn8PQIDAQAB";

    public static String keyFragment() {
        return "DQFt3qYM1ffdxh66htN07viO5xL4oEuXdsyjf";
    }

    public static final String SKU_FULL = "12";
    public static final String SKU_FULL_2 = "1";

    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED
    }


}
