/*
 * Lets a form screen ask each input to check its value and then move focus to the first one that
 * fails.
 */
package com.beardedhen.common.ui.widgets;

/**
 * An input that can check its own value and take the focus to show where it is wrong.
 */
public interface Validatable {
    boolean validate();
    boolean focusInput();
}
