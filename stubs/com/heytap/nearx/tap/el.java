/*
 * Stand-in for the host's QUIC component; the host registers it on the center when QUIC is on, and
 * this stand-in carries no transport.
 */
package com.heytap.nearx.tap;

public final class el {
}
