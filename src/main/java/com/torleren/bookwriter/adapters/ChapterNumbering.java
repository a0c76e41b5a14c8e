/*
 * Two plain enum constants with no fields or behaviour.
 */
package com.torleren.bookwriter.adapters;

/**
 * What ChapterAdapter shows beside each chapter: its number or how long ago it changed.
 */
public enum ChapterNumbering {
    ChapterNumber, ChangeDate
}
