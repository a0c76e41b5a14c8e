/*
 * Three plain enum constants with no fields or behaviour.
 */
package com.torleren.bookwriter.activities;

/**
 * What follows once the user has answered whether to save the open chapter or name.
 */
enum ChapterAction {
    ShowChapterFragment, ShowNameFragment, RemoveFragment
}
