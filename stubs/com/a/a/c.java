// Stand-in for the social sign-in SDK the Facebook controller calls (obfuscated names kept): its service error.
package com.a.a;

/**
 * The sign-in service refused the sign-in.
 */
public class c extends Throwable {
}
