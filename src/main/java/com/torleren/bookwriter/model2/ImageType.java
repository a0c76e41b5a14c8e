/*
 * Three constants, one for each server folder listed below.
 */
package com.torleren.bookwriter.model2;

/**
 * Server image folders: covers/, users/ and collaborations/covers/.
 */
public enum ImageType
{
	Covers, Users, Collaboration;
}
