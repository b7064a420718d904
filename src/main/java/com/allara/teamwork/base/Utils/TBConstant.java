/*
 * Holds CLIENT_TYPE, a shared constant kept as the string "1".
 */
package com.allara.teamwork.base.Utils;

public class TBConstant {
    public final static String CLIENT_TYPE = "1";
}
