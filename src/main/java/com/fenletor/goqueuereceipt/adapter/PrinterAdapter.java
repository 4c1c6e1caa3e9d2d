/*
 * Declares an empty class with no fields or methods.
 */
package com.fenletor.goqueuereceipt.adapter;

public class PrinterAdapter {
}
