/*
 * Fifteen constants, compared by identity. A caller tests for success by comparing with NoError.
 */
package com.torleren.bookwriter.model2;

/**
 * Outcome of a web, database or file operation; NoError is the only success value.
 */
public enum ErrorCode
{
	NoError, Timeout, NetworkIssue, DataParseError, NoData, GeneralError, IncorrectDetails, IncorrectPassword, NotCollaborationOwner, ReadOnly, StoryDoesntExist, UserDoesntExist, DuplicateName, CantWrite, DiskFull;
}
