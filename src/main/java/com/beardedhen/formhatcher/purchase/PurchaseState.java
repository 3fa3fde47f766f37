/*
 * Purchase states keyed by integer code; fromCode turns a purchase's code into a state, falling
 * back to NOT_PURCHASED for any code not listed.
 */
package com.beardedhen.formhatcher.purchase;

public enum PurchaseState {

    PURCHASED(0),
    CANCELLED(1),
    REFUNDED(2),
    REQUESTED(-1),
    NOT_PURCHASED(-2),
    NOT_NO_GOOGLE_PLAY(-3);

    private int code;

    PurchaseState(int code) {
        this.code = code;
    }

    public static PurchaseState fromCode(int code) {
        for(PurchaseState state : values()) {
            if(state.code == code) {
                return state;
            }
        }
        return NOT_PURCHASED;
    }

}
