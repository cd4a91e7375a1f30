/*
 * Declares one accessor that returns the service as an AudioServiceItf.
 */
package com.privaza.service;

public interface BinderItf {
    AudioServiceItf getService();
}
