/*
 * Gives the paid package its own backup agent; all behaviour comes from BWBackupAgentBase.
 */
package com.torleren.bookwriter.paid;

import com.torleren.bookwriter.tools.BWBackupAgentBase;

public class BWBackupAgent extends BWBackupAgentBase {

}
