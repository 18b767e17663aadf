/*
 * Contract for objects that report whether they are ready or not.
 */
package com.milavan.vmc;

public interface Readiness {

	boolean isReady();
}
