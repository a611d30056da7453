/*
 * Stand-in for an ad of the StartApp ad SDK, which no registry here serves. The stand-in has no
 * ads, so none is ever made.
 */
package com.startapp.sdk.adsbase;

public class Ad {
}
