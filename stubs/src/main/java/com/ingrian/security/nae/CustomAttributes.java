/*
 * STAND-IN for Ingrian NAE's custom key attributes (the NAE key server can't be had here); the
 * code passes an empty set.
 */
package com.ingrian.security.nae;

public class CustomAttributes {
}
