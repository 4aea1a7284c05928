/*
 * Checked exception whose only information is its type: a cancelled request.
 */
package com.scoreloop.client.android.core.controller;

public class RequestCancelledException extends Exception {
}
