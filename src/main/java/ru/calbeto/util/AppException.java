/*
 * Checked exception type with a single no-argument constructor, so it carries no message or cause.
 */
package ru.calbeto.util;

public class AppException extends Exception {
    public AppException() {
    }
}
