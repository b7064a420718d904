/*
 * Declares an empty class with no fields or methods.
 */
package com.allara.teamwork.base.connection.handshake;

public class HandShakeTCPStrategy {
}
