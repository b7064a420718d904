package com.allara.teamwork.base.connection

/**
 * This the Connection configuration used by TBConnection
 */
abstract class TBConnectionConfigure
