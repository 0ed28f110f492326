/*
 * Three ad load states, declared in the order pending, loading, ready.
 */
package com.soldelia.baseradio.models;

public enum EnumAdStatus {
    PENDING, LOADING, READY
}
