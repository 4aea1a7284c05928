// Stand-in for the social sign-in SDK the Facebook controller calls (obfuscated names kept): its dialog error.
package com.a.a;

/**
 * The sign-in dialog failed.
 */
public class a extends Throwable {
}
